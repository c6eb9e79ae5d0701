package com.talrorix.labcentral.labapp.feed;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.talrorix.labcentral.labapp.LabUtils;
import com.activeandroid.query.Select;

import java.lang.ref.WeakReference;

/**
 * Acts only on boot completion: polling is scheduled again if any feed is stored, otherwise the
 * boot receiver disables itself.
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
		}
	}
}
