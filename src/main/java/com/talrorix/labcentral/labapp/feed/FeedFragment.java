/*
 * Shows the saved feeds through FeedAdapter. Its action button opens AddFeedActivity for a result,
 * and the fragment redraws when that screen returns RESULT_OK. getAdapter creates the adapter on
 * first call, and onViewCreated relies on it already existing. The toolbar's back arrow pops the
 * fragment back stack when it has entries, otherwise it goes back in the activity.
 */
package com.talrorix.labcentral.labapp.feed;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import androidx.appcompat.widget.Toolbar;

import com.talrorix.labcentral.labapp.R;
import com.talrorix.labcentral.labapp.recycle.RecyclerDatabaseCrudAdapter;
import com.talrorix.labcentral.labapp.views.DatabaseCrudFragment;

import java.lang.ref.WeakReference;

public class FeedFragment extends DatabaseCrudFragment
{
    private static final int REQUEST_CODE_ADD_FEED = 1;
    public static final String TAG = FeedFragment.class.getSimpleName();

    private FeedAdapter _feedAdapter;

    /**
     * Shared with FeedAdapter's rows. It opens the inbox for whichever feed was set at the last
     * bind.
     */
    static class FeedOnClickListener implements View.OnClickListener
    {
        private Feed _feed;
        /**
         * Weak reference, so a row's listener does not keep its context in memory.
         */
        private final WeakReference<Context> _context;

        FeedOnClickListener(WeakReference<Context> context)
        {
            _context = context;
        }

        @Override
        public void onClick(View view)
        {
            // Opens the inbox with the feed's row id as EXTRA_FEED_ID.
            _context.get().startActivity(new Intent(_context.get(), FeedInboxActivity.class).putExtra(FeedInboxActivity.EXTRA_FEED_ID, _feed.getId()));
        }

        void setFeed(Feed feed)
        {
            _feed = feed;
        }
    }

    @Override
    public void onResume()
    {
        super.onResume();
        final Toolbar toolbar = getActivity().findViewById(R.id.toolbar);
        toolbar.setTitle("Feeds");
        toolbar.setNavigationIcon(R.drawable.ic_arrow_back_black);
        toolbar.setNavigationOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                if(getActivity() != null)
                {
                    // Pops this fragment off the back stack when one is present, so the activity
                    // stays open.
                    if(getActivity().getFragmentManager().getBackStackEntryCount() > 0)
                    {
                        getActivity().getFragmentManager().popBackStack();
                    }
                    else
                    {
                        getActivity().onBackPressed();
                    }
                }
            }
        });
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);
        // Uses initialLoad so that showing the list does not change the boot receiver or polling.
        _feedAdapter.initialLoad();
    }

    @Override
    public RecyclerDatabaseCrudAdapter getAdapter()
    {
        // Created once and reused, so every caller gets the same adapter that onViewCreated loads.
        if(_feedAdapter == null)
        {
            _feedAdapter = new FeedAdapter(getActivity());
        }
        return _feedAdapter;
    }

    @Override
    public int getErrorResource()
    {
        return R.id.feeds_empty;
    }

    @Override
    public int getThrobberResource()
    {
        return R.id.feeds_throbber;
    }

    @Override
    public int getRecyclerViewResource()
    {
        return R.id.feeds_list;
    }

    @Override
    public int getLayoutResource()
    {
        return R.layout.fragment_feeds;
    }

    @Override
    public int getFabResource()
    {
        return R.id.feeds_fab;
    }

    @Override
    public int getUndoString()
    {
        return R.string.feeds_snackbar_action_undo;
    }

    @Override
    public int getRemovedString()
    {
        // Redraws the view each time the removed message is requested, which happens as a side
        // effect of asking for the string.
        updateUi();
        return R.string.feeds_snackbar_removed;
    }

    @Override
    public void fabOnClick(View v)
    {
        startActivityForResult(new Intent(getActivity(), AddFeedActivity.class), REQUEST_CODE_ADD_FEED);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Only the add-feed request is handled, and only RESULT_OK triggers a redraw. A cancel
        // with nothing ticked leaves the list unchanged.
        if(requestCode == REQUEST_CODE_ADD_FEED)
        {
            if(resultCode == Activity.RESULT_OK)
            {
                updateUi();
            }
        }
    }
}
