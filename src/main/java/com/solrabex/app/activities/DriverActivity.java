/*
 * Wires the driver screen's views in onCreate, then keeps them in step with BGService and the
 * socket only between onResume and onPause. onResume registers three callbacks: orders, user
 * changes and raw socket text. onPause removes them again. Order callbacks redraw the
 * current-order panel and refill the offered and planned lists. They also store the reported order
 * in currentOrder, which the action and airport buttons read later. User actions follow one path:
 * the status toggle asks the server first, while the order buttons and list accept or reject hand
 * an action and order id to BGService.handleOrderStatusChange.
 */
package com.solrabex.app.activities;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Point;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import com.neovisionaries.ws.client.WebSocket;
import com.neovisionaries.ws.client.WebSocketAdapter;
import com.solrabex.app.BGService;
import com.solrabex.app.MyApp;
import com.solrabex.app.R;
import com.solrabex.app.connectivity.WS;
import com.solrabex.app.connectivity.WSReq;
import com.solrabex.app.entities.Order;
import com.solrabex.app.entities.User;
import com.solrabex.app.utils.AmountCounter;
import com.solrabex.app.utils.Animate;
import com.solrabex.app.widgets.ComingOrdersAdapter;

import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The driver's main screen: working status, balance and rating, the current order with its meter,
 * and the offered and planned orders. The data comes from BGService while the screen is shown.
 */
public class DriverActivity extends AppCompatActivity {

    private static final String TAG = "DriverActivity";

    private DrawerLayout drawer;
    private ImageButton buttonSliderToggler;
    private LinearLayout menuProfile;
    private LinearLayout menuOrderTaxi;
    private LinearLayout menuInstructions;

    private Button buttonStatus;
    private TextView textBalance;
    private TextView textRating;

    /**
     * Panel for the current order; hidden whenever the service reports a null order.
     */
    private View containerCurrentOrder;
    private TextView orderFrom;
    private TextView orderTo;
    private TextView orderStatus;
    private TextView orderMeter;
    private Button buttonOrderAction;
    private Button buttonAirport;

    private ListView listOffered;
    /**
     * One adapter per list. Both get the same click listener, so details, accept and reject behave
     * the same in the offered and planned lists.
     */
    private ComingOrdersAdapter offeredAdapter;
    private ListView listPlanned;
    private ComingOrdersAdapter plannedAdapter;

    /**
     * The order last shown in the panel. While driverOnPlace or tripStarted it is the taxometer's
     * copy, which carries the meter readout.
     */
    private Order currentOrder = new Order();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The saved language is applied before setContentView so the layout inflates with its
        // strings.
        MyApp.setLocale(User.getSavedUser().optString("language"));

        setContentView(R.layout.activity_driver);

        MyApp.checkUpdate(this);

        // BGService calls startForeground in its onCreate; its onStartCommand then broadcasts
        // start or stop working from the saved workingStatus.
        ContextCompat.startForegroundService(this, new Intent(this, BGService.class));

        // The drawer is opened only by this toggle and closed again by onResume and Back.
        drawer = (DrawerLayout) findViewById(R.id.driver_drawer_layout);
        buttonSliderToggler = (ImageButton) findViewById(R.id.driver_button_drawer_toggle);
        buttonSliderToggler.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (!drawer.isDrawerOpen(Gravity.START))
                    drawer.openDrawer(Gravity.START);
                else
                    drawer.closeDrawer(Gravity.START);
            }
        });

        menuProfile = (LinearLayout) findViewById(R.id.driver_menu_profile);
        menuProfile.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The profile's result is handled in onActivityResult, as in ClientActivity.
                startActivityForResult(new Intent(MyApp.getContext(), ProfileActivity.class), ProfileActivity.REQUEST_CODE);
            }
        });
        menuOrderTaxi = (LinearLayout) findViewById(R.id.driver_menu_order_taxi);
        menuOrderTaxi.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startActivity(new Intent(DriverActivity.this, ClientActivity.class));
            }
        });
        menuInstructions = (LinearLayout) findViewById(R.id.driver_menu_instructions);
        menuInstructions.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startActivity(new Intent(DriverActivity.this, InstructionActivity.class));
            }
        });
        // Set once here; onActivityResult refreshes it after the profile screen returns without a
        // language change.
        setMenuUserName();

        buttonStatus = (Button) findViewById(R.id.driver_button_status);
        buttonStatus.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Any saved value other than STATUS_FREE counts as busy, so the toggle asks for
                // free. For example, "free" becomes busy, while an empty or unknown value becomes
                // free.
                final String newStatus = User.STATUS_FREE.equals(User.getSavedUser().get("workingStatus")) ? User.STATUS_BUSY : User.STATUS_FREE;
                try {
                    // The progress indicator is hidden either in the response handler or in the
                    // catch below, when building the request fails.
                    MyApp.showProgress(DriverActivity.this);
                    WS.getConnection().emit("user_manageprofile", new WSReq(new JSONObject().put("workingStatus", newStatus), new WSReq.Listener() {
                        @Override
                        public void onResponse(JSONObject response) throws Exception {
                            Log.v(TAG, "workingstatus: " + response);
                            MyApp.hideProgress();
                            // Statuses are compared case-insensitively. The saved user changes
                            // only after the server accepts, so the button label never runs ahead
                            // of the server.
                            if ("ok".equalsIgnoreCase(response.optString("status"))) {
                                User.getSavedUser().set("workingStatus", newStatus).save();
                                setStatusButton();
                                // onStartCommand broadcasts start or stop working for the new status.
                                ContextCompat.startForegroundService(DriverActivity.this, new Intent(DriverActivity.this, BGService.class));
                            } else if ("driverNotActivated".equalsIgnoreCase(response.optString("status"))) {
                                MyApp.showToast(R.string.driver_not_activated);
                            } else {
                                MyApp.showToast(R.string.connection_problem);
                            }
                        }
                    }));
                } catch (JSONException e) {
                    // Only JSONObject.put can throw here. No request was sent, so the saved status
                    // and the button stay as they were.
                    MyApp.hideProgress();
                    e.printStackTrace();
                }
            }
        });
        // Initial label from the saved user; onResume repeats this, because the status can change
        // while the screen is away.
        setStatusButton();

        textBalance = (TextView) findViewById(R.id.driver_text_balance);
        textRating = (TextView) findViewById(R.id.driver_text_rating);
        // Balance and rating come from the saved user, not from a request. They are redrawn here,
        // in onResume and on each user update.
        setUserInfo();

        containerCurrentOrder = findViewById(R.id.driver_current_order);
        orderFrom = (TextView) findViewById(R.id.driver_order_from);
        orderTo = (TextView) findViewById(R.id.driver_order_to);
        orderStatus = (TextView) findViewById(R.id.driver_order_status);
        orderMeter = (TextView) findViewById(R.id.driver_order_meter);
        buttonOrderAction = (Button) findViewById(R.id.driver_button_order_action);
        buttonOrderAction.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Each press moves the order one step on. BGService sets the status locally at
                // once and resends the change until the server confirms it.
                String status = currentOrder.get("status");
                // Each new Order carries only the action and the id of currentOrder, the order
                // last reported by the service. For statuses other than these three, the press
                // does nothing; the button is hidden then anyway.
                if ("driverIsComming".equals(status)) {
                    BGService.handleOrderStatusChange(new Order().set("action", "driverOnPlace").set("orderId", currentOrder.get("id")));
                } else if ("driverOnPlace".equals(status)) {
                    BGService.handleOrderStatusChange(new Order().set("action", "tripStarted").set("orderId", currentOrder.get("id")));
                } else if ("tripStarted".equals(status)) {
                    // The readout comes from the taxometer's copy; Locale.US keeps the dot in the
                    // amount, as the taxometer sends it.
                    BGService.handleOrderStatusChange(new Order()
                            .set("action", "tripFinished")
                            .set("orderId", currentOrder.get("id"))
                            .set("amount", String.format(Locale.US, "%.1f", AmountCounter.roundedAmount(currentOrder)))
                            .set("distance", currentOrder.optDouble("distance", 0))
                            .set("waitingTime", currentOrder.optLong("waitingTime"))
                            .set("polyLine", currentOrder.get("polyLine"))
                            .set("trafficWaitingTime", currentOrder.optLong("trafficWaitingTime")));
                }
            }
        });
        buttonAirport = (Button) findViewById(R.id.driver_button_airport);
        buttonAirport.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Shown only for orders with the airport flag (see onResume). The order's
                // plateText goes to AirportActivity under the key "comment".
                startActivity(new Intent(DriverActivity.this, AirportActivity.class).putExtra("comment", currentOrder.get("plateText")));
            }
        });

        ComingOrdersAdapter.ComingOrderClickListener orderClickListener = new ComingOrdersAdapter.ComingOrderClickListener() {
            @Override
            public void onOrderClick(Order order) {
                // Details text: pickup first, then the drop-off on its own line if not empty, then
                // a blank line and the comment with the R.string.com label if there is one.
                StringBuilder message = new StringBuilder(order.get("pickUpAddressDriver"));
                if (!"".equals(order.get("dropOffAddressDriver"))) {
                    message.append("\n").append(order.get("dropOffAddressDriver"));
                }
                if (!"".equals(order.get("comment"))) {
                    message.append("\n\n").append(getString(R.string.com)).append(" ").append(order.get("comment"));
                }
                new AlertDialog.Builder(DriverActivity.this)
                        .setMessage(message.toString())
                        .setPositiveButton(R.string.ok, null)
                        .show();
            }

            @Override
            public void onAcceptClicked(Order order) {
                // Accept and reject take the same path as the status steps, identified only by the
                // order's id.
                BGService.handleOrderStatusChange(new Order().set("action", "accept").set("orderId", order.get("id")));
            }

            @Override
            public void onRejectClicked(Order order) {
                BGService.handleOrderStatusChange(new Order().set("action", "reject").set("orderId", order.get("id")));
            }
        };

        listOffered = (ListView) findViewById(R.id.driver_list_offered);
        offeredAdapter = new ComingOrdersAdapter(this);
        offeredAdapter.setOnClickListener(orderClickListener);
        listOffered.setAdapter(offeredAdapter);

        listPlanned = (ListView) findViewById(R.id.driver_list_planned);
        plannedAdapter = new ComingOrdersAdapter(this);
        plannedAdapter.setOnClickListener(orderClickListener);
        listPlanned.setAdapter(plannedAdapter);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Closes the drawer left open when a menu item started another screen.
        drawer.closeDrawer(Gravity.START);
        setStatusButton();
        setUserInfo();

        // Registered here and removed in onPause, so service callbacks reach this screen only
        // while it is in the foreground.
        BGService.subscribeForOrdersUpdates(new BGService.UpdateOrdersListener() {
            @Override
            public void updateOrdersActions(Order order) {
                Log.v(TAG, "updateOrdersActions: " + order);
                // Stored before the null check, so the action buttons always work on the service's
                // latest report, even when the panel is hidden.
                currentOrder = order;
                if (Order.isNull(order)) {
                    containerCurrentOrder.setVisibility(View.GONE);
                    return;
                }
                containerCurrentOrder.setVisibility(View.VISIBLE);
                orderFrom.setText(order.get("pickUpAddressDriver"));
                orderTo.setText(order.get("dropOffAddressDriver"));
                // Without a drop-off address, the second line is hidden instead of left blank.
                orderTo.setVisibility("".equals(order.get("dropOffAddressDriver")) ? View.GONE : View.VISIBLE);

                String status = order.get("status");
                if ("driverIsComming".equals(status)) {
                    orderStatus.setText(R.string.driver_order_status_coming);
                    buttonOrderAction.setText(R.string.driver_on_place);
                    buttonOrderAction.setVisibility(View.VISIBLE);
                } else if ("driverOnPlace".equals(status)) {
                    orderStatus.setText(R.string.driver_order_status_on_place);
                    buttonOrderAction.setText(R.string.driver_start_trip);
                    buttonOrderAction.setVisibility(View.VISIBLE);
                } else if ("tripStarted".equals(status)) {
                    orderStatus.setText(R.string.driver_order_status_trip_started);
                    buttonOrderAction.setText(R.string.driver_finish_trip);
                    buttonOrderAction.setVisibility(View.VISIBLE);
                } else {
                    // Any status without its own branch is shown as the raw status text, and the
                    // action button is hidden.
                    orderStatus.setText("tripFinished".equals(status) ? getString(R.string.driver_order_status_trip_finished) : status);
                    buttonOrderAction.setVisibility(View.GONE);
                }

                // The meter: distance in km, waiting time in whole minutes and the fare rounded up
                // to the tariff step, e.g. "3.2 km / 4 min / 15.0 GEL".
                if ("driverOnPlace".equals(status) || "tripStarted".equals(status)) {
                    // waitingTime is divided as a long, so minutes are truncated: 239000 ms /
                    // 60000 gives 3 min, not 4. Locale.US keeps a dot in the distance and fare,
                    // e.g. 3.25 km prints as "3.3".
                    orderMeter.setText(String.format(Locale.US, "%.1f %s / %d %s / %.1f %s",
                            order.optDouble("distance", 0), getString(R.string.km),
                            order.optLong("waitingTime") / 60000, getString(R.string.min),
                            AmountCounter.roundedAmount(order), order.get("currency")));
                    orderMeter.setVisibility(View.VISIBLE);
                } else {
                    orderMeter.setVisibility(View.GONE);
                }

                // attributes is a bit set; an order without attributes reads as 0, so the airport
                // button stays hidden.
                buttonAirport.setVisibility((order.optInt("attributes") & Order.FLAG_FROM_AIRPORT) != 0 ? View.VISIBLE : View.GONE);
            }

            @Override
            public void updateAccessibles(JSONArray array) {
                // The new order is looked for before the list is replaced.
                Order newOrder = offeredAdapter.hasNewOrder(array);
                offeredAdapter.update(array);
                if (newOrder != null) {
                    // The animation runs only when hasNewOrder found an order. It starts at the
                    // list's current x position and the top of the screen.
                    Animate.newOrder(listOffered, new Point((int) listOffered.getX(), 0));
                }
            }

            @Override
            public void updatePlanned(JSONArray array, boolean needNotify) {
                plannedAdapter.update(array);
                // The service decides when a reminder is due; the list is refreshed either way,
                // before the dialog opens.
                if (needNotify) {
                    new AlertDialog.Builder(DriverActivity.this)
                            .setMessage(R.string.driver_planned_reminder)
                            .setPositiveButton(R.string.ok, null)
                            .show();
                }
            }
        });

        BGService.subscribeUserUpdates(new BGService.UserChangedListener() {
            @Override
            public void userChanged(JSONObject fields) {
                // The changed fields are not read; the whole info line is redrawn from the saved
                // user.
                setUserInfo();
            }
        });

        // The server's messages (showMessage) arrive on the socket's thread.
        WS.addListener(new WebSocketAdapter() {
            @Override
            public void onTextMessage(WebSocket websocket, final String text) throws Exception {
                // Dialogs must be built on the main thread. Each text frame is shown as is,
                // without parsing.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        new AlertDialog.Builder(DriverActivity.this)
                                .setMessage(text)
                                .setPositiveButton(R.string.ok, null)
                                .show();
                    }
                });
            }
        });
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Undoes each of the three registrations made in onResume.
        BGService.unSubscribeOrdersUpdates();
        BGService.unsubscribeUserUpdates();
        WS.removeListener();
    }

    private void setStatusButton() {
        // Same rule as the toggle: only STATUS_FREE shows the free label, and everything else
        // shows busy.
        buttonStatus.setText(User.STATUS_FREE.equals(User.getSavedUser().get("workingStatus")) ? R.string.driver_status_free : R.string.driver_status_busy);
    }

    private void setUserInfo() {
        User user = User.getSavedUser();
        // R.string.user_amount formats the amount and the currency from the saved user; nothing is
        // rounded here.
        textBalance.setText(getString(R.string.user_amount, user.get("amount"), user.get("currency")));
        textRating.setText(getString(R.string.driver_rating, user.get("rate")));
    }

    private void setMenuUserName() {
        String name = User.getSavedUser().optString("name") + " " + User.getSavedUser().optString("surname");
        // When name and surname are both empty, the joined " " strips to "", and the generic
        // profile label is shown instead.
        if (name.replaceAll("\\s", "").equals("")) name = getString(R.string.profile);
        ((TextView) findViewById(R.id.driver_menu_user_name)).setText(name);
    }

    /**
     * Back closes the drawer first; otherwise the task goes to the background and the service
     * keeps working.
     */
    @Override
    public void onBackPressed() {
        if (drawer.isDrawerOpen(Gravity.START)) {
            drawer.closeDrawer(Gravity.START);
        } else {
            // The activity is not finished, so it stays alive with its state and returns as it
            // was.
            moveTaskToBack(true);
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // A configuration change can reset the locale.
        MyApp.setLocale(User.getSavedUser().optString("language"));
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == ProfileActivity.REQUEST_CODE) {
            String locale = User.getSavedUser().optString("language");
            // A language changed in the profile recreates the screen so every string reloads.
            if (locale.equals(MyApp.getLocale().getLanguage()) && locale.equals(getResources().getConfiguration().locale.getLanguage())) {
                setMenuUserName();
            } else {
                recreate();
            }
        }
    }
}
