/*
 * Builds the single ongoing notification the VPN service shows while it runs. ensureChannel must
 * run before a notification is posted on Android 8+, because the builder names CHANNEL_ID; the
 * service calls it in freshStart before goForeground. Every notification uses NOTIF_ID, so
 * updateNotification replaces the foreground notification instead of adding a second one.
 */
package app.calrino.android.vpn

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build

import androidx.core.app.NotificationCompat

import app.calrino.android.MainActivity
import app.calrino.android.R

object Notifications {
    const val CHANNEL_ID = "calrino_vpn"
    const val NOTIF_ID = 1001

    fun ensureChannel(context: Context) {
        // Notification channels exist only from API 26; earlier versions skip channel setup.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return
        val nm = context.getSystemService(NotificationManager::class.java)
        // An existing channel is left as it is, so repeated calls do nothing.
        if (nm.getNotificationChannel(CHANNEL_ID) != null) return
        // Low importance posts the notification without sound.
        val channel = NotificationChannel(
            CHANNEL_ID,
            context.getString(R.string.notif_channel_name),
            NotificationManager.IMPORTANCE_LOW,
        ).apply {
            setShowBadge(false)
        }
        nm.createNotificationChannel(channel)
    }

    fun build(context: Context, state: String): Notification {
        // Any other state, including error and disconnected, shows the connecting title.
        val title = when (state) {
            "connected" -> context.getString(R.string.notif_connected)
            "reconnecting" -> context.getString(R.string.notif_reconnecting)
            else -> context.getString(R.string.notif_connecting)
        }
        val openApp = PendingIntent.getActivity(
            context,
            0,
            Intent(context, MainActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
        )
        // Tapping Disconnect sends ACTION_DISCONNECT to the service, which reports disconnected
        // and calls stopTunnel.
        val disconnect = PendingIntent.getService(
            context,
            1,
            Intent(context, CalrinoVpnService::class.java).setAction(CalrinoVpnService.ACTION_DISCONNECT),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
        )
        // setOnlyAlertOnce keeps later state updates under the same id from alerting again after
        // the first post.
        return NotificationCompat.Builder(context, CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_stat_vpn)
            .setContentTitle(title)
            .setOngoing(true)
            .setOnlyAlertOnce(true)
            .setContentIntent(openApp)
            .addAction(0, context.getString(R.string.notif_action_disconnect), disconnect)
            .setCategory(NotificationCompat.CATEGORY_SERVICE)
            .build()
    }
}
