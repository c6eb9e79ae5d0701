/*
 * Fetches the list of dashboard reports and returns them as Dashboard objects. parseDocument
 * clears any earlier result, puts a Battery Test Monitor entry first, then adds one Dashboard for
 * each Name element found anywhere under the root, in document order. It then passes itself to
 * onPostExecute.
 */
package com.talrorix.labcentral.labapp.webservice;

import com.talrorix.labcentral.labapp.dashboard.Dashboard;
import com.squareup.okhttp.RequestBody;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.w3c.dom.Document;
import org.w3c.dom.NodeList;

/**
 * List of all dashboards available, headed by the Battery Test Monitor entry.
 */
public class Dashboards extends LabEndpoint {
    private static final String METHOD_NAME = "DashboardReports";
    private static final String TAG_NAME = "Name";
    private final List<Dashboard> _dashboards = new ArrayList<>();
    private static final String BATTERY_TEST_MONITOR = "Battery Test Monitor";

    public Dashboards(LabEndpointResultListener<Dashboards> labEndpointResultListener) {
        super(labEndpointResultListener);
    }

    @Override
    public void parseDocument(Document document) {
        // Clearing first makes a repeated parse replace the list instead of appending to it. The
        // monitor entry always sits at index 0, so a reply with two names gives three dashboards.
        _dashboards.clear();
        final Dashboard batteryTestMonitor = new Dashboard();
        batteryTestMonitor.set_name(BATTERY_TEST_MONITOR);
        _dashboards.add(batteryTestMonitor);
        // Now parse the others

        //Parse all dashboards
        final NodeList names = document.getDocumentElement().getElementsByTagName(TAG_NAME);

        for (int i=0; i<names.getLength(); ++i) {
            final Dashboard dashboard = new Dashboard();
            dashboard.set_name(names.item(i).getTextContent());
            _dashboards.add(dashboard);
        }

        onPostExecute(this);
    }

    public List<Dashboard> getDashboards() {
        return _dashboards;
    }

    @Override
    public String getMethodName() {
        return METHOD_NAME;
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
