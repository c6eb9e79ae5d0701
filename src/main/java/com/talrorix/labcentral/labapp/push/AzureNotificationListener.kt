package com.talrorix.labcentral.labapp.push

import android.content.Context
import android.util.Log

import com.google.firebase.messaging.RemoteMessage
import com.microsoft.windowsazure.messaging.notificationhubs.NotificationListener

import timber.log.Timber

class AzureNotificationListener : NotificationListener {

    private lateinit var mNotificationHelper: NotificationHelper

    override fun onPushNotificationReceived(context: Context?, message: RemoteMessage?) {

        if (context != null && message != null) {

            // This must be set before sendNotification reads the lateinit field.
            mNotificationHelper = NotificationHelper(context)

            Timber.i("From: %s", message.from)

            // Check if message contains a data payload.
            if (message.data.isNotEmpty()) {
                Log.d(TAG, "Message data payload: " + message.data)
                sendNotification(message.data.toString())
            }

            // Check if message contains a notification payload.
            if (message.notification != null) {
                message.notification?.body?.let {
                    Log.d(TAG, "Message Notification Body: $it")
                    sendNotification(it)
                }
            }

        }
    }

    private fun sendNotification(messageBody: String?) {
        Timber.i("[push]MessagingService %s", messageBody)
        // Without "message=" the text, e.g. a notification payload's body, is posted as it came,
        // under the default ID.
        var messageID = "000"
        var body = messageBody ?: ""

        if (messageBody != null) {
            if (messageBody.contains("message=")) {
                // + 8 skips "message=". For the map text "{message=42: hi}" the ID is "42"; it
                // ends at the first ':' after "message=". A value with none is all text, under the
                // default ID.
                val start = messageBody.indexOf("message=") + 8
                val end = messageBody.indexOf(":", start)

                if (end >= 0) messageID = messageBody.substring(start, end)

                val bodyStart = if (end >= 0) end + 2 else start
                // Skips ": " and drops the last character, the map's closing brace, giving body
                // "hi".
                val bodyEnd = messageBody.length - 1
                body = messageBody.substring(bodyStart, bodyEnd)
                Timber.i("[push]MessagingService message ID:%s", messageID)
            }
        }
        // Every push uses the same ID, so each one replaces the one before.
        mNotificationHelper.notify(NOTIF_ID, mNotificationHelper.getNotification(body, messageID))
    }

    companion object {
        const val NOTIF_ID = 1100
        const val NOTIF_CHANNEL = "channel_one"
        private var TAG = "MyFirebaseMsgService"
        const val testRequestNotificationId = "testRequestPush"
    }
}
