/*
 * Tests beacon ranging in the main screen and the in-range list with the AltBeacon library, the
 * test playing the scanner: range hands chosen beacons to the app's registered notifier for the
 * region being ranged. Before each test the activity's static notifier and in-range list and the
 * library's manager singleton are reset by reflection, Bluetooth LE is declared present, and a
 * fixed distance calculator is set. The test then logs in, turns beacons on and fetches the beacon
 * file. The main-screen test checks the region, parser and button drawable; the list test checks
 * rows follow each report and open a beacon's details.
 */
package com.talrorix.labcentral.labapp.beacon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.talrorix.labcentral.labapp.LabTest;
import com.talrorix.labcentral.labapp.LabUtils;
import com.talrorix.labcentral.labapp.MainActivity;
import com.talrorix.labcentral.labapp.R;
import com.talrorix.labcentral.labapp.webservice.Beacons;
import com.talrorix.labcentral.labapp.webservice.LabWebservice;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.altbeacon.beacon.Beacon;
import org.altbeacon.beacon.BeaconManager;
import org.altbeacon.beacon.BeaconParser;
import org.altbeacon.beacon.Region;
import org.altbeacon.beacon.distance.CurveFittedDistanceCalculator;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

public class BeaconRangingTest extends LabTest {
    /**
     * The region id the main screen must range, written in lower case to match the region's
     * printed identifier.
     */
    private static final String LAB_UUID = "b9407f30-f5f8-466e-aff9-25556b57fe6d";

    @Before
    public void beaconsOnWithTheLabsFile() throws Exception {
        // The ranging library and the screens keep statics, which outlive one test here.
        Field notifier = BeaconRangingActivity.class.getDeclaredField("_labRangeNotifier");
        notifier.setAccessible(true);
        notifier.set(null, null);
        BeaconRangingActivity.BEACONS_IN_RANGE.clear();
        // With the singleton cleared, getInstanceForApplication builds a new manager, so regions,
        // parsers and bindings from an earlier test are gone.
        Field manager = BeaconManager.class.getDeclaredField("sInstance");
        manager.setAccessible(true);
        manager.set(null, null);
        // The device: Bluetooth LE, and the distances the library's scanner estimates.
        shadowOf(context.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        // Fixed coefficients make the distance estimated from signal strength and transmit power
        // the same on every run.
        Beacon.setDistanceCalculator(new CurveFittedDistanceCalculator(0.42093, 6.9476, 0.54992));

        logIn();
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean(LabUtils.PREFERENCE_KEY_BEACON, true).commit();
        new LabWebservice(context, new Beacons(null)).execute();
        // hasBeacons is polled until the fetched file has been stored.
        waitUntil(LabUtils::hasBeacons);
    }

    /** Plays the library: hands the beacons of the ranged region to the app's notifier. */
    private void range(Beacon... beacons) {
        // Ten seconds of looper time let the screen bind and start ranging; iterator().next()
        // throws if no region is being ranged yet.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        BeaconManager manager = BeaconManager.getInstanceForApplication(context);
        Region region = manager.getRangedRegions().iterator().next();
        List<Beacon> seen = new ArrayList<>();
        for (Beacon beacon : beacons) {
            // Only beacons the region matches reach the notifier, as the library's own filtering
            // would do.
            if (region.matchesBeacon(beacon)) seen.add(beacon);
        }
        // Only the first registered notifier is called with the list.
        manager.getRangingNotifiers().iterator().next().didRangeBeaconsInRegion(seen, region);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** An iBeacon of the lab heard at this signal strength (-59 dBm is about 1 m). */
    private static Beacon beacon(String uuid, String minor, int rssi) {
        // Major is fixed at 1, so the minor alone tells the lab's beacons apart.
        return new Beacon.Builder().setId1(uuid).setId2("1").setId3(minor).setTxPower(-59).setRssi(rssi).build();
    }

    @Test
    public void mainScreenRangesTheLabAndShowsTheBeaconButton() {
        ActivityController<MainActivity> mainScreen = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity main = mainScreen.get();
        BeaconManager manager = BeaconManager.getInstanceForApplication(context);
        // isBound shows the main activity is bound to the manager as a consumer.
        assertTrue(manager.isBound(main));
        assertEquals(LAB_UUID, manager.getRangedRegions().iterator().next().getId1().toString());
        List<BeaconParser> parsers = manager.getBeaconParsers();
        assertEquals(1, parsers.size());
        assertEquals("m:2-3=0215,i:4-19,i:20-21,i:22-23,p:24-24", parsers.get(0).getLayout());
        ImageView button = main.findViewById(R.id.bottom_beacon);
        assertEquals(View.VISIBLE, button.getVisibility());
        assertEquals(R.drawable.beacon_button, shadowOf(button.getDrawable()).getCreatedFromResId());

        // Engine Hall is near, Climate Room 17 m away, and a near beacon is not in the lab's file.
        range(beacon(LAB_UUID, "1", -60), beacon(LAB_UUID, "2", -100), beacon(LAB_UUID, "7", -60));
        assertEquals(1, BeaconRangingActivity.BEACONS_IN_RANGE.size());
        assertEquals("Engine Hall", BeaconRangingActivity.BEACONS_IN_RANGE.get(0).getName());
        // With a beacon in range the button's drawable switches to the active icon.
        assertEquals(R.drawable.ic_beacon_active, shadowOf(button.getDrawable()).getCreatedFromResId());

        button.performClick();
        assertEquals(BeaconListActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());

        // The in-range list opens over it; back from there, ranging updates this screen again.
        mainScreen.pause();
        ActivityController<BeaconListActivity> list = Robolectric.buildActivity(BeaconListActivity.class).setup();
        list.pause();
        mainScreen.resume();
        list.stop().destroy();
        // An empty report brings back the plain button drawable, showing the main screen reacts to
        // ranging once the list has gone.
        range();
        assertEquals(R.drawable.beacon_button, shadowOf(button.getDrawable()).getCreatedFromResId());
    }

    @Test
    public void inRangeListShowsTheBeaconsRangingReports() {
        ActivityController<BeaconListActivity> controller =
                Robolectric.buildActivity(BeaconListActivity.class, new Intent(context, BeaconListActivity.class)).setup();
        BeaconListActivity list = controller.get();
        RecyclerView beacons = list.findViewById(R.id.beacons_list);
        // The list is empty before any report arrives.
        assertEquals(0, beacons.getAdapter().getItemCount());

        range(beacon(LAB_UUID, "1", -60), beacon(LAB_UUID, "2", -65));
        assertEquals(2, beacons.getAdapter().getItemCount());
        // The second report replaces the first: the list shrinks to the one beacon still reported
        // rather than keeping beacons seen earlier.
        range(beacon(LAB_UUID, "2", -65));
        assertEquals(1, beacons.getAdapter().getItemCount());
        View row = beacons.findViewHolderForAdapterPosition(0).itemView;
        assertEquals("Climate Room", ((TextView) row.findViewById(R.id.item_text)).getText().toString());

        row.performClick();
        Intent open = shadowOf(list).getNextStartedActivity();
        assertEquals(BeaconActivity.class.getName(), open.getComponent().getClassName());
        // The intent carries the stored beacon's database id, which loads back as the tapped
        // Climate Room.
        assertEquals("Climate Room", LabBeacon.load(LabBeacon.class, open.getLongExtra(BeaconActivity.EXTRA_BEACON, -1)).getName());
    }
}
