package com.talrorix.labcentral.labapp.dashboard;

import static org.junit.Assert.assertEquals;

import androidx.recyclerview.widget.RecyclerView;

import com.talrorix.labcentral.labapp.LabTest;
import com.talrorix.labcentral.labapp.MainActivity;
import com.talrorix.labcentral.labapp.R;

import org.junit.Test;
import org.robolectric.Robolectric;

public class DashboardTest extends LabTest {
    @Test
    public void mainScreenListsTheServersDashboards() {
        logIn();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        RecyclerView list = main.findViewById(R.id.dashboards_list);
        waitUntil(() -> list.getAdapter() != null && list.getAdapter().getItemCount() == 3);
    }
}
