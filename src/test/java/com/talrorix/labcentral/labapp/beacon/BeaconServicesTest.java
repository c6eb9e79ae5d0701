/*
 * Checks that a beacon's screen, opened with a beacon id, lists that beacon's services and that
 * tapping each row starts the right target. The test logs in, runs the beacon download and waits
 * until beacons are stored before opening any screen. open builds a screen and keeps its
 * controller so the test can recreate it. tap finds the row at an adapter position, checks its
 * label, clicks it and returns the intent that click started.
 */
package com.talrorix.labcentral.labapp.beacon;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.talrorix.labcentral.labapp.LabTest;
import com.talrorix.labcentral.labapp.LabUtils;
import com.talrorix.labcentral.labapp.R;
import com.talrorix.labcentral.labapp.plot.PlotActivity;
import com.talrorix.labcentral.labapp.testcell.TestCellActivity;
import com.talrorix.labcentral.labapp.webservice.Beacons;
import com.talrorix.labcentral.labapp.webservice.LabWebservice;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

public class BeaconServicesTest extends LabTest {
    private ActivityController<BeaconActivity> controller;
    private BeaconActivity screen;

    /** Opens a beacon's services as a tap in the in-range list does. */
    private void open(String minor) {
        // The uuid and major stay the same and the minor picks the beacon: minor "1" lists a
        // dashboard and a test cell, and minor "2" lists a search link at position 1.
        LabBeacon beacon = LabBeacon.get("b9407f30-f5f8-466e-aff9-25556b57fe6d", "1", minor);
        controller = Robolectric.buildActivity(BeaconActivity.class,
                new Intent(context, BeaconActivity.class).putExtra(BeaconActivity.EXTRA_BEACON, beacon.getId())).setup();
        screen = controller.get();
    }

    private Intent tap(int position, String name) {
        RecyclerView services = screen.findViewById(R.id.services_list);
        // findViewHolderForAdapterPosition returns null for a row that is not laid out, so the
        // position must be one of the rows on screen.
        View row = services.findViewHolderForAdapterPosition(position).itemView;
        assertEquals(name, ((TextView) row.findViewById(R.id.item_text)).getText().toString());
        row.performClick();
        // Takes the next started intent off the queue, so each tap reads its own intent and a
        // later call sees the one after it.
        return shadowOf(screen).getNextStartedActivity();
    }

    @Test
    public void aBeaconsServicesOpenTheirScreens() {
        logIn();
        new LabWebservice(context, new Beacons(null)).execute();
        waitUntil(LabUtils::hasBeacons);

        open("1");
        // A turn of the device recreates the screen, which shows the same beacon.
        screen = controller.recreate().get();
        assertEquals("Engine Hall", screen.getSupportActionBar().getTitle().toString());
        assertEquals(2, ((RecyclerView) screen.findViewById(R.id.services_list)).getAdapter().getItemCount());
        Intent dashboard = tap(0, "Engine Lab");
        assertEquals(TestCellActivity.class.getName(), dashboard.getComponent().getClassName());
        assertEquals("Engine Lab", dashboard.getStringExtra(TestCellActivity.EXTRA_DASHBOARD));
        // A test cell row opens the plot screen and passes its dashboard's name along with its
        // own, while the dashboard row passes only the dashboard.
        Intent testCell = tap(1, "Cell A");
        assertEquals(PlotActivity.class.getName(), testCell.getComponent().getClassName());
        assertEquals("Engine Lab", testCell.getStringExtra(PlotActivity.EXTRA_DASHBOARD));
        assertEquals("Cell A", testCell.getStringExtra(PlotActivity.EXTRA_TEST_CELL));

        // A new screen for the second beacon replaces controller and screen; its row opens a VIEW
        // intent to the server's search page instead of an app screen.
        open("2");
        Intent search = tap(1, "Chambers");
        assertEquals(Intent.ACTION_VIEW, search.getAction());
        assertEquals("http://localhost:" + server.port() + "/QUERY_SEARCH_ELAB_SUBMIT?name=Chamber&public=true",
                search.getDataString());
    }
}
