/*
 * Lets the user pick a future date and time from a DatePicker and a TimePicker found in the
 * inflated layout. A UTC calendar holds the chosen time and is rebuilt from both pickers on every
 * change. updateViews clamps it to a floor, and a minute-tick receiver registered while the view
 * is attached raises that floor. The year selector is hidden, so only month, day and time are
 * picked.
 */
package com.solrabex.app.widgets;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.os.Build;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.widget.DatePicker;
import android.widget.LinearLayout;
import android.widget.TimePicker;

import com.solrabex.app.MyApp;
import com.solrabex.app.R;

import java.lang.reflect.Field;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.TimeZone;

public class DateTimePicker extends LinearLayout {
    private final String TAG = DateTimePicker.class.getSimpleName();
    private DatePicker.OnDateChangedListener dateListener;
    private DatePicker datePicker;
    private TimePicker timePicker;
    /**
     * Server time plus 20 × 60 × 1000 = 1,200,000 ms, evaluated when the view is constructed;
     * each minute tick moves it on.
     */
    private long minTimeMillis = MyApp.getCurSrvTime()+20*60*1000;
    private Calendar time;
    private BroadcastReceiver timeChangedReceiver;

    public DateTimePicker(Context context) {
        super(context);
    }

    public DateTimePicker(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public DateTimePicker(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    private void init() {
        // Picker fields are read and written as UTC values, and the held time starts at the floor.
        time = new GregorianCalendar(TimeZone.getTimeZone("UTC"));
        time.setTimeInMillis(minTimeMillis);
        dateListener = new DatePicker.OnDateChangedListener() {
            @Override
            public void onDateChanged(DatePicker datePicker, int y, int m, int d) {
                // Calendar.set with these five fields leaves seconds and milliseconds as they
                // were, so they come from the last floor value.
                time.set(datePicker.getYear(), datePicker.getMonth(), datePicker.getDayOfMonth(), timePicker.getCurrentHour(), timePicker.getCurrentMinute());
                updateViews();
            }
        };
        datePicker = (DatePicker) findViewById(R.id.date_picker_pickuptime);
        // On Lollipop and later the system "year" view id is looked up; getIdentifier returns 0
        // when there is none, and then nothing is hidden.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            int resId = Resources.getSystem().getIdentifier("year", "id","android");
            if(resId!=0) {
                View yearSpinner = datePicker.findViewById(resId);
                if (yearSpinner != null) {
                    yearSpinner.setVisibility(View.GONE);
                }
            }
        } else {
            try {
                // Older pickers are reached by reflection on the named year fields, and any
                // failure is only printed.
                Field f[] = datePicker.getClass().getDeclaredFields();
                for (Field field : f) {
                    if (field.getName().equals("mYearPicker") || field.getName().equals("mYearSpinner")) {
                        field.setAccessible(true);
                        ((View) field.get(datePicker)).setVisibility(View.GONE);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        datePicker.init(
            time.get(Calendar.YEAR),
            time.get(Calendar.MONTH),
            time.get(Calendar.DAY_OF_MONTH),
            dateListener);

        timePicker = (TimePicker) findViewById(R.id.time_picker_pickuptime);
        timePicker.setIs24HourView(true);
        timePicker.setOnTimeChangedListener(new TimePicker.OnTimeChangedListener() {
            @SuppressWarnings("deprecation")
            @Override
            public void onTimeChanged(TimePicker timePicker, int hour, int minute) {
                time.set(datePicker.getYear(), datePicker.getMonth(), datePicker.getDayOfMonth(), timePicker.getCurrentHour(), timePicker.getCurrentMinute());
                updateViews();
            }
        });
        timeChangedReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                Log.v(TAG, "timertick "+intent.getExtras());
                // Each minute tick moves the floor one minute later. The held time and the pickers
                // change only if the clamp applies.
                minTimeMillis += 60000L;
                updateViews();
            }
        };
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        IntentFilter intentFilter = new IntentFilter(Intent.ACTION_TIME_TICK);
        // The receiver is registered on the application context while the view is attached, so it
        // is unregistered in onDetachedFromWindow.
        MyApp.getContext().registerReceiver(timeChangedReceiver, intentFilter);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // init runs here because the pickers are found by id among the children just inflated.
        init();
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        MyApp.getContext().unregisterReceiver(timeChangedReceiver);
    }

    /**
     * Example: with the floor at 14:20 UTC, picking 14:05 on the same day puts time below the
     * floor. Time is reset to 14:20, and both pickers are set back to it. A later choice is left
     * untouched.
     */
    private void updateViews(){
        if(time.getTimeInMillis() < minTimeMillis) {
            time.setTimeInMillis(minTimeMillis);
            datePicker.init(
                time.get(Calendar.YEAR),
                time.get(Calendar.MONTH),
                time.get(Calendar.DAY_OF_MONTH),
                dateListener);
            timePicker.setCurrentMinute(time.get(Calendar.MINUTE));
            timePicker.setCurrentHour(time.get(Calendar.HOUR_OF_DAY));
        }
    }

    /**
     * Replacing the floor clamps the held time against it at once.
     */
    public void setMinTime(long millis){
        minTimeMillis = millis;
        updateViews();
    }

    /**
     * Returns the chosen moment in epoch milliseconds, as held in the UTC calendar.
     */
    public long getTimeMillis(){
        return time.getTimeInMillis();
    }
}
