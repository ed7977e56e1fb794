/*
 * Lists the rider's past orders and lets the rider rate a finished trip or repeat an order.
 * onCreate installs an empty HistoryAdapter, shows the progress indicator and calls loadData.
 * loadData emits "rider_history"; an "ok" reply replaces the adapter's contents with Order objects
 * built from "data", and any other status schedules another loadData. The progress indicator is
 * hidden only on an "ok" reply, so it stays up through retries. Each row can emit "rider_update"
 * to rate a trip, or finish the activity with the order as its result.
 */
package com.solrabex.app.activities;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.solrabex.app.MyApp;
import com.solrabex.app.R;
import com.solrabex.app.connectivity.WS;
import com.solrabex.app.connectivity.WSReq;
import com.solrabex.app.entities.Order;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HistoryActivity extends AppCompatActivity {
    private final String TAG = "HistoryActivity";
    public static final int REQUEST_CODE = 391;

    private ListView historyListView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_history);

        findViewById(R.id.button_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        historyListView = findViewById(R.id.history_list_view);
        // The adapter starts empty so the reply handler can always cast getAdapter() to
        // ArrayAdapter and refill it, without creating the adapter itself.
        historyListView.setAdapter(new HistoryAdapter(this, R.layout.history_list_item, new ArrayList<Order>()));
        try {
            MyApp.showProgress(this);
            loadData();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * The JSONException comes from building the request object, so onCreate and the retry runnable
     * both catch it.
     */
    private void loadData() throws JSONException {
        WS.getConnection().emit("rider_history", new WSReq(
                new JSONObject()
                        .put("onlyActive", "false"),
                new WSReq.Listener() {
                    @Override
                    public void onResponse(JSONObject res) throws Exception {
                        Log.v(TAG, "history: " + res);
                        if ("ok".equalsIgnoreCase(res.optString("status"))) {
                            MyApp.hideProgress();
                            // getJSONArray throws when "data" is missing or not an array, and
                            // onResponse declares throws Exception, so that failure leaves this
                            // handler before the list is touched.
                            JSONArray hist = res.getJSONArray("data");
                            ArrayList<Order> histList = new ArrayList<Order>();
                            for (int i=0; i<hist.length(); i++){
                                histList.add(new Order(hist.optJSONObject(i)));
                            }
                            ((ArrayAdapter) historyListView.getAdapter()).clear();
                            ((ArrayAdapter) historyListView.getAdapter()).addAll(histList);
                            // Forces visible rows to rebind after the adapter's contents were
                            // swapped.
                            historyListView.invalidateViews();
                            // Exactly one of the list and the "no history" text is visible; an
                            // empty "data" array shows the text.
                            if (histList.size() > 0) {
                                historyListView.setVisibility(View.VISIBLE);
                                findViewById(R.id.text_no_history).setVisibility(View.GONE);
                            } else {
                                historyListView.setVisibility(View.GONE);
                                findViewById(R.id.text_no_history).setVisibility(View.VISIBLE);
                            }
                        } else {
                            // Asked again after 3 s. Once the screen is gone, its detached list runs no retry.
                            historyListView.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    try {
                                        loadData();
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }
                                }
                            }, 3000);
                        }
                    }
                }));
    }

    class HistoryAdapter extends ArrayAdapter<Order> {
        public HistoryAdapter(Context context, int resource, ArrayList<Order> list) {
            super(context, resource, list);
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            // A new row is inflated on every call and convertView is ignored. Each row therefore
            // starts from the layout's own visibilities, which matters because the branches below
            // only change some of them.
            View v = getLayoutInflater().inflate(R.layout.history_list_item, null);
            final Order order = getItem(position);
            ((TextView) v.findViewById(R.id.history_item_from_addr)).setText(order.optString("pickUpAddress"));
            // optString yields "" for a missing key, so the destination line appears only when a
            // drop-off address exists; otherwise the layout's default visibility stands.
            if (!order.optString("dropOffAddress").equals("")) {
                ((TextView) v.findViewById(R.id.history_item_to_addr)).setText(order.optString("dropOffAddress"));
                v.findViewById(R.id.histroy_item_to).setVisibility(View.VISIBLE);
            }
            // Dates are formatted in UTC, not the device zone, with month names in the default
            // locale. A missing time reads as 0 and shows as "01 Jan 00:00".
            SimpleDateFormat dateFormat = new SimpleDateFormat("dd MMM HH:mm");
            dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
            // For a finished trip with distance 12.34, amount 250 and waitingTime 150000, the
            // status reads "12.3 km / 250.0 <currency> / 2 min". The waiting time is truncated by
            // integer division: 150000 / 1000 / 60 = 2.
            if ("tripFinished".equals(order.optString("status"))) {
                ((TextView) v.findViewById(R.id.history_item_status)).setText(
                        String.format(Locale.US, "%.1f", order.optDouble("distance", 0))  + " " + getString(R.string.km) + " / " +
                                String.format(Locale.US, "%.1f", order.optDouble("amount", 0)) + " " + order.get("currency") + " / " +
                                order.optLong("waitingTime") / 1000 / 60 + " " + getString(R.string.min));

                ((TextView) v.findViewById(R.id.history_item_date)).setText(dateFormat.format(new Date(order.optLong("tripFinishTime"))));
            } else if ("canceled".equals(order.optString("status"))) {
                // Cancelled orders hide the rating view, so they can never be rated.
                v.findViewById(R.id.history_item_rating).setVisibility(View.GONE);
                ((TextView) v.findViewById(R.id.history_item_status)).setText(R.string.order_cancelled);
                ((TextView) v.findViewById(R.id.history_item_date)).setText(dateFormat.format(new Date(order.optLong("createdTime"))));
            } else {
                // Any other status hides the status text and leaves the date as the layout
                // default.
                v.findViewById(R.id.history_item_status).setVisibility(View.GONE);
            }
            final TextView rate = ((TextView) v.findViewById(R.id.history_item_rating));
            // The value -1 is the "unrated" marker. A numeric rate shows with a star. A "rate" key
            // whose value is not numeric also falls back to -1, and that row hides the rating
            // view. With no "rate" key at all, the view stays visible as the tap target for
            // rating.
            if (order.optDouble("rate", -1) != -1) {
                rate.setBackgroundDrawable(getResources().getDrawable(R.drawable.ic_star));
                rate.setText(order.optString("rate"));
            } else if (order.has("rate"))
                rate.setVisibility(View.GONE);

            rate.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // A row that already has any rate value, or a cancelled order, ignores the
                    // tap.
                    if (!order.optString("rate").equals("") || "canceled".equals(order.optString("status")))
                        return;

                    // The positive button gets a null listener here. Its real listener is attached
                    // after show(), since getButton only returns the button once the dialog is
                    // shown. This keeps the dialog open until the server accepts the rating.
                    final AlertDialog dialog = new AlertDialog.Builder(HistoryActivity.this)
                            .setView(getLayoutInflater().inflate(R.layout.rating_dialog, null))
                            .setTitle(R.string.rate_trip)
                            .setPositiveButton(R.string.ok, null)
                            .show();
                    dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            try {
                                // The rating comes from the RatingBar inside the inflated
                                // rating_dialog layout.
                                final float newRate = ((RatingBar) dialog.findViewById(R.id.rating_dialog_rating)).getRating();
                                MyApp.showProgress(HistoryActivity.this);
                                // The request carries the order id, the star value and the
                                // free-text comment from the dialog.
                                WS.getConnection().emit("rider_update", new WSReq(
                                        new JSONObject()
                                                .put("action", "rate")
                                                .put("orderId", order.get("id"))
                                                .put("rate", newRate)
                                                .put("comment", ((EditText) dialog.findViewById(R.id.rating_dialog_comment)).getText().toString()),
                                        new WSReq.Listener() {
                                            @Override
                                            public void onResponse(JSONObject res) throws Exception {
                                                MyApp.hideProgress();
                                                Log.v(TAG, "rate: " + res);
                                                if ("ok".equalsIgnoreCase(res.optString("status"))) {
                                                    dialog.dismiss();
                                                    // Updates the order held by the adapter and this
                                                    // row's view in place; the list is not reloaded.
                                                    order.put("rate", newRate);
                                                    rate.setText(order.optString("rate"));
                                                    rate.setBackgroundDrawable(getResources().getDrawable(R.drawable.ic_star));
                                                } else {
                                                    // On failure the dialog stays open, so the rider can
                                                    // press OK again.
                                                    MyApp.showToast(R.string.connection_problem);
                                                }
                                            }
                                        }));
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    });
                }
            });
            v.findViewById(R.id.history_item_repeat).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Hands the whole order back to the calling activity as a JSON string in the
                    // "order" extra with RESULT_OK.
                    setResult(RESULT_OK, new Intent().putExtra("order", order.toString()));
                    finish();
                }
            });
            return v;
        }

        @Override
        public boolean isEnabled(int position) {
            // Rows are never selectable as list items; only the rating and repeat views inside a
            // row react to taps.
            return false;
        }
    }
}
