/*
 * Drives the app's connection settings screens and a miscellaneous screen, probing a lab server by
 * HTTP to decide which screen to show next. Stored preferences are copied into fields by
 * setPreferences, and CheckIfServerValid reads those fields on a background thread to send a GET
 * to the reports endpoint. The in-memory serverValid and deviceIdValid flags mark the step
 * reached: server address, then device ID, then credentials. They decide which headers the request
 * carries and how onPostExecute reads the status code. A 2xx at the last step stores the logged-in
 * flags and opens MainActivity.
 */
package com.talrorix.labcentral.labapp.settings;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.preference.SwitchPreference;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;

import com.talrorix.labcentral.labapp.LabUtils;
import com.talrorix.labcentral.labapp.MainActivity;
import com.talrorix.labcentral.labapp.R;
import com.talrorix.labcentral.labapp.webservice.Beacons;
import com.talrorix.labcentral.labapp.webservice.LabEndpointResultListener;
import com.talrorix.labcentral.labapp.webservice.LabSslSocketFactory;
import com.talrorix.labcentral.labapp.webservice.LabWebservice;
import com.squareup.okhttp.Call;
import com.squareup.okhttp.Credentials;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import timber.log.Timber;

/**
 * Needs a SettingsActivity host, because setUpConnection and setUpCredentials cast getActivity()
 * to it to reach the toolbar.
 */
public class SettingsFragment extends PreferenceFragment {

    public static final String TAG = "SettingsFragment";

    /**
     * Step flags for the probe: serverValid adds the MAC header and deviceIdValid adds Basic
     * credentials. Both start false in onCreate and are later set from the stored flags or from
     * server replies.
     */
    private boolean serverValid;
    private String serverURL;
    private String username;
    private String password;
    private boolean deviceIdValid;
    /**
     * Device ID read once in onCreate and sent as the MAC header once the server address has been
     * accepted.
     */
    private String _deviceId;
    private boolean loggedIn;
    /**
     * Snapshot of the stored "device_id" flag taken by setPreferences. Unlike deviceIdValid, it is
     * not changed when a probe succeeds.
     */
    private boolean isDeviceIdValid;

    /**
     * Snapshot of the stored "server_valid" flag; onCreate uses it with isDeviceIdValid to skip
     * the server-address step.
     */
    private boolean prefServerValid;
    private String deviceNameText;
    /**
     * Assigned only in setUpMisc, so the beacon-update callback relies on the misc screen having
     * been built.
     */
    private Preference beaconFile;
    private SharedPreferences preferences;

    private static final String CATEGORY_CONNECTION = "connection";
    private static final String CATEGORY_MISC = "misc";

    /**
     * Argument key whose value is CATEGORY_CONNECTION or CATEGORY_MISC; any other value adds no
     * preferences at all.
     */
    private static final String EXTRA_CATEGORY = "category";

    private static final String endpoint = "/DashboardReports";
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Timber.i("On create SettingsFragment.");

        _deviceId = LabUtils.getDeviceId(getActivity());
        serverValid = false;
        deviceIdValid = false;

        preferences = PreferenceManager.getDefaultSharedPreferences(getActivity());

        // Must run before the layout is chosen, because loggedIn, prefServerValid and
        // isDeviceIdValid decide which XML is loaded.
        setPreferences();

        if (getArguments() != null) {
            Timber.i("get Args != null");
            String category = getArguments().getString(EXTRA_CATEGORY);
            if (!TextUtils.isEmpty(category)) {
                switch (category) {
                    case CATEGORY_CONNECTION:
                        // Load the LabServer for login
                        if (loggedIn) {
                            addPreferencesFromResource(R.xml.pref_connection_loggedin);
                            setUpConnectionLoggedIn();
                        } else {
                            addPreferencesFromResource(R.xml.pref_connection_server);
                            setUpConnection();
                        }
                        break;
                    case CATEGORY_MISC:
                        addPreferencesFromResource(R.xml.pref_misc);
                        setUpMisc();
                        break;
                }
            }
        }else {
            Timber.i("get Args is null");
            Timber.i("isDeviceIdValid: " + isDeviceIdValid);
            //check if device id and server are valid
            if(!(prefServerValid && isDeviceIdValid)){
                addPreferencesFromResource(R.xml.pref_connection_server);
                setUpConnection();
            }else{
                // Both stored flags are true, so the probe skips to the credentials step and will
                // send both the MAC and Authorization headers.
                serverValid = true;
                deviceIdValid = true;
                addPreferencesFromResource(R.xml.pref_connection_credentials);
                setUpCredentials();
            }

            //device id is not valid
            if(!isDeviceIdValid){
                startActivity(new Intent(getActivity(), DeviceIdInvalid.class));
            }

            // With stored login state, the probe starts at once from the current step. The server
            // step is used when the stored flags were not both true, and the credentials step
            // otherwise.
            if(loggedIn){
                new CheckIfServerValid().execute();
            }
        }
    }

    /**
     * Returns false when there is no active network at all, or when one exists but is not
     * connected.
     */
    public static boolean isNetworkAvailable(Context c){
	    ConnectivityManager cm = (ConnectivityManager) c.getSystemService(Context.CONNECTIVITY_SERVICE);
	    NetworkInfo netInfo = cm.getActiveNetworkInfo();
	    return (netInfo != null && netInfo.isConnected());
    }

    /**
     * Refreshes the fields the probe reads; callers run it right before starting
     * CheckIfServerValid so that edits just made are used.
     */
    public void setPreferences(){
        serverURL = preferences.getBoolean("ssl", true) ? "https://" : "http://";
        serverURL += preferences.getString("server_base_url", null);
        username = preferences.getString("username", null);
        password = preferences.getString("password", null);
        loggedIn = preferences.getBoolean("logged_in", false);
        // Defaults to true, so a device ID counts as valid until a probe stores false.
        isDeviceIdValid = preferences.getBoolean("device_id", true);
        prefServerValid = preferences.getBoolean("server_valid", false);
        deviceNameText = preferences.getString("device_name", Build.MANUFACTURER + " " + Build.MODEL);
    }
    
    private void prefix(Preference p, String s){
        String prefix;
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(getActivity());
        boolean ssl = settings.getBoolean("ssl", true);
        if(!ssl){
            prefix = "http://";
        }else{
            prefix = "https://";
        }
        p.setSummary(prefix + s);
    }
    
    /**
     * Read-only view of the stored connection, plus an editable device name and poll rate and a
     * logout action. Each summary is filled from stored values with "" as the fallback.
     */
    private void setUpConnectionLoggedIn(){

        findPreference("device_id").setSummary(LabUtils.getDeviceId(getActivity()));

        EditTextPreference deviceName = (EditTextPreference) findPreference("device_name");
        deviceName.setSummary(deviceNameText);
        deviceName.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object o) {
                preference.setSummary(o.toString());
                return true;
            }
        });

        Preference serverBaseUrl = findPreference("server_base_url");
        prefix(serverBaseUrl, preferences.getString("server_base_url", ""));

        Preference username = findPreference("username");
        username.setSummary(preferences.getString("username", ""));

        Preference rate = findPreference("feed_poll_rate");
        rate.setSummary(preferences.getString("feed_poll_rate", ""));
        rate.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object o) {
                preference.setSummary(o.toString());
                return true;
            }
        });

        // Logout clears both login flags and the stored username and password, so the restarted
        // screen does not probe on its own.
        Preference logout = findPreference("logout");
        logout.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                //clear authenticated state.
                preferences.edit().putBoolean("authenticated", false).apply();
                preferences.edit().putBoolean("logged_in", false).apply();
                preferences.edit().remove("username").apply();
                preferences.edit().remove("password").apply();
                LabWebservice.reset();
                //start settings again
                Intent intent = new Intent(getActivity(), SettingsActivity.class);
                // Asks the settings activity to show this fragment directly, without a header
                // list.
                intent.putExtra(PreferenceActivity.EXTRA_SHOW_FRAGMENT, SettingsFragment.class.getName());
                intent.putExtra(PreferenceActivity.EXTRA_NO_HEADERS, true);
                startActivity(intent);
                return true;
            }
        });
    }

    /**
     * Server-address step: edits to the address or the SSL switch refresh the summary and call
     * LabWebservice.reset. "continue" starts the first probe.
     */
    private void setUpConnection(){

        // Throws ClassCastException if the host is not a SettingsActivity.
        Toolbar toolbar = ((SettingsActivity) getActivity()).getToolbar();
        if(toolbar != null) {
            toolbar.setTitle("Login");
            toolbar.setNavigationIcon(null);
        }

        final EditTextPreference deviceName = (EditTextPreference) findPreference("device_name");
        deviceName.setSummary(PreferenceManager.getDefaultSharedPreferences(getActivity()).
                getString("device_name", Build.MANUFACTURER + " " + Build.MODEL));
        deviceName.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object o) {
                preference.setSummary(o.toString());
                return true;
            }
        });

        final EditTextPreference serverBaseUrl = (EditTextPreference) findPreference("server_base_url");
        // The new value is not yet stored when this runs, so the summary is built from the passed
        // value rather than read back.
        serverBaseUrl.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object o) {
                prefix(preference, (String) o);
                LabWebservice.reset();
                return true;
            }
        });
        prefix(serverBaseUrl, PreferenceManager.getDefaultSharedPreferences(getActivity())
                .getString("server_base_url", ""));

        SwitchPreference useSsl = (SwitchPreference) findPreference("ssl");
        useSsl.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                // Uses the pending switch state, because the stored "ssl" value still holds the
                // old state at this point. The address, by contrast, is read from storage.
                boolean ssl = (boolean) newValue;
                String server = PreferenceManager.getDefaultSharedPreferences(getActivity())
                        .getString("server_base_url", null);
                String summary = ((ssl) ? "https" : "http") + "://" + server;
                serverBaseUrl.setSummary(summary);
                LabWebservice.reset();
                return true;
            }
        });

        Preference button = findPreference("continue");
        button.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                Log.i(TAG, "Checking if server address is valid.");
                // The probe runs with serverValid false here, unless onCreate set it, so the
                // request carries neither MAC nor Authorization.
                setPreferences();
                new CheckIfServerValid().execute();
                return true;
            }
        });
    }

    /**
     * Credentials step. Every path that loads this layout first sets serverValid and deviceIdValid
     * to true, so "login" sends both headers.
     */
    private void setUpCredentials(){
        Log.v(TAG, "Setting up credentials.");

        Toolbar toolbar = ((SettingsActivity) getActivity()).getToolbar();
        if(toolbar != null) {
            toolbar.setTitle("Server Address");
            toolbar.setNavigationIcon(R.drawable.ic_arrow_back_black);
            toolbar.setNavigationOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    //go back to server settings screen
                    serverValid = false;
                    deviceIdValid = false;
                    // The screen is cleared before the server layout is added; otherwise both
                    // layouts' preferences would be shown together.
                    getPreferenceScreen().removeAll();
                    addPreferencesFromResource(R.xml.pref_connection_server);
                    setUpConnection();
                }
            });
        }

        findPreference("username").setSummary(username);
		findPreference("username").setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {

			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue) {
                Timber.i("Username value changed!");
            	LabWebservice.reset();
                findPreference("username").setSummary(newValue.toString());
				return true;
			}
		});
		
		findPreference("password").setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
			
			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				// The summary is a fixed mask, so the password itself is never shown.
				findPreference("password").setSummary("******");
				LabWebservice.reset();
				return true;
			}
		});
		
		
		
        Preference button = findPreference("login");
        button.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                Log.i(TAG, "Checking if credentials work.");
                //Check if credentials work.
                setPreferences();
                // Reads the stored username and password into the fields just before the probe
                // that sends them as Basic credentials.
                new CheckIfServerValid().execute();
                return true;
            }
        });
    }
    
    /**
     * Misc screen: a phone number summary, the beacon switch, and a beacon-file entry that
     * re-downloads on click.
     */
    private void setUpMisc() {
        bindPreferenceSummaryToValue("labminder_phone_number");
        final CheckBoxPreference beaconsEnabled = (CheckBoxPreference) findPreference("beacon");
        beaconsEnabled.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object o) {
                //if the beacons are being enabled force "refresh"
                if(!beaconsEnabled.isChecked()) {
                    // The change listener runs before the new state is stored, so isChecked()
                    // still gives the old state. False here means the switch is being turned on.
                    updateBeaconFile();
                }
                return true;
            }
        });
        beaconFile = findPreference("beacon_file");
        beaconFile.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                updateBeaconFile();
                return true;
            }
        });
        // Shows the stored "last updated" text as the summary. Because no delegate is given, every
        // later change is accepted.
        bindPreferenceSummaryToValue(beaconFile, null);
    }
    
    private void bindPreferenceSummaryToValue(String preferenceKey) {
        bindPreferenceSummaryToValue(preferenceKey, null);
    }

    /**
     * An empty or null key is ignored; the key is looked up on the current screen, and a key not
     * found there ends in the null check below.
     */
    private void bindPreferenceSummaryToValue(String preferenceKey, PreferenceChangeListener listener) {
        if (TextUtils.isEmpty(preferenceKey)) {
            return;
        }
        bindPreferenceSummaryToValue(findPreference(preferenceKey), listener);
    }

    /**
     * Replaces any change listener already on the preference, then calls it once with the stored
     * value so the summary shows on open. The value is read with getString, so only string-valued
     * preferences fit; a boolean stored under the key would throw ClassCastException.
     */
    private void bindPreferenceSummaryToValue(Preference preference, PreferenceChangeListener listener) {
        // Null check
        if (preference == null) {
            return;
        }
        // Set us as the current listener
        preference.setOnPreferenceChangeListener(new SummaryUpdatePreferenceChangeListener(listener));

        // Trigger the listener immediately with the preference's current value
        preference.getOnPreferenceChangeListener().onPreferenceChange(preference,
                PreferenceManager.getDefaultSharedPreferences(preference.getContext())
                        .getString(preference.getKey(), null));
    }

    /**
     * Optional veto hook: returning false rejects the change and leaves the summary unchanged.
     */
    private interface PreferenceChangeListener {

        boolean shouldChangePreference(Preference p, Object newValue);

    }

    /**
     * Static so that it holds no reference to the fragment; it only mirrors the accepted value
     * into the summary.
     */
    private static final class SummaryUpdatePreferenceChangeListener implements Preference.OnPreferenceChangeListener {

        /**
         * Null means no delegate, so every change is accepted. With a delegate, the caller must
         * keep its own reference, because once the delegate is collected every change is rejected.
         */
        private final WeakReference<PreferenceChangeListener> _listener;

        private SummaryUpdatePreferenceChangeListener(PreferenceChangeListener listener) {
            _listener = (listener == null) ? null : new WeakReference<>(listener);
        }

        /**
         * Returns true to let the change be stored. The value is cast to String, so a non-string
         * new value would throw ClassCastException.
         */
        @Override
        public boolean onPreferenceChange(Preference preference, Object newValue) {
            if (_listener == null) {
                setSummary(preference, (String) newValue);
                return true;
            }

            PreferenceChangeListener listener = _listener.get();
            if ((listener != null) && listener.shouldChangePreference(preference, newValue)) {
                setSummary(preference, (String) newValue);
                return true;
            }

            return false;
        }

        /**
         * A ListPreference shows its label, not its raw value. If entries are {"Every minute"} and
         * values are {"60"}, the value "60" finds index 0 and the summary becomes "Every minute".
         * A value not in the list gives -1 and leaves the summary as it was.
         */
        private static void setSummary(Preference preference, String value) {
            if (preference instanceof ListPreference) {
                // For list preferences, look up the correct display value in the preference's 'entries' list.
                ListPreference listPreference = (ListPreference) preference;
                int index = listPreference.findIndexOfValue(value);

                // Set the summary to reflect the new value.
                if (index >= 0) {
                    preference.setSummary(listPreference.getEntries()[index]);
                }
            } else {
                // For all other preferences, set the summary to the value's simple string representation.
                preference.setSummary(value);
            }
        }

    }
    
    /**
     * Runs the Beacons request through LabWebservice. The user is told by toast when it starts and
     * when it fails. On success the time of the update is stored and shown.
     */
    public void updateBeaconFile() {
    	LabWebservice labWebservice = new LabWebservice(getActivity(), new Beacons(new LabEndpointResultListener<Beacons>() {
            @Override
            public void onPreExecute() {
                Toast.makeText(getActivity(), "Updating LabBeacons file, please wait...", Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onError(String error) {
                Toast.makeText(getActivity(), error, Toast.LENGTH_LONG).show();
            }

            @Override
            public boolean onPostExecute(Beacons data) {
                // Uses Locale.US so the digits and pattern do not change with the device locale.
                String dateStr = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date());
                String summary = getString(R.string.format_last_updated,
                        dateStr);
                // Stores the formatted text under "beacon_file", which is where
                // bindPreferenceSummaryToValue reads it the next time the misc screen opens.
                beaconFile.getEditor().putString("beacon_file", summary).apply();
                beaconFile.setSummary(summary);
                return false;
            }
        }));
        labWebservice.execute();
    }
    
    /**
     * Probes the server once per execute; a new instance is created for every retry, since an
     * AsyncTask can run only once. Its result is a status code, or -1 on failure.
     */
    private class CheckIfServerValid extends AsyncTask<Void, Void, Integer>{

        @Override
        protected Integer doInBackground(Void... params) {

            // Stays -1 when the URL is malformed or the request throws IOException; onPostExecute
            // treats -1 as a failure to connect.
            int code = -1;
            try {
                Request.Builder requestBuilder = new Request.Builder();
                Log.i(TAG, "Server URL: " + serverURL + endpoint);
                // A malformed serverURL throws here, before any client is built, and the task
                // returns -1.
                requestBuilder.url(new URL(serverURL + endpoint));

                OkHttpClient client = new OkHttpClient();
                client.setConnectTimeout(10, TimeUnit.SECONDS);
                client.setReadTimeout(10, TimeUnit.SECONDS);
                client.setSslSocketFactory(new LabSslSocketFactory());

                // The device ID goes out only after the bare server address has answered, i.e.
                // from the second step on.
                if (serverValid) {
                    Log.v(TAG, "DeviceID: " + _deviceId);
                    requestBuilder.header("MAC", _deviceId);
                }

                // Credentials are added only at the last step. Credentials.basic builds the
                // "Basic" header from username:password.
                if (deviceIdValid) {
                    requestBuilder.header("Authorization", Credentials.basic(username, password));
                }

                requestBuilder.header("User-Agent", "Android Session")
                        .header("DEVICENAME", deviceNameText)
                        .header("PLATFORM", "Android");
                Call call = client.newCall(requestBuilder.build());
                Response response = call.execute();

                code = response.code();
                
            } catch (MalformedURLException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }      
            return code;
        }
        
        /**
         * Each call runs exactly one of the three step blocks: both flags set, server only, or
         * neither. Flags changed in one block are only tested by blocks above it. The last check
         * then reports connection problems for whatever state results.
         */
        @Override
        protected void onPostExecute(Integer result){
            Log.i(TAG, "Got response code of " + result);
            //its possible that the server and device id are valid on create
            if(serverValid && deviceIdValid){
                // Only a 2xx counts as success at the credentials step; any other code, including
                // -1, shows the invalid-credentials dialog.
                if(result >= 200 && result < 300){
                    preferences.edit().putBoolean("logged_in", true).apply();
                    LabWebservice.reset();
                    preferences.edit().putBoolean("authenticated", true).apply();
                    startActivity(new Intent(getActivity(), MainActivity.class));
                }else {
                    new AlertDialog.Builder(getActivity())
                            .setMessage(getString(R.string.invalid_credentials))
                            .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                }
                            }).setCancelable(false)
                            .show();
                }
            }
            // Device-ID step, where MAC is sent without credentials. A 2xx means the server needs
            // no login, 401 means the device was accepted and credentials are needed, and anything
            // else marks the device ID invalid.
            if(serverValid && !deviceIdValid){
                if(result >= 200 && result < 300){
                    //we got 200's to our null credentials maybe there is no authentication setup
                    Log.i(TAG, "Null credentials work, moving to Main");
                    preferences.edit().putBoolean("logged_in", true).apply();
                    LabWebservice.reset();
                    preferences.edit().putBoolean("authenticated", true).apply();
                    startActivity(new Intent(getActivity(), MainActivity.class));
                }else if(result == 401){
                    Log.i(TAG, "DeviceID is valid, need to setup credentials.");
                    deviceIdValid = true;
                    preferences.edit().putBoolean("device_id", true).apply();
                    getPreferenceScreen().removeAll();
                    addPreferencesFromResource(R.xml.pref_connection_credentials);
                    setUpCredentials();
                    // When login state is stored, the kept credentials are tried at once with both
                    // headers.
                    if(loggedIn){
                        //try the stored credentials
                        new CheckIfServerValid().execute();
                    }
                }else {
                    Log.i(TAG, "DeviceID is not valid.");
                    // This branch also catches -1. A connection failure at this step therefore
                    // marks the device ID invalid, and the network dialog below appears as well.
                    preferences.edit().putBoolean("device_id", false).apply();
                    startActivity(new Intent(getActivity(), DeviceIdInvalid.class));
                }
            }
            // Server step, with no MAC and no credentials. A 2xx skips straight to credentials and
            // probes again; a 4xx proves the server exists; other codes mark it invalid.
            if(!serverValid){
                if(result >= 200 && result < 300){
                    //if for some reason we get 200's because there is no device id setup
                    // set the valid flag and move on
                    serverValid = true;
                    deviceIdValid = true;
                    getPreferenceScreen().removeAll();
                    addPreferencesFromResource(R.xml.pref_connection_credentials);
                    preferences.edit().putBoolean("device_id", true).apply();
                    preferences.edit().putBoolean("server_valid", true).apply();
                    setUpCredentials();
                    // Probes again at once with both headers. If the server needs nothing, this
                    // leads straight to MainActivity.
                    new CheckIfServerValid().execute();
                }else if(result >= 400 && result < 500){
                    // A 4xx such as 401 or 404 still proves something is answering at that
                    // address. The next probe goes out only if the stored device ID is not yet
                    // known to be invalid.
                    Log.i(TAG, "Server is valid.");
                    serverValid = true;
                    preferences.edit().putBoolean("server_valid", true).apply();
                    if(isDeviceIdValid){
                        new CheckIfServerValid().execute();
                    }else {
                        startActivity(new Intent(getActivity(), DeviceIdInvalid.class));
                    }
                }else {
                    // For example, a 503 or -1 leaves serverValid false, so the dialog below tells
                    // the user.
                    preferences.edit().putBoolean("server_valid", false).apply();
                }
            }

            // Runs after any probe that left the server unconfirmed or failed to connect. With no
            // network it offers Retry; otherwise it reports a bad server address.
            if(!serverValid || result == -1){
                if(!isNetworkAvailable(getActivity())){
                    new AlertDialog.Builder(getActivity()).setMessage(R.string.network_error).
                            setPositiveButton(R.string.retry_button,
                                    new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            // Retry probes again from the current step with the
                                            // same fields, without re-reading preferences.
                                            new CheckIfServerValid().execute();
                                        }
                                    }).setNeutralButton(R.string.ok_button,
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) { }
                            }).setCancelable(false).show();
                }else{
                    
                    Log.e(TAG, "Server NOT valid.");
                    new AlertDialog.Builder(getActivity()).setMessage(R.string.server_name_error)
                            .setNeutralButton(R.string.ok_button,
                                    new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {}
                                    }).setCancelable(false).show();
                }
            }
        }
    }
}
