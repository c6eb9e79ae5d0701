package com.talrorix.labcentral.labapp.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.widget.CheckBox;
import android.widget.EditText;

import com.talrorix.labcentral.labapp.LabTest;
import com.talrorix.labcentral.labapp.LabUtils;
import com.talrorix.labcentral.labapp.LoginDialog;
import com.talrorix.labcentral.labapp.views.UpdateUiCallback;
import com.talrorix.labcentral.labapp.webservice.Dashboards;
import com.talrorix.labcentral.labapp.webservice.LabEndpointResultListener;
import com.talrorix.labcentral.labapp.webservice.LabWebservice;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

public class LoginDialogTest extends LabTest {
    @Test
    public void refusedLoginAsksForCredentialsAndSendsAgainWithThem() {
        logIn();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        prefs.edit().putString(LabUtils.PREFERENCE_KEY_PASSWORD, "changed").commit();
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        List<String> names = new ArrayList<>();
        LabEndpointResultListener<Dashboards> listener = new LabEndpointResultListener<Dashboards>() {
            @Override
            public boolean onPostExecute(Dashboards endpoint) {
                names.add(endpoint.getDashboards().get(1).get_name());
                return true;
            }
        };
        Dashboards dashboards = new Dashboards(listener);
        listener.setCallback(new UpdateUiCallback() {
            public void updateUi() { }
            public void onError(String errorString) { }
            public void promptForCredentials() {
                new LoginDialog(activity, dashboards).show();
            }
        });
        // An earlier request made the shared client, as another screen's would.
        new LabWebservice(activity, new Dashboards(null)).execute();
        new LabWebservice(activity, dashboards).execute();

        waitUntil(() -> ShadowDialog.getLatestDialog() != null);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(com.talrorix.labcentral.labapp.R.id.login_username)).setText("demo");
        ((EditText) dialog.findViewById(com.talrorix.labcentral.labapp.R.id.login_password)).setText("demo123");
        ((CheckBox) dialog.findViewById(com.talrorix.labcentral.labapp.R.id.login_remember_credentials)).setChecked(true);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        waitUntil(() -> !names.isEmpty());
        assertEquals("Engine Lab", names.get(0));
        assertEquals("demo123", prefs.getString(LabUtils.PREFERENCE_KEY_PASSWORD, null));
        assertTrue(prefs.getBoolean(LabUtils.PREFERENCE_KEY_REMEMBER_CREDENTIALS, false));
    }
}
