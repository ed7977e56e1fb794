package com.solrabex.app.utils;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.google.android.gms.maps.MapFragment;

/**
 * Map fragment whose view is wrapped to watch the user's finger: isMapMoving is set while a finger
 * is on the map, and lifting it clears the flag and calls the camera-changed listener.
 */
public class MapWrapper extends MapFragment {

    public static boolean isMapMoving;
    private static MapCameraChangedListener mapCameraChangedListener;

    public static void setMapCameraChangedListener(MapCameraChangedListener listener) {
        mapCameraChangedListener = listener;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        TouchableWrapper wrapper = new TouchableWrapper(inflater.getContext());
        wrapper.addView(super.onCreateView(inflater, container, savedInstanceState));
        return wrapper;
    }

    private static class TouchableWrapper extends FrameLayout {

        TouchableWrapper(Context context) {
            super(context);
        }

        @Override
        public boolean dispatchTouchEvent(MotionEvent event) {
            if (event.getAction() == MotionEvent.ACTION_DOWN) isMapMoving = true;
            boolean handled = super.dispatchTouchEvent(event);
            // The map has taken the whole gesture before the listener reads the camera.
            if (event.getAction() == MotionEvent.ACTION_UP) {
                isMapMoving = false;
                if (mapCameraChangedListener != null) mapCameraChangedListener.onCameraChanged();
            }
            return handled;
        }
    }

    public interface MapCameraChangedListener {
        void onCameraChanged();
    }
}
