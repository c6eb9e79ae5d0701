/*
 * Shows one stored LabMinder message and, when the message carries commands, one button per
 * command that replies by SMS. The message is loaded by Model row id from saved state or from the
 * launching intent, and that id is saved back so a recreated screen reloads it. Each reply text is
 * formatted from the message number and the command. A successful send marks the message as
 * replied, saves it and updates the status line; a failed send shows a toast.
 */
package com.talrorix.labcentral.labapp.labminder;

import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.talrorix.labcentral.labapp.LabUtils;
import com.talrorix.labcentral.labapp.R;
import com.activeandroid.Model;

public class LabMinderResponseActivity extends AppCompatActivity
{
	/**
	 * Holds the Model row id returned by getId, not the LabMinder message number.
	 */
	public static final String EXTRA_MESSAGE = "message";

	@SuppressWarnings("NullableProblems") private LabMinderMessage _message;

	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_labminder_message);

		// Saved state takes precedence; on a fresh start the intent extra is used, with 0 when it
		// is absent.
		long messageId = (null != savedInstanceState)
						 ? savedInstanceState.getLong(EXTRA_MESSAGE)
						 : getIntent().getLongExtra(EXTRA_MESSAGE, 0);
		_message = Model.load(LabMinderMessage.class, messageId);

		LabUtils.setSupportActionBar(this);
		LabUtils.setUpActionBar(this, R.string.labminder_message_title);

		TextView status   = findViewById(R.id.labminder_status);
		View     commands = findViewById(R.id.labminder_commands);
		// Without commands, both the command area and the status line are hidden.
		if (_message.hasCommands())
		{
			setCommandListener(commands, R.id.labminder_resume, _message.getCommandResume());
			setCommandListener(commands, R.id.labminder_stop, _message.getCommandStop());
			setCommandListener(commands, R.id.labminder_ignore, _message.getCommandIgnore());
			setCommandListener(commands, R.id.labminder_user_1, _message.getCommandUser1());
			setCommandListener(commands, R.id.labminder_user_2, _message.getCommandUser2());

			// The status shows the stored replied flag, so it reads "sent" again when the screen
			// reopens after a reply.
			status.setText(_message.hasReplied() ? R.string.labminder_status_sent_reply : R.string.labminder_status_reply_needed);
		}
		else
		{
			commands.setVisibility(View.GONE);
			status.setVisibility(View.GONE);
		}

		((TextView) findViewById(R.id.labminder_message)).setText(_message.getMessageContents());
		findViewById(R.id.labminder_close).setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				LabMinderResponseActivity.this.finish();
			}
		});
	}

	protected void onSaveInstanceState(Bundle outState)
	{
		outState.putLong(EXTRA_MESSAGE, _message.getId());

		super.onSaveInstanceState(outState);
	}

	/**
	 * which is a view id looked up inside the commands container; the button shows the command
	 * text as its label.
	 */
	private void setCommandListener(View view, int which, String command)
	{
		TextView button = view.findViewById(which);
		button.setOnClickListener(new LabMinderMessageReplyOnClickListener(command));
		button.setText(command);
	}

	public boolean onOptionsItemSelected(MenuItem item)
	{
		switch (item.getItemId())
		{
			case android.R.id.home:
				// The home (up) button behaves like the back button.
				onBackPressed();
				break;
			default:
				return super.onOptionsItemSelected(item);
		}

		return true;
	}

	/**
	 * An inner, non-static class, so it can read _message and call getString and findViewById on
	 * the activity.
	 */
	private final class LabMinderMessageReplyOnClickListener implements View.OnClickListener
	{
		private final String _reply;

		private LabMinderMessageReplyOnClickListener(String command)
		{
			// Built once when the listener is created, after _message has been loaded in onCreate,
			// from the message number rather than the row id.
			_reply = getString(R.string.labminder_format_reply, _message.getMessageId(), command);
		}

		@Override
		public void onClick(View v)
		{
			// The replied flag changes only when sendSms reports success, so a failed send leaves
			// the status as reply needed.
			if (LabUtils.sendSms(LabMinderResponseActivity.this, _reply))
			{
				_message.setReplied(true);
				// Saving keeps the replied flag across reopenings of this screen.
				_message.save();
				((TextView) findViewById(R.id.labminder_status)).setText(R.string.labminder_status_sent_reply);
			}
			else
			{
				Toast.makeText(LabMinderResponseActivity.this, "There was an error sending the text.", Toast.LENGTH_LONG).show();
			}
		}
	}
}
