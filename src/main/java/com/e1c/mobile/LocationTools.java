/*
 * Connects Android location services to a native core whose handle is kept in a static field. The
 * constructor gets the LocationManager and registers the instance for app lifecycle events.
 * startProvider creates one LocationChangeHandler per native request; the handler filters fixes by
 * time and distance before passing them to native code, and stopProvider removes it. Counted
 * requests are tallied in activeRequestCount: a counted start binds LocationForegroundService
 * while none is connected, and the last counted stop unbinds it. While any counted request runs,
 * pause and resume show or remove an ongoing notification. Provider enable and disable events
 * reach native code through ProviderStatusListener, and geofence transitions become notifications
 * through a separate service.
 */
package com.e1c.mobile;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.ServiceInfo;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.location.LocationProvider;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;

import androidx.annotation.Keep;

import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingEvent;

import java.util.List;

public class LocationTools implements App.LifecycleListener
{
	/**
	 * Static, so every instance and every listener share the latest handle; constructing another
	 * LocationTools replaces it for handlers already running.
	 */
	public static long nativeHandle;

	public static native void NativeOnLocationChanged(long callback, long provider, Location location);
	public static native void NativeOnProviderStatusChanged(long provider, String name, boolean enabled);

	/**
	 * Inner class, because it reads the outer locationManager; it ignores fixes and only forwards
	 * provider enable and disable events, tagged with nativeHandle.
	 */
	public class ProviderStatusListener implements LocationListener
	{
		public List<String> providers;

		public ProviderStatusListener()
		{
			// The list includes disabled providers and is read once, when the listener is created,
			// so providers that appear later are not listened to.
			providers = locationManager.getProviders(false);
		}

		@Override
		public void onLocationChanged(Location location)
		{
		}

		@Override
		public void onProviderDisabled(String provider)
		{
			NativeOnProviderStatusChanged(nativeHandle, provider, false);
		}

		@Override
		public void onProviderEnabled(String provider)
		{
			NativeOnProviderStatusChanged(nativeHandle, provider, true);
		}

		@Override
		public void onStatusChanged(String provider, int status, Bundle extras)
		{ }
	}

	/**
	 * One handler per native request; nativeId is passed back to native code with each delivered
	 * fix, and startProvider and stopProvider manage active and counted.
	 */
	public static class LocationChangeHandler implements LocationListener
	{
		public long minTime;
		public float minDistance;
		public Location lastLocation;

		public final long nativeId;
		public boolean counted;
		public boolean active;

		@Keep
		public LocationChangeHandler(long nativeId, boolean counted)
		{
			this.nativeId = nativeId;
			this.counted = counted;
		}

		@Override
		public void onLocationChanged(Location location)
		{
			// Both thresholds must be met. For example, with minTime 5000 and minDistance 10, a
			// fix 6 s after lastLocation but 8 m away is dropped, and lastLocation stays put, so
			// the next fix is measured from the same point. Fixes that arrive after stopProvider
			// are ignored because active is false.
			if (active && (lastLocation == null || (location.getTime() - lastLocation.getTime() >= minTime
				&& location.distanceTo(lastLocation) >= minDistance)))
			{
				lastLocation = location;
				NativeOnLocationChanged(nativeId, nativeHandle, location);
			}
		}

		@Override
		public void onProviderDisabled(String provider)
		{ }

		@Override
		public void onProviderEnabled(String provider)
		{ }

		@Override
		public void onStatusChanged(String provider, int status, Bundle extras)
		{ }
	}

	/**
	 * A geofence as saved in the "geofences.dat" preferences, one a value:
	 * "requestId;latitude;longitude;radius;expirationMillis;transitionTypes" (expiration -1 is
	 * never; transitions are Geofence.GEOFENCE_TRANSITION_* bits).
	 */
	public static class SimpleGeofence
	{
		public String requestId;
		public double latitude, longitude;
		public float radius;
		public long expiration;
		public int transitionTypes;

		public Geofence toGeofence()
		{
			// The fields are passed as they are, so an expiration of -1 reaches the builder
			// unchanged.
			return new Geofence.Builder().setRequestId(requestId).setCircularRegion(latitude, longitude, radius)
				.setExpirationDuration(expiration).setTransitionTypes(transitionTypes).build();
		}
	}

	/** Reads a saved geofence; null when the value is not one. */
	public static SimpleGeofence parseGeofence(String value)
	{
		// A null value becomes an empty array and fails the length check. split drops trailing
		// empty fields, so "a;1;2;3;4;" has 5 parts and gives null, as does a value with extra
		// fields; requestId is not checked and may be empty.
		String[] parts = value == null ? new String[0] : value.split(";");
		if (parts.length != 6)
			return null;
		try
		{
			SimpleGeofence geofence = new SimpleGeofence();
			geofence.requestId = parts[0];
			geofence.latitude = Double.parseDouble(parts[1]);
			geofence.longitude = Double.parseDouble(parts[2]);
			geofence.radius = Float.parseFloat(parts[3]);
			geofence.expiration = Long.parseLong(parts[4]);
			geofence.transitionTypes = Integer.parseInt(parts[5]);
			return geofence;
		}
		catch (NumberFormatException e)
		{
			return null;
		}
	}

	/**
	 * Started with each transition of the geofences that BootCompleteReceiver registers. The app
	 * may not be running, so the transition is posted as a notification, whose tap brings its data
	 * to the native core as any notification's does.
	 */
	public static class GeofenceTransitionsIntentService extends Service
	{
		@Override
		public int onStartCommand(Intent intent, int flags, int startId)
		{
			GeofencingEvent event = GeofencingEvent.fromIntent(intent);
			if (event != null)
			{
				// Any transition other than enter, dwell included, is reported as "exit".
				String transition = event.getGeofenceTransition() == Geofence.GEOFENCE_TRANSITION_ENTER ? "enter" : "exit";
				StringBuilder ids = new StringBuilder();
				// Request ids are joined with commas. For example, entering "a" and "b" gives the
				// text "enter: a,b" and the data "geofence=a,b;transition=enter".
				for (Geofence geofence : event.getTriggeringGeofences())
					ids.append(ids.length() > 0 ? "," : "").append(geofence.getRequestId());
				Bundle message = new Bundle();
				message.putString("title", Utils.getAppName(this).toString());
				message.putString("text", transition + ": " + ids);
				message.putString("data", "geofence=" + ids + ";transition=" + transition);
				message.putString("sound", "default");
				PushNotificationService.postMessage(this, message, true);
			}
			// Stopping by startId keeps the service alive if a later start arrived meanwhile, and
			// START_NOT_STICKY keeps the system from restarting it with a null intent.
			stopSelf(startId);
			return START_NOT_STICKY;
		}

		@Override
		public IBinder onBind(Intent intent)
		{
			return null;
		}
	}

	public final LocationManager locationManager;
	public ProviderStatusListener providerStatusListener;

	/**
	 * Set by serviceConnection once the bind connects, and cleared on disconnect or when the last
	 * counted request stops; it stays null between bindService and the connection.
	 */
	public LocationForegroundService foregroundService;

	/**
	 * Counted handlers started and not yet stopped; the guard in stopProvider keeps it from going
	 * below zero.
	 */
	public int activeRequestCount;

	@Override public void onStart()
	{ }

	@Override public void onStop()
	{ }

	@Override public void onDestroy()
	{
		// Teardown happens only while requests are counted. On Android 9 and later the service
		// leaves the foreground; earlier, the notification posted by onPause is cancelled by the
		// same id.
		if (this.activeRequestCount > 0)
		{
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P)
			{
				if (this.foregroundService != null)
					this.foregroundService.stopForeground(true);
			}
			else
			{
				NotificationManager notificationManager = (NotificationManager)App.sActivity.getSystemService(App.sActivity.NOTIFICATION_SERVICE);
				notificationManager.cancel(1879048193);
			}

			if (this.foregroundService != null)
			{
				App.sActivity.getApplicationContext().unbindService(serviceConnection);
				this.foregroundService = null;
			}

			// With the count at zero, later stopProvider calls on these handlers skip the unbind
			// that was already done here.
			this.activeRequestCount = 0;
		}
	}

	@Override public void onRotate()
	{
	}

	/**
	 * When the app goes to the background with counted requests running and the service connected,
	 * an ongoing notification is shown. On Android 10 and later the service enters the foreground
	 * with the location type, on 9 it enters without a type, and before 9 the notification is only
	 * posted, under the id that onResume and onDestroy cancel.
	 */
	@Override public void onPause() {
		if (this.activeRequestCount > 0) {
			if (this.foregroundService != null) {
				String notificationText = Utils.NativeLoadString("IDS_LOCATIONMANAGER_GEOLOCATION_IN_PROGRESS");
				Context context = App.sActivity;
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
					// The channel is created on each pause; creating a channel with an existing id
					// does not add a second one.
					NotificationChannel channel = new NotificationChannel("1c_mobile_location_channel",
							"1C Location Channel", NotificationManager.IMPORTANCE_DEFAULT);
					context.getSystemService(NotificationManager.class)
							.createNotificationChannel(channel);
				}

				Notification.Builder builder = new Notification.Builder(context)
						.setContentTitle(Utils.getAppName(context))
						.setContentText(notificationText);

				PushNotificationService.applyIcons(context, builder);

				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
					builder.setChannelId("1c_mobile_location_channel");
				}

				Notification notification = builder.build();

				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
					this.foregroundService.startForeground(1879048193,
							notification,
							ServiceInfo.FOREGROUND_SERVICE_TYPE_LOCATION);
				} else if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
					this.foregroundService.startForeground(1879048193, notification);
				} else {
					NotificationManager notifyManager = (NotificationManager)App.sActivity.getSystemService(
							App.sActivity.NOTIFICATION_SERVICE);
					notifyManager.notify(1879048193, notification);
				}
			}
		}
	}

	/**
	 * Undoes onPause but keeps the service bound, so the next pause can promote it again.
	 */
	@Override public void onResume() {
		if (this.activeRequestCount > 0)
		{
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P)
			{
				if (this.foregroundService != null)
					this.foregroundService.stopForeground(true);
			}
			else
			{
				NotificationManager notificationManager = (NotificationManager)App.sActivity.getSystemService(App.sActivity.NOTIFICATION_SERVICE);
				notificationManager.cancel(1879048193);
			}
		}
	}

	@SuppressLint({"getLastKnownLocation", "MissingPermission"})
	@Keep
	public LocationChangeHandler startProvider(long lHandler, String provider, double distance, double time, boolean counted)
	{
		// Background tracking needs the background location permission on Android 10 and later;
		// without it the request is not counted, on start or on stop.
		counted = counted && !(Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q
			&& App.sActivity.checkSelfPermission("android.permission.ACCESS_BACKGROUND_LOCATION") != 0);
		if (counted)
		{
			activeRequestCount = activeRequestCount + 1;

			// The check is on the connection, not on a pending bind, so a second counted start
			// before the connection arrives calls bindService again with the same connection.
			if (foregroundService == null)
			{
				Context context = App.sActivity.getApplicationContext();
				Intent service = new Intent(context, LocationForegroundService.class);
				context.bindService(service, serviceConnection, Context.BIND_AUTO_CREATE);
			}
		}

		// The handler keeps the counted value after the permission check, so stopProvider
		// decrements only for requests that were counted here.
		LocationChangeHandler locationChangeHandler = new LocationChangeHandler(lHandler, counted);

		locationChangeHandler.minDistance = (float)(distance);
		// time is in seconds and distance in metres, as Location.distanceTo measures; for example,
		// time 2.5 gives a minTime of 2500 ms.
		locationChangeHandler.minTime = (long)(time * 1000);
		// The first live update is delivered, as Android's own filter delivers its first fix, also
		// where the device has not moved since the last known one; later updates must exceed
		// minTime and minDistance from the last one delivered.
		locationChangeHandler.lastLocation = null;
		// active gates onLocationChanged, so it is set before updates are requested.
		locationChangeHandler.active = true;

		// The system is asked for at most one update per second and no distance filter. For time
		// 0.5 this requests 1000 ms while minTime is 500.
		locationManager.requestLocationUpdates(provider, (long)Math.max(1000, time * 1000), 0f, locationChangeHandler);

		return locationChangeHandler;
	}

	@Keep
	public void startProviderStatusListener()
	{
		if (providerStatusListener == null)
			providerStatusListener = new ProviderStatusListener();

		// Each provider in the snapshot is registered with a one-hour, 1000 m request. The fixes
		// are ignored; the registration serves only to receive enable and disable callbacks.
		for (int i = 0; i < providerStatusListener.providers.size(); i++)
			locationManager.requestLocationUpdates(providerStatusListener.providers.get(i), 60 * 60 * 1000, 1000f, providerStatusListener);
	}

	@Keep
	public void stopProvider(LocationChangeHandler handler)
	{
		if (handler != null)
		{
			locationManager.removeUpdates(handler);
			handler.lastLocation = null;
			// Only counted handlers change the count, once: a second stop finds the handler
			// inactive. The guard keeps the count from going below zero.
			boolean counted = handler.counted && handler.active;
			handler.active = false;
			// The service is unbound only when the count drops from one to zero.
			if (counted && this.activeRequestCount > 0 && (--this.activeRequestCount == 0))
			{
				// The bind is undone also while it has not connected yet.
				App.sActivity.getApplicationContext().unbindService(serviceConnection);
				foregroundService = null;
			}
		}
	}

	/**
	 * The same connection object is passed to bindService and to unbindService, which is what lets
	 * the binding be undone.
	 */
	public final ServiceConnection serviceConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName className, IBinder service)
		{
			// The cast holds for the in-process LocalBinder that LocationForegroundService
			// returns.
			LocationForegroundService.LocalBinder binder = (LocationForegroundService.LocalBinder)service;
			foregroundService = binder.service;
		}

		@Override
		public void onServiceDisconnected(ComponentName arg0)
		{
			foregroundService = null;
		}
	};

	@Keep
	public void stopProviderStatusListener()
	{
		locationManager.removeUpdates(providerStatusListener);
	}

	/**
	 * App.sActivity must exist before construction, and the static nativeHandle is replaced.
	 */
	@Keep
	public LocationTools(long nHandle)
	{
		nativeHandle = nHandle;
		locationManager = (LocationManager) App.sActivity.getSystemService(App.sActivity.LOCATION_SERVICE);
		App.sActivity.lifecycleListeners.add(this);
	}

	/**
	 * The LocationProvider objects keep the order of the names; the return type is Object[] for
	 * the native side.
	 */
	@Keep public Object [] getProviders(boolean enabledOnly)
	{
		List<String> list = locationManager.getProviders(enabledOnly);
		LocationProvider []providers = new LocationProvider [list.size()];
		for (int i = 0; i < list.size(); i++)
			providers[i] = locationManager.getProvider(list.get(i));
		return providers;
	}

	@SuppressLint("MissingPermission")
    @Keep public Location getLastLocation(String provider)
	{
		// Returns the cached fix only, without requesting a new one; the result is null when the
		// provider has none.
		return locationManager.getLastKnownLocation(provider);
	}

	/**
	 * Delegates the choice to getBestProvider with a fine-accuracy criterion; the result may be
	 * null.
	 */
	@Keep public String getMostAcurateProvider(boolean enabledOnly)
	{
		Criteria criteria = new Criteria();
		criteria.setAccuracy(Criteria.ACCURACY_FINE);
		return locationManager.getBestProvider(criteria, enabledOnly);
	}

	@Keep public String getMostPowerSavingProvider(boolean enabledOnly)
	{
		Criteria criteria = new Criteria();
		criteria.setPowerRequirement(Criteria.POWER_LOW);
		return locationManager.getBestProvider(criteria, enabledOnly);
	}

	@Keep public boolean getProviderEnabled(String provider)
	{
		return locationManager.isProviderEnabled(provider);
	}

	@Keep public boolean getEnabled()
	{
		// Only the GPS and network providers count; other providers, such as passive, do not make
		// location enabled.
		return locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)
				|| locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
	}
}
