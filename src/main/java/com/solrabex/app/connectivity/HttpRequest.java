/*
 * Sends one JSON body as an HTTP POST to a fixed API host plus a route, off the UI thread, and
 * returns the response text or an error string. The bearer token and both timeouts are static, so
 * a successful login or register call sets them for every later request in the process. When a
 * request is refused with 401, the task logs in again with the saved user's email and password
 * through a recursive call. It then either sends the refused body once more or, on a wrong
 * password, stops the background service, clears the saved password and opens the login screen.
 * Subclasses receive the result on the UI thread by overriding postExecute.
 */
package com.solrabex.app.connectivity;

import android.content.Intent;
import android.os.AsyncTask;
import android.util.Log;

import com.solrabex.app.BGService;
import com.solrabex.app.MyApp;
import com.solrabex.app.activities.LoginActivity;
import com.solrabex.app.entities.User;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONObject;

/**
 * The three generic types are the JSON body passed to execute, a progress type, and the response
 * string handed to onPostExecute.
 */
final class HttpRequest extends AsyncTask <JSONObject, String, String> {


    private static final String TAG = "HttpRequest";

    /**
     * Routes are appended to this base as they are, so each METHOD_ constant is a path relative to
     * it with no leading slash.
     */
    private String host = "http://api.example:7777/api/";
    private String route = "";

    /**
     * Shared by every instance and empty until a login or register reply supplies accessToken;
     * optString turns a missing token back into an empty string, leaving the header as just Bearer
     * and a space.
     */
    private static String authToken = "";
    /**
     * Zero means use the defaults, 8000 ms to connect and 12000 ms to read. optInt yields zero
     * when a login reply lacks the field, so such a reply restores the defaults, while a reply
     * with connectTimeout 5000 makes later requests wait 5000 ms.
     */
    private static int connectTimeout = 0;
    private static int readTimeout = 0;


    public static final String METHOD_REGISTER = "user/register";
    public static final String METHOD_LOGIN = "user/login";
    public static final String METHOD_REMIND_PASS = "user/remindpass";
    public static final String METHOD_CHANGE_PHONE = "user/changephone";
    public static final String METHOD_REQUEST_CALL = "telephony/conferencecall";
    public static final String METHOD_GETUSER = "user/getuserdata";
    public static final String METHOD_MANAGE_PROFILE = "user/manageprofile";
    public static final String METHOD_ESTIMATE = "rider/estimate";
    public static final String METHOD_NEW_ORDER = "rider/new";
    public static final String METHOD_USER_UPD_ORDER = "rider/update";
    public static final String METHOD_USER_HISTORY = "rider/history";

    public static final String METHOD_DRIVER_UPD_STATUS = "driver/status";
    public static final String METHOD_DRIVER_UPD_ORDER = "driver/update";
    public static final String METHOD_DRIVER_UPD_LOCATION = "driver/location";

    public static final String RESPONSE_OK = "ok";
    public static final String RESPONSE_NOT_AUTHORISED = "notAuthorised";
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

    public static final String SUBSCRIBE_ORDERS_UPDATE = "UpdateOrders";


    /**
     * Kept as a field so the catch block can read the response code of the failed attempt; each
     * recursive call reassigns it.
     */
    protected HttpURLConnection urlConnection;


    /**
     * The route is swapped to the login path during a re-login and restored afterwards.
     */
    public HttpRequest(String route) {
        this.route = route;
    }

    @Override
    protected String doInBackground(JSONObject... jo) {


        try {
            URL url = new URL(host+route);
            urlConnection = (HttpURLConnection) url.openConnection();
            urlConnection.setRequestMethod("POST");
            urlConnection.setDoInput(true);
            urlConnection.setDoOutput(true);
            urlConnection.setRequestProperty("Content-Type", "application/json");
            urlConnection.setRequestProperty("Authorization", "Bearer " + authToken);
            urlConnection.setConnectTimeout(connectTimeout!=0? connectTimeout : 8000);
            urlConnection.setReadTimeout(readTimeout!=0? readTimeout : 12000);

            // Only the first argument is sent; with none, an empty body is posted.
            String txtMsg= jo.length>0? jo[0].toString() : "";
            Log.v(TAG, "request: " + route);
            OutputStream os = urlConnection.getOutputStream();
            BufferedWriter writer = new BufferedWriter(
                    new OutputStreamWriter(os, "UTF-8"));
            writer.write(txtMsg);
            writer.flush();
            writer.close();
            os.close();


            // Any code other than 200 is turned into an exception so the catch block handles 401
            // and every other failure in one place.
            if (urlConnection.getResponseCode() == 200) {
                InputStream inputStream = urlConnection.getInputStream();

                BufferedReader in = new BufferedReader(
                        new InputStreamReader(inputStream));

                String inputLine, response = "";

                // readLine strips line breaks, so a multi-line body is joined into one line; the
                // reader uses the platform default charset while the request was written as UTF-8.
                while ((inputLine = in.readLine()) != null) {
                    response += inputLine;
                }
                in.close();
                urlConnection.disconnect();
                Log.v(TAG, "result: " + response);

                // Only login and register replies are read for the token and timeouts, and because
                // the re-login below goes through this same path, it refreshes the shared state
                // before the refused request is retried.
                if (route.equals(METHOD_LOGIN) || route.equals(METHOD_REGISTER)) {
                    JSONObject resp = new JSONObject(response);
                    connectTimeout = resp.optInt("connectTimeout");
                    readTimeout = resp.optInt("readTimeout");
                    authToken = resp.optString("accessToken");
                    Log.v(TAG, "timeout: conn " + connectTimeout + " read: " + readTimeout);
                }
                return response;
            } else {
                throw new Exception();
            }
        } catch (Exception e) {
            Log.v(TAG, "Exception");
            e.printStackTrace();
            try {
                // Reading the code again can itself throw, for example when the connection was
                // never opened; that lands in the inner catch and ends in the error string.
                if (urlConnection.getResponseCode() == 401) {
                    Log.v(TAG, "401 " + RESPONSE_NOT_AUTHORISED);
                        /*Не авторизован, надо залогиниться заново*/
                    String failedRoute = route;
                    // The route is swapped so the nested call posts to the login path, then
                    // restored right after so a retry goes to the refused route.
                    route = METHOD_LOGIN;
                    JSONObject loginRequest = new JSONObject().put("login", User.getSavedUser().get("email")).put("password", User.getSavedUser().get("password"));
                    // This nested call runs the whole method again, so a successful login stores
                    // the new token before any retry.
                    String result = doInBackground(loginRequest);
                    route = failedRoute;
                    if(RESPONSE_INCORRECT_LOGIN_OR_PASS.equalsIgnoreCase(new JSONObject(result).optString("status"))){
                        //неверный пароль, нужно разлогинить юзвра



                        MyApp.getContext().stopService(new Intent(MyApp.getContext(), BGService.class));
                        // Only the password is cleared; the other saved fields stay.
                        User.getSavedUser().set("password", "").save();

                        Intent intent = new Intent(MyApp.getContext(), LoginActivity.class);
                        // NEW_TASK is needed to start an activity from a non-activity context, and
                        // CLEAR_TASK removes the existing screens so back navigation cannot return
                        // to them.
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        MyApp.getContext().startActivity(intent);






                    } else if (!route.equals(METHOD_LOGIN) && RESPONSE_OK.equalsIgnoreCase(new JSONObject(result).optString("status"))) {
                        // logged in again: the refused request is sent once more
                        return doInBackground(jo);
                    }
                }
            } catch (Exception e1) {
                Log.v(TAG, "Exception:"+e1.getMessage());


            }

            // Returned for every failure not resolved by a retry, including the wrong-password
            // case above.
            return "{status:" + RESPONSE_ERROR + "}";
        }
    }


    /**{@inheritDoc} */
    @Override
    protected final void onPostExecute(String result) {
        super.onPostExecute(result);
        // Any exception from the subclass hook is printed and swallowed so it cannot crash the UI
        // thread; onPostExecute is final so this wrapping always applies.
        try {
            postExecute(result);
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    /** Use this instead {@link #onPostExecute} */
    protected void postExecute(String result) throws Exception {

    }






}
