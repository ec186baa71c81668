package com.ixrovik.presencepro.alarm;

import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.hardware.camera2.CameraDevice;

/**
 * Spans both camera APIs: getCamera returns a legacy Camera, while getCameraDevice returns a
 * camera2 CameraDevice.
 */
public interface CameraController {
    public String getThumbPath();

    public String getVideoPath();

    public void startCameraPreview();

    public int getWidth();

    public int getHeight();

    /**
     * The StateListener given here hears when a thumbnail and a video have been written.
     */
    public void setListener(StateListener listener);

    public Camera getCamera();

    public CameraDevice getCameraDevice();

    public void startPreview();

    public int getCameraId();

    public void stopPreview();

    public void setFlashEnabled(boolean enabled);

    public void takePicture();

    public void stopBackgroundThread();

    public void autoFocus();

    public void refresh();

    public boolean isCameraClosed();

    public void closeCamera();

    public void startRecording();

    public void startBackgroundThread();

    public void stopRecording();

    public void captureThumbnail();

    
    /**
     * Opens the camera selected by id; returns 0, or -1 if it could not be opened.
     */
    public int openCamera(int id);
    
    public void setPreviewTexture(SurfaceTexture texture);



    /**
     * Per-frame callbacks. Buffers arrive as raw bytes and camera2 frames as RGB pixels in an int array.
     */
    public interface FrameListener {
        public abstract void onCameraOpened();
        public abstract void onTextureUpdated(SurfaceTexture texture);
        public abstract void onPreviewFrame(byte[] buffer);
        public abstract void onRgbFrame(int rgbs[]);
        public abstract void onPictureTaken(byte[] buffer);
    }

    public interface StateListener {
        public abstract void onThumbnailSaved();

        public abstract void onVideoSaved();
    }

}
