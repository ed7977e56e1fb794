/*
 * Meters a trip for the current order. While the order is in "driverOnPlace" or "tripStarted",
 * updateOrder starts recording through init. init restores the counters from the order, holds a
 * partial wake lock and drives doCount from both a 10-second handler loop and location updates.
 * doCount filters GPS fixes into a path and accumulates distance, waiting time and slow-traffic
 * time. It then hands a copy of the order to the single listener and sends a readout with a
 * rounded amount through BGService, each throttled by the update interval. All state is static and
 * shared, and stop undoes what init set up once the order leaves those statuses.
 */
package com.solrabex.app;

import android.content.Context;
import android.location.Location;
import android.os.Handler;
import android.os.PowerManager;
import android.os.SystemClock;
import android.util.Log;

import com.solrabex.app.entities.Order;
import com.solrabex.app.entities.User;
import com.solrabex.app.utils.AmountCounter;
import com.solrabex.app.utils.PolyUtils;

import java.util.ArrayList;
import java.util.Locale;

public class Taxometer {
	private static final String TAG = "Taxometer";
	
	private static Order curOrder;
	private static ArrayList<Location> path = new ArrayList<Location>();
	/**
	 * Incremented by each accepted point's meters divided by 1000.
	 */
	private static double distance; // in kilometers
	/** суммарное время ожидания в мс */
	private static long waitingTimeMillis;
	/** текущее время неподвижности в мс */
	private static long standingTime;
	private static long lastPointTime;
	private static long lastUpdateTime;
	private static long lastSendUpdateTime;

	/**
	 * Counted in seconds, not milliseconds.
	 */
	private static long trafficJamSec;

	/** интервал обновления данных в мс */
	private static final int UPDATE_INTERVAL_MILLIS = 10000;

	/**
	 * Defaults in meters, meters and meters per second, used when the saved user has no
	 * "gpsAccuracy", "gpsProximity" or "trafficJamVelocity".
	 */
	private final static int GPS_ACCURACY = 20;
	private final static int GPS_PROXIMITY = 22;
	private final static int TRAFFIC_JAM_VELOCITY = 5;
	
	private static PowerManager.WakeLock wakeLock;

	/**
	 * Created at class load, so it posts to the looper of the thread that first touches Taxometer.
	 */
	private static Handler handler = new Handler();

	public static interface TaxometerListener {
		public void onTaxometerUpdate(Order order);
	}

	private static TaxometerListener taxometerListener;

	private static void init(Order order) {
		Log.v(TAG, "taxo init");
		
		curOrder = order;

		waitingTimeMillis = curOrder.optLong("waitingTime");
		distance = curOrder.optDouble("distance", 0);
		path = PolyUtils.latLngsToLocations(PolyUtils.decode(curOrder.get("polyLine")));

		trafficJamSec = curOrder.optLong("trafficWaitingTime");

		PowerManager pm = (PowerManager) MyApp.getContext().getSystemService(Context.POWER_SERVICE);
		wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "Taxometer");
		if(wakeLock != null && !wakeLock.isHeld()){
			wakeLock.acquire();
		}

		// Clears any earlier loop so that repeated init calls do not stack ticks.
		handler.removeCallbacksAndMessages(null);
		handler.post(new Runnable() {
			@Override
			public void run() {
				// The tick counts only if nothing updated within the interval, so it fills gaps
				// when location callbacks stop arriving.
				if (SystemClock.elapsedRealtime() - lastUpdateTime > UPDATE_INTERVAL_MILLIS)
					doCount(LocationService.getLocation());

				handler.postDelayed(this, UPDATE_INTERVAL_MILLIS);
			}
		});

		// The "Taxometer" key is the one stop unsubscribes.
		LocationService.subscribeLocationChanged("Taxometer", new LocationService.LocationChangedListener() {
			@Override
			public void onLocationChanged(Location location) {
				doCount(location);
			}
		});
	}


	/**
	 * вызывается при получении нового локейшена
	 */
	private static void doCount(Location location) {
		if(Order.isNull(curOrder))
			return;

		int orderAttributes = curOrder != null ? curOrder.optInt("attributes") : 0;

		// The first call starts the standing clock, so idle time is measured from the first tick
		// even before any fix.
		if (lastPointTime == 0)
			lastPointTime = SystemClock.elapsedRealtime();

		float pointDistance = 0f;

		/****** Здесь завязано на частоту опроса локейшна в 10 секунд */
		/***** изменив частоту - поменяется и алгоритм */
		boolean recordLocation = false;

		if (location != null && location.getAccuracy() > 0 && location.getAccuracy() < User.getSavedUser().optInt("gpsAccuracy", GPS_ACCURACY)
				&& "gps".equals(location.getProvider()) && "tripStarted".equals(curOrder.get("status"))) {
			// The first accepted fix only seeds the path and adds no distance.
			if (path.size() == 0) {
				recordLocation = true;
				path.add(location);
				lastPointTime = SystemClock.elapsedRealtime();
				waitingTimeMillis += standingTime;
				standingTime = 0;
			} else {
				pointDistance = path.get(path.size() - 1).distanceTo(location);
				// Integer seconds. Under 1 s this gives 0, which makes the speed cap 0 and rejects
				// the fix.
				long timeIntervalSec = (SystemClock.elapsedRealtime() - lastPointTime) / 1000;

				// A fix is accepted only if it moved more than the proximity threshold and less
				// than 30 m/s times the elapsed seconds. For example, 40 m after 10 s passes (22 <
				// 40 < 300). Because 40 < 10 × 5, it also adds 10 s of traffic time when the car
				// was not standing.
				if (pointDistance > User.getSavedUser().optInt("gpsProximity", GPS_PROXIMITY)
						&& pointDistance < 30 * timeIntervalSec) {
					recordLocation = true;
					path.add(location);
					if (standingTime == 0) {
						///// медленное движение засчитываем как время в пробке
						if (pointDistance < timeIntervalSec * User.getSavedUser().optDouble("trafficJamVelocity", TRAFFIC_JAM_VELOCITY))
							trafficJamSec += timeIntervalSec;
					}
					distance += pointDistance / 1000;

					lastPointTime = SystemClock.elapsedRealtime();
					waitingTimeMillis += standingTime;
					standingTime = 0;
				}
			}
		}

		// After 80 s with no accepted point, this gives standingTime = 30000 ms. Within the 50 s
		// grace the previous value is kept.
		if ((SystemClock.elapsedRealtime() - 50000 - lastPointTime) > 0) {
			standingTime = (SystemClock.elapsedRealtime() - 50000 - lastPointTime);
		}

		// While the driver is on place, counters reset unless FLAG_SELF_ORDER is set, or the booked
		// time has passed and a FLAG_CLIENT_NOTIFIED_ flag is set.
		if ("driverOnPlace".equals(curOrder.get("status"))
				&& (orderAttributes & Order.FLAG_SELF_ORDER) == 0
				&& (curOrder.optLong("bookedTime") > MyApp.getCurSrvTime() || (orderAttributes & (Order.FLAG_CLIENT_NOTIFIED_OPERATOR | Order.FLAG_CLIENT_NOTIFIED_APP)) == 0)) {
			Log.v(TAG, "taxom reset");
			// This runs on every tick while the condition holds, so waiting and distance start
			// accruing only after it stops holding.
			reset();
		}

		// Accepted points notify at once; otherwise notifications are limited to one per interval.
		// The listener gets a copy of the order, so curOrder keeps its own fields.
		if (recordLocation || SystemClock.elapsedRealtime() - lastUpdateTime > UPDATE_INTERVAL_MILLIS) {
			lastUpdateTime = SystemClock.elapsedRealtime();

			if (taxometerListener != null) {
				taxometerListener.onTaxometerUpdate(new Order(curOrder)
					.set("distance", distance)
					.set("waitingTime", waitingTimeMillis + standingTime)
					.set("polyLine", PolyUtils.encode(PolyUtils.locationsToLatLng(path)))
					.set("trafficWaitingTime", trafficJamSec));
			}
		}
		if (SystemClock.elapsedRealtime() - lastSendUpdateTime > UPDATE_INTERVAL_MILLIS) {
			lastSendUpdateTime = SystemClock.elapsedRealtime();
			// Locale.US forces a dot separator, so 12.34 is sent as "12.3".
			String amount = String.format(Locale.US,"%.1f", AmountCounter.roundedAmount(new Order(curOrder).set("distance", distance)
				.set("waitingTime", waitingTimeMillis + standingTime).set("trafficWaitingTime", trafficJamSec)));

			BGService.sendUpdateOrderRequest(new Order()
				.set("action", "updateReadout")
				.set("orderId", curOrder.get("id"))
				.set("amount", amount)
				.set("distance", distance)
				.set("waitingTime", waitingTimeMillis + standingTime)
				.set("polyLine", PolyUtils.encode(PolyUtils.locationsToLatLng(path)))
				.set("trafficWaitingTime", trafficJamSec));
		}
	}

	/**
	 * passing a changed order and updating taxometer
	 */
	public static void updateOrder(Order order) {
		// Only the transition from no order to an active one calls init. Later updates swap
		// curOrder and keep the counters; any other status or a null order stops metering.
		if(!Order.isNull(order) && ("driverOnPlace".equals(order.get("status")) || "tripStarted".equals(order.get("status")))) {
			if (Order.isNull(curOrder))
				// if order changes from null to some, we start recording
				init(order);
			else curOrder = order;
		} else {
			curOrder = null;
			stop();
		}
	}

	public static Order getOrder() {
		return curOrder;
	}

	private static void stop() {
		handler.removeCallbacksAndMessages(null);
		LocationService.unsubscribe("Taxometer");

		// reset leaves lastUpdateTime and lastSendUpdateTime untouched, so throttling continues
		// across orders.
		reset();

		if(wakeLock != null && wakeLock.isHeld()){
			wakeLock.release();
		}
	}

	private static void reset() {
		path.clear();
		lastPointTime = 0;
		waitingTimeMillis = 0;
		standingTime = 0;
		distance = 0;
		trafficJamSec = 0;
	}

	public static void subscribe(TaxometerListener listener) {
		// Only one listener is kept: a new call replaces the old one, and null stops
		// notifications.
		taxometerListener = listener;
	}
}
