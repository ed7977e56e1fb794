/*
 * Builds a row of equal-width image buttons that act as radio buttons, where exactly one button is
 * activated once any exists. Each button carries its string tag plus a state mark that toggles on
 * repeated taps of the checked button. The listener is told which button was left and whether the
 * checked one was tapped again.
 */
package com.solrabex.app.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import com.solrabex.app.R;

public class CustomRadioGroup extends LinearLayout {
    private final String TAG = CustomRadioGroup.class.getSimpleName();
    /**
     * This no-op listener applies until setRepeatedlyClickListener replaces it.
     */
    private RepeatedlyClickListener doubleClickListener = new RepeatedlyClickListener() {
        @Override
        public void onDoubleClick(String tag, boolean checkedAgain) {

        }
    };
    private View checked;
    private final String STATE_SELECTED="1";

    public CustomRadioGroup(Context context) {
        super(context);
    }

    public CustomRadioGroup(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CustomRadioGroup(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public CustomRadioGroup addButton(String tag, int resId) {
        ImageButton btn = new ImageButton(getContext());
        btn.setBackgroundResource(R.drawable.radiogroup_selected_item_selector);
        btn.setImageResource(resId);
        btn.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, 1));
        // Example: with A checked and marked, tapping A gives ("A", true) and clears the mark.
        // Tapping A again gives ("A", false) and marks it. Switching to B calls the listener with
        // A's tag only when A was unmarked, then moves the mark and activation to B.
        btn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                if (checked != view) {
                    if(!STATE_SELECTED.equals(checked.getTag(R.id.radio_button_state)))
                        doubleClickListener.onDoubleClick((String) checked.getTag(R.id.radio_button_tag), false);
                    checked.setActivated(false);
                    checked.setTag(R.id.radio_button_state, null);
                    view.setTag(R.id.radio_button_state, STATE_SELECTED);
                }else if(STATE_SELECTED.equals(view.getTag(R.id.radio_button_state))){
                    doubleClickListener.onDoubleClick((String) checked.getTag(R.id.radio_button_tag), true);
                    view.setTag(R.id.radio_button_state, null);
                }else{
                    doubleClickListener.onDoubleClick((String) checked.getTag(R.id.radio_button_tag), false);
                    view.setTag(R.id.radio_button_state, STATE_SELECTED);
                }
                checked = view;
                view.setActivated(true);
            }
        });
        btn.setTag(R.id.radio_button_tag, tag);

        addView(btn);
        // The first button added becomes checked and is clicked, which marks it and calls the
        // current listener with its tag and false.
        if (null == checked) {
            checked = btn;
            btn.performClick();
        }
        return this;
    }

    public String getChecked(){
        return (String)checked.getTag(R.id.radio_button_tag);
    }

    public CustomRadioGroup setRepeatedlyClickListener(RepeatedlyClickListener listener){
        doubleClickListener = listener;
        return this;
    }

    public interface RepeatedlyClickListener{
        void onDoubleClick(String previousTag, boolean checkedAgain);
    }
}
