/*
 * Sets up two notification channels and hands out builders preconfigured for one of them.
 * ensureChannels has to run before builder's notifications show on channel-based Android versions.
 * builder selects the channel, priority and category from one alarm flag.
 */
package de.quavarex.argus.fcm

import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat
import de.quavarex.argus.R

/**
 * Channels für eingehende Push-Benachrichtigungen.
 * Zwei Channels: "alarm" (hohe Priorität, mit Licht + Vibration) und "info"
 * (Standard, einfacher Statushinweis).
 */
object NotificationHelper {
    const val CHANNEL_ALARM = "argus_alarm"
    const val CHANNEL_INFO = "argus_info"

    fun ensureChannels(context: Context) {
        // If the NotificationManager is unavailable, no channels are created and the method
        // returns silently.
        val nm = ContextCompat.getSystemService(context, NotificationManager::class.java) ?: return

        val alarm = NotificationChannel(
            CHANNEL_ALARM,
            context.getString(R.string.notif_channel_alarm_name),
            NotificationManager.IMPORTANCE_HIGH,
        ).apply {
            description = context.getString(R.string.notif_channel_alarm_desc)
            enableLights(true)
            enableVibration(true)
        }

        val info = NotificationChannel(
            CHANNEL_INFO,
            context.getString(R.string.notif_channel_info_name),
            NotificationManager.IMPORTANCE_DEFAULT,
        ).apply {
            description = context.getString(R.string.notif_channel_info_desc)
        }

        // Creating a channel whose ID already exists does not reset its importance on Android.
        // Only its name and description are updated, so calling this repeatedly keeps the user's
        // settings.
        nm.createNotificationChannel(alarm)
        nm.createNotificationChannel(info)
    }

    fun builder(context: Context, alarm: Boolean): NotificationCompat.Builder {
        val channel = if (alarm) CHANNEL_ALARM else CHANNEL_INFO
        // Priority only takes effect on Android versions without channels. On newer versions, the
        // channel's importance decides instead.
        val priority = if (alarm) NotificationCompat.PRIORITY_MAX else NotificationCompat.PRIORITY_DEFAULT
        return NotificationCompat.Builder(context, channel)
            .setSmallIcon(R.drawable.ic_launcher)
            .setPriority(priority)
            .setAutoCancel(true)
            .setCategory(if (alarm) NotificationCompat.CATEGORY_ALARM else NotificationCompat.CATEGORY_STATUS)
    }
}
