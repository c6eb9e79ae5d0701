/*
 * Tests TableActivity, which shows a dashboard's test cells as rows and their channels as columns
 * in three TableLayouts: row headers, column headers with a row of names and a row of units, and
 * the data. For Engine Lab the data table has one more row than there are cells, and the tests
 * read only rows 1 to 3, so header row r lines up with data row r + 1. The tests check values
 * arriving and updating, headers staying aligned and scrolling in step, fetches stopping while
 * paused and starting again after rotation, and a dashboard with no cells. aligned lays the data
 * out and compares screen positions taken by at; cell and texts read one cell, or a row or column.
 */
package com.talrorix.labcentral.labapp.table;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.talrorix.labcentral.labapp.AppDBSingleton;
import com.talrorix.labcentral.labapp.LabTest;
import com.talrorix.labcentral.labapp.R;
import com.talrorix.labcentral.labapp.Taps;
import com.talrorix.labcentral.labapp.dashboard.Dashboard;
import com.talrorix.labcentral.labapp.testcell.TestCellActivity;

import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;


import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/** On a small screen with text measured as drawn, so that the table scrolls both ways. */
@Config(qualifiers = "w320dp-h180dp")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class TableTest extends LabTest {
    @Test
    public void allCellsShowsTheCellsChannelsUpdatingUnderHeadersThatScrollWithThem() throws Exception {
        logIn();
        TestCellActivity cells = Taps.openDashboard("Engine Lab");
        Taps.tapRow(cells.findViewById(R.id.test_cells_list), cells.getString(R.string.test_cell_all_cells));
        TableActivity screen = Taps.follow(cells, TableActivity.class);
        TableLayout rows = screen.findViewById(R.id.all_cells_row_header);
        TableLayout columns = screen.findViewById(R.id.all_cells_column_header);
        TableLayout data = screen.findViewById(R.id.all_cells_data);
        // Four data rows, the leading one and one per cell, and a filled Mode for Cell A mean the
        // first values have arrived.
        waitUntil(() -> data.getChildCount() == 4 && !cell(data, 1, 2).isEmpty());
        assertEquals("Cell A, Cell B, Cell C", texts(rows, -1));
        assertEquals("Speed, Oil Temp, Mode, Setpoint, Start Cycle", texts(columns, 0));
        assertEquals("rpm, degC, -, rpm, -", texts(columns, 1));
        assertEquals("Running, Idle, Stopped", cell(data, 1, 2) + ", " + cell(data, 2, 2) + ", " + cell(data, 3, 2));
        // Cell C has no Setpoint value, and its cell shows an empty string rather than a
        // placeholder.
        assertEquals("", cell(data, 3, 3));
        String speed = cell(data, 1, 0);
        // Cell A's speed must change from the first value read, which needs a later fetch, and the
        // headers must still be aligned once the new values are laid out.
        Taps.poll(Duration.ofSeconds(2), () -> !speed.equals(cell(data, 1, 0)) && aligned(rows, columns, data));

        SyncedScrollView down = screen.findViewById(R.id.all_cells_scroll_horizontal);
        // down, despite its id, is the view scrolled vertically, and across is its grandparent,
        // the horizontal scroller.
        HorizontalScrollView across = (HorizontalScrollView) ((View) down.getParent()).getParent();
        down.scrollTo(0, 10);
        across.scrollTo(50, 0);
        // Scrolling down by 10 moves the other SyncedScrollView to 10 at once, with no wait in
        // between.
        assertEquals(10, ((SyncedScrollView) screen.findViewById(R.id.all_cells_scroll_vertical)).getScrollY());
        assertEquals(50, across.getScrollX());
        // After both scrolls the headers still match their rows and columns.
        assertEquals(true, aligned(rows, columns, data));
    }

    @Test
    public void allCellsPollAgainAfterARotationAndNotWhilePaused() throws Exception {
        logIn();
        TestCellActivity cells = Taps.openDashboard("Engine Lab");
        Taps.tapRow(cells.findViewById(R.id.test_cells_list), cells.getString(R.string.test_cell_all_cells));
        ActivityController<TableActivity> screen = Robolectric.buildActivity(TableActivity.class,
                shadowOf(cells).getNextStartedActivity()).setup();
        // first belongs to the activity before recreate, so the table is looked up again after the
        // rotation.
        TableLayout first = screen.get().findViewById(R.id.all_cells_data);
        waitUntil(() -> first.getChildCount() == 4 && !cell(first, 1, 2).isEmpty());

        // Rotated while the next fetch waits: the new screen fills its table again.
        screen.recreate();
        // recreate replaces the activity, so the table is found again in the new one and filled by
        // its own fetch.
        TableLayout data = screen.get().findViewById(R.id.all_cells_data);
        waitUntil(() -> data.getChildCount() == 4 && !cell(data, 1, 2).isEmpty());
        // The throbber is hidden once the new screen has its data.
        assertEquals(View.INVISIBLE, screen.get().findViewById(R.id.all_cells_throbber).getVisibility());

        // Paused while a fetch is on its way: its late result schedules no further fetch.
        Field field = TableActivity.class.getDeclaredField("_chartDataHandler");
        field.setAccessible(true);
        Handler fetches = (Handler) field.get(screen.get());
        // The latch from holdRequests is counted down only after pause, so the fetch started
        // during the idle below is still open when the activity pauses.
        CountDownLatch hold = holdRequests();
        // Advancing the main looper's clock by two seconds is what the test relies on to start the
        // next fetch.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        screen.pause();
        hold.countDown();
        waitForRequests();
        assertFalse(fetches.hasMessages(0));
        // Reading the speed after the released fetch gives the baseline that a fetch after resume
        // must change.
        String speed = cell(data, 1, 0);
        screen.resume();
        // After resume the fetches start again without further prompting and change Cell A's
        // speed.
        Taps.poll(Duration.ofSeconds(2), () -> !speed.equals(cell(data, 1, 0)));
    }

    @Test
    public void aDashboardWithoutTestCellsShowsAnEmptyTable() throws Exception {
        // Reads the test server's lab description from stubs/labserver/lab.txt, relative to the
        // working directory, and adds a dashboard line with no cells after it.
        List<String> lab = new ArrayList<>(Files.readAllLines(Paths.get("stubs/labserver/lab.txt")));
        lab.add("dashboard Empty Lab");
        serveLab(lab);
        logIn();
        // The dashboard is stored in the app database with a null id, because the test opens
        // TableActivity by name directly rather than through the dashboard list.
        AppDBSingleton.getInstance(context).getDb().dashboardDAO().insertDashboard(new Dashboard(null, "Empty Lab"));
        TableActivity screen = Robolectric.buildActivity(TableActivity.class,
                new Intent(context, TableActivity.class).putExtra(TableActivity.EXTRA_DASHBOARD, "Empty Lab")).setup().get();
        // A hidden throbber means the load ended; the empty data table must then be visible rather
        // than left hidden.
        waitUntil(() -> screen.findViewById(R.id.all_cells_throbber).getVisibility() == View.INVISIBLE);
        assertEquals(View.VISIBLE, screen.findViewById(R.id.all_cells_data).getVisibility());
    }

    /** Whether each row header is level with its row and each column header centred over its values (to a pixel or two). */
    private static boolean aligned(TableLayout rows, TableLayout columns, TableLayout data) {
        // Laying the data out first makes the positions reflect the latest values.
        Taps.layOut(data);
        for (int row = 0; row < rows.getChildCount(); row++) {
            // Row headers must match exactly: header row r against the first cell of data row r +
            // 1, by screen y.
            if (at(((TableRow) rows.getChildAt(row)).getChildAt(0))[1] != at(((TableRow) data.getChildAt(row + 1)).getChildAt(0))[1]) {
                return false;
            }
        }
        for (int column = 0; column < ((TableRow) columns.getChildAt(0)).getChildCount(); column++) {
            View header = ((TableRow) columns.getChildAt(0)).getChildAt(column);
            View value = ((TableRow) data.getChildAt(1)).getChildAt(column);
            // Columns compare centres, x plus half the width with integer halving, only against
            // data row 1: a header at x 100 of width 60 centres at 130 and a value at 105 of width
            // 48 at 129, a difference of 1 that passes.
            if (Math.abs(at(header)[0] + header.getWidth() / 2 - at(value)[0] - value.getWidth() / 2) > 2) {
                return false;
            }
        }
        return true;
    }

    private static int[] at(View view) {
        int[] at = new int[2];
        // getLocationOnScreen puts x in index 0 and y in index 1.
        view.getLocationOnScreen(at);
        return at;
    }

    private static String cell(TableLayout data, int row, int column) {
        // Assumes the row is a TableRow whose cells are TextViews.
        return ((TextView) ((TableRow) data.getChildAt(row)).getChildAt(column)).getText().toString();
    }

    /** The texts of one row of the table, or of its first column when row is -1. */
    private static String texts(TableLayout table, int row) {
        StringBuilder texts = new StringBuilder();
        // A row index reads across that one TableRow; -1 counts the table's rows and takes child 0
        // of each, so the row-header table gives Cell A, Cell B, Cell C.
        int count = row < 0 ? table.getChildCount() : ((TableRow) table.getChildAt(row)).getChildCount();
        for (int i = 0; i < count; i++) {
            TableRow cells = (TableRow) table.getChildAt(row < 0 ? i : row);
            // No separator goes before the first text.
            texts.append(i == 0 ? "" : ", ").append(((TextView) cells.getChildAt(row < 0 ? 0 : i)).getText());
        }
        return texts.toString();
    }
}
