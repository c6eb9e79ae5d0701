/*
 * Stores a saved feed as a database row that is unique by URL, and can also pass through a Parcel
 * together with a checked flag that is not stored in the database. addItem stores a new Item only
 * if its publication time is at or after the feed's last update; a newer time becomes the new last
 * update and the feed is saved. The two unnotified-item getters cache the feed's items on first
 * use and filter them in memory, while getNumberUnnotifiedItems counts in the database each time.
 */
package com.talrorix.labcentral.labapp.feed;

import android.os.Parcel;
import android.os.Parcelable;

import com.talrorix.labcentral.labapp.LabUtils;
import com.talrorix.labcentral.labapp.Parent;
import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.activeandroid.query.Select;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

@Table(name = "feeds")
public class Feed extends Model implements Parent<Item>, Parcelable
{
    /**
     * Saving a feed whose URL is already stored replaces the existing row.
     */
    @Column(unique = true, onUniqueConflict = Column.ConflictAction.REPLACE)
    private String _url;

    @Column
    private String _title;

    @Column
    private long _lastUpdateLong;

    @Column
    private String _lastUpdateString;

    /**
     * Not a column, so it is never stored. It lives only in memory and in the parcel.
     */
    private boolean _checked;
    /**
     * Filled on the first call to either unnotified getter and never refreshed. Items saved after
     * that are not seen by this instance.
     */
    private List<Item> _temporaryItems;

    public static final Parcelable.Creator<Feed> CREATOR = new Parcelable.Creator<Feed>()
    {
        @Override
        public Feed createFromParcel(Parcel in)
        {
            return new Feed(in);
        }

        @Override
        public Feed[] newArray(int size)
        {
            return new Feed[size];
        }
    };

    public Feed()
    {
        //do nothing
    }

    /**
     * Copies only title, URL and both last-update fields. The checked flag and the cached items
     * start empty. FeedAdapter.getNewItem builds its copy with this.
     */
    public Feed(Feed feed)
    {
        _title = feed._title;
        _url = feed._url;
        _lastUpdateLong = feed._lastUpdateLong;
        _lastUpdateString = feed._lastUpdateString;
    }

    /**
     * Reads the fields in exactly the order writeToParcel writes them, and the checked flag comes
     * back from a single byte.
     */
    protected Feed(Parcel in)
    {
        _title = in.readString();
        _url = in.readString();
        _lastUpdateLong = in.readLong();
        _lastUpdateString = in.readString();
        _checked = in.readByte() != 0;
    }

    public void addItem(String guid, String title, String description, String link, String publicationDateString)
    {
        long publicationDate = LabUtils.parseRssTime(publicationDateString);
        // Times that fail to parse or are not positive are dropped without storing anything.
        if(publicationDate <= 0)
        {
            return;
        }
        // For example, with a last update of 1000, an item at 1000 is stored unless its guid
        // already exists for this feed. An item at 1200 becomes the new last update and is stored.
        // An item at 900 is ignored. Only the equal-time case checks the database for duplicates.
        if(publicationDate == _lastUpdateLong)
        {
            //this item already exists
            if(new Select()
                    .from(Item.class)
                    .where(Item.CLAUSE_FEED, getId())
                    .where(Item.CLAUSE_GUID, guid)
                    .exists())
            {
                return;
            }
        }
        else if(publicationDate > _lastUpdateLong)
        {
            _lastUpdateString = publicationDateString;
            _lastUpdateLong = publicationDate;
            // The feed is saved with its new last update before the item row that points to it is
            // created.
            save();
        }
        else
        {
            //this item is behind the last update
            return;
        }

        Item item = new Item(this, guid, title, description, link);
        item.save();
    }

    public List<Item> getUnnotifiedSubscriptions()
    {
        if(_temporaryItems == null)
        {
            _temporaryItems = items();
        }
        List<Item> subscriptions = new ArrayList<>(_temporaryItems.size());
        for(Item item : _temporaryItems)
        {
            if(item.isSubscription() && !item.wasNotified())
            {
                subscriptions.add(item);
            }
        }
        return subscriptions;
    }

    public List<Item> getUnnotifiedItems(int max)
    {
        if(_temporaryItems == null)
        {
            _temporaryItems = items();
        }
        // Stops once max items are collected. With max 0 the size check never matches after an
        // add, so every unnotified item is returned.
        List<Item> unnotified = new ArrayList<>(max);
        for(Item item : _temporaryItems)
        {
            if(!item.wasNotified())
            {
                unnotified.add(item);
                if(unnotified.size() == max)
                {
                    break;
                }
            }
        }
        return unnotified;
    }

    public int getNumberUnnotifiedItems()
    {
        // Counts in the database, so unlike the cached getters it also sees items saved after the
        // cache was filled.
        return new Select().from(Item.class).where(Item.CLAUSE_FEED, getId()).where(Item.CLAUSE_NOTIFIED, Boolean.FALSE).count();
    }

    @Override
    public List<Item> items()
    {
        // Loads the Items whose _feed column refers to this feed's row.
        return getMany(Item.class, "_feed");
    }

    public String getTitle()
    {
        return _title;
    }

    public void setTitle(String title)
    {
        _title = title;
    }

    public String getUrl()
    {
        return _url;
    }

    public void setUrl(String url)
    {
        _url = url;
    }

    public boolean isChecked()
    {
        return _checked;
    }

    public void setChecked(boolean checked)
    {
        _checked = checked;
    }

    public String getLastUpdateString()
    {
        return _lastUpdateString;
    }

    public void setLastUpdate(Date date)
    {
        _lastUpdateString = LabUtils.convertDateToRFC822(date);
        // Both fields come from the same formatted string, so the stored text and the number
        // always describe the same moment.
        _lastUpdateLong = LabUtils.parseRssTime(_lastUpdateString);
    }

    @Override
    public int describeContents()
    {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags)
    {
        dest.writeString(_title);
        dest.writeString(_url);
        dest.writeLong(_lastUpdateLong);
        dest.writeString(_lastUpdateString);
        dest.writeByte((byte) (_checked ? 1 : 0));
    }
}
