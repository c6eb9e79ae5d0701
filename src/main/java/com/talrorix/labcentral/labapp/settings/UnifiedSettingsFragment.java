/*
 * Builds the settings screen: it shows the device id, server address and user name from default
 * shared preferences, lets the user edit and store the device name and feed poll rate, logs out,
 * and keeps three notification checkboxes in step with the server. On creation the boxes are
 * hidden behind a progress bar while a GetNotificationPreferences request runs, and its listener
 * reads the answer into the boxes, the three selection fields and the stored checkbox status keys.
 * A click on any box copies all three boxes into the fields and sends a SetNotificationPreferences
 * request. Success stores those fields as the last confirmed status, while an error restores the
 * boxes from that status and offers a retry. The paused flag and the skipped-load flag let a get
 * answer that arrives while paused be requested again in onResume.
 */
package com.talrorix.labcentral.labapp.settings;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;

import com.talrorix.labcentral.labapp.LabUtils;
import com.talrorix.labcentral.labapp.MainActivity;
import com.talrorix.labcentral.labapp.R;
import com.talrorix.labcentral.labapp.webservice.LabEndpointResultListener;
import com.talrorix.labcentral.labapp.webservice.LabWebservice;

import timber.log.Timber;

/**
 * Its two request listeners are inner classes, so they read and write this fragment's views and
 * selection fields directly; those views are only set once onCreateView has run.
 */
public class UnifiedSettingsFragment extends Fragment{

    public final static String TAG = UnifiedSettingsFragment.class.getSimpleName();
    private EditText deviceName;
    private CheckBox emailBox;
    private CheckBox pushNotificationsBox;
    private CheckBox smsBox;
    private ProgressBar throbber;
    private TextView loadingNotice;
    private ImageView logoutButton;
    /**
     * Default shared preferences of the hosting activity, set in onCreateView; other methods fetch
     * the same store again through PreferenceManager.
     */
    private SharedPreferences preferences;
    private RelativeLayout checkboxesLayout;
    /**
     * Read once in onCreateView and sent with every get and set request, including retries, so a
     * name stored later is only picked up when the view is created again.
     */
    private String username;
    private EditText feedPollRate;
    private TextView userNameView;
    private TextView serverNameView;
    private TextView deviceNameView;

    /**
     * Last selection either received from the server or clicked by the user; a successful save
     * stores these as the confirmed status and the retry buttons resend them.
     */
    private Boolean _emailBoxBoolean = false;
    private Boolean _pushBoxBoolean = false;
    private Boolean _smsBoxBoolean = false;
    /**
     * True between onPause and onResume; the get listener checks it before touching the views.
     */
    private boolean isFragmentPaused = false;
    /**
     * Set when the get-preferences answer came while paused; onResume then asks again.
     */
    private boolean isLoadSkipped = false;

    public UnifiedSettingsFragment() {
        //Required, no other constructor parameters
    }



    /**
     * Inflates the layout, binds the views, fills the text fields from stored preferences, wires
     * the listeners and fires the first get request; the returned view starts with the checkboxes
     * hidden until that request answers.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {




        View view = inflater.inflate(R.layout.fragment_unified_settings, container, false);

        preferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
        username = LabUtils.getUsername(getContext());

        checkboxesLayout = view.findViewById(R.id.checkboxes_layout);
        emailBox = view.findViewById(R.id.email_checkbox);
        pushNotificationsBox = view.findViewById(R.id.push_notifications_checkbox);
        smsBox = view.findViewById(R.id.sms_checkbox);
        throbber = view.findViewById(R.id.notifications_throbber);
        loadingNotice = view.findViewById(R.id.loading_notification_options_textview);
        logoutButton = view.findViewById(R.id.logout_button);
        feedPollRate = view.findViewById(R.id.feed_poll_rate_edit_content);
        deviceName = view.findViewById(R.id.device_name_edit_content);

        // The boxes stay invisible behind the throbber until a get answer, a get error or a save
        // answer makes them visible again.
        emailBox.setVisibility(View.INVISIBLE);
        pushNotificationsBox.setVisibility(View.INVISIBLE);
        smsBox.setVisibility(View.INVISIBLE);
        throbber.setVisibility(View.VISIBLE);
        loadingNotice.setVisibility(View.VISIBLE);
        // Both edit fields start not activated; each Done handler sets this same state again after
        // saving.
        deviceName.setActivated(false);
        feedPollRate.setActivated(false);


        //set up the toolbar
        Toolbar toolbar = getActivity().findViewById(R.id.toolbar);
        // The toolbar belongs to the activity, so this title, icon and click listener stay on it
        // after this fragment goes away unless another screen sets them.
        toolbar.setTitle(getString(R.string.settings));
        toolbar.setNavigationIcon(R.drawable.ic_arrow_back_black);
        // The back arrow pops one entry from the activity's platform fragment back stack if there
        // is one, otherwise it falls back to the activity's back handling.
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Null once the fragment is detached, for example when a tap arrives after it has
                // been removed.
                if(getActivity() != null) {
                    if (getActivity().getFragmentManager().getBackStackEntryCount() > 0) {
                        getActivity().getFragmentManager().popBackStack();
                    } else {
                        getActivity().onBackPressed();
                    }
                }
            }
        });

        // Set up views to be shown
        ((TextView)view.findViewById(R.id.device_id_content))
                .setText(LabUtils.getDeviceId(getActivity()));
        // Shows the stored device name, or, when none is stored yet, the maker and model joined by
        // a space, for example maker "Acme" and model "X1" give "Acme X1"; that fallback is only
        // displayed, not saved until Done is pressed.
        deviceName.setText(PreferenceManager.getDefaultSharedPreferences(getActivity())
                .getString("device_name", android.os.Build.MANUFACTURER + " " + android.os.Build.MODEL));
        // On the keyboard's Done action the current text is stored under "device_name" exactly as
        // typed, even if empty; returning true consumes the action, and any other action returns
        // false and gets the platform's default handling.
        deviceName.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    String content = v.getText().toString();
                    PreferenceManager.getDefaultSharedPreferences(getActivity()).edit()
                            .putString("device_name", content)
                            .apply();
                    //change fields' activation status
                    deviceName.setActivated(false);
                    feedPollRate.setActivated(false);

                    //Hide Keyboard
                    InputMethodManager inputMethodManager = (InputMethodManager)
                            getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                    if (inputMethodManager != null) {
                        inputMethodManager.hideSoftInputFromWindow(v.getWindowToken(), 0);
                    }
                    return true;
                }
                return false;
            }
        });
        serverNameView = view.findViewById(R.id.server_name_content);
        serverNameView.setText(preferences.getString("server_base_url", "Not available"));
        userNameView = view.findViewById(R.id.user_name_content);
        userNameView.setText(preferences.getString("username", "Not available"));
        // The poll rate is kept as a string with default "1", and its Done handler saves whatever
        // text is typed without checking that it is a number.
        feedPollRate.setText(preferences.getString("feed_poll_rate", "1"));
        // Same steps as the device name handler, but for the "feed_poll_rate" key.
        feedPollRate.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    String content = v.getText().toString();
                    PreferenceManager.getDefaultSharedPreferences(getActivity()).edit()
                            .putString("feed_poll_rate", content)
                            .apply();
                    //change fields' activation status
                    deviceName.setActivated(false);
                    feedPollRate.setActivated(false);

                    //Hide Keyboard
                    InputMethodManager inputMethodManager = (InputMethodManager)
                            getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                    if (inputMethodManager != null) {
                        inputMethodManager.hideSoftInputFromWindow(v.getWindowToken(), 0);
                    }
                    return true;
                }
                return false;
            }
        });



        //Get, set and implement toggles for notification settings////////////////////////////////////////////////
        getNotificationPreferences();

        //Listen for changes in notification settings
        emailBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // All three boxes are read, not only the clicked one, so the request carries the
                // full set; the fields keep this selection for the retry dialog and for the save
                // listener.
                _emailBoxBoolean = emailBox.isChecked();
                _pushBoxBoolean = pushNotificationsBox.isChecked();
                _smsBoxBoolean = smsBox.isChecked();
                setNotificationPreference(_emailBoxBoolean, _pushBoxBoolean, _smsBoxBoolean);
            }
        });

        // Same handler as the email box; a change to any box sends all three states.
        pushNotificationsBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                _emailBoxBoolean = emailBox.isChecked();
                _pushBoxBoolean = pushNotificationsBox.isChecked();
                _smsBoxBoolean = smsBox.isChecked();
                setNotificationPreference(_emailBoxBoolean, _pushBoxBoolean, _smsBoxBoolean);
            }
        });

        smsBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                _emailBoxBoolean = emailBox.isChecked();
                _pushBoxBoolean = pushNotificationsBox.isChecked();
                _smsBoxBoolean = smsBox.isChecked();
                setNotificationPreference(_emailBoxBoolean, _pushBoxBoolean, _smsBoxBoolean);
            }
        });

        //Set logout button /////////////////////////////////////////////////////////////////////////////////////
        logoutButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                //Log out the user
                SharedPreferences defaultSharedPreferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
                // Each change is applied in its own edit; apply updates the in-memory values at
                // once and writes to disk in the background.
                defaultSharedPreferences.edit().putBoolean("authenticated", false).apply();
                defaultSharedPreferences.edit().putBoolean("logged_in", false).apply();
                defaultSharedPreferences.edit().remove("username").apply();
                defaultSharedPreferences.edit().remove("password").apply();
                LabWebservice.reset();

                //it will display the login page
                Intent intent = new Intent(getActivity(), SettingsActivity.class);
                // These PreferenceActivity extras open SettingsActivity straight on
                // SettingsFragment with no header list; this fragment does not finish or pop
                // itself after starting it.
                intent.putExtra(PreferenceActivity.EXTRA_SHOW_FRAGMENT, SettingsFragment.class.getName() );
                intent.putExtra(PreferenceActivity.EXTRA_NO_HEADERS, true);
                startActivity(intent);
            }
        });

        //Adjust layout for wide screens//////////////////////////////
        WindowManager wm = (WindowManager) getActivity().getSystemService(Context.WINDOW_SERVICE);

        // The display stays null when the window service is null; the metrics then keep their zero
        // defaults, so width is 0 and the wide-screen branch is skipped.
        Display display = null;

        if (wm != null){
            display = wm.getDefaultDisplay();
        }

        DisplayMetrics metrics = new DisplayMetrics();

        if (display != null){
            display.getMetrics(metrics);
        }

        int width = metrics.widthPixels;

        Timber.i("DisplayMetric width is %s", width);

        // widthPixels is in physical pixels, so the 1080 limit is not density-independent; any
        // screen wider than 1080 pixels, phone or tablet, takes this branch.
        if (width > 1080){

            //convert to pixels for various screen densities
            float scale = getContext().getResources().getDisplayMetrics().density;

            //change checkbox layout size
            LinearLayout.LayoutParams layoutParamsForCheckBoxes = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT);

            //transform based on the various screen sizes
            layoutParamsForCheckBoxes.setMarginStart((int) ((50*scale) + .5f));
            // The start margin is 50 dp rounded to pixels, for example density 2.0 gives 50*2+0.5
            // = 100.5, cast to 100; this one params object is set on all five views and replaces
            // the params the layout gave them.
            deviceName.setLayoutParams(layoutParamsForCheckBoxes);
            feedPollRate.setLayoutParams(layoutParamsForCheckBoxes);
            serverNameView.setLayoutParams(layoutParamsForCheckBoxes);
            userNameView.setLayoutParams(layoutParamsForCheckBoxes);
            checkboxesLayout.setLayoutParams(layoutParamsForCheckBoxes);

            //change logout button layout

            RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,
                    RelativeLayout.LayoutParams.WRAP_CONTENT);

            // The width is read from the button's current params before they are replaced below;
            // for a 1600-pixel screen and a 200-pixel button the left margin is 800-100 = 700, and
            // the top margin is 550 dp, for example 1100 pixels at density 2.0.
            int logoutButtonWidth = logoutButton.getLayoutParams().width;

            //Centered in the middle of the screen with padding from the top
            layoutParams.setMargins(width/2 - logoutButtonWidth/2, (int) ((550*scale) + .5f), 0, 0);
            logoutButton.setLayoutParams(layoutParams);
            // Height and width, 110 dp by 100 dp, are set on the new params after the centring, so
            // the left margin above was worked out from the old width, not from this one.
            logoutButton.getLayoutParams().height = (int) ((110*scale) + .5f);
            logoutButton.getLayoutParams().width = (int) ((100*scale) + .5f);


        }


        return view;
    }

    @Override
    public void onPause() {
        super.onPause();
        // Marks the fragment paused so the get listener holds back its view updates.
        isFragmentPaused = true;

    }

    @Override
    public void onResume() {
        super.onResume();
        isFragmentPaused = false;
        // The flag is cleared before the request is sent, so an answer to this new request that
        // again arrives while paused can set it once more.
        if (isLoadSkipped) {
            isLoadSkipped = false;
            getNotificationPreferences();
        }
    }

    //Helpers


    private void showNotificationWidgets(){
        // Display checkboxes since we are not making a request

        Timber.d("Settings Show Notification Widgets");
        // Shows the boxes with the last confirmed status from preferences, not with the fields;
        // used for an empty get answer and after a successful save, which writes that status
        // first.
        throbber.setVisibility(View.INVISIBLE);
        loadingNotice.setVisibility(View.INVISIBLE);
        emailBox.setVisibility(View.VISIBLE);
        pushNotificationsBox.setVisibility(View.VISIBLE);
        smsBox.setVisibility(View.VISIBLE);
        emailBox.setChecked(preferences.getBoolean("email_checkbox_status", false));
        pushNotificationsBox.setChecked(preferences.getBoolean("push_checkbox_status", false));
        smsBox.setChecked(preferences.getBoolean("sms_checkbox_status", false));
    }

    /**
     * Marks each box by a case-sensitive substring test on the server text, for example
     * "Email,SMS" checks email and SMS and clears push; the result goes into the fields, the boxes
     * and the stored confirmed status, so a later get error or save retry shows this state.
     */
    private void updateNotificationWidgets(String notificationText){
        Timber.d("Settings Update Notification Widgets");

        loadingNotice.setVisibility(View.INVISIBLE);
        throbber.setVisibility(View.INVISIBLE);
        emailBox.setVisibility(View.VISIBLE);
        pushNotificationsBox.setVisibility(View.VISIBLE);
        smsBox.setVisibility(View.VISIBLE);
        if(notificationText.contains("Email")){
            _emailBoxBoolean = true;
            emailBox.setChecked(true);
        } else {
            _emailBoxBoolean = false;
            emailBox.setChecked(false);
        }
        if(notificationText.contains("Push")){
            _pushBoxBoolean = true;
            pushNotificationsBox.setChecked(true);
        } else {
            _pushBoxBoolean = false;
            pushNotificationsBox.setChecked(false);
        }
        if(notificationText.contains("SMS")){
            _smsBoxBoolean = true;
            smsBox.setChecked(true);
        } else {
            _smsBoxBoolean = false;
            smsBox.setChecked(false);
        }
        //Update last known status
        PreferenceManager.getDefaultSharedPreferences(getActivity()).edit()
                .putBoolean("email_checkbox_status", _emailBoxBoolean)
                .apply();
        PreferenceManager.getDefaultSharedPreferences(getActivity()).edit()
                .putBoolean("push_checkbox_status", _pushBoxBoolean)
                .apply();
        PreferenceManager.getDefaultSharedPreferences(getActivity()).edit()
                .putBoolean("sms_checkbox_status", _smsBoxBoolean)
                .apply();
    }

    /**
     * Shows the saving notice in place of the boxes, joins the chosen channels into a
     * comma-separated list and sends it; the boxes come back only through the save listener's
     * success or error path.
     */
    private void setNotificationPreference(boolean email, boolean push, boolean sms){
        throbber.setVisibility(View.VISIBLE);
        loadingNotice.setVisibility(View.VISIBLE);
        loadingNotice.setText(getString(R.string.saving_notification_preferences));
        emailBox.setVisibility(View.INVISIBLE);
        pushNotificationsBox.setVisibility(View.INVISIBLE);
        smsBox.setVisibility(View.INVISIBLE);
        // Example: email false with push and sms true gives "Push", then ",SMS", so "Push,SMS";
        // all three give "Email,Push,SMS" and none gives an empty string, which is still sent. The
        // length > 1 test works as a non-empty check, since each token it follows has four or more
        // characters.
        String preferencesString = "";
        if (email){
            preferencesString += "Email";
        }if (push && (preferencesString.length() > 1)){
            preferencesString += ",Push";
        } else if (push){
            preferencesString += "Push";
        }if (sms && (preferencesString.length() > 1)){
            preferencesString += ",SMS";
        } else if (sms){
            preferencesString += "SMS";
        }

        //Send a request to the server
        new LabWebservice(getContext(), new SetNotificationPreferences(username,
                preferencesString, new SetSettingsRequestResultListener())).execute();


    }

    /**
     * Only sets the loading text and sends the request; visibility is left unchanged, so the
     * throbber shows only if the caller already left it visible, as onCreateView does.
     */
    private void getNotificationPreferences(){

        loadingNotice.setText(getString(R.string.loading_notification_preferences));
        //Send a request to the server
        new LabWebservice(getContext(), new GetNotificationPreferences(username,
                new GetSettingsRequestResultListener())).execute();

    }


    /**
     * Called on a failed save: puts the boxes back to the last confirmed status, then shows a
     * server-error dialog when a network is reported, otherwise a network-error dialog; both offer
     * Retry and OK.
     */
    private void showRetrySetPreferences(){

        //Show the current state of widgets
        throbber.setVisibility(View.INVISIBLE);
        loadingNotice.setVisibility(View.INVISIBLE);
        emailBox.setVisibility(View.VISIBLE);
        pushNotificationsBox.setVisibility(View.VISIBLE);
        smsBox.setVisibility(View.VISIBLE);
        emailBox.setChecked(PreferenceManager.getDefaultSharedPreferences(getActivity())
                .getBoolean("email_checkbox_status", false));
        pushNotificationsBox.setChecked(PreferenceManager.getDefaultSharedPreferences(getActivity())
                .getBoolean("push_checkbox_status", false));
        smsBox.setChecked(PreferenceManager.getDefaultSharedPreferences(getActivity())
                .getBoolean("sms_checkbox_status", false));


        if (MainActivity.isNetworkAvailable(getActivity())){
            AlertDialog.Builder builder = new AlertDialog.Builder(getContext());

            builder.setMessage(R.string.server_error)
                    .setPositiveButton(R.string.retry_button, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {

                            //Retry the request
                            String preferencesString = "";
                            // The fields still hold the selection that failed while the boxes now
                            // show the confirmed status, so Retry resends the failed selection,
                            // joined by the same rule as setNotificationPreference.
                            if (_emailBoxBoolean){
                                preferencesString += "Email";
                            }if (_pushBoxBoolean && (preferencesString.length() > 1)){
                                preferencesString += ",Push";
                            } else if (_pushBoxBoolean){
                                preferencesString += "Push";
                            }if (_smsBoxBoolean && (preferencesString.length() > 1)){
                                preferencesString += ",SMS";
                            } else if (_smsBoxBoolean){
                                preferencesString += "SMS";
                            }

                            //Send a request to the server
                            new LabWebservice(getContext(), new SetNotificationPreferences(username,
                                    preferencesString, new SetSettingsRequestResultListener())).execute();

                            //Show widgets and notices
                            throbber.setVisibility(View.VISIBLE);
                            loadingNotice.setVisibility(View.VISIBLE);
                            loadingNotice.setText(R.string.saving_notification_preferences);
                            emailBox.setVisibility(View.INVISIBLE);
                            pushNotificationsBox.setVisibility(View.INVISIBLE);
                            smsBox.setVisibility(View.INVISIBLE);
                        }
                    }).setNeutralButton(R.string.ok_button, new DialogInterface.OnClickListener() {
                // OK only closes the dialog; the boxes keep the confirmed status and the fields
                // keep the failed selection until the next click or get answer.
                public void onClick(DialogInterface dialog, int id) {
                    //Dismiss dialog
                }
            });

            // Create the AlertDialog object and show it
            AlertDialog alertDialog = builder.create();
            alertDialog.show();

        } else {

            // This dialog is not cancelable, so it closes only through Retry or OK; the
            // server-error dialog above keeps the default and can also be closed with back.
            new AlertDialog.Builder(getActivity())
                    .setMessage(R.string.network_error)
                    .setPositiveButton(R.string.retry_button, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {

                            //Retry the request
                            String preferencesString = "";
                            // Same retry as in the server-error dialog.
                            if (_emailBoxBoolean){
                                preferencesString += "Email";
                            }if (_pushBoxBoolean && (preferencesString.length() > 1)){
                                preferencesString += ",Push";
                            } else if (_pushBoxBoolean){
                                preferencesString += "Push";
                            }if (_smsBoxBoolean && (preferencesString.length() > 1)){
                                preferencesString += ",SMS";
                            } else if (_smsBoxBoolean){
                                preferencesString += "SMS";
                            }

                            //Send a request to the server
                            new LabWebservice(getContext(), new SetNotificationPreferences(username,
                                    preferencesString, new SetSettingsRequestResultListener())).execute();

                            //Show widgets and notices
                            throbber.setVisibility(View.VISIBLE);
                            loadingNotice.setVisibility(View.VISIBLE);
                            loadingNotice.setText(R.string.saving_notification_preferences);
                            emailBox.setVisibility(View.INVISIBLE);
                            pushNotificationsBox.setVisibility(View.INVISIBLE);
                            smsBox.setVisibility(View.INVISIBLE);
                        }
                    })
                    .setNeutralButton(R.string.ok_button, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            //Dismiss the dialog
                        }
                    })
                    .setCancelable(false)
                    .show();

        }

    }

    /**
     * Answers the save request; on success the sent selection becomes the stored confirmed status.
     */
    private final class SetSettingsRequestResultListener extends LabEndpointResultListener<SetNotificationPreferences> {
        @Override
        public void onError(String error) {
            //Show retry dialog
            Timber.i("UnifiedX onError SetSettings");
            // Runs before the base handler, so the retry dialog is shown whatever that handler
            // does, while the screen is still there.
            if (getActivity() != null) {
                showRetrySetPreferences();
            }
            super.onError(error);
        }

        @Override
        public boolean onPostExecute(SetNotificationPreferences result){

            Timber.d("Settings Notification Setter: %s", result.getResponses().toString());

            //Update last known status
            preferences.edit()
                    .putBoolean("email_checkbox_status", _emailBoxBoolean)
                    .apply();
            preferences.edit()
                    .putBoolean("push_checkbox_status", _pushBoxBoolean)
                    .apply();
            preferences.edit()
                    .putBoolean("sms_checkbox_status", _smsBoxBoolean)
                    .apply();

            // Runs after the three writes because it reads the boxes' state back from these keys;
            // apply updates the in-memory values at once, so the read sees the new selection.
            showNotificationWidgets();
            return true;
        }
    }

    /**
     * Answers the get request; both paths change views only while resumed, and an answer or error
     * that comes while paused sets the skipped flag instead.
     */
    private final class GetSettingsRequestResultListener extends LabEndpointResultListener<GetNotificationPreferences> {
        @Override
        public void onError(String error) {
            //Show default state
            if(!isFragmentPaused) {
                emailBox.setVisibility(View.VISIBLE);
                emailBox.setChecked(
                        PreferenceManager.getDefaultSharedPreferences(getActivity())
                                .getBoolean("email_checkbox_status", false)
                );
                pushNotificationsBox.setVisibility(View.VISIBLE);
                pushNotificationsBox.setChecked(
                        PreferenceManager.getDefaultSharedPreferences(getActivity())
                                .getBoolean("push_checkbox_status", false)
                );
                smsBox.setVisibility(View.VISIBLE);
                smsBox.setChecked(
                        PreferenceManager.getDefaultSharedPreferences(getActivity())
                                .getBoolean("sms_checkbox_status", false)
                );
                throbber.setVisibility(View.INVISIBLE);
                loadingNotice.setVisibility(View.INVISIBLE);
            } else {
                isLoadSkipped = true;
            }
            Timber.i("UnifiedX onError GetSettings");
            // The base handler runs after this, whether or not the views were updated.
            super.onError(error);
        }

        @Override
        public boolean onPostExecute(GetNotificationPreferences result){
            // Each entry overwrites the boxes and stored status, so the last entry wins. An empty
            // list shows the last confirmed status. An answer while paused is asked for again on
            // resume.
            if (isFragmentPaused) {
                isLoadSkipped = true;
            } else if (result.get_notificationSets().isEmpty()) {
                showNotificationWidgets();
            }
            // While paused the loop still logs each entry but changes nothing.
            for (NotificationDataModel model : result.get_notificationSets()){
                final String notificationText = model.get_raw();
                Timber.d("Settings Notification Getter: %s", notificationText);
                if(!isFragmentPaused) {
                    updateNotificationWidgets(notificationText);
                }
            }
            return true;
        }
    }
}
