/*
 * Lists the LabService rows of one beacon, passing the beacon to the base adapter together with
 * the item class. Each row shows the service name and carries a
 * BeaconActivity.ServiceOnClickListener that is rebound to the row's service on each update.
 */
package com.talrorix.labcentral.labapp.beacon;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.talrorix.labcentral.labapp.R;
import com.talrorix.labcentral.labapp.recycle.RecycleViewHolder;
import com.talrorix.labcentral.labapp.recycle.RecyclerDatabaseDisplayAdapter;

import java.lang.ref.WeakReference;

public class ServiceAdapter extends RecyclerDatabaseDisplayAdapter<ServiceAdapter.ServiceViewHolder, LabService> {

    ServiceAdapter(Context context, LabBeacon beacon) {
        super(context, LabService.class, beacon);
    }

    @Override
    public ServiceViewHolder getViewHolder(ViewGroup parent, int viewType) {
        // Reuses the item_dashboard row layout and its item_text view.
        return new ServiceViewHolder(
                _inflater.inflate(R.layout.item_dashboard, parent, false), _context);
    }

    static final class ServiceViewHolder extends RecycleViewHolder<LabService> {
        private final TextView _service;
        private final BeaconActivity.ServiceOnClickListener _listener;

        private ServiceViewHolder(View itemView, WeakReference<Context> context) {
            super(itemView);
            _service = itemView.findViewById(R.id.item_text);
            // One listener per holder, so a recycled row's click follows the most recently bound
            // service.
            _listener = new BeaconActivity.ServiceOnClickListener(context);
            itemView.setOnClickListener(_listener);
        }

        @Override
        protected void update(LabService object) {
            _service.setText(object.getName());
            // This must run before any click, because the listener has no service until it is set.
            _listener.setService(object);
        }
    }
}
