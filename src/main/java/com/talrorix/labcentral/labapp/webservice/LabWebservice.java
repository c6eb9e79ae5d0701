/*
 * Runs one webservice request off the main thread and hands the parsed XML reply back to the
 * endpoint that described it. Each constructor call fills shared static settings (base URL,
 * credentials, device id and name) from the default preferences only while they are empty, and
 * builds the shared HTTP client once. The reset method clears most of them so the next task reads
 * them again. On the worker thread the endpoint's URL, post string or form body become a request
 * carrying device headers, and the response body is parsed into a DOM Document. Back on the main
 * thread the result goes to the endpoint's parseDocument, to onError, or to the credential prompt,
 * depending on what happened.
 */
package com.talrorix.labcentral.labapp.webservice;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Build;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import com.talrorix.labcentral.labapp.LabUtils;
import com.talrorix.labcentral.labapp.LoginDialog;
import com.squareup.okhttp.Authenticator;
import com.squareup.okhttp.Call;
import com.squareup.okhttp.Credentials;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.RequestBody;
import com.squareup.okhttp.Response;
import com.squareup.okhttp.logging.HttpLoggingInterceptor;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.Proxy;
import java.net.SocketTimeoutException;
import java.util.concurrent.TimeUnit;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.xml.sax.SAXException;

import timber.log.Timber;

/**
 * An {@link AsyncTask} that sends a {@link LabEndpoint} request to the webservice.
 */

public class LabWebservice extends AsyncTask<Void, Void, Document> {

    private static final String TAG = LabWebservice.class.getSimpleName();

    /**
     * Shared by every task. It is created by the first constructor call with its timeouts, logging
     * and socket factory, and is only rebuilt after reset nulls it.
     */
    private static OkHttpClient _client;
    private static String _serverBaseUrl;
    private static String _deviceId;
    /**
     * Read from preferences and sent as HTTP basic credentials when the server answers with an
     * auth challenge.
     */
    private static String _username, _password;
    private static String _deviceName;

    private final Context _context;
    private final LabEndpoint _endpoint;
    /**
     * Set on the worker thread by the authenticator and read in onPostExecute, which runs after
     * doInBackground has returned.
     */
    private boolean _shouldPromptForCredentials;
    /**
     * Holds the reason a request gave no document; if the failure has no message it stays empty,
     * and onPostExecute falls back to a generic text.
     */
    private String _error;

    private final Authenticator _authenticator = new Authenticator() {
        @Override public Request authenticateProxy(final Proxy proxy, final Response response) {
            return null; // Null indicates no attempt to authenticate.
        }

        // OkHttp calls this on an auth challenge; the first time, the request is retried with
        // basic credentials built from the static username and password.
        @Override public Request authenticate(final Proxy proxy, final Response response) {
            if (null != response.priorResponse()) {
                _shouldPromptForCredentials = true;
                // we authenticated already and are still getting prompted, that means
                // that our password is wrong. User should be prompted for new credentials.
                return null;
            }

            return response.request().newBuilder()
                    .header("Authorization", Credentials.basic(_username, _password))
                    .build();
        }
    };

    public LabWebservice(final Context context, final LabEndpoint endpoint) {
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);

        if (TextUtils.isEmpty(_serverBaseUrl)) {
            _serverBaseUrl = prefs.getBoolean("ssl", true) ? "https://" : "http://";
            _serverBaseUrl += prefs.getString("server_base_url", null);
        }

        if (TextUtils.isEmpty(_username)) {
            _username = prefs.getString("username", null);
        }

        if (TextUtils.isEmpty(_password)) {
            _password = prefs.getString("password", null);
        }

        if (TextUtils.isEmpty(_deviceId)) {
            _deviceId = LabUtils.getDeviceId(context);
        }

        if (TextUtils.isEmpty(_deviceName)) {
            // Without a stored name, the manufacturer and model joined by one space are used.
            _deviceName = prefs.getString("device_name", Build.MANUFACTURER + " " + Build.MODEL);
        }

        // The client's authenticator belongs to whichever task created it, which is why
        // doInBackground puts its own authenticator on a clone.
        if (_client == null) {
            _client = new OkHttpClient();
            _client.setConnectTimeout(10, TimeUnit.SECONDS);
            _client.setReadTimeout(10, TimeUnit.SECONDS);
            _client.setAuthenticator(_authenticator);
            _client.setSslSocketFactory(new LabSslSocketFactory());
            // Intercepts requests and responses and does logging
            final HttpLoggingInterceptor interceptor = new HttpLoggingInterceptor().setLevel(HttpLoggingInterceptor.Level.BASIC);
            _client.interceptors().add(interceptor);
        }

        _context = context;
        _endpoint = endpoint;
    }

    /**
     * Clears the cached client and settings so the next constructor reloads them from preferences;
     * the device name is not cleared.
     */
    public static void reset() {
        _client = null;
        _serverBaseUrl = null;
        _deviceId = null;
        _username = null;
        _password = null;
    }

    /**
     * Package-visible accessor for the scheme-plus-host string assembled in the constructor; null
     * before any task is constructed and after reset.
     */
    static String getServerBaseUrl() {
        return _serverBaseUrl;
    }

    @Override
    protected void onPreExecute() {
        _endpoint.onPreExecute();
    }

    @Override
    public Document doInBackground(Void... params) {
        // A task already cancelled returns null without making any network call.
        if (isCancelled()) {
            Timber.i("cancelled async task.");
            return null;
        } else {
            Timber.i("not cancelled.");

            InputStream stream = null;
            try {
                // The shared client is copied with this task's own authenticator, so a refused login
                // marks this task, not the one that made the client.
                final Call call = _client.clone().setAuthenticator(_authenticator).newCall(buildRequest(_endpoint));
                final Response response = call.execute();

                // Non-2xx replies are not parsed, and the code and message are joined without a
                // separator, e.g. "404Not Found". A 401 left after the authenticator gave up also
                // lands here, but the credential flag takes priority in onPostExecute.
                if (!response.isSuccessful()) {
                    _error = response.code() + response.message();
                    return null;
                }
                stream = response.body().byteStream();

                final DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
                final DocumentBuilder db = dbf.newDocumentBuilder();
                // The whole body is parsed into a DOM before returning, so the endpoint receives a
                // complete tree on the main thread.
                return db.parse(new BufferedInputStream(stream));
            } catch (final SocketTimeoutException e) {
                _error = e.getMessage();
            } catch (ParserConfigurationException | SAXException | IOException e) {
                e.printStackTrace();
                _error = e.getMessage();
            } catch (Exception e) {
                e.printStackTrace();
                _error = e.getMessage();
            } finally {
                // The body stream is closed on every exit path, including after a successful
                // parse.
                if (stream != null) {
                    try {
                        stream.close();
                    } catch (IOException e) {
                        // Ignored.
                    }
                }
            }
            return null;
        }
    }

    @Override
    public void onPostExecute(final Document document) {
        // A rejected login wins over any error text, then a captured error message is used, then a
        // generic one; a non-null document goes to the endpoint's parser.
        if (!isCancelled()) {
            if (document == null) {
                if (_shouldPromptForCredentials) {
                    _endpoint.promptForCredentials();
                    // The screen that made the request asks for credentials and sends it again.
                    if (_context instanceof Activity) {
                        // The dialog needs an Activity; with any other Context only the endpoint
                        // is told to prompt.
                        new LoginDialog((Activity) _context, _endpoint).show();
                    }
                } else if (!TextUtils.isEmpty(_error)) {
                    _endpoint.onError(_error);
                } else {
                    _endpoint.onError("There was an error communicating with the server");
                }
            } else {
                _endpoint.parseDocument(document);
            }
        }
    }

    /**
     * Every request carries the device id, the device name and fixed user-agent and platform
     * headers. It stays a GET unless the endpoint supplies a post string or a form body.
     */
    private static Request buildRequest(final LabEndpoint request) {
        Timber.i("Building request: ");
        final Request.Builder builder = new Request.Builder();
        builder.url(request.getUrl());
        Timber.d("url: %s", request.getUrl());
        builder.header("MAC", _deviceId);
        builder.header("User-Agent", "Android Session");
        builder.header("DEVICENAME", _deviceName);
        builder.header("PLATFORM", "Android");

        final String post = request.getPostData();
        if (post != null) {
            Timber.d("post: %s", post);
            // The string body is created without a media type.
            builder.post(RequestBody.create(null, post));
        }

        final RequestBody form = request.getFormData();
        if (form != null) {
            Timber.d("form data: %s", form.toString());
            // When both are given, this later post call replaces the string body, so the form data
            // is what gets sent.
            builder.post(form);
        }

        return builder.build();
    }
}
