/*
 * Shows the rider's active orders as a horizontal strip of cards held in the scroll view's single
 * child container, which every method reads through getChildAt(0). Each card's tag holds its
 * Order, and cards are found by comparing that Order's "id". update either rebinds the matching
 * card or inflates a new one at the front. updateItem fills the card from the status and driver
 * data and wires the call, cancel, hint and card taps. A "canceled" status removes the card, as
 * does a server-confirmed cancel sent over the websocket.
 */
package com.solrabex.app.widgets;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.util.AttributeSet;
import android.util.Base64;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.solrabex.app.MyApp;
import com.solrabex.app.R;
import com.solrabex.app.activities.ClientActivity;
import com.solrabex.app.connectivity.WS;
import com.solrabex.app.connectivity.WSReq;
import com.solrabex.app.entities.Order;
import com.solrabex.app.entities.User;

import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class CurrentOrdersView extends HorizontalScrollView {
    private final String TAG = CurrentOrdersView.class.getSimpleName();

    /**
     * Subviews of one card; a fresh holder is filled by findViewById on every bind, so nothing is
     * cached on the card.
     */
    private static class ViewHolder {
        LinearLayout driverCar;
        ImageView hint;
        TextView fromAddr;
        LinearLayout to;
        TextView toAddr;

        TextView status;
        ImageView image;
        TextView rating;
        TextView carModel;
        TextView plate;
        LinearLayout footer;
        ImageView phone;
        ImageView cancel;
    }

    /**
     * Every constructor turns on measure-all-children, so children in GONE state also count when
     * the scroll view measures itself.
     */
    public CurrentOrdersView(Context context) {
        super(context);
        setMeasureAllChildren(true);
    }

    public CurrentOrdersView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setMeasureAllChildren(true);
    }

    public CurrentOrdersView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setMeasureAllChildren(true);
    }

    /**
     * Returns the first card whose tagged Order has the same "id" as the given order, or null if
     * none does; every child must carry an Order tag.
     */
    public View getOrderView(Order order){
        ViewGroup parent = (ViewGroup) this.getChildAt(0);
        for(int i=0; i<parent.getChildCount(); i++)
            if(((Order)parent.getChildAt(i).getTag()).get("id").equals(order.get("id")))
                return parent.getChildAt(i);
        return null;
    }
    /**
     * When a card with the same id exists, this returns its old tagged Order, read before
     * updateItem retags it; otherwise it returns an empty Order.
     */
    public Order update(Order newOrderStatus) {
        ViewGroup parent = (ViewGroup) this.getChildAt(0);
        int i, l = parent.getChildCount();
        for(i=0; i<l; i++) {
            View view = parent.getChildAt(i);
            Order order = (Order)view.getTag();
            if (order.optString("id").equals(newOrderStatus.optString("id"))) {
                updateItem(view, newOrderStatus);
                return order;
            }
        }
        View orderView = inflate(getContext(), R.layout.inprocess_order_item, null);
        // A new card is as wide as the display in pixels, so one card fills the width and the
        // others lie beside it along the scroll.
        int width = getResources().getDisplayMetrics().widthPixels;
        orderView.setLayoutParams(new ViewGroup.LayoutParams(width, ViewGroup.LayoutParams.WRAP_CONTENT));
        // Index 0 puts the newest order first. The card is tagged before it is bound, so that a
        // canceled order's remove finds it.
        orderView.setTag(newOrderStatus);
        parent.addView(orderView, 0);
        updateItem(orderView, newOrderStatus);
        return new Order();
    }

    /**
     * A "new" order with a nonzero bookedTime reads as accepted; with bookedTime 0 it reads as
     * still looking for a driver.
     */
    private String getStatusString(Order order){
        String status = order.get("status");
        switch(status){
        case "new":
            if(order.optLong("bookedTime") == 0)
                return getResources().getString(R.string.looking_for_driver);
            else
                return getResources().getString(R.string.order_accepted);
        case "planned":
            return getResources().getString(R.string.order_accepted);
        case "driverIsComming":
            // Minutes left are truncated and one is added, with a floor of 2: 300000 ms ahead
            // gives 5 + 1 = 6, 90000 ms gives 1 + 1 = 2, and a past arrival also gives 2.
            return getResources().getString(R.string.will_be_in)+" "+ Math.max((order.optLong("arrivalTime")-MyApp.getCurSrvTime())/1000/60+1L, 2L) +" "+getResources().getString(R.string.min);
        case "driverOnPlace":
            return getResources().getString(R.string.driver_onplace);
        // Finished and any unknown status show distance, amount and currency, then waiting time,
        // with both decimals in US format: distance 3.456 shows as "3.5", and waitingTime 150000
        // ms shows as 2 min.
        case "finished":
        default:
            double amount = order.optDouble("amount", 0.0);

            return
                String.format(Locale.US, "%.1f", order.optDouble("distance", 0.0))
                + " " + getResources().getString(R.string.km)
                + " / " + String.format(Locale.US, "%.1f", amount)
                + " " + order.get("currency")
                + " / " + (order.optLong("waitingTime")/1000/60)
                + " " + getResources().getString(R.string.min);
        }
    }

    /**
     * The order is stored as the card's tag only at the end. A "canceled" status instead removes
     * the card by id and returns before any binding.
     */
    private void updateItem(View view, final Order order) {
        String orderStatus = order.optString("status");
        if("canceled".equals(orderStatus)){
            remove(order.get("id"));
            return;
        }

        ViewHolder holder = new ViewHolder();
        holder.driverCar = (LinearLayout)view.findViewById(R.id.order_driver_car);
        holder.hint = (ImageView)view.findViewById(R.id.order_from_hint);

        holder.fromAddr = (TextView)view.findViewById(R.id.order_from_addr);
        holder.to = (LinearLayout)view.findViewById(R.id.order_to);
        holder.toAddr = (TextView)view.findViewById(R.id.order_to_addr);

        holder.status = (TextView)view.findViewById(R.id.order_status);
        holder.image = (ImageView)view.findViewById(R.id.order_image);
        holder.rating = (TextView)view.findViewById(R.id.order_rating);

        holder.carModel = (TextView)view.findViewById(R.id.order_car_model);
        holder.plate = (TextView)view.findViewById(R.id.order_plate);

        holder.footer = (LinearLayout)view.findViewById(R.id.order_footer);
        holder.phone = (ImageView)view.findViewById(R.id.order_phone);
        holder.cancel = (ImageView)view.findViewById(R.id.order_cancel);

        holder.fromAddr.setText(order.get("pickUpAddress"));
        // The drop-off row is only made visible here, for a non-empty dropOffAddress.
        if (!order.optString("dropOffAddress").equals("")) {
            holder.toAddr.setText(order.get("dropOffAddress"));
            holder.to.setVisibility(View.VISIBLE);
        }

        holder.status.setText(getStatusString(order));
        holder.status.setSelected(true);

        final JSONObject driver = order.optJSONObject("driver");
        // The driver and car block shows for every status but "new", and its details fill only
        // from fields the driver object has.
        if(!"new".equals(orderStatus)) {
            if(null != driver) {
                String imageStr = driver.optString("image");
                if (!"".equals(imageStr)) {
                    // The image field is URL-safe Base64 without line breaks, and the decoded
                    // bytes are handed to BitmapFactory.
                    byte[] decodedBytes = Base64.decode(imageStr, Base64.NO_WRAP | Base64.URL_SAFE);
                    Bitmap img = BitmapFactory.decodeByteArray(decodedBytes, 0, decodedBytes.length);

                    holder.image.setImageBitmap(img);
                    holder.image.setVisibility(View.VISIBLE);
                }

                if (driver.optDouble("rate", 0.0d) > 0){
                    holder.rating.setText(String.format(Locale.US, "%.1f", driver.optDouble("rate", 0.0)));
                    holder.rating.setVisibility(View.VISIBLE);
                }

                JSONObject car = driver.optJSONObject("car");
                if (null != car) {
                    holder.carModel.setText(car.optString("color") + " " + car.optString("manufacturer"));
                    holder.plate.setText(car.optString("plate"));
                }
            }

            holder.driverCar.setVisibility(View.VISIBLE);
        }

        // Call and cancel are wired only for the four active statuses; any other status, such as
        // finished, hides the whole footer.
        if("new".equals(orderStatus) || "planned".equals(orderStatus) || "driverIsComming".equals(orderStatus) || "driverOnPlace".equals(orderStatus)) {
            holder.phone.setOnClickListener(new View.OnClickListener() {
                // Keeps the chooser dialog so that the inner selector listener can dismiss it
                // after either choice.
                AlertDialog phoneDialog=null;
                @Override
                public void onClick(View view) {
                    // driver is the value captured at bind time. With none, the tap dials the
                    // saved user's operator number at once; otherwise a chooser offers operator or
                    // driver. ACTION_DIAL only opens the dialer with the number filled in.
                    if(driver==null){
                        getContext().startActivity(new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + User.getSavedUser().optString("operatorPhoneNumber"))));
                    }else {
                        View.OnClickListener selectorListener = new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                switch (v.getId()){
                                    case R.id.inprocess_item_phone_selector_operator:
                                        getContext().startActivity(new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + User.getSavedUser().optString("operatorPhoneNumber"))));
                                        break;
                                    case R.id.inprocess_item_phone_selector_driver:
                                        getContext().startActivity(new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + order.getDriver().optString("phoneNumber"))));
                                        break;
                                }
                                phoneDialog.dismiss();
                            }
                        };
                        View selector = View.inflate(getContext(), R.layout.inprocess_order_item_phone_selector, null);
                        selector.findViewById(R.id.inprocess_item_phone_selector_operator).setOnClickListener(selectorListener);
                        selector.findViewById(R.id.inprocess_item_phone_selector_driver).setOnClickListener(selectorListener);
                        phoneDialog=new AlertDialog.Builder(getContext())
                                .setNegativeButton(R.string.cancel, null)
                                .setView(selector).show();
                    }
                }
            });
            // Once the driver is on place, cancel is hidden.
            if("driverOnPlace".equals(orderStatus))
                holder.cancel.setVisibility(View.GONE);
            else
                holder.cancel.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        new AlertDialog.Builder(getContext())
                            .setMessage(R.string.are_you_sure_cancel_order)
                            .setNegativeButton(R.string.cancel, null)
                            .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {
                                    // The progress call casts the host context to Activity, and
                                    // the indicator is hidden when the server answers.
                                    MyApp.showProgress((Activity) getContext());
                                    try {
                                        JSONObject jbody = new JSONObject();
                                        jbody.put("orderId", order.get("id"));
                                        jbody.put("action", "cancel");
                                        // Sends a "rider_update" event with the order id and
                                        // action "cancel". The card is removed only when the
                                        // response status is "ok", ignoring case.
                                        WS.getConnection().emit("rider_update", new WSReq(jbody, new WSReq.Listener() {
                                            @Override
                                            public void onResponse(JSONObject res) throws Exception {
                                                Log.v(TAG, "remove: "+res);
                                                MyApp.hideProgress();
                                                if("ok".equalsIgnoreCase(res.optString("status")))
                                                    remove(order.get("id"));
                                            }
                                        }));
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }
                                }}
                            ).show();
                    }
                });
        } else {
            holder.footer.setVisibility(View.GONE);
        }
        // This matches the accepted-but-new case of getStatusString: booked, but with no driver
        // details yet.
        if(order.optLong("bookedTime") != 0L && "new".equals(orderStatus)) {
            holder.hint.setVisibility(View.VISIBLE);
            holder.hint.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    new AlertDialog.Builder(getContext())
                        .setMessage(R.string.driver_details_will_be_available)
                        .setPositiveButton(R.string.ok, null)
                        .show();
                }
            });

        } else {
            holder.hint.setVisibility(View.GONE);
        }
        view.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                // Tapping a card asks the host to find the driver and set pickup and drop-off
                // markers. A host that is not a ClientActivity throws ClassCastException, which is
                // ignored, so the tap does nothing.
                try {
                    ((ClientActivity) getContext()).findMyDriver(order);
                    ((ClientActivity) getContext()).setFromToMarkers(order);
                } catch (ClassCastException ignore){
                }
            }
        });
        view.setTag(order);
    }

    /**
     * Clears the host's markers and removes only the first card with that id. An unknown id
     * changes nothing, and this is returned for chaining.
     */
    public CurrentOrdersView remove(String orderId){
        ViewGroup parent = (ViewGroup) this.getChildAt(0);
        for(int i=0; i<parent.getChildCount(); i++)
            if(((Order)parent.getChildAt(i).getTag()).get("id").equals(orderId)) {
                try {
                    ((ClientActivity) getContext()).setFromToMarkers(null);
                } catch (ClassCastException ignore){
                }
                parent.removeViewAt(i);
                break;
            }
        return this;
    }

    public int getOrdersCount(){
        return ((ViewGroup)this.getChildAt(0)).getChildCount();
    }

    /**
     * An index out of range gives a null child, so an empty Order is returned instead of null.
     */
    public Order getOrderAt(int index){
        View view = ((ViewGroup)this.getChildAt(0)).getChildAt(index);
        if(null != view)
            return (Order) view.getTag();
        else
            return new Order();
    }
}
