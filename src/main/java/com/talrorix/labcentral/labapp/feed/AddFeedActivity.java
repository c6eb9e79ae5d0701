/*
 * Lets the user page through and search the feeds offered by the web service, tick some of them,
 * and save the ticked ones to the local database. updateFromApi starts a LabWebservice call with
 * an AllFeeds request tied to the one shared FeedsResultListener. That listener reaches the
 * current activity through a weak reference: it shows the loading state before the call and passes
 * the match count, page and feeds to updateUi after it. Page, filter, match count, feeds and
 * search view state go into the bundle and come back in onSavedActivity. onCreate then chooses
 * between loading page 0, waiting on a running download, or showing the restored state.
 */
package com.talrorix.labcentral.labapp.feed;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SearchView;
import androidx.core.view.MenuItemCompat;

import com.talrorix.labcentral.labapp.LabUtils;
import com.talrorix.labcentral.labapp.MainActivity;
import com.talrorix.labcentral.labapp.R;
import com.talrorix.labcentral.labapp.recycle.RecyclerDisplayAdapter;
import com.talrorix.labcentral.labapp.views.EndpointActivity;
import com.talrorix.labcentral.labapp.webservice.AllFeeds;
import com.talrorix.labcentral.labapp.webservice.LabEndpointResultListener;
import com.talrorix.labcentral.labapp.webservice.LabWebservice;
import com.google.android.material.snackbar.Snackbar;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import timber.log.Timber;

public class AddFeedActivity extends EndpointActivity
{
    /**
     * Bundle keys written in addToSaveInstanceState and read back under the same names in
     * onSavedActivity.
     */
    private static final String EXTRA_CURRENT_FILTER = "extra_current_filter";
    private static final String EXTRA_CURRENT_PAGE = "extra_current_page";
    private static final String EXTRA_MATCHES = "extra_matches";
    private static final String EXTRA_FEEDS = "extra_feeds";
    private static final String EXTRA_ICONIFIED = "extra_iconified";

    /**
     * Page size sent with every request and also used by updateUi to work out the page count, so
     * the two always agree.
     */
    private static final int FEEDS_PER_PAGE = 50;
    /**
     * Static, so it outlives any single activity instance. A new screen clears it, the listener
     * sets it from each response, true when it reports a count of zero, and updateUi reads it.
     */
    private static boolean noFeedsAvailable = false;

    private SearchView _searchView;
    private TextView _pages;
    private Button _previous;
    private Button _next;

    /**
     * Set true by onNewActivity and false by onSavedActivity. onCreate uses it to decide whether
     * to fetch page 0, and onCreateOptionsMenu uses it to decide whether to restore the search
     * view.
     */
    private boolean _newActivity;
    private boolean _isSearchViewIconified;

    /**
     * Zero-based page index. updateUi adds one when showing it.
     */
    private int _currentPage;
    private int _matches;
    private String _currentFilter;
    private List<Feed> _feeds;

    /**
     * A single static instance serves every activity instance, so a response that arrives after
     * the activity is recreated still reaches whichever instance last called setActivity. It holds
     * that instance only weakly, so it does not keep a destroyed activity in memory.
     */
    private static final class FeedsResultListener extends LabEndpointResultListener<AllFeeds>
    {
        /**
         * Replaced at the start of each onCreate and read through get(), which returns null once
         * the activity has been collected.
         */
        private WeakReference<AddFeedActivity> _activity;

        private static final FeedsResultListener INSTANCE = new FeedsResultListener();
        private FeedsResultListener()
        {

        }

        private void setActivity(AddFeedActivity activity)
        {
            _activity = new WeakReference<>(activity);
        }

        @Override
        public void onPreExecute()
        {
            super.onPreExecute();
            AddFeedActivity activity = _activity.get();
            if(activity != null)
            {
                activity.onPreExecute();
            }
        }

        @Override
        public boolean onPostExecute(AllFeeds api)
        {
            Timber.i("AddFeedActivity onPostExecute endpoint count %s", api.getCount());
            Timber.i("AddFeedActivity onPostExecute endpoint page size %s", api.getPageSize());
            Timber.i("AddFeedActivity onPostExecute endpoint total %s", api.getTotal());
            // Set before the activity check, so the flag is updated even when no activity is alive
            // to show it. The next no-argument updateUi reads it.
            noFeedsAvailable = api.getCount() == 0;
            AddFeedActivity activity = _activity.get();
            if(activity != null)
            {
                // Hands the response's matched total, zero-based page and feed list to the
                // three-argument updateUi, which redraws the paging controls and the list.
                activity.updateUi(api.getMatched(), api.getPage(), api.getFeeds());
            }
            return true;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        // Rebinds the shared listener to this instance before anything else. Any response from now
        // on then updates this activity and not the one it replaced.
        FeedsResultListener.INSTANCE.setActivity(this);
        super.onCreate(savedInstanceState);

        _pages = findViewById(R.id.add_feed_pages);

        _previous = findViewById(R.id.add_feed_previous);
        _previous.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                // The pre-decrement changes _currentPage before the request is sent. For example,
                // on index 2 Previous asks for index 1. updateUi later overwrites the field with
                // the page the response reports.
                updateFromApi(_currentFilter, --_currentPage);
            }
        });

        _next = findViewById(R.id.add_feed_next);
        _next.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                // Same as Previous but moves forward, so index 1 asks for index 2. Next is
                // disabled on the last page, so this never asks beyond totalPages.
                updateFromApi(_currentFilter, ++_currentPage);
            }
        });

        //a fresh start loads the first page; otherwise the saved state is shown
        if(_newActivity)
        {
            updateFromApi(null, 0);
        }
        else if(getInstance().isDownloading())
        {
            // A request started by an earlier instance is still running, so only the loading state
            // is shown. Its result arrives through the listener that was just rebound to this
            // instance.
            onPreExecute();
        }
        else
        {
            // Redraws the restored page text and feed list first. The no-argument updateUi then
            // chooses between showing the list and showing the no-feeds dialog.
            updateUi(_matches, _currentPage, _feeds);
            updateUi();
        }
    }

    @Override
    public void onNewActivity()
    {
        // Clears the static flag so that a zero-count result left over from an earlier screen does
        // not show the no-feeds dialog here.
        _newActivity = true;
        noFeedsAvailable = false;
    }

    @Override
    public void onSavedActivity(Bundle savedInstanceState)
    {
        _newActivity = false;
        _currentPage = savedInstanceState.getInt(EXTRA_CURRENT_PAGE);
        _currentFilter = savedInstanceState.getString(EXTRA_CURRENT_FILTER);
        _matches = savedInstanceState.getInt(EXTRA_MATCHES);
        _feeds = savedInstanceState.getParcelableArrayList(EXTRA_FEEDS);
        _isSearchViewIconified = savedInstanceState.getBoolean(EXTRA_ICONIFIED);
    }

    @Override
    public String getActionBarTitle()
    {
        return getString(R.string.add_feed_title);
    }

    @Override
    public void addToSaveInstanceState(Bundle outState)
    {
        outState.putInt(EXTRA_CURRENT_PAGE, _currentPage);
        outState.putString(EXTRA_CURRENT_FILTER, _currentFilter);
        outState.putInt(EXTRA_MATCHES, _matches);
        // The cast needs the list that updateUi received to be an ArrayList, which is what the
        // bundle API accepts.
        outState.putParcelableArrayList(EXTRA_FEEDS, (ArrayList<Feed>) _feeds);
        outState.putBoolean(EXTRA_ICONIFIED, _searchView.isIconified());
    }

    /**
     * Returns the shared listener. onCreate asks it whether a download is still running.
     */
    @Override
    public LabEndpointResultListener getInstance()
    {
        return FeedsResultListener.INSTANCE;
    }

    @Override
    public int getErrorResource()
    {
        return R.id.add_feed_empty;
    }

    @Override
    public int getThrobberResource()
    {
        return R.id.add_feed_throbber;
    }

    @Override
    public int getRecyclerViewResource()
    {
        return R.id.add_feed_results;
    }

    @Override
    public int getLayoutResource()
    {
        return R.layout.activity_add_feed;
    }

    @Override
    public RecyclerDisplayAdapter getAdapter()
    {
        return new AddFeedAdapter(this);
    }

    @Override
    public void onError(String errorMessage)
    {
        // After the base handling, the empty view is hidden so that only the dialog explains the
        // failure.
        super.onError(errorMessage);
        TextView empty = findViewById(R.id.add_feed_empty);
        empty.setVisibility(View.INVISIBLE);

        // With a network available the failure is reported as a server error, otherwise as a
        // network error. Both dialogs leave the screen on OK, but only the network dialog is set
        // non-cancelable.
        if(MainActivity.isNetworkAvailable(getApplication()))
        {
            AlertDialog.Builder builder = new AlertDialog.Builder(AddFeedActivity.this);
            builder.setMessage(R.string.server_error)
                    .setPositiveButton(R.string.ok_button, new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i)
                        {
                            // Leaves the screen through the base class's back handling.
                            AddFeedActivity.super.onBackPressed();
                        }
                    });
            AlertDialog dialog = builder.create();
            dialog.show();
        }
        else
        {
            AlertDialog.Builder builder = new AlertDialog.Builder(AddFeedActivity.this);
            builder.setMessage(R.string.network_error)
                    .setPositiveButton(R.string.ok_button, new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i)
                        {
                            AddFeedActivity.super.onBackPressed();
                        }
                    })
                    .setCancelable(false);

            AlertDialog dialog = builder.create();
            dialog.show();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.add_feed, menu);

        MenuItem searchItem = menu.findItem(R.id.add_feed_search);

        // The search view exists only once the menu is built, so everything that reads _searchView
        // depends on this having run.
        _searchView = (SearchView) MenuItemCompat.getActionView(searchItem);
        _searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener()
        {
            @Override
            public boolean onQueryTextSubmit(String query)
            {
                // A new search always restarts at page index 0. Returning false lets the
                // SearchView carry out its own default submit action as well.
                updateFromApi(query, 0);
                return false;
            }

            @Override
            public boolean onQueryTextChange(String s)
            {
                return false;
            }
        });
        // On a restored screen this puts back the expanded or collapsed state and the query text.
        // Passing false to setQuery restores the text without submitting it again.
        if(!_newActivity)
        {
            _searchView.setIconified(_isSearchViewIconified);
            if(!_isSearchViewIconified)
            {
                MenuItemCompat.expandActionView(searchItem);
            }
            _searchView.setQuery(_currentFilter, false);
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        switch (item.getItemId())
        {
            case android.R.id.home:
            {
                onBackPressed();
                return true;
            }
            case R.id.add_feed_add:
            {
                // Only ticked feeds are counted and saved. Because the URL column replaces on
                // conflict, saving a feed whose URL is already stored replaces that row and does
                // not add a duplicate.
                int added = 0;
                for (Feed feed : (List<Feed>) _adapter.getItems())
                {
                    if(feed.isChecked())
                    {
                        // Setting the last update to now means addItem will later skip any item
                        // published before this moment. Only items from now on get stored.
                        feed.setLastUpdate(new Date());
                        feed.save();
                        added ++;
                    }
                }
                Snackbar.make(_recyclerView, added + " feeds added", Snackbar.LENGTH_SHORT).show();
                // RESULT_OK tells the calling fragment to refresh its list. When no feed was
                // ticked, RESULT_CANCELED leaves the list as it is.
                if(added > 0)
                {
                    setResult(Activity.RESULT_OK);
                }
                else
                {
                    setResult(Activity.RESULT_CANCELED);
                }
                onBackPressed();
                return true;
            }
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void updateUi()
    {
        // With a zero count it switches to the empty view and shows a non-cancelable dialog whose
        // OK leaves the screen. Otherwise it crossfades the list into view.
        if(noFeedsAvailable)
        {
            Timber.i("AddFeedActivity updateUi noFeedsAvailable");
            LabUtils.crossfade(findViewById(R.id.add_feed_empty), findViewById(R.id.add_feed_results), findViewById(R.id.add_feed_pages), findViewById(R.id.add_feed_throbber));
            AlertDialog.Builder builder = new AlertDialog.Builder(AddFeedActivity.this);
            builder.setMessage(R.string.no_feeds_available)
                    .setPositiveButton(R.string.ok_button, new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i)
                        {
                            AddFeedActivity.super.onBackPressed();
                        }
                    })
                    .setCancelable(false);

            AlertDialog dialog = builder.create();
            dialog.show();
        }
        else
        {
            LabUtils.crossfade(_recyclerView, _throbber, _error);
        }
    }

    private void updateFromApi(String filter, int page)
    {
        // The filter is stored before the network check, so Previous and Next reuse it even when
        // this request is never sent.
        _currentFilter = filter;

        if(MainActivity.isNetworkAvailable(AddFeedActivity.this))
        {
            // page is the zero-based index, and the listener sent with the request is the same
            // shared instance that onCreate rebinds.
            new LabWebservice(this, new AllFeeds(page, FEEDS_PER_PAGE, _currentFilter, FeedsResultListener.INSTANCE)).execute();
        }
        else
        {
            AlertDialog.Builder builder = new AlertDialog.Builder(AddFeedActivity.this);
            builder.setMessage(R.string.network_error)
                    .setPositiveButton(R.string.ok_button, new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i)
                        {
                            AddFeedActivity.super.onBackPressed();
                        }
                    })
                    .setCancelable(false);

            AlertDialog dialog = builder.create();
            dialog.show();
        }
    }

    /**
     * Clears the page text and disables both paging buttons while a request runs. The
     * three-argument updateUi enables them again from the response.
     */
    private void onPreExecute()
    {
        LabUtils.crossfade(_throbber, _recyclerView, _error);
        _pages.setText(null);
        _previous.setEnabled(false);
        _next.setEnabled(false);
    }

    private void updateUi(int matches, int currentPage, List<Feed> feeds)
    {
        _matches = matches;
        _currentPage = currentPage;
        int displayedPage = currentPage + 1;

        // Rounds up by integer division. 120 matches gives 119/50+1 = 3 pages, and 50 gives 1.
        // With 0 matches -1/50 truncates to 0, so the result is 1 page.
        int totalPages = ((_matches - 1) / FEEDS_PER_PAGE) + 1;
        _pages.setText(String.format("Page %1$d of %2$d", displayedPage, totalPages));
        // displayedPage is one-based.
        _previous.setEnabled(displayedPage != 1);
        // Next is disabled on the last page. With 0 matches both buttons end up disabled, because
        // page 1 is both the first and the last.
        _next.setEnabled(displayedPage != totalPages);
        _feeds = feeds;
        // The adapter shows these Feed objects directly, so the ticks made in its rows land in
        // this list, which the add action later reads.
        _adapter.updateItems(_feeds);
    }
}
