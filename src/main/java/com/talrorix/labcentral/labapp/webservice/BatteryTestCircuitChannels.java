/*
 * Fetches a dashboard's battery report and turns the channels of one named circuit into
 * DataChannel objects, each holding a single value. getMethodName appends the dashboard name to
 * the report method. parseDocument finds the circuit, builds one DataChannel per Channel element,
 * stores it in _dataChannels in document order and in _dataChannelMap keyed by title, and then
 * calls onPostExecute. Every DataChannel shares the same _times list.
 */
package com.talrorix.labcentral.labapp.webservice;

import com.talrorix.labcentral.labapp.plot.DataChannel;
import com.squareup.okhttp.RequestBody;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class BatteryTestCircuitChannels extends LabEndpoint {
    private final String _dashboard;
    private final String _testCircuit;
    private static final String METHOD_NAME = "RefreshDashReport BatteryInfo_";
    public static final String TAG_CIRCUIT = "Circuit";
    public static final String TAG_CIRCUIT_NAME = "Name";
    public static final String TAG_CHANNEL = "Channel";
    public static final String TAG_CHANNEL_NAME = "Name";
    public static final String TAG_CHANNEL_TITLE = "Title";
    public static final String TAG_CHANNEL_VALUE = "Value";
    public List<DataChannel> _dataChannels = new ArrayList<>();
    public Map<String, DataChannel> _dataChannelMap = new HashMap<>();
    /**
     * One 0L entry is appended for each parsed channel, and the same list object is handed to
     * every DataChannel, so after three channels each of them sees a times list of three zeros.
     */
    public List<Long> _times = new ArrayList<>();

    public BatteryTestCircuitChannels(final String dashboard, final String testCircuit, LabEndpointResultListener<BatteryTestCircuitChannels> labEndpointResultListener) {
        super(labEndpointResultListener);
        _dashboard = dashboard;
        _testCircuit = testCircuit;
    }

    @Override
    public void parseDocument(Document document) {
        // If no circuit matches, the listener gets an error instead of a result.
        final Element testCircuit = getTestCircuitElement(document, _testCircuit);
        if (testCircuit == null) {
            onError("Circuit " + _testCircuit + " not found");
            return;
        }
        //Parse all channels
        final NodeList channels = testCircuit.getElementsByTagName(TAG_CHANNEL);
        for (int channelI = 0; channelI < channels.getLength(); ++channelI) {
            final NodeList channelParts = channels.item(channelI).getChildNodes();
            String channelValue = null;
            String channelTitle = null;
            String channelUnits = null;
            // Title, Name and Value children are read by exact tag name. A missing one stays null
            // and a repeated one keeps its last text. The Name text is passed to DataChannel in
            // the units position.
            for (int channelPartI = 0; channelPartI < channelParts.getLength(); ++channelPartI) {
                final Node channelPart = channelParts.item(channelPartI);
                final String tag = channelPart.getNodeName();
                switch (tag) {
                    case TAG_CHANNEL_TITLE:
                        channelTitle = channelPart.getTextContent();
                        break;
                    case TAG_CHANNEL_NAME:
                        channelUnits = channelPart.getTextContent();
                        break;
                    case TAG_CHANNEL_VALUE:
                        channelValue = channelPart.getTextContent();
                        break;
                }
            }
            _times.add(0L);
            final DataChannel dataChannel = new DataChannel(channelTitle, channelValue, null, channelUnits, 0, 0, 0, 0, null, null, null, _times);
            dataChannel.add(channelValue);
            _dataChannels.add(dataChannel);
            // Channels with equal titles share one map key, so the later channel replaces the
            // earlier one in the map while both stay in the list.
            _dataChannelMap.put(channelTitle, dataChannel);
        }

        onPostExecute(this);
    }

    /**
     * Returns the first Circuit element whose first Name descendant matches circuitName, ignoring
     * case, or null if none does. The Name search covers all descendants, so the circuit's own
     * Name must come before its channels' Name elements in document order to be the one compared.
     */
    private static Element getTestCircuitElement(final Document document, final String circuitName) {
        final NodeList circuits = document.getDocumentElement().getElementsByTagName(TAG_CIRCUIT);
        for (int i = 0; i < circuits.getLength(); ++i) {
            final Element circuit = (Element) circuits.item(i);
            final NodeList title = circuit.getElementsByTagName(TAG_CIRCUIT_NAME);
            if (title.getLength() != 0 && title.item(0).getTextContent().equalsIgnoreCase(circuitName)) {
                return circuit;
            }
        }
        return null;
    }

    @Override
    public String getMethodName() {
        // Example: dashboard "Lab1" gives "RefreshDashReport BatteryInfo_Lab1".
        return METHOD_NAME.concat(_dashboard);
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
