package com.talrorix.labcentral.labapp.testcell;

import static org.junit.Assert.assertEquals;

import androidx.recyclerview.widget.RecyclerView;

import com.talrorix.labcentral.labapp.AppDBSingleton;
import com.talrorix.labcentral.labapp.AppDatabase;
import com.talrorix.labcentral.labapp.LabTest;
import com.talrorix.labcentral.labapp.MainActivity;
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
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        RecyclerView dashboards = main.findViewById(R.id.dashboards_list);
        waitUntil(() -> dashboards.getAdapter().getItemCount() == 3);
        Taps.tapRow(dashboards, "Engine Lab");

        TestCellActivity cells = Taps.follow(main, TestCellActivity.class);
        RecyclerView list = cells.findViewById(R.id.test_cells_list);
        waitUntil(() -> list.getAdapter().getItemCount() == 5);
        assertEquals(cells.getString(R.string.test_cell_multiview) + ", " + cells.getString(R.string.test_cell_all_cells)
                + ", Cell A, Cell B, Cell C", Taps.rows(list));

        AppDatabase db = AppDBSingleton.getInstance(context).getDb();
        List<String> stored = new ArrayList<>();
        for (TestCell cell : db.testCellDAO().getTestCellsForDashboard(db.dashboardDAO().getDashboardByName("Engine Lab").getId())) {
            stored.add(cell.get_name());
        }
        assertEquals("[Cell A, Cell B, Cell C]", stored.toString());
    }
}
