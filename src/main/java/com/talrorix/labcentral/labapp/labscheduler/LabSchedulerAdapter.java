/*
 * Lists every stored TestRequest and binds each one to a row of status, description and progress
 * views. reload reads all rows from the Room database held in the static db field, which each
 * construction reassigns from the app's database singleton. Binding maps the stored status onto a
 * display label through string resources. It then shows either a plain status view or a set of
 * progress views, depending on that label. Tapping a row opens TestRequestItemFragment with the
 * item in its arguments.
 */
package com.talrorix.labcentral.labapp.labscheduler;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.talrorix.labcentral.labapp.AppDBSingleton;
import com.talrorix.labcentral.labapp.AppDatabase;
import com.talrorix.labcentral.labapp.R;
import com.talrorix.labcentral.labapp.recycle.RecycleViewHolder;
import com.talrorix.labcentral.labapp.recycle.RecyclerDisplayAdapter;

import java.lang.ref.WeakReference;
import java.util.Locale;

final class LabSchedulerAdapter extends RecyclerDisplayAdapter<LabSchedulerAdapter.LabSchedulerViewHolder, TestRequest> {
    public static AppDatabase db;


    LabSchedulerAdapter(final Context context) {
        super(context);
        // Assigned here because reload reads db. A later construction overwrites this shared
        // static field for every instance.
        db = AppDBSingleton.getInstance(context).getDb();
    }

    @Override
    public void reload() {
        // Fetches all rows with a direct DAO query on the calling thread and hands the list to
        // updateItems.
        updateItems(db.labSchedulerDAO().getAllTestRequests());
    }


    @Override
    public LabSchedulerViewHolder getViewHolder(final ViewGroup parent, final int viewType) {
        return new LabSchedulerViewHolder(_inflater.inflate(R.layout.item_test_request, parent, false), _context);
    }

    /**
     * Caches the row's views once at construction; update rebinds them for whatever item the
     * recycled row now shows.
     */
    static final class LabSchedulerViewHolder extends RecycleViewHolder<TestRequest> {
        private final TextView _id;
        private final TextView _status;
        private final TextView _inProgressStatus;
        private final TextView _percentComplete;
        private final TextView _description;
        private final ProgressBar _percentBar;
        private final Context stringContext;
        private final View _itemView;
        /**
         * Bundle key under which the tapped TestRequest is passed to TestRequestItemFragment.
         */
        public final static String testRequestKey = "testRequest";


        private LabSchedulerViewHolder(final View itemView, final WeakReference<Context> context) {
            super(itemView);
            _id = itemView.findViewById(R.id.testRequest_id);
            _description = itemView.findViewById(R.id.testRequest_description);
            _status = itemView.findViewById(R.id.testRequest_status);
            _inProgressStatus = itemView.findViewById(R.id.testRequest_inProgressStatus);
            _percentComplete = itemView.findViewById(R.id.testRequest_percent);
            _percentBar = itemView.findViewById(R.id.testRequest_progress_circle);
            _itemView = itemView;
            // Strings are resolved through the row view's own context; the weak reference passed
            // in is never read.
            stringContext = itemView.getContext();

        }

        /**
         * Status and percent are rewritten in place before they reach the views, so later steps
         * see the mapped status and the defaulted or suffixed percent.
         */
        @Override
        protected void update(final TestRequest item) {
            String percent=null;
            String description = item.get_description();
            percent = item.get_percentComplete();
            String status = item.get_status();



/** This section of code is meant to flag the statuses for translation */
            if(status!=null) {
                // Locale.ROOT keeps the uppercasing independent of the device locale (for example,
                // the Turkish dotted i), so the _raw strings are matched against the same
                // uppercase text everywhere.
                status = status.toUpperCase(Locale.ROOT);

                // The first raw string found inside the status wins, so the order of this chain
                // settles statuses that contain more than one. For example, a status containing
                // both the approved and pending raw words maps to approved. A status matching none
                // keeps its uppercased raw form.
                if (status.contains(getWords(R.string.labscheduler_approved_raw))) {
                    status = getWords(R.string.labscheduler_approved);
                } else if (status.contains(getWords(R.string.labscheduler_cancelled_raw))) {
                    status = getWords(R.string.labscheduler_cancelled);
                } else if (status.contains(getWords(R.string.labscheduler_denied_raw))) {
                    status = getWords(R.string.labscheduler_denied);
                } else if (status.contains(getWords(R.string.labscheduler_finished_raw))) {
                    status = getWords(R.string.labscheduler_finished);
                } else if (status.contains(getWords(R.string.labscheduler_progress_raw))) {
                    status = getWords(R.string.labscheduler_progress);
                } else if (status.contains(getWords(R.string.labscheduler_info_raw))) {
                    status = getWords(R.string.labscheduler_info);
                } else if (status.contains(getWords(R.string.labscheduler_pending_raw))) {
                    status = getWords(R.string.labscheduler_pending);
                } else if (status.contains(getWords(R.string.labscheduler_ready_raw))) {
                    status = getWords(R.string.labscheduler_ready);
                } else if (status.contains(getWords(R.string.labscheduler_started_raw))) {
                    status = getWords(R.string.labscheduler_started);
                } else if (status.contains(getWords(R.string.labscheduler_submitted_raw))) {
                    status = getWords(R.string.labscheduler_submitted);
                } else if (status.contains(getWords(R.string.labscheduler_analysis_raw))) {
                    status = getWords(R.string.labscheduler_analysis);
                } else if (status.contains(getWords(R.string.labscheduler_complete_raw))) {
                    status = getWords(R.string.labscheduler_complete);
                } else if (status.contains(getWords(R.string.labscheduler_undefined_raw))) {
                    status = getWords(R.string.labscheduler_undefined);
                }
            }
            // Tests the status after mapping, so progress views show only if it was mapped to the
            // progress label.
            if (status != null && status.equals(getWords(R.string.labscheduler_progress))) {
                _percentComplete.setVisibility(View.VISIBLE);
                _percentBar.setVisibility(View.VISIBLE);
                _inProgressStatus.setVisibility(View.VISIBLE);
                // INVISIBLE rather than GONE keeps the status view's space in the layout while the
                // in-progress views are shown.
                _status.setVisibility(View.INVISIBLE);
                // Null or empty becomes "0" so parseInt has a number; a "%" sign is left out, so
                // "45%" gives 45. Any other non-numeric text throws NumberFormatException.
                if (percent == null || percent.length() < 1) {
                    percent = "0";
                }
                _percentBar.setProgress(Integer.parseInt(percent.replace("%", "")));
            } else {
                // Any other label, or a null status, hides the progress views and frees their
                // space with GONE.
                _percentBar.setVisibility(View.GONE);
                _percentComplete.setVisibility(View.GONE);
                _inProgressStatus.setVisibility(View.GONE);
                _status.setVisibility(View.VISIBLE);
            }

            _id.setText(item.getId());
            _description.setText(description);
            // The same mapped label goes to both status views; which one is visible was chosen
            // above.
            _status.setText(status);
            _inProgressStatus.setText(status);
            // Adds a percent sign for display, so "45" becomes "45%" while "45%" is left
            // unchanged. Outside the progress branch a null percent stays null, so the view gets
            // null text.
            if(percent!=null && !percent.contains("%"))
                percent = percent+"%";

            _percentComplete.setText(percent);
            // A new listener is set on every bind so that a recycled row opens the item it shows
            // now, not the one it was first bound to.
            _itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    //                    Subfragment launch
                    final Bundle b = new Bundle();
                    b.putParcelable(testRequestKey, item);
                    Fragment details = new TestRequestItemFragment();
                    details.setArguments(b);
                    // The row's context is cast to Activity, so the list must be inflated from an
                    // Activity context. The details fragment replaces R.id.container and goes on
                    // the back stack so Back returns to this list.
                    final android.app.FragmentManager fragmentManager = ((Activity) LabSchedulerViewHolder.this._itemView.getContext()).getFragmentManager();
                    fragmentManager.beginTransaction()
                            .replace(R.id.container, details)
                            .addToBackStack(null)
                            .commit();
                }
            });

        }

        /**
         * Looks up a string resource with the row's context; it supplies both the raw status text
         * to search for and its display label.
         */
        private String getWords(Integer resource){
            return stringContext.getString(resource);
        }
    }
}
