/*
 * Exercises the driver-side rules directly, without the screens: tariff choice and fare arithmetic
 * in AmountCounter, the Taxometer's handling of GPS fixes, ComingOrdersAdapter's list helpers, and
 * how BGService hands orders and statuses to the screen. Before each test the static driver state
 * is reset, the server's orders are cleared and a BGService listener is installed. That listener
 * stores each order the service pushes into `readout`, which the meter tests read after every fix.
 * Time moves only through ShadowSystemClock, so the intervals the meter measures are exact.
 */
package com.solrabex.app;

import static com.solrabex.app.DriverTest.LAT;
import static com.solrabex.app.DriverTest.LNG;
import static com.solrabex.app.DriverTest.fix;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.TextView;

import com.solrabex.app.activities.DriverActivity;
import com.solrabex.app.entities.Order;
import com.solrabex.app.utils.AmountCounter;
import com.solrabex.app.widgets.ComingOrdersAdapter;

import java.time.Duration;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowSystemClock;

/** The rules under the driver's jobs: fare, trip meter, offered-order lists, order status. */
public class DriverRulesTest extends BackendTestBase {

    private Order readout; // the meter's last reading, as the driver's screen gets it

    @Before
    public void listen() throws Exception {
        // Without this reset, an order or timestamp left by an earlier test in the same process
        // would still sit on the meter.
        DriverTest.resetDriverState();
        server.orders.clear();
        // Only updateOrdersActions records anything. These tests read order lists through
        // ComingOrdersAdapter directly, so the list callbacks stay empty.
        BGService.subscribeForOrdersUpdates(new BGService.UpdateOrdersListener() {
            @Override public void updateOrdersActions(Order order) { readout = order; }
            @Override public void updateAccessibles(JSONArray orders) {}
            @Override public void updatePlanned(JSONArray orders, boolean needNotify) {}
        });
    }

    /**
     * Each corner lies 0.01 degrees from the centre on both axes. For example, square(41.7219,
     * 44.798) spans 41.7119 to 41.7319 by 44.788 to 44.808.
     */
    private static JSONArray square(double lat, double lng) throws Exception {
        JSONArray polygon = new JSONArray();
        for (double[] c : new double[][]{{-1, -1}, {-1, 1}, {1, 1}, {1, -1}})
            polygon.put(new JSONObject().put("lat", lat + c[0] * 0.01).put("lng", lng + c[1] * 0.01));
        return polygon;
    }

    private static Order trip(double fromLat, double fromLng, double toLat, double toLng) {
        // Only the four coordinates are set; each test adds tariffs or other fields itself.
        return new Order().set("pickUpLat", fromLat).set("pickUpLng", fromLng).set("dropOffLat", toLat).set("dropOffLng", toLng);
    }

    @Test
    public void theTariffIsChosenByThePickUpAndDropOffPolygons() throws Exception {
        // Three tariffs: one for any ride, one picked when the drop-off lies in the station
        // square, and one picked when the pick-up lies in the airport square.
        JSONArray tariffs = new JSONArray()
                .put(new JSONObject().put("name", "base").put("type", "freeRide"))
                .put(new JSONObject().put("name", "to station").put("type", "dropoffInPolygon").put("polygon", square(41.7219, 44.798)))
                .put(new JSONObject().put("name", "from airport").put("type", "pickupInPolygon").put("polygon", square(41.6692, 44.9547)));
        Order fromAirport = trip(41.6692, 44.9547, 41.7219, 44.798), toStation = trip(LAT, LNG, 41.7219, 44.798), inTown = trip(LAT, LNG, 41.7113, 44.7505);
        for (Order o : new Order[]{fromAirport, toStation, inTown}) o.put("tariffs", tariffs);
        // This trip also ends inside the station square, yet it gets the pick-up tariff, so here
        // the pick-up match is chosen when both polygons match.
        assertEquals("from airport", AmountCounter.checkTariff(fromAirport).optString("name"));
        assertEquals("to station", AmountCounter.checkTariff(toStation).optString("name"));
        // A drop-off outside both squares falls back to the freeRide tariff.
        assertEquals("base", AmountCounter.checkTariff(inTown).optString("name"));
        // An order with no drop-off coordinates also falls back to the freeRide tariff.
        assertEquals("base", AmountCounter.checkTariff(new Order(new JSONObject().put("pickUpLat", LAT).put("pickUpLng", LNG).put("tariffs", tariffs))).optString("name"));
        // An order that carries its own tariff object gets that object back, with no tariffs list
        // needed.
        assertEquals("own", AmountCounter.checkTariff(new Order(new JSONObject().put("tariff", new JSONObject().put("name", "own")))).optString("name"));
    }

    @Test
    public void theFareAddsPriceStepsWaitingAndTrafficAndRoundsUpToTheStep() throws Exception {
        // org.json accepts the unquoted keys in this text.
        JSONObject tariff = new JSONObject("{minimal: 5, pickup: 2, priceSteps: [{kmStep: 0, perKm: 1.2}, {kmStep: 10, perKm: 0.9}],"
                + " step: 0.5, freeMinutes: 3, timeStep: 2, timeStepPrice: 0.3, freeTrafficTime: 120, trafficPerMin: 0.2}");
        Order order = new Order(new JSONObject().put("distance", 12.0).put("tariff", tariff));
        // For 12 km the first price step, from km 0 to 10, costs 10 × 1.2 and the remaining 2 km
        // cost 0.9 each. Adding the pickup of 2 gives 15.8.
        assertEquals(2 + 10 * 1.2 + 2 * 0.9, AmountCounter.amount(order), 1e-9);
        // 15.8 rounded up to the next 0.5 step is 16.0.
        assertEquals(16.0, AmountCounter.roundedAmount(order), 1e-9);
        // 1 km costs 2 + 1.2 = 3.2, which is below the minimal 5.
        assertEquals(5.0, AmountCounter.roundedAmount(new Order(new JSONObject().put("distance", 1.0).put("tariff", tariff))), 1e-9); // the minimal fare
        order.set("waitingTime", 8 * 60000L); // 5 paid minutes: 3 started steps of 2
        // Three started two-minute steps at 0.3 add 0.9, so 15.8 becomes 16.7.
        assertEquals(15.8 + 3 * 0.3, AmountCounter.amount(order), 1e-9);
        order.set("trafficWaitingTime", 300L); // counted only with the order's flag, after 120 free seconds
        // Without the flag, the 300 s of traffic add nothing.
        assertEquals(16.7, AmountCounter.amount(order), 1e-9);
        order.set("attributes", Order.FLAG_COUNT_TRAFFIC_TIME);
        // With the flag, 300 − 120 = 180 s, or 3 minutes, at 0.2 adds 0.6, giving 17.3.
        assertEquals(16.7 + 0.2 * 3, AmountCounter.amount(order), 1e-9);
        // 17.3 rounds up to 17.5.
        assertEquals(17.5, AmountCounter.roundedAmount(order), 1e-9);
        // a tariff without timeStep bills waiting per started minute; an order with no tariff costs 0
        Order noStep = new Order(new JSONObject().put("distance", 1.0).put("waitingTime", 3 * 60000L).put("tariff", new JSONObject("{minimal: 5, timeStepPrice: 0.3}")));
        // This tariff has no perKm, so 1 km costs nothing and the minimal 5 applies. The waiting
        // of 3 × 0.3 is added on top of that minimal.
        assertEquals(5 + 3 * 0.3, AmountCounter.amount(noStep), 1e-9);
        assertEquals(0, AmountCounter.roundedAmount(new Order(new JSONObject().put("distance", 1.0))), 0);
    }

    private static void after(int seconds) {
        // The shadow clock also stamps the time of the next fix, so the gap between fixes is
        // exactly this many seconds.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(seconds));
    }

    /** A fix this many metres north and east of Freedom Square. */
    private static void fixAt(double north, double east, float accuracy) {
        // A degree of latitude is about 111.2 km, so one metre is 0.000008993 degrees. Longitude
        // degrees are shorter at this latitude, which gives the larger factor. For example, 200 m
        // north adds about 0.0018 degrees.
        fix(LAT + north * 0.000008993, LNG + east * 0.00001204, accuracy);
    }

    /** Starts the meter on an order; it sends no readouts, as no driver is logged in here. */
    private static void meter(String order) throws Exception {
        // Setting the last send time far in the future keeps the meter from sending its readings
        // to the server.
        setStatic(Taxometer.class, "lastSendUpdateTime", Long.MAX_VALUE / 2);
        Taxometer.updateOrder(new Order(order));
    }

    @Test
    public void theMeterSkipsBadFixesAndCountsStandingAndSlowTime() throws Exception {
        meter("{id: 1, status: tripStarted, tariff: {timeStep: 1}}");
        // The first fix becomes the meter's starting point.
        fixAt(0, 0, 5);
        after(10);
        fixAt(0, 100, 30); // not accurate enough
        after(1);
        fixAt(0, 15, 5); // closer than gpsProximity: jitter
        after(3);
        fixAt(1000, 0, 5); // faster than 30 m/s: a jump
        after(6);
        // The rejected fixes did not move the reference point. 200 m in the 20 s since the first
        // fix is 10 m/s, so it counts as distance: 0.2 km.
        fixAt(200, 0, 5);
        assertEquals(0.2, readout.optDouble("distance"), 0.002);
        assertEquals(0, readout.optLong("trafficWaitingTime"));
        after(10);
        fixAt(230, 0, 5); // 30 m in 10 s: a traffic jam
        // The whole 10 s of this slow stretch go to traffic time.
        assertEquals(10, readout.optLong("trafficWaitingTime"));
        after(70);
        fixAt(232, 0, 5); // standing still: 50 s are free
        // 70 s standing minus 50 free leaves 20 s, kept in milliseconds.
        assertEquals(20000, readout.optLong("waitingTime"));
        after(1);
        fixAt(500, 0, 5);
        // Moving off again brings the distance to 0.5 km from the start and leaves the waiting and
        // traffic totals unchanged.
        assertEquals(0.5, readout.optDouble("distance"), 0.002);
        assertEquals(20000, readout.optLong("waitingTime"));
        assertEquals(10, readout.optLong("trafficWaitingTime"));
    }

    @Test
    public void onPlaceTheMeterRestartsUnlessABookedRiderIsLate() throws Exception {
        meter("{id: 1, status: driverOnPlace, tariff: {timeStep: 1}}");
        fixAt(0, 0, 5);
        after(70);
        fixAt(0, 0, 5);
        // With no booking, standing on place restarts the meter, so no waiting is kept.
        assertEquals(0, readout.optLong("waitingTime"));
        // Clearing the meter lets the second order start from nothing.
        Taxometer.updateOrder(null);
        // booked, its time passed and the rider was notified: waiting on place counts
        meter("{id: 2, status: driverOnPlace, tariff: {timeStep: 1}, bookedTime: 1, attributes: " + Order.FLAG_CLIENT_NOTIFIED_APP + "}");
        fixAt(0, 0, 5);
        after(70);
        fixAt(0, 0, 5);
        assertEquals(20000, readout.optLong("waitingTime"));
    }

    private static JSONArray orders(Object... idsAndAttributes) throws Exception {
        // The arguments come in pairs: an id, then its attributes.
        JSONArray list = new JSONArray();
        for (int i = 0; i < idsAndAttributes.length; i += 2)
            list.put(new JSONObject().put("id", idsAndAttributes[i]).put("attributes", idsAndAttributes[i + 1]));
        return list;
    }

    @Test
    public void comingOrdersAreComparedMergedAndReminded() throws Exception {
        JSONArray offered = orders(1, 0, 2, 0);
        // Offered entries whose id is in the accepted list get accepted = true; here order 2 is
        // marked and order 1 is not.
        ComingOrdersAdapter.mergeAccepted(orders(2, 0), offered);
        assertFalse(offered.getJSONObject(0).has("accepted"));
        assertTrue(offered.getJSONObject(1).getBoolean("accepted"));
        assertTrue(ComingOrdersAdapter.hasNotAccepted(offered));
        ComingOrdersAdapter.mergeAccepted(orders(1, 0), offered);
        assertFalse(ComingOrdersAdapter.hasNotAccepted(offered));

        // Only order 3 is missing from the old list, so it is returned. Ids come back as strings.
        assertEquals("3", ComingOrdersAdapter.compareAndGetNew(orders(1, 0, 3, 0), orders(1, 0)).get("id"));
        // A list that only lost orders yields null.
        assertNull(ComingOrdersAdapter.compareAndGetNew(orders(1, 0), orders(1, 0, 2, 0)));
        JSONArray individual = orders(1, 0);
        individual.getJSONObject(0).put("individualExpireTime", 5000);
        // An individually offered order counts as new even when the old list already has it.
        assertEquals("1", ComingOrdersAdapter.compareAndGetNew(individual, orders(1, 0)).get("id"));

        // A reminder is due only when a planned order gains the remind flag against the old list.
        // Losing the flag, or having no new list, gives false.
        assertTrue(ComingOrdersAdapter.shouldRemindPlanned(orders(1, Order.FLAG_REMIND_PLANNED), orders(1, 0)));
        assertFalse(ComingOrdersAdapter.shouldRemindPlanned(orders(1, 0), orders(1, Order.FLAG_REMIND_PLANNED)));
        assertFalse(ComingOrdersAdapter.shouldRemindPlanned(null, orders(1, 0)));
    }

    /** Sends one location update and waits for the order the screen is given. */
    private void update() throws Exception {
        // Clearing readout first makes waitFor wait for this update's own answer, not an earlier
        // one.
        readout = null;
        // The 1 ms step gives each request its own timestamp.
        ShadowSystemClock.advanceBy(Duration.ofMillis(1));
        BGService.sendUpdateOrderRequest(new JSONObject().put("lat", LAT).put("lng", LNG));
        waitFor(() -> readout != null);
    }

    @Test
    public void theScreenIsGivenTheOrderTheServiceKeepsWhenTheServerSendsAnother() throws Exception {
        logIn("driver@example.com", "driver123");
        listen(); // the driver's screen took the listener
        long kept = DriverTest.riderOrder(DriverTest.order("Freedom Square", LAT, LNG)), other = DriverTest.riderOrder(DriverTest.order("Vake Park", 41.7113, 44.7505));
        DriverTest.assign(kept);
        update();
        assertEquals(String.valueOf(kept), readout.get("id"));
        // The kept order is taken away from the driver and the other is assigned, so only the
        // service's own copy still ties the driver to the kept order.
        server.orders.get(kept).put("driverId", 3); // the server now gives the driver another order
        DriverTest.assign(other);
        update();
        assertEquals(String.valueOf(kept), readout.get("id"));
    }

    @Test
    public void aStatusSetOnThePhoneIsNotUndoneByAnOlderAnswer() throws Exception {
        long id = DriverTest.riderOrder(DriverTest.order("Freedom Square", LAT, LNG));
        DriverTest.assign(id).put("status", "driverOnPlace");
        DriverActivity screen = (DriverActivity) logIn("driver@example.com", "driver123");
        // The service is only created here. The fix below lets it load the on-place order onto the
        // meter.
        ServiceController<BGService> service = Robolectric.buildService(BGService.class).create();
        fix(LAT, LNG);
        waitFor(() -> !Order.isNull(Taxometer.getOrder()));

        BGService.sendUpdateOrderRequest(new JSONObject().put("lat", LAT).put("lng", LNG)); // answered "on place"
        // Polls for up to about 5 s until the main looper has work queued, which is the answer to
        // the request above.
        for (int i = 0; i < 1000 && shadowOf(Looper.getMainLooper()).isIdle(); i++) Thread.sleep(5); // the answer waits for the main thread
        synchronized (server) { // the server is busy: the trip start below waits there
            ShadowSystemClock.advanceBy(Duration.ofMillis(1));
            // The trip start is sent, but the server cannot answer it while the lock is held.
            BGService.handleOrderStatusChange(new Order().set("action", "tripStarted").set("orderId", String.valueOf(id)));
            shadowOf(Looper.getMainLooper()).idle(); // the older answer is handled
            service.startCommand(0, 1); // the service shows its order again
            shadowOf(Looper.getMainLooper()).idle();
            // The screen shows the status set on the phone, not the older on-place answer handled
            // just before.
            assertEquals("Trip started", ((TextView) screen.findViewById(R.id.driver_order_status)).getText().toString());
        }
        // Once the lock is released, the server applies the trip start and the meter's order
        // agrees with it.
        waitFor(() -> "tripStarted".equals(server.orders.get(id).optString("status")) && "tripStarted".equals(new Order(Taxometer.getOrder()).get("status")));
        service.destroy();
    }
}
