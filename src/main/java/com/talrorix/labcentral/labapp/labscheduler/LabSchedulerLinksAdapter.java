/*
 * Shows ActionItem texts as tappable link rows for a fragment. Each row gets a
 * TestRequestItemFragment.UploadClickListener built with a weak reference to that fragment, so the
 * rows don't keep it reachable. reload does nothing, so the rows show only items the base adapter
 * is given elsewhere.
 */
package com.talrorix.labcentral.labapp.labscheduler;

import android.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.talrorix.labcentral.labapp.R;
import com.talrorix.labcentral.labapp.recycle.RecycleViewHolder;
import com.talrorix.labcentral.labapp.recycle.RecyclerDisplayAdapter;

import java.lang.ref.WeakReference;

import timber.log.Timber;

final class LabSchedulerLinksAdapter extends RecyclerDisplayAdapter<LabSchedulerLinksAdapter.LinksViewHolder,  ActionItem> {
    private final WeakReference<Fragment> _fragment;


    LabSchedulerLinksAdapter(final Fragment fragment) {
        super(fragment.getActivity());
        _fragment = new WeakReference<Fragment>(fragment);

    }




    @Override
    public void reload() {

    }


    @Override
    public LinksViewHolder getViewHolder(final ViewGroup parent, final int viewType) {
        return new LinksViewHolder(_inflater.inflate(R.layout.item_labscheduler_links, parent, false), _fragment);
    }

      static final class LinksViewHolder extends RecycleViewHolder<ActionItem> {

        private final TextView linkText;


        private LinksViewHolder(final View itemView, final WeakReference<Fragment> fragment) {
            super(itemView);
            linkText = itemView.findViewById(R.id.labscheduler_pseudoLink_txt);
            // Attached once per holder, not per bind, so the listener is never told which
            // ActionItem the row shows.
            itemView.setOnClickListener(new TestRequestItemFragment.UploadClickListener(fragment));
        }

      @Override
      protected void update(final ActionItem item) {
          // Only the text is bound to the row; the same text is also logged at info level.
          linkText.setText(item.getText());
          Timber.i("myMessage_LabScheduleLinksAdapter %s", item.getText());

      }
    }
}
