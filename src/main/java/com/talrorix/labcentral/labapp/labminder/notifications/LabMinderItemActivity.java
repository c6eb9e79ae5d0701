/*
 * Builds the screen for one LabMinder notification message carried in the starting intent.
 * onCreate fills the subject, date, type and link-free text views, then hands the links found in
 * the message text to a LinksAdapter shown in a vertical RecyclerView. LinkClickListener opens a
 * link with an ACTION_VIEW intent, reaching its Context through a weak reference. The toolbar's
 * home arrow simply finishes this screen.
 */
package com.talrorix.labcentral.labapp.labminder.notifications;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.talrorix.labcentral.labapp.LabUtils;
import com.talrorix.labcentral.labapp.R;

import java.lang.ref.WeakReference;

/**
 * Shows one LabMinder notification: subject, date, type, the text without its links, and the
 * links as a list that opens them.
 */
public class LabMinderItemActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_labminder_item);

        LabUtils.setSupportActionBar(this);
        LabUtils.setUpActionBar(this, R.string.labminder_message_title);

        // The message travels in the intent, which also survives recreation.
        LabMinderNotificationMessage message = getIntent().getParcelableExtra("LabMinderMessageItem");
        ((TextView) findViewById(R.id.labminder_item_subject)).setText(message.get_subject());
        ((TextView) findViewById(R.id.labminder_item_date)).setText(message.get_date());
        ((TextView) findViewById(R.id.labminder_item_type)).setText(message.get_type());
        ((TextView) findViewById(R.id.labminder_item_message)).setText(LabUtils.removeLinks(message.get_messageContents()));

        LinksAdapter adapter = new LinksAdapter(this);
        RecyclerView links = findViewById(R.id.labminder_item_links);
        // A RecyclerView lays out no rows without a layout manager, so this one stacks the links
        // vertically.
        links.setLayoutManager(new LinearLayoutManager(this));
        links.setAdapter(adapter);
        // The links come from the same text that the message view shows with its links removed, so
        // each link appears once, in the list below.
        adapter.updateItems(LabUtils.extractLinks(message.get_messageContents()));
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Finishing returns to the screen that started this one.
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    static class LinkClickListener implements View.OnClickListener {
        /**
         * Held weakly so the listener does not keep the activity alive; once the activity is
         * collected, a tap does nothing.
         */
        private final WeakReference<Context> _context;
        private MessageLink _link;

        LinkClickListener(WeakReference<Context> context) {
            _context = context;
        }

        @Override
        public void onClick(View view) {
            Context context = _context.get();
            if (context != null) {
                // ACTION_VIEW lets the system pick an app that can open the link's URI.
                context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(_link.getLink())));
            }
        }

        /**
         * Called on every bind, so the shared listener follows the link currently shown.
         */
        void setLink(MessageLink link) {
            _link = link;
        }
    }
}
