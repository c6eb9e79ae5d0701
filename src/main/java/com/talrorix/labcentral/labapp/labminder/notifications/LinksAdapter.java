/*
 * Displays MessageLink items as rows of a RecyclerDisplayAdapter. Each row shows the link text and
 * sends taps anywhere on the row to a LabMinderItemActivity.LinkClickListener.
 */
package com.talrorix.labcentral.labapp.labminder.notifications;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.talrorix.labcentral.labapp.R;
import com.talrorix.labcentral.labapp.recycle.RecycleViewHolder;
import com.talrorix.labcentral.labapp.recycle.RecyclerDisplayAdapter;

import java.lang.ref.WeakReference;

final class LinksAdapter extends RecyclerDisplayAdapter<LinksAdapter.LinksViewHolder, MessageLink> {

    LinksAdapter(Context context) {
        super(context);
    }

    @Override
    public LinksViewHolder getViewHolder(ViewGroup parent, int viewType) {
        // The shared context is passed on as a WeakReference, which is the type the holder
        // expects.
        return new LinksViewHolder(_inflater.inflate(R.layout.item_message_links, parent, false), _context);
    }

    @Override
    public void reload() {

    }

    final static class LinksViewHolder extends RecycleViewHolder<MessageLink> {

        private final TextView linkText;
        private final LabMinderItemActivity.LinkClickListener listener;
        /**
         * One listener is created per holder and attached once; update only swaps its link, so a
         * recycled row opens the link it currently shows.
         */
        private LinksViewHolder(View itemView, WeakReference<Context> context) {
            super(itemView);
            linkText = itemView.findViewById(R.id.link);
            listener = new LabMinderItemActivity.LinkClickListener(context);
            itemView.setOnClickListener(listener);
        }

        @Override
        protected void update(MessageLink link) {
            linkText.setText(link.getText());
            listener.setLink(link);
        }
    }
}
