/*
 * Binds a feed's Item rows into list rows for the inbox screen. The base
 * RecyclerDatabaseCrudAdapter receives the Item class and the feed; this class supplies item
 * copies and view holders that inflate the item_dashboard layout. Each holder owns one click
 * listener whose URL is replaced on every bind.
 */
package com.talrorix.labcentral.labapp.feed;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.talrorix.labcentral.labapp.R;
import com.talrorix.labcentral.labapp.recycle.RecycleViewHolder;
import com.talrorix.labcentral.labapp.recycle.RecyclerDatabaseCrudAdapter;

import java.lang.ref.WeakReference;

final class FeedInboxAdapter extends RecyclerDatabaseCrudAdapter<FeedInboxAdapter.FeedInboxViewHolder, Item>
{
	FeedInboxAdapter(Context context, Feed feed)
	{
		super(context, Item.class, feed);
	}

	@Override
	public Item getNewItem(Item item)
	{
		// Builds a new Item through the copy constructor, carrying over every column field,
		// including the notified flag.
		return new Item(item);
	}

	@Override
	public FeedInboxViewHolder getViewHolder(ViewGroup parent, int viewType)
	{
		// _context is passed on as a WeakReference, which is the type the listener stores.
		return new FeedInboxViewHolder(_inflater.inflate(R.layout.item_dashboard, parent, false), _context);
	}

	static final class FeedInboxViewHolder extends RecycleViewHolder<Item>
	{
		private final FeedInboxActivity.FeedInboxOnClickListener _listener;
		private final TextView                                   _item;

		private FeedInboxViewHolder(View itemView, WeakReference<Context> context)
		{
			super(itemView);

			_item = itemView.findViewById(R.id.item_text);
			// Created once per holder; update only swaps the listener's URL, so no listener is
			// created during scrolling.
			_listener = new FeedInboxActivity.FeedInboxOnClickListener(context);

			itemView.setOnClickListener(_listener);
		}

		@Override
		protected void update(Item item)
		{
			_item.setText(item.getTitle());
			// Replacing the URL here keeps a recycled row from opening the link of the item it
			// showed before.
			_listener.setUrl(item.getLink());
		}
	}
}
