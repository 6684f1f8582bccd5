package com.e1c.mobile;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

/**
 * Keeps counted location tracking alive while the app is in the background: LocationTools binds
 * it and shows its tracking notification through it.
 */
public class LocationForegroundService extends Service
{
	public class LocalBinder extends Binder
	{
		public final LocationForegroundService service = LocationForegroundService.this;
	}

	public final LocalBinder binder = new LocalBinder();

	@Override
	public IBinder onBind(Intent intent)
	{
		return binder;
	}
}
