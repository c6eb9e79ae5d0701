/*
 * Polls every stored feed each time an intent is handled and turns new entries into notifications.
 * When no feed is stored it disables the boot receiver and cancels scheduled polling. Otherwise
 * each feed is fetched through the Feeds endpoint, run synchronously on the service's worker
 * thread. The result callback posts one notification per unnotified subscription link and one per
 * feed for its unnotified items, then marks each notified item and saves it so later polls skip
 * it.
 */
package com.talrorix.labcentral.labapp.feed;

import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Intent;
import android.text.TextUtils;

import com.talrorix.labcentral.labapp.LabUtils;
import com.talrorix.labcentral.labapp.R;
import com.talrorix.labcentral.labapp.webservice.Feeds;
import com.talrorix.labcentral.labapp.webservice.LabEndpointResultListener;
import com.talrorix.labcentral.labapp.webservice.LabWebservice;
import com.activeandroid.query.Select;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class FeedPollService extends IntentService
{
	private static final String SERVICE_NAME   = "FeedPollService";
	/**
	 * Static and starting at 0, so it lasts across handled intents for the life of the process and
	 * only ever goes negative.
	 */
	private static       int    _requestCode;

	@SuppressWarnings("WeakerAccess")
	public FeedPollService()
	{
		super(SERVICE_NAME);
	}

	private void addNotification(@SuppressWarnings("SameParameterValue") String title,
	                                    @SuppressWarnings("SameParameterValue") String text,
	                                    int feedId, Intent intent)
	{
		PendingIntent pendingIntent;
		// A feedId of 0 marks a subscription notification: its tap goes as a broadcast to
		// NotificationReceiver, while feed notifications open an activity.
		if (0 == feedId)
		{
			// subscription notifications get their own, decreasing request codes
			feedId = --_requestCode;
			pendingIntent = PendingIntent.getBroadcast(this, feedId, intent, PendingIntent.FLAG_UPDATE_CURRENT);
		}
		else
		{
			pendingIntent = PendingIntent.getActivity(this, feedId, intent, PendingIntent.FLAG_UPDATE_CURRENT);
		}

		// At this point feedId holds either the feed's id or the new negative code, and it is
		// handed over with the texts and the pending intent.
		LabUtils.displayNotification(getApplicationContext(), feedId, title, text, pendingIntent);
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		List<Feed> feeds = new Select().from(Feed.class).execute();

		// Treats a null and an empty result alike and stops polling altogether.
		if (null == feeds || feeds.isEmpty())
		{
			LabUtils.disableBootReceiver(new WeakReference<>(this));
			LabUtils.cancelFeedPollService(new WeakReference<>(this));
		}
		else
		{
			for (Feed feed : feeds)
			{
				Feeds feedsEndpoint = new Feeds(feed, new LabEndpointResultListener<Feeds>()
				{
					@Override public void onPreExecute() {}

					@Override
					public boolean onPostExecute(Feeds result)
					{
						Feed         feed     = result.getFeed();
						// The Long row id is narrowed to int for use as a request code.
						int          feedId   = feed.getId().intValue();
						Intent       feedIntent;
						Intent       subscribeIntent;
						String       title;
						String       description;
						List<String> updates;

						// Each subscription link gets its own notification carrying its title and
						// URL, which the receiver uses to store a new Feed.
						for (Item item : feed.getUnnotifiedSubscriptions())
						{
							description = item.getDescription();
							subscribeIntent = new Intent(FeedPollService.this, NotificationReceiver.class)
									.setAction(NotificationReceiver.ACTION_SUBSCRIBE)
									.putExtra(NotificationReceiver.EXTRA_TITLE, item.getTitle())
									.putExtra(NotificationReceiver.EXTRA_URL, item.getLink());

							// Passing 0 selects the broadcast branch in addNotification.
							addNotification(description, getString(R.string.feed_notification_tap_to_subscribe), 0, subscribeIntent);
							item.setNotified(true);
							// Saving the flag keeps the next poll from notifying this subscription
							// again.
							item.save();
						}

						// Asks for 5 items; the updates list below is sized to match.
						List<Item> items = feed.getUnnotifiedItems(5);
						if (!items.isEmpty())
						{
							feedIntent = new Intent(FeedPollService.this, FeedInboxActivity.class)
									.putExtra(FeedInboxActivity.EXTRA_FEED_ID, feed.getId());

							// One item gives a plain notification with its title and description;
							// two or more give an inbox-style notification that lists their
							// titles.
							if (1 == items.size())
							{
								Item item = items.get(0);
								title = item.getTitle();
								description = item.getDescription();
								addNotification(title, description, feedId, feedIntent);
							}
							else
							{
								updates = new ArrayList<>(5);
								for (Item updateItem : items)
								{
									title = updateItem.getTitle();
									// Items with empty titles are left out, so updates can hold
									// fewer entries than items.
									if (!TextUtils.isEmpty(title))
									{
										updates.add(title);
									}
								}

								// Uses the feed id as the request code, as the single-item path
								// does, so both paths reuse the same pending intent for a feed.
								PendingIntent pendingIntent = PendingIntent.getActivity(FeedPollService.this, feedId, feedIntent, PendingIntent.FLAG_UPDATE_CURRENT);
								// The count is read before the loop below marks these items, so it
								// covers every unnotified item; for example, with 12 unnotified
								// items, 5 titles are listed and the count is 12.
								LabUtils.displayInboxNotification(FeedPollService.this,
										feedId,
										feed.getTitle(),
										"New Feed Items",
										pendingIntent,
										feed.getNumberUnnotifiedItems(),
										updates);
							}
							// Only the items fetched above are marked; any beyond those stay
							// unnotified for a later poll.
							for (Item notifiedItem : items)
							{
								notifiedItem.setNotified(true);
								notifiedItem.save();
							}
						}

						return false;
					}
				});

				LabWebservice webservice = new LabWebservice(this, feedsEndpoint);
				// Calls doInBackground and then onPostExecute directly on this thread;
				// onHandleIntent already runs off the main thread, so the feeds are fetched and
				// handled one after another.
				webservice.onPostExecute(webservice.doInBackground((Void [])null));
			}
		}
	}
}
