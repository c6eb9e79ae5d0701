package com.talrorix.labcentral.labapp.multiview;

import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewStub;
import android.widget.LinearLayout;

import androidx.appcompat.app.AppCompatActivity;

import com.talrorix.labcentral.labapp.LabUtils;
import com.talrorix.labcentral.labapp.R;
import com.talrorix.labcentral.labapp.plot.PlotFragment;
import com.activeandroid.Model;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import timber.log.Timber;

/**
 * Full-screen view of one multiview, with each channel in its own plot slot (six at most) and one
 * update manager per test cell.
 */
public class MultiViewDisplayActivity extends AppCompatActivity {
	public static final String EXTRA_MULTIVIEW_ID = "multiview_id";

	/**
	 * Equal to PLOT_IDS.length. setUpPlots gives channel i the slot PLOT_IDS[i], so a multiview
	 * must hold no more channels than this.
	 */
	static final int MAX_DISPLAYED_PLOTS = 6;

	/**
	 * An array of plot ids, for use when looking up fragments or views by Id.
	 */
	private static final int[] PLOT_IDS = new int[] {
			R.id.plot_1,
			R.id.plot_2,
			R.id.plot_3,
			R.id.plot_4,
			R.id.plot_5,
			R.id.plot_6
	};

	private View _content;
	private boolean _fromPause;

	/**
	 * Delay in milliseconds before the system UI is hidden.
	 */
	private static final int UI_ANIMATION_DELAY = 300;
	private final Handler _hideHandler = new Handler();
	private final Runnable _initialHideRunnable = new Runnable() {
		@Override
		public void run() {
			hide();
		}
	};
	private final Runnable _hideRunnable = new Runnable() {
		@Override
		public void run() {
			// Delayed removal of status and navigation bar
			_content.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LOW_PROFILE
					| View.SYSTEM_UI_FLAG_FULLSCREEN
					| View.SYSTEM_UI_FLAG_LAYOUT_STABLE
					| View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
					| View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
					| View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
		}
	};

	private MultiView _multiview;
	private String _dashboard;
	private boolean _visible;

	private Collection<MultiViewUpdateManager> _displayCells = new ArrayList<>(MAX_DISPLAYED_PLOTS);

	private Intent intent;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		intent = getIntent();

		// A saved id wins over the intent extra, so a recreated activity reloads the same
		// multiview. With neither present the id is 0.
		long displayMultiviewId = savedInstanceState != null ?
				savedInstanceState.getLong(EXTRA_MULTIVIEW_ID) :
				getIntent().getLongExtra(EXTRA_MULTIVIEW_ID, 0L);

		_multiview = Model.load(MultiView.class, displayMultiviewId);
		_dashboard = _multiview.getDashboard();

		List<MultiViewChannel> channels = _multiview.items();

		setUpLayout(channels.size());

		setUpPlots(channels);

		// The update managers were just built, so they start here, also when recreated from saved
		// state; orientation changes relaunch through onConfigurationChanged
		startUpdates();
	}

	/**
	 * Both orientations relaunch with the intent that started this instance. The new instance runs
	 * onCreate with no saved state, so it picks the layout for the new orientation and starts
	 * updates itself.
	 */
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// Checks the orientation of the screen and restarts with the matching layout
		if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE){
				finish();
				startActivity(intent);
			}
			else if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT){
				finish();
				startActivity(intent);
			}
	}


	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);

		// Trigger the initial hide() shortly after the activity has been
		// created, to briefly hint to the user that UI controls
		// are available.
		_hideHandler.removeCallbacks(_initialHideRunnable);
		// Pending hides are removed first, so posting again cannot queue two initial hides.
		_hideHandler.postDelayed(_initialHideRunnable, 100);
	}

	@Override
	protected void onResume() {
		// Only the portrait root is recoloured. A layout without that id keeps the black
		// background.
		if (MultiView.THEME_LIGHT == _multiview.getTheme()) {
			if (findViewById(R.id.multiview_portrait) != null) {
				Timber.i("Changing background to white.");
				findViewById(R.id.multiview_portrait).setBackgroundResource(R.color.background);
			}
			else {
				Timber.i("keeping the background black...");
			}
		}
		super.onResume();
		// onCreate already started updates. Restarting them here only after a pause avoids a
		// second start, and pairs with removeAllHandlerCallbacks in onPause.
		if (_fromPause) {
			startUpdates();
		}
		_fromPause = false;
	}

	@Override
	protected void onPause() {
		super.onPause();
		removeAllHandlerCallbacks();
		_fromPause = true;
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		// Read back in onCreate so the same multiview is reloaded after recreation.
		outState.putLong(EXTRA_MULTIVIEW_ID, _multiview.getId());
		super.onSaveInstanceState(outState);
	}

	private void setUpLayout (int channelsSize) {

		setContentView(R.layout.activity_multiview_display);
		final boolean isPortrait;

		// load appropriately-sized plot layout into multiview frame, set up portrait weight
		final int layout;
		if (LabUtils.isLandscape(this)) {
			// Slot layout follows the channel count, e.g. 3 channels use the "two" layout and 5
			// use the "three" layout.
			layout = getLandscapeResource(channelsSize);
			isPortrait = false;
		}
		else {
			layout = R.layout.include_multiview_display_portrait;
			isPortrait = true;
		}

		ViewStub stub = findViewById(R.id.multiview_content);
		stub.setLayoutResource(layout);
		stub.inflate();
		if (isPortrait && 1 == channelsSize) {
			((LinearLayout) findViewById(R.id.multiview_portrait)).setWeightSum(2f);
		}

		// Must be true before the click listener runs, because the first tap decides between hide
		// and show from it.
		_visible = true;

		// Set up the user interaction to manually show or hide the system UI.
		_content = findViewById(R.id.fullscreen_content);
		if (MultiView.THEME_LIGHT == _multiview.getTheme()) {
			if (findViewById(R.id.multiview_portrait) != null) {
				Timber.i("Changing background to white.");
				findViewById(R.id.multiview_portrait).setBackgroundResource(R.color.background);
				findViewById(R.id.bottom_bar_logo_only).setBackgroundResource(R.color.background);
			}
			else {
				Timber.i("keeping the background black...");
			}
		}
		else {
			findViewById(R.id.bottom_bar_logo_only).setBackgroundColor(Color.BLACK);
		}

		// Tapping the content toggles the system UI.
		_content.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				if (_visible) {
					hide();
				} else {
					show();
				}
			}
		});
	}

	/**
	 * Channel order decides plot order. Channels are grouped by test cell name. For cells A, B, A
	 * this gives two managers, with the first and third channels sharing A's manager. A new
	 * manager is made only for a name not yet seen. TextUtils.equals counts two null names as
	 * equal.
	 */
	private void setUpPlots (List<MultiViewChannel> channels) {

		// Plots are filled in list order; channels are grouped into one update manager per test cell.
		int index = 0;
		MultiViewUpdateManager cell = null;
		for (MultiViewChannel channel : channels) {
			PlotFragment plot = (PlotFragment) getSupportFragmentManager().findFragmentById(PLOT_IDS[index++]);
			plot.setColor(channel.getColor());
			plot.setTheme(channel.getMultiview().getTheme());
			plot.setUpPlot();

			channel.setPlot(plot);

			if (cell == null) {
				cell = new MultiViewUpdateManager(this, _dashboard, channel);
				_displayCells.add(cell);
			}
			else {
				// check to see if item should be added to current cell
				final String cellName = cell.getTestCell();
				if (TextUtils.equals(cellName, channel.getTestCell())) {
					cell.add(channel);
				}
				else {
					// search for another one of the same name before creating a new one.
					cell = null;
					for (MultiViewUpdateManager c : _displayCells) {
						if (TextUtils.equals(c.getTestCell(), channel.getTestCell())) {
							c.add(channel);
							cell = c;
							break;
						}
					}
					if (cell == null) {
						cell = new MultiViewUpdateManager(this, _dashboard, channel);
						_displayCells.add(cell);
					}
				}

			}
		}

		// Hide the plots that have no channel
		for (; index < PLOT_IDS.length; index++) {
			View plot = findViewById(PLOT_IDS[index]);
			if (plot != null)
				plot.setVisibility(View.GONE);
		}
	}

	/**
	 * The flag flips at once so the next tap calls show, while the bars go away only after
	 * UI_ANIMATION_DELAY (300 ms).
	 */
	private void hide() {
		_visible = false;

		// Schedule a runnable to remove the status and navigation bar after a delay
		_hideHandler.postDelayed(_hideRunnable, UI_ANIMATION_DELAY);
	}

	/**
	 * Cancelling the pending hide keeps a hide posted less than 300 ms earlier from undoing this
	 * show.
	 */
	private void show() {
		// Show the system bar
		_content.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
				| View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
		_visible = true;

		// Cancel any pending hide
		_hideHandler.removeCallbacks(_hideRunnable);
	}

	/**
	 * Tells each plot in this multiview to call for updates from the dashboard.
	 */
	private void startUpdates() {
		for (MultiViewUpdateManager cell : _displayCells) {
			cell.startDownloads();
		}
	}

	/**
	 * Stops each manager's posted update callbacks. startUpdates is called again from onResume
	 * after a pause.
	 */
	private void removeAllHandlerCallbacks() {
		for (MultiViewUpdateManager cell : _displayCells) {
			cell.removeHandlerCallbacks();
		}
	}

	@Override
	public void onBackPressed() {
		finish();
		super.onBackPressed();
	}

	/**
	 * No channels (saved anyway) use the "one" layout with its slot hidden. Counts outside 0 to 6
	 * return 0.
	 */
	private static int getLandscapeResource (int channels) {
		switch(channels) {
			case 0:
			case 1: return R.layout.include_multiview_display_one;
			case 2:
			case 3:
			case 4: return R.layout.include_multiview_display_two;
			case 5:
			case 6: return R.layout.include_multiview_display_three;
			default: return 0;
		}
	}
}
