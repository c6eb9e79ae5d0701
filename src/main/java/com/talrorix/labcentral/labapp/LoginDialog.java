/*
 * Builds a login prompt whose positive button saves the typed username, password and
 * remember-credentials choice to the default SharedPreferences, then starts a new LabWebservice
 * task for the given endpoint. The dialog is built in the constructor and appears only when show()
 * is called; cancel just dismisses it.
 */
package com.talrorix.labcentral.labapp;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;

import com.talrorix.labcentral.labapp.webservice.LabEndpoint;
import com.talrorix.labcentral.labapp.webservice.LabWebservice;

public class LoginDialog
{
	private AlertDialog _dialog;

	public LoginDialog(final Activity activity, final LabEndpoint endpoint)
	{
		View layout = activity.getLayoutInflater().inflate(R.layout.dialog_login, null);

		final EditText username = layout.findViewById(R.id.login_username);
		final EditText password = layout.findViewById(R.id.login_password);
		final CheckBox rememberCredentials = layout.findViewById(R.id.login_remember_credentials);

		_dialog = new AlertDialog.Builder(activity)
				.setTitle(R.string.login_title)
				.setView(layout)
				.setPositiveButton(R.string.login_login,
						new DialogInterface.OnClickListener()
						{
							public void onClick(DialogInterface dialog, int whichButton)
							{
								SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(activity);

								// apply() updates the in-memory preferences at once and writes to
								// disk later, so the task started below sees the new credentials
								// if it reads them from these preferences.
								sharedPreferences
										.edit()
										.putString(LabUtils.PREFERENCE_KEY_USERNAME, username.getText().toString())
										.putString(LabUtils.PREFERENCE_KEY_PASSWORD, password.getText().toString())
										.putBoolean(LabUtils.PREFERENCE_KEY_REMEMBER_CREDENTIALS, rememberCredentials.isChecked())
										.apply();

								LabWebservice.reset();
								new LabWebservice(activity, endpoint).execute();
							}
						}
				)
				.setNegativeButton(android.R.string.cancel, null)
				.create();
	}

	public void show()
	{
		_dialog.show();
	}
}
