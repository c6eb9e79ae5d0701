/*
 * Preference screen with a toolbar whose behaviour depends on the logged_in flag in the default
 * shared preferences. onCreate reads the flag once and wraps the preference content in the toolbar
 * layout. When logged in, the toolbar shows the title and a back arrow; when logged out, it reads
 * Login. logoutUser clears the flag and the stored password, resets the web service and reopens
 * this activity straight on SettingsFragment without headers. isValidFragment permits that
 * fragment and any fragment named in pref_headers.
 */
package com.talrorix.labcentral.labapp.settings;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.appcompat.widget.Toolbar;

import com.talrorix.labcentral.labapp.R;
import com.talrorix.labcentral.labapp.webservice.LabWebservice;

import java.util.ArrayList;
import java.util.List;

public class SettingsActivity extends PreferenceActivity {

	private SharedPreferences preferences;
	/**
	 * Read only in onCreate. logoutUser clears the stored flag but not this field, so the running
	 * instance keeps its logged-in behaviour.
	 */
	private boolean loggedIn;
	private Toolbar toolbar;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		preferences = PreferenceManager.getDefaultSharedPreferences(this);
		loggedIn = preferences.getBoolean("logged_in", false);

		// Wrap the preference content in the layout that holds the toolbar.
		ViewGroup root = findViewById(android.R.id.content);
		// Must be taken before removeAllViews, then re-parented under the toolbar container.
		View content = root.getChildAt(0);
		LinearLayout toolbarContainer = (LinearLayout) View.inflate(this, R.layout.activity_settings, null);

		root.removeAllViews();
		toolbarContainer.addView(content);
		root.addView(toolbarContainer);

		toolbar = toolbarContainer.findViewById(R.id.toolbar);
		if (loggedIn) {
			toolbar.setTitle(getTitle());
			toolbar.setNavigationIcon(R.drawable.ic_arrow_back_black);//nav arrow
			toolbar.setNavigationOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					finish();
				}
			});
		}
		else {
			toolbar.setTitle("Login");
		}
	}

	@Override
	public void onBuildHeaders(List<Header> target) {
		super.onBuildHeaders(target);
		loadHeadersFromResource(R.xml.pref_headers, target);
	}

	@Override
	public void onBackPressed() {
		// Logged out, Back opens the home screen and leaves the login in place; logged in it goes
		// back as usual, like the toolbar arrow.
		if (!loggedIn) {
			Intent i = new Intent(Intent.ACTION_MAIN);
			i.addCategory(Intent.CATEGORY_HOME);
			i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			startActivity(i);
		} else {
			super.onBackPressed();
		}
	}

	public void logoutUser(View v) {
		preferences.edit().putBoolean("logged_in", false).apply();
		// clean the password
		preferences.edit().remove("password").apply();
		LabWebservice.reset();
		Intent intent = new Intent(SettingsActivity.this, SettingsActivity.class);
		// EXTRA_SHOW_FRAGMENT opens SettingsFragment directly, and EXTRA_NO_HEADERS hides the
		// header list.
		intent.putExtra(PreferenceActivity.EXTRA_SHOW_FRAGMENT, SettingsFragment.class.getName());
		intent.putExtra(PreferenceActivity.EXTRA_NO_HEADERS, true);
		startActivity(intent);
	}

	@Override
	protected boolean isValidFragment(String fragmentName) {
		if (SettingsFragment.class.getName().equals(fragmentName)) {
			return true;
		}
		// Headers are reloaded from pref_headers on every check. Any fragment listed there is
		// accepted, and every other name is refused.
		List<Header> headers = new ArrayList<>();
		loadHeadersFromResource(R.xml.pref_headers, headers);
		for (Header header : headers) {
			if (header.fragment != null && header.fragment.equals(fragmentName)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Returns the toolbar set up in onCreate; it is null before that runs.
	 */
	public Toolbar getToolbar() {
		return toolbar;
	}
}
