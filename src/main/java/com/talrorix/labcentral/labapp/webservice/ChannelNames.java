/*
 * Requests one sample of a dashboard's details and extracts the channel labels of a single test
 * cell. getQueryParameters sends the dashboard, the test cell and numsamples=1. parseDocument
 * locates the matching TC element, collects the label of each of its CH elements in document
 * order, and passes itself to onPostExecute. getChannels returns null only before parsing.
 */
package com.talrorix.labcentral.labapp.webservice;

import android.text.TextUtils;

import com.squareup.okhttp.RequestBody;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Get the list of channels for a given Dashboard/Test Cell combination.
 */
public class ChannelNames extends LabEndpoint {
    private static final String METHOD_NAME = "ViewDashDetails";
    private static final String QUERY_PARAMETER_NUM_SAMPLES = "numsamples";
    private static final String QUERY_PARAMETER_DASHBOARD = "Dashboard";
    private static final String QUERY_PARAMETER_TEST_CELL = "testcell";
    private static final String QUERY_VALUE_NUM_SAMPLES = "1";
    private static final String TAG_CHANNEL = "CH";
    private static final String TAG_LABEL = "T";
    private static final String TAG_NAME = "Name";
    private static final String TAG_TEST_CELL = "TC";
    private List<String> _channels;
    private final String _dashboard;
    private final String _testCell;

    public ChannelNames(final String dashboard, final String testCell, LabEndpointResultListener<ChannelNames> listener) {
        super(listener);

        _dashboard = dashboard;
        _testCell = testCell;

    }

    @Override
    public void parseDocument(Document document) {
        // If the test cell is not found, the listener gets an empty channel list.
        final Element testCell = getTestCellElement(document, _testCell);
        if (testCell == null) {
            _channels = new ArrayList<>(0);
            onPostExecute(this);
            return;
        }
        //Parse all channel names
        final NodeList cells = testCell.getElementsByTagName(TAG_CHANNEL);
        // CH elements are gathered from any depth inside the matched test cell.
        _channels = new ArrayList<>(cells.getLength());

        for (int i = 0; i < cells.getLength(); ++i) {
            final NodeList parts = cells.item(i).getChildNodes();
            // Only the first direct T child of each channel is taken. A channel without one adds
            // nothing, so the list may have fewer entries than there are CH elements.
            for (int j = 0; j < parts.getLength(); ++j) {
                final Node part = parts.item(j);
                if (TextUtils.equals(TAG_LABEL, part.getNodeName())) {
                    _channels.add(part.getTextContent());
                    break;
                }
            }
        }

        onPostExecute(this);
    }

    /**
     * A TC element matches only when it has exactly one Name descendant whose text equals
     * testCellName, ignoring case; for example, "cell 3" matches a Name of "Cell 3". A TC with
     * zero or several Name descendants is never chosen, and the first match in document order
     * wins.
     */
    private static Element getTestCellElement(final Document document, final String testCellName) {
        final NodeList cells = document.getDocumentElement().getElementsByTagName(TAG_TEST_CELL);
        for (int i = 0; i < cells.getLength(); ++i) {
            final Element cell = (Element) cells.item(i);
            final NodeList title = cell.getElementsByTagName(TAG_NAME);
            if (title.getLength() == 1 && title.item(0).getTextContent().equalsIgnoreCase(testCellName)) {
                return cell;
            }
        }
        return null;
    }

    public List<String> getChannels() {
        return _channels;
    }

    @Override
    public Map<String, String> getQueryParameters() {
        final Map<String, String> queryParameters = new HashMap<>(3);
        // Dashboard and testcell are sent exactly as given, and numsamples is always 1.
        queryParameters.put(QUERY_PARAMETER_DASHBOARD, _dashboard);
        queryParameters.put(QUERY_PARAMETER_TEST_CELL, _testCell);
        queryParameters.put(QUERY_PARAMETER_NUM_SAMPLES, QUERY_VALUE_NUM_SAMPLES);
        return queryParameters;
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
