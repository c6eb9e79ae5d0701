/*
 * Lets the user pick a test cell and then a channel for one multiview, either adding a new channel
 * row or changing an existing one. The multiview id and an optional channel id come from the
 * launching intent, or from saved state after recreation. The multiview is loaded from the
 * database to get its dashboard, and TestCellSelectFragment is shown first, followed by
 * ChannelSelectFragment. Through ChannelSelectFragment's click listener, setChannel saves the
 * choice and finishes with RESULT_OK. The list adapter reads getMultiViewChannels to grey out
 * channels that are already in use.
 */
package com.talrorix.labcentral.labapp.multiview;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.MenuItem;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentManager;

import com.talrorix.labcentral.labapp.LabUtils;
import com.talrorix.labcentral.labapp.R;
import com.activeandroid.Model;

import java.util.List;

public class ChannelSelectActivity extends AppCompatActivity {

    /**
     * Each key is used both as an intent extra and as a saved-state key.
     */
    static final String EXTRA_MULTIVIEW = "extra_multiview";
    static final String EXTRA_CHANNEL = "extra_channel";

    private String _dashboard;
    private MultiView _multiview;
    /**
     * -1 means a new channel is being added; any other value is the id of an existing
     * MultiViewChannel row to edit.
     */
    private long _channelId = -1;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_channel_select);

        long multiviewId = -1;

        // Saved state takes precedence over the intent, so the ids survive recreation.
        if (null != savedInstanceState) {

            multiviewId = savedInstanceState.getLong(EXTRA_MULTIVIEW);
            _channelId = savedInstanceState.getLong(EXTRA_CHANNEL);
        }
        else {

            Intent intent = getIntent();
            multiviewId = intent.getLongExtra(EXTRA_MULTIVIEW, -1);
            _channelId = intent.getLongExtra(EXTRA_CHANNEL, -1);
        }

        // The dashboard is read from the loaded row at once, so multiviewId must name an existing
        // multiview.
        _multiview = Model.load(MultiView.class, multiviewId);

        _dashboard = _multiview.getDashboard();

        LabUtils.setSupportActionBar(this);
        LabUtils.setUpActionBar(this, _dashboard);

        final FragmentManager fm = getSupportFragmentManager();

        TestCellSelectFragment testCellFragment =
                (TestCellSelectFragment) fm.findFragmentByTag(TestCellSelectFragment.TAG);

        // On a first launch only the test cell picker is added.
        if (null == testCellFragment) {

            fm.beginTransaction()
                    .add(R.id.container, TestCellSelectFragment.getInstance(_dashboard), TestCellSelectFragment.TAG)
                    .commit();
        }
        else {

            String testcell = testCellFragment.getTestCell();

            // After recreation with a test cell already picked, the channel picker is pushed onto
            // the back stack unless it was restored already. Back then returns to the test cell
            // list.
            if (!TextUtils.isEmpty(testcell) && null == fm.findFragmentByTag(ChannelSelectFragment.TAG)) {

                fm.beginTransaction()
                        .replace(R.id.container, ChannelSelectFragment.getInstance(_dashboard, testcell), ChannelSelectFragment.TAG)
                        .addToBackStack(null)
                        .commit();
            }
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {

        // Both ids are saved so onCreate can reload the same multiview and editing target.
        outState.putLong(EXTRA_MULTIVIEW, _multiview.getId());
        outState.putLong(EXTRA_CHANNEL, _channelId);
        super.onSaveInstanceState(outState);
    }

    void updateTitle(
            String title) {

        LabUtils.setUpActionBar(this, title);
    }

    void setChannel(
            String testcell,
            String item) {

        // With no channel id a new row is created for this multiview; otherwise the existing row's
        // test cell and channel are overwritten and saved.
        if (-1 == _channelId) {

            MultiViewChannel channel = new MultiViewChannel(_multiview, testcell, item);
            channel.save();
        }
        else {

            MultiViewChannel channel = Model.load(MultiViewChannel.class, _channelId);
            channel.setTestCell(testcell);
            channel.setChannel(item);
            channel.save();
        }

        // RESULT_OK tells the caller a channel was saved; this activity then closes.
        setResult(RESULT_OK);
        finish();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {

            // The action bar's up arrow acts like the back button.
            case android.R.id.home:

                onBackPressed();
                return true;

            default:

                return super.onOptionsItemSelected(item);
        
        }
    }

    /**
     * Read from the database on each call, through MultiView.items().
     */
    public List<MultiViewChannel> getMultiViewChannels() {
        return _multiview.items();
    }
}
