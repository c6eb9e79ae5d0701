/*
 * A stored LabMinder message: its message number, its text, whether it carries reply commands, the
 * texts of five commands, and whether a reply was sent. The message number in _id is its own
 * column, separate from the Model row id. That column is unique with REPLACE on conflict, so
 * saving a row with an existing number replaces the stored row. appendMessageContents joins text
 * that arrives in several pieces with newlines.
 */
package com.talrorix.labcentral.labapp.labminder;

import android.text.TextUtils;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;

@Table(name = "labminder_messages")
public class LabMinderMessage extends Model
{
	/**
	 * Marks a message number that has not been set; the no-argument constructor leaves _id at this
	 * value.
	 */
	public static final int    UNDEFINED_ID      = -1;
	public static final int    PART_MESSAGE      = 0;
	public static final int    PART_COMMANDS     = 1;
	public static final int    UNDEFINED_PART    = -1;
	/**
	 * Filters on the message-number column, not on the Model row id.
	 */
	public static final String CLAUSE_ID         = "_id = ?";

	/**
	 * Under SQLite's REPLACE rule, inserting a duplicate number deletes the existing row before
	 * the new row is inserted.
	 */
	@Column(unique = true, onUniqueConflict = Column.ConflictAction.REPLACE)
	private int _id = UNDEFINED_ID;
	@Column
	private boolean _replied;

	@Column
	private String _messageContents;
	@Column
	private String _commandIgnore;
	@Column
	private String _commandStop;
	@Column
	private String _commandResume;
	@Column
	private String _commandUser1;
	@Column
	private String _commandUser2;
	@Column
	private boolean _hasCommands;

	public LabMinderMessage()
	{
	}

	public LabMinderMessage(int id)
	{
		_id = id;
	}

	/**
	 * Copies every column field; the Model row id is not carried over.
	 */
	public LabMinderMessage(LabMinderMessage message)
	{
		_id = message._id;
		_messageContents = message._messageContents;
		_hasCommands = message._hasCommands;
		_replied = message._replied;
		_commandIgnore = message._commandIgnore;
		_commandStop = message._commandStop;
		_commandResume = message._commandResume;
		_commandUser1 = message._commandUser1;
		_commandUser2 = message._commandUser2;
	}

	public int getMessageId()
	{
		return _id;
	}

	public void setMessageId(int id)
	{
		_id = id;
	}

	public void setMessageContents(String messageContents)
	{
		_messageContents = messageContents;
	}

	/**
	 * For example, contents "A" plus "B" gives "A\nB", while null or empty contents plus "B" gives
	 * just "B", with no leading newline.
	 */
	public void appendMessageContents(String messageContents)
	{
		StringBuilder builder = new StringBuilder();
		if (!TextUtils.isEmpty(_messageContents))
		{
			builder.append(_messageContents);
			builder.append("\n");
		}
		builder.append(messageContents);
		_messageContents = builder.toString();
	}

	public String getMessageContents()
	{
		return _messageContents;
	}

	/**
	 * LabMinderResponseActivity uses this flag to decide between showing the command buttons and
	 * hiding them along with the status line.
	 */
	public void setHasCommands(boolean hasCommands)
	{
		_hasCommands = hasCommands;
	}

	public boolean hasCommands()
	{
		return _hasCommands;
	}

	public void setCommandIgnore(String commandIgnore)
	{
		_commandIgnore = commandIgnore;
	}

	public String getCommandIgnore()
	{
		return _commandIgnore;
	}

	public void setCommandStop(String commandStop)
	{
		_commandStop = commandStop;
	}

	public String getCommandStop()
	{
		return _commandStop;
	}

	public void setCommandResume(String commandResume)
	{
		_commandResume = commandResume;
	}

	public String getCommandResume()
	{
		return _commandResume;
	}

	public void setCommandUser1(String commandUser1)
	{
		_commandUser1 = commandUser1;
	}

	public String getCommandUser1()
	{
		return _commandUser1;
	}

	public void setCommandUser2(String commandUser2)
	{
		_commandUser2 = commandUser2;
	}

	public String getCommandUser2()
	{
		return _commandUser2;
	}

	/**
	 * Set after a successful SMS reply from LabMinderResponseActivity, which also saves the
	 * message.
	 */
	public void setReplied(boolean replied)
	{
		_replied = replied;
	}

	public boolean hasReplied()
	{
		return _replied;
	}
}
