package com.ixrovik.presencepro.camera;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.hardware.camera2.CameraDevice;
import android.opengl.GLSurfaceView;

import com.ixrovik.presencepro.alarm.CameraController;
import com.ixrovik.presencepro.util.Logger;

import java.io.IOException;
import java.util.List;

/**
 * CameraController implementation built on the legacy android.hardware.Camera API, for devices
 * without full camera2 support. The methods keep the meanings Camera2Controller gives them.
 */
public class Camera1Controller extends BaseVideoRecorder implements CameraController {
    private static final String TAG = Camera1Controller.class.getSimpleName();

    private Camera camera;
    private int cameraId = 0;
    private SurfaceTexture surfaceTexture;

    private int viewWidth;
    private int viewHeight;
    private FrameListener callback;

    /**
     * Constructor for the Camera1Controller.
     * @param ctx The Context to use.
     * @param width The preview width to ask the camera for.
     * @param height The preview height to ask the camera for.
     * @param cb The FrameListener used to receive frames as they become available.
     * @param vh The view to use for displaying the preview.
     */
    public Camera1Controller(Context ctx, int width, int height, FrameListener cb, GLSurfaceView vh) {
        super(vh, cb);
        recorderState.setEnabled(true);

        context = ctx;
        viewWidth = width;
        viewHeight = height;
        callback = cb;
    }

    /**
     * The texture the preview is drawn into; the preview starts once a camera is open as well.
     */
    @Override
    public void setPreviewTexture(SurfaceTexture st) {
        surfaceTexture = st;
        startCameraPreview();
    }

    @Override
    public CameraDevice getCameraDevice() {
        return null;
    }

    /**
     * The open camera, or null.
     */
    @Override
    public Camera getCamera() {
        return camera;
    }

    @Override
    public int getWidth() {
        if (camera != null) {
            return camera.getParameters().getPreviewSize().width;
        }
        return viewWidth;
    }

    @Override
    public int getHeight() {
        if (camera != null) {
            return camera.getParameters().getPreviewSize().height;
        }
        return viewHeight;
    }

    /**
     * Turns the torch on or off, when the open camera has one.
     */
    @Override
    public void setFlashEnabled(boolean onoff) {
        if (camera != null) {
            Camera.Parameters params = camera.getParameters();
            List<String> modes = params.getSupportedFlashModes();
            if (modes != null && modes.contains(Camera.Parameters.FLASH_MODE_TORCH)) {
                params.setFlashMode(onoff ? Camera.Parameters.FLASH_MODE_TORCH : Camera.Parameters.FLASH_MODE_OFF);
                camera.setParameters(params);
            }
        }
    }

    /**
     * Opens a camera.
     * @param id The selected camera: 0 opens the front-facing camera, any other value the back-facing one.
     * @return Error code, 0 for correct, -1 if the camera could not be opened.
     */
    @Override
    public int openCamera(int id) {
        int facing = (id == 0) ? Camera.CameraInfo.CAMERA_FACING_FRONT : Camera.CameraInfo.CAMERA_FACING_BACK;

        // Without a camera of that facing the first camera is used.
        cameraId = 0;
        Camera.CameraInfo info = new Camera.CameraInfo();
        for (int i = 0; i < Camera.getNumberOfCameras(); i++) {
            Camera.getCameraInfo(i, info);
            if (info.facing == facing) {
                cameraId = i;
                break;
            }
        }

        try {
            camera = Camera.open(cameraId);
        } catch (RuntimeException e) {
            Logger.error(TAG, "Unable to open camera via Camera 1 API!");
            camera = null;
            return -1;
        }

        Camera.Parameters params = camera.getParameters();
        for (Camera.Size size : params.getSupportedPreviewSizes()) {
            if (size.width == viewWidth && size.height == viewHeight) {
                params.setPreviewSize(viewWidth, viewHeight);
                camera.setParameters(params);
                break;
            }
        }

        // Preview frames (NV21) go to the listener on the thread that opened the camera.
        camera.setPreviewCallback(new Camera.PreviewCallback() {
            @Override
            public void onPreviewFrame(byte[] data, Camera cam) {
                callback.onPreviewFrame(data);
            }
        });

        callback.onCameraOpened();
        startCameraPreview();
        return 0;
    }

    /**
     * Method used to query the numeric id of the camera in use.
     */
    @Override
    public int getCameraId() {
        return cameraId;
    }

    /**
     * Starts the camera preview once both the camera and the preview texture are there.
     */
    @Override
    public void startCameraPreview() {
        if (camera != null && surfaceTexture != null) {
            try {
                camera.setPreviewTexture(surfaceTexture);
                camera.startPreview();
            } catch (IOException e) {
                e.printStackTrace();
                Logger.error(TAG, "Unable to start camera preview via Camera 1 api!");
            }
        }
    }

    /**
     * Takes a picture; the JPEG goes to the FrameListener (onPictureTaken) and the preview goes on.
     */
    @Override
    public void takePicture() {
        if (camera != null) {
            camera.takePicture(null, null, new Camera.PictureCallback() {
                @Override
                public void onPictureTaken(byte[] data, Camera cam) {
                    sendPicture(data);
                    cam.startPreview();
                }
            });
        }
    }

    @Override
    public boolean isCameraClosed() {
        // True whenever no camera is open.
        return camera == null;
    }

    /**
     * Method used to shutdown the camera.
     */
    @Override
    public void closeCamera() {
        if (camera != null) {
            camera.setPreviewCallback(null);
            camera.stopPreview();
            camera.release();
            camera = null;
        }
    }

    /**
     * Camera2Controller starts its worker thread here. The legacy camera calls back on the thread
     * that opened it and needs none.
     */
    @Override
    public void startBackgroundThread() {
    }

    /**
     * Camera2Controller stops its worker thread here; there is none.
     */
    @Override
    public void stopBackgroundThread() {
    }

    /**
     * Starts an autofocus run.
     */
    @Override
    public void autoFocus() {
        if (camera != null) {
            camera.autoFocus(null);
        }
    }
}
