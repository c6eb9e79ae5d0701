/*
 * Builds the rows and columns of a dashboard table from the dashboard's report description. The
 * constructor looks up the dashboard's test cells in the local database by name. The reply is then
 * reduced to channel names for columns and test cell names for rows, keeping only rows known
 * locally and dropping columns in the given skip set. The unit map and skip set come from the
 * caller and are handed back as they are.
 */
package com.talrorix.labcentral.labapp.webservice;

import com.talrorix.labcentral.labapp.AppDBSingleton;
import com.talrorix.labcentral.labapp.AppDatabase;
import com.talrorix.labcentral.labapp.dashboard.Dashboard;
import com.talrorix.labcentral.labapp.testcell.TestCell;
import com.activeandroid.Cache;
import com.squareup.okhttp.RequestBody;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * A {@link LabEndpoint} request for the structure of the table from the webservice.
 */

public class TableStructure extends LabEndpoint {

    private static final String
            FORMAT_METHOD_NAME = "EditDashReport %1$s",
            TAG_CHANNEL = "Channel",
            TAG_NAME = "Name",
            TAG_TEST_CELL = "TC";

    private final Map<String, String> _columnToUnit;
    private final List<String> _columnNames = new ArrayList<>();
    private final List<String> _rowNames = new ArrayList<>();
    private List<String> _testCells;
    /**
     * Static, so each construction replaces the handle for all instances; it is only used inside
     * getTestCells.
     */
    private static AppDatabase db;
    private final String _methodName;
    private final Set<String> _shouldSkip;

    /**
     * Constructor.
     * @param dashboardName - The name of the dashboard. Required for the request.
     * @param columnToUnit - A map of column names to their units.
     * @param shouldSkip - a set of column names that should not be included in the table.
     * @param resultListener - Listens for the results of the request.
     */
    public TableStructure(String dashboardName, Map<String, String> columnToUnit,
                          Set<String> shouldSkip, LabEndpointResultListener<TableStructure> resultListener) {
        super(resultListener);
        // Runs database queries on the calling thread during construction; the dashboard must
        // exist under this name because its id is read straight away.
        getTestCells(dashboardName);
        _columnToUnit = columnToUnit;
        _shouldSkip = shouldSkip;
        // The dashboard name goes after a space, e.g. "EditDashReport Main" for a dashboard named
        // Main.
        _methodName = String.format(FORMAT_METHOD_NAME, dashboardName);
    }

    private void getTestCells(String dashboardName) {
        final AppDBSingleton dbSingleton = AppDBSingleton.getInstance(Cache.getContext());
        db = dbSingleton.getDb();
        final Dashboard dashboard = db.dashboardDAO().getDashboardByName(dashboardName);
        final List<TestCell> testCellList = db.testCellDAO().getTestCellsForDashboard(dashboard.getId());
        _testCells = new ArrayList<>(testCellList.size());
        for (TestCell testCell : testCellList) {
            _testCells.add(testCell.get_name());
        }
    }

    @Override
    protected String getMethodName() {
        return _methodName;
    }

    @Override
    protected Map<String, String> getQueryParameters() {
        return null;
    }

    @Override
    public void parseDocument(Document doc) {
        // Columns are parsed before rows, and both lists only grow, so parsing a second reply into
        // the same object would append to the first.
        parseColumns(doc);
        parseRows(doc);

        onPostExecute(this);
    }

    private void parseColumns(final Document doc) {
        // Every Channel element in the whole document is used, and names are not de-duplicated, so
        // a repeated channel gives a repeated column.
        final NodeList channels = doc.getElementsByTagName(TAG_CHANNEL);
        for (int i = 0; i < channels.getLength(); i++) {
            final Element channel = (Element) channels.item(i);
            final NodeList nameList = channel.getElementsByTagName(TAG_NAME);
            if (nameList != null && nameList.getLength() != 0) {
                final String channelName = getChannelName(nameList.item(0).getTextContent());
                if (!_shouldSkip.contains(channelName)) {
                    _columnNames.add(channelName);
                }
            }
        }
    }

    /**
     * Splits on at most the first two semicolons and keeps the second part when there is one. "a"
     * gives "a", "a;b" and "a;b;c;d" both give "b", and ";x" gives "x".
     */
    private static String getChannelName(String combinedName) {
        String result;
        String[] split = combinedName.split(";", 3);
        switch (split.length) {
            case 1:
                result = split[0];
                break;
            case 2:
            case 3:
                result = split[1];
                break;
            default:
                result = null;
                break;
        }
        return result;
    }

    private void parseRows(final Document doc) {
        final NodeList testCells = doc.getElementsByTagName(TAG_TEST_CELL);
        for (int i = 0; i < testCells.getLength(); i++) {
            final Element testCell = (Element) testCells.item(i);
            final NodeList nameList = testCell.getElementsByTagName(TAG_NAME);

            if (nameList != null && nameList.getLength() != 0) {
                final String name = nameList.item(0).getTextContent();
                // Rows keep the order of their first appearance in the reply, each name once, and
                // only names of test cells stored locally for this dashboard are kept.
                if (!_rowNames.contains(name) && _testCells.contains(name)) {
                    _rowNames.add(name);
                }
            }
        }
    }

    public Map<String, String> getColumnToUnit() {
        return _columnToUnit;
    }

    public List<String> getColumnNames() {
        return _columnNames;
    }

    public List<String> getRowNames() {
        return _rowNames;
    }

    @Override
    public RequestBody getFormData() {
        return null;
    }

    @Override
    public String getPostData() {
        return null;
    }
}
