// Stand-in for the Google Maps SDK's Projection: turns screen pixels of the map view into places.
// The SDK needs Google Play services, which are not here. Pixels map linearly (Web Mercator, 256 px
// tiles) around the camera target at the view's centre: at the target a pixel is
// 156543.03392 * cos(latitude) / 2^zoom metres. The camera has no bearing or tilt.
package com.google.android.gms.maps;

import android.graphics.Point;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;

public final class Projection {
    static final double TILE_SIZE = 256.0;

    private final CameraPosition camera;
    private final int width;
    private final int height;

    Projection(CameraPosition camera, int width, int height) {
        this.camera = camera;
        this.width = width;
        this.height = height;
    }

    public LatLng fromScreenLocation(Point point) {
        return fromCentreOffset(point.x - width / 2.0, point.y - height / 2.0);
    }

    /** The place dx, dy pixels right of and below the view's centre. */
    LatLng fromCentreOffset(double dx, double dy) {
        double worldSize = TILE_SIZE * Math.pow(2, camera.zoom);
        double x = worldX(camera.target.longitude) + dx / worldSize;
        double y = worldY(camera.target.latitude) + dy / worldSize;
        return new LatLng(latitudeAt(y), x * 360.0 - 180.0);
    }

    /** Longitude as a fraction of the world's width, 0 at -180. */
    static double worldX(double longitude) {
        return (longitude + 180.0) / 360.0;
    }

    /** Latitude as a fraction of the Mercator world's height, 0 at the top. */
    static double worldY(double latitude) {
        double sin = Math.sin(Math.toRadians(latitude));
        return 0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI);
    }

    static double latitudeAt(double worldY) {
        return Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - 2 * worldY))));
    }
}
