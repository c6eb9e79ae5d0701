/*
 * Binds stored LabMinder messages to inbox rows. reload fills the items from every message in the
 * local database. Each row shows the type, the subject, two formatted dates, and a bold or medium
 * weight with a matching icon depending on read status. Each view holder owns one click listener
 * from the fragment and hands it the row's current message on every bind, so a tap opens whatever
 * message the recycled row now shows.
 */
package com.talrorix.labcentral.labapp.labminder.notifications;

import android.content.Context;
import android.graphics.Typeface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.res.ResourcesCompat;

import com.talrorix.labcentral.labapp.AppDBSingleton;
import com.talrorix.labcentral.labapp.AppDatabase;
import com.talrorix.labcentral.labapp.LabUtils;
import com.talrorix.labcentral.labapp.R;
import com.talrorix.labcentral.labapp.recycle.RecycleViewHolder;
import com.talrorix.labcentral.labapp.recycle.RecyclerDisplayAdapter;

import java.lang.ref.WeakReference;
import java.util.Date;

import timber.log.Timber;

final class LabMinderNotificationAdapter extends RecyclerDisplayAdapter<LabMinderNotificationAdapter.NotificationViewHolder, LabMinderNotificationMessage> {
    /**
     * Static, so it is shared by all instances and reassigned each time an adapter is constructed.
     */
    public static AppDatabase db;


    LabMinderNotificationAdapter(Context context) {
        super(context);
        db = AppDBSingleton.getInstance(context).getDb();
    }

    /**
     * The items come from the local database, which the fragment's download listener fills, rather
     * than from the fragment's downloaded list.
     */
    @Override
    public void reload() {
        Timber.i("all messages: %s", db.messagesDAO().getAllMessages());
        updateItems(db.messagesDAO().getAllMessages());
    }

    @Override
    public NotificationViewHolder getViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because the RecyclerView adds the row itself.
        final View itemView = _inflater.inflate(R.layout.item_labminder_inbox_cell, parent, false);
        return new NotificationViewHolder(itemView, _context);
    }


    final static class NotificationViewHolder extends RecycleViewHolder<LabMinderNotificationMessage> {

        /**
         * This is the same key under which the fragment's click listener puts the message extra.
         */
        public static final String labMinderMessageItem = "LabMinderMessageItem";
        private final TextView _subject;
        private final TextView _firstDate;
        private final TextView _secondDate;
        private final View _itemView;
        private final ImageView _statusIndicator;
        private final LabMinderMessageFragment.LabMinderMessageOnClickListener _listener;
        private final TextView _testCell;
        private WeakReference<Context> context;



        private NotificationViewHolder(View itemView, WeakReference<Context> context) {
            super(itemView);
            this.context = context;
            _testCell = itemView.findViewById(R.id.testCell);
            _subject = itemView.findViewById(R.id.subject);
            _statusIndicator = itemView.findViewById(R.id.message_status_indicator);
            _firstDate = itemView.findViewById(R.id.first_date);
            _secondDate = itemView.findViewById(R.id.second_date);

            _itemView = itemView;
            // One listener is made per holder and reused across binds.
            _listener = new LabMinderMessageFragment.LabMinderMessageOnClickListener(context);
            itemView.setOnClickListener(_listener);
        }

        @Override
        protected void update(LabMinderNotificationMessage object) {

            _testCell.setText(object.get_type());

            _subject.setText(object.get_subject());

            Date messageDate = LabUtils.parseDateFromString(object.get_date());

            // A date that fails to parse leaves both date fields blank instead of showing stale
            // text from a recycled row.
            if(messageDate != null) {
                _firstDate.setText(LabUtils.firstDatePattern.format(messageDate));
                _secondDate.setText(LabUtils.secondDatePattern.format(messageDate));


            } else {
                _firstDate.setText("");
                _secondDate.setText("");
            }

            // A null status, or any value other than "unread" or "read", leaves the fonts and
            // indicator as the recycled row last had them.
            if(object.get_status()!=null && object.get_status().equals("unread")){
                Typeface robotoBlack = ResourcesCompat.getFont(_subject.getContext(), R.font.roboto_black);
                _firstDate.setTypeface(robotoBlack);
                _secondDate.setTypeface(robotoBlack);
                _testCell.setTypeface(robotoBlack);
                _subject.setTypeface(robotoBlack);
                _statusIndicator.setBackgroundResource(R.drawable.unread_mail);
            }else if(object.get_status()!=null && object.get_status().equals("read"))
            {
                Typeface robotoMedium = ResourcesCompat.getFont(_subject.getContext(), R.font.roboto_medium);
                _firstDate.setTypeface(robotoMedium);
                _secondDate.setTypeface(robotoMedium);
                _testCell.setTypeface(robotoMedium);
                _subject.setTypeface(robotoMedium);
                _statusIndicator.setBackgroundResource(R.drawable.ic_read_mail);
            }

            // Rebinding the listener here means a tap always opens the message this row currently
            // shows.
            _listener.setMessage(object);
        }
    }
}
