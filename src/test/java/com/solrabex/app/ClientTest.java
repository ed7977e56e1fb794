/*
 * End-to-end Robolectric tests of the rider screen, run against the test server that
 * BackendTestBase starts for the class. Before each test the base class resets app statics and
 * waits for the socket, then seedServer restores the server's users and clears its orders. Most
 * tests free a driver on the server, then call open, which fakes a fix, logs in, builds
 * ClientActivity step by step and grabs its map into the screen, controller and map fields. Tests
 * drive the UI through click, touch and tap, which step the clock a millisecond first so requests
 * get distinct ids. waitFor or nextRound then let the screen's polling loops see server-side
 * changes made by editing the server's JSON in place.
 */
package com.solrabex.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.location.Location;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.TextView;

import androidx.drawerlayout.widget.DrawerLayout;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.solrabex.app.activities.ClientActivity;
import com.solrabex.app.activities.LoginActivity;
import com.solrabex.app.entities.Order;
import com.solrabex.app.utils.MapWrapper;
import com.solrabex.app.widgets.AutocompleteEditText;
import com.solrabex.app.widgets.CurrentOrdersView;
import com.solrabex.app.widgets.DateTimePicker;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.Callable;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowToast;

import uk.co.deanwild.materialshowcaseview.MaterialShowcaseView;

/** The rider's main screen against the backend stand-in: addresses, estimate, orders, active orders, frame. */
public class ClientTest extends BackendTestBase {

    /**
     * Each pair is {latitude, longitude}; the same arrays feed locate for device fixes,
     * freeDriverAt for driver positions, and exact LatLng comparisons in carShownAt and camera
     * checks.
     */
    static final double[] FREEDOM_SQ = {41.6934, 44.8015}, AIRPORT = {41.6692, 44.9547}, STATION = {41.7219, 44.7980};

    /**
     * Set by open; tests read views through it via v, text and the card helpers.
     */
    ClientActivity screen;
    /**
     * Kept so a test can walk the screen through pause, stop and destroy itself.
     */
    ActivityController<ClientActivity> controller;
    /**
     * Filled by the getMapAsync callback in open, so it is null until open has idled once after
     * that call.
     */
    GoogleMap map;

    // ---- addresses and estimate

    @Test
    public void mapAndTypingSetAddressesAndTheEstimateShowsTimeFareAndCar() throws Exception {
        // Freed before open so the estimates made while the screen opens already see a car.
        freeDriverAt(STATION);
        open(FREEDOM_SQ);
        assertEquals("Freedom Square, Tbilisi, Georgia", text(R.id.text_pickup_location));
        while (tip() != null) dismissTip();
        // the rider drags the map 1100 px to the left: the camera goes ~490 m east
        touch(MotionEvent.ACTION_DOWN, 200, 235);
        touch(MotionEvent.ACTION_MOVE, -900, 235);
        touch(MotionEvent.ACTION_UP, -900, 235);
        // Both the address lookup (progress gone) and a fresh time estimate must land before the
        // new address can be read.
        waitFor(() -> v(R.id.pointer_progress).getVisibility() == View.GONE && v(R.id.pickup_about_time).isShown());
        assertEquals("Bridge of Peace, Tbilisi, Georgia", text(R.id.text_pickup_location));
        // The pickup takes the camera's centre point itself, not the geocoded coordinates of the
        // address found there.
        assertEquals(map.getCameraPosition().target, ((AutocompleteEditText) v(R.id.text_pickup_location)).getAddress().getLatLng());
        // The time text is built from the whole-minute estimate the server returns for the driver
        // at STATION, here 6.
        assertEquals(screen.getString(R.string.estimated_time, 6), text(R.id.pickup_about_time));
        assertTrue(carShownAt(STATION));

        // The first press on the request button opens the additions panel instead of ordering, as
        // backClosesTheDrawerThenTheAdditionsPanel shows.
        click(v(R.id.button_request));
        // Dispatched as a real down/up touch through the screen rather than performClick.
        tap(v(R.id.dropoff_edit_button));
        AutocompleteEditText dropoff = (AutocompleteEditText) v(R.id.text_dropoff_location);
        assertTrue(dropoff.isFocused());
        waitFor(() -> v(R.id.pointer_progress).getVisibility() == View.GONE);
        dropoff.setText("rustaveli");
        // The typed text is sent for suggestions; exactly one match comes back from the server.
        waitFor(() -> dropoff.getAdapter().getCount() == 1);
        // Robolectric reports the window as GONE, so the field can't open its drop-down by itself
        dropoff.showDropDown();
        idle();
        // The drop-down opened just above is the latest popup window, and its content view is the
        // suggestions list.
        ListView list = (ListView) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        list.performItemClick(list.getChildAt(0), 0, 0);
        LatLng theatre = new LatLng(41.699, 44.798);
        // Choosing a suggestion moves the camera to its point asynchronously, so the test waits
        // for the target.
        waitFor(() -> theatre.equals(map.getCameraPosition().target));
        assertEquals("Rustaveli Theatre, Rustaveli Avenue, Tbilisi, Georgia", dropoff.getAddress().getStringAddress());
        assertEquals(theatre, dropoff.getAddress().getLatLng());
        // The pickup stays put even though the camera moved, because the camera now sets the
        // drop-off.
        assertEquals("Bridge of Peace, Tbilisi, Georgia", text(R.id.text_pickup_location));
        // the next round of the estimate loop prices the trip
        nextRound(() -> v(R.id.dropoff_about_price).isShown());
        // The fare range is formatted as lower bound, upper bound and currency, here 5 to 6.5 GEL.
        assertEquals(screen.getString(R.string.estimated_amount, "5", "6.5", "GEL"), text(R.id.dropoff_about_price));
    }

    @Test
    public void requestingWithNoCarNearbyIsRefused() throws Exception {
        freeDriverAt(STATION);
        open(FREEDOM_SQ);
        waitFor(() -> v(R.id.pickup_about_time).isShown());
        // findUser gives the server's stored user object, so this put changes what the next
        // estimate answers.
        server.findUser("driver@example.com").put("workingStatus", "busy");
        waitFor(() -> !v(R.id.pickup_about_time).isShown()); // the next estimate has no car
        // First press opens the additions panel, second press tries to order and is refused.
        click(v(R.id.button_request));
        click(v(R.id.button_request));
        assertEquals(screen.getString(R.string.no_cars_nearby), ShadowToast.getTextOfLatestToast());
        // The refusal happens on the device; no order reaches the server.
        assertTrue(server.orders.isEmpty());
    }

    // ---- ordering

    @Test
    public void orderNowShowsCardAndWaitDialogAndASecondOrderAsksFirst() throws Exception {
        freeDriverAt(STATION);
        open(FREEDOM_SQ);
        JSONObject order = order("Blue door");
        assertEquals("Freedom Square, Tbilisi, Georgia", order.getString("pickUpAddress"));
        assertEquals("Blue door", order.getString("comment"));
        // Ordering now sends no bookedTime at all rather than a null or zero.
        assertFalse(order.has("bookedTime"));
        assertEquals(screen.getString(R.string.order_accepted_wait_driver), message());
        assertEquals(screen.getString(R.string.looking_for_driver), cardText(0, R.id.order_status));

        // Dismissed so the next latest dialog is the one the second order raises.
        ShadowAlertDialog.getLatestAlertDialog().dismiss();
        click(v(R.id.button_request));
        // Without waiting, the request would land while an estimate is in flight and be refused as
        // no cars nearby.
        waitFor(this::estimated);
        click(v(R.id.button_request));
        assertEquals(screen.getString(R.string.are_you_sure_order_one_more), message());
        // Two confirmations: the extra-order question, then the usual confirm-order dialog.
        confirm();
        confirm();
        waitFor(() -> orders().getOrdersCount() == 2);
        assertEquals(2, server.orders.size());
        // left with orders active, the screen keeps polling and locating; destroyed, it stops
        controller.pause().stop();
        assertTrue(screenStillRuns());
        controller.destroy();
        assertFalse(screenStillRuns());
    }

    @Test
    public void bookedAheadSendsThePickersTime() throws Exception {
        freeDriverAt(STATION);
        open(FREEDOM_SQ);
        click(v(R.id.button_request));
        click(v(R.id.time_switch));
        assertTrue(v(R.id.date_time_picker_pickup).isShown());
        // the rider picks the next day
        Calendar day = new GregorianCalendar(TimeZone.getTimeZone("UTC"));
        DateTimePicker picker = (DateTimePicker) v(R.id.date_time_picker_pickup);
        day.setTimeInMillis(picker.getTimeMillis() + 24 * 3600000L);
        ((DatePicker) v(R.id.date_picker_pickuptime)).updateDate(day.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DAY_OF_MONTH));
        long picked = picker.getTimeMillis();
        // Shows the date change took effect, moving the time most of a day past the server's
        // clock.
        assertTrue(picked > server.now() + 20 * 3600000L);
        // a minute tick moves the earliest time, not the picked one; the picker listens while it is shown
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(Intent.ACTION_TIME_TICK));
        idle();
        assertEquals(picked, picker.getTimeMillis());
        ViewGroup parent = (ViewGroup) picker.getParent();
        int at = parent.indexOfChild(picker);
        // Detaching and reattaching twice must leave exactly one tick receiver, so registration
        // follows attach and detach without piling up.
        for (int i = 0; i < 2; i++) {
            parent.removeView(picker);
            parent.addView(picker, at);
        }
        assertEquals(1, receivers(Intent.ACTION_TIME_TICK));
        JSONObject order = order("");
        // The exact millisecond value read from the picker is what the order carries.
        assertEquals(picked, order.getLong("bookedTime"));
        assertEquals(screen.getString(R.string.driver_details_will_be_available), message());
        assertEquals(screen.getString(R.string.order_accepted), cardText(0, R.id.order_status));
    }

    @Test
    public void airportPickupShowsAirportFieldsAndSendsThePlate() throws Exception {
        // Close to AIRPORT but not on it, so the airport pickup has a car nearby.
        freeDriverAt(new double[]{41.6700, 44.9500});
        open(AIRPORT);
        click(v(R.id.button_request));
        assertTrue(v(R.id.order_additional_airport).isShown());
        // At the airport the time switch is hidden; the booked time is set without it, as the
        // assertion on bookedTime shows.
        assertFalse(v(R.id.time_switch).isShown());
        assertEquals("Nino Beridze", text(R.id.order_additional_airport_name));
        ((TextView) v(R.id.order_additional_airport_number)).setText("A9 123");
        JSONObject order = order("");
        // Compared as a raw number; the check is that the airport order sets this exact attribute
        // value.
        assertEquals(8192, order.getInt("attributes"));
        assertEquals("Nino Beridze", order.getString("plateText"));
        assertEquals("A9 123", order.getString("flightNumber"));
        assertTrue(order.getLong("bookedTime") > server.now());
    }

    @Test
    public void unconfirmedPhoneIsVerifiedAndTheOrderSentAgain() throws Exception {
        // The server will refuse orders from this rider until the code is entered.
        server.findUser("rider@example.com").put("phoneConfirmed", false).put("code", "12345");
        freeDriverAt(STATION);
        open(FREEDOM_SQ);
        click(v(R.id.button_request));
        waitFor(this::estimated);
        click(v(R.id.button_request));
        // Confirms the order; the server's refusal then brings up the phone verification dialog.
        confirm();
        waitFor(() -> ShadowAlertDialog.getLatestDialog().findViewById(R.id.verify_phone_edit_code) != null);
        // The first attempt stored nothing, so the single order below comes from the resend.
        assertTrue(server.orders.isEmpty());
        // A fresh millisecond so the verification request does not share an id with the refused
        // order request.
        ShadowSystemClock.advanceBy(Duration.ofMillis(1));
        ((TextView) ShadowAlertDialog.getLatestDialog().findViewById(R.id.verify_phone_edit_code)).setText("12345");
        waitFor(() -> orders().getOrdersCount() == 1);
        assertEquals(1, server.orders.size());
        assertTrue(server.findUser("rider@example.com").getBoolean("phoneConfirmed"));
    }

    // ---- active orders

    @Test
    public void cardFollowsTheOrderToTheRating() throws Exception {
        freeDriverAt(STATION);
        open(FREEDOM_SQ);
        JSONObject order = order("");
        // Kept to check it closes when a driver is found, and to tell the later rating dialog
        // apart from it.
        AlertDialog wait = ShadowAlertDialog.getLatestAlertDialog();
        // the driver accepts: the screen learns it from its own poll
        order.put("status", "driverIsComming").put("driverId", 2).put("arrivalTime", server.now() + 6 * 60000);
        // Nothing is pushed; the card changes only after the screen's next poll reads the edited
        // order.
        nextRound(() -> cardText(0, R.id.order_plate).equals("TB-123-AA"));
        assertEquals("White Toyota", cardText(0, R.id.order_car_model));
        assertTrue(card(0).findViewById(R.id.order_driver_car).isShown());
        assertTrue(cardText(0, R.id.order_status).startsWith(screen.getString(R.string.will_be_in)));
        assertFalse(wait.isShowing());
        assertEquals(screen.getString(R.string.driver_coming), notification());
        // The channel's sound URI is built from this raw resource id through sound(int).
        assertChannel(2131558401);
        // With a driver assigned the camera moves to the driver's position at STATION.
        assertEquals(new LatLng(STATION[0], STATION[1]), map.getCameraPosition().target);

        order.put("status", "driverOnPlace");
        nextRound(() -> cardText(0, R.id.order_status).equals(screen.getString(R.string.driver_onplace)));
        assertEquals(screen.getString(R.string.driver_onplace), notification());
        assertChannel(2131558402);
        // Once the driver is on place the card no longer offers cancelling.
        assertFalse(card(0).findViewById(R.id.order_cancel).isShown());

        order.put("status", "tripFinished").put("amount", 12).put("distance", 3.4);
        // The rating dialog is recognised as a showing dialog that is not the earlier wait dialog.
        nextRound(() -> ShadowAlertDialog.getLatestAlertDialog() != wait && ShadowAlertDialog.getLatestAlertDialog().isShowing());
        AlertDialog rating = ShadowAlertDialog.getLatestAlertDialog();
        // Distance comes first and the amount prints as a double, so the integer 12 shows as 12.0.
        assertEquals("3.4 km / 12.0 GEL", shadowOf(rating).getTitle().toString());
        ((RatingBar) rating.findViewById(R.id.rating_dialog_rating)).setRating(5);
        ((TextView) rating.findViewById(R.id.rating_dialog_comment)).setText("Thanks");
        // Sending the rating writes rate and rateComment onto the server's order and removes the
        // card.
        click(rating.getButton(DialogInterface.BUTTON_POSITIVE));
        waitFor(() -> orders().getOrdersCount() == 0);
        assertFalse(rating.isShowing());
        assertEquals(5, order.getDouble("rate"), 0);
        assertEquals("Thanks", order.getString("rateComment"));
    }

    @Test
    public void cardPhoneDialsTheOperatorAndCancelRemovesTheOrder() throws Exception {
        freeDriverAt(STATION);
        open(FREEDOM_SQ);
        JSONObject order = order("");
        // The card's phone button opens the dialer instead of calling directly.
        click(card(0).findViewById(R.id.order_phone));
        Intent dial = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:+995322000000", dial.getDataString());

        click(card(0).findViewById(R.id.order_cancel));
        assertEquals(screen.getString(R.string.are_you_sure_cancel_order), message());
        confirm();
        waitFor(() -> orders().getOrdersCount() == 0);
        // Cancelling changes the server order's status rather than deleting it.
        assertEquals("canceled", order.getString("status"));
        // An update for an id with no card is ignored instead of adding a card.
        orders().update(new Order().set("id", "999").set("status", "canceled")); // one the screen never showed
        assertEquals(0, orders().getOrdersCount());
    }

    // ---- frame

    @Test
    public void helperTourShowsOnce() {
        open(FREEDOM_SQ);
        // The three tips come in this order, each one's title being the first child of its content
        // group.
        for (int title : new int[]{R.string.my_location_helper_title, R.string.pointer_helper_title, R.string.next_helper_title}) {
            assertEquals(screen.getString(title), ((TextView) ((ViewGroup) tip().getChildAt(0)).getChildAt(0)).getText().toString());
            dismissTip();
        }
        assertNull(tip());
        // A new screen with the same app state shows no tip, so the tour being done outlives the
        // screen.
        screen = Robolectric.buildActivity(ClientActivity.class).setup().get();
        idle();
        assertNull(tip());
    }

    @Test
    public void backClosesTheDrawerThenTheAdditionsPanel() {
        open(FREEDOM_SQ);
        DrawerLayout drawer = (DrawerLayout) v(R.id.drawer_layout);
        click(v(R.id.button_request));
        click(v(R.id.button_drawer_toggle));
        // drawn() always returns true; it is there to draw a frame each round so the drawer's
        // slide can finish.
        waitFor(() -> drawn() && drawer.isDrawerOpen(Gravity.START));
        click(v(R.id.menu_call_operator));
        assertEquals("tel:+995322000000", shadowOf(screen).getNextStartedActivity().getDataString());
        // The first back closes only the drawer; the additions panel stays open.
        screen.onBackPressed();
        waitFor(() -> drawn() && !drawer.isDrawerOpen(Gravity.START));
        assertTrue(v(R.id.overlay_order_additions).isShown());
        screen.onBackPressed();
        // The second back closes the panel and the request button goes back to its first-step
        // label.
        assertFalse(v(R.id.overlay_order_additions).isShown());
        assertEquals(screen.getString(R.string.next), text(R.id.button_request));
    }

    @Test
    public void myLocationButtonMovesTheCameraToTheDevice() {
        // No fix at all, so the my-location button can only report an unknown location.
        open(null);
        click(v(R.id.button_mylocation));
        assertEquals(screen.getString(R.string.unknown_location), ShadowToast.getTextOfLatestToast());
        locate(STATION);
        click(v(R.id.button_mylocation));
        assertEquals(new LatLng(STATION[0], STATION[1]), map.getCameraPosition().target);
        // Zoom 18 is set by the button, not kept from the previous camera.
        assertEquals(18f, map.getCameraPosition().zoom, 0);
    }

    // ---- helpers

    /** Each test starts from the seed: no orders, the driver busy. */
    @Before
    public void seedServer() throws Exception {
        // The base class's @Before runs first in JUnit 4, so the app is already connected when the
        // seed is restored.
        server.orders.clear();
        JSONArray users = server.seed.getJSONArray("users");
        // Copied through a string so edits made during a test change only the copy, never the seed
        // itself; entries are keyed by id, so seeded users replace earlier ones.
        for (int i = 0; i < users.length(); i++)
            server.users.put(users.getJSONObject(i).getLong("id"), new JSONObject(users.getJSONObject(i).toString()));
    }

    /** The device is at place (or has no fix); the rider logs in and the rider screen's map is ready. */
    void open(double[] place) {
        // Located before login so the screen has a fix when it opens.
        if (place != null) locate(place);
        MapWrapper.isMapMoving = false; // static: a suggestion chosen in an earlier test leaves it set
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((TextView) login.findViewById(R.id.login_edit_login)).setText("rider@example.com");
        ((TextView) login.findViewById(R.id.login_edit_password)).setText("rider123");
        // Uses click so login also happens a millisecond after any earlier request.
        click(login.findViewById(R.id.login_button_login));
        waitFor(() -> shadowOf(login).peekNextStartedActivity() != null);
        // the map's first estimate and the first poll would share a frozen millisecond, so a request id
        controller = Robolectric.buildActivity(ClientActivity.class, shadowOf(login).getNextStartedActivity()).create();
        // Runs the work posted during create before the clock steps forward.
        idle();
        ShadowSystemClock.advanceBy(Duration.ofMillis(1));
        screen = controller.start().postCreate(null).resume().visible().get();
        // The pickup address is set only once the first lookup for the camera position has
        // returned.
        waitFor(() -> ((AutocompleteEditText) v(R.id.text_pickup_location)).getAddress() != null);
        waitFor(() -> v(R.id.pointer_progress).getVisibility() == View.GONE);
        ((MapWrapper) screen.getFragmentManager().findFragmentById(R.id.map)).getMapAsync(m -> map = m);
        idle();
    }

    static void locate(double[] place) {
        Location l = new Location(LocationManager.GPS_PROVIDER);
        l.setLatitude(place[0]);
        l.setLongitude(place[1]);
        // Stamped with the current time so the fix counts as fresh.
        l.setTime(System.currentTimeMillis());
        // Delivered through Robolectric's location manager to whatever the app has registered; the
        // idle lets the callbacks run.
        shadowOf((LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE)).simulateLocation(l);
        idle();
    }

    static void freeDriverAt(double[] place) throws Exception {
        // Edits the server's stored user in place; the position is what later estimates and car
        // markers use.
        server.findUser("driver@example.com").put("workingStatus", "free").put("lat", place[0]).put("lng", place[1]);
    }

    /** Next, comment, Order, OK in the confirmation: returns the order the server stored. */
    JSONObject order(String comment) {
        waitFor(() -> v(R.id.pickup_about_time).isShown());
        // Some tests open the additions panel themselves first; a second press here would place
        // the order too early.
        if (!v(R.id.overlay_order_additions).isShown()) click(v(R.id.button_request));
        ((TextView) v(R.id.edit_order_comment)).setText(comment);
        waitFor(this::estimated);
        click(v(R.id.button_request));
        // Ordering always asks through this confirm dialog first; the title check makes sure the
        // right dialog is confirmed.
        assertEquals(screen.getString(R.string.confirm_order), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
        // Counted before, so the helper also works when cards already exist, as with a second
        // order.
        int before = orders().getOrdersCount();
        confirm();
        waitFor(() -> orders().getOrdersCount() == before + 1);
        // Picks the order with the largest key, which is taken to be the one just created.
        return server.orders.get(server.orders.keySet().stream().max(Long::compare).get());
    }

    /** An estimate has come back: while one is in flight the screen refuses an order as "no cars". */
    boolean estimated() { return v(R.id.pickup_about_time).getTag() != null; }

    /** Waits for the next round of the 7 s loops, time running 2.5x (the 5 s heartbeat stays within 15 s). */
    static void nextRound(Callable<Boolean> condition) {
        // Each waitFor round sleeps 20 ms and advances 20 ms, plus 30 ms here, so simulated time
        // runs 50 ms per 20 ms real, 2.5x.
        waitFor(() -> {
            ShadowSystemClock.advanceBy(Duration.ofMillis(30));
            return condition.call();
        });
    }

    static String message() { return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString(); }

    static void confirm() { click(ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE)); }

    /** A click a millisecond after the last request (requests sent in one millisecond share an id). */
    static void click(View view) {
        // Without this step two quick actions would fall in one frozen millisecond and their
        // requests would share an id.
        ShadowSystemClock.advanceBy(Duration.ofMillis(1));
        view.performClick();
        idle();
    }

    static void idle() { shadowOf(Looper.getMainLooper()).idle(); }

    View v(int id) { return screen.findViewById(id); }

    String text(int id) { return ((TextView) v(id)).getText().toString(); }

    CurrentOrdersView orders() { return (CurrentOrdersView) v(R.id.current_orders); }

    /**
     * Cards sit inside the first child of the orders view, so index i counts cards from the top.
     */
    View card(int i) { return ((ViewGroup) orders().getChildAt(0)).getChildAt(i); }

    String cardText(int i, int id) { return ((TextView) card(i).findViewById(id)).getText().toString(); }

    /** The posted notification's channel plays this sound and vibrates with the builder's pattern. */
    static void assertChannel(int soundId) {
        // Notifications are posted under the screen's REQUEST_CODE as id, so the test reads that
        // one notification's channel.
        NotificationChannel channel = channel(ClientActivity.REQUEST_CODE);
        assertEquals(sound(soundId), channel.getSound());
        assertTrue(channel.shouldVibrate());
        assertArrayEquals(new long[]{500, 300, 200, 100, 100, 100}, channel.getVibrationPattern());
    }

    static String notification() {
        NotificationManager nm = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        // Reads the body text of that same notification, the place where the status message shows.
        return shadowOf(nm).getNotification(ClientActivity.REQUEST_CODE).extras.getCharSequence(Notification.EXTRA_TEXT).toString();
    }

    /** The rider screen's loops (posts on its static handler) or its location subscription are still there. */
    static boolean screenStillRuns() throws Exception {
        // Both fields are private statics, read by reflection.
        Field handler = ClientActivity.class.getDeclaredField("handler"), listeners = LocationService.class.getDeclaredField("locationChangedListeners");
        handler.setAccessible(true);
        listeners.setAccessible(true);
        // Message what 0 stands for the loops; the listener map is keyed by the string
        // "MainActivity".
        return ((Handler) handler.get(null)).hasMessages(0) || ((Map<?, ?>) listeners.get(null)).containsKey("MainActivity");
    }

    @SuppressWarnings("unchecked")
    boolean carShownAt(double[] place) throws Exception {
        Field markers = GoogleMap.class.getDeclaredField("markers"); // what the stand-in map shows
        markers.setAccessible(true);
        // Positions must match exactly, so the car marker has to sit on the driver's coordinates
        // without any offset.
        return ((List<Marker>) markers.get(map)).stream().anyMatch(m -> m.isVisible() && m.getPosition().equals(new LatLng(place[0], place[1])));
    }

    /** Draws a frame: the drawer's slide moves on. */
    boolean drawn() {
        // Draws into a 320 by 470 bitmap only to move animations along; the pixels are thrown
        // away.
        screen.getWindow().getDecorView().draw(new Canvas(Bitmap.createBitmap(320, 470, Bitmap.Config.ARGB_8888)));
        return true;
    }

    ViewGroup tip() {
        ViewGroup decor = (ViewGroup) screen.getWindow().getDecorView();
        for (int i = 0; i < decor.getChildCount(); i++)
            if (decor.getChildAt(i) instanceof MaterialShowcaseView) return (ViewGroup) decor.getChildAt(i);
        return null;
    }

    /**
     * Child 2 of the tip's content group is the button that dismisses it.
     */
    void dismissTip() { click(((ViewGroup) tip().getChildAt(0)).getChildAt(2)); }

    void touch(int action, float x, float y) {
        ShadowSystemClock.advanceBy(Duration.ofMillis(1));
        // Down time and event time are the same uptime, so every event starts a new gesture
        // timeline.
        long t = SystemClock.uptimeMillis();
        screen.dispatchTouchEvent(MotionEvent.obtain(t, t, action, x, y, 0));
    }

    /** A finger tap on the view's centre, through the screen. */
    void tap(View view) {
        int[] p = new int[2];
        view.getLocationOnScreen(p);
        // On-screen position plus half the size gives the centre in the same coordinates
        // dispatchTouchEvent uses.
        float x = p[0] + view.getWidth() / 2f, y = p[1] + view.getHeight() / 2f;
        touch(MotionEvent.ACTION_DOWN, x, y);
        touch(MotionEvent.ACTION_UP, x, y);
        idle();
    }
}
