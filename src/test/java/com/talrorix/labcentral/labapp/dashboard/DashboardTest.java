/*
 * Checks that the main screen's dashboard list follows the server: after a dashboard is removed on
 * the server, both the rows and the stored dashboards drop it. A failed request shows an error
 * dialog with OK and Retry, and Retry downloads again into the same list. dashboards builds a new
 * MainActivity on each call, so each call starts a new download. dao reads the dashboards the app
 * stored in its database.
 */
package com.talrorix.labcentral.labapp.dashboard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.DialogInterface;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.talrorix.labcentral.labapp.AppDBSingleton;
import com.talrorix.labcentral.labapp.LabTest;
import com.talrorix.labcentral.labapp.MainActivity;
import com.talrorix.labcentral.labapp.R;
import com.talrorix.labcentral.labapp.Taps;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

public class DashboardTest extends LabTest {
    @Test
    public void mainScreenListsTheServersDashboardsAndDropsOneTheServerRemoved() {
        logIn();
        RecyclerView list = dashboards();
        // Rows arrive after the download ends, so the test waits for the row count before it reads
        // the rows.
        waitUntil(() -> list.getAdapter().getItemCount() == 3);
        assertEquals("Battery Test Monitor, Engine Lab, Climate Lab", Taps.rows(list));
        assertEquals(3, dao().getAllDashboards().size());

        server.removeDashboard("Climate Lab");
        // A new main screen is built after the removal so that it downloads the server's changed
        // set.
        RecyclerView next = dashboards();
        waitUntil(() -> next.getAdapter().getItemCount() == 2);
        assertEquals("Battery Test Monitor, Engine Lab", Taps.rows(next));
        assertNull(dao().getDashboardByName("Climate Lab"));
    }

    @Test
    public void aServerErrorOffersRetryAndOk() {
        logIn();
        // With the allowed devices restricted, the dashboard request fails and the error dialog
        // appears.
        server.setAllowedDevices("0000");
        RecyclerView list = dashboards();
        waitUntil(() -> ShadowDialog.getLatestDialog() != null);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(context.getString(R.string.server_error), ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        assertEquals("OK", dialog.getButton(DialogInterface.BUTTON_NEUTRAL).getText().toString());
        Button retry = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
        assertEquals("Retry", retry.getText().toString());

        server.setAllowedDevices("any");
        // Retry reuses the first screen's list, so the three rows appear there without a new
        // activity.
        retry.performClick();
        waitUntil(() -> list.getAdapter().getItemCount() == 3);
    }

    private RecyclerView dashboards() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        return main.findViewById(R.id.dashboards_list);
    }

    private DashboardDAO dao() {
        return AppDBSingleton.getInstance(context).getDb().dashboardDAO();
    }
}
