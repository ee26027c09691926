/*
 * Turns a memo reminder broadcast into a high-priority notification. onReceive reads the memo id
 * and content from the intent extras and passes them to showNotification. That method ensures the
 * channel exists on Android 8.0 and later and builds a notification that reopens MainActivity in a
 * fresh task when tapped. It then posts the notification under the memo's id.
 */
package com.norravio.trackmyworker

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.Build
import android.util.Log
import androidx.core.app.NotificationCompat

class MemoBroadcastReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        // A missing id yields -1, and toInt wraps ids beyond Int range, so 4294967297 becomes 1.
        val memoId = intent.getLongExtra("memo_id", -1L)
        val content = intent.getStringExtra("memo_content") ?: "Reminder"
        
        showNotification(context, content, memoId.toInt())
        Log.d("MemoBroadcastReceiver", "Memo reminder shown for id: $memoId")
    }
    
    private fun showNotification(context: Context, content: String, notificationId: Int) {
        val notificationManager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        val channelId = "memo_channel"
        
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val channelName = "Memo Reminders"
            val importance = NotificationManager.IMPORTANCE_HIGH
            val channel = NotificationChannel(channelId, channelName, importance).apply {
                description = "Notifications for Quick Memos"
            }
            // Repeating this on every reminder with the same channel id does not create duplicate
            // channels.
            notificationManager.createNotificationChannel(channel)
        }
        
        val intent = Intent(context, MainActivity::class.java).apply {
            flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
        }
        
        // Every memo uses request code 0, so all notifications share one PendingIntent that opens
        // the same screen.
        val pendingIntent = PendingIntent.getActivity(
            context, 0, intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )
        
        val builder = NotificationCompat.Builder(context, channelId)
            .setSmallIcon(android.R.drawable.ic_popup_reminder)
            .setContentTitle("Memo Reminder")
            .setContentText(content)
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setContentIntent(pendingIntent)
            .setAutoCancel(true)
            .setVibrate(longArrayOf(0, 500, 250, 500))
            
        // Reusing the memo id means a later reminder for the same memo replaces the earlier one.
        notificationManager.notify(notificationId, builder.build())
    }
}
