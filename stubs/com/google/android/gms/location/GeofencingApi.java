// Stand-in for Google Play services (location): geofence registration. It hands each geofence to
// Android's own proximity alerts and keeps what it was given in `registered`, and each alert's
// PendingIntent in `alerts`, so that they can be seen. An alert names its geofence; Forwarder
// (declared in the app's manifest, as the library's own receiver would be) hands it on to the
// app's PendingIntent with the proximity flag and the request id, which GeofencingEvent reads.
package com.google.android.gms.location;

import android.annotation.SuppressLint;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.net.Uri;

import com.google.android.gms.common.api.GoogleApiClient;

import java.util.ArrayList;
import java.util.List;

public class GeofencingApi {
    static final String EXTRA_TARGET = "com.google.android.gms.location.TARGET";

    public final List<Geofence> registered = new ArrayList<>();
    public final List<PendingIntent> alerts = new ArrayList<>();

    @SuppressLint("MissingPermission")
    public void addGeofences(GoogleApiClient client, GeofencingRequest request, PendingIntent pendingIntent) {
        LocationManager locations = (LocationManager) client.context.getSystemService(Context.LOCATION_SERVICE);
        for (Geofence geofence : request.getGeofences()) {
            Geofence.Region region = (Geofence.Region) geofence;
            Intent alert = new Intent(client.context, Forwarder.class).setData(Uri.fromParts("geofence", region.requestId, null))
                    .putExtra(GeofencingEvent.EXTRA_REQUEST_ID, region.requestId).putExtra(EXTRA_TARGET, pendingIntent);
            PendingIntent alertIntent = PendingIntent.getBroadcast(client.context, 0, alert,
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE);
            locations.addProximityAlert(region.latitude, region.longitude, region.radius, region.expiration, alertIntent);
            registered.add(geofence);
            alerts.add(alertIntent);
        }
    }

    /** Hands a geofence's proximity alert on to the PendingIntent that the app registered. */
    public static class Forwarder extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            PendingIntent target = intent.getParcelableExtra(EXTRA_TARGET);
            Intent transition = new Intent().putExtras(intent);
            transition.removeExtra(EXTRA_TARGET);
            try {
                target.send(context, 0, transition);
            } catch (PendingIntent.CanceledException ignored) {
            }
        }
    }
}
