/*
 * Each public call starts a new thread, builds a request path and fetches it through get, which
 * prepends the base URL and parses the body as JSON. Any exception during fetch or parse is logged
 * and replaced by the empty result. Results are posted to the main looper with a Handler, so
 * callbacks may touch views. Suggestions from autocompleteAddress carry only a place id; a second
 * call to placeToLatLng returns the address with coordinates.
 */
package com.solrabex.app.utils;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.google.android.gms.maps.model.LatLng;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Client of a geocoding web service that answers in the Google Maps web-service JSON format. The
 * base URL is the system property solrabex.geocoding. Each request runs on its own thread and its
 * callback runs on the main thread; a failed request gives "" or an empty list.
 */
public class Geocoding {

    private static final String TAG = "Geocoding";
    /**
     * Used whenever the solrabex.geocoding property is not set.
     */
    private static final String DEFAULT_BASE_URL = "https://maps.googleapis.com/maps/api/";

    /**
     * Reverse geocoding: the first result's formatted_address.
     */
    public static void latLngToAddress(final LatLng latLng, final LatLonToAddressCallback callback) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                String address = "";
                try {
                    // Locale.US keeps the dot as decimal separator; each coordinate gets seven
                    // decimals, e.g. 41.7 becomes "41.7000000". An empty results array throws, and
                    // "" is delivered.
                    address = get(String.format(Locale.US, "geocode/json?latlng=%.7f,%.7f", latLng.latitude, latLng.longitude))
                            .getJSONArray("results").getJSONObject(0).getString("formatted_address");
                } catch (Exception e) {
                    Log.v(TAG, "latLngToAddress: " + e);
                }
                // A final copy, because the Runnable can capture only final locals.
                final String result = address;
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        callback.onResult(result);
                    }
                });
            }
        }).start();
    }

    /**
     * Suggestions for text whose words are joined by '+'. The items have a place id and no LatLng;
     * placeToLatLng resolves them.
     */
    public static void autocompleteAddress(final String text, final AddressToLatLonCallback callback) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                ArrayList<AddressItem> items = new ArrayList<>();
                try {
                    // Encoding the words with spaces gives them back joined by '+'.
                    JSONArray predictions = get("place/autocomplete/json?input=" + URLEncoder.encode(text.replace('+', ' '), "UTF-8"))
                            .getJSONArray("predictions");
                    // Each prediction gives one item with its description as text, a null LatLng
                    // and the place id.
                    for (int i = 0; i < predictions.length(); i++) {
                        AddressItem item = new AddressItem(predictions.getJSONObject(i).getString("description"), null);
                        item.placeId = predictions.getJSONObject(i).getString("place_id");
                        items.add(item);
                    }
                } catch (Exception e) {
                    Log.v(TAG, "autocompleteAddress: " + e);
                    // If any prediction lacks a field, the whole list is dropped. Items parsed
                    // before it are discarded, so no partial list is delivered.
                    items.clear();
                }
                post(callback, items);
            }
        }).start();
    }

    /**
     * Place details: a list holding the one place with its address and LatLng.
     */
    public static void placeToLatLng(final String placeId, final AddressToLatLonCallback callback) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                ArrayList<AddressItem> items = new ArrayList<>();
                try {
                    JSONObject result = get("place/details/json?placeid=" + URLEncoder.encode(placeId, "UTF-8"))
                            .getJSONObject("result");
                    JSONObject location = result.getJSONObject("geometry").getJSONObject("location");
                    AddressItem item = new AddressItem(result.getString("formatted_address"),
                            new LatLng(location.getDouble("lat"), location.getDouble("lng")));
                    // Falls back to the requested id when the details lack place_id.
                    item.placeId = result.optString("place_id", placeId);
                    items.add(item);
                } catch (Exception e) {
                    // Any failure leaves the list empty, so callers get zero items, never null.
                    Log.v(TAG, "placeToLatLng: " + e);
                }
                post(callback, items);
            }
        }).start();
    }

    /**
     * Shared by both list-returning calls, so their callbacks always run on the main thread.
     */
    private static void post(final AddressToLatLonCallback callback, final ArrayList<AddressItem> items) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                callback.onResult(items);
            }
        });
    }

    private static JSONObject get(String path) throws Exception {
        // The base URL is joined to the path with nothing between, so it must end with '/', as the
        // default does.
        URL url = new URL(System.getProperty("solrabex.geocoding", DEFAULT_BASE_URL) + path);
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        // Connecting and reading each time out after 10 seconds. The resulting exception reaches
        // the caller's catch and becomes an empty result.
        connection.setConnectTimeout(10000);
        connection.setReadTimeout(10000);
        try {
            // getInputStream throws on HTTP error codes, so an error response is never parsed.
            // Lines are joined without separators, which JSON tolerates.
            BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), "UTF-8"));
            StringBuilder body = new StringBuilder();
            String line;
            while ((line = reader.readLine()) != null) body.append(line);
            return new JSONObject(body.toString());
        } finally {
            // Runs whether reading succeeded or threw, releasing the connection in both cases.
            connection.disconnect();
        }
    }

    public interface LatLonToAddressCallback {
        void onResult(String address);
    }

    public interface AddressToLatLonCallback {
        void onResult(ArrayList<AddressItem> addressItems);
    }

    /**
     * Result item. LatLng is null for autocomplete suggestions, and placeId is filled in after
     * construction by Geocoding's methods.
     */
    public static class AddressItem {
        private String stringAddress;
        private LatLng latLng;
        private String placeId;

        public AddressItem(String stringAddress, LatLng latLng) {
            this.stringAddress = stringAddress;
            this.latLng = latLng;
        }

        public String getStringAddress() {
            return stringAddress;
        }

        public LatLng getLatLng() {
            return latLng;
        }

        public String getPlaceId() {
            return placeId;
        }

        /**
         * AutoCompleteTextView puts the chosen suggestion's toString() into the field.
         */
        @Override
        public String toString() {
            return stringAddress;
        }
    }
}
