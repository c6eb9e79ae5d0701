/*
 * Asks the lab web service for a user's notification preference and keeps the reply. As a
 * LabEndpoint, it names the method GetUserNotificationPreference and sends only a user query
 * parameter, with no post or form body. parseDocument reads the reply and then passes this object
 * to onPostExecute, so the listener can read get_notificationSets.
 */
package com.talrorix.labcentral.labapp.settings;

import com.talrorix.labcentral.labapp.webservice.LabEndpoint;
import com.talrorix.labcentral.labapp.webservice.LabEndpointResultListener;
import com.squareup.okhttp.RequestBody;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.w3c.dom.Document;
import org.w3c.dom.NodeList;

public class GetNotificationPreferences extends LabEndpoint {

	private static final String METHOD_GET = "GetUserNotificationPreference";
	private static final String QUERY_PARAMETER_USER = "user";
	private static final String TAG_UNP = "UserNotificationPreference";
	private static final String TAG_CURRENT = "Current";

	/**
	 * Holds at most one entry, added by parseDocument; it stays empty when the reply carries no
	 * preference.
	 */
	private final List<NotificationDataModel> _notificationSets;
	private final String _userName;

	protected GetNotificationPreferences(String username, LabEndpointResultListener screen) {
		super(screen);
		_notificationSets = new ArrayList<>();
		_userName = username;

	}

	@Override
	public String getPostData() {
		return null;
	}

	@Override
	public void parseDocument(Document dom) {
		NodeList nl;
		String option;

		nl = dom.getElementsByTagName(TAG_UNP);
		// Only the first matching element's first child is read; any further matches are ignored.
		// No such element, or one with no content, gives no option.
		option = nl.getLength() == 0 || nl.item(0).getFirstChild() == null ? null : nl.item(0).getFirstChild().getTextContent();

		if (option != null) {
			// Only the raw text is stored; the email, push and SMS fields stay null.
			NotificationDataModel set = new NotificationDataModel(option);
			_notificationSets.add(set);
		}
		// Called whether or not a preference was found, so callers must allow for an empty list.
		onPostExecute(this);
	}

	@Override
	public RequestBody getFormData() {
		return null;
	}

	public List<NotificationDataModel> get_notificationSets() {
		return _notificationSets;
	}

	@Override
	protected Map<String, String> getQueryParameters() {
		Map<String, String> queryParameters = new HashMap<>(1);
		queryParameters.put(QUERY_PARAMETER_USER, _userName);
		return queryParameters;
	}

	@Override
	protected String getMethodName() {
		return METHOD_GET;
	}
}
