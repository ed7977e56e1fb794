// Stand-in for Fabric (io.fabric.sdk.android.Fabric), which starts Crashlytics crash reporting, an
// online service that is not here. with() only keeps the kits it is given; nothing is reported.
package io.fabric.sdk.android;

import android.content.Context;

public class Fabric {
    private static Fabric singleton;

    private final Context context;
    private final Kit[] kits;

    private Fabric(Context context, Kit[] kits) {
        this.context = context;
        this.kits = kits;
    }

    public static Fabric with(Context context, Kit... kits) {
        if (singleton == null) singleton = new Fabric(context.getApplicationContext(), kits);
        return singleton;
    }
}
