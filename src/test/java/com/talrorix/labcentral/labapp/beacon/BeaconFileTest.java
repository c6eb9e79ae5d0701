/*
 * Checks that the second settings header opens a preference screen where turning beacons on
 * downloads the beacon file and tapping the file entry downloads it again, each download setting a
 * "Last updated" summary to the second. A beacon and a service saved first stand for an older
 * file. After both downloads the ActiveAndroid tables hold the two beacons and four services of
 * the new file and nothing of the old.
 */
package com.talrorix.labcentral.labapp.beacon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.widget.ListView;

import com.activeandroid.query.Select;
import com.talrorix.labcentral.labapp.LabTest;
import com.talrorix.labcentral.labapp.LabUtils;
import com.talrorix.labcentral.labapp.settings.SettingsActivity;

import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;

public class BeaconFileTest extends LabTest {
    @Test
    public void miscScreenFetchesTheBeaconFile() throws InterruptedException {
        logIn();
        // A beacon of an earlier file, which the new file replaces.
        LabBeacon old = new LabBeacon("B9407F30-F5F8-466E-AFF9-25556B57FE6D", "9", "9");
        old.setName("Old Hall");
        old.save();
        new LabService(old, "search", "Old", "Old").save();

        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        ListView headerList = settings.findViewById(android.R.id.list);
        // Clicking the second header opens the screen that holds the beacon preferences; the idle
        // after it lets the fragment attach before it is read.
        headerList.performItemClick(headerList.getChildAt(1), 1, headerList.getItemIdAtPosition(1));
        shadowOf(Looper.getMainLooper()).idle();
        // The fragment comes from the framework fragment manager, since PreferenceFragment is a
        // framework fragment and not a support one.
        PreferenceFragment fragment = (PreferenceFragment) settings.getFragmentManager().getFragments().get(0);
        ListView preferences = fragment.getView().findViewById(android.R.id.list);

        // Turning beacons on fetches the file; tapping the entry fetches it again.
        CheckBoxPreference beacons = (CheckBoxPreference) fragment.findPreference(LabUtils.PREFERENCE_KEY_BEACON);
        // Clicks go by list position, with no view: position 1 is the beacon check box and
        // position 2 the file entry.
        preferences.performItemClick(null, 1, 1);
        assertTrue(beacons.isChecked());
        Preference file = fragment.findPreference(LabUtils.PREFERENCE_KEY_BEACON_FILE);
        waitUntil(() -> file.getSummary() != null && file.getSummary().toString().startsWith("Last updated "));
        CharSequence first = file.getSummary();
        // The summary tells the time to the second; a second later it reads otherwise.
        Thread.sleep(1000);
        preferences.performItemClick(null, 2, 2);
        waitUntil(() -> !file.getSummary().equals(first));
        // The final summary must be a full date and time to the second, in year-month-day order.
        assertTrue(file.getSummary().toString().matches("Last updated \\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d"));

        List<LabBeacon> stored = new Select().from(LabBeacon.class).execute();
        // Two beacons rather than three show the old beacon was dropped, and four services show
        // its service went with it.
        assertEquals(2, stored.size());
        assertEquals(2, stored.get(0).items().size());
        assertEquals(4, new Select().from(LabService.class).execute().size());
        assertEquals("Engine Hall", stored.get(0).getName());
        assertEquals("Climate Room", stored.get(1).getName());
    }
}
