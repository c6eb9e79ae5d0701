/*
 * Base for each web-service call. It builds the request URL from the shared server base, a
 * per-endpoint method name and query parameters, and forwards lifecycle events to an optional
 * listener. Subclasses supply the name, parameters and body data, and parse the response document;
 * the subclasses here call onPostExecute at the end of parseDocument.
 */
package com.talrorix.labcentral.labapp.webservice;

import android.net.Uri;

import com.squareup.okhttp.RequestBody;

import java.util.Map;

import org.w3c.dom.Document;

/**
 * Represents a single endpoint from the SOAP service.
 * Inheriting classes implement the query and post data
 * plus parse the result.
 */

public abstract class LabEndpoint {
    /**
     * May be null; every forwarding method below checks it, so an endpoint without a listener runs
     * silently.
     */
    private final LabEndpointResultListener _listener;

    protected LabEndpoint(LabEndpointResultListener callback) {
        this._listener = callback;
    }

    public String getUrl() {
        Uri uri = Uri.parse(LabWebservice.getServerBaseUrl());
        Uri.Builder builder = uri.buildUpon();
        // appendEncodedPath adds the method name as it is, so it must already be URL-safe, while
        // query values are encoded by appendQueryParameter. With several parameters, the map's
        // iteration order sets their order.
        builder.appendEncodedPath(getMethodName());
        Map<String, String> parameters = getQueryParameters();
        if (parameters != null) {
            for (Map.Entry<String, String> param : parameters.entrySet())
                builder.appendQueryParameter(param.getKey(), param.getValue());
        }
        return builder.build().toString();
    }

    protected void onPreExecute() {
        if (_listener != null)
            _listener.onPreExecute();
    }

    protected void onPostExecute(LabEndpoint endpoint) {
        if (_listener != null)
            _listener.postExecute(endpoint);
    }

    void promptForCredentials() {
        if (_listener != null)
            _listener.promptForCredentials();
    }

    void onError(String message) {
        if (_listener != null)
            _listener.onError(message);
    }

    protected abstract String getMethodName();

    public abstract String getPostData();

    public abstract void parseDocument(Document result);

    protected abstract Map<String, String> getQueryParameters();

    public abstract RequestBody getFormData();
}
