/*
 * Drives the settings screen that MainActivity opens from its navigation menu, in Robolectric,
 * against the test server and the default SharedPreferences inherited from LabTest. The first test
 * walks the whole screen: it checks the login details shown, saves two text edits by the Done
 * action, toggles SMS and reads the joined preference back from the server, reopens the screen,
 * then logs out into the wizard. The second pauses the activity while the options load and leaves
 * the screen while a save is pending. The third feeds the notification parsers replies that lack
 * their inner elements. Each screen test calls logIn before building the activity, so the screen
 * opens for the user demo.
 */
package com.talrorix.labcentral.labapp.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.talrorix.labcentral.labapp.LabTest;
import com.talrorix.labcentral.labapp.LabUtils;
import com.talrorix.labcentral.labapp.MainActivity;
import com.talrorix.labcentral.labapp.R;
import com.talrorix.labcentral.labapp.webservice.LabEndpoint;
import com.talrorix.labcentral.labapp.webservice.LabEndpointResultListener;

import java.io.StringReader;
import java.util.concurrent.atomic.AtomicInteger;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.w3c.dom.Document;
import org.xml.sax.InputSource;

public class UnifiedSettingsTest extends LabTest {
    /**
     * Reads the text of a TextView by id; a view that is absent or not a TextView throws rather
     * than giving an empty string.
     */
    private static String text(MainActivity main, int id) {
        return ((TextView) main.findViewById(id)).getText().toString();
    }

    private static void openSettings(MainActivity main) {
        shadowOf(main).clickMenuItem(R.id.nav_settings);
        // Idling the main looper runs the menu's fragment transaction; the wait after it treats a
        // visible SMS box as the sign that the options have come back from the server.
        shadowOf(Looper.getMainLooper()).idle();
        waitUntil(() -> main.findViewById(R.id.sms_checkbox).getVisibility() == View.VISIBLE);
    }

    @Test
    public void settingsShowTheLoginSaveEditsAndNotificationsAndLogOut() {
        logIn();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        openSettings(main);
        assertEquals(LabUtils.getDeviceId(context), text(main, R.id.device_id_content));
        // The server name is shown as host and port without a scheme, so a test server on port
        // 8080 gives localhost:8080.
        assertEquals("localhost:" + server.port(), text(main, R.id.server_name_content));
        assertEquals("demo", text(main, R.id.user_name_content));
        // The start state the test server gives demo: email and push on, SMS off; the click below
        // turns SMS on.
        assertTrue(((CheckBox) main.findViewById(R.id.email_checkbox)).isChecked());
        assertTrue(((CheckBox) main.findViewById(R.id.push_notifications_checkbox)).isChecked());
        assertFalse(((CheckBox) main.findViewById(R.id.sms_checkbox)).isChecked());

        EditText name = main.findViewById(R.id.device_name_edit_content);
        name.setText("Bench tablet");
        // The Done action is what commits the text: the preferences are read straight after, with
        // no wait, so the save must happen inside onEditorAction.
        name.onEditorAction(EditorInfo.IME_ACTION_DONE);
        EditText rate = main.findViewById(R.id.feed_poll_rate_edit_content);
        rate.setText("5");
        rate.onEditorAction(EditorInfo.IME_ACTION_DONE);
        assertEquals("Bench tablet", prefs.getString(LabUtils.PREFERENCE_KEY_DEVICE_NAME, null));
        // The poll rate is stored as the string 5, not as a number.
        assertEquals("5", prefs.getString(LabUtils.PREFERENCE_KEY_FEEDPOLLRATE, null));

        main.findViewById(R.id.sms_checkbox).performClick();
        // Waiting on the box again gives the save's request time to finish before the server is
        // queried.
        waitUntil(() -> main.findViewById(R.id.sms_checkbox).getVisibility() == View.VISIBLE);
        // The server then holds all three checked channels joined by commas in this order, not
        // only the one clicked.
        assertEquals("Email,Push,SMS", server.preference("demo"));

        main.onBackPressed();
        // Leaving and reopening must still show SMS checked, so the change survives leaving the
        // screen.
        openSettings(main);
        assertTrue(((CheckBox) main.findViewById(R.id.sms_checkbox)).isChecked());

        main.findViewById(R.id.logout_button).performClick();
        // The default true makes this check fail if the flag is merely missing, so logout must
        // store false; the username, read with a null default, must be removed or null.
        assertFalse(prefs.getBoolean(LabUtils.PREFERENCE_KEY_LOGGED_IN, true));
        assertNull(prefs.getString(LabUtils.PREFERENCE_KEY_USERNAME, null));
        Intent intent = shadowOf(main).getNextStartedActivity();
        // Logout starts the wizard on SettingsFragment; the test builds that intent's activity
        // itself and expects its login step.
        assertEquals(SettingsFragment.class.getName(), intent.getStringExtra(PreferenceActivity.EXTRA_SHOW_FRAGMENT));
        SettingsActivity wizard = Robolectric.buildActivity(SettingsActivity.class, intent).setup().get();
        assertNotNull(Prefs.fragment(wizard).findPreference("login"));
    }

    @Test
    public void aLoadOrSaveAnsweredAwayFromTheScreenIsShownOrKept() {
        logIn();
        // The controller is kept so the test can pause and resume the same activity.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity main = controller.get();
        // Sent to the background while the options load: they show once back.
        shadowOf(main).clickMenuItem(R.id.nav_settings);
        // Running the transaction now starts the options' load before the pause, so its answer
        // arrives while the activity is in the background.
        main.getSupportFragmentManager().executePendingTransactions();
        controller.pause();
        waitForRequests();
        controller.resume();
        waitUntil(() -> main.findViewById(R.id.sms_checkbox).getVisibility() == View.VISIBLE);

        // A box changed, then the screen left before the server answers.
        main.findViewById(R.id.sms_checkbox).performClick();
        shadowOf(main).clickMenuItem(R.id.nav_dashboards);
        waitForRequests();
        // Both the server and the local sms_checkbox_status flag hold the change although the
        // settings screen was gone when the answer came; the false default means the flag must
        // have been written true.
        assertEquals("Email,Push,SMS", server.preference("demo"));
        assertTrue(PreferenceManager.getDefaultSharedPreferences(context).getBoolean("sms_checkbox_status", false));
    }

    @Test
    public void repliesWithoutTheirElementStillReachTheScreen() throws Exception {
        AtomicInteger answers = new AtomicInteger();
        LabEndpointResultListener<LabEndpoint> counter = new LabEndpointResultListener<LabEndpoint>() {
            @Override
            public boolean onPostExecute(LabEndpoint endpoint) {
                answers.incrementAndGet();
                return false;
            }
        };
        GetNotificationPreferences get = new GetNotificationPreferences("demo", counter);
        get.parseDocument(xml("<UserNotificationPreferences/>"));
        get.parseDocument(xml("<UserNotificationPreferences><UserNotificationPreference/></UserNotificationPreferences>"));
        // An empty list element and an element without children both leave no notification sets.
        assertTrue(get.get_notificationSets().isEmpty());
        SetNotificationPreferences set = new SetNotificationPreferences("demo", "Email", counter);
        set.parseDocument(xml("<SetUserNotificationPreference/>"));
        set.parseDocument(xml("<SetUserNotificationPreference><DESCRIPTION></DESCRIPTION></SetUserNotificationPreference>"));
        assertTrue(set.getResponses().isEmpty());
        // Four answers: each of the four parseDocument calls notifies the listener once, even when
        // the reply lacks the element it reads.
        assertEquals(4, answers.get());
    }

    /**
     * Parses a string into a DOM document with the default factory, which is not namespace-aware,
     * in the form parseDocument takes.
     */
    private static Document xml(String text) throws Exception {
        return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new InputSource(new StringReader(text)));
    }
}
