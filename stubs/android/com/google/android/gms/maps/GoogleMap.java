// Stand-in for the Google Maps SDK's GoogleMap: the map behind MapFragment's view. The SDK needs
// Google Play services on the device and draws Google's tiles, neither of which is here. This map
// keeps its camera, markers, settings and listeners in memory and draws nothing. animateCamera
// moves the camera at once (no animation) and tells the camera-change listener on the main looper,
// as the SDK reports camera moves after the frame (a new move cancels the report of the last); a finger dragging the map view pans the camera
// and tells the listener during the drag, as the SDK does. The location source is active while the
// my-location layer is enabled, and what it reports is kept as the layer's location.
package com.google.android.gms.maps;

import android.location.Location;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.List;

public class GoogleMap {
    private static final float DEFAULT_ZOOM = 2f;

    /** The map view the fragment shows; its size is the projection's screen. */
    View mapView;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final UiSettings uiSettings = new UiSettings();
    private final List<Marker> markers = new ArrayList<>();
    private CameraPosition cameraPosition = CameraPosition.fromLatLngZoom(new LatLng(0, 0), DEFAULT_ZOOM);
    private OnCameraChangeListener onCameraChangeListener;
    private OnMarkerClickListener onMarkerClickListener;
    private LocationSource locationSource;
    private boolean myLocationEnabled;
    private Location myLocation;
    private final LocationSource.OnLocationChangedListener myLocationListener = new LocationSource.OnLocationChangedListener() {
        @Override
        public void onLocationChanged(Location location) {
            myLocation = location;
        }
    };

    GoogleMap(View mapView) {
        this.mapView = mapView;
    }

    public interface OnCameraChangeListener {
        void onCameraChange(CameraPosition cameraPosition);
    }

    public interface OnMarkerClickListener {
        boolean onMarkerClick(Marker marker);
    }

    public CameraPosition getCameraPosition() {
        return cameraPosition;
    }

    /** Tells the listener where the camera is; a new move cancels a report not yet made, as the SDK does. */
    private final Runnable reportMove = new Runnable() {
        @Override
        public void run() {
            if (onCameraChangeListener != null) onCameraChangeListener.onCameraChange(cameraPosition);
        }
    };

    public void animateCamera(CameraUpdate update) {
        cameraPosition = update.applyTo(cameraPosition);
        handler.removeCallbacks(reportMove);
        handler.post(reportMove);
    }

    /** A drag of the map view by dx, dy pixels: the place under the finger follows it. */
    void panBy(double dx, double dy) {
        cameraPosition = CameraPosition.fromLatLngZoom(getProjection().fromCentreOffset(dx, dy), cameraPosition.zoom);
        if (onCameraChangeListener != null) onCameraChangeListener.onCameraChange(cameraPosition);
    }

    public Projection getProjection() {
        return new Projection(cameraPosition, mapView.getWidth(), mapView.getHeight());
    }

    public UiSettings getUiSettings() {
        return uiSettings;
    }

    public void setOnCameraChangeListener(OnCameraChangeListener listener) {
        onCameraChangeListener = listener;
    }

    public void setOnMarkerClickListener(OnMarkerClickListener listener) {
        onMarkerClickListener = listener;
    }

    public void setMyLocationEnabled(boolean enabled) {
        if (enabled == myLocationEnabled) return;
        myLocationEnabled = enabled;
        if (locationSource == null) return;
        if (enabled) locationSource.activate(myLocationListener);
        else locationSource.deactivate();
    }

    public void setLocationSource(LocationSource source) {
        if (myLocationEnabled && locationSource != null) locationSource.deactivate();
        locationSource = source;
        if (myLocationEnabled && locationSource != null) locationSource.activate(myLocationListener);
    }

    public Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker(options, markers);
        markers.add(marker);
        return marker;
    }
}
