package com.talrorix.labcentral.labapp.table;

import android.view.View;

import java.util.ArrayList;
import java.util.Collection;

public class ScrollManager
	{
	/**
	 * The list of {@link SyncedScrollView}'s to keep in sync.
	 */
	private final Collection<SyncedScrollView> _clients = new ArrayList<>(2);

	/**
	 * True while this manager pushes a scroll to the other clients. Their own scroll callbacks
	 * then return early instead of echoing the scroll back.
	 */
	private volatile boolean _isSyncing;


	public ScrollManager()
		{
		}


	/**
	 * Add a client which should be informed to scroll when another client scrolls
	 *
	 * @param client
	 *     The scroll view to keep in sync.
	 */
	void addScrollClient(SyncedScrollView client)
		{
		_clients.add(client);
		// From now on the client reports its scrolls to this manager.
		client.setScrollManager(this);
		}


	public void onScrollChanged(View v, int l, int t, int oldl, int oldt)
		{
		// Prevent a scroll change loop
		if (_isSyncing)
			return;

		_isSyncing = true;

		if ((l != oldl) || (t != oldt))
			{
			for (SyncedScrollView client : _clients)
				{
				// The view that scrolled is not scrolled again.
				if (client.equals(v))
					continue;

				client.scrollTo(l, t);
				}
			}

		_isSyncing = false;
		}
	}
