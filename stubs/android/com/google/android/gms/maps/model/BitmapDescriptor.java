// Stand-in for the Google Maps SDK's BitmapDescriptor (com.google.android.gms.maps.model): a marker
// image, here the drawable resource id it was made from. The SDK needs Google Play services, which
// are not here, and this map draws no markers.
package com.google.android.gms.maps.model;

public final class BitmapDescriptor {
    final int resourceId;

    BitmapDescriptor(int resourceId) {
        this.resourceId = resourceId;
    }
}
