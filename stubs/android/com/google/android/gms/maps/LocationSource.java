// Stand-in for the Google Maps SDK's LocationSource: feeds the map's my-location layer. The SDK
// needs Google Play services, which are not here. GoogleMap activates the source while the layer
// is enabled.
package com.google.android.gms.maps;

import android.location.Location;

public interface LocationSource {
    void activate(OnLocationChangedListener listener);

    void deactivate();

    interface OnLocationChangedListener {
        void onLocationChanged(Location location);
    }
}
