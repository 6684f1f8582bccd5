// Stand-in for Google Play services (base): GoogleApiAvailability. No Play services app exists on
// the machines here; this stand-in reports them as available because the location stand-ins hand
// on to Android's own LocationManager.
package com.google.android.gms.common;

import android.content.Context;

public class GoogleApiAvailability {
    public static final int SUCCESS = 0;

    private static final GoogleApiAvailability instance = new GoogleApiAvailability();

    public static GoogleApiAvailability getInstance() {
        return instance;
    }

    public int isGooglePlayServicesAvailable(Context context) {
        return SUCCESS;
    }
}
