/*
 * Fetches one sample per channel for a dashboard and writes each channel's newest value into the
 * caller's rows. The reply is walked one test cell at a time, and a cell is used only when its
 * Name matches a key of the supplied row map. Each channel of a matched cell writes a
 * label-to-value pair into that row. A static failure counter, shared by every instance, turns
 * five parse failures in a row into a null result for the listener.
 */
package com.talrorix.labcentral.labapp.webservice;

import com.talrorix.labcentral.labapp.table.DataRow;
import com.squareup.okhttp.RequestBody;

import java.util.HashMap;
import java.util.Map;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * A {@link LabEndpoint} request for data from the webservice.
 */

public class TableData extends LabEndpoint {

    private static final String
            METHOD_NAME = "ViewDashDetails",
            QUERY_PARAMETER_DASHBOARD = "Dashboard",
            QUERY_PARAMETER_NUM_SAMPLES = "numsamples",
            QUERY_VALUE_NUM_SAMPLES = "1",
            TAG_TEST_CELL = "TC",
            TAG_NAME = "Name",
            TAG_CHANNEL = "CH",
            TAG_LABEL = "T",
            TAG_VALUE = "V";

    private static final int MAX_FAILURES = 5;

    /**
     * Static, so failures in separate requests add up; any parse that finishes sets it back to
     * zero.
     */
    private static int _failures;
    private final String _dashboard;
    /**
     * Owned by the caller and changed in place: parseDocument calls setValue on the matched rows,
     * and cells with unknown names are ignored.
     */
    private final Map<String, DataRow> _dataRows;

    /**
     * Constructor.
     * @param dataRows - The {@link DataRow} for this table.
     * @param dashboard - The dashboard's name for the request.
     * @param resultListener - Listens for the results of the request.
     */
    public TableData(Map<String, DataRow> dataRows, String dashboard,
                     LabEndpointResultListener<TableData> resultListener) {
        super(resultListener);
        _dataRows = dataRows;
        _dashboard = dashboard;
    }

    @Override
    protected String getMethodName() {
        return METHOD_NAME;
    }

    @Override
    protected Map<String, String> getQueryParameters() {
        // Asks for the named dashboard with a single sample, i.e. Dashboard=<name> and
        // numsamples=1.
        final Map<String, String> parameters = new HashMap<>(2);
        parameters.put(QUERY_PARAMETER_DASHBOARD, _dashboard);
        parameters.put(QUERY_PARAMETER_NUM_SAMPLES, QUERY_VALUE_NUM_SAMPLES);
        return parameters;
    }

    @Override
    public void parseDocument(Document doc) {
        try {
            final NodeList testCells = doc.getElementsByTagName(TAG_TEST_CELL);

            for (int i = 0; i < testCells.getLength(); i++) {
                final Element testCell = (Element) testCells.item(i);
                DataRow dataRow = null;

                // Searches all descendants and takes the first Name element in document order.
                final NodeList nameList = testCell.getElementsByTagName(TAG_NAME);
                if (nameList != null && nameList.getLength() > 0) {
                    dataRow = _dataRows.get(nameList.item(0).getTextContent());
                }
                if (dataRow != null) {
                    final NodeList channels = testCell.getElementsByTagName(TAG_CHANNEL);
                    for (int j = 0; j < channels.getLength(); j++) {
                        final Node channel = channels.item(j);
                        final NodeList channelData = channel.getChildNodes();
                        // Only channels with at least two child nodes, whose very first child is a
                        // T element, count. A leading text node such as whitespace makes that
                        // channel be skipped.
                        if (channelData != null && channelData.getLength() > 1) {
                            final Node labelNode = channelData.item(0);
                            if (labelNode.getNodeName().equalsIgnoreCase(TAG_LABEL)) {
                                final String label = labelNode.getTextContent();
                                // Take the last V tag of the channel.
                                for (int k = channelData.getLength() - 1; k >= 0; k--) {
                                    final Node vNode = channelData.item(k);
                                    // Tag names are matched case-insensitively here, so lowercase
                                    // t and v are accepted too.
                                    if (vNode.getNodeName().equalsIgnoreCase(TAG_VALUE)) {
                                        final String value = vNode.getTextContent();
                                        dataRow.setValue(label, value);
                                        break; // No need to look through the rest, we want this one.
                                    }
                                }
                            }
                        }
                    }
                }
            }
            // Reached only when the whole walk finished without an exception.
            _failures = 0;
        } catch (Exception e) {
            _failures++;
            e.printStackTrace();
        }

        // With MAX_FAILURES at 5, four failed parses in a row still report this object and the
        // fifth reports null. Every further failure also reports null until a parse finishes and
        // resets the count.
        if (_failures >= MAX_FAILURES) {
            // Max failures reached, indicate that something went wrong.
            onPostExecute(null);
        } else {
            onPostExecute(this);
        }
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
