/*
 * Seeds the app's default shared preferences as if setup and login were done, launches
 * MainActivity with a launcher intent, and follows each activity the current screen starts until
 * five seconds pass with no new start. It then draws the last screen into a PNG file. Server, user
 * and password come from system properties with local defaults. SSL is stored as off, and the
 * server-valid, device-id and logged-in flags are stored as true. Native graphics mode makes
 * drawing the decor view produce real pixels.
 */
package com.talrorix.labcentral.labapp;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.view.View;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/**
 * Starts the app as its host does: MainActivity from the launcher, pointed through the app's own
 * settings at the lab server -Dlab.server=host:port (user -Dlab.user, -Dlab.password), starting
 * each screen the app asks for, and saves the last one to target/screen.png. The README's start
 * command runs it; the test suite does not.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
    @Test
    public void start() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // A fixed device identifier in the secure settings makes the value read back the same on
        // every run.
        Settings.Secure.putString(context.getContentResolver(), Settings.Secure.ANDROID_ID, "5a5a5a5a");
        // commit writes synchronously, so every value is stored before the activity is built.
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putBoolean(LabUtils.PREFERENCE_KEY_SSL, false)
                .putString(LabUtils.PREFERENCE_KEY_SERVER_BASE_URL, System.getProperty("lab.server", "localhost:8080"))
                .putString(LabUtils.PREFERENCE_KEY_USERNAME, System.getProperty("lab.user", "demo"))
                .putString(LabUtils.PREFERENCE_KEY_PASSWORD, System.getProperty("lab.password", "demo123"))
                .putBoolean(LabUtils.PREFERENCE_KEY_SERVER_VALID, true)
                .putBoolean(LabUtils.PREFERENCE_KEY_DEVICE_ID, true)
                .putBoolean(LabUtils.PREFERENCE_KEY_LOGGED_IN, true)
                .commit();
        Activity screen = Robolectric.buildActivity(MainActivity.class,
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup().get();
        // The deadline measures a quiet spell: each newly started activity pushes it five seconds
        // out again, so the loop ends only after five seconds in which the current screen starts
        // nothing.
        long end = System.currentTimeMillis() + 5000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            // getNextStartedActivity removes the intent from the queue, so each start is followed
            // once; intents with no component are passed over.
            Intent next = shadowOf(screen).getNextStartedActivity();
            if (next != null && next.getComponent() != null) {
                // The class is loaded by the name in the intent and built with that same intent,
                // so its extras reach it; the new activity becomes the screen that is watched.
                screen = Robolectric.buildActivity(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup().get();
                end = System.currentTimeMillis() + 5000;
            }
            // Real sleeps let work on other threads progress between idles of the main looper.
            Thread.sleep(50);
        }
        View root = screen.getWindow().getDecorView();
        // The bitmap takes the decor view's laid-out size; a width or height of zero would make
        // createBitmap throw.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // The path is relative to the working directory, so a target folder must exist there or
        // the stream fails to open.
        try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Showing " + screen.getClass().getName() + ": target/screen.png");
    }
}
