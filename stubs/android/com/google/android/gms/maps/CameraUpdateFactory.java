// Stand-in for the Google Maps SDK's CameraUpdateFactory: makes camera moves. The SDK needs Google
// Play services, which are not here. Zooms are Web Mercator levels (256 px tiles), kept within
// 2..21 as on Google's map; a bounds move centres the box and takes the largest zoom at which it
// fits in width x height less the padding on each side.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

public final class CameraUpdateFactory {
    static final float MIN_ZOOM = 2f;
    static final float MAX_ZOOM = 21f;

    private CameraUpdateFactory() {
    }

    public static CameraUpdate newLatLng(LatLng latLng) {
        return new CameraUpdate(latLng, Float.NaN);
    }

    public static CameraUpdate newLatLngZoom(LatLng latLng, float zoom) {
        return new CameraUpdate(latLng, clampZoom(zoom));
    }

    public static CameraUpdate newLatLngBounds(LatLngBounds bounds, int width, int height, int padding) {
        LatLng sw = bounds.southwest, ne = bounds.northeast;
        double lngSpan = (ne.longitude - sw.longitude) / 360.0;
        if (lngSpan < 0) lngSpan += 1;
        double latSpan = Math.abs(Projection.worldY(ne.latitude) - Projection.worldY(sw.latitude));
        double zoom = Math.min(log2((width - 2 * padding) / (Projection.TILE_SIZE * lngSpan)),
                log2((height - 2 * padding) / (Projection.TILE_SIZE * latSpan)));
        double centreLng = sw.longitude <= ne.longitude
                ? (sw.longitude + ne.longitude) / 2
                : (sw.longitude + ne.longitude + 360) / 2;
        LatLng centre = new LatLng(Projection.latitudeAt((Projection.worldY(sw.latitude) + Projection.worldY(ne.latitude)) / 2), centreLng);
        return new CameraUpdate(centre, clampZoom((float) zoom));
    }

    private static double log2(double x) {
        return Math.log(x) / Math.log(2);
    }

    private static float clampZoom(float zoom) {
        return Math.max(MIN_ZOOM, Math.min(MAX_ZOOM, zoom));
    }
}
