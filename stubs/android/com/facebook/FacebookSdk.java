// Stand-in for the Facebook SDK's FacebookSdk (com.facebook): Facebook sign-in and analytics are an
// online service that is not here. sdkInitialize only keeps the application context.
package com.facebook;

import android.content.Context;

public final class FacebookSdk {
    private static Context applicationContext;

    private FacebookSdk() {
    }

    public static synchronized void sdkInitialize(Context context) {
        applicationContext = context.getApplicationContext();
    }
}
