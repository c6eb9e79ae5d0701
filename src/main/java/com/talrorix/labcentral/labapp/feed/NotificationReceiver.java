package com.talrorix.labcentral.labapp.feed;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.talrorix.labcentral.labapp.LabUtils;
import com.activeandroid.query.Select;

import java.lang.ref.WeakReference;
import java.util.Date;

/**
 * On boot completion, polling is scheduled again if any feed is stored, otherwise the boot
 * receiver disables itself. A tapped subscription notification stores its feed and starts polling.
 */
public class NotificationReceiver extends BroadcastReceiver
{
	public static final String ACTION_SUBSCRIBE = "action_subscribe";
	public static final String EXTRA_TITLE      = "extra_title";
	public static final String EXTRA_URL        = "extra_url";

	@Override
	public void onReceive(Context context, Intent intent)
	{
		String action = intent.getAction();
		switch (action)
		{
			case Intent.ACTION_BOOT_COMPLETED:
				if (new Select().from(Feed.class).exists())
				{
					LabUtils.scheduleFeedPollService(new WeakReference<>(context));
				}
				else
				{
					LabUtils.disableBootReceiver(new WeakReference<>(context));
				}
				break;
			case ACTION_SUBSCRIBE:
				Feed feed = new Feed();
				feed.setTitle(intent.getStringExtra(EXTRA_TITLE));
				feed.setUrl(intent.getStringExtra(EXTRA_URL));
				feed.setLastUpdate(new Date());
				feed.save();
				LabUtils.enableBootReceiver(new WeakReference<>(context));
				LabUtils.scheduleFeedPollService(new WeakReference<>(context));
				break;
		}
	}
}
