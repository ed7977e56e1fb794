/*
 * Feeds a list of incoming orders, parsed from JSON arrays, into list rows that show distance,
 * arrival estimate, price hints, option icons and accept/reject buttons. update() filters out
 * expired individual orders and swaps the adapter contents on the main thread. It also caches the
 * device location that getView() later uses for distances, so update() must succeed at least once
 * before rows are drawn. The static helpers compare successive JSON snapshots to spot new or newly
 * individual orders, reminder-flag changes and accepted state. Row clicks and button presses go to
 * one optional ComingOrderClickListener.
 */
package com.solrabex.app.widgets;

import android.content.Context;
import android.graphics.Color;
import android.location.Location;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;
import android.text.Html;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.solrabex.app.LocationService;
import com.solrabex.app.MyApp;
import com.solrabex.app.R;
import com.solrabex.app.entities.Order;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ComingOrdersAdapter extends ArrayAdapter<Order>{

	/**
	 * Caches the row's child views on the row's tag so recycled rows skip the findViewById
	 * lookups.
	 */
	private static class ViewHolder{
		TextView booking;
		View to;
		TextView fromAddr;
		TextView toAddr;
		TextView comment;
		TextView partner;
		TextView estims;
		View optIcons;
		View imgRegular;
		View imgContract;
		View imgNosmoking;
		View accept;
		View reject;
		View buttonsProgress;
		TextView expireTime;
	}

	/**
	 * Last non-null location from LocationService; a later null reading keeps the older value
	 * rather than clearing it.
	 */
	private Location lastKnownLocation;
	private final String TAG = "ComingOrdersAdapter";
	private ComingOrderClickListener orderClickListener;


	/**
	 * Only onOrderClick must be implemented; accept and reject default to doing nothing.
	 */
	public abstract static class ComingOrderClickListener{
		public abstract void onOrderClick(Order order);
		public void onAcceptClicked(Order order){}
		public void onRejectClicked(Order order){}
	}

	/**
	 * A null listener is allowed, and every click handler checks for it before calling.
	 */
	public void setOnClickListener(ComingOrderClickListener orderClickListener){
		this.orderClickListener = orderClickListener;
	}

	public ComingOrdersAdapter(Context context) {
		super(context, R.layout.coming_order_item);
	}

	/**
	 * Returns 0 without touching the list while no location has ever been known. Otherwise it
	 * returns the number of orders kept.
	 */
	public int update(JSONArray array){
		Location last = LocationService.getLocation();
		if(last!=null) lastKnownLocation = last;
		if(lastKnownLocation==null) return 0;
		if(array==null) array = new JSONArray();

		final ArrayList<Order> data = new ArrayList<>();

		// Orders whose individualExpireTime is nonzero and not after server time are dropped. For
		// example, an expiry of 1000 with a current time of 1000 is skipped. A zero expiry means a
		// normal order and is always kept.
		long curTime = MyApp.getCurSrvTime();
		for(int i=0; i<array.length(); i++) try{
			Order o = new Order(array.optJSONObject(i));
			long expTime = o.optLong("individualExpireTime");
			if(expTime!=0 && expTime<=curTime) continue;
			data.add(o);
		} catch (Exception e){
			e.printStackTrace();
		}

		// The swap runs later on the main looper. Right after this method returns, getCount() can
		// still report the old contents even though the returned size is the new one.
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				ComingOrdersAdapter.this.clear();
				ComingOrdersAdapter.this.addAll(data);
			}
		});

		return data.size();
	}

	/**
	 * Returns the first order in the array whose id matches no current adapter item, or null. It
	 * also returns null when no live location is available.
	 */
	public Order hasNewOrder(JSONArray orders){
		if(orders==null || LocationService.getLocation()==null) return null;
		Order[] result = new Order[orders.length()];
		for(int i=0; i<result.length; i++) try {
			result[i] = new Order(orders.getJSONObject(i));
			boolean found = false;
			for(int j=0; j<getCount(); j++){
				if(result[i].get("id").equals(getItem(j).get("id"))){
					found = true;
					break;
				}
			}
			if(!found) return result[i];
		}catch (JSONException e){
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * True as soon as any previous order has FLAG_REMIND_PLANNED and any updated order has it clear.
	 * Orders are not paired by id.
	 */
	public static boolean shouldRemindPlanned(JSONArray previousArray, JSONArray updatedArray){
		if(previousArray == null || updatedArray == null) return false;

		for(int i = 0; i<previousArray.length(); i++){
			try {
				Order previous = new Order(previousArray.getJSONObject(i));
				for(int j = 0; j<updatedArray.length(); j++){
					JSONObject o = updatedArray.getJSONObject(j);
					// The catch sits outside this inner loop, so an unreadable updated entry
					// abandons the remaining comparisons for the current previous order.
					if((o.optInt("attributes") & Order.FLAG_REMIND_PLANNED) == 0 && ((previous.optInt("attributes")&Order.FLAG_REMIND_PLANNED)!=0)) return true;
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		return false;
	}

	/**
	 * Marks, in place, each order whose id appears in accepted by setting "accepted" to true, and
	 * returns the same array. If either argument is null, orders comes back unchanged.
	 */
	public static JSONArray mergeAccepted(JSONArray accepted, JSONArray orders){

		if(orders == null || accepted == null) return orders;


		try {
			for(int i = 0; i<orders.length(); i++){
				boolean found = false;
				String id = orders.optJSONObject(i).optString("id");
				for(int j = 0; j<accepted.length(); j++){
					if(id.equals(accepted.optJSONObject(j).optString("id"))){
						found = true;
						break;
					}
				}
				if(found) orders.optJSONObject(i).put("accepted", true);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return orders;
	}

	/**
	 * True if any entry lacks a true "accepted" value; an empty array gives false.
	 */
	public static boolean hasNotAccepted(JSONArray orders){
		if(orders == null) return false;
		try {
			for(int i = 0; i<orders.length(); i++) if(!orders.optJSONObject(i).optBoolean("accepted")) return true;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}

	public boolean hasNotAccepted(){
		for(int i=0; i<getCount(); i++) if(!getItem(i).optBoolean("accepted")) return true;
		return false;
	}

	/**
	 * Returns the first updated order that is either absent from the previous array by id, or had
	 * a zero individualExpireTime before and a positive one now. For example, expiry 0 going to
	 * 1700 counts as new. A null previous array makes every updated order new.
	 */
	public static Order compareAndGetNew(JSONArray updatedArray, JSONArray previousArray){

		if(updatedArray == null) return null;
		if(previousArray == null) previousArray = new JSONArray();

		for(int i = 0; i<updatedArray.length(); i++){
			try {
				Order updated = new Order(updatedArray.getJSONObject(i));
				boolean found = false;
				for(int j = 0; j<previousArray.length(); j++){
					JSONObject prev = previousArray.getJSONObject(j);
					if(prev.optString("id").equals(updated.get("id"))){
						found = true;
						if(prev.optLong("individualExpireTime")==0 && updated.optLong("individualExpireTime")>0){
							return updated;
						}
						break;
					}
				}
				if(!found){
					return updated;
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		return null;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		View view;
		if(convertView==null){
			// Inflated with a null parent; the layout passed to the constructor is not used for
			// inflation here.
			view = View.inflate(getContext(), R.layout.coming_order_item, null);
			holder = new ViewHolder();
			holder.booking = (TextView) view.findViewById(R.id.coming_order_booking);
			holder.to = view.findViewById(R.id.coming_order_to);
			holder.fromAddr = (TextView) view.findViewById(R.id.coming_order_from_addr);
			holder.toAddr = (TextView) view.findViewById(R.id.coming_order_to_addr);
			holder.comment = (TextView) view.findViewById(R.id.coming_order_comment);
			holder.partner = (TextView) view.findViewById(R.id.coming_order_partner);
			holder.estims = (TextView) view.findViewById(R.id.coming_order_estims);
			holder.optIcons = view.findViewById(R.id.coming_order_opt_icons);
			holder.imgRegular = view.findViewById(R.id.img_regular_client);
			holder.imgContract = view.findViewById(R.id.img_check);
			holder.imgNosmoking = view.findViewById(R.id.img_no_smoking);
			holder.accept = view.findViewById(R.id.coming_order_accept);
			holder.reject = view.findViewById(R.id.coming_order_reject);
			holder.buttonsProgress = view.findViewById(R.id.coming_order_buttons_progress);
			holder.expireTime = (TextView) view.findViewById(R.id.coming_order_expire_time);
			view.setTag(holder);
		}
		else{
			view = convertView;
			holder = (ViewHolder) view.getTag();
		}

		final Order order = getItem(position);

		view.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The row click hands the listener a new Order built from this item, while accept
				// and reject pass the item itself.
				if(orderClickListener!=null) orderClickListener.onOrderClick(new Order(order));
			}
		});

		//individual order
		if(order.optLong("individualExpireTime")>0){
			view.setBackgroundColor(getContext().getResources().getColor(R.color.individual_order));
			// Seconds left use integer division, so 45,500 ms remaining shows 45. The text is only
			// refreshed when the row is rebound.
			holder.expireTime.setText(getContext().getString(R.string.expires_in_sec, (order.optLong("individualExpireTime")-MyApp.getCurSrvTime())/1000));
			holder.expireTime.setVisibility(View.VISIBLE);
		}else{ //normal order
			view.setBackgroundColor(Color.BLACK);
			holder.expireTime.setVisibility(View.GONE);
		}

		int attr = order.optInt("attributes");
		// FLAG_DO_NOT_SHOW_DROPOFF hides the drop-off row. So does an empty drop-off address.
		boolean to = (attr&Order.FLAG_DO_NOT_SHOW_DROPOFF)==0;

		// Booked time is formatted in UTC with the default locale's month names.
		SimpleDateFormat sdf = new SimpleDateFormat("HH:mm dd MMM");
		sdf.setTimeZone(TimeZone.getTimeZone("UTC"));

		// Visibility tests the string form of bookedTime, while the distance block below tests
		// only whether the key exists.
		holder.booking.setVisibility(!"".equals(order.get("bookedTime"))?View.VISIBLE:View.GONE);
		holder.booking.setText(getContext().getString(R.string.booking_short)+"  "
			+sdf.format(new Date(order.optLong("bookedTime"))));
		holder.fromAddr.setText(order.get("pickUpAddressDriver"));

		if("".equals(order.optString("dropOffAddressDriver"))) to = false;

		holder.toAddr.setText(order.get("dropOffAddressDriver"));
		holder.to.setVisibility(to?View.VISIBLE:View.GONE);
		holder.partner.setText(order.get("partner"));
		holder.partner.setVisibility(order.has("partner")?View.VISIBLE:View.GONE);
		holder.comment.setText(Html.fromHtml(getContext().getString(R.string.com)+"  <font color='#DE350B'>"+order.get("comment")+"</font>"));
		holder.comment.setVisibility(!"".equals(order.get("comment").replaceAll("\\s",""))?View.VISIBLE:View.GONE);

		SpannableStringBuilder stringBuilder = new SpannableStringBuilder();
		// Distance and arrival estimate appear only for orders without a bookedTime key, and they
		// depend on lastKnownLocation having been set by update().
		if(!order.has("bookedTime")){
			Location o = new Location(LocationManager.GPS_PROVIDER);
			o.setLatitude(order.optDouble("pickUpLat", 0));
			o.setLongitude(order.optDouble("pickUpLng", 0));
			float metr = lastKnownLocation.distanceTo(o);
			String dist;
			// Values above 1000 m show one decimal with a dot, so 1530 m gives "1.5" plus the km
			// suffix. Exactly 1000 m gives "1000m". Smaller values are truncated, so 999.7 m gives
			// "999m".
			if(metr>1000) dist = String.format(Locale.US, "%.1f", metr/1000)+ getContext().getString(R.string.km);
			else dist = (int)metr+"m";
			SpannableStringBuilder distBuilder = new SpannableStringBuilder(dist);
			distBuilder.setSpan(new ForegroundColorSpan(Color.parseColor("#38c100")), 0, dist.length(), 0);
			distBuilder.setSpan(new RelativeSizeSpan(1.3f), 0, dist.length(), 0);
			stringBuilder.append(distBuilder);
			// Minutes until arrival are truncated, so 150,000 ms gives "2".
			stringBuilder
				.append("  ")
				.append(Long.toString((order.optLong("arrivalTime")-MyApp.getCurSrvTime())/(60*1000L)))
				.append(getContext().getString(R.string.min));
		}

		double minimal = 0;
		// A minimal fare is shown only for a tariff named Fixed, in any letter case.
		if("Fixed".equalsIgnoreCase(order.getTariff().optString("name"))) minimal = order.getTariff().optDouble("minimal", 0);

		if(minimal>0 || order.has("percent")){
			// The ",\n" separator is added only when a distance line already precedes the price
			// part.
			if(stringBuilder.length()>0) stringBuilder.append(",\n");
			if(minimal>0){
				SpannableStringBuilder minimalBuilder = new SpannableStringBuilder(String.valueOf(minimal));
				minimalBuilder.setSpan(new RelativeSizeSpan(1.3f), 0, minimalBuilder.length(), 0);
				stringBuilder
						.append(getContext().getString(R.string.tar))
						.append(minimalBuilder)
						.append(order.get("currency"));
			}
			if(order.has("percent")) stringBuilder.append(" -").append(order.get("percent")).append("%");
		}

		holder.estims.setText(stringBuilder);

		holder.optIcons.setVisibility((attr&Order.FLAG_REGULAR_CLIENT)!=0
			|| (attr&Order.FLAG_CONTRACT)!=0
			|| (attr&Order.FLAG_NO_SMOKING)!=0?View.VISIBLE:View.GONE);

		holder.imgRegular.setVisibility((attr&Order.FLAG_REGULAR_CLIENT)!=0?View.VISIBLE:View.GONE);
		holder.imgContract.setVisibility((attr&Order.FLAG_CONTRACT)!=0?View.VISIBLE:View.GONE);
		holder.imgNosmoking.setVisibility((attr&Order.FLAG_NO_SMOKING)!=0?View.VISIBLE:View.GONE);

		holder.accept.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(orderClickListener!=null) orderClickListener.onAcceptClicked(order);
			}
		});

		holder.reject.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(orderClickListener!=null) orderClickListener.onRejectClicked(order);
			}
		});

		// The mere presence of "accepted", whatever its value, disables both buttons and shows the
		// progress view.
		boolean defButtons = !order.has("accepted");
		holder.accept.setEnabled(defButtons);
		holder.reject.setEnabled(defButtons);
		holder.buttonsProgress.setVisibility(defButtons?View.GONE:View.VISIBLE);

		return view;
	}

	/**
	 * Linear search by id; returns null when no item matches.
	 */
	private Order getItem(String id){
		for(int i=0; i<getCount(); i++) if(getItem(i).get("id").equals(id)) return getItem(i);
		return null;
	}
}
