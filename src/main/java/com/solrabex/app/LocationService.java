/*
 * Keeps one lazily created instance that registers with the GPS and network providers and stores
 * the newest fix in the static bestLocation. getLocation and subscribeLocationChanged create the
 * instance on first use and return the cached fix. Fixes and provider on/off events are passed to
 * listeners kept under string tags. unsubscribe removes a tag and stops the provider updates once
 * no listeners are left, or at once for a null tag; bestLocation survives that stop.
 */
package com.solrabex.app;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;

import androidx.core.content.ContextCompat;

import java.util.HashMap;

public class LocationService implements LocationListener{

    public static final String TAG = "LocationService";
    private static LocationService instance;

    private LocationManager locationManager;

    /**
     * Minimum time between updates requested from each provider, paired with a minimum distance of
     * 1 metre.
     */
    private int refreshRateMillis = 500; // в миллисекундах
    private static Location bestLocation;
    /**
     * Listeners are keyed by tag, so subscribing twice with the same tag replaces the earlier
     * listener.
     */
    private static HashMap<String, LocationChangedListener> locationChangedListeners = new HashMap<>();

    private LocationService() {
        locationManager = (LocationManager) MyApp.getContext().getSystemService(Context.LOCATION_SERVICE);

        // Without the fine location permission no updates are requested, yet the instance is still
        // stored, so later getLocation calls return the cached fix without trying again until
        // unsubscribe resets the instance.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M || ContextCompat.checkSelfPermission(MyApp.getContext(), Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            if (locationManager.getAllProviders().contains(LocationManager.GPS_PROVIDER)) {
                locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, refreshRateMillis, 1, this);
                // The cached fix is seeded from the last known GPS fix only when nothing is cached
                // and GPS is enabled; the network seed below runs only if the value is still null,
                // and either call may return null.
                if (bestLocation==null && locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                    bestLocation = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
                }
            }
            if (locationManager.getAllProviders().contains(LocationManager.NETWORK_PROVIDER)) {
                locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, refreshRateMillis, 1, this);
                if (bestLocation==null) {
                    bestLocation = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
                }
            }
        }
    }

    /**
     * Creating the instance on first call is what starts the updates, so reading the location is
     * also how tracking begins.
     */
    synchronized public static Location getLocation() {
        if(instance == null){
            instance = new LocationService();
        }
        return bestLocation;
    }

    synchronized public static Location subscribeLocationChanged(String listenerTag,LocationChangedListener dest) {
        locationChangedListeners.put(listenerTag, dest);
        // Returns the current cached fix, which may be null, so the subscriber has a starting
        // value before the next update arrives.
        return getLocation();
    }

    @Override
    public void onLocationChanged(Location location) {
        Log.v(TAG, "loca:"+location);
        if(location == null){
            return;
        }

        // The newest fix from either provider replaces the cache whatever its accuracy; BGService
        // applies its own accuracy check.
        bestLocation = location;

        for(LocationChangedListener listener : locationChangedListeners.values()){
            listener.onLocationChanged(bestLocation);
        }
    }

    @Override
    public void onProviderDisabled(String provider) {
        Log.v(TAG, "onProviderDisabled "+provider);
        for(LocationChangedListener listener : locationChangedListeners.values()){
            listener.onProviderEnabled(provider,false);
        }
    }

    @Override
    public void onProviderEnabled(String provider) {
        Log.v(TAG, "onProviderEnabled "+provider);
        for(LocationChangedListener listener : locationChangedListeners.values()){
            listener.onProviderEnabled(provider,true);
        }
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {

    }

    /**
     * A null tag stops updates no matter who is still subscribed; a non-null tag stops them only
     * when it was the last one. Resetting the instance lets the next getLocation register again.
     */
    synchronized public static void unsubscribe(String listenerTag) {
        if(listenerTag != null){
            locationChangedListeners.remove(listenerTag);
        }

        if(listenerTag == null || locationChangedListeners.isEmpty()){
            if (instance != null && instance.locationManager != null) {
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M || ContextCompat.checkSelfPermission(MyApp.getContext(), Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                    instance.locationManager.removeUpdates(instance);
                }
                instance = null;
            }
        }

    }

    /**
     * Only onLocationChanged must be implemented; provider enable and disable both arrive through
     * onProviderEnabled with true or false.
     */
    public static abstract class LocationChangedListener {
        public abstract void onLocationChanged(Location location);
        public void onProviderEnabled(String provider, boolean state){}
    }
}
