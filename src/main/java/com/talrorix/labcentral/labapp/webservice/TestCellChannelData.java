package com.talrorix.labcentral.labapp.webservice;

import com.talrorix.labcentral.labapp.plot.DataChannel;
import com.squareup.okhttp.RequestBody;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.w3c.dom.DOMException;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * This class queries the server for the most recent data readings on the channels of a test cell.
 * New timestamps are appended to the shared time list, which is kept no larger than the MaxSamples
 * value reported by the server, and the matching values are added to the known data channels.
 */
public class TestCellChannelData extends LabEndpoint {
    private static final String TAG_MAX_SAMPLES = "MaxSamples";
    private static final String TAG_TEST_CELL = "TC";
    private static final String TAG_CHANNEL = "CH";
    private static final String TAG_TIMES = "TS";
    private static final String TAG_NAME = "Name";
    private static final String TAG_LABEL = "T";
    private static final String TAG_VALUE = "V";
    private static final String QUERY_VALUE_NUM_SAMPLES = "5";
    private static final String QUERY_PARAMETER_NUM_SAMPLES = "numsamples";
    private static final String QUERY_PARAMETER_DASHBOARD = "Dashboard";
    private static final String QUERY_PARAMETER_TEST_CELL = "testcell";
    private static final int MAX_FAILURES = 5; //report a null result after this many consecutive failures
    /**
     * Static, so every instance shares one count. It is reset only after the named test cell is
     * found and parsed; a response without that test cell neither resets nor increments it.
     */
    private static int _failures = 0; //count failures
    private static final String METHOD_NAME = "ViewDashValues";

    public List<DataChannel> _dataChannels = new ArrayList<>();
    public Map<String, DataChannel> _dataChannelMap = new HashMap<>();

    private final String _dashboard;
    private final String _testCell;
    public List<Long> _times = new ArrayList<>();

    public TestCellChannelData(String dashboard, String testCell, LabEndpointResultListener<TestCellChannelData> listener) {
        super(listener);
        _dashboard = dashboard;
        _testCell = testCell;
    }

    @Override
    public void parseDocument(Document xml) {
        try {
            // Stays 0 when MaxSamples is missing or not an integer. The trimming below then
            // removes every time, which leaves _times empty.
            int maxSamples = 0;
            NodeList maxSamplesNodes = xml.getDocumentElement().getElementsByTagName(TAG_MAX_SAMPLES);
            if (maxSamplesNodes != null && maxSamplesNodes.getLength() > 0) {
                try {
                    maxSamples = Integer.parseInt(maxSamplesNodes.item(0).getTextContent());
                } catch (NumberFormatException e) {
                    maxSamples = 0;
                }
            }
            Element testCellElement = getTestCellElement(xml);
            if (testCellElement != null) {
                NodeList timestampElements = testCellElement.getElementsByTagName(TAG_TIMES);

                // Timestamps arrive newest first, so every index at or below the first new index
                // is new. Example: with five TS entries and TS[2] equal to the last stored time,
                // newTimesIndex becomes 1, so entries 1 and 0 are new.
                int newTimesIndex = -1; //invalid index. Index of first new sample
                //loop backwards to get timestamps from oldest to newest
                for (int t = timestampElements.getLength() - 1; t >= 0; t--) {
                    // A non-numeric timestamp aborts the whole parse and counts as a failure.
                    long uts = Long.parseLong(timestampElements.item(t).getTextContent());
                    // This is 0 when nothing is stored yet, so any positive timestamp is accepted.
                    // A timestamp not later than the last stored one is skipped, so times already
                    // held are not added again.
                    long lastKnownTS = 0L;
                    if (!_times.isEmpty()) {
                        lastKnownTS = _times.get(_times.size() - 1);
                    }
                    if (uts > lastKnownTS) { //comparing timestamps
                        _times.add(uts);
                        if (_times.size() > maxSamples) //drop the oldest time if the size is bigger than maxSamples
                        {
                            _times.remove(0);
                        }
                        //remember the index of the first new sample, used to select the new channel values
                        if (newTimesIndex == -1) //do it only once
                            newTimesIndex = t;
                    }
                    // This also runs when nothing new was added, so a MaxSamples smaller than
                    // before shrinks the list.
                    while (_times.size() > maxSamples) //make sure the size is not bigger than maxSamples
                        _times.remove(0);
                }

                NodeList channelElements = testCellElement.getElementsByTagName(TAG_CHANNEL);
                for (int c = 0; c < channelElements.getLength(); ++c) {
                    NodeList values = channelElements.item(c).getChildNodes();
                    // Needs the label plus at least one value. The label must be the very first
                    // child node; getChildNodes also returns text nodes, so whitespace before the
                    // label makes the check fail.
                    if (values != null && values.getLength() > 1) {
                        Node label = values.item(0);
                        if (label.getNodeName().equalsIgnoreCase(TAG_LABEL)) {
                            // Only channels already registered in _dataChannelMap under their
                            // label receive values; all others are ignored.
                            DataChannel dataChannel = _dataChannelMap.get(label.getTextContent());
                            if (dataChannel != null) {
                                List<String> items = new ArrayList<>();
                                for (int i = 1; i < values.getLength(); ++i) { //collect the values following the label
                                    Node node = values.item(i);
                                    if (node.getNodeName().equalsIgnoreCase(TAG_VALUE)) {
                                        items.add(node.getTextContent());
                                    }
                                }
                                // only values at or before the first new sample index are added
                                for (int i = items.size() - 1; i >= 0; --i) {//adds values from last to first
                                    String s = items.get(i);
                                    // When no new timestamp was found, newTimesIndex is -1 and
                                    // nothing is added. Values are indexed like the timestamps, so
                                    // walking down from newTimesIndex adds the new values oldest
                                    // to newest.
                                    if (i > newTimesIndex) //newTimesIndex is the captured t value of the first new sample
                                        continue;
                                    dataChannel.add(s);
                                    // A channel that is not numeric takes only one value, the
                                    // oldest new one.
                                    if (!dataChannel.isNumeric())
                                        break;
                                }
                            }
                        }
                    }
                }
                _failures = 0;
            }
        } catch (DOMException | NumberFormatException e) {
            _failures++;
        }
        // Below the limit, a failed parse still reports this, with its data unchanged or partly
        // updated. With MAX_FAILURES at 5, only the fifth consecutive failure reports null.
        if (_failures >= MAX_FAILURES)
            onPostExecute(null);
        else
            onPostExecute(this);
    }

    /**
     * Returns the first TC whose single Name descendant matches _testCell, ignoring case, or null.
     * A TC with zero Name elements, or with several, never matches.
     */
    private Element getTestCellElement(Document xml) {
        Element result = null;
        NodeList testCellNodes = xml.getDocumentElement().getElementsByTagName(TAG_TEST_CELL);
        for (int i = 0; i < testCellNodes.getLength(); ++i) {
            Element element = (Element) testCellNodes.item(i);
            NodeList name = element.getElementsByTagName(TAG_NAME);
            if (name.getLength() == 1 && name.item(0).getTextContent().equalsIgnoreCase(_testCell)) {
                result = element;
                break;
            }
        }
        return result;
    }

    @Override
    public Map<String, String> getQueryParameters() {
        Map<String, String> result = new HashMap<>(3);
        result.put(QUERY_PARAMETER_DASHBOARD, _dashboard);
        result.put(QUERY_PARAMETER_TEST_CELL, _testCell);
        // The first request is made before any time is stored and omits numsamples; later polls
        // ask for 5.
        if (!_times.isEmpty())
            result.put(QUERY_PARAMETER_NUM_SAMPLES, QUERY_VALUE_NUM_SAMPLES);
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
