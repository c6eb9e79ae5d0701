/*
 * Tests how a launcher start of MainActivity reaches the main screen. With cleared preferences it
 * forwards to SettingsActivity showing SettingsFragment, and the test fills in the server, clicks
 * the SSL entry and Continue, then enters credentials and logs in against the test server. With a
 * login already stored, the start still passes through SettingsActivity before returning. Both
 * tests end when a fresh MainActivity lists three dashboards, each next screen being built by
 * Taps.follow from the intent the previous one started.
 */
package com.talrorix.labcentral.labapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;

import androidx.recyclerview.widget.RecyclerView;

import com.talrorix.labcentral.labapp.settings.Prefs;
import com.talrorix.labcentral.labapp.settings.SettingsActivity;
import com.talrorix.labcentral.labapp.settings.SettingsFragment;

import org.junit.Test;
import org.robolectric.Robolectric;

public class StartTest extends LabTest {
    private static Intent launcher() {
        return new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
    }

    /** Waits until the main screen lists the lab's three dashboards. */
    private static void waitForMainScreen(MainActivity main) {
        RecyclerView list = main.findViewById(R.id.dashboards_list);
        // The adapter can still be null when polling starts, hence the null check before the
        // count.
        waitUntil(() -> list.getAdapter() != null && list.getAdapter().getItemCount() == 3);
    }

    @Test
    public void freshInstallLogsInThroughTheWizard() {
        // A fresh install holds no server address.
        PreferenceManager.getDefaultSharedPreferences(context).edit().clear().commit();
        MainActivity main = Robolectric.buildActivity(MainActivity.class, launcher()).setup().get();
        // peekNextStartedActivity leaves the intent queued, so Taps.follow can still take it on
        // the next line.
        assertEquals(SettingsFragment.class.getName(),
                shadowOf(main).peekNextStartedActivity().getStringExtra(PreferenceActivity.EXTRA_SHOW_FRAGMENT));
        SettingsActivity wizard = Taps.follow(main, SettingsActivity.class);
        assertEquals("Login", wizard.getToolbar().getTitle().toString());
        SettingsFragment fragment = Prefs.fragment(wizard);

        Prefs.enter(fragment, "server_base_url", "localhost:" + server.port());
        Prefs.click(fragment, "ssl");
        Prefs.click(fragment, "continue");
        // Waiting for the login entry to exist lets the Continue step finish before username and
        // password are entered.
        waitUntil(() -> fragment.findPreference("login") != null);
        Prefs.enter(fragment, "username", "demo");
        Prefs.enter(fragment, "password", "demo123");
        Prefs.click(fragment, "login");
        // The wizard starting any activity marks the end of login, and only then is the stored
        // logged-in flag checked.
        waitUntil(() -> shadowOf(wizard).peekNextStartedActivity() != null);

        assertTrue(PreferenceManager.getDefaultSharedPreferences(context).getBoolean(LabUtils.PREFERENCE_KEY_LOGGED_IN, false));
        waitForMainScreen(Taps.follow(wizard, MainActivity.class));
    }

    @Test
    public void loggedInStartRechecksTheLoginAndOpensTheMainScreen() {
        logIn();
        MainActivity main = Robolectric.buildActivity(MainActivity.class, launcher()).setup().get();
        // Even with a stored login, the launcher start goes to the wizard first, which in turn
        // starts MainActivity again.
        SettingsActivity wizard = Taps.follow(main, SettingsActivity.class);
        waitUntil(() -> shadowOf(wizard).peekNextStartedActivity() != null);
        waitForMainScreen(Taps.follow(wizard, MainActivity.class));
    }
}
