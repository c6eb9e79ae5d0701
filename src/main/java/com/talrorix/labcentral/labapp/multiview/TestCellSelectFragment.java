/*
 * Lets the user pick one of a dashboard's test cells and then hands off to channel selection. On
 * first creation it reads the dashboard name from its arguments and starts a TestCells web
 * request; that request's listener syncs the local test-cell table with the server's list. After
 * recreation it restores the name from the saved bundle and does not refetch. A tap on a cell
 * replaces this fragment with ChannelSelectFragment, records the chosen cell and retitles the host
 * activity.
 */
package com.talrorix.labcentral.labapp.multiview;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;

import com.talrorix.labcentral.labapp.AppDBSingleton;
import com.talrorix.labcentral.labapp.AppDatabase;
import com.talrorix.labcentral.labapp.R;
import com.talrorix.labcentral.labapp.dashboard.Dashboard;
import com.talrorix.labcentral.labapp.recycle.RecyclerDisplayAdapter;
import com.talrorix.labcentral.labapp.testcell.TestCell;
import com.talrorix.labcentral.labapp.views.EndpointFragment;
import com.talrorix.labcentral.labapp.webservice.LabEndpointResultListener;
import com.talrorix.labcentral.labapp.webservice.LabWebservice;
import com.talrorix.labcentral.labapp.webservice.TestCells;

import java.lang.ref.WeakReference;
import java.util.List;

import timber.log.Timber;

public class TestCellSelectFragment extends EndpointFragment {
	static final String TAG = TestCellSelectFragment.class.getSimpleName();
	private static final String EXTRA_DASHBOARD = "dashboard";
	/**
	 * Static so the static result listener can reach it; both onNewFragment and onSavedFragment
	 * set it before any query runs.
	 */
	private static AppDatabase db;
	private String _dashboard;
	private String _testCell;

	/**
	 * Stores the dashboard name in the arguments bundle, where onNewFragment reads it back.
	 */
	static TestCellSelectFragment getInstance(final String dashboard) {
		final TestCellSelectFragment testCellSelectFragment
				= new TestCellSelectFragment();
		final Bundle bundle = new Bundle();
		bundle.putString(EXTRA_DASHBOARD, dashboard);
		testCellSelectFragment.setArguments(bundle);

		return testCellSelectFragment;
	}

	String getTestCell() {
		return _testCell;
	}

	private void setTestCell(final String testCell) {
		_testCell = testCell;
	}

	@Override
	public void onNewFragment() {
		_dashboard = getArguments().getString(EXTRA_DASHBOARD);
		db = AppDBSingleton.getInstance(getContext()).getDb();
		// Runs with the shared listener, which updates the database that TestCellSelectAdapter
		// later reads.
		new LabWebservice(getContext(), new TestCells(_dashboard,
				TestCellsResultListener.INSTANCE)).execute();
	}

	@Override
	public void onSavedFragment(final Bundle savedInstanceState) {
		_dashboard = savedInstanceState.getString(EXTRA_DASHBOARD);
		db = AppDBSingleton.getInstance(getContext()).getDb();
	}

	@Override
	public RecyclerDisplayAdapter<TestCellSelectAdapter.TestCellsViewHolder,
			TestCell> getAdapter
			() {
		return new TestCellSelectAdapter(getContext())
				.setFragmentAndDashboard(this,
						db.dashboardDAO().getDashboardByName(_dashboard));
	}

	@Override
	public int getLayoutResource() {
		return R.layout.fragment_test_cells;
	}

	@Override
	public int getRecyclerViewResource() {
		return R.id.test_cells_list;
	}

	@Override
	public int getThrobberResource() {
		return R.id.test_cells_throbber;
	}

	@Override
	public int getErrorResource() {
		return R.id.test_cells_empty;
	}

	@Override
	public void addToSaveInstanceState(final Bundle outState) {
		outState.putString(EXTRA_DASHBOARD, _dashboard);
	}

	@Override
	public LabEndpointResultListener getInstance() {
		return TestCellsResultListener.INSTANCE;
	}

	/**
	 * One shared instance serves every fragment, so it holds no fragment reference and reaches the
	 * database through the static db.
	 */
	private static final class TestCellsResultListener
			extends LabEndpointResultListener<TestCells> {
		private static final TestCellsResultListener INSTANCE
				= new TestCellsResultListener();

		@Override
		public boolean onPostExecute(final TestCells testCells) {
			final List<TestCell> newTestCells = testCells.getTestCells();

			Timber.i("newTestCells: " + newTestCells);

			final Dashboard dashboard = db.dashboardDAO()
					.getDashboardByName(testCells.getDashboard());

			final List<TestCell> oldTestCells = db.testCellDAO()
					.getTestCellsForDashboard(dashboard.getId());

			// Drop stored cells the server no longer reports; what remains in the new list gets inserted
			for (final TestCell oldTestCell : oldTestCells) {
				boolean remove = true;
				// Cells match by name through TextUtils.equals. A match is removed from the new
				// list and the loop breaks at once, so the list is not iterated again after the
				// change. Example: stored {A, B}, server {B, C}. A finds no match and is deleted;
				// B matches and leaves the new list, so only C is inserted.
				for (final TestCell testCell : newTestCells) {
					if (TextUtils.equals(testCell.get_name(),
							oldTestCell.get_name())) {
						newTestCells.remove(testCell);
						remove = false;
						break;
					}
				}
				if (remove) {
					db.testCellDAO().deleteTestCells(oldTestCell);
				}
			}

			for (final TestCell newTestCell : newTestCells) {
				db.testCellDAO().insertTestCells(newTestCell);
			}

			return true;
		}
	}

	@SuppressWarnings("ClassNameSameAsAncestorName")
	static class TestCellSelectOnClickListener implements View.OnClickListener {
		private final String _dashboard;
		private final WeakReference<TestCellSelectFragment> _fragment;
		private String _testCell;

		TestCellSelectOnClickListener(final TestCellSelectFragment fragment,
		                              final String dashboard) {
			_fragment = new WeakReference<>(fragment);
			_dashboard = dashboard;
		}

		void setTestCell(final String testCell) {
			_testCell = testCell;
		}

		@Override
		public void onClick(final View view) {
			// Adding the replacement to the back stack lets Back return to this list with the same
			// dashboard.
			_fragment.get().getFragmentManager().beginTransaction()
					.replace(R.id.container,
							ChannelSelectFragment.getInstance(_dashboard, _testCell),
							ChannelSelectFragment.TAG)
					.addToBackStack(null).commit();
			// Records the choice on the fragment, where getTestCell reads it. The next line casts
			// the host activity to ChannelSelectActivity, so this fragment must live in one.
			_fragment.get().setTestCell(_testCell);

			((ChannelSelectActivity) _fragment.get().getActivity()).updateTitle(_testCell);
		}
	}
}
