package com.solrabex.app.utils;

import android.location.Location;

import com.google.android.gms.maps.model.LatLng;
import com.google.maps.android.PolyUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * Polyline and polygon helpers on top of android-maps-utils' PolyUtil, plus conversions between
 * LatLng and Location for the trip meter's path.
 */
public class PolyUtils {

    /**
     * Google's encoded polyline format; "" decodes to an empty list.
     */
    public static List<LatLng> decode(String encodedPath) {
        return PolyUtil.decode(encodedPath);
    }

    public static String encode(List<LatLng> path) {
        return PolyUtil.encode(path);
    }

    /**
     * Whether point lies inside polygon; geodesic follows great circles instead of rhumb lines.
     */
    public static boolean containsLocation(LatLng point, List<LatLng> polygon, boolean geodesic) {
        return PolyUtil.containsLocation(point, polygon, geodesic);
    }

    /**
     * Locations from the "gps" provider holding only the coordinates.
     */
    public static ArrayList<Location> latLngsToLocations(List<LatLng> latLngs) {
        ArrayList<Location> locations = new ArrayList<>();
        for (LatLng latLng : latLngs) {
            Location location = new Location("gps");
            location.setLatitude(latLng.latitude);
            location.setLongitude(latLng.longitude);
            locations.add(location);
        }
        return locations;
    }

    public static List<LatLng> locationsToLatLng(List<Location> locations) {
        List<LatLng> latLngs = new ArrayList<>();
        for (Location location : locations) {
            latLngs.add(new LatLng(location.getLatitude(), location.getLongitude()));
        }
        return latLngs;
    }
}
