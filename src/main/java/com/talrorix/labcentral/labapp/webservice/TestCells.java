/*
 * Requests the dashboard details with channel set to none and builds one TestCell per Name
 * element, named by that element's text, then posts the list with onPostExecute.
 */
package com.talrorix.labcentral.labapp.webservice;

import com.talrorix.labcentral.labapp.testcell.TestCell;
import com.squareup.okhttp.RequestBody;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.w3c.dom.Document;
import org.w3c.dom.NodeList;

public class TestCells extends LabEndpoint {
    private static final String QUERY_PARAMETER_DASHBOARD = "Dashboard";
    private static final String QUERY_PARAMETER_CHANNEL = "channel";
    private static final String QUERY_VALUE_CHANNEL = "none";
    private static final String METHOD_NAME = "ViewDashDetails";
    private static final String TAG_NAME = "Name";

    private final String _dashboardName;
    /**
     * Null until parseDocument runs, and replaced rather than appended to on each parse.
     */
    private List<TestCell> _testCells;

    public List<TestCell> getTestCells() {
        return _testCells;
    }

    public String getDashboard() {
        return _dashboardName;
    }

    public TestCells(String dashboardName, LabEndpointResultListener<TestCells> listener) {
        super(listener);
        _dashboardName = dashboardName;
    }

    @Override
    public void parseDocument(Document xmlDocument) {
        // Name elements at any depth under the root are taken in document order, so nested ones
        // also become test cells; a reply without any gives an empty list.
        NodeList ndlTestCell = xmlDocument.getDocumentElement().getElementsByTagName(TAG_NAME);
        _testCells = new ArrayList<TestCell>(ndlTestCell.getLength());
        for(int iIndex = 0; iIndex < ndlTestCell.getLength(); iIndex++)
        {
            TestCell theTestCell = new TestCell();
            theTestCell.set_name(ndlTestCell.item(iIndex).getTextContent());
            _testCells.add(theTestCell);
        }
        onPostExecute(this);
    }

    @Override
    public Map<String, String> getQueryParameters() {
        Map<String,String> result = new HashMap<>(2);
        result.put(QUERY_PARAMETER_DASHBOARD, _dashboardName);
        // Only two parameters are sent: the dashboard name and a channel value fixed at none.
        result.put(QUERY_PARAMETER_CHANNEL, QUERY_VALUE_CHANNEL);
        return result;
    }

    @Override
    public RequestBody getFormData() {
        return null;
    }

    @Override
    public String getMethodName() {
        return METHOD_NAME;
    }

    @Override
    public String getPostData() {
        return null;
    }
}
