/*
 * Builds and posts Android notifications for push data messages and for local messages the app
 * schedules, and later removes them by matching fields in their JSON "data" extra. Incoming
 * messages go through handleMessage, postMessage or addLocalNotification: if the app's activity is
 * active they go straight to native code, otherwise showNotification posts them with a tap intent
 * that reopens App carrying the message, and storeNotificationFromIntent later passes that message
 * to native code. On Android 8+ a channel is found through getChannelId, an id remapping kept in
 * the "notifications" SharedPreferences, and getOrCreateChannel, which replaces a channel under a
 * new id when its settings differ. Future local messages become AlarmManager broadcasts whose
 * request codes count up from the "lastid" preference, and cancelLocalNotifications uses that
 * count to cancel them.
 */
package com.e1c.mobile;

import android.annotation.SuppressLint;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.BitmapFactory;
import android.media.AudioAttributes;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.PowerManager;
import android.service.notification.StatusBarNotification;

import androidx.annotation.Keep;

import com.e1c.mobile.orders.R;

import java.util.Arrays;
import java.util.Calendar;
import java.util.Map;
import java.util.Objects;
import java.util.Random;

import org.json.JSONException;
import org.json.JSONObject;

public class PushNotificationService {

	/**
	 * Chooses a channel's id, name, sound and vibration: Default follows the caller's sound name,
	 * while the two Ecs kinds use fixed packaged sounds. The migration in showNotification walks
	 * the first three values by index.
	 */
	public enum NotificationChannelKind
	{
		Default,
		EcsMessages,
		EcsCalls,
	}

	/**
	 * Posts one notification under id, and a later call with the same id replaces it. On Android
	 * 8+ sound and vibration come from the channel; on older systems they come from builder
	 * defaults.
	 */
	@SuppressLint("InlinedApi")
	public static void showNotification(
			Context context,
			String bodyText,
			String title,
			String sound,
			int badgeCount,
			String base,
			PendingIntent contentIntent,
			PendingIntent deleteIntent,
			int id,
			NotificationChannelKind channelKind,
			String callMetadata,
			boolean fromLocalNotification)
	{
		Notification.BigTextStyle bigTextStyle = new Notification.BigTextStyle();
		NotificationManager notificationManager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
		Notification.Builder builder;

		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O)
		{
			if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O)
			{
				SharedPreferences settings = context.getSharedPreferences("notifications", Context.MODE_PRIVATE);
				// Stored as a float and read as 0 when absent, so the first run on a device always
				// takes the migration branch.
				float version = settings.getFloat("notificationchannelversion", 0);

				final float notificationChannelVersion = 18;

				// While the stored version is below 18, the "default"-sound channel of each kind
				// is created or brought up to date once. The new version is then written with
				// commit() so that later calls skip this step.
				if (version < notificationChannelVersion)
				{
					// миграция каналов на новую версию
					NotificationChannelKind[] kinds = NotificationChannelKind.values();

					for (int i = 0; i < 3; i++)
					{
						getOrCreateChannel(context, notificationManager, kinds[i], "default");
					}

					SharedPreferences.Editor editor = settings.edit();
					editor.putFloat("notificationchannelversion", notificationChannelVersion);
					editor.commit();
				}
			}

			SharedPreferences settings = context.getSharedPreferences("notifications", Context.MODE_PRIVATE);
			String channelId = getChannelId(channelKind, sound);

			// After a channel has been replaced, the preferences map its base id to the current
			// "_v_" id; when no mapping exists the base id itself is used.
			channelId = settings.getString(channelId, channelId);

			NotificationChannel channel = notificationManager.getNotificationChannel(channelId);
			// The system has no channel under the resolved id (for example on first use), so one
			// is created.
			if (channel == null) {
				channel = getOrCreateChannel(context, notificationManager, channelKind, sound);
			}

			builder = new Notification.Builder(context, channel.getId());
		}
		else
		{
			builder = new Notification.Builder(context);

			// On older systems a null or empty sound leaves the notification silent at default
			// priority. "default" uses all system defaults, and any other name plays the packaged
			// sound from getSoundUri.
			if (sound != null && !sound.isEmpty())
			{
				if (sound.compareTo("default") == 0)
				{
					builder.setDefaults(Notification.DEFAULT_ALL);
				} else
				{
					builder.setSound(getSoundUri(context, channelKind, sound));
				}

				builder.setPriority(Notification.PRIORITY_HIGH);
			}

			// setDefaults replaces the value set just above. Local notifications keep lights and
			// vibration, while push ones keep only lights.
			builder.setDefaults(fromLocalNotification ? (Notification.DEFAULT_LIGHTS | Notification.DEFAULT_VIBRATE) : Notification.DEFAULT_LIGHTS);
		}

		applyIcons(context, builder);

		if (title != null)
		{
			bigTextStyle.setBigContentTitle(title);
			builder.setContentTitle(title);
		}
		// The body text is always set, in both the expanded style and the collapsed view, and it
		// is also used as the ticker below.
		bigTextStyle.bigText(bodyText);
		builder.setContentText(bodyText);

		if (contentIntent != null)
		{
			builder.setContentIntent(contentIntent);
		}

		// A zero or negative badge leaves the notification count unset.
		if (badgeCount > 0)
		{
			builder.setNumber(badgeCount);
		}

		builder.setStyle(bigTextStyle);

		builder.setAutoCancel(true);
		builder.setTicker(bodyText);

		builder.setShowWhen(true);

		// Extras and pruning are skipped below API 23. The "data" and "base" extras written here
		// are what cancelNotifications and cancelNotificationsWithCheck read back later.
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M)
		{
			Bundle extras = new Bundle();
			if (callMetadata != null && !callMetadata.isEmpty())
			{
				extras.putString("data", callMetadata);
			}
			if (base != null)
			{
				extras.putString("base", base);
			}

			builder.setExtras(extras);
			
			try
			{
				StatusBarNotification[] notifications = notificationManager.getActiveNotifications();
				
				// Cancels entries from the front of the active list until 48 remain before this
				// one is added. For example, with 50 active, indexes 0 and 1 are cancelled; with
				// 48 or fewer, nothing is cancelled. Any failure is ignored.
				for (int i = 0; i < notifications.length - 48; ++i)
				{
					notificationManager.cancel(notifications[i].getTag() , notifications[i].getId());

				}

			}
			catch (Exception e)
			{
			}
		}

		Notification notification = builder.build();
		notificationManager.notify(id, notification);
		
		try
		{
			PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);

			// A partial wake lock with a 5000 ms timeout keeps the CPU running briefly after
			// posting, and the timeout ends it. Errors here are swallowed so that posting still
			// counts as done.
			PowerManager.WakeLock wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK,
					"MyApp::MyWakelockTag");
			wakeLock.acquire(5000);
		}
		catch (Exception e)
		{
		}

	}

	/**
	 * Returns the channel for a kind and sound. When the existing channel's name, its vibration
	 * pattern, or (for Default only) its sound or audio attributes differ from the wanted values,
	 * the channel is deleted and a replacement is created under a fresh id, because Android does
	 * not let an app change a created channel's sound or vibration.
	 */
	@SuppressLint("InlinedApi")
	public static NotificationChannel getOrCreateChannel(Context context, NotificationManager notificationManager, NotificationChannelKind notificationChannelKind, String soundName) {
		SharedPreferences settings = context.getSharedPreferences("notifications", Context.MODE_PRIVATE);
		SharedPreferences channeliddata = context.getSharedPreferences("notifications", Context.MODE_PRIVATE);
		String channelId = getChannelId(notificationChannelKind, soundName);
		channelId = channeliddata.getString(channelId, channelId);

		NotificationChannel oldChannel = notificationManager.getNotificationChannel(channelId);
		String oldChannelName = context.getString(R.string.NOTIFICATION_CHANNEL_NAME_DEFAULT);
		Uri soundUri = null;
		AudioAttributes audioAttributes = null;
		long[] vibrationPattern = null;
		// An existing channel's values become the baseline for comparison; without one, the name
		// is the default string and the vibration pattern is null.
		if (oldChannel != null) {
			oldChannelName = oldChannel.getName().toString();
			soundUri = oldChannel.getSound();
			audioAttributes = oldChannel.getAudioAttributes();
			vibrationPattern = oldChannel.getVibrationPattern();
		}

		Uri defaultSoundUri = getSoundUri(context, notificationChannelKind, soundName);

		AudioAttributes defaultAudioAttributes = defaultSoundUri != null ? new AudioAttributes.Builder()
				.setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
				.setUsage(AudioAttributes.USAGE_NOTIFICATION)
				.build() : null;

		String channelName = oldChannelName;
		// The Default and EcsMessages kinds keep the existing pattern, so only EcsCalls can change
		// it. Its pattern waits 500 ms and vibrates 1000 ms, five times over, for 7500 ms in
		// total.
		long[] defaultVibrationPattern = vibrationPattern;

		if (notificationChannelKind == NotificationChannelKind.EcsMessages) {
			channelName = context.getString(R.string.NOTIFICATION_CHANNEL_NAME_MESSAGES);
		} else if (notificationChannelKind == NotificationChannelKind.EcsCalls) {
			channelName = context.getString(R.string.NOTIFICATION_CHANNEL_NAME_CALLS);
			defaultVibrationPattern = new long[]{500, 1000, 500, 1000, 500, 1000, 500, 1000, 500, 1000};
		}

		NotificationChannel newChannel;

		if (oldChannel == null) {
			newChannel = createChannel(channelId, channelName, defaultSoundUri, defaultAudioAttributes, defaultVibrationPattern);
		} else {
			boolean isChanged = !Objects.equals(oldChannelName, channelName);

			// Sound and audio attributes are not compared for the Ecs kinds, so a change to those
			// alone never replaces their channel.
			if (!(notificationChannelKind == NotificationChannelKind.EcsMessages ||
					notificationChannelKind == NotificationChannelKind.EcsCalls)) {
				isChanged |= !Objects.equals(soundUri, defaultSoundUri);
				isChanged |= !Objects.equals(audioAttributes, defaultAudioAttributes);
			}
			isChanged |= !Arrays.equals(vibrationPattern, defaultVibrationPattern);

			if (isChanged) {
				notificationManager.deleteNotificationChannel(channelId);

				String baseChannelId = getChannelId(notificationChannelKind, soundName);
				// The new id looks like "1c_mobile_channel_default_v_123456" and is stored under
				// the base id so that every later lookup resolves to it. apply() writes
				// asynchronously, but the value is visible in memory at once.
				String newChannelId = baseChannelId + "_v_" + newNotificationId();

				SharedPreferences.Editor editor = settings.edit();
				editor.putString(baseChannelId, newChannelId);
				editor.apply();

				newChannel = createChannel(newChannelId, channelName, defaultSoundUri, defaultAudioAttributes, defaultVibrationPattern);
			} else {
				return oldChannel;
			}
		}

		notificationManager.createNotificationChannel(newChannel);
		return newChannel;
	}

	/**
	 * Creates a high-importance channel. A null sound gives a silent channel. A sound without
	 * attributes gets notification sonification attributes. Vibration is always enabled, and the
	 * pattern is set only when one is given.
	 */
	@SuppressLint("InlinedApi")
	public static NotificationChannel createChannel(String channelId, String channelName, Uri soundUri, AudioAttributes audioAttributes, long[] vibrationPattern) {
		int importance = NotificationManager.IMPORTANCE_HIGH;

		NotificationChannel newChannel = new NotificationChannel(channelId, channelName, importance);
		AudioAttributes newAudioAttributes = soundUri != null && audioAttributes == null ? new AudioAttributes.Builder()
				.setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
				.setUsage(AudioAttributes.USAGE_NOTIFICATION)
				.build() : audioAttributes;
		newChannel.setSound(soundUri, newAudioAttributes);

		if (vibrationPattern != null) {
			newChannel.setVibrationPattern(vibrationPattern);
		}

		newChannel.enableVibration(true);
		return newChannel;
	}

	/**
	 * Examples: EcsCalls gives "1c_mobile_channel_ecscalls" whatever the sound; Default with a
	 * null sound gives "1c_mobile_channel_silent"; with "default" it gives
	 * "1c_mobile_channel_default"; with "bell.mp3" it gives "1c_mobile_channel_default_bell.mp3".
	 */
	public static String getChannelId(NotificationChannelKind notificationChannelKind, String soundName) {
		final String DEFAULT_CHANNEL_KEY = "1c_mobile_channel";
		String result = DEFAULT_CHANNEL_KEY + "_" + notificationChannelKind.toString().toLowerCase();

		if (notificationChannelKind == NotificationChannelKind.EcsMessages || notificationChannelKind == NotificationChannelKind.EcsCalls)
		{
			return result;
		}
		if (soundName == null)
		{
			return DEFAULT_CHANNEL_KEY + "_silent";
		}
		else if (soundName.compareTo("default") == 0)
		{
			return result;
		}
		else
		{
			return result + "_" + soundName;
		}
	}

	/**
	 * Scales nextFloat, which lies in [0, 1), to the int range and adds 1, so the result is always
	 * positive, between 1 and 2147483521. Seeding with the current time makes the value depend
	 * only on that millisecond.
	 */
	public static int newNotificationId()
	{
		Random r = new Random(System.currentTimeMillis());
		return 1 + (int)(r.nextFloat() * Integer.MAX_VALUE);
	}

	/**
	 * Returns null on success or when input is rejected, and returns the exception's localized
	 * message on failure. A null context, or an empty text or base, returns null without
	 * scheduling or showing anything.
	 */
	@SuppressLint("ApplySharedPref")
	@Keep
	public static String addLocalNotification(Context context, String text, String title, String callMetadata, String base, long timestamp, long timeInterval, String sound, int badge)
	{
		try
		{
			if (context == null)
			{
				return null;
			}

			if (text == null || text.isEmpty())
			{
				return null;
			}

			if (base == null || base.isEmpty())
			{
				return null;
			}

			int id = newNotificationId();

			Calendar curTime = Calendar.getInstance(); // Get the current time
			long now = curTime.getTimeInMillis();

			SharedPreferences settings = context.getSharedPreferences("notifications", Context.MODE_PRIVATE);
			// Each call takes the next request code and commits it synchronously, so each alarm
			// gets its own PendingIntent. For example, a stored 4 makes this call use 5, and
			// cancelLocalNotifications later walks codes 0 to 5.
			int requestID = settings.getInt("lastid", 0) + 1;
			SharedPreferences.Editor editor = settings.edit();
			editor.putInt("lastid", requestID);
			editor.commit();

			// Only strictly future timestamps are scheduled; a time that is now or in the past is
			// delivered at once.
			if (timestamp > now)
			{
				// Prepare the intent which is triggered by the alarm manager
				Intent intent = new Intent(context, LocalNotificationReceiver.class);

				intent.putExtra("text", text);
				intent.putExtra("base", base);
				if (callMetadata != null && !callMetadata.isEmpty())
				{
					intent.putExtra("data", callMetadata);
				}
				if (title != null && !title.isEmpty())
				{
					intent.putExtra("title", title);
				}
				intent.putExtra("sound", sound);
				intent.putExtra("badge", badge);

				// Wrap our intent into a PendingIntent using PendingIntent.getBroadcast
				int flags = 0;
				// FLAG_CANCEL_CURRENT replaces any earlier pending intent with the same request
				// code. Below API 23 the flags stay 0.
				if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M)
				{
					flags |= PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE;
				}

				PendingIntent pendingIntent = PendingIntent.getBroadcast(context,
						requestID, intent, flags);

				// Get AlarmManager instance
				AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

				// Put PendingIntent into the AlarmManager
				if (timeInterval > 0)
				{
					// timeInterval is in seconds and is turned into milliseconds, so 60 repeats
					// every 60000 ms. RTC_WAKEUP fires at wall-clock time even while the device
					// sleeps.
					alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, timestamp, timeInterval * 1000, pendingIntent);
				}
				else
				{
					alarmManager.set(AlarmManager.RTC_WAKEUP, timestamp, pendingIntent);
				}
			}
			else // сразу отправляем уведомление
			{
				boolean isApppActive = App.sActivity.mIsActive;

				// While the activity is active, native code gets the message at once as an
				// alarm-type notification without user interaction.
				if (isApppActive)
				{
					NativeProcessNotification(base,text,title,callMetadata,true,false);
				}
				else
				{
					// Otherwise the message is posted, and a tap reopens App with "local" set to
					// true, which storeNotificationFromIntent needs before it accepts the intent.
					Intent resultIntent = new Intent(context, App.class);
					resultIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);

					resultIntent.putExtra("local", true);
					resultIntent.putExtra("text", text);
					resultIntent.putExtra("base", base);
					if (callMetadata != null && !callMetadata.isEmpty())
					{
						resultIntent.putExtra("data", callMetadata);
					}
					if (title != null && !title.isEmpty())
					{
						resultIntent.putExtra("title", title);
					}
					resultIntent.putExtra("sound", sound);
					resultIntent.putExtra("badge", badge);

					int flags = 0;
					if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M)
					{
						flags = PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE;
					}
					PendingIntent resultPendingIntent = PendingIntent.getActivity(context, requestID, resultIntent, flags);

					showNotification(context, text, title, sound, badge, base, resultPendingIntent, null, id, NotificationChannelKind.Default, callMetadata, true);
				}
			}
		}
		catch (Exception e)
		{
			return e.getLocalizedMessage();
		}

		return null;
	}

	/**
	 * Rebuilds a broadcast PendingIntent for every request code from 0 to lastid and cancels both
	 * the alarm and the intent. A bare intent to the receiver matches the scheduled ones because
	 * intent matching ignores extras. Removing "lastid" restarts numbering at 1.
	 */
	@SuppressLint("ApplySharedPref")
	@Keep
	public static void cancelLocalNotifications(Context context)
	{
		if (context == null)
			return;

		SharedPreferences settings = context.getSharedPreferences("notifications", Context.MODE_PRIVATE);
		int requestID = settings.getInt("lastid", 0);

		SharedPreferences.Editor editor = settings.edit();
		editor.remove("lastid");
		editor.commit();

		AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

		// Prepare the intent which is triggered by the alarm manager
		Intent intent = new Intent(context, LocalNotificationReceiver.class);

		for (int i = 0; i <= requestID; ++i)
		{
			int flags = 0;
			if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M)
			{
				flags |= PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE;
			}
			PendingIntent pendingIntent = PendingIntent.getBroadcast(context, i, intent, flags);
			alarmManager.cancel(pendingIntent);
			pendingIntent.cancel();
		}
	}

	/**
	 * Cancels each active notification whose "data" JSON holds key callInfo with a string value
	 * equal to callId. For example, data {"callId":"42"} with callInfo "callId" and callId "42" is
	 * cancelled. Data that is not JSON is skipped, and below API 23 nothing happens.
	 */
	@SuppressLint("ApplySharedPref")
	@Keep
	public static void cancelNotifications(Context context, String callInfo, String callId)
	{
		if (context == null)
		{
			return;
		}

		if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.M)
		{
			return;
		}

		NotificationManager notificationManager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
		StatusBarNotification[] notifications = notificationManager.getActiveNotifications();

		for (StatusBarNotification notification:notifications)
		{
			Bundle bundle = notification.getNotification().extras;
			String data = bundle.getString("data");

			if (data != null)
			{
				try
				{
					JSONObject jsonObject = new JSONObject(data);
					if (jsonObject.has(callInfo) && jsonObject.getString(callInfo).equals(callId))
					{
						notificationManager.cancel(notification.getId());
					}
				}
				catch (JSONException e)
				{
				}
			}
		}
	}

	/**
	 * For each active notification whose "data" JSON has the conferenceName key, asks native code
	 * with that key's value and the notification's "base" extra (empty when absent). The
	 * notification is cancelled when native code returns true.
	 */
	@SuppressLint("ApplySharedPref")
	@Keep
	public static void cancelNotificationsWithCheck(Context context, String conferenceName)
	{
		if (context == null)
		{
			return;
		}

		if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.M)
		{
			return;
		}

		NotificationManager notificationManager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
		StatusBarNotification[] notifications = notificationManager.getActiveNotifications();

		for (StatusBarNotification notification:notifications)
		{
			Bundle bundle = notification.getNotification().extras;
			String data = bundle.getString("data");
			String base = bundle.getString("base", "");
			if (data != null)
			{
				try
				{
					JSONObject jsonObject = new JSONObject(data);

					if (jsonObject.has(conferenceName))
					{
						String conferenceNameVal = jsonObject.getString(conferenceName);
						boolean check = NativeCheckNotification(conferenceNameVal, base);
						if (check) {
							notificationManager.cancel(notification.getId());
						}
					}
				}
				catch (JSONException ignored)
				{

				}
			}
		}
	}


	/** Posts a push data message (text, title, base, data, sound, badge) as a notification. */
	public static void handleMessage(Context context, Map<String, String> data)
	{
		Bundle message = new Bundle();
		for (Map.Entry<String, String> entry : data.entrySet())
			message.putString(entry.getKey(), entry.getValue());
		try
		{
			// The badge arrives as a string and is stored as an int. A missing or non-numeric
			// value also throws NumberFormatException, so the entry is removed and getInt later
			// reads 0, which means no badge.
			message.putInt("badge", Integer.parseInt(data.get("badge")));
		}
		catch (NumberFormatException e)
		{
			message.remove("badge");
		}
		postMessage(context, message, false);
	}

	/**
	 * Shows a local (alarm) or push message: native code gets it at once while the app is in
	 * front, else it is posted and its tap starts App with the message for
	 * storeNotificationFromIntent.
	 */
	public static void postMessage(Context context, Bundle message, boolean local)
	{
		String text = message.getString("text");
		if (text == null || text.isEmpty())
			return;
		String title = message.getString("title");
		String base = message.getString("base");
		String callMetadata = message.getString("data");
		// Unlike addLocalNotification, this path checks for a null activity before reading its
		// active flag.
		if (App.sActivity != null && App.sActivity.mIsActive)
		{
			NativeProcessNotification(base, text, title, callMetadata, local, false);
			return;
		}
		int id = newNotificationId();
		// putExtras copies the whole message, so the tap intent carries text, title, base and
		// data; "local" is added so that storeNotificationFromIntent accepts it.
		Intent tap = new Intent(context, App.class).setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP).putExtras(message)
			.putExtra("local", local);
		// The notification id doubles as the request code, so each posted notification keeps its
		// own tap intent.
		PendingIntent contentIntent = PendingIntent.getActivity(context, id, tap,
			PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);
		showNotification(context, text, title, message.getString("sound"), message.getInt("badge"), base, contentIntent,
			null, id, NotificationChannelKind.Default, callMetadata, local);
	}

	public static native boolean NativeCheckNotification(String callUUID, String base);
	/**
	 * Every call in this class passes false for isUserInteraction.
	 */
	public static native void NativeProcessNotification(String base, String body, String header, String data, boolean isAlarm, boolean isUserInteraction);
	public static native void NativeFake();
	public static native void NativeStoreNotification(String base, String body, String header, String data, boolean isAlarm);

	/**
	 * Looks up drawables named "pushlargeicon" and "pushsmallicon" in the app package at run time;
	 * getIdentifier returns 0 when one is missing. The large icon is optional, and the small icon
	 * falls back to the built-in icon resource.
	 */
	public static void applyIcons(Context context, Notification.Builder builder)
	{
		int largeIconId = context.getResources().getIdentifier("pushlargeicon", "drawable", context.getPackageName());
		if (largeIconId != 0)
		{
			builder.setLargeIcon(BitmapFactory.decodeResource(context.getResources(), largeIconId));
		}

		int smallIconId = context.getResources().getIdentifier("pushsmallicon", "drawable", context.getPackageName());
		if (smallIconId == 0)
		{
			smallIconId = R.drawable.icon;
		}
		builder.setSmallIcon(smallIconId);
	}

	public static Uri getSoundUri(Context context, NotificationChannelKind notificationChannelKind, String soundName) {
		if (notificationChannelKind == NotificationChannelKind.EcsMessages)
		{
			return Uri.parse(ContentResolver.SCHEME_CONTENT + "://" + context.getPackageName() + ".soundasset/platform_sounds/newMessage.wav.mp3");
		}
		else if (notificationChannelKind == NotificationChannelKind.EcsCalls)
		{
			return Uri.parse(ContentResolver.SCHEME_CONTENT + "://" + context.getPackageName() + ".soundasset/platform_sounds/ringin.wav.mp3");
		}
		else if (soundName == null)
		{
			return null;
		}
		else if (soundName.compareTo("default") == 0)
		{
			return RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
		}
		else
		{
			return Uri.parse(ContentResolver.SCHEME_CONTENT + "://" + context.getPackageName() + ".soundasset/sounds/" + soundName);
		}
	}

	/**
	 * Passes a tapped notification's message to native code. It needs a non-empty "text" and a
	 * "local" extra, which postMessage and addLocalNotification set; a missing title, base or data
	 * becomes an empty string.
	 */
	public static void storeNotificationFromIntent(Intent intent)
	{
		if (intent == null)
			return;

		Bundle extras = intent.getExtras();

		if (extras == null || extras.isEmpty())
			return;

		String body = extras.getString("text");

		if (body == null || body.isEmpty())
			return;

		String title = extras.getString("title", "");
		String base = extras.getString("base", "");
		String callMetadata = extras.getString("data", "");

		if (extras.get("local") == null)
		{
			return;
		}

		boolean isAlarm = extras.getBoolean("local");

		NativeStoreNotification(base, body, title, callMetadata, isAlarm);
	}

	/**
	 * Setting types 0 to 3 map to four boolean keys; any other type commits with no change. It
	 * reads the preferences through App.sActivity, so that activity must exist.
	 */
	@SuppressLint("ApplySharedPref")
	@Keep
	public static void setECSSetting(int settingType, boolean value)
	{
		SharedPreferences settings = App.sActivity.getApplicationContext().getSharedPreferences("notifications", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		switch (settingType)
		{
			case 0:
				editor.putBoolean("ecsntfsound", value);
				break;
			case 1:
				editor.putBoolean("ecsntfvibro", value);
				break;
			case 2:
				editor.putBoolean("ecsvideosound", value);
				break;
			case 3:
				editor.putBoolean("ecsvideovibro", value);
				break;
		}
		editor.commit();
	}
}
