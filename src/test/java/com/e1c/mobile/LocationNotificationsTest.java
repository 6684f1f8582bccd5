package com.e1c.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.LocationServices;
import com.google.firebase.messaging.FirebaseMessagingService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {LocationNotificationsTest.ShadowLocation.class, LocationNotificationsTest.ShadowPush.class})
public class LocationNotificationsTest {
  @Implements(LocationTools.class)
  public static class ShadowLocation {
    @Implementation public static void NativeOnLocationChanged(long callback, long provider, Location location) {
      NativeCalls.record("NativeOnLocationChanged", callback, provider, location.getLatitude());
    }
  }

  @Implements(PushNotificationService.class)
  public static class ShadowPush {
    @Implementation public static void NativeStoreNotification(String base, String body, String header, String data, boolean isAlarm) {
      NativeCalls.record("NativeStoreNotification", base, body, header, data, isAlarm);
    }
  }

  ActivityController<App> app;
  NotificationManager notifications;

  @Before
  public void start() {
    NativeCalls.calls.clear();
    app = Robolectric.buildActivity(App.class).setup();
    notifications = (NotificationManager) app.get().getSystemService(Context.NOTIFICATION_SERVICE);
  }

  /** The location manager, with its GPS provider switched on. */
  LocationManager gps() {
    LocationManager manager = (LocationManager) app.get().getSystemService(Context.LOCATION_SERVICE);
    shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
    return manager;
  }

  static Location fix(double latitude, long time) {
    Location location = new Location(LocationManager.GPS_PROVIDER);
    location.setLatitude(latitude);
    location.setLongitude(37.6);
    location.setTime(time);
    return location;
  }

  @Test
  public void gpsFixesReachNativeUntilTheProviderIsStopped() {
    LocationManager manager = gps();
    LocationTools tools = new LocationTools(3);

    LocationTools.LocationChangeHandler handler = tools.startProvider(21, LocationManager.GPS_PROVIDER, 0, 0, true);
    shadowOf(manager).simulateLocation(fix(55.75, 1000));
    shadowOf(Looper.getMainLooper()).idle();
    tools.stopProvider(handler);
    shadowOf(manager).simulateLocation(fix(55.76, 2000));
    shadowOf(Looper.getMainLooper()).idle();

    assertEquals(Arrays.asList("NativeOnLocationChanged(21, 3, 55.75)"), NativeCalls.calls);
    assertEquals(0, tools.activeRequestCount);
  }

  @Test
  public void fixesComeNoOftenerThanTheGivenSeconds() {
    LocationManager manager = gps();
    LocationTools tools = new LocationTools(3);

    LocationTools.LocationChangeHandler handler = tools.startProvider(21, LocationManager.GPS_PROVIDER, 0, 2.9, false);
    // The system may deliver fixes more often than asked: it hands each one to the listener.
    for (Location fix : new Location[] {fix(55.75, 1000), fix(55.76, 3500), fix(55.77, 4000)})
      handler.onLocationChanged(fix);
    tools.stopProvider(handler);

    assertEquals(Arrays.asList("NativeOnLocationChanged(21, 3, 55.75)", "NativeOnLocationChanged(21, 3, 55.77)"),
        NativeCalls.calls);
  }

  @Test
  public void firstFixComesAlsoWhereTheLastKnownOneWas() {
    LocationManager manager = gps();
    shadowOf(manager).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix(55.75, 1000));
    LocationTools tools = new LocationTools(3);

    // Fixes only 100 m apart are wanted, and the device has not moved.
    LocationTools.LocationChangeHandler handler = tools.startProvider(21, LocationManager.GPS_PROVIDER, 100, 0, false);
    handler.onLocationChanged(fix(55.75, 60000));
    tools.stopProvider(handler);

    assertEquals(Arrays.asList("NativeOnLocationChanged(21, 3, 55.75)"), NativeCalls.calls);
  }

  @Test
  public void bootRegistersTheSavedGeofences() {
    app.get().getSharedPreferences("geofences.dat", Context.MODE_PRIVATE).edit()
        .putString("shop", "shop;55.75;37.61;100;-1;3").putString("depot", "depot;55.70;37.50;250;86400000;1")
        .putString("broken", "depot;north").commit();
    LocationServices.GeofencingApi.registered.clear();

    app.get().sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
    shadowOf(Looper.getMainLooper()).idle();

    List<String> ids = new ArrayList<>();
    for (Geofence geofence : LocationServices.GeofencingApi.registered)
      ids.add(geofence.getRequestId());
    ids.sort(null);
    assertEquals(Arrays.asList("depot", "shop"), ids);
  }

  @Test
  public void geofenceEntryIsPostedAndItsTapReachesNative() throws Exception {
    app.pause();
    app.get().getSharedPreferences("geofences.dat", Context.MODE_PRIVATE).edit()
        .putString("shop", "shop;55.75;37.61;100;-1;3").commit();
    LocationServices.GeofencingApi.alerts.clear();
    app.get().sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
    shadowOf(Looper.getMainLooper()).idle();

    // The system reports the entry through the geofence's proximity alert.
    LocationServices.GeofencingApi.alerts.get(0).send(app.get(), 0,
        new Intent().putExtra(LocationManager.KEY_PROXIMITY_ENTERING, true));
    shadowOf(Looper.getMainLooper()).idle();
    Intent transition = shadowOf(app.get().getApplication()).getNextStartedService();
    Robolectric.buildService(LocationTools.GeofenceTransitionsIntentService.class, transition).create().startCommand(0, 1);

    List<Notification> posted = shadowOf(notifications).getAllNotifications();
    assertEquals(1, posted.size());
    assertEquals("1c_mobile_channel_default", posted.get(0).getChannelId());
    assertEquals("Orders", shadowOf(posted.get(0)).getContentTitle().toString());
    assertEquals("enter: shop", shadowOf(posted.get(0)).getContentText().toString());
    app.newIntent(shadowOf(posted.get(0).contentIntent).getSavedIntent());
    assertEquals(Arrays.asList("NativeStoreNotification(, enter: shop, Orders, geofence=shop;transition=enter, true)"),
        NativeCalls.calls);
  }

  @Test
  public void localNotificationIsPostedByItsAlarmAndItsTapReachesNative() {
    app.pause();
    PushNotificationService.addLocalNotification(app.get(), "Order 42 is ready", "Orders", null, "shop",
        System.currentTimeMillis() + 60000, 0, null, 0);
    AlarmManager alarms = (AlarmManager) app.get().getSystemService(Context.ALARM_SERVICE);
    Intent alarm = shadowOf(shadowOf(alarms).getNextScheduledAlarm().operation).getSavedIntent();

    app.get().sendBroadcast(alarm);
    shadowOf(Looper.getMainLooper()).idle();
    List<Notification> posted = shadowOf(notifications).getAllNotifications();
    assertEquals(1, posted.size());
    assertEquals("Order 42 is ready", shadowOf(posted.get(0)).getContentText().toString());

    app.newIntent(shadowOf(posted.get(0).contentIntent).getSavedIntent());
    assertEquals(Arrays.asList("NativeStoreNotification(shop, Order 42 is ready, Orders, , true)"), NativeCalls.calls);
  }

  @Test
  public void pushMessageIsPostedAndANewTokenIsStored() {
    app.pause();
    Intent push = new Intent(FirebaseMessagingService.MESSAGING_EVENT).putExtra("text", "New order").putExtra("title", "Shop")
        .putExtra("base", "shop").putExtra("badge", "2").putExtra("google.message_id", "m1");
    Robolectric.buildService(PushNotificationReceiverFirebase.class, push).create().startCommand(0, 1);
    Intent token = new Intent(FirebaseMessagingService.NEW_TOKEN).putExtra("token", "device-7");
    Robolectric.buildService(PushNotificationReceiverFirebase.class, token).create().startCommand(0, 2);

    Notification posted = shadowOf(notifications).getAllNotifications().get(0);
    assertEquals("New order", shadowOf(posted).getContentText().toString());
    assertEquals(2, posted.number);
    assertEquals("device-7", app.get().getSharedPreferences("notifications", Context.MODE_PRIVATE).getString("deviceid", null));
  }

  @Test
  public void cancellingByCallIdRemovesOnlyThatNotification() {
    for (String call : new String[] {"a", "b"})
      PushNotificationService.showNotification(app.get(), "Call " + call, null, null, 0, "shop", null, null, call.charAt(0),
          PushNotificationService.NotificationChannelKind.EcsCalls, "{\"callId\":\"" + call + "\"}", false);

    PushNotificationService.cancelNotifications(app.get(), "callId", "a");

    List<Notification> left = shadowOf(notifications).getAllNotifications();
    assertEquals(1, left.size());
    assertTrue(shadowOf(left.get(0)).getContentText().toString().endsWith("b"));
  }
}
