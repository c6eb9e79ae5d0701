/*
 * Shows a test cell's channels in a table and keeps the selected row across re-creation. onAttach
 * takes the host as the selection listener, and onCreate restores the test cell, channels and
 * selected index from the saved state, or starts with -1. Once the view exists, onViewCreated
 * makes a new ChannelAdapter through setTestCell and rebuilds the rows from restored channels.
 * updateUi needs that adapter, so setTestCell must have run with a non-empty name first. The first
 * data to arrive crossfades the table in place of the throbber.
 */
package com.talrorix.labcentral.labapp.plot;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TableLayout;

import androidx.fragment.app.Fragment;

import com.talrorix.labcentral.labapp.LabUtils;
import com.talrorix.labcentral.labapp.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Displays the channels of a test cell in a table. The hosting activity
 * needs to implement {@link OnChannelSelectListener}.
 */
public class ChannelFragment extends Fragment {

    //region Static Members

    private static final String EXTRA_TEST_CELL = "extra_test_cell";
    private static final String EXTRA_DATA_CHANNELS = "extra_data_channels";
    private static final String EXTRA_SELECTED = "extra_selected";

    //endregion

    //region Private Data Members

    private TableLayout _channels;
    private OnChannelSelectListener _listener;
    private String _testCell;
    private List<DataChannel> _dataChannels;
    private ChannelAdapter _adapter;
    private int _selected;
    private View _throbber;
    private boolean _channelsVisible;

    //endregion

    //region Fragment Overrides

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        try {
            // A host that does not implement the interface fails here with a message naming the
            // context.
            _listener = (OnChannelSelectListener) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context + " must implement OnChannelSelectListener");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        if (null != savedInstanceState) {
            _testCell = savedInstanceState.getString(EXTRA_TEST_CELL);
            _dataChannels = savedInstanceState.getParcelableArrayList(EXTRA_DATA_CHANNELS);
            // The saved value is the adapter's current position, so a row chosen by tapping is
            // restored rather than the initial one.
            _selected = savedInstanceState.getInt(EXTRA_SELECTED);
        } else {
            // -1 tells the adapter that no row is chosen, so its first build selects row 0.
            _selected = -1;
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {

        outState.putString(EXTRA_TEST_CELL, _testCell);
        outState.putParcelableArrayList(EXTRA_DATA_CHANNELS, (ArrayList<DataChannel>) _dataChannels);
        // Reads the position from the adapter, which exists only after setTestCell has run with a
        // non-empty name.
        outState.putInt(EXTRA_SELECTED, _adapter.getCurrentPosition());

        super.onSaveInstanceState(outState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        final View result = inflater.inflate(R.layout.fragment_channel_table, container, false);

        _throbber = result.findViewById(R.id.channel_throbber);
        _channels = result.findViewById(R.id.channel_table);

        return result;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {

        // The old adapter refers to the previous view's table, so a new one is built around this
        // view's table using the restored test cell.
        setTestCell(_testCell);

        if (null != _dataChannels) {
            updateUi(_dataChannels);
            // The rows were just built and the restored row already reported, so a null item only
            // records the index without a second listener call; if it differs from the row just
            // selected, that row's highlight is cleared.
            _adapter.onClick(null, _selected);
        }
    }

    //endregion

    //region Public Methods

    public void setTestCell(String testCell) {

        // A null or empty name leaves the test cell and the current adapter unchanged.
        if (TextUtils.isEmpty(testCell))
            return;

        _testCell = testCell;
        // Each call replaces the adapter, and its constructor empties the table, so the next
        // updateUi rebuilds every row, starting from _selected rather than the old adapter's
        // position.
        _adapter = new ChannelAdapter(
                getActivity(),
                _testCell,
                _listener,
                _channels,
                _selected);
    }

    public void updateUi(List<DataChannel> dataChannels) {

        _dataChannels = dataChannels;
        _adapter.updateDataChannels(dataChannels);

        // Runs once per fragment instance; the flag is not saved, so a re-created fragment
        // crossfades again.
        if (! _channelsVisible) {
            LabUtils.crossfade(_channels, _throbber);
            _channelsVisible = true;
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // The host is told the channel view is going away before the reference is dropped.
        _listener.leaveChannel();
        _listener = null;
    }
    //endregion

    //region Nested Classes

    public interface OnChannelSelectListener {

        /**
         * Called with the channel of the row that becomes selected.
         */
        void onChannelSelected(DataChannel dataChannel);

        /**
         * Called from onDetach.
         */
        void leaveChannel();
    }

    //endregion
}
