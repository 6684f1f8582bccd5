// Stand-in for Google Play services (location): geofence registration. It hands each geofence to
// Android's own proximity alerts, which fire the given PendingIntent, and keeps what it was given
// in `registered` so that it can be seen.
package com.google.android.gms.location;

import android.annotation.SuppressLint;
import android.app.PendingIntent;
import android.content.Context;
import android.location.LocationManager;

import com.google.android.gms.common.api.GoogleApiClient;

import java.util.ArrayList;
import java.util.List;

public class GeofencingApi {
    public final List<Geofence> registered = new ArrayList<>();

    @SuppressLint("MissingPermission")
    public void addGeofences(GoogleApiClient client, GeofencingRequest request, PendingIntent pendingIntent) {
        LocationManager locations = (LocationManager) client.context.getSystemService(Context.LOCATION_SERVICE);
        for (Geofence geofence : request.getGeofences()) {
            Geofence.Region region = (Geofence.Region) geofence;
            locations.addProximityAlert(region.latitude, region.longitude, region.radius, region.expiration, pendingIntent);
            registered.add(geofence);
        }
    }
}
