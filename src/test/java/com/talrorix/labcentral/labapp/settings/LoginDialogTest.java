/*
 * Tests that a refused login brings up a login dialog until the right password is given. A changed
 * stored password makes the server refuse the main screen's request. A wrong password brings a
 * fresh dialog and still no dashboards, while the right one loads three dashboards and, with
 * remember checked, stores the credentials. The second test cancels the first dialog and then
 * shows that a later request from the settings menu asks again.
 */
package com.talrorix.labcentral.labapp.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.widget.CheckBox;
import android.widget.EditText;

import androidx.recyclerview.widget.RecyclerView;

import com.talrorix.labcentral.labapp.LabTest;
import com.talrorix.labcentral.labapp.LabUtils;
import com.talrorix.labcentral.labapp.MainActivity;
import com.talrorix.labcentral.labapp.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

public class LoginDialogTest extends LabTest {
    @Test
    public void aRefusedLoginAsksForCredentialsUntilTheRightOnesBringTheDashboards() {
        logIn();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // A stored password of "changed" makes the next request fail, so the login dialog appears.
        prefs.edit().putString(LabUtils.PREFERENCE_KEY_PASSWORD, "changed").commit();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        RecyclerView dashboards = main.findViewById(R.id.dashboards_list);

        waitUntil(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog);
        Dialog first = ShadowDialog.getLatestDialog();
        logInWith((AlertDialog) first, "wrong");
        // A wrong password does not reuse the dialog: a new one replaces it.
        waitUntil(() -> ShadowDialog.getLatestDialog() != first);
        assertEquals(0, dashboards.getAdapter().getItemCount());

        logInWith((AlertDialog) ShadowDialog.getLatestDialog(), "demo123");
        waitUntil(() -> dashboards.getAdapter().getItemCount() == 3);
        assertEquals("demo123", prefs.getString(LabUtils.PREFERENCE_KEY_PASSWORD, null));
        // The remember box checked in logInWith is what makes the password and flag persist.
        assertTrue(prefs.getBoolean(LabUtils.PREFERENCE_KEY_REMEMBER_CREDENTIALS, false));
    }

    @Test
    public void aLaterRequestRefusedForCredentialsAsksForThemToo() {
        logIn();
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString(LabUtils.PREFERENCE_KEY_PASSWORD, "changed").commit();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        waitUntil(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog);
        Dialog first = ShadowDialog.getLatestDialog();
        ((AlertDialog) first).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        // After cancel, waitForRequests lets pending requests finish, so the dialog awaited below
        // comes from the menu action.
        waitForRequests();

        shadowOf(main).clickMenuItem(R.id.nav_settings);
        waitUntil(() -> ShadowDialog.getLatestDialog() != first && ShadowDialog.getLatestDialog() instanceof AlertDialog);
    }

    private static void logInWith(AlertDialog dialog, String password) {
        // Asserting it is showing first guards against typing into a dialog that has been
        // dismissed.
        assertTrue(dialog.isShowing());
        ((EditText) dialog.findViewById(R.id.login_username)).setText("demo");
        ((EditText) dialog.findViewById(R.id.login_password)).setText(password);
        ((CheckBox) dialog.findViewById(R.id.login_remember_credentials)).setChecked(true);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }
}
