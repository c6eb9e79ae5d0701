/*
 * Checks the LabMinder features: the inbox downloaded from the server, stored and filtered;
 * opening and swiping messages; pushes that open a message; parsing of the inbox reply; and
 * LabMinder text messages whose commands are answered by SMS. openInbox logs in, opens the inbox
 * from the main menu, then waits for the expected row count and for outstanding requests. row
 * finds a laid out row by its subject. Filter preferences written before a screen opens apply to
 * its first listing. receiveSms builds a raw PDU and broadcasts it, and notificationTap reads the
 * intent behind a posted notification by its id.
 */
package com.talrorix.labcentral.labapp.labminder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Telephony;
import android.preference.PreferenceManager;
import android.telephony.SmsManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Switch;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.activeandroid.query.Select;
import com.google.firebase.messaging.RemoteMessage;
import com.microsoft.windowsazure.messaging.notificationhubs.NotificationHub;
import com.talrorix.labcentral.labapp.AppDBSingleton;
import com.talrorix.labcentral.labapp.LabTest;
import com.talrorix.labcentral.labapp.LabUtils;
import com.talrorix.labcentral.labapp.MainActivity;
import com.talrorix.labcentral.labapp.R;
import com.talrorix.labcentral.labapp.inbox.Messages;
import com.talrorix.labcentral.labapp.labminder.notifications.LabMinderItemActivity;
import com.talrorix.labcentral.labapp.webservice.GetUserNotifications;
import com.talrorix.labcentral.labapp.webservice.LabEndpointResultListener;
import com.tickaroo.tikxml.TikXml;

import java.io.ByteArrayOutputStream;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Collections;

import javax.xml.parsers.DocumentBuilderFactory;

import okio.Buffer;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.xml.sax.InputSource;

public class LabMinderTest extends LabTest {

    /** Opens the inbox from the main screen's menu and waits for the server's five messages. */
    private MainActivity openInbox() {
        return openInbox(5);
    }

    private MainActivity openInbox(int shown) {
        logIn();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(main).clickMenuItem(R.id.nav_labminder);
        // The count can be below five when a filter is saved first, as openInbox(2) does with a
        // Test Request filter.
        waitUntil(() -> rows(main) == shown);
        // The screen downloads twice (on create and on resume).
        waitForRequests();
        return main;
    }

    private static RecyclerView list(MainActivity main) {
        return main.findViewById(R.id.labminder_message_list);
    }

    private static int rows(MainActivity main) {
        RecyclerView list = list(main);
        // -1 stands for a list or adapter that does not exist yet; no expected count equals it, so
        // the waits go on.
        return list == null || list.getAdapter() == null ? -1 : list.getAdapter().getItemCount();
    }

    /** The row showing the given subject, laid out as the user sees it. */
    private static View row(MainActivity main, String subject) {
        RecyclerView list = list(main);
        // Idling first lays out pending adapter changes; only attached children are searched, so a
        // subject that is not on screen gives null.
        shadowOf(Looper.getMainLooper()).idle();
        for (int i = 0; i < list.getChildCount(); i++) {
            View child = list.getChildAt(i);
            if (subject.equals(text(child, R.id.subject))) return child;
        }
        return null;
    }

    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    @Test
    public void inboxListsStoresAndFiltersTheUsersMessages() {
        MainActivity main = openInbox();
        assertEquals(5, AppDBSingleton.getInstance(context).getDb().messagesDAO().getAllMessages().size());
        View alarm = row(main, "Oil temperature high");
        assertEquals("Alarm", text(alarm, R.id.testCell));
        // Date and time are checked by pattern only: two digit day and month with a four digit
        // year, and a time in hh:mm:ss form.
        assertTrue(text(alarm, R.id.first_date).matches("\\d\\d/\\d\\d/\\d{4}"));
        assertTrue(text(alarm, R.id.second_date).matches("\\d\\d:\\d\\d:\\d\\d"));
        // The status indicator's background resource tells read from unread: an unread message
        // shows unread_mail and a read one ic_read_mail.
        assertEquals(R.drawable.unread_mail, shadowOf(alarm.findViewById(R.id.message_status_indicator).getBackground()).getCreatedFromResId());
        View read = row(main, "Chamber 2 door open");
        assertEquals(R.drawable.ic_read_mail, shadowOf(read.findViewById(R.id.message_status_indicator).getBackground()).getCreatedFromResId());

        // Unread only, and only the type "Test Request": TR-1002 approved.
        shadowOf(main).clickMenuItem(R.id.filter_messages);
        shadowOf(Looper.getMainLooper()).idle();
        // The switch and the type rows change only the dialog; the positive button applies them,
        // and the unread choice is then saved under labminder_filter_unread.
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((Switch) dialog.findViewById(R.id.unreadFilterSwitch)).setChecked(true);
        RecyclerView types = dialog.findViewById(R.id.filter_list);
        // The filter dialog lists three types for these five messages.
        assertEquals(3, types.getChildCount());
        for (int i = 0; i < types.getChildCount(); i++) {
            // Tapping a type's name selects it, and the loop taps only the Test Request row.
            if ("Test Request".equals(text(types.getChildAt(i), R.id.filterName)))
                types.getChildAt(i).findViewById(R.id.filterName).performClick();
        }
        ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, rows(main));
        assertTrue(PreferenceManager.getDefaultSharedPreferences(context).getBoolean("labminder_filter_unread", false));
        assertEquals("TR-1002 approved", text(row(main, "TR-1002 approved"), R.id.subject));

        View clear = main.findViewById(R.id.labminder_clear_filter_button);
        // The clear button shows only while a filter is on; clicking it lists all five again and
        // hides the button.
        assertTrue(clear.isShown());
        clear.performClick();
        assertEquals(5, rows(main));
        assertFalse(clear.isShown());
    }

    @Test
    public void tappingAMessageMarksItReadAndShowsItWithItsLinks() {
        MainActivity main = openInbox();
        row(main, "Daily report ready").performClick();
        Intent open = shadowOf(main).getNextStartedActivity();
        // Opening a message reports it as read to the server in the background, so the test waits
        // until message 104 of user demo has the status read.
        waitUntil(() -> "read".equals(server.notificationStatus("demo", "104")));

        LabMinderItemActivity item = Robolectric.buildActivity(LabMinderItemActivity.class, open).setup().get();
        assertEquals("Daily report ready", ((TextView) item.findViewById(R.id.labminder_item_subject)).getText().toString());
        assertEquals("Report", ((TextView) item.findViewById(R.id.labminder_item_type)).getText().toString());
        assertTrue(((TextView) item.findViewById(R.id.labminder_item_date)).getText().toString().matches("\\d\\d/\\d\\d/\\d{4} \\d\\d:\\d\\d:\\d\\d"));
        // The message text ends before its link; the link shows as a row of its own, and tapping
        // it opens the server's search page with VIEW.
        assertEquals("The daily report is ready: ", ((TextView) item.findViewById(R.id.labminder_item_message)).getText().toString());
        RecyclerView links = item.findViewById(R.id.labminder_item_links);
        assertEquals(1, links.getChildCount());
        assertEquals("Daily report", ((TextView) links.getChildAt(0)).getText().toString());
        links.getChildAt(0).performClick();
        Intent view = shadowOf(item).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("http://localhost:" + server.port() + "/QUERY_SEARCH_ELAB_SUBMIT?name=Daily&public=true", view.getDataString());
    }

    /** Drags the row to the left as a finger would, past the swipe threshold. */
    private static void swipeLeft(RecyclerView list, View row) {
        long t = SystemClock.uptimeMillis();
        float y = row.getTop() + row.getHeight() / 2f;
        // Starts 10 pixels in from the right edge and moves left in ten steps of x/10, 10 ms
        // apart, down to 0; with a width of 1000, x starts at 990 and drops by 99 each step.
        float x = list.getWidth() - 10;
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        for (int i = 1; i <= 10; i++) {
            list.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, MotionEvent.ACTION_MOVE, x - i * x / 10, y, 0));
        }
        // The finger lifts at x 0 after 110 ms, which ends the drag at the list's left edge.
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 110, MotionEvent.ACTION_UP, 0, y, 0));
        // Two seconds of looper time run the swipe's animation and callbacks, so the confirmation
        // dialog exists before it is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
    }

    @Test
    public void swipingAMessageLeftDeletesItAfterConfirming() {
        MainActivity main = openInbox();
        swipeLeft(list(main), row(main, "TR-1002 approved"));
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        // The first line of the dialog's message is the subject of the swiped message.
        assertEquals("TR-1002 approved", ((TextView) confirm.findViewById(android.R.id.message)).getText().toString().split("\n")[0]);
        // The negative button cancels, so the row comes back and all five remain.
        confirm.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(5, rows(main));

        swipeLeft(list(main), row(main, "TR-1002 approved"));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(4, rows(main));
        assertNull(row(main, "TR-1002 approved"));
        // After OK, the server drops message 102 and the local store keeps four messages.
        waitUntil(() -> server.notificationStatus("demo", "102") == null);
        assertEquals(4, AppDBSingleton.getInstance(context).getDb().messagesDAO().getAllMessages().size());
        // A filter change, here Clear filter, lists the messages without the deleted one.
        main.findViewById(R.id.labminder_clear_filter_button).performClick();
        assertEquals(4, rows(main));
    }

    @Test
    public void withATypeFilterOnTheSwipedMessageIsTheOneDeleted() {
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putStringSet("labminder_filter_hashset", Collections.singleton("Test Request")).commit();
        MainActivity main = openInbox(2);
        swipeLeft(list(main), row(main, "TR-1000 closed"));
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(((TextView) confirm.findViewById(android.R.id.message)).getText().toString().startsWith("TR-1000 closed\n"));
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, rows(main));
        waitUntil(() -> server.notificationStatus("demo", "105") == null);
        // 102, the other Test Request message, keeps its unread status, so only the swiped message
        // was deleted.
        assertEquals("unread", server.notificationStatus("demo", "102"));
    }

    @Test
    public void aTappedPushOpensItsMessageInTheInbox() {
        logIn();
        // The number before the colon chooses the message to open, and the second push replaces
        // the first, so one notification shows the text of 104.
        NotificationHub.receive(context, new RemoteMessage.Builder("x").addData("message", "103: The door of Chamber 2 was open").build());
        NotificationHub.receive(context, new RemoteMessage.Builder("x").addData("message", "104: The daily report is ready").build());
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals(1, shadowOf(manager).getAllNotifications().size());
        Notification push = shadowOf(manager).getAllNotifications().get(0);
        assertEquals("channel_one", push.getChannelId());
        assertEquals("The daily report is ready", shadowOf(push).getContentText().toString());
        Intent tap = shadowOf(push.contentIntent).getSavedIntent();

        // The tap intent goes to MainActivity, which downloads the inbox and then starts the item
        // screen for message 104.
        MainActivity main = Robolectric.buildActivity(MainActivity.class, tap).setup().get();
        waitUntil(() -> shadowOf(main).peekNextStartedActivity() != null);
        Intent open = shadowOf(main).getNextStartedActivity();
        assertEquals(LabMinderItemActivity.class.getName(), open.getComponent().getClassName());
        LabMinderItemActivity item = Robolectric.buildActivity(LabMinderItemActivity.class, open).setup().get();
        assertEquals("Daily report ready", ((TextView) item.findViewById(R.id.labminder_item_subject)).getText().toString());
        waitUntil(() -> list(main) != null && list(main).getAdapter().getItemCount() == 5);

        // The inbox chosen again lists the messages and opens none.
        shadowOf(main).clickMenuItem(R.id.nav_labminder);
        waitUntil(() -> rows(main) == 5);
        waitForRequests();
        // Choosing the inbox again starts no item screen, so the pushed id is used only by the
        // first opening.
        assertNull(shadowOf(main).getNextStartedActivity());
    }

    @Test
    public void pushesWithoutAKnownIdShowTheirTextAndTheInbox() {
        logIn();
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // A push without an id prefix shows its whole text.
        NotificationHub.receive(context, new RemoteMessage.Builder("x").addData("message", "Cell B is idle").build());
        assertEquals("Cell B is idle", shadowOf(shadowOf(manager).getAllNotifications().get(0)).getContentText().toString());
        // A notification style payload with its body under gcm.n.body also shows that body as the
        // text.
        Bundle payload = new Bundle();
        payload.putString("gcm.n.e", "1");
        payload.putString("gcm.n.body", "Oil temperature high");
        NotificationHub.receive(context, new RemoteMessage(payload));
        assertEquals("Oil temperature high", shadowOf(shadowOf(manager).getAllNotifications().get(0)).getContentText().toString());

        // A pushed message deleted since opens nothing; the inbox lists with its filter.
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putStringSet("labminder_filter_hashset", Collections.singleton("Test Request")).commit();
        NotificationHub.receive(context, new RemoteMessage.Builder("x").addData("message", "199: Gone").build());
        MainActivity main = Robolectric.buildActivity(MainActivity.class, shadowOf(shadowOf(manager).getAllNotifications().get(0).contentIntent).getSavedIntent()).setup().get();
        waitUntil(() -> rows(main) == 2);
        waitForRequests();
        assertEquals(2, rows(main));
        assertNull(shadowOf(main).getNextStartedActivity());
    }

    @Test
    public void anInboxEmptyOnceListsTheMessagesOfALaterDownload() {
        MainActivity main = openInbox();
        // The inbox of a user with no messages: the same login asks for another user's.
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString(LabUtils.PREFERENCE_KEY_USERNAME, "nobody").commit();
        shadowOf(main).clickMenuItem(R.id.nav_labminder);
        shadowOf(Looper.getMainLooper()).idle();
        waitForRequests();
        assertEquals(context.getString(R.string.labminder_no_messages), ((TextView) main.findViewById(R.id.labminder_message_loading)).getText().toString());

        // Back with user demo, a new download fills the list again: the list shows and the loading
        // text hides, so an empty result does not leave the screen stuck on its message.
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString(LabUtils.PREFERENCE_KEY_USERNAME, "demo").commit();
        shadowOf(main).clickMenuItem(R.id.nav_labminder);
        shadowOf(Looper.getMainLooper()).idle();
        waitForRequests();
        assertTrue(list(main).isShown());
        assertFalse(main.findViewById(R.id.labminder_message_loading).isShown());
    }

    @Test
    public void indentedAndEmptyRepliesParseToTheirMessages() throws Exception {
        // The listener does nothing; parseDocument is called directly on a parsed document, with
        // no request.
        GetUserNotifications inbox = new GetUserNotifications(new LabEndpointResultListener<GetUserNotifications>() {
            @Override
            public boolean onPostExecute(GetUserNotifications endpoint) {
                return false;
            }
        }, "demo");
        inbox.parseDocument(DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new InputSource(new StringReader(
                "<Notifications>\n  <Notification><Id>1</Id></Notification>\n  <Notification><Id>2</Id></Notification>\n</Notifications>"))));
        // The whitespace between the elements does not count as notifications: two Notification
        // elements give two notifications, and the second has id "2".
        assertEquals(2, inbox.getNotifications().size());
        assertEquals("2", inbox.getNotifications().get(1).get_id());

        // With exceptionOnUnreadXml(false), TikXml skips elements that the Messages model does not
        // map.
        TikXml xml = new TikXml.Builder().exceptionOnUnreadXml(false).build();
        // An empty Notifications element gives an empty list, and a Notification without a Status
        // element gets an empty status instead of null.
        assertTrue(xml.read(new Buffer().writeUtf8("<AtlasReport><Notifications></Notifications></AtlasReport>"), Messages.class).getNotifications().isEmpty());
        Messages one = xml.read(new Buffer().writeUtf8("<AtlasReport><Notifications><Notification><Id>3</Id></Notification></Notifications></AtlasReport>"), Messages.class);
        assertEquals("", one.getNotifications().get(0).getStatus());
    }

    /** A text as the phone receives it: an SMS-DELIVER PDU in UCS-2 from the given number. */
    private void receiveSms(String from, String text) {
        ByteArrayOutputStream pdu = new ByteArrayOutputStream();
        pdu.write(0);
        pdu.write(4);
        // The address length counts digits and not bytes, so "5550102030" writes 10.
        pdu.write(from.length());
        pdu.write(0x81);
        // An odd number of digits gets an F added so the digits pair up; each pair is written with
        // its two digits swapped and read as hex, so "5550102030" gives 0x55, 0x05, 0x01, 0x02,
        // 0x03.
        String digits = from.length() % 2 == 0 ? from : from + "F";
        for (int i = 0; i < digits.length(); i += 2) {
            pdu.write(Integer.parseInt("" + digits.charAt(i + 1) + digits.charAt(i), 16));
        }
        // The text goes out as UTF-16 big endian, two bytes per character here, and the byte just
        // before it holds that length: "42 0 " plus the 26 characters of Cell A's text make 31
        // characters, which gives 62.
        byte[] body = text.getBytes(StandardCharsets.UTF_16BE);
        pdu.writeBytes(new byte[] {0, 8, 0x62, 0x21, 0x71, 0x21, 0x43, 0, 0, (byte) body.length});
        pdu.writeBytes(body);
        // A pdus array with the format 3gpp is how the platform's SMS received broadcast carries a
        // message; idle then runs the app's receiver.
        context.sendBroadcast(new Intent(Telephony.Sms.Intents.SMS_RECEIVED_ACTION)
                .putExtra("pdus", new Object[] {pdu.toByteArray()}).putExtra("format", "3gpp"));
        shadowOf(Looper.getMainLooper()).idle();
    }

    private Intent notificationTap(int id) {
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // getNotification(id) finds the notification posted under that id; in these tests the app
        // uses the message number, 42 or 43, as the id.
        return shadowOf(shadowOf(manager).getNotification(id).contentIntent).getSavedIntent();
    }

    @Test
    public void aLabMinderSmsIsStoredNotifiedAndRepliedToBySms() {
        // The number is stored with punctuation and still matches the sender 5550102030, while a
        // text from 5559999999 is ignored and nothing is stored.
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putString(LabUtils.PREFERENCE_KEY_LAB_MINDER_PHONE_NUMBER, "(555) 010-2030").commit();
        receiveSms("5559999999", "41 0 Not from LabMinder.");
        assertFalse(new Select().from(LabMinderMessage.class).exists());

        // The first number is the message number, 42 for both of its texts: after 0 comes the
        // message text, after 1 the comma separated commands, which here arrive after message 43's
        // text.
        receiveSms("5550102030", "42 0 Cell A stopped on a fault.");
        receiveSms("5550102030", "43 0 Cell B is idle.");
        receiveSms("5550102030", "42 1 RESUME,STOP,IGNORE,USER1,USER2");
        LabMinderResponseActivity screen = Robolectric.buildActivity(LabMinderResponseActivity.class, notificationTap(42)).setup().get();
        assertEquals("Cell A stopped on a fault.", ((TextView) screen.findViewById(R.id.labminder_message)).getText().toString());
        assertEquals(context.getString(R.string.labminder_status_reply_needed), ((TextView) screen.findViewById(R.id.labminder_status)).getText().toString());
        assertEquals("RESUME", ((TextView) screen.findViewById(R.id.labminder_resume)).getText().toString());
        TextView stop = screen.findViewById(R.id.labminder_stop);
        assertEquals("STOP", stop.getText().toString());
        // Tapping a command sends an SMS back to the LabMinder number with the message number and
        // the command, "42 STOP", and marks the message as replied.
        stop.performClick();

        assertEquals("5550102030", shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams().getDestinationAddress());
        assertEquals("42 STOP", shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams().getText());
        LabMinderMessage message = new Select().from(LabMinderMessage.class).where(LabMinderMessage.CLAUSE_ID, 42).executeSingle();
        assertTrue(message.hasReplied());

        LabMinderResponseActivity other = Robolectric.buildActivity(LabMinderResponseActivity.class, notificationTap(43)).setup().get();
        assertEquals("Cell B is idle.", ((TextView) other.findViewById(R.id.labminder_message)).getText().toString());
        // Message 43 received no command list, so its command area is gone.
        assertEquals(View.GONE, other.findViewById(R.id.labminder_commands).getVisibility());
    }
}
