/*
 * Shows the services stored for one beacon, which is loaded by database id from the launching
 * intent or from saved state. The list is built by a ServiceAdapter over that beacon, inside the
 * layout and view ids this class reports to DatabaseDisplayActivity. Tapping a service row opens a
 * screen chosen by the service's type code: a dashboard screen, a plot for a test cell whose URL
 * holds "dashboard/cell", or a browser search on the configured server.
 */
package com.talrorix.labcentral.labapp.beacon;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;

import com.talrorix.labcentral.labapp.LabUtils;
import com.talrorix.labcentral.labapp.R;
import com.talrorix.labcentral.labapp.plot.PlotActivity;
import com.talrorix.labcentral.labapp.recycle.RecyclerDatabaseDisplayAdapter;
import com.talrorix.labcentral.labapp.testcell.TestCellActivity;
import com.talrorix.labcentral.labapp.views.DatabaseDisplayActivity;
import com.activeandroid.Model;

import java.lang.ref.WeakReference;

public class BeaconActivity extends DatabaseDisplayActivity{
    public static final String EXTRA_BEACON = "beacon";

    /**
     * Simple query to search for the elab of the given name.
     */
    private static final String FORMAT_URL = "%1$s%2$s/QUERY_SEARCH_ELAB_SUBMIT?name=%3$s&public=true";
    /**
     * May be null when no row has the requested id, which is why getActionBarTitle checks it.
     */
    private LabBeacon _beacon;

    @Override
    public void onNewActivity() {
        // A missing extra gives -1, and that id is passed to the load.
        _beacon = LabBeacon.load(LabBeacon.class, getIntent().getLongExtra(EXTRA_BEACON, -1));
    }

    @Override
    public void onSavedActivity(Bundle savedInstanceState) {
        // Reads the id that onSaveInstanceState stored under the same key.
        _beacon = LabBeacon.load(LabBeacon.class, savedInstanceState.getLong(EXTRA_BEACON));
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // The id the beacon was loaded by, under the key onSavedActivity reads.
        outState.putLong(EXTRA_BEACON, getIntent().getLongExtra(EXTRA_BEACON, -1));
        super.onSaveInstanceState(outState);
    }

    @Override
    public String getActionBarTitle() {
        // The title falls back to an empty string when the beacon could not be loaded.
        return _beacon != null ? _beacon.getName() : "";
    }

    @Override
    public RecyclerDatabaseDisplayAdapter<ServiceAdapter.ServiceViewHolder, LabService> getAdapter() {
        return new ServiceAdapter(this, _beacon);
    }

    @Override
    public int getErrorResource() {
        return R.id.services_empty;
    }

    @Override
    public int getLayoutResource() {
        return R.layout.activity_beacon;
    }

    @Override
    public int getRecyclerViewResource() {
        return R.id.services_list;
    }

    @Override
    public int getThrobberResource() {
        return R.id.services_throbber;
    }

    /**
     * Each ServiceAdapter view holder owns one listener and rebinds it to a new service through
     * setService when the row is reused. The context is held weakly, so a click after the context
     * has been collected starts nothing.
     */
    static final class ServiceOnClickListener implements View.OnClickListener {
        private final WeakReference<Context> _context;
        private LabService _service;

        ServiceOnClickListener(WeakReference<Context> context) {
            _context = context;
        }

        @Override
        public void onClick(View view) {
            final Context context = _context.get();
            if (context != null) {
                Intent intent = null;
                switch (_service.getType()) {
                    case LabService.TYPE_DASHBOARD:
                        intent = new Intent(context, TestCellActivity.class)
                            .putExtra("extra_dashboard", _service.getUrl());
                        break;

                    case LabService.TYPE_SEARCH:
                        // The scheme and base URL are joined with nothing between them, and the
                        // service URL is percent-encoded as the name. For example, a service URL
                        // "cell A" becomes name=cell%20A in the query.
                        intent = new Intent(Intent.ACTION_VIEW, Uri.parse(
                            String.format(FORMAT_URL,
                                    LabUtils.getServerScheme(context),
                                    LabUtils.getServerBaseUrl(context),
                                    Uri.encode(_service.getUrl()))));
                        break;

                    case LabService.TYPE_TEST_CELL:
                        // The stored URL must hold at least one slash. For example, "dash1/cellA"
                        // gives urls[0] "dash1" for the dashboard and urls[1] "cellA" for the test
                        // cell.
                        final String[] urls = _service.getUrl().split("/");
                        intent = new Intent(context, PlotActivity.class)
                            .putExtra("dashboard", urls[0])
                            .putExtra("test_cell", urls[1]);
                        break;

                }

                context.startActivity(intent);
            }
        }


        /**
         * Called from ServiceAdapter.ServiceViewHolder.update each time a row is bound, and must
         * run before the first click.
         */
        void setService(LabService service) {
            _service = service;
        }
    }
}
