/*
 * Pages through instruction screens held in a ViewFlipper, using swipes or taps. The touch
 * listener stores the x position on ACTION_DOWN and compares it on ACTION_UP. A leftward swipe
 * shows the next page with the left animations, and a rightward swipe shows the previous page with
 * the right animations. An up event at the same x counts as a tap and picks a direction from the
 * screen half.
 */
package com.solrabex.app.activities;

import android.app.Activity;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ViewFlipper;

import com.solrabex.app.R;

public class InstructionActivity extends Activity {
    private final String TAG = "InstructionActivity";

    private ViewFlipper flipper;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_instruction);
        findViewById(R.id.button_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });
        flipper = (ViewFlipper) findViewById(R.id.view_flipper);
        flipper.setOnTouchListener(new View.OnTouchListener() {
            // All four animations are loaded once, when the listener is created, and reused for
            // every flip.
            Animation outToLeft = AnimationUtils.loadAnimation(InstructionActivity.this, R.anim.flip_out_to_left);
            Animation outToRight = AnimationUtils.loadAnimation(InstructionActivity.this, R.anim.flip_out_to_right);
            Animation inToLeft = AnimationUtils.loadAnimation(InstructionActivity.this, R.anim.flip_in_to_left);
            Animation inToRight = AnimationUtils.loadAnimation(InstructionActivity.this, R.anim.flip_in_to_right);

            // Carries the ACTION_DOWN x position over to the matching ACTION_UP.
            float fromPosition;

            private void flipToPrevious() {
                flipper.setOutAnimation(outToRight);
                flipper.setInAnimation(inToRight);
                flipper.showPrevious();
            }

            private void flipToNext() {
                flipper.setOutAnimation(outToLeft);
                flipper.setInAnimation(inToLeft);
                flipper.showNext();
            }
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        fromPosition = event.getX();
                        break;
                    case MotionEvent.ACTION_UP:
                        float toPosition = event.getX();
                        // A finger going down at x 300 and up at x 100 gives 300 > 100, so the
                        // next page is shown.
                        if (fromPosition > toPosition) {
                            flipToNext();
                        } else if (fromPosition < toPosition) {
                            flipToPrevious();
                        } else {
                            // a tap without a swipe flips by the side of the screen that was touched
                            if (toPosition < flipper.getWidth() / 2) {
                                flipToPrevious();
                            } else if (toPosition > flipper.getWidth() / 2) {
                                flipToNext();
                            }
                        }
                        break;
                    default:
                        break;
                }
                // Consuming every event matters: if ACTION_DOWN were not claimed, the flipper
                // would not receive the ACTION_UP that performs the flip.
                return true;
            }
        });
    }
}
