/*
 * Tests the battery test monitor screens. A dashboard row opens a TestCellActivity that totals
 * circuits by state and lists battery tests. Tapping a test opens another TestCellActivity listing
 * its circuits, which are also stored in the app database, and tapping a circuit opens
 * PlotActivity, whose channel table is refreshed by polling. A direct webservice call checks the
 * error for a circuit the server does not know. Before and after each test the java.vm.name
 * property is swapped and restored. Private helpers read view texts, list rows and table cells.
 */
package com.talrorix.labcentral.labapp.battery;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.widget.TableLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.talrorix.labcentral.labapp.AppDBSingleton;
import com.talrorix.labcentral.labapp.AppDatabase;
import com.talrorix.labcentral.labapp.LabTest;
import com.talrorix.labcentral.labapp.MainActivity;
import com.talrorix.labcentral.labapp.R;
import com.talrorix.labcentral.labapp.Taps;
import com.talrorix.labcentral.labapp.dashboard.Dashboard;
import com.talrorix.labcentral.labapp.plot.PlotActivity;
import com.talrorix.labcentral.labapp.testcell.TestCell;
import com.talrorix.labcentral.labapp.testcell.TestCellActivity;
import com.talrorix.labcentral.labapp.webservice.BatteryTestCircuitChannels;
import com.talrorix.labcentral.labapp.webservice.LabWebservice;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import labserver.LabServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

public class BatteryTestMonitorTest extends LabTest {
    /**
     * Holds the VM name found before each test, since setProperty returns the previous value, so
     * the After method can put it back.
     */
    private String _vm;

    /**
     * Retrofit hands its replies to Android's main thread only when the VM says it is Android's;
     * the tests run on a desktop VM, so they say so before the first call, as a device's VM does.
     */
    @Before
    public void runAsOnAndroid() {
        _vm = System.setProperty("java.vm.name", "Dalvik");
    }

    @After
    public void restoreVmName() {
        // Putting the name back keeps later tests in the same JVM from running as if on a device.
        System.setProperty("java.vm.name", _vm);
    }

    @Test
    public void overviewSumsTheTotalsAndListsTheBatteryTests() throws Exception {
        TestCellActivity monitor = openMonitor();
        // Pack A: 3 circuits, 2 running, 1 paused; Pack B: 2 circuits, 1 complete, 1 faulted.
        assertEquals("5", text(monitor, R.id.circuitNumber));
        assertEquals("2", text(monitor, R.id.runningNumber));
        assertEquals("1", text(monitor, R.id.userPausedNumber));
        assertEquals("0", text(monitor, R.id.idleNumber));
        assertEquals("1", text(monitor, R.id.completeNumber));
        assertEquals("1", text(monitor, R.id.faultedNumber));

        // With the server down the monitor offers Retry, which brings the tests and the totals.
        int port = server.port();
        // Stopping the server and then building a new monitor from the same intent makes its first
        // request fail; the blank total shows no number is kept from the earlier screen.
        server.stop();
        TestCellActivity again = Robolectric.buildActivity(TestCellActivity.class, monitor.getIntent()).setup().get();
        waitUntil(() -> ShadowDialog.getLatestDialog() != null);
        assertEquals("", text(again, R.id.circuitNumber));
        // The server restarts on the same port before Retry, so the stored server address reaches
        // it again.
        server = LabServer.start(port);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Waiting for both the two rows and the total of five shows that Retry reloaded the list
        // and the totals alike.
        waitUntil(() -> rows(again).size() == 2 && "5".equals(text(again, R.id.circuitNumber)));
    }

    @Test
    public void aBatteryTestListsItsCircuitsAndStoresThem() {
        TestCellActivity circuits = openCircuits(openMonitor(), "Pack A");
        assertEquals(List.of("Circuit 1", "Circuit 2", "Circuit 3"), rows(circuits));
        AppDatabase db = AppDBSingleton.getInstance(context).getDb();
        Dashboard pack = db.dashboardDAO().getDashboardByName("Pack A");
        List<String> stored = new ArrayList<>();
        // The cells are read back by the id of the dashboard named after the battery test, showing
        // the circuits were stored under it in the same order.
        for (TestCell cell : db.testCellDAO().getTestCellsForDashboard(pack.getId())) stored.add(cell.get_name());
        assertEquals(List.of("Circuit 1", "Circuit 2", "Circuit 3"), stored);
    }

    @Test
    public void aCircuitShowsItsChannelsAndPollsThem() {
        TestCellActivity circuits = openCircuits(openMonitor(), "Pack A");
        Taps.tapRow(circuits.findViewById(R.id.test_cells_list), "Circuit 1");
        Intent next = shadowOf(circuits).getNextStartedActivity();
        assertEquals(PlotActivity.class.getName(), next.getComponent().getClassName());
        // The circuit type travels in the "type" extra, read as 0 if it is missing.
        assertEquals(TestCellActivity.TYPE_MONITOR_CIRCUIT, next.getIntExtra("type", 0));
        PlotActivity plot = Robolectric.buildActivity(PlotActivity.class, next).setup().get();
        TableLayout table = plot.findViewById(R.id.channel_table);
        // Three rows appear in the table, voltage, current and state, once the first channel reply
        // is in.
        waitUntil(() -> table.getChildCount() == 3);
        assertEquals("Voltage", cell(table, 0, R.id.data_channel_name));
        assertEquals("V", cell(table, 0, R.id.data_channel_units));
        assertEquals("Current", cell(table, 1, R.id.data_channel_name));
        assertEquals("Running", cell(table, 2, R.id.data_channel_value));
        String volts = cell(table, 0, R.id.data_channel_value);
        // Each round moves the looper clock on by a second so scheduled refreshes fire; a changed
        // voltage shows a later poll replaced the first value.
        waitUntil(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            return !volts.equals(cell(table, 0, R.id.data_channel_value));
        });
    }

    @Test
    public void aCircuitNoLongerInItsTestIsAnsweredWithAnError() {
        logIn();
        List<String> errors = new ArrayList<>();
        // The channel request is run directly, with errors collected in the list and
        // waitForRequests waiting for it to finish; the message puts the word Circuit before the
        // circuit's name.
        new LabWebservice(context, new BatteryTestCircuitChannels("Pack A", "Circuit 9", errorsInto(errors))).execute();
        waitForRequests();
        assertEquals(List.of("Circuit Circuit 9 not found"), errors);
    }

    /** The main screen's dashboard list, then its "Battery Test Monitor" row. */
    private TestCellActivity openMonitor() {
        logIn();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        RecyclerView dashboards = main.findViewById(R.id.dashboards_list);
        // Waits on attached child views rather than the adapter count, because tapRow looks only
        // at laid-out children.
        waitUntil(() -> dashboards.getChildCount() == 3);
        Taps.tapRow(dashboards, TestCellActivity.BATTERY_TEST_MONITOR);
        TestCellActivity monitor = Taps.follow(main, TestCellActivity.class);
        // Both the rows and the total are awaited before the order of rows is checked.
        waitUntil(() -> rows(monitor).size() == 2 && "5".equals(text(monitor, R.id.circuitNumber)));
        assertEquals(List.of("Pack A", "Pack B"), rows(monitor));
        return monitor;
    }

    private TestCellActivity openCircuits(TestCellActivity monitor, String test) {
        Taps.tapRow(monitor.findViewById(R.id.test_cells_list), test);
        // The circuit screen is built from the intent the tap started, without the class check
        // that Taps.follow makes.
        TestCellActivity circuits = Robolectric.buildActivity(TestCellActivity.class,
                shadowOf(monitor).getNextStartedActivity()).setup().get();
        waitUntil(() -> rows(circuits).size() == 3);
        return circuits;
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * Reads only rows attached as child views, so a list longer than the screen would come back
     * cut short.
     */
    private static List<String> rows(Activity activity) {
        RecyclerView list = activity.findViewById(R.id.test_cells_list);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            rows.add(((TextView) list.getChildAt(i).findViewById(R.id.item_text)).getText().toString());
        }
        return rows;
    }

    /**
     * Picks the table row by index, then the TextView by id inside that row.
     */
    private static String cell(TableLayout table, int row, int id) {
        return ((TextView) table.getChildAt(row).findViewById(id)).getText().toString();
    }
}
