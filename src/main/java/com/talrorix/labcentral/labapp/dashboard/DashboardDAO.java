/*
 * Declares the database operations on the dashboards table: insert or replace one row and return
 * its row id, delete rows by entity, and look up one dashboard by name or all of them.
 */
package com.talrorix.labcentral.labapp.dashboard;

import androidx.room.Dao;
import androidx.room.Delete;
import androidx.room.Insert;
import androidx.room.OnConflictStrategy;
import androidx.room.Query;

import java.util.List;

@Dao
@SuppressWarnings("all")
public interface DashboardDAO {
	@Insert(onConflict = OnConflictStrategy.REPLACE)
	long insertDashboard(Dashboard dashboard);

	@Delete
	void deleteDashboards(Dashboard... dashboards);

	@Query("SELECT * FROM dashboards WHERE _name = :name")
	Dashboard getDashboardByName(String name);

	@Query("SELECT * FROM dashboards")
	List<Dashboard> getAllDashboards();
}
