// Stand-in for Google Play services (base): an API that a GoogleApiClient is built with.
package com.google.android.gms.common.api;

public final class Api {
    public final String name;

    public Api(String name) {
        this.name = name;
    }
}
