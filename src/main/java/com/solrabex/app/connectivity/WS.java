/*
 * Keeps one process-wide WebSocket to the API server and multiplexes JSON requests, server events
 * and a text heartbeat over it. A caller gets the object from getConnection and sends with emit;
 * the reply is matched by rId to the pending WSReq in a shared map and delivered on the main
 * thread. Messages with an event field go instead to the subscriber registered for that name. A
 * daemon timer checks every second that a heartbeat arrived within pingTimeout, rebuilding the
 * socket if not, and answers pending requests older than seven seconds with an error. An
 * unauthorized reply triggers a background login with the saved credentials, whose outcome either
 * refreshes the saved user and timeouts or logs the user out.
 */
package com.solrabex.app.connectivity;

import android.content.Intent;
import android.os.Build;
import android.os.SystemClock;
import android.util.Log;

import com.neovisionaries.ws.client.WebSocket;
import com.neovisionaries.ws.client.WebSocketAdapter;
import com.neovisionaries.ws.client.WebSocketException;
import com.neovisionaries.ws.client.WebSocketFactory;
import com.neovisionaries.ws.client.WebSocketFrame;
import com.neovisionaries.ws.client.WebSocketState;
import com.solrabex.app.BGService;
import com.solrabex.app.MyApp;
import com.solrabex.app.activities.LoginActivity;
import com.solrabex.app.entities.User;

import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class WS {

    private static final String TAG = "WsConnection";
    /**
     * The endpoint can be set through the solrabex.ws system property; otherwise the built-in
     * default is used.
     */
    private final String URI = System.getProperty("solrabex.ws", "ws://203.0.113.12:7777/Api.ashx");
    private static final int DEFAULT_PING_TIMEOUT = 15000;
    /**
     * Measured from each WSReq's creation, since its reqID is an elapsedRealtime stamp.
     */
    private static final int REQUEST_TIMEOUT_MILLIS = 7000 ;

    private static final int DEFAULT_CONNECT_TIMEOUT = 3000;


    /**
     * Set only by getConnection; the timer's reconnect builds a new WS without storing it here,
     * and because every instance method reads the static connection, an older instance still sends
     * over the replacement socket.
     */
    private static WS instance;
    // The timer drops and replaces it: other threads read it once, into a local of the same name.
    private static volatile WebSocket connection;
    /**
     * A single outside listener that receives state changes and showMessage texts; adding another
     * replaces it.
     */
    private static WebSocketAdapter connectionListener;
    /**
     * Guards the check-and-replace of connection and instance between the timer thread and
     * getConnection callers.
     */
    private static final Object mLock = new Object();

    /**
     * Pending requests keyed by reqID. Whichever removes an entry first, the reply handler or the
     * timer, delivers the one response; two requests made in the same millisecond share a key, and
     * the later put replaces the earlier.
     */
    private static ConcurrentHashMap<Long, WSReq> requests = new ConcurrentHashMap<>();
    private static ConcurrentHashMap<String, WSReq.Subscriber> subscribers = new ConcurrentHashMap<>();
    /**
     * Read when the next socket is created; replies carrying connectTimeout or pingTimeout update
     * these and pingTimeout.
     */
    private static int connectTimeout = DEFAULT_CONNECT_TIMEOUT;
    private static int pingTimeout = DEFAULT_PING_TIMEOUT;

    /**
     * Time of the last heartbeat or connect; elapsedRealtime keeps counting through device sleep.
     */
    private static long lastPingTime = SystemClock.elapsedRealtime();

    public static final String METHOD_REGISTER = "user_register";
    public static final String METHOD_LOGIN = "user_login";
    public static final String METHOD_REMIND_PASS = "user_remindpass";
    public static final String METHOD_CHANGE_PHONE = "user_changephone";
    public static final String METHOD_REQUEST_CALL = "telephony_conferencecall";
    public static final String METHOD_GETUSER = "user_getuserdata";
    public static final String METHOD_MANAGE_PROFILE = "user_manageprofile";
    public static final String METHOD_ESTIMATE = "rider_estimate";
    public static final String METHOD_NEW_ORDER = "rider_new";
    public static final String METHOD_USER_UPD_ORDER = "rider_update";
    public static final String METHOD_USER_HISTORY = "rider_history";

    public static final String METHOD_DRIVER_UPD_ORDER = "driver_update";

    public static final String RESPONSE_OK = "ok";
    public static final String RESPONSE_NOT_AUTHORISED = "unauthorizedRequest";
    public static final String RESPONSE_WRONG_DATA = "wrongData";
    public static final String RESPONSE_EMAIL_USED = "emailIsUsed";
    public static final String RESPONSE_INCORRECT_LOGIN = "incorrectLogin";
    public static final String RESPONSE_INCORRECT_LOGIN_OR_PASS = "incorrectLoginOrPassword";
    public static final String RESPONSE_BUSY = "busy";
    public static final String RESPONSE_INCORRECT_PHONE = "incorrectPhone";
    public static final String RESPONSE_PHONE_USED = "phoneIsUsed";
    public static final String RESPONSE_PHONE_NOT_VERIFIED = "phoneNotConfirmed";
    public static final String RESPONSE_ERROR = "error";
    public static final String RESPONSE_DRIVER_INACTIVE = "driverNotActivated";

    /**
     * The shared status-error object passed to listeners on timeout, on send failure and on an
     * unauthorized reply; every listener gets the same instance, so a change made by one is seen
     * by later ones.
     */
    private static JSONObject jError;

    /**
     * Runs on a daemon thread.
     */
    private static Timer timer = new Timer(true);


    static {
        // Once a second: reconnect after a missed heartbeat and time out pending requests
        timer.schedule(new TimerTask() {
            @Override
            public void run() {


                // With the default 15000 ms, a heartbeat at 100000 and a check at 115001 takes the
                // reconnect branch.
                long currTime = SystemClock.elapsedRealtime();
                if (currTime>lastPingTime+pingTimeout){
                    synchronized (mLock) {
                        // A socket still connecting is left alone so a slow handshake is not cut
                        // off; a socket in any other state is closed and dropped.
                        if (connection!=null && connection.getState()!=WebSocketState.CONNECTING){
                            connection.disconnect();
                            connection = null;
                        }
                        // Only when the socket was dropped is the clock reset, giving the new
                        // socket a full pingTimeout to connect and send a heartbeat; a socket
                        // still connecting leaves the clock as is, so it is checked again each
                        // second.
                        if (connection==null){
                            Log.v(TAG, "reconnecting..");
                            lastPingTime = currTime;
                            new WS();
                        }
                    }


                }

                Iterator<Map.Entry<Long, WSReq>>
                        iterator = requests.entrySet().iterator();
                while (iterator.hasNext()) {
                    Map.Entry<Long, WSReq> entry = iterator.next();

                    // A request made at 50000 is failed once currTime passes 57000. The
                    // two-argument remove succeeds only if this same request is still mapped, so a
                    // reply handled in the meantime is not answered twice.
                    if (currTime - entry.getValue().getReqID()>REQUEST_TIMEOUT_MILLIS && requests.remove(entry.getKey(), entry.getValue())){
                        entry.getValue().getListener().callOnRespInUI(jError);
                    }
                }


            }
        }, 0, 1000);

        try {
            jError = new JSONObject().put(WSReq.STATUS, RESPONSE_ERROR);

        } catch (JSONException e) {
            e.printStackTrace();
        }

    }

    /**
     * Builds a socket with the current connectTimeout, attaches the message handler and starts
     * connecting in the background, so the constructor returns before the connection opens. If
     * creating the socket throws, the error is only logged and connection keeps its earlier value.
     */
    private WS() {


        try {
            connection = (new WebSocketFactory())
                    .createSocket(URI, connectTimeout)
                    .addListener(new WebSocketAdapter() {
                        @Override
                        public void onConnected(WebSocket websocket, Map<String, List<String>> headers) throws Exception {
                            Log.v(TAG, "Status: Connected to " + URI);
                            // Connecting counts as a heartbeat so the timer does not drop a fresh
                            // connection.
                            lastPingTime = SystemClock.elapsedRealtime();
                            for (Map.Entry<String, List<String>> entry : headers.entrySet()) {
                                for (String s : entry.getValue()) {
                                    Log.v(TAG, entry.getKey() + ":" + s);
                                }
                            }


                        }

                        @Override
                        public void onTextMessage(WebSocket websocket, String message) throws Exception {


                            Log.v(TAG, "new txt msg: " + message);
                            // "Be" is the server heartbeat
                            if("Be".equals(message)){
                                // Each heartbeat resets the timer's clock and is answered with a
                                // fixed text.
                                lastPingTime = SystemClock.elapsedRealtime();
                                doPong();
                            }
                            else{
                                try {
                                    JSONObject resp = new JSONObject(message);
                                    // Messages with an event field are pushes rather than replies
                                    // and are not matched against pending requests.
                                    if(resp.has("event")){



                                        // showMessage texts go to the outside listener as a plain
                                        // text message and still reach any subscriber for that
                                        // event below.
                                        if ("showMessage".equals(resp.optString("event"))){

                                            if (connectionListener!=null){
                                                connectionListener.onTextMessage(websocket,resp.optString("text"));
                                            }

                                        }
                                        WSReq.Subscriber subscriber = subscribers.get(resp.optString("event"));
                                        if (subscriber != null) subscriber.callOnEventInUI(resp);

                                    }
                                    else {
                                        // optLong gives 0 when rId is missing, which matches no
                                        // pending request, so only the timeout fields are read.
                                        WSReq req = requests.remove(resp.optLong("rId"));
                                        if (req != null) {
                                            // The unauthorized request is not resent: it gets the
                                            // error at once while a login with the saved
                                            // credentials and device details is sent in the
                                            // background.
                                            if (RESPONSE_NOT_AUTHORISED.equalsIgnoreCase(resp.optString(WSReq.STATUS))){
                                                WS.this.emit(METHOD_LOGIN,new WSReq(
                                                        new JSONObject()
                                                                .put("login",User.getSavedUser().get("email"))
                                                                .put("password",User.getSavedUser().get("password"))
                                                                .put("os",Build.VERSION.RELEASE)
                                                                .put("appVersion",MyApp.appVersionNumber)
                                                                .put("device",Build.MANUFACTURER + "$" + Build.MODEL + "$" + Build.PRODUCT),
                                                        new WSReq.Listener() {
                                                            @Override
                                                            public void onResponse(JSONObject wsResp)  {
                                                                // A wrong password logs the user out: background
                                                                // service stopped, saved password cleared, login
                                                                // screen opened over a cleared task.
                                                                if (RESPONSE_INCORRECT_LOGIN_OR_PASS.equalsIgnoreCase(wsResp.optString(WSReq.STATUS))){
                                                                    MyApp.getContext().stopService(new Intent(MyApp.getContext(), BGService.class));
                                                                    User.getSavedUser().set("password", "").save();
                                                                    Intent intent = new Intent(MyApp.getContext(), LoginActivity.class);
                                                                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                                                    MyApp.getContext().startActivity(intent);
                                                                }
                                                                else if (WS.RESPONSE_OK.equalsIgnoreCase(wsResp.optString(WSReq.STATUS))) {
                                                                    // The saved user is rebuilt from the reply's data
                                                                    // with the stored password copied in, so the next
                                                                    // re-login still has it.
                                                                    new User(wsResp.optJSONObject("data")).set("password",User.getSavedUser().get("password")).save();
                                                                    // Missing fields fall back to the defaults, so a
                                                                    // login reply without them resets earlier values.
                                                                    WS.connectTimeout = wsResp.optInt("connectTimeout", DEFAULT_CONNECT_TIMEOUT);
                                                                    WS.pingTimeout = wsResp.optInt("pingTimeout", DEFAULT_PING_TIMEOUT);
                                                                }

                                                            }
                                                        }));
                                                req.getListener().callOnRespInUI(jError);

                                            }
                                            else {
                                                req.getListener().callOnRespInUI(resp);
                                            }
                                        }
                                        // Checked for every reply, matched or not; the has checks
                                        // keep the current values when a field is absent.
                                        if(resp.has("connectTimeout")) WS.connectTimeout = resp.optInt("connectTimeout", DEFAULT_CONNECT_TIMEOUT);
                                        if(resp.has("pingTimeout")) WS.pingTimeout = resp.optInt("pingTimeout", DEFAULT_PING_TIMEOUT);

                                    }
                                } catch (Exception e) {
                                    // messages that can't be handled are ignored
                                }
                            }



                        }

                        @Override
                        public void onDisconnected(WebSocket websocket, WebSocketFrame serverCloseFrame, WebSocketFrame clientCloseFrame, boolean closedByServer) throws Exception {

                            Log.v(TAG, "Connection lost because of: " + closedByServer + " < " + serverCloseFrame + " < " + clientCloseFrame);
                        }

                        @Override
                        public void onStateChanged(WebSocket websocket, WebSocketState newState) throws Exception {
                            Log.v(TAG, "change state: " + newState);

                            // Each state change is passed on to the outside listener, if one is
                            // set.
                            if (connectionListener!=null){
                                connectionListener.onStateChanged(websocket,newState);
                            }


                        }

                        @Override
                        public void onPingFrame(WebSocket websocket, WebSocketFrame frame) throws Exception {
                            Log.v(TAG, "onPingFrame: " + frame);
                        }

                        @Override
                        public void onPongFrame(WebSocket websocket, WebSocketFrame frame) throws Exception {
                            Log.v(TAG, "onPongFrame: " + frame);
                        }

                        @Override
                        public void onConnectError(WebSocket websocket, WebSocketException exception) throws Exception {

                            Log.v(TAG, "connect error: " + exception.getError());
                            exception.printStackTrace();
                        }
                    })
                    .connectAsynchronously();
        } catch (Exception e) {
            Log.v(TAG, e.toString());

        }

    }



    public static WS getConnection() {


        synchronized (mLock) {

            // A new socket is made when there is none or the current one is closing or closed; a
            // created, connecting or open socket is reused. The check runs under mLock so it
            // cannot interleave with the timer's reconnect.
            if (instance == null || connection==null || (connection.getState()!=WebSocketState.OPEN && connection.getState()!=WebSocketState.CONNECTING && connection.getState()!=WebSocketState.CREATED)) {
                instance = new WS();
            }
            return instance;
        }
    }


    private void doPong() {
        WebSocket connection = WS.connection;
        if(connection==null) return;
        connection.sendText("happy!");
    }


    /**
     * Sends raw text with no rId, so no reply is tracked; with no socket the text is dropped.
     */
    public void emit(String message) {
        WebSocket connection = WS.connection;
        Log.v(TAG, "emit: isConnected " + (connection!=null? connection.getState() : "false") + " , " + message);
        if(connection==null) return;

            connection.sendText(message);

    }

    /**
     * Wraps the request as route, data and rId. A socket that is not open gets an immediate error
     * through the listener instead of a queue.
     */
    public void emit(String route, WSReq wsReq) {
        try{
            WebSocket connection = WS.connection;
            JSONObject jMessage = new JSONObject()
                    .put("route", route)
                    .put("data", wsReq.getMessage())
                    .put("rId", wsReq.getReqID());

            Log.v(TAG, "emit: isConnected " + (connection!=null? connection.getState() : "false") + " , " + route + " rId " + wsReq.getReqID());

            if(connection == null || connection.getState()!=WebSocketState.OPEN){

                wsReq.getListener().callOnRespInUI(jError);
            }
            else{
                // The request is registered before sending; a reply handled on the socket thread
                // ahead of the put would find nothing and the caller would only get the timeout
                // error.
                requests.put(wsReq.getReqID(), wsReq);
                connection.sendText(jMessage.toString());
            }


        }catch (JSONException e){
            wsReq.getListener().callOnRespInUI(jError);
        }

    }



    /**
     * Replaces any subscriber already registered for the same event name.
     */
    public void on(String event, WSReq.Subscriber subscriber) {
        subscribers.put(event, subscriber);
    }

    public void off(String event) {
        subscribers.remove(event);
    }

    /**
     * With no socket this reports CLOSED.
     */
    public WebSocketState getState(){
        WebSocket connection = WS.connection;
        return connection!=null? connection.getState() : WebSocketState.CLOSED;
    }

    public static void addListener(WebSocketAdapter listener) {
        connectionListener = listener;
    }

    public static void removeListener() {
        connectionListener = null;
    }



}
