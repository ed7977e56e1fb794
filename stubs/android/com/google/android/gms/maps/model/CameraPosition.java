// Stand-in for the Google Maps SDK's CameraPosition (com.google.android.gms.maps.model): where the
// map's camera looks (target) and how close (zoom). The SDK needs Google Play services, which are
// not here; this map has no tilt or bearing.
package com.google.android.gms.maps.model;

public final class CameraPosition {
    public final LatLng target;
    public final float zoom;

    private CameraPosition(LatLng target, float zoom) {
        this.target = target;
        this.zoom = zoom;
    }

    public static CameraPosition fromLatLngZoom(LatLng target, float zoom) {
        return new CameraPosition(target, zoom);
    }
}
