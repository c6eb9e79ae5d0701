/*
 * Recycler adapter listing the channel names of one test cell. ChannelSelectFragment supplies the
 * names through updateItems. Each row holds a ChannelSelectOnClickListener that, on click, passes
 * the test cell and row channel to ChannelSelectActivity.setChannel. Before binding, a row checks
 * the multiview's saved channels; one already used for this test cell is greyed out and made
 * unclickable.
 */
package com.talrorix.labcentral.labapp.multiview;

import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.talrorix.labcentral.labapp.R;
import com.talrorix.labcentral.labapp.recycle.RecycleViewHolder;
import com.talrorix.labcentral.labapp.recycle.RecyclerDisplayAdapter;

import java.util.List;

import timber.log.Timber;

final class ChannelSelectAdapter extends RecyclerDisplayAdapter<ChannelSelectAdapter.ChannelViewHolder, String> {

    private final Fragment _fragment;
    private final String _testCell;

    ChannelSelectAdapter(
            Fragment fragment,
            String testCell) {

        // The base class gets the fragment's context, which supplies the _inflater used in
        // getViewHolder.
        super(fragment.getContext());
        _fragment = fragment;
        _testCell = testCell;
    }

    @Override
    public ChannelViewHolder getViewHolder(
            ViewGroup parent,
            int viewType) {
        return new ChannelViewHolder(_inflater.inflate(R.layout.item_dashboard, parent, false), _fragment, _testCell);
    }

    @Override
    public void reload() {

    }

    static final class ChannelViewHolder extends RecycleViewHolder<String> {

        private final TextView _channel;
        /**
         * One listener per holder, reused across rebinds; update points it at the current item
         * each time.
         */
        private final ChannelSelectFragment.ChannelSelectOnClickListener _listener;
        private List<MultiViewChannel> _multiViewChannels;
        private Fragment _fragment;
        private String _testCell;
        private View _itemView;

        private ChannelViewHolder(
                View item,
                Fragment fragment,
                String testCell) {

            super(item);
            _channel = item.findViewById(R.id.item_text);
            _listener = new ChannelSelectFragment.ChannelSelectOnClickListener(fragment, testCell);
            _fragment = fragment;
            _testCell = testCell;
            _itemView = item;
            item.setOnClickListener(_listener);
        }

        @Override
        protected void update(
                String item) {

            Timber.i("Set item: " + item);

            boolean isTaken = false;

            // Channels already in the multiview are greyed out and not clickable
            _multiViewChannels = ((ChannelSelectActivity) _fragment.getActivity()).getMultiViewChannels();
            // A channel counts as taken only when both its name and test cell match, so the same
            // channel name under another test cell stays selectable.
            for (MultiViewChannel multiViewChannel: _multiViewChannels){
                if (multiViewChannel.getChannel().equals(item) && multiViewChannel.getTestCell().equals(_testCell)){
                    isTaken = true;
                }
            }

            // The listener is cleared on taken rows and set again on free ones, because a reused
            // holder may carry over the state of its previous item.
            if (isTaken){
                _channel.setTextColor(Color.GRAY);
                _itemView.setOnClickListener(null);
            } else {
                _channel.setTextColor(Color.BLACK);
                itemView.setOnClickListener(_listener);
            }

            _channel.setText(item);
            // Updated on every bind so a reused row reports its current channel when clicked.
            _listener.setChannel(item);
        }
    }
}
