/*
 * Asks the server to set the status of one notification message for a user, through LabEndpoint's
 * AckUserNotification method. The user, message id and status are sent as query parameters. No
 * request body is built, because both form data and post data are null. When a response arrives,
 * it is reported straight back to the listener without being read.
 */
package com.talrorix.labcentral.labapp.labminder.notifications;

import com.talrorix.labcentral.labapp.webservice.LabEndpoint;
import com.talrorix.labcentral.labapp.webservice.LabEndpointResultListener;
import com.squareup.okhttp.RequestBody;

import java.util.HashMap;
import java.util.Map;

import org.w3c.dom.Document;

public class SetLabMinderMessageStatus extends LabEndpoint{

    private final String _username;
    private final String _message_id;
    private final String _message_status;

    /**
     * Intended values for message_status; the constructor accepts any string without checking it.
     */
    public static final String STATUS_UNREAD = "unread";
    public static final String STATUS_READ = "read";
    public static final String STATUS_DELETE = "delete";

    private final String METHOD_SET = "AckUserNotification";
    private final String QUERY_PARAMETER_USER = "user";
    private final String QUERY_PARAMETER_ID = "id";
    private final String QUERY_PARAMETER_STATUS = "status";

    protected SetLabMinderMessageStatus(String username, String message_id, String message_status,
                                     LabEndpointResultListener listener){
        super(listener);
        this._username = username;
        this._message_id = message_id;
        this._message_status = message_status;
    }

    @Override
    public void parseDocument(Document doc) {
        // The returned document is never inspected, so any parsed response counts as completion.
        this.onPostExecute(this);
    }

    @Override
    protected Map<String, String> getQueryParameters() {
        // For example, ("ana", "42", STATUS_READ) gives user=ana, id=42 and status=read; a HashMap
        // gives no fixed key order.
        Map<String, String> query = new HashMap<>(3);
        query.put(QUERY_PARAMETER_USER, _username);
        query.put(QUERY_PARAMETER_ID, _message_id);
        query.put(QUERY_PARAMETER_STATUS, _message_status);
        return query;
    }

    @Override
    public RequestBody getFormData() {
        return null;
    }

    @Override
    protected String getMethodName() {
        return METHOD_SET;
    }

    @Override
    public String getPostData() {
        return null;
    }
}
