/*
 * Supplies the test cells stored for one dashboard to the test-cell picker list.
 * setFragmentAndDashboard must run before reload or any view holder is built. reload looks the
 * dashboard up by that name and loads its test cells from the local database, and each holder's
 * click listener needs the fragment and dashboard name. Each row shows a cell name and passes taps
 * to TestCellSelectFragment's listener.
 */
package com.talrorix.labcentral.labapp.multiview;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.talrorix.labcentral.labapp.AppDBSingleton;
import com.talrorix.labcentral.labapp.AppDatabase;
import com.talrorix.labcentral.labapp.R;
import com.talrorix.labcentral.labapp.dashboard.Dashboard;
import com.talrorix.labcentral.labapp.recycle.RecycleViewHolder;
import com.talrorix.labcentral.labapp.recycle.RecyclerDisplayAdapter;
import com.talrorix.labcentral.labapp.testcell.TestCell;

import java.util.List;

import timber.log.Timber;

final class TestCellSelectAdapter
		extends RecyclerDisplayAdapter<TestCellSelectAdapter.TestCellsViewHolder,
		TestCell> {
	/**
	 * Static, so the handle set by the latest constructor is shared by every instance.
	 */
	private static AppDatabase db;
	private String _dashboard;
	private TestCellSelectFragment _fragment;

	TestCellSelectAdapter(final Context context) {
		super(context);
		db = AppDBSingleton.getInstance(context).getDb();
	}

	@Override
	public void reload() {
		final Dashboard dashboard = db.dashboardDAO()
				.getDashboardByName(_dashboard);

		final List<TestCell> testCells = db.testCellDAO()
				.getTestCellsForDashboard(dashboard.getId());

		// Logs the whole list on each reload.
		Timber.i("testCells: " + testCells);
		updateItems(testCells);
	}

	@Override
	public TestCellsViewHolder getViewHolder(final ViewGroup parent,
	                                         final int viewType) {
		return new TestCellsViewHolder(
				_inflater.inflate(R.layout.item_dashboard, parent, false),
				_fragment,
				_dashboard);
	}

	/**
	 * Keeps only the dashboard's name and returns this, so the call can be chained onto the
	 * constructor.
	 */
	TestCellSelectAdapter setFragmentAndDashboard(final TestCellSelectFragment
			                                              fragment,
	                                            final Dashboard dashboard) {
		_fragment = fragment;
		_dashboard = dashboard.get_name();
		return this;
	}

	@Override
	public TestCellsViewHolder onCreateViewHolder(final ViewGroup parent,
	                                              final int viewType) {
		// Builds the same holder as getViewHolder, but inflates with a LayoutInflater taken from
		// the parent's context instead of _inflater.
		final View view = LayoutInflater.from(parent.getContext())
				.inflate(R.layout.item_dashboard, parent, false);
		return new TestCellsViewHolder(view, _fragment, _dashboard);
	}

	static final class TestCellsViewHolder
			extends RecycleViewHolder<TestCell> {
		private final TextView _testCell;
		private final TestCellSelectFragment.TestCellSelectOnClickListener _listener;

		private TestCellsViewHolder(final View itemView,  final
				TestCellSelectFragment fragment, final String dashboard) {
			super(itemView);
			_testCell = itemView.findViewById(R.id.item_text);
			_listener = new TestCellSelectFragment.TestCellSelectOnClickListener(fragment, dashboard);
			// The listener goes on the TextView rather than the whole row, unlike
			// MultiViewListAdapter, which listens on the item view.
			_testCell.setOnClickListener(_listener);
		}

		@Override
		protected void update(final TestCell item) {
			final String name = item.get_name();

			Timber.i("name: " + name);

			_testCell.setText(name);
			// Rebinding points this holder's listener at the row's cell name, so a tap opens the
			// cell now shown.
			_listener.setTestCell(name);
		}
	}
}
