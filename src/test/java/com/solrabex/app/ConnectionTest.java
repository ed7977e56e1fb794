/*
 * Checks how the app's WebSocket client WS behaves when the test backend stalls, goes away,
 * rejects a request or pushes events. Holding the monitor on `server` keeps its handler from
 * answering, so a test can move Robolectric's clock while a request is still waiting. `request`
 * uses the same lock to emit a route and advance the clock 50 ms before any reply.
 * `stopServerAndWait` stops the server and returns only once the connection has left OPEN. A test
 * that stops the server starts it again so that later tests find a backend.
 */
package com.solrabex.app;

import static com.solrabex.app.LoginTest.clickLogin;
import static com.solrabex.app.LoginTest.expectToast;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.neovisionaries.ws.client.WebSocket;
import com.neovisionaries.ws.client.WebSocketAdapter;
import com.neovisionaries.ws.client.WebSocketState;
import com.solrabex.app.activities.LoginActivity;
import com.solrabex.app.connectivity.WS;
import com.solrabex.app.connectivity.WSReq;
import com.solrabex.app.entities.User;

import java.time.Duration;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowToast;

public class ConnectionTest extends BackendTestBase {

    @Test
    public void unansweredRequestTimesOutAndNoServerFailsAtOnce() throws Exception {
        // setup() runs the login screen through create, start and resume, so its views and click
        // handlers exist before the click.
        LoginActivity screen = Robolectric.buildActivity(LoginActivity.class).setup().get();
        synchronized (server) { // the server is busy: its handler waits for this lock and answers nothing
            clickLogin(screen, "rider@example.com", "rider123");
            // 6.9 s is just short of the 7 s that the later comments place as the timeout, so the
            // request ages without expiring.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(6900));
            Thread.sleep(1100); // WS's timer looks once a second
            // Idling the main looper delivers whatever the timer posted during the real sleep, so
            // a toast could not slip past the assertNull.
            shadowOf(Looper.getMainLooper()).idle();
            assertNull(ShadowToast.getTextOfLatestToast()); // 6.9 s: no answer, not timed out yet
            expectToast(R.string.connection_problem); // waitFor moves the clock past 7 s
        }
        // With the server stopped, the next login has no connection to wait on, so it must fail at
        // once rather than after the timeout.
        stopServerAndWait();
        try {
            // Counting toasts first proves that exactly one new toast appeared, and with no clock
            // advance at all.
            int shown = ShadowToast.shownToastCount();
            clickLogin(screen, "rider@example.com", "rider123");
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(shown + 1, ShadowToast.shownToastCount());
            assertEquals(screen.getString(R.string.connection_problem), ShadowToast.getTextOfLatestToast());
        } finally {
            // Restarting in finally keeps the server up for the other tests even if an assertion
            // above fails.
            startServer();
        }
    }

    @Test
    public void unauthorizedAnswerLogsInAgainWithTheSavedUser() throws Exception {
        // Dropping and reopening the server gives WS a fresh socket whose session has no login, so
        // the next request is answered as unauthorized.
        stopServerAndWait();
        startServer(); // a new connection, which has not logged in
        waitFor(() -> WS.getConnection().getState() == WebSocketState.OPEN);
        // With a wrong saved password the automatic relogin fails: the request still ends in an
        // error, the saved password is then blanked and the login screen is started.
        new User().set("email", "rider@example.com").set("password", "wrong-pass").save();
        assertEquals(WS.RESPONSE_ERROR, request("rider_history", new JSONObject()).optString("status"));
        waitFor(() -> "".equals(User.getSavedUser().get("password")));
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());

        // With the right password saved, the unauthorized answer triggers a relogin that refreshes
        // the saved profile and keeps the password. Only the request after it succeeds.
        new User().set("email", "rider@example.com").set("password", "rider123").save();
        assertEquals(WS.RESPONSE_ERROR, request("rider_history", new JSONObject()).optString("status"));
        waitFor(() -> "Nino".equals(User.getSavedUser().get("name")));
        assertEquals("rider123", User.getSavedUser().get("password"));
        assertEquals(WS.RESPONSE_OK, request("rider_history", new JSONObject()).optString("status"));
    }

    @Test
    public void serverEventsReachTheListenerAndTheSubscriber() throws Exception {
        // The login comes first so that the events the server sends below reach this connection.
        JSONObject login = new JSONObject().put("login", "rider@example.com").put("password", "rider123");
        assertEquals(WS.RESPONSE_OK, request("user_login", login).optString("status"));
        // One-element arrays let the anonymous callbacks, which may run on another thread, hand
        // their values back to the test.
        String[] message = new String[1];
        JSONObject[] event = new JSONObject[1];
        // The listener is handed the text of the showMessage event, while the subscriber
        // registered with on gets the whole orderChanged payload.
        WS.addListener(new WebSocketAdapter() {
            @Override
            public void onTextMessage(WebSocket websocket, String text) {
                message[0] = text;
            }
        });
        WS.getConnection().on("orderChanged", new WSReq.Subscriber() {
            @Override
            public void onEvent(JSONObject resp) {
                event[0] = resp;
            }
        });
        server.sendEvent(1, new JSONObject().put("event", "showMessage").put("text", "Your order was cancelled"));
        server.sendEvent(1, new JSONObject().put("event", "orderChanged").put("orderId", 1001));
        waitFor(() -> message[0] != null && event[0] != null);
        assertEquals("Your order was cancelled", message[0]);
        assertEquals(1001, event[0].optLong("orderId"));
        // Removing both keeps later tests on the shared static connection from writing into these
        // arrays.
        WS.removeListener();
        WS.getConnection().off("orderChanged");
    }

    private static void stopServerAndWait() {
        server.stop();
        waitFor(() -> WS.getConnection().getState() != WebSocketState.OPEN);
    }

    /** Sends a request; the server answers after the clock has moved on, as over a network (ids are its milliseconds). */
    private static JSONObject request(String route, JSONObject data) {
        JSONObject[] answer = new JSONObject[1];
        // Emitting under the server lock means the answer cannot come until the clock has moved 50
        // ms, so each request sees a later time than the one before it.
        synchronized (server) {
            WS.getConnection().emit(route, new WSReq(data, new WSReq.Listener() {
                @Override
                public void onResponse(JSONObject resp) {
                    answer[0] = resp;
                }
            }));
            ShadowSystemClock.advanceBy(Duration.ofMillis(50));
        }
        // waitFor polls until the listener fills the slot. The whole response comes back, so
        // callers can read its status.
        waitFor(() -> answer[0] != null);
        return answer[0];
    }
}
