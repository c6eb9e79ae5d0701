/*
 * A ScrollView that reports each scroll change to the ScrollManager it is registered with, so that
 * manager can move the other views in its group.
 */
package com.talrorix.labcentral.labapp.table;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ScrollView;

public class SyncedScrollView extends ScrollView
	{
	private ScrollManager _scrollManager;


	public SyncedScrollView(Context context, AttributeSet attrs)
		{
		super(context, attrs);
		}


	@Override
	protected void onScrollChanged(int l, int t, int oldl, int oldt)
		{
		super.onScrollChanged(l, t, oldl, oldt);

		// Without a manager it behaves as a plain ScrollView.
		if (_scrollManager != null)
			_scrollManager.onScrollChanged(this, l, t, oldl, oldt);
		}


	@SuppressWarnings("WeakerAccess")
	public void setScrollManager(ScrollManager manager)
		{
		_scrollManager = manager;
		}
	}
