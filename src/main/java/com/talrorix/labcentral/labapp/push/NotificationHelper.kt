/*
 * Builds and posts the app's push notifications. Constructing a helper registers a high-importance
 * channel on Android O and up. getNotification then chooses the framework builder or the compat
 * builder by SDK level, and both give an auto-cancelling notification with the default sound whose
 * tap opens MainActivity carrying the message ID. notify posts the result through the lazily
 * fetched NotificationManager, so a caller builds a notification first and then hands it to notify
 * with its own ID.
 */
package com.talrorix.labcentral.labapp.push

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.ContextWrapper
import android.content.Intent
import android.graphics.Color
import android.media.RingtoneManager
import android.net.Uri
import android.os.Build

import androidx.core.app.NotificationCompat

import com.talrorix.labcentral.labapp.MainActivity
import com.talrorix.labcentral.labapp.R
import com.talrorix.labcentral.labapp.push.AzureNotificationListener.Companion.NOTIF_CHANNEL
import com.talrorix.labcentral.labapp.push.AzureNotificationListener.Companion.testRequestNotificationId

class NotificationHelper(context: Context) : ContextWrapper(context) {

    /**
     * Fetched on first use: in the init block on O and up, and only when notify runs on older
     * versions.
     */
    private val mNotificationManager: NotificationManager by lazy {
            getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
    }

    /**
     * A channel must exist before an O-and-up post can show. Re-creating it with the same ID on
     * each new helper still leaves just one channel.
     */
    init {
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            val channel = NotificationChannel(NOTIF_CHANNEL, "ADTECH", NotificationManager.IMPORTANCE_HIGH)
            channel.enableLights(true)
            channel.lightColor = Color.WHITE
            channel.enableVibration(true)
            channel.setShowBadge(true)
            channel.lockscreenVisibility = NotificationCompat.VISIBILITY_PUBLIC
            mNotificationManager.createNotificationChannel(channel)
        }

    }

    /**
     * Both branches take the same body and ID; only the builder class differs.
     */
    fun getNotification(body: String, messageId: String): Notification {
        return if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            getNotificationOREO(body, messageId)
        } else {
            getNotificationPREOREO(body, messageId)
        }
    }

    /**
     * No title is set, so the body is the only text shown.
     */
    private fun getNotificationOREO(body: String, messageID: String): Notification {

        val builder = Notification.Builder(applicationContext)
            .setSmallIcon(smallIcon)
            .setAutoCancel(true)
            .setChannelId(NOTIF_CHANNEL)
            .setSound(defaultSoundUri)
            .setContentText(body)
            .setContentIntent(getPendingIntent(messageID))
        return builder.build()

    }

    /**
     * Versions before O have no channels, so none is set here.
     */
    private fun getNotificationPREOREO(body: String, messageID: String): Notification {
        val builder = NotificationCompat.Builder(this)
            .setContentText(body)
            .setAutoCancel(true)
            .setSound(defaultSoundUri)
            .setSmallIcon(smallIcon)
            .setContentIntent(getPendingIntent(messageID))
        return builder.build()
    }

    /**
     * Posting again under an id already shown replaces that notification. The listener always
     * passes NOTIF_ID, so each new message replaces the last one.
     */
    fun notify(id: Int, notification: Notification) {
        mNotificationManager.notify(id, notification)
    }


    private fun getPendingIntent(messageID: String): PendingIntent {
        val intent = Intent(this, MainActivity::class.java)
        // If MainActivity is already in the task, the activities above it are closed rather than a
        // new copy being stacked.
        intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP
        intent.putExtra(testRequestNotificationId, messageID)
        // Request code 0 is shared by every message, and FLAG_ONE_SHOT lets the intent fire once.
        // The message ID travels in the testRequestNotificationId extra, which FLAG_UPDATE_CURRENT
        // replaces in a pending intent not yet fired, so the tap opens the message shown.
        return PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_ONE_SHOT or PendingIntent.FLAG_UPDATE_CURRENT)
    }

    /**
     * Looked up again on each build rather than stored.
     */
    private val defaultSoundUri: Uri
        get() = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)

    private val smallIcon: Int
        get() = R.drawable.ic_labworx
}
