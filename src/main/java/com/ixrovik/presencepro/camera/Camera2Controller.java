/*
 * Drives a device camera through the camera2 API. It finds the front and back lenses, sizes the
 * outputs, opens the chosen camera, runs a repeating preview that feeds a texture and a YUV
 * reader, and takes JPEG stills. openCamera sizes the outputs and builds the image readers before
 * the device arrives asynchronously in cameraStateCallback. startCameraPreview builds the session
 * once both the device and the texture exist; otherwise it sets previewPending and is replayed
 * later. Each YUV frame is turned into ARGB by a RenderScript kernel, and a copy of the pixels
 * goes to the FrameListener on the UI thread. Stills are written to a temp file in outputDir and
 * handed to sendPicture.
 */
package com.ixrovik.presencepro.camera;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.ImageFormat;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CameraMetadata;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.CaptureResult;
import android.hardware.camera2.TotalCaptureResult;
import android.hardware.camera2.params.StreamConfigurationMap;
import android.media.Image;
import android.media.ImageReader;
import android.opengl.GLSurfaceView;
import android.os.Handler;
import android.renderscript.Allocation;
import android.renderscript.Element;
import android.renderscript.RenderScript;
import android.renderscript.Script;
import android.renderscript.Type;
import android.util.Size;
import android.util.SparseIntArray;
import android.view.Surface;

import com.ixrovik.presencepro.Yuv2RgbScript;
import com.ixrovik.presencepro.alarm.CameraController;
import com.ixrovik.presencepro.util.BackgroundThread;
import com.ixrovik.presencepro.util.Logger;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

/**
 * CameraController implementation built on the camera2 API.
 */
@TargetApi(22)
public class Camera2Controller extends BaseVideoRecorder implements CameraController{
    private static final String TAG = Camera2Controller.class.getSimpleName();

    /**
     * Set in cameraStateCallback.onOpened and nulled by either closeCamera path; isCameraClosed
     * reports closed exactly when this is null.
     */
    private CameraDevice cameraDevice;

    /**
     * Filled by findCameraIds from the last front-facing id the manager lists, and read by
     * configureOutputs when that lens is opened.
     */
    CameraCharacteristics frontCharacteristics;

    CameraCharacteristics backCharacteristics;

    /**
     * Supplied by setPreviewTexture; the preview session is only built once both this and
     * cameraDevice are non-null.
     */
    SurfaceTexture surfaceTexture;

    /**
     * camera2 ids are strings; getCameraId parses whichever of the two is in use as an integer.
     */
    private String frontCameraId;
    private String backCameraId;
    private boolean usingFrontCamera = false;

    /**
     * Set when startCameraPreview runs before the device or texture exists; onOpened replays the
     * start and clears it.
     */
    private boolean previewPending = false;

    /**
     * Starts as INVALID until a capture session is configured.
     */
    private int captureState = CAPTURE_STATE_INVALID;
    /**
     * Which session holds the repeating request: setFlashEnabled re-issues on previewSession in
     * PREVIEW_RUNNING and on frameSession otherwise, and autoFocus acts only in PREVIEW_RUNNING.
     */
    private static final int CAPTURE_STATE_PREVIEW_RUNNING = 0;
    private static final int CAPTURE_STATE_WAITING_FOR_PREVIEW_LOCK = 1;
    private static final int CAPTURE_STATE_VIDEO_RUNNING = 2;
    private static final int CAPTURE_STATE_INVALID = 3;

    private CameraCaptureSession previewSession;
    private CameraCaptureSession frameSession;
    /**
     * Shared repeating-request builder. startCameraPreview and capturePhoto replace it;
     * setFlashEnabled, autoFocus and takePicture's completion callback change it and rebuild the
     * repeating request from it.
     */
    private CaptureRequest.Builder requestBuilder;
    /**
     * Holds at most one JPEG image, created in configureOutputs at stillSize.
     */
    private ImageReader jpegReader;
    /**
     * Holds at most two YUV frames at frameSize; frameListener closes each frame after conversion
     * so the reader can keep producing.
     */
    private ImageReader frameReader;

    private File photoFile;
    private String photoPath;

    /**
     * Degrees (0, 90, 180 or 270) from computeJpegOrientation, written into every still request.
     */
    private int jpegOrientation;
    private Size stillSize;
    private Size previewSize;
    /**
     * Null until configureOutputs runs, which is when getWidth and getHeight stop falling back to
     * the view size.
     */
    private Size frameSize;

    private RenderScript renderScript;
    private Yuv2RgbScript yuvConverter;
    /**
     * Output target of the YUV-to-RGB kernel, reused for every frame; created only while null, so
     * it is rebuilt only after releaseResources clears it.
     */
    private Bitmap rgbBitmap;
    /**
     * width × height ARGB ints read back from rgbBitmap each frame; frameListener sends out a
     * clone, never this array itself.
     */
    private int[] rgbPixels;

    /**
     * A Surface.ROTATION_* constant read once in the constructor, not degrees; ORIENTATIONS turns
     * it into degrees.
     */
    private int displayRotation;
    private int viewWidth;
    private int viewHeight;
    private FrameListener callback;

    private BackgroundThread backgroundThread;
    /**
     * Created on the constructing thread's looper and used only for capture-session state
     * callbacks.
     */
    private Handler handler;

    /**
     * Reused list of output surfaces for createCaptureSession, cleared and refilled with the
     * preview, frame and JPEG surfaces on each preview start.
     */
    private List<Surface> surfaceList = new ArrayList<>(5);

    private boolean processing = false;

    /**
     * Maps Surface.ROTATION_* constants to clockwise degrees for computeJpegOrientation.
     */
    private static SparseIntArray ORIENTATIONS = new SparseIntArray();
    static {
        ORIENTATIONS.append(Surface.ROTATION_0, 0);
        ORIENTATIONS.append(Surface.ROTATION_90, 90);
        ORIENTATIONS.append(Surface.ROTATION_180, 180);
        ORIENTATIONS.append(Surface.ROTATION_270, 270);
    }

    /**
     * Constructor for the Camera2Controller.
     * @param ctx The Context to use for resource loading.
     * @param width The width of the display.
     * @param height The height of the display.
     * @param cb The FrameListener used to receive frames as they become available.
     * @param vh The view to use for displaying the preview.
     */
    public Camera2Controller(Context ctx, int width, int height, FrameListener cb, GLSurfaceView vh) {
        // The base recorder receives the view and listener; recorderState comes from that base
        // class.
        super(vh, cb);
        recorderState.setEnabled(true);

        context = ctx;
        // The cast requires the context to be an Activity, as do the runOnUiThread calls in
        // RgbDeliveryTask.
        displayRotation = ((Activity)context).getWindowManager().getDefaultDisplay().getRotation();

        viewWidth = width;
        viewHeight = height;

        // Needs context already set, since it queries the CameraManager for every lens.
        findCameraIds();

        callback = cb;
        handler = new Handler();

        // Only constructed here; startBackgroundThread must run before its handler drives the
        // readers and camera callbacks.
        backgroundThread = new BackgroundThread();
    }

    @Override
    public void setPreviewTexture(SurfaceTexture st){
        surfaceTexture = st;
        // Starts the session now, or once the camera has opened.
        startCameraPreview();
    }

    @Override
    public CameraDevice getCameraDevice() {
        return cameraDevice;
    }

    /**
     * No camera1 handle exists in this implementation, so callers get null.
     */
    @Override
    public Camera getCamera() {
        return null;
    }

    //Callback notified when the camera is opened, disconnected or fails.
    CameraDevice.StateCallback cameraStateCallback = new CameraDevice.StateCallback() {

        // Runs on the background thread handler passed to CameraManager.openCamera.
        @Override
        public void onOpened(CameraDevice camera) {
            cameraDevice = camera;
            callback.onCameraOpened();

            // Replays a preview start that startCameraPreview deferred because the device was not yet
            // open.
            if(previewPending) {
                // With cameraDevice now set, this call takes the session-building branch rather
                // than re-deferring, so clearing the flag afterwards is final.
                startCameraPreview();
                previewPending = false;
            }
        }

        @Override
        public void onDisconnected(CameraDevice camera) {
            closeCamera(camera);
        }

        @Override
        public void onError(CameraDevice camera, int error) {
            closeCamera(camera);
        }

        // Shared by disconnect and error: closes the device, frees the RenderScript objects and
        // bitmap, and nulls the field so isCameraClosed returns true.
        private void closeCamera(CameraDevice camera){
            camera.close();
            releaseResources();
            cameraDevice = null;
        }
    };

    /**
     * Method used to query the current width.
     * @return The width of the preview or picture.
     */
    @Override
    public int getWidth() {
        // Prefers the YUV frame width once outputs are configured; with a 1080-wide view and a
        // 1280×720 frameSize this returns 1280.
        int width = viewWidth;

        if(frameSize != null){
            width = frameSize.getWidth();

        }

        return width;
    }

    /**
     * Method used to query the current height.
     * @return The height of the preview or picture.
     */
    @Override
    public int getHeight() {
        int height = viewHeight;

        if(frameSize != null){
            height = frameSize.getHeight();
        }

        return height;
    }

    /**
     * Method used to turn on/off the flash.
     * @param onoff True to turn on the flash, false to turn it off.
     */
    @Override
    public void setFlashEnabled(boolean onoff) {
        // Does nothing until a device is open and a session has been configured. Torch mode rides
        // on the repeating request, so the builder is rebuilt and re-issued on whichever session
        // is running.
        if(cameraDevice != null){
            if(captureState != CAPTURE_STATE_INVALID){
                try {
                    if(onoff)
                        requestBuilder.set(CaptureRequest.FLASH_MODE, CaptureRequest.FLASH_MODE_TORCH);
                    else
                        requestBuilder.set(CaptureRequest.FLASH_MODE, CaptureRequest.FLASH_MODE_OFF);

                    if(captureState == CAPTURE_STATE_PREVIEW_RUNNING)
                        previewSession.setRepeatingRequest(requestBuilder.build(), null, backgroundThread.getHandler());
                    else
                        frameSession.setRepeatingRequest(requestBuilder.build(), null, backgroundThread.getHandler());
                }catch(CameraAccessException e){
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Walks every camera id; if several ids share a facing, the last listed wins. Ids that are
     * neither front nor back are logged and ignored, and a facing with no match leaves its id and
     * characteristics null.
     */
    private void findCameraIds(){
        CameraManager cm = (CameraManager)context.getSystemService(Context.CAMERA_SERVICE);

        try{
            for(String cid : cm.getCameraIdList()){
                CameraCharacteristics cc = cm.getCameraCharacteristics(cid);
                int iFacing = cc.get(CameraCharacteristics.LENS_FACING);
                switch(iFacing){
                    case CameraCharacteristics.LENS_FACING_FRONT:
                        frontCameraId = cid;
                        frontCharacteristics = cc;
                        break;

                    case CameraCharacteristics.LENS_FACING_BACK:
                        backCameraId = cid;
                        backCharacteristics = cc;
                           break;

                    default:
                        Logger.debug(TAG, "Found a camera with external facing!");
                        break;
                }
            }
        }catch(CameraAccessException cae){
            cae.printStackTrace();
            Logger.error(TAG, "ERROR accessing a camera in the list!");
        }
    }

    /**
     * Picks preview, JPEG and YUV sizes for the given lens and builds both image readers. It must
     * run before the device opens, because startCameraPreview reads frameReader and jpegReader.
     */
    private void configureOutputs(CameraCharacteristics cc){
        StreamConfigurationMap scMap = cc.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);

        jpegOrientation = computeJpegOrientation(cc, displayRotation);
        // Output size lists follow the sensor's orientation, so a 90 or 270 turn swaps the target.
        // A 1080×1920 view with orientation 90 searches for 1920×1080.
        boolean swappedDimensions = (jpegOrientation == 90) || (jpegOrientation == 270);
        int rotWidth = viewWidth;
        int rotHeight = viewHeight;
        if(swappedDimensions){
            rotWidth = viewHeight;
            rotHeight = viewWidth;
        }

        previewSize = chooseOptimalSize(scMap.getOutputSizes(SurfaceTexture.class), rotWidth, rotHeight);

        stillSize = chooseOptimalSize(scMap.getOutputSizes(ImageFormat.JPEG), rotWidth, rotHeight);
        frameSize = chooseOptimalSize(scMap.getOutputSizes(ImageFormat.YUV_420_888), rotWidth, rotHeight);

        jpegReader = ImageReader.newInstance(stillSize.getWidth(), stillSize.getHeight(), ImageFormat.JPEG, 1);
        jpegReader.setOnImageAvailableListener(jpegListener, backgroundThread.getHandler());

        int width = frameSize.getWidth();
        int height = frameSize.getHeight();

        // YUV frames go to frameListener on the background thread; two buffers let one frame
        // arrive while the previous is converted.
        frameReader = ImageReader.newInstance(width, height, ImageFormat.YUV_420_888, 2);
        frameReader.setOnImageAvailableListener(frameListener, backgroundThread.getHandler());

        // The bitmap and pixel array match the frame size chosen here; both are reused on later
        // calls unless releaseResources has cleared them.
        if(rgbBitmap == null)
            rgbBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);

        if(rgbPixels == null)
            rgbPixels = new int[width * height];
    }

    /**
     * Method used to configure the outputs for a camera and open it.
     * @param id 1 to open the back-facing camera, any other value for the front-facing one.
     * @return Error code, 0 for correct, -1 if the camera could not be opened.
     */
    @Override
    public int openCamera(int id) {
        // Invalidated first so flash and autofocus calls are ignored until the new preview session
        // is configured.
        captureState = CAPTURE_STATE_INVALID;

        CameraManager cm = (CameraManager)context.getSystemService(Context.CAMERA_SERVICE);
        int error = 0;

        try{
            // Compares against the camera1 front-facing constant (1), which opens the back-facing
            // camera; any other id opens the front-facing one. Opening is asynchronous, and the device arrives in
            // cameraStateCallback.onOpened.
            if(id == Camera.CameraInfo.CAMERA_FACING_FRONT) {
                usingFrontCamera = false;
                configureOutputs(backCharacteristics);
                cm.openCamera(backCameraId, cameraStateCallback, backgroundThread.getHandler());
            } else {
                usingFrontCamera = true;
                configureOutputs(frontCharacteristics);
                cm.openCamera(frontCameraId, cameraStateCallback, backgroundThread.getHandler());
            }
        }catch(CameraAccessException cae){
            cae.printStackTrace();
            Logger.error(TAG, "Unable to open camera via Camera 2 API!");
            error = -1;
        }

        // Zero only means the open request was accepted; a later failure arrives in
        // cameraStateCallback.onError instead.
        return error;
    }

    /**
     * Method used to query the numeric id of the camera in use.
     */
    @Override
    public int getCameraId() {
        // Parses the in-use camera2 id string, so id "1" yields 1.
        int id = 0;
        if(usingFrontCamera)
            id = Integer.parseInt(frontCameraId);
        else
            id = Integer.parseInt(backCameraId);

        return id;
    }

    /**
     * Starts the camera preview, or defers it until the camera has been opened.
     */
    @Override
    public void startCameraPreview() {
        // The RenderScript context and kernel are created even when the preview is deferred, so
        // they are ready for the first frame.
        if(renderScript == null)
            renderScript = RenderScript.create(context);

        if(yuvConverter == null)
            yuvConverter = new Yuv2RgbScript(renderScript);

        if(cameraDevice != null && surfaceTexture != null) {

            // Makes the texture deliver frames at the chosen previewSize instead of its default
            // buffer size.
            surfaceTexture.setDefaultBufferSize(previewSize.getWidth(), previewSize.getHeight());
            Surface previewSurface = new Surface(surfaceTexture);
            Surface frameSurface = frameReader.getSurface();
            try {
                // A fresh preview builder targets only the texture and the YUV reader, so
                // repeating frames never fill the single-image JPEG reader.
                requestBuilder = cameraDevice.createCaptureRequest(CameraDevice.TEMPLATE_PREVIEW);
                requestBuilder.set(CaptureRequest.CONTROL_AF_MODE, CaptureRequest.CONTROL_AF_MODE_AUTO);
                requestBuilder.addTarget(previewSurface);
                requestBuilder.addTarget(frameSurface);

                surfaceList.clear();
                surfaceList.add(previewSurface);
                surfaceList.add(frameSurface);
                // The JPEG surface is declared in the session but not targeted, so still captures
                // can add it later without reconfiguring the session.
                surfaceList.add(jpegReader.getSurface());

                cameraDevice.createCaptureSession(surfaceList, previewSessionCallback, handler);
            } catch (CameraAccessException e) {
                e.printStackTrace();
                Logger.error(TAG, "Unable to start camera preview via Camera 2 api!");
            }
        } else {
            previewPending = true;
        }
    }

    /**
     * Starts the repeating preview once the session exists; only success moves captureState to
     * PREVIEW_RUNNING. A failure leaves it INVALID, so flash and autofocus stay inert.
     */
    CameraCaptureSession.StateCallback previewSessionCallback = new CameraCaptureSession.StateCallback() {

        @Override
        public void onConfigured(CameraCaptureSession session) {
            try {
                previewSession = session;
                previewSession.setRepeatingRequest(requestBuilder.build(), null, backgroundThread.getHandler());
                captureState = CAPTURE_STATE_PREVIEW_RUNNING;
            } catch (CameraAccessException e) {
                e.printStackTrace();
                Logger.error(TAG, "Unable to set Repeating Session for Camera 2 api!");
            }
        }

        @Override
        public void onConfigureFailed(CameraCaptureSession session) {
            Logger.error(TAG, "Unable to configure Camera Capture Session for Camera 2 api!");
        }
    };

    /**
     * Same as previewSessionCallback but stores the session as frameSession and marks
     * VIDEO_RUNNING, which makes setFlashEnabled target frameSession.
     */
    CameraCaptureSession.StateCallback frameSessionCallback = new CameraCaptureSession.StateCallback() {

        @Override
        public void onConfigured(CameraCaptureSession session) {
            try {
                frameSession = session;
                frameSession.setRepeatingRequest(requestBuilder.build(), null, null);
                captureState = CAPTURE_STATE_VIDEO_RUNNING;
            } catch (CameraAccessException e) {
                e.printStackTrace();
                Logger.error(TAG, "Unable to set Repeating Session for Camera 2 api!");
            }
        }

        @Override
        public void onConfigureFailed(CameraCaptureSession session) {
            Logger.error(TAG, "Unable to configure Camera Capture Session for Camera 2 api!");
        }
    };

    CameraCaptureSession.CaptureCallback autoFocusCallback = new CameraCaptureSession.CaptureCallback() {
        // Acts only in WAITING_FOR_PREVIEW_LOCK: it returns the state to preview running and takes
        // a photo once autofocus reports a locked state, whether focused or not. Every other state
        // ignores results.
        private void handleResult(CaptureResult cr){
            switch(captureState){
                case CAPTURE_STATE_PREVIEW_RUNNING:
                    break;

                case CAPTURE_STATE_WAITING_FOR_PREVIEW_LOCK:
                    captureState = CAPTURE_STATE_PREVIEW_RUNNING;

                    Integer err = cr.get(CaptureResult.CONTROL_AF_STATE);
                    if((err == CameraMetadata.CONTROL_AF_STATE_FOCUSED_LOCKED) || (err == CameraMetadata.CONTROL_AF_STATE_NOT_FOCUSED_LOCKED)){
                        capturePhoto();
                    }

                    break;

                case CAPTURE_STATE_VIDEO_RUNNING:
                    break;
            }
        }

        @Override
        public void onCaptureCompleted(CameraCaptureSession session, CaptureRequest request, TotalCaptureResult result) {
            super.onCaptureCompleted(session, request, result);

            handleResult(result);
        }
    };

    /**
     * Captures a photo straight from the still image output of the camera.
     */
    public void capturePhoto(){
        try {
            requestBuilder = cameraDevice.createCaptureRequest(CameraDevice.TEMPLATE_STILL_CAPTURE);
            requestBuilder.addTarget(jpegReader.getSurface());
            requestBuilder.set(CaptureRequest.JPEG_ORIENTATION, jpegOrientation);
            previewSession.capture(requestBuilder.build(), captureStartCallback, null);

        } catch (CameraAccessException e) {
            e.printStackTrace();
        }
    }

    /**
     * Captures a still image into the JPEG reader, then cancels the autofocus trigger and restores the repeating preview request.
     */
    @Override
    public void takePicture(){
        // Uses its own builder, so requestBuilder stays the preview request until the completion
        // callback restores it.
        try {
            CaptureRequest.Builder captureBuilder = cameraDevice.createCaptureRequest(CameraDevice.TEMPLATE_STILL_CAPTURE);
            captureBuilder.addTarget(jpegReader.getSurface());
            captureBuilder.set(CaptureRequest.CONTROL_AF_MODE, CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_PICTURE);
            captureBuilder.set(CaptureRequest.JPEG_ORIENTATION, jpegOrientation);

            CameraCaptureSession.CaptureCallback captureCallback = new CameraCaptureSession.CaptureCallback() {

                @Override
                public void onCaptureStarted(CameraCaptureSession session, CaptureRequest request, long timestamp, long frameNumber) {
                    super.onCaptureStarted(session, request, timestamp, frameNumber);

                    try {
                        // The file must exist before JpegSaveTask runs, because that task writes
                        // to photoPath.
                        createImageFile();
                    }catch(IOException e){
                        e.printStackTrace();
                    }
                }

                @Override
                public void onCaptureCompleted(CameraCaptureSession session, CaptureRequest request, TotalCaptureResult result) {
                    try {
                        // Clears the one-shot autofocus trigger before the preview request is
                        // rebuilt and repeated again.
                        requestBuilder.removeTarget(jpegReader.getSurface());
                        requestBuilder.set(CaptureRequest.CONTROL_AF_TRIGGER, CaptureRequest.CONTROL_AF_TRIGGER_CANCEL);
                        previewSession.setRepeatingRequest(requestBuilder.build(), null, backgroundThread.getHandler());
                    }catch(CameraAccessException cae){
                        cae.printStackTrace();
                    }
                }
            };

            previewSession.capture(captureBuilder.build(), captureCallback, null);

        } catch (CameraAccessException e) {
            e.printStackTrace();
        }
    }

    @Override
    public boolean isCameraClosed(){
        return cameraDevice == null;
    }

    /**
     * Method used to shutdown the camera.
     */
    @Override
    public void closeCamera() {
        if(cameraDevice != null) {
            cameraDevice.close();
            cameraDevice = null;
        }

        releaseResources();
    }

    /**
     * Frees the RenderScript context, kernel and bitmap and drops the pixel array. The script
     * objects are recreated lazily by startCameraPreview or convertYuvToRgb, but the bitmap and
     * array only by configureOutputs.
     */
    private void releaseResources(){
        if(yuvConverter != null){
            yuvConverter.destroy();
            yuvConverter = null;
        }

        if(renderScript != null){
            renderScript.destroy();
            renderScript = null;
        }

        if(rgbBitmap != null) {
            rgbBitmap.recycle();
            rgbBitmap = null;
        }

        rgbPixels = null;
    }

    @Override
    public void startBackgroundThread(){
        // Starts the thread whose handler openCamera and configureOutputs pass to the camera
        // and image readers.
        backgroundThread.startThread("PPCamera2");
    }

    @Override
    public void stopBackgroundThread() {
        // Stops the thread started in startBackgroundThread.
        backgroundThread.stopThread();
    }

    /**
     * Keeps only the latest photo: each new capture deletes the file from the one before.
     */
    private void deletePhotoFile(){
        if(photoFile != null)
            photoFile.delete();
    }

    /**
     * The prefix holds a yyyyMMdd_HHmmss timestamp, and createTempFile adds random characters, so
     * two captures in the same second still get distinct names in outputDir.
     */
    private void createImageFile() throws IOException {
        String sTimeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
        String sImagePrefix = "presencepro_" + sTimeStamp;

        deletePhotoFile();
        photoFile = File.createTempFile(sImagePrefix, ".jpg", outputDir);
        photoPath = photoFile.getAbsolutePath();
    }

    @Override
    public void autoFocus() {
        // Sends a single START trigger on top of the running preview and only acts while
        // PREVIEW_RUNNING.
        if(cameraDevice != null){
            if(captureState == CAPTURE_STATE_PREVIEW_RUNNING){
                requestBuilder.set(CaptureRequest.CONTROL_AF_TRIGGER, CaptureRequest.CONTROL_AF_TRIGGER_START);

                try {
                    previewSession.capture(requestBuilder.build(), null, backgroundThread.getHandler());
                }catch(CameraAccessException cae){
                    cae.printStackTrace();
                }
                // The trigger is sent once; repeating requests built later from requestBuilder
                // must not carry it.
                requestBuilder.set(CaptureRequest.CONTROL_AF_TRIGGER, CaptureRequest.CONTROL_AF_TRIGGER_IDLE);
            }
        }
    }

    private final ImageReader.OnImageAvailableListener jpegListener = new ImageReader.OnImageAvailableListener() {

        @Override
        public void onImageAvailable(ImageReader reader) {
            // Takes the newest JPEG and hands the file write to the background thread, off the
            // reader callback.
            backgroundThread.post(new JpegSaveTask(reader.acquireLatestImage()));
        }
    };

    private final ImageReader.OnImageAvailableListener frameListener = new ImageReader.OnImageAvailableListener() {

        @Override
        public void onImageAvailable(ImageReader reader) {
            // Each frame is converted into the shared rgbBitmap and rgbPixels on the reader's
            // background handler, then closed. Without the close the two-image reader would stop
            // delivering frames.
            Image img = reader.acquireNextImage();

            int width = img.getWidth();
            int height = img.getHeight();

            convertYuvToRgb(img, width, height);
            img.close();

            // A copy, so the next frame's conversion does not overwrite pixels the listener reads.
            backgroundThread.post(new RgbDeliveryTask(rgbPixels.clone()));
        }
    };

    /**
     * Carries one frame's pixel copy from the background thread to the UI thread, where the
     * FrameListener receives it.
     */
    private class RgbDeliveryTask implements Runnable {
        private final int[] rgbs;

        public RgbDeliveryTask(int[] rgbs) {
            this.rgbs = rgbs;
        }

        @Override
        public void run() {
            ((Activity)context).runOnUiThread(new Runnable(){

                @Override
                public void run() {
                    callback.onRgbFrame(rgbs);
                }
            });
        }
    }

    /**
     * Writes one JPEG image to photoPath and passes the bytes to sendPicture.
     */
    private class JpegSaveTask implements Runnable {
        private final Image image;

        public JpegSaveTask(Image img) {
            image = img;
        }

        @Override
        public void run() {
            // A JPEG Image has a single plane holding the whole compressed file.
            ByteBuffer bb = image.getPlanes()[0].getBuffer();
            byte[] bytes = new byte[bb.remaining()];
            bb.get(bytes);
            FileOutputStream fos = null;

            try {
                fos = new FileOutputStream(photoPath);
                fos.write(bytes);
            } catch (IOException e) {
                e.printStackTrace();
            } finally{
                // The image goes back to the reader in all cases. sendPicture still receives the
                // bytes even when the file write failed.
                image.close();
                if(fos != null){
                    try{
                        fos.close();
                    }catch(IOException e){
                        e.printStackTrace();
                    }
                }
            }

            sendPicture(bytes);
        }
    }

    /**
     * Creates the photo file when a capturePhoto still begins, before its image reaches
     * jpegListener.
     */
    CameraCaptureSession.CaptureCallback captureStartCallback = new CameraCaptureSession.CaptureCallback() {

        @Override
        public void onCaptureStarted(CameraCaptureSession session, CaptureRequest request, long timestamp, long frameNumber) {
            super.onCaptureStarted(session, request, timestamp, frameNumber);

            try {
                createImageFile();
            }catch(IOException e){
                e.printStackTrace();
            }
        }
    };

    /**
     * A front lens with sensor orientation 270 and display rotation 1 (90 degrees) gives (270 - 90
     * + 360) % 360 = 180.
     */
    private static int computeJpegOrientation(CameraCharacteristics cc, int deviceOrientation){
        int sensorOrientation = cc.get(CameraCharacteristics.SENSOR_ORIENTATION);
        int lensDir = cc.get(CameraCharacteristics.LENS_FACING);
        deviceOrientation = ORIENTATIONS.get(deviceOrientation);
        // A front lens is mirrored, so the display rotation turns the other way for it.
        if(lensDir == CameraCharacteristics.LENS_FACING_FRONT)
            deviceOrientation = -deviceOrientation;

        // Adds the sensor mounting angle to the display rotation in degrees and wraps into 0..359.
        // A back sensor at 90 with display rotation 1 (90 degrees) gives 180. The + 360 keeps the
        // sum non-negative.
        deviceOrientation = (sensorOrientation + deviceOrientation + 360) % 360;

        return deviceOrientation;
    }

    /**
     * An exact width and height match wins at once. Otherwise it keeps sizes with the same aspect
     * ratio, tested with integer division, that are at least as large, and returns the
     * smallest-area one. If none qualify it returns the first listed size, so choices must be
     * non-empty. For a 1920×1080 target with 3840×2160, 2560×1440 and 1280×720, 1280×720 is too
     * small and 2560×1440 is chosen.
     */
    private static Size chooseOptimalSize(Size[] choices, int width, int height){
        List<Size> bigEnough = new ArrayList<Size>();
        Size choice = choices[0];

        for(Size option : choices){
            if((option.getWidth() == width) && (option.getHeight() == height)){
                bigEnough.clear();
                bigEnough.add(option);
                break;

            }else if((option.getHeight() == ((option.getWidth() * height) / width)) &&
                    (option.getWidth() >= width) && (option.getHeight() >= height)){

                bigEnough.add(option);
            }
        }

        if(bigEnough.size() > 0)
            choice = Collections.min(bigEnough, new AreaComparator());

        return choice;
    }

    /**
     * Orders sizes by pixel area. The products are taken as long so large sizes cannot overflow
     * int, and signum reduces the difference to -1, 0 or 1.
     */
    private static class AreaComparator implements Comparator {

        @Override
        public int compare(Object o, Object o1) {
            return compareAreas((Size)o, (Size)o1);
        }

        public int compareAreas(Size one, Size two){
            return Long.signum((long) one.getWidth() * one.getHeight() - (long) two.getWidth() * two.getHeight());
        }
    }

    /**
     * Copies the three YUV planes into arrays and loads them into RenderScript allocations along
     * with the strides the kernel needs. It runs the kernel into rgbBitmap, then reads the result
     * into rgbPixels.
     */
    private void convertYuvToRgb(Image image, int width, int height){
        Image.Plane[] planes = image.getPlanes();

        ByteBuffer buffer = planes[0].getBuffer();
        // The last row may come without its padding, so the array is made as long as the Y
        // allocation below (row stride × height).
        byte[] yBytes = new byte[Math.max(buffer.remaining(), planes[0].getRowStride() * height)];
        // Fills only the bytes present; any shortfall at the end of the array stays zero.
        buffer.get(yBytes, 0, buffer.remaining());

        buffer = planes[1].getBuffer();
        // U and V are copied raw with their pixel-stride interleaving intact; the kernel indexes
        // them with uvRowStride and uvPixelStride.
        byte[] uBytes = new byte[buffer.remaining()];
        buffer.get(uBytes);

        buffer = planes[2].getBuffer();
        byte[] vBytes = new byte[buffer.remaining()];
        buffer.get(vBytes);

        int yRowStride = planes[0].getRowStride();
        int uvRowStride = planes[1].getRowStride();
        int uvPixelStride = planes[1].getPixelStride();

        if(renderScript == null)
            renderScript = RenderScript.create(context);

        if(yuvConverter == null)
            yuvConverter = new Yuv2RgbScript(renderScript);

        Allocation outAlloc;

        Type.Builder typeUcharY = new Type.Builder(renderScript, Element.U8(renderScript));
        // The Y allocation is row-stride wide, padding included, so the kernel can address row r
        // at r × yRowStride.
        typeUcharY.setX(yRowStride).setY(height);
        Allocation yAlloc = Allocation.createTyped(renderScript, typeUcharY.create());
        yAlloc.copyFrom(yBytes);
        yuvConverter.setYAllocation(yAlloc);

        Type.Builder typeUcharUV = new Type.Builder(renderScript, Element.U8(renderScript));
        // U and V share one 1D type sized by the U plane's byte count, so the V allocation is
        // built with that same length.
        typeUcharUV.setX(uBytes.length);
        Allocation uAlloc = Allocation.createTyped(renderScript, typeUcharUV.create());
        uAlloc.copyFrom(uBytes);
        yuvConverter.setUAllocation(uAlloc);

        Allocation vAlloc = Allocation.createTyped(renderScript, typeUcharUV.create());
        vAlloc.copyFrom(vBytes);
        yuvConverter.setVAllocation(vAlloc);

        yuvConverter.setWidth(width);
        yuvConverter.setUvRowStride(uvRowStride);
        yuvConverter.setUvPixelStride(uvPixelStride);

        outAlloc = Allocation.createFromBitmap(renderScript, rgbBitmap, Allocation.MipmapControl.MIPMAP_NONE, Allocation.USAGE_SCRIPT);
        Script.LaunchOptions lo = new Script.LaunchOptions();
        // Limits the kernel to width × height, so the padding columns past width in each Y row are
        // never converted.
        lo.setX(0, width);
        lo.setY(0, height);
        yuvConverter.runColorConversion(outAlloc, lo);
        outAlloc.copyTo(rgbBitmap);

        // Uses width as the array stride, so rgbPixels holds tightly packed rows.
        rgbBitmap.getPixels(rgbPixels, 0, width, 0, 0, width, height);

        // The allocations are made per frame and destroyed here, so none of them outlive the call.
        yAlloc.destroy();
        uAlloc.destroy();
        vAlloc.destroy();
        outAlloc.destroy();
    }

    /**
     * Checks only the first id the manager lists, reporting support when its hardware level is
     * FULL or LEVEL_3. LIMITED and LEGACY devices, or an access failure, give false.
     */
    public static boolean isCamera2Supported(Context ctx){
        boolean bSupported = false;

        try {
            CameraManager manager = (CameraManager) ctx.getSystemService(Context.CAMERA_SERVICE);
            String backCameraId = manager.getCameraIdList()[0];
            CameraCharacteristics backCameraInfo = manager.getCameraCharacteristics(backCameraId);

            int level = backCameraInfo.get(CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL);
            bSupported = (level == CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL_FULL) ||
                    (level == CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL_3);

        }catch(CameraAccessException e){
            Logger.debug(TAG, "Device not compatible of camera2 api" + e);
            bSupported = false;
        }

        return bSupported;
    }
}
