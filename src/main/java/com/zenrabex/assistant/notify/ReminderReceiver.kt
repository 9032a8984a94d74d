/*
 * Receives the alarm broadcast armed by NotifyModule.schedule, rebuilds the notification from its
 * extras and posts it through the same NotifyModule.post path used for immediate notifications.
 */
package com.zenrabex.assistant.notify

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

/** 闹钟到点后弹真正的系统通知。 */
class ReminderReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        // Without an id there is no notification key, so the broadcast is dropped.
        val id = intent.getStringExtra("id") ?: return
        val title = intent.getStringExtra("title") ?: "涞智提醒"
        val body = intent.getStringExtra("body") ?: ""
        NotifyModule.post(
            context,
            id,
            title,
            body,
            intent.getStringExtra("threadId"),
            intent.getStringExtra("actionId"),
        )
    }
}
