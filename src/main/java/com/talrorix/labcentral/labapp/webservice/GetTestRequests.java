/*
 * Requests a list of test requests and keeps them as TestRequest objects. The URL is the server
 * base plus the method name as a path, with no query, body or form data. parseDocument rebuilds
 * the list from the TestRequest elements, reading each known child tag into a field that otherwise
 * keeps a placeholder. It flattens the ActionInfo block into a comma-separated string, then
 * notifies the listener with this endpoint, whose list is read through getTestRequests.
 */
package com.talrorix.labcentral.labapp.webservice;

import com.talrorix.labcentral.labapp.labscheduler.TestRequest;
import com.squareup.okhttp.RequestBody;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.w3c.dom.Document;
import org.w3c.dom.Node;

import timber.log.Timber;

/**
 * Endpoint to get the test requests assigned to an engineer.
 */

public class GetTestRequests extends LabEndpoint {

    /**
     * Filled by parseDocument and returned as this same instance by getTestRequests, so a caller
     * holding it sees it cleared and refilled on the next parse.
     */
    private final List<TestRequest> _testRequests = new ArrayList<>();
    /**
     * LabEndpoint.getUrl appends this as an encoded path segment; since getQueryParameters returns
     * null, the URL has no query string.
     */
    private final static String METHOD_NAME = "LABSCHEDULER_REPORT_MY_TEST_REQUESTS";
    private final static String TAG_TEST_REQUEST = "TestRequest";
    private final static String TAG_ID = "id";
    private final static String TAG_DESCRIPTION = "descr";
    private final static String TAG_STATUS = "status";
    private final static String TAG_PERCENT = "pctcomplete";
    private final static String TAG_STATUS_TIME = "statuscalendartime";
    private final static String TAG_STATUS_DURATION = "statustime";
    private final static String TAG_COST = "totalcost";
    private final static String TAG_ENGINEER = "user";
    private final static String TAG_STATE = "state";
    private final static String TAG_ROLES = "roles";
    private final static String TAG_ACTION_INFO = "ActionInfo";
    private final static String TAG_ACTIONS = "actions";
    private final static String TAG_ACTION = "action";
    private final static String TAG_PROJECT_NAME = "projname";
    private final static String TAG_TESTCELL = "assignedto";
    private static final String QUERY_PARAMETER_STATE = "State";
    private String _state;


    public GetTestRequests(LabEndpointResultListener<GetTestRequests> callback, String state) {
        super(callback);
        _state = state;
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
        return null;
    }

    @Override
    public void parseDocument(Document doc) {
        // Clearing first makes each parse replace the earlier results instead of appending to
        // them.
        _testRequests.clear();
        // Walks from the first TestRequest through all its siblings. Text nodes between elements
        // have no children, so their id stays empty and they are logged and skipped below.
        Node testRequest = doc.getElementsByTagName(TAG_TEST_REQUEST).item(0);
        for (; testRequest != null; testRequest = testRequest.getNextSibling()) {
            // id starts empty so an element without an id tag is rejected. Every other field
            // starts as a placeholder that is kept when its tag is absent.
            String id = "";
            String description = "No Results";
            String status = "No Results";
            String percent = "No Results";
            String statusTime = "No Results";
            String duration = "No Results";
            String cost = "No Results";
            String roles = "No Results";
            String actionItems = "No Results";
            String engineer = "No Results";
            String state = "No results";
            String project = "No results";
            String testcell = "No results";

            Node child = testRequest.getFirstChild();
            for (; child != null; child = child.getNextSibling()) {
                if (Node.ELEMENT_NODE == child.getNodeType()) {
                    switch (child.getNodeName()) {
                        case TAG_ID:
                            id = child.getTextContent();
                            break;
                        case TAG_DESCRIPTION:
                            description = child.getTextContent();
                            break;
                        case TAG_STATUS:
                            status = child.getTextContent();
                            break;
                        case TAG_PERCENT:
                            percent = child.getTextContent();
                            break;
                        case TAG_STATUS_TIME:
                            statusTime = child.getTextContent();
                            break;
                        case TAG_STATUS_DURATION:
                            duration = child.getTextContent();
                            break;
                        case TAG_COST:
                            cost = child.getTextContent();
                            break;
                        case TAG_ROLES:
                            roles = child.getTextContent();
                            break;
                        // ActionInfo is not taken as plain text but reduced to a separated list by
                        // getActionItems.
                        case TAG_ACTION_INFO:
                            actionItems = getActionItems(child);
                            break;
                        case TAG_ENGINEER:
                            engineer = child.getTextContent();
                            break;
                        case TAG_STATE:
                            state = child.getTextContent();
                            break;
                        case TAG_PROJECT_NAME:
                            project = child.getTextContent();
                            break;
                        case TAG_TESTCELL:
                            testcell = child.getTextContent();
                            break;
                    }
                }
            }
            // An id tag that is present but empty also rejects the element. A roles tag that is
            // present but empty falls back to the placeholder, while the other fields keep an
            // empty string.
            if (!id.equals("")) {
                if (roles.equals("")) roles = "No Results";
                TestRequest tr = new TestRequest(id, project, description, status, percent,
                        statusTime, duration, cost, roles, actionItems, engineer, state, testcell);
                _testRequests.add(tr);
            } else
                Timber.i("id is empty, not adding test request.");
        }
        onPostExecute(GetTestRequests.this);
    }

    public List<TestRequest> getTestRequests() {
        return _testRequests;
    }

    /**
     * Takes the text of the last actions child of the given node and removes all whitespace. It
     * then turns each trAction marker into a comma separator and drops the leading one. Example:
     * text with a marker before A1 and before B2 becomes trActionA1trActionB2, then ", A1, B2",
     * then "A1, B2". Whitespace is removed before the replacement, so the inserted spaces survive.
     */
    private String getActionItems(Node parent) {
        Node child = parent.getFirstChild();
        String result = "No result yet.";
        for (; child != null; child = child.getNextSibling()) {
            if (child.getNodeName().equals(TAG_ACTIONS)) {
                result = child.getTextContent();
            }
        }
        result = result.replaceAll("\\s", "");
        if (result.contains("trAction")) {
            result = result.replace("trAction", ", ");
        }
        if (result.startsWith(", "))
            result = result.substring(2);
        return result;
    }

}
