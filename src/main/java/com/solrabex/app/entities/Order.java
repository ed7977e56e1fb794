/*
 * An order is a JSONObject read and written through the string keys declared here. Its typed
 * setters print JSON errors instead of throwing, and its getters never throw. STATUS holds one of
 * the STATUS_ values, and ATTRIBUTES holds an int made of FLAG_ bits. AmountCounter chooses a
 * tariff from the order's TARIFFS array or its TARIFF object, then prices it from the distance,
 * waiting-time and attribute fields.
 */
package com.solrabex.app.entities;

import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

public class Order extends JSONObject {
    private final String TAG = "Order";
    /**
     * Builds an order with no keys, which isNull treats as absent.
     */
    public Order(){}
    /**
     * Parses JSON text; malformed text throws JSONException rather than giving a partial order.
     */
    public Order(String json) throws JSONException {
        super(json);
    }
    /**
     * Copies each top-level key of the given object. A null source gives an empty order, and a key
     * whose put fails is printed and left out.
     */
    public Order(JSONObject jsonObject){
        if(jsonObject == null) return;
        Iterator<String> it = jsonObject.keys();
        while (it.hasNext()){
            String key = it.next();
            try {
                put(key, jsonObject.opt(key));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }
    /**
     * True for null or for an order with no keys, such as one made by the no-arg constructor or
     * from a null source.
     */
    public static boolean isNull(Order order){
        return order == null || order.length() == 0;
    }
    public static final  String ID = "id";
    public static final  String DISTANCE = "distance";
    public static final  String FROM_ADDR = "pickUpAddress";
    public static final  String FROM_LAT = "pickUpLat";
    public static final  String FROM_LON = "pickUpLng";
    public static final  String FROM_ADDR_DRV = "pickUpAddressDriver";
    public static final  String TO_ADDR = "dropOffAddress";
    public static final  String TO_ADDR_DRV = "dropOffAddressDriver";
    public static final  String TO_LAT = "dropOffLat";
    public static final  String TO_LON = "dropOffLng";
    public static final  String ESTIM_FARE = "estimatedFare";
    public static final  String ESTIM_FARE_MAX = "estimatedFareMax";
    public static final  String STATUS = "status";
    public static final  String CREATED_TIME = "createdTime";
    public static final  String BOOKED_TIME = "bookedTime";
    public static final  String PROMISED_TIME = "promisedTime";
    public static final  String TRIP_FINISH_TIME = "tripFinishTime";
    public static final  String ARRIVAL_TIME = "arrivalTime";
    public static final  String WAITING_TIME = "waitingTime";
    public static final  String TRAFFIC_WAITING_TIME = "trafficWaitingTime";
    public static final  String DISCOUNT_PERCENT = "discountPercent";
    public static final  String AMOUNT = "amount";
    public static final  String TAXOMETER_AMOUNT = "taxometerAmount";
    public static final  String CURRENCY = "currency";
    public static final  String RATING = "rate";
    public static final  String COMMENT = "comment";
    public static final  String ATTRIBUTES = "attributes";
    public static final  String TARIFFS = "tariffs";
    public static final  String TARIFF = "tariff";
    public static final  String CALL_PHONES = "cellPhones";
    public static final  String CAR_IMG = "car_img";
    public static final  String CAR_TYPE = "carType";
    public static final  String CAR_CLASS = "carClass";
    public static final  String ETA = "estimatedTime";
    public static final  String DRIVER = "driver";
    public static final  String POLY = "polyLine";
    public static final  String ACCEPTED = "accepted";
    public static final  String AIRPORT_PLATE_TEXT = "plateText";
    public static final  String AIRPORT_FLIGHT_NUMBER = "flightNumber";
    public static final  String AIRPORT_HOTEL = "hotelName";
    public static final  String PARTNER = "partner";
    public static final  String INDIVIDUAL_EXPIRE_TIME = "individualExpireTime";
    public static final  String MIN_ACCEPTANCE_RATE = "minAcceptanceRate";
    public static final  String PERCENT = "percent";

    public static final  String STATUS_NEW = "new";
    public static final  String STATUS_PLANNED = "planned";
    public static final  String STATUS_DRIVER_COMING = "driverIsComming";
    public static final  String STATUS_DRIVER_ONPLACE = "driverOnPlace";
    public static final  String STATUS_TRIP_STARTED = "tripStarted";
    public static final  String STATUS_TRIP_FINISHED = "tripFinished";
    public static final  String STATUS_CANCELLED = "canceled";

    /**
     * Each flag is a distinct power of two, so several can be or-ed into the ATTRIBUTES int and
     * tested with &. For example, AmountCounter bills traffic time only when bit 16384 is set.
     */
    public static final int FLAG_SELF_ORDER =  4;
    public static final int FLAG_CONTRACT = 256;
    public static final int FLAG_REGULAR_CLIENT = 128;
    public static final int FLAG_TO_ADDR = 8;
    public static final int FLAG_NO_SMOKING = 512;
    public static final int FLAG_TEST_ORDER = 32;
    public static final int FLAG_DO_NOT_DRAW_MARKERS = 16;
    public static final int FLAG_CLIENT_NOTIFIED_OPERATOR = 1024;
    public static final int FLAG_CLIENT_NOTIFIED_APP =  2048;
    public static final int FLAG_DO_NOT_SHOW_DROPOFF = 4096;
    public static final int FLAG_FROM_AIRPORT = 8192;
    public static final int FLAG_COUNT_TRAFFIC_TIME = 16384;
    public static final int FLAG_REMIND_PLANNED = 32768;
    /**
     * Replaces JSONObject.get. A missing key gives an empty string instead of throwing, and a
     * non-string value comes back in its string form.
     */
    public String get(String name) {
        return optString(name);
    }

    /**
     * Setters return this for chaining. A JSONException from put, such as one caused by a null
     * name, is printed and the key keeps its previous value.
     */
    public Order set(String name, String val) {
        try {
            put(name, val);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return this;
    }
    public Order set(String name, long val) {
        try {
            put(name, val);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return this;
    }
    public Order set(String name, int val) {
        try {
            put(name, val);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return this;
    }
    /**
     * A NaN or infinite value makes put throw, so it is printed and not stored.
     */
    public Order set(String name, double val) {
        try {
            put(name, val);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return this;
    }
    /**
     * Never returns null. A missing or non-object driver entry yields a fresh empty object that is
     * not stored, so keys put into it do not reach the order.
     */
    public JSONObject getDriver(){
        if(optJSONObject(Order.DRIVER) == null) return new JSONObject();
        return optJSONObject(Order.DRIVER);
    }
    /**
     * Follows the same rule as getDriver; AmountCounter falls back to this when the order has no
     * tariffs array.
     */
    public JSONObject getTariff(){
        if(optJSONObject(Order.TARIFF) == null) return new JSONObject();
        return optJSONObject(Order.TARIFF);
    }
}
