/*
 * Prices an order from its tariff. checkTariff picks the tariff by testing the pickup and drop-off
 * points against tariff polygons. amount adds the distance charge to the pickup fee, holds that
 * sum at or above the minimal fare, then adds traffic and waiting charges. roundedAmount rounds
 * the result up to the tariff's step. Both pricing methods call checkTariff themselves, so a
 * tariff that depends on the current location is chosen again on each call.
 */
package com.solrabex.app.utils;

import android.util.Log;

import com.google.android.gms.maps.model.LatLng;
import com.solrabex.app.LocationService;
import com.solrabex.app.entities.Order;
import com.solrabex.app.entities.Tariff;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public final class AmountCounter {
    private static final String TAG = "AmountCounter";
    /**
     * Chooses the tariff for an order. With no tariffs array, the order's own "tariff" object is
     * returned, or an empty object when it has none. Otherwise a pickup-in-polygon match wins at
     * once. After it, in order, come pickup-outside, drop-off-inside and drop-off-outside, then the
     * last base tariff, then an empty object.
     */
    public static JSONObject checkTariff(Order order){
        JSONArray tariffs = order.optJSONArray(Order.TARIFFS);
        if(tariffs == null || tariffs.length() <= 0) {
            Log.v(TAG,"tariff in order: "+order.optJSONObject(Order.TARIFF));
            return order.getTariff();
        }
        // The drop-off point comes from the order's drop-off coordinates, or from the device
        // location when those are absent. It stays null when neither exists; then only base
        // tariffs are considered and the first one is returned.
        LatLng point = null;
        if(order.has(Order.TO_LAT) && order.has(Order.TO_LON)) point = new LatLng(order.optDouble(Order.TO_LAT, 0), order.optDouble(Order.TO_LON, 0));
        else if(LocationService.getLocation() != null) point = new LatLng(LocationService.getLocation().getLatitude(), LocationService.getLocation().getLongitude());
        LatLng from = new LatLng(order.optDouble(Order.FROM_LAT, 0), order.optDouble(Order.FROM_LON));

        JSONObject toTariff = new JSONObject();
        JSONObject fromOut = null;
        JSONObject toIn = null;
        JSONObject toOut = null;

        // For every type except pickup-in-polygon, a later matching tariff replaces an earlier
        // one, so the last match of each type is kept.
        for (int i = 0; i < tariffs.length(); i++) {
            JSONObject tariff = tariffs.optJSONObject(i);
            if(tariff.optString(Tariff.TYPE).equals(Tariff.TYPE_BASE)){
                if(point == null) return tariff;
                else toTariff = tariff;
            } else if(point == null) continue;
            JSONArray polygon = tariff.optJSONArray(Tariff.POLYGON);
            if(polygon == null) continue;
            ArrayList<LatLng> poly = new ArrayList<>();
            for(int j = 0; j < polygon.length(); j++){
                // Vertices are objects with "lat" and "lng" keys; a missing coordinate reads as 0.
                poly.add(new LatLng(polygon.optJSONObject(j).optDouble("lat", 0), polygon.optJSONObject(j).optDouble("lng", 0)));
            }
            if(tariff.optString(Tariff.TYPE).equals(Tariff.TYPE_FROM_POLY) && PolyUtils.containsLocation(from, poly, false)){
                return tariff;
            } else if(tariff.optString(Tariff.TYPE).equals(Tariff.TYPE_FROM_OUT_POLY) && !PolyUtils.containsLocation(from, poly, false)){
                fromOut = tariff;
            } else if(tariff.optString(Tariff.TYPE).equals(Tariff.TYPE_TO_POLY) && PolyUtils.containsLocation(point, poly, false)){
                toIn = tariff;
            } else if(tariff.optString(Tariff.TYPE).equals(Tariff.TYPE_TO_OUT_POLY) && !PolyUtils.containsLocation(point, poly, false)){
                toOut = tariff;
            }
        }
        if(fromOut != null) return fromOut;
        if(toIn != null) return toIn;
        if(toOut != null) return toOut;
        return toTariff;
    }
    public static double amount(Order order){
        JSONObject settings = checkTariff(order);
        JSONArray priceSteps = settings.optJSONArray(Tariff.PRICE_STEPS);
        double distance = order.optDouble(Order.DISTANCE, 0);
        double distancePrice = settings.optDouble(Tariff.PERKM, 0);

        // Tiered distance pricing: each step's perKm applies from its kmStep up to the next step's
        // kmStep, and distance before the first kmStep costs nothing. Steps are expected in
        // ascending kmStep order. With steps {kmStep 0, perKm 2} and {kmStep 5, perKm 1} and a
        // distance of 8, the first 5 km cost 10 and the last 3 cost 3, giving 13.
        if(priceSteps != null){
            double prev = 0;
            double prevPerKm = 0;
            double total = 0;
            for(int i = 0; i < priceSteps.length(); i++){
                double curKmStep = priceSteps.optJSONObject(i).optDouble(Tariff.KM_STEP, 0);
                double perKm = priceSteps.optJSONObject(i).optDouble(Tariff.PERKM, 0);
                // A step beyond the distance ends the loop, so the remaining distance is billed at
                // the last step reached.
                if(distance < curKmStep) break;
                double steps = curKmStep - prev;
                total+= steps * prevPerKm;
                prev = curKmStep; prevPerKm = perKm;
            }
            distancePrice = total + (distance - prev) * prevPerKm;
        } else distancePrice = distance * distancePrice;

        // Traffic time is in seconds. The free seconds are subtracted first, and the rest is
        // charged per minute only when the FLAG_COUNT_TRAFFIC_TIME bit is set: 300 s with 120 free
        // at 2 per minute adds 6.
        long freeTrafficTime = settings.optLong(Tariff.FREE_TRAFFIC_SECONDS);
        long trafficTime = order.optLong(Order.TRAFFIC_WAITING_TIME, 0);
        trafficTime = Math.max(trafficTime - freeTrafficTime, 0);

        double trafficAmount = 0;
        if((order.optInt(Order.ATTRIBUTES) & Order.FLAG_COUNT_TRAFFIC_TIME) != 0) trafficAmount = (settings.optDouble(Tariff.TRAFFIC_PER_MIN, 0) * trafficTime / 60);

        long freeMins = settings.optLong(Tariff.FREE_MINS);
        // Waiting time is in milliseconds and is truncated to whole minutes. The minutes beyond
        // freeMinutes are billed per started timeStep (1 minute when the tariff has none), so 7
        // minutes with a step of 5 gives 2 steps.
        long waitingMins = order.optLong(Order.WAITING_TIME) / 60000;
        waitingMins = Math.max(waitingMins - freeMins, 0);
        // The minimal fare bounds only pickup plus distance; traffic and waiting charges are added
        // on top of it.
        double fare = Math.max(settings.optDouble(Tariff.MINIMAL, 0), settings.optDouble(Tariff.PICKUP, 0) + distancePrice) + trafficAmount;
        fare += Math.ceil(waitingMins/settings.optDouble(Tariff.TIME_STEP, 1)) * settings.optDouble(Tariff.TIME_STEP_PRICE, 0);
        return fare;
    }
    /**
     * Rounds up to the next multiple of step and keeps exact multiples: 13.2 with step 5 becomes
     * 15, and 15 stays 15. Without a step, amounts round up to a whole unit.
     */
    public static double roundedAmount(Order order){
        JSONObject settings = checkTariff(order);
        double step = settings.optDouble(Tariff.STEP, 1);
        double res = amount(order);
        if(res % step != 0) res = step + step * (int) (res/step);
        else res = step * (int) (res/step);
        return res;
    }
}
