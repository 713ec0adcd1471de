/*
 * Handles the alarm broadcasts set up by AnniversaryScheduler. It posts an anniversary
 * notification that opens MainActivity, then calls scheduleAll so the next alarms are set. The
 * intent action chooses the title, the text and the notification id. Any action other than the
 * yearly one is treated as monthly.
 */
package com.example.together.notifications

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

import androidx.core.app.NotificationCompat

import com.example.together.MainActivity

class AnniversaryReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {
        // Broadcasts without an action are ignored, and nothing is posted or rescheduled for them.
        val action = intent.action ?: return

        val notificationManager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        val channelId = "anniversary_channel"
        
        // The channel is created on every broadcast, but registering an id that already exists
        // does not add a second channel.
        val channel = NotificationChannel(
            channelId,
            "Anniversaries",
            NotificationManager.IMPORTANCE_DEFAULT
        ).apply {
            description = "Notifications for relationship anniversaries"
        }
        notificationManager.createNotificationChannel(channel)

        val mainIntent = Intent(context, MainActivity::class.java).apply {
            // Together these flags start MainActivity in a fresh task, clearing any task the app
            // already has open.
            flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
        }
        val pendingIntent = PendingIntent.getActivity(
            context, 
            0, 
            mainIntent, 
            PendingIntent.FLAG_IMMUTABLE
        )

        val title = if (action == AnniversaryScheduler.ACTION_YEARLY) "Another year together 🤎" else "Another month together 🤎"
        val message = if (action == AnniversaryScheduler.ACTION_YEARLY) "Happy anniversary! 🧿" else "Happy monthly anniversary! 🧿"

        val notification = NotificationCompat.Builder(context, channelId)
            .setSmallIcon(android.R.drawable.ic_menu_my_calendar)
            .setContentTitle(title)
            .setContentText(message)
            .setPriority(NotificationCompat.PRIORITY_DEFAULT)
            .setContentIntent(pendingIntent)
            .setAutoCancel(true)
            .build()

        // The two kinds use separate ids, so a yearly notification does not replace a monthly one
        // that is still shown.
        val notificationId = if (action == AnniversaryScheduler.ACTION_YEARLY) 2002 else 2001
        notificationManager.notify(notificationId, notification)

        // Reschedule for the next cycle
        AnniversaryScheduler(context).scheduleAll()
    }
}
