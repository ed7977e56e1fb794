/*
 * Runs the driver's foreground service, which polls the server on a 1-second handler loop and
 * keeps the driver's current order, available orders and planned orders in static fields shared
 * with the screens. Every third tick sends the last usable GPS fix, or a pending status change in
 * its place, through sendUpdateOrderRequest. Every other tick re-pushes the available orders to
 * the one subscribed UpdateOrdersListener. Server replies merge into the order state, can bring
 * DriverActivity forward and play an alert, and refresh the saved user's balance fields. Start and
 * stop broadcasts decide whether idle order data is cleared, and handleOrderStatusChange applies
 * status changes locally before the server confirms them.
 */
package com.solrabex.app;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Location;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.PowerManager;
import android.os.SystemClock;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.solrabex.app.activities.DriverActivity;
import com.solrabex.app.connectivity.WS;
import com.solrabex.app.connectivity.WSReq;
import com.solrabex.app.entities.Order;
import com.solrabex.app.entities.User;
import com.solrabex.app.widgets.ComingOrdersAdapter;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BGService extends Service {
    public static final String ACTION_STOP_WORKING = "stopWorking";
    public static final String ACTION_START_WORKING = "startWorking";

    private static final String TAG = "BackgrService";
    /**
     * The foreground notification and every order alert share this id, so each alert replaces the
     * ongoing notification instead of adding another.
     */
    public static final int NOTIFICATION_ID = 25222;
    private static final int ORDER_UPDATE_MILLIS = 3000;
    /**
     * One static handler runs the polling loop; onCreate and onDestroy clear all its callbacks so
     * that only one loop is queued at a time.
     */
    private static Handler handler = new Handler();
    /**
     * Tick counter for the loop: ticks 0, 3, 6 and so on send an update, and replies that arrive
     * while it is a multiple of 10 also refresh the user fields.
     */
    private static int iter ;
    /**
     * Single listener slot: subscribing again replaces the previous listener rather than adding a
     * second one.
     */
    private static UpdateOrdersListener updateOrderListener;
    private static UserChangedListener userChangedListener;
    private PowerManager.WakeLock wakeLock;
    private static Order currentOrder;
    private static JSONArray accessibleOrders;
    private static JSONArray plannedOrders;
    private static NotificationCompat.Builder notificationBuilder;
    private static long lastOrderNotifyTime = SystemClock.elapsedRealtime();
    /**
     * Status change that is waiting for the server to acknowledge it; while it is set it is sent
     * in place of every location update and blocks server order data from reaching the display.
     */
    private static JSONObject changeStatusRequest;

    private BroadcastReceiver serviceActionsReceiver;

    static{
        // Registered once, when the class loads, so Taxometer order updates reach whichever
        // listener is subscribed at that moment and are dropped while none is.
        Taxometer.subscribe(new Taxometer.TaxometerListener() {
            @Override
            public void onTaxometerUpdate(Order order) {
                Log.v(TAG, "onTaxometerUpdate");
                if(updateOrderListener != null){
                    updateOrderListener.updateOrdersActions(order);
                }
            }
        });
    }

    @Override
    public void onCreate() {
        super.onCreate();

        Log.v(TAG, "oncreate");
        // Drops any loop left queued by an earlier instance, since the handler and counter are
        // static and outlive the service object.
        handler.removeCallbacksAndMessages(null);
        handler.post(new Runnable() {
            // Last fix that passed the filter; it is kept across ticks so the previous good
            // position is resent when a new fix is rejected.
            private Location lastLocation;
            @Override
            public void run() {
                // The loop runs every ORDER_UPDATE_MILLIS/3 = 1000 ms, so the server gets an
                // update every 3000 ms and the listener gets the cached list on the two ticks in
                // between.
                if(iter%3 == 0){
                    Location loc = LocationService.getLocation();
                    // With no current order any fix is accepted; during an order only fixes with
                    // an accuracy above 0 and below 50 metres are used, so a reading of 80 m keeps
                    // the older lastLocation.
                    if(loc != null && (Order.isNull(currentOrder) || (loc.getAccuracy()>0F && loc.getAccuracy()<50F))){
                        lastLocation = loc;
                    }
                    if(lastLocation != null){
                        try {
                            sendUpdateOrderRequest(new JSONObject()
                                    .put("lat",lastLocation.getLatitude())
                                    .put("lng",lastLocation.getLongitude())
                                    .put("accuracy",lastLocation.getAccuracy()));
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }else{
                    if(updateOrderListener != null){
                        updateOrderListener.updateAccessibles(accessibleOrders);
                    }
                }
                iter ++;
                handler.postDelayed(this,ORDER_UPDATE_MILLIS/3);
            }
        });

        serviceActionsReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                Log.v(TAG, "serviceaction: " + (intent==null?"intent is null":intent.getAction()));
                if(intent == null){
                    return;
                }
                String action = intent.getAction();
                switch (action){
                    case ACTION_START_WORKING:
                        Log.v(TAG, "ACTION_START_WORKING: ");
                        updateListener();
                        break;
                    case ACTION_STOP_WORKING:
                        Log.v(TAG, "ACTION_STOP_WORKING: "+ SystemClock.elapsedRealtime());
                        // A pending status change, or an order in the coming, on-place or trip
                        // state, keeps the order data; only an idle driver has the current and
                        // available orders wiped, and planned orders are never cleared here.
                        if(changeStatusRequest != null || !Order.isNull(currentOrder)
                            && ("driverIsComming".equals(currentOrder.get("status")) || "driverOnPlace".equals(currentOrder.get("status")) ||
                                "tripStarted".equals(currentOrder.get("status")))){
                            // активный заказ сохраняется
                        }else {
                            currentOrder = null;
                            accessibleOrders = null;
                        }
                        // The listener is refreshed in both cases, so the screen shows either the
                        // kept order or the emptied state.
                        if(updateOrderListener != null){
                            updateOrderListener.updateOrdersActions(new Order(currentOrder));
                            updateOrderListener.updateAccessibles(accessibleOrders);
                            updateOrderListener.updatePlanned(plannedOrders, false);
                        }
                        break;
                }
            }
        };

        IntentFilter actionsFilter = new IntentFilter();
        actionsFilter.addAction(ACTION_STOP_WORKING);
        actionsFilter.addAction(ACTION_START_WORKING);
        // Only in-process broadcasts reach this receiver: onStartCommand and
        // NotificationActionReceiver both send through LocalBroadcastManager.
        LocalBroadcastManager.getInstance(this).registerReceiver(serviceActionsReceiver, actionsFilter);

        PowerManager mgr = (PowerManager) getSystemService(Context.POWER_SERVICE);
        // Partial wake lock with no timeout keeps the CPU running for the polling loop until
        // onDestroy releases it.
        wakeLock = mgr.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "BackgrService");
        wakeLock.acquire();

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O){
            NotificationChannel channel = new NotificationChannel("com.solrabex.DriverChannel", "com.solrabex.DriverChannel", NotificationManager.IMPORTANCE_DEFAULT);
            channel.setDescription("com.solrabex.DriverChannel");
            // The base channel is silent, so the persistent foreground notification never rings;
            // order alerts switch to a channel whose id adds the raw sound id to this name.
            channel.setSound(null,null);
            NotificationManager notificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
            notificationManager.createNotificationChannel(channel);
            // From API 26 the channel decides the sound: each order alert sound gets its own.
            MyApp.createSoundChannels("com.solrabex.DriverChannel", null, R.raw.ring_order, R.raw.ring_bell_tone);
        }

        notificationBuilder =  new NotificationCompat.Builder(this, "com.solrabex.DriverChannel")
                .setSmallIcon(R.drawable.ic_launcher_small)
                .setContentIntent(PendingIntent.getActivity(this, 0, new Intent(this, DriverActivity.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP), PendingIntent.FLAG_CANCEL_CURRENT))
                .setContentTitle(MyApp.getContext().getString(R.string.app_name))
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setVisibility(NotificationCompat.VISIBILITY_PUBLIC);
        startForeground(NOTIFICATION_ID, notificationBuilder
                .setSound(null)
                .build());
    }

    /**
     * During an on-place or started trip the screen gets the Taxometer's order instead of the
     * service's copy; in every case the listener receives a new Order wrapper, not the static
     * field.
     */
    private void updateListener() {
        if(updateOrderListener != null){
            if(!Order.isNull(currentOrder) && ("driverOnPlace".equals(currentOrder.get("status")) || "tripStarted".equals(currentOrder.get("status")))){
                updateOrderListener.updateOrdersActions(new Order(Taxometer.getOrder()));
            }else{
                updateOrderListener.updateOrdersActions(new Order(currentOrder));
            }
            updateOrderListener.updateAccessibles(accessibleOrders);
            updateOrderListener.updatePlanned(plannedOrders, false);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Only logged; the branch below compares the stored workingStatus with the string "free".
        int isWork = User.getSavedUser().optInt("workingStatus");
        Log.v(TAG, "onstart " + this + " , iswork " + isWork);
        // A "free" driver triggers the start action and any other status triggers the stop action,
        // both handled by the receiver registered in onCreate.
        LocalBroadcastManager.getInstance(MyApp.getContext()).sendBroadcast(
                new Intent("free".equals(User.getSavedUser().get("workingStatus")) ? ACTION_START_WORKING : ACTION_STOP_WORKING));
        // START_STICKY has the system recreate the service after it is killed, which runs onCreate
        // and this method again.
        return START_STICKY;
    }


    public static void subscribeForOrdersUpdates(UpdateOrdersListener listener){
        updateOrderListener = listener;
    }

    public static void unSubscribeOrdersUpdates(){
        updateOrderListener = null;
    }

    public static void subscribeUserUpdates(UserChangedListener listener){
        userChangedListener = listener;
    }

    public static void unsubscribeUserUpdates(){
        userChangedListener = null;
    }

    static void sendUpdateOrderRequest(final JSONObject req){
        // ожидающий запрос смены статуса отправляется вместо обычного обновления
        final JSONObject json = BGService.changeStatusRequest != null? BGService.changeStatusRequest : req;
        WS.getConnection().emit("driver_update", new WSReq(json, new WSReq.Listener() {
            @Override
            public void onResponse(JSONObject res) throws Exception {
                if("ok".equalsIgnoreCase(res.optString("status"))){
                    // Cleared only when the pending request's action matches the one just sent, so
                    // a newer change queued by handleOrderStatusChange while this one was in
                    // flight stays pending.
                    if(BGService.changeStatusRequest != null && BGService.changeStatusRequest.get("action").equals(json.optString("action"))){
                        BGService.changeStatusRequest = null;
                    }
                    final JSONObject data = res.getJSONObject("data");
                    // The user fields are refreshed only on this subset of replies; the earlier
                    // values are saved first so that changes can be reported.
                    if(iter%10==0) {
                        double beforeAmount = User.getSavedUser().optDouble("amount", 0.0);
                        double beforeRate   = User.getSavedUser().optDouble("rate", 0.0);
                        long   beforeBlocked = User.getSavedUser().optLong("blockedTime");
                        long   beforeAcceptanceRate = User.getSavedUser().optLong("acceptanceRate");
                        User.getSavedUser()
                            .set("amount",data.optDouble("amount",0.0))
                            .set("rate", data.optDouble("rate", 0.0))
                            .set("activated", data.optString("activated"))
                            .set("blockedTime", data.optLong("blockedTime"))
                            .set("acceptanceRate",data.optLong("acceptanceRate")).save();
                        if(userChangedListener != null){
                            try {
                                // Maps each changed field to its old value; a field missing after
                                // the save counts as unchanged, and the listener is called even
                                // when nothing changed.
                                JSONObject changes = new JSONObject();
                                if(beforeAmount != User.getSavedUser().optDouble("amount", beforeAmount)){
                                    changes.put("amount", beforeAmount);
                                }
                                if(beforeRate   != User.getSavedUser().optDouble("rate", beforeRate)){
                                    changes.put("rate", beforeRate);
                                }
                                if(beforeAcceptanceRate   != User.getSavedUser().optLong("acceptanceRate", beforeAcceptanceRate)){
                                    changes.put("acceptanceRate", beforeAcceptanceRate);
                                }
                                if(beforeBlocked != User.getSavedUser().optLong("blockedTime", beforeBlocked)){
                                    changes.put("blockedTime", beforeBlocked);
                                }
                                userChangedListener.userChanged(changes);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }

                    final JSONObject newOrder = data.optJSONObject("currentOrder");
                    // For the same order id the server copy is taken only if its status equals the
                    // local one, or moves driverIsComming to driverOnPlace, so a status already
                    // advanced locally is not rolled back by an older server copy.
                    if(!Order.isNull(currentOrder) && newOrder != null){
                        if(newOrder.optString("id").equals(currentOrder.get("id"))){
                            boolean acceptedForPlace = currentOrder.get("status").equals("driverIsComming") && newOrder.optString("status").equals("driverOnPlace");
                            if(newOrder.optString("status").equals(currentOrder.get("status")) || acceptedForPlace){
                                currentOrder = new Order(newOrder);
                            }
                        }else if("tripFinished".equals(currentOrder.get("status"))){
                            currentOrder = new Order(newOrder);
                        }
                    }else{
                        // Reached when there is no local order or the server sent none: a newly
                        // assigned order brings DriverActivity to the front, and the local order
                        // is then rebuilt from the server value, which may be null.
                        if((Order.isNull(currentOrder) || "tripFinished".equals(currentOrder.get("status"))) && newOrder != null){
                            MyApp.getContext().startActivity(new Intent(MyApp.getContext(), DriverActivity.class)
                                    .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK));
                        }
                        currentOrder = new Order(newOrder);
                    }

                    JSONArray array = data.optJSONArray("accessibleOrders");
                    JSONArray acceptedOrders = data.optJSONArray("acceptedOrders");
                    JSONArray planned = data.optJSONArray("plannedOrders");

                    ComingOrdersAdapter.mergeAccepted(acceptedOrders, array);

                    JSONArray filteredAccessibles = new JSONArray();
                    if(array != null && array.length()>0){
                        // Walks backwards, so the kept orders end up in reverse server order; an
                        // order with expiry 1000 against a server time of 1200 is dropped, while 0
                        // or a missing expiry keeps it.
                        for(int i= array.length()-1;i>=0;i--){
                            JSONObject accessibleOrder = array.getJSONObject(i);
                            long individualExpireTime = accessibleOrder.optLong("individualExpireTime");
                            if(individualExpireTime == 0 || individualExpireTime> MyApp.getCurSrvTime()){
                                filteredAccessibles.put(accessibleOrder);
                            }
                        }
                    }

                    // Both comparisons must run against the previous arrays before these are
                    // overwritten on the next lines, or no order would ever look new.
                    Order newOrders = ComingOrdersAdapter.compareAndGetNew(filteredAccessibles, accessibleOrders);
                    Order newPlanned = ComingOrdersAdapter.compareAndGetNew(planned, plannedOrders);
                    boolean updatePlanned = ComingOrdersAdapter.shouldRemindPlanned(plannedOrders, planned);
                    accessibleOrders = filteredAccessibles;
                    plannedOrders = planned;

                    // Alerts on a new available or planned order, a planned reminder, or an
                    // unaccepted order still waiting once notifyNewOrderInterval has passed: with
                    // the default 10000 ms, an order unanswered for 12 s rings again.
                    if(newOrders != null || newPlanned != null || updatePlanned || (ComingOrdersAdapter.hasNotAccepted(accessibleOrders) && SystemClock.elapsedRealtime()-lastOrderNotifyTime>User.getSavedUser().optLong("notifyNewOrderInterval", 10000L))){
                        MyApp.getContext().startActivity(new Intent(MyApp.getContext(), DriverActivity.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK));
                        // A new order with an individual expiry time gets the order ring, and
                        // every other alert gets the bell tone.
                        int soundId = newOrders != null && newOrders.optLong("individualExpireTime")>0?R.raw.ring_order:R.raw.ring_bell_tone;
                        NotificationManagerCompat.from(MyApp.getContext()).
                                notify(NOTIFICATION_ID, notificationBuilder.setChannelId("com.solrabex.DriverChannel" + soundId).setSound(Uri.parse("android.resource://com.solrabex.app/" + soundId)).build());
                        lastOrderNotifyTime = SystemClock.elapsedRealtime();
                    }

                    if(updateOrderListener != null){
                        // While a status change is pending, server order data is not pushed, so
                        // the display keeps the local status. Otherwise it shows the order the
                        // service keeps; active trips are shown through the taxometer instead.
                        if(changeStatusRequest == null){
                            Taxometer.updateOrder(new Order(currentOrder));
                            if(!Order.isNull(currentOrder) && (currentOrder.get("status").equals("driverOnPlace") || currentOrder.get("status").equals("tripStarted"))){
                                // обновляется через таксометр
                            }else{
                                updateOrderListener.updateOrdersActions(new Order(currentOrder));
                            }
                        }
                        updateOrderListener.updateAccessibles(filteredAccessibles);
                        updateOrderListener.updatePlanned(planned, updatePlanned);
                    }
                }
            }
        }));
    }

    /**
     * Re-sends whatever intent it receives as a local broadcast, so an intent carrying the start
     * or stop action reaches the service's local receiver.
     */
    public static class NotificationActionReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.v(TAG, "notificationaction ");
            LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
        }
    }

    /**
     * Receives the current order, the filtered available orders, and planned orders together with
     * a flag saying whether a reminder is due.
     */
    public static abstract class UpdateOrdersListener{
        public abstract void updateOrdersActions(Order order);
        public abstract void updateAccessibles(JSONArray orders);
        public abstract void updatePlanned(JSONArray array, boolean needNotify);
    }

    public static abstract class UserChangedListener{
        public abstract void userChanged(JSONObject fields);
    }

    /**
     * The three trip actions update the local status at once, become the pending request and are
     * shown right away; the current order must be set for them. Any other action is only sent
     * once, on the next line.
     */
    public static void handleOrderStatusChange(final Order newOrder){
        final String action = newOrder.get("action");
        switch (action){
            case "driverOnPlace":
                currentOrder.set("status","driverOnPlace");
                break;
            case "tripStarted":
                currentOrder.set("status","tripStarted");
                break;
            case "tripFinished":
                currentOrder.set("status","tripFinished");
                break;
        }

        if(action.equals("driverOnPlace") || action.equals("tripStarted") || action.equals("tripFinished")){
            changeStatusRequest = newOrder;
            // The static order itself is passed, not a copy, so the Taxometer shares the object
            // whose status was just changed.
            Taxometer.updateOrder(currentOrder);
            if(updateOrderListener!=null){
                updateOrderListener.updateOrdersActions(new Order(currentOrder));
            }
        }

        sendUpdateOrderRequest(newOrder);
    }

    @Override
    public IBinder onBind(Intent intent)
    {
        // The service does not support binding; it is only started.
        return null;
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
        Log.v(TAG, "destroy;");
        // Resets the tick counter and stops the loop so a recreated service starts counting from
        // zero; the pending status request and the listeners are static and are not cleared.
        iter=0;
        handler.removeCallbacksAndMessages(null);
        currentOrder = null;
        accessibleOrders = null;
        plannedOrders = null;
        // Releases the lock taken in onCreate, which keeps acquire and release paired once per
        // service lifetime.
        wakeLock.release();
        LocalBroadcastManager.getInstance(this).unregisterReceiver(serviceActionsReceiver);
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        Log.v(TAG, "ontaskremoved;");
    }
}
