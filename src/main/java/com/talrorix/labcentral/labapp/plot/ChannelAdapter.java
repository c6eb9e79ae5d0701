/*
 * Builds and refreshes the rows of a TableLayout for a list of DataChannels, managing the rows
 * itself rather than through a RecyclerView. updateDataChannels builds every row through
 * onCreateViewHolder when the table is empty, and otherwise rebinds the existing holders in place.
 * Selection is shared with the holders: a tapped row highlights itself and calls onClick, which
 * clears the previous row's highlight, stores the new index and passes the channel to the
 * listener. The context is held weakly, so holders that reach it through getContext must handle
 * null.
 */
package com.talrorix.labcentral.labapp.plot;

import android.content.Context;
import android.view.LayoutInflater;
import android.widget.TableLayout;

import com.talrorix.labcentral.labapp.R;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

/**
 * Creates and updates the table rows that display a list of {@link DataChannel}s.
 */
final class ChannelAdapter {

    /**
     * Control types are matched case-insensitively in onCreateViewHolder; any other value,
     * including null, gets a plain data row.
     */
    private static final String CONTROL_TYPE_BUTTON = "CtrlButton";
    private static final String CONTROL_TYPE_SET = "SetValue Button";

    /**
     * A weak reference does not keep the context from being collected, so each caller of
     * getContext().get() checks for null before using it.
     */
    private final WeakReference<Context> _context;
    private final LayoutInflater _inflater;
    private final String _testCell;
    private final ChannelFragment.OnChannelSelectListener _listener;
    private final TableLayout _channels;

    /**
     * Parallel to _dataChannels by index: the holder at index i shows channel i and was created
     * with position i.
     */
    private List<ChannelViewHolder> _holders = new ArrayList<>(0);
    private List<DataChannel> _dataChannels = new ArrayList<>(0);
    /**
     * Index of the highlighted row, or -1 for none; it starts from the index the fragment
     * restored.
     */
    private int _oldPosition;

    ChannelAdapter(Context context, String testCell, ChannelFragment.OnChannelSelectListener listener,
                   TableLayout channels, int oldPosition) {
        _context = new WeakReference<>(context);
        _inflater = LayoutInflater.from(context);
        _testCell = testCell;
        _listener = listener;
        _channels = channels;
        // Emptying the table makes the first updateDataChannels call on this adapter take the
        // full-build branch.
        _channels.removeAllViews();
        _oldPosition = oldPosition;
    }

    /**
     * Keeps the caller's list itself rather than a copy, so later changes to that list show up on
     * the next rebind.
     */
    void updateDataChannels(List<DataChannel> dataChannels) {

        _dataChannels = dataChannels;

        // An empty table means rows have not been built yet; after the first build the table
        // always has children, so later calls only rebind.
        if (0 == _channels.getChildCount()) {
            initializeUi();
        } else {
            updateUi();
        }
    }

    /**
     * Builds one row per channel, then selects the restored row, or the first one when there is
     * none, and reports its channel to the listener. The list must hold at least one channel.
     */
    void initializeUi() {

        for (int i = 0; i < _dataChannels.size(); i += 1) {

            final DataChannel dataChannel = _dataChannels.get(i);

            final ChannelViewHolder holder = onCreateViewHolder(dataChannel, i);
            _holders.add(holder);
            _channels.addView(holder.getItemView());
            holder.setDataChannel(dataChannel, i == _oldPosition);
        }

        // With -1 no row was marked in the loop above, so row 0 is chosen and highlighted here; a
        // restored index of 2 selects row 2 instead.
        final int position = -1 == _oldPosition ? 0 : _oldPosition;
        _holders.get(position).setSelected();
        // Starting from -1 with position 0, onClick skips the unhighlight, records 0 and reports
        // channel 0 to the listener.
        onClick(_dataChannels.get(position), position);
    }

    private void updateUi() {

        // Walks the holders, not the new list, so channels beyond the original count get no row;
        // if the new list is shorter, the failing index is caught per row and that row keeps its
        // old data.
        for (int i = 0; i < _holders.size(); i += 1) {

            try {
                final DataChannel dataChannel = _dataChannels.get(i);
                _holders.get(i).setDataChannel(dataChannel, i == _oldPosition);
            } catch (IndexOutOfBoundsException e) {
                e.printStackTrace();
            }
        }
    }


    WeakReference<Context> getContext() {
        return _context;
    }

    /**
     * Rows are inflated with the table as parent only for layout parameters and are not attached
     * here; initializeUi adds them to the table.
     */
    public ChannelViewHolder onCreateViewHolder(DataChannel dataChannel, int position) {

        final ChannelViewHolder holder;

        final String controlType = dataChannel.getControlType();

        if (CONTROL_TYPE_BUTTON.equalsIgnoreCase(controlType)) {

            holder = new ChannelViewHolder.ButtonChannelViewHolder(
                    this,
                    position,
                    _inflater.inflate(R.layout.table_row_button_channel, _channels, false),
                    _testCell);
        } else if (CONTROL_TYPE_SET.equalsIgnoreCase(controlType)) {
            holder = new ChannelViewHolder.SetValueChannelViewHolder(
                    this,
                    position,
                    _inflater.inflate(R.layout.table_row_set_channel, _channels, false),
                    _testCell);
        } else {
            holder = new ChannelViewHolder.DataChannelViewHolder(
                    this,
                    position,
                    _inflater.inflate(R.layout.table_row_data_channel, _channels, false));
        }

        return holder;
    }

    /**
     * Clears the highlight on the previously selected row (-1 means none) unless it is the new one,
     * and records the new position. A null item only moves the position and does not notify the
     * listener.
     */
    void onClick(final DataChannel item, int position) {

        // Clearing is skipped when nothing was selected or the same row was tapped again, so a
        // repeated tap keeps the highlight the holder just set.
        if (-1 != _oldPosition && position != _oldPosition) {

            final ChannelViewHolder holder = _holders.get(_oldPosition);

            if (null != holder) {
                holder.setUnselected();
            }
        }

        _oldPosition = position;

        if (null != _listener && null != item) {
            _listener.onChannelSelected(item);
        }
    }

    /**
     * The fragment saves this index so the selection survives re-creation.
     */
    int getCurrentPosition() {
        return _oldPosition;
    }
}
