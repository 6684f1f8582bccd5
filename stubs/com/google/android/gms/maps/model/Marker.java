// Stand-in for Google Maps (Play services maps): a marker on the map.
package com.google.android.gms.maps.model;

public final class Marker {
    final MarkerOptions options;

    public Marker(MarkerOptions options) {
        this.options = options;
    }

    public LatLng getPosition() {
        return options.position;
    }

    public String getTitle() {
        return options.title;
    }
}
