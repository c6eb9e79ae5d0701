/*
 * Second step of channel selection: fetches the channel names for one dashboard and test cell and
 * lists them with a ChannelSelectAdapter. A new fragment reads both values from the arguments set
 * by getInstance and starts a ChannelNames request; its result fills the adapter. A restored
 * fragment instead reads them, plus the last channel list, from saved state and does not fetch
 * again. It pushes the saved list into the adapter on its next updateUi. Each updateUi also copies
 * the adapter's items back into _channels, so the next save keeps what is on screen.
 */
package com.talrorix.labcentral.labapp.multiview;

import android.os.Bundle;
import android.view.View;

import androidx.fragment.app.Fragment;

import com.talrorix.labcentral.labapp.R;
import com.talrorix.labcentral.labapp.recycle.RecyclerDisplayAdapter;
import com.talrorix.labcentral.labapp.views.EndpointFragment;
import com.talrorix.labcentral.labapp.webservice.ChannelNames;
import com.talrorix.labcentral.labapp.webservice.LabEndpointResultListener;
import com.talrorix.labcentral.labapp.webservice.LabWebservice;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class ChannelSelectFragment extends EndpointFragment {

    private static final String EXTRA_DASHBOARD = "extra_dashboard";
    private static final String EXTRA_TEST_CELL = "extra_test_cell";
    private static final String EXTRA_CHANNELS = "extra_channels";

    /**
     * Tag ChannelSelectActivity uses to tell whether this fragment is already in its container.
     */
    static final String TAG = ChannelSelectFragment.class.getSimpleName();

    private String _dashboard;
    private String _testCell;
    private List<String> _channels;
    private boolean _fromPause;
    // Each fragment has its own result listener, which weakly holds this fragment alone. A
    // response arriving after this fragment is collected is dropped.
    private final ChannelsResultListener _listener = new ChannelsResultListener(this);

    /**
     * Stores the dashboard and test cell as arguments, which survive recreation; onNewFragment
     * reads them back.
     */
    static ChannelSelectFragment getInstance(
            String dashboard,
            String testCell) {

        ChannelSelectFragment currentFragment = new ChannelSelectFragment();
        Bundle extras = new Bundle();
        extras.putString(EXTRA_DASHBOARD, dashboard);
        extras.putString(EXTRA_TEST_CELL, testCell);
        currentFragment.setArguments(extras);

        return currentFragment;
    }

    @Override
    public void onNewFragment() {

        Bundle extras = getArguments();
        _dashboard = extras.getString(EXTRA_DASHBOARD);
        _testCell = extras.getString(EXTRA_TEST_CELL);
        // The response reaches _listener, which fills the adapter.
        new LabWebservice(getContext(), new ChannelNames(_dashboard, _testCell, _listener)).execute();
    }

    @Override
    public void onSavedFragment(
            Bundle savedInstanceState) {

        _dashboard = savedInstanceState.getString(EXTRA_DASHBOARD);
        _testCell = savedInstanceState.getString(EXTRA_TEST_CELL);
        _channels = savedInstanceState.getStringArrayList(EXTRA_CHANNELS);
        // Set so the next updateUi pushes the restored channel list into the adapter just once.
        _fromPause = true;
    }

    @Override
    public RecyclerDisplayAdapter getAdapter() {

        // The adapter marks taken channels using the _testCell value current at this call.
        return new ChannelSelectAdapter(this, _testCell);
    }

    @Override
    public void addToSaveInstanceState(
            Bundle outState) {

        outState.putString(EXTRA_DASHBOARD, _dashboard);
        outState.putString(EXTRA_TEST_CELL, _testCell);
        // putStringArrayList takes an ArrayList, so _channels must be one, or null, here.
        outState.putStringArrayList(EXTRA_CHANNELS, (ArrayList<String>) _channels);
    }

    @Override
    public void updateUi() {

        // The restored list is applied once and the flag cleared, so later updates are not
        // replaced by stale data.
        if (_fromPause) {
            _adapter.updateItems(_channels);
            _fromPause = false;
        }
        _channels = _adapter.getItems();
        super.updateUi();
    }

    @Override
    public LabEndpointResultListener getInstance() {
        return _listener;
    }

    @Override
    public int getErrorResource() {
        // This screen reuses the test cell screen's layout and view ids for its error text, list
        // and throbber.
        return R.id.test_cells_empty;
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

    private static final class ChannelsResultListener extends LabEndpointResultListener<ChannelNames> {

        /**
         * The fragment that made the request, so a response reaches it and no other.
         */
        private final WeakReference<ChannelSelectFragment> _fragment;

        private ChannelsResultListener(
                ChannelSelectFragment fragment) {

            _fragment = new WeakReference<>(fragment);
        }

        @Override
        public boolean onPostExecute(
                ChannelNames entity) {

            // Only the fragment that issued the request is updated.
            ChannelSelectFragment current = _fragment.get();

            if (null != current) {
                current._adapter.updateItems(entity.getChannels());
            }
            return true;
        }
    }

    /**
     * The test cell is fixed when the listener is made, while the channel is set on each bind
     * through setChannel. A click hands both to ChannelSelectActivity.setChannel, so the fragment
     * must be hosted by that activity.
     */
    static class ChannelSelectOnClickListener implements View.OnClickListener {

        private final WeakReference<Fragment> _fragment;
        private final String _testCell;
        private String _channel;

        ChannelSelectOnClickListener(
                Fragment fragment,
                String testCell) {


            _fragment = new WeakReference<>(fragment);
            _testCell = testCell;
        }

        @Override
        public void onClick(View v) {

            // Goes through the fragment to reach its current activity rather than holding the
            // activity itself.
            ChannelSelectActivity activity = (ChannelSelectActivity) _fragment.get().getActivity();
            activity.setChannel(_testCell, _channel);
        }

        void setChannel(
                String channel) {

            _channel = channel;
        }
    }
}
