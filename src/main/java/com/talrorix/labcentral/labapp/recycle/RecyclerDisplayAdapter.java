/*
 * Base RecyclerView adapter that holds a list of items and binds each one to a holder the subclass
 * creates. Subclasses supply getViewHolder and reload. updateItems swaps in a whole list and
 * redraws everything, as the database adapter's reload does.
 */
package com.talrorix.labcentral.labapp.recycle;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public  abstract class RecyclerDisplayAdapter<T extends RecycleViewHolder<U>, U> extends RecyclerView.Adapter<T> {

    abstract public T getViewHolder(ViewGroup parent, int viewType);

    abstract public void reload();

    /**
     * Held weakly so the adapter alone does not keep the context from being collected; the
     * inflater is built from it up front.
     */
    protected final WeakReference<Context> _context;
    protected final LayoutInflater _inflater;
    /**
     * Starts empty, so the count and isEmpty work before the first load.
     */
    protected List<U> _items = new ArrayList<>(0);

    protected RecyclerDisplayAdapter(Context context) {
        super();
        _context = new WeakReference<>(context);
        _inflater = LayoutInflater.from(context);
    }

    public boolean isEmpty() {
        return _items.isEmpty();
    }

    public final void updateItems(List<U> items) {
        // The given list is kept, not copied, so later changes made to it by the caller show up
        // here.
        _items = items;
        notifyDataSetChanged();
    }

    public List<U> getItems() {
        return _items;
    }

    @Override
    public T onCreateViewHolder(ViewGroup parent, int viewType) {
        return getViewHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(T holder, int position) {
        // Alternate row background colours
        if (position % 2 != 0) {
            holder.itemView.setBackgroundColor(Color.parseColor("#EEF1F7"));
        } else {
            holder.itemView.setBackgroundColor(Color.parseColor("#FFFFFF"));
        }
        holder.update(_items.get(position));
    }

    @Override
    public int getItemCount() {
        return _items.size();
    }
}
