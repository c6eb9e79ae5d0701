/*
 * Binds the dashboards stored in the local database to a recycler list: reload reads every stored
 * row, and each row's holder shows the dashboard name and hands that name to a click listener that
 * opens the test cell screen for it.
 */
package com.talrorix.labcentral.labapp.dashboard;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.talrorix.labcentral.labapp.AppDBSingleton;
import com.talrorix.labcentral.labapp.AppDatabase;
import com.talrorix.labcentral.labapp.R;
import com.talrorix.labcentral.labapp.recycle.RecycleViewHolder;
import com.talrorix.labcentral.labapp.recycle.RecyclerDisplayAdapter;

import java.lang.ref.WeakReference;

final class DashboardAdapter extends RecyclerDisplayAdapter<DashboardAdapter.DashboardsViewHolder, Dashboard> {
	public static AppDatabase db;

	DashboardAdapter(Context context) {
		super(context);
		// Static, so the adapter built last sets the database that every instance reads from.
		db = AppDBSingleton.getInstance(context).getDb();
	}

	@Override
	public void reload() {
		// Reads on the calling thread; an empty table gives an empty list.
		updateItems(db.dashboardDAO().getAllDashboards());
	}

	@Override
	public DashboardsViewHolder getViewHolder(ViewGroup parent, int viewType) {
		return new DashboardsViewHolder(_inflater.inflate(R.layout.item_dashboard, parent, false), _context);
	}

	static final class DashboardsViewHolder extends RecycleViewHolder<Dashboard> {
		private final TextView _dashboard;
		private final DashboardFragment.DashboardOnClickListener _listener;

		private DashboardsViewHolder(View itemView, WeakReference<Context> context) {
			super(itemView);
			_dashboard = itemView.findViewById(R.id.item_text);
			_listener = new DashboardFragment.DashboardOnClickListener(context);
			itemView.setOnClickListener(_listener);
		}

		@Override
		protected void update(Dashboard dashboard) {
			String dash = dashboard.get_name();
			_dashboard.setText(dash);
			// Holders are reused for other rows, so the listener's name must be reset on every
			// bind, or a tap would open the previous row's dashboard.
			_listener.setDashboard(dash);
		}
	}
}
