/*
 * Key names for tariff objects, as read by AmountCounter, plus the TYPE values that choose how a
 * tariff is matched. Traffic time is counted in seconds and free waiting time in minutes.
 */
package com.solrabex.app.entities;

public class Tariff {
    public static final String NAME = "name";
    public static final String NAME_LOC = "NameLoc";
    public static final String MINIMAL = "minimal";
    public static final String PICKUP = "pickup";
    public static final String PERKM = "perKm";
    public static final String POLYGON = "polygon";
    public static final String CURRENCY = "currency";
    public static final String STEP = "step";
    public static final String TIME_STEP = "timeStep";
    public static final String TIME_STEP_PRICE = "timeStepPrice";
    public static final String FREE_MINS = "freeMinutes";
    public static final String PRICE_STEPS = "priceSteps";
    public static final String TYPE = "type";
    public static final String KM_STEP = "kmStep";
    public static final String FREE_TRAFFIC_SECONDS = "freeTrafficTime";
    public static final String TRAFFIC_PER_MIN = "trafficPerMin";
    /**
     * TYPE values. The base type matches anywhere; the other four test the pickup or drop-off
     * point against the tariff's polygon of lat/lng vertices.
     */
    public static final String TYPE_BASE = "freeRide";
    public static final String TYPE_FROM_POLY = "pickupInPolygon";
    public static final String TYPE_FROM_OUT_POLY = "pickupOutOfPolygon";
    public static final String TYPE_TO_POLY = "dropoffInPolygon";
    public static final String TYPE_TO_OUT_POLY = "dropoffOutOfPolygon";
}
