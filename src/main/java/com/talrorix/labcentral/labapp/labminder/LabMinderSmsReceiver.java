package com.talrorix.labcentral.labapp.labminder;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.provider.Telephony;
import android.telephony.SmsMessage;

import com.talrorix.labcentral.labapp.LabUtils;
import com.talrorix.labcentral.labapp.R;
import com.activeandroid.query.Select;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Receives LabMinder messages by SMS from the LabMinder phone number of the settings, the number
 * the replies go to; texts from other numbers are left alone. Each text is one part of a message:
 * "&lt;message id&gt; &lt;part&gt; &lt;text&gt;". Part PART_MESSAGE (0) appends the text to the
 * message's contents; part PART_COMMANDS (1) gives its commands as "resume,stop,ignore,user 1,user 2".
 * A text that does not fit is left alone. The stored message is shown by a notification whose tap
 * opens LabMinderResponseActivity.
 */
public class LabMinderSmsReceiver extends BroadcastReceiver
{
	private static final Pattern PART = Pattern.compile("(\\d{1,9}) ([01]) (.+)", Pattern.DOTALL);

	@Override
	public void onReceive(Context context, Intent intent)
	{
		SmsMessage[] messages = Telephony.Sms.Intents.getMessagesFromIntent(intent);
		String number = LabUtils.normalizePhoneNumber(LabUtils.getLabMinderPhoneNumber(context));
		if (messages == null || messages.length == 0 || number == null
				|| !number.equals(LabUtils.normalizePhoneNumber(messages[0].getOriginatingAddress())))
		{
			return;
		}

		// A long text arrives in several parts, all in one broadcast.
		StringBuilder text = new StringBuilder();
		for (SmsMessage message : messages)
		{
			text.append(message.getMessageBody());
		}
		Matcher matcher = PART.matcher(text);
		if (!matcher.matches())
		{
			return;
		}
		int id = Integer.parseInt(matcher.group(1));
		int part = Integer.parseInt(matcher.group(2));
		String[] commands = matcher.group(3).split(",", -1);
		if (part == LabMinderMessage.PART_COMMANDS && commands.length != 5)
		{
			return;
		}

		LabMinderMessage message = new Select().from(LabMinderMessage.class).where(LabMinderMessage.CLAUSE_ID, id).executeSingle();
		if (message == null)
		{
			message = new LabMinderMessage(id);
		}
		if (part == LabMinderMessage.PART_MESSAGE)
		{
			message.appendMessageContents(matcher.group(3));
		}
		else
		{
			message.setCommandResume(commands[0]);
			message.setCommandStop(commands[1]);
			message.setCommandIgnore(commands[2]);
			message.setCommandUser1(commands[3]);
			message.setCommandUser2(commands[4]);
			message.setHasCommands(true);
		}
		message.save();

		Intent open = new Intent(context, LabMinderResponseActivity.class)
				.putExtra(LabMinderResponseActivity.EXTRA_MESSAGE, message.getId());
		LabUtils.displayNotification(context, id, context.getString(R.string.labminder_message_title), message.getMessageContents(),
				PendingIntent.getActivity(context, id, open, PendingIntent.FLAG_UPDATE_CURRENT));
	}
}
