/*
 * Drives a plot screen's set-value dialog and command buttons the way a user would, checking the
 * dialog's validation text, the values and commands the test server records, the success toasts
 * and the server's error toast. The first test goes through login and the dashboard. The second
 * builds a ChannelAdapter on a bare Activity with a single channel and no server.
 */
package com.talrorix.labcentral.labapp.plot;

import static com.talrorix.labcentral.labapp.plot.PlotTest.openCell;
import static com.talrorix.labcentral.labapp.plot.PlotTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.widget.EditText;
import android.widget.TableLayout;
import android.widget.TextView;

import com.talrorix.labcentral.labapp.LabTest;
import com.talrorix.labcentral.labapp.R;
import com.talrorix.labcentral.labapp.Taps;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

public class CommandTest extends LabTest {
    @Test
    public void setSendsAValueInRangeAndAButtonSendsItsMessageOrShowsTheServersError() throws Exception {
        logIn();
        // openCell and text come from PlotTest; openCell returns only once the channel table has
        // rows, so the row lookups below do not hit an empty table.
        PlotActivity screen = openCell(Taps.openDashboard("Engine Lab"), "Cell A");
        TableLayout table = screen.findViewById(R.id.channel_table);
        assertEquals("Setpoint", text(table, 3, R.id.set_channel_name));
        assertEquals("1500", text(table, 3, R.id.set_channel_value));

        table.getChildAt(3).findViewById(R.id.set_channel_set).performClick();
        // The dialog is shown through the main looper, so idling it first lets
        // getLatestAlertDialog return this dialog rather than an older one.
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Current value: 1500", shadowOf(dialog).getMessage().toString());
        EditText value = dialog.findViewById(R.id.set_channel_new_value);
        TextView range = dialog.findViewById(R.id.set_channel_range);
        // 5000 is above this channel's upper bound of 3000, so the range label is replaced by the
        // bounds message, printed with six decimals.
        value.setText("5000");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertEquals("The value must be between 100.000000 and 3000.000000.", range.getText().toString());
        value.setText("12x");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertEquals("The value is not a number.", range.getText().toString());
        // A rejected value leaves the dialog open, so the same EditText and positive button are
        // reused for the next attempt.
        assertTrue(dialog.isShowing());
        value.setText("1200");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The toast is awaited rather than read at once, because the reply comes back after the
        // click returns.
        waitUntil(() -> "Command sent successfully".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("1200", server.channelValue("Cell A", "SP_A"));
        // The table only shows 1200 after a later refresh, so this polls for up to one second.
        Taps.poll(Duration.ofSeconds(1), () -> "1200".equals(text(table, 3, R.id.set_channel_value)));

        assertEquals("Start Cycle", text(table, 4, R.id.button_label));
        table.getChildAt(4).findViewById(R.id.button_button).performClick();
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Send \"START Cycle\" to Procedure_Engine?", shadowOf(confirm).getMessage().toString());
        // Without this reset, the setpoint's success toast would already satisfy the next wait.
        ShadowToast.reset();
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitUntil(() -> "Command sent successfully".equals(ShadowToast.getTextOfLatestToast()));
        // The server keeps every command for the cell in order, each prefixed with its target, so
        // the setpoint and the button both appear here.
        assertEquals(Arrays.asList("Data_Engine: SET SP_A 1200", "Procedure_Engine: START Cycle"), server.commands("Cell A"));

        // With the dashboard removed, the same confirmed button press fails, and the toast carries
        // the server's error text.
        server.removeDashboard("Engine Lab");
        table.getChildAt(4).findViewById(R.id.button_button).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitUntil(() -> "Unknown test system Cell A".equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void setKeepsToARangeThatStartsAtZero() {
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        TableLayout table = new TableLayout(host);
        // The 0 and 100 here are the bounds the dialog reports below, so a lower bound of zero is
        // checked.
        DataChannel level = new DataChannel("Level", "50", "LVL_A", "%", 0, 100, 10, 90, "SetValue Button", null, null, new ArrayList<>());
        // This one channel becomes row 0 of the table.
        new ChannelAdapter(host, "Cell A", null, table, -1).updateDataChannels(List.of(level));
        table.getChildAt(0).findViewById(R.id.set_channel_set).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) dialog.findViewById(R.id.set_channel_new_value)).setText("500");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertEquals("The value must be between 0.000000 and 100.000000.",
                ((TextView) dialog.findViewById(R.id.set_channel_range)).getText().toString());
        // 500 is outside 0 to 100, so the dialog stays open.
        assertTrue(dialog.isShowing());
    }
}
