// Stand-in for the Google Maps SDK's CameraUpdate: a camera move made by CameraUpdateFactory. The
// SDK needs Google Play services, which are not here. It holds the new target and the new zoom
// (NaN keeps the camera's zoom).
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;

public final class CameraUpdate {
    private final LatLng target;
    private final float zoom;

    CameraUpdate(LatLng target, float zoom) {
        this.target = target;
        this.zoom = zoom;
    }

    CameraPosition applyTo(CameraPosition camera) {
        return CameraPosition.fromLatLngZoom(target, Float.isNaN(zoom) ? camera.zoom : zoom);
    }
}
