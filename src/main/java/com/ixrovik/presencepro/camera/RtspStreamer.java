package com.ixrovik.presencepro.camera;

import android.content.Context;
import android.graphics.ImageFormat;
import android.graphics.Rect;
import android.graphics.YuvImage;
import android.hardware.Camera;
import android.os.Handler;
import android.view.SurfaceHolder;

import com.ixrovik.presencepro.alarm.DataListener;
import com.ixrovik.presencepro.util.Logger;
import com.ixrovik.virtuoso.models.PPDeviceCommand;
import com.ixrovik.virtuoso.models.PPStreamingInfo;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.List;

/**
 * The camera side of a streaming session: while the screen streams, this holds the camera, shows
 * its preview on the streaming SurfaceView and serves the camera controls (switch, flash, focus)
 * and snapshots. It publishes no media: the RTSP encoder and client of the streaming library are
 * not part of this app, so the session's video server receives nothing from it, and
 * isRtspConnected reports the running preview.
 */
public class RtspStreamer implements SurfaceHolder.Callback {
    private static final String TAG = RtspStreamer.class.getSimpleName();

    private final net.majorkernelpanic.streaming.gl.SurfaceView surfaceView;
    private final PPStreamingInfo streamingInfo;

    private Camera camera = null;
    private int cameraId;
    private boolean previewing = false;
    /** The session's video choice, from the device command: without video there is no preview. */
    private boolean videoEnabled;
    private DataListener snapshotListener = null;

    /**
     * @param ctx      the screen
     * @param view     the view the preview is shown on
     * @param info     the streaming session
     * @param enabled  not needed here
     * @param handler  not needed here
     * @param cmd      the camera's state: video streaming
     * @param cameraId the camera to open
     * @param isFront  not needed here: the facing is read from the camera
     */
    public RtspStreamer(Context ctx, net.majorkernelpanic.streaming.gl.SurfaceView view, PPStreamingInfo info,
                        boolean enabled, Handler handler, PPDeviceCommand cmd, int cameraId, boolean isFront) {
        this.surfaceView = view;
        this.streamingInfo = info;
        this.cameraId = cameraId;
        this.videoEnabled = cmd.getVideoStreaming() == 1;
    }

    /**
     * Opens the camera; the preview starts once the view's surface exists.
     */
    public void start() {
        Logger.debug(TAG, "Streaming session " + streamingInfo.sSessionId + " on camera " + cameraId);
        surfaceView.getHolder().addCallback(this);
        openCamera();
    }

    /**
     * Stops the preview and releases the camera.
     */
    public void stop() {
        if (camera != null) {
            camera.setPreviewCallback(null);
            camera.stopPreview();
            camera.release();
            camera = null;
        }
        previewing = false;
    }

    public void release() {
        stop();
        surfaceView.getHolder().removeCallback(this);
        snapshotListener = null;
    }

    public boolean isOpen() {
        return camera != null;
    }

    public boolean isRtspConnected() {
        return previewing;
    }

    public void autoFocus(Camera.AutoFocusCallback cb) {
        if (camera != null) {
            camera.autoFocus(cb);
        }
    }

    /**
     * The next preview frame goes to the listener once, as JPEG.
     */
    public void setCallback(DataListener listener) {
        snapshotListener = listener;
    }

    public void useBackCamera() {
        useCamera(Camera.CameraInfo.CAMERA_FACING_BACK);
    }

    public void useFrontCamera() {
        useCamera(Camera.CameraInfo.CAMERA_FACING_FRONT);
    }

    /**
     * No audio is captured here, so the audio choice changes nothing.
     */
    public void enableAudio() {
    }

    public void disableAudio() {
    }

    public void enableVideo() {
        videoEnabled = true;
        startPreview();
    }

    /**
     * Without video the preview stops; the camera stays open.
     */
    public void disableVideo() {
        videoEnabled = false;
        if (camera != null && previewing) {
            camera.stopPreview();
            previewing = false;
        }
    }

    public void turnFlashOn() {
        setTorch(true);
    }

    public void turnFlashOff() {
        setTorch(false);
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        startPreview();
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        if (camera != null && previewing) {
            camera.stopPreview();
        }
        previewing = false;
    }

    private void openCamera() {
        try {
            camera = Camera.open(cameraId);
        } catch (RuntimeException e) {
            Logger.error(TAG, "Unable to open camera " + cameraId);
            camera = null;
            return;
        }

        camera.setPreviewCallback(new Camera.PreviewCallback() {
            @Override
            public void onPreviewFrame(byte[] data, Camera cam) {
                if (snapshotListener != null) {
                    DataListener listener = snapshotListener;
                    snapshotListener = null;
                    listener.onData(toJpeg(data, cam.getParameters()));
                }
            }
        });
        startPreview();
    }

    private void startPreview() {
        if (camera != null && !previewing && videoEnabled && surfaceView.getHolder().getSurface().isValid()) {
            try {
                camera.setPreviewDisplay(surfaceView.getHolder());
                camera.startPreview();
                previewing = true;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Reopens with the first camera of that facing, unless it is the one in use.
     */
    private void useCamera(int facing) {
        Camera.CameraInfo info = new Camera.CameraInfo();
        for (int i = 0; i < Camera.getNumberOfCameras(); i++) {
            Camera.getCameraInfo(i, info);
            if (info.facing == facing) {
                if (i != cameraId || camera == null) {
                    stop();
                    cameraId = i;
                    openCamera();
                }
                return;
            }
        }
    }

    private void setTorch(boolean on) {
        if (camera != null) {
            Camera.Parameters params = camera.getParameters();
            List<String> modes = params.getSupportedFlashModes();
            if (modes != null && modes.contains(Camera.Parameters.FLASH_MODE_TORCH)) {
                params.setFlashMode(on ? Camera.Parameters.FLASH_MODE_TORCH : Camera.Parameters.FLASH_MODE_OFF);
                camera.setParameters(params);
            }
        }
    }

    private static byte[] toJpeg(byte[] nv21, Camera.Parameters params) {
        Camera.Size size = params.getPreviewSize();
        YuvImage image = new YuvImage(nv21, ImageFormat.NV21, size.width, size.height, null);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        image.compressToJpeg(new Rect(0, 0, size.width, size.height), 80, out);
        return out.toByteArray();
    }
}
