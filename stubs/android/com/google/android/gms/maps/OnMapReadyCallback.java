// Stand-in for the Google Maps SDK's OnMapReadyCallback: told when MapFragment's map is ready. The
// SDK needs Google Play services, which are not here.
package com.google.android.gms.maps;

public interface OnMapReadyCallback {
    void onMapReady(GoogleMap googleMap);
}
