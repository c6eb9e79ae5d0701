/*
 * Stand-in for the Azure Notification Hubs library, written from the app's callers. It does no
 * networking: start only records that the hub was started, and a push arrives when receive is
 * called with it.
 */
package com.microsoft.windowsazure.messaging.notificationhubs;

import android.app.Application;
import android.content.Context;

import com.google.firebase.messaging.RemoteMessage;

public final class NotificationHub {

    private static volatile NotificationListener sListener;
    private static volatile boolean sStarted;

    private NotificationHub() {
    }

    public static void setListener(NotificationListener listener) {
        sListener = listener;
    }

    public static void start(Application application, String hubName, String connectionString) {
        sStarted = true;
    }

    /**
     * Delivers a push: hands the message to the registered listener once the hub has been
     * started. Before start, or without a listener, the message is dropped.
     */
    public static void receive(Context context, RemoteMessage message) {
        NotificationListener listener = sListener;
        if (sStarted && listener != null) {
            listener.onPushNotificationReceived(context, message);
        }
    }
}
