/*
 * Drives the driver's app end to end against the test server: logging in, running BGService as the
 * system would, feeding simulated GPS fixes, and reading the driver's screen, notification sound
 * and dialogs. Orders come from a separate raw WebSocket logged in as a rider. They are then
 * assigned by editing the server's order map directly. Each test starts with the static service
 * and meter state cleared, the server's orders emptied and the seed driver busy, and the service
 * is destroyed afterwards. DriverRulesTest reuses the static helpers.
 */
package com.solrabex.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.neovisionaries.ws.client.WebSocket;
import com.neovisionaries.ws.client.WebSocketAdapter;
import com.neovisionaries.ws.client.WebSocketFactory;
import com.solrabex.app.activities.AirportActivity;
import com.solrabex.app.activities.DriverActivity;
import com.solrabex.app.activities.InstructionActivity;
import com.solrabex.app.entities.Order;
import com.solrabex.app.entities.User;
import com.solrabex.app.widgets.CurrentOrdersView;

import java.time.Duration;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSystemClock;

/** The driver's screen, his background service, the trip meter and the start after boot. */
public class DriverTest extends BackendTestBase {

    static final double LAT = 41.6934, LNG = 44.8015; // Freedom Square, where the seed driver stands
    /**
     * runService builds this once and reuses it; riderScreen destroys it and sets it back to null.
     */
    private ServiceController<BGService> service;

    @Before
    public void freshDriver() throws Exception {
        resetDriverState();
        server.orders.clear();
        // The driver starts busy, so the status click in goFree turns him free.
        server.findUser("driver@example.com").put("workingStatus", "busy");
    }

    @After
    public void stopService() {
        if (service != null) service.destroy();
    }

    /** The service's and meter's static state, which a phone loses with the app's process. */
    static void resetDriverState() throws Exception {
        // A null order clears the meter. The fields below are reached by name through reflection,
        // so renaming them in BGService or Taxometer breaks these tests only at run time.
        Taxometer.updateOrder(null);
        for (String name : new String[]{"currentOrder", "accessibleOrders", "plannedOrders", "changeStatusRequest", "updateOrderListener"})
            setStatic(BGService.class, name, null);
        setStatic(BGService.class, "iter", 0);
        setStatic(Taxometer.class, "lastUpdateTime", 0L);
        setStatic(Taxometer.class, "lastSendUpdateTime", 0L);
    }

    @Test
    public void driverGoesFreeAndHisLocationsReachTheServer() throws Exception {
        DriverActivity screen = driverScreen();
        assertEquals("Status: busy", text(screen, R.id.driver_button_status));
        assertEquals("Rating: 4.8", text(screen, R.id.driver_text_rating));
        goFree(screen);
        assertEquals("Status: free", text(screen, R.id.driver_button_status));
        assertEquals("free", server.findUser("driver@example.com").optString("workingStatus"));
        fix(41.7, 44.8);
        // The service sends the fix on; the wait lasts until the server's copy of the driver shows
        // the new latitude.
        waitFor(() -> server.findUser("driver@example.com").optDouble("lat") == 41.7);
    }

    @Test
    public void anOfferedOrderIsRejectedOrAccepted() throws Exception {
        // Both pick-ups lie within a few hundred metres of the driver's position.
        long rejected = riderOrder(order("Rustaveli Theatre", 41.699, 44.798)), taken = riderOrder(order("Dry Bridge Market", 41.6985, 44.803));
        DriverActivity screen = driverScreen();
        assertNull(alertSound()); // the service's ongoing notification is silent
        goFree(screen);
        ListView offered = screen.findViewById(R.id.driver_list_offered);
        waitFor(() -> offered.getCount() == 2);
        assertEquals(sound(R.raw.ring_bell_tone), alertSound()); // a new order rings the bell
        server.orders.get(taken).put("individualExpireTime", server.now() + 600000); // offered to him alone
        // The channel's sound changes to the tone for an order offered to this driver alone.
        waitFor(() -> sound(R.raw.ring_order).equals(alertSound()));

        // A rejected order leaves the offered list; an accepted one becomes the current order with
        // the server status driverIsComming.
        row(offered, rejected).findViewById(R.id.coming_order_reject).performClick();
        waitFor(() -> offered.getCount() == 1);
        row(offered, taken).findViewById(R.id.coming_order_accept).performClick();
        waitFor(() -> screen.findViewById(R.id.driver_current_order).getVisibility() == View.VISIBLE);
        assertEquals("Going to the pick-up", text(screen, R.id.driver_order_status));
        assertEquals("Dry Bridge Market", text(screen, R.id.driver_order_from));
        assertEquals("driverIsComming", server.orders.get(taken).optString("status"));

        // The rider's order card shows the seed driver's plate.
        CurrentOrdersView cards = riderScreen().findViewById(R.id.current_orders);
        waitFor(() -> cards.getOrderView(new Order().set("id", taken)) != null);
        assertEquals("TB-123-AA", ((TextView) cards.getOrderView(new Order().set("id", taken)).findViewById(R.id.order_plate)).getText().toString());
    }

    @Test
    public void aTripIsMeteredAndTheRiderSeesItsFare() throws Exception {
        long id = riderOrder(order("Freedom Square", LAT, LNG));
        assign(id).getJSONObject("tariff").put("minimal", 0); // fare: 2 + 1.2 a km, rounded up to 0.5
        DriverActivity screen = driverScreen();
        View action = screen.findViewById(R.id.driver_button_order_action);
        // The action button appears once the service has loaded the assigned order.
        waitFor(() -> action.isShown() && "On place".equals(text(screen, R.id.driver_button_order_action)));
        action.performClick();
        waitFor(() -> "driverOnPlace".equals(server.orders.get(id).optString("status")));
        assertEquals("Start trip", text(screen, R.id.driver_button_order_action));
        action.performClick();
        waitFor(() -> "tripStarted".equals(server.orders.get(id).optString("status")));
        for (int i = 1; i <= 5; i++) { // 40 m every 2 s
            ShadowSystemClock.advanceBy(Duration.ofSeconds(2));
            // 0.00036 degrees of latitude is about 40 m, so five fixes cover about 200 m at 20
            // m/s, below the meter's 30 m/s jump limit.
            fix(LAT + i * 0.00036, LNG);
        }
        // 0.2 km costs 2 + 0.24 = 2.24, rounded up to 2.5.
        waitFor(() -> "0.2 km / 0 min / 2.5 GEL".equals(text(screen, R.id.driver_order_meter)));
        assertEquals("Finish trip", text(screen, R.id.driver_button_order_action));
        action.performClick();
        waitFor(() -> "tripFinished".equals(server.orders.get(id).optString("status")));
        assertEquals(2.5, server.orders.get(id).optDouble("amount"), 0);

        riderScreen();
        // On the rider's side the finished trip is shown as a dialog with distance and fare.
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        assertEquals("0.2 km / 2.5 GEL", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
    }

    @Test
    public void aBookedOrderIsPlannedAndRemindedOf() throws Exception {
        // The order is booked an hour ahead of the server's clock.
        long id = riderOrder(order("Vake Park", 41.7113, 44.7505).put("bookedTime", server.now() + 60 * 60000));
        DriverActivity screen = driverScreen();
        goFree(screen);
        ListView offered = screen.findViewById(R.id.driver_list_offered), planned = screen.findViewById(R.id.driver_list_planned);
        waitFor(() -> offered.getCount() == 1);
        row(offered, id).findViewById(R.id.coming_order_accept).performClick();
        // Accepting a booked order moves it from the offered list to the planned one.
        waitFor(() -> planned.getCount() == 1 && offered.getCount() == 0);
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        server.advanceTime(31 * 60000); // half an hour before the booked time the reminder flag clears
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        assertEquals("A booked order of yours starts soon", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }

    @Test
    public void theAirportNamePlateAndTheInstructions() throws Exception {
        // The airport flag together with plate text is what shows the name-plate button.
        assign(riderOrder(order("Tbilisi International Airport", 41.6692, 44.9547).put("attributes", Order.FLAG_FROM_AIRPORT).put("plateText", "Mr. Smith")));
        DriverActivity screen = driverScreen();
        View plateButton = screen.findViewById(R.id.driver_button_airport);
        waitFor(plateButton::isShown);
        plateButton.performClick();
        assertEquals("Mr. Smith", text(start(AirportActivity.class), R.id.airport_text));

        screen.findViewById(R.id.driver_menu_instructions).performClick();
        ViewFlipper pages = start(InstructionActivity.class).findViewById(R.id.view_flipper);
        // The view's width places the touches in its left or right half.
        int width = pages.getWidth();
        // With from and to equal, touch is a tap; when they differ it is a swipe.
        touch(pages, width * 3 / 4, width / 4); // swipe to the left: next page
        assertEquals(1, pages.getDisplayedChild());
        touch(pages, width * 3 / 4, width * 3 / 4); // tap on the right half: next
        assertEquals(2, pages.getDisplayedChild());
        touch(pages, width / 4, width / 4); // tap on the left half: back
        assertEquals(1, pages.getDisplayedChild());
    }

    @Test
    public void bootStartsTheServiceForASavedDriverOnly() throws Exception {
        new User(new JSONObject().put("type", "driver")).save();
        app().sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(Looper.getMainLooper()).idle();
        // getNextStartedService takes the intent off the queue, so the later null check sees only
        // what the second broadcast started.
        assertEquals(BGService.class.getName(), shadowOf(app()).getNextStartedService().getComponent().getClassName());

        new User(new JSONObject().put("type", "rider")).save();
        app().sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(app()).getNextStartedService());
    }

    /** What the driver hears for the service's posted notification. */
    private static Uri alertSound() {
        // The sound is read from the channel of the service's notification.
        return channel(BGService.NOTIFICATION_ID).getSound();
    }

    private static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    private DriverActivity driverScreen() {
        // Login starts the service. runService then runs it, and the fix gives it a location
        // before the test goes on.
        DriverActivity screen = (DriverActivity) logIn("driver@example.com", "driver123");
        runService();
        fix(LAT, LNG);
        return screen;
    }

    /** Runs the service the app has just started, as the system would. */
    private void runService() {
        // Robolectric only records started services. This takes the recorded intent and calls
        // create and startCommand as the system would.
        Intent started = shadowOf(app()).getNextStartedService();
        assertEquals(BGService.class.getName(), started.getComponent().getClassName());
        // Reusing the controller keeps one service instance across restarts, as on a device.
        if (service == null) service = Robolectric.buildService(BGService.class, started).create();
        service.startCommand(0, 1);
    }

    private void goFree(DriverActivity screen) {
        screen.findViewById(R.id.driver_button_status).performClick();
        // The status change starts the service again, so it is run once the saved user shows the
        // free status.
        waitFor(() -> User.STATUS_FREE.equals(User.getSavedUser().get("workingStatus")));
        runService();
    }

    /** The rider's phone: the driver's service gone, a fresh app the rider logs into. */
    private Activity riderScreen() throws Exception {
        service.destroy();
        service = null;
        while (shadowOf(app()).getNextStartedActivity() != null) ; // the driver's screens, raised by the service
        User.removeSavedUser();
        // Clearing User's static instance keeps the driver's in-memory user from carrying over to
        // the rider's login.
        setStatic(User.class, "instance", null);
        return logIn("rider@example.com", "rider123");
    }

    static void fix(double lat, double lng) {
        fix(lat, lng, 5);
    }

    /** A fix from the simulated GPS receiver (accuracy in metres). */
    static void fix(double lat, double lng, float accuracy) {
        LocationService.getLocation(); // the app listens to the GPS
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(lat);
        fix.setLongitude(lng);
        fix.setAccuracy(accuracy);
        // The time and elapsed-realtime stamps come from the shadow clock, so the meter's
        // intervals follow ShadowSystemClock.advanceBy.
        fix.setTime(System.currentTimeMillis());
        fix.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        shadowOf((LocationManager) app().getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
        // Idling the main looper runs the location listeners before the caller goes on.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** An order as ClientActivity sends it, from a place to the railway station. */
    static JSONObject order(String from, double lat, double lng) throws Exception {
        return new JSONObject().put("pickUpAddress", from).put("pickUpLat", lat).put("pickUpLng", lng).put("comment", "")
                .put("dropOffAddress", "Tbilisi Central Railway Station").put("dropOffLat", 41.7219).put("dropOffLng", 44.798);
    }

    /** The rider's phone orders a car (rider_new) over its own connection; returns the order's id. */
    static long riderOrder(JSONObject order) throws Exception {
        // The socket's listener fills this queue from its own thread, and the test waits on it
        // with timeouts.
        BlockingQueue<String> answers = new LinkedBlockingQueue<>();
        WebSocket rider = new WebSocketFactory().createSocket(server.wsUri()).addListener(new WebSocketAdapter() {
            @Override public void onTextMessage(WebSocket socket, String text) {
                // Only text frames starting with a brace, which are JSON answers, are kept.
                if (text.startsWith("{")) answers.add(text);
            }
        }).connect();
        rider.sendText(new JSONObject().put("route", "user_login").put("rId", 1)
                .put("data", new JSONObject().put("login", "rider@example.com").put("password", "rider123")).toString());
        // Waits up to 5 s for the login answer and discards it, so the order is sent on a
        // logged-in socket.
        answers.poll(5, TimeUnit.SECONDS);
        rider.sendText(new JSONObject().put("route", "rider_new").put("rId", 2).put("data", order).toString());
        // If no answer comes within 5 s, poll gives null and the parse throws, which fails the
        // test.
        JSONObject answer = new JSONObject(answers.poll(5, TimeUnit.SECONDS));
        rider.disconnect();
        return answer.getJSONObject("data").getLong("id");
    }

    /** The order as the server has it once the seed driver accepted it. */
    static JSONObject assign(long id) throws Exception {
        // Edits the server's stored order in place and returns it, so callers can chain further
        // changes. Driver id 2 is the seed driver, due in a minute.
        return server.orders.get(id).put("status", "driverIsComming").put("driverId", 2).put("arrivalTime", server.now() + 60000);
    }

    private static View row(ListView list, long id) {
        // populateItems builds the row views, so the child lookups below find them.
        shadowOf(list).populateItems();
        for (int i = 0; i < list.getChildCount(); i++)
            if (((Order) list.getItemAtPosition(i)).get("id").equals(String.valueOf(id))) return list.getChildAt(i);
        throw new AssertionError("no row for order " + id);
    }

    /** Starts the next activity of this type the app asked for (the service also raises the driver's screen). */
    private static Activity start(Class<? extends Activity> type) {
        Intent next;
        // Other started activities, such as the driver's screen that the service raises, are
        // skipped until one of the asked type is found.
        do next = shadowOf(app()).getNextStartedActivity();
        while (!type.getName().equals(next.getComponent().getClassName()));
        return Robolectric.buildActivity(type, next).setup().get();
    }

    private static void touch(View view, float from, float to) {
        // DOWN and UP share the height 100 and differ only in x.
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, from, 100, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, to, 100, 0));
    }

    private static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }
}
