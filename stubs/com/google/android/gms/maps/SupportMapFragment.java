// Stand-in for Google Maps (Play services maps): the fragment that shows a map. Its view is a plain
// placeholder: a tinted box with each marker as a dot and its title, placed inside the camera area.
package com.google.android.gms.maps;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;

import java.util.ArrayList;
import java.util.List;

public class SupportMapFragment extends Fragment {
    GoogleMap map;
    final List<OnMapReadyCallback> pending = new ArrayList<>();

    public void getMapAsync(OnMapReadyCallback callback) {
        if (map != null)
            callback.onMapReady(map);
        else
            pending.add(callback);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        MapPlaceholder view = new MapPlaceholder(inflater.getContext());
        map = view.map;
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        for (OnMapReadyCallback callback : pending)
            callback.onMapReady(map);
        pending.clear();
    }

    static class MapPlaceholder extends View {
        final GoogleMap map = new GoogleMap(this);
        final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

        MapPlaceholder(Context context) {
            super(context);
            setBackgroundColor(Color.rgb(170, 211, 223));
            paint.setTextSize(14 * getResources().getDisplayMetrics().density);
        }

        @Override
        protected void onDraw(Canvas canvas) {
            LatLngBounds area = map.cameraBounds;
            for (Marker marker : map.markers) {
                float x = getWidth() / 2f, y = getHeight() / 2f;
                if (area != null) {
                    double width = Math.max(1e-9, area.northeast.longitude - area.southwest.longitude);
                    double height = Math.max(1e-9, area.northeast.latitude - area.southwest.latitude);
                    x = (float) (getWidth() * (0.1 + 0.8 * (marker.getPosition().longitude - area.southwest.longitude) / width));
                    y = (float) (getHeight() * (0.9 - 0.8 * (marker.getPosition().latitude - area.southwest.latitude) / height));
                }
                paint.setColor(Color.rgb(219, 68, 55));
                canvas.drawCircle(x, y, paint.getTextSize() / 2, paint);
                paint.setColor(Color.BLACK);
                boolean right = x > getWidth() / 2f;
                paint.setTextAlign(right ? Paint.Align.RIGHT : Paint.Align.LEFT);
                canvas.drawText(String.valueOf(marker.getTitle()), right ? x - paint.getTextSize() : x + paint.getTextSize(),
                        y + paint.getTextSize() / 3, paint);
                paint.setTextAlign(Paint.Align.LEFT);
            }
        }
    }
}
