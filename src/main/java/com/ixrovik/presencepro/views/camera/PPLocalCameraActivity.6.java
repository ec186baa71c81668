package com.ixrovik.presencepro.views.camera;

import android.app.AlertDialog;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.IntentFilter;
import android.hardware.Camera;
import android.net.ConnectivityManager;
import android.net.wifi.WifiManager;
import android.opengl.GLSurfaceView;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;
import com.alibaba.fastjson.JSONObject;
import com.android.grafika.AspectFrameLayout;
import com.ixrovik.innogy.R;
import com.ixrovik.presencepro.PPApp;
import com.ixrovik.presencepro.alarm.CameraController;
import com.ixrovik.presencepro.alarm.TaskListener;
import com.ixrovik.presencepro.alarm.ToggleListener;
import com.ixrovik.presencepro.audio.AudioRecorder;
import com.ixrovik.presencepro.motion.MotionDetector;
import com.ixrovik.presencepro.device.CameraPreset;
import com.ixrovik.presencepro.device.WriteCallback;
import com.ixrovik.presencepro.robot.ArmPosition;
import com.ixrovik.presencepro.robot.BluetoothRobotManager;
import com.ixrovik.presencepro.robot.RobotController;
import com.ixrovik.presencepro.camera.RtspStreamer;
import com.ixrovik.presencepro.util.CommandBuilder;
import com.ixrovik.presencepro.util.Logger;
import com.ixrovik.virtuoso.AppUtils;
import com.ixrovik.virtuoso.requests.ResponseHandler;
import com.ixrovik.virtuoso.listeners.ResponseListener;
import com.ixrovik.virtuoso.managers.ConfigManager;
import com.ixrovik.virtuoso.managers.DeviceFileManager;
import com.ixrovik.virtuoso.managers.DeviceManager;
import com.ixrovik.virtuoso.managers.DeviceStore;
import com.ixrovik.virtuoso.managers.ServerManager;
import com.ixrovik.virtuoso.managers.UserSessionManager;
import com.ixrovik.virtuoso.models.PPConnectionSettingsModel;
import com.ixrovik.virtuoso.models.PPDeviceCommand;
import com.ixrovik.virtuoso.models.PPDeviceParameterModel;
import com.ixrovik.virtuoso.models.PPDevicePropertyModel;
import com.ixrovik.virtuoso.models.PPDeviceUploadFileModel;
import com.ixrovik.virtuoso.models.PPStreamingInfo;
import com.ixrovik.virtuoso.models.PPUserInfoModel;
import java.util.ArrayList;
import java.util.List;
import media.helper.core.MediaHelper;

public class PPLocalCameraActivity extends PPLocalAutoDimActivity
        implements
        ToggleListener,
        TaskListener,
        WriteCallback,
        ResponseListener {
    public static final String TAG = PPLocalCameraActivity.class.getSimpleName();

    public Context context = null;
    private PowerManager.WakeLock wakeLock = null;
    private WifiManager.WifiLock wifiLock = null;

    private final Handler connectionHandler = new CameraMessageHandler(this);
    private final Handler networkHandler = new CameraStatusHandler(this);

    private Message message = null;
    private int previewWidth = 320, previewHeight = 240, previewFps = 30;
    private boolean isConnecting = false;

    private final ResponseHandler handler = new ResponseHandler(this);

    private final DeviceManager deviceManager = DeviceManager.getInstance();
    public final UserSessionManager virtuosoManager = UserSessionManager.getInstance();
    private final DeviceFileManager fileStore = DeviceFileManager.getInstance();
    private final ConfigManager settingsManager = ConfigManager.getInstance();
    private final ServerManager appConfig = ServerManager.getInstance();
    private final DeviceStore robotEventsManager = DeviceStore.getInstance();


    private final Handler autoStopHandler = new Handler(); // used for app idle timeout (auto stop after 12 hours)
    private final Handler cleanupHandler = new Handler();

    public MediaHelper mediaHelper = new MediaHelper();

    public Camera camera = null;
    public JSONObject cameraConfig = null;
    public CameraController cameraController;
    public RtspStreamer cameraInfo = null;
    public PPStreamingInfo streamingInfo = null;
    private PPDeviceUploadFileModel uploadFileModel = null;
    public MotionCountdownTimer callback = null;

    private int lastCameraIndex = -1;
    private int retryCount = 0;
    public int motionSensitivity = 0;
    public View cameraView = null, controlsView = null, controlsView2 = null, settingsPanelThree = null, settingsPanelFour = null;
    public boolean autoCountdownEnabled = true;

    public View motionDetectionOption = null, advancedContainer = null;
    public ToggleButton flashToggle = null;
    public EditText inputField = null;
    public View flipControlsLayout = null, audioView = null, motionSensitivityLayout = null, maxDurationLayout = null;
    public TextView statusText2 = null;
    public Button actionButton = null;
    public ToggleButton motionToggle = null;
    public LinearLayout blackoutLayout;

    public View alertIcon = null, privacyTextLayout = null;
    public TextView privacyWarningSubtext = null;
    public EditText privacyTextInput = null;
    public View streamLayout = null;

    public View overlayLayout2 = null, tweetLayout = null, sharedNameLayout = null, twitterShareLayout = null;
    public TextView autoShareSubtext = null;
    public TextView infoText = null;
    public EditText descriptionInput = null, sharedNameInput = null;
    public TextView summaryText = null;

    public Button backButton = null;
    public View progressOverlay = null, optionsView = null, optionsTitleView = null;
    public RelativeLayout previewLayout = null;

    private AudioRecorder flashController;

    private List<PPDeviceParameterModel> deviceParameters = null;
    private List<PPDevicePropertyModel> deviceProperties = null;
    private List<PPConnectionSettingsModel> connectionSettings = null;
    private static int pendingCount = 0; // preview pending counter
    /**
     * Static, so one command object is shared by every instance and outlives activity recreation.
     * initCameraSelection builds it only while it is still null, and most lifecycle methods
     * dereference it directly.
     */
    public static PPDeviceCommand deviceCommand = null;
    public static boolean httpCommandPending = false, detectionPaused = false;
    public MotionDetector motionDetector = null;

    private PPUserInfoModel userInfo = null;
    public String deviceId = null;

    public String fullUserName = null;

    private BluetoothRobotManager bleRobotFinder = null;
    private RobotController vantageController = null;
    private ArmPosition bleScanCallback = null;

    private Handler animHandler = new Handler();
    public int alphaValue = 255;
    public boolean batteryReceiverRegistered = false;
    private boolean isFlashOn = false;
    private boolean cameraReady = false;
    private boolean activityFinishing = false;
    public volatile boolean isBusy = false;

    @Override
    public void onResume() {
        super.onResume();
        // Both locks are acquired on every resume and released on every stop, so the two calls
        // must stay paired across the lifecycle.
        wakeLock.acquire();
        wifiLock.acquire();

        // Every manager is registered under TAG, and onStop removes them by the same TAG. Adding a
        // manager here needs a matching removal there.
        deviceManager.addHandler(handler, TAG);
        fileStore.addHandler(handler, TAG);
        virtuosoManager.addHandler(handler, TAG);
        appConfig.addHandler(handler, TAG);
        settingsManager.addHandler(handler, TAG);
        robotEventsManager.addHandler(handler, TAG);
        robotEventsManager.requestEvents(TAG);

        // send idle message after 12 hours
        autoStopHandler.postDelayed(idleRunnable, (1000L * 60L * 60L) * 12L);

        cameraController.stopRecording();
        openCamera();

        if (AppUtils.isLoggedIn())
            appConfig.requestDeviceParameters(TAG, this.deviceId, null);

        if (motionDetector == null)
            motionDetector = new MotionDetector(this, previewLayout, this, cameraController);

        notifyLayoutChanged();
        // isConnecting is still the value set in onStop here, because it is reset only at the end
        // of onResume. Motion reporting is therefore restarted only when resuming after a stop:
        // status 0 now, then 1 after 2000 ms.
        if (motionToggle.isChecked() && isConnecting) {
            commandListener.motionStatus(0, null);
            new Handler().postDelayed(new Runnable() {

                @Override
                public void run() {
                    commandListener.motionStatus(1, null);

                }
            }, 2000);
        }

        IntentFilter mNetworkStateFilter = new IntentFilter();
        mNetworkStateFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        // This flag records whether networkReceiver is registered. It keeps repeated resumes from
        // registering it twice and lets onStop unregister it only once.
        if (!isFlashOn) {
            registerReceiver(networkReceiver, mNetworkStateFilter);
            isFlashOn = true;
        }

        /*===== Show Help Overlay =======*/
        if (PPApp.preferences.shouldShowHelpOverlay())
            showHelpOverlay();

        if (detectionPaused)
            sendSecondaryMessage(79);

        motionDetector.setAlarmCallback(PPLocalCameraActivity.this);

        scheduleDim(5000);

        AspectFrameLayout layout = (AspectFrameLayout) findViewById(R.id.surfaceview);
        // The cast makes this real division: 4 / 3 gives 1.333 as a double, where int division
        // would give 1.
        layout.setAspectRatio((double) 4 / 3);

        cameraController.startPreview2();
        handler.post(enableMotionRunnable);

        // Reset after the resume steps above have read the flags.
        cameraReady = false;
        isConnecting = false;
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Set after super.onDestroy, then any pending tag-clearing run is cancelled so it cannot
        // fire after destruction.
        activityFinishing = true;
        cleanupHandler.removeCallbacks(clearTagRunnable);
    }

    @Override
    public void onStop() {
        super.onStop();
        httpCommandPending = false;
        isConnecting = true;

        cancelVantageSequence();
        autoStopHandler.removeCallbacks(idleRunnable);

        cameraController.stopPreview();

        // unregister listeners
        deviceManager.removeHandler(TAG);
        fileStore.removeHandler(TAG);
        virtuosoManager.removeHandler(TAG);
        appConfig.removeHandler(TAG);
        settingsManager.removeHandler(TAG);
        robotEventsManager.removeHandler(TAG);

        stopNoiseMonitoring();

        if (cameraInfo != null) {
            cameraInfo.stop();
            cameraInfo = null;
            commandListener.streamStatus(0, null);
        }
        releaseCamera();
        cameraController.lockExposure();

        // unregisterReceiver throws IllegalArgumentException for a receiver that is not
        // registered. The flags are meant to prevent that, and the catch covers any mismatch.
        try {
            if (isFlashOn) {
                unregisterReceiver(networkReceiver);
                isFlashOn = false;
            }

            if (batteryReceiverRegistered) {
                unregisterReceiver(batteryReceiver);
                batteryReceiverRegistered = false;
            }

        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        }

        // When the blackout screen is on, this restores the brightness recorded in alphaValue by
        // saveBrightnessSettings.
        if (deviceCommand.getBlackOutScreenOn() == 1)
            setScreenBrightness(alphaValue);

        if (callback != null) {
            callback.cancel();
            callback = null;
        }

        // disconnect the bluetooth robot.
        if (bleRobotFinder != null) {
            bleRobotFinder.setScanning(false);
            bleRobotFinder.setScanListener(null);
            bleRobotFinder.stopScan();

            if (vantageController != null)
                vantageController.disconnect();
        }

        sendPrimaryMessage(13);
        stopHttpCommand2();
        cancelPeriodicTimers();

        if (mediaHelper != null)
            mediaHelper.release();

        wifiLock.release();
        wakeLock.release();

        if (AppUtils.isConnected())
            cameraReady = false;
        else
            cameraReady = true;

        if (cameraInfo != null) {
            cameraInfo.stop();
            cameraInfo = null;
        }

        releaseCamera();

        httpCommandPending = false;
        if (motionDetector != null) {
            motionDetector.release();
            motionDetector = null;
        }

        // The tag is removed here only when the activity is not finishing and the app is active. A
        // finishing activity skips this call.
        if (!activityFinishing && PPApp.getInstance(context).isActive())
            PPApp.removeTag(TAG);

        // Remove any screen-off timers pending/scheduled
        cancelAutoDim();
    }

    /**
     * Auto-dim is suppressed while the blackout screen is on.
     */
    @Override
    protected boolean isDimSuppressed() {
        // Every auto-dim decision reads the static command object, so that object must exist
        // before the dim timer is scheduled.
        return deviceCommand.getBlackOutScreenOn() == 1;
    }

    @Override
    protected void dimScreen() {
        // Message 39 goes to both handlers, and only when the blackout screen is off.
        if (deviceCommand.getBlackOutScreenOn() == 0) {
            sendPrimaryMessage(39);
            sendSecondaryMessage(39);
        }
    }

    @Override
    public void onBackPressed() {
        // When options are showing and the countdown flag is off, Back returns to the camera view
        // and the flag is set again. Any other Back leaves the camera screen.
        boolean optionsOn = (optionsView.getVisibility() == View.VISIBLE) ? true : false;
        if (optionsOn && !autoCountdownEnabled) {
            optionsTitleView.setVisibility(View.INVISIBLE);
            backButton.setVisibility(View.VISIBLE);
            controlsView.setVisibility(View.GONE);
            controlsView2.setVisibility(View.GONE);
            settingsPanelThree.setVisibility(View.GONE);
            settingsPanelFour.setVisibility(View.GONE);
            cameraView.setVisibility(View.VISIBLE);
            autoCountdownEnabled = true;
        } else {
            PPApp.preferences.setCameraActive(false);
            PPApp.preferences.setStreamingActive(false);

            // While the Twitter web view is open, Back only sends message 52 and returns. The
            // stream shutdown and the device status reset at the end are skipped.
            if (deviceCommand.getTwitterWebViewStatus() == 1) {
                sendSecondaryMessage(52);
                return;
            }

            if (cameraInfo != null) {
                cameraInfo.stop();
                cameraInfo = null;
                commandListener.streamStatus(0, null);
            }
            sendPrimaryMessage(13);
            // In stream mode 4, or during a call, messages 38 and 36 are sent instead of the
            // device parameters.
            if (deviceCommand.getStreamMode() == 4 || deviceCommand.getCallStatus() == 1) {
                sendPrimaryMessage(38);
                sendPrimaryMessage(36);
            } else
                sendDeviceParameters();

            if (deviceCommand.getRobotConnectionStatus() != 0)
                sendRobotConnected(0);

            stopHttpCommand2();
            cancelPeriodicTimers();

            sendSecondaryMessage(7);
            activityFinishing = true;
        }
        PPApp.preferences.setDeviceStatus(PPApp.preferences.getDeviceUdid(), -1);

    }

    private void showCommunicationError() {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setMessage(R.string.communication_error).setCancelable(false)
                .setPositiveButton(context.getString(R.string.dismiss),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                finish();
                            }
                        });
        AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * Synchronized so concurrent callers increment pendingCount one at a time. Any Throwable,
     * including errors, releases the camera.
     */
    private synchronized void showSurfaceViews() {
        pendingCount++;
        try {
            ((net.majorkernelpanic.streaming.gl.SurfaceView) findViewById(R.id.sv_primary))
                    .setVisibility(View.INVISIBLE);
            ((GLSurfaceView) findViewById(R.id.gv_primary)).setVisibility(View.VISIBLE);
            cameraController.startGlPreview();
        } catch (Throwable e) {
            releaseCamera();
        }
    }

    /**
     * Exceptions are swallowed, so callers get no signal of failure. Throwables are already
     * handled inside showSurfaceViews.
     */
    public void showSurfaceViewsSafely() {
        try {
            showSurfaceViews();
        } catch (Exception e) {
            // failures are ignored here
        }
    }

    /**
     * Creates the detector lazily, because onStop releases it and sets it to null. Preview size
     * and rate default to 320 x 240 at 30 fps.
     */
    public void configureMotionDetector(int audioStatus) {
        if (motionDetector == null)
            motionDetector = new MotionDetector(this, previewLayout, this, cameraController);

        motionDetector.setPreviewWidth(previewWidth);
        motionDetector.setPreviewHeight(previewHeight);
        motionDetector.setFrameRate(previewFps);
        motionDetector.startDetection(deviceCommand.getMotionSensitivity(), audioStatus);
    }

    private Runnable enableMotionRunnable = new Runnable() {

        @Override
        public void run() {
            // Despite the field name, this only starts the Bluetooth robot search, and only when
            // vantage is enabled in preferences.
            if (PPApp.preferences.isVantageEnabled()) {
                startBleSearch();
            }
        }
    };

    private Runnable clearTagRunnable = new Runnable() {

        @Override
        public void run() {
            PPApp.removeTag(TAG);
        }
    };

    public void initCameraSelection() {
        if (deviceCommand == null) {
            deviceCommand = new PPDeviceCommand(true);
            deviceCommand.setCommandListner(commandListener);

            if (!PPApp.preferences.hasPreference(deviceId + "setCameraParam")) {
                applyDefaultOptions();
            } else {
                loadSavedOptions();
            }

            // On first creation the mode is forced to 4 whatever the saved options hold, so the
            // camera choice below then takes the back-camera-first branch. The mode 3 branch is
            // reached only when a static command object from earlier already has mode 3.
            deviceCommand.setStreamMode(4);
        }

        streamingInfo = new PPStreamingInfo();
        uploadFileModel = new PPDeviceUploadFileModel();
        connectionSettings = new ArrayList<PPConnectionSettingsModel>();
        deviceParameters = new ArrayList<PPDeviceParameterModel>();
        deviceProperties = new ArrayList<PPDevicePropertyModel>();
        userInfo = new PPUserInfoModel();

        // Initialize noise monitoring
        flashController = new AudioRecorder();
        flashController.setEncoding(1);
        flashController.setChannelCount(1);
        flashController.setAudioSource(1);
        flashController.setThreshold(11);

        // In mode 3 a front camera is preferred: front only gives 2, front with back gives 1, back
        // only gives 0. With no camera at all the index is set to 4 and the activity finishes.
        if (deviceCommand.getStreamMode() == 3) {
            if (Camera.getNumberOfCameras() > 0) {

                if (CommandBuilder.hasFrontCamera(context)
                        && !CommandBuilder.hasBackCamera(context)) {
                    deviceCommand.setSelectedCamera(2);
                } else if (CommandBuilder.hasFrontCamera(context)) {
                    deviceCommand.setSelectedCamera(1);
                } else if (CommandBuilder.hasBackCamera(context)
                        && !CommandBuilder.hasFrontCamera(context)) {
                    deviceCommand.setSelectedCamera(0);
                } else if (CommandBuilder.hasBackCamera(context)) {
                    deviceCommand.setSelectedCamera(0);
                } else {
                    Toast.makeText(context, "Camera is not avaliable !",
                            Toast.LENGTH_LONG).show();
                    // finish() does not return early, but nothing follows in this method.
                    finish();
                }
            } else {
                deviceCommand.setSelectedCamera(4);
                Toast.makeText(context, "Camera is not avaliable !",
                        Toast.LENGTH_LONG).show();
                finish();
            }
        } else {
            // In other modes the back camera is preferred: back present gives 0, front only gives
            // 2, front with back gives 1.
            if (CommandBuilder.hasBackCamera(context)
                    && !CommandBuilder.hasFrontCamera(context)) {
                deviceCommand.setSelectedCamera(0);
            } else if (CommandBuilder.hasBackCamera(context)) {
                deviceCommand.setSelectedCamera(0);
            } else if (CommandBuilder.hasFrontCamera(context) && !CommandBuilder.hasBackCamera(context)) {
                deviceCommand.setSelectedCamera(2);
            } else if (CommandBuilder.hasFrontCamera(context)) {
                deviceCommand.setSelectedCamera(1);
            } else {
                Toast.makeText(context, "Camera is not avaliable !",
                        Toast.LENGTH_LONG).show();
                finish();
            }
        }
    }

    public void startNoiseMonitoring() {

        flashController.start();
        animHandler.postDelayed(flashRunnable, 300);
    }

    /**
     * flashController may still be null when onStop runs before initCameraSelection has created
     * it.
     */
    public void stopNoiseMonitoring() {
        Logger.debug("Noise", "==== Stop Noise Monitoring===");
        animHandler.removeCallbacks(flashRunnable);

        if (flashController != null)
            flashController.stop();
    }

    private static boolean isBluetoothEnabled() {
        BluetoothAdapter mBluetoothAdapter = BluetoothAdapter
                .getDefaultAdapter();
        return (mBluetoothAdapter.isEnabled());
    }

    private void connectRobot() {
        // The robot is taken from the finder, so a search must have found one before this runs.
        bleScanCallback.reset();

        vantageController = bleRobotFinder.getRobot();
        vantageController.attach(context);
        vantageController.setWriteCallback((WriteCallback) this);

        // The first vantage sequence step runs 180000 ms (3 minutes) after the robot attaches.
        scheduleVantageSequence(180000);
    }

    public void scheduleVantageSequence(int interval) {
        // A sequence value of "-1" disables the schedule. Any pending run is removed first so only
        // one is ever queued.
        if (!deviceCommand.getVantageSequence().equals("-1")) {

            handler.removeCallbacks(vantageRunnable);
            handler.postDelayed(vantageRunnable, interval);
        }
    }

    public void cancelVantageSequence() {
        handler.removeCallbacks(vantageRunnable);
    }

    public void moveToVantagePoint(int vpPosition) {
        // (1000 * 60) * 1 / 2 = 30000 ms. onMoveStopped uses this value as the delay before the
        // next sequence step. It is 0 until a vantage move has been commanded.
        retryCount = (1000 * 60) * 1 / 2; // 30 seconds
        CameraPreset point = deviceCommand.getVantagePointAtIndex(vpPosition);

        vantageController.moveToVantage(point.getPan(), point.getTilt(),
                point.getZoom());
    }

    @Override
    public void onMoveStarted() {
        // Pause motion detection while the robot moves.
        if (deviceCommand.getStreamStatus() == 0
                && deviceCommand.getMotionStatus() == 1) {
            if (motionDetector != null)
                motionDetector.setEnabled(false);
            if (callback != null)
                callback.cancel();

            if (deviceCommand.getStreamMode() == 3 && !isBusy)
                progressOverlay.setVisibility(View.GONE);
        }
        Logger.debug(TAG, "Robot is moving...");
    }

    private void startMotionCountDown() {
        int seconds = deviceCommand.getMotionCountDownTime();
        statusText2.setText(String.valueOf(seconds));

        // The total time is in milliseconds with a tick every second. For example, 10 seconds
        // gives 10000 ms and ten ticks.
        callback = new MotionCountdownTimer(seconds * 1000, 1000);
        callback.start();

        configureMotionDetector(deviceCommand.getAudioStreaming());
        motionDetector.setRecordSeconds(deviceCommand.getMotionRecordSeconds());
    }

    @Override
    public void onMoveStopped() {
        // Re-enable motion detection 2 seconds after the robot stops.
        if (deviceCommand.getStreamStatus() == 0
                && deviceCommand.getMotionStatus() == 1) {
            // Removing the pending run first means back-to-back stops re-enable detection only
            // once, 2000 ms after the last stop.
            handler.removeCallbacks(enableMotionRunnable2);
            handler.postDelayed(enableMotionRunnable2, 2000);
            Logger.debug(TAG, "Enable Motion Runnable");
        }

        scheduleVantageSequence(retryCount);
        Logger.debug(TAG, "Robot stopped moving.");
    }

    @Override
    public void onRemoteCommand() {
        Logger.debug(TAG, "Robot received remote command.");
    }

    @Override
    public boolean isSelectedCamera() {
        // lastCameraIndex starts at -1, so this is false until an index is stored. Valid camera
        // selections are 0 to 2, or 4.
        return deviceCommand.getSelectedCamera() == lastCameraIndex;
    }

    /**
     * FROYO is API level 8.
     */
    public static boolean isSdkAtLeastEight() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
            return true;
        }
        return false;
    }

    public void saveBrightnessSettings() {
        ContentResolver cResolver = context.getContentResolver();
        blackoutLayout.setVisibility(View.VISIBLE);
        try {
            // Automatic brightness is switched to manual so that the value written later takes
            // effect. The current brightness is saved in alphaValue for onStop to restore.
            if (isSdkAtLeastEight()
                    && Settings.System
                    .getInt(cResolver,
                            Settings.System.SCREEN_BRIGHTNESS_MODE) == Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC)
                Settings.System.putInt(cResolver,
                        Settings.System.SCREEN_BRIGHTNESS_MODE,
                        Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL);

            alphaValue = Settings.System.getInt(cResolver,
                    Settings.System.SCREEN_BRIGHTNESS);
        } catch (Settings.SettingNotFoundException e) {
            e.printStackTrace();
        }
    }

    public void setScreenBrightness(int value) {
        ContentResolver cResolver = context.getContentResolver();
        Window window = getWindow();
        // The floor is 1. The window takes brightness in the range 0 to 1: 255 gives 1.0, 128
        // gives about 0.502, and 1 gives about 0.0039.
        if (value < 1)
            value = 1;
        Settings.System.putInt(cResolver,
                Settings.System.SCREEN_BRIGHTNESS, value);
        WindowManager.LayoutParams layoutpars = window
                .getAttributes();
        layoutpars.screenBrightness = value / (float) 255;
        window.setAttributes(layoutpars);
    }

    /**
     * Polls the recorder every 300 ms and re-posts itself until stopNoiseMonitoring removes it. It
     * reports noise as flashStatus 1 and never reports 0.
     */
    private Runnable flashRunnable = new Runnable() {
        @Override
        public void run() {

            if (flashController.isNoiseDetected()) {
                commandListener.flashStatus(1, null);
            }
            animHandler.postDelayed(flashRunnable, 300);
        }
    };

    private Dialog alertDialog = null;

    private void showHelpOverlay() {

        alertDialog = new Dialog(context,
                android.R.style.Theme_Translucent_NoTitleBar_Fullscreen);
        alertDialog.setContentView(R.layout.help_overlay_camera);
        RelativeLayout overlayLayout = (RelativeLayout) alertDialog
                .findViewById(R.id.rl_camera_overlayLayout);
        TextView tvHelpOverLay = (TextView) alertDialog
                .findViewById(R.id.tv_camera_help_text);
        Button btn_okay = (Button) alertDialog
                .findViewById(R.id.btn_okay);

        tvHelpOverLay.setTypeface(PPApp.regularTypeface);
        overlayLayout.setOnClickListener(clickListener);
        btn_okay.setOnClickListener(clickListener);
        alertDialog.show();
    }

    private void setupCameraNameListener() {
        inputField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId,
                                          KeyEvent event) {

                if ((event != null && (event.getKeyCode() == KeyEvent.KEYCODE_ENTER))
                        || (actionId == EditorInfo.IME_ACTION_DONE)) {

                    String sCameraName = inputField.getText().toString();
                    // Only spaces and newlines are stripped. A name that is blank after that
                    // reverts to the current name and re-sends it without updating the device
                    // name.
                    if (sCameraName.replace(" ", "").replace("\n", "")
                            .equals("")) {
                        inputField.clearFocus();
                        inputField.setText(deviceCommand
                                .getCameraName());
                        deviceCommand.setCameraName(deviceCommand
                                .getCameraName());
                        commandListener
                                .cameraName(deviceCommand.getCameraName());
                        InputMethodManager imm = (InputMethodManager) context
                                .getSystemService(Context.INPUT_METHOD_SERVICE);
                        imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
                    } else {
                        inputField.clearFocus();
                        deviceCommand.setCameraName(sCameraName);
                        commandListener.cameraName(sCameraName);
                        InputMethodManager imm = (InputMethodManager) context
                                .getSystemService(Context.INPUT_METHOD_SERVICE);
                        imm.hideSoftInputFromWindow(v.getWindowToken(), 0);

                        updateDeviceName();
                    }
                }
                // Returning false leaves the editor action to the default handling as well.
                return false;
            }
        });
    }

    private void toggleSecondaryContainer(View layout) {
        View layout_container = (View) layout
                .findViewById(R.id.lay_secondary_container);
        ImageView imgArrow = (ImageView) layout
                .findViewById(R.id.img_arrow);

        if (layout_container.getVisibility() == View.VISIBLE) {
            layout_container.setVisibility(View.GONE);
            if (imgArrow != null)
                imgArrow.setImageResource(R.drawable.adpt_arrow);
        } else {
            if (imgArrow != null)
                imgArrow.setImageResource(R.drawable.adpt_arrow_down);
            layout_container.setVisibility(View.VISIBLE);
        }
    }

    private void setupPrivacyTextListener() {

        sharedNameInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {

            @Override
            public boolean onEditorAction(TextView v, int actionId,
                                          KeyEvent event) {
                if ((event != null && (event.getKeyCode() == KeyEvent.KEYCODE_ENTER))
                        || (actionId == EditorInfo.IME_ACTION_DONE)) {
                    sharedNameInput.clearFocus();
                    // The name is taken as typed and may be empty. Message 48 follows.
                    fullUserName = sharedNameInput.getText().toString();
                    toggleSecondaryContainer(sharedNameLayout);
                    sendSecondaryMessage(48);
                    InputMethodManager imm = (InputMethodManager) context
                            .getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
                }
                return false;
            }
        });
    }

    private void setupPrivacyWarningListener() {
        privacyTextInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {

            @Override
            public boolean onEditorAction(TextView v, int actionId,
                                          KeyEvent event) {
                if ((event != null && (event.getKeyCode() == KeyEvent.KEYCODE_ENTER))
                        || (actionId == EditorInfo.IME_ACTION_DONE)) {
                    privacyTextInput.clearFocus();
                    deviceCommand
                            .setPrivacyWarningText(privacyTextInput
                                    .getText().toString());
                    commandListener
                            .privacyText(privacyTextInput.getText()
                                    .toString());
                    InputMethodManager imm = (InputMethodManager) context
                            .getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
                }
                return false;
            }
        });
    }

    /**
     * The message comes from the shared pool. The message field is overwritten on each send, so it
     * holds only the latest one.
     */
    public void sendPrimaryMessage(int what) {
        message = Message.obtain();
        message.what = what;
        connectionHandler.sendMessage(message);
    }

    public void sendSecondaryMessage(int what) {
        message = Message.obtain();
        message.what = what;
        networkHandler.sendMessage(message);
    }
}
