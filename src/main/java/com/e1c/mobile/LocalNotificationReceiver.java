package com.e1c.mobile;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Shows a local notification when the alarm that PushNotificationService.addLocalNotification set
 * goes off.
 */
public class LocalNotificationReceiver extends BroadcastReceiver
{
	@Override
	public void onReceive(Context context, Intent intent)
	{
		if (intent.getExtras() != null)
			PushNotificationService.postMessage(context, intent.getExtras(), true);
	}
}
