/*
 * Shows a full-screen Google map with titled markers for native code, and offers static geocoding
 * helpers. show packs the native handle, the titles and a flat latitude/longitude array into the
 * intent extras. onCreate turns these into marker options, and updateMap asks the fragment for the
 * map. onMapReady takes the map once and adds the markers. Closing the activity reports to native
 * code through NativeOnFinish with the handle it was opened with.
 */
package com.e1c.mobile;

import android.app.Activity;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.os.Bundle;
import android.view.Window;
import android.view.WindowManager;

import androidx.annotation.Keep;
import androidx.fragment.app.FragmentActivity;

import app.mobile.callbacks.MapMarkersCallback;

import com.e1c.mobile.orders.R;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class MapImpl extends FragmentActivity implements OnMapReadyCallback {

    public long nativeHandle = 0;
    public GoogleMap map;
    /**
     * markers keeps the bare positions in the same order as markerOptions.
     */
    public final ArrayList<LatLng> markers = new ArrayList<>();
    public ArrayList<MarkerOptions> markerOptions = new ArrayList<>();

    @Keep
    public static boolean checkPlayServices() {
        Activity activity = App.sActivity;
        // 0 means success
        int status = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(activity.getApplicationContext());
        if (status != 0) {
            // Shows the error dialog Play services offers for this status, with request code 1,
            // then returns false.
            GoogleApiAvailability.getInstance().getErrorDialog(activity, status, 1).show();
            return false;
        }
        return true;
    }

    @Keep
    public static Address getAddressByLocation(Geocoder geocoder, double latitude, double longitude) {
        // Asks for at most one result and returns it, or null when nothing matches or the lookup
        // throws. Any exception is caught here, while getLocationByAddress catches only
        // IOException.
        try {
            List<Address> list = geocoder.getFromLocation(latitude, longitude, 1);
            if (list.size() > 0) {
                return list.get(0);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    @Keep
    public static Address getLocationByAddress(Geocoder geocoder, String address) {
        try {
            List<Address> list = geocoder.getFromLocationName(address, 1);
            if (list.size() > 0) {
                return list.get(0);
            }

        } catch (IOException e) {
            e.printStackTrace();
        }

        return null;

    }

    @Keep
    public static Geocoder getGeoCoder() {
        return new Geocoder(App.sActivity);
    }

    @Keep
    public static void show(long nativeHandle, String[] titles, double[] coordinates) {
        Intent mapActivity = new Intent(App.sActivity, MapImpl.class);
        Bundle extras = new Bundle();
        extras.putLong("native", nativeHandle);
        extras.putStringArray("titles", titles);
        extras.putDoubleArray("coords", coordinates);
        mapActivity.putExtras(extras);
        App.sActivity.startActivity(mapActivity);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // requestWindowFeature has to run before setContentView, which is why it comes first.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.map_impl);

        Bundle extras = getIntent().getExtras();
        if (extras != null) {

            nativeHandle = extras.getLong("native");

            String[] titles = extras.getStringArray("titles");

            double[] coordinates = extras.getDoubleArray("coords");
            // With no coordinates no markers are made and the map opens empty. The loop runs over
            // titles, so the array must hold two numbers per title.
            if (coordinates != null && coordinates.length > 0) {

                for (int i = 0; i < titles.length; i++) {

                    LatLng position = new LatLng(coordinates[i * 2], coordinates[i * 2 + 1]);
                    markers.add(position);

                    MarkerOptions options = new MarkerOptions().position(position).title(titles[i]);
                    markerOptions.add(options);
                }
            }
        }

        updateMap();
    }

    public final void updateMap() {
        // A new map is asked for only while none is held, so an onResume after the map has arrived
        // does nothing.
        if (map == null) {
            SupportMapFragment mapFragment = (SupportMapFragment)getSupportFragmentManager().findFragmentById(R.id.map);
            // Delivers the map right away if it exists, otherwise once the fragment has made it
            mapFragment.getMapAsync(this);
        }
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        // A second delivery of the map, asked for again before the first arrived, adds nothing.
        if (map != null)
            return;
        map = googleMap;
        // MapMarkersCallback gets this activity only when there are markers. The markers
        // themselves are added right away in either case.
        if (!markers.isEmpty()) {
            googleMap.setOnMapLoadedCallback(new MapMarkersCallback(this));
        }
        for (MarkerOptions options : markerOptions) {
            map.addMarker(options);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        updateMap();
    }


    @Override
    public void finish() {
        // Native code is told before the activity finishes. The handle comes from the extras, or
        // is 0 if the activity was started without them.
        NativeOnFinish(nativeHandle);
        super.finish();
    }

    public final native void NativeOnFinish(long nativeHandle);

}
