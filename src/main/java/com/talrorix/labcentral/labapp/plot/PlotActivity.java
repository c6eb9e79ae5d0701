package com.talrorix.labcentral.labapp.plot;

import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.view.MenuItem;
import android.view.Surface;
import android.view.WindowManager;

import androidx.appcompat.app.AppCompatActivity;

import com.talrorix.labcentral.labapp.LabUtils;
import com.talrorix.labcentral.labapp.R;
import com.talrorix.labcentral.labapp.webservice.BatteryTestCircuitChannels;
import com.talrorix.labcentral.labapp.webservice.LabEndpoint;
import com.talrorix.labcentral.labapp.webservice.LabEndpointResultListener;
import com.talrorix.labcentral.labapp.webservice.LabWebservice;
import com.talrorix.labcentral.labapp.webservice.TestCellChannelData;
import com.talrorix.labcentral.labapp.webservice.TestCellChannels;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import timber.log.Timber;

/**
 * Shows a test cell's channel table and one channel's plot, and polls the webservice while in the
 * foreground. One channels request fills the map, list and times. Its listener then starts
 * ChartRunnable. Each data result or error schedules the next run UPDATE_INTERVAL later, so the
 * chain keeps itself going.
 */
public class PlotActivity extends AppCompatActivity implements ChannelFragment.OnChannelSelectListener {
    // The test cell channel fragment and chart fragments to be updated
    private ChannelFragment _channelFragment;
    private PlotFragment _plotFragment;
    // The plot fragment is a static plot
    // Extras to be sent to the plot activity intent
    public final static String EXTRA_TEST_CELL = "test_cell";
    public final static String EXTRA_DASHBOARD = "dashboard";
    public final static String EXTRA_TYPE = "type";
    /**
     * When EXTRA_TYPE equals this value, the battery test circuit endpoints are used for both the
     * first channels request and the polling. Any other value, including the 0 that getInt returns
     * for a missing extra, uses the test cell endpoints.
     */
    public final static int TYPE_MONITOR_CIRCUIT = 4;

    // Information received from bundle / intent
    private String _dashboard;
    private String _testCell;
    private int _type;

    // Channel information
    private DataChannel _currentChannel;
    private List<DataChannel> _dataChannels = new ArrayList<>();
    private Map<String, DataChannel> _dataChannelMap = new HashMap<>();
    /**
     * ChartRunnable starts no request while the map, the channel list or these times is null.
     */
    private List<Long> _times = new ArrayList<>();

    // Information required for asynchronous callback from webservice
    private LabWebservice labWebservice;

    /**
     * Created with no Looper argument, so it posts to the thread that built the activity. That is
     * the main thread, so ChartRunnable and the listeners it triggers may touch the fragments.
     */
    private final Handler _testCellChannelDataHandler = new Handler();
    // Handler to execute LabWebservice at regular intervals

    private static final int UPDATE_INTERVAL = 1000;

    // Record whether app was in foreground or background for resume and stop
    private boolean _fromPause;

    // Override Activity's onCreate method to initialize fragments and resources
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_test_cell_chart);

        // Pinning the orientation to the current rotation stops screen rotation from recreating
        // the activity while polling runs.
        lockOrientation();

        // Get the plot and channel view fragments
        _plotFragment = (PlotFragment) getSupportFragmentManager().findFragmentById(R.id.fragment_plot);
        _channelFragment = (ChannelFragment) getSupportFragmentManager().findFragmentById(R.id.fragment_channel_table);

        // We can either have been restored from a savedInstanceState, or just created
        if (savedInstanceState != null) {
            // We have a saved state in which case, read the dash string, testcell name
            _dashboard = savedInstanceState.getString(EXTRA_DASHBOARD);
            _testCell = savedInstanceState.getString(EXTRA_TEST_CELL);
            _type = savedInstanceState.getInt(EXTRA_TYPE);
            // Record whether each listener was currently listening for server data before freezing
            ChannelsResultListener.getInstance().setDownloading(savedInstanceState.getBoolean(ChannelsResultListener.KEY_DOWNLOADING, false));
            ChannelDataResultListener.getInstance().setDownloading(savedInstanceState.getBoolean(ChannelDataResultListener.KEY_DOWNLOADING, false));
            BatteryTestCircuitChannelsResultListener.getInstance().setDownloading(savedInstanceState.getBoolean(BatteryTestCircuitChannelsResultListener.KEY_DOWNLOADING, false));
            BatteryTestCircuitChannelDataResultListener.getInstance().setDownloading(savedInstanceState.getBoolean(BatteryTestCircuitChannelDataResultListener.KEY_DOWNLOADING, false));
        } else {
            // There's no saved state, so create everything from the intent extras sent from calling activity
            // Unbundle those extras
            Bundle extras = getIntent().getExtras();
            // The starting intent must carry extras, because getExtras() returns null when there
            // are none.
            _dashboard = extras.getString(EXTRA_DASHBOARD);
            _testCell = extras.getString(EXTRA_TEST_CELL);
            _type = extras.getInt(EXTRA_TYPE);
        }
        // Send the test cell to the channel fragment, whose rows are then built from the channels
        // fetched below, also after a restore, so they and the plot show live data
        _channelFragment.setTestCell(_testCell);

        LabEndpoint testCellChannels;

        if (_type == TYPE_MONITOR_CIRCUIT) {
            testCellChannels = new BatteryTestCircuitChannels(_dashboard, _testCell, BatteryTestCircuitChannelsResultListener.getInstance());
        } else {
            testCellChannels = new TestCellChannels(_dashboard, _testCell, ChannelsResultListener.getInstance());
        }
        // Call a LabWebservice to fetch the channel map, channels as well as NEWEST time from the data
        Timber.i("Starting labwebservice.");
        // Kept in a field so leaveChannel can cancel it. ChartRunnable replaces it with each
        // newer request.
        labWebservice = new LabWebservice(this, testCellChannels);
        labWebservice.execute();
        // Define the active activity as the one to be updated when LabWebservice completes.
        ChannelsResultListener.getInstance().setActivity(this);
        ChannelDataResultListener.getInstance().setActivity(this);
        BatteryTestCircuitChannelsResultListener.getInstance().setActivity(this);
        BatteryTestCircuitChannelDataResultListener.getInstance().setActivity(this);

        LabUtils.setSupportActionBar(this);
        // Set up the action bar and substitute custom action bar for actionbar
        LabUtils.setUpActionBar(this, _testCell);
    }

    // Lock the requested orientation to the current display rotation
    public void lockOrientation() {
        // Maps the display rotation to the matching fixed orientation.
        int rotation;

        rotation = ((WindowManager) getSystemService(WINDOW_SERVICE))
                .getDefaultDisplay().getRotation();
        // The cases below are for a device that is portrait at rotation 0. One that is landscape
        // there is a quarter turn ahead of it, e.g. landscape at 0 and portrait at 270.
        if ((rotation == Surface.ROTATION_0 || rotation == Surface.ROTATION_180)
                == (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE)) {
            rotation = (rotation + 1) % 4;
        }

        switch (rotation) {
            case Surface.ROTATION_0:
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                break;
            case Surface.ROTATION_90:
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                break;
            case Surface.ROTATION_180:
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT);
                break;
            // The only remaining value is ROTATION_270.
            default:
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE);
        }
    }

    // Override Activity methods for onSaveInstanceState, onCreate, onResume and onPause
    // In order to resume and/or freeze the chart update mechanism
    @Override
    protected void onSaveInstanceState(Bundle outBundle) {
        // Save the dash, testcell, type and whether each listener's activity was really running
        outBundle.putString(EXTRA_DASHBOARD, _dashboard);
        outBundle.putString(EXTRA_TEST_CELL, _testCell);
        outBundle.putInt(EXTRA_TYPE, _type);
        outBundle.putBoolean(ChannelsResultListener.KEY_DOWNLOADING, ChannelsResultListener.getInstance().isDownloading());
        outBundle.putBoolean(ChannelDataResultListener.KEY_DOWNLOADING, ChannelDataResultListener.getInstance().isDownloading());
        outBundle.putBoolean(BatteryTestCircuitChannelsResultListener.KEY_DOWNLOADING, BatteryTestCircuitChannelsResultListener.getInstance().isDownloading());
        outBundle.putBoolean(BatteryTestCircuitChannelDataResultListener.KEY_DOWNLOADING, BatteryTestCircuitChannelDataResultListener.getInstance().isDownloading());
        super.onSaveInstanceState(outBundle);
    }

    /**
     * Method to start the LabWebservice at the correct interval
     * @param delayMillis Wait for delayMillis after canceling the handler to start the LabWebservice
     */
    private void updateFromApi(final int delayMillis) {
        // Each call posts a new runnable that holds the activity weakly and captures the endpoint
        // type. onPause removes every pending one.
        _testCellChannelDataHandler.postDelayed(new ChartRunnable(this, _type == TYPE_MONITOR_CIRCUIT), delayMillis);
    }

    /**
     * Method to update the UI fragments with the information from the webservice
     * @param newData TestCellChannelData received from LabWebservice
     */
    private void updateUi(TestCellChannelData newData) {
        // A null result leaves all current data in place. The plot is only redrawn for
        // _currentChannel, which only onChannelSelected sets. Until the user picks a channel, only
        // the table is refreshed.
        if (newData != null) {
            _dataChannelMap = newData._dataChannelMap;
            _dataChannels = newData._dataChannels;
            if (_channelFragment != null && _dataChannels != null) {
                _channelFragment.updateUi(_dataChannels);
            }
            if (_plotFragment != null) {
                if (_currentChannel != null) {
                    _plotFragment.updateUi(_currentChannel);
                }
            }
            _times = newData._times;
        }
    }

    // Method to update the UI fragments with the information from the webservice
    private void updateBatteryTestCircuitUi(BatteryTestCircuitChannels newData) {
        // If we have gotten a new data set, then replace the old one.  Otherwise, continue with
        // the old one.
        if (newData != null) {
            _dataChannelMap = newData._dataChannelMap;
            _dataChannels = newData._dataChannels;
            _times = newData._times;
        }
        _channelFragment.updateUi(_dataChannels);
        _plotFragment.updateUi(_currentChannel);
    }

    /**
     * Method to handle OnChannelSelected interface from the onClick method in
     * the ChannelFragment
     * @param channel The selected channel
     */
    @Override
    public void onChannelSelected(DataChannel channel) {
        // Stored so that later polling results redraw the selected channel.
        _currentChannel = channel;
        // Replace the chartFragment plot with the selected channel. A restored channel table
        // reports its row while onCreate still inflates the layout, before _plotFragment is set;
        // the restored plot keeps its own channel then.
        if (_plotFragment != null)
            _plotFragment.updateUi(channel);
    }

    /**
     * Listener called when either user manually navigates away from activity, or activity
     * automatically loses focus due to app backgrounding; we use it here to cancel the communications
     * with the webservice, since they will all be stale.
     **/
    @Override
    public void leaveChannel() {
        // Only the most recently started request is referenced, so only that one is cancelled.
        Timber.i("Canceling webservice.");
        if (labWebservice != null)
            labWebservice.cancel(true);
    }

    /**
     * Override results to kick off calls to web service
     */
    // When the app returns to foreground from background, start/resume the handler that
    // executes LabWebservice
    @Override
    protected void onResume() {
        super.onResume();
        // onPause removed every pending run, so without this repost polling would stay stopped
        // after returning to the foreground. A delay of 0 fetches at once.
        if (_fromPause) {
            updateFromApi(0);
        }
        _fromPause = false;
    }

    // When the app is backgrounded, stop the chart update handler.
    @Override
    protected void onPause() {
        super.onPause();
        // Passing null removes every pending ChartRunnable on this handler.
        _testCellChannelDataHandler.removeCallbacksAndMessages(null);
        _fromPause = true;
    }

    // Back arrow was pressed. Need to handle action bar item selections
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // The action bar's home arrow behaves like the back button.
            case android.R.id.home:
                onBackPressed();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Class that we help us handle the specific data elements retrieved from the server,
     * the relevant ListView, and the current active activity.
     */
    private static final class BatteryTestCircuitChannelDataResultListener extends LabEndpointResultListener<BatteryTestCircuitChannels> {
        /**
         * Bundle key for this listener's downloading flag. It must differ from the other
         * listeners' keys and stay the same between save and restore.
         */
        private static final String KEY_DOWNLOADING = "com.talrorix.labcentral.labapp.chart.PlotActivity.BatteryTestCircuitChannelDataResultListener.KEY_DOWNLOADING";
        private static final BatteryTestCircuitChannelDataResultListener instance = new BatteryTestCircuitChannelDataResultListener();

        // Create a static instance so we don't generate traps with old activities over and over.
        private BatteryTestCircuitChannelDataResultListener() {
        }

        public static BatteryTestCircuitChannelDataResultListener getInstance() {
            return instance;
        }

        // Weak reference to currently active activity to update the UI elements.
        private WeakReference<PlotActivity> _activity;

        // Set the activity to be updated by this instance
        private void setActivity(PlotActivity activity) {
            _activity = new WeakReference<>(activity);
        }

        /**
         * Process incoming data, updating UI elements on the current active activity.
         * Use the WeakReference garbage collector help so we don't continue to hold references
         * to older activities that are no longer active.
         **/
        @Override
        public boolean onPostExecute(BatteryTestCircuitChannels results) {
            // Null once the activity it pointed to has been collected. In that case nothing is
            // scheduled and this chain ends.
            PlotActivity activity = _activity.get();
            if (activity != null) {
                activity.updateBatteryTestCircuitUi(results);
                // The next poll is scheduled only after the UI has taken the new data.
                activity.updateFromApi(UPDATE_INTERVAL);
            }
            return false;
        }

        /**
         * Process incoming error, updating UI elements on the current active activity.
         * Use the WeakReference garbage collector help so we don't continue to hold references
         * to older activities that are no longer active.
         **/
        @Override
        public void onError(String message) {
            PlotActivity activity = _activity.get();
            if (activity != null) {
                // On error the previous data stays on screen, and polling continues at the same
                // interval.
                activity.updateFromApi(UPDATE_INTERVAL);
            }
        }
    }

    /**
     * Class that we help us handle the specific data elements retrieved from the server,
     * the relevant ListView, and the current active activity.
     */
    private static final class ChannelDataResultListener extends LabEndpointResultListener<TestCellChannelData> {
        // Bundle key for this listener's downloading flag
        private static final String KEY_DOWNLOADING = "com.talrorix.labcentral.labapp.chart.PlotActivity.ChannelDataResultListener.KEY_DOWNLOADING";
        private static final ChannelDataResultListener instance = new ChannelDataResultListener();

        // Create a static instance so we don't generate traps with old activities over and over.
        private ChannelDataResultListener() {}

        public static ChannelDataResultListener getInstance() {
            return instance;
        }

        // Weak reference to currently active activity to update the UI elements.
        private  WeakReference<PlotActivity> _activity;

        // Set the activity to be updated by this instance
        private void setActivity(PlotActivity activity) {
            _activity = new WeakReference<>(activity);
        }

        /**
         * Process incoming data, updating UI elements on the current active activity.
         * Use the WeakReference garbage collector help so we don't continue to hold references
         * to older activities that are no longer active.
         **/
        @Override
        public boolean onPostExecute(TestCellChannelData results) {
            PlotActivity activity = _activity.get();
            if (activity != null) {
                activity.updateUi(results);
                // Scheduling from both onPostExecute and onError keeps polling alive across failed
                // requests.
                activity.updateFromApi(UPDATE_INTERVAL);
            }
            return false;
        }

        /**
         * Process incoming error, updating UI elements on the current active activity.
         * Use the WeakReference garbage collector help so we don't continue to hold references
         * to older activities that are no longer active.
         **/
        @Override
        public void onError(String message) {
            PlotActivity activity = _activity.get();
            if (activity != null) {
                activity.updateFromApi(UPDATE_INTERVAL);
            }
        }
    }

    /**
     * Class that we help us handle the initial battery test circuit channels retrieved from the server
     * and the current active activity.
     */
    private static final class BatteryTestCircuitChannelsResultListener extends LabEndpointResultListener<BatteryTestCircuitChannels> {
        private static final String KEY_DOWNLOADING = "com.talrorix.labcentral.labapp.chart.PlotActivity.BatteryTestCircuitChannelsResultListener.KEY_DOWNLOADING";
        private static final BatteryTestCircuitChannelsResultListener instance = new BatteryTestCircuitChannelsResultListener();
        private WeakReference<PlotActivity> _activity;

        // Create a static instance so we don't generate traps with old activities over and over.
        private BatteryTestCircuitChannelsResultListener() {
        }

        public static BatteryTestCircuitChannelsResultListener getInstance() {
            return instance;
        }

        private void setActivity(PlotActivity activity) {
            _activity = new WeakReference<>(activity);
        }

        @Override
        public boolean onPostExecute(BatteryTestCircuitChannels results) {
            // The first channels result seeds the map, list and times that ChartRunnable requires.
            // It then starts polling with no delay.
            PlotActivity activity = _activity.get();
            if (activity != null) {
                activity._dataChannelMap = results._dataChannelMap;
                activity._dataChannels = results._dataChannels;
                activity._times = results._times;
                activity.updateFromApi(0);
            }
            return false;
        }
    }

    /**
     * Class that we help us handle the specific data elements retrieved from the server,
     * the relevant ListView, and the current active activity.
     */
    private static final class ChannelsResultListener extends LabEndpointResultListener<TestCellChannels> {
        private static final ChannelsResultListener instance = new ChannelsResultListener();
        private static final String KEY_DOWNLOADING = "com.talrorix.labcentral.labapp.chart.PlotActivity.ChannelsResultListener.KEY_DOWNLOADING";
        private WeakReference<PlotActivity> _activity;

        // Create a static instance so we don't generate traps with old activities over and over.
        private ChannelsResultListener() {
        }

        public static ChannelsResultListener getInstance() {
            return instance;
        }

        private void setActivity(PlotActivity activity) {
            _activity = new WeakReference<>(activity);
        }
        @Override
        public boolean onPostExecute(TestCellChannels results) {
            // Same as the battery variant: this stores the initial data and starts polling at
            // once.
            PlotActivity activity = _activity.get();
            if (activity != null) {
                activity._dataChannelMap = results._dataChannelMap;
                activity._dataChannels = results._dataChannels;
                activity._times = results._times;
                activity.updateFromApi(0);
            }
            return false;
        }
    }

    /**
     * Runnable that contains the necessary information to update the plot fragment and the channel
     * fragment.
     */
    private static final class ChartRunnable implements Runnable {
        // The WeakReference to the active activity and whether the Battery Test Circuit
        // endpoint is used.
        private final WeakReference<PlotActivity> _activity;
        private final Boolean _isBatteryTestCircuit;
        /**
         * Constructor for runnable
         * @param activity The activity that gets the new data
         * @param isBatteryTestCircuit true if the Battery Test Circuit endpoint must be uses.
         */
        private ChartRunnable(PlotActivity activity, Boolean isBatteryTestCircuit) {
            // A weak reference, so a pending run does not keep a finished activity alive.
            _activity = new WeakReference<>(activity);
            _isBatteryTestCircuit = isBatteryTestCircuit;
        }

        // When the handler starts/resumes, execute a new LabWebservice with the dash, testcell and,
        // for test cell data, the current channel map, channels and times.
        @Override
        public void run() {
            LabEndpoint chartChannels;
            PlotActivity activity = _activity.get();
            // If the activity isn't null and it has channel data, then continue;
            if (activity != null && activity._dataChannelMap != null && activity._dataChannels != null && activity._times != null) {
                if (_isBatteryTestCircuit) {
                    chartChannels = new BatteryTestCircuitChannels(activity._dashboard, activity._testCell, BatteryTestCircuitChannelDataResultListener.getInstance());
                    // Points the data listener at the activity this run belongs to before the
                    // request starts.
                    BatteryTestCircuitChannelDataResultListener.getInstance().setActivity(activity);
                } else {
                    // The test cell data request is handed the activity's current map, channel
                    // list and times.
                    chartChannels = new TestCellChannelData(activity._dashboard, activity._testCell, ChannelDataResultListener.getInstance());
                    ChannelDataResultListener.getInstance().setActivity(activity);
                    ((TestCellChannelData) chartChannels)._dataChannelMap = activity._dataChannelMap;
                    ((TestCellChannelData) chartChannels)._dataChannels = activity._dataChannels;
                    ((TestCellChannelData) chartChannels)._times = activity._times;
                }
                // Replacing the field keeps leaveChannel cancelling the newest request.
                activity.labWebservice = new LabWebservice(activity, chartChannels);
                activity.labWebservice.execute();
            }
        }
    }
}
