/*
 * Adds delete and undo to the database-backed display adapter for ActiveAndroid models. remove and
 * clear delete rows from both the database and the in-memory list, and remember what they took.
 * undo and undoClear save fresh copies built by getNewItem and put them back. Only the latest
 * single removal and the latest clear are remembered, each in its own field.
 */
package com.talrorix.labcentral.labapp.recycle;

import android.content.Context;

import com.talrorix.labcentral.labapp.Parent;
import com.activeandroid.ActiveAndroid;
import com.activeandroid.Model;

import java.util.ArrayList;
import java.util.List;

public abstract class RecyclerDatabaseCrudAdapter<T extends RecycleViewHolder<U>, U extends Model> extends RecyclerDatabaseDisplayAdapter<T, U> {

    private U _lastRemovedItem;
    private List<U> _lastRemovedItems;
    private int _lastRemovedPosition;

    protected RecyclerDatabaseCrudAdapter(Context context, Class<U> klass) {
        super(context, klass);
    }

    protected RecyclerDatabaseCrudAdapter(Context context, Class<U> klass, Parent<U> parent) {
        super(context, klass, parent);
    }

    public void undo() {
        // The deleted model is not saved again as is; getNewItem builds a new one from it, which
        // is saved and reinserted at the old position.
        U item = getNewItem(_lastRemovedItem);
        item.save();
        _items.add(_lastRemovedPosition, item);
        notifyItemInserted(_lastRemovedPosition);
    }

    public void remove(int position) {
        _lastRemovedPosition = position;
        _lastRemovedItem = _items.remove(_lastRemovedPosition);
        _lastRemovedItem.delete();
        notifyItemRemoved(_lastRemovedPosition);

    }

    abstract public U getNewItem(U oldItem);

    public final void clear() {
        // Copied before deleting, so undoClear still has the items after _items is cleared.
        _lastRemovedItems = new ArrayList<>(_items);
        // All deletes share one transaction, which is marked successful only if no delete throws.
        ActiveAndroid.beginTransaction();
        try {
            for (U item : _items) {
                item.delete();
            }
            ActiveAndroid.setTransactionSuccessful();
        } finally {
            ActiveAndroid.endTransaction();
        }
        _items.clear();
        notifyDataSetChanged();
    }

    public final void undoClear() {
        ActiveAndroid.beginTransaction();
        try {
            // Restored items are appended in their earlier order after whatever the list holds
            // now.
            for (U item : _lastRemovedItems) {
                item = getNewItem(item);
                item.save();
                _items.add(item);
            }
            ActiveAndroid.setTransactionSuccessful();
        } finally {
            ActiveAndroid.endTransaction();
        }
        notifyDataSetChanged();
    }
}
