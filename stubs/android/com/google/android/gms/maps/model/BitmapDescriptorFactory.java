// Stand-in for the Google Maps SDK's BitmapDescriptorFactory (com.google.android.gms.maps.model):
// makes marker images. The SDK needs Google Play services, which are not here; the descriptor keeps
// the resource id.
package com.google.android.gms.maps.model;

public final class BitmapDescriptorFactory {
    private BitmapDescriptorFactory() {
    }

    public static BitmapDescriptor fromResource(int resourceId) {
        return new BitmapDescriptor(resourceId);
    }
}
