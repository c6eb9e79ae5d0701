/*
 * Binds MultiView rows to list items for the CRUD list screen. Each view holder inflates the
 * shared item_dashboard layout, shows the record's name in item_text, and attaches one
 * MultiViewListOnClickListener to the whole row. update() points that listener at the bound
 * record, so clicks and long clicks act on the row currently shown.
 */
package com.talrorix.labcentral.labapp.multiview;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.talrorix.labcentral.labapp.Parent;
import com.talrorix.labcentral.labapp.R;
import com.talrorix.labcentral.labapp.recycle.RecycleViewHolder;
import com.talrorix.labcentral.labapp.recycle.RecyclerDatabaseCrudAdapter;

final class MultiViewListAdapter
		extends RecyclerDatabaseCrudAdapter<MultiViewListAdapter.MultiViewListViewHolder, MultiView> {
	private final Activity _activity;

	MultiViewListAdapter(final Activity activity, final Parent<MultiView> dashboard) {
		super(activity, MultiView.class, dashboard);
		_activity = activity;
	}

	@Override
	public MultiView getNewItem(final MultiView item) {
		// Builds a fresh MultiView from the given one through MultiView's single-argument
		// constructor, for the base adapter to use.
		return new MultiView(item);
	}

	@Override
	public MultiViewListViewHolder getViewHolder(
			final ViewGroup parent, final int viewType) {
		return new MultiViewListViewHolder(
				_inflater.inflate(R.layout.item_dashboard, parent, false),
				_activity
		);
	}

	static final class MultiViewListViewHolder
			extends RecycleViewHolder<MultiView> {
		private final TextView _multiview;
		private final MultiViewListActivity.MultiViewListOnClickListener _listener;

		private MultiViewListViewHolder(final View itemView,
		                                final Activity activity) {
			super(itemView);
			_multiview = itemView.findViewById(R.id.item_text);
			// One listener per holder, created once and reused as the holder is rebound to
			// different rows.
			_listener = new MultiViewListActivity.MultiViewListOnClickListener(activity);
			itemView.setOnClickListener(_listener);
			itemView.setOnLongClickListener(_listener);
		}

		@Override
		protected void update(final MultiView item) {
			_multiview.setText(item.getName());
			_listener.setMultiView(item);
		}
	}
}
