/*
 * Holds one outgoing request: the JSON data, the listener for its reply, and an id taken from
 * SystemClock.elapsedRealtime at construction, which WS uses both as the rId key and as the start
 * of its seven-second timeout. Listener and Subscriber deliver replies and pushed events by
 * posting to the main looper, so their callbacks run on the UI thread.
 */
package com.solrabex.app.connectivity;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;

import org.json.JSONObject;

public class WSReq {

    private final String TAG = "WSReq";
    /**
     * Used by the one-argument constructor; it only logs the reply.
     */
    private Listener listener = new Listener() {
        @Override
        public void onResponse(JSONObject resp)   {
            Log.v(TAG, "onrespdef: " + resp);
        }
    };
    private long reqID = 0;
    private JSONObject message = new JSONObject();

    public static final String STATUS = "status";
    public static final String REQUEST_ID = "rID";

    public WSReq(JSONObject message, Listener listener) {


        this.message = message;
        this.listener = listener;
        // The id is fixed here, so a request's timeout runs from when it was built, not from when
        // it was sent.
        reqID = SystemClock.elapsedRealtime();
    }

    public WSReq(JSONObject message)  {


        this.message = message;

        reqID = SystemClock.elapsedRealtime();
    }







    public Listener getListener() {
        return listener;
    }



    public JSONObject  getMessage(){
        return message;
    }

    public void setMessage(JSONObject message){
        this.message = message;
    }




    public long getReqID() {
        return reqID;
    }

    @Override
    public String toString() {
        return message.toString()+ " , rId: " + reqID;
    }


    public abstract static class Listener {
        public abstract void onResponse(JSONObject resp) throws Exception;


        /**
         * Exceptions thrown by onResponse are printed and swallowed on the main thread.
         */
        public void callOnRespInUI(JSONObject resp) {
            Handler handler = new Handler(Looper.getMainLooper());
            handler.post(new Runnable() {
                public void run() {
                    try {
                        onResponse(resp);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
        }
    }


    public abstract static class Subscriber {
        public abstract void onEvent(JSONObject resp) ;

        /**
         * Unlike Listener, exceptions from onEvent are not caught here.
         */
        void callOnEventInUI(JSONObject resp) {
            Handler handler = new Handler(Looper.getMainLooper());
            handler.post(new Runnable() {
                public void run() {
                    onEvent(resp);
                }
            });
        }
    }
}
