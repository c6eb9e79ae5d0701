/*
 * Robolectric tests for multiviews: the saved list for a dashboard (swipe delete with undo, tap to
 * display, long press to edit), the edit screen (name, theme, channels, colours, checks on back),
 * channel picking, and the live plot display. saved writes a multiview with one channel through
 * ActiveAndroid. openList walks from the dashboard to the list. pickChannel completes a
 * ChannelSelectActivity that the edit screen started for a result and feeds that result back. row
 * and texts idle the main looper before reading laid-out RecyclerView children, so they see only
 * rows that are bound on screen.
 */
package com.talrorix.labcentral.labapp.multiview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Switch;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.view.ViewCompat;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.RecyclerView;

import com.androidplot.xy.LineAndPointFormatter;
import com.androidplot.xy.LineAndPointRenderer;
import com.androidplot.xy.XYPlot;
import com.androidplot.xy.XYSeries;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.larswerkman.lobsterpicker.LobsterPicker;
import com.talrorix.labcentral.labapp.LabTest;
import com.talrorix.labcentral.labapp.R;
import com.talrorix.labcentral.labapp.Taps;
import com.talrorix.labcentral.labapp.plot.PlotFragment;
import com.talrorix.labcentral.labapp.recycle.DividerItemDecoration;
import com.talrorix.labcentral.labapp.testcell.TestCellActivity;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

public class MultiViewTest extends LabTest {

    @Test
    public void theListDeletesWithUndoDisplaysAndEdits() {
        // Climate is moved to another dashboard after saving, so the "Engine Lab" list shows only
        // Engines and Chambers, in save order.
        MultiView engines = saved("Engines", MultiView.THEME_LIGHT, "Cell A", "Speed");
        saved("Chambers", MultiView.THEME_DARK, "Cell B", "Speed");
        MultiView climate = saved("Climate", MultiView.THEME_DARK, "Cell A", "Speed");
        climate.setDashboard("Climate Lab");
        climate.save();
        MultiViewListActivity list = openList();
        assertEquals(List.of("Engines", "Chambers"), texts(list, R.id.multiview_list, R.id.item_text));

        // Swiping row 0 deletes Engines at once: both its row and its channel rows are gone until
        // undo brings them back.
        Taps.swipe(list.findViewById(R.id.multiview_list), 0);
        assertEquals(List.of("Chambers"), texts(list, R.id.multiview_list, R.id.item_text));
        assertNull(MultiView.load(MultiView.class, engines.getId()));
        // Channels point to their multiview through the _multiview column.
        assertTrue(new com.activeandroid.query.Select().from(MultiViewChannel.class)
                .where("_multiview = ?", engines.getId()).execute().isEmpty());
        Taps.clickUndo(list);
        assertEquals(List.of("Engines", "Chambers"), texts(list, R.id.multiview_list, R.id.item_text));

        RecyclerView rows = list.findViewById(R.id.multiview_list);
        DividerItemDecoration divider = new DividerItemDecoration(list);
        System.gc();
        Rect spacing = new Rect();
        // The divider adds space below the first row.
        divider.getItemOffsets(spacing, rows.getChildAt(0), rows, null);
        assertTrue(spacing.bottom > 0);
        FloatingActionButton fab = list.findViewById(R.id.multiview_fab);
        // The same nested scroll runs twice: a downward scroll of 40 must hide the FAB (INVISIBLE)
        // and an upward one must show it again, with a second of looper time each for the
        // animation.
        for (int dy : new int[] {40, -40}) {
            CoordinatorLayout coordinator = (CoordinatorLayout) fab.getParent();
            coordinator.onStartNestedScroll(rows, rows, ViewCompat.SCROLL_AXIS_VERTICAL, ViewCompat.TYPE_TOUCH);
            coordinator.onNestedScroll(rows, 0, dy, 0, 0, ViewCompat.TYPE_TOUCH);
            coordinator.onStopNestedScroll(rows, ViewCompat.TYPE_TOUCH);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            assertEquals(dy > 0 ? View.INVISIBLE : View.VISIBLE, fab.getVisibility());
        }
        // After the undo the order is Engines, Chambers again, so child 1 is Chambers; the display
        // intent carries its id under "multiview_id".
        rows.getChildAt(1).performClick();
        Intent display = shadowOf(list).getNextStartedActivity();
        assertEquals(MultiViewDisplayActivity.class.getName(), display.getComponent().getClassName());
        MultiView chambers = MultiView.load(MultiView.class, display.getLongExtra("multiview_id", 0));
        assertEquals("Chambers", chambers.getName());
        // A long press starts the edit screen for a result, with the id under "id".
        rows.getChildAt(1).performLongClick();
        Intent edit = shadowOf(list).getNextStartedActivityForResult().intent;
        assertEquals(MultiViewEditActivity.class.getName(), edit.getComponent().getClassName());
        assertEquals((long) chambers.getId(), edit.getLongExtra("id", 0));
    }

    @Test
    public void aNewMultiviewGetsNameThemeChannelsAndColours() {
        MultiViewListActivity list = openList();
        list.findViewById(R.id.multiview_fab).performClick();
        ShadowActivity.IntentForResult toEdit = shadowOf(list).getNextStartedActivityForResult();
        // The edit screen is built from the intent that the FAB started.
        MultiViewEditActivity edit = Robolectric.buildActivity(MultiViewEditActivity.class, toEdit.intent).setup().get();
        EditText name = edit.findViewById(R.id.multiview_edit_name);
        assertEquals("Untitled", name.getText().toString());
        name.setText("Engines");
        ((Switch) edit.findViewById(R.id.multiview_edit_theme)).performClick();

        // Two picks add Cell A Speed and then Cell A Oil Temp.
        edit.findViewById(R.id.multiview_edit_channel_fab).performClick();
        pickChannel(edit, "Cell A", "Speed");
        edit.findViewById(R.id.multiview_edit_channel_fab).performClick();
        ChannelSelectActivity select = pickChannel(edit, "Cell A", "Oil Temp");
        // In the second pick the already added Speed channel is listed in gray.
        assertEquals(Color.GRAY, ((TextView) row(select, R.id.test_cells_list, R.id.item_text, "Speed")
                .findViewById(R.id.item_text)).getCurrentTextColor());
        // Tapping an existing channel row starts another pick, and its result replaces that row,
        // so Cell A Oil Temp becomes Cell B Oil Temp.
        row(edit, R.id.multiview_edit_channel_list, R.id.multiview_channel_channel, "Cell A : Oil Temp").performClick();
        pickChannel(edit, "Cell B", "Oil Temp");
        assertEquals(List.of("Cell A : Speed", "Cell B : Oil Temp"), channels(edit));

        row(edit, R.id.multiview_edit_channel_list, R.id.multiview_channel_channel, "Cell A : Speed")
                .findViewById(R.id.multiview_channel_color).performClick();
        // The colour swatch opens an AlertDialog holding a LobsterPicker; the colour at position 3
        // is read before confirming, so the test knows the value to expect.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        LobsterPicker picker = find(dialog.getWindow().getDecorView(), LobsterPicker.class);
        picker.setColorPosition(3);
        int color = picker.getColor();
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Idling lets the confirmed colour reach the swatch's background.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(color, ((ColorDrawable) row(edit, R.id.multiview_edit_channel_list, R.id.multiview_channel_channel,
                "Cell A : Speed").findViewById(R.id.multiview_channel_color).getBackground()).getColor());

        // Swiping channel row 1 removes Cell B Oil Temp, and undo puts it back at the same
        // position.
        Taps.swipe(edit.findViewById(R.id.multiview_edit_channel_list), 1);
        assertEquals(List.of("Cell A : Speed"), channels(edit));
        Taps.clickUndo(edit);
        assertEquals(List.of("Cell A : Speed", "Cell B : Oil Temp"), channels(edit));

        // Back finishes the edit screen; the list then receives RESULT_OK and reloads from the
        // database.
        edit.onBackPressed();
        assertTrue(edit.isFinishing());
        shadowOf(list).receiveResult(toEdit.intent, Activity.RESULT_OK, null);
        assertEquals(List.of("Engines"), texts(list, R.id.multiview_list, R.id.item_text));
        // executeSingle is enough because this test saves only one multiview.
        MultiView saved = new com.activeandroid.query.Select().from(MultiView.class).executeSingle();
        // The theme toggle was flipped earlier, the dashboard is the one the list was opened from,
        // and the channel colour chosen in the dialog is kept on the first channel, Cell A Speed.
        assertEquals(MultiView.THEME_DARK, saved.getTheme());
        assertEquals("Engine Lab", saved.getDashboard());
        assertEquals("demo", saved.getUser());
        assertEquals(color, saved.items().get(0).getColor());
    }

    @Test
    public void theDisplayPlotsEachChannelLiveInItsColour() {
        // Speed keeps the default colour, which the display draws blue, while Oil Temp is saved
        // red.
        MultiView engines = saved("Engines", MultiView.THEME_DARK, "Cell A", "Speed");
        MultiViewChannel oil = new MultiViewChannel(engines, "Cell B", "Oil Temp");
        oil.setColor(Color.RED);
        oil.save();
        MultiViewListActivity list = openList();
        ((RecyclerView) list.findViewById(R.id.multiview_list)).getChildAt(0).performClick();
        ActivityController<MultiViewDisplayActivity> controller = Robolectric.buildActivity(MultiViewDisplayActivity.class,
                shadowOf(list).getNextStartedActivity()).setup();
        MultiViewDisplayActivity display = controller.get();

        // Two channels fill plot_1 and plot_2, and the other four plots are hidden.
        XYPlot speed = plot(display, R.id.plot_1);
        XYPlot temp = plot(display, R.id.plot_2);
        for (int id : new int[] {R.id.plot_3, R.id.plot_4, R.id.plot_5, R.id.plot_6}) {
            assertEquals(View.GONE, display.findViewById(id).getVisibility());
        }
        // Titles are set after the data arrives, so the test waits for them.
        waitUntil(() -> "Speed".equals(speed.getTitle()) && "Oil Temp".equals(temp.getTitle()));
        assertEquals(Color.BLUE, colour(speed));
        assertEquals(Color.RED, colour(temp));
        // The dark theme gives the plot a black background.
        assertEquals(Color.BLACK, speed.getBackgroundPaint().getColor());

        XYSeries series = speed.getSeriesSet().iterator().next();
        // Reads the newest sample's x value, then advances the looper clock a second per check
        // until a later sample shows up.
        long newest = series.getX(series.size() - 1).longValue();
        waitUntil(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            return series.getX(series.size() - 1).longValue() > newest;
        });

        View content = display.findViewById(R.id.fullscreen_content);
        // After a second idle the content goes fullscreen; a tap brings the system bars back, and
        // a second tap plus another second hides them again.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue((content.getSystemUiVisibility() & View.SYSTEM_UI_FLAG_FULLSCREEN) != 0);
        content.performClick();
        assertEquals(0, content.getSystemUiVisibility() & View.SYSTEM_UI_FLAG_FULLSCREEN);
        content.performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue((content.getSystemUiVisibility() & View.SYSTEM_UI_FLAG_FULLSCREEN) != 0);

        // After recreation the plot must keep updating; the series is read afresh on each check.
        XYPlot restored = plot(controller.recreate().get(), R.id.plot_1);
        XYSeries kept = restored.getSeriesSet().iterator().next();
        long last = kept.getX(kept.size() - 1).longValue();
        waitUntil(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            XYSeries shown = restored.getSeriesSet().iterator().next();
            return shown.getX(shown.size() - 1).longValue() > last;
        });
    }

    @Test
    public void backRefusesATakenNameAndAsksAboutAnEmptyChannelList() {
        saved("Engines", MultiView.THEME_LIGHT, "Cell A", "Speed");
        logIn();
        // A new multiview for "Engine Lab", where Engines is already taken.
        MultiViewEditActivity edit = Robolectric.buildActivity(MultiViewEditActivity.class,
                new Intent().putExtra(MultiViewEditActivity.EXTRA_DASHBOARD, "Engine Lab")).setup().get();
        EditText name = edit.findViewById(R.id.multiview_edit_name);
        name.setText("Engines");
        // A taken name raises the "Name already exists" dialog and keeps the screen open.
        edit.onBackPressed();
        AlertDialog taken = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Name already exists", ((TextView) taken.findViewById(androidx.appcompat.R.id.alertTitle)).getText().toString());
        assertFalse(edit.isFinishing());
        taken.getButton(AlertDialog.BUTTON_POSITIVE).performClick();

        name.setText("Chambers");
        // A free name with no channels asks first: positive is "Save Anyway" and neutral is
        // "Cancel".
        edit.onBackPressed();
        AlertDialog empty = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Save Anyway", empty.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
        assertEquals("Cancel", empty.getButton(AlertDialog.BUTTON_NEUTRAL).getText().toString());
        // The negative button closes the screen without saving, so only Engines remains.
        empty.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(edit.isFinishing());
        assertEquals(1, new com.activeandroid.query.Select().from(MultiView.class).count());
    }

    @Test
    public void eachChannelListGoesToItsOwnTestCellAndTheCellsComeBackAfterRestore() throws Exception {
        MultiView engines = saved("Engines", MultiView.THEME_LIGHT, "Cell A", "Speed");
        logIn();
        Taps.openDashboard("Engine Lab");
        Intent intent = new Intent().putExtra(ChannelSelectActivity.EXTRA_MULTIVIEW, (long) engines.getId());
        ActivityController<ChannelSelectActivity> controller = Robolectric.buildActivity(ChannelSelectActivity.class, intent).setup();
        ChannelSelectActivity select = controller.get();
        FragmentManager fragments = select.getSupportFragmentManager();
        // Three channel lists are pushed onto the back stack, one per cell, and each transaction
        // is applied at once.
        for (String cell : new String[] {"Cell A", "Cell C", "Cell Z"}) {
            fragments.beginTransaction().replace(R.id.container, ChannelSelectFragment.getInstance("Engine Lab", cell))
                    .addToBackStack(null).commit();
            fragments.executePendingTransactions();
        }
        // Cell Z, the top list, shows the empty view once its requests are done.
        waitForRequests();
        assertEquals(View.VISIBLE, select.findViewById(R.id.test_cells_empty).getVisibility());
        // Each pop shows the earlier cell's own channels: three for Cell C, then five for Cell A.
        fragments.popBackStackImmediate();
        assertEquals(List.of("Speed", "Oil Temp", "Mode"), texts(select, R.id.test_cells_list, R.id.item_text));
        fragments.popBackStackImmediate();
        assertEquals(List.of("Speed", "Oil Temp", "Mode", "Setpoint", "Start Cycle"),
                texts(select, R.id.test_cells_list, R.id.item_text));

        // Pops back to the cell list, saves the state, then clears TestCellSelectFragment's static
        // db field so the restored screen cannot reuse what that field held; it must still show
        // cells A, B and C.
        fragments.popBackStackImmediate();
        Bundle state = new Bundle();
        controller.saveInstanceState(state);
        Field db = TestCellSelectFragment.class.getDeclaredField("db");
        db.setAccessible(true);
        db.set(null, null);
        ChannelSelectActivity restored = Robolectric.buildActivity(ChannelSelectActivity.class, intent).setup(state).get();
        assertEquals(List.of("Cell A", "Cell B", "Cell C"), texts(restored, R.id.test_cells_list, R.id.item_text));
    }

    @Test
    @Config(qualifiers = "land")
    public void sixChannelsEndTheAddingAndFillTheLandscapeGrid() {
        // Six channels in all: Speed, Oil Temp and Setpoint in both Cell A and Cell B.
        MultiView six = saved("Six", MultiView.THEME_LIGHT, "Cell A", "Speed");
        for (String channel : new String[] {"Oil Temp", "Setpoint"}) new MultiViewChannel(six, "Cell A", channel).save();
        for (String channel : new String[] {"Speed", "Oil Temp", "Setpoint"}) new MultiViewChannel(six, "Cell B", channel).save();
        logIn();
        MultiViewEditActivity edit = Robolectric.buildActivity(MultiViewEditActivity.class,
                new Intent().putExtra(MultiViewEditActivity.EXTRA_ID, (long) six.getId())).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // With six channels the add FAB is not shown.
        assertFalse(edit.findViewById(R.id.multiview_edit_channel_fab).isShown());

        MultiViewDisplayActivity display = Robolectric.buildActivity(MultiViewDisplayActivity.class,
                new Intent().putExtra(MultiViewDisplayActivity.EXTRA_MULTIVIEW_ID, (long) six.getId())).setup().get();
        int[] ids = {R.id.plot_1, R.id.plot_2, R.id.plot_3, R.id.plot_4, R.id.plot_5, R.id.plot_6};
        for (int i = 0; i < ids.length; i++) {
            View plot = display.findViewById(ids[i]);
            assertEquals(View.VISIBLE, plot.getVisibility());
            // i / 3 * 3 maps 0 to 2 onto plot_1 and 3 to 5 onto plot_4, so the plots share a
            // parent in two groups of three.
            assertEquals(display.findViewById(ids[i / 3 * 3]).getParent(), plot.getParent());
        }
        // plot_6 gets the sixth channel, Cell B Setpoint.
        waitUntil(() -> "Setpoint".equals(plot(display, R.id.plot_6).getTitle()));

        MultiView none = saved("None", MultiView.THEME_LIGHT, "Cell A", "Speed");
        // A multiview whose only channel is deleted shows no plot.
        none.items().get(0).delete();
        MultiViewDisplayActivity empty = Robolectric.buildActivity(MultiViewDisplayActivity.class,
                new Intent().putExtra(MultiViewDisplayActivity.EXTRA_MULTIVIEW_ID, (long) none.getId())).setup().get();
        assertEquals(View.GONE, empty.findViewById(R.id.plot_1).getVisibility());
    }

    private static MultiView saved(String name, int theme, String testCell, String channel) {
        MultiView multiview = new MultiView();
        multiview.setDashboard("Engine Lab");
        multiview.setName(name);
        multiview.setUser("demo");
        multiview.setTheme(theme);
        // The multiview is saved first so that ActiveAndroid gives it an id for the channel row to
        // point to.
        multiview.save();
        new MultiViewChannel(multiview, testCell, channel).save();
        return multiview;
    }

    /** Main screen, the "Engine Lab" dashboard, then its Multiview row. */
    private MultiViewListActivity openList() {
        logIn();
        // Goes through the "Engine Lab" dashboard, so any multiview created from this list belongs
        // to that dashboard.
        TestCellActivity dashboard = Taps.openDashboard("Engine Lab");
        Taps.tapRow(dashboard.findViewById(R.id.test_cells_list), "Multiview");
        return Taps.follow(dashboard, MultiViewListActivity.class);
    }

    /** The channel screen the edit screen started: a test cell, then one of its channels. */
    private static ChannelSelectActivity pickChannel(MultiViewEditActivity edit, String testCell, String channel) {
        ShadowActivity.IntentForResult pick = shadowOf(edit).getNextStartedActivityForResult();
        // The channel screen is built from the intent that the edit screen started for a result.
        ChannelSelectActivity select = Robolectric.buildActivity(ChannelSelectActivity.class, pick.intent).setup().get();
        waitUntil(() -> row(select, R.id.test_cells_list, R.id.item_text, testCell) != null);
        // Clicks the cell row's text view; the channel row itself is clicked once the channel list
        // appears.
        row(select, R.id.test_cells_list, R.id.item_text, testCell).findViewById(R.id.item_text).performClick();
        waitUntil(() -> row(select, R.id.test_cells_list, R.id.item_text, channel) != null);
        row(select, R.id.test_cells_list, R.id.item_text, channel).performClick();
        // Picking a channel finishes the screen, and its result code is passed back to the edit
        // screen with no data.
        assertTrue(select.isFinishing());
        shadowOf(edit).receiveResult(pick.intent, shadowOf(select).getResultCode(), null);
        return select;
    }

    private static View row(Activity activity, int list, int text, String value) {
        // Idles first so pending adapter updates are laid out before children are read.
        shadowOf(Looper.getMainLooper()).idle();
        RecyclerView rows = activity.findViewById(list);
        // Returns null both when the list is absent and when no child matches, which waitUntil
        // treats as not ready yet.
        if (rows == null) return null;
        for (int i = 0; i < rows.getChildCount(); i++) {
            View row = rows.getChildAt(i);
            if (value.equals(((TextView) row.findViewById(text)).getText().toString())) return row;
        }
        return null;
    }

    private static List<String> texts(Activity activity, int list, int text) {
        shadowOf(Looper.getMainLooper()).idle();
        RecyclerView rows = activity.findViewById(list);
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < rows.getChildCount(); i++) {
            // Reads only the children laid out now, in on-screen order.
            texts.add(((TextView) rows.getChildAt(i).findViewById(text)).getText().toString());
        }
        return texts;
    }

    private static List<String> channels(MultiViewEditActivity edit) {
        return texts(edit, R.id.multiview_edit_channel_list, R.id.multiview_channel_channel);
    }

    private static XYPlot plot(MultiViewDisplayActivity display, int id) {
        // The plot ids name fragment containers; the XYPlot lives inside each fragment's view.
        PlotFragment fragment = (PlotFragment) display.getSupportFragmentManager().findFragmentById(id);
        return fragment.getView().findViewById(R.id.plot_plot);
    }

    private static int colour(XYPlot plot) {
        XYSeries series = plot.getSeriesSet().iterator().next();
        // The colour is the line paint of the first series' LineAndPointFormatter.
        return ((LineAndPointFormatter) plot.getFormatter(series, LineAndPointRenderer.class)).getLinePaint().getColor();
    }

    private static <T extends View> T find(View view, Class<T> type) {
        // Depth-first search that returns the first view of the given type, or null when there is
        // none.
        if (type.isInstance(view)) return type.cast(view);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), type);
                if (found != null) return found;
            }
        }
        return null;
    }
}
