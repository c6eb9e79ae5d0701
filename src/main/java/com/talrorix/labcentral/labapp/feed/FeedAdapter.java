/*
 * Lists the saved feeds from the database. It enables the boot receiver and schedules feed polling
 * when the list goes from empty to non-empty, and reverses both when the last feed is removed.
 * Each row opens that feed's inbox through FeedFragment.FeedOnClickListener.
 */
package com.talrorix.labcentral.labapp.feed;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.core.app.NotificationManagerCompat;

import com.talrorix.labcentral.labapp.LabUtils;
import com.talrorix.labcentral.labapp.R;
import com.talrorix.labcentral.labapp.recycle.RecycleViewHolder;
import com.talrorix.labcentral.labapp.recycle.RecyclerDatabaseCrudAdapter;

import java.lang.ref.WeakReference;

final class FeedAdapter extends RecyclerDatabaseCrudAdapter<FeedAdapter.FeedsViewHolder, Feed>
{
    FeedAdapter(Context context)
    {
        super(context, Feed.class);
    }

    /**
     * Calls the base reload directly, so the first load never enables the boot receiver or
     * reschedules polling.
     */
    void initialLoad()
    {
        super.reload();
    }

    @Override
    public void reload()
    {
        // Polling is switched on only on the change from empty to non-empty. A reload that goes
        // from 2 feeds to 3 leaves it alone.
        boolean wasEmpty = isEmpty();
        super.reload();
        if(wasEmpty  && !isEmpty())
        {
            LabUtils.enableBootReceiver(_context);
            LabUtils.scheduleFeedPollService(_context);
        }
    }

    @Override
    public void undo()
    {
        boolean wasEmpty = isEmpty();
        super.undo();
        // If the list was empty, the feed that undo restores makes it non-empty again, so polling
        // and the boot receiver come back after the last feed's removal is undone.
        if(wasEmpty)
        {
            LabUtils.enableBootReceiver(_context);
            LabUtils.scheduleFeedPollService(_context);
        }
    }

    @Override
    public Feed getNewItem(Feed feed)
    {
        return new Feed(feed);
    }

    @Override
    public void remove(int position)
    {
        // The feed's notification would open an inbox whose feed is gone.
        NotificationManagerCompat.from(_context.get()).cancel(_items.get(position).getId().intValue());
        super.remove(position);
        // Only removing the last feed stops polling and disables the boot receiver.
        if(isEmpty())
        {
            LabUtils.disableBootReceiver(_context);
            LabUtils.cancelFeedPollService(_context);
        }
    }

    static final class FeedsViewHolder extends RecycleViewHolder<Feed>
    {
        private final TextView _feed;
        /**
         * One click listener per holder, pointed at the row's current feed on each bind.
         */
        private final FeedFragment.FeedOnClickListener _listener;

        private FeedsViewHolder(View itemView, WeakReference<Context> context)
        {
            super(itemView);

            _feed = itemView.findViewById(R.id.item_text);
            _listener = new FeedFragment.FeedOnClickListener(context);
            itemView.setOnClickListener(_listener);
        }

        @Override
        protected void update(Feed feed)
        {
            _feed.setText(feed.getTitle());
            _listener.setFeed(feed);
        }
    }

    @Override
    public FeedsViewHolder getViewHolder(ViewGroup viewGroup, int i)
    {
        return new FeedsViewHolder(_inflater.inflate(R.layout.item_dashboard, viewGroup, false), _context);
    }
}
