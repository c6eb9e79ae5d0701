/*
 * Requests a dashboard's battery report and lists its circuits as TestCell objects of
 * monitor-circuit type. The method name is the report prefix with the dashboard name appended.
 * parseDocument gathers every Circuit element under the root, makes one TestCell per direct Name
 * child, and then passes itself to onPostExecute. getTestCells returns null before parsing, and
 * the request returns null for query parameters, post data and form data.
 */
package com.talrorix.labcentral.labapp.webservice;

import com.talrorix.labcentral.labapp.testcell.TestCell;
import com.talrorix.labcentral.labapp.testcell.TestCellActivity;
import com.squareup.okhttp.RequestBody;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class BatteryTestCircuits extends LabEndpoint {
    private List<TestCell> _testCells;
    private static final String METHOD_NAME = "RefreshDashReport BatteryInfo_";
    private static final String TAG_CIRCUIT = "Circuit";
    private static final String TAG_NAME = "Name";
    private final String _dashboardName;

    public BatteryTestCircuits(final String dashboardName, LabEndpointResultListener<BatteryTestCircuits> labEndpointResultListener) {
        super(labEndpointResultListener);
        _dashboardName = dashboardName;
    }

    @Override
    public void parseDocument(Document document) {
        final NodeList cells = document.getDocumentElement().getElementsByTagName(TAG_CIRCUIT);

        _testCells = new ArrayList<>(cells.getLength());
        for (int i=0; i < cells.getLength(); ++i) {
            final Node cell = cells.item(i);
            if (cell.hasChildNodes()) {
                //Create TestCell object
                final NodeList parts = cells.item(i).getChildNodes();
                // Only direct Name children count, so deeper Name elements, such as those inside a
                // circuit's channels, do not create extra test cells. A circuit with no direct
                // Name is skipped.
                for (int j=0; j< parts.getLength(); ++j) {
                    final Node part = parts.item(j);
                    if (part.getNodeName().equals(TAG_NAME)) {
                        final TestCell testCell = new TestCell();
                        testCell.set_name(part.getTextContent());
                        testCell.set_type(TestCellActivity.TYPE_MONITOR_CIRCUIT);
                        _testCells.add(testCell);
                    }
                }
            }
        }

        onPostExecute(this);
    }

    public List<TestCell> getTestCells() {
        return _testCells;
    }

    public String getDashboard() {
        return _dashboardName;
    }

    @Override
    public String getMethodName() {
        // Example: dashboard "Lab1" gives "RefreshDashReport BatteryInfo_Lab1".
        return METHOD_NAME.concat(_dashboardName);
    }

    @Override
    public String getPostData() {
        return null;
    }

    @Override
    public Map<String, String> getQueryParameters() {
        return null;
    }

    @Override
    public RequestBody getFormData() {
        return null;
    }
}
