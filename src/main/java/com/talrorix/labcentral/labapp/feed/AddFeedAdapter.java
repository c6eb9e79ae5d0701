/*
 * Shows each feed offered by the web service as one checkbox row. Ticking a row writes the state
 * straight into its Feed object, and AddFeedActivity later reads that state to decide which feeds
 * to save. The activity supplies the items, and reload does nothing.
 */
package com.talrorix.labcentral.labapp.feed;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import com.talrorix.labcentral.labapp.R;
import com.talrorix.labcentral.labapp.recycle.RecycleViewHolder;
import com.talrorix.labcentral.labapp.recycle.RecyclerDisplayAdapter;

final class AddFeedAdapter extends RecyclerDisplayAdapter<AddFeedAdapter.FeedsViewHolder, Feed>
{
    AddFeedAdapter(Context context)
    {
        super(context);
    }

    static final class FeedsViewHolder extends RecycleViewHolder<Feed>
    {
        private final CheckBox _feed;
        private final FeedCheckedChangeListener _listener = new FeedCheckedChangeListener();

        private FeedsViewHolder(View itemView)
        {
            super(itemView);

            // The row layout's root view is the CheckBox itself, so the cast takes the whole item
            // view.
            _feed = (CheckBox) itemView;
            _feed.setOnCheckedChangeListener(_listener);
        }

        @Override
        protected void update(Feed feed)
        {
            _feed.setText(feed.getTitle());
            // The listener is pointed at the new feed before setChecked, because setChecked fires
            // the listener when the state changes. In the other order, a recycled row would write
            // the new feed's state into the feed it showed before.
            _listener.setFeed(feed);
            _feed.setChecked(feed.isChecked());
        }

        /**
         * One listener per holder, retargeted on each bind, so no new listener is created per row
         * update.
         */
        private static final class FeedCheckedChangeListener implements CheckBox.OnCheckedChangeListener
        {
            private Feed _feed;

            private void setFeed(Feed feed)
            {
                _feed = feed;
            }

            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked)
            {
                _feed.setChecked(isChecked);
            }
        }
    }

    @Override
    public FeedsViewHolder getViewHolder(ViewGroup viewGroup, int i)
    {
        return new AddFeedAdapter.FeedsViewHolder(_inflater.inflate(R.layout.item_add_feed, viewGroup, false));
    }

    @Override
    public void reload()
    {

    }
}
