/*
 * Database access for test cells: list those linked to a dashboard id, and insert or delete any
 * number of them.
 */
package com.talrorix.labcentral.labapp.testcell;

import java.util.List;

public interface TestCellDAO {
    List<TestCell> getTestCellsForDashboard(int dashboard);
    void insertTestCells(TestCell... testCells);
    void deleteTestCells(TestCell... testCells);
}
