/*
 * Validates the form in a fixed order: required fields, then phone, then email. It stops at the
 * first failure with a toast. The valid values go into one user_register request together with the
 * device's language, OS release, app version and device description. The server's status then
 * chooses one outcome: on "ok", the user is saved and the phone check starts. Each known error
 * status gets its own toast, and anything else counts as a connection problem.
 */
package com.solrabex.app.activities;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.util.Patterns;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import androidx.appcompat.app.AppCompatActivity;

import com.solrabex.app.MyApp;
import com.solrabex.app.R;
import com.solrabex.app.connectivity.WS;
import com.solrabex.app.connectivity.WSReq;
import com.solrabex.app.dialogs.VerifyPhoneDialog;
import com.solrabex.app.entities.User;
import com.solrabex.app.widgets.PhoneEditText;

import java.util.Locale;

import org.json.JSONObject;

/**
 * Sends the form as user_register. On "ok" the new user is saved with its phone, which
 * VerifyPhoneDialog reads, and the dialog logs in with the SMS code; its onOk opens the rider screen.
 */
public class RegistrationActivity extends AppCompatActivity {

    private final String TAG = "RegistrationActivity";

    private EditText editName, editSurname, editEmail;
    private PhoneEditText editPhone;
    private Button buttonRegister;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_registration);

        editName = (EditText) findViewById(R.id.registration_edit_name);
        editSurname = (EditText) findViewById(R.id.registration_edit_surname);
        editEmail = (EditText) findViewById(R.id.registration_edit_email);
        editPhone = (PhoneEditText) findViewById(R.id.registration_edit_phone);
        buttonRegister = (Button) findViewById(R.id.registration_button_register);

        buttonRegister.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final String name = editName.getText().toString().trim();
                final String surname = editSurname.getText().toString().trim();
                final String email = editEmail.getText().toString().trim();
                // The phone is checked for emptiness by its raw text; its format is checked only
                // afterwards, by validate.
                if ("".equals(name) || "".equals(surname) || "".equals(email)
                        || "".equals(editPhone.getText().toString().trim())) {
                    MyApp.showToast(R.string.fill_required_fields);
                    return;
                }
                // The same check as ProfileActivity: a Georgian number is "+995" plus 9 digits.
                final String phone = editPhone.validate();
                // An empty result from validate counts as invalid. A +995 number must be exactly
                // 13 characters, so "+99559912345" (12) fails. Numbers without that prefix pass on
                // any non-empty value.
                if (phone.equals("") || (phone.startsWith("+995") && phone.length() != 13)) {
                    MyApp.showToast(R.string.incorrect_phone);
                    return;
                }
                if (!Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
                    MyApp.showToast(R.string.not_valid_email);
                    return;
                }
                // The device's current language is sent and also saved with the user.
                final String language = Locale.getDefault().getLanguage();
                MyApp.showProgress(RegistrationActivity.this);
                try {
                    JSONObject regReq = new JSONObject()
                            .put("name", name)
                            .put("surname", surname)
                            .put("email", email)
                            .put("phoneNumber", phone)
                            .put("language", language);
                    regReq.put("os", Build.VERSION.RELEASE)
                            .put("appVersion", MyApp.appVersionNumber)
                            .put("device", (Build.MANUFACTURER + "$" + Build.MODEL + "$" + Build.PRODUCT));
                    WS.getConnection().emit(WS.METHOD_REGISTER, new WSReq(regReq, new WSReq.Listener() {
                        @Override
                        public void onResponse(JSONObject res) {
                            Log.v(TAG, "register: " + res);
                            MyApp.hideProgress();
                            String status = res.optString("status");
                            if (WS.RESPONSE_OK.equalsIgnoreCase(status)) {
                                // VerifyPhoneDialog takes the phone from the saved user.
                                new User().set("name", name)
                                        .set("surname", surname)
                                        .set("email", email)
                                        .set("phoneNumber", phone)
                                        .set("language", language)
                                        .save();
                                new VerifyPhoneDialog(RegistrationActivity.this, new VerifyPhoneDialog.VerifyPhoneListener() {
                                    @Override
                                    public void onOk() {
                                        Intent intent = new Intent(getApplicationContext(), ClientActivity.class);
                                        // Clearing the task means Back from the rider screen does
                                        // not return to this form.
                                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
                                                        Intent.FLAG_ACTIVITY_CLEAR_TASK
                                        );
                                        startActivity(intent);
                                    }
                                }, res.optJSONObject("data").optString("tempToken"));
                            } else if (WS.RESPONSE_PHONE_USED.equalsIgnoreCase(status)) {
                                MyApp.showToast(R.string.registration_phone_is_used);
                            } else if (WS.RESPONSE_EMAIL_USED.equalsIgnoreCase(status)) {
                                MyApp.showToast(R.string.registration_email_is_used);
                            } else if (WS.RESPONSE_INCORRECT_PHONE.equalsIgnoreCase(status)) {
                                MyApp.showToast(R.string.incorrect_phone);
                            } else {
                                MyApp.showToast(R.string.connection_problem);
                            }
                        }
                    }));
                } catch (Exception e) {
                    MyApp.hideProgress();
                    e.printStackTrace();
                }
            }
        });
    }
}
