/*
 * Lists the MultiView records stored for one dashboard and opens screens to create, view or edit
 * them. The dashboard name comes from an intent extra on first launch. After recreation it comes
 * from the saved bundle, and onSaveInstanceState writes it back, so items(), the title and the
 * create intent all read the same _dashboard field. The base DatabaseCrudActivity gets the layout,
 * view ids, adapter and snackbar strings through the overridden getters.
 */
package com.talrorix.labcentral.labapp.multiview;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.talrorix.labcentral.labapp.Parent;
import com.talrorix.labcentral.labapp.R;
import com.talrorix.labcentral.labapp.recycle.RecyclerDatabaseCrudAdapter;
import com.talrorix.labcentral.labapp.views.DatabaseCrudActivity;
import com.activeandroid.query.Select;

import java.lang.ref.WeakReference;
import java.util.List;

public class MultiViewListActivity extends DatabaseCrudActivity implements Parent<MultiView> {
	public static final String EXTRA_DASHBOARD = "dashboard";

	/**
	 * Request code for the create screen; onActivityResult checks it to decide whether the rest of
	 * the UI needs refreshing.
	 */
	private static final int REQUEST_CODE_NEW_MULTI_VIEW = 0x64;

	private String _dashboard;

	@Override
	public void onNewActivity() {
		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			_dashboard = extras.getString(EXTRA_DASHBOARD);
		}
	}

	@Override
	public void onSavedActivity(final Bundle savedInstanceState) {
		_dashboard = savedInstanceState.getString(EXTRA_DASHBOARD);
	}

	@Override
	public int getLayoutResource() {
		return R.layout.activity_multiview_list;
	}

	@Override
	public String getActionBarTitle() {
		return _dashboard;
	}

	@Override
	public int getFabResource() {
		return R.id.multiview_fab;
	}

	@Override
	public int getRecyclerViewResource() {
		return R.id.multiview_list;
	}

	@Override
	public int getThrobberResource() {
		return R.id.multiview_throbber;
	}

	@Override
	public int getErrorResource() {
		return R.id.multiview_empty;
	}

	@Override
	public RecyclerDatabaseCrudAdapter getAdapter() {
		return new MultiViewListAdapter(this, this);
	}

	@Override
	public List<MultiView> items() {
		// Selects only rows whose _dashboard column equals this activity's dashboard name.
		return new Select().from(MultiView.class).where("_dashboard = ?", _dashboard).execute();
	}

	@Override
	public void fabOnClick(View view) {
		startActivityForResult(
				new Intent(this, MultiViewEditActivity.class).putExtra(EXTRA_DASHBOARD, _dashboard),
				REQUEST_CODE_NEW_MULTI_VIEW);
	}

	@Override
	public int getRemovedString() {
		return R.string.multiview_snackbar_removed;
	}

	@Override
	public int getUndoString() {
		return R.string.multiview_snackbar_action_undo;
	}

	@Override
	protected void onActivityResult(final int requestCode,
	                                final int resultCode,
	                                final Intent data) {
		// The adapter reloads for every returning result, including edits started from a long
		// click with request code 0. updateUi runs only when the create screen returns RESULT_OK.
		_adapter.notifyDataSetChanged();
		_adapter.reload();
		if ((requestCode == REQUEST_CODE_NEW_MULTI_VIEW)
				&& (resultCode == RESULT_OK)) {
			updateUi();
		}
	}

	@Override
	protected void onSaveInstanceState(final Bundle outState) {
		outState.putString(EXTRA_DASHBOARD, _dashboard);
		super.onSaveInstanceState(outState);
	}

	/**
	 * Each view holder owns one of these for both click and long click, and points it at its
	 * current row through setMultiView, so _multiview must be set before a tap arrives. The
	 * activity is held weakly so the listener does not keep it alive.
	 */
	static final class MultiViewListOnClickListener implements
			View.OnClickListener, View.OnLongClickListener {
		private final WeakReference<Activity> _activity;
		private MultiView _multiview;

		MultiViewListOnClickListener(final Activity activity) {
			_activity = new WeakReference<>(activity);
		}

		void setMultiView(final MultiView multiview) {
			_multiview = multiview;
		}

		@Override
		public void onClick(final View view) {
			_activity.get()
					.startActivity(new Intent(_activity.get(), MultiViewDisplayActivity.class)
							.putExtra(MultiViewDisplayActivity.EXTRA_MULTIVIEW_ID, _multiview.getId()));
		}

		@Override
		public boolean onLongClick(final View view) {
			_activity.get()
					.startActivityForResult(
							new Intent(_activity.get(), MultiViewEditActivity.class)
									.putExtra(MultiViewEditActivity.EXTRA_ID, _multiview.getId()),
							0
					);
			// Returning true marks the long click as consumed, so Android does not also deliver
			// the ordinary click.
			return true;
		}
	}
}
