/*
 * Shows the dashboard list screen: each new fragment fetches dashboards from the lab web service,
 * a shared listener reconciles the result with the local table, and the adapter shows what is
 * stored. The static db field is set in onNewFragment and read by the listener, so a fetch must
 * start from onNewFragment. On failure a dialog offers retry, which repeats the fetch, or going
 * back; tapping a row starts the test cell activity with that dashboard's name.
 */
package com.talrorix.labcentral.labapp.dashboard;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;

import com.talrorix.labcentral.labapp.AppDBSingleton;
import com.talrorix.labcentral.labapp.AppDatabase;
import com.talrorix.labcentral.labapp.MainActivity;
import com.talrorix.labcentral.labapp.R;
import com.talrorix.labcentral.labapp.recycle.RecyclerDisplayAdapter;
import com.talrorix.labcentral.labapp.testcell.TestCellActivity;
import com.talrorix.labcentral.labapp.views.EndpointFragment;
import com.talrorix.labcentral.labapp.webservice.Dashboards;
import com.talrorix.labcentral.labapp.webservice.LabEndpointResultListener;
import com.talrorix.labcentral.labapp.webservice.LabWebservice;

import java.lang.ref.WeakReference;
import java.util.Iterator;
import java.util.List;

/**
 * A fragment listing the dashboards fetched from the lab web service.
 */
public class DashboardFragment extends EndpointFragment {
	public static final String TAG = DashboardFragment.class.getSimpleName();
	/**
	 * Static so the static result listener can reach it; null until onNewFragment first runs.
	 */
	public static AppDatabase db;

	@Override
	public void onNewFragment() {
		db = AppDBSingleton.getInstance(getActivity()).getDb();

		// The singleton listener passed here is the same object getInstance returns, so results
		// reach the one instance.
		new LabWebservice(getContext(), new Dashboards(DashboardReportsResultListener.INSTANCE)).
				execute();
	}

	@Override
	public RecyclerDisplayAdapter getAdapter() {
		return new DashboardAdapter(getContext());
	}

	@Override
	public int getRecyclerViewResource() {
		return R.id.dashboards_list;
	}

	@Override
	public int getThrobberResource() {
		return R.id.dashboards_throbber;
	}

	@Override
	public int getErrorResource() {
		return R.id.dashboards_empty;
	}

	@Override
	public int getLayoutResource() {
		return R.layout.fragment_dashboards;
	}

	@Override
	public LabEndpointResultListener getInstance() {
		return DashboardReportsResultListener.INSTANCE;
	}

	@Override
	public void onResume() {
		super.onResume();
		Toolbar myToolbar = getActivity().findViewById(R.id.toolbar);
		myToolbar.setNavigationIcon(R.drawable.ic_arrow_back_white_24dp);
		myToolbar.setTitle("Dashboards");
		myToolbar.setNavigationOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				//Goes back to the previous screen
				if (getActivity() != null) {
					// Pops a fragment back stack entry when there is one, otherwise falls back to
					// the activity's own back handling.
					if (getActivity().getFragmentManager().getBackStackEntryCount() > 0) {
						getActivity().getFragmentManager().popBackStack();
					} else {
						getActivity().onBackPressed();
					}
				}
			}
		});
	}

	@Override
	public void onError(String message) {
		super.onError(message);
		TextView dashEmpty = getActivity().findViewById(R.id.dashboards_empty);
		// Hides the empty-list text so only the dialog reports the failure.
		dashEmpty.setVisibility(TextView.INVISIBLE);
		// Picks the message: with a connection the server error is shown, without one the network
		// error; both dialogs have the same buttons.
		if (MainActivity.isNetworkAvailable(getContext())) {
			AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
			builder
					.setMessage(R.string.server_error)
					.setPositiveButton(R.string.retry_button, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialogInterface, int i) {
							// Retry repeats the whole fetch, including setting db again.
							onNewFragment();
						}
					})
					.setNeutralButton(R.string.ok_button, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							//Goes back to the previous screen
							if (getActivity() != null) {
								if (getActivity().getFragmentManager().getBackStackEntryCount() > 0) {
									getActivity().getFragmentManager().popBackStack();
								} else {
									getActivity().onBackPressed();
								}
							}
						}
					});
			AlertDialog alertDialog = builder.create();
			alertDialog.show();
		} else {
			AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
			builder
					.setMessage(R.string.network_error)
					.setPositiveButton(R.string.retry_button, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialogInterface, int i) {
							onNewFragment();
						}
					})
					.setNeutralButton(R.string.ok_button, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							//Goes back to the previous screen
							if (getActivity() != null) {
								if (getActivity().getFragmentManager().getBackStackEntryCount() > 0) {
									getActivity().getFragmentManager().popBackStack();
								} else {
									getActivity().onBackPressed();
								}
							}
						}
					});
			AlertDialog alertDialog = builder.create();
			alertDialog.show();
		}
	}

	private static final class DashboardReportsResultListener extends LabEndpointResultListener<Dashboards> {
		private static final DashboardReportsResultListener INSTANCE = new DashboardReportsResultListener();

		@Override
		public boolean onPostExecute(Dashboards result) {
			// unlisted is true while no server entry has the stored dashboard's name, which marks
			// that dashboard for deletion.
			boolean unlisted = true;
			// The server list is shrunk in place as matches are found, so what remains afterwards
			// is exactly the dashboards not yet stored.
			List<Dashboard> serverDashboards = result.getDashboards();
			List<Dashboard> storedDashboards = db.dashboardDAO().getAllDashboards();
			// Drop stored dashboards the server no longer lists; keep only new ones to insert
			for (Dashboard dash : storedDashboards) {
				unlisted = true;
				for (Dashboard d : serverDashboards) {
					if (TextUtils.equals(d.get_name(), dash.get_name())) {
						serverDashboards.remove(d);
						unlisted = false;
						// Breaking right after remove stops the inner loop before it advances over
						// the modified list; with duplicate server names only the first is
						// removed, so the other is still inserted.
						break;
					}
				}
				if (unlisted) {
					db.dashboardDAO().deleteDashboards(dash);
				}
			}
			for (Dashboard dash : serverDashboards) {
				// Each insert runs in its own transaction.
				db.dashboardDAO().insertDashboard(dash);
			}
			return true;
		}
	}

	static class DashboardOnClickListener implements View.OnClickListener {
		/**
		 * A weak reference does not keep the context alive; once it is cleared, taps do nothing.
		 */
		private final WeakReference<Context> _context;
		private String _dashboard;

		DashboardOnClickListener(WeakReference<Context> context) {
			_context = context;
		}

		@Override
		public void onClick(View view) {
			Context context = _context.get();
			if (context != null) {
				Intent intent = new Intent(context, TestCellActivity.class)
						.putExtra("extra_dashboard", _dashboard);
				context.startActivity(intent);
			}
		}

		void setDashboard(String dashboard) {
			_dashboard = dashboard;
		}
	}
}
