package com.talrorix.labcentral.labapp.webservice;

import com.squareup.okhttp.RequestBody;

import java.util.Map;

import org.w3c.dom.Document;
import org.w3c.dom.NodeList;

/**
 * A {@link LabEndpoint} request to send a command via the webservice.
 */

public class SendCommand extends LabEndpoint {

    private static final String
            METHOD_NAME = "QUERY_DAC_SEND_COMMAND",
            DESTINATION_DATA_ENGINE = "Data_Engine",
            TAG_ERROR = "ERROR",
            FORMAT_POST_DATA = "txtTestSystem=%s&txtDestination=%s&txtMessage=%s";

    private final String _postData;
    private String _error;

    /**
     * Constructor.
     * @param testSystem - the test system where we are sending the command.
     * @param destination - destination of command.
     * @param message - the text of the command.
     * @param resultListener - listens for the results of the request.
     */
    public SendCommand(String testSystem, String destination, String message,
                       LabEndpointResultListener<SendCommand> resultListener) {
        super(resultListener);
        if (destination == null) {
            destination = DESTINATION_DATA_ENGINE;
        }
        _postData = String.format(FORMAT_POST_DATA, testSystem, destination, message);
    }

    @Override
    public String getMethodName() {
        return METHOD_NAME;
    }

    @Override
    public Map<String, String> getQueryParameters() {
        return null;
    }

    @Override
    public void parseDocument(final Document doc) {
        final NodeList errorList = doc.getElementsByTagName(TAG_ERROR);
        if (errorList.getLength() > 0) {
            _error = errorList.item(0).getTextContent();
        }
        onPostExecute(this);
    }

    @Override
    public String getPostData() {
        return _postData;
    }

    @Override
    public RequestBody getFormData() {
        return null;
    }

    public String getError() {
        return _error;
    }
}
