/*
 * Supplies the rows for the test cell list, read from the database for one dashboard name. For an
 * ordinary dashboard two synthetic rows go in front, multiview then all-charts, so stored cells A
 * and B show as multiview, all-charts, A, B; battery lists show the stored cells only. Each view
 * holder owns one TestCellOnClickListener and rewrites its type and cell text on every bind, so a
 * tap follows the row currently shown.
 */
package com.talrorix.labcentral.labapp.testcell;

import android.content.Context;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.talrorix.labcentral.labapp.AppDBSingleton;
import com.talrorix.labcentral.labapp.AppDatabase;
import com.talrorix.labcentral.labapp.R;
import com.talrorix.labcentral.labapp.dashboard.Dashboard;
import com.talrorix.labcentral.labapp.recycle.RecycleViewHolder;
import com.talrorix.labcentral.labapp.recycle.RecyclerDisplayAdapter;

import java.lang.ref.WeakReference;
import java.util.List;

final class TestCellAdapter extends RecyclerDisplayAdapter<TestCellAdapter.TestCellsViewHolder, TestCell> {
    /**
     * Same values as TestCellActivity's type constants, which the click listener matches on; keep
     * both sets equal.
     */
    public final static int TYPE_CELL = 0;
    public final static int TYPE_MULTIVIEW = 1;
    public final static int TYPE_ALL_CHARTS = 2;
    public final static int TYPE_MONITOR_TEST = 3;
    public final static int TYPE_MONITOR_CIRCUIT = 4;
    private boolean _batteryCircuits;
    /**
     * Static, so each new adapter assigns it again.
     */
    public static AppDatabase db;
    private String _dashboard;

    TestCellAdapter(Context context, String dashboard, boolean batteryCircuits) {
        super(context);
        _dashboard = dashboard;
        _batteryCircuits = batteryCircuits;
        db = AppDBSingleton.getInstance(context).getDb();
    }

    /**
     * If no dashboard has that name the items are left as they were. The synthetic rows have a
     * type but no name, and are added to the DAO's list in place.
     */
    @Override
    public void reload() {
        TestCell allItems = new TestCell();
        allItems.set_type(TYPE_ALL_CHARTS);
        TestCell multiView = new TestCell();
        multiView.set_type(TYPE_MULTIVIEW);
        Log.d("testCellAdapter", "reload finding dashboard: "+_dashboard);
        Dashboard dashboard = db.dashboardDAO().getDashboardByName(_dashboard);
        if (dashboard != null) {
            List<TestCell> testCells = db.testCellDAO().getTestCellsForDashboard(dashboard.getId());
            Log.d("adapter", "testcells: "+testCells);
            if (!_batteryCircuits) {
                // Both inserts go to index 0, so the second one, multiview, ends up first.
                testCells.add(0, allItems);
                testCells.add(0, multiView);
            }
            updateItems(testCells);
        } else {
            Log.d("adapter", "reload: couldn't find dashboard");
        }
    }

    @Override
    public TestCellsViewHolder getViewHolder(ViewGroup parent, int viewType) {
        // Every row type shares the item_dashboard layout.
        return new TestCellsViewHolder(_inflater.inflate(R.layout.item_dashboard, parent, false), _context );
    }

    static final class TestCellsViewHolder extends RecycleViewHolder<TestCell> {
        private final TextView _testCell;
        private final TextView _cellsLabel;
        private final TestCellActivity.TestCellOnClickListener _listener;
        private final String _allCells;
        private final String _multiview;

        private TestCellsViewHolder(View itemView, WeakReference<Context> context) {
            super(itemView);
            _testCell = itemView.findViewById(R.id.item_text);
            _cellsLabel = itemView.findViewById(R.id.all_cells_label);
            _listener = new TestCellActivity.TestCellOnClickListener(context);
            _testCell.setOnClickListener(_listener);
            // The labels are fetched once per holder, which needs the context still reachable when
            // the holder is built.
            _allCells = context.get().getString(R.string.test_cell_all_cells);
            _multiview = context.get().getString(R.string.test_cell_multiview);
        }

        @Override
        protected void update(TestCell item) {
            // An unknown type leaves the text null, which clears both the row text and the
            // listener's cell name.
            String text = null;
            Log.d("adapter", "update: item "+item);
            // Holders are reused, so only the all-charts row shows the label.
            _cellsLabel.setVisibility(View.GONE);
            switch (item.get_type()) {
                case TestCellAdapter.TYPE_CELL: {
                    text = item.get_name();
                    _listener.setType(TestCellAdapter.TYPE_CELL);
                    break;
                }
                case TestCellAdapter.TYPE_MULTIVIEW: {
                    text = _multiview;
                    _listener.setType(TestCellAdapter.TYPE_MULTIVIEW);
                    break;
                }
                case TestCellAdapter.TYPE_ALL_CHARTS: {
                    text = _allCells;
                    _listener.setType(TestCellAdapter.TYPE_ALL_CHARTS);
                    _cellsLabel.setVisibility(View.VISIBLE);
                    break;
                }
                case TestCellAdapter.TYPE_MONITOR_TEST: {
                    text = item.get_name();
                    _listener.setType(TestCellAdapter.TYPE_MONITOR_TEST);
                    break;
                }
                case TestCellAdapter.TYPE_MONITOR_CIRCUIT: {
                    text = item.get_name();
                    _listener.setType(TestCellAdapter.TYPE_MONITOR_CIRCUIT);
                    break;
                }
            }
            _testCell.setText(text);
            // For the synthetic rows this stores the display label, which the listener's routes
            // for those types never read.
            _listener.setTestCell(text);
        }
    }
}
