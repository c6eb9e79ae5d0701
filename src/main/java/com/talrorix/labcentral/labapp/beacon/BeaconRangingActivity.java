/*
 * Base activity that ranges for beacons of one UUID with the AltBeacon library while it is in the
 * foreground, and shows a bottom button whose image reflects whether any known beacon is near.
 * onResume binds the BeaconManager with a single parser when beacons are enabled and available.
 * onBeaconServiceConnect then installs the shared notifier and starts ranging, and onPause stops
 * ranging and unbinds. The static notifier handles at most one result every 9 s or so. It rebuilds
 * the static BEACONS_IN_RANGE list from beacons under 10 m that match a stored LabBeacon,
 * refreshes the button image on the UI thread and broadcasts ACTION_BEACONS_UPDATED. Layouts of
 * subclasses must contain the bottom_beacon view.
 */
package com.talrorix.labcentral.labapp.beacon;

import android.content.Intent;
import android.os.Bundle;
import android.os.RemoteException;
import android.os.SystemClock;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;

import androidx.appcompat.app.AppCompatActivity;

import com.talrorix.labcentral.labapp.LabUtils;
import com.talrorix.labcentral.labapp.R;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.altbeacon.beacon.Beacon;
import org.altbeacon.beacon.BeaconConsumer;
import org.altbeacon.beacon.BeaconManager;
import org.altbeacon.beacon.BeaconParser;
import org.altbeacon.beacon.Identifier;
import org.altbeacon.beacon.RangeNotifier;
import org.altbeacon.beacon.Region;

public class BeaconRangingActivity extends AppCompatActivity implements BeaconConsumer {
    private static final String ESTIMOTE_LAYOUT = "m:2-3=0215,i:4-19,i:20-21,i:22-23,p:24-24";
    /**
     * After onResume this parser is the only one the manager holds, so only beacons matching this
     * layout are detected.
     */
    private static final BeaconParser ESTIMOTE_PARSER = new BeaconParser().setBeaconLayout(ESTIMOTE_LAYOUT);

    /**
     * Matches beacons whose first identifier equals this UUID, and the null second and third
     * identifiers match any value.
     */
    private static final Region REGION =
        new Region("LabBeaconRegion", Identifier.parse("B9407F30-F5F8-466E-AFF9-25556B57FE6D"), null, null);

    /**
     * The notifier is static, so one notifier and its throttle state outlive each activity.
     * onPostCreate points it at the newest activity, and onResume at the one in front.
     */
    private static LabRangeNotifier _labRangeNotifier;
    /**
     * Compared against Beacon.getDistance, so beacons at 10 m or more are left out of the list.
     */
    private static final double MAX_DISTANCE = 10.0; // 10 m.
    protected ImageView _beacon;


    /**
     * Shared by all instances and cleared and refilled in place by the notifier. It is read by
     * setBeaconImage and by BeaconListActivity.updateList.
     */
    protected final static List<LabBeacon> BEACONS_IN_RANGE = new ArrayList<>();

    public static final String ACTION_BEACONS_UPDATED = "action_beacons_updated";

    public BeaconRangingActivity() {}

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // The layout set by the subclass must contain this id, or the calls below fail on null.
        _beacon = findViewById(R.id.bottom_beacon);
        _beacon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(BeaconRangingActivity.this, BeaconListActivity.class));
            }
        });
        setBeaconImage();
        // Created once per process, so later activities reuse it along with its _lastUpdate
        // throttle.
        if (_labRangeNotifier == null) {
            Log.v("Beacon", "Lab range notifier was null, creating new one.");
            _labRangeNotifier = new LabRangeNotifier();
        }
        _labRangeNotifier.setActivity(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Retargets the notifier so image updates and broadcasts go through the activity now in
        // front.
        _labRangeNotifier.setActivity(this);

        if (LabUtils.beaconsEnabled(this) && LabUtils.hasBeacons()) {
            // Bind to BeaconManager
            _beacon.setVisibility(View.VISIBLE);
            final BeaconManager beaconManager = BeaconManager.getInstanceForApplication(this);
            // Waits 10 s between foreground scan cycles.
            beaconManager.setForegroundBetweenScanPeriod(10 * 1000L);
            final List<BeaconParser> parsers = beaconManager.getBeaconParsers();
            // Clearing the list first leaves the Estimote layout as the only parser.
            parsers.clear();
            parsers.add(ESTIMOTE_PARSER);
            beaconManager.bind(this);
        }
        else {
            // hide the beacon button and stop.
            _beacon.setVisibility(View.INVISIBLE);
        }
    }

    @Override
    public void onBeaconServiceConnect() {
        // Get ready to range beacons
        final BeaconManager manager = BeaconManager.getInstanceForApplication(this);
        // Installed on each connect, so ranging results reach the same shared notifier.
        manager.setRangeNotifier(_labRangeNotifier);
        try {

            // Ranging starts only when no region is ranged yet, so a repeated connect does not
            // start it a second time.
            if (manager.getRangedRegions().isEmpty()) {
                manager.startRangingBeaconsInRegion(REGION);
            }
        }
        catch (RemoteException e) {
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        try {
            final BeaconManager beaconManager = BeaconManager.getInstanceForApplication(this);
            // Ranging is stopped before unbinding, so the manager holds no ranged region when the
            // next onResume binds again.
            beaconManager.stopRangingBeaconsInRegion(REGION);
            beaconManager.unbind(this);
        }
        catch (RemoteException e) {
        }

    }

    private static final class LabRangeNotifier implements RangeNotifier {
        private WeakReference<BeaconRangingActivity> _activity;
        private long _lastUpdate;

        /**
         * Milliseconds of elapsed realtime between handled results.
         */
        private static final int MIN_DELTA = 9000;

        private void setActivity(BeaconRangingActivity activity) {
            _activity = new WeakReference<>(activity);
        }

        @Override
        public void didRangeBeaconsInRegion(final Collection<Beacon> beacons, Region region) {
            if (beacons == null) return;
            final long elapsedTime = SystemClock.elapsedRealtime();
            Log.v("BeaconRangingActivity", "elapsedTime: " + elapsedTime + "");
            Log.v("BeaconRangingActivity", "lastUpdate: " + _lastUpdate + "");
            Log.v("BeaconRangingActivity", "elapsedRealTime - lastUpdate: " + (elapsedTime - _lastUpdate) + "");
            // For example, with _lastUpdate at 100000, a callback at 108000 gives a delta of 8000,
            // which is not above 9000, so it is dropped. A callback at 110000 gives 11000 and is
            // handled. Because _lastUpdate starts at 0, the first callback passes once uptime
            // exceeds 9 s.
            if (MIN_DELTA >= elapsedTime - _lastUpdate) {
                return;
            }
            Log.v("BeaconRAngingActivity", "isEmpty?: " + BEACONS_IN_RANGE.isEmpty());
            // If the activity has been collected, nothing is changed, including the timestamp, so
            // the next callback tries again.
            final BeaconRangingActivity activity = _activity.get();
            if (activity != null) {
                BEACONS_IN_RANGE.clear();

                for (Beacon beacon : beacons) {
                    if (MAX_DISTANCE > beacon.getDistance()) {
                        // The three identifiers are used as uuid, major and minor. LabBeacon.get
                        // upper-cases the UUID before matching, and beacons with no stored row are
                        // skipped.
                        LabBeacon labBeacon = LabBeacon.get(beacon.getId1().toString(), beacon.getId2().toString(),
                                beacon.getId3().toString());
                        if (labBeacon != null) {
                            BEACONS_IN_RANGE.add(labBeacon);
                        }
                    }
                }
                // runOnUiThread carries the image change to the UI thread.
                activity.runOnUiThread(new UpdateBeaconImageRunnable(activity));
                Log.v("BeaconRangingActivity", "Sending broadcast and updating lastUpdate.");
                // The timestamp is taken after the list is rebuilt, so the throttle measures from
                // the end of this update.
                _lastUpdate = SystemClock.elapsedRealtime();

                LabUtils.broadcast(activity, ACTION_BEACONS_UPDATED);
            }
        }

        /**
         * Holds the activity strongly only until the posted run completes.
         */
        private static final class UpdateBeaconImageRunnable implements Runnable {
            private final BeaconRangingActivity _activity;

            private UpdateBeaconImageRunnable(BeaconRangingActivity activity) {
                _activity = activity;
            }

            @Override
            public void run() {
                _activity.setBeaconImage();
            }
        }
    }

    private void setBeaconImage() {
        // An empty list shows the plain button, and any known beacon in range shows the active
        // icon.
        if (BEACONS_IN_RANGE.isEmpty()) {
            _beacon.setImageResource(R.drawable.beacon_button);
        } else {
            _beacon.setImageResource(R.drawable.ic_beacon_active);
        }
    }
}
