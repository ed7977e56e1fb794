/*
 * Runs an SMS-code login step in a dialog that cannot be cancelled. It listens for incoming SMS
 * and copies any five-digit code into the code field. As soon as that field holds five or more
 * characters, it sends a user_login request over the websocket connection with the current phone
 * number. A successful login saves the user with password and phone, dismisses the dialog and
 * calls the listener's onOk. The user can also change the number, which sends user_changephone
 * with the temporary token and restarts a 90-second countdown that a Handler refreshes once per
 * second. The SMS receiver is registered in the constructor and released either on dismiss or, if
 * the activity is destroyed first, by the countdown task.
 */
package com.solrabex.app.dialogs;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Paint;
import android.os.Build;
import android.os.Handler;
import android.os.SystemClock;
import android.telephony.SmsMessage;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.solrabex.app.MyApp;
import com.solrabex.app.R;
import com.solrabex.app.connectivity.WS;
import com.solrabex.app.connectivity.WSReq;
import com.solrabex.app.entities.User;
import com.solrabex.app.widgets.PhoneEditText;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

public class VerifyPhoneDialog {

	private static boolean hasOpenedDialogs = false;

	private final String TAG = "VerifyCodeDialog";
	
	/**
	 * phone starts as the saved user's number and is replaced after a successful change, so later
	 * login attempts use the new number; tempToken accompanies the phone-change request.
	 */
	private String phone, tempToken;
	private EditText editCode;
	private PhoneEditText editPhone;
	private AlertDialog dialog;
	private BroadcastReceiver smsReceiver;
	private TextView textChangePhone;
	/**
	 * Created on the constructing thread, so its tasks run on that thread's looper; the dismiss
	 * listener clears every pending callback.
	 */
	private Handler handler = new Handler();
	private TextView textPassSent;
	private VerifyPhoneListener listener;
	/**
	 * Seconds left in the countdown. The per-second task decrements it, and a successful phone
	 * change resets it to 90.
	 */
	private int secRemains = 90;
	private Activity activity;
	
	public VerifyPhoneDialog(Activity activity, VerifyPhoneListener listener, String tempToken) {
		this.tempToken = tempToken;
		this.phone = User.getSavedUser().get("phoneNumber");
		this.listener = listener;
		this.activity = activity;
		
		// onCreateDialog registers the SMS receiver; onCreateView then wires the fields and starts
		// the countdown before the dialog is shown.
		onCreateDialog();
		dialog = new AlertDialog.Builder(activity)
				.setView(onCreateView(activity.getLayoutInflater()))
				.setCancelable(false)
				.show();

		dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			public void onDismiss(DialogInterface dialog) {
				// Stopping the countdown and unregistering here pairs with the registration in
				// onCreateDialog.
				handler.removeCallbacksAndMessages(null);
				MyApp.getContext().unregisterReceiver(smsReceiver);
			}
		});
	}
	
	public void onCreateDialog() {
		smsReceiver = new BroadcastReceiver() {
			public void onReceive(Context context, Intent intent) {
				try {
					// The pdus extra holds one raw PDU per message part; each part is decoded and
					// scanned on its own.
					Object[] messages = (Object[]) intent.getSerializableExtra("pdus");
					SmsMessage[] sms = new SmsMessage[messages.length];
					for (int n = 0; n < messages.length; n++) {
						sms[n] = SmsMessage.createFromPdu((byte[]) messages[n]);
						Log.v(TAG, "msg:"+sms[n].getOriginatingAddress());
						// Takes the first run of five digits in each body, and a later matching
						// part overwrites an earlier one. Setting the text fires the login watcher
						// below.
						Pattern p = Pattern.compile("\\d{5}");
						Matcher m = p.matcher(sms[n].getMessageBody());
						if (m.find()) {
							editCode.setText(m.group());
						} 
						
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		};
		MyApp.getContext().registerReceiver(smsReceiver, new IntentFilter("android.provider.Telephony.SMS_RECEIVED"));
		
	}
	
	public View onCreateView(LayoutInflater inflater) {
		View v = inflater.inflate(R.layout.verify_phone_dialog, null);
		
		editCode = (EditText) v.findViewById(R.id.verify_phone_edit_code);
		editPhone = (PhoneEditText) v.findViewById(R.id.verify_phone_edit_phone);
		editPhone.setPhone(phone);
		textChangePhone = (TextView) v.findViewById(R.id.verify_phone_text_change_phone);
		textChangePhone.setPaintFlags(Paint.UNDERLINE_TEXT_FLAG);
		textPassSent = (TextView) v.findViewById(R.id.verify_phone_text_password_sent);
		
		editCode.addTextChangedListener(new TextWatcher () {
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
			}
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}
			public void afterTextChanged(Editable s) {
				// Five or more characters trigger a login, and each further edit sends another
				// request. For example, typing a sixth digit sends the six-character string.
				if (s.length() > 4) {
					final String pass = s.toString();
					try {
						MyApp.showToast(R.string.sending);
						// The device field joins manufacturer, model and product with '$'.
						WS.getConnection().emit("user_login", new WSReq(new JSONObject()
								.put("login", phone)
								.put("password", pass)
								.put("os", Build.VERSION.RELEASE)
								.put("appVersion", MyApp.appVersionNumber)
								.put("device", Build.MANUFACTURER + "$" +Build.MODEL+"$"+Build.PRODUCT)
								, new WSReq.Listener() {
							
							public void onResponse(JSONObject result) throws Exception {
								Log.v(TAG, "regdnew:"+result);
								if ("ok".equalsIgnoreCase(result.optString("status"))) {
									// Stores the local elapsed-realtime clock together with the
									// server's time from the response.
									MyApp.setTime(SystemClock.elapsedRealtime(), result.getJSONObject("data").optLong("serverTime"));
									new User(result.getJSONObject("data"))
											.set("password", pass)
											.set("phoneNumber", phone)
											.save();
									// Dismissing runs the dismiss listener, which stops the
									// countdown and releases the receiver, before onOk is called.
									dialog.dismiss();
									if (listener != null)
										listener.onOk();
								} else if ("incorrectLoginOrPassword".equalsIgnoreCase(result.optString("status")) 
										|| "wrongData".equalsIgnoreCase(result.optString("status"))) {
									MyApp.showToast(R.string.password_wrong);
								} else {
									MyApp.showToast(R.string.connection_problem);
								}
							}
						}));
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			}
		});
		
		// The number stays read-only until the change link is tapped; the link's label switches
		// between change and save to match this mode.
		editPhone.setEnabled(false);
		
		textChangePhone.setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View v) {
				if (editPhone.isEnabled()) {
					String parsedph = editPhone.validate();
					// Rejects an empty result and any +995 number whose length is not 13, meaning
					// the prefix plus nine digits; numbers with other prefixes pass at any length.
					if (parsedph.equals("") || (parsedph.startsWith("+995") && parsedph.length() != 13)) {
						MyApp.showToast(R.string.incorrect_phone);
						return;
					}
					// Saving the unchanged number only leaves edit mode, without sending a
					// request.
					if (parsedph.equals(phone)) {
						editPhone.setEnabled(false);
						textChangePhone.setText(R.string.change_phone);
						return;
					}
					try {
						// The link stays disabled until the response arrives, so the request
						// cannot be sent twice.
						textChangePhone.setEnabled(false);
						WS.getConnection().emit("user_changephone", new WSReq(new JSONObject()
								.put("phoneNumber", parsedph)
								.put("tempToken", tempToken),
								new WSReq.Listener() {
									
									public void onResponse(JSONObject data) throws Exception {
										textChangePhone.setEnabled(true);
										if ("ok".equalsIgnoreCase(data.optString("status"))) {
											editPhone.setEnabled(false);
											textChangePhone.setText(R.string.change_phone);
											// A new code was sent, so the countdown restarts from
											// 90 seconds.
											secRemains = 90;
											MyApp.showToast(R.string.password_sent);
											phone = parsedph;
										} else if ("wrongData".equalsIgnoreCase(data.optString("status"))) {
											MyApp.showToast(R.string.incorrect_phone);
										} else {
											MyApp.showToast(R.string.connection_problem);
										}
									}
								}));
					} catch (JSONException e) {
						e.printStackTrace();
					}
				} else {
					editPhone.setEnabled(true);
					editPhone.takeFocus();
					textChangePhone.setText(R.string.save);
				}
				
			}
		});
		
		handler.post(new Runnable() {
			
			public void run() {
				// The screen was destroyed with the dialog still open: nothing dismisses it, so the
				// count-down stops and the SMS receiver is released here.
				if (activity.isDestroyed()) {
					MyApp.getContext().unregisterReceiver(smsReceiver);
					return;
				}
				// This is a post-decrement. Starting from 90, the first tick shows 1:29, and a
				// value of 1 shows 0:00. After that the calling text is shown while the counter
				// keeps going negative.
				if (secRemains-- > 0) {
					int rem = secRemains % 60;
					textPassSent.setText(MyApp.getContext().getString(R.string.verify_phone_pass_sent) 
							+ " " + (secRemains / 60) + ":" + ((rem < 10) ? "0"+rem : rem) );
				} else {
					textPassSent.setText(MyApp.getContext().getString(R.string.we_are_calling));
				}
				// Reschedules itself every second until the dismiss listener removes it or the
				// activity is gone.
				handler.postDelayed(this, 1000);
			}
		});
		return v;
	}
	
	
	/**
	 * Subclasses must implement onOk; onCancel has an empty default.
	 */
	public static abstract class VerifyPhoneListener {
		void onCancel () {} 
		public abstract void onOk ();
	}

}
