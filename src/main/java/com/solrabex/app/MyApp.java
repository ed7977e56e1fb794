/*
 * Keeps app-wide static state that onCreate fills in: the application context, a private
 * SharedPreferences file named after the package, and one reusable Toast. Every static helper
 * reads these fields, so each one needs onCreate to have run first. The helpers add a home-screen
 * shortcut once, estimate server time from a stored clock pair, create notification sound
 * channels, store rates, lay a progress overlay over an activity, switch the locale and offer a
 * store update. attachBaseContext installs MultiDex before onCreate runs.
 */
package com.solrabex.app;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Build;
import android.os.SystemClock;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.multidex.MultiDex;

import com.crashlytics.android.Crashlytics;
import com.facebook.FacebookSdk;
import com.solrabex.app.activities.LoginActivity;
import com.solrabex.app.connectivity.WS;
import com.solrabex.app.entities.User;

import io.fabric.sdk.android.Fabric;

import java.util.Iterator;
import java.util.Locale;

import org.json.JSONObject;

public class MyApp extends Application {
	private static final String TAG = "myapp";
	
	/**
	 * checkUpdate compares this with the server's "appLatestVersion" and prompts only when the
	 * server value is higher.
	 */
	public static final int appVersionNumber = 29;

	private static Context context;
	private static SharedPreferences prefs;
	private static Toast toast;

	/**
	 * Holds only the most recently inflated overlay, so showProgress and hideProgress act on that
	 * one view whichever activity shows it.
	 */
	private static View progressOverlay;

	public static Context getContext() {
		return context;
	}

	public static SharedPreferences getPrefs() {
		return prefs;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		Fabric.with(this, new Crashlytics());

		Log.v(TAG, "appcreated");

		context = getApplicationContext();
		// The private file named after the package backs the shortcut flag, the server clock pair
		// and the saved rates.
		prefs = getSharedPreferences(getPackageName(), Context.MODE_PRIVATE);
		// One Toast is created here and reused, so showToast swaps its text and a new message
		// replaces the one on screen instead of queueing behind it.
		toast = Toast.makeText(context, "toast", Toast.LENGTH_SHORT);
		FacebookSdk.sdkInitialize(context);
		
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M
				|| ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
			// Runs only when fine location is already granted, or on releases before runtime
			// permissions.
			LocationService.getLocation();
		}
		
		WS.getConnection();
	}

	public static void addShortcutToHomeScreen() {
		Log.v(TAG, "shortcut " + prefs.getBoolean("shortcut_created", false));
		// The "shortcut_created" flag makes this run once per install of the preferences file.
		if (!prefs.getBoolean("shortcut_created", false)) {
			Intent shortcutIntent = new Intent(context, LoginActivity.class);
			shortcutIntent.setAction(Intent.ACTION_MAIN);
			shortcutIntent.addCategory(Intent.CATEGORY_LAUNCHER);

			Intent deleteIntent = new Intent();
			deleteIntent.putExtra(Intent.EXTRA_SHORTCUT_INTENT, shortcutIntent);
			deleteIntent.putExtra(Intent.EXTRA_SHORTCUT_NAME,
					context.getResources().getString(R.string.app_name));
			deleteIntent.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE,
					Intent.ShortcutIconResource.fromContext(context, R.drawable.ic_launcher));
			// Removing a shortcut with the same name and intent before adding one keeps the
			// launcher from showing two.
			deleteIntent.setAction("com.android.launcher.action.UNINSTALL_SHORTCUT");
			context.sendBroadcast(deleteIntent);
			
			Intent addIntent = new Intent();
			addIntent.putExtra(Intent.EXTRA_SHORTCUT_INTENT, shortcutIntent);
			addIntent.putExtra(Intent.EXTRA_SHORTCUT_NAME,
					context.getResources().getString(R.string.app_name));
			addIntent.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE,
					Intent.ShortcutIconResource.fromContext(context, R.drawable.ic_launcher));
			addIntent.setAction("com.android.launcher.action.INSTALL_SHORTCUT");
			context.sendBroadcast(addIntent);
			prefs.edit().putBoolean("shortcut_created", true).apply();
		}
	}

	public static void showToast(final String msg) {
		toast.setText(msg);
		toast.show();
	}
	
	public static void showToast(final int id) {
		toast.setText(id);
		toast.show();
	}
	

	/**
	 * Server time is the stored server time plus the elapsed time since the paired local reading.
	 * For example, after setTime(1000, 5000000), an elapsedRealtime of 4000 gives 4000 - 1000 +
	 * 5000000 = 5003000. If setTime was never called, both values are 0 and the result is just
	 * elapsedRealtime.
	 */
	public static long getCurSrvTime() {
		return SystemClock.elapsedRealtime() - prefs.getLong("localTime", 0) + prefs.getLong("srvTime", 0);
	}
	
	/**
	 * localTime must be a SystemClock.elapsedRealtime() reading for getCurSrvTime to work. commit
	 * writes synchronously, so a read right after sees the new pair.
	 */
	public static void setTime(long localTime, long srvTime) {
		prefs.edit().putLong("localTime", localTime).putLong("srvTime", srvTime).commit();
	}

	/**
	 * From API 26 the channel decides a notification's sound: each sound gets its own channel,
	 * prefix plus the raw id, that plays android.resource://com.solrabex.app/ plus that id and
	 * vibrates with the given pattern (none when null).
	 */
	public static void createSoundChannels(String prefix, long[] vibration, int... soundIds) {
		// NotificationChannel exists only from API 26, so callers must check the release before
		// calling this.
		NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		for (int soundId : soundIds) {
			NotificationChannel channel = new NotificationChannel(prefix + soundId, prefix + soundId, NotificationManager.IMPORTANCE_DEFAULT);
			channel.setSound(Uri.parse("android.resource://com.solrabex.app/" + soundId), Notification.AUDIO_ATTRIBUTES_DEFAULT);
			channel.setVibrationPattern(vibration);
			manager.createNotificationChannel(channel);
		}
	}

	/**
	 * Each key is stored as a string under "rates_" plus the key. For example {"km":12} writes
	 * "rates_km" = "12". Keys absent from the input keep their old values, and a null input writes
	 * nothing.
	 */
	public static void saveRates(JSONObject rates) {
		if (rates == null)
			return;

		Iterator<String> iter = rates.keys();
		SharedPreferences.Editor editor = prefs.edit();
		while (iter.hasNext()) {
			String key = iter.next();
			editor.putString("rates_" + key, rates.optString(key));
		}
		editor.commit();
	}

	/**
	 * Показывает над Activity элемент ProgressBar с отсутствующим фоном
	 */
	public static void showProgress(final Activity activity) {
		/** удаляем ProgressBar, если он уже показан */
		if (progressOverlay != null) {
			if (progressOverlay.getParent() != null)
				((ViewGroup) progressOverlay.getParent()).removeView(progressOverlay);
		}
		// The overlay is attached to the decor view's root, so it covers the whole window
		// including the activity's own layout.
		progressOverlay = activity.getLayoutInflater().inflate(R.layout.progress_layout, null);
		((ViewGroup) activity.getWindow().getDecorView().getRootView()).addView(progressOverlay);
		progressOverlay.findViewById(R.id.progress_car).startAnimation(AnimationUtils.loadAnimation(context, R.anim.progress_rotation));
	}

	/**
	 * Убирает накладываемый ProgressBar
	 */
	public static void hideProgress() {
		// The reference is kept after removal, so calling this again, or before any showProgress,
		// does nothing.
		if (progressOverlay != null) {
			if (progressOverlay.getParent() != null) {
				((ViewGroup) progressOverlay.getParent()).removeView(progressOverlay);
			}
		}
	}
	
	public static void setLocale(String lang) {
		// Both the JVM default and the application's resource configuration are changed, so later
		// string lookups through context use the new language.
		Locale locale = new Locale(lang);
		Locale.setDefault(locale);
		Configuration config = new Configuration();
		config.locale = locale;
		context.getResources().updateConfiguration(config, null);
	}
	
	public static Locale getLocale() {
		return context.getResources().getConfiguration().locale;
	}
	
	public static void checkUpdate(final Activity activity) {
		try {
			// optInt yields 0 when the field is absent, so no dialog appears. Any exception thrown
			// while reading the user or building the dialog is swallowed and the prompt is
			// skipped.
			int latestVersion = User.getSavedUser().optInt("appLatestVersion");

			if(latestVersion > appVersionNumber) {
				new AlertDialog.Builder(activity)
					.setMessage(R.string.new_version_available)
					.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							try {
								activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.solrabex.app")));
							} catch (ActivityNotFoundException anfe) {
								// Reached when no app handles market: links, so the store page
								// opens in a browser instead.
								activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=com.solrabex.app")));
							}
						}
					}).setNegativeButton(R.string.cancel, null).show();
			}
		}catch (Exception e) {
			
		}
	}
	
	@Override
	protected void attachBaseContext(Context base) {
		super.attachBaseContext(base);
		// MultiDex must be installed here, before onCreate, so classes from secondary dex files
		// are loadable by the time they are used.
		MultiDex.install(this);
	}
}
