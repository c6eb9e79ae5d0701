/*
 * Backs MultiViewEditActivity's channel list as a RecyclerDatabaseCrudAdapter over
 * MultiViewChannel records for one multiview. Its reload, remove and undo each let the base class
 * act first and then broadcast ACTION_CHANNELS_UPDATED, so the activity's receiver refreshes the
 * empty view and add button. Each row holder owns a tap listener and a color listener, built
 * around a weak reference to the activity and pointed at the bound channel on each update.
 */
package com.talrorix.labcentral.labapp.multiview;

import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.talrorix.labcentral.labapp.LabUtils;
import com.talrorix.labcentral.labapp.R;
import com.talrorix.labcentral.labapp.recycle.RecycleViewHolder;
import com.talrorix.labcentral.labapp.recycle.RecyclerDatabaseCrudAdapter;

import java.lang.ref.WeakReference;

final class MultiViewEditChannelAdapter
extends RecyclerDatabaseCrudAdapter<MultiViewEditChannelAdapter.MultiViewChannelViewHolder, MultiViewChannel> {

	/**
	 * Held weakly and passed to every view holder, whose listeners look it up on each click.
	 */
	private WeakReference<MultiViewEditActivity> _activity;

	MultiViewEditChannelAdapter(MultiViewEditActivity activity, MultiView multiview) {
		super(activity, MultiViewChannel.class, multiview);
		_activity = new WeakReference<>(activity);
	}

	@Override
	public void reload() {
		super.reload();
		LabUtils.broadcast(_context, MultiViewEditActivity.ACTION_CHANNELS_UPDATED);
	}

	@Override
	public void undo() {
		super.undo();
		LabUtils.broadcast(_context, MultiViewEditActivity.ACTION_CHANNELS_UPDATED);
	}

	@Override
	public MultiViewChannel getNewItem(MultiViewChannel item) {
		// Builds a separate MultiViewChannel from the given one through its copy constructor, for
		// the base class.
		return new MultiViewChannel(item);
	}

	@Override
	public void remove(int position) {
		super.remove(position);
		LabUtils.broadcast(_context, MultiViewEditActivity.ACTION_CHANNELS_UPDATED);
	}

	@Override
	public MultiViewChannelViewHolder getViewHolder(ViewGroup parent, int viewType) {
		return new MultiViewChannelViewHolder(
				_inflater.inflate(R.layout.item_multiview_channel, parent, false),
				_activity
		);
	}

	public static final class MultiViewChannelViewHolder extends RecycleViewHolder<MultiViewChannel> {
		private final TextView _channel;
		private final Button _color;

		private final MultiViewEditActivity.MultiViewChannelOnClickListener _channelListener;
		private final MultiViewEditActivity.MultiViewChannelColorOnClickListener _colorListener;

		/**
		 * The listeners are created and attached once per holder. update only swaps the channel
		 * they act on, so a recycled row always acts on its latest item.
		 */
		private MultiViewChannelViewHolder(View itemView, WeakReference<MultiViewEditActivity> activity) {
			super(itemView);
			_channel = itemView.findViewById(R.id.multiview_channel_channel);
			_color = itemView.findViewById(R.id.multiview_channel_color);
			_channelListener = new MultiViewEditActivity.MultiViewChannelOnClickListener(activity);
			_colorListener = new MultiViewEditActivity.MultiViewChannelColorOnClickListener(activity);
			itemView.setOnClickListener(_channelListener);
			_color.setOnClickListener(_colorListener);
		}

		@Override
		protected void update(MultiViewChannel item) {
			_channel.setText(item.getName());
			// The channel color becomes the button's background, and both listeners are repointed
			// to this item.
			_color.setBackgroundColor(item.getColor());
			_channelListener.setChannel(item);
			_colorListener.setChannel(item);
		}
	}
}
