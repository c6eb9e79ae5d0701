/*
 * Opens settings from the main screen's menu, picks a header by its title and checks the
 * summaries, stored preferences and LabUtils getters as values are entered and toggled. It also
 * checks that Back finishes the settings screen when logged in, and that logout clears the
 * logged-in flag and restarts settings with SettingsFragment.
 */
package com.talrorix.labcentral.labapp.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Looper;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.widget.ListView;

import com.talrorix.labcentral.labapp.LabTest;
import com.talrorix.labcentral.labapp.LabUtils;
import com.talrorix.labcentral.labapp.MainActivity;
import com.talrorix.labcentral.labapp.R;

import org.junit.Test;
import org.robolectric.Robolectric;

public class SettingsHeadersTest extends LabTest {
    /** Opens settings from the main screen's menu and taps the header with this title, which shows its screen in place. */
    private static SettingsFragment open(String title) {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(main).clickMenuItem(R.id.nav_preferences);
        // The settings screen is built from the intent the menu click started, so it gets the same
        // extras a real launch would.
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
        ListView headers = settings.getListView();
        for (int i = 0; i < headers.getAdapter().getCount(); i++) {
            PreferenceActivity.Header header = (PreferenceActivity.Header) headers.getAdapter().getItem(i);
            if (title.equals(header.getTitle(settings.getResources()).toString())) {
                // The position doubles as the item id.
                headers.performItemClick(headers.getAdapter().getView(i, null, headers), i, i);
                shadowOf(Looper.getMainLooper()).idle();
                // The idle lets the tapped header's fragment attach before it is looked up.
                return Prefs.fragment(settings);
            }
        }
        throw new AssertionError(title + " is not a header");
    }

    private static String summary(SettingsFragment fragment, String key) {
        // String.valueOf turns a null summary into "null" instead of throwing.
        return String.valueOf(fragment.findPreference(key).getSummary());
    }

    @Test
    public void connectionAndMiscSettings() {
        logIn();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        SettingsFragment misc = open("Miscellaneous");
        Prefs.enter(misc, "labminder_phone_number", "5551234");
        assertEquals("5551234", summary(misc, "labminder_phone_number"));
        assertEquals("5551234", LabUtils.getLabMinderPhoneNumber(context));
        // Auto-scaling is on until toggled, so a single click turns it off.
        assertTrue(LabUtils.getShouldScaleYAxis(context));
        Prefs.click(misc, "auto_scale_y_axis");
        assertFalse(LabUtils.getShouldScaleYAxis(context));
        Prefs.click(misc, "beacon");
        assertTrue(LabUtils.beaconsEnabled(context));
        // Turning beacons on refreshes the beacon file.
        waitUntil(() -> summary(misc, "beacon_file").startsWith("Last updated"));

        SettingsFragment connection = open("Connection");
        assertEquals(LabUtils.getDeviceId(context), summary(connection, "device_id"));
        assertEquals(Build.MANUFACTURER + " " + Build.MODEL, summary(connection, "device_name"));
        // The base URL points at the test server's local port.
        assertEquals("http://localhost:" + server.port(), summary(connection, "server_base_url"));
        assertEquals("demo", summary(connection, "username"));
        Prefs.enter(connection, "device_name", "Bench tablet");
        assertEquals("Bench tablet", summary(connection, "device_name"));
        assertEquals("Bench tablet", prefs.getString(LabUtils.PREFERENCE_KEY_DEVICE_NAME, null));
        // The poll rate is stored as the string "5", not as a number.
        Prefs.enter(connection, "feed_poll_rate", "5");
        assertEquals("5", summary(connection, "feed_poll_rate"));
        assertEquals("5", prefs.getString(LabUtils.PREFERENCE_KEY_FEEDPOLLRATE, null));

        // Logged in, Back leaves the screen.
        SettingsActivity headers = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        headers.onBackPressed();
        assertTrue(headers.isFinishing());

        Prefs.click(connection, "logout");
        // The default of true means this only passes if false was actually stored.
        assertFalse(prefs.getBoolean(LabUtils.PREFERENCE_KEY_LOGGED_IN, true));
        Intent intent = shadowOf(connection.getActivity()).getNextStartedActivity();
        // After logout, settings are started again, showing SettingsFragment directly instead of
        // the header list.
        assertEquals(SettingsFragment.class.getName(), intent.getStringExtra(PreferenceActivity.EXTRA_SHOW_FRAGMENT));
    }
}
