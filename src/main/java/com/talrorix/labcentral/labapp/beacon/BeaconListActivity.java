/*
 * Lists the stored beacons that the ranging base class last found in range, taken from the shared
 * BEACONS_IN_RANGE list. While the activity is started it listens for the ACTION_BEACONS_UPDATED
 * broadcast and refreshes its adapter from that list, switching between the list and an empty
 * view. Tapping a row opens BeaconActivity with that beacon's database id. The bottom beacon
 * button, which in other screens opens this list, is disabled here.
 */
package com.talrorix.labcentral.labapp.beacon;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.talrorix.labcentral.labapp.LabUtils;
import com.talrorix.labcentral.labapp.R;
import com.talrorix.labcentral.labapp.recycle.DividerItemDecoration;
import com.talrorix.labcentral.labapp.recycle.RecycleViewHolder;
import com.talrorix.labcentral.labapp.recycle.RecyclerDatabaseDisplayAdapter;

import java.lang.ref.WeakReference;

public class BeaconListActivity extends BeaconRangingActivity {
    private LabBeaconAdapter _adapter;
    private RecyclerView _beaconList;
    private View _error;

    /**
     * Registered in onStart and unregistered in onStop, so list refreshes only arrive while the
     * activity is started.
     */
    private final BroadcastReceiver _receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            switch(action) {
                case ACTION_BEACONS_UPDATED:
                    Log.v("BeaconListActivity", "Updating list!");
                    updateList();
            }
        }
    };

    /**
     * Copies the shared in-range list into the adapter. An empty adapter brings the error view
     * forward, and otherwise the list is shown.
     */
    private void updateList() {
        _adapter.updateItems(BEACONS_IN_RANGE);
        if (_adapter.isEmpty()) {
            LabUtils.crossfade(_error, _beaconList);
        }
        else {
            LabUtils.crossfade(_beaconList, _error);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_beacon_list);
        LabUtils.setSupportActionBar(this);
        LabUtils.setUpActionBar(this, "LabBeacons");
        _error = findViewById(R.id.beacons_empty);
        _beaconList = findViewById(R.id.beacons_list);
        _beaconList.setLayoutManager(new LinearLayoutManager(this));

        if (_adapter == null) {
            _adapter = new LabBeaconAdapter(this);
        }
        _beaconList.setAdapter(_adapter);
        _beaconList.addItemDecoration(new DividerItemDecoration(this));
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);

        // This runs after the base onPostCreate has looked up the button and set its listener.
        // Disabling it stops this screen from opening another copy of itself.
        _beacon.setEnabled(false);
    }

    @Override
    protected void onStart() {
        super.onStart();
        registerReceiver(_receiver, makeIntentFilter());
        // Refreshes right after registering so that ranging results broadcast while the activity
        // was stopped still appear.
        updateList();
    }

    @Override
    protected void onStop() {
        super.onStop();
        unregisterReceiver(_receiver);
    }

    private static IntentFilter makeIntentFilter() {
        final IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(ACTION_BEACONS_UPDATED);
        return intentFilter;
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // The action bar's home button behaves like back.
            case android.R.id.home:
                onBackPressed();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Its items come from updateItems with the in-range list, not from its own query.
     */
    private final static class LabBeaconAdapter extends RecyclerDatabaseDisplayAdapter
                                                            <LabBeaconAdapter.LabBeaconViewHolder, LabBeacon> {
        private LabBeaconAdapter(Context context) { super(context, LabBeacon.class); }

        @Override
        public LabBeaconViewHolder getViewHolder(ViewGroup parent, int viewType) {
            return new LabBeaconViewHolder(_inflater.inflate(R.layout.item_dashboard, parent, false),
                                        _context);
        }
        static final class LabBeaconViewHolder extends RecycleViewHolder<LabBeacon> {
            private final TextView _labBeacon;
            private final LabBeaconOnClickListener _listener;

            /**
             * One click listener per holder, retargeted to a new beacon id on each update.
             */
            private LabBeaconViewHolder(View itemView, WeakReference<Context> context) {
                super(itemView);
                _labBeacon = itemView.findViewById(R.id.item_text);
                _listener = new LabBeaconOnClickListener(context);
                itemView.setOnClickListener(_listener);
            }

            @Override
            protected void update(LabBeacon object) {
                Log.v("BeaconListActivity", object.getName());
                _labBeacon.setText(object.getName());
                _listener.setBeaconId(object.getId());
            }
        }

    }

    /**
     * Holds only the id of the bound beacon, which starts at 0 until setBeaconId is called.
     */
    private static final class LabBeaconOnClickListener implements View.OnClickListener {
        private final WeakReference<Context> _context;
        private long _beaconId;

        private LabBeaconOnClickListener(WeakReference<Context> context) {
            _context = context;
        }
        @Override
        public void onClick(View v) {
            Context context = _context.get();
            if (context != null) {
                // BeaconActivity.onNewActivity reads this extra to load the beacon.
                context.startActivity(new Intent(context, BeaconActivity.class)
                        .putExtra(BeaconActivity.EXTRA_BEACON, _beaconId));
            }
        }

        private void setBeaconId(long beaconId) {
            _beaconId = beaconId;
        }
    }
}
