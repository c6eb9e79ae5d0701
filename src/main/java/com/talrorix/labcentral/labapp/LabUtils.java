/*
 * Collects static helpers that the app's screens and services share: reading settings from the
 * default SharedPreferences under the key constants declared here, turning date strings and tick
 * counts into Dates, text or sortable numbers, deriving a device ID, scheduling the feed poll
 * service and toggling the boot receiver, texting a configured number, posting notifications, and
 * small view, action bar and link-parsing chores. The only mutable state is the device ID cache,
 * filled on the first request. Methods that take a WeakReference do nothing once its referent is
 * gone.
 */
package com.talrorix.labcentral.labapp;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.app.AlarmManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.telephony.SmsManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.NotificationCompat;
import androidx.fragment.app.Fragment;

import com.talrorix.labcentral.labapp.beacon.LabBeacon;
import com.talrorix.labcentral.labapp.feed.BootReceiver;
import com.talrorix.labcentral.labapp.feed.FeedPollService;
import com.talrorix.labcentral.labapp.labminder.notifications.MessageLink;
import com.activeandroid.query.Select;

import java.lang.ref.WeakReference;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.FieldPosition;
import java.text.Format;
import java.text.ParseException;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import timber.log.Timber;

/**
 * Convenience methods for the application.
 */
public final class LabUtils
{
	/**
	 * Property name handed to ObjectAnimator in crossfade, which animates the View's alpha through
	 * it.
	 */
	private static final String PROPERTY_ALPHA = "alpha";

	/**
	 * Keys into the default SharedPreferences; getters below read some of them, and LoginDialog
	 * writes the username, password and remember-credentials entries.
	 */
	public static final String PREFERENCE_KEY_LOGIN = "login";
	public static final String PREFERENCE_KEY_LOGOUT = "logout";
	public static final String PREFERENCE_KEY_LOGGED_IN = "logged_in";
	public static final String PREFERENCE_KEY_AUTHENTICATED = "authenticated";
	public static final String PREFERENCE_KEY_EMAIL_CHECKBOX = "email_checkbox_status";
	public static final String PREFERENCE_KEY_SMS_CHECKBOX = "sms_checkbox_status";
	public static final String PREFERENCE_KEY_PUSH_CHECKBOX = "push_checkbox_status";
	public static final String PREFERENCE_KEY_REMEMBER_CREDENTIALS = "remember_credentials";
	public static final String PREFERENCE_KEY_FEEDPOLLRATE = "feed_poll_rate";
	public static final String PREFERENCE_KEY_DEVICE_NAME = "device_name";
	public static final String PREFERENCE_KEY_DEVICE_ID = "device_id";
	public static final String PREFERENCE_KEY_DEVICE_ID_VALID = "device_id_valid";
	public static final String PREFERENCE_KEY_BEACON = "beacon";
	public static final String PREFERENCE_KEY_BEACON_FILE = "beacon_file";
	public static final String PREFERENCE_KEY_CONTINUE = "continue";
    public static final String PREFERENCE_KEY_LAB_MINDER_PHONE_NUMBER = "labminder_phone_number";
    public static final String PREFERENCE_KEY_AUTO_SCALE_Y_AXIS = "auto_scale_y_axis";

	public static final String PREFERENCE_KEY_SSL = "ssl";
	public static final String PREFERENCE_KEY_USERNAME = "username";
	public static final String PREFERENCE_KEY_PASSWORD = "password";
	public static final String PREFERENCE_KEY_SERVER_BASE_URL = "server_base_url";
    public static final String PREFERENCE_KEY_SERVER_VALID = "server_valid";


    public static final String FIRST_RUN = "firstrun";

	/**
	 * Shared formatters for a month/day/year part and a 24-hour time part, pinned to Locale.US so
	 * digits and separators don't follow the device language.
	 */
	public static final SimpleDateFormat firstDatePattern = new SimpleDateFormat("MM/dd/yyyy", Locale.US);
	public static final SimpleDateFormat secondDatePattern = new SimpleDateFormat("HH:mm:ss", Locale.US);
	/**
	 * English three-letter month names indexed 0 to 11; parseRssTime matches against them ignoring
	 * case and convertDateToRFC822 prints them, so both only handle English names.
	 */
	private static final String MONTHS[] = { "Jan", "Feb", "Mar", "Apr", "May", "Jun", "Jul", "Aug", "Sep", "Oct", "Nov", "Dec" };
	
	private static final String DIGEST_ALGORITHM_MD5 = "MD5";

	/**
	 * Actions of the broadcasts SmsManager fires when a text is sent and when it is delivered;
	 * distinct actions keep the two PendingIntents apart even though both use request code 0.
	 */
	private static final String ACTION_SMS_SENT = "com.talrorix.labcentral.labapp.labminder.SMS_SENT";
	private static final String ACTION_SMS_DELIVERED = "com.talrorix.labcentral.labapp.labminder.SMS_DELIVERED";

	/**
	 * Cached result of getDeviceId; empty until the first call computes it, then reused for the
	 * life of the process.
	 */
	private static String _deviceId;

	private LabUtils()
	{
		// Restricted constructor to prevent instantiation
	}

	/**
	 * Parses a date in the format MM/DD/YYYY HH:MM:SS into a Date
	 *
	 * @param dateString the string to parse
	 *
	 * @return The parsed Date or null if it is invalid
	 */

    public static Date parseDateFromString(String dateString){
        // Uses the device's default locale and time zone, so "06/03/2003 09:39:21" becomes 9:39:21
        // local time on 3 June 2003; unparsable text leaves date null.
        SimpleDateFormat dateFormat = new SimpleDateFormat("MM/dd/yyyy HH:mm:ss");
        Date date = null;
        try {
            date = dateFormat.parse(dateString);
            Log.d("utils", "parseDateFromString: date: "+ date);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return date;
    }



	/**
	 * Formats a tick count in 100 nanosecond units since 1 January 1601 GMT as a time of day (kk:mm:ss).
	 * <p>
	 * Parsing is not supported.
	 */
	public static final class LabDateFormat extends Format
	{
		private static final String TIMEZONE_GMT = "GMT";
		/**
		 * Pattern letters kk count hours from 1 to 24, so midnight prints as 24:00:00.
		 */
		private static final String DATE_FORMAT = "kk:mm:ss";
		private static final int BEGINNING_YEAR = 1601;
		private static final int NUM_100_NANOSECONDS_IN_MILLISECOND = 10000;

		private final SimpleDateFormat _labDateFormat;

		public LabDateFormat()
		{
			super();
			_labDateFormat = new SimpleDateFormat(DATE_FORMAT, Locale.US);
		}

		@Override
		public final StringBuffer format( final Object date, final StringBuffer toAppendTo, final FieldPosition fieldPosition )
		{
			// Ticks are divided by 10,000 to get milliseconds, then added to the 1601 origin; e.g.
			// 36,000,000,000 ticks gives 3,600,000 ms, one hour past the origin, printed in the
			// device's default zone because the formatter has none set. An argument that is not a
			// Number throws ClassCastException.
			final long tickTime = ((Number) date).longValue();
			final long milliSeconds = tickTime / NUM_100_NANOSECONDS_IN_MILLISECOND;
			final Calendar tickOrigin = Calendar.getInstance( TimeZone.getTimeZone( TIMEZONE_GMT ) );
			tickOrigin.set( BEGINNING_YEAR, 0, 1, 0, 0, 0 );
			// Calendar.set leaves the current time's milliseconds in place, so they are zeroed
			// here or the origin would drift by up to 999 ms.
			tickOrigin.set( Calendar.MILLISECOND, 0 );
			final long totalMilliSeconds = milliSeconds + tickOrigin.getTimeInMillis();
			final Date labDate = new Date( totalMilliSeconds );
			return _labDateFormat.format( labDate, toAppendTo, fieldPosition );
		}

		/**
		 * Returning null without moving pos makes Format.parseObject(String) throw ParseException,
		 * so every parse attempt fails.
		 */
		@Override public final Object parseObject( final String source, final ParsePosition pos )
		{
			return null;
		}
	}

	/**
	 * Strips every non-digit character from the provided phone number.
	 *
	 * @param input the phone number
	 * @return the digits only, or null if the input is empty
	 */

	public static String normalizePhoneNumber(String input){
		Timber.v("normalizing phone number: %s", input);
		// Empty or null input yields null, while text with no digits, such as "ext", yields an
		// empty string; "+1 (555) 010-0000" becomes "15550100000".
		if(TextUtils.isEmpty(input)) return null;
		return input.replaceAll("[^\\d]", "");
	}

	/**
	 * True for anything Float.valueOf accepts, including "1e3", "NaN", "Infinity", "2f" and text
	 * padded with whitespace.
	 */
	public static boolean isNumeric(String input){
		try{
			Float.valueOf(input);
			return true;
		}
		catch(NumberFormatException e){
			return false;
		}
	}


	@SuppressWarnings ("deprecation")
	public static String getDeviceId(Context context)
	{
		// The ID is derived once and then served from the cache on later calls.
		if (TextUtils.isEmpty(_deviceId))
		{
			String uid = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
			StringBuilder hexString = new StringBuilder();
			try
			{
				MessageDigest messageDigest = MessageDigest.getInstance(DIGEST_ALGORITHM_MD5);
				// MD5 of the ANDROID_ID bytes in the platform default charset; "%x" prints each
				// byte, negative ones as their unsigned value, with one or two hex digits, so the
				// ID is between 16 and 32 characters long.
				byte[] digest = messageDigest.digest(uid.getBytes());
				for (byte hashByte : digest)
				{
					hexString.append(String.format("%x", hashByte));
				}
			}
			catch (NoSuchAlgorithmException ex)
			{
				_deviceId = String.format("%x", uid.hashCode());
			}
			_deviceId = hexString.toString();
		}

		Timber.d("Device ID: %s", _deviceId);

		return _deviceId;
	}

	public static void disableBootReceiver(WeakReference<Context> weakContext)
	{
		Timber.d("disabling boot receiver");
		enableDisableBootReceiver(weakContext, PackageManager.COMPONENT_ENABLED_STATE_DISABLED);
	}

	public static void enableBootReceiver(WeakReference<Context> weakContext)
	{
		Timber.d("enabling boot receiver");
		enableDisableBootReceiver(weakContext, PackageManager.COMPONENT_ENABLED_STATE_ENABLED);
	}

	/**
	 * Writing the component state with DONT_KILL_APP leaves the running process alive; the setting
	 * persists, so BootReceiver stays on or off until changed again.
	 */
	private static void enableDisableBootReceiver(WeakReference<Context> weakContext, int state)
	{
		Context context = weakContext.get();
		if (context != null)
		{
			PackageManager pm = context.getPackageManager();
			ComponentName component = new ComponentName(context, BootReceiver.class);
			pm.setComponentEnabledSetting(component, state, PackageManager.DONT_KILL_APP);
		}
	}

	public static void scheduleFeedPollService(WeakReference<Context> weakContext)
	{
		Context context = weakContext.get();
		if (context != null)
		{
			Timber.d("scheduling feed poll service");
			AlarmManager alarmManager = getAlarmManager(context);
			// A trigger time of 0 on the ELAPSED_REALTIME clock is already past, so the first run
			// is due at once; it then repeats about every fifteen minutes and does not wake a
			// sleeping device.
			alarmManager.setInexactRepeating(AlarmManager.ELAPSED_REALTIME, 0, AlarmManager.INTERVAL_FIFTEEN_MINUTES, getFeedPollServiceIntent(context));
		}
	}

	public static void cancelFeedPollService(WeakReference<Context> weakContext)
	{
		Context context = weakContext.get();
		if (context != null)
		{
			Timber.d("stopping feed poll service");
			AlarmManager alarmManager = getAlarmManager(context);
			// cancel finds the alarm by an equal PendingIntent, which getFeedPollServiceIntent
			// rebuilds with the same service and request code 0.
			alarmManager.cancel(getFeedPollServiceIntent(context));
		}
	}

	private static AlarmManager getAlarmManager(Context context)
	{
		return (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
	}

	private static PendingIntent getFeedPollServiceIntent(Context context)
	{
		Intent intent = new Intent(context, FeedPollService.class);
		// FLAG_UPDATE_CURRENT keeps one PendingIntent for this service, so scheduling and
		// cancelling refer to the same alarm.
		return PendingIntent.getService(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
	}


	public static long parseRssTime(String rssTime)
	{
		// The result is a sort key, not epoch seconds, and -1 marks a failure; "Tue, 03 Jun 2003
		// 09:39:21 GMT" splits into eight parts: weekday, day 3, Jun, year 2003, 9, 39, 21 and
		// GMT.
		long timeInSeconds = -1;
		try
		{
			//RFC 822 have some format of "Tue, 03 Jun 2003 09:39:21 GMT".
			//convert the string to a rough number of seconds in GMT, in the order of the dates
			String[] parts = rssTime.split("[ :]");

			//0--1-2---3--4--5--6--7---

			//first make sure we have all the values we need
			if (parts.length < 8)
			{
				// Text without a leading weekday, such as "03 Jun 2003 09:39:21 GMT", splits into
				// seven parts and ends here.
				return timeInSeconds;
			}

			long seconds = Long.parseLong(parts[1]) * 24 * 60 * 60;
			// Year 2003 adds 2003 × 372 × 86,400 seconds, about 6.4 × 10^10, well within a long.
			seconds = seconds + Long.parseLong(parts[3]) * 372 * 24 * 60 * 60;
			seconds = seconds + Long.parseLong(parts[4]) * 60 * 60;
			seconds = seconds + Long.parseLong(parts[5]) * 60;
			seconds = seconds + Long.parseLong(parts[6]);
			//the zone, a name (GMT) or an offset (+0100), takes the time to GMT
			seconds = seconds + new SimpleDateFormat("Z", Locale.US).parse(parts[7]).getTime() / 1000;

			//handle months: each counts 31 days, a year 12 of them, so a month's end stays before the next
			int i = 0;
			for(i = 0; i < MONTHS.length; i++){
				if(MONTHS[i].equalsIgnoreCase(parts[2])) break;
			}

			// Jun sits at index 5 and adds 5 × 31 days; names outside MONTHS, such as "June",
			// return -1.
			if(i< MONTHS.length){
				seconds = seconds + i * 31 * 24 * 60 * 60;
			}
			else {
				return -1;
			}

			timeInSeconds = seconds;

		}
		catch(Exception e){
			// unparsable input yields -1
		}

		return timeInSeconds;
	}

	public static String getRelativeUrl(String absoluteUrl)
	{
		int index = absoluteUrl.indexOf("://");
		if (index < 0) return absoluteUrl;
		index = absoluteUrl.indexOf('/', index + 3);
		if (index < 0) return absoluteUrl;
		return absoluteUrl.substring(index + 1);
	}

	public static String convertDateToRFC822(Date date)
	{
		// getMonth is zero-based, so it indexes MONTHS directly; the other fields use the default
		// time zone, giving text such as "Tue, 03 Jun 2003 09:39:21 +0000".
		return String.format(Locale.US, "%1$ta, %1$td %2$s %1$tY %1$tH:%1$tM:%1$tS %1$tz", date, MONTHS[date.getMonth()]);
	}


	public static String getLabMinderPhoneNumber(Context context) {
		// Null when no number is saved, which sendSms treats as having no recipient.
		return PreferenceManager.getDefaultSharedPreferences(context).getString(PREFERENCE_KEY_LAB_MINDER_PHONE_NUMBER, null);
	}

	public static boolean getShouldScaleYAxis(Context context){
        // Y-axis auto scaling is on when the setting is unset.
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(PREFERENCE_KEY_AUTO_SCALE_Y_AXIS, true);
    }

    public static boolean isLandscape(Context context){
        return Configuration.ORIENTATION_LANDSCAPE == context.getResources().getConfiguration().orientation;
    }

	public static boolean sendSms(Context context, String message) {
		String phoneNumber = normalizePhoneNumber(getLabMinderPhoneNumber(context));

		// No text is sent when the saved number is missing or holds no digits.
		if(TextUtils.isEmpty(phoneNumber)) return false;

		SmsManager smsManager = SmsManager.getDefault();
		smsManager.sendTextMessage(phoneNumber, null, message,
				PendingIntent.getBroadcast(context, 0, new Intent(ACTION_SMS_SENT), PendingIntent.FLAG_UPDATE_CURRENT),
				PendingIntent.getBroadcast(context, 0, new Intent(ACTION_SMS_DELIVERED), PendingIntent.FLAG_UPDATE_CURRENT));

		// True only means the message went to SmsManager; the outcome arrives through the sent and
		// delivered broadcasts.
		return true;

	}

	public static String getServerBaseUrl(Context context){
		return PreferenceManager.getDefaultSharedPreferences(context).getString(PREFERENCE_KEY_SERVER_BASE_URL, null);
	}

	public static String getServerScheme(Context context){
		// A missing SSL setting defaults to https.
		return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(PREFERENCE_KEY_SSL, true) ? "https://" : "http://";
	}

	public static String getUsername(Context context){
		return PreferenceManager.getDefaultSharedPreferences(context).getString(PREFERENCE_KEY_USERNAME,null);
	}
	
	
	/**
	 * Shared base for both notification styles: default sound, vibration and lights, pendingIntent
	 * opened on tap, and removal once tapped.
	 */
	private static NotificationCompat.Builder getBuilder(Context context, String title, String text, PendingIntent pendingIntent)
	{
		return new NotificationCompat.Builder(context)
				.setSmallIcon(R.drawable.ic_labworx)
				.setContentTitle(title)
				.setContentText(text)
				.setDefaults(NotificationCompat.DEFAULT_ALL)
				.setAutoCancel(true)
				.setContentIntent(pendingIntent);
	}
	public static void displayNotification(Context context, int notificationId, String title, String text, PendingIntent pendingIntent)
	{
		NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

		// Posting again with the same notificationId replaces that notification instead of adding
		// another.
		notificationManager.notify(notificationId, getBuilder(context, title, text, pendingIntent)
						.setStyle(new NotificationCompat.BigTextStyle().bigText(text))
						.build()
		);
	}
	
	public static void displayInboxNotification(Context context, int notificationId, String title, String text, PendingIntent pendingIntent, int messageCount, List<String> messages)
	{
		NotificationCompat.InboxStyle inboxStyle = new NotificationCompat.InboxStyle();
		// The summary counts the messages that didn't fit; messageCount 7 with 5 lines shows 2.
		if (messageCount > messages.size())
			inboxStyle.setSummaryText(context.getString(R.string.format_feed_summary, messageCount - messages.size()));
		for (String message: messages)
			inboxStyle.addLine(message);
		NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

		// setNumber carries the full count, not just the listed lines.
		notificationManager.notify(notificationId, getBuilder(context, title, text, pendingIntent)
						.setStyle(inboxStyle)
						.setNumber(messageCount)
						.build()
		);
	}

	public static void crossfade(View inView, View... outViews)
	{
		// Slot 0 holds the fade-in; slots 1 to n fade each out-view in the order given.
		ObjectAnimator[] animators = new ObjectAnimator[outViews.length + 1];
		animators[0] = ObjectAnimator.ofFloat(inView, PROPERTY_ALPHA, 0f, 1f);
		for (int i = 1; i < animators.length; i++)
		{
			animators[i] = ObjectAnimator.ofFloat(outViews[i - 1], PROPERTY_ALPHA, 1f, 0f);
		}

		AnimatorSet animationSet = new AnimatorSet();
		animationSet.playTogether(animators);
		animationSet.start();

		// Visibility changes as soon as the animation starts; INVISIBLE keeps the out-views'
		// layout space.
		inView.setVisibility(View.VISIBLE);
		for (View view : outViews)
			view.setVisibility(View.INVISIBLE);
	}

	/**
	 * Three overloads send the same bare action intent from a weak reference, a Context or a
	 * Fragment; each does nothing when no context is available.
	 */
	public static void broadcast(WeakReference<Context> weakContext, String action)
	{
		Context context = weakContext.get();
		if (context != null)
		{
			Intent intent = new Intent(action);
			context.sendBroadcast(intent);
		}
	}

	public static void broadcast(Context context, String action)
	{
		if (context != null)
		{
			Intent intent = new Intent(action);
			context.sendBroadcast(intent);
		}
	}

	public static void broadcast(Fragment fragment, String action)
	{
		if (fragment != null)
		{
			Context context = fragment.getContext();
			if (context != null)
			{
				Intent intent = new Intent(action);
				context.sendBroadcast(intent);
			}
		}
	}

    public static void setSupportActionBar(AppCompatActivity activity) {
        // Looks up the toolbar in the activity's current content view, so call it after
        // setContentView.
        final Toolbar toolbar = activity.findViewById(R.id.toolbar);
        activity.setSupportActionBar(toolbar);
    }

    public static void setUpActionBar(AppCompatActivity activity, int titleResId) {
        // getSupportActionBar is null when no action bar exists, for example before
        // setSupportActionBar; then nothing is set.
        ActionBar actionBar = activity.getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setDisplayShowTitleEnabled(true);
            actionBar.setTitle(titleResId);
        }
    }

    public static void setUpActionBar(AppCompatActivity activity, String title) {
        ActionBar actionBar = activity.getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setDisplayShowTitleEnabled(true);
            actionBar.setTitle(title);
        }
    }

    public static boolean beaconsEnabled(Context context){
		// Beacons stay off unless the user turned them on.
		return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(PREFERENCE_KEY_BEACON, false);
	}

	public static boolean hasBeacons(){
		// ActiveAndroid query for whether at least one LabBeacon row is stored.
		return new Select().from(LabBeacon.class).exists();
	}

	public static ArrayList<MessageLink> extractLinks(String text) {
		ArrayList<MessageLink> links = new ArrayList<>();
		// Non-greedy groups stop at the first closing quote and the first </a>; <a
		// href="x">Open</a> gives MessageLink("Open", "x"), text first. Only anchors whose sole
		// attribute is a double-quoted href match.
		String regex = "<a href=\"(.*?)\">(.*?)</a>";
		Matcher m = Pattern.compile(regex).matcher(text);
		while (m.find()) {
			Log.d("count", "extractLinks: "+m.groupCount());
			links.add(new MessageLink(m.group(2),m.group(1)));
		}
		return links;
	}

	public static String removeLinks(String text) {
		String newtext = text;
		// Only anchors directly followed by <br/> are removed, and replace drops every copy of
		// each match.
		String regex = "<a href=\"(.*?)</a><br/>";
		Matcher m = Pattern.compile(regex).matcher(newtext);
		while (m.find()) {
			newtext = newtext.replace(m.group(0),"");
		}

        Log.d("removeLinks", "removeLinks: newtext: "+ newtext);

		return newtext;
	}
}
