package com.ixrovik.presencepro.alarm;

import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.hardware.camera2.CameraDevice;

/**
 * Spans both camera APIs: ensureOutputDir returns a legacy Camera, while initialize returns a
 * camera2 CameraDevice.
 */
public interface CameraController {
    public String getThumbPath();

    public String getVideoPath();

    public void switchCamera();

    public int getWidth();

    public int getHeight();

    /**
     * The StateListener given here receives the camera's open and close notifications.
     */
    public void setListener(StateListener listener);

    public Camera ensureOutputDir();

    public CameraDevice initialize();

    public void startPreview2();

    public int getRotation2();

    public void stopPreview();

    public void setFlashEnabled(boolean enabled);

    public void pausePreview();

    public void lockExposure();

    public void unlockExposure();

    public void refresh();

    public boolean isRecording();

    public void startRecording();

    public void startRecording2();

    public void stopRecording();

    public void stopRecording2();

    public void captureThumbnail();

    
    /**
     * Maps an incoming rotation to an orientation value; the mapping belongs to the
     * implementation.
     */
    public int getOrientation(int incomingRotation);
    
    public void setPreviewTexture(SurfaceTexture texture);



    /**
     * Per-frame callbacks. Buffers arrive as raw bytes and face results as an int array.
     */
    public interface FrameListener {
        public abstract void onPreviewStarted();
        public abstract void onTextureUpdated(SurfaceTexture texture);
        public abstract void onPreviewFrame(byte[] buffer);
        public abstract void onFacesDetected(int faces[]);
        public abstract void onPictureTaken(byte[] buffer);
    }

    public interface StateListener {
        public abstract void onOpened();

        public abstract void onClosed();
    }

}
