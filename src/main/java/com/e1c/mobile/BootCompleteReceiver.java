/*
 * Re-registers stored geofences with Google Play services when the broadcast arrives. It builds a
 * location API client, and once that client connects it reads every entry in the geofences.dat
 * preferences and parses each into a geofence. All parsed geofences go into one request whose
 * transitions are delivered to GeofenceTransitionsIntentService. The context and the client are
 * kept in fields because the connection callback reads them.
 */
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
import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingRequest;
import com.google.android.gms.location.LocationServices;

import java.util.ArrayList;
import java.util.Map;

public class BootCompleteReceiver extends WakefulBroadcastReceiver {

    public GoogleApiClient geofencingClient;
    public Context context;

    @Override
    public void onReceive(Context context, Intent intent) {

        this.context = context;

        // 0 is ConnectionResult.SUCCESS. Without Play services no client is built and the stored
        // geofences stay unregistered.
        if (GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(context) == 0) {

            GoogleApiClient.Builder builder = new GoogleApiClient.Builder(context);
            builder.addApi(LocationServices.API);
            GoogleApiClient.ConnectionCallbacks callbacks = new GoogleApiClient.ConnectionCallbacks() {
                @Override
                public void onConnected(Bundle connectionHint) {

                    ArrayList<Geofence> geofenceList = new ArrayList<>();

                    SharedPreferences preferences = BootCompleteReceiver.this.context.getSharedPreferences("geofences.dat", Context.MODE_PRIVATE);
                    Map<String, ?> items = preferences.getAll();
                    for (Map.Entry<String, ?> p: items.entrySet()) {
                        // Only the values are used; the key just fetches its string. Entries for
                        // which parseGeofence returns null are left out.
                        LocationTools.SimpleGeofence geofence = LocationTools.parseGeofence(preferences.getString(p.getKey(), null));
                        if (geofence != null) {
                            geofenceList.add(geofence.toGeofence());
                        }
                    }

                    // An empty list skips the request, since the builder rejects a request with no
                    // geofences.
                    if (geofenceList.size() > 0) {
                        // With ENTER and DWELL as initial triggers, fences the device is already
                        // inside fire on registration. The dwell event comes after the dwell
                        // delay.
                        GeofencingRequest request = new GeofencingRequest.Builder().addGeofences(geofenceList)
                                .setInitialTrigger(GeofencingRequest.INITIAL_TRIGGER_ENTER | GeofencingRequest.INITIAL_TRIGGER_DWELL).build();

                        Intent intent = new Intent(BootCompleteReceiver.this.context, LocationTools.GeofenceTransitionsIntentService.class);
                        // Transitions arrive as extras that the system fills in, so the intent is
                        // mutable (FLAG_MUTABLE from API 31). Request code 0 with UPDATE_CURRENT
                        // reuses one PendingIntent across boots.
                        PendingIntent planDriving = PendingIntent.getService(BootCompleteReceiver.this.context, 0, intent, Build.VERSION.SDK_INT >= 31 ? PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE : PendingIntent.FLAG_UPDATE_CURRENT);
                        // Add the geofences through the connected client
                        GoogleApiClient client = BootCompleteReceiver.this.geofencingClient;
                        LocationServices.GeofencingApi.addGeofences(client, request, planDriving);
                    }
                }

                @Override
                public void onConnectionSuspended(int cause) {
                }
            };
            builder.addConnectionCallbacks(callbacks);

            // The client is assigned before connect, so onConnected can read it from the field.
            geofencingClient = builder.build();
            geofencingClient.connect();
        }
    }
}
