/*
 * One stored feed entry, linked to its Feed with cascade delete, so deleting a feed deletes its
 * items. The constructor trims the link and flags the entry as a subscription when the link ends
 * in ".rss", ignoring case. The poll service uses this flag and the notified flag to decide which
 * notifications to post.
 */
package com.talrorix.labcentral.labapp.feed;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;

@Table(name = "items")
public class Item extends Model
{
	/**
	 * Where-clause fragments; the caller binds a value to each placeholder.
	 */
	public static final String CLAUSE_FEED     = "_feed = ?";
	public static final String CLAUSE_GUID     = "_guid = ?";
	public static final String CLAUSE_NOTIFIED = "_notified = ?";

	private static final String RSS_SUFFIX = ".rss";

	@Column(onDelete = Column.ForeignKeyAction.CASCADE)
	private Feed    _feed;
	@Column
	private String  _title;
	@Column
	private String  _guid;
	@Column
	private String  _description;
	@Column
	private String  _link;
	@Column
	private boolean _isSubscription;
	@Column
	private boolean _notified;

	/**
	 * No-argument constructor used by ActiveAndroid when it builds rows from the database.
	 */
	@SuppressWarnings("unused") public Item() {}

	Item(Feed feed, String guid, String title, String description, String link)
	{
		_feed = feed;
		_guid = guid;
		_title = title;
		_description = description;
		// The link must not be null, because trim is called on it before the suffix check.
		_link = link.trim();
		_isSubscription = false;
		if (_link.length() > 4)
		{
			//noinspection MagicNumber
			String suffix = _link.substring(_link.length() - 4);
			if (suffix.equalsIgnoreCase(RSS_SUFFIX))
			{
				_isSubscription = true;
			}
		}
	}

	/**
	 * Copies every column field, including the notified flag, but not the Model row id.
	 */
	public Item(Item item)
	{
		_feed = item._feed;
		_title = item._title;
		_guid = item._guid;
		_description = item._description;
		_link = item._link;
		_isSubscription = item._isSubscription;
		_notified = item._notified;
	}

	public String getTitle()
	{
		return _title;
	}

	public String getDescription()
	{
		return _description;
	}

	public String getLink()
	{
		return _link;
	}

	public boolean isSubscription()
	{
		return _isSubscription;
	}

	public boolean wasNotified()
	{
		return _notified;
	}

	public void setNotified(boolean notified)
	{
		_notified = notified;
	}
}
