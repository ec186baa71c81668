/*
 * Stand-in for Google Play services (maps): a map that draws nothing. It keeps the camera
 * position (0,0 at zoom 0 until moved); each moveCamera sets it and then tells the camera idle
 * listener on the main Looper, as a map does once the camera stops.
 */
package com.google.android.gms.maps;

import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;
import java.util.List;

public final class GoogleMap {

    public interface OnCameraIdleListener {
        void onCameraIdle();
    }

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final List<CircleOptions> circles = new ArrayList<>();
    private CameraPosition cameraPosition = new CameraPosition(new LatLng(0, 0), 0);
    private OnCameraIdleListener cameraIdleListener;

    GoogleMap() {
    }

    public CameraPosition getCameraPosition() {
        return cameraPosition;
    }

    public void moveCamera(CameraUpdate update) {
        cameraPosition = update.position;
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (cameraIdleListener != null) {
                    cameraIdleListener.onCameraIdle();
                }
            }
        });
    }

    public void setOnCameraIdleListener(OnCameraIdleListener listener) {
        this.cameraIdleListener = listener;
    }

    public void addCircle(CircleOptions options) {
        circles.add(options);
    }
}
