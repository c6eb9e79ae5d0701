/*
 * Declares the Room database type that AppDBSingleton builds, with one accessor for each of the
 * four DAOs: dashboards, test cells, notification messages and lab scheduler test requests.
 */
package com.talrorix.labcentral.labapp;

import androidx.room.RoomDatabase;

import com.talrorix.labcentral.labapp.dashboard.DashboardDAO;
import com.talrorix.labcentral.labapp.labminder.notifications.LabMinderNotificationMessageDAO;
import com.talrorix.labcentral.labapp.labscheduler.LabSchedulerDAO;
import com.talrorix.labcentral.labapp.testcell.TestCellDAO;

public abstract class AppDatabase extends RoomDatabase{
    public abstract DashboardDAO dashboardDAO();
    public abstract TestCellDAO testCellDAO();
    public abstract LabMinderNotificationMessageDAO messagesDAO();
    public abstract LabSchedulerDAO labSchedulerDAO();
}
