/*
 * Checks a plot screen's channel table, its once-per-second refresh, the plot title, series and
 * limit markers for the tapped row, and a fixed y axis when auto-scaling is switched off. Further
 * tests check that the chosen channel and its polling survive activity recreation, and that a
 * landscape device keeps landscape orientation. Another feeds PlotFragment and ChannelAdapter a
 * channel with no points, then one point, then fewer channels, with no crash. openCell and text
 * are shared with CommandTest.
 */
package com.talrorix.labcentral.labapp.plot;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.preference.PreferenceManager;
import android.view.Surface;
import android.widget.TableLayout;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.androidplot.xy.XYPlot;
import com.androidplot.xy.XYSeries;
import com.androidplot.xy.YValueMarker;
import com.talrorix.labcentral.labapp.LabTest;
import com.talrorix.labcentral.labapp.LabUtils;
import com.talrorix.labcentral.labapp.R;
import com.talrorix.labcentral.labapp.Taps;
import com.talrorix.labcentral.labapp.testcell.TestCellActivity;

import java.lang.reflect.Method;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDisplay;

public class PlotTest extends LabTest {
    @Test
    public void theChannelTableUpdatesEverySecondAndThePlotFollowsTheTappedRow() throws Exception {
        logIn();
        TestCellActivity cells = Taps.openDashboard("Engine Lab");
        PlotActivity screen = openCell(cells, "Cell A");
        TableLayout table = screen.findViewById(R.id.channel_table);
        assertEquals("Speed", text(table, 0, R.id.data_channel_name));
        assertEquals("rpm", text(table, 0, R.id.data_channel_units));
        // Numeric rows label their bounds with a "min " or "max " prefix ahead of the number.
        assertTrue(text(table, 0, R.id.data_channel_min).startsWith("min "));
        assertTrue(text(table, 0, R.id.data_channel_max).startsWith("max "));
        // Row 2 holds a text status rather than a number, so its value is shown as is and its min
        // label stays empty.
        assertEquals("Running", text(table, 2, R.id.data_channel_value));
        assertEquals("", text(table, 2, R.id.data_channel_min));
        String speed = text(table, 0, R.id.data_channel_value);
        float value = Float.parseFloat(speed);
        assertTrue(value >= 1300 && value <= 1700);
        // speed was captured before this; waiting up to one second for a different value shows the
        // table refreshing.
        Taps.poll(Duration.ofSeconds(1), () -> !speed.equals(text(table, 0, R.id.data_channel_value)));

        XYPlot plot = screen.findViewById(R.id.plot_plot);
        assertEquals("Speed", plot.getTitle());
        assertEquals("[Speed]", series(plot));
        // Each marker prints as its float value and its text, so a limit of 500 appears as "500.0
        // Low limit".
        assertEquals("[500.0 Low limit, 2800.0 High limit]", markers(plot));
        plot.calculateMinMaxVals();
        // The y range tracks the data, 1300 to 1700, rather than the 500 and 2800 limits.
        assertTrue(plot.getCalculatedMinY().floatValue() >= 1300 && plot.getCalculatedMaxY().floatValue() <= 1700);

        table.getChildAt(1).performClick();
        assertEquals("Oil Temp", plot.getTitle());
        assertEquals("[Oil Temp]", series(plot));
        assertEquals("[20.0 Low limit, 120.0 High limit]", markers(plot));

        // commit writes synchronously, so the Cell B screen opened next already reads auto-scaling
        // as off.
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putBoolean(LabUtils.PREFERENCE_KEY_AUTO_SCALE_Y_AXIS, false).commit();
        XYPlot fixed = openCell(cells, "Cell B").findViewById(R.id.plot_plot);
        fixed.calculateMinMaxVals();
        // With auto-scaling off, the y axis spans the fixed 0 to 3000, whatever the data.
        assertEquals(0f, fixed.getCalculatedMinY().floatValue(), 0f);
        assertEquals(3000f, fixed.getCalculatedMaxY().floatValue(), 0f);
    }

    @Test
    public void aRestoredScreenPollsItsChosenChannelAndALandscapeDeviceStaysLandscape() throws Exception {
        logIn();
        TestCellActivity cells = Taps.openDashboard("Engine Lab");
        Taps.tapRow(cells.findViewById(R.id.test_cells_list), "Cell A");
        // The intent is kept so the same cell can be started again at the end, under landscape
        // qualifiers.
        Intent intent = shadowOf(cells).getNextStartedActivity();
        ActivityController<PlotActivity> controller = Robolectric.buildActivity(PlotActivity.class, intent).setup();
        TableLayout first = controller.get().findViewById(R.id.channel_table);
        // Rows are only present after the first poll, so the test waits before tapping row 1.
        waitUntil(() -> first.getChildCount() > 0);
        first.getChildAt(1).performClick();

        // recreate rebuilds the activity, and the Oil Temp row chosen before must be restored.
        PlotActivity screen = controller.recreate().get();
        TableLayout table = screen.findViewById(R.id.channel_table);
        XYPlot plot = screen.findViewById(R.id.plot_plot);
        waitUntil(() -> table.getChildCount() > 0);
        assertEquals("Oil Temp", plot.getTitle());
        // Unselected rows get a transparent ColorDrawable, while the restored selection keeps a
        // different background.
        assertEquals(Color.TRANSPARENT, ((ColorDrawable) table.getChildAt(0).getBackground()).getColor());
        assertFalse(table.getChildAt(1).getBackground() instanceof ColorDrawable);
        XYSeries oil = plot.getSeriesSet().iterator().next();
        long newest = oil.getX(oil.size() - 1).longValue();
        // A newer last x value means the restored screen is still appending points to the chosen
        // channel.
        Taps.poll(Duration.ofSeconds(1), () -> oil.getX(oil.size() - 1).longValue() > newest);

        // Landscape qualifiers with rotation 0 describe a device that is landscape in its natural
        // position.
        RuntimeEnvironment.setQualifiers("+land");
        shadowOf(ShadowDisplay.getDefaultDisplay()).setRotation(Surface.ROTATION_0);
        PlotActivity wide = Robolectric.buildActivity(PlotActivity.class, intent).setup().get();
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, wide.getRequestedOrientation());
    }

    @Test
    public void channelsWithoutOrWithOnePointAndFewerChannelsLaterShowWithoutACrash() {
        FragmentActivity host = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        PlotFragment fragment = new PlotFragment();
        host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();
        // Both channels share this mutable list of times, starting with one timestamp.
        List<Long> times = new ArrayList<>(List.of(133_000_000_000_000_000L));
        DataChannel speed = new DataChannel("Speed", "1500", "SPD_A", "rpm", 0, 3000, 500, 2800, "Digital", null, null, times);
        // "-" is not counted as a point, so the channel has none when updateUi first sees it.
        speed.add("-");
        assertEquals(0, speed.size());
        fragment.updateUi(speed);
        speed.add("1500");
        fragment.updateUi(speed);
        XYPlot plot = fragment.getView().findViewById(R.id.plot_plot);
        // After a second update with one point, the domain step is still positive.
        assertTrue(plot.getDomainStepValue() > 0);

        DataChannel temp = new DataChannel("Oil Temp", "85", "OIL_A", "degC", 0, 150, 20, 120, "Digital", null, null, times);
        ChannelAdapter adapter = new ChannelAdapter(host, "Cell A", null, new TableLayout(host), -1);
        adapter.updateDataChannels(List.of(speed, temp));
        // Going from two channels to one must shrink the table without throwing.
        adapter.updateDataChannels(List.of(speed));
    }

    /**
     * Taps the cell's row, follows the started PlotActivity and waits until its table has rows.
     */
    static PlotActivity openCell(TestCellActivity cells, String cell) {
        Taps.tapRow(cells.findViewById(R.id.test_cells_list), cell);
        PlotActivity screen = Taps.follow(cells, PlotActivity.class);
        TableLayout table = screen.findViewById(R.id.channel_table);
        waitUntil(() -> table.getChildCount() > 0);
        return screen;
    }

    static String text(TableLayout table, int row, int id) {
        // Throws if the row does not exist or the id is not a TextView in it.
        return ((TextView) table.getChildAt(row).findViewById(id)).getText().toString();
    }

    private static String series(XYPlot plot) {
        List<String> titles = new ArrayList<>();
        for (XYSeries series : plot.getSeriesSet()) {
            titles.add(series.getTitle());
        }
        return titles.toString();
    }

    @SuppressWarnings("unchecked")
    private static String markers(XYPlot plot) throws Exception {
        // The y markers are fetched reflectively, with setAccessible, from a method declared on
        // XYPlot.
        Method getter = XYPlot.class.getDeclaredMethod("getYValueMarkers");
        getter.setAccessible(true);
        List<String> markers = new ArrayList<>();
        for (YValueMarker marker : (List<YValueMarker>) getter.invoke(plot)) {
            markers.add(marker.getValue().floatValue() + " " + marker.getText());
        }
        return markers.toString();
    }
}
