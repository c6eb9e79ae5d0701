package com.talrorix.labcentral.labapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.talrorix.labcentral.labapp.testcell.TestCellActivity;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;

/** What a finger does on the app's screens: tap a list row by its text, follow the screen it opens. */
public final class Taps {
    private Taps() {
    }

    /** Taps the row of the list that shows this text, as a finger on the text would. */
    public static void tapRow(RecyclerView list, String text) {
        layOut(list);
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView label = list.getChildAt(i).findViewById(R.id.item_text);
            if (text.equals(label.getText().toString())) {
                View view = label;
                while (!view.hasOnClickListeners()) {
                    view = (View) view.getParent();
                }
                view.performClick();
                return;
            }
        }
        throw new AssertionError("No row " + text);
    }

    /** The texts of the list's rows, top to bottom. */
    public static String rows(RecyclerView list) {
        layOut(list);
        StringBuilder rows = new StringBuilder();
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView label = list.getChildAt(i).findViewById(R.id.item_text);
            rows.append(i == 0 ? "" : ", ").append(label.getText());
        }
        return rows.toString();
    }

    /** From the main screen, taps this dashboard and waits for its test cells. */
    public static TestCellActivity openDashboard(String dashboard) {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        RecyclerView dashboards = main.findViewById(R.id.dashboards_list);
        LabTest.waitUntil(() -> dashboards.getAdapter().getItemCount() > 1);
        tapRow(dashboards, dashboard);
        TestCellActivity cells = follow(main, TestCellActivity.class);
        RecyclerView list = cells.findViewById(R.id.test_cells_list);
        LabTest.waitUntil(() -> list.getAdapter().getItemCount() > 2);
        return cells;
    }

    /** Opens the screen that the last tap on this one started. */
    public static <T extends Activity> T follow(Activity from, Class<T> screen) {
        Intent next = shadowOf(from).getNextStartedActivity();
        assertNotNull("nothing was started", next);
        assertEquals(screen.getName(), next.getComponent().getClassName());
        return Robolectric.buildActivity(screen, next).setup().get();
    }

    /** Lets a screen's polling run, a step of the given time at a time, until the condition holds. */
    public static void poll(Duration step, BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 15000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out polling", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idleFor(step);
            Thread.sleep(250);
        }
    }

    /** A finger drags the row across the list, to the right. */
    public static void swipe(RecyclerView list, int position) {
        View row = list.getLayoutManager().findViewByPosition(position);
        float y = row.getTop() + row.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 5, y, 0));
        for (int i = 1; i <= 10; i++) {
            list.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, MotionEvent.ACTION_MOVE, 5 + i * list.getWidth() / 10f, y, 0));
        }
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 110, MotionEvent.ACTION_UP, list.getWidth(), y, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    /** Taps the undo of the snackbar that the screen shows. */
    public static void clickUndo(Activity activity) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        activity.getWindow().getDecorView().findViewById(com.google.android.material.R.id.snackbar_action).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    /** Lays out the view's window again, as the next frame would. */
    public static void layOut(View view) {
        View root = view.getRootView();
        root.measure(View.MeasureSpec.makeMeasureSpec(root.getWidth(), View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(root.getHeight(), View.MeasureSpec.EXACTLY));
        root.layout(root.getLeft(), root.getTop(), root.getRight(), root.getBottom());
    }
}
