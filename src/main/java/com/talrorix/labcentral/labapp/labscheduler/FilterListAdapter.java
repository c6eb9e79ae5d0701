/*
 * Shows InboxFilter records in a RecyclerView through RecyclerDatabaseDisplayAdapter, which is
 * given the InboxFilter class along with the context. Rows reuse the test-request item layout.
 * Each holder keeps a reference to that layout's id text view, and binding an item changes none of
 * the row's views.
 */
package com.talrorix.labcentral.labapp.labscheduler;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.talrorix.labcentral.labapp.R;
import com.talrorix.labcentral.labapp.recycle.RecycleViewHolder;
import com.talrorix.labcentral.labapp.recycle.RecyclerDatabaseDisplayAdapter;

import java.lang.ref.WeakReference;

public class FilterListAdapter extends RecyclerDatabaseDisplayAdapter<FilterListAdapter.FilterListViewHolder, InboxFilter> {

    FilterListAdapter(final Context context) {
        super(context, InboxFilter.class);
    }

    @Override
    public FilterListViewHolder getViewHolder(final ViewGroup parent, final int viewType) {
        // Inflated with attachToRoot false so the RecyclerView, not this method, adds the row to
        // parent.
        return new FilterListViewHolder(_inflater.inflate(R.layout.item_test_request, parent, false), _context);
    }

    static final class FilterListViewHolder extends RecycleViewHolder<InboxFilter> {
        private final TextView _id;



        private FilterListViewHolder(final View itemView, final WeakReference<Context> context) {
            super(itemView);
            _id = itemView.findViewById(R.id.testRequest_id);

        }

        @Override
        protected void update(final InboxFilter item) {

        }
    }
}
