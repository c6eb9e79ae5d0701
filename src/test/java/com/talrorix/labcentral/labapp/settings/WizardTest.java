/*
 * Checks the login wizard's failure paths in Robolectric: a refused password, a device the test
 * server does not allow, and no reachable server or no network. continueFromServerScreen must run
 * first in each test, since it sets the wizard and fragment fields the rest reads, and it taps
 * continue with whatever server address the preferences hold. waitForDialog then waits for the
 * wizard's messages, counted across the whole test, and returns the latest one's text.
 */
package com.talrorix.labcentral.labapp.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.talrorix.labcentral.labapp.LabTest;
import com.talrorix.labcentral.labapp.LabUtils;
import com.talrorix.labcentral.labapp.R;

import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

/** The wizard's refusals: a wrong password, a device the server does not allow, no server. */
public class WizardTest extends LabTest {
    private SettingsActivity wizard;
    private SettingsFragment fragment;

    /** The wizard as MainActivity opens it, with the address stored; taps Continue. */
    private void continueFromServerScreen() {
        // These PreferenceActivity extras open SettingsFragment directly, with no list of headers
        // before it.
        Intent intent = new Intent(context, SettingsActivity.class)
                .putExtra(PreferenceActivity.EXTRA_SHOW_FRAGMENT, SettingsFragment.class.getName())
                .putExtra(PreferenceActivity.EXTRA_NO_HEADERS, true);
        wizard = Robolectric.buildActivity(SettingsActivity.class, intent).setup().get();
        fragment = Prefs.fragment(wizard);
        Prefs.click(fragment, "continue");
    }

    /** Waits for the wizard's count-th message (the text entries' dialogs are not counted). */
    private static String waitForDialog(int count) {
        List<Dialog> messages = new ArrayList<>();
        // The list is rebuilt on each check because ShadowDialog.getShownDialogs keeps every
        // dialog shown so far, so count is cumulative: a test's second message is count 2, and a
        // test that has shown more than count messages by then never matches.
        waitUntil(() -> {
            messages.clear();
            for (Dialog dialog : ShadowDialog.getShownDialogs()) {
                if (dialog instanceof androidx.appcompat.app.AlertDialog) {
                    messages.add(dialog);
                }
            }
            return messages.size() == count;
        });
        // The message text sits in the standard android.R.id.message view of the last matching
        // dialog.
        return ((TextView) messages.get(count - 1).findViewById(android.R.id.message)).getText().toString();
    }

    @Test
    public void wrongPasswordIsRefused() {
        continueFromServerScreen();
        // The login step exists only once continue has succeeded, so the test waits for it before
        // entering the credentials.
        waitUntil(() -> fragment.findPreference("login") != null);
        Prefs.enter(fragment, "username", "demo");
        Prefs.enter(fragment, "password", "wrong");
        Prefs.click(fragment, "login");
        assertEquals(context.getString(R.string.invalid_credentials), waitForDialog(1));
        // With a false default this passes whether the flag was stored false or never stored.
        assertFalse(PreferenceManager.getDefaultSharedPreferences(context).getBoolean(LabUtils.PREFERENCE_KEY_LOGGED_IN, false));
    }

    @Test
    public void deviceNotAllowedShowsItsIdToCopy() {
        // Only this one id is allowed, so the test relies on the device's own id being any other.
        server.setAllowedDevices("0123456789abcdef0123456789abcdef");
        continueFromServerScreen();
        // A refused device starts DeviceIdInvalid instead of showing a message; the test builds
        // that activity from the intent itself.
        waitUntil(() -> shadowOf(wizard).peekNextStartedActivity() != null);
        Intent intent = shadowOf(wizard).getNextStartedActivity();
        assertEquals(DeviceIdInvalid.class.getName(), intent.getComponent().getClassName());
        DeviceIdInvalid screen = Robolectric.buildActivity(DeviceIdInvalid.class, intent).setup().get();

        String id = LabUtils.getDeviceId(context);
        Button idButton = screen.findViewById(R.id.deviceIdBtn);
        // startsWith lets the button carry more text after the id.
        assertTrue(idButton.getText().toString().startsWith(id));
        idButton.performClick();
        ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        // Clicking the button puts the bare id, without the extra text, on the clipboard.
        assertEquals(id, clipboard.getPrimaryClip().getItemAt(0).getText().toString());

        ArrayList<View> back = new ArrayList<>();
        // The back button is found by its visible text rather than by an id.
        screen.getWindow().getDecorView().findViewsWithText(back, context.getString(R.string.device_id_back), View.FIND_VIEWS_WITH_TEXT);
        back.get(0).performClick();
        assertTrue(screen.isFinishing());
    }

    @Test
    public void noServerOrNoNetworkShowsAnError() throws Exception {
        int closed;
        // Binding port 0 gets a free port from the system and the try closes it at once, so the
        // address stored below points at a port where nothing listens, unless something else takes
        // it in between.
        try (ServerSocket socket = new ServerSocket(0)) {
            closed = socket.getLocalPort();
        }
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putString(LabUtils.PREFERENCE_KEY_SERVER_BASE_URL, "localhost:" + closed).commit();
        continueFromServerScreen();
        assertEquals(context.getString(R.string.server_name_error), waitForDialog(1));

        // Without a network the dialog offers Retry, which checks again.
        shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        Prefs.click(fragment, "continue");
        // With no network the same continue gives network_error instead of server_name_error; it
        // is the test's second message, hence count 2.
        assertEquals(context.getString(R.string.network_error), waitForDialog(2));
        ((androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Retry, the positive button, checks again and, with the network still gone, shows the
        // same error as a third message.
        assertEquals(context.getString(R.string.network_error), waitForDialog(3));
    }
}
