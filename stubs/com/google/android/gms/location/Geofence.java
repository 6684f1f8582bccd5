// Stand-in for Google Play services (location): a circular geofence.
package com.google.android.gms.location;

public interface Geofence {
    int GEOFENCE_TRANSITION_ENTER = 1;
    int GEOFENCE_TRANSITION_EXIT = 2;
    int GEOFENCE_TRANSITION_DWELL = 4;
    long NEVER_EXPIRE = -1;

    String getRequestId();

    class Builder {
        String requestId;
        double latitude, longitude;
        float radius;
        long expiration = NEVER_EXPIRE;
        int transitionTypes;

        public Builder setRequestId(String requestId) {
            this.requestId = requestId;
            return this;
        }

        public Builder setCircularRegion(double latitude, double longitude, float radius) {
            this.latitude = latitude;
            this.longitude = longitude;
            this.radius = radius;
            return this;
        }

        public Builder setExpirationDuration(long durationMillis) {
            expiration = durationMillis;
            return this;
        }

        public Builder setTransitionTypes(int transitionTypes) {
            this.transitionTypes = transitionTypes;
            return this;
        }

        public Geofence build() {
            if (requestId == null || transitionTypes == 0 || radius <= 0)
                throw new IllegalArgumentException("Request id, transition types and a region must be set.");
            return new Region(this);
        }
    }

    /** What Builder makes: the region's values as given. */
    final class Region implements Geofence {
        public final String requestId;
        public final double latitude, longitude;
        public final float radius;
        public final long expiration;
        public final int transitionTypes;

        Region(Builder builder) {
            requestId = builder.requestId;
            latitude = builder.latitude;
            longitude = builder.longitude;
            radius = builder.radius;
            expiration = builder.expiration;
            transitionTypes = builder.transitionTypes;
        }

        @Override
        public String getRequestId() {
            return requestId;
        }
    }
}
