/*
 * Declares the Room operations on the labscheduler_testrequests table: a varargs insert that
 * replaces conflicting rows, a varargs delete matched by entity, and a select of every row.
 */
package com.talrorix.labcentral.labapp.labscheduler;

import androidx.room.Dao;
import androidx.room.Delete;
import androidx.room.Insert;
import androidx.room.OnConflictStrategy;
import androidx.room.Query;

import java.util.List;

@Dao
public interface LabSchedulerDAO {


    @Insert(onConflict = OnConflictStrategy.REPLACE)
    void insertTestRequest(TestRequest... testRequests);

    @Delete
    void deleteTestRequest(TestRequest... testRequests);

    @Query("SELECT * FROM labscheduler_testrequests")
    List<TestRequest> getAllTestRequests();
}
