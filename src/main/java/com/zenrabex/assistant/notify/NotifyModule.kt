package com.zenrabex.assistant.notify

import android.Manifest
import android.app.AlarmManager
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod

/**
 * 系统通知与本地提醒（能用精确闹钟时用 setExactAndAllowWhileIdle）。
 */
class NotifyModule(private val reactContext: ReactApplicationContext) :
    ReactContextBaseJavaModule(reactContext) {

    override fun getName(): String = "LaizNotify"

    init {
        // Creating a channel with an existing ID does not reset the importance the user has
        // changed, so repeating this call is harmless.
        ensureChannel(reactContext)
    }

    private fun hasPermission(): Boolean {
        // Below API 33 notification permission needs no runtime grant.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) return true
        return ContextCompat.checkSelfPermission(
            reactContext,
            Manifest.permission.POST_NOTIFICATIONS,
        ) == PackageManager.PERMISSION_GRANTED
    }

    @ReactMethod
    fun isPermissionGranted(promise: Promise) {
        promise.resolve(hasPermission())
    }

    /** 立即发一条系统通知。 */
    @ReactMethod
    fun notify(
        id: String,
        title: String,
        body: String,
        threadId: String?,
        actionId: String?,
        promise: Promise,
    ) {
        // Missing permission is reported as a rejection rather than a silent drop.
        if (!hasPermission()) {
            promise.reject("E_PERMISSION", "系统通知权限未开启")
            return
        }
        try {
            post(reactContext, id, title, body, threadId, actionId)
            promise.resolve(true)
        } catch (e: Exception) {
            promise.reject("E_NOTIFY", e.message ?: "创建通知失败", e)
        }
    }

    /** 本地提醒闹钟（会发广播，由接收器弹通知）。 */
    @ReactMethod
    fun schedule(
        id: String,
        title: String,
        body: String,
        threadId: String?,
        actionId: String?,
        delayMs: Double,
        promise: Promise,
    ) {
        try {
            // Zero or negative delays skip AlarmManager entirely.
            if (delayMs <= 0) {
                post(reactContext, id, title, body, threadId, actionId)
                promise.resolve(true)
                return
            }
            val am = reactContext.getSystemService(Context.ALARM_SERVICE) as AlarmManager
            val intent = Intent(reactContext, ReminderReceiver::class.java).apply {
                putExtra("id", id)
                putExtra("title", title)
                putExtra("body", body)
                putExtra("threadId", threadId)
                putExtra("actionId", actionId)
            }
            // Request code id.hashCode() with FLAG_UPDATE_CURRENT: scheduling the same id again
            // updates the extras, and AlarmManager replaces the earlier alarm for an equal
            // PendingIntent. Distinct ids with equal hashes share one slot.
            val pi = PendingIntent.getBroadcast(
                reactContext,
                id.hashCode(),
                intent,
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
            )
            // The fraction is truncated, e.g. 1500.9 ms becomes 1500; the time is wall-clock for
            // RTC_WAKEUP.
            val at = System.currentTimeMillis() + delayMs.toLong()
            // On API 31+ without exact-alarm access, an inexact alarm is used instead, and the
            // system may deliver it late.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && !am.canScheduleExactAlarms()) {
                am.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, at, pi)
            } else {
                am.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, at, pi)
            }
            promise.resolve(true)
        } catch (e: Exception) {
            promise.reject("E_SCHEDULE", e.message ?: "无法设置提醒", e)
        }
    }

    @ReactMethod
    fun cancel(id: String, promise: Promise) {
        try {
            val am = reactContext.getSystemService(Context.ALARM_SERVICE) as AlarmManager
            // Matching ignores extras, so the bare component plus the same request code finds the
            // scheduled alarm; FLAG_NO_CREATE returns null instead of creating one.
            val intent = Intent(reactContext, ReminderReceiver::class.java)
            val pi = PendingIntent.getBroadcast(
                reactContext,
                id.hashCode(),
                intent,
                PendingIntent.FLAG_NO_CREATE or PendingIntent.FLAG_IMMUTABLE,
            )
            if (pi != null) am.cancel(pi)
        } catch (e: Exception) {
        }
        // Runs even when alarm cancellation threw; the call resolves true whether or not anything
        // existed.
        val nm = reactContext.getSystemService(NotificationManager::class.java)
        nm?.cancel(id.hashCode())
        promise.resolve(true)
    }

    companion object {
        /**
         * Shared by ensureChannel and the notification builder.
         */
        private const val CHANNEL_ID = "laiz_notifications"

        fun ensureChannel(context: Context) {
            val nm = context.getSystemService(NotificationManager::class.java) ?: return
            val ch = NotificationChannel(
                CHANNEL_ID,
                "涞智通知",
                NotificationManager.IMPORTANCE_HIGH,
            ).apply {
                description = "审批、评论、提及与业务提醒"
                enableVibration(true)
            }
            nm.createNotificationChannel(ch)
        }

        fun post(
            context: Context,
            id: String,
            title: String,
            body: String,
            threadId: String?,
            actionId: String?,
        ) {
            // Ensures the channel exists when reached from the receiver, where the module may
            // never have been constructed.
            ensureChannel(context)
            val nm = context.getSystemService(NotificationManager::class.java) ?: return
            // threadId wins over actionId; SINGLE_TOP with CLEAR_TOP reuses an existing
            // MainActivity instance instead of stacking a new one.
            val intent = when {
                !threadId.isNullOrBlank() ->
                    Intent(Intent.ACTION_VIEW, Uri.parse("laiz://thread/$threadId"), context, com.zenrabex.assistant.MainActivity::class.java)
                        .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_CLEAR_TOP)
                !actionId.isNullOrBlank() ->
                    Intent(Intent.ACTION_VIEW, Uri.parse("laiz://action/$actionId?mode=view"), context, com.zenrabex.assistant.MainActivity::class.java)
                        .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_CLEAR_TOP)
                else ->
                    Intent(context, com.zenrabex.assistant.MainActivity::class.java)
                        .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_CLEAR_TOP)
            }
            // A repeat post with the same id replaces this tap intent's deep link via
            // FLAG_UPDATE_CURRENT.
            val pi = PendingIntent.getActivity(
                context,
                id.hashCode(),
                intent,
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
            )
            // A blank title falls back to the app name, and BigTextStyle lets a long body expand.
            val builder = NotificationCompat.Builder(context, CHANNEL_ID)
                .setSmallIcon(android.R.drawable.ic_dialog_info)
                .setContentTitle(title.ifBlank { "涞智" })
                .setContentText(body)
                .setStyle(NotificationCompat.BigTextStyle().bigText(body))
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setAutoCancel(true)
                .setContentIntent(pi)

            // Both buttons only open MainActivity with a mode of reject or approve; nothing is
            // acted on in the background here.
            if (!actionId.isNullOrBlank()) {
                builder.addAction(
                    0,
                    "驳回",
                    actionPending(context, id, actionId, "reject"),
                )
                builder.addAction(
                    0,
                    "通过",
                    actionPending(context, id, actionId, "approve"),
                )
            }
            // Posting an id again replaces the earlier notification, and cancel removes it by the
            // same key.
            nm.notify(id.hashCode(), builder.build())
        }

        private fun actionPending(
            context: Context,
            id: String,
            actionId: String,
            mode: String,
        ): PendingIntent {
            val intent = Intent(
                Intent.ACTION_VIEW,
                Uri.parse("laiz://action/$actionId?mode=$mode"),
                context,
                com.zenrabex.assistant.MainActivity::class.java,
            ).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_CLEAR_TOP)
            // The mode is mixed into the request code, e.g. id "n1" with "approve" hashes the
            // string "n1approve".
            return PendingIntent.getActivity(
                context,
                "$id$mode".hashCode(),
                intent,
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
            )
        }
    }
}
