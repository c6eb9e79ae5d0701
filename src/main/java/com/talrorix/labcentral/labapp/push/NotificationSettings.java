/*
 * Holds the notification hub's listen connection string, hub name and sender ID as public static
 * fields that any class can read or replace.
 */
package com.talrorix.labcentral.labapp.push;

public class NotificationSettings {

// Notification hub connection settings
		public static String HubListenConnectionString = "Endpoint=sb://notification-hub.example/;SharedAccessKeyName=DefaultListenSharedAccessSignature;SharedAccessKey=YOUR_SHARED_ACCESS_KEY";
		public static String HubName = "YOUR_HUB_NAME";

	public static String SenderId = "YOUR_SENDER_ID";
}
