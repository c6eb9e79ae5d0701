/*
 * Fetches the notifications for one user and keeps them as LabMinderNotificationMessage objects.
 * The URL is the server base plus the method name as a path, with the username as the user query
 * parameter; no body or form data is sent. parseDocument rebuilds the list from the Notification
 * elements and then notifies the listener, which reads the list through getNotifications.
 */
package com.talrorix.labcentral.labapp.webservice;

import com.talrorix.labcentral.labapp.labminder.notifications.LabMinderNotificationMessage;
import com.squareup.okhttp.RequestBody;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.w3c.dom.Document;
import org.w3c.dom.Node;

import timber.log.Timber;

/**
 * Show user notifications.
 */

public class GetUserNotifications extends LabEndpoint {

    private final static String METHOD_NAME = "GetUserNotifications";
    private static final String QUERY_PARAMETER_USER = "user";
    private static final String TAG_MESSAGE = "Message";
    private static final String TAG_TYPE = "Type";
    private static final String TAG_NOTIFICATIONS = "Notification";
    private static final String TAG_SUBJECT = "Subject";
    private static final String TAG_DATE = "DateTime";
    private static final String TAG_ID = "Id";
    private static final String TAG_STATUS = "Status";
    /**
     * Becomes the value of the user query parameter; Uri.Builder encodes it when
     * LabEndpoint.getUrl appends it.
     */
    private String _username;

    /**
     * Cleared and refilled by each parseDocument call; getNotifications returns this same
     * instance.
     */
    private final List<LabMinderNotificationMessage> _notifications = new ArrayList<>();

    public GetUserNotifications(LabEndpointResultListener<GetUserNotifications> callback, String username) {
        super(callback);
        this._username = username;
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
    public RequestBody getFormData() {
        return null;
    }

    @Override
    public Map<String, String> getQueryParameters() {
        // Builds a fresh single-entry map on each call, which getUrl turns into user=<username>.
        Map<String, String> parameters = new HashMap<>(1);
        parameters.put(QUERY_PARAMETER_USER, _username);
        return parameters;
    }

    @Override
    public void parseDocument(Document doc) {
        // Clearing first makes a repeated parse replace the previous list rather than extend it.
        _notifications.clear();
        // Walks from the first Notification through all its siblings. Every sibling element adds
        // one entry; text between them, such as indentation, is skipped. Fields whose tag is
        // absent stay as the message was constructed.
        Node notifications = doc.getElementsByTagName(TAG_NOTIFICATIONS).item(0);
        for (; notifications != null; notifications = notifications.getNextSibling()) {
            if (Node.ELEMENT_NODE != notifications.getNodeType()) {
                continue;
            }
            // One new message per element. A tag repeated inside a notification overwrites the
            // earlier value through its setter.
            LabMinderNotificationMessage notification = new LabMinderNotificationMessage();
            Node child = notifications.getFirstChild();
            for (; child != null; child = child.getNextSibling()) {
                if (Node.ELEMENT_NODE == child.getNodeType()) {
                    switch (child.getNodeName()) {
                        case TAG_ID:
                            notification.set_id(child.getTextContent());
                            break;
                        case TAG_TYPE:
                            notification.set_type(child.getTextContent());
                            break;
                        case TAG_DATE:
                            notification.set_date(child.getTextContent());
                            break;
                        case TAG_SUBJECT:
                            notification.set_subject(child.getTextContent());
                            break;
                        case TAG_MESSAGE:
                            notification.set_messageContents(child.getTextContent());
                            break;
                        case TAG_STATUS:
                            notification.set_status(child.getTextContent());
                            break;
                    }
                }
            }
            Timber.i("new message: %s", notification);
            _notifications.add(notification);
        }
        // Runs only after the whole list is built, so the listener's onPostExecute sees every
        // notification from this response.
        onPostExecute(GetUserNotifications.this);
    }

    /**
     * Returns the live list, not a copy, so its contents change on the next parse.
     */
    public List<LabMinderNotificationMessage> getNotifications() {
        return _notifications;
    }
}
