/*
 * Shows the stored items of one feed as a list, built on DatabaseCrudActivity, which this class
 * feeds with layout and view ids, snackbar strings and an adapter. The feed is loaded by id from
 * the launching intent or from saved state, and its id is written back on save so a recreated
 * screen reloads the same feed. The floating button clears the list and offers an undo. The nested
 * listener opens an item's link, or shows a short message when the item has no link.
 */
package com.talrorix.labcentral.labapp.feed;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Toast;

import com.talrorix.labcentral.labapp.R;
import com.talrorix.labcentral.labapp.recycle.RecyclerDatabaseCrudAdapter;
import com.talrorix.labcentral.labapp.views.DatabaseCrudActivity;
import com.activeandroid.Model;
import com.google.android.material.snackbar.Snackbar;

import java.lang.ref.WeakReference;

public class FeedInboxActivity extends DatabaseCrudActivity
{
	/**
	 * Key for the feed's database id, used both in the launching intent (FeedPollService puts it
	 * into its notification intent) and in the saved state.
	 */
	public static final String EXTRA_FEED_ID = "extra_feed_id";

	@SuppressWarnings("NullableProblems")
	private Feed _feed;

	@Override
	public void onNewActivity()
	{
		// On a fresh start the id comes from the launching intent, with -1 used when the extra is
		// absent.
		_feed = Model.load(Feed.class, getIntent().getLongExtra(EXTRA_FEED_ID, -1));
	}

	@Override
	public void onSavedActivity(Bundle savedInstanceState)
	{
		// On recreation the id stored by onSaveInstanceState is read back under the same key.
		_feed = Model.load(Feed.class, savedInstanceState.getLong(EXTRA_FEED_ID));
	}

	@Override
	protected void onSaveInstanceState(Bundle outState)
	{
		// Stored as a long so that getLong in onSavedActivity reads back the same value.
		outState.putLong(EXTRA_FEED_ID, _feed.getId());

		super.onSaveInstanceState(outState);
	}

	@Override
	public String getActionBarTitle()
	{
		return _feed.getTitle();
	}
	@Override
	public RecyclerDatabaseCrudAdapter getAdapter()
	{
		// The adapter is bound to this one feed, so only that feed's Item rows are listed.
		return new FeedInboxAdapter(this, _feed);
	}

	@Override
	public int getErrorResource()
	{
		return R.id.feed_inbox_empty;
	}

	@Override
	public int getLayoutResource()
	{
		return R.layout.activity_feed_inbox;
	}

	@Override
	public int getFabResource()
	{
		return R.id.feed_inbox_fab;
	}

	@Override
	public int getRecyclerViewResource()
	{
		return R.id.feed_inbox_list;
	}

	@Override
	public int getRemovedString()
	{
		return R.string.feed_inbox_snackbar_removed;
	}

	@Override
	public int getThrobberResource()
	{
		return R.id.feed_inbox_throbber;
	}

	@Override
	public int getUndoString()
	{
		return R.string.feed_inbox_snackbar_action_undo;
	}

	@Override
	public void fabOnClick(View view)
	{
		// Clears every row at once; the snackbar's undo action calls undoClear to bring them back.
		_adapter.clear();
		Snackbar.make(view, R.string.feed_inbox_snackbar_cleared, Snackbar.LENGTH_LONG)
				.setAction(getUndoString(), new View.OnClickListener()
				{
					@Override
					public void onClick(View view)
					{
						//noinspection unchecked
						_adapter.undoClear();
					}
				}).show();
	}

	/**
	 * Each view holder creates one of these and updates its URL on every bind, so a click opens
	 * whichever item the row currently shows.
	 */
	static final class FeedInboxOnClickListener implements View.OnClickListener
	{
		/**
		 * A weak reference, so a listener kept by a view does not keep the context alive; once the
		 * context has been collected, clicks do nothing.
		 */
		private final WeakReference<Context> _context;
		private        String                _url;

		FeedInboxOnClickListener(WeakReference<Context> context)
		{
			_context = context;
		}

		@Override
		public void onClick(View view)
		{
			Context context = _context.get();
			if (null != context)
			{
				// A null or empty URL gives a toast instead of launching an intent.
				if (TextUtils.isEmpty(_url))
				{
					Toast.makeText(context, "no link", Toast.LENGTH_SHORT).show();
				}
				else
				{
					// ACTION_VIEW with the parsed URL lets the system choose an app that can open
					// the link.
					context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(_url)));
				}
			}
		}

		void setUrl(String url)
		{
			_url = url;
		}
	}
}
