// Stand-in for Google Play services (location): the transition that a geofence's alert reports,
// read from the alert's own extras: Android's proximity flag (entering or exiting) and the request
// id that GeofencingApi put in the alert.
package com.google.android.gms.location;

import android.content.Intent;
import android.location.LocationManager;

import java.util.Collections;
import java.util.List;

public class GeofencingEvent {
    static final String EXTRA_REQUEST_ID = "com.google.android.gms.location.REQUEST_ID";

    final int transition;
    final List<Geofence> triggering;

    GeofencingEvent(int transition, List<Geofence> triggering) {
        this.transition = transition;
        this.triggering = triggering;
    }

    /** The event of an alert's intent, or null for any other intent. */
    public static GeofencingEvent fromIntent(Intent intent) {
        if (intent == null || !intent.hasExtra(LocationManager.KEY_PROXIMITY_ENTERING))
            return null;
        final String requestId = intent.getStringExtra(EXTRA_REQUEST_ID);
        Geofence geofence = () -> requestId;
        return new GeofencingEvent(intent.getBooleanExtra(LocationManager.KEY_PROXIMITY_ENTERING, false)
                ? Geofence.GEOFENCE_TRANSITION_ENTER : Geofence.GEOFENCE_TRANSITION_EXIT, Collections.singletonList(geofence));
    }

    public int getGeofenceTransition() {
        return transition;
    }

    public List<Geofence> getTriggeringGeofences() {
        return triggering;
    }
}
