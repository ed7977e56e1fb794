package com.solrabex.app;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.widget.EditText;

import com.neovisionaries.ws.client.WebSocketState;
import com.solrabex.app.activities.LoginActivity;
import com.solrabex.app.connectivity.WS;
import com.solrabex.app.entities.User;
import com.solrabex.app.utils.Geocoding;
import com.solrabex.stubserver.StubServer;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.HashMap;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSystemClock;

/** Starts the backend stand-in for a test class and points the app at it before MyApp starts. */
@RunWith(RobolectricTestRunner.class)
public abstract class BackendTestBase {

    protected static StubServer server;

    @BeforeClass
    public static void startServer() throws Exception {
        server = StubServer.start(0, 0);
        System.setProperty("solrabex.ws", server.wsUri());
        System.setProperty("solrabex.geocoding", server.geocodingBase());
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    /** Each test starts as a fresh install: no saved user, no location, connected to the server. */
    @Before
    public void freshApp() throws Exception {
        setStatic(User.class, "instance", null);
        setStatic(LocationService.class, "instance", null);
        setStatic(LocationService.class, "bestLocation", null);
        setStatic(LocationService.class, "locationChangedListeners", new HashMap<>());
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        waitFor(() -> WS.getConnection().getState() == WebSocketState.OPEN);
    }

    /** A geocoding answer that lands after the test would run in the next test's setup: let it land now. */
    @After
    public void geocodingDone() {
        waitFor(() -> Thread.getAllStackTraces().keySet().stream().noneMatch(t -> Arrays.stream(t.getStackTrace())
                .anyMatch(frame -> frame.getClassName().startsWith(Geocoding.class.getName()))));
        shadowOf(Looper.getMainLooper()).idle();
    }

    protected static Uri sound(int rawId) {
        return Uri.parse("android.resource://com.solrabex.app/" + rawId);
    }

    /** What the user hears for a posted notification: on API 26+ the sound of its channel, which must exist. */
    protected static NotificationChannel channel(int notificationId) {
        NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        NotificationChannel channel = manager.getNotificationChannel(shadowOf(manager).getNotification(notificationId).getChannelId());
        assertNotNull(channel);
        return channel;
    }

    /** How many receivers the app has registered for this broadcast action. */
    protected static long receivers(String action) {
        return shadowOf(RuntimeEnvironment.getApplication()).getRegisteredReceivers().stream()
                .filter(r -> r.intentFilter.hasAction(action)).count();
    }

    protected static void setStatic(Class<?> type, String name, Object value) throws Exception {
        Field f = type.getDeclaredField(name);
        f.setAccessible(true);
        f.set(null, value);
    }

    /** Runs posted work and lets time pass (as on a phone) until the condition holds; fails after 10 s. */
    public static void waitFor(Callable<Boolean> condition) {
        long end = System.currentTimeMillis() + 10000;
        try {
            while (!condition.call()) {
                assertTrue("condition not met in time", System.currentTimeMillis() < end);
                Thread.sleep(20);
                ShadowSystemClock.advanceBy(java.time.Duration.ofMillis(20));
                shadowOf(Looper.getMainLooper()).idle();
            }
        } catch (RuntimeException | Error e) {
            throw e;
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /** Logs in through the login screen as a user does; returns the screen that opens. */
    protected static Activity logIn(String login, String password) {
        LoginActivity screen = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((EditText) screen.findViewById(R.id.login_edit_login)).setText(login);
        ((EditText) screen.findViewById(R.id.login_edit_password)).setText(password);
        screen.findViewById(R.id.login_button_login).performClick();
        waitFor(() -> shadowOf(screen).peekNextStartedActivity() != null);
        return startNext(screen);
    }

    /** Starts the activity that the given one asked for, as the system would. */
    protected static Activity startNext(Activity from) {
        Intent next = shadowOf(from).getNextStartedActivity();
        try {
            return Robolectric.buildActivity(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup().get();
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }
}
