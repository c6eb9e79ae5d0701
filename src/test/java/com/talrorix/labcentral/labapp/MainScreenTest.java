/*
 * Checks under Robolectric that each item of the main activity's navigation menu puts its own
 * fragment in the container and sets the toolbar title, and that both the system Back and the
 * toolbar's navigation arrow then bring back the dashboard fragment. One logged-in MainActivity is
 * built and reused for every screen. After each menu click, Back or arrow tap, the main looper is
 * drained so fragment transactions have run before the container and title are read. Two helpers
 * read the current fragment and find the arrow among the toolbar's children.
 */
package com.talrorix.labcentral.labapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.ImageButton;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;

import com.talrorix.labcentral.labapp.dashboard.DashboardFragment;
import com.talrorix.labcentral.labapp.feed.FeedFragment;
import com.talrorix.labcentral.labapp.labminder.notifications.LabMinderMessageFragment;
import com.talrorix.labcentral.labapp.labscheduler.LabSchedulerFragment;
import com.talrorix.labcentral.labapp.settings.UnifiedSettingsFragment;

import org.junit.Test;
import org.robolectric.Robolectric;

public class MainScreenTest extends LabTest {
    @Test
    public void eachScreenOfTheMenuOpensAndBackOrItsArrowReturnsToTheDashboards() {
        logIn();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        Toolbar toolbar = main.findViewById(R.id.toolbar);
        // The three arrays are parallel: index i pairs a menu item with the fragment class it must
        // show and the title it must set, so a new screen needs an entry at the same index in all
        // three.
        int[] items = {R.id.nav_labminder, R.id.nav_labscheduler, R.id.nav_feeds, R.id.nav_settings};
        Class<?>[] screens = {LabMinderMessageFragment.class, LabSchedulerFragment.class, FeedFragment.class,
                UnifiedSettingsFragment.class};
        // The settings title is read from resources, while the other three are compared as literal
        // text.
        String[] titles = {"Inbox", "My Test Requests", "Feeds", context.getString(R.string.settings)};
        for (int i = 0; i < items.length; i++) {
            // Every screen is opened twice, first left with the system Back (false) and then with
            // the toolbar arrow (true), so both ways back are tried from each screen.
            for (boolean arrow : new boolean[] {false, true}) {
                assertTrue(shadowOf(main).clickMenuItem(items[i]));
                // Fragment transactions run on the main looper; without idling, the container
                // would still hold the previous fragment when it is read.
                shadowOf(Looper.getMainLooper()).idle();
                assertEquals(screens[i], shown(main).getClass());
                assertEquals(titles[i], toolbar.getTitle().toString());
                // A tap on the title is no Back.
                toolbar.performClick();
                shadowOf(Looper.getMainLooper()).idle();
                assertEquals(screens[i], shown(main).getClass());
                if (arrow) {
                    navigationButton(toolbar).performClick();
                } else {
                    main.onBackPressed();
                }
                shadowOf(Looper.getMainLooper()).idle();
                assertEquals(DashboardFragment.class, shown(main).getClass());
                assertEquals("Dashboards", toolbar.getTitle().toString());
            }
        }
        // Feeds and then Dashboards are clicked with no idle between them, so only the last choice
        // is checked to end on the dashboard fragment.
        assertTrue(shadowOf(main).clickMenuItem(R.id.nav_feeds));
        assertTrue(shadowOf(main).clickMenuItem(R.id.nav_dashboards));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(DashboardFragment.class, shown(main).getClass());
        // On the root dashboard a tap on the title must leave the activity running, which
        // isFinishing confirms.
        toolbar.performClick();
        assertFalse(main.isFinishing());
    }

    /**
     * Returns whatever fragment sits in the container view, or null if none does; callers call
     * getClass on it, so a null fails the test with an exception.
     */
    private static Fragment shown(MainActivity main) {
        return main.getSupportFragmentManager().findFragmentById(R.id.container);
    }

    /**
     * Takes the first ImageButton child of the toolbar as the arrow; if there is none, the test
     * fails with an AssertionError rather than a null pointer.
     */
    private static View navigationButton(Toolbar toolbar) {
        for (int i = 0; i < toolbar.getChildCount(); i++) {
            if (toolbar.getChildAt(i) instanceof ImageButton) {
                return toolbar.getChildAt(i);
            }
        }
        throw new AssertionError("no back arrow");
    }
}
