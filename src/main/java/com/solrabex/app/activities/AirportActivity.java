/*
 * Shows the text passed in the intent extra "comment" in one TextView. The text size is two thirds
 * of the display height in pixels, and the view is then marked selected.
 */
package com.solrabex.app.activities;

import android.app.Activity;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.widget.TextView;

import com.solrabex.app.R;

public class AirportActivity extends Activity {
    private final String TAG = "AirportActivity";
    private TextView text;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_airport);
        text = (TextView) findViewById(R.id.airport_text);
        text.setText(getIntent().getStringExtra("comment"));
        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        // On a 1080-pixel-high display this gives 720-pixel text.
        text.setTextSize(TypedValue.COMPLEX_UNIT_PX, dm.heightPixels / 1.5f);
        text.setSelected(true);
    }
}
