// Stand-in for the Google Maps SDK's MapFragment: a framework fragment showing a map. The SDK needs
// Google Play services on the device and draws Google's tiles, neither of which is here (under
// Robolectric the real getMapAsync never calls back). This fragment shows an empty map view (a
// light FrameLayout) that takes touches and pans the map when dragged, and hands its one GoogleMap
// to each getMapAsync callback on the main looper once its view exists.
package com.google.android.gms.maps;

import android.app.Fragment;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.List;

public class MapFragment extends Fragment {
    private static final int MAP_BACKGROUND = 0xFFEEEAE2;

    private GoogleMap map;
    private final List<OnMapReadyCallback> callbacks = new ArrayList<>();
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable deliverMap = new Runnable() {
        @Override
        public void run() {
            while (map != null && !callbacks.isEmpty()) {
                callbacks.remove(0).onMapReady(map);
            }
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        FrameLayout mapView = new FrameLayout(inflater.getContext()) {
            private float lastX, lastY;

            @Override
            public boolean onTouchEvent(MotionEvent event) {
                switch (event.getActionMasked()) {
                    case MotionEvent.ACTION_DOWN:
                        lastX = event.getX();
                        lastY = event.getY();
                        break;
                    case MotionEvent.ACTION_MOVE:
                        map.panBy(lastX - event.getX(), lastY - event.getY());
                        lastX = event.getX();
                        lastY = event.getY();
                        break;
                }
                return true;
            }
        };
        mapView.setBackgroundColor(MAP_BACKGROUND);
        if (map == null) map = new GoogleMap(mapView);
        else map.mapView = mapView;
        handler.post(deliverMap);
        return mapView;
    }

    public void getMapAsync(OnMapReadyCallback callback) {
        callbacks.add(callback);
        if (map != null) handler.post(deliverMap);
    }
}
