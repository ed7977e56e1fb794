package com.solrabex.app.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.CompoundButton;
import android.widget.ToggleButton;

import com.solrabex.app.R;

/**
 * Two-state switch between ordering now (unchecked) and booking ahead (checked); a tap toggles it.
 * The listener hears every change of state, whether from a tap or from setChecked.
 */
public class TimeSwitch extends ToggleButton {

    public TimeSwitch(Context context, AttributeSet attrs) {
        super(context, attrs);
        setTextOff(context.getString(R.string.time_now));
        setTextOn(context.getString(R.string.time_booked));
        // Shows the text for the current state.
        setChecked(isChecked());
    }

    public void setOnCheckedChangeListener(final CheckedChangeListener listener) {
        super.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton button, boolean checked) {
                listener.onCheckedChange(checked);
            }
        });
    }

    public interface CheckedChangeListener {
        void onCheckedChange(boolean checked);
    }
}
