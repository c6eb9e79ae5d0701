/*
 * Requests the dashboard details for one test cell and turns each CH element of the matching TC
 * element into a DataChannel. parseDocument finds the TC, reads both permission flags once, then
 * reads each channel's child elements and resolves its control type. A channel is kept only if it
 * has a label, is not a link, and is not a control button without execute permission. Kept
 * channels are stored in _dataChannels in document order and in _dataChannelMap by label, and the
 * result is posted with onPostExecute.
 */
package com.talrorix.labcentral.labapp.webservice;

import android.text.TextUtils;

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

/**
 * This class queries the server to get the channel specifications for a test cell. Channels
 * that are not permitted, and link channels, are omitted.
 */
public class TestCellChannels extends LabEndpoint {
    /**
     * Element names in the server's XML reply; the switch below compares them exactly, while test
     * cell names and control types are compared ignoring case.
     */
    private static final String TAG_TEST_CELL = "TC";
    private static final String TAG_CHANNEL = "CH";
    private static final String TAG_NAME = "Name";
    private static final String TAG_CHANNEL_NAME = "N";
    private static final String TAG_URL = "URL";
    private static final String TAG_UNIT = "U";
    private static final String TAG_LABEL = "T";
    private static final String TAG_LOW_EU = "LE";
    private static final String TAG_HIGH_EU = "HE";
    private static final String TAG_LOW_LIMIT = "LL";
    private static final String TAG_HIGH_LIMIT = "HL";
    private static final String TAG_VALUE = "V";
    /**
     * Only a text of true, in any letter case, grants a permission; a missing element means not
     * permitted.
     */
    private static final String TAG_PERMISSION_EXECUTE_PROCEDURES = "ExecuteProceduresPermission";
    private static final String TAG_PERMISSION_WRITE_VALUES = "WriteValuesPermission";
    private static final String TAG_VALUE_TRUE = "true";
    private static final String TAG_EXTRA_PROPERTY = "ExtProp";
    private static final String TAG_PROPERTY_DESTINATION = "BtnMailslotDest";
    private static final String TAG_PROPERTY_MESSAGE = "BtnMailslotMsg";
    private static final String TAG_PROPERTY_TYPE = "Type";
    /**
     * Link and CtrlButton decide whether a channel is kept, SetValue Button falls back to Digital
     * without write permission, and Digital is the default type.
     */
    private static final String CONTROL_TYPE_LINK = "Link";
    private static final String CONTROL_TYPE_CONTROL = "CtrlButton";
    private static final String CONTROL_TYPE_DIGITAL = "Digital";
    private static final String CONTROL_TYPE_SET_VALUE = "SetValue Button";
    private static final String QUERY_PARAMETER_NUM_SAMPLES = "numsamples";
    private static final String QUERY_PARAMETER_DASHBOARD = "Dashboard";
    private static final String QUERY_PARAMETER_TEST_CELL = "testcell";
    private static final String QUERY_VALUE_NUM_SAMPLES = "1";
    private static final String METHOD_NAME = "ViewDashDetails";
    /**
     * Filled by parseDocument; because the map is keyed by label, a later channel with the same
     * label replaces the earlier one in the map while both stay in the list.
     */
    public List<DataChannel> _dataChannels = new ArrayList<>();
    public Map<String, DataChannel> _dataChannelMap = new HashMap<>();

    private final String _dashboard;
    private final String _testCell;
    /**
     * Every DataChannel created here is handed this same list reference; this class never adds to
     * it itself.
     */
    public List<Long> _times = new ArrayList<>();

    public TestCellChannels(String dashboard, String testCell, LabEndpointResultListener<TestCellChannels> listener) {
        super(listener);
        _dashboard = dashboard;
        _testCell = testCell;
    }

    @Override
    public void parseDocument(Document xml) {
        // Without a matching test cell nothing is parsed and no result is posted to the listener.
        Element testCellElement = getTestCellElement(xml, _testCell);
        if (testCellElement == null)
            return;
        boolean isExecutePermitted = checkPermission(testCellElement, TAG_PERMISSION_EXECUTE_PROCEDURES);
        boolean isWritePermitted = checkPermission(testCellElement, TAG_PERMISSION_WRITE_VALUES);
        NodeList channelElements = testCellElement.getElementsByTagName(TAG_CHANNEL);
        for (int c = 0; c < channelElements.getLength(); ++c) {
            Node channel = channelElements.item(c);
            NodeList children = channel.getChildNodes();
            String channelName = null;
            String unit = null;
            String label = null;
            // Numeric fields stay 0 when their element is absent; a non-numeric value makes
            // Float.parseFloat throw NumberFormatException out of parseDocument, leaving earlier
            // channels added and posting no result.
            float lowEu = 0.0f;
            float highEu = 0.0f;
            float lowLimit = 0.0f;
            float highLimit = 0.0f;
            String value = null;

            String url = null;
            String controlType = null;
            String destination = null;
            String message = null;
            // Unknown node names, including whitespace text nodes, fall through the switch; if a
            // tag repeats, its last occurrence wins.
            for (int n = 0; n < children.getLength(); ++n) {
                Node child = children.item(n);
                switch (child.getNodeName()) {
                    case TAG_CHANNEL_NAME:
                        channelName = child.getTextContent();
                        break;
                    case TAG_URL:
                        url = child.getTextContent();
                        break;
                    case TAG_UNIT:
                        unit = child.getTextContent();
                        break;
                    case TAG_LABEL:
                        label = child.getTextContent();
                        break;
                    case TAG_LOW_EU:
                        lowEu = Float.parseFloat(child.getTextContent());
                        break;
                    case TAG_HIGH_EU:
                        highEu = Float.parseFloat(child.getTextContent());
                        break;
                    case TAG_LOW_LIMIT:
                        lowLimit = Float.parseFloat(child.getTextContent());
                        break;
                    case TAG_HIGH_LIMIT:
                        highLimit = Float.parseFloat(child.getTextContent());
                        break;
                    case TAG_VALUE:
                        value = child.getTextContent();
                        break;
                    // Only Type, BtnMailslotDest and BtnMailslotMsg are read from the nested
                    // properties.
                    case TAG_EXTRA_PROPERTY:
                        NodeList extraProperties = child.getChildNodes();
                        for (int p = 0; p < extraProperties.getLength(); ++p) {
                            Node property = extraProperties.item(p);
                            switch(property.getNodeName()) {
                                case TAG_PROPERTY_TYPE:
                                    controlType = property.getTextContent();
                                    break;
                                case TAG_PROPERTY_DESTINATION:
                                    destination = property.getTextContent();
                                    break;
                                case TAG_PROPERTY_MESSAGE:
                                    message = property.getTextContent();
                                    break;
                            }
                        }
                        break;
                }
            }

            // A non-empty URL forces Link over any Type property; otherwise a missing Type becomes
            // Digital, so controlType is never null below.
            if (TextUtils.isEmpty(url)) {
                if (controlType == null) {
                    controlType = CONTROL_TYPE_DIGITAL;
                }
            } else {
                controlType = CONTROL_TYPE_LINK;
            }
            // Example: Type SetValue Button with WriteValuesPermission false becomes Digital, and
            // the channel is still kept.
            if (controlType.equalsIgnoreCase(CONTROL_TYPE_SET_VALUE) && !isWritePermitted) {
                controlType = CONTROL_TYPE_DIGITAL;
            }
            // Example: a labelled CtrlButton channel is dropped unless ExecuteProceduresPermission
            // is true; a channel without a T element is always dropped.
            boolean addChannel = (label != null)
                    && !controlType.equalsIgnoreCase(CONTROL_TYPE_LINK)
                    && !(controlType.equalsIgnoreCase(CONTROL_TYPE_CONTROL) && !isExecutePermitted);
            if (addChannel) {
                DataChannel dataChannel = new DataChannel(label, value, channelName, unit, lowEu, highEu, lowLimit, highLimit, controlType, destination, message, _times);
                _dataChannels.add(dataChannel);
                _dataChannelMap.put(label, dataChannel);
            }
        }
        onPostExecute(this);
    }

    /**
     * Returns the first TC element with exactly one Name descendant matching testCell ignoring
     * case, or null; a TC with zero or several Name elements is skipped.
     */
    private static Element getTestCellElement(Document xml, String testCell) {
        Element result = null;
        NodeList testCellNodes = xml.getDocumentElement().getElementsByTagName(TAG_TEST_CELL);
        for (int i = 0; i < testCellNodes.getLength(); ++i) {
            Element element = (Element) testCellNodes.item(i);
            NodeList name = element.getElementsByTagName(TAG_NAME);
            if (name.getLength() == 1 && name.item(0).getTextContent().equalsIgnoreCase(testCell)) {
                result = element;
                break;
            }
        }
        return result;
    }

    /**
     * Only the first matching descendant in document order is checked.
     */
    private static boolean checkPermission(Element xml, String tag) {
        NodeList permissions = xml.getElementsByTagName(tag);

        return permissions.getLength() > 0
                && permissions.item(0) != null
                && permissions.item(0).getTextContent() != null
                && permissions.item(0).getTextContent().equalsIgnoreCase(TAG_VALUE_TRUE);
    }

    @Override
    public Map<String, String> getQueryParameters() {
        Map<String, String> result = new HashMap<>(3);
        result.put(QUERY_PARAMETER_DASHBOARD, _dashboard);
        result.put(QUERY_PARAMETER_TEST_CELL, _testCell);
        // numsamples is always sent and fixed at 1.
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
