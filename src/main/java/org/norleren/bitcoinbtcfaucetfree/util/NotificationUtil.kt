/*
 * Posts one tap-to-open notification: it gets the notification manager, registers a
 * high-importance channel on Android O and later, wraps the given intent in a pending activity
 * intent, then builds and shows the notification under the given id. Every call uses the same
 * channel id and name.
 */
package org.norleren.bitcoinbtcfaucetfree.util

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build

object NotificationUtil {
    /**
     * Keep this id stable, because Android treats a new id as a separate channel and does not
     * carry over the user's settings for the old one.
     */
    val NOTIFICATION_CHANNEL_ID = "BSFF01"
    val NOTIFICATION_CHANNEL_NAME = "Acme - Bitcoin BTC Faucet Free"

    fun create(context: Context, id: Int, intent: Intent, smallIcon: Int, contentTitle: String, contentText: String) {
        val nm = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val notificationChannel = NotificationChannel(NOTIFICATION_CHANNEL_ID, NOTIFICATION_CHANNEL_NAME, NotificationManager.IMPORTANCE_HIGH)
            // Calling this each time is fine, because an existing channel with the same id is not
            // created again.
            nm.createNotificationChannel(notificationChannel)
        }

        // Request code 0 with FLAG_UPDATE_CURRENT means intents that differ only in extras share
        // one pending intent, so an older notification opens with the extras from the latest call.
        val pendingIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT)
        val builder = Notification.Builder(context)
        with (builder) {
            setContentIntent(pendingIntent)
            setContentTitle(contentTitle)
            setContentText(contentText)
            setSmallIcon(smallIcon)
            setAutoCancel(true)
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // On O and later a notification without a channel is not shown, so it must name
                // the channel created above.
                setChannelId(NOTIFICATION_CHANNEL_ID)
            }
        }
        val notification = builder.build()
        // Reusing an id replaces the earlier notification with that id instead of adding another.
        nm.notify(id, notification)
    }
}
