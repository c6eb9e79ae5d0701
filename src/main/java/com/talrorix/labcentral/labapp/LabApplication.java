package com.talrorix.labcentral.labapp;

import android.app.Application;

import com.activeandroid.ActiveAndroid;
import com.microsoft.windowsazure.messaging.notificationhubs.NotificationHub;
import com.talrorix.labcentral.labapp.push.AzureNotificationListener;
import com.talrorix.labcentral.labapp.push.NotificationSettings;

import timber.log.Timber;

/**
 * Start-up shared by every way into the app: screens, the feed poll alarm and the boot receiver.
 */
public class LabApplication extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
        Timber.plant(new Timber.DebugTree());
        ActiveAndroid.initialize(this);
        NotificationHub.setListener(new AzureNotificationListener());
        NotificationHub.start(this, NotificationSettings.HubName, NotificationSettings.HubListenConnectionString);
    }
}
