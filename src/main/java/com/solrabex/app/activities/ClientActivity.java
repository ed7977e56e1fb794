/*
 * Runs the rider's screen: a map whose center pointer picks the pickup and drop-off points, a
 * two-step request form, and a list of the rider's active orders. onCreate wires the views and
 * builds curOrdersRunnable, and onMapReady creates the editing markers and the first pickup
 * address. onResume starts two loops on the static handler: estimate() every 7 s for arrival time,
 * fare and nearby driver markers, and the order poll every 7 s, which raises notifications and the
 * rating dialog when an order's status changes. The Request button first expands the order extras,
 * and its second press lets prepareNewOrder() build the order and send it after confirmation. The
 * tag on pickupAboutTime, set only by estimate(), decides whether ordering is allowed.
 */
package com.solrabex.app.activities;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Point;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.LocationSource;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.solrabex.app.LocationService;
import com.solrabex.app.MyApp;
import com.solrabex.app.R;
import com.solrabex.app.connectivity.WS;
import com.solrabex.app.connectivity.WSReq;
import com.solrabex.app.dialogs.VerifyPhoneDialog;
import com.solrabex.app.entities.Order;
import com.solrabex.app.entities.User;
import com.solrabex.app.utils.Geocoding;
import com.solrabex.app.utils.MapWrapper;
import com.solrabex.app.utils.PolyUtils;
import com.solrabex.app.widgets.AutocompleteEditText;
import com.solrabex.app.widgets.CurrentOrdersView;
import com.solrabex.app.widgets.CustomRadioGroup;
import com.solrabex.app.widgets.DateTimePicker;
import com.solrabex.app.widgets.TimeSwitch;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import uk.co.deanwild.materialshowcaseview.IShowcaseListener;
import uk.co.deanwild.materialshowcaseview.MaterialShowcaseNext;
import uk.co.deanwild.materialshowcaseview.MaterialShowcasePointer;
import uk.co.deanwild.materialshowcaseview.MaterialShowcaseView;

/**
 * Implements OnMapReadyCallback so that getMapAsync in onCreate delivers the map to onMapReady;
 * until then map is null, which several handlers check before touching it.
 */
public class ClientActivity extends AppCompatActivity implements OnMapReadyCallback {

    /**
     * Serves both as the PendingIntent request code and as the notification id, so onResume and
     * onPause cancel the status notification with the same number and each new status replaces the
     * previous one.
     */
    public final static int REQUEST_CODE = 392;
    private static final String TAG = "MainActivity";
    /**
     * Static, so a single Handler queue holds both the estimate loop and the order poll;
     * removeCallbacksAndMessages(null) in onResume, onPause and onDestroy clears both at once.
     */
    static Handler handler = new Handler();
    /**
     * Wait-for-driver dialog shown after a non-booked order is accepted; the order poll dismisses
     * it when that order reaches driverIsComming or driverOnPlace.
     */
    private AlertDialog newOrderWaitCarDialog;
    private ImageView imgPointer;
    private DrawerLayout drawer;
    private ImageButton buttonSliderToggler;
    /**
     * Order poll built at the end of onCreate and first posted in onResume; it reposts itself
     * every 7000 ms.
     */
    private Runnable curOrdersRunnable;
    private LinearLayout menuProfile;
    private LinearLayout menuHistory;
    private LinearLayout menuCallOperator;
    private LinearLayout menuBackToDrive;
    private ImageButton buttonMyLocation;

    private GoogleMap map;

    private AutocompleteEditText editPickupLocation;
    private AutocompleteEditText.EditLocationAdapter editPickupLocationAdapter;

    private TextView pickupAboutTime;

    private RelativeLayout containerDropoff;
    private AutocompleteEditText editDropoffLocation;
    private AutocompleteEditText.EditLocationAdapter editDropoffLocationAdapter;

    private TextView dropoffAboutPrice;

    private View containerOrderAdditions;
    private View containerOrderAdditionsAirport;
    private TextView newOrderAirportTitle;
    private EditText newOrderAirportName;
    private EditText newOrderAirportNumber;
    private EditText newOrderAirportHotel;
    private CustomRadioGroup newOrderCarSelector;
    private DateTimePicker dateTimePickerPickupTime;
    private TimeSwitch dateTimeSwitch;

    private EditText newOrderComment;

    private Button buttonRequest;

    private CurrentOrdersView currentOrders;
    /**
     * Reused builder: each notify call overwrites text, channel id and sound before build().
     */
    private NotificationCompat.Builder notificationBuilder;

    /**
     * Partial wake lock held from onCreate to onDestroy, so the CPU keeps running the polls that
     * onPause can leave active.
     */
    private PowerManager.WakeLock wakeLock;
    /**
     * Corners of the polygon that decides whether the pickup counts as an airport pickup; the
     * static block below fills it once per class load.
     */
    private static ArrayList<LatLng> airportBounds = new ArrayList<>();
    static {
        // Polygon corners of the airport area
        double[][] airportCorners = {
                {41.668342, 44.981925},
                {41.655903, 44.962699},
                {41.676869, 44.935834},
                {41.678408, 44.965875},
        };

        // Each row of airportCorners holds latitude first, then longitude.
        for (int i=0;i<airportCorners.length;i++) airportBounds.add(new LatLng(airportCorners[i][0],airportCorners[i][1]));
    }

    /**
     * Markers of one order's route drawn by setFromToMarkers, kept apart from the two editing
     * markers below.
     */
    Marker mFrom;
    Marker mTo;
    /**
     * Editing markers created hidden at 0,0 in onMapReady; they stay null until then, which is why
     * the active-field listener returns early while map is null.
     */
    private Marker markerStartPoint;
    private Marker markerEndPoint;

    /**
     * Callback the map hands to the LocationSource set in onMapReady; the LocationService
     * subscription made in onResume forwards each new fix through it to move the my-location dot.
     */
    private LocationSource.OnLocationChangedListener mapLocationListener;
    /**
     * Driver markers from the last estimate response, each mapped to its driver JSON; estimate()
     * removes and rebuilds all of them on every response, and findMyDriver searches them by driver
     * id.
     */
    private HashMap<Marker, JSONObject> nearestDrivers = new HashMap<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The saved language is applied before setContentView so the layout inflates with strings
        // in that language.
        MyApp.setLocale(User.getSavedUser().optString("language"));

        setContentView(R.layout.activity_client);

        PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
        // Acquired without a timeout; only onDestroy releases it.
        wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, TAG);
        wakeLock.acquire();

        // Tapping a notification opens this activity in a fresh task, clearing whatever that task
        // held.
        final Intent notificationIntent = new Intent(MyApp.getContext(), ClientActivity.class);
        notificationIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        // FLAG_CANCEL_CURRENT cancels any earlier PendingIntent with this request code and puts
        // this one in its place.
        PendingIntent intent = PendingIntent.getActivity(MyApp.getContext(), REQUEST_CODE, notificationIntent,
                PendingIntent.FLAG_CANCEL_CURRENT);

        // The vibration pattern alternates wait and vibrate in ms, starting with a 500 ms wait.
        long[] vibration = {500, 300, 200, 100, 100, 100};
        // From API 26 the channel decides the sound and vibration: each status sound gets its own.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            MyApp.createSoundChannels("com.solrabex.ClientChannel", vibration, R.raw.ring_bell_tone, R.raw.ring_order);
        // One builder serves every notification; text, channel and sound are overwritten before each
        // notify.
        notificationBuilder = new NotificationCompat.Builder(this)
                .setSmallIcon(R.drawable.ic_launcher_small)
                .setVibrate(vibration)
                .setContentIntent(intent)
                .setAutoCancel(true)
                .setContentTitle(getString(R.string.app_name));

        // The map arrives asynchronously in onMapReady; code that runs before that sees map as
        // null.
        MapWrapper mapFragment = (MapWrapper) getFragmentManager().findFragmentById(R.id.map);
        mapFragment.getMapAsync(this);

        drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        buttonSliderToggler = (ImageButton) findViewById(R.id.button_drawer_toggle);
        buttonSliderToggler.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (!drawer.isDrawerOpen(Gravity.START))
                    drawer.openDrawer(Gravity.START);
                else
                    drawer.closeDrawer(Gravity.START);
            }
        });

        MyApp.checkUpdate(this);

        buttonMyLocation = (ImageButton) findViewById(R.id.button_mylocation);
        buttonMyLocation.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (drawer.isDrawerOpen(Gravity.START)) {
                    drawer.closeDrawer(Gravity.START);
                }
                // LocationService.getLocation() can be null before the first fix; then, or while
                // map is still null, the toast is shown and the camera stays where it is.
                Location location = LocationService.getLocation();

                if (location == null || map == null) {
                    MyApp.showToast(R.string.unknown_location);
                    return;
                }

                // Zoom 18 matches the zoom used after an autocomplete pick and at startup.
                map.animateCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(location.getLatitude(), location.getLongitude()), 18f));
            }
        });

        LocationManager manager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        // Only the GPS provider is checked; when it is off the rider is asked to open the location
        // settings.
        boolean statusOfGPS = manager.isProviderEnabled(LocationManager.GPS_PROVIDER);

        // Both buttons lead to the helper tour, as does an enabled GPS, so the tour starts
        // whichever path is taken; setCancelable(false) keeps the dialog from closing without a
        // choice.
        if (!statusOfGPS) {
            new AlertDialog.Builder(this)
                    .setMessage(R.string.gps_disabled_rider)
                    .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
                            showMyLocationHelper();
                        }
                    })
                    .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            showMyLocationHelper();
                        }
                    })
                    .setCancelable(false)
                    .show();
        } else {
            showMyLocationHelper();
        }

        menuProfile = (LinearLayout) findViewById(R.id.menu_profile);
        menuProfile.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The profile's result is handled in onActivityResult to refresh the name or
                // recreate after a language change.
                startActivityForResult(new Intent(MyApp.getContext(), ProfileActivity.class), ProfileActivity.REQUEST_CODE);
            }
        });
        menuHistory = (LinearLayout) findViewById(R.id.menu_history);
        menuHistory.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(ClientActivity.this, HistoryActivity.class);
                // The history returns a past order whose addresses refill the form.
                startActivityForResult(intent, HistoryActivity.REQUEST_CODE);
            }
        });
        menuCallOperator = (LinearLayout) findViewById(R.id.menu_call_operator);
        menuCallOperator.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startActivity(new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + User.getSavedUser().optString("operatorPhoneNumber"))));
            }
        });
        menuBackToDrive = (LinearLayout) findViewById(R.id.menu_back_to_drive);
        menuBackToDrive.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Going back to driver mode starts DriverActivity as the only activity of a new
                // task, ending this screen's task.
                Intent mainIntent = new Intent(MyApp.getContext(), DriverActivity.class);
                mainIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(mainIntent);
            }
        });
        // The back-to-drive entry appears only for users whose saved type is driver, ignoring
        // case.
        if (User.getSavedUser().get("type").equalsIgnoreCase("driver")) {
            menuBackToDrive.setVisibility(View.VISIBLE);
        }

        String name = User.getSavedUser().optString("name")+" "+User.getSavedUser().optString("surname");
        // Whitespace is stripped before the empty test, so a blank name and surname, which still
        // join to a single space, fall back to the profile label.
        if (name.replaceAll("\\s", "").equals("")) name = getString(R.string.profile);
        TextView menuUserName = (TextView) findViewById(R.id.menu_user_name);
        menuUserName.setText(name);

        editPickupLocation = (AutocompleteEditText) findViewById(R.id.text_pickup_location);
        editPickupLocationAdapter = new AutocompleteEditText.EditLocationAdapter(editPickupLocation);

        editPickupLocation.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                Log.v(TAG, "focus "+hasFocus+" , "+editPickupLocation.getAddress());
                // Gaining focus returns the screen to address editing: the drop-off row hides
                // unless it already has an address, the extras collapse, the order list shows and
                // the button reads Next.
                if (hasFocus) {
                    if (editDropoffLocation.getAddress() == null) {
                        containerDropoff.setVisibility(View.GONE);
                    }
                    containerOrderAdditions.setVisibility(View.GONE);
                    currentOrders.setVisibility(View.VISIBLE);
                    buttonRequest.setText(R.string.next);
                } else {
                    // Leaving the field without choosing an address fills it with a point-on-map
                    // entry at the camera target, or at 0,0 before the map is ready, so the
                    // estimate and the order have coordinates to use.
                    if (editPickupLocation.getAddress() == null) {
                        LatLng latLng;

                        if (map != null) {
                            latLng = map.getCameraPosition().target;
                        } else {
                            latLng = new LatLng(0,0);
                        }
                        // Each coordinate is padded with zeros and cut to seven characters:
                        // 41.668342 gives 41.6683, and 0.0 becomes 0.00000000 and then 0.00000;
                        // without the padding, a short value such as 0.0 would make substring
                        // throw.
                        String address = getString(R.string.point_on_map)+" "+(latLng.latitude+"0000000").substring(0, 7)+", "+(latLng.longitude+"0000000").substring(0, 7);
                        editPickupLocation.setAddress(new Geocoding.AddressItem(address, latLng));
                    }
                }
            }
        });
        editPickupLocation.setEditButton(findViewById(R.id.pickup_edit_button));
        pickupAboutTime = (TextView) findViewById(R.id.pickup_about_time);

        containerDropoff = (RelativeLayout) findViewById(R.id.container_dropoff);
        editDropoffLocation = (AutocompleteEditText) findViewById(R.id.text_dropoff_location);
        editDropoffLocationAdapter = new AutocompleteEditText.EditLocationAdapter(editDropoffLocation);

        editDropoffLocation.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                Log.v(TAG, "dropoff focus "+hasFocus+" , "+ editDropoffLocation.getAddress());
                if (hasFocus) {
                    containerOrderAdditions.setVisibility(View.GONE);
                    currentOrders.setVisibility(View.VISIBLE);
                    buttonRequest.setText(R.string.next);
                } else {
                    // Leaving the drop-off field with no address hands the active role back to the
                    // pickup field.
                    if (editDropoffLocation.getAddress() == null) {
                        AutocompleteEditText.setCurrentActive(editPickupLocation);
                    }
                }
            }
        });
        editDropoffLocation.setEditButton(findViewById(R.id.dropoff_edit_button));
        dropoffAboutPrice = (TextView) findViewById(R.id.dropoff_about_price);

        containerOrderAdditions = findViewById(R.id.overlay_order_additions);
        dateTimePickerPickupTime = (DateTimePicker) findViewById(R.id.date_time_picker_pickup);
        dateTimeSwitch = (TimeSwitch) findViewById(R.id.time_switch);
        dateTimeSwitch.setOnCheckedChangeListener(new TimeSwitch.CheckedChangeListener() {
            @Override
            public void onCheckedChange(boolean checked) {
                // The pickup time picker shows only while the switch is on; prepareNewOrder
                // ignores the picked time when the switch is off.
                if (checked) {
                    dateTimePickerPickupTime.setVisibility(View.VISIBLE);
                } else {
                    dateTimePickerPickupTime.setVisibility(View.GONE);
                }
            }
        });

        containerOrderAdditionsAirport = findViewById(R.id.order_additional_airport);
        newOrderAirportTitle = (TextView) findViewById(R.id.order_additional_airport_title);
        newOrderAirportName = (EditText) findViewById(R.id.order_additional_airport_name);
        newOrderAirportNumber = (EditText) findViewById(R.id.order_additional_airport_number);
        newOrderAirportHotel = (EditText) findViewById(R.id.order_additional_airport_hotel);
        newOrderCarSelector = (CustomRadioGroup) findViewById(R.id.order_additional_car_selector);
        // The two ids become the carType sent with the order; the confirm dialog shows the sedan
        // icon for sedan and the minivan icon for anything else.
        newOrderCarSelector
                .addButton("sedan", R.drawable.ic_car_sedan)
                .addButton("minivan", R.drawable.ic_car_minivan)
                .setRepeatedlyClickListener(new CustomRadioGroup.RepeatedlyClickListener() {
                    @Override
                    public void onDoubleClick(String id, boolean checked) {
                        Log.v(TAG, id+ " checked: " + checked);
                    }
                });

        newOrderComment = (EditText) findViewById(R.id.edit_order_comment);
        imgPointer = (ImageView) findViewById(R.id.image_pointer);

        currentOrders = (CurrentOrdersView) findViewById(R.id.current_orders);

        buttonRequest = (Button) findViewById(R.id.button_request);
        buttonRequest.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                if (editPickupLocation.getAddress() == null) { // No address selected, use map target position and generate address name
                    LatLng latLng = null;

                    // map is null until onMapReady; then no point can be taken and the press ends
                    // with a toast.
                    if (map != null) {
                        latLng = map.getCameraPosition().target;
                    }

                    if (latLng == null) {
                        MyApp.showToast(R.string.unknown_location);
                        return;
                    }

                    String address = getString(R.string.point_on_map)+" "+(latLng.latitude+"0000000").substring(0, 7)+", "+(latLng.longitude+"0000000").substring(0, 7);
                    editPickupLocation.setAddress(new Geocoding.AddressItem(address, latLng));
                }

                // The first press, with the extras hidden, only opens the extras panel; the second
                // press, with the panel shown, goes on to ordering.
                if (containerOrderAdditions.getVisibility() == View.GONE) {

                    // The pickup point is tested against the airport polygon; an airport pickup
                    // shows the name, flight and hotel fields and hides the time switch while
                    // turning it on, so the picker's time is sent as bookedTime.
                    boolean isAirport = PolyUtils.containsLocation(editPickupLocation.getAddress().getLatLng(), airportBounds, false);
                    newOrderAirportTitle.setVisibility(isAirport ? View.VISIBLE : View.GONE);

                    // The name field is prefilled from the saved user only while it holds nothing
                    // but whitespace, so an edited name survives; the success path later clears
                    // flight and hotel but leaves this field.
                    if ("".equals(newOrderAirportName.getText().toString().replaceAll("\\s", ""))) {
                        newOrderAirportName.setText(User.getSavedUser().optString("name") + " " + User.getSavedUser().optString("surname"));
                    }

                    containerOrderAdditionsAirport.setVisibility(isAirport ? View.VISIBLE : View.GONE);
                    dateTimeSwitch.setVisibility(isAirport ? View.GONE : View.VISIBLE);
                    if (isAirport) {
                        dateTimeSwitch.setChecked(true);
                    }
                    containerDropoff.setVisibility(View.VISIBLE);
                    containerOrderAdditions.setVisibility(View.VISIBLE);
                    currentOrders.setVisibility(View.GONE);

                    buttonRequest.setText(R.string.request);
                } else {
                    // A null tag means no estimate with an arrival time has arrived since the
                    // latest estimate() call began, which is treated as no cars nearby.
                    if (pickupAboutTime.getTag() == null) {
                        MyApp.showToast(R.string.no_cars_nearby);
                        return;
                    }

                    // With active orders already listed the rider must confirm an extra one; the
                    // tag is checked again on Yes because estimate() clears it every 7 s while the
                    // dialog is open.
                    if (currentOrders.getOrdersCount() > 0) {
                        new AlertDialog.Builder(ClientActivity.this)
                                .setMessage(R.string.are_you_sure_order_one_more)
                                .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        if (pickupAboutTime.getTag() == null) {
                                            MyApp.showToast(R.string.no_cars_nearby);
                                            return;
                                        }
                                        prepareNewOrder();
                                    }
                                })
                                .setNegativeButton(R.string.cancel, null)
                                .show();
                    } else {
                        prepareNewOrder();
                    }
                }
            }
        });

        // AutocompleteEditText keeps its active field, progress view and listeners statically; the
        // pickup field starts active.
        AutocompleteEditText.setPointerProgress(findViewById(R.id.pointer_progress));
        AutocompleteEditText.setCurrentActive(editPickupLocation);
        AutocompleteEditText.setItemSelectedListener(new AutocompleteEditText.AutocompleteItemSelectedListener() {
            @Override
            public void onAutocompleteItemSelected(Geocoding.AddressItem addressItem) {
                InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(AutocompleteEditText.getCurrentActive().getWindowToken(), 0);
                AutocompleteEditText.getCurrentActive().blur();
                // Setting MapWrapper.isMapMoving makes the camera listener in onMapReady skip the
                // camera changes this animation causes, so the picked address is not replaced by a
                // geocoded camera target.
                MapWrapper.isMapMoving = true;
                map.animateCamera(CameraUpdateFactory.newLatLngZoom(addressItem.getLatLng(), 18f));
            }
        });
        // Switching fields collapses the extras and, once the map exists, swaps which point the
        // center pointer edits while the other point stays as a fixed marker.
        AutocompleteEditText.setCurrentActiveChangedListener(new AutocompleteEditText.CurrentActiveChangedListener() {
            @Override
            public void onCurrentActiveChanged(AutocompleteEditText currentActive) {
                containerOrderAdditions.setVisibility(View.GONE);
                currentOrders.setVisibility(View.VISIBLE);

                // The editing markers are created in onMapReady, so nothing more can be done
                // before it.
                if (map == null) return;

                buttonRequest.setText(R.string.next);

                View dummyView = findViewById(R.id.dummyview);
                if (currentActive == editDropoffLocation) {
                    imgPointer.setImageResource(R.drawable.ic_dropoff);
                    // Switching to drop-off pins the pickup: markerStartPoint moves to the pickup
                    // address and shows, and the drop-off row appears.
                    markerStartPoint.setPosition(editPickupLocation.getAddress().getLatLng());
                    markerStartPoint.setVisible(true);
                    containerDropoff.setVisibility(View.VISIBLE);
                    // A visible end marker means a drop-off was chosen earlier: the camera returns
                    // to it and the marker hides because the pointer now stands there. Otherwise
                    // the camera moves to the map point under the screen position at dummyview's x
                    // plus 100 px and its y.
                    if (markerEndPoint.isVisible()) {
                        map.animateCamera(CameraUpdateFactory.newLatLng(markerEndPoint.getPosition()));
                        markerEndPoint.setVisible(false);
                    } else {
                        map.animateCamera(CameraUpdateFactory.newLatLng(map.getProjection().fromScreenLocation(new Point((int)(dummyView.getX()+100), (int)dummyView.getY()))));
                    }
                }
                // Switching back to pickup shows the chosen drop-off as a fixed marker; with no
                // drop-off, its text, row, fare label and fare tag are cleared. The camera then
                // returns to the pinned pickup marker, which hides under the pointer.
                if (currentActive == editPickupLocation) {
                    imgPointer.setImageResource(R.drawable.ic_pickup);
                    if (editDropoffLocation.getAddress() != null) {
                        markerEndPoint.setPosition(editDropoffLocation.getAddress().getLatLng());
                        markerEndPoint.setVisible(true);
                    } else {
                        editDropoffLocation.setText(null);
                        containerDropoff.setVisibility(View.GONE);
                        dropoffAboutPrice.setTag(null);
                        dropoffAboutPrice.setText("");
                        dropoffAboutPrice.setVisibility(View.GONE);
                    }
                    if (markerStartPoint.isVisible()) {
                        map.animateCamera(CameraUpdateFactory.newLatLng(markerStartPoint.getPosition()));
                        markerStartPoint.setVisible(false);
                    }
                }
            }
        });

        // Order poll: asks the server for the rider's active orders, merges each into
        // currentOrders and acts on status transitions by comparing the state that update()
        // returns with the new one.
        curOrdersRunnable = new Runnable() {
            @Override
            public void run() {
                try {
                    WS.getConnection().emit("rider_history", new WSReq(new JSONObject().put("onlyActive", "true"), new WSReq.Listener() {
                        @Override
                        public void onResponse(JSONObject response) throws Exception {
                            Log.v(TAG, "currorders: "+response);
                            if ("ok".equalsIgnoreCase(response.optString("status"))) {
                                JSONArray data = response.getJSONArray("data");

                                for (int i=0;i<data.length();i++) {
                                    final Order newState = new Order(data.getJSONObject(i));
                                    Order oldState = currentOrders.update(newState);
                                    // new or planned to driverIsComming: the wait dialog closes,
                                    // the order list returns, the camera looks for the assigned
                                    // driver among the estimate markers and a bell notification is
                                    // posted.
                                    if ("driverIsComming".equals(newState.optString("status")) && ("new".equals(oldState.optString("status")) || ("planned".equals(oldState.optString("status"))))) {
                                        if (newOrderWaitCarDialog != null && newOrderWaitCarDialog.isShowing()) newOrderWaitCarDialog.dismiss();
                                        currentOrders.setVisibility(View.VISIBLE);
                                        containerOrderAdditions.setVisibility(View.GONE);
                                        findMyDriver(newState);
                                        // The channel id joins the prefix passed to
                                        // createSoundChannels with the sound's raw resource id;
                                        // from API 26 the channel, not setSound, decides what
                                        // plays.
                                        NotificationManagerCompat.from(MyApp.getContext()).notify(REQUEST_CODE,
                                                notificationBuilder
                                                        .setContentText(getString(R.string.driver_coming))
                                                        .setChannelId("com.solrabex.ClientChannel" + R.raw.ring_bell_tone)
                                                        .setSound(Uri.parse("android.resource://com.solrabex.app/" + R.raw.ring_bell_tone))
                                                        .build()
                                        );
                                    }
                                    // new, driverIsComming or planned to driverOnPlace posts the
                                    // order sound under the same notification id, replacing a
                                    // driver-coming notification still on screen.
                                    if ((("new".equals(oldState.optString("status")) || "driverIsComming".equals(oldState.optString("status")) || "planned".equals(oldState.optString("status"))) && "driverOnPlace".equals(newState.optString("status")))) {
                                        NotificationManagerCompat.from(MyApp.getContext()).notify(REQUEST_CODE,
                                                notificationBuilder
                                                        .setContentText(getString(R.string.driver_onplace))
                                                        .setChannelId("com.solrabex.ClientChannel" + R.raw.ring_order)
                                                        .setSound(Uri.parse("android.resource://com.solrabex.app/" + R.raw.ring_order))
                                                        .build()
                                        );
                                        if (newOrderWaitCarDialog != null && newOrderWaitCarDialog.isShowing())
                                            newOrderWaitCarDialog.dismiss();
                                        currentOrders.setVisibility(View.VISIBLE);
                                        containerOrderAdditions.setVisibility(View.GONE);
                                    }
                                    // Each tripFinished state gets rate -1 after it has been
                                    // handed to update(); the dialog opens only when the previous
                                    // state's rate is not -1, and a previous state without a rate
                                    // reads as -2.
                                    if ("tripFinished".equals(newState.optString("status"))) {
                                        newState.put("rate", -1);
                                        if (oldState.optDouble("rate", -2) != -1) {
                                            // jReq is shared by both buttons; each put overwrites
                                            // rate, and the cancel button sends -1.
                                            final JSONObject jReq = new JSONObject().put("action", "rate").put("orderId", newState.optLong("id")).put("rate", -1);
                                            // Worked title: distance 12.34, amount 25, currency
                                            // USD and waitingTime 240000 ms give 12.3 km / 25.0
                                            // USD / 4 min, using the km and min strings; Locale.US
                                            // keeps the decimal point, and a wait under 60000 ms
                                            // still adds / 0 min.
                                            String title = new StringBuilder()
                                                    .append(String.format(Locale.US, "%.1f %s / %.1f", newState.optDouble("distance", 0), getResources().getString(R.string.km), newState.optDouble("amount", 0)))
                                                    .append(" ").append(newState.get("currency"))
                                                    .append(newState.optLong("waitingTime") > 0 ? (" / " + (newState.optLong("waitingTime") / 60000) + " " + getResources().getString(R.string.min)) : "")
                                                    .toString();
                                            // Buttons get null listeners here and real ones after
                                            // show(), because listeners set on the buttons
                                            // themselves keep the dialog open until the server
                                            // answers ok; setCancelable(false) stops back from
                                            // closing it.
                                            final AlertDialog ratingDialog = new AlertDialog.Builder(ClientActivity.this)
                                                    .setCancelable(false)
                                                    .setView(getLayoutInflater().inflate(R.layout.rating_dialog, null))
                                                    .setTitle(title)
                                                    .setNegativeButton(R.string.cancel, null)
                                                    .setPositiveButton(R.string.ok, null)
                                                    .show();

                                            TextView ratingDialogAmount = ((TextView) ratingDialog.findViewById(R.id.rating_dialog_amount));
                                            ratingDialogAmount.setText(R.string.rate_trip);
                                            ratingDialogAmount.setVisibility(View.VISIBLE);
                                            // Sends the RatingBar's stars and the typed comment;
                                            // the order leaves the list and the dialog closes only
                                            // on an ok response, so a failed send leaves it open
                                            // for another try.
                                            ratingDialog.getButton(Dialog.BUTTON_POSITIVE)
                                                    .setOnClickListener(new View.OnClickListener() {
                                                        @Override
                                                        public void onClick(View view) {
                                                            try {
                                                                WS.getConnection().emit("rider_update", new WSReq(jReq.put("rate", ((RatingBar) ratingDialog.findViewById(R.id.rating_dialog_rating)).getRating()).put("comment", ((EditText) ratingDialog.findViewById(R.id.rating_dialog_comment)).getText().toString()), new WSReq.Listener() {
                                                                    @Override
                                                                    public void onResponse(JSONObject response) throws Exception {
                                                                        Log.v(TAG, "rate: " + response);
                                                                        if ("ok".equalsIgnoreCase(response.optString("status"))) {
                                                                            currentOrders.remove(newState.optString("id"));
                                                                            ratingDialog.dismiss();
                                                                        }
                                                                    }
                                                                }));
                                                            } catch (JSONException e) {
                                                                e.printStackTrace();
                                                            }
                                                        }
                                                    });
                                            // Cancel still reports the trip to the server with
                                            // rate -1 and closes the dialog the same way, only on
                                            // ok.
                                            ratingDialog.getButton(Dialog.BUTTON_NEGATIVE)
                                                    .setOnClickListener(new View.OnClickListener() {
                                                        @Override
                                                        public void onClick(View view) {
                                                            try {
                                                                WS.getConnection().emit("rider_update", new WSReq(jReq.put("rate", -1), new WSReq.Listener() {
                                                                    @Override
                                                                    public void onResponse(JSONObject response) throws Exception {
                                                                        Log.v(TAG, "rate: " + response);
                                                                        if ("ok".equalsIgnoreCase(response.optString("status"))) {
                                                                            currentOrders.remove(newState.optString("id"));
                                                                            ratingDialog.dismiss();
                                                                        }
                                                                    }
                                                                }));
                                                            } catch (JSONException e) {
                                                                e.printStackTrace();
                                                            }
                                                        }
                                                    });
                                        }
                                    }
                                }
                                // Orders the server no longer returns are dropped from the view,
                                // but this pass runs only when the response holds fewer orders
                                // than the view.
                                if (data.length() < currentOrders.getOrdersCount()) {
                                    // Walking from the last index down means a removal can only
                                    // move orders that have already been checked.
                                    for (int i=currentOrders.getOrdersCount()-1;i>=0;i--) {
                                        String orderId = currentOrders.getOrderAt(i).optString("id");
                                        boolean found = false;
                                        for (int j=0;j<data.length();j++) {
                                            if (orderId.equals(data.getJSONObject(j).optString("id"))) {
                                                found = true;
                                                break;
                                            }
                                        }
                                        if (!found) {
                                            currentOrders.remove(orderId);
                                        }
                                    }
                                }
                            }
                        }
                    }));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                // Rescheduling sits outside the try, so a JSON error while building the request
                // does not stop the poll; the next run comes 7000 ms later whether or not a
                // response arrived.
                handler.postDelayed(this, 7000);
            }
        };
    }

    /**
     * Builds the order from the form, shows it in a confirm dialog and, on OK, sends it as
     * rider_new; any exception while building is printed and nothing is shown or sent.
     */
    private void prepareNewOrder() {
        try {
            // Passing null removes the route markers of a previously shown order.
            setFromToMarkers(null);
            final Order order = new Order();
            order.put("pickUpAddress", editPickupLocation.getAddress().getStringAddress())
                    .put("pickUpLat", editPickupLocation.getAddress().getLatLng().latitude)
                    .put("pickUpLng", editPickupLocation.getAddress().getLatLng().longitude)
                    .put("estimatedTime", pickupAboutTime.getTag());

            if (editDropoffLocation.getAddress() != null) {
                order.put("dropOffAddress", editDropoffLocation.getAddress().getStringAddress())
                        .put("dropOffLat", editDropoffLocation.getAddress().getLatLng().latitude)
                        .put("dropOffLng", editDropoffLocation.getAddress().getLatLng().longitude)
                        .put("estimatedFare", dropoffAboutPrice.getTag());
            }

            order.put("comment", newOrderComment.getText().toString())
                    .put("carType", newOrderCarSelector.getChecked());

            View dialogView = getLayoutInflater().inflate(R.layout.new_order_dialog, null);
            ((TextView) dialogView.findViewById(R.id.new_order_dialog_from)).setText(order.get("pickUpAddress"));

            long bookTime = dateTimePickerPickupTime.getTimeMillis();
            // A scheduled time counts only with the switch on; otherwise bookedTime is left out
            // and the dialog shows no time line.
            if (!dateTimeSwitch.isChecked()) bookTime = 0;
            if (bookTime != 0) {
                order.put("bookedTime", bookTime);
                SimpleDateFormat format = new SimpleDateFormat("dd MMM HH:mm");
                // The dialog's time line formats the picker's milliseconds with the UTC time zone.
                format.setTimeZone(TimeZone.getTimeZone("UTC"));
                ((TextView) dialogView.findViewById(R.id.new_order_dialog_time)).setText(format.format(new Date(bookTime)));
                dialogView.findViewById(R.id.new_order_dialog_time_note).setVisibility(View.VISIBLE);
            }
            if (containerOrderAdditionsAirport.getVisibility() == View.VISIBLE) {
                // Airport orders carry the name as plateText, the flight and the hotel, plus
                // Order.FLAG_FROM_AIRPORT in attributes; the name and flight also appear in the
                // dialog.
                order.put("plateText", newOrderAirportName.getText()).put("flightNumber", newOrderAirportNumber.getText()).put("hotelName", newOrderAirportHotel.getText()).put("attributes", Order.FLAG_FROM_AIRPORT);
                dialogView.findViewById(R.id.new_order_dialog_airport).setVisibility(View.VISIBLE);
                ((TextView) dialogView.findViewById(R.id.new_order_dialog_airport)).setText(order.get("plateText")+" "+order.get("flightNumber"));
            }
            // The drop-off and comment lines appear only when Order.get returns non-empty text for
            // them.
            if (!"".equals(order.get("dropOffAddress"))) {
                TextView newOrderDialogTo = ((TextView) dialogView.findViewById(R.id.new_order_dialog_to));
                newOrderDialogTo.setText(order.get("dropOffAddress"));
                newOrderDialogTo.setVisibility(View.VISIBLE);
            }
            if (!"".equals(order.get("comment"))) {
                TextView newOrderDialogComment = ((TextView) dialogView.findViewById(R.id.new_order_dialog_comment));
                newOrderDialogComment.setText(order.get("comment"));
                newOrderDialogComment.setVisibility(View.VISIBLE);
            }
            ((ImageView) dialogView.findViewById(R.id.new_order_dialog_car_type)).setImageResource("sedan".equals(order.get("carType")) ? R.drawable.ic_car_sedan : R.drawable.ic_car_minivan);

            // Device details go with every order: OS release, app version, and manufacturer, model
            // and product joined by $.
            order.put("os", Build.VERSION.RELEASE).put("appVersion", MyApp.appVersionNumber).put("device", (Build.MANUFACTURER + "$" + Build.MODEL + "$" + Build.PRODUCT));

            new AlertDialog.Builder(ClientActivity.this)
                    .setTitle(R.string.confirm_order)
                    .setNegativeButton(R.string.cancel, null)
                    .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            // Wrapping the send in a Runnable gives it a run() that the phone
                            // check below can call again, so after verification the same order
                            // object is sent once more.
                            new Runnable() {
                                @Override
                                public void run() {
                                    Log.v(TAG, "run:"+order);
                                    MyApp.showProgress(ClientActivity.this);
                                    WS.getConnection().emit("rider_new", new WSReq(order, new WSReq.Listener() {
                                        @Override
                                        public void onResponse(JSONObject response) throws Exception {
                                            MyApp.hideProgress();
                                            Log.v(TAG, "neworder: " + response);
                                            // Success needs both status ok and a data object; the
                                            // form then resets except for the airport name and the
                                            // car choice, and the returned order joins the list.
                                            if ("ok".equalsIgnoreCase(response.optString("status")) && response.optJSONObject("data") != null) {
                                                containerOrderAdditions.setVisibility(View.GONE);
                                                currentOrders.setVisibility(View.VISIBLE);
                                                newOrderComment.setText("");
                                                dateTimeSwitch.setChecked(false);
                                                newOrderAirportNumber.setText("");
                                                newOrderAirportHotel.setText("");
                                                buttonRequest.setText(R.string.next);
                                                currentOrders.update(new Order(response.optJSONObject("data")));
                                                // Booked orders get an info dialog; immediate ones
                                                // get a spinner dialog kept in
                                                // newOrderWaitCarDialog, which the poll closes when
                                                // a driver is assigned.
                                                if (order.optLong("bookedTime") != 0) {
                                                    new AlertDialog.Builder(ClientActivity.this)
                                                            .setMessage(R.string.driver_details_will_be_available)
                                                            .setPositiveButton(R.string.ok, null)
                                                            .show();
                                                } else {
                                                    ImageView loader = new ImageView(ClientActivity.this);
                                                    loader.setImageResource(R.drawable.ic_loader);
                                                    loader.startAnimation(AnimationUtils.loadAnimation(ClientActivity.this, R.anim.progress_rotation));
                                                    newOrderWaitCarDialog = new AlertDialog.Builder(ClientActivity.this)
                                                            .setMessage(R.string.order_accepted_wait_driver)
                                                            .setView(loader)
                                                            .setPositiveButton(R.string.ok, null)
                                                            .show();
                                                }
                                            } else if ("phoneNotConfirmed".equalsIgnoreCase(response.optString("status"))) {
                                                // An unconfirmed phone opens the verification
                                                // dialog, and its onOk repeats the progress display
                                                // and the send.
                                                new VerifyPhoneDialog(ClientActivity.this, new VerifyPhoneDialog.VerifyPhoneListener() {
                                                    @Override
                                                    public void onOk() {
                                                        Log.v(TAG, "onok:");
                                                        run();
                                                    }
                                                }, "");
                                            } else {
                                                // Any other status, including ok without a data
                                                // object, gets the connection-problem toast.
                                                MyApp.showToast(R.string.connection_problem);
                                            }
                                        }
                                    }));
                                }
                            }.run();
                        }
                    })
                    .setView(dialogView)
                    .show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // On each finger-down with the drawer closed, the keyboard hides when both fields report
        // the same touchedInside result, such as a tap on the map; the event always continues to
        // super.
        if (ev.getAction() == MotionEvent.ACTION_DOWN && !drawer.isDrawerOpen(Gravity.START)) {
            if (editPickupLocation.touchedInside(ev) == editDropoffLocation.touchedInside(ev)) {
                InputMethodManager imm = (InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(AutocompleteEditText.getCurrentActive().getWindowToken(), 0);
            }
        }

        return super.dispatchTouchEvent(ev);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        Log.v(TAG, "destroy");
        // Releases the wake lock acquired in onCreate, and the loops and location subscription
        // that onPause leaves running while orders are active.
        wakeLock.release();
        handler.removeCallbacksAndMessages(null);
        LocationService.unsubscribe(TAG);
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        map = googleMap;

        // The map toolbar, compass and built-in my-location button are turned off;
        // buttonMyLocation takes over the last one.
        map.getUiSettings().setMapToolbarEnabled(false);
        map.getUiSettings().setCompassEnabled(false);

        // The blue location layer needs ACCESS_FINE_LOCATION; without it the map shows no dot,
        // while the custom button still moves the camera from LocationService.
        if (ContextCompat.checkSelfPermission(MyApp.getContext(), Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            map.setMyLocationEnabled(true);
        }

        map.getUiSettings().setMyLocationButtonEnabled(false);

        // Each camera move feeds the active field's address and a fresh estimate; while
        // MapWrapper.isMapMoving is set these are skipped here, and MapWrapper's callback below
        // does the same two steps.
        map.setOnCameraChangeListener(new GoogleMap.OnCameraChangeListener() {
            @Override
            public void onCameraChange(CameraPosition cameraPosition) {
                if (MapWrapper.isMapMoving) return;
                AutocompleteEditText.onMapCameraChanged(cameraPosition.target);
                estimate();
            }
        });
        MapWrapper.setMapCameraChangedListener(new MapWrapper.MapCameraChangedListener() {
            @Override
            public void onCameraChanged() {
                AutocompleteEditText.onMapCameraChanged(map.getCameraPosition().target);
                estimate();
            }
        });
        // The map's location dot is fed from LocationService: activate stores the callback and
        // pushes the last known fix, and the subscription in onResume pushes later ones;
        // deactivate keeps the callback.
        map.setLocationSource(new LocationSource() {
            @Override
            public void activate(OnLocationChangedListener onLocationChangedListener) {
                mapLocationListener = onLocationChangedListener;
                if (LocationService.getLocation() != null) {
                    mapLocationListener.onLocationChanged(LocationService.getLocation());
                }
            }

            @Override
            public void deactivate() {

            }
        });

        // Returning true consumes marker taps, so the map neither opens info windows nor centers
        // on a tapped marker.
        map.setOnMarkerClickListener(new GoogleMap.OnMarkerClickListener() {
            @Override
            public boolean onMarkerClick(Marker marker) {
                return true;
            }
        });

        // Pickup and drop-off editing markers start hidden at 0,0; the active-field listener moves
        // and shows them.
        markerStartPoint = map.addMarker(
                new MarkerOptions()
                        .position(new LatLng(0, 0))
                        .visible(false)
                        .icon(BitmapDescriptorFactory.fromResource(R.drawable.ic_pickup))
        );

        markerEndPoint = map.addMarker(
                new MarkerOptions()
                        .position(new LatLng(0, 0))
                        .visible(false)
                        .icon(BitmapDescriptorFactory.fromResource(R.drawable.ic_dropoff))
        );

        // The starting pickup is the current fix when known, with a zoom-18 animation, else the
        // camera's current target; either way it gets a point-on-map name built as in the focus
        // handler.
        LatLng latLng = map.getCameraPosition().target;
        Location location = LocationService.getLocation();

        if (location != null) {
            latLng = new LatLng(location.getLatitude(), location.getLongitude());
            map.animateCamera(CameraUpdateFactory.newLatLngZoom(latLng, 18f));
        }

        String address = getString(R.string.point_on_map) + " " + (latLng.latitude + "0000000").substring(0, 7) + ", " + (latLng.longitude + "0000000").substring(0, 7);
        editPickupLocation.setAddress(new Geocoding.AddressItem(address, latLng));
    }

    /**
     * Draws one order's pickup and drop-off markers in place of the previous pair and frames them;
     * with no map nothing happens, and an order for which Order.isNull holds only clears the old
     * pair.
     */
    public void setFromToMarkers(Order order) {
        if (map == null) return;
        if (mFrom != null) mFrom.remove();
        if (mTo != null) mTo.remove();

        if (Order.isNull(order)) return;

        LatLng latLngFrom = new LatLng(order.optDouble("pickUpLat"), order.optDouble("pickUpLng"));
        mFrom = map.addMarker(
                new MarkerOptions()
                        .position(latLngFrom)
                        .icon(BitmapDescriptorFactory.fromResource(R.drawable.ic_pickup))
        );
        try {
            // getDouble throws when the order lacks drop-off coordinates, so the catch zooms to
            // the pickup alone at 17.
            LatLng latLngTo = new LatLng(order.getDouble("dropOffLat"), order.getDouble("dropOffLng"));
            mTo = map.addMarker(
                    new MarkerOptions()
                            .position(latLngTo)
                            .icon(BitmapDescriptorFactory.fromResource(R.drawable.ic_dropoff))
            );
            DisplayMetrics displayMetrics = this.getResources().getDisplayMetrics();
            // The bounds are fitted into an area of width/1.5 by height/4 pixels with 10 px
            // padding; on a 1080 by 1920 screen that is 720 by 480.
            map.animateCamera(CameraUpdateFactory.newLatLngBounds(LatLngBounds.builder().include(latLngFrom).include(latLngTo).build(), (int)(displayMetrics.widthPixels / 1.5), displayMetrics.heightPixels / 4, 10));
        } catch (Exception e) {
            map.animateCamera(CameraUpdateFactory.newLatLngZoom(latLngFrom, 17f));
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Returning to the screen closes the drawer and cancels any status notification still
        // shown.
        drawer.closeDrawer(Gravity.START);
        ((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE)).cancel(REQUEST_CODE);

        // Clearing the handler first stops loops left running by onPause while orders were active,
        // so each loop is posted only once.
        handler.removeCallbacksAndMessages(null);
        LocationService.subscribeLocationChanged(TAG, new LocationService.LocationChangedListener() {
            @Override
            public void onLocationChanged(final Location location) {
                Log.v(TAG, "newlocation: " + location);
                if (mapLocationListener != null) mapLocationListener.onLocationChanged(location);
            }
        });
        // Estimate loop: first run after 500 ms, then every 7000 ms; it keeps pickupAboutTime's
        // tag and the driver markers fresh.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                estimate();
                handler.postDelayed(this, 7000);
            }
        }, 500);
        // The order poll starts at once and schedules itself from then on.
        handler.post(curOrdersRunnable);
    }

    @Override
    protected void onPause() {
        super.onPause();
        ((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE)).cancel(REQUEST_CODE);
        // With no active orders the loops and location updates stop; with orders they keep running
        // in the background so status notifications can still be raised, until onResume restarts
        // them or onDestroy stops them.
        if (currentOrders.getOrdersCount() == 0) {
            handler.removeCallbacksAndMessages(null);
            LocationService.unsubscribe(TAG);
        }
    }

    /**
     * Asks rider_estimate about the pickup point and, when chosen, the drop-off point, then
     * redraws the arrival time, fare and nearby driver markers from the response.
     */
    private void estimate() {
        // Clearing the tag first blocks ordering until this request's answer brings an arrival
        // time; if the pickup has no address yet, the getLatLng call throws, the catch prints it
        // and the tag stays null.
        pickupAboutTime.setTag(null);
        try {
            JSONObject estimReqData = new JSONObject();
            estimReqData
                    .put("pickUpLat", editPickupLocation.getAddress().getLatLng().latitude)
                    .put("pickUpLng", editPickupLocation.getAddress().getLatLng().longitude);
            if (editDropoffLocation.getAddress() != null) {
                estimReqData
                        .put("dropOffLat", editDropoffLocation.getAddress().getLatLng().latitude)
                        .put("dropOffLng", editDropoffLocation.getAddress().getLatLng().longitude);
            }
            WS.getConnection().emit("rider_estimate", new WSReq(estimReqData, new WSReq.Listener() {
                @Override
                public void onResponse(JSONObject response) throws Exception {
                    Log.v(TAG, "estimate: "+response);
                    // Every response, ok or not, first clears both labels and all driver markers.
                    pickupAboutTime.setVisibility(View.GONE);
                    pickupAboutTime.setText("");
                    dropoffAboutPrice.setVisibility(View.GONE);
                    dropoffAboutPrice.setText("");
                    for (Marker marker: nearestDrivers.keySet()) {
                        marker.remove();
                    }
                    nearestDrivers.clear();

                    if ("ok".equalsIgnoreCase(response.optString("status"))) {
                        JSONArray data = response.optJSONArray("data");
                        JSONArray drivers;
                        JSONObject driver;
                        // Items without estimatedTime are skipped; when several have one, the last
                        // sets the labels and the tag, and every such item adds its drivers'
                        // markers.
                        for (int i=0;i<data.length();i++) {
                            JSONObject itemEstimate = data.optJSONObject(i);
                            long estimatedTime = itemEstimate.optLong("estimatedTime", -1);
                            if (estimatedTime != -1) {
                                // estimatedTime divided by 60 is shown, so 420 shows as 7;
                                // minBookTime becomes the earliest time the picker allows.
                                pickupAboutTime.setText(getString(R.string.estimated_time, estimatedTime/60));
                                pickupAboutTime.setTag(estimatedTime);
                                dateTimePickerPickupTime.setMinTime(itemEstimate.optLong("minBookTime"));
                                pickupAboutTime.setVisibility(View.VISIBLE);

                                drivers = itemEstimate.optJSONArray("drivers");
                                for (int d=0;d<drivers.length();d++) {
                                    driver = drivers.optJSONObject(d);

                                    // Drivers marked isMine get a different car icon; markers are
                                    // centered, flat and rotated by the driver's angle, so they
                                    // turn with the map.
                                    int pinId = driver.optBoolean("isMine") ? R.drawable.ic_taxi_car_my : R.drawable.ic_taxi_car;
                                    LatLng latLng = new LatLng(driver.optDouble("lat", 0), driver.optDouble("lng"));
                                    Marker marker = map.addMarker(
                                            new MarkerOptions()
                                            .position(latLng)
                                            .visible(true)
                                            .anchor(0.5f, 0.5f)
                                            .icon(BitmapDescriptorFactory.fromResource(pinId))
                                            .rotation(driver.optInt("angle"))
                                            .flat(true)
                                    );

                                    nearestDrivers.put(marker, driver);
                                }

                                // The fare shows only when the item has an estimatedFare and a
                                // drop-off is chosen; the tag keeps it as min-max, such as 10-14,
                                // for prepareNewOrder.
                                if (!"".equals(itemEstimate.optString("estimatedFare")) && editDropoffLocation.getAddress() != null) {
                                    dropoffAboutPrice.setText(getString(R.string.estimated_amount, itemEstimate.optString("estimatedFare"), itemEstimate.optString("estimatedFareMax"), itemEstimate.optString("currency")));
                                    dropoffAboutPrice.setTag(itemEstimate.optString("estimatedFare")+"-"+itemEstimate.optString("estimatedFareMax"));
                                    dropoffAboutPrice.setVisibility(View.VISIBLE);
                                }
                            }
                        }
                    }
                }
            }));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // The menu key toggles the drawer; returning false keeps an options menu from showing.
        buttonSliderToggler.performClick();
        return false;
    }

    @Override
    public void onBackPressed() {
        // Back closes the drawer first, then collapses the extras panel, and otherwise leaves:
        // drivers go to DriverActivity in a new task, and riders send the task to the background
        // instead of finishing the activity.
        if (drawer.isDrawerOpen(Gravity.START)) {
            drawer.closeDrawer(Gravity.START);
        } else {
            if (containerOrderAdditions.getVisibility() == View.VISIBLE) {
                // Collapsing also hides the drop-off row and fare label when no drop-off was
                // chosen, matching the state after the first focus on pickup.
                containerOrderAdditions.setVisibility(View.GONE);
                currentOrders.setVisibility(View.VISIBLE);
                if (editDropoffLocation.getAddress() == null) {
                    containerDropoff.setVisibility(View.GONE);
                    dropoffAboutPrice.setVisibility(View.GONE);
                }
                buttonRequest.setText(R.string.next);
            } else {
                if (User.getSavedUser().get("type").equalsIgnoreCase("driver")) {
                    Intent mainIntent = new Intent(MyApp.getContext(), DriverActivity.class);
                    mainIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    startActivity(mainIntent);
                } else {
                    moveTaskToBack(true);
                }
            }
        }
    }

    /**
     * Looks up the order's driver among the last estimate's markers by id and zooms to 15 on each
     * match; a driver outside that set, or an order with no driver, leaves the camera as it is.
     */
    public void findMyDriver(Order orderItem) {
        Log.v(TAG, "orderClick:"+orderItem);
        JSONObject driver = orderItem.optJSONObject("driver");
        if (driver != null) {
            for (Marker marker : nearestDrivers.keySet()) {
                if (nearestDrivers.get(marker).optString("id").equals(driver.optString("id"))) {
                    map.animateCamera(CameraUpdateFactory.newLatLngZoom(marker.getPosition(), 15));
                }
            }
        }
    }

    /**
     * First step of the tour: my-location button, then the center pointer, then the request
     * button, each step starting when the previous one is dismissed. singleUse("gps_button")
     * limits this step to a single showing, and the later steps are reached only through its
     * dismissal.
     */
    private void showMyLocationHelper() {
        new MaterialShowcaseView.Builder(this)
                .setTarget(buttonMyLocation)
                .setDelay(0)
                .setContentText(R.string.my_location_helper_text)
                .setContentTitle(R.string.my_location_helper_title)
                .setDismissText(R.string.helper_button_text)
                .setDismissTextColor(getResources().getColor(android.R.color.white))
                .setMaskColour(getResources().getColor(R.color.helper_bg_color))
                .singleUse("gps_button")
                .setListener(new IShowcaseListener() {
                    @Override
                    public void onShowcaseDisplayed(MaterialShowcaseView showcaseView) {

                    }

                    @Override
                    public void onShowcaseDismissed(MaterialShowcaseView showcaseView) {
                        showPointerHelper();
                    }
                })
                .show();
    }

    private void showPointerHelper() {
        new MaterialShowcasePointer.Builder(this)
                .setTarget(imgPointer)
                .setDelay(0)
                .setContentText(R.string.pointer_helper_text)
                .setContentTitle(R.string.pointer_helper_title)
                .setDismissText(R.string.helper_button_text)
                .setDismissTextColor(getResources().getColor(android.R.color.white))
                .setMaskColour(getResources().getColor(R.color.helper_bg_color))
                .setListener(new IShowcaseListener() {
                    @Override
                    public void onShowcaseDisplayed(MaterialShowcaseView showcaseView) {

                    }

                    @Override
                    public void onShowcaseDismissed(MaterialShowcaseView showcaseView) {
                        showOrderButtonHelper();
                    }
                })
                .show();
    }

    private void showOrderButtonHelper() {
        new MaterialShowcaseNext.Builder(this)
                .setTarget(buttonRequest)
                .setDelay(0)
                .withRectangleShape(false)
                .setContentText(R.string.next_helper_text)
                .setContentTitle(R.string.next_helper_title)
                .setDismissText(R.string.helper_button_text)
                .setDismissTextColor(getResources().getColor(android.R.color.white))
                .setMaskColour(getResources().getColor(R.color.helper_bg_color))
                .show();
    }

    /**
     * Reapplies the saved language after a configuration change delivered to this activity,
     * keeping its strings in that language.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        Log.v(TAG, "configchanged:"+newConfig);
        MyApp.setLocale(User.getSavedUser().optString("language"));
    }

    /**
     * Handles the profile and history screens started from the drawer menu.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.v(TAG, "onresult: "+ getResources().getConfiguration().locale.getLanguage() + " > " + MyApp.getLocale().getLanguage());
        switch (requestCode) {
            case ProfileActivity.REQUEST_CODE:
                String locale = User.getSavedUser().optString("language"),
                        oldLocale = getResources().getConfiguration().locale.getLanguage(),
                        curLocale = MyApp.getLocale().getLanguage();
                // The name is refreshed in place only when the saved language matches both the
                // resources' locale and MyApp's; any mismatch recreates the activity so the layout
                // reloads in the new language.
                if (locale.equals(curLocale) && locale.equals(oldLocale)) {
                    String name = User.getSavedUser().optString("name") + " " + User.getSavedUser().optString("surname");
                    if (name.replaceAll("\\s", "").equals("")) name = getString(R.string.profile);
                    TextView menuUserName = (TextView) findViewById(R.id.menu_user_name);
                    menuUserName.setText(name);
                } else {
                    recreate();
                }
                break;
            case HistoryActivity.REQUEST_CODE:
                if (resultCode == Activity.RESULT_OK) {
                    try {
                        // The history returns the chosen order as a JSON string extra.
                        Order order = new Order(data.getStringExtra("order"));

                        // Drop-off is cleared and made active first, then refilled, so the switch
                        // back to pickup below shows the drop-off as a fixed marker, or hides its
                        // row when the old order had no drop-off.
                        editDropoffLocation.setAddress(null);
                        AutocompleteEditText.setCurrentActive(editDropoffLocation);
                        if (!"".equals(order.optString("dropOffAddress"))) {
                            editDropoffLocation.setAddress(new Geocoding.AddressItem(order.optString("dropOffAddress"), new LatLng(order.optDouble("dropOffLat"), order.optDouble("dropOffLng"))));
                        }
                        LatLng latLng = new LatLng(order.optDouble("pickUpLat"), order.optDouble("pickUpLng"));
                        editPickupLocation.setAddress(new Geocoding.AddressItem(order.optString("pickUpAddress"), latLng));
                        AutocompleteEditText.setCurrentActive(editPickupLocation);

                        // Any exception in this block, such as a malformed order, is caught and
                        // ignored, leaving the form as far as it got.
                        map.animateCamera(CameraUpdateFactory.newLatLngZoom(latLng, 17f));
                    } catch (Exception e) {
                    }
                }
                break;
        }
    }
}
