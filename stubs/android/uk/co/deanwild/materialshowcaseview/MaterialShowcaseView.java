// Stand-in for MaterialShowcaseView (uk.co.deanwild.materialshowcaseview), the helper-tour library,
// which no registry here serves. A small working replacement: a tip is an overlay in the mask
// colour laid over the activity's decor view, with a title, a text and a dismiss button; the
// overlay takes the touches meant for the screen below. It appears after the builder's delay and
// tells the listener; the button removes it and tells the listener. singleUse(key) shows a tip once
// per key: shown keys are kept in the SharedPreferences "material_showcaseview_prefs". The target
// view and the shape are kept, but no hole or shape is drawn.
package uk.co.deanwild.materialshowcaseview;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

public class MaterialShowcaseView extends FrameLayout {
    private static final String PREFS_NAME = "material_showcaseview_prefs";
    private static final String PREF_FIRED = "status_";
    private static final int DEFAULT_MASK_COLOUR = Color.parseColor("#dd335075");

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final TextView titleView;
    private final TextView contentView;
    private final Button dismissButton;
    private View target;
    private long delay;
    private String singleUseKey;
    private boolean rectangleShape;
    private boolean rectangleFullWidth;
    private IShowcaseListener listener;

    public MaterialShowcaseView(Context context) {
        super(context);
        setBackgroundColor(DEFAULT_MASK_COLOUR);
        setClickable(true);

        LinearLayout box = new LinearLayout(context);
        box.setOrientation(LinearLayout.VERTICAL);
        int padding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 24, getResources().getDisplayMetrics());
        box.setPadding(padding, padding, padding, padding);

        titleView = new TextView(context);
        titleView.setTextColor(Color.WHITE);
        titleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 24);
        box.addView(titleView);

        contentView = new TextView(context);
        contentView.setTextColor(Color.WHITE);
        contentView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        box.addView(contentView);

        dismissButton = new Button(context);
        dismissButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                hide();
            }
        });
        box.addView(dismissButton);

        addView(box, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER_VERTICAL));
    }

    /** Adds the tip over the activity unless its single-use key was shown before; true if added. */
    boolean show(Activity activity) {
        if (singleUseKey != null) {
            SharedPreferences prefs = activity.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
            if (prefs.getBoolean(PREF_FIRED + singleUseKey, false)) return false;
            prefs.edit().putBoolean(PREF_FIRED + singleUseKey, true).apply();
        }
        setVisibility(INVISIBLE);
        ((ViewGroup) activity.getWindow().getDecorView()).addView(this,
                new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                setVisibility(VISIBLE);
                if (listener != null) listener.onShowcaseDisplayed(MaterialShowcaseView.this);
            }
        }, delay);
        return true;
    }

    private void hide() {
        ViewGroup parent = (ViewGroup) getParent();
        if (parent != null) parent.removeView(this);
        if (listener != null) listener.onShowcaseDismissed(this);
    }

    public static class Builder {
        private final Activity activity;
        private final MaterialShowcaseView showcaseView;

        public Builder(Activity activity) {
            this(activity, new MaterialShowcaseView(activity));
        }

        protected Builder(Activity activity, MaterialShowcaseView showcaseView) {
            this.activity = activity;
            this.showcaseView = showcaseView;
        }

        public Builder setTarget(View target) {
            showcaseView.target = target;
            return this;
        }

        public Builder setDelay(int delayMillis) {
            showcaseView.delay = delayMillis;
            return this;
        }

        public Builder setContentTitle(int resId) {
            showcaseView.titleView.setText(resId);
            return this;
        }

        public Builder setContentText(int resId) {
            showcaseView.contentView.setText(resId);
            return this;
        }

        public Builder setDismissText(int resId) {
            showcaseView.dismissButton.setText(resId);
            return this;
        }

        public Builder setDismissTextColor(int colour) {
            showcaseView.dismissButton.setTextColor(colour);
            return this;
        }

        public Builder setMaskColour(int colour) {
            showcaseView.setBackgroundColor(colour);
            return this;
        }

        public Builder withRectangleShape(boolean fullWidth) {
            showcaseView.rectangleShape = true;
            showcaseView.rectangleFullWidth = fullWidth;
            return this;
        }

        public Builder singleUse(String key) {
            showcaseView.singleUseKey = key;
            return this;
        }

        public Builder setListener(IShowcaseListener listener) {
            showcaseView.listener = listener;
            return this;
        }

        public MaterialShowcaseView show() {
            showcaseView.show(activity);
            return showcaseView;
        }
    }
}
