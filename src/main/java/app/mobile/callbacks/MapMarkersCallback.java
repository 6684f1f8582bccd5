package app.mobile.callbacks;

import com.e1c.mobile.MapImpl;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

/** Once the map has loaded, moves its camera so that all of MapImpl's markers show. */
public class MapMarkersCallback implements GoogleMap.OnMapLoadedCallback {
    /** Room left around the markers, in pixels. */
    public static final int PADDING = 64;

    public final MapImpl mapImpl;

    public MapMarkersCallback(MapImpl mapImpl) {
        this.mapImpl = mapImpl;
    }

    @Override
    public void onMapLoaded() {
        LatLngBounds.Builder bounds = new LatLngBounds.Builder();
        for (LatLng marker : mapImpl.markers)
            bounds.include(marker);
        mapImpl.map.moveCamera(CameraUpdateFactory.newLatLngBounds(bounds.build(), PADDING));
    }
}
