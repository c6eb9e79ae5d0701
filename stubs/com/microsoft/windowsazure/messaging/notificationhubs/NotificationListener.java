/*
 * Stand-in for the Azure Notification Hubs library, written from the app's callers.
 */
package com.microsoft.windowsazure.messaging.notificationhubs;

import android.content.Context;

import com.google.firebase.messaging.RemoteMessage;

/**
 * Receives the pushes that NotificationHub hands on.
 */
public interface NotificationListener {

    void onPushNotificationReceived(Context context, RemoteMessage message);
}
