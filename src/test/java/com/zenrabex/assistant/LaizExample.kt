/*
 * Walks through every JS-facing job of the notify, recorder and app-lock modules once, in one
 * test, printing each outcome for a reader rather than asserting it. Notifications and a scheduled
 * reminder come first, then a file recording with playback and removal, a PCM stream fed by a
 * shadow audio source, and finally a biometric unlock. The main looper is idled after every call
 * and after alarms and prompts fire, so posted work runs before results are printed.
 */
package com.zenrabex.assistant

import android.Manifest
import android.app.Activity
import android.app.AlarmManager
import android.app.KeyguardManager
import android.app.Notification
import android.app.NotificationManager
import com.facebook.react.bridge.ReadableMap
import kotlin.math.sin
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.experimental.LazyApplication
import org.robolectric.annotation.experimental.LazyApplication.LazyLoad
import org.robolectric.shadows.ShadowAudioRecord
import org.robolectric.shadows.ShadowBiometricPrompt
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource

/**
 * Calls each job of the three modules once, as the app's JS does, and prints what comes back.
 * Run with: mvn -q test -Dtest=LaizExample
 */
@RunWith(RobolectricTestRunner::class)
@LazyApplication(LazyLoad.ON)
class LaizExample {
    @Test
    fun run() {
        val js = JsSide()
        // Prints the outcome right after the call, so a promise still pending shows as null; the
        // returned function can be read again later.
        fun show(module: String, method: String, vararg args: Any?) =
            js.call(module, method, *args).also { println("$module.$method(${args.joinToString()}) -> ${it()}") }
        fun describe(n: Notification?) = n?.run {
            "${extras.getCharSequence(Notification.EXTRA_TITLE)} / ${extras.getCharSequence(Notification.EXTRA_TEXT)}" +
                " -> ${shadowOf(contentIntent).savedIntent.dataString}; buttons ${actions.orEmpty().map { it.title }}"
        }
        // Granted up front so neither module refuses with E_PERMISSION.
        shadowOf(js.app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS, Manifest.permission.RECORD_AUDIO)

        val notifications = shadowOf(js.app.getSystemService(NotificationManager::class.java))
        show("LaizNotify", "isPermissionGranted")
        show("LaizNotify", "notify", "a1", "审批提醒", "张三提交了报销单", null, "42")
        println("  shown: ${describe(notifications.getNotification("a1".hashCode()))}")
        // 600000 ms is a ten-minute delay, so an alarm is set instead of posting at once.
        show("LaizNotify", "schedule", "r1", "会议提醒", "10 分钟后开会", "7", null, 600000.0)
        val alarms = shadowOf(js.app.getSystemService(AlarmManager::class.java))
        val alarm = alarms.scheduledAlarms.single()
        println("  alarm set for ${alarm.triggerAtTime - System.currentTimeMillis()} ms from now; firing it")
        alarms.fireAlarm(alarm)
        js.idle()
        println("  ReminderReceiver posted: ${describe(notifications.getNotification("r1".hashCode()))}")
        show("LaizNotify", "cancel", "r1")
        // By NotifyTest's rules cancel drops r1's notification while a1 stays, so one notification
        // and no alarms should remain.
        println("  notifications left: ${notifications.size()}, alarms left: ${alarms.scheduledAlarms.size}")

        show("LaizRecorder", "start")
        // Fills the output file as the encoder would; index 200 wraps to byte -56.
        js.recording()!!.writeBytes(ByteArray(4096) { it.toByte() })
        show("LaizRecorder", "getAmplitude")
        val clip = show("LaizRecorder", "stop")()!!.second as ReadableMap
        val uri = clip.getString("uri")!!
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(uri.removePrefix("file://")), ShadowMediaPlayer.MediaInfo(1000, 0))
        show("LaizRecorder", "play", uri, null)
        show("LaizRecorder", "stopPlay")
        show("LaizRecorder", "remove", uri)
        ShadowAudioRecord.setSource(
            object : ShadowAudioRecord.AudioRecordSource {
                override fun readInByteArray(audioData: ByteArray, offset: Int, size: Int, isBlocking: Boolean): Int {
                    Thread.sleep(100)
                    for (i in 0 until 320) audioData[offset + i] = (100 * sin(i / 5.0)).toInt().toByte()
                    return 320
                }
            },
        )
        show("LaizRecorder", "startStream")
        // At one 320-byte read per 100 ms, about two reads land before stopping.
        Thread.sleep(250)
        show("LaizRecorder", "stopStream")
        // If each read becomes one Base64 event as in RecorderTest, 320 bytes encode to 428
        // characters.
        js.events.toList().forEach { (name, data) -> println("  event $name: ${(data as String).take(32)}… (${data.length} chars)") }

        shadowOf(js.app.getSystemService(KeyguardManager::class.java)).setIsDeviceSecure(true)
        show("LaizAppLock", "isDeviceSecure")
        js.context.onHostResume(Robolectric.buildActivity(Activity::class.java).setup().get())
        val unlock = show("LaizAppLock", "unlock")
        ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully()
        js.idle()
        println("  prompt answered: ${unlock()}")
    }
}
