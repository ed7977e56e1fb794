/*
 * Starts the order service as a foreground service when the saved user is a driver, and does
 * nothing for any other type or missing type.
 */
package com.solrabex.app;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import androidx.core.content.ContextCompat;

import com.solrabex.app.entities.User;

public class BootReceiver extends BroadcastReceiver {
    private final String TAG = "BootReceiver";

    @Override
    public void onReceive(Context context, Intent intent) {
        if(User.getSavedUser().optString("type").equals("driver")){
            // startForegroundService requires the service to call startForeground soon after it
            // starts, which BGService does in onCreate.
            ContextCompat.startForegroundService(context, new Intent(context, BGService.class));
        }
    }

}
