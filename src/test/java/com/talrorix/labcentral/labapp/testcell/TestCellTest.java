/*
 * Checks the list that TestCellActivity shows for a dashboard: two fixed rows, multiview and all
 * cells, followed by the dashboard's test cells in order. The first test opens a stored dashboard
 * and also reads its cells back from the app database. The second opens by name a dashboard that
 * is not in the database yet, then binds one view holder to two positions to check the all-cells
 * label after reuse.
 */
package com.talrorix.labcentral.labapp.testcell;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.talrorix.labcentral.labapp.AppDBSingleton;
import com.talrorix.labcentral.labapp.AppDatabase;
import com.talrorix.labcentral.labapp.LabTest;
import com.talrorix.labcentral.labapp.R;
import com.talrorix.labcentral.labapp.Taps;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;

public class TestCellTest extends LabTest {
    @Test
    public void aDashboardRowListsItsViewsAndTestCells() {
        logIn();
        TestCellActivity cells = Taps.openDashboard("Engine Lab");
        RecyclerView list = cells.findViewById(R.id.test_cells_list);
        // Five rows: the two fixed rows and three test cells.
        waitUntil(() -> list.getAdapter().getItemCount() == 5);
        assertEquals(cells.getString(R.string.test_cell_multiview) + ", " + cells.getString(R.string.test_cell_all_cells)
                + ", Cell A, Cell B, Cell C", Taps.rows(list));

        AppDatabase db = AppDBSingleton.getInstance(context).getDb();
        List<String> stored = new ArrayList<>();
        // The cells are read back through the DAOs by the dashboard's id, in the order the DAO
        // returns them.
        for (TestCell cell : db.testCellDAO().getTestCellsForDashboard(db.dashboardDAO().getDashboardByName("Engine Lab").getId())) {
            stored.add(cell.get_name());
        }
        assertEquals("[Cell A, Cell B, Cell C]", stored.toString());
    }

    @Test
    public void aDashboardNotStoredYetListsItsTestCellsAndOnlyAllCellsShowsItsLabel() {
        logIn();
        TestCellActivity cells = Robolectric.buildActivity(TestCellActivity.class, new Intent(context, TestCellActivity.class)
                .putExtra(TestCellActivity.EXTRA_DASHBOARD, "Climate Lab")).setup().get();
        RecyclerView list = cells.findViewById(R.id.test_cells_list);
        // Four rows: the two fixed ones and two chambers, shown although the dashboard was not
        // stored before.
        waitUntil(() -> list.getAdapter().getItemCount() == 4);
        assertEquals(cells.getString(R.string.test_cell_multiview) + ", " + cells.getString(R.string.test_cell_all_cells)
                + ", Chamber 1, Chamber 2", Taps.rows(list));

        // A row that showed All cells, reused for a test cell while scrolling.
        RecyclerView.Adapter adapter = list.getAdapter();
        // One holder of view type 0 is bound to position 1, all cells, then to position 2, a test
        // cell, as RecyclerView reuses rows; binding must hide the label again, not only show it.
        RecyclerView.ViewHolder row = adapter.createViewHolder(list, 0);
        adapter.bindViewHolder(row, 1);
        assertEquals(View.VISIBLE, row.itemView.findViewById(R.id.all_cells_label).getVisibility());
        adapter.bindViewHolder(row, 2);
        assertEquals(View.GONE, row.itemView.findViewById(R.id.all_cells_label).getVisibility());
    }
}
