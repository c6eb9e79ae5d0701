/*
 * Checks the feed features from end to end: the feeds list with swipe delete and undo, the Add
 * Feeds screen with paging and search, a feed's inbox, polling that notifies new items, the boot
 * receiver that sets polling up again, and RSS date parsing. storeFeed writes feeds straight to
 * the database. poll drives polling by hand: it fires the scheduled alarm, builds the poll service
 * from the intent the alarm started and waits until the service stops itself. Notifications are
 * cancelled before each poll, so the ones counted afterwards come from that poll. alarms,
 * notifications and bootReceiverState read Robolectric shadows to see what the app scheduled,
 * posted or enabled.
 */
package com.talrorix.labcentral.labapp.feed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;

import com.activeandroid.query.Select;
import com.talrorix.labcentral.labapp.LabTest;
import com.talrorix.labcentral.labapp.LabUtils;
import com.talrorix.labcentral.labapp.MainActivity;
import com.talrorix.labcentral.labapp.Taps;
import com.talrorix.labcentral.labapp.R;

import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class FeedTest extends LabTest {

    @Test
    public void feedsListDeletesWithUndoOpensAnInboxAndAddFeeds() {
        logIn();
        storeFeed("Engine Lab News", "engine-lab.rss");
        storeFeed("Battery Lab", "battery-lab.rss");
        MainActivity main = feedsScreen();
        RecyclerView list = main.findViewById(R.id.feeds_list);
        assertEquals(Arrays.asList("Engine Lab News", "Battery Lab"), rows(list));

        // The swipe removes the feed from both the list and the database at once, and undo puts it
        // back in its old place with the count back at 2.
        Taps.swipe(list, 0);
        assertEquals(Arrays.asList("Battery Lab"), rows(list));
        assertEquals(1, new Select().from(Feed.class).count());
        Taps.clickUndo(main);
        assertEquals(Arrays.asList("Engine Lab News", "Battery Lab"), rows(list));
        assertEquals(2, new Select().from(Feed.class).count());

        // After the undo, position 1 holds Battery Lab, so the inbox opened from it must carry
        // that title.
        list.getLayoutManager().findViewByPosition(1).performClick();
        Intent inbox = shadowOf(main).getNextStartedActivity();
        // Robolectric only records a started activity, so the test builds the inbox from the
        // recorded intent itself.
        FeedInboxActivity inboxActivity = Robolectric.buildActivity(FeedInboxActivity.class, inbox).setup().get();
        assertEquals("Battery Lab", inboxActivity.getSupportActionBar().getTitle());

        main.findViewById(R.id.feeds_fab).performClick();
        assertEquals(AddFeedActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void addFeedsPagesSearchesOnTheServerAndStoresTheCheckedOnes() {
        logIn();
        // With the server's own three feeds first, the 53 feeds fill page 1 with 50 rows (those
        // three and Extra feed 1 to 47) and page 2 with Extra feed 48 to 50.
        for (int i = 1; i <= 50; i++) {
            server.addFeed("Extra feed " + i, "extra-" + i + ".rss");
        }
        MainActivity main = feedsScreen();
        main.findViewById(R.id.feeds_fab).performClick();
        Intent addIntent = shadowOf(main).getNextStartedActivity();
        AddFeedActivity add = Robolectric.buildActivity(AddFeedActivity.class, addIntent).setup().get();
        RecyclerView results = add.findViewById(R.id.add_feed_results);
        TextView pages = add.findViewById(R.id.add_feed_pages);
        Button previous = add.findViewById(R.id.add_feed_previous);
        Button next = add.findViewById(R.id.add_feed_next);
        waitUntil(() -> "Page 1 of 2".equals(pages.getText().toString()));
        assertEquals(50, results.getAdapter().getItemCount());
        // Previous is disabled on the first page and Next on the last, as the checks after the
        // page change show.
        assertFalse(previous.isEnabled());

        next.performClick();
        waitUntil(() -> "Page 2 of 2".equals(pages.getText().toString()));
        assertEquals(Arrays.asList("Extra feed 48", "Extra feed 49", "Extra feed 50"), rows(results));
        assertTrue(previous.isEnabled());
        assertFalse(next.isEnabled());

        Toolbar toolbar = add.findViewById(R.id.toolbar);
        // Expanding the menu item first shows its search view as a tap on the icon would, and
        // setQuery with submit true runs the search.
        toolbar.getMenu().findItem(R.id.add_feed_search).expandActionView();
        ((SearchView) toolbar.getMenu().findItem(R.id.add_feed_search).getActionView()).setQuery("lab", true);
        // A search starts paging again from its results: the three matches fit on one page.
        waitUntil(() -> "Page 1 of 1".equals(pages.getText().toString()));
        assertEquals(Arrays.asList("Engine Lab News", "Battery Lab", "Climate Lab Log"), rows(results));
        // Rows 0 and 2 are checked, so the add action stores Engine Lab News and Climate Lab Log
        // and leaves Battery Lab out.
        results.getLayoutManager().findViewByPosition(0).performClick();
        results.getLayoutManager().findViewByPosition(2).performClick();
        shadowOf(add).clickMenuItem(R.id.add_feed_add);
        assertTrue(add.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(add).getResultCode());

        // Robolectric does not hand the result back by itself, so the test passes RESULT_OK to the
        // main screen, which then lists the new feeds.
        shadowOf(main).receiveResult(addIntent, Activity.RESULT_OK, null);
        idle();
        assertEquals(Arrays.asList("Engine Lab News", "Climate Lab Log"), rows(main.findViewById(R.id.feeds_list)));
        // Storing feeds also enables the boot receiver and schedules an alarm whose pending intent
        // starts FeedPollService.
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED, bootReceiverState());
        ShadowAlarmManager.ScheduledAlarm alarm = alarms().peekNextScheduledAlarm();
        assertEquals(FeedPollService.class.getName(), shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName());

        // A search with no match says so; the next Add Feeds lists the feeds alone.
        AddFeedActivity none = Robolectric.buildActivity(AddFeedActivity.class, addIntent).setup().get();
        Toolbar bar = none.findViewById(R.id.toolbar);
        bar.getMenu().findItem(R.id.add_feed_search).expandActionView();
        ((SearchView) bar.getMenu().findItem(R.id.add_feed_search).getActionView()).setQuery("no such feed", true);
        // The no match dialog comes only after the search request returns, so the test waits for
        // requests before reading it.
        waitForRequests();
        Dialog noFeeds = ShadowDialog.getLatestDialog();
        assertEquals(context.getString(R.string.no_feeds_available), ((TextView) noFeeds.findViewById(android.R.id.message)).getText().toString());
        ((AlertDialog) noFeeds).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AddFeedActivity again = Robolectric.buildActivity(AddFeedActivity.class, addIntent).setup().get();
        TextView againPages = again.findViewById(R.id.add_feed_pages);
        waitUntil(() -> "Page 1 of 2".equals(againPages.getText().toString()));
        // assertSame shows that no later dialog was created while the new screen loaded both
        // pages, so the no match dialog does not come back.
        assertSame(noFeeds, ShadowDialog.getLatestDialog());
    }

    @Test
    public void inboxOpensLinksDeletesWithUndoAndClearsWithUndo() {
        logIn();
        Feed feed = storeFeed("Engine Lab News", "engine-lab.rss");
        // An hour back, so the poll also brings the stand-in's item of ten minutes ago.
        feed.setLastUpdate(new Date(System.currentTimeMillis() - 60 * 60000));
        feed.save();
        // The empty last argument gives the item no link, so a later tap on its row shows the no
        // link toast instead of opening a page.
        server.addFeedItem("Engine Lab News", "Coffee break", "No link here.", "");
        // poll fires the next scheduled alarm, so an alarm must be scheduled before it is called.
        LabUtils.scheduleFeedPollService(new WeakReference<>(context));
        poll();
        Intent intent = new Intent(context, FeedInboxActivity.class).putExtra(FeedInboxActivity.EXTRA_FEED_ID, feed.getId());
        FeedInboxActivity inbox = Robolectric.buildActivity(FeedInboxActivity.class, intent).setup().get();
        RecyclerView list = inbox.findViewById(R.id.feed_inbox_list);
        idle();
        assertEquals(Arrays.asList("Cell A back online", "Coffee break"), rows(list));

        list.getLayoutManager().findViewByPosition(0).performClick();
        Intent view = shadowOf(inbox).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        // The first item's link opens with VIEW, and the comparison covers the full address,
        // including the space in the name encoded as %20.
        assertEquals(Uri.parse(base() + "/QUERY_SEARCH_ELAB_SUBMIT?name=Cell%20A&public=true"), view.getData());
        list.getLayoutManager().findViewByPosition(1).performClick();
        assertEquals("no link", ShadowToast.getTextOfLatestToast());

        Taps.swipe(list, 1);
        assertEquals(Arrays.asList("Cell A back online"), rows(list));
        // feed.items() reads the database, so a count of 1 shows that the swipe deleted the stored
        // item and not only its row.
        assertEquals(1, feed.items().size());
        Taps.clickUndo(inbox);
        assertEquals(Arrays.asList("Cell A back online", "Coffee break"), rows(list));

        // The inbox's button deletes every item at once, and one undo brings both back in their
        // old order.
        inbox.findViewById(R.id.feed_inbox_fab).performClick();
        idle();
        assertEquals(0, list.getAdapter().getItemCount());
        assertEquals(0, feed.items().size());
        Taps.clickUndo(inbox);
        assertEquals(Arrays.asList("Cell A back online", "Coffee break"), rows(list));
        assertEquals(2, feed.items().size());
    }

    @Test
    public void pollingNotifiesNewItemsOnceAndTheTapOpensTheInbox() throws Exception {
        logIn();
        Feed feed = storeFeed("Engine Lab News", "engine-lab.rss");
        LabUtils.enableBootReceiver(new WeakReference<>(context));
        LabUtils.scheduleFeedPollService(new WeakReference<>(context));
        // The server sends only items of a later second than the feed's last update.
        Thread.sleep(1000);
        server.addFeedItem("Engine Lab News", "Cell C ready", "Cell C can take a test.");
        poll();
        // A single new item gives one notification that carries the item's own title and its
        // description as the text.
        Notification one = onlyNotification();
        assertEquals("Cell C ready", one.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Cell C can take a test.", one.extras.getString(Notification.EXTRA_TEXT));
        // The notification's content intent opens the inbox, and an inbox built from it lists the
        // polled item.
        Intent tap = shadowOf(one.contentIntent).getSavedIntent();
        FeedInboxActivity inbox = Robolectric.buildActivity(FeedInboxActivity.class, tap).setup().get();
        assertEquals(Arrays.asList("Cell C ready"), rows(inbox.findViewById(R.id.feed_inbox_list)));

        Thread.sleep(1000);
        server.addFeedItem("Engine Lab News", "Cell D ready", "Cell D can take a test.");
        server.addFeedItem("Engine Lab News", "Cell E ready", "Cell E can take a test.");
        poll();
        // Two new items in one poll still give a single notification, now titled with the feed's
        // name and listing each item's title as a line.
        Notification several = onlyNotification();
        assertEquals("Engine Lab News", several.extras.getString(Notification.EXTRA_TITLE));
        assertArrayEquals(new CharSequence[] {"Cell D ready", "Cell E ready"},
                several.extras.getCharSequenceArray(Notification.EXTRA_TEXT_LINES));
        // A swiped feed takes its notification along: the inbox it opens is gone.
        MainActivity main = feedsScreen();
        Taps.swipe(main.findViewById(R.id.feeds_list), 0);
        assertEquals(0, notifications().size());
        // Undo restores the feed, and the test then reads it again from the database instead of
        // keeping the old object.
        Taps.clickUndo(main);
        feed = new Select().from(Feed.class).executeSingle();

        // The items are already notified, so another poll with nothing new posts no notification.
        poll();
        assertEquals(0, notifications().size());

        // With no feed left, a poll removes its alarm and disables the boot receiver.
        feed.delete();
        poll();
        assertEquals(0, alarms().getScheduledAlarms().size());
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED, bootReceiverState());
    }

    @Test
    public void aSubscriptionItemOffersItsFeedOnceAndTheTapSubscribes() throws Exception {
        logIn();
        storeFeed("Engine Lab News", "engine-lab.rss");
        LabUtils.scheduleFeedPollService(new WeakReference<>(context));
        Thread.sleep(1000);
        // The fourth argument, a feed address, makes the item an offer to subscribe: its
        // description becomes the title and the text asks for a tap; {base} ends up as the
        // server's address, as the stored URL shows.
        server.addFeedItem("Engine Lab News", "Climate Lab Log", "The climate lab has a feed.", "{base}/Feeds/climate-lab.rss");
        poll();
        Notification offer = onlyNotification();
        assertEquals("The climate lab has a feed.", offer.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Tap to subscribe", offer.extras.getString(Notification.EXTRA_TEXT));

        // Sending the pending intent subscribes without opening a screen: a Climate Lab Log feed
        // is stored with the full address.
        offer.contentIntent.send();
        idle();
        Feed climate = new Select().from(Feed.class).where("_title = ?", "Climate Lab Log").executeSingle();
        assertEquals(base() + "/Feeds/climate-lab.rss", climate.getUrl());
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED, bootReceiverState());
        // Subscribing keeps polling set up, with the receiver enabled and a single alarm
        // scheduled.
        assertEquals(1, alarms().getScheduledAlarms().size());

        // The offer is made once, so the next poll posts nothing.
        poll();
        assertEquals(0, notifications().size());
    }

    @Test
    public void bootSchedulesPollingWhileFeedsExistElseDisablesItself() {
        // This test never logs in, so the boot broadcast schedules polling from the stored feed
        // alone.
        Feed feed = storeFeed("Engine Lab News", "engine-lab.rss");
        LabUtils.enableBootReceiver(new WeakReference<>(context));
        // The broadcast is only queued; idle runs the receiver on the main looper before the alarm
        // count is read.
        context.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        idle();
        assertEquals(1, alarms().getScheduledAlarms().size());

        feed.delete();
        context.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        idle();
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED, bootReceiverState());
    }

    @Test
    public void rssDatesKeepTheirOrderAndAPollHandsOutItsMax() {
        // One instant written in three zones parses to one value: 09:39 GMT is 10:39 one hour east
        // and 05:39 in EDT, four hours west.
        long gmt = LabUtils.parseRssTime("Tue, 03 Jun 2003 09:39:21 GMT");
        assertTrue(gmt > 0);
        assertEquals(gmt, LabUtils.parseRssTime("Tue, 03 Jun 2003 10:39:21 +0100"));
        assertEquals(gmt, LabUtils.parseRssTime("Tue, 03 Jun 2003 05:39:21 EDT"));
        // The parse compares by instant across a month end: 1 Feb at 11:00 is later than 31 Jan at
        // 12:00 even though its hour is earlier.
        assertTrue(LabUtils.parseRssTime("Sun, 01 Feb 2026 11:00:00 +0000") > LabUtils.parseRssTime("Sat, 31 Jan 2026 12:00:00 +0000"));

        // A device east of GMT adds a feed; the server's items, dated in GMT, come a minute later.
        TimeZone zone = TimeZone.getDefault();
        // setDefault changes the zone for the whole JVM, so the finally block puts the old zone
        // back for the tests that follow.
        TimeZone.setDefault(TimeZone.getTimeZone("Europe/Berlin"));
        try {
            Feed feed = storeFeed("Engine Lab News", "engine-lab.rss");
            SimpleDateFormat rss = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss Z", Locale.US);
            rss.setTimeZone(TimeZone.getTimeZone("GMT"));
            for (int i = 1; i <= 3; i++) {
                // Item i is dated i minutes after now, formatted in GMT with a numeric offset, so
                // items 1 to 3 come at +1, +2 and +3 minutes whatever the device's zone.
                feed.addItem("item-" + i, "Cell " + i + " ready", "", "", rss.format(new Date(System.currentTimeMillis() + i * 60000)));
            }
            assertEquals(3, feed.items().size());
            // The argument caps the result: at least two of the three items count as unnotified,
            // and no more than two come back.
            assertEquals(2, feed.getUnnotifiedItems(2).size());
        } finally {
            TimeZone.setDefault(zone);
        }
    }

    /** Stores a feed of the stand-in as the add action does. */
    private Feed storeFeed(String title, String file) {
        // Last update is set to now, and later polls compare item dates with it; the inbox test
        // moves it back an hour to take in older items.
        Feed feed = new Feed();
        feed.setTitle(title);
        feed.setUrl(base() + "/Feeds/" + file);
        feed.setLastUpdate(new Date());
        feed.save();
        return feed;
    }

    private String base() {
        return "http://localhost:" + server.port();
    }

    private MainActivity feedsScreen() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(main).clickMenuItem(R.id.nav_feeds);
        idle();
        return main;
    }

    /** The alarm fires: it starts the poll service, which works on its own thread. */
    private void poll() {
        context.getSystemService(NotificationManager.class).cancelAll();
        // peekNextScheduledAlarm needs an alarm to be scheduled; firing it sends the pending
        // intent, which Robolectric records as a started service and does not run.
        alarms().fireAlarm(alarms().peekNextScheduledAlarm());
        Intent started = shadowOf((Application) context).getNextStartedService();
        // startCommand(0, 1) passes flags 0 and start id 1, and waiting until isStoppedBySelf
        // holds marks the end of the poll's work.
        FeedPollService service = Robolectric.buildService(FeedPollService.class, started).create().startCommand(0, 1).get();
        waitUntil(() -> shadowOf(service).isStoppedBySelf());
    }

    private ShadowAlarmManager alarms() {
        return shadowOf((AlarmManager) context.getSystemService(AlarmManager.class));
    }

    private List<Notification> notifications() {
        return shadowOf((NotificationManager) context.getSystemService(NotificationManager.class)).getAllNotifications();
    }

    private Notification onlyNotification() {
        assertEquals(1, notifications().size());
        return notifications().get(0);
    }

    private int bootReceiverState() {
        return context.getPackageManager().getComponentEnabledSetting(new ComponentName(context, BootReceiver.class));
    }

    private static void idle() {
        // Runs the main looper tasks due within the next second, which covers posted list updates
        // and short delays.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    /**
     * rows idles first so the adapter's latest data is laid out, and it reads only attached
     * children, so rows that are not on screen are left out.
     */
    private static List<String> rows(RecyclerView list) {
        idle();
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            // A row is either a bare TextView or a layout that holds item_text.
            TextView text = row instanceof TextView ? (TextView) row : row.findViewById(R.id.item_text);
            texts.add(text.getText().toString());
        }
        return texts;
    }

}
