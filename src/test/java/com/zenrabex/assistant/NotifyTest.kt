/*
 * Exercises the notify module: the permission gate, the content and button links of a posted
 * notification, reminders that post at once or through an alarm and ReminderReceiver, and
 * cancelling. Notifications are found by the hash code of their string id, and every link must
 * open MainActivity.
 */
package com.zenrabex.assistant

import android.Manifest
import android.app.AlarmManager
import android.app.Notification
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Intent
import com.zenrabex.assistant.notify.ReminderReceiver
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.experimental.LazyApplication
import org.robolectric.annotation.experimental.LazyApplication.LazyLoad

@RunWith(RobolectricTestRunner::class)
@LazyApplication(LazyLoad.ON)
class NotifyTest {
    private val js = JsSide()
    private val notifications = shadowOf(js.app.getSystemService(NotificationManager::class.java))
    private val alarms = shadowOf(js.app.getSystemService(AlarmManager::class.java))

    private fun shown(id: String): Notification? = notifications.getNotification(id.hashCode())

    /**
     * A missing title comes back as the string "null", since toString is called on a null
     * CharSequence.
     */
    private fun title(id: String) = shown(id)?.extras?.getCharSequence(Notification.EXTRA_TITLE).toString()

    /** The laiz:// link that a tap or button opens, checking that MainActivity opens it. */
    private fun link(pi: PendingIntent): String? {
        val intent = shadowOf(pi).savedIntent
        assertEquals(MainActivity::class.java.name, intent.component?.className)
        return intent.dataString
    }

    @Test
    fun notifyPostsWithLinksOnceAllowed() {
        assertEquals("resolve" to false, js.call("LaizNotify", "isPermissionGranted")())
        // Arguments are id, title, body, thread id and action id.
        assertEquals("reject" to "E_PERMISSION", js.call("LaizNotify", "notify", "1", "t", "b", null, null)())
        shadowOf(js.app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        assertEquals("resolve" to true, js.call("LaizNotify", "isPermissionGranted")())

        // A blank title falls back to the default title, thread 7 sets the tap link, and action 9
        // adds two buttons, reject then approve.
        assertEquals("resolve" to true, js.call("LaizNotify", "notify", "1", " ", "请审批", "7", "9")())
        val n = shown("1")!!
        assertEquals("涞智", title("1"))
        assertEquals("请审批", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString())
        assertEquals("laiz://thread/7", link(n.contentIntent))
        assertEquals(
            listOf("驳回" to "laiz://action/9?mode=reject", "通过" to "laiz://action/9?mode=approve"),
            n.actions.map { it.title.toString() to link(it.actionIntent) },
        )
        // No thread but an action, so the tap opens the action link in view mode.
        js.call("LaizNotify", "notify", "2", "审批", "", null, "9")
        assertEquals("laiz://action/9?mode=view", link(shown("2")!!.contentIntent))
    }

    @Test
    fun scheduledReminderReachesTheReceiver() {
        // A zero delay posts at once and sets no alarm.
        assertEquals("resolve" to true, js.call("LaizNotify", "schedule", "1", "现在", "", null, null, 0.0)())
        assertEquals("现在", title("1"))
        assertTrue(alarms.scheduledAlarms.isEmpty())

        js.call("LaizNotify", "schedule", "2", "旧", "", null, null, 60000.0)
        // Rescheduling id 2 replaces the earlier alarm, so one alarm fires with the newer title
        // and thread.
        js.call("LaizNotify", "schedule", "2", "新", "", "7", null, 60000.0)
        assertNull(shown("2"))
        alarms.fireAlarm(alarms.scheduledAlarms.single())
        // Idling delivers the alarm's broadcast to ReminderReceiver.
        js.idle()
        assertEquals("新", title("2"))
        assertEquals("laiz://thread/7", link(shown("2")!!.contentIntent))

        val count = notifications.size()
        // A broadcast without an id posts nothing.
        js.app.sendBroadcast(Intent(js.app, ReminderReceiver::class.java).putExtra("title", "无 id"))
        js.idle()
        assertEquals(count, notifications.size())
    }

    @Test
    fun cancelRemovesAlarmAndNotification() {
        js.call("LaizNotify", "schedule", "1", "现在", "", null, null, 0.0)
        js.call("LaizNotify", "schedule", "2", "稍后", "", null, null, 60000.0)
        assertEquals("resolve" to true, js.call("LaizNotify", "cancel", "1")())
        // Cancel clears both a shown notification and a pending alarm.
        js.call("LaizNotify", "cancel", "2")
        assertNull(shown("1"))
        assertTrue(alarms.scheduledAlarms.isEmpty())
    }
}
