// Stand-in for the Google Maps SDK's Marker (com.google.android.gms.maps.model): a marker on the
// map, keeping what its options and later calls set; remove() takes it off its map. The SDK needs
// Google Play services, which are not here, and this map draws nothing.
package com.google.android.gms.maps.model;

import java.util.Collection;

public final class Marker {
    private final Collection<Marker> map;
    private LatLng position;
    private boolean visible;
    private final BitmapDescriptor icon;
    private final float anchorU;
    private final float anchorV;
    private final float rotation;
    private final boolean flat;

    /** Made by GoogleMap.addMarker; map is that map's collection of markers. */
    public Marker(MarkerOptions options, Collection<Marker> map) {
        this.map = map;
        position = options.position;
        visible = options.visible;
        icon = options.icon;
        anchorU = options.anchorU;
        anchorV = options.anchorV;
        rotation = options.rotation;
        flat = options.flat;
    }

    public LatLng getPosition() {
        return position;
    }

    public void setPosition(LatLng position) {
        this.position = position;
    }

    public boolean isVisible() {
        return visible;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    public void remove() {
        map.remove(this);
    }
}
