package com.zenrabex.assistant

import android.content.Intent
import android.net.Uri
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.experimental.LazyApplication
import org.robolectric.annotation.experimental.LazyApplication.LazyLoad

@RunWith(RobolectricTestRunner::class)
@LazyApplication(LazyLoad.ON)
class AppTest {
    @Test
    fun startsAndHandsOverTheModules() {
        val js = JsSide()
        // Keys are the modules' getName values, so renaming a module breaks JS lookups and this
        // check.
        assertEquals(setOf("LaizAppLock", "LaizNotify", "LaizRecorder"), js.modules.keys)
        val link = Intent(Intent.ACTION_VIEW, Uri.parse("laiz://thread/1"))
        assertEquals(MainActivity::class.java.name, js.app.packageManager.resolveActivity(link, 0)?.activityInfo?.name)
    }
}
