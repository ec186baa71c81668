package com.ixrovik.presencepro.views.camera;

import android.app.DialogFragment;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Point;
import android.hardware.Camera;
import android.hardware.camera2.CameraDevice;
import android.opengl.GLSurfaceView;
import android.os.AsyncTask;
import android.os.Handler;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;
import com.alibaba.fastjson.JSONException;
import com.alibaba.fastjson.JSONObject;
import com.ixrovik.innogy.R;
import com.ixrovik.presencepro.PPApp;
import com.ixrovik.presencepro.alarm.CameraController;
import com.ixrovik.presencepro.alarm.TaskListener;
import com.ixrovik.presencepro.alarm.ToggleListener;
import com.ixrovik.presencepro.device.WriteCallback;
import com.ixrovik.presencepro.dialogs.PPKeypadDialogFragment;
import com.ixrovik.presencepro.motion.MotionDetector;
import com.ixrovik.presencepro.net.LongPollTask;
import com.ixrovik.presencepro.net.StopPollTask;
import com.ixrovik.presencepro.util.CommandBuilder;
import com.ixrovik.presencepro.util.Logger;
import com.ixrovik.presencepro.camera.RtspStreamer;
import com.ixrovik.virtuoso.AppUtils;
import com.ixrovik.virtuoso.dispatch.CommandDispatcher;
import com.ixrovik.virtuoso.listeners.ResponseListener;
import com.ixrovik.virtuoso.managers.UserSessionManager;
import com.ixrovik.virtuoso.models.PPDeviceCommand;
import com.ixrovik.virtuoso.models.PPStreamingInfo;
import com.ixrovik.virtuoso.requests.ResponseHandler;
import java.util.TimeZone;
import java.util.Timer;
import java.util.TimerTask;

public class PPLocalCameraActivity extends PPLocalAutoDimActivity implements ToggleListener, TaskListener, WriteCallback, ResponseListener {
    public static final String TAG = PPLocalCameraActivity.class.getSimpleName();
    public Context context = null;

    public Camera camera;
    public CameraDevice camera2Device;
    private SurfaceHolder surfaceHolder = null;

    private boolean isStreaming = false;
    public int cameraIndex = -1;

    private final ResponseHandler handler = new ResponseHandler(this);
    private final CommandDispatcher commandDispatcher = new CommandDispatcher(handler);
    public final UserSessionManager virtuosoManager = UserSessionManager.getInstance();

    private final Handler connectionHandler = new CameraMessageHandler(this);
    private final Handler commandHandler = new HttpCommandHandler(this);

    /**
     * Static, so every instance of this activity shares the same command object and pending flag.
     */
    public static PPDeviceCommand deviceCommand = null;
    public static boolean httpCommandPending = false;

    public RtspStreamer cameraInfo = null;
    public PPStreamingInfo streamingInfo = null;

    public CameraStatusHandler callback = null;
    private int lastCameraIndex = -1;
    public int motionSensitivity = 0;

    public View controlsView = null;
    public View controlsView2 = null;
    public View flashLayout = null;
    public ToggleButton flashToggle = null;
    public View cameraNameLayout = null;
    public EditText inputField = null;
    public View controlView = null;
    public View flipControlsLayout = null;
    public View audioView = null;
    public TextView statusText = null;
    public View armCountdownLayout = null;
    public View motionSensitivityLayout = null;
    public TextView privacyWarningSubtext = null;
    public TextView cameraNameView = null;
    public TextView bitrateText = null;
    public TextView infoText = null;
    public TextView summaryText = null;
    public TextView hintText = null;
    public EditText primaryInput = null;
    public EditText secondaryInput = null;
    public TextView flashIcon = null;
    public CameraController cameraController;
    private WebView authWebView = null;
    private ProgressBar loadingBar = null;
    private ScrollView scrollView = null;
    public boolean previewResized = false;
    public MotionDetector motionDetector = null;
    public String deviceId = null;
    public String cameraName = null;
    public String authorizeUrl = null;

    private String hostName = null;
    private String port = null;
    private String altHostName = null;
    private String altPort = null;

    private LongPollTask httpTask = null;

    /**
     * Only calls startStreaming; startStreaming reposts it as its 2-second retry.
     */
    private final Runnable hideRunnable = new Runnable() {
        @Override
        public void run() {
            PPLocalCameraActivity.this.startStreaming();
        }
    };


    /**
     * While streaming, focus goes through the streamer. Otherwise the controller's exposure lock
     * is released.
     */
    public void refreshPreview() {
        if (isStreaming) {
            cameraInfo.autoFocus(autoFocusCallback);
        } else {
            cameraController.unlockExposure();
        }
    }

    /**
     * Puts the caret at the end of the existing text before the keyboard is forced open.
     */
    private void showKeyboard() {
        inputField.requestFocus();
        inputField.setSelection(inputField.getText().length());
        ((InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE)).toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_IMPLICIT_ONLY);
    }


    private void showKeypadDialog() {
        DialogFragment mDialogFragment = new PPKeypadDialogFragment();
        mDialogFragment.show(getFragmentManager(), "PPKeypadDialogFragment");
    }

    private Timer scrollTimer = null;
    private TimerTask scrollTask = null;

    /**
     * The layout's top is read when scheduling, not when the timer fires. smoothScrollBy moves by
     * that amount from the current position; a top of 600 scrolls down 600 px more, not to y =
     * 600.
     */
    private void scheduleScrollTo(long delay, final LinearLayout layout) {
        final int mY = layout.getTop();
        scrollTimer = new Timer();
        scrollTask = new TimerTask() {
            @Override
            public void run() {
                scrollView.smoothScrollBy(0, mY);
                // Each timer is one-shot and cancels itself after the scroll.
                cancelScrollTimer();
            }
        };

        scrollTimer.schedule(scrollTask, delay);
    }

    private void cancelScrollTimer() {
        if (scrollTimer != null) {
            scrollTimer.cancel();
            scrollTimer = null;
        }
        if (scrollTask != null) {
            scrollTask.cancel();
            scrollTask = null;
        }
    }

    /**
     * Message 51 is sent before the page starts loading, and the progress bar is reset to 0 after
     * the load is requested.
     */
    private void loadAuthorizationPage() {
        sendSecondaryMessage(51);
        //Show login page.
        authorizeUrl = PPApp.c() + "/auth/authorize/2?PRESENCE_API_KEY=" + PPApp.b.d();
        authWebView.loadUrl(authorizeUrl);
        loadingBar.setProgress(0);
    }

    /**
     * Stops motion detection; does nothing when no detector exists.
     */
    public void notifyLayoutChanged() {
        if (motionDetector != null) {
            motionDetector.stopDetection();
        }
    }

    /**
     * Starts the RTSP stream only once, and only while an HTTP command is pending; a second call
     * while isStreaming is true returns at once. Until streamingInfo names a video server it
     * reposts hideRunnable every 2000 ms, so the attempt repeats until the server is known or the
     * conditions above stop holding.
     */
    public void startStreaming() {
        if (isStreaming || !httpCommandPending)
            return;

        // Try again later until the video server is known.
        if (streamingInfo.sVideoServer == null) {
            handler.postDelayed(hideRunnable, 2000);
            return;
        }

        // Set before the stream is built so a retry posted meanwhile returns early instead of
        // creating a second RtspStreamer.
        isStreaming = true;

        try {
            String mPath = null;
            if (streamingInfo.sVideoServer != null) {
                mPath = "rtsp://" + streamingInfo.sVideoServer + "/ppcvideoserver/" + streamingInfo.sSessionId;
            } else {
                Toast.makeText(context, "ERROR TO GENERATE URL FROM SERVER", Toast.LENGTH_SHORT).show();
                finish();
            }
            Logger.debug(TAG, mPath);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // After this, camera and camera2Device are both null while the streamer runs;
        // stopStreaming2 reopens the camera only if an HTTP command is still pending.
        releaseCamera();

        // The GL preview and the streaming SurfaceView swap visibility here; showSurfaceViews in
        // stopStreaming2 is the way back.
        GLSurfaceView gvSurfaceView = (GLSurfaceView) findViewById(R.id.gv_primary);

        gvSurfaceView.setVisibility(View.INVISIBLE);

        net.majorkernelpanic.streaming.gl.SurfaceView svPrimarySurfaceView = (net.majorkernelpanic.streaming.gl.SurfaceView) findViewById(R.id.sv_primary);
        svPrimarySurfaceView.setVisibility(View.VISIBLE);

        boolean isfront = false;
        if (deviceCommand.getSelectedCamera() == Camera.CameraInfo.CAMERA_FACING_FRONT) {
            isfront = false;
        } else {
            isfront = true;
        }

        int cameraid = cameraController.getRotation2();
        cameraInfo = new RtspStreamer(context, svPrimarySurfaceView, streamingInfo, virtuosoManager.isEnabled(),
                connectionHandler, deviceCommand, cameraid, isfront);

        cameraInfo.start();

        // lastCameraIndex flips between front and back only when the stored index matches this
        // activity's cameraIndex; otherwise it keeps its value.
        if (PPApp.b.ag(PPApp.b.l()) == this.cameraIndex) {
            if (lastCameraIndex == Camera.CameraInfo.CAMERA_FACING_FRONT) {
                lastCameraIndex = Camera.CameraInfo.CAMERA_FACING_BACK;
            } else {
                lastCameraIndex = Camera.CameraInfo.CAMERA_FACING_FRONT;
            }
        }

        sendSecondaryMessage(31);
    }

    /**
     * Messages 31 and 34 go out even when nothing is streaming. isStreaming is cleared only if a
     * streamer existed, so with cameraInfo null the flag is left as it was.
     */
    public void stopStreaming2() {
        Logger.debug(TAG, "stopStreaming() >>");

        sendSecondaryMessage(31);
        sendSecondaryMessage(34);

        if (cameraInfo != null) {
            cameraInfo.release();
            cameraInfo = null;

            isStreaming = false;

            if (httpCommandPending) {
                openCamera();
                showSurfaceViews();
            }
        }

        Logger.debug(TAG, "stopStreaming() <<");
    }

    /**
     * Synchronized so two callers cannot both see a finished or absent task and start two long
     * polls. A new poll starts only when none exists or the last one is FINISHED, and never while
     * httpCommandPending is false.
     */
    public synchronized void startHttpCommand2() {
        boolean shouldRestart = false;
        if (httpTask == null) {
            shouldRestart = true;
        } else {
            if (httpTask.getStatus() == AsyncTask.Status.FINISHED) {
                shouldRestart = true;
            }
        }

        if (!httpCommandPending) {
            shouldRestart = false;
        }

        if (shouldRestart) {
            httpTask = new LongPollTask(context, hostName, port, deviceId, commandHandler);
            // The thread pool executor keeps this long-running poll from holding up tasks queued
            // on AsyncTask's default serial executor.
            httpTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

            Logger.debug(TAG, "startHttpCommand()");
        }
    }

    public void stopHttpCommand2() {
        // The stop request is a separate task on the pool, so it can run while the long poll task
        // is still blocked.
        StopPollTask stopLPT = new StopPollTask(context, hostName, port, deviceId, commandHandler);
        stopLPT.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

        Logger.debug(TAG, "stopHttpCommand()");

    }

    /**
     * Fills deviceCommand and the PPApp.b entries with first-run values. The key strings are the
     * same ones loadSavedOptions uses, so renaming one means renaming both.
     */
    private void applyDefaultOptions() {
        deviceCommand.setSelectedCamera(4);
        deviceCommand.setFlashOn(0);
        deviceCommand.setMotionCountDownTime(30);
        deviceCommand.setMotionSensitivity(0);
        deviceCommand.setRapidMotionStatus(1800);
        deviceCommand.setAlwaysRecordMaxStatus(0);
        deviceCommand.setMotionRecordSeconds(30);
        deviceCommand.setAudioStreaming(1);
        deviceCommand.setVideoStreaming(1);
        deviceCommand.setAccessCameraSettings(1);
        deviceCommand.setCameraName(cameraName);
        deviceCommand.setTimeZone(TimeZone.getDefault().getID());
        Logger.debug(TAG, "TimeZone ====== " + TimeZone.getDefault().getID());

        if (PPApp.b.M(deviceId + "ppc.warningText") == null) {
            deviceCommand.setPrivacyWarningText(context.getString(R.string.text_default_privacy_warning_text));
        } else {
            deviceCommand.setPrivacyWarningText(PPApp.b.M(deviceId + "ppc.warningText"));
        }

        deviceCommand.setTwitterWarningStatus(0);
        deviceCommand.setTwitterStatus(0);
        deviceCommand.setTwitterAutoShare(0);
        deviceCommand.setTwitterDescription("Checkout video on my Android ");
        deviceCommand.setBlackOutScreenOn(0);
        deviceCommand.setMotionActivatedAlarm(0);

        PPApp.b.a(1, "selectedCamera");
        PPApp.b.a(-1, "ppc.flashOn");
        PPApp.b.a(30, "ppc.motionCountDownTime");
        PPApp.b.a(0, "ppc.motionSensitivity");
        PPApp.b.a(1800, "ppc.rapidMotionStatus");
        PPApp.b.a(30, "ppc.recordSeconds");
        PPApp.b.a(1, "audioStreaming");
        PPApp.b.a(1, "videoStreaming");
        PPApp.b.a(1, "accessCameraSettings");
        PPApp.b.k(context.getString(R.string.text_default_privacy_warning_text), "ppc.warningText");
        PPApp.b.a(0, "ppc.twitterStatus");
        PPApp.b.a(0, "twitterAutoShare");
        PPApp.b.k("Checkout video on my Android ", "twitterDescription");
        PPApp.b.a(0, "ppc.blackoutScreenOn");
        PPApp.b.a(0, "motionStatusParam");
        PPApp.b.a(0, "ppc.warningStatus");
        // The camera name key carries the install id as a suffix.
        PPApp.b.k(cameraName, "ppc.cameraName::" + AppUtils.getInstallId(context));
        PPApp.b.k(TimeZone.getDefault().getID(), "timeZoneId");
        PPApp.b.a(0, "ppc.recordFullDuration");
        PPApp.b.a(0, "ppc.motionAlarm");

        Logger.debug("CAMERA_OPTION", "Defaults SELECTED_CAMERA = -1");
        Logger.debug("CAMERA_OPTION", "Defaults SELECTED_CAMERA = 4");
    }

    /**
     * Setters run in the order shown, so later calls win: the camera name from the
     * install-specific key replaces the cameraName field, and the stored warning status replaces
     * the 0 set just before it.
     */
    private void loadSavedOptions() {
        deviceCommand.setSelectedCamera(PPApp.b.N("selectedCamera"));
        deviceCommand.setMotionCountDownTime(PPApp.b.N("ppc.motionCountDownTime"));
        deviceCommand.setMotionSensitivity(PPApp.b.N("ppc.motionSensitivity"));
        deviceCommand.setRapidMotionStatus(PPApp.b.N("ppc.rapidMotionStatus"));
        deviceCommand.setMotionRecordSeconds(PPApp.b.N("ppc.recordSeconds"));
        deviceCommand.setAudioStreaming(PPApp.b.N("audioStreaming"));
        deviceCommand.setVideoStreaming(PPApp.b.N("videoStreaming"));
        deviceCommand.setAccessCameraSettings(PPApp.b.N("accessCameraSettings"));
        deviceCommand.setCameraName(cameraName);

        // The lookup key is deviceId followed by "ppc.warningText", unlike the plain
        // "ppc.warningText" key in applyDefaultOptions. When nothing is found, the default string
        // resource is used.
        if (PPApp.b.M(deviceId + "ppc.warningText") == null) {
            deviceCommand.setPrivacyWarningText(context.getString(R.string.text_default_privacy_warning_text));
        } else {
            deviceCommand.setPrivacyWarningText(PPApp.b.M(deviceId + "ppc.warningText"));
        }

        deviceCommand.setTwitterWarningStatus(0);
        deviceCommand.setTwitterStatus(PPApp.b.N("ppc.twitterStatus"));
        deviceCommand.setTwitterAutoShare(PPApp.b.N("twitterAutoShare"));
        deviceCommand.setTwitterWarningStatus(PPApp.b.N("ppc.warningStatus"));
        deviceCommand.setTwitterDescription(PPApp.b.O("twitterDescription"));
        deviceCommand.setMotionStatus(PPApp.b.N("motionStatusParam"));
        deviceCommand.setCameraName(PPApp.b.O("ppc.cameraName::" + AppUtils.getInstallId(context)));
        deviceCommand.setTimeZone(PPApp.b.O("timeZoneId"));
        deviceCommand.setAlwaysRecordMaxStatus(PPApp.b.N("ppc.recordFullDuration"));
        deviceCommand.setMotionActivatedAlarm(PPApp.b.N("ppc.motionAlarm"));

        Logger.debug("CAMERA_OPTION", "Previous SELECTED_CAMERA = " + PPApp.b.N("selectedCamera"));
        Logger.debug("CAMERA_OPTION", "Previous FLASH_ON = " + PPApp.b.N("ppc.flashOn"));
    }

    public void setLoadingProgress(int progress) {
        loadingBar.setProgress(progress);
    }

    /**
     * Replaces the failed page with an empty document so the WebView shows nothing.
     */
    private void loadErrorPage(WebView view) {
        String customErrorPageHtml = "<html></html>";
        view.loadData(customErrorPageHtml, "text/html", null);
    }

    /**
     * Each call adds surfaceCallback to the holder of the view passed in.
     */
    public void setPreviewSurface(SurfaceView cameraPreview) {

        surfaceHolder = cameraPreview.getHolder();
        surfaceHolder.addCallback(surfaceCallback);

    }

    /**
     * Acts only when at least one camera reference is set, and then clears both.
     */
    public synchronized void releaseCamera() {
        if (camera2Device != null || camera != null) {
            cameraController.startRecording();

            camera2Device = null;
            camera = null;
        }
    }

    /**
     * A flashOn of -1 hides the control entirely. With selected camera 0 the control is dimmed to
     * 0.8 and shows the same glyph as flashOn == 0. Otherwise full opacity is restored only if the
     * layout was already visible, and any other flashOn value leaves the glyph unchanged.
     */
    public void updateFlashIcon() {
        if (deviceCommand.getFlashOn() == -1) {
            flashLayout.setVisibility(View.GONE);
        } else if (deviceCommand.getSelectedCamera() == 0) {
            flashLayout.setVisibility(View.VISIBLE);
            flashLayout.setAlpha(.8f);
            flashIcon.setText("\uea29");
        } else {
            if (flashLayout.getVisibility() == View.GONE) {
                flashLayout.setVisibility(View.VISIBLE);
            } else if (flashLayout.getVisibility() == View.VISIBLE) {
                flashLayout.setAlpha(1);
            }

            if (deviceCommand.getFlashOn() == 1) {
                flashIcon.setText("\uea2a");
            } else if (deviceCommand.getFlashOn() == 0) {
                flashIcon.setText("\uea29");
            }
        }
    }

    /**
     * Fixes the preview at 4:3. In portrait a 1080 px wide screen gives 1080 x 810; in landscape a
     * 1080 px tall screen gives 1440 x 1080. The int cast truncates any fraction.
     */
    public void resizePreview() {
        Point size = new Point();
        float aspectRatio = (float) (4.0f / 3.0f);

        final GLSurfaceView gv = (GLSurfaceView) findViewById(R.id.gv_primary);
        final SurfaceView sv = (SurfaceView) findViewById(R.id.sv_primary);
        final ViewGroup.LayoutParams gvLayoutParams = gv.getLayoutParams();
        final ViewGroup.LayoutParams svLayoutParams = sv.getLayoutParams();
        final int mode = getResources().getConfiguration().orientation;

        if (mode == Configuration.ORIENTATION_PORTRAIT) {
            this.getWindowManager().getDefaultDisplay().getSize(size);
            int screenWidth = size.x;
            gvLayoutParams.width = screenWidth;
            svLayoutParams.width = screenWidth;
            gvLayoutParams.height = (int) ((1 / aspectRatio) * screenWidth);
            svLayoutParams.height = (int) ((1 / aspectRatio) * screenWidth);
        } else {
            size.x = size.y = 0;
            this.getWindowManager().getDefaultDisplay().getSize(size);
            int screenHeight = size.y;
            gvLayoutParams.height = screenHeight;
            svLayoutParams.height = screenHeight;
            gvLayoutParams.width = (int) (screenHeight * aspectRatio);
            svLayoutParams.width = (int) (screenHeight * aspectRatio);
        }

        if (motionDetector != null) {
            // The motion detector gets the new GL view size before the views themselves are
            // resized.
            motionDetector.setFrameSize(new Point(gvLayoutParams.width, gvLayoutParams.height));
        }

        if (gv != null && sv != null) {
            // runOnUiThread runs at once on the UI thread and posts otherwise, so previewResized
            // can be true before the new sizes are applied.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    gv.setLayoutParams(gvLayoutParams);
                    sv.setLayoutParams(svLayoutParams);
                }
            });
        }

        previewResized = true;
    }

    /**
     * The device id sent is AppUtils.getDeviceId followed by "::" and PPApp.b.l(). A JSONException
     * from a put is caught inside, so the request is still sent with whatever fields were set.
     */
    public void sendDeviceParameters() {
        try {
            Object[] deviceParameters = CommandBuilder.buildDeviceParameters(deviceCommand);

            JSONObject jsonObj = new JSONObject();
            String sDeviceId = AppUtils.getDeviceId(context) + "::" + PPApp.b.l();
            try {
                jsonObj.put("HostName", hostName);
                jsonObj.put("Port", port);
                jsonObj.put("EspToken", PPApp.b.F());
                jsonObj.put("deviceId", sDeviceId);
                jsonObj.put("TAG", TAG);
            } catch (JSONException e) {
                e.printStackTrace();
            }

            commandDispatcher.send(501, jsonObj, deviceParameters);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private void sendRobotConnected(int value) {
        try {
            JSONObject deviceParameter = CommandBuilder.buildStringParameter("ppc.robotConnected", String.valueOf(value));

            JSONObject jsonObj = new JSONObject();
            String sDeviceId = AppUtils.getDeviceId(context) + "::" + PPApp.b.l();
            try {
                jsonObj.put("HostName", hostName);
                jsonObj.put("Port", port);
                jsonObj.put("EspToken", PPApp.b.F());
                jsonObj.put("deviceId", sDeviceId);
                jsonObj.put("TAG", TAG);
            } catch (JSONException e) {
                e.printStackTrace();
            }

            commandDispatcher.send(500, jsonObj, deviceParameter);

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private void sendMotionActivity(int motionActivity) {
        try {
            JSONObject deviceParameter = CommandBuilder.buildStringParameter("ppc.motionActivity", String.valueOf(motionActivity));

            JSONObject jsonObj = new JSONObject();
            String sDeviceId = AppUtils.getDeviceId(context) + "::" + PPApp.b.l();
            try {
                jsonObj.put("HostName", hostName);
                jsonObj.put("Port", port);
                jsonObj.put("EspToken", PPApp.b.F());
                jsonObj.put("deviceId", sDeviceId);
                jsonObj.put("TAG", TAG);
            } catch (JSONException e) {
                e.printStackTrace();
            }

            commandDispatcher.send(602, jsonObj, deviceParameter);

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * A non-null sValue takes precedence, and value is used only when sValue is null. A commandId
     * adds "commandId" and a "result" of "1" to the request.
     */
    private void sendIndexedParameter(String name, int value, String sValue, int index, String commandId) {
        try {
            JSONObject deviceParameter;
            if (sValue != null)
                deviceParameter = CommandBuilder.buildIndexedParameter(name, sValue, index);
            else
                deviceParameter = CommandBuilder.buildIndexedParameter(name, String.valueOf(value), index);

            JSONObject jsonObj = new JSONObject();
            String sDeviceId = AppUtils.getDeviceId(context) + "::" + PPApp.b.l();
            try {
                jsonObj.put("HostName", hostName);
                jsonObj.put("Port", port);
                jsonObj.put("EspToken", PPApp.b.F());
                jsonObj.put("deviceId", sDeviceId);
                jsonObj.put("TAG", TAG);
                if (commandId != null) {
                    jsonObj.put("commandId", commandId);
                    jsonObj.put("result", "1");
                }
                Logger.debug(TAG, "requestChangedStatusUpdate!!");
            } catch (JSONException e) {
                e.printStackTrace();
            }
            Logger.error(TAG, "REQ_SET_DEVICE_DEFAULT_PARAMETER!!!");

            commandDispatcher.send(500, jsonObj,
                    deviceParameter);

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Same rules as sendIndexedParameter, without the index.
     */
    private void sendParameter(String name, int value, String sValue, String commandId) {
        try {
            JSONObject deviceParameter;
            if (sValue != null)
                deviceParameter = CommandBuilder.buildStringParameter(name, sValue);
            else
                deviceParameter = CommandBuilder.buildStringParameter(name, String.valueOf(value));


            JSONObject jsonObj = new JSONObject();
            String sDeviceId = AppUtils.getDeviceId(context) + "::" + PPApp.b.l();
            try {
                jsonObj.put("HostName", hostName);
                jsonObj.put("Port", port);
                jsonObj.put("EspToken", PPApp.b.F());
                jsonObj.put("deviceId", sDeviceId);
                jsonObj.put("TAG", TAG);
                if (commandId != null) {
                    jsonObj.put("commandId", commandId);
                    jsonObj.put("result", "1");
                }
                Logger.debug(TAG, "requestChangedStatusUpdate!!");
            } catch (JSONException e) {
                e.printStackTrace();
            }
            Logger.error(TAG, "REQ_SET_DEVICE_DEFAULT_PARAMETER!!!");

            commandDispatcher.send(500, jsonObj,
                    deviceParameter);

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Unlike the other senders, this uses the alternate host and port and the bare deviceId with
     * no "::" suffix.
     */
    private void sendHostCredentials() {
        JSONObject jsonObj = new JSONObject();
        try {
            jsonObj.put("HostName", altHostName);
            jsonObj.put("Port", altPort);
            jsonObj.put("EspToken", PPApp.b.F());
            jsonObj.put("deviceId", deviceId);
            jsonObj.put("TAG", TAG);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        commandDispatcher.sendWithStreamingInfo(600, jsonObj, streamingInfo);
    }
}
