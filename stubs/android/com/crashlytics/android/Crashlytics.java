// Stand-in for Crashlytics (com.crashlytics.android.Crashlytics), the crash reporting kit given to
// Fabric.with. Crash reporting is an online service that is not here; this kit does nothing.
package com.crashlytics.android;

import io.fabric.sdk.android.Kit;

public class Crashlytics extends Kit {
}
