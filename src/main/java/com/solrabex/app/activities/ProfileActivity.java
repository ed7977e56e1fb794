/*
 * Shows the signed-in user's profile from the locally saved User and lets them edit it, sending
 * the server only the fields that differ from the saved copy, plus any referral promo text.
 * onCreate binds the views, fills them through setData and attaches handlers for back, logout,
 * photo choice, language and save. Save builds a User of changes with getUpdatedUser, emits it as
 * "user_manageprofile" and, on an "ok" status, copies every sent key into the saved User. Camera
 * and gallery results reach the ChoosePhotoDialog through onActivityResult, and it hands back the
 * bitmap through onPhotoChoosed. The saved User is the state that setData, getUpdatedUser and the
 * response handlers all read or write.
 */
package com.solrabex.app.activities;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.util.Base64;
import android.util.Log;
import android.util.Patterns;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.facebook.login.LoginManager;
import com.solrabex.app.BGService;
import com.solrabex.app.LocationService;
import com.solrabex.app.MyApp;
import com.solrabex.app.R;
import com.solrabex.app.connectivity.WS;
import com.solrabex.app.connectivity.WSReq;
import com.solrabex.app.dialogs.ChoosePhotoDialog;
import com.solrabex.app.dialogs.VerifyPhoneDialog;
import com.solrabex.app.entities.User;
import com.solrabex.app.widgets.CircularImageView;
import com.solrabex.app.widgets.PhoneEditText;

import java.io.ByteArrayOutputStream;
import java.util.Iterator;

import org.json.JSONObject;

public class ProfileActivity extends AppCompatActivity implements ChoosePhotoDialog.PhotoChoosedListener{

    private final String TAG = ProfileActivity.class.getSimpleName();
    public static final int REQUEST_CODE = 379;

    private CircularImageView image;
    private EditText firstName, lastName, refPromo, email;
    private PhoneEditText phoneEdit;

    private TextView rating, amount, promoDriver,acceptanceRateDriver;
    private Spinner langSpinner;

    /**
     * The array index is the spinner position in three places: picking the current locale, the
     * selection listener, and getUpdatedUser. So the spinner entries must be listed in this same
     * order.
     */
    private String[] langItems = { "ka", "en", "ru" };

    private Button saveProfile;
    private ImageView logout;

    /**
     * Stays null until the image is first tapped. While it is null, activity results are not
     * forwarded and no image is encoded on save.
     */
    private ChoosePhotoDialog photoDialog;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_profile);

        findViewById(R.id.button_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Closes the soft keyboard before leaving, when a view holds focus.
                if(getCurrentFocus() != null)
                    ((InputMethodManager)getSystemService(INPUT_METHOD_SERVICE)).hideSoftInputFromWindow( getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
                onBackPressed();
            }
        });

        firstName = (EditText) findViewById(R.id.profile_firstname);
        lastName = (EditText) findViewById(R.id.profile_lastname);
        email = (EditText)findViewById(R.id.profile_email);
        image = (CircularImageView) findViewById(R.id.profile_image);
        rating = (TextView) findViewById(R.id.profile_rating);
        amount = (TextView) findViewById(R.id.profile_amount);
        refPromo = (EditText) findViewById(R.id.profile_ref_promo);
        promoDriver = (TextView) findViewById(R.id.profile_promo_driver);
        langSpinner = (Spinner) findViewById(R.id.profile_language);
        logout = (ImageView) findViewById(R.id.profile_logout);
        phoneEdit = findViewById(R.id.profile_edit_phone);
        acceptanceRateDriver=findViewById(R.id.profile_acceptance_rate);

        setData();

        logout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                new AlertDialog.Builder(ProfileActivity.this)
                        .setMessage(R.string.are_you_sure_logout)
                        .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Logout clears only the stored password and keeps the other saved
                                // fields. It also ends the Facebook session, drops pending
                                // ClientActivity handler work, stops the background service and
                                // location updates.
                                User.getSavedUser().set("password","").save();
                                LoginManager.getInstance().logOut();
                                ClientActivity.handler.removeCallbacksAndMessages(null);
                                stopService(new Intent(ProfileActivity.this, BGService.class));
                                LocationService.unsubscribe(null);
                                Intent intent = new Intent(MyApp.getContext(), LoginActivity.class);
                                // CLEAR_TASK with NEW_TASK empties the task, so Back from the
                                // login screen cannot return here.
                                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK|Intent.FLAG_ACTIVITY_NEW_TASK);
                                startActivity(intent);
                            }
                        })
                        .setNegativeButton(R.string.cancel, null)
                        .show();
            }
        });

        image.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each tap replaces the earlier dialog reference, so results and the chosen bitmap
                // come from the latest one.
                photoDialog = new ChoosePhotoDialog(ProfileActivity.this);
            }
        });

        // If the current locale is not in langItems, the spinner keeps its default position.
        String currentLocale = getResources().getConfiguration().locale.getLanguage();
        for(int i = 0; i<langItems.length; i++){
            if(currentLocale.equals(langItems[i])){
                langSpinner.setSelection(i, true);
                break;
            }
        }

        langSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // A selection that matches the running locale does nothing, so the selection made
                // at startup does not cause a restart. For example, locale "en" selects position
                // 1, and the listener then finds "en" equal and returns.
                if(!getResources().getConfiguration().locale.getLanguage().equals(langItems[position])) {
                    MyApp.setLocale(langItems[position]);
                    // recreate runs onCreate again under the new locale, so setData refills the
                    // fields from the saved User.
                    recreate();
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        saveProfile = (Button) findViewById(R.id.profile_save);

        saveProfile.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final User updUser = getUpdatedUser();
                Log.v(TAG,"upduser:"+updUser);
                if(getCurrentFocus() != null)
                    ((InputMethodManager)getSystemService(INPUT_METHOD_SERVICE)).hideSoftInputFromWindow( getCurrentFocus().getWindowToken(), 0);
                // A failed check gives null after its toast: the screen stays with the edits. An
                // empty User means no change: nothing is sent and the screen closes.
                if(updUser == null) return;
                if(updUser.length() != 0) {
                    MyApp.showProgress(ProfileActivity.this);
                    // The payload is only the changed keys; the server replies through the
                    // listener with a "status" field.
                    WS.getConnection().emit("user_manageprofile", new WSReq(updUser, new WSReq.Listener() {
                        @Override
                        public void onResponse(JSONObject response) throws Exception {
                            Log.v(TAG, "manageprofile: " + response);
                            MyApp.hideProgress();
                            if ("ok".equalsIgnoreCase(response.optString("status"))) {
                                // Each sent key is copied into the saved User as its string value,
                                // including refPromoCode and the encoded image. This keeps the
                                // local copy in step without a reload.
                                Iterator<String> iterator = updUser.keys();
                                User user = User.getSavedUser();
                                while (iterator.hasNext()) {
                                    String key = iterator.next();
                                    user.set(key, updUser.optString(key));
                                }
                                user.save();
                                // A changed phone opens the verification dialog, and the screen
                                // only closes from its onOk. Without a phone change the screen
                                // closes at once.
                                if(!updUser.optString("phoneNumber").equals("")) {
                                    new VerifyPhoneDialog(ProfileActivity.this, new VerifyPhoneDialog.VerifyPhoneListener() {
                                        @Override
                                        public void onOk() {
                                            phoneEdit.setPhone(User.getSavedUser().get("phoneNumber"));
                                            MyApp.showToast(R.string.ok);
                                            finish();
                                        }
                                    }, "");
                                }
                                else
                                    finish();
                                // This toast runs in both branches, right after the dialog opens
                                // or the activity finishes.
                                MyApp.showToast(R.string.ok);
                            } else if("wrongData".equalsIgnoreCase(response.optString("status"))){
                                // On "wrongData" the saved User is left as it was and the screen
                                // stays open, so the user can correct the number.
                                MyApp.showToast(R.string.incorrect_phone);
                            } else
                                MyApp.showToast(R.string.connection_problem);
                        }
                    }));
                }else
                    ProfileActivity.this.finish();
            }
        });

    }

    /**
     * Asks for the full user record with an empty payload. Any status other than "ok" sends the
     * request again straight away, with no delay between tries.
     */
    private void reloadDataFromServer(){
        Log.v(TAG,"reloaddata");
        WS.getConnection().emit("user_getuserdata", new WSReq(new JSONObject(), new WSReq.Listener() {
            @Override
            public void onResponse(JSONObject response) throws Exception {
                if("ok".equalsIgnoreCase(response.optString("status"))){
                    // The server data becomes the new saved User, with the locally stored password
                    // carried into it first so saving does not drop it.
                    new User(response.optJSONObject("data")).set("password", User.getSavedUser().get("password")).save();
                    Log.v(TAG,"user: "+User.getSavedUser().optString("phoneNumber"));
                    setData();
                }else {
                    reloadDataFromServer();
                }
            }
        }));
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only capture and pick results are passed on. Other request codes are ignored here.
        if((requestCode == ChoosePhotoDialog.REQUEST_CODE_CAPTURE || requestCode == ChoosePhotoDialog.REQUEST_CODE_PICK) && photoDialog != null)
            photoDialog.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onPhotoChoosed(Bitmap bitmap) {
        image.setImageBitmap(bitmap);
    }

    /**
     * Fills the fields from the saved User. The driver-only views are only ever made visible here
     * and never hidden, so for other user types they keep their layout visibility.
     */
    private void setData(){
        User user = User.getSavedUser();
        firstName.setText(user.optString("name"));
        lastName.setText(user.optString("surname"));
        email.setText(user.optString("email"));
        phoneEdit.setPhone(user.optString("phoneNumber"));
        String savedImage = user.optString("image");
        if(!"".equals(savedImage)){
            // The flags must match the ones used for encoding in getUpdatedUser.
            byte[] bytes = Base64.decode(savedImage, Base64.URL_SAFE | Base64.NO_WRAP);
            Bitmap bmp = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
            image.setImageBitmap(bmp);
        }
        if(user.optString("type").equals("driver")){
            rating.setText(user.get("rate"));
            rating.setVisibility(View.VISIBLE);
            findViewById(R.id.profile_rating_gradient).setVisibility(View.VISIBLE);
            // The resource string formats the amount followed by its currency.
            amount.setText(getString(R.string.user_amount, user.get("amount"), user.get("currency")));
            amount.setVisibility(View.VISIBLE);
            if(!user.optString("promoCode").equals("")) {
                promoDriver.setText(getString(R.string.promo)+": "+user.get("promoCode"));
                promoDriver.setVisibility(View.VISIBLE);
            }
            acceptanceRateDriver.setText(getString(R.string.acceptance_rate,user.get("acceptanceRate")));
            acceptanceRateDriver.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Builds a User that holds only the changed fields. It returns null if the phone or email
     * check fails.
     */
    private User getUpdatedUser(){
        // Starts empty. Its key count tells the save handler whether anything needs sending.
        User updUser = new User();
        User user = User.getSavedUser();
        String inputedPhone = phoneEdit.validate();
        Log.v(TAG,"newuser: "+inputedPhone+" < "+user.optString("phoneNumber"));
        if(!user.optString("phoneNumber").equals(inputedPhone)) {
            // A changed phone must not be empty. Numbers starting with "+995" must be exactly 13
            // characters: "+995555123456" passes, while "+99555512345" (12) fails. Other prefixes
            // are accepted at any length.
            if(inputedPhone.equals("") || (inputedPhone.startsWith("+995") && inputedPhone.length() != 13)) {
                MyApp.showToast(R.string.incorrect_phone);
                return null;
            }
            updUser.set("phoneNumber", inputedPhone);
        }
        // Email is checked only when it changed, so a stored value that fails the pattern does not
        // block saving other fields. A cleared email fails the pattern and stops the save.
        if(!user.optString("email").equals(email.getText().toString())) {
            if(!Patterns.EMAIL_ADDRESS.matcher(email.getText().toString()).matches()){
                MyApp.showToast(R.string.not_valid_email);
                return null;
            }
            updUser.set("email", email.getText().toString());
        }
        if(!user.optString("name").equals(firstName.getText().toString()))
            updUser.set("name", firstName.getText().toString());
        if(!user.optString("surname").equals(lastName.getText().toString()))
            updUser.set("surname", lastName.getText().toString());
        if(!user.optString("language").equals(langItems[langSpinner.getSelectedItemPosition()]))
            updUser.set("language", langItems[langSpinner.getSelectedItemPosition()]);
        // Encodes the bitmap currently shown in the view, not the dialog's bitmap, as PNG; the
        // quality 100 is ignored for PNG. Comparing with the saved string avoids resending an
        // unchanged image.
        if(photoDialog!=null && photoDialog.getChoosedBitmap()!=null) {
            Bitmap bmp = image.getBitmap();
            ByteArrayOutputStream bOut = new ByteArrayOutputStream();
            bmp.compress(Bitmap.CompressFormat.PNG, 100, bOut);
            String encodedRequest = Base64.encodeToString(bOut.toByteArray(), Base64.URL_SAFE | Base64.NO_WRAP);
            if (!user.optString("image").equals(encodedRequest))
                updUser.set("image", encodedRequest);
        }
        // Sent whenever the field is non-empty, even if it matches what was sent before, so any
        // text here always triggers a save request.
        if(!refPromo.getText().toString().equals(""))
            updUser.set("refPromoCode", refPromo.getText().toString());
        return updUser;
    }
}
