/*
 * Base view holder whose subclasses fill their item view from one item of type T through update.
 */
package com.talrorix.labcentral.labapp.recycle;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

public abstract class RecycleViewHolder<T> extends RecyclerView.ViewHolder {

	protected RecycleViewHolder(View itemView) {
		super(itemView);
	}

	protected abstract void update(T item);
}
