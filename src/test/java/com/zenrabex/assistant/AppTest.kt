package com.zenrabex.assistant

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
        assertEquals(setOf("LaizAppLock", "LaizNotify", "LaizRecorder"), js.modules.keys)
        assertEquals("resolve" to false, js.call("LaizAppLock", "isDeviceSecure"))
    }
}
