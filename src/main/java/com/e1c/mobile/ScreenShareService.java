package com.e1c.mobile;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.os.Build;
import android.os.IBinder;

import com.e1c.mobile.orders.R;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * The foreground service of type mediaProjection that Android asks of an app while it captures
 * the screen: RTCProcessImpl starts it once the capture consent returns and waits until it is in
 * the foreground before the capturer starts; ScreenShareSource stops it when sharing stops.
 */
public class ScreenShareService extends Service
{
	public static CountDownLatch inForeground;

	/** Starts the service and waits up to timeout ms until it is in the foreground. */
	public static void startAndWait(Context context, long timeout)
	{
		inForeground = new CountDownLatch(1);
		Intent intent = new Intent(context, ScreenShareService.class);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
			context.startForegroundService(intent);
		else
			context.startService(intent);
		try
		{
			inForeground.await(timeout, TimeUnit.MILLISECONDS);
		}
		catch (InterruptedException ignored)
		{ }
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
		{
			String channelId = PushNotificationService.getOrCreateChannel(this, getSystemService(NotificationManager.class),
					PushNotificationService.NotificationChannelKind.Default, "default").getId();
			Notification notification = new Notification.Builder(this, channelId)
					.setContentTitle(Utils.getAppName(this))
					.setSmallIcon(R.drawable.icon)
					.build();
			startForeground(1879048194, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PROJECTION);
		}
		inForeground.countDown();
		return START_NOT_STICKY;
	}

	@Override
	public IBinder onBind(Intent intent)
	{
		return null;
	}
}
