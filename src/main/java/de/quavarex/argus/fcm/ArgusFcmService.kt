/*
 * Handles Firebase Cloud Messaging callbacks for the app. When a new token arrives, it stores the
 * token and, if a bearer token is saved, registers it with the push API on a background coroutine.
 * Each incoming message becomes a local notification. The message's data map is read first, with
 * the notification payload as a fallback. Token handling needs the application to be ArgusApp for
 * storage and the API, but message display does not.
 */
package de.quavarex.argus.fcm

import android.app.NotificationManager
import android.content.Context
import androidx.core.app.NotificationManagerCompat
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import de.quavarex.argus.ArgusApp
import de.quavarex.argus.net.models.PushRegisterRequest
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

class ArgusFcmService : FirebaseMessagingService() {

    /**
     * SupervisorJob keeps one failed launch from cancelling later ones. The IO dispatcher suits
     * tokenBlocking, which blocks its thread with runBlocking.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    override fun onNewToken(token: String) {
        super.onNewToken(token)
        // If the application is not ArgusApp, the new token is neither saved nor registered.
        val app = application as? ArgusApp ?: return
        scope.launch {
            // The FCM token is stored before the session check, so it is kept even when no user is
            // logged in.
            app.authStorage.saveFcmToken(token)
            val bearer = app.authStorage.tokenBlocking()
            if (bearer.isNullOrBlank()) return@launch
            // Token direkt nachregistrieren, falls eine Session existiert.
            runCatching { app.pushApi.registerToken(body = PushRegisterRequest(token)) }
        }
    }

    override fun onMessageReceived(message: RemoteMessage) {
        super.onMessageReceived(message)
        val data = message.data
        val notif = message.notification

        // Sowohl Data-only-Payloads als auch
        // Notification-Payloads werden akzeptiert.
        val type = data["type"] ?: "info"
        val title = data["title"] ?: notif?.title ?: "Argus"
        val body = data["body"] ?: notif?.body ?: ""
        val device = data["device"]

        // Only "alarm", in any letter case, picks the alarm channel. A missing type defaults to
        // "info", and any other value also falls to the info channel.
        val isAlarm = type.equals("alarm", ignoreCase = true)

        val builder = NotificationHelper.builder(this, isAlarm)
            .setContentTitle(title)
            .setContentText(body)
        if (!device.isNullOrBlank()) builder.setSubText(device)

        // The notification ID controls replacement. Messages for the same device replace each
        // other. Without a device, messages with equal bodies collapse into one, so two
        // device-less messages with empty bodies share one ID.
        val notificationId = (device?.hashCode() ?: body.hashCode())
        NotificationManagerCompat.from(this)
            .notify(notificationId, builder.build())
    }

    @Suppress("unused")
    private fun notificationManager(context: Context): NotificationManager =
        context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
}
