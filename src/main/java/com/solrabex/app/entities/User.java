/*
 * The signed-in user is a JSONObject saved as JSON text under the preference key "saveduser" and
 * cached in a static instance. getSavedUser parses and caches that text on first use. set calls
 * change a User only in memory, and save writes it to preferences and replaces the cache with a
 * copy. The get and set helpers behave as in Order: missing keys read as empty strings, and JSON
 * errors are printed, not thrown.
 */
package com.solrabex.app.entities;

import com.solrabex.app.MyApp;

import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

public class User extends JSONObject {

    public static final String PASSWORD = "password";
    /**
     * Cache filled lazily by getSavedUser and replaced by save. Every getSavedUser call returns
     * this same object until the next save.
     */
    private static User instance;
    public static final String PHONE = "phoneNumber";
    public static final String ACTIVATED = "activated";
    public static final String EMAIL = "email";
    public static final String NAME = "name";
    public static final String PROMO_CODE = "promoCode";
    public static final String COMPANIES = "companies";
    public static final String REF_PROMO = "refPromoCode";
    public static final String OPERATOR_PHONE = "operatorPhoneNumber";
    public static final String LANGUAGE = "language";
    public static final String TYPE = "type";
    public static final String SURNAME = "surname";
    public static final String IMAGE = "image";
    public static final String CAR = "car";
    public static final String RATING = "rate";
    public static final String WORKING_STATUS = "workingStatus";
    public static final String ACCEPTANCE_RATE = "acceptanceRate";
    public static final String APP_LATEST_VERSION = "appLatestVersion";
    public static final String NOTIFY_NEW_ORDER_INTERVAL = "notifyNewOrderInterval";
    public static final String TRAFFIC_JAM_VELOCITY = "trafficJamVelocity";
    public static final String GPS_PROXIMITY = "gpsProximity";
    public static final String GPS_ACCURACY = "gpsAccuracy";
    public static final String MIN_BALANCE = "minBalance";
    public static final String AMOUNT = "amount";
    public static final String CURRENCY = "currency";
    public static final String CAR_CLASS = "carClass";
    public static final String FAVOURITE_PLACES = "places";
    public static final String BLOCKED_TIME = "blockedTime";
    public static final  String STATUS_BUSY = "busy";
    public static final  String STATUS_FREE = "free";

    /**
     * With no stored text, the default "{}" yields an empty user, and that user is cached. If the
     * stored text fails to parse, a new empty User is returned without caching, so the next call
     * tries parsing again.
     */
    public static User getSavedUser() {
        try {
            if(instance == null) instance = new User(MyApp.getPrefs().getString("saveduser", "{}"));
            return instance;
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return new User();
    }

    /**
     * Deletes the stored text synchronously through commit.
     */
    public static void removeSavedUser(){
        MyApp.getPrefs().edit().remove("saveduser").commit();
    }

    /**
     * Copies each top-level key of src into a new User; keys whose put fails are printed and
     * skipped.
     */
    public static User clone(JSONObject src){
        User res = new User();
        Iterator<String> it = src.keys();
        while (it.hasNext()){
            String key = it.next();
            try {
                res.put(key, src.opt(key));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return res;
    }
    private static final String TAG = "User";

    /**
     * Does the same key-by-key copy as clone, but into this object.
     */
    public User(JSONObject jsonObject){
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
    public User(){}
    public User(String json) throws JSONException {
        super(json);
    }
    /**
     * As in Order, a missing key reads as an empty string, and any other value reads as its string
     * form.
     */
    public String get(String name) {
        return optString(name);
    }

    public User set(String name, String val) {
        try {
            put(name, val);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return this;
    }
    public User set(String name, long val) {
        try {
            put(name, val);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return this;
    }
    public User set(String name, double val) {
        try {
            put(name, val);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return this;
    }
    public User set(String name, int val) {
        try {
            put(name, val);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return this;
    }
    /**
     * Caches a copy rather than this object, so later set calls on this object change neither the
     * cache nor the stored text until save runs again. The preference write uses apply, which
     * finishes in the background.
     */
    public User save() {
        instance = clone(this);
        MyApp.getPrefs().edit().putString("saveduser", this.toString()).apply();
        return this;
    }
}
