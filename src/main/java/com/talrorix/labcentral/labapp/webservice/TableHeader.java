/*
 * Reads the column layout of a dashboard from the first test cell of a one-sample reply. Each
 * channel of that cell gives a label with its unit, or, when it has a URL child, marks its label
 * as a column to skip. Both results are kept on the object and read through the getters after the
 * listener is called.
 */
package com.talrorix.labcentral.labapp.webservice;

import android.text.TextUtils;

import com.squareup.okhttp.RequestBody;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * A {@link LabEndpoint} request for data from the webservice.
 */

public class TableHeader extends LabEndpoint {

    private static final String
            METHOD_NAME = "ViewDashDetails",
            QUERY_PARAMETER_DASHBOARD = "Dashboard",
            QUERY_PARAMETER_NUM_SAMPLES = "numsamples",
            QUERY_VALUE_NUM_SAMPLES = "1",
            TAG_TEST_CELL = "TC",
            TAG_CHANNEL = "CH",
            TAG_LABEL = "T",
            TAG_UNIT = "U",
            TAG_URL = "URL";

    private final String _dashboard;
    /**
     * Filled only by parseDocument, so the getters return empty collections until a reply has been
     * parsed.
     */
    private final Map<String, String> _columnToUnit = new HashMap<>();
    private final Set<String> _shouldSkip = new HashSet<>();

    /**
     * Constructor.
     * @param dashboard - The dashboard's name for the request.
     * @param resultListener - Listens for the results of the request.
     */
    public TableHeader(String dashboard, LabEndpointResultListener<TableHeader> resultListener) {
        super(resultListener);
        _dashboard = dashboard;
    }

    @Override
    protected String getMethodName() {
        return METHOD_NAME;
    }

    @Override
    protected Map<String, String> getQueryParameters() {
        final Map<String, String> parameters = new HashMap<>(2);
        parameters.put(QUERY_PARAMETER_DASHBOARD, _dashboard);
        parameters.put(QUERY_PARAMETER_NUM_SAMPLES, QUERY_VALUE_NUM_SAMPLES);
        return parameters;
    }

    @Override
    public void parseDocument(Document doc) {
        // item(0) gives null when the reply has no TC element, which the next check relies on.
        final Element firstTestCell = (Element) doc.getElementsByTagName(TAG_TEST_CELL).item(0);
        // A dashboard without test cells has no columns; the listener still gets the empty result.
        if (firstTestCell == null) {
            onPostExecute(this);
            return;
        }

        final NodeList channels = firstTestCell.getElementsByTagName(TAG_CHANNEL);
        for (int j = 0; j < channels.getLength(); j++) {
            final Node channel = channels.item(j);
            final NodeList channelData = channel.getChildNodes();
            String label = null;
            String unit = null;
            boolean shouldSkip = false;

            // Child tag names are matched exactly and case-sensitively; when a tag repeats the
            // last one wins, and other children such as text nodes are ignored.
            for(int k = 0; k < channelData.getLength(); k++) {
                final Node node = channelData.item(k);
                switch (node.getNodeName()) {
                    case TAG_LABEL:
                        label = node.getTextContent();
                        break;
                    case TAG_UNIT:
                        unit = node.getTextContent();
                        break;
                    case TAG_URL:
                        shouldSkip = true;
                }
            }

            // A URL child takes priority over any unit. The label is added even when the channel
            // has no T child, in which case null is stored.
            if (shouldSkip) {
                _shouldSkip.add(label);
            } else if (!TextUtils.isEmpty(label) && !TextUtils.isEmpty(unit)) {
                _columnToUnit.put(label, unit);
            }
        }

        onPostExecute(this);
    }

    public Map<String, String> getColumnUnits() {
        return _columnToUnit;
    }

    public Set<String> getColumnsToSkip() {
        return _shouldSkip;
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
