/*
 * Logs a user in manually or with saved credentials, and also offers a password-reminder panel.
 * When location permission is already held, onCreate calls logIn. After 2 s, logIn sends the saved
 * login and password while a full-screen image covers the form. A tap on the login button checks
 * the fields, the password length and the permission, then emits "user_login" with the credentials
 * and device details. An "ok" reply syncs the clock, saves the user with the password, may switch
 * the locale, saves rates and opens the client or driver screen in a fresh task. isMainVisible
 * tracks whether the form or the reminder panel is showing, and back closes the panel first.
 */
package com.solrabex.app.activities;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Paint;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import com.facebook.appevents.AppEventsLogger;
import com.solrabex.app.LocationService;
import com.solrabex.app.MyApp;
import com.solrabex.app.R;
import com.solrabex.app.connectivity.WS;
import com.solrabex.app.connectivity.WSReq;
import com.solrabex.app.entities.User;

import java.util.Locale;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class LoginActivity extends AppCompatActivity {

    private final String TAG = "LoginActivity";

    private Button buttonLogin, remind;
    private TextView textRegister, textRemindPass;
    private EditText editLogin, editPassword, remindMail;
    private ImageView loginScreen;
    private LinearLayout mainContent;
    /**
     * True while the login form is shown, false while the reminder panel is; onBackPressed reads
     * it to decide what back does.
     */
    private boolean isMainVisible;
    private final int REQUEST_CODE_ASK_PERMISSIONS = 3000;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        // Reports an app activation event to the Facebook app events logger.
        AppEventsLogger.activateApp(this);
        isMainVisible = true;
        buttonLogin = (Button) findViewById(R.id.login_button_login);
        textRegister = (TextView) findViewById(R.id.login_button_register);
        editLogin = (EditText) findViewById(R.id.login_edit_login);
        editPassword = (EditText) findViewById(R.id.login_edit_password);
        textRemindPass = (TextView) findViewById(R.id.login_text_remind_pass);
        remindMail = (EditText) findViewById(R.id.login_forgot_mail);
        remind = (Button) findViewById(R.id.login_forgot_remind);

        loginScreen = (ImageView) findViewById(R.id.login_screen);
        mainContent = (LinearLayout) findViewById(R.id.login_main_content);

        textRemindPass.setPaintFlags(Paint.UNDERLINE_TEXT_FLAG);
        textRemindPass.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                isMainVisible = false;
                // Pre-fills the reminder field with whatever is typed in the login field.
                remindMail.setText(editLogin.getText());
                remindMail.setVisibility(View.VISIBLE);
                remind.setVisibility(View.VISIBLE);
                mainContent.setVisibility(View.GONE);
            }
        });
        remind.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Input that is empty after removing whitespace, such as "  ", returns before any
                // progress is shown. The request itself sends the text unstripped.
                if (remindMail.getText().toString().replaceAll("\\s", "").length() == 0) return;
                MyApp.showProgress(LoginActivity.this);
                try {
                    WS.getConnection().emit(
                            "user_remindpass",
                            new WSReq(
                                    new JSONObject().put("login", remindMail.getText().toString()),
                                    new WSReq.Listener() {
                                        @Override
                                        public void onResponse(JSONObject res) {
                                            Log.v(TAG, "remind: " + res);
                                            MyApp.hideProgress();
                                            if ("ok".equalsIgnoreCase(res.optString("status"))) {
                                                MyApp.showToast(R.string.password_sent);
                                            } else if ("incorrectLogin".equalsIgnoreCase(res.optString("status"))) {
                                                MyApp.showToast(R.string.mail_or_phone_not_registered);
                                            } else if ("incorrectLoginOrPassword".equalsIgnoreCase(res.optString("status"))) {
                                                MyApp.showToast(R.string.incorrect_login_or_password);
                                            } else {
                                                MyApp.showToast(R.string.connection_problem);
                                            }
                                        }
                                    }));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });

        // The cover image starts hidden; only logIn shows it during an automatic attempt.
        loginScreen.setVisibility(View.GONE);

        buttonLogin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                final String login = editLogin.getText().toString();
                final String pass = editPassword.getText().toString();
                // Whitespace counts as content here. A password of "abcd" (4 characters) passes
                // this check but stops at the length test below.
                if (!"".equals(editLogin.getText().toString()) && !("".equals(editPassword.getText().toString()))) {
                    if (pass.length() < 5) {
                        MyApp.showToast(R.string.pass_must_be5symbols);
                        return;
                    }
                    // Without fine location, the tap only triggers the permission request, and the
                    // rider must tap again once it is granted.
                    if (!hasPermissions())return;
                    MyApp.showProgress(LoginActivity.this);
                    try {
                        JSONObject loginReq = new JSONObject().put("login", login).put("password", pass);
                        // The device is described as manufacturer$model$product, joined with
                        // literal dollar signs.
                        loginReq.put("os", Build.VERSION.RELEASE)
                                .put("appVersion", MyApp.appVersionNumber)
                                .put("device", (Build.MANUFACTURER + "$" + Build.MODEL + "$" + Build.PRODUCT));
                        WS.getConnection().emit("user_login", new WSReq(loginReq, new WSReq.Listener() {
                            @Override
                            public void onResponse(JSONObject res) {
                                Log.v(TAG, "loggeding::" + res);
                                MyApp.hideProgress();
                                if ("ok".equalsIgnoreCase(res.optString("status"))) {
                                    // Passes the local elapsed-realtime clock together with the
                                    // reply's serverTime.
                                    MyApp.setTime(SystemClock.elapsedRealtime(), res.optJSONObject("data").optLong("serverTime"));
                                    // The password is added because logIn reads "password" from
                                    // User.getSavedUser() to log in without typing.
                                    User u = new User(res.optJSONObject("data")).set("password", pass).save();
                                    Intent intent = new Intent(getApplicationContext(), ClientActivity.class);
                                    // Only the type "driver" opens DriverActivity; every other
                                    // type opens ClientActivity.
                                    if (u.get("type").equals("driver"))
                                        intent = new Intent(getApplicationContext(), DriverActivity.class);
                                    // Clearing the task means back on the next screen does not
                                    // return to this login screen.
                                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
                                                    Intent.FLAG_ACTIVITY_CLEAR_TASK
                                    );
                                    // The locale changes only when it differs; a device language
                                    // "en" with a saved "de" calls setLocale("de").
                                    String lang = Locale.getDefault().getLanguage();
                                    if (!lang.equals(User.getSavedUser().optString("language")))
                                        MyApp.setLocale(User.getSavedUser().optString("language"));
                                    MyApp.saveRates(res.optJSONObject("rates"));
                                    startActivity(intent);
                                } else if ("incorrectLoginOrPassword".equalsIgnoreCase(res.optString("status"))) {
                                    MyApp.showToast(R.string.incorrect_login_or_password);
                                } else {
                                    MyApp.showToast(R.string.connection_problem);
                                }
                            }
                        }));
                    } catch (Exception e) {
                        // Any exception while building or emitting the request removes the
                        // progress indicator, so the screen is not left blocked.
                        MyApp.hideProgress();
                        e.printStackTrace();
                    }

                } else {
                    MyApp.showToast(R.string.fill_required_fields);
                }
            }
        });
        textRegister.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(getApplicationContext(), RegistrationActivity.class));
            }
        });
        // Logs only the preference keys, not their values.
        for (Map.Entry<String, ?> prop : MyApp.getPrefs().getAll().entrySet())
            Log.v(TAG, prop.getKey());
        Log.v(TAG, "userlang: " + User.getSavedUser().optString("language"));
        // Automatic login runs only when permission is already held. Granting it later in the
        // dialog does not call logIn; onRequestPermissionsResult only starts a location lookup.
        if (hasPermissions()) logIn();
    }

    private boolean hasPermissions() {
        // Before Android M, permissions are granted at install time, so no runtime check is
        // needed.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) return true;
        if (ContextCompat.checkSelfPermission(MyApp.getContext(), Manifest.permission.ACCESS_FINE_LOCATION)
                != PackageManager.PERMISSION_GRANTED) {
            // Only fine location is checked above, so once it is granted the other two permissions
            // are never requested again, even if they were denied.
            String[] permissions = new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.RECEIVE_SMS, Manifest.permission.WRITE_EXTERNAL_STORAGE};
            requestPermissions(permissions, REQUEST_CODE_ASK_PERMISSIONS);
            return false;
        }
        return true;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if(requestCode == REQUEST_CODE_ASK_PERMISSIONS){
            // A denial is not asked again at once: the next tap on Log in asks again.
            for (int i = 0; i < permissions.length; i++) {
                // grantResults runs parallel to permissions. An empty array from a cancelled
                // request skips the loop.
                if (Manifest.permission.ACCESS_FINE_LOCATION.equals(permissions[i]) &&
                        PackageManager.PERMISSION_GRANTED == grantResults[i]){
                    LocationService.getLocation();
                    break;
                }
            }
            return;
        }
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    /**
     * Prefers the saved email as the login and falls back to the saved phone number. The reminder
     * field always gets the phone number.
     */
    private void logIn() {
        String login = "";
        if (!User.getSavedUser().optString("email").equals(""))
            login = User.getSavedUser().optString("email");
        else
            login = User.getSavedUser().optString("phoneNumber");
        editLogin.setText(login);
        remindMail.setText(User.getSavedUser().optString("phoneNumber"));
        // Both a login and a saved password are required; otherwise the form stays up, pre-filled,
        // for manual entry.
        if (!"".equals(login) && !("".equals(User.getSavedUser().optString("password")))) {
            this.loginScreen.setVisibility(View.VISIBLE);
            MyApp.showProgress(this);
            editPassword.setText(User.getSavedUser().get("password"));
            final String finalLogin = login;
            // The 2000 ms delay keeps the cover image and progress on screen before the request is
            // sent. The Handler runs the request on the thread that created it.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    try {
                        // The password is read again from the saved user when the delayed task
                        // runs, not captured earlier.
                        JSONObject loginReq = new JSONObject().put("login", finalLogin).put("password", User.getSavedUser().get("password"));
                        loginReq.put("os", Build.VERSION.RELEASE)
                                .put("appVersion", MyApp.appVersionNumber)
                                .put("device", (Build.MANUFACTURER + "$" + Build.MODEL + "$" + Build.PRODUCT));
                        WS.getConnection().emit("user_login", new WSReq(loginReq, new WSReq.Listener() {
                            @Override
                            public void onResponse(JSONObject res) {
                                Log.v(TAG, "loggeding:" + res);
                                MyApp.hideProgress();
                                if ("ok".equalsIgnoreCase(res.optString("status"))) {
                                    MyApp.setTime(SystemClock.elapsedRealtime(), res.optJSONObject("data").optLong("serverTime"));
                                    // Saves the fresh user data with the same stored password, so
                                    // the next launch can log in automatically again.
                                    new User(res.optJSONObject("data")).set("password", User.getSavedUser().get("password")).save();
                                    Intent intent = new Intent(getApplicationContext(), ClientActivity.class);
                                    if (User.getSavedUser().get("type").equals("driver"))
                                        intent = new Intent(getApplicationContext(), DriverActivity.class);
                                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
                                                    Intent.FLAG_ACTIVITY_CLEAR_TASK
                                    );
                                    String lang = Locale.getDefault().getLanguage();
                                    if (!lang.equals(User.getSavedUser().optString("language")))
                                        MyApp.setLocale(User.getSavedUser().optString("language"));
                                    startActivity(intent);
                                    MyApp.saveRates(res.optJSONObject("rates"));
                                } else if ("incorrectLoginOrPassword".equalsIgnoreCase(res.optString("status"))) {
                                    // On failure the cover image is removed. The form below is
                                    // already filled with the saved login and password for a
                                    // manual retry.
                                    loginScreen.setVisibility(View.GONE);
                                    MyApp.showToast(R.string.incorrect_login_or_password);
                                } else {
                                    loginScreen.setVisibility(View.GONE);
                                    MyApp.showToast(R.string.connection_problem);
                                }
                            }
                        }));
                    } catch (Exception e) {
                        loginScreen.setVisibility(View.GONE);
                        e.printStackTrace();
                    }
                }
            }, 2000);

        }
    }

    @Override
    public void onBackPressed() {
        // Back first returns from the reminder panel to the login form, and only leaves the
        // activity when the form is showing.
        if(!isMainVisible) {
            isMainVisible = true;
            mainContent.setVisibility(View.VISIBLE);
            remindMail.setVisibility(View.GONE);
            remind.setVisibility(View.GONE);
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

}
