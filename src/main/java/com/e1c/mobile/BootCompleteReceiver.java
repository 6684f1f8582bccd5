package com.e1c.mobile;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;

import androidx.legacy.content.WakefulBroadcastReceiver;

import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.internal.location.zzbh;
import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingRequest;
import com.google.android.gms.location.LocationServices;

import e.c.b.b.e.d_2;

import java.util.ArrayList;
import java.util.Map;

/**
 * After the boot broadcast, re-registers the geofences saved in "geofences.dat", but only when
 * Play services reports success (0).
 */
public class BootCompleteReceiver extends WakefulBroadcastReceiver {

    public GoogleApiClient geofencingClient;
    public Context context;

    @Override
    public void onReceive(Context context, Intent intent) {

        this.context = context;

        if (GoogleApiAvailability.d_4.d(context, d_2.a) == 0) {

            GoogleApiClient.Builder builder = new GoogleApiClient.Builder(context);
            builder.a(LocationServices.c);
            GoogleApiClient.ConnectionCallbacks callbacks = new GoogleApiClient.ConnectionCallbacks() {
                @Override
                public void onConnected(Bundle connectionHint) {

                    ArrayList<Geofence> geofenceList = new ArrayList<>();

                    SharedPreferences preferences = BootCompleteReceiver.this.context.getSharedPreferences("geofences.dat", Context.MODE_PRIVATE);
                    Map<String, ?> items = preferences.getAll();
                    // Every entry is read as a string. Entries that parseGeofence rejects (null)
                    // are skipped.
                    for (Map.Entry<String, ?> p: items.entrySet()) {
                        LocationTools.SimpleGeofence geofence = LocationTools.parseGeofence(preferences.getString(p.getKey(), null));
                        if (geofence != null) {
                            geofenceList.add(geofence.toGeofence());
                        }
                    }

                    // With nothing to register, no request is sent. The empty-list check below
                    // would fail.
                    if (geofenceList.size() > 0) {
                        ArrayList<zzbh> parcelableGeofences = new ArrayList<>();
                        if (!geofenceList.isEmpty()) {
                            for (Geofence geofence : geofenceList) {
                                if (geofence != null) {
                                    e.c.b.b.c.a_2.i(geofence, "geofence can't be null.");
                                    // Only geofences built with Geofence.Builder can be sent.
                                    e.c.b.b.c.a_2.b(geofence instanceof zzbh,
                                            "Geofence must be created using Geofence.Builder.");
                                    parcelableGeofences.add((zzbh) geofence);
                                }
                            }
                        }
                        e.c.b.b.c.a_2.b(!parcelableGeofences.isEmpty(), "No geofence has been added to this request.");
                        GeofencingRequest request = new GeofencingRequest(parcelableGeofences,
                                GeofencingRequest.INITIAL_TRIGGER_ENTER | GeofencingRequest.INITIAL_TRIGGER_DWELL, "");

                        Intent intent = new Intent(BootCompleteReceiver.this.context, LocationTools.GeofenceTransitionsIntentService.class);
                        // FLAG_IMMUTABLE is added only on API 23+. Request code 0 with
                        // UPDATE_CURRENT reuses one PendingIntent across boots.
                        PendingIntent planDriving = PendingIntent.getService(BootCompleteReceiver.this.context, 0, intent, Build.VERSION.SDK_INT >= 23 ? PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE : PendingIntent.FLAG_UPDATE_CURRENT);
                        // Add the geofences through the connected client
                        GoogleApiClient client = BootCompleteReceiver.this.geofencingClient;
                        // Runs inside onConnected, after geofencingClient was assigned and
                        // connected below.
                        client.f(new e.c.b.b.h.g.d_2(client, request, planDriving));
                    }
                }

                @Override
                public void onConnectionSuspended(int cause) {
                }
            };
            e.c.b.b.c.a_2.i(callbacks, "Listener must not be null");
            // Callbacks must be added before build() so onConnected reaches them.
            builder.l.add(callbacks);

            geofencingClient = builder.b();
            geofencingClient.d();
        }
    }
}
