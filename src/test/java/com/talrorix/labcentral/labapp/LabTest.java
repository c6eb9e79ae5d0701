package com.talrorix.labcentral.labapp;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.Settings;

import com.talrorix.labcentral.labapp.webservice.LabEndpoint;
import com.talrorix.labcentral.labapp.webservice.LabEndpointResultListener;
import com.talrorix.labcentral.labapp.webservice.LabWebservice;

import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.BooleanSupplier;

import labserver.LabServer;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Base of the app's tests: the stand-in lab server on a free port of this machine, a device id,
 * and a login stored through the app's own settings, as the wizard leaves it.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class LabTest {
    protected LabServer server;
    protected Context context;

    @Before
    public void startServer() throws Exception {
        server = LabServer.start(0);
        context = RuntimeEnvironment.getApplication();
        Settings.Secure.putString(context.getContentResolver(), Settings.Secure.ANDROID_ID, "1234abcd");
        // The app keeps its server client and database in statics, which outlive one test here.
        LabWebservice.reset();
        Field db = AppDBSingleton.class.getDeclaredField("instance");
        db.setAccessible(true);
        db.set(null, null);
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putBoolean(LabUtils.PREFERENCE_KEY_SSL, false)
                .putString(LabUtils.PREFERENCE_KEY_SERVER_BASE_URL, "localhost:" + server.port())
                .commit();
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /** Stores the login that the wizard stores after a successful check. */
    protected void logIn() {
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putString(LabUtils.PREFERENCE_KEY_USERNAME, "demo")
                .putString(LabUtils.PREFERENCE_KEY_PASSWORD, "demo123")
                .putBoolean(LabUtils.PREFERENCE_KEY_SERVER_VALID, true)
                .putBoolean(LabUtils.PREFERENCE_KEY_DEVICE_ID, true)
                .putBoolean(LabUtils.PREFERENCE_KEY_LOGGED_IN, true)
                .putBoolean(LabUtils.PREFERENCE_KEY_AUTHENTICATED, true)
                .commit();
    }

    /** Serves the given lab in place of the stand-in's own, on the same port. */
    protected void serveLab(List<String> lab) throws IOException {
        int port = server.port();
        server.stop();
        Path file = Files.write(Files.createTempFile("lab", ".txt"), lab);
        file.toFile().deleteOnExit();
        server = LabServer.start(port, file);
    }

    /** Holds the app's requests, which run one after another, until the latch is counted down. */
    protected static CountDownLatch holdRequests() {
        CountDownLatch hold = new CountDownLatch(1);
        AsyncTask.SERIAL_EXECUTOR.execute(() -> {
            try {
                hold.await();
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        });
        return hold;
    }

    /** A listener that keeps the errors its request reports and drops its results. */
    protected static <T extends LabEndpoint> LabEndpointResultListener<T> errorsInto(List<String> errors) {
        return new LabEndpointResultListener<T>() {
            @Override
            public boolean onPostExecute(T result) {
                return false;
            }

            @Override
            public void onError(String message) {
                errors.add(message);
            }
        };
    }

    /**
     * Waits until every request sent so far, or posted on the main looper, is answered: the app's requests run one after
     * another, so a task queued behind them runs once they are.
     */
    public static void waitForRequests() {
        shadowOf(Looper.getMainLooper()).idle();
        AtomicBoolean answered = new AtomicBoolean();
        AsyncTask.SERIAL_EXECUTOR.execute(() -> answered.set(true));
        waitUntil(answered::get);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until the condition holds: requests run on real background threads. */
    public static void waitUntil(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 15000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting");
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }
}
