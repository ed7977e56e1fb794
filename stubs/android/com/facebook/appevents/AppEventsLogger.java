// Stand-in for the Facebook SDK's AppEventsLogger (com.facebook.appevents): app-activation analytics
// sent to Facebook, an online service that is not here. activateApp sends nothing.
package com.facebook.appevents;

import android.content.Context;

public class AppEventsLogger {
    private AppEventsLogger() {
    }

    public static void activateApp(Context context) {
    }
}
