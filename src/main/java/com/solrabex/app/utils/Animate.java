/*
 * Plays a one-shot entrance animation that flies a view in from a given point to its own place
 * while it grows and fades from half to full opacity.
 */
package com.solrabex.app.utils;

import android.graphics.Point;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;

public class Animate {
    public static void newOrder(View view, Point toPoint){
        // Each part keeps its own interpolator, and fillAfter holds the final state once the 700
        // ms set ends.
        AnimationSet animationSet = new AnimationSet(false);
        animationSet.setFillAfter(true);

        AlphaAnimation alpha = new AlphaAnimation(0.5f,1.0f);
        alpha.setDuration(700);

        // Both scales pivot on the view's centre and multiply: 0 to 2 over 400 ms, then a second
        // scale of 1 to 0.5 over the next 300 ms, ending at 2 × 0.5, the normal size.
        ScaleAnimation scale1 = new ScaleAnimation(0, 2, 0, 2,
                Animation.ABSOLUTE, view.getWidth()/2, Animation.ABSOLUTE, view.getHeight()/2);
        scale1.setDuration(400);

        ScaleAnimation scale2 = new ScaleAnimation(1, 0.5f, 1, 0.5f,
                Animation.ABSOLUTE, view.getWidth()/2, Animation.ABSOLUTE, view.getHeight()/2);
        scale2.setStartOffset(400);
        scale2.setDuration(300);

        // Starts offset so the view's top-left sits at toPoint, in the coordinates getX and getY
        // use, then slides back to zero offset.
        TranslateAnimation translateAnimation = new TranslateAnimation(toPoint.x - view.getX(), 0,
                toPoint.y - view.getY(), 0);
        translateAnimation.setDuration(700);

        animationSet.addAnimation(alpha);
        animationSet.addAnimation(scale2);
        animationSet.addAnimation(scale1);
        animationSet.addAnimation(translateAnimation);

        view.startAnimation(animationSet);
    }
}
