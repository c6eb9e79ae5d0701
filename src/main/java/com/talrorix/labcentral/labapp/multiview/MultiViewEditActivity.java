/*
 * Creates or edits one MultiView and its channel list. onCreate builds and saves a new untitled
 * multiview when a dashboard extra is present, or loads a stored one by id. It then binds the
 * name, user, dashboard and theme to views and lists the channels through
 * MultiViewEditChannelAdapter. Adding a channel or tapping a row opens ChannelSelectActivity for a
 * result, and RESULT_OK reloads the list. The adapter's reload, remove and undo broadcast
 * ACTION_CHANNELS_UPDATED, which the receiver, registered only between onStart and onStop, turns
 * into empty-view and add-button refreshes. The name and theme are written back in onStop and on a
 * back press with a unique name.
 */
package com.talrorix.labcentral.labapp.multiview;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.Switch;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.talrorix.labcentral.labapp.AppDBSingleton;
import com.talrorix.labcentral.labapp.AppDatabase;
import com.talrorix.labcentral.labapp.LabUtils;
import com.talrorix.labcentral.labapp.R;
import com.talrorix.labcentral.labapp.recycle.DividerItemDecoration;
import com.talrorix.labcentral.labapp.views.FabCallback;
import com.talrorix.labcentral.labapp.views.FabOnClickListener;
import com.talrorix.labcentral.labapp.views.SwipeCallback;
import com.talrorix.labcentral.labapp.views.Swipeable;
import com.talrorix.labcentral.labapp.views.UpdateUiCallback;
import com.activeandroid.Cache;
import com.activeandroid.Model;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.larswerkman.lobsterpicker.LobsterPicker;

import java.lang.ref.WeakReference;

import timber.log.Timber;

/**
 * This activity is used to save and update multiviews.
 * 
 * The name, theme and channels of the multiview can be edited here; the multiview is saved
 * when the activity stops and checked for a unique name and channels when going back.
 */
public class MultiViewEditActivity extends AppCompatActivity implements UpdateUiCallback, FabCallback, Swipeable {
	/**
	 * Intent extra keys. onCreate checks EXTRA_DASHBOARD first, so an intent carrying both creates
	 * a new multiview rather than loading EXTRA_ID.
	 */
	public static final String EXTRA_DASHBOARD = "dashboard";
	public static final String EXTRA_ID = "id";

	/**
	 * Request codes for ChannelSelectActivity. onActivityResult treats both alike and reloads the
	 * list only on RESULT_OK.
	 */
	private static final int REQUEST_CODE_NEW_CHANNEL = 1;
	private static final int REQUEST_CODE_EDIT_CHANNEL = 2;

	/**
	 * Cap used by showHideFab: with 6 items the add button is hidden, and with 5 it is shown
	 * again.
	 */
	private static final int MAX_CHANNELS = 6;
	/**
	 * Sent by the adapter after reload, remove and undo. It is received only while the receiver is
	 * registered, from onStart to onStop.
	 */
	public static final String ACTION_CHANNELS_UPDATED = "action_channels_updated";

	private RecyclerView _channels;
	private MultiViewEditChannelAdapter _adapter;
	private View _empty;

	private MultiView _multiview;
	private Switch _theme;
	private EditText _name;
    private TextView _user;
	private TextView _dashboardView;
	private String _dashboard;
	private FloatingActionButton _add;

	/**
	 * Static, so it is shared by every instance of this activity and reassigned in each onCreate.
	 */
	private static AppDatabase db;
	/**
	 * Result of the last name check in onBackPressed. It decides which dialog, if any, appears and
	 * whether the activity finishes.
	 */
	private boolean _isUniqueName;

	/**
	 * Any action other than ACTION_CHANNELS_UPDATED falls through the switch and does nothing.
	 */
	private final BroadcastReceiver _receiver = new BroadcastReceiver() {
		@Override public void onReceive(Context context, Intent intent) {

			switch (intent.getAction()) {
				case ACTION_CHANNELS_UPDATED :
					showHideChannels();
					showHideFab();
				break;
			}
		}
	};

	/**
	 * Picks the empty placeholder or the list from the adapter's item count, passing the two views
	 * to LabUtils.crossfade in swapped order for the two cases.
	 */
	private void showHideChannels() {

		if (_adapter.getItemCount() == 0)
			LabUtils.crossfade(_empty, _channels);
		else
			LabUtils.crossfade(_channels, _empty);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_multiview_edit);

		// Gets the shared database through AppDBSingleton, using ActiveAndroid's cached context
		// rather than this activity.
		db = AppDBSingleton.getInstance(Cache.getContext()).getDb();

		Bundle extras = getIntent().getExtras();
		// One of the two extras must be present, or _multiview stays null for the lines below. A
		// new multiview is saved at once so it has an id to hand to ChannelSelectActivity and the
		// adapter. It starts untitled, owned by the current user, with THEME_LIGHT.
		if (null != extras) {
			// New multiview
			if (extras.containsKey(EXTRA_DASHBOARD)) {
				_dashboard = extras.getString(EXTRA_DASHBOARD);
				_multiview = new MultiView();
				_multiview.setDashboard(_dashboard);
				_multiview.setName(getString(R.string.multiview_edit_untitled));
				_multiview.setUser(LabUtils.getUsername(this));
				_multiview.setTheme(MultiView.THEME_LIGHT);
				_multiview.save();
			}
			// Editing a multiview
			else if (extras.containsKey(EXTRA_ID)) {
				// Loads the stored record by id. The dashboard then comes from that record, not
				// from the intent.
				_multiview = Model.load(
						MultiView.class, extras.getLong(EXTRA_ID));
				_dashboard = _multiview.getDashboard();
			}
		}

		LabUtils.setSupportActionBar(this);
		LabUtils.setUpActionBar(this, getString(R.string.multiview_save));

		_name = findViewById(R.id.multiview_edit_name);
		_name.setText(_multiview.getName());
		// Focuses the name field and asks for the soft keyboard to be visible when the window
		// appears, so a name can be typed at once.
		_name.requestFocus();
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
		_user = findViewById(R.id.multiview_edit_user);
		_user.setText(_multiview.getUser());
		_dashboardView = findViewById(R.id.multiview_edit_dashboard);
		_dashboardView.setText(_multiview.getDashboard());
		_theme = findViewById(R.id.multiview_edit_theme);
		// Checked means THEME_DARK and unchecked means THEME_LIGHT, the same mapping used when saving.
		_theme.setChecked(MultiView.THEME_DARK == _multiview.getTheme());

		_channels = findViewById(R.id.multiview_edit_channel_list);
		_channels.setLayoutManager(new LinearLayoutManager(this));
		// Built only when not already set. It is given the multiview along with
		// MultiViewChannel.class in the base constructor.
		if (null == _adapter) {
			_adapter = new MultiViewEditChannelAdapter(this, _multiview);
		}
		_channels.setAdapter(_adapter);
		_channels.addItemDecoration(new DividerItemDecoration(this));
		_empty = findViewById(R.id.multiview_edit_channel_empty);

		// SwipeCallback gets this activity as its Swipeable, so swipes reach remove and undo
		// below.
		ItemTouchHelper helper = new ItemTouchHelper(new SwipeCallback(this));
		helper.attachToRecyclerView(_channels);

		_add = findViewById(R.id.multiview_edit_channel_fab);
		// FabOnClickListener gets this activity as its FabCallback, so taps reach fabOnClick.
		_add.setOnClickListener(new FabOnClickListener(this));

		// First fill of the list. The reload's broadcast comes before onStart registers the
		// receiver, which is why onStart refreshes the views itself.
		updateUi();
	}

	/**
	 * Reloads from the adapter and then chooses list or empty view by isEmpty. It is called at
	 * creation, after a successful channel select and after a color change.
	 */
	@Override
	public void updateUi() {

		_adapter.reload();
		if (_adapter.isEmpty())
			LabUtils.crossfade(_empty, _channels);
		else
			LabUtils.crossfade(_channels, _empty);
	}

	private void showHideFab() {
		if (_adapter.getItemCount() >= MAX_CHANNELS)
			_add.hide();
		else
			_add.show();
	}


	/**
	 * Cancelled results and unknown request codes leave the list as it is.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
			case REQUEST_CODE_NEW_CHANNEL : {
				if (Activity.RESULT_OK == resultCode)
					updateUi();
				break;
			}
			case REQUEST_CODE_EDIT_CHANNEL : {
				if (Activity.RESULT_OK == resultCode)
					updateUi();
				break;
			}
		}
	}

	/**
	 * The receiver is registered before refreshing. The empty view and add button are recomputed
	 * here because broadcasts sent while stopped were not received.
	 */
	@Override public void onStart() {
		super.onStart();
		this.registerReceiver(_receiver, makeIntentFilter());
		showHideChannels();
		showHideFab();
	}

	/**
	 * Unregisters the receiver to pair with onStart, then saves the name field and theme switch
	 * into the multiview. This runs on every stop, including when ChannelSelectActivity opens on
	 * top.
	 */
	@Override public void onStop() {
		super.onStop();
		this.unregisterReceiver(_receiver);
		_multiview.setTheme(_theme.isChecked() ? MultiView.THEME_DARK : MultiView.THEME_LIGHT);
		_multiview.setName(_name.getText().toString());
		_multiview.save();
	}

	private static IntentFilter makeIntentFilter() {
		final IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction(ACTION_CHANNELS_UPDATED);
		return intentFilter;
	}

	/**
	 * Tasks that must be done when exiting the activity include ensuring that the multiview has a 
	 * unique name and that it contains channels.
	 */
	@Override public void onBackPressed() {
		// A name still equal to the default untitled string deletes the stored multiview before
		// the uniqueness check runs.
		boolean isUntitled = _name.getText().toString().equals(getString(R.string.multiview_edit_untitled));
		if (isUntitled) {
			_multiview.delete();
		}

		// MultiView.isUniqueName gets this multiview's own id along with the typed name. A clash
		// shows an OK-only dialog and saves nothing.
		_isUniqueName = MultiView.isUniqueName(_multiview.getId(), _name.getText().toString());
		if (!_isUniqueName) {
			new AlertDialog.Builder(this)
			.setTitle("Name already exists")
			.setMessage("The name you entered for this multiview already exists, please rename it.")
			.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
				@Override public void onClick(DialogInterface dialog, int which) { dialog.dismiss(); }
			}).show();
		}
		else {
			Timber.i("name is unique: " + _name.getText().toString());
			_multiview.setTheme(_theme.isChecked() ? MultiView.THEME_DARK : MultiView.THEME_LIGHT);
			_multiview.setName(_name.getText().toString());
			_multiview.save();
		}
		// A unique name with an empty list offers three choices: finish with RESULT_OK, stay by
		// cancelling, or delete the multiview and finish.
		if (_isUniqueName && _channels.getAdapter().getItemCount() == 0) {
			Timber.i("No channels were selected.");
			new AlertDialog.Builder(this)
			.setTitle("No channel selected")
			.setMessage("An empty multiview cannot be displayed, try adding some channels.")
			.setPositiveButton("Save Anyway", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// allow activity to finish
					setResult(RESULT_OK);
					MultiViewEditActivity.this.finish();
				}
			})
			.setNeutralButton("Cancel", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// allow this dialog to dismiss
					dialog.dismiss();
				}
			})
			.setNegativeButton("Delete", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// Deleting the multiview
					_multiview.delete();
					setResult(RESULT_OK);
					MultiViewEditActivity.this.finish();
				}
			}).show();
		}
		else if (isUntitled || _isUniqueName) {
			// Finishes when the name is unique and channels exist, or when the name was untitled
			// even if the check failed. A titled name that clashes keeps the activity open.
			setResult(RESULT_OK);
			finish();
		}
	}

    /**
     * Swipeable callbacks. remove and undo pass through to the adapter, which broadcasts the list
     * change, and getFab and the two string ids supply the view and resources named for the
     * snackbar.
     */
    @Override
	public void remove(int position) {
		_adapter.remove(position);
	}

	@Override
	public View getFab() {
		return _add;
	}

	@Override
	public int getRemovedString() {
		return R.string.multiview_edit_snackbar_removed;
	}

	@Override
	public int getUndoString() {
		return R.string.multiview_edit_snackbar_action_undo;
	}

	@Override
	public void undo() {
		_adapter.undo();
	}

	/**
	 * UpdateUiCallback methods left empty, so errors and credential prompts are ignored on this
	 * screen.
	 */
	@Override
	public void onError(String error) { }

	@Override
	public void promptForCredentials() { }

	/**
	 * Opens ChannelSelectActivity with only the multiview id and no EXTRA_CHANNEL, under
	 * REQUEST_CODE_NEW_CHANNEL.
	 */
	@Override
	public void fabOnClick(View view) {
		Timber.i("current multiview: " + _multiview);
		startActivityForResult(
				new Intent(this, ChannelSelectActivity.class).putExtra(ChannelSelectActivity.EXTRA_MULTIVIEW, _multiview.getId()),
				REQUEST_CODE_NEW_CHANNEL
		);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			// The action bar's home button runs the same name and channel checks as the back
			// button.
			case android.R.id.home:
				this.onBackPressed();
				return true;
			default:
				return super.onOptionsItemSelected(item);
		}
	}

	/**
	 * Row tap listener, one per view holder. The holder's update sets _channel on each bind, and a
	 * cleared weak reference makes the tap do nothing.
	 */
	static final class MultiViewChannelOnClickListener implements View.OnClickListener {
		private MultiViewChannel _channel;
		private final WeakReference<MultiViewEditActivity> _activity;

		MultiViewChannelOnClickListener(WeakReference<MultiViewEditActivity> activity) {
			_activity = activity;
		}

		@Override
		public void onClick(View v) {
			MultiViewEditActivity activity = _activity.get();
			if (activity != null) {
				// Passes both the multiview id and the bound channel's id under
				// REQUEST_CODE_EDIT_CHANNEL, reading the outer activity's private field directly.
				activity.startActivityForResult(new Intent(activity, ChannelSelectActivity.class)
								.putExtra(ChannelSelectActivity.EXTRA_MULTIVIEW, activity._multiview.getId())
								.putExtra(ChannelSelectActivity.EXTRA_CHANNEL, _channel.getId()),
						REQUEST_CODE_EDIT_CHANNEL
				);
			}
		}

		void setChannel(MultiViewChannel channel) {
			_channel = channel;
		}
	}

	/**
	 * Color button listener, bound the same way as the row listener. It opens a LobsterPicker
	 * dialog built from dialog_colorpicker.
	 */
	static final class MultiViewChannelColorOnClickListener implements View.OnClickListener {
		private MultiViewChannel _channel;
		private final WeakReference<MultiViewEditActivity> _activity;

		MultiViewChannelColorOnClickListener (WeakReference<MultiViewEditActivity> activity) {
			_activity = activity;
		}

		@Override
		public void onClick(View v) {
			final MultiViewEditActivity activity = _activity.get();
			if (activity != null) {
				LayoutInflater inflater = LayoutInflater.from(activity);
				final LobsterPicker lobsterPicker = (LobsterPicker) inflater.inflate(R.layout.dialog_colorpicker, null);
				// The picker history starts from the channel's current color. Confirming saves the
				// picked color to the channel and calls updateUi so the row repaints, while "no"
				// or cancelling leaves it unchanged.
				lobsterPicker.setHistory(_channel.getColor());
				new AlertDialog.Builder(activity)
						.setView(lobsterPicker)
						.setTitle("Choose a color")
						.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								_channel.setColor(lobsterPicker.getColor());
								_channel.save();
								activity.updateUi();
							}
						})
						.setNegativeButton(android.R.string.no, null)
						.setCancelable(true)
						.show();
			}
		}

		void setChannel (MultiViewChannel channel) {
			_channel = channel;
		}
	}
}
