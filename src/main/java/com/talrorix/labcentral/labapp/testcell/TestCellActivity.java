/*
 * Shows the test cells of one dashboard and keeps a local database copy of them in step with the
 * lab web service. The intent's dashboard and sub-dashboard pick one of three modes: a plain
 * dashboard, the battery test monitor overview (which also totals circuit states into six
 * counters), or one monitor test's circuit list. Each fetch result is reconciled by name against
 * the stored cells: cells that are gone are deleted and new ones inserted, and then the adapter
 * reloads from the database. Row taps go through TestCellOnClickListener. Its dashboard names are
 * static and are set here in onCreate, and it opens the plot, table, multiview or circuit screen.
 */
package com.talrorix.labcentral.labapp.testcell;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.talrorix.labcentral.labapp.AppDBSingleton;
import com.talrorix.labcentral.labapp.AppDatabase;
import com.talrorix.labcentral.labapp.R;
import com.talrorix.labcentral.labapp.battery.BatteryMonitorDetail;
import com.talrorix.labcentral.labapp.battery.XMLBatteryTestCells;
import com.talrorix.labcentral.labapp.dashboard.Dashboard;
import com.talrorix.labcentral.labapp.multiview.MultiViewListActivity;
import com.talrorix.labcentral.labapp.plot.PlotActivity;
import com.talrorix.labcentral.labapp.recycle.RecyclerDisplayAdapter;
import com.talrorix.labcentral.labapp.table.TableActivity;
import com.talrorix.labcentral.labapp.views.EndpointActivity;
import com.talrorix.labcentral.labapp.webservice.BatteryTestCells;
import com.talrorix.labcentral.labapp.webservice.LabEndpointResultListener;
import com.talrorix.labcentral.labapp.webservice.LabWebservice;
import com.talrorix.labcentral.labapp.webservice.RetrofitWebService;
import com.talrorix.labcentral.labapp.webservice.TestCells;
import com.activeandroid.Cache;
import com.squareup.okhttp.Credentials;
import com.tickaroo.tikxml.TikXml;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import okhttp3.ResponseBody;

import okio.Buffer;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class TestCellActivity extends EndpointActivity {
    public static final String EXTRA_DASHBOARD = "extra_dashboard";
    public static final String EXTRA_SUB_DASHBOARD = "extra_sub_dashboard";
    public static final String EXTRA_TYPE = "extra_type";
    public static final String TAG = "testCell";

    /**
     * Row types stored in TestCell and switched on by TestCellOnClickListener. TestCellAdapter
     * declares the same five values, and both sets must stay equal because the adapter sets types
     * with its own constants while the listener matches on these.
     */
    public static final int TYPE_CELL = 0;
    public static final int TYPE_MULTIVIEW = 1;
    public static final int TYPE_ALL_CHARTS = 2;
    public static final int TYPE_MONITOR_TEST = 3;
    public static final int TYPE_MONITOR_CIRCUIT = 4;
    /**
     * Channel titles summed by setupBatteryMonitor. Matching is exact and case-sensitive, and
     * channels with any other title add nothing.
     */
    public static final String NUMBER_OF_CIRCUITS = "Number of Circuits";
    public static final String RUNNING = "Running";
    public static final String USER_PAUSED = "User Paused";
    public static final String IDLE = "Idle";
    public static final String STOPPED_COMPLETE = "Stopped Complete";
    public static final String STOPPED_FAULTED = "Stopped Faulted";
    /**
     * Dashboard name that turns on the battery modes: with no sub-dashboard it is the monitor
     * overview, with one it is that test's circuit list.
     */
    public static final String BATTERY_TEST_MONITOR = "Battery Test Monitor";

    private String _dashboard;
    private String _subdashboard;
    private int _type;
    /**
     * Static so the static result listener classes below, which hold no activity reference, can
     * reach the database; each onCreate assigns it again.
     */
    private static AppDatabase db;
    private TextView circuitsTextview;
    private TextView runningTextview;
    private TextView pausedTextview;
    private TextView idleTextview;
    private TextView stoppedCompletedTextview;
    private TextView stoppedFaultedTextview;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The three extras are read before super.onCreate, since the mode checks used by
        // getLayoutResource, getActionBarTitle and getAdapter need _dashboard set. EXTRA_TYPE
        // falls back to TYPE_CELL when absent.
        _dashboard = getIntent().getStringExtra(EXTRA_DASHBOARD);
        _subdashboard = getIntent().getStringExtra(EXTRA_SUB_DASHBOARD);
        _type = getIntent().getIntExtra(EXTRA_TYPE, TYPE_CELL);
        super.onCreate(savedInstanceState);

        circuitsTextview = findViewById(R.id.circuitNumber);
        runningTextview = findViewById(R.id.runningNumber);
        pausedTextview = findViewById(R.id.userPausedNumber);
        idleTextview = findViewById(R.id.idleNumber);
        stoppedCompletedTextview = findViewById(R.id.completeNumber);
        stoppedFaultedTextview = findViewById(R.id.faultedNumber);

        // Circuit mode builds its list here from the detail XML and the overview fills the six
        // counters; a plain dashboard starts no fetch in this method.
        db = AppDBSingleton.getInstance(Cache.getContext()).getDb();
        if (batteryCircuitMonitor()) {
            setupBatteryDetail();
        } else if (batteryTestMonitor()) {
            Log.d(TAG, "onCreate: dashboard is a battery monitor");
            setupBatteryMonitor();
        }

        // Pushed into static fields shared by every click listener, so rows route with the names
        // of the activity created last.
        TestCellOnClickListener._dashboard = this._dashboard;
        TestCellOnClickListener._subdashboard = this._subdashboard;
    }

    /**
     * Asks the service for the circuits of the test named by _subdashboard, turns each circuit
     * into a TYPE_MONITOR_CIRCUIT cell holding only its name, and hands the list to
     * handleTestCellsForCircuits. Credentials come from the stored username and password
     * preferences. A read or parse error is printed and leaves the stored cells unchanged.
     */
    public void setupBatteryDetail() {
        SharedPreferences defaultValues = PreferenceManager.getDefaultSharedPreferences(TestCellActivity.this);
        String username = defaultValues.getString("username", null);
        String password = defaultValues.getString("password", null);
        String credentials = Credentials.basic(username, password);

        RetrofitWebService.INSTANCE.getAPIService().getBatteryDetail(credentials, _subdashboard).enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                // The body is copied into an okio Buffer because TikXml reads from a
                // BufferedSource. If reading the body fails the buffer stays empty and the parse
                // below throws into its catch.
                Buffer buffer= new Buffer();
                try {
                    String content = response.body().string();
                    buffer.write(content.getBytes());
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // exceptionOnUnreadXml(false) lets the parse skip XML content that the model
                // classes do not map.
                TikXml tikXml = new TikXml.Builder().exceptionOnUnreadXml(false).build();
                try {
                    BatteryMonitorDetail batteryMonitorDetail = tikXml.read(buffer, BatteryMonitorDetail.class);
                    Log.d(TAG, "batteryDetail: "+batteryMonitorDetail);
                    ArrayList<TestCell> testCells = new ArrayList<>();
                    // An empty circuit list still runs the reconciliation, so every stored cell of
                    // the sub-dashboard is deleted.
                    List<com.talrorix.labcentral.labapp.battery.Circuit> circuits = batteryMonitorDetail.getCircuits();
                    for (com.talrorix.labcentral.labapp.battery.Circuit circuit : circuits) {
                        TestCell testCell = new TestCell();
                        testCell.set_name(circuit.getName());
                        testCell.set_type(TYPE_MONITOR_CIRCUIT);
                        testCells.add(testCell);
                    }

                    handleTestCellsForCircuits(testCells);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
            }
        });
    }

    /**
     * Fetches the monitor overview XML, totals channel values by title over all cells and
     * channels, then writes the six sums into the counter views. Example: cells with Running
     * channels of 3 and 2 and one Idle channel of 4 show 5 running and 4 idle, with the other
     * counters at 0.
     */
    public void setupBatteryMonitor () {
        SharedPreferences defaultValues = PreferenceManager.getDefaultSharedPreferences(TestCellActivity.this);
        String username = defaultValues.getString("username", null);
        String password = defaultValues.getString("password", null);
        String credentials = Credentials.basic(username, password);

        RetrofitWebService.INSTANCE.getAPIService().getBatteryMonitor(credentials).enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                Log.d(TAG, "onResponse: "+response.body());
                Buffer buffer= new Buffer();
                try {
                    String content = response.body().string();
                    buffer.write(content.getBytes());
                } catch (Exception e) {
                    e.printStackTrace();
                }
                TikXml tikXml = new TikXml.Builder().exceptionOnUnreadXml(false).build();
                try {
                    XMLBatteryTestCells batteryCells = tikXml.read(buffer, XMLBatteryTestCells.class);
                    Log.d(TAG, "batteryCell: "+batteryCells);
                    Log.d(TAG, "onResponse: "+batteryCells.getCells());
                    int numCircuits = 0;
                    int numRunning = 0;
                    int numPaused = 0;
                    int numIdle = 0;
                    int numStoppedComplete = 0;
                    int numStoppedFaulted= 0;
                    for (com.talrorix.labcentral.labapp.battery.Cell cell: batteryCells.getCells()) {
                        for(com.talrorix.labcentral.labapp.battery.Channel channel: cell.getChannels()) {
                            // Parsed before the title is checked, so a non-numeric value on any
                            // channel throws NumberFormatException. That ends the whole tally in
                            // the catch and leaves every counter as it was.
                            int value = Integer.valueOf(channel.getValue());
                            if (channel.getTitle().equals(NUMBER_OF_CIRCUITS)) {
                                numCircuits = numCircuits + value;
                            } else if (channel.getTitle().equals(RUNNING)) {
                                numRunning = numRunning + value;
                            } else if (channel.getTitle().equals(USER_PAUSED)) {
                                numPaused = numPaused + value;
                            } else if (channel.getTitle().equals(IDLE)) {
                                numIdle = numIdle + value;
                            } else if (channel.getTitle().equals(STOPPED_COMPLETE)) {
                                numStoppedComplete = numStoppedComplete + value;
                            } else if (channel.getTitle().equals(STOPPED_FAULTED)) {
                                numStoppedFaulted = numStoppedFaulted + value;
                            }
                        }
                    }
                    // Counters are written only after every channel is read, so the six views
                    // change together or not at all.
                    circuitsTextview.setText(String.valueOf(numCircuits));
                    runningTextview.setText(String.valueOf(numRunning));
                    pausedTextview.setText(String.valueOf(numPaused));
                    idleTextview.setText(String.valueOf(numIdle));
                    stoppedCompletedTextview.setText(String.valueOf(numStoppedComplete));
                    stoppedFaultedTextview.setText(String.valueOf(numStoppedFaulted));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
            }
        });
    }

    /**
     * Starts the list fetch through LabWebservice. The overview asks for BatteryTestCells; every
     * other mode, circuit mode included, asks for the ordinary TestCells of _dashboard, whose
     * result goes to TestCellsResultListener.
     */
    @Override
    public void onNewActivity() {
        if (batteryTestMonitor()) {
            new LabWebservice(this,
                    new BatteryTestCells(_dashboard, BatteryTestCellsResultListener.INSTANCE))
                    .execute();
        } else {
            new LabWebservice(this,
                    new TestCells(_dashboard, TestCellsResultListener.INSTANCE))
                    .execute();
        }
    }

    /**
     * Restores the same three keys that addToSaveInstanceState writes.
     */
    @Override
    public void onSavedActivity(Bundle savedInstanceState) {
        _dashboard = savedInstanceState.getString(EXTRA_DASHBOARD);
        _subdashboard = savedInstanceState.getString(EXTRA_SUB_DASHBOARD);
        _type = savedInstanceState.getInt(EXTRA_TYPE);
    }

    @Override
    public String getActionBarTitle() {
        if (batteryTestMonitor()) {
            return getString(R.string.battery_return);
        } else if (batteryCircuitMonitor()) {
            return _subdashboard;
        } else {
            return getString(R.string.dashboard_return);
        }
    }

    /**
     * Only the monitor overview gets its own layout; both other modes share the test cell list
     * layout.
     */
    @Override
    public int getLayoutResource() {
        if (batteryTestMonitor()) {
            return R.layout.activity_battery_test_monitor;
        } else {
            return R.layout.activity_test_cells;
        }
    }

    /**
     * Ids handed to the base class for its empty-state text, progress indicator and list.
     */
    @Override
    public int getErrorResource() {
        return R.id.test_cells_empty;
    }

    @Override
    public int getThrobberResource() {
        return R.id.test_cells_throbber;
    }

    @Override
    public int getRecyclerViewResource() {
        return R.id.test_cells_list;
    }

    /**
     * Circuit mode lists the sub-dashboard's cells and the overview lists _dashboard's, both
     * without the multiview and all-charts rows. A plain dashboard gets those two extra rows.
     */
    @Override
    public RecyclerDisplayAdapter getAdapter() {
        RecyclerDisplayAdapter adapter;
        if (batteryCircuitMonitor()) {
            adapter = new TestCellAdapter(this, _subdashboard, true);
        } else if (batteryTestMonitor()) {
            adapter = new TestCellAdapter(this, _dashboard, true);
        } else {
            adapter = new TestCellAdapter(this, _dashboard, false);
        }
        return adapter;
    }

    @Override
    public void addToSaveInstanceState(Bundle outState) {
        outState.putString(EXTRA_DASHBOARD, _dashboard);
        outState.putString(EXTRA_SUB_DASHBOARD, _subdashboard);
        outState.putInt(EXTRA_TYPE, _type);
    }

    /**
     * Hides the error text view so only the dialog reports the failure. Retry fetches again, and
     * OK leaves the screen through the inherited back handling.
     */
    @Override
    public void onError(String errorHeader) {
        super.onError(errorHeader);
        TextView errorText = findViewById(R.id.test_cells_empty);
        errorText.setVisibility(View.INVISIBLE);
        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        builder.setMessage(R.string.server_error).setPositiveButton(R.string.retry_button,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Retry runs the same initial fetch again, chosen by the current mode,
                        // and on the monitor overview its totals too.
                        onNewActivity();
                        if (batteryTestMonitor()) {
                            setupBatteryMonitor();
                        }
                    }
                }
        ).setNeutralButton(R.string.ok_button,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The qualified super call runs EndpointActivity's onBackPressed from
                        // inside the anonymous listener.
                        TestCellActivity.super.onBackPressed();
                    }
                }
        );
        // Create the AlertDialog object and show it
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * Both battery modes get the battery listener; only a plain dashboard gets
     * TestCellsResultListener.
     */
    @Override
    public LabEndpointResultListener getInstance() {
        if (batteryCircuitMonitor()) {
            return BatteryTestCellsResultListener.INSTANCE;
        } else if (batteryTestMonitor()){
            return BatteryTestCellsResultListener.INSTANCE;
        } else {
            return TestCellsResultListener.INSTANCE;
        }
    }

    /**
     * Stateless singleton that stores a TestCells result. It goes through the static db, so an
     * activity must have set that first.
     */
    private static final class TestCellsResultListener
                                    extends LabEndpointResultListener<TestCells> {
        private static final TestCellsResultListener INSTANCE = new TestCellsResultListener();

        @Override
        public boolean onPostExecute(TestCells labResult) {
            List<TestCell> testCells = labResult.getTestCells();
            // Finds the dashboard row by name and creates it when absent. The id returned by the
            // insert is narrowed to int for the cell's dashboard link.
            Dashboard dashboard = db.dashboardDAO()
                    .getDashboardByName(labResult.getDashboard());
            if (dashboard == null) {
                dashboard = new Dashboard();
                dashboard.set_name(labResult.getDashboard());
                dashboard.setId((int) db.dashboardDAO().insertDashboard(dashboard));
            }
            if (dashboard.getId() != null) {
                // Reconciles by name. Each stored cell whose name is in the fresh list is kept and
                // that fresh entry dropped, and each stored cell with no match is deleted.
                // Example: stored A and B with fresh B and C gives A deleted, B untouched and C
                // inserted. A name repeated in the fresh list matches only once, so the extra copy
                // is inserted.
                for (TestCell oldTestCell : db.testCellDAO().getTestCellsForDashboard(dashboard.getId())) {
                    boolean oldCellIsGone = true;
                    for (TestCell newTestCell : testCells) {
                        // TextUtils.equals treats two null names as equal.
                        if (TextUtils.equals(newTestCell.get_name(), oldTestCell.get_name())) {
                            // Removing from the list being iterated works only because the loop
                            // breaks right after; going on would throw
                            // ConcurrentModificationException.
                            testCells.remove(newTestCell);
                            oldCellIsGone = false;
                            break;
                        }
                    }

                    if (oldCellIsGone) {
                        db.testCellDAO().deleteTestCells(oldTestCell);
                    }
                }

                // Only cells new to this dashboard remain here; each is linked to the dashboard id
                // and inserted.
                for (TestCell testCell : testCells) {
                    testCell.set_dashboard(dashboard.getId());
                    db.testCellDAO().insertTestCells(testCell);
                }
            }

            return true;
        }
    }

    /**
     * Same reconciliation as TestCellsResultListener, for a BatteryTestCells result. The two
     * bodies are identical, so a change to one belongs in the other.
     */
    private static final class BatteryTestCellsResultListener
                                extends LabEndpointResultListener<BatteryTestCells> {
        private static final BatteryTestCellsResultListener INSTANCE = new BatteryTestCellsResultListener();

        @Override
        public boolean onPostExecute(BatteryTestCells labResult) {
            List<TestCell> testCells = labResult.getTestCells();
            Dashboard dashboard = db.dashboardDAO()
                    .getDashboardByName(labResult.getDashboard());
            if (dashboard == null) {
                dashboard = new Dashboard();
                dashboard.set_name(labResult.getDashboard());
                dashboard.setId((int) db.dashboardDAO().insertDashboard(dashboard));
            }
            if (dashboard.getId() != null) {
                for (TestCell oldTestCell : db.testCellDAO().getTestCellsForDashboard(dashboard.getId())) {
                    boolean oldCellIsGone = true;
                    for (TestCell newTestCell : testCells) {
                        if (TextUtils.equals(newTestCell.get_name(), oldTestCell.get_name())) {
                            testCells.remove(newTestCell);
                            oldCellIsGone = false;
                            break;
                        }
                    }

                    if (oldCellIsGone) {
                        db.testCellDAO().deleteTestCells(oldTestCell);
                    }
                }

                for (TestCell testCell : testCells) {
                    testCell.set_dashboard(dashboard.getId());
                    db.testCellDAO().insertTestCells(testCell);
                }
            }

            return true;
        }
    }

    /**
     * Mode tests. Both need a non-null _dashboard, and they differ only in whether a sub-dashboard
     * name was given.
     */
    private boolean batteryTestMonitor() {
        return (_dashboard.equals(BATTERY_TEST_MONITOR) && _subdashboard == null);
    }

    private boolean batteryCircuitMonitor() {
        return (_dashboard.equals(BATTERY_TEST_MONITOR) && _subdashboard != null);
    }

    /**
     * Stores the circuit cells under the sub-dashboard, reconciling by name as the result
     * listeners do, then reloads the adapter from the database and refreshes the view.
     */
    private void handleTestCellsForCircuits(ArrayList<TestCell> testCells) {
        Log.d(TAG, "setting testcells for dashboard: "+_subdashboard);
        long testCellDashboardId;
        Dashboard dashboard = db.dashboardDAO()
                .getDashboardByName(_subdashboard);
        if (dashboard == null) {
            dashboard = new Dashboard();
            dashboard.set_name(_subdashboard);
            // For a new dashboard the id comes only from the insert's return value. The new
            // object's own id is not set here, so the stored-cell lookup below runs only if
            // getId() is non-null.
            testCellDashboardId = db.dashboardDAO().insertDashboard(dashboard);
        } else {
            testCellDashboardId = dashboard.getId();
        }
        List<TestCell> deleteTestCells = new ArrayList<>();
        if (dashboard.getId() != null) {
            deleteTestCells = db.testCellDAO().getTestCellsForDashboard(dashboard.getId());
        }
        for (TestCell oldTestCell : deleteTestCells) {
            boolean oldCellIsGone = true;
            for (TestCell newTestCell : testCells) {
                if (TextUtils.equals(newTestCell.get_name(), oldTestCell.get_name())) {
                    testCells.remove(newTestCell);
                    oldCellIsGone = false;
                    break;
                }
            }

            if (oldCellIsGone) {
                db.testCellDAO().deleteTestCells(oldTestCell);
            }
        }
        for (TestCell testCell: testCells) {
            Log.d(TAG, "testcell inserting: "+testCell+" with this dashboardID "+testCellDashboardId);
            testCell.set_dashboard((int)testCellDashboardId);
            db.testCellDAO().insertTestCells(testCell);
        }

        // The reload reads back what was just written, since the adapter in this mode was built
        // for _subdashboard.
        _adapter.reload();
        updateUi();
    }


    /**
     * Routes a row tap to the next screen by the row's type. The dashboard names are static and
     * shared by every instance; the cell name and type belong to each instance, and the view
     * holder rewrites them each time a row is bound.
     */
    static final class TestCellOnClickListener implements View.OnClickListener {
        private static String _dashboard;
        private static String _subdashboard;
        private String _testCell;
        private int _type;
        private final WeakReference<Context> _context;

        TestCellOnClickListener(WeakReference<Context> context) {
            _context = context;
        }

        @Override
        public void onClick(View view) {
            // The context is held weakly; if it has been collected the tap does nothing.
            Context context = _context.get();
            if (context != null) {
                Intent intent = null;
                switch (_type) {
                    case TYPE_MULTIVIEW: {
                        intent = new Intent(context, MultiViewListActivity.class)
                                            .putExtra("dashboard",
                                                    _dashboard);
                        break;
                    }
                    case TYPE_CELL: {
                        intent = new Intent(context, PlotActivity.class)
                                            .putExtra("dashboard",
                                                    _dashboard)
                                            .putExtra("test_cell",
                                                    _testCell);
                        break;
                    }
                    case TYPE_ALL_CHARTS: {
                        // The key string equals the value of EXTRA_DASHBOARD.
                        intent = new Intent(context, TableActivity.class)
                                            .putExtra("extra_dashboard",
                                                    _dashboard);
                        break;
                    }
                    case TYPE_MONITOR_TEST: {
                        // Opens this activity again with the tapped name as sub-dashboard, which
                        // puts the new screen in circuit mode.
                        if (_dashboard.equals(BATTERY_TEST_MONITOR)) {
                            intent = new Intent(context, TestCellActivity.class)
                                    .putExtra(EXTRA_DASHBOARD, _dashboard)
                                    .putExtra(EXTRA_SUB_DASHBOARD, _testCell);
                        }
                        break;
                    }
                    case TYPE_MONITOR_CIRCUIT: {
                        // A circuit plots under the sub-dashboard rather than _dashboard, and
                        // passes its type along.
                        intent = new Intent(context, PlotActivity.class)
                                .putExtra("dashboard",
                                        _subdashboard)
                                .putExtra("test_cell",
                                        _testCell)
                                .putExtra("type", _type);
                    }
                }

                context.startActivity(intent);
            }
        }

        void setTestCell(String testCell) {
            _testCell = testCell;
        }

        void setType(int type) {
            _type = type;
        }
    }
}
