/*
 * Screen that shows the device ID and lets the user copy it or go back. onCreate moves the
 * layout's content into the toolbar layout from activity_settings, titles the toolbar Login and
 * writes the ID onto the button. copyDeviceID and returnToSettings each take a View, the shape of
 * a click handler.
 */
package com.talrorix.labcentral.labapp.settings;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.talrorix.labcentral.labapp.LabUtils;
import com.talrorix.labcentral.labapp.R;

public class DeviceIdInvalid extends AppCompatActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_device_id_invalid);

		// Wrap the content in the layout that holds the toolbar.
		ViewGroup root = findViewById(android.R.id.content);
		// The content frame's first child is the layout set just above; it must be taken before
		// removeAllViews and is detached first because a view can have only one parent.
		View content = root.getChildAt(0);
		LinearLayout toolbarContainer = (LinearLayout) View.inflate(this, R.layout.activity_settings, null);

		root.removeAllViews();
		toolbarContainer.addView(content);
		root.addView(toolbarContainer);

		Toolbar toolbar = toolbarContainer.findViewById(R.id.toolbar);
		toolbar.setTitle("Login");

		final Button btn = findViewById(R.id.deviceIdBtn);
		// The button shows the ID, with a second line reading Device ID.
		btn.setText(LabUtils.getDeviceId(this) + "\nDevice ID");
	}

	public void copyDeviceID(View v) {
		ClipboardManager clipboard = (ClipboardManager)
				getSystemService(Context.CLIPBOARD_SERVICE);
		// The clip has no label and holds only the raw ID, without the button's extra line.
		ClipData clip = ClipData.newPlainText(null, LabUtils.getDeviceId(this));
		clipboard.setPrimaryClip(clip);
		Toast toast = Toast.makeText(this, "Your device ID was\n" +
						"copied to the clipboard.",
				Toast.LENGTH_SHORT);
		toast.show();
	}

	public void returnToSettings(View v) {
		// Acts like the Back key, leaving this screen.
		onBackPressed();
	}
}
