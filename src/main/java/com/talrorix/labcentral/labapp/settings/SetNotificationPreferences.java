/*
 * Sends a user's chosen notification option to the lab web service and keeps the reply. It names
 * the method SetUserNotificationPreference and passes the user and option as query parameters,
 * with no body. parseDocument takes the text of the first DESCRIPTION element as the response and
 * then hands this object to onPostExecute.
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

public class SetNotificationPreferences extends LabEndpoint {

	private static final String METHOD_SET = "SetUserNotificationPreference";
	private static final String QUERY_PARAMETER_USER = "user";
	private static final String QUERY_PARAMETER_OPTION = "option";
	private static final String TAG_PARAMETER_DESCRIPTION = "DESCRIPTION";

	private final String _userName;
	private final String _option;
	/**
	 * Holds at most one entry, whose raw text is the DESCRIPTION reply; it is empty if the reply
	 * had none.
	 */
	private final List<NotificationDataModel> _response;

	/**
	 * Protected, so instances can be created only within this package or by subclasses.
	 */
	protected SetNotificationPreferences(String username, String option, LabEndpointResultListener screen) {
		super(screen);
		_response = new ArrayList<>();
		_userName = username;
		_option = option;

	}

	@Override
	public String getPostData() {
		return null;
	}

	@Override
	public void parseDocument(Document dom) {
		NodeList nl;
		String option;

		nl = dom.getElementsByTagName(TAG_PARAMETER_DESCRIPTION);
		// Only the first DESCRIPTION element is read; later ones are ignored. No such element, or
		// an empty one, gives no response.
		option = nl.getLength() == 0 || nl.item(0).getFirstChild() == null ? null : nl.item(0).getFirstChild().getTextContent();

		if (option != null) {
			NotificationDataModel set = new NotificationDataModel(option);
			_response.add(set);
		}
		// Runs even when nothing was parsed, so getResponses may return an empty list.
		onPostExecute(this);

	}

	@Override
	public RequestBody getFormData() {
		return null;
	}

	public List<NotificationDataModel> getResponses() {
		return _response;
	}

	@Override
	protected Map<String, String> getQueryParameters() {
		// Both values are sent as given, sized for exactly these two entries.
		Map<String, String> queryParameters = new HashMap<>(2);
		queryParameters.put(QUERY_PARAMETER_USER, _userName);
		queryParameters.put(QUERY_PARAMETER_OPTION, _option);
		return queryParameters;
	}

	@Override
	protected String getMethodName() {
		return METHOD_SET;
	}
}
