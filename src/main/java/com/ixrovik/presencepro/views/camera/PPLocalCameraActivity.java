package com.ixrovik.presencepro.views.camera;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.hardware.camera2.CameraDevice;
import android.media.AudioManager;
import android.media.MediaRecorder;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.opengl.GLSurfaceView;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.provider.Settings;
import android.text.TextUtils;
import android.text.method.PasswordTransformationMethod;
import android.view.KeyEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.webkit.CookieSyncManager;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.aigestudio.wheelpicker.WheelPicker;
import com.alibaba.fastjson.JSONException;
import com.alibaba.fastjson.JSONObject;
import com.android.grafika.AspectFrameLayout;
import com.ixrovik.innogy.R;
import com.ixrovik.presencepro.AlarmSoundPlayer;
import com.ixrovik.presencepro.CommonDialog;
import com.ixrovik.presencepro.PPApp;
import com.ixrovik.presencepro.alarm.CameraController;
import com.ixrovik.presencepro.alarm.DataListener;
import com.ixrovik.presencepro.alarm.TaskListener;
import com.ixrovik.presencepro.alarm.ToggleListener;
import com.ixrovik.presencepro.audio.AudioRecorder;
import com.ixrovik.presencepro.camera.Camera1Controller;
import com.ixrovik.presencepro.camera.Camera2Controller;
import com.ixrovik.presencepro.camera.RtspStreamer;
import com.ixrovik.presencepro.device.CameraPreset;
import com.ixrovik.presencepro.device.RobotListener;
import com.ixrovik.presencepro.dialogs.PPKeypadDialogFragment;
import com.ixrovik.presencepro.motion.MotionDetector;
import com.ixrovik.presencepro.net.LongPollTask;
import com.ixrovik.presencepro.net.StopPollTask;
import com.ixrovik.presencepro.robot.ArmPosition;
import com.ixrovik.presencepro.robot.BluetoothRobotManager;
import com.ixrovik.presencepro.robot.RobotController;
import com.ixrovik.presencepro.robot.RobotDelegate;
import com.ixrovik.presencepro.robot.ScannedDevice;
import com.ixrovik.presencepro.util.CommandBuilder;
import com.ixrovik.presencepro.util.FileChunkReader;
import com.ixrovik.presencepro.util.Logger;
import com.ixrovik.presencepro.util.WeakReferenceHandler;
import com.ixrovik.presencepro.views.PPRegisterOrSigninActivity;
import com.ixrovik.presencepro.views.devices.CameraPreview;
import com.ixrovik.virtuoso.AppUtils;
import com.ixrovik.virtuoso.NetworkState;
import com.ixrovik.virtuoso.dispatch.CommandDispatcher;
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
import com.ixrovik.virtuoso.models.PPServerInformationModel;
import com.ixrovik.virtuoso.models.PPStreamingInfo;
import com.ixrovik.virtuoso.models.PPUserAuthModel;
import com.ixrovik.virtuoso.models.PPUserInfoModel;
import com.ixrovik.virtuoso.requests.ResponseHandler;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.List;
import java.util.TimeZone;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.TimeUnit;

/**
 * Local camera screen: opens settings panels from the option menu, routes every settings control
 * click, and steps a connected robot through the configured vantage points.
 *
 * Landscape local camera screen. It keeps the screen on, wires the option panels, picks a Camera1
 * or Camera2 controller for the GL view, creates wake and Wi-Fi locks, and registers a battery
 * receiver when monitoring is enabled.
 *
 * Local camera screen. Server responses arrive through onSuccess, and each one updates
 * deviceCommand and the UI or triggers the next request.
 */
public class PPLocalCameraActivity extends PPLocalAutoDimActivity implements ToggleListener, TaskListener, RobotListener, ResponseListener {
    SurfaceTexture.OnFrameAvailableListener frameAvailableListener =
            new SurfaceTexture.OnFrameAvailableListener() {
                @Override
                public void onFrameAvailable(SurfaceTexture surfaceTexture) {
                    // cameraController is assigned near the end of setupViews, so this call needs
                    // frames to arrive only after that point.
                    cameraController.refresh();
                }
            };
    Camera.PreviewCallback previewCallback = new Camera.PreviewCallback() {
        @Override
        public void onPreviewFrame(byte[] data, Camera camera) {
            // Empty frames are ignored, and so are frames that arrive before motionDetector is
            // created.
            if (data != null && data.length != 0 && motionDetector != null) {
                motionDetector.processFrame(data);
            }
        }
    };

    /**
     * WebView reports progress from 0 to 100, which matches the loading bar's max of 100.
     */
    private class ProgressChromeClient extends WebChromeClient {
        @Override
        public void onProgressChanged(WebView view, int newProgress) {
            // Passes the 0–100 load progress to the screen before the default handling runs.
            setLoadingProgress(newProgress);
            super.onProgressChanged(view, newProgress);
        }
    }

    /** Log Cat Tag */
    public static final String TAG = PPLocalCameraActivity.class.getSimpleName();
    /**
     * Default stream address. Case 600 replaces it once a streaming server is known. Being static,
     * the value outlives this activity instance.
     */
    private static String streamUrl = "ws://stream.example:8080/streaming/camera";
    /**
     * Static fields are shared by every instance of this activity and outlive any single instance.
     */
    private static int pendingCount = 0;
    /**
     * Static, so one command object is shared by every instance and outlives activity recreation.
     * initCameraSelection builds it only while it is still null, and most lifecycle methods
     * dereference it directly.
     */
    public static PPDeviceCommand deviceCommand = null;
    public static Object lock = new Object();
    public static boolean isStreamingActive = false;
    /**
     * Both fields are static: they are shared by every instance and outlive the activity.
     * deviceCommand is replaced each time setupViews runs, and httpCommandPending is set true near
     * its end.
     */
    public static boolean httpCommandPending = false;
    public static boolean detectionPaused = false;
    private static Timer httpCommandTimer = null;
    private static TimerTask httpCommandTask = null;
    public LinearLayout blackoutLayout;
    public CameraController cameraController;
    private AudioRecorder noiseRecorder;
    private FileChunkReader chunkReader;
    private boolean isCameraReady;
    public CameraDevice camera2Device;
    /* Primary camera hardware reference */
    public Camera camera;
    /** App Context */
    public Context context = null;
    private PowerManager.WakeLock wakeLock = null;
    private WifiManager.WifiLock wifiLock = null;
    private boolean isStreaming = false;
    public int cameraIndex = -1;
    private SurfaceHolder surfaceHolder = null;
    private boolean isSurfaceCreated = false;
    /* Time of the last handled preview tap, used to throttle taps */
    private long lastActivityTime = 0;
    public long lastFrameTime = 0;
    /** Stream starts counted by CameraStatusHandler, and the load progress it adds up */
    public int streamStartCount = 0;
    public int playProgress = 0;
    private boolean isPaused = false;
    private boolean isRecordingActive = false;
    private boolean fileUploadPending = false;
    private boolean isConnecting = false;
    /**
     * These are the default preview settings: 320×240 at 30 frames per second.
     */
    private int previewWidth = 320;
    private int previewHeight = 240;
    private int previewFps = 30;
    private Message message = null;
    private final ResponseHandler handler = new ResponseHandler(this);
    private final CommandDispatcher commandDispatcher = new CommandDispatcher(handler);
    // device manager
    private final DeviceManager deviceManager = DeviceManager.getInstance();
    private final DeviceFileManager fileStore = DeviceFileManager.getInstance();
    public final UserSessionManager virtuosoManager = UserSessionManager.getInstance();
    private final ConfigManager settingsManager = ConfigManager.getInstance();
    private final ServerManager appConfig = ServerManager.getInstance();
    private final DeviceStore robotEventsManager = DeviceStore.getInstance();
    /**
     * These handlers bind to the looper of the thread that constructs the activity, so their
     * callbacks run on that thread.
     */
    private final Handler connectionHandler = new CameraMessageHandler(this);
    private final Handler networkHandler = new CameraStatusHandler(this);
    private final Handler commandHandler = new HttpCommandHandler(this);
    private final Handler autoStopHandler = new Handler();
    private final Handler refreshHandler = new RefreshHandler(this);
    private final Handler cameraHandler = new CameraHandler(this);
    private final Handler cleanupHandler = new Handler();
    public ws.client.core.SocketConnection socketConnection = new ws.client.core.SocketConnection();
    public JSONObject cameraConfig = null;
    public RtspStreamer rtspStreamer = null;
    public boolean isCameraOpen = false;
    private CommandDispatcher refreshDispatcher = new CommandDispatcher(refreshHandler);
    private CommandDispatcher cameraDispatcher = new CommandDispatcher(cameraHandler);
    public PPStreamingInfo streamingInfo = null;
    private PPDeviceUploadFileModel uploadFileModel = null;
    public MotionCountdownTimer motionCountdownTimer = null;
    /**
     * -1 differs from every selected camera from 0 to 3, so the first orientation report always
     * records the current camera.
     */
    private int lastCameraIndex = -1;
    /* Next vantage index in the sequence and the time to stay at the current point in ms */
    private String nextVantageIndex = "";
    private int vantageDwellTime = 0;
    public int vantagePointIndex = 0;
    /* Option menu settings panels */
    public View cameraView = null;
    public View settingsView = null;
    public View motionView = null;
    public View controlsView = null;
    public View streamingOptionsView = null;
    public boolean autoCountdownEnabled = true;
    public View motionDetectionOption = null;
    public View advancedContainer = null;
    public View settingsPanelThree = null;
    public ToggleButton wdrToggle = null;
    /* Flash toggle and motion setting containers */
    public View flashLayout = null;
    public EditText inputField = null;
    public View controlView = null;
    public View flipControlsLayout = null;
    public View twitterConnectionView = null;
    public TextView twitterStatusText = null;
    public View armCountdownLayout = null;
    // Content layout view
    public View motionSensitivityLayout = null;
    public View maxDurationLayout = null;
    public View timeBetweenRecordingsLayout = null;
    public RelativeLayout overlayLayout = null;
    public View motionAlarmLayout = null;
    public TextView motionCounterText = null;
    public Button actionButton = null;
    public ToggleButton motionToggle = null;
    public View alertIcon = null;
    public View privacyTextLayout = null;
    public TextView privacyWarningSubtext = null;
    public EditText privacyWarningText = null;
    public View streamLayout = null;
    public View twitterWarningLayout = null;
    public View tweetLayout = null;
    public View sharedNameLayout = null;
    public View twitterShareLayout = null;
    public TextView autoShareSubtext = null;
    /* Text views and Twitter edit fields */
    public TextView cameraNameView = null;
    public TextView bitrateText = null;
    public TextView headerText = null;
    public TextView subheaderText = null;
    public TextView captionText = null;
    public EditText titleField = null;
    public EditText descriptionField = null;
    public EditText tagField = null;
    public TextView labelText = null;
    public TextView valueText = null;
    public TextView noteText = null;
    public Button connectButton = null;
    public Button dimScreenButton = null;
    public TextView footerText = null;
    public EditText messageField = null;
    private LinearLayout controlsLayout = null;
    public RelativeLayout topLayout = null;
    public RelativeLayout bottomLayout = null;
    public View previewPanel = null;
    public View optionsView = null;
    public View motionPanel = null;
    public View recordingPanel = null;
    public View audioPanel = null;
    public View robotPanel = null;
    public View sharingPanel = null;
    public View privacyPanel = null;
    public View playProgressLayout = null;
    public View advancedPanel = null;
    /* Speaker volume and audio detection controls */
    public View speakerVolumeLayout = null;
    public TextView flashIcon = null;
    public ToggleButton detectAudioToggle = null;
    public ToggleButton blackOutToggle = null;
    public ToggleButton allowAudioToggle = null;
    public ToggleButton allowVideoToggle = null;
    public ToggleButton allowRemoteToggle = null;
    public ToggleButton autoRecordToggle = null;
    public ToggleButton autoUploadToggle = null;
    public ToggleButton autoShareToggle = null;
    public ToggleButton recordFullVideoToggle = null;
    public ProgressBar progressBar = null;
    public RelativeLayout headerLayout = null;
    public RelativeLayout contentLayout = null;
    private ImageView imageView = null;
    private WebView authWebView = null;
    public LinearLayout footerLayout = null;
    private ProgressBar loadingBar = null;
    private ScrollView scrollView = null;
    public int currentPage = 0;
    public int pageCount = 0;
    public boolean isPageLoaded = false;
    private List<PPDeviceParameterModel> deviceParameters = null;
    private List<PPDevicePropertyModel> deviceProperties = null;
    private List<PPConnectionSettingsModel> connectionSettings = null;
    /* Motion detector */
    public MotionDetector motionDetector = null;
    private long pageStartTime = 0;
    private long pageEndTime = 0;
    private long loadingTime = 0;
    private PPUserInfoModel userInfo = null;
    public String deviceId = null;
    public String cameraName = null;
    public String authorizeUrl = null;
    // Twitter Related
    public String twitterUserName = null;
    /* Twitter shared name and entered password */
    public String fullUserName = null;
    public String firstName = null;
    public String lastName = null;
    public String serialNumber = null;
    private String hostName = null;
    private String port = null;
    private String altHostName = null;
    private String altPort = null;
    private String savedValue = null;
    private boolean deviceUpdatePending = false;
    private LongPollTask httpTask = null;
    /* Robot controller references */
    private BluetoothRobotManager bleRobotFinder = null;
    private RobotController vantageController = null;
    private ArmPosition armPosition = null;
    private Handler animHandler = new Handler();
    private Animation animation = null;
    public Animation fadeAnimation = null;
    public int alphaValue = 255;
    public boolean batteryReceiverRegistered = false;
    private boolean isFirstLaunch = false;
    private boolean isUploading = false;
    private boolean isAudioEnabled = false;
    private boolean isVideoEnabled = false;
    private boolean isReconnecting = false;
    private boolean isScheduledRestart = false;
    private byte[] videoChunk = null;
    private int chunkFileRef = 0;
    private int chunkOffset = 0;
    /* Set while the robot is busy; the vantage sequence is postponed */
    public volatile boolean isBusy = false;
    public volatile boolean isClosing = false;
    private int chargeTimeValue = 0;
    private boolean isAlertShown = false;
    private boolean isDialogShown = false;
    /* Overlay dialog closed by the okay button */
    private Dialog alertDialog = null;
    private Timer autoDimTimer = null;
    private TimerTask autoDimTask = null;
    private Timer scrollTimer = null;
    private TimerTask scrollTask = null;
    private Runnable alarmTriggerRunnable = null;
    private Handler alarmHandler = new Handler();
    private AlarmSoundPlayer alarmPlayer = null;

    private Runnable findRobotRunnable = new Runnable() {

        @Override
        public void run() {
            // Starts the Bluetooth robot search, only when vantage is enabled in preferences.
            if (PPApp.preferences.isVantageEnabled()) {
                findRobot();
            }
        }
    };

    private Runnable robotScanRunnable = new Runnable() {
        @Override
        public void run() {
            // Scanning is stopped only when no controller is attached and Bluetooth is available.
            // Auto-find is turned off first so the scan does not restart on its own.
            if (vantageController == null && PPLocalCameraActivity.isBluetoothEnabled()) {
                if (bleRobotFinder != null) {
                    bleRobotFinder.setAutoFind(false);
                    bleRobotFinder.stopScan();
                }
                BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
                bluetoothAdapter.cancelDiscovery();
            }
        }
    };

    /** Restarts the app when idle; otherwise tries again in 12 hours */
    private Runnable restartRunnable = new Runnable() {
        @Override
        public void run() {
            // A restart happens only when nothing is recording and isBusy is false.
            if (!isRecordingActive && !isBusy) {
                // The flag is set before PPApp.restart so that shutdown code can tell a planned
                // restart from any other close.
                isScheduledRestart = true;
                PPApp.restartApp(TAG);
            } else {
                // 43200000 ms is 12 × 60 × 60 × 1000, so a busy or recording camera is checked
                // again after 12 hours, and this repeats until it is idle.
                autoStopHandler.postDelayed(restartRunnable, 43200000L);
            }
        }
    };

    private Runnable immediateRestartRunnable = new Runnable() {
        @Override
        public void run() {
            PPApp.restartApp(TAG);
        }
    };

    private Runnable reconnectRunnable = new Runnable() {
        @Override
        public void run() {
            try {
                // isReconnecting is set before connecting. An exception is only logged here and
                // does not schedule another attempt.
                isReconnecting = true;
                connectStream();
            } catch (Exception e) {
                Logger.error(TAG, e.getLocalizedMessage());
            }
        }
    };

    BroadcastReceiver networkReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Connectivity broadcasts are sticky, so registering delivers the current state at
            // once. Skipping that first delivery means only real network changes are acted on.
            if (!isInitialStickyBroadcast()) {
                ConnectivityManager cm = (ConnectivityManager) PPLocalCameraActivity.this.context.getSystemService(Context.CONNECTIVITY_SERVICE);
                NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
                if (activeNetwork != null) {
                    updatePlayProgress(0);
                    try {
                        // The connect button stays disabled until the socket reports it is open,
                        // where it is enabled again.
                        connectButton.setEnabled(false);
                        // The reconnect waits 10 seconds and runs only if the network is still up
                        // and httpCommandPending is set at that moment.
                        networkHandler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                if (NetworkState.isConnected() && httpCommandPending) {
                                    handler.post(reconnectRunnable);
                                }
                            }
                        }, 10000L);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    Toast.makeText(PPLocalCameraActivity.this.context, "Network Connected", Toast.LENGTH_SHORT).show();
                    Logger.debug(TAG, "Network Connected");
                } else {
                    Toast.makeText(PPLocalCameraActivity.this.context, "Network Disconnected", Toast.LENGTH_SHORT).show();
                    Logger.debug(TAG, "Network Disconnected");
                    updatePlayProgress(1);
                    // deviceCommand is dereferenced without a null check, so it must be assigned
                    // before this receiver is registered.
                    deviceCommand.setRequestAllParam(0);
                    if (socketConnection != null) {
                        socketConnection.disconnect();
                    }
                    stopStreaming();
                    deviceCommand.setStreamStatus(0);
                }
            }
        }
    };

    BroadcastReceiver batteryReceiver = new BroadcastReceiver() {
        // The -1 starting values differ from any real level or plug type, so the first battery
        // broadcast always sends an update.
        private int lastLevel = -1;
        private int lastPlugType = -1;

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("android.intent.action.BATTERY_CHANGED".equals(action)) {
                int plugType = intent.getIntExtra("plugged", 0);
                int level = intent.getIntExtra("level", 0);
                int scale = intent.getIntExtra("scale", 100);
                Logger.debug(TAG, "Battery level= " + level + " Scale = " + scale + " Last level= " + lastLevel);
                boolean bSendUpdate;
                // Updates go out only when the level or the plug type changes. For example, 40
                // unplugged followed by 40 unplugged sends nothing, but 40 followed by 39 sends
                // one update.
                if (level == lastLevel && plugType == lastPlugType) {
                    bSendUpdate = false;
                } else {
                    bSendUpdate = true;
                }
                lastLevel = level;
                lastPlugType = plugType;
                // Low battery while the robot is connected: dim the screen
                if (level <= 5 && bleRobotFinder != null
                        && deviceCommand.getBlackOutScreenOn() == 0
                        && deviceCommand.getCharging() == 1 && bleRobotFinder.getStatus() == 4) {
                    dimScreen();
                    // This arms the auto-dim timer 30 seconds (30000 ms) after dimming.
                    scheduleAutoDim(30000L);
                    Logger.debug(TAG, "Battery level = " + level + " go Dim mode");
                }
                if (bSendUpdate) {
                    deviceCommand.setBatteryLevel(level);
                    String strPlug;
                    int chargingStatus;
                    // Plug type 0 means unplugged and 1 to 3 mean plugged. Any other value logs
                    // Unknown and leaves the charging state and the server untouched.
                    switch (plugType) {
                        case 0:
                            strPlug = "Unplugged";
                            // The charging flag is set in memory, saved to settings, and then
                            // reported. sendParameter reads the flag back from
                            // deviceCommand, so this order matters.
                            deviceCommand.setCharging(0);
                            PPApp.settings.putInt(0, "ppc.charging");
                            sendPrimaryMessage(73);
                            chargingStatus = deviceCommand.getCharging();
                            sendParameter("ppc.charging", chargingStatus, null, null);
                            break;
                        case 1:
                        case 2:
                        case 3:
                            strPlug = "Plugged";
                            deviceCommand.setCharging(1);
                            PPApp.settings.putInt(1, "ppc.charging");
                            sendPrimaryMessage(72);
                            chargingStatus = deviceCommand.getCharging();
                            sendParameter("ppc.charging", chargingStatus, null, null);
                            break;
                        default:
                            strPlug = "Unknown";
                            break;
                    }
                    Logger.debug(TAG, "Plug Status = " + strPlug);
                }
            }
        }
    };

    ws.client.core.SocketApi.ConnectionCallback socketHandler = new ws.client.core.SocketApi.ConnectionCallback() {
        @Override
        public void onTextMessage(String payload) {
            Logger.debug(TAG, "onTextMessage() socket payload >>" + payload);
            try {
                // The per-device setCameraParam flag is saved only after the payload parses. A
                // malformed payload leaves the flag unchanged.
                deviceCommand.parseDataFromJson(JSONObject.parseObject(payload));
                PPApp.settings.putBoolean(true, deviceId + "setCameraParam");
            } catch (JSONException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @Override
        public void onRawMessage(byte[] payload) {}

        @Override
        public void onOpen() {
            connectButton.setEnabled(true);
            socketConnection.sendTextMessage("{\"sessionId\":\"" + streamingInfo.sSessionId
                    + "\",\"params\":[],\"requestViewers\": true,\"pingType\":2}");
            sendPrimaryMessage(38);
            if (bleRobotFinder != null && bleRobotFinder.getStatus() == 4) {
                deviceCommandListener.robotConnection(5);
                sendRobotConnected(5);
            }
            // A record status of 1 left over while not busy is reset to 0 and reported, so the
            // server does not see a recording that is not running.
            if (!isBusy && deviceCommand.getRecordStatus() == 1) {
                deviceCommandListener.recordStreamStatus(0);
                sendPrimaryMessage(75);
            }
        }

        @Override
        public void onClose(ws.client.core.SocketApi.ConnectionCallback.CloseReason code, String reason) {
            // This runs when the socket closes. It reconnects only if the network is up and
            // httpCommandPending is set; otherwise the socket stays closed.
            connectButton.setEnabled(false);
            if (NetworkState.isConnected() && httpCommandPending) {
                handler.post(reconnectRunnable);
            }
        }

        @Override
        public void onBinaryMessage(byte[] payload) {}
    };

    CameraController.FrameListener cameraCallback = new CameraController.FrameListener() {
        @Override
        public void onCameraOpened() {
            // Only one of camera2Device and camera is set, depending on which controller type
            // opened the camera.
            if (cameraController instanceof Camera2Controller) {
                camera2Device = cameraController.getCameraDevice();
            } else {
                camera = cameraController.getCamera();
            }
        }

        @Override
        public void onPreviewFrame(byte[] data) {
            // Camera2 frames go through the legacy preview callback. The callback never reads its
            // Camera argument, so passing null is harmless.
            previewCallback.onPreviewFrame(data, null);
        }

        @Override
        public void onRgbFrame(int[] rgbs) {
            if (motionDetector != null) {
                motionDetector.processFrame(rgbs);
            }
        }

        @Override
        public void onTextureUpdated(SurfaceTexture st) {
            // The frame listener is attached before the texture is handed over, so every new frame
            // triggers a render request.
            st.setOnFrameAvailableListener(frameAvailableListener);
            cameraController.setPreviewTexture(st);
        }

        @Override
        public void onPictureTaken(byte[] data) {
            if (data != null) {
                fileStore.uploadPicture(TAG, deviceId, data);
            }
        }
    };

    /**
     * Polls the recorder every 300 ms and re-posts itself until stopNoiseMonitoring removes it. It
     * reports noise as flashStatus 1 and never reports 0.
     */
    private Runnable noiseRunnable = new Runnable() {
        @Override
        public void run() {
            if (noiseRecorder.isAboveThreshold()) {
                deviceCommandListener.flashStatus(1, null);
            }
            // This runnable reposts itself every 300 ms no matter what. It stops only when it is
            // removed from animHandler.
            animHandler.postDelayed(noiseRunnable, 300L);
        }
    };

    /** Bluetooth robot listener */
    RobotDelegate robotListener = new RobotDelegate() {
        @Override
        public void onDevicesFound(BluetoothRobotManager manager, List<ScannedDevice> m_RobotSearchResultArrayList) {
            Logger.debug("PPLocalCameraActivityBLE", "robotScanComplete");
            String sMacAddress = PPApp.settings.getRobotMacAddress();
            for (ScannedDevice result : m_RobotSearchResultArrayList) {
                // A device whose name contains the robot name wins over a saved MAC address match.
                // Only the first match in the list is connected.
                if (result.getName().contains("PP RobotARM")) {
                    bleRobotFinder.connect(result);
                    // The selected camera is remembered only once. -1 means it has not been saved
                    // yet, so later connections keep the first value.
                    if (lastCameraIndex < 0) {
                        lastCameraIndex = deviceCommand.getSelectedCamera();
                    }
                    break;
                } else {
                    if (sMacAddress != null && sMacAddress.equals(result.getAddress())) {
                        bleRobotFinder.connect(result);
                        break;
                    }
                }
            }
        }

        @Override
        public void onStatusChanged(BluetoothRobotManager manager, int oldStatus, int newStatus) {
            Logger.debug("PPLocalCameraActivityBLE", "robotManagerStatusChanged : status :" + newStatus);
            if (newStatus == 4) {
                Logger.debug("PPLocalCameraActivityBLE", "robot connected");
                sendRobotConnected(5);
                deviceCommandListener.robotConnection(5);
                connectRobot();
                Toast.makeText(context, getString(com.ixrovik.innogy.R.string.p360_connected), Toast.LENGTH_SHORT).show();
                if (deviceCommand.getCharging() == 1) {
                    // When the robot connects while charging, the screen auto-dims after 60
                    // seconds (60000 ms).
                    scheduleAutoDim(60000L);
                }
            } else if (newStatus == 0) {
                Logger.debug("PPLocalCameraActivityBLE", "robot Disconnected");
                sendRobotConnected(0);
                deviceCommandListener.robotConnection(0);
                if (vantageController != null)
                    vantageController.detach(context);
                // Clearing vantageController lets robotScanRunnable act again. That runnable only
                // stops scanning while no controller is attached.
                vantageController = null;
                Toast.makeText(context, getString(com.ixrovik.innogy.R.string.p360_disconnected), Toast.LENGTH_SHORT).show();
                // findRobotRunnable starts a new BLE search when robots are enabled in
                // settings.
                handler.post(findRobotRunnable);
            }
        }

        @Override
        public void onFailed(BluetoothRobotManager manager, int reason) {
            Logger.debug("PPLocalCameraActivityBLE", "robotManagerFailed : reason" + reason);
        }

        @Override
        public void onDeviceFound(BluetoothRobotManager manager, ScannedDevice device) {
            Logger.debug("PPLocalCameraActivityBLE", "robotDeviceFound : device name" + device.getName());
        }
    };

    /**
     * isSurfaceCreated turns true only in surfaceChanged with a non-null surface, never in
     * surfaceCreated. It is therefore still false while openCamera runs for a new surface.
     */
    SurfaceHolder.Callback surfaceCallback = new SurfaceHolder.Callback() {
        @Override
        public void surfaceDestroyed(SurfaceHolder holder) {
            Logger.debug(TAG, "surfaceDestroyed()<<");
            isSurfaceCreated = false;
            releaseCamera();
        }

        @Override
        public void surfaceCreated(SurfaceHolder holder) {
            openCamera();
        }

        @Override
        public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
            if (holder.getSurface() != null) {
                surfaceHolder = holder;
                isSurfaceCreated = true;
            }
        }
    };

    // Hides the blackout layer once its fade-out animation has finished.
    Animation.AnimationListener blackoutAnimationListener = new Animation.AnimationListener() {
        @Override
        public void onAnimationStart(Animation animation) {}

        @Override
        public void onAnimationRepeat(Animation animation) {}

        @Override
        public void onAnimationEnd(Animation animation) {
            animation.cancel();
            blackoutLayout.clearAnimation();
            blackoutLayout.setVisibility(View.GONE);
        }
    };

    /**
     * Only calls startStreaming; startStreaming reposts it as its 2-second retry.
     */
    private final Runnable startStreamingRunnable = new Runnable() {
        @Override
        public void run() {
            PPLocalCameraActivity.this.startStreaming();
        }
    };

    public View settingsPanelFour = null;
    public ToggleButton flashToggle = null;
    public View cameraNameLayout = null;
    public TextView twitterTipsDescText = null;
    public TextView twitterSharedNameText = null;
    public TextView twitterTipsMoreLessText = null;
    public EditText twitterUsernameEdit = null;
    public EditText tweetDescriptionEdit = null; //Tweeting_Text
    public EditText twitterSharedNameEdit = null; //TwitterSharedName
    public TextView extraOptionText = null;
    public TextView counterHeaderText = null;
    public TextView cameraViewerText = null;
    public Button backButton = null;
    public TextView signInEmailText = null;
    /* Password entry field for silencing the alarm */
    public EditText passwordEdit = null;
    public RelativeLayout signEmailLayout = null;
    public RelativeLayout signPasswordLayout = null;
    public View countdownContainer = null; // Count Down
    public View optionUiView = null;
    public View cameraSwitchView = null; // switch Camera
    public View blackoutScreenView = null;
    public View cameraBackView = null;
    public View robotOptionView = null;
    public View kubiTipsView = null;
    public View surfaceTouchView = null;
    public ToggleButton twitterAutoShareToggle = null;
    public ToggleButton twitterWarningToggle = null;
    public ToggleButton videoCallToggle = null;

    public RelativeLayout motionViewLayout = null;
    public RelativeLayout dummyLayout = null;
    private String passwordText = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // requestWindowFeature must run before setContentView. Android throws once content has
        // been added, so these two calls cannot swap.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_video_call);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // context must be set before setupViews, which uses it for the animations, the Wi-Fi
        // service and the camera controller.
        context = this;
        setupViews();
    }

    private void setupViews() {
        initIcons();
        PPApp.prefs.setLocalCameraActive(true);

        Bundle myBundle = getIntent().getExtras();
        // The "desc" extra is optional. Without it the stored description stays as it was.
        if (myBundle != null && myBundle.containsKey("desc")) {
            String sDesc = myBundle.getString("desc");
            PPApp.prefs.setCameraDescription(sDesc);
        }

        deviceId  = PPApp.prefs.getDeviceId(PPApp.prefs.getUserId());
        cameraName = PPApp.prefs.getCameraName();

        hostName = appConfig.getHostName();
        port = appConfig.getPort();
        altHostName = appConfig.getAltHostName();
        altPort = appConfig.getAltPort();

        if (virtuosoManager.isEnabled()) {
            previewWidth = 320;
            previewHeight = 240;
            previewFps = 30;
        }
        fadeAnimation = AnimationUtils.loadAnimation(context, android.R.anim.fade_out);
        fadeAnimation.setDuration(2000);
        // The fade waits 3000 ms and then runs for 2000 ms, so it ends 5000 ms after it is
        // started.
        fadeAnimation.setStartOffset(3000);

        animation = AnimationUtils.loadAnimation(context, R.anim.progress_anim);
        animation.setDuration(3000);

        deviceCommand = new PPDeviceCommand(true);
        deviceCommand.setCommandListner(deviceCommandListener);
        // The flag key is the device id followed by "setCameraParam". While it reads false the
        // defaults are applied; otherwise the saved options are loaded. A null deviceId still
        // builds a key, with "null" as its prefix.
        if (!PPApp.prefs.getBoolean(deviceId + "setCameraParam")) {
            applyDefaultOptions();
        } else {
            loadSavedOptions();
        }
        // This is set after the options are applied, so 3 replaces any stream mode they wrote.
        deviceCommand.setStreamMode(3);

        imageView = (ImageView) findViewById(R.id.iv_shine);

        this.motionViewLayout = (RelativeLayout) findViewById(R.id.rl_motion_view);
        this.overlayLayout = (RelativeLayout) findViewById(R.id.rl_motionAlarm_pw);

        controlsLayout = (LinearLayout) findViewById(R.id.btn_delete_kubi);

        this.cameraView = findViewById(R.id.layout_option_main);
        this.controlsView = findViewById(R.id.layout_option_main_motion_detection);
        controlsView.setVisibility(View.GONE);

        this.streamingOptionsView = findViewById(R.id.layout_option_main_streaming);
        streamingOptionsView.setVisibility(View.GONE);

        this.settingsPanelThree = findViewById(R.id.layout_option_main_vantage_points);
        settingsPanelThree.setVisibility(View.GONE);

        this.settingsPanelFour = findViewById(R.id.layout_option_main_twitter);
        settingsPanelFour.setVisibility(View.GONE);

        this.motionDetectionOption = findViewById(R.id.layout_option_motion_detection);
        motionDetectionOption.setOnClickListener(optionMenuClickListener);

        this.advancedContainer = findViewById(R.id.layout_option_streaming);
        advancedContainer.setOnClickListener(optionMenuClickListener);

        // The cast assumes the parent layout supplies MarginLayoutParams; any other parent type
        // would throw ClassCastException. All four margins become zero.
        final ViewGroup.MarginLayoutParams vgmLayoutParams = (ViewGroup.MarginLayoutParams) advancedContainer.getLayoutParams();
        vgmLayoutParams.setMargins(0, 0, 0, 0);
        advancedContainer.setLayoutParams(vgmLayoutParams);

        this.flashLayout = findViewById(R.id.layout_camera_flash);
        this.flashToggle = (ToggleButton) findViewById(R.id.tb_camera_flash);

        this.cameraNameLayout = findViewById(R.id.layout_camera_name);
        this.inputField = (EditText) findViewById(R.id.camera_name);

        this.controlView = findViewById(R.id.layout_option_vantage_points);
        controlView.setVisibility(View.GONE);
        controlView.setOnClickListener(optionMenuClickListener);
        this.flipControlsLayout = findViewById(R.id.layout_option_flip_controls);
        flipControlsLayout.setVisibility(View.GONE);

        this.twitterConnectionView = findViewById(R.id.layout_option_twitter_connection);
        twitterConnectionView.setOnClickListener(optionMenuClickListener);
        this.twitterStatusText = (TextView) twitterConnectionView.findViewById(R.id.tv_twitter_connection_status);

        this.motionToggle = (ToggleButton) findViewById(R.id.tb_record_motion);
        this.armCountdownLayout = findViewById(R.id.layout_motion_countdown);
        // These rows are looked up inside controlsView, so controlsView must be found first. They
        // are found even while it is GONE.
        this.motionAlarmLayout = controlsView.findViewById(R.id.layout_motion_alarm);
        this.motionSensitivityLayout = controlsView.findViewById(R.id.layout_motion_sensitivity);
        this.maxDurationLayout = controlsView.findViewById(R.id.layout_record_motion_max_duration);
        this.alertIcon = findViewById(R.id.layout_allow_video_streaming);
        this.timeBetweenRecordingsLayout = controlsView.findViewById(R.id.layout_time_between_recordings);

        this.optionUiView = findViewById(R.id.layout_option_ui);
        this.optionsView = findViewById(R.id.layout_options);
        this.blackoutScreenView = findViewById(R.id.layout_blackout_camera_screen);

        this.streamLayout = findViewById(R.id.layout_twitter_username);
        this.twitterWarningLayout = findViewById(R.id.layout_twitter_warning);
        this.tweetLayout = findViewById(R.id.layout_option_twitter_tweet);
        this.sharedNameLayout = findViewById(R.id.layout_option_twitter_sharedname);
        this.twitterShareLayout = findViewById(R.id.layout_twitter_share);

        this.cameraSwitchView = findViewById(R.id.lay_parent_btn_camera_switch);
        this.countdownContainer = findViewById(R.id.rl_CountDownviewContainer);
        this.cameraBackView = findViewById(R.id.layout_camera_back);
        this.robotOptionView = findViewById(R.id.layout_option_robot);
        this.kubiTipsView = findViewById(R.id.layout_option_kubi_tips);
        this.playProgressLayout = findViewById(R.id.lay_playProgress);

        this.privacyTextLayout = findViewById(R.id.layout_option_privacy_text);
        this.speakerVolumeLayout = findViewById(R.id.layout_speaker_volume);

        this.backButton = (Button) findViewById(R.id.btn_camera_option);
        // The options button is the one the stream connection enables and disables.
        this.connectButton = this.backButton;
        this.dimScreenButton = (Button) findViewById(R.id.btn_dim_screen);

        backButton.setAlpha(0.4f);

        this.twitterSharedNameEdit = (EditText) findViewById(R.id.edt_twitter_shared_name);

        this.privacyWarningText = (EditText) findViewById(R.id.edt_privacy_warning_text);
        this.autoShareSubtext = (TextView) findViewById(R.id.tv_auto_share_twitter_subtext);
        this.cameraNameView = (TextView) findViewById(R.id.tv_twitter_warning_subtext);
        this.bitrateText = (TextView) findViewById(R.id.tv_twitter_tweet_subtext);
        this.privacyWarningSubtext = (TextView) findViewById(R.id.tv_privacy_warning_subtext);
        this.twitterTipsDescText = (TextView) findViewById(R.id.tv_twitter_tips_desc);
        this.twitterTipsMoreLessText = (TextView) findViewById(R.id.tv_twitter_tips_more_less);
        this.detectAudioToggle = (ToggleButton) findViewById(R.id.tb_detect_audio);
        this.recordFullVideoToggle = (ToggleButton) findViewById(R.id.tb_record_full_video);
        this.blackOutToggle = (ToggleButton) findViewById(R.id.tb_black_out);
        this.twitterWarningToggle = (ToggleButton) findViewById(R.id.tb_twitter_warning);
        this.allowAudioToggle = (ToggleButton) findViewById(R.id.tb_allow_audio);
        this.allowVideoToggle = (ToggleButton) findViewById(R.id.tb_allow_video);
        this.allowRemoteToggle = (ToggleButton) findViewById(R.id.tb_allow_remote);
        this.twitterAutoShareToggle = (ToggleButton) findViewById(R.id.tb_twitter_auto_share);
        this.videoCallToggle = (ToggleButton) findViewById(R.id.tb_video_call);
        this.twitterUsernameEdit = (EditText) findViewById(R.id.edt_twitter_username);
        this.tweetDescriptionEdit = (EditText) findViewById(R.id.edt_twitter_tweet_description);
        this.cameraViewerText = (TextView) findViewById(R.id.tv_camera_viewer);

        this.counterHeaderText = (TextView) findViewById(R.id.tv_counter_header);
        this.motionCounterText = (TextView) findViewById(R.id.tv_MotionCounter);
        this.twitterSharedNameText = (TextView) findViewById(R.id.tv_twitter_shared_name);

        ImageView ivProIcon = (ImageView) findViewById(R.id.iv_pro_icon);
        // The icon is made INVISIBLE and keeps its space; the alarm row is made GONE and frees its
        // space.
        if (virtuosoManager.isEnabled()) {
            ivProIcon.setVisibility(View.VISIBLE);
            motionAlarmLayout.setVisibility(View.VISIBLE);
        } else {
            ivProIcon.setVisibility(View.INVISIBLE);
            motionAlarmLayout.setVisibility(View.GONE);
        }

        this.signEmailLayout = (RelativeLayout) findViewById(R.id.layout_sign_email);
        this.signEmailLayout.setBackgroundResource(R.drawable.bg_round_top_white);
        this.signPasswordLayout = (RelativeLayout) findViewById(R.id.layout_sign_pw);
        this.signPasswordLayout.setBackgroundResource(R.drawable.bg_round_bottom_white);
        this.actionButton = (Button) findViewById(R.id.btn_silence_alarm);
        this.signInEmailText = (TextView) findViewById(R.id.tv_signin_email);
        this.passwordEdit = (EditText) findViewById(R.id.et_sign_pw);
        this.passwordEdit.setHint(R.string.edit_password);
        this.passwordEdit.setImeOptions(EditorInfo.IME_ACTION_DONE);
        PasswordTransformationMethod PassWtm = new PasswordTransformationMethod();
        this.passwordEdit.setTransformationMethod(PassWtm);
        int InputType = android.text.InputType.TYPE_CLASS_TEXT | android.text.InputType.TYPE_TEXT_VARIATION_PASSWORD;
        this.passwordEdit.setInputType(InputType);
        // With a stored email only the password is left to enter, so focus and the cursor go to
        // the end of its field.
        if (PPApp.prefs.getUserEmail() != null) {
            signInEmailText.setText(PPApp.prefs.getUserEmail());
            passwordEdit.requestFocus();
            passwordEdit.setSelection(passwordEdit.length());
        }
        // The typed password is copied on any editor action, not only DONE. Returning false leaves
        // the action to default handling.
        passwordEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                passwordText = passwordEdit.getText().toString();
                return false;
            }
        });

        this.progressBar = (ProgressBar) findViewById(R.id.pb_playProgress);
        this.progressBar.setProgress(0);
        setupCameraNameListener();
        setupPrivacyTextListener();
        setupPrivacyWarningListener();

        controlsLayout.setVisibility(View.VISIBLE);
        dimScreenButton.setVisibility(View.VISIBLE);
        blackoutScreenView.setVisibility(View.GONE);

        this.dummyLayout = (RelativeLayout) findViewById(R.id.rl_dummy);
        this.blackoutLayout = (LinearLayout) findViewById(R.id.lay_blackout);
        this.surfaceTouchView = findViewById(R.id.surfaceview);
        surfaceTouchView.setOnClickListener(clickListener);

        SurfaceView svPrimarySurfaceView = (SurfaceView) findViewById(R.id.sv_primary);
        svPrimarySurfaceView.setVisibility(View.INVISIBLE);

        footerLayout = (LinearLayout) findViewById(R.id.lnr_twitter_webview);
        loadingBar = (ProgressBar) findViewById(R.id.pb_wv_progress);
        loadingBar.setMax(100);
        authWebView = (WebView) findViewById(R.id.wv_twitter_login);
        authWebView.setWebViewClient(new TwitterWebViewClient());
        authWebView.getSettings().setJavaScriptEnabled(true);
        authWebView.getSettings().setSupportMultipleWindows(true);
        authWebView.setWebChromeClient(new ProgressChromeClient());
        authWebView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);

        /**
         * Older WebView versions may store entered passwords; turn that off.
         */
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            authWebView.getSettings().setSavePassword(false);
        }
        /**
         * The following code is used to remove vulnerability in Android Platform
         */
        authWebView.removeJavascriptInterface("searchBoxJavaBridge_");
        authWebView.removeJavascriptInterface("accessibility");
        authWebView.removeJavascriptInterface("accessibilityTraversal");

        this.scrollView = (ScrollView) findViewById(R.id.sc_layout_options);
        videoCallToggle.setEnabled(false);

        sendSecondaryMessage(59);

        // setAlpha exists from API 11; this branch runs from API 12.
        if (android.os.Build.VERSION.SDK_INT > 11) {
            optionUiView.setAlpha(0.9f);
            countdownContainer.setAlpha(0.5f);
            blackoutLayout.setAlpha(0.5f);
        }

        controlsLayout.setOnClickListener(clickListener);
        cameraNameLayout.setOnClickListener(clickListener);
        armCountdownLayout.setOnClickListener(clickListener);
        motionAlarmLayout.setOnClickListener(clickListener);
        motionSensitivityLayout.setOnClickListener(clickListener);
        maxDurationLayout.setOnClickListener(clickListener);
        timeBetweenRecordingsLayout.setOnClickListener(clickListener);
        streamLayout.setOnClickListener(clickListener);
        tweetLayout.setOnClickListener(clickListener);
        sharedNameLayout.setOnClickListener(clickListener);
        privacyTextLayout.setOnClickListener(clickListener);
        twitterTipsDescText.setOnClickListener(clickListener);
        twitterTipsMoreLessText.setOnClickListener(clickListener);
        speakerVolumeLayout.setOnClickListener(clickListener);
        cameraSwitchView.setOnClickListener(clickListener);
        keypadIcon.setOnClickListener(clickListener);

        cameraBackView.setOnClickListener(clickListener);
        flashToggle.setOnClickListener(clickListener);
        backButton.setOnClickListener(clickListener);
        dimScreenButton.setOnClickListener(clickListener);
        allowAudioToggle.setOnClickListener(clickListener);
        allowVideoToggle.setOnClickListener(clickListener);
        allowRemoteToggle.setOnClickListener(clickListener);
        twitterAutoShareToggle.setOnClickListener(clickListener);
        twitterWarningToggle.setOnClickListener(clickListener);
        motionToggle.setOnClickListener(clickListener);
        detectAudioToggle.setOnClickListener(clickListener);
        recordFullVideoToggle.setOnClickListener(clickListener);
        blackOutToggle.setOnClickListener(clickListener);
        inputField.setOnClickListener(clickListener);
        twitterSharedNameEdit.setOnClickListener(clickListener);
        dummyLayout.setOnClickListener(clickListener);
        actionButton.setOnClickListener(clickListener);
        saveBrightnessSettings();
        // Without a connection the error is shown and camera selection is skipped.
        if (!AppUtils.isConnected()) {
            showCommunicationError();
        } else {
            initCameraSelection();
        }
        if (!CommandBuilder.hasFlash(context)) {
            deviceCommand.setFlashOn(-1);
            sendSecondaryMessage(28);
        }
        httpCommandPending = true;

        //Initialize WakeLock and WifiLock
        PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
        // Both locks are only created here, not acquired.
        wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "PPC_WAKE_LOCK");

        // The application context is used for WifiManager so the service does not hold on to this
        // activity.
        WifiManager wm = (WifiManager) this.context.getApplicationContext()
                .getSystemService(Context.WIFI_SERVICE);

        wifiLock = wm.createWifiLock("PPC_WIFI_LOCK");

        PPApp.prefs.setAppInForeground(true);

        GLSurfaceView glView = (GLSurfaceView) findViewById(R.id.gv_primary);

        setPreviewSurface(glView);
        // Camera2 is tried only above API 21, that is from API 22, and only when the device
        // reports support. Every other case falls back to Camera1. Both controllers get the same
        // 320x240 size as the preview defaults.
        if (android.os.Build.VERSION.SDK_INT > 21) {
            if(Camera2Controller.isCamera2Supported(this.context)) {
                cameraController = new Camera2Controller(context, 320, 240, cameraCallback, glView);
            }else{
                cameraController = new Camera1Controller(context, 320, 240, cameraCallback, glView);
            }
        }else{
            cameraController = new Camera1Controller(context, 320, 240, cameraCallback, glView);
        }
        // The flag keeps the receiver from being registered twice. Resetting it is what allows a
        // later registration.
        if (!this.batteryReceiverRegistered && PPApp.prefs.isBatteryMonitoringEnabled()){
            IntentFilter m_IntentBattery = new IntentFilter();
            m_IntentBattery.addAction(Intent.ACTION_BATTERY_CHANGED);
            registerReceiver(batteryReceiver, m_IntentBattery);
            this.batteryReceiverRegistered = true;
        }


    }

    public TextView infoText = null;
    public TextView summaryText = null;
    public View progressOverlay = null;
    private boolean networkReceiverRegistered = false;
    private boolean cameraReady = false;
    private boolean activityFinishing = false;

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
        autoStopHandler.postDelayed(restartRunnable, (1000L * 60L * 60L) * 12L);

        cameraController.startBackgroundThread();
        openCamera();

        if (AppUtils.isLoggedIn())
            appConfig.requestCloudSettings(TAG, this.deviceId, null);

        if (motionDetector == null)
            motionDetector = new MotionDetector(this, motionViewLayout, this, cameraController);
        // Gives the detector the size of the preview it draws motion over.
        if (!previewResized)
            resizePreview();

        stopMotionDetection();
        // isConnecting is still the value set in onStop here, because it is reset only at the end
        // of onResume. Motion reporting is therefore restarted only when resuming after a stop:
        // status 0 now, then 1 after 2000 ms.
        if (motionToggle.isChecked() && isConnecting) {
            deviceCommandListener.motionStatus(0, null);
            new Handler().postDelayed(new Runnable() {

                @Override
                public void run() {
                    deviceCommandListener.motionStatus(1, null);

                }
            }, 2000);
        }

        IntentFilter mNetworkStateFilter = new IntentFilter();
        mNetworkStateFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        // This flag records whether networkReceiver is registered. It keeps repeated resumes from
        // registering it twice and lets onStop unregister it only once.
        if (!networkReceiverRegistered) {
            registerReceiver(networkReceiver, mNetworkStateFilter);
            networkReceiverRegistered = true;
        }

        /*===== Show Help Overlay =======*/
        if (PPApp.preferences.shouldShowHelpOverlay())
            showHelpOverlay();

        if (detectionPaused)
            sendSecondaryMessage(79);

        motionDetector.setAlarmCallback(PPLocalCameraActivity.this);

        scheduleHttpCommand(5000);

        AspectFrameLayout layout = (AspectFrameLayout) findViewById(R.id.surfaceview);
        // The cast makes this real division: 4 / 3 gives 1.333 as a double, where int division
        // would give 1.
        layout.setAspectRatio((double) 4 / 3);

        cameraController.startPreview();
        handler.post(findRobotRunnable);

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
        autoStopHandler.removeCallbacks(restartRunnable);

        cameraController.stopPreview();

        // unregister listeners
        deviceManager.removeHandler(TAG);
        fileStore.removeHandler(TAG);
        virtuosoManager.removeHandler(TAG);
        appConfig.removeHandler(TAG);
        settingsManager.removeHandler(TAG);
        robotEventsManager.removeHandler(TAG);

        stopNoiseMonitoring();

        if (rtspStreamer != null) {
            rtspStreamer.stop();
            rtspStreamer = null;
            deviceCommandListener.streamStatus(0, null);
        }
        releaseCamera();
        cameraController.stopBackgroundThread();

        // unregisterReceiver throws IllegalArgumentException for a receiver that is not
        // registered. The flags are meant to prevent that, and the catch covers any mismatch.
        try {
            if (networkReceiverRegistered) {
                unregisterReceiver(networkReceiver);
                networkReceiverRegistered = false;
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

        if (motionCountdownTimer != null) {
            motionCountdownTimer.cancel();
            motionCountdownTimer = null;
        }

        // disconnect the bluetooth robot.
        if (bleRobotFinder != null) {
            bleRobotFinder.setAutoFind(false);
            bleRobotFinder.setDelegate(null);
            bleRobotFinder.stopScan();

            if (vantageController != null)
                vantageController.detach(context);
        }

        sendPrimaryMessage(13);
        stopHttpCommand();
        cancelPeriodicTimers();

        if (socketConnection != null)
            socketConnection.disconnect();

        wifiLock.release();
        wakeLock.release();

        if (AppUtils.isConnected())
            cameraReady = false;
        else
            cameraReady = true;

        if (rtspStreamer != null) {
            rtspStreamer.stop();
            rtspStreamer = null;
        }

        releaseCamera();

        httpCommandPending = false;
        if (motionDetector != null) {
            motionDetector.stopDetection();
            motionDetector = null;
        }

        // The tag is removed here only when the activity is not finishing and the app is active. A
        // finishing activity skips this call.
        if (!activityFinishing && PPApp.from(context).isForeground())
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
            cameraBackView.setVisibility(View.INVISIBLE);
            backButton.setVisibility(View.VISIBLE);
            controlsView.setVisibility(View.GONE);
            streamingOptionsView.setVisibility(View.GONE);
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

            if (rtspStreamer != null) {
                rtspStreamer.stop();
                rtspStreamer = null;
                deviceCommandListener.streamStatus(0, null);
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

            stopHttpCommand();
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
            cameraController.startPreview();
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
            motionDetector = new MotionDetector(this, motionViewLayout, this, cameraController);

        motionDetector.setFrameWidth(previewWidth);
        motionDetector.setFrameHeight(previewHeight);
        motionDetector.setFramesPerSecond(previewFps);
        motionDetector.configureSensitivity(deviceCommand.getMotionSensitivity(), audioStatus);
    }

    private Runnable clearTagRunnable = new Runnable() {

        @Override
        public void run() {
            PPApp.removeTag(TAG);
        }
    };

    public void initCameraSelection() {
        if (deviceCommand == null) {
            deviceCommand = new PPDeviceCommand(true);
            deviceCommand.setCommandListner(deviceCommandListener);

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
        noiseRecorder = new AudioRecorder();
        noiseRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
        noiseRecorder.setOutputFormat(MediaRecorder.OutputFormat.THREE_GPP);
        noiseRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
        noiseRecorder.setThreshold(11);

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

        noiseRecorder.startRecording();
        animHandler.postDelayed(noiseRunnable, 300);
    }

    /**
     * noiseRecorder may still be null when onStop runs before initCameraSelection has created
     * it.
     */
    public void stopNoiseMonitoring() {
        Logger.debug("Noise", "==== Stop Noise Monitoring===");
        animHandler.removeCallbacks(noiseRunnable);

        if (noiseRecorder != null)
            noiseRecorder.stopRecording();
    }

    private static boolean isBluetoothEnabled() {
        BluetoothAdapter mBluetoothAdapter = BluetoothAdapter
                .getDefaultAdapter();
        return (mBluetoothAdapter.isEnabled());
    }

    private void connectRobot() {
        // The robot is taken from the finder, so a search must have found one before this runs.
        armPosition.reset();

        vantageController = bleRobotFinder.getRobot();
        vantageController.attach(context);
        vantageController.setListener(this);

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
        // (1000 * 60) * 1 / 2 = 30000 ms. onRobotStopped uses this value as the delay before the
        // next sequence step. It is 0 until a vantage move has been commanded.
        vantageDwellTime = (1000 * 60) * 1 / 2; // 30 seconds
        CameraPreset point = deviceCommand.getVantagePointAtIndex(vpPosition);

        vantageController.moveToVantage(point.getHorizontalRotationValue(), point.getVerticalRotationValue(),
                point.getZoomValue());
    }

    @Override
    public void onRobotMoving() {
        // Pause motion detection while the robot moves.
        if (deviceCommand.getStreamStatus() == 0
                && deviceCommand.getMotionStatus() == 1) {
            if (motionDetector != null)
                motionDetector.setMotionEnabled(false);
            if (motionCountdownTimer != null)
                motionCountdownTimer.cancel();

            if (deviceCommand.getStreamMode() == 3 && !isBusy && progressOverlay != null)
                progressOverlay.setVisibility(View.GONE);
        }
        Logger.debug(TAG, "Robot is moving...");
    }

    private void startMotionCountDown() {
        int seconds = deviceCommand.getMotionCountDownTime();
        motionCounterText.setText(String.valueOf(seconds));

        // The total time is in milliseconds with a tick every second. For example, 10 seconds
        // gives 10000 ms and ten ticks.
        motionCountdownTimer = new MotionCountdownTimer(seconds * 1000, 1000);
        motionCountdownTimer.start();

        configureMotionDetector(deviceCommand.getAudioStreaming());
        motionDetector.setMaxRecordTime(deviceCommand.getMotionRecordSeconds());
    }

    @Override
    public void onRobotStopped() {
        // Re-enable motion detection 2 seconds after the robot stops.
        if (deviceCommand.getStreamStatus() == 0
                && deviceCommand.getMotionStatus() == 1) {
            // Removing the pending run first means back-to-back stops re-enable detection only
            // once, 2000 ms after the last stop.
            handler.removeCallbacks(enableMotionRunnable);
            handler.postDelayed(enableMotionRunnable, 2000);
            Logger.debug(TAG, "Enable Motion Runnable");
        }

        scheduleVantageSequence(vantageDwellTime);
        Logger.debug(TAG, "Robot stopped moving.");
    }

    @Override
    public void onRemoteCommand() {
        Logger.debug(TAG, "Robot received remote command.");
    }

    @Override
    public boolean isFrontCamera() {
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

        tvHelpOverLay.setTypeface(PPApp.iconTypeface);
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
                        deviceCommandListener
                                .cameraName(deviceCommand.getCameraName());
                        InputMethodManager imm = (InputMethodManager) context
                                .getSystemService(Context.INPUT_METHOD_SERVICE);
                        imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
                    } else {
                        inputField.clearFocus();
                        deviceCommand.setCameraName(sCameraName);
                        deviceCommandListener.cameraName(sCameraName);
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

        twitterSharedNameEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {

            @Override
            public boolean onEditorAction(TextView v, int actionId,
                                          KeyEvent event) {
                if ((event != null && (event.getKeyCode() == KeyEvent.KEYCODE_ENTER))
                        || (actionId == EditorInfo.IME_ACTION_DONE)) {
                    twitterSharedNameEdit.clearFocus();
                    // The name is taken as typed and may be empty. Message 48 follows.
                    fullUserName = twitterSharedNameEdit.getText().toString();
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
        privacyWarningText.setOnEditorActionListener(new TextView.OnEditorActionListener() {

            @Override
            public boolean onEditorAction(TextView v, int actionId,
                                          KeyEvent event) {
                if ((event != null && (event.getKeyCode() == KeyEvent.KEYCODE_ENTER))
                        || (actionId == EditorInfo.IME_ACTION_DONE)) {
                    privacyWarningText.clearFocus();
                    deviceCommand
                            .setPrivacyWarningText(privacyWarningText
                                    .getText().toString());
                    deviceCommandListener
                            .privacyText(privacyWarningText.getText()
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

    public TextView hintText = null;
    public EditText primaryInput = null;
    public EditText secondaryInput = null;
    public boolean previewResized = false;


    /**
     * While streaming, focus goes through the streamer. Otherwise the controller runs an
     * autofocus.
     */
    public void refreshPreview() {
        if (isStreaming) {
            rtspStreamer.autoFocus(autoFocusCallback);
        } else {
            cameraController.autoFocus();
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
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        scrollView.smoothScrollBy(0, mY);
                    }
                });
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
        authorizeUrl = PPApp.getServerUrl() + "/auth/authorize/2?PRESENCE_API_KEY=" + PPApp.settings.getApiKey();
        authWebView.loadUrl(authorizeUrl);
        loadingBar.setProgress(0);
    }

    /**
     * Stops motion detection; does nothing when no detector exists.
     */
    public void stopMotionDetection() {
        if (motionDetector != null) {
            motionDetector.stopDetection();
        }
    }

    /**
     * Starts the RTSP stream only once, and only while an HTTP command is pending; a second call
     * while isStreaming is true returns at once. Until streamingInfo names a video server it
     * reposts startStreamingRunnable every 2000 ms, so the attempt repeats until the server is known or the
     * conditions above stop holding.
     */
    public void startStreaming() {
        if (isStreaming || !httpCommandPending)
            return;

        // Try again later until the video server is known.
        if (streamingInfo.sVideoServer == null) {
            handler.postDelayed(startStreamingRunnable, 2000);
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
        // stopStreaming reopens the camera only if an HTTP command is still pending.
        releaseCamera();

        // The GL preview and the streaming SurfaceView swap visibility here; showSurfaceViews in
        // stopStreaming is the way back.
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

        int cameraid = cameraController.getCameraId();
        rtspStreamer = new RtspStreamer(context, svPrimarySurfaceView, streamingInfo, virtuosoManager.isEnabled(),
                connectionHandler, deviceCommand, cameraid, isfront);

        rtspStreamer.start();

        // lastCameraIndex flips between front and back only when the stored index matches this
        // activity's cameraIndex; otherwise it keeps its value.
        if (PPApp.settings.getCameraIndex(PPApp.settings.getUserId()) == this.cameraIndex) {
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
     * streamer existed, so with rtspStreamer null the flag is left as it was.
     */
    public void stopStreaming() {
        Logger.debug(TAG, "stopStreaming() >>");

        sendSecondaryMessage(31);
        sendSecondaryMessage(34);

        if (rtspStreamer != null) {
            rtspStreamer.release();
            rtspStreamer = null;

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
    public synchronized void startHttpCommand() {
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

    public void stopHttpCommand() {
        // The stop request is a separate task on the pool, so it can run while the long poll task
        // is still blocked.
        StopPollTask stopLPT = new StopPollTask(context, hostName, port, deviceId, commandHandler);
        stopLPT.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

        Logger.debug(TAG, "stopHttpCommand()");

    }

    /**
     * Fills deviceCommand and the PPApp.settings entries with first-run values. The key strings are the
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

        if (PPApp.settings.getString(deviceId + "ppc.warningText") == null) {
            deviceCommand.setPrivacyWarningText(context.getString(R.string.text_default_privacy_warning_text));
        } else {
            deviceCommand.setPrivacyWarningText(PPApp.settings.getString(deviceId + "ppc.warningText"));
        }

        deviceCommand.setTwitterWarningStatus(0);
        deviceCommand.setTwitterStatus(0);
        deviceCommand.setTwitterAutoShare(0);
        deviceCommand.setTwitterDescription("Checkout video on my Android ");
        deviceCommand.setBlackOutScreenOn(0);
        deviceCommand.setMotionActivatedAlarm(0);

        PPApp.settings.saveInt(1, "selectedCamera");
        PPApp.settings.saveInt(-1, "ppc.flashOn");
        PPApp.settings.saveInt(30, "ppc.motionCountDownTime");
        PPApp.settings.saveInt(0, "ppc.motionSensitivity");
        PPApp.settings.saveInt(1800, "ppc.rapidMotionStatus");
        PPApp.settings.saveInt(30, "ppc.recordSeconds");
        PPApp.settings.saveInt(1, "audioStreaming");
        PPApp.settings.saveInt(1, "videoStreaming");
        PPApp.settings.saveInt(1, "accessCameraSettings");
        PPApp.settings.saveString(context.getString(R.string.text_default_privacy_warning_text), "ppc.warningText");
        PPApp.settings.saveInt(0, "ppc.twitterStatus");
        PPApp.settings.saveInt(0, "twitterAutoShare");
        PPApp.settings.saveString("Checkout video on my Android ", "twitterDescription");
        PPApp.settings.saveInt(0, "ppc.blackoutScreenOn");
        PPApp.settings.saveInt(0, "motionStatusParam");
        PPApp.settings.saveInt(0, "ppc.warningStatus");
        // The camera name key carries the install id as a suffix.
        PPApp.settings.saveString(cameraName, "ppc.cameraName::" + AppUtils.getInstallId(context));
        PPApp.settings.saveString(TimeZone.getDefault().getID(), "timeZoneId");
        PPApp.settings.saveInt(0, "ppc.recordFullDuration");
        PPApp.settings.saveInt(0, "ppc.motionAlarm");

        Logger.debug("CAMERA_OPTION", "Defaults SELECTED_CAMERA = -1");
        Logger.debug("CAMERA_OPTION", "Defaults SELECTED_CAMERA = 4");
    }

    /**
     * Setters run in the order shown, so later calls win: the camera name from the
     * install-specific key replaces the cameraName field, and the stored warning status replaces
     * the 0 set just before it.
     */
    private void loadSavedOptions() {
        deviceCommand.setSelectedCamera(PPApp.settings.getInt("selectedCamera"));
        deviceCommand.setMotionCountDownTime(PPApp.settings.getInt("ppc.motionCountDownTime"));
        deviceCommand.setMotionSensitivity(PPApp.settings.getInt("ppc.motionSensitivity"));
        deviceCommand.setRapidMotionStatus(PPApp.settings.getInt("ppc.rapidMotionStatus"));
        deviceCommand.setMotionRecordSeconds(PPApp.settings.getInt("ppc.recordSeconds"));
        deviceCommand.setAudioStreaming(PPApp.settings.getInt("audioStreaming"));
        deviceCommand.setVideoStreaming(PPApp.settings.getInt("videoStreaming"));
        deviceCommand.setAccessCameraSettings(PPApp.settings.getInt("accessCameraSettings"));
        deviceCommand.setCameraName(cameraName);

        // The lookup key is deviceId followed by "ppc.warningText", unlike the plain
        // "ppc.warningText" key in applyDefaultOptions. When nothing is found, the default string
        // resource is used.
        if (PPApp.settings.getString(deviceId + "ppc.warningText") == null) {
            deviceCommand.setPrivacyWarningText(context.getString(R.string.text_default_privacy_warning_text));
        } else {
            deviceCommand.setPrivacyWarningText(PPApp.settings.getString(deviceId + "ppc.warningText"));
        }

        deviceCommand.setTwitterWarningStatus(0);
        deviceCommand.setTwitterStatus(PPApp.settings.getInt("ppc.twitterStatus"));
        deviceCommand.setTwitterAutoShare(PPApp.settings.getInt("twitterAutoShare"));
        deviceCommand.setTwitterWarningStatus(PPApp.settings.getInt("ppc.warningStatus"));
        deviceCommand.setTwitterDescription(PPApp.settings.getString("twitterDescription"));
        deviceCommand.setMotionStatus(PPApp.settings.getInt("motionStatusParam"));
        deviceCommand.setCameraName(PPApp.settings.getString("ppc.cameraName::" + AppUtils.getInstallId(context)));
        deviceCommand.setTimeZone(PPApp.settings.getString("timeZoneId"));
        deviceCommand.setAlwaysRecordMaxStatus(PPApp.settings.getInt("ppc.recordFullDuration"));
        deviceCommand.setMotionActivatedAlarm(PPApp.settings.getInt("ppc.motionAlarm"));

        Logger.debug("CAMERA_OPTION", "Previous SELECTED_CAMERA = " + PPApp.settings.getInt("selectedCamera"));
        Logger.debug("CAMERA_OPTION", "Previous FLASH_ON = " + PPApp.settings.getInt("ppc.flashOn"));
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
            cameraController.closeCamera();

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
     * The device id sent is AppUtils.getDeviceId followed by "::" and the user id. A JSONException
     * from a put is caught inside, so the request is still sent with whatever fields were set.
     */
    public void sendDeviceParameters() {
        try {
            Object[] deviceParameters = CommandBuilder.buildDeviceParameters(deviceCommand);

            JSONObject jsonObj = new JSONObject();
            String sDeviceId = AppUtils.getDeviceId(context) + "::" + PPApp.settings.getUserId();
            try {
                jsonObj.put("HostName", hostName);
                jsonObj.put("Port", port);
                jsonObj.put("EspToken", PPApp.settings.getEspToken());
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
            String sDeviceId = AppUtils.getDeviceId(context) + "::" + PPApp.settings.getUserId();
            try {
                jsonObj.put("HostName", hostName);
                jsonObj.put("Port", port);
                jsonObj.put("EspToken", PPApp.settings.getEspToken());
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
            String sDeviceId = AppUtils.getDeviceId(context) + "::" + PPApp.settings.getUserId();
            try {
                jsonObj.put("HostName", hostName);
                jsonObj.put("Port", port);
                jsonObj.put("EspToken", PPApp.settings.getEspToken());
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
            String sDeviceId = AppUtils.getDeviceId(context) + "::" + PPApp.settings.getUserId();
            try {
                jsonObj.put("HostName", hostName);
                jsonObj.put("Port", port);
                jsonObj.put("EspToken", PPApp.settings.getEspToken());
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
            String sDeviceId = AppUtils.getDeviceId(context) + "::" + PPApp.settings.getUserId();
            try {
                jsonObj.put("HostName", hostName);
                jsonObj.put("Port", port);
                jsonObj.put("EspToken", PPApp.settings.getEspToken());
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
            jsonObj.put("EspToken", PPApp.settings.getEspToken());
            jsonObj.put("deviceId", deviceId);
            jsonObj.put("TAG", TAG);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        commandDispatcher.sendWithStreamingInfo(600, jsonObj, streamingInfo);
    }

    /**
     * Must run after the layout is set, because it looks up views by id. It needs
     * PPApp.iconTypeface to be loaded, since every glyph comes from that icon font.
     */
    private void initIcons() {
        // Keypad
        keypadIcon = (TextView) findViewById(R.id.tv_camera_keypad);
        keypadIcon.setTypeface(PPApp.iconTypeface);
        keypadIcon.setText("\uEA83");

        // Motion Detection
        TextView panelMotionDetection = (TextView) findViewById(R.id.iv_motion_detection);
        panelMotionDetection.setTypeface(PPApp.iconTypeface);
        panelMotionDetection.setText("\uEA57");

        // Streaming
        TextView panelStreaming = (TextView) findViewById(R.id.iv_streaming);
        panelStreaming.setTypeface(PPApp.iconTypeface);
        panelStreaming.setText("\uEA52");

        TextView ivVantagePoint = (TextView) findViewById(R.id.iv_vantage_points);
        ivVantagePoint.setTypeface(PPApp.iconTypeface);
        ivVantagePoint.setText("\uEA7C");

        // Twitter
        TextView panelTwitterConnection = (TextView) findViewById(R.id.iv_twitter_connection);
        panelTwitterConnection.setTypeface(PPApp.iconTypeface);
        panelTwitterConnection.setText("\uEA66");

        // Camera Name
        TextView panelCameraName = (TextView) findViewById(R.id.iv_camera_name);
        panelCameraName.setTypeface(PPApp.iconTypeface);
        panelCameraName.setText("\uEA15");
        // Flash View as Text
        flashIcon = (TextView) findViewById(R.id.iv_camera_flash);
        flashIcon.setTypeface(PPApp.iconTypeface);
        flashIcon.setText("\uEA29");

        // Allow Remote Control
        TextView panelAllowRemoteControl = (TextView) findViewById(R.id.iv_allow_remote_control);
        panelAllowRemoteControl.setTypeface(PPApp.iconTypeface);
        panelAllowRemoteControl.setText("\uEA52");

        // Record After Motion Detection
        TextView panelMotionRecording = (TextView) findViewById(R.id.iv_record_motion);
        panelMotionRecording.setTypeface(PPApp.iconTypeface);
        panelMotionRecording.setText("\uEA57");

        // Allow Video
        TextView panelAllowVideo = (TextView) findViewById(R.id.iv_allow_video_streaming);
        panelAllowVideo.setTypeface(PPApp.iconTypeface);
        panelAllowVideo.setText("\uEA6A");

        // Allow Audio
        TextView panelAllowAudio = (TextView) findViewById(R.id.iv_allow_audio_streaming);
        panelAllowAudio.setTypeface(PPApp.iconTypeface);
        panelAllowAudio.setText("\uEA3F");

        // Privacy Warning
        TextView panelPrivacyWarning = (TextView) findViewById(R.id.iv_privacy_warning);
        panelPrivacyWarning.setTypeface(PPApp.iconTypeface);
        panelPrivacyWarning.setText("\uEA3B");

        // Twitter Share
        TextView panelTwitterShare = (TextView) findViewById(R.id.iv_twitter_share);
        panelTwitterShare.setTypeface(PPApp.iconTypeface);
        panelTwitterShare.setText("\uEA66");

        // Speaker Volume Icon
        TextView panelSpeakerVolume = (TextView) findViewById(R.id.iv_speaker_volume_icon);
        panelSpeakerVolume.setTypeface(PPApp.iconTypeface);
        panelSpeakerVolume.setText("\uEA6E");
    }

    /**
     * The task runs on the Timer's own thread, not the UI thread. deviceCommand must still be
     * non-null when it fires. Any earlier timer is cancelled first, so only one is ever pending.
     */
    private void scheduleAutoDim(long delay) {
        cancelAutoDim();
        autoDimTimer = new Timer();
        autoDimTask = new TimerTask() {
            @Override
            public void run() {
                // Dims only while the blackout screen is off.
                if (PPLocalCameraActivity.deviceCommand.getBlackOutScreenOn() == 0) {
                    sendPrimaryMessage(39);
                    sendSecondaryMessage(39);
                }
            }
        };
        autoDimTimer.schedule(autoDimTask, delay);
    }

    /**
     * Cancels both the timer and the task and nulls them, so calling this twice is harmless.
     */
    private void cancelAutoDim() {
        if (autoDimTimer != null) {
            autoDimTimer.cancel();
            autoDimTimer = null;
        }
        if (autoDimTask != null) {
            autoDimTask.cancel();
            autoDimTask = null;
        }
    }

    /**
     * context must be set before this is called. Nothing happens unless the platform reports BLE
     * and isSdkAtLeastEight() also agrees.
     */
    public void findRobot() {
        if (context.getPackageManager().hasSystemFeature("android.hardware.bluetooth_le") && isSdkAtLeastEight()) {
            armPosition = new ArmPosition();
            bleRobotFinder = BluetoothRobotManager.getInstance(true);
            bleRobotFinder.setDelegate(robotListener);
            // state 4: a robot is already connected
            if (bleRobotFinder.getStatus() == 4) {
                connectRobot();
            } else {
                Logger.debug("PPLocalCameraActivityBLE", "findRobot()");
                if (PPApp.settings.isBleScanEnabled()) {
                    bleRobotFinder.startScan();
                }
            }
            // The scan runnable is posted after 300000 ms (5 minutes), whether a robot was already
            // connected or a scan was started.
            handler.postDelayed(robotScanRunnable, 300000L);
        }
    }

    /**
     * The current camera is released first, so only one camera is ever held open. A nonzero result
     * from openCamera shows the permission message and leaves the screen.
     */
    public void openCamera() {
        releaseCamera();
        cameraIndex = deviceCommand.getSelectedCamera();
        int result = cameraController.openCamera(cameraIndex);
        if (result != 0) {
            Toast.makeText(context, getString(R.string.err_msg_request_camera_permission), Toast.LENGTH_LONG)
                    .show();
            onBackPressed();
        }
    }

    public EditText secondInputField = null;

    public TextView keypadIcon = null;

    /**
     * Re-finds the layout and always hides the continue-watching button. Only states 0 (hide) and
     * 1 (no network) change anything; any other value leaves the layout as it was.
     */
    private void updatePlayProgress(int iProgress) {
        playProgressLayout = (View) findViewById(R.id.lay_playProgress);

        Button m_btnContinueWatching = (Button) playProgressLayout.findViewById(R.id.btn_continue_watching);
        m_btnContinueWatching.setVisibility(View.GONE);

        TextView tv_Progress = (TextView) playProgressLayout.findViewById(R.id.tv_playProgress);

        switch (iProgress) {
            case 0: //Hide
                playProgressLayout.setVisibility(View.GONE);
                break;

            case 1: //no network
                playProgressLayout.setVisibility(View.VISIBLE);
                tv_Progress.setText(context.getString(R.string.text_state_no_network));
                if (progressBar != null)
                    progressBar.setProgress(0);
                break;

            default:
                break;
        }
    }

    /**
     * When isConnected() is false, reconnect() is tried first, and a new connection to streamUrl is
     * opened only if reconnect() returns false. When isConnected() is true, the helper is replaced
     * only during a reconnect.
     */
    private void connectStream() throws ws.client.core.SocketConnectionException, URISyntaxException {


        if (!socketConnection.isConnected()) {
            boolean bReturn = socketConnection.reconnect();
            if (!bReturn)
                socketConnection.connect(new URI(streamUrl), socketHandler);
        } else {
            if (isReconnecting) {
                socketConnection = null;
                socketConnection = new ws.client.core.SocketConnection();

                socketConnection.connect(new URI(streamUrl), socketHandler);

            } else {
                backButton.setEnabled(true);
            }
        }

        // The reconnect flag covers a single call. It is cleared whatever branch ran.
        isReconnecting = false;
    }

    /**
     * These timers are static, so they are shared by every instance of this activity. This cancels
     * whichever instance scheduled them.
     */
    private static void cancelPeriodicTimers() {
        if (httpCommandTimer != null) {
            httpCommandTimer.cancel();
            httpCommandTimer = null;
            Logger.debug(TAG, "Timer canceled");
        }

        if (httpCommandTask != null) {
            httpCommandTask.cancel();
            httpCommandTask = null;
            Logger.debug(TAG, "Timer Task canceled");
        }

    }

    // Repeats the pending HTTP command every delay ms, starting after 20 seconds
    public void scheduleHttpCommand(long delay) {
        httpCommandTimer = new Timer();
        httpCommandTask = new TimerTask() {
            @Override
            public void run() {
                // Checked on every tick, so clearing the flag pauses the repeats without
                // cancelling the timer.
                if (PPLocalCameraActivity.httpCommandPending)
                    startHttpCommand();
            }
        };
        httpCommandTimer.schedule(httpCommandTask, 1000 * 20, delay);
    }

    public void setArmCountdownText(int m_CountDownValueInSecond) {
        TextView m_tvArmAfterCountdownSubtext = (TextView) armCountdownLayout.findViewById(R.id.tv_arm_after_countdown_subtext);
        m_tvArmAfterCountdownSubtext.setText(formatDuration(m_CountDownValueInSecond));
    }

    public void setMotionAlarmText(int times) {
        TextView tvArmAfterMotionActivatedAlarmSubtext = (TextView) motionAlarmLayout.findViewById(R.id.tv_arm_after_motion_alarm_subtext);
        tvArmAfterMotionActivatedAlarmSubtext.setText(getMotionAlarmLabel(times));
    }

    public void setSensitivityText(int sensitivity) {
        TextView m_tvArmAfterSensitivitySubtext = (TextView) motionSensitivityLayout.findViewById(R.id.tv_arm_after_sensitivity_subtext);
        m_tvArmAfterSensitivitySubtext.setText(getSensitivityLabel(sensitivity));
    }

    public void setMaxRecordTimeText(int m_MaxRecordTime) {
        TextView m_tvMaxRecordingTimeSubText = (TextView) maxDurationLayout.findViewById(R.id.tv_max_record_time_subtext);
        m_tvMaxRecordingTimeSubText.setText(formatDuration(m_MaxRecordTime) + "");
    }

    public void setTimeBetweenRecordingsText(int m_TimeBetweenRecordings) {
        TextView m_tvTimeBetweenRecordingsSubtext = (TextView) timeBetweenRecordingsLayout.findViewById(R.id.tv_time_between_recordings_subtext);
        // Anything up to 60 seconds is shown as "as fast as possible". This matches the picker,
        // which clamps stored values to at least 60.
        if (m_TimeBetweenRecordings <= 60)
            m_tvTimeBetweenRecordingsSubtext.setText(context.getResources().getString(R.string.text_record_as_fast_as_possible));
        else {
            String sTimeRecordings = formatDuration(m_TimeBetweenRecordings);
            if (sTimeRecordings != null) {
                // Compares against the formatted text, so this only matches when the time_min
                // string renders as "min".
                if (sTimeRecordings.equals("1 min"))
                    m_tvTimeBetweenRecordingsSubtext.setText(context.getResources().getString(R.string.text_record_as_fast_as_possible));
                else
                    m_tvTimeBetweenRecordingsSubtext.setText(sTimeRecordings);
            }
        }
    }

    /**
     * Maps a picker value onto both the alarm and music streams. For example current 5, max 10 and
     * a stream maximum of 15 gives (int)(15 * 0.5) = 7. The fraction truncates, and current == max
     * is handled separately so the top step always reaches the stream's own maximum. Zero or
     * negative current is passed through unscaled.
     */
    public void setSpeakerVolume(int current, int max) {
        deviceCommand.setSpeakerVolume(current);
        AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        int iRealMusicVolume = current;
        int iRealAlarmVolume = current;
        if (current > 0) {
            int iMaxMusicValue = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
            int iMaxAlarmValue = audioManager.getStreamMaxVolume(AudioManager.STREAM_ALARM);
            if (current == max) {
                iRealMusicVolume = iMaxMusicValue;
                iRealAlarmVolume = iMaxAlarmValue;
            } else if (current != 0) {
                float flPercent = (float) current / (float) max;
                iRealMusicVolume = (int) (iMaxMusicValue * flPercent);
                iRealAlarmVolume = (int) (iMaxAlarmValue * flPercent);
            }
        }
        audioManager.setStreamVolume(AudioManager.STREAM_ALARM, iRealAlarmVolume, 0);
        audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, iRealMusicVolume, 0);

        TextView volumeSubText = (TextView) speakerVolumeLayout.findViewById(R.id.tv_speaker_volume_subtext);
        volumeSubText.setText(formatVolume(current, max));
    }

    /**
     * Integer division runs before Math.round, so the percentage is already truncated. For example
     * 7 of 15 gives 700 / 15 = 46 and shows "46%". max must be nonzero. A result of 0 shows the
     * muted label, not "0%".
     */
    public String formatVolume(int current, int max) {
        String sVolume;
        int volume = Math.round(current * 100 / max);

        if (volume == 0)
            sVolume = context.getResources().getString(R.string.speaker_volume_muted);
        else {
            sVolume = getString(R.string.speaker_volume_sub, volume) + "%";
        }

        return sVolume;
    }

    /**
     * Whole minutes drop the seconds part. For example 45 gives "45 sec", 120 gives "2 min" and
     * 125 gives "2 min" followed by "5 sec". Any value under 60 stays in seconds.
     */
    public String formatDuration(int MaxRecordTime) {
        String m_strTime = "";
        if (MaxRecordTime / 60 == 0)
            m_strTime = MaxRecordTime + " " + PPApp.appContext.getString(R.string.time_sec);
        else if (MaxRecordTime % 60 == 0)
            m_strTime = MaxRecordTime / 60 + " " + PPApp.appContext.getString(R.string.time_min);
        else
            m_strTime = MaxRecordTime / 60 + " " + PPApp.appContext.getString(R.string.time_min) + MaxRecordTime % 60 + " " + PPApp.appContext.getString(R.string.time_sec);

        return m_strTime;
    }

    /**
     * Only 0, 10, 20, 30 and 40 have labels. Any other value shows a placeholder and is logged.
     */
    public String getSensitivityLabel(int sensitivity) {
        String sSensitivity;
        switch (sensitivity) {
            case 0:
                sSensitivity = getString(R.string.sensitivity_tiny);
                break;
            case 10:
                sSensitivity = getString(R.string.sensitivity_small);
                break;
            case 20:
                sSensitivity = getString(R.string.sensitivity_normal);
                break;
            case 30:
                sSensitivity = getString(R.string.sensitivity_large);
                break;
            case 40:
                sSensitivity = getString(R.string.sensitivity_huge);
                break;
            default:
                sSensitivity = "INVALID SETTING!!!";
                Logger.debug(TAG, "sensitivity = " + sensitivity);
        }
        return sSensitivity;
    }

    /**
     * Valid values are 0 through 4. Anything else shows a placeholder and is logged.
     */
    public String getMotionAlarmLabel(int times) {
        String sMotionValue;
        Logger.debug(TAG, "HumanReadableMotionAlarm = " + times);
        switch (times) {
            case 0:
                sMotionValue = context.getResources().getString(R.string.video_setting_disable_text);
                break;
            case 1:
                sMotionValue = context.getResources().getString(R.string.motion_alarm_sound);
                break;
            case 2:
                sMotionValue = context.getResources().getString(R.string.motion_alarm_beep_1_time);
                break;
            case 3:
                sMotionValue = context.getResources().getString(R.string.motion_alarm_beep_2_time);
                break;
            case 4:
                sMotionValue = context.getResources().getString(R.string.motion_alarm_beep_3_time);
                break;
            default:
                sMotionValue = "INVALID SETTING!!!";
                Logger.debug(TAG, "motion activate alarm = " + times);
        }
        return sMotionValue;
    }

    /**
     * The picker shows max - min as one entry per step, inclusive. For example min 0, max 40, step
     * 10 needs 5 entries. step must be positive. The data is rebuilt only when the entry count
     * differs, so a picker reused with the same count keeps its old labels.
     */
    public void initWheelPicker(final View v, final int min, final int max, final int step, int currentValue) {
        final WheelPicker wheelPicker = (WheelPicker) v.findViewById(R.id.wheelpicker);
        int iCurrentSize = wheelPicker.getData().size();
        int iNeededSize = ((Math.abs(max - min)) / step) + 1;
        boolean bNeedsInit = false;

        if (iCurrentSize != iNeededSize)
            bNeedsInit = true;

        switch (v.getId()) {
            case R.id.layout_motion_alarm:
                if (bNeedsInit) {
                    List<String> arrBeeps = new ArrayList<>(iNeededSize);
                    for (int i = min; i <= max; i += step) {
                        arrBeeps.add(getMotionAlarmLabel(i));
                    }
                    wheelPicker.setData(arrBeeps);
                }
                break;

            case R.id.layout_motion_sensitivity:
                if (bNeedsInit) {
                    List<String> arrSensitivity = new ArrayList<>(iNeededSize);
                    for (int i = min; i <= max; i += step) {
                        arrSensitivity.add(getSensitivityLabel(i));
                    }
                    wheelPicker.setData(arrSensitivity);
                }
                break;

            case R.id.layout_speaker_volume:
                if (bNeedsInit) {
                    List<String> arrVolume = new ArrayList<>(iNeededSize);
                    for (int i = min; i <= max; i += step) {
                        arrVolume.add(formatVolume(i, max));
                    }
                    wheelPicker.setData(arrVolume);
                }
                break;

            default:
                if (bNeedsInit) {
                    List<String> arrSeconds = new ArrayList<>(iNeededSize);
                    for (int i = min; i <= max; i += step) {
                        arrSeconds.add(formatDuration(i));
                    }
                    wheelPicker.setData(arrSeconds);
                }
                break;
        }

        // Inverse of the position * step + min used in the listener. For example current 20, min
        // 0, step 10 selects position 2.
        wheelPicker.setSelectedItemPosition((currentValue - min) / step);

        // A value of 0 means settings access is off, so the user cannot change the picker.
        if (deviceCommand.getAccessCameraSettings() == 0) {
            wheelPicker.setEnabled(false);
        } else {
            wheelPicker.setEnabled(true);
        }

        // The listener is attached only when the data is rebuilt. It keeps the v, min and step
        // from that call.
        if (bNeedsInit) {
            wheelPicker.setOnItemSelectedListener(new WheelPicker.OnItemSelectedListener() {
                @Override
                public void onItemSelected(WheelPicker picker, Object data, int position) {
                    int mDisplay;
                    switch (v.getId()) {
                        case R.id.layout_motion_countdown:
                            // Each case stores the value on the shared deviceCommand, signals the
                            // primary handler, then sends it to the device.
                            mDisplay = (position * step) + min;
                            deviceCommand.setMotionCountDownTime(mDisplay);
                            sendPrimaryMessage(14);
                            deviceCommandListener.motionCountDownTime(deviceCommand.getMotionCountDownTime());
                            break;
                        case R.id.layout_motion_alarm:
                            mDisplay = (position * step) + min;
                            deviceCommand.setMotionActivatedAlarm(mDisplay);
                            // A value of 0 turns the motion alarm off, so the detector is stopped.
                            // Any other value starts it only if it is not already running, and
                            // prepare() always comes before start().
                            if (mDisplay == 0) {
                                if (motionDetector != null)
                                    motionDetector.stopDetection();
                            } else {
                                if (motionDetector != null && !motionDetector.isRunning()) {
                                    motionDetector.prepare();
                                    motionDetector.start();
                                }
                            }
                            sendPrimaryMessage(77);
                            deviceCommandListener.motionActivatedAlarm(deviceCommand.getMotionActivatedAlarm(), null);
                            break;
                        case R.id.layout_motion_sensitivity:
                            mDisplay = (position * step) + min;
                            deviceCommand.setMotionSensitivity(mDisplay);
                            sendPrimaryMessage(69);
                            deviceCommandListener.motionSensitivity(deviceCommand.getMotionSensitivity(),
                                    null);
                            break;
                        case R.id.layout_record_motion_max_duration:
                            mDisplay = (position * step) + min;
                            deviceCommand.setMotionRecordSeconds(mDisplay);
                            sendPrimaryMessage(41);
                            deviceCommandListener.motionRecordSeconds(deviceCommand.getMotionRecordSeconds(),
                                    null);
                            break;
                        case R.id.layout_time_between_recordings:
                            mDisplay = (position * step) + min;
                            if (mDisplay <= 60)
                                mDisplay = 60; // the interval does not go below 60
                            deviceCommand.setRapidMotionStatus(mDisplay);
                            sendPrimaryMessage(42);
                            deviceCommandListener.rapidMotionStatus(deviceCommand.getRapidMotionStatus());
                            break;
                        case R.id.layout_speaker_volume:
                            mDisplay = (position * step) + min;
                            deviceCommand.setSpeakerVolume(mDisplay);
                            sendPrimaryMessage(83);
                            deviceCommandListener.speakerVolume(deviceCommand.getSpeakerVolume(),
                                    null);
                            break;
                        case R.id.layout_option_vantage_point_time:
                            mDisplay = (position * step) + min;
                            deviceCommand.setVantagePointTimer(vantagePointIndex, mDisplay);
                            sendPrimaryMessage(86);
                            deviceCommandListener.robotVantageTimer(deviceCommand.getVantagePointAtIndex(vantagePointIndex), null);
                            break;
                        default:
                            break;
                    }


                }
            });
        }
    }


    public void refreshSettings() {
        inputField.setText(deviceCommand.getCameraName());
        setArmCountdownText(deviceCommand.getMotionCountDownTime());
        setSensitivityText(deviceCommand.getMotionSensitivity());
        setMaxRecordTimeText(deviceCommand.getMotionRecordSeconds());
        setTimeBetweenRecordingsText(deviceCommand.getRapidMotionStatus());
        setMotionAlarmText(deviceCommand.getMotionActivatedAlarm());
        // A flash value other than 1 or 0 sends nothing and leaves the flash display unchanged.
        if (deviceCommand.getFlashOn() == 1)
            sendSecondaryMessage(8);
        else if (deviceCommand.getFlashOn() == 0)
            sendSecondaryMessage(9);
        // For audio, video, settings access and always-record, any value other than 1 is treated
        // as off.
        if (deviceCommand.getAudioStreaming() == 1)
            sendSecondaryMessage(3);
        else
            sendSecondaryMessage(4);

        if (deviceCommand.getVideoStreaming() == 1)
            sendSecondaryMessage(15);
        else
            sendSecondaryMessage(16);

        if (deviceCommand.getAccessCameraSettings() == 1)
            sendSecondaryMessage(17);
        else
            sendSecondaryMessage(18);

        if (deviceCommand.getAlwaysRecordMaxStatus() == 1)
            sendSecondaryMessage(55);
        else
            sendSecondaryMessage(54);

        // Motion status 1 and 2 both count as on, and 0 and -1 both count as off. Any other value
        // leaves the display unchanged.
        if (deviceCommand.getMotionStatus() == 1 ||
                deviceCommand.getMotionStatus() == 2) {
            sendSecondaryMessage(19);
        } else if (deviceCommand.getMotionStatus() == 0 ||
                deviceCommand.getMotionStatus() == -1) {
            sendSecondaryMessage(20);
        }
    }

    public JSONObject jsonObject = null;
    public EditText inputEdit = null;
    public TextView twitterTipsTitleText = null;
    private String password = null;

    /* Whether the Twitter tips text is expanded */
    private boolean isTempFlag = false;
    /* Moves the robot through the configured vantage points */
    public final Runnable vantageRunnable = new Runnable() {

        public void run() {
            // The sequence is a comma-separated list of vantage indices, and "-1" means no
            // sequence. The cycle runs only with a controller present and a configuration status
            // of 0.
            String sValues = deviceCommand.getVantageSequence();
            // 카메라 점 순회 시작 조건
            if(vantageController!=null && !"-1".equals(sValues) && deviceCommand.getVantageConfigurationStatus()==0 ) {

                // While the robot is busy, the point is not advanced; the check is rescheduled
                // 20000 ms later.
                if(isBusy){
                    scheduleVantageSequence(20000);
                    return;
                }
               String sVantageIndex;
               int iCurrVantageIndex;
               String[] arrVantageIndices;
               CameraPreset targetPreset;

               // 순회 인덱스 재계산로직
               arrVantageIndices = sValues.split(",");
               // With one entry the robot returns to that same point on every run, and
               // nextVantageIndex is left unchanged.
               if(arrVantageIndices.length == 1){
                   // single vantage point
                   targetPreset = deviceCommand.getVantagePointAtIndex(Integer.parseInt(arrVantageIndices[0]));
                   // Dwell time in ms, from the preset's seconds: a 15 s timer gives 15000.
                   vantageDwellTime = targetPreset.getTimerSeconds()*1000;
               }else{
                   // This tests a substring of the whole sequence string, not a list element. An
                   // empty nextVantageIndex always passes, because every string contains "". If the
                   // sequence was changed and the pending index is gone, the cycle resets and
                   // starts from the first entry on the next run.
                   if(!sValues.contains(nextVantageIndex)){
                       // 순회 목록에 없는 인덱스 - 초기화
                       nextVantageIndex = "";
                       scheduleVantageSequence(20000);
                       return;
                   }
                  sVantageIndex = nextVantageIndex;
                  // Empty means no point has been visited yet, so the cycle starts at the first
                  // entry.
                  if("".equals(nextVantageIndex)){
                      sVantageIndex = arrVantageIndices[0];
                  }
                  // Throws NumberFormatException if the entry is not numeric.
                  iCurrVantageIndex = Integer.parseInt(sVantageIndex);

                  // 현재 인덱스 확인 후 다음 인덱스 계산
                  if(sVantageIndex.equals(arrVantageIndices[0])){
                      nextVantageIndex = arrVantageIndices[1];
                  }else if(sVantageIndex.equals(arrVantageIndices[1])){
                      if(arrVantageIndices.length == 3){
                          nextVantageIndex =  arrVantageIndices[2];
                      }else{
                          nextVantageIndex =  arrVantageIndices[0];
                      }
                  }else if(arrVantageIndices.length == 3 && sVantageIndex.equals(arrVantageIndices[2])){

                          nextVantageIndex =  arrVantageIndices[0];
                  }else{
                      iCurrVantageIndex = Integer.parseInt(arrVantageIndices[0]);
                      nextVantageIndex =  arrVantageIndices[1];
                  }

                   // 로봇 이동 명령
                   targetPreset = deviceCommand.getVantagePointAtIndex(iCurrVantageIndex);
                   vantageDwellTime = targetPreset.getTimerSeconds()*1000;
               }
               // The move uses the preset chosen above, whether the sequence has one entry or
               // several.
               vantageController.moveToVantage(targetPreset.getHorizontalRotationValue(),
                       targetPreset.getVerticalRotationValue(),
                       targetPreset.getZoomValue());

            }


        }
    };

    /* Re-enables motion detection when motion recording is on */
    private final Runnable enableMotionRunnable = new Runnable() {

        public void run() {
            // Runs only while motion recording is on (status 1) and a detector exists.
            if(deviceCommand.getMotionStatus()==1 && motionDetector != null){
                motionDetector.setMotionEnabled(true);
                // The countdown starts only when its view was hidden, so repeated runs do not
                // restart a countdown already showing.
                if(countdownContainer.getVisibility() == View.GONE){
                    countdownContainer.setVisibility(View.VISIBLE);
                    startMotionCountDown();
                }
                Logger.debug(TAG, "Enable Motion Runnable setMotionEnabled");
            }
        }

    };

    /**
     * Callback triggered after camera autofocus completes
     */
    Camera.AutoFocusCallback autoFocusCallback = new Camera.AutoFocusCallback() {

        @Override
        public void onAutoFocus(boolean success, Camera camera) {
            if (success) {
                Logger.debug(TAG, "Camera FOCUS SUCCESS!");
            }
            else {
                Logger.debug(TAG, "Camera FOCUS FAILED!");
            }

        }
    };

    /**
     * Listener for option menu row clicks showing corresponding settings panels
     */
    View.OnClickListener optionMenuClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            // Each row shows the detail view with exactly one of its four panels, hides the camera
            // view and turns off the automatic countdown.
            switch (v.getId()) {
            case R.id.layout_option_motion_detection:
                cameraBackView.setVisibility(View.VISIBLE);
                // GONE here, unlike INVISIBLE in the other rows, so the back button also gives up
                // its layout space.
                backButton.setVisibility(View.GONE);
                controlsView.setVisibility(View.VISIBLE);
                streamingOptionsView.setVisibility(View.GONE);
                settingsPanelThree.setVisibility(View.GONE);
                settingsPanelFour.setVisibility(View.GONE);
                cameraView.setVisibility(View.GONE);
                autoCountdownEnabled = false;
                break;
            case R.id.layout_option_streaming:
                cameraBackView.setVisibility(View.VISIBLE);
                backButton.setVisibility(View.INVISIBLE);
                controlsView.setVisibility(View.GONE);
                streamingOptionsView.setVisibility(View.VISIBLE);
                settingsPanelThree.setVisibility(View.GONE);
                settingsPanelFour.setVisibility(View.GONE);
                cameraView.setVisibility(View.GONE);
                autoCountdownEnabled = false;
                break;
            case R.id.layout_option_twitter_connection:
                cameraBackView.setVisibility(View.VISIBLE);
                backButton.setVisibility(View.INVISIBLE);
                controlsView.setVisibility(View.GONE);
                streamingOptionsView.setVisibility(View.GONE);
                settingsPanelThree.setVisibility(View.GONE);
                settingsPanelFour.setVisibility(View.VISIBLE);
                cameraView.setVisibility(View.GONE);
                autoCountdownEnabled = false;
                break;
            case R.id.layout_option_vantage_points:
                cameraBackView.setVisibility(View.VISIBLE);
                backButton.setVisibility(View.INVISIBLE);
                controlsView.setVisibility(View.GONE);
                streamingOptionsView.setVisibility(View.GONE);
                settingsPanelThree.setVisibility(View.VISIBLE);
                settingsPanelFour.setVisibility(View.GONE);
                cameraView.setVisibility(View.GONE);
                autoCountdownEnabled = false;
                break;
            default:
                Logger.error(TAG,"Error in option menu handle clicker" + ": " + v);
            }
        }
    };

    /**
     * Central click handler routing every camera settings control interaction
     */
    View.OnClickListener clickListener = new View.OnClickListener() {

        @Override
        public void onClick(final View v) {
            final int id = v.getId();

            switch (id) {
            case R.id.btn_okay:
            case R.id.rl_camera_overlayLayout:
                // Dismissing also stores that the overlay should not be shown again.
                alertDialog.dismiss();
                PPApp.settings.setShowCameraOverlay(false);
                break;
            case R.id.rl_dummy:
                // This is the same message pair that the dim and black-out controls send when
                // black-out is on.
                sendPrimaryMessage(40);
                sendSecondaryMessage(40);

                // The auto-dim timer restarts at 60 s only while charging is 1 and the robot
                // finder reports status 4.
                if ((deviceCommand.getCharging()) == 1 && bleRobotFinder != null && bleRobotFinder.getStatus() ==  4) {

                    cancelAutoDim();
                    scheduleAutoDim(60000L); ///60 SECONDS

                }
                break;
            case R.id.surfaceview:
                // Taps refresh the preview only while paused, and at most once every 2000 ms.
                // After a tap handled at t=10000, the next one counts only after t=12000.
                if (isPaused && System.currentTimeMillis() > lastActivityTime + 2000L) {
                    lastActivityTime = System.currentTimeMillis();
                    refreshPreview();
                }
                break;
             case R.id.btn_dim_screen:
                // Blackout off sends 39, and blackout on sends 40. The tb_black_out case below
                // follows the same rule.
                if((deviceCommand.getBlackOutScreenOn()) == 0){
                  sendPrimaryMessage(39);
                  sendSecondaryMessage(39);
                 }else{
                   sendPrimaryMessage(40);
                   sendSecondaryMessage(40);
                 }
                 break;
            case R.id.tv_camera_keypad:
                showKeypadDialog();
                break;
            case R.id.layout_camera_back:
                onBackPressed();
                PPApp.settings.setShowCameraOverlay(false);
                break;
            case R.id.btn_camera_option:
                // 10 when the option menu is visible, 11 when it is not.
                if(optionsView.getVisibility() == View.VISIBLE){
                    sendSecondaryMessage(10);
                }
                else{
                    sendSecondaryMessage(11);
                }
                break;
            case R.id.lay_parent_btn_camera_switch:

                // The button is hidden and disabled for 4000 ms so the camera cannot be switched
                // again before that.
                cameraSwitchView.setVisibility(View.GONE);
                cameraSwitchView.setEnabled(false);
                handler.postDelayed(enableSwitchRunnable, 4000L);
                // Cameras 1 and 2 both switch to 0, and 0 switches to 1. Any other value sends
                // nothing, but the button still comes back after 4000 ms.
                if((deviceCommand.getSelectedCamera()) == 1 ||(deviceCommand.getSelectedCamera()) == 2){
                    deviceCommandListener.selectedCamera(0,null);
                }
                else if(deviceCommand.getSelectedCamera() == 0){
                    deviceCommandListener.selectedCamera(1,null);
                }
                break;
            case R.id.tb_camera_flash:
                // Each toggle below sends 1 when checked and 0 when unchecked.
                if(flashToggle.isChecked()){
                    deviceCommandListener.flashStatus(1, null);
                }else{
                    deviceCommandListener.flashStatus(0, null);
                }
                break;
            case R.id.tb_allow_audio:
                if(allowAudioToggle.isChecked()){
                    deviceCommandListener.audioStreaming(1);
                }else{
                    deviceCommandListener.audioStreaming(0);
                }
                break;
            case R.id.tb_allow_video:
                if(allowVideoToggle.isChecked()){
                    deviceCommandListener.videoStreaming(1);
                }else{
                    deviceCommandListener.videoStreaming(0);
                }
                break;
            case R.id.tb_allow_remote:
                if(allowRemoteToggle.isChecked()){
                    deviceCommandListener.accessCameraSettings(1);
                }else{
                    deviceCommandListener.accessCameraSettings(0);
                }
                break;

            // twitter options

            case R.id.tb_twitter_auto_share:
            { if(deviceCommand.getTwitterStatus() == 0){
                deviceCommand.setTwitterAutoShare(0);
                sendSecondaryMessage(44);
                loadAuthorizationPage();
            }
            else{  /// Connected
                if(deviceCommand.getTwitterAutoShare() == 0){ // if auto sharing is off
                    deviceCommand.setTwitterAutoShare(1);
                    sendSecondaryMessage(43);
                    sendPrimaryMessage(43);
                } //else if Auto-sharing is on switch it off
                else    {
                    deviceCommand.setTwitterAutoShare(0);
                    sendSecondaryMessage(44);
                    sendPrimaryMessage(44);
                }
            }
            break;
            }
            case R.id.tb_twitter_warning:
            { if(deviceCommand.getTwitterWarningStatus() == 0){
                // The warning message is sent before the new status is written.
                sendPrimaryMessage(45);
                deviceCommandListener.twitterWarningStatus(1);
            }
            else
            {
                sendPrimaryMessage(46);
                deviceCommandListener.twitterWarningStatus(0);
            }
            break;
            }
            case R.id.layout_twitter_username:
            {
                loadAuthorizationPage();
            } // launch Auth page for enabling  twitter account
            break;
            case R.id.layout_option_twitter_tweet:
            { if(v.getVisibility() == View.VISIBLE){
                // The typed text is stored before the container toggles.
                deviceCommand.setTwitterDescription(tweetDescriptionEdit.getText().toString());
            }
            toggleSecondaryContainer(tweetLayout);
            sendSecondaryMessage(47);
            }
            break;
            case R.id.layout_option_twitter_sharedname:
            {  if(v.getVisibility() == View.VISIBLE){
                fullUserName = twitterSharedNameEdit.getText().toString();
            }
            toggleSecondaryContainer(sharedNameLayout);
            sendSecondaryMessage(48);
            } break;
            case R.id.tv_twitter_tips_desc:
            case R.id.tv_twitter_tips_more_less:
            {
                // Flips the tips text between two lines and unlimited lines.
                if (isTempFlag) {
                    isTempFlag = false;
                    twitterTipsDescText.setLines(2);
                    twitterTipsMoreLessText.setText(R.string.tap_to_more);

                }else
                {
                    isTempFlag = true;
                    twitterTipsDescText.setSingleLine(false);
                    twitterTipsMoreLessText.setText(R.string.tap_to_less);

                }
                break;
            }
            // end twitter
            case R.id.layout_speaker_volume:
                toggleSecondaryContainer(speakerVolumeLayout);
                LinearLayout svLinearLayout = (LinearLayout) v;
                // The scroll is posted 200 ms later so it runs after the container toggle above.
                scheduleScrollTo(200L, svLinearLayout);

                break;
            case R.id.layout_camera_name:
                showKeyboard();
                break;
            case R.id.camera_name:
                showKeyboard();
                break;
            case R.id.layout_motion_alarm:
                toggleSecondaryContainer(motionAlarmLayout);
                break;
            case R.id.layout_motion_countdown:
                toggleSecondaryContainer(armCountdownLayout);
                break;
            case R.id.layout_motion_sensitivity:
                toggleSecondaryContainer(motionSensitivityLayout);
                break;
            case R.id.layout_option_privacy_text:

                // Message 32 is sent before the container toggles.
                if(v.getVisibility() == View.VISIBLE) {
                    sendPrimaryMessage(32);
                }
                toggleSecondaryContainer(privacyTextLayout);
                break;
            case R.id.tb_detect_audio:
                if(detectAudioToggle.isChecked()){
                    deviceCommandListener.detectAudio(1);
                }else{
                    deviceCommandListener.detectAudio(0);
                }
                break;
            case R.id.tb_record_motion:
                if(motionToggle.isChecked()){
                    deviceCommandListener.motionStatus(1,null);
                }else{
                    deviceCommandListener.motionStatus(0,null);
                }
                break;
            case R.id.tb_record_full_video:
                if(recordFullVideoToggle.isChecked()){
                    deviceCommandListener.alwaysRecordMax(1);
                }else{
                    deviceCommandListener.alwaysRecordMax(0);
                }
                break;
            case R.id.layout_record_motion_max_duration:
                toggleSecondaryContainer(maxDurationLayout);
                break;
            case R.id.layout_time_between_recordings:
                toggleSecondaryContainer(timeBetweenRecordingsLayout);
                LinearLayout tbLinearLayout = (LinearLayout) v;
                scheduleScrollTo(200L, tbLinearLayout);
                break;
            case R.id.btn_delete_kubi:

                if (bleRobotFinder != null) {
                    // The stored device is cleared even when no robot finder exists.
                    bleRobotFinder.disconnect();
                }
                PPApp.settings.setKubiDevice(null);

                break;
            case R.id.tb_black_out:
                if((deviceCommand.getBlackOutScreenOn()) == 0){
                  sendPrimaryMessage(39);
                  sendSecondaryMessage(39);
                }else{
                  sendPrimaryMessage(40);
                  sendSecondaryMessage(40);
                }
                break;
            case R.id.btn_silence_alarm:

                final String server = PPApp.getServerUrl();
                if (server != null) {
                    // These two server addresses mark the session as using a developer server.
                    if (server.equals("https://developer.alpha.example") || server.equals("https://developer.beta.example")) {
                      PPApp.settings.setDeveloperServer(true);
                    }
                }

                password = passwordEdit.getText().toString();

                // An empty password shows an alert and sends no login request.
                if (password.length() == 0){
                    showAlertDialog(getString(R.string.sign_in_empty_pw), getString(R.string.pw_empty_title));
                }else{

                    // Logs in with the stored user name and the entered password.
                    virtuosoManager.requestLogin(TAG, PPApp.settings.getUserName(), password ,  "-1");
                }
                break;
            default:

                break;
            }
        }
    };

    /* Re-enables the camera switch button */
    private final Runnable enableSwitchRunnable = new Runnable() {

        @Override
        public void run() {
            cameraSwitchView.setVisibility(View.VISIBLE);
            cameraSwitchView.setEnabled(true);
        }
    };

    public int currentViewerCount = 0;
    private boolean alarmActive = false;

    /**
     * Handlers generally mirror an incoming value into deviceCommand and PPApp.settings, update
     * the UI through the primary and secondary messages, and echo it with sendParameter, passing
     * the commandId along when one was given.
     */
    PPDeviceCommand.PPDeviceCommandInterface deviceCommandListener = new PPDeviceCommand.PPDeviceCommandInterface() {
        @Override
        public void streamStatus(int value, String commandId) {
            // While a request-all is pending, this report is dropped without any messages or echo,
            // and the flag is cleared. Only the first report after a request-all is swallowed; the
            // next one is handled normally.
            if (!deviceCommand.isRequestAllParam()) {
                if (value == 1) {
                    //streaming started
                    stopMotionDetection();
                    sendSecondaryMessage(5);
                    // Without a commandId the status is neither saved nor echoed, although the UI
                    // messages still go out.
                    if (commandId != null) {
                        PPApp.settings.saveInt(value, "ppc.streamStatus");
                        sendParameter("ppc.streamStatus", value, null, commandId);
                    }
                } else if (value == 0) {
                    //streaming stopped
                    if (currentViewerCount == 0) {
                        if (deviceCommand.getMotionStatus() == 1) {
                            sendSecondaryMessage(19);
                        }
                        sendSecondaryMessage(6);
                        if (commandId != null) {
                            PPApp.settings.saveInt(value, "ppc.streamStatus");
                            sendParameter("ppc.streamStatus", value, null, commandId);
                        }
                    }
                } else {
                    unknownResultCode(value);
                }

            } else {
                deviceCommand.setRequestAllParam(0);
            }

            Logger.debug(TAG, "streamStatus(int value) >> " + value);
        }

        @Override
        public void audioStreaming(int value) {
            //audio streaming param
            if (value == 0) {
                //audio Streaming stopped
                sendSecondaryMessage(4);
                sendPrimaryMessage(4);
                // The value is saved and echoed only when it differs from the stored one, so a
                // repeated report only resends the UI messages. Unknown values are neither saved
                // nor echoed.
                if (PPApp.settings.getInt("audioStreaming") != value) {
                    PPApp.settings.saveInt(value, "audioStreaming");
                    sendParameter("audioStreaming", value, null, null);
                }
            } else if (value == 1) {
                //audio streaming started
                sendSecondaryMessage(3);
                sendPrimaryMessage(3);
                if (PPApp.settings.getInt("audioStreaming") != value) {
                    PPApp.settings.saveInt(value, "audioStreaming");
                    sendParameter("audioStreaming", value, null, null);
                }
            } else {
                unknownResultCode(value);

            }
            Logger.debug(TAG, "audioStreaming(int value) >> " + value);
        }

        @Override
        public void videoStreaming(int value) {
            //video streaming status
            if (value == 0) {
                //video streaming stopped
                sendSecondaryMessage(16);
                sendPrimaryMessage(16);
                if (PPApp.settings.getInt("videoStreaming") != value) {
                    PPApp.settings.saveInt(value, "videoStreaming");
                    sendParameter("videoStreaming", value, null, null);
                }
            } else if (value == 1) {
                //video streaming started
                sendSecondaryMessage(15);
                sendPrimaryMessage(15);
                if (PPApp.settings.getInt("videoStreaming") != value) {
                    PPApp.settings.saveInt(value, "videoStreaming");
                    sendParameter("videoStreaming", value, null, null);
                }
            } else {
                unknownResultCode(value);

            }
            Logger.debug(TAG, "videoStreaming(int value) >>" + value);
        }

        @Override
        public void blackOutScreenStatus(int value, String commandId) {
            if (value == 0) {
                sendSecondaryMessage(40);
                sendPrimaryMessage(40);
                // Unlike the audio and video handlers, the echo here happens on every 0 or 1
                // report; only the save depends on a change.
                if (PPApp.settings.getInt("ppc.blackoutScreenOn") != value) {
                    PPApp.settings.saveInt(value, "ppc.blackoutScreenOn");
                }
                sendParameter("ppc.blackoutScreenOn", value, null, commandId);
            } else if (value == 1) {
                sendSecondaryMessage(39);
                sendPrimaryMessage(39);
                if (PPApp.settings.getInt("ppc.blackoutScreenOn") != value) {
                    PPApp.settings.saveInt(value, "ppc.blackoutScreenOn");
                }
                sendParameter("ppc.blackoutScreenOn", value, null, commandId);
            } else {
                unknownResultCode(value);
            }
            Logger.debug(TAG, "blackOutScreenStatus(int value) >> " + value);
        }


        @Override
        public void flashStatus(int value, String commandId) {
            // The flash status is stored before the hardware check, so it is kept even on devices
            // without flash. Those devices get only primary message 9 and no echo.
            PPApp.settings.setFlashStatus(value);
            if (CommandBuilder.hasFlash(context)) {
                if (value == 0) {
                    //flash off
                    sendSecondaryMessage(9);
                    sendPrimaryMessage(9);
                    PPApp.settings.saveInt(value, "ppc.flashOn");
                    sendParameter("ppc.flashOn", value, null, commandId);
                } else if (value == 1) {
                    //flash on
                    sendSecondaryMessage(8);
                    sendPrimaryMessage(8);
                    PPApp.settings.saveInt(value, "ppc.flashOn");
                    sendParameter("ppc.flashOn", value, null, commandId);
                } else if (value == 2) {
                    //flash auto
                    sendPrimaryMessage(76);
                    PPApp.settings.saveInt(value, "ppc.flashOn");
                    sendParameter("ppc.flashOn", value, null, commandId);
                } else {
                    unknownResultCode(value);
                }
            } else {
                sendPrimaryMessage(9);
            }
            Logger.debug(TAG, "flashStatus(int value) >> " + value);
        }

        @Override
        public void cameraFocus(int value, String commandId) {
            sendSecondaryMessage(70);
            Logger.debug(TAG, "cameraFocus(int value) >> " + value);
            sendParameter("ppc.autoFocus", value, null, commandId);
        }

        @Override
        public void motionCountDownTime(int value) {
            deviceCommand.setMotionCountDownTime(value);
            sendSecondaryMessage(14);
            sendPrimaryMessage(14);
            PPApp.settings.saveInt(value, "ppc.motionCountDownTime");
            sendParameter("ppc.motionCountDownTime", value, null, null);

            Logger.debug(TAG, "motionCountDownTime(int value) >> " + value);
        }

        @Override
        public void motionSensitivity(int value, String commandId) {
            Logger.debug(TAG, "commandId = " + commandId);
            // -1 means "use the stored sensitivity". It is echoed only while an HTTP command is
            // pending, and no UI messages are sent.
            if (value == -1) {
                value = PPApp.settings.getInt("ppc.motionSensitivity");
                deviceCommand.setMotionSensitivity(PPApp.settings.getInt("ppc.motionSensitivity"));

                if (httpCommandPending) {
                    Logger.debug(TAG, "startHttpCommand restart for http command");
                    sendParameter("ppc.motionSensitivity", value, null, commandId);
                }
            } else {
                //Motion Sensitivity
                deviceCommand.setMotionSensitivity(value);
                sendSecondaryMessage(69);
                sendPrimaryMessage(69);
                Logger.debug(TAG, "Motion Sensitivity value = " + deviceCommand.getMotionSensitivity());

                PPApp.settings.saveInt(value, "ppc.motionSensitivity");
                sendParameter("ppc.motionSensitivity", value, null, commandId);
            }

            Logger.debug(TAG, "motionSensitivity(int value) >> " + value);
        }

        @Override
        public void motionStatus(int value, String commandId) {
            if (value == 0 || value == -1) {
                // Messages and the stored value change only on a transition between the off group
                // (0, -1) and the on group (1, 2). For example, a stored 1 followed by an incoming
                // 2 sends nothing and keeps 1 stored. The echo and setMotionStatus still run for
                // every value, unknown ones included.
                if (PPApp.settings.getInt("motionStatusParam") == 1 || PPApp.settings.getInt("motionStatusParam") == 2) {
                    sendSecondaryMessage(20);
                    sendPrimaryMessage(20);

                    PPApp.settings.saveInt(value, "motionStatusParam");
                }
            } else if (value == 1 || value == 2) {
                //Motion and rapid trigger
                    if (PPApp.settings.getInt("motionStatusParam") == 0 || PPApp.settings.getInt("motionStatusParam") == -1) {
                        sendSecondaryMessage(19);
                        sendPrimaryMessage(19);

                        PPApp.settings.saveInt(value, "motionStatusParam");
                    }

            } else {
                unknownResultCode(value);
            }
            sendParameter("motionStatus", value, null, commandId);
            deviceCommand.setMotionStatus(value);


            Logger.debug(TAG, "motionStatus(int value) >> " + value);
        }

        @Override
        public void motionActivatedAlarm(int times, String commandId) {
            //Alarm Activated
            Logger.debug(TAG, "commandId = " + commandId);

            deviceCommand.setMotionActivatedAlarm(times);
            PPApp.settings.saveInt(times, "ppc.motionAlarm");
            sendPrimaryMessage(77);
            sendSecondaryMessage(77);
            sendParameter("ppc.motionAlarm", times, null, commandId);
            Logger.debug(TAG, "motionActivatedAlarm value = " + deviceCommand.getMotionActivatedAlarm());
        }

        @Override
        public void cameraAlarm(int times, String commandId) {
            deviceCommand.setCameraAlarm(times);
            PPApp.settings.saveInt(times, "ppc.alarm");


            // setupAlarm runs before the on/off branch. motionDetector must already be set here
            // because both branches call it without a null check. Values other than 0 and 1 skip
            // both branches but are still saved and echoed.
            setupAlarm();
            if (deviceCommand.getCameraAlarm() == 1) {
                sendSecondaryMessage(81);
                alarmActive = true;
                motionDetector.setAlarmPending(alarmActive);
            } else if (deviceCommand.getCameraAlarm() == 0) {
                releaseAlarms();
                sendSecondaryMessage(82);
                alarmActive = false;
                motionDetector.setAlarmPending(alarmActive);
            }

            sendParameter("ppc.alarm", times, null, commandId);
            // Right after the requested state is echoed, the server's "ppc.alarm" parameter is
            // written back as "0" and the local alarm flag is cleared, so later reads of that
            // parameter show 0 whichever alarm state was applied.
            deviceManager.updateParameter(TAG, PPApp.settings.getUserId(), PPApp.settings.getDeviceId(), "ppc.alarm", String.valueOf(0));
            PPApp.settings.setAlarmFlag(false);

            Logger.debug(TAG, "cameraAlarm value = " + deviceCommand.getCameraAlarm());
        }

        @Override
        public void speakerVolume(final int vol, String commandId) {

            //change speaker
            deviceCommand.setSpeakerVolume(vol);
            sendSecondaryMessage(83);
            sendPrimaryMessage(83);
            PPApp.settings.saveInt(vol,"ppc.outputVolume");
            sendParameter("ppc.outputVolume", vol, null, commandId);


            Logger.debug(TAG, "speaker volume = " + deviceCommand.getSpeakerVolume());
        }

        @Override
        public void detectAudio(int value) {
            //Motion detection by audio volume
            if (value == 0) {
                //detect audio stopped
                sendSecondaryMessage(57);
                sendPrimaryMessage(57);
            } else if (value == 1) {
                //detect audio started
                sendSecondaryMessage(58);
                sendPrimaryMessage(58);
            } else {
                unknownResultCode(value);
            }

            Logger.debug(TAG, "detectAudio(int value) >> " + value);
        }

        @Override
        public void motionRecordSeconds(final int value, String commandId) {
            //Motion time recording
            deviceCommand.setMotionRecordSeconds(value);
            sendSecondaryMessage(41);
            sendPrimaryMessage(41);

            PPApp.settings.saveInt(value, "ppc.recordSeconds");
            sendParameter("ppc.recordSeconds", value, null, commandId);
            Logger.debug(TAG, "motionRecordSeconds(int value) >> " + value);
        }

        @Override
        public void rapidMotionStatus(final int value) {
            sendSecondaryMessage(42);
            sendPrimaryMessage(42);
            deviceCommand.setRapidMotionStatus(value);

            PPApp.settings.saveInt(value, "ppc.rapidMotionStatus");
            sendParameter("ppc.rapidMotionStatus", value, null, null);

            Logger.debug(TAG, "rapidMotionStatus(int value) >> " + value);
        }

        @Override
        public void selectedCamera(int value, String commandId) {
            // Both 1 and 2 select the back camera. When the requested camera is missing, the
            // primary message for the other camera is sent instead. The requested value is still
            // saved and echoed either way.
            if (value == 1 || value == 2) {
                //Back camera selected
                if (CommandBuilder.hasBackCamera(context)) {

                    sendSecondaryMessage(1);

                    sendPrimaryMessage(1);
                    // A stored flash status of 2 sends the same messages as flash on.
                    if (PPApp.settings.getFlashStatus() == 2) {
                        //Flash on
                        sendSecondaryMessage(8);
                        sendPrimaryMessage(8);
                    }

                } else {
                    //Back camera not available
                    Toast.makeText(context, "No Back Camera Available", Toast.LENGTH_SHORT).show();
                    sendPrimaryMessage(2);
                }


            } else if (value == 0) {
                //Front Camera selected
                if (CommandBuilder.hasFrontCamera(context)) {
                    sendSecondaryMessage(2);
                    sendPrimaryMessage(2);
                } else {
                    //Front camera not available
                    Toast.makeText(context, "No Front Camera Available", Toast.LENGTH_SHORT).show();
                    sendPrimaryMessage(1);
                }
            }


            PPApp.settings.saveInt(value, "selectedCamera");
            sendParameter("selectedCamera", value, null, commandId);

            Logger.debug(TAG, "selectedCamera(int value) >> " + value);
        }

        @Override
        public void robotOrientation(int value, String commandId) {
            if (value == 1) {

                int iSelected = deviceCommand.getSelectedCamera();
                // lastCameraIndex starts at -1, so the first report takes this branch for any
                // selected camera from 0 to 3. A repeat of the same camera moves lastCameraIndex
                // to the opposite group (0/3 gives 1, 1/2 gives 0) and stores -1 as the index.
                // Other camera values change nothing.
                if (lastCameraIndex != iSelected) {
                    lastCameraIndex = deviceCommand.getSelectedCamera();
                    PPApp.settings.setCameraIndex(PPApp.settings.getUserId(), cameraIndex);
                } else {
                    switch (iSelected) {
                        case 0:
                        case 3:
                            lastCameraIndex = 1;
                            PPApp.settings.setCameraIndex(PPApp.settings.getUserId(), -1);
                            break;
                        case 1:
                        case 2:
                            lastCameraIndex = 0;
                            PPApp.settings.setCameraIndex(PPApp.settings.getUserId(), -1);
                            break;
                    }
                }
            }
            if (commandId != null) {
                sendParameter("ppc.robotOrientation", value, null, commandId);
            }
        }

        @Override
        public void cameraCaptureImage(int value, String commandId) {
            // Both 1 and 2 trigger the capture message.
            if (value == 2 || value == 1) {
            sendSecondaryMessage(92);
            }
            if (commandId != null) {
                sendParameter("ppc.captureImage", value, null, commandId);
            }
        }

        @Override
        public void accessCameraSettings(final int value) {
            if (value == 0) {
                //stop remote configuration;
                sendSecondaryMessage(18);
                sendPrimaryMessage(18);
            } else if (value == 1) {
                //start remote configuration
                sendSecondaryMessage(17);

                sendPrimaryMessage(17);
            } else {
                unknownResultCode(value);
            }

            // Unknown values are also saved and echoed here, as long as they differ from the
            // stored one.
            if (PPApp.settings.getInt("accessCameraSettings") != value) {
                PPApp.settings.saveInt(value, "accessCameraSettings");
                sendParameter("accessCameraSettings", value, null, null);
            }

            Logger.debug(TAG, "accessCameraSettings(int value) >> " + value);
        }

        @Override
        public void cameraName(final String sValue) {
            // The name is stored per device under "ppc.cameraName::" followed by the device id.
            // Nothing is saved, sent or echoed unless the name changed.
            if (!PPApp.settings.getString("ppc.cameraName" + "::" + AppUtils.getDeviceId(context)).equals(sValue)) {
                PPApp.settings.saveString(sValue, "ppc.cameraName" + "::" + AppUtils.getDeviceId(context));
                deviceCommand.setCameraName(sValue);
                sendSecondaryMessage(21);
                sendPrimaryMessage(21);
                sendParameter("ppc.cameraName", 0, sValue, null);
                Logger.debug(TAG, "cameraName update >> " + sValue);
            }
            Logger.debug(TAG, "cameraName(String sValue) >> " + sValue);
        }

        @Override
        public void recordStreamStatus(int Value) {
            // Any value other than 1 is recorded as 0, but the raw value is what gets echoed.
            if (Value == 1) {
                deviceCommand.setRecordStatus(1);
                sendParameter("recordStatus", Value, null, null);
            } else {
                deviceCommand.setRecordStatus(0);
                sendParameter("recordStatus", Value, null, null);
            }
            Logger.debug(TAG, "recordStreamStatus(int Value) >> " + Value);
        }

        @Override
        public void startCall(final String value) {
            // The value must be non-null. Only "0" counts as a stop, and the call status is set
            // only on a stop.
            if (value.equalsIgnoreCase(String.valueOf(0))) {
                //Video call stopped
                deviceCommand.setCallStatus(0);
                sendPrimaryMessage(38);
                sendSecondaryMessage(36);
            } else {
                //Video call started

                sendSecondaryMessage(35);
                sendPrimaryMessage(37);
            }

            Logger.debug(TAG, "accessCameraSettings(int value) >> " + value);
        }

        @Override
        public void isInCall(int value) {
        }

        @Override
        public void viewerCount(int value) {
            currentViewerCount = value;
            // This runs only when the last viewer leaves while the stream status is 1.
            if (currentViewerCount == 0 && deviceCommand.getStreamStatus() == 1) {
                cancelAutoDim();
                sendSecondaryMessage(6);
                if (deviceCommand.getBlackOutScreenOn() == 0 && 
                    deviceCommand.getCharging() == 1) {
                    // bleRobotFinder is null-checked here, as in robotMotionDirection.
                    // Streaming stops only when blackout is off, charging is 1 and the finder
                    // status is 4. Auto-dim is then rescheduled for 60000 ms (60 s).
                    if(bleRobotFinder != null && bleRobotFinder.getStatus() == 4){
                        stopStreaming();
                        scheduleAutoDim(60000L);
                    }
                }
            }
            Logger.debug(TAG, "viewerCount(int value) >>" + value);
        }

        @Override
        public void errorCode(int value) {
            Logger.debug(TAG, "errorCode(int value) >> " + value);
        }

        @Override
        public void pingPong(int value) {
            sendPrimaryMessage(22);

            Logger.debug(TAG, "pingPong(int value) >>" + value);
        }

        @Override
        public void viewerStatus(PPDeviceCommand.PPViewerDetails m_ViewerDetail) {
            Logger.debug(TAG, "viewerStatus(PPViewerDetails m_ViewerDetail) >>" + m_ViewerDetail.toString());
        }

        @Override
        public void cameraConnectedStatus(int i) {
            Logger.debug(TAG, "cameraConnectedStatus(int value) >> " + i);
            // Any reported value leaves through onBackPressed.
            onBackPressed();
        }

        @Override
        public void unknownResultCode(int value) {
            Logger.debug(TAG, "unknownResultCode(int value) >>" + value);
        }

        @Override
        public void getLatestParamFromServer(boolean value) {

        }

        @Override
        public void videoCallSessionId(String value) {
            PPStreamingInfo m_VideoCallStreamingInfo = new PPStreamingInfo();
            m_VideoCallStreamingInfo.sSessionId = value;
            m_VideoCallStreamingInfo.sVideoServer = streamingInfo.sVideoServer;
            m_VideoCallStreamingInfo.bVideoServerSsl = streamingInfo.bVideoServerSsl;
        }

        @Override
        public void robotConnection(int value) {
            if (value == 0) {
                //Robot Offline
                sendSecondaryMessage(63);
                sendPrimaryMessage(63);
            } else {
                //Robot Online
                sendSecondaryMessage(64);
                sendPrimaryMessage(64);
            }

            Logger.debug(TAG, "robotConnection(int value) >> " + value);
            sendRobotConnected(value);
        }

        @Override
        public void robotMotionDirection(int value, int angle, String commandId) {
            // Movement is attempted only while the robot connection status is non-zero and a robot
            // is found. The echo happens regardless.
            if (deviceCommand.getRobotConnectionStatus() != 0) {
                if (bleRobotFinder != null && bleRobotFinder.getRobot() != null) {
                    // The angles are computed before the robot type is known, so armPosition
                    // must be non-null even when the raw direction is what gets sent.
                    float[] m_MoveAngles = armPosition.move(value, angle);
                    // Any failure while writing to the robot is printed and swallowed, so the
                    // commandId is still echoed.
                    try {

                        // This overwrites vantageController with the current robot, and
                        // robotVantageConfigurationStatus relies on that.
                        vantageController = bleRobotFinder.getRobot();
                        boolean isP360 = vantageController.getDeviceName().contains("PP RobotARM");

                        // The P360 arm takes the raw direction, other robots take the computed angles
                        if (isP360) {
                            vantageController.onMoveCommand(value);
                        } else {
                            vantageController.moveArm(m_MoveAngles[0], m_MoveAngles[1]);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
            // Only commands that carry a commandId are echoed.
            if (commandId != null) {
                sendParameter("ppc.robotMotionDirection", value, null, commandId);
            }
            Logger.debug(TAG, "robotMotionDirection(int value,int angle) >> " + value + " " + angle);
        }

        @Override
        public void robotVantageConfigurationStatus(int value, String commandId) {
            if (value == 0) {
                // The preset index is one less than the previous status; for example, previous 3
                // stores and reports index 2. vantageController is assigned only in
                // robotMotionDirection, so at least one move must have run before this point.
                int iPrevious = deviceCommand.getPreviousConfigurationStatus();

                //Vantage Configuration
                if (iPrevious > 0) {
                    String sLocation = vantageController.getCurrentLocation();
                    // The vantagePointIndex field holds the vantage preset index, as it also does
                    // in robotVantageTimer and robotVantageName.
                    vantagePointIndex = iPrevious - 1;

                    deviceCommand.setVantagePointLocation(vantagePointIndex, sLocation);
                    sendPrimaryMessage(89);

                    sendIndexedParameter("ppc.robotVantageSphericalCoordinates", 0, sLocation, vantagePointIndex, commandId);
                }
            }

            Logger.debug(TAG, "robotVantageConfigurationStatus(int value) >> " + value);
        }

        @Override
        public void robotVantageSphericalCoordinates(CameraPreset point, String commandId) {
            Logger.debug(TAG, "robotVantageSphericalCoordinates: zoom(%s), horiz(%s), vert(%s)",
                    point.getZoom(), point.getHorizontalRotation(), point.getVerticalRotation());
        }

        @Override
        public void robotVantageTimer(CameraPreset point, String commandId) {
            vantagePointIndex = point.getPresetIndex();
            sendPrimaryMessage(86);
            sendIndexedParameter("ppc.robotVantageTimer", point.getTimerSeconds(), null, vantagePointIndex, commandId);
            Logger.debug(TAG, "robotVantageTimer(int value) >> " + point.getTimerSeconds());
        }

        @Override
        public void robotVantageName(CameraPreset point, String commandId) {
            vantagePointIndex = point.getPresetIndex();
            sendPrimaryMessage(85);
            sendIndexedParameter("ppc.robotVantageName", 0, point.getDisplayName(), vantagePointIndex, commandId);
            Logger.debug(TAG, "robotVantageName(String name) >> " + point.getDisplayName());
        }

        @Override
        public void robotVantageSequence(String sequence, String commandId) {
            // Any pending sequence is cancelled and robot motion stopped before the new sequence
            // is echoed.
            cancelVantageSequence();
            if (vantageController != null) {
                vantageController.stopMotion(true, true);
            }
            sendPrimaryMessage(87);
            sendParameter("ppc.robotVantageSequence", 0, sequence, commandId);
            // restart the vantage sequence after a delay unless it was cleared
            if (!"-1".equals(sequence)) {
                nextVantageIndex = "";
                vantageDwellTime = 20000;
                scheduleVantageSequence(20000);
            }
            Logger.debug(TAG, "robotVantageSequence(String sequence) >> " + sequence);
        }

        @Override
        public void robotVantageMoveToIndex(int value, String commandId) {
            Logger.debug(TAG, "robotVantageMoveToIndex(int value) >> " + value);
            // The index is stored as a string and echoed before the running sequence is cancelled
            // and the move begins.
            deviceCommand.setVantagePointIndex(Integer.toString(value));
            sendParameter("ppc.robotVantageMoveToIndex", value, null, commandId);
            cancelVantageSequence();
            moveToVantagePoint(value);
        }

        @Override
        public void privacyText(final String sValue) {
            PPApp.settings.saveString(sValue, "ppc.warningText");
            deviceCommand.setPrivacyWarningText(sValue);

            sendSecondaryMessage(32);
            sendParameter("ppc.warningText", 0, sValue, null);
            Logger.debug(TAG, "privacyText(String sValue) >> " + sValue);
        }

        @Override
        public void twitterWarningStatus(int value) {
            deviceCommand.setTwitterWarningStatus(value);

            if (value == 0) {
                sendSecondaryMessage(46);
            } else if (value == 1) {
                sendSecondaryMessage(45);
            } else {
                unknownResultCode(value);
            }

            PPApp.settings.saveInt(value, "ppc.warningStatus");
            sendParameter("ppc.warningStatus", value, null, null);

            Logger.debug(TAG, "twitterWarningStatus(int value) >> " + value);
        }

        @Override
        public void twitterAutoShareStatus(int value, String commandId) {
            deviceCommand.setTwitterAutoShare(value);

            if (value == 0) {
                sendSecondaryMessage(44);
                sendParameter("ppc.twitterStatus", value, null, commandId);
            } else if (value == 1) {
                // Turning auto-share on without twitter status 1 asks for a user info refresh
                // instead of echoing "ppc.twitterStatus". "twitterAutoShare" itself is saved and
                // echoed for every value.
                if (deviceCommand.getTwitterStatus() == 1) {
                    sendSecondaryMessage(43);
                    sendParameter("ppc.twitterStatus", value, null, commandId);
                } else {
                    virtuosoManager.requestUserInfoRefresh(TAG);
                }
            } else {
                unknownResultCode(value);
            }
            PPApp.settings.saveInt(value, "twitterAutoShare");
            sendParameter("twitterAutoShare", value, null, commandId);

            Logger.debug(TAG, "twitterAutoShareStatus(int value) >> " + value);
        }

        @Override
        public void timeZone(final String sValue) {
            String sTimeZone = sValue;

            // A null time zone is ignored completely.
            if (sTimeZone != null) {
                PPApp.settings.saveString(sTimeZone, "timeZoneId");
                deviceCommand.setTimeZone(sTimeZone);
                sendParameter("timeZoneId", 0, sTimeZone, null);
                Logger.debug(TAG, "timeZone(String sValue) >> " + sTimeZone);
            }
        }

        @Override
        public void alwaysRecordMax(int value) {
            deviceCommand.setAlwaysRecordMax(value);

            if (value == 0) {
                sendSecondaryMessage(54);
                sendPrimaryMessage(54);
            } else if (value == 1) {
                sendSecondaryMessage(55);
                sendPrimaryMessage(55);
            } else {
                unknownResultCode(value);
            }

            // Unknown values are also saved and echoed when they differ from the stored one.
            if (PPApp.settings.getInt("ppc.recordFullDuration") != value) {
                PPApp.settings.saveInt(value, "ppc.recordFullDuration");
                sendParameter("ppc.recordFullDuration", value, null, null);
            }

            Logger.debug(TAG, "recordFullDuration(int value) >> " + value);
        }

        @Override
        public void charging(int value) {
            final int chargingValue = value;
            deviceCommand.setCharging(chargingValue);

            PPApp.settings.saveInt(value, "ppc.charging");
            sendParameter("ppc.charging", value, null, null);
        }

        @Override
        public void version(final String sValue) {
            Logger.debug(TAG, "version = " + sValue);
            sendParameter("version", 0, sValue, null);
        }

        @Override
        public void throwAway(final String name, String commandId) {
            // Without a commandId there is nothing to acknowledge, so the parameter is dropped.
            if (commandId != null) {
                sendParameter(name, 0, null, commandId);
                Logger.debug(TAG, "Threw away = " + name);
            }
        }
    };

    public View mainView = null;
    public View statusView = null;


    private synchronized void uploadVideo(byte[]m_data) {
        JSONObject jsonObj = new JSONObject();
        try {
            jsonObj.put("EspToken", PPApp.m_sharedPresence.getEspToken());
            jsonObj.put("proxyId", deviceId);
            jsonObj.put("deviceId", deviceId);
            // The duration is the seconds value from onVideoSaved, sent as text. For example, 12
            // seconds is sent as "12".
            jsonObj.put("duration", "" +recordedSeconds);
            jsonObj.put("ext", "mp4");
            // The "incomplete" flag is true while the reader has chunks left. This needs
            // chunkReader to be set, so this method is only reached through processRecording.
            jsonObj.put("incomplete", Boolean.valueOf(chunkReader.getChunkCount() == 0 ? false : true));
            jsonObj.put("thumbnail", Boolean.valueOf(sendThumbnail ? true : false));
            jsonObj.put("newFileId", Integer.valueOf(thumbnailFileRef));
            jsonObj.put("fileId", Integer.valueOf(chunkFileRef));
            jsonObj.put("TAG", TAG);
            Logger.debug(TAG, "Seconds for File upload :: " +  recordedSeconds);
        } catch (JSONException e1) {
            e1.printStackTrace();
        }

        // thumbnailFileRef has already been copied into the request as newFileId. Resetting it here
        // means the next upload starts again from 0.
        thumbnailFileRef = 0;
        isRecordingActive = true;
        refreshDispatcher.uploadFile(801, jsonObj, uploadFileModel, m_data);
    }

    private void uploadMotionEvent(boolean isCaptureImage, String refFilId) {

        ArrayList<JSONObject> m_MotionParamsList = new ArrayList<JSONObject>();
        JSONObject jsonObjForParams = new JSONObject();
        JSONObject jsonObjForPro = new JSONObject();


        // The device id joins the device uid and the user id with "::". For example, "abc" and 42
        // give "abc::42".
        String sDeviceId = AppUtils.getDeviceUid(context) + "::" + PPApp.m_sharedPresence.getUserId();
        try {

            jsonObjForPro.put("HostName", hostName);
            jsonObjForPro.put("Port", port);
            jsonObjForPro.put("EspToken", PPApp.m_sharedPresence.getEspToken());
            jsonObjForPro.put("DeviceId",  sDeviceId);
            jsonObjForPro.put("Type", "motion");

            jsonObjForParams.put("videoCount", Integer.valueOf(PPApp.m_sharedPresence.getVideoCount()));
            jsonObjForParams.put("deviceModel", "" +  AppUtils.getDeviceModel());
            // mediaType is "0" for a captured image and "1" otherwise.
            jsonObjForParams.put("mediaType",  isCaptureImage ? "0" : "1");
            jsonObjForParams.put("fileRef", refFilId);
            jsonObjForPro.put("TAG", TAG);
            m_MotionParamsList = CommandBuilder.buildParams(context, jsonObjForParams);

        } catch (JSONException e) {
            e.printStackTrace();
        }

        cameraDispatcher.sendEvent(700, jsonObjForPro, m_MotionParamsList);
    }


    public void captureFrame(boolean isCapture) {

        if (cameraController != null) {
            fileUploadPending=isCapture;
            // Snapshots are taken from the RTSP stream only while the controller's camera is closed
            // and the stream is connected. Otherwise the controller takes a picture instead.
            // fileUploadPending is set in both cases.
            if (cameraController.isCameraClosed() && rtspStreamer != null && rtspStreamer.isRtspConnected()) {

                rtspStreamer.setCallback(new DataListener() {

                    @Override
                    public void onData(byte[] data) {
                        // Each non-null buffer the streamer delivers is uploaded as a snapshot,
                        // and null buffers are ignored.
                        if (data != null) {

                            fileStore.uploadSnapshot(TAG, deviceId, data);

                        }
                    }
                });

            } else {
                cameraController.takePicture();
            }
        }
    }

    /**
     * Only the plain space character counts, not tabs or other whitespace. Null returns false.
     */
    public boolean hasSpace(String spaceCheck){
        if(spaceCheck!=null) {
            for (int i = 0; i < spaceCheck.length(); i++) {
                if (spaceCheck.charAt(i) == ' ') {
                    return true;
                }
            }
        }
        return false;

    }

    private void updateUserName(){

        if (fullUserName != null) {

            if (hasSpace(fullUserName)) {

                // The name is split at the first space. "Ann Marie Lee" gives first name "Ann" and
                // last name "Marie Lee". A leading space gives an empty first name and puts the
                // rest in the last name.
                firstName = fullUserName.split(" ")[0];

                int index = fullUserName.indexOf(" ");


                lastName = fullUserName.substring(index + 1);


                Logger.debug(TAG, "m_strFirstName1= " + firstName);
                Logger.debug(TAG, "m_strLastName1= " + lastName);
            } else {

                // With no space, the whole name becomes the first name and the last name is
                // cleared. If fullUserName is null, both fields keep their earlier values and are
                // still sent.
                firstName = fullUserName.split(" ")[0];
                lastName = "";


            }
        }


        JSONObject jsonObj = new JSONObject();

        try {


            jsonObj.put("password", "");


            jsonObj.put("firstName", firstName);


            jsonObj.put("lastName", lastName);

            virtuosoManager.requestUserUpdate(TAG, null, null, jsonObj);


        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private void updateDeviceName() {
        JSONObject jsonObj = new JSONObject();

        JSONObject jsonObjDevice = new JSONObject();


        try {
            jsonObj.put("UserKey", PPApp.m_sharedPresence.getUserKey());
            jsonObj.put("deviceId", deviceId);

            // deviceCommand is static and must be set before this runs.
            jsonObjDevice.put("desc", deviceCommand.getCameraName());

        } catch (JSONException e) {
            e.printStackTrace();
        }

        commandDispatcher.updateDevice(154, jsonObj, jsonObjDevice);
    }


    public EditText primaryEdit = null;


    public EditText secondaryEdit = null;
    private boolean alarmLocked = false;

    private int thumbnailFileRef = 0;
    private int recordedSeconds = 0;


    @Override
    public void onRecordingStarted() {
        isBusy = true;
        countdownContainer.setVisibility(View.VISIBLE);
        counterHeaderText.setText("");
        motionCounterText.setText(context.getString(R.string.msg_recording));
        deviceCommandListener.recordStreamStatus(1);
        deviceCommand.setRecordStatus(1);

        sendPrimaryMessage(74);

        // motionDetector is only needed when the alarm setting is non-zero.
        if (deviceCommand.getMotionActivatedAlarm() != 0) {
            motionDetector.triggerAlarm();
        }
    }

    private boolean sendThumbnail;

    @Override
    public void onVideoSaved(String outputPath, int seconds)
    {
        // These steps update views, so they run on the UI thread. recordedSeconds must be set before
        // processRecording, because uploadVideo reads it.
        runOnUiThread(new Runnable() {

            @Override
            public void run() {
                isBusy = true;
                countdownContainer.setVisibility(View.VISIBLE);
                counterHeaderText.setText("");
                motionCounterText.setText(context.getString(R.string.msg_uploading));
                recordedSeconds = seconds;
                PPApp.m_sharedPresence.setRecordSeconds(seconds);
                processRecording(outputPath);
                deviceCommandListener.recordStreamStatus(0);
                deviceCommand.setRecordStatus(0);

                sendPrimaryMessage(75);

                if (motionDetector != null) {
                    motionDetector.cancelAlarm();
                }

            }
        });

    }

    @Override
    public void onThumbnailSaved(String path)
    {
        try {
            // The bytes are read before the upload, and the file at path is deleted by the read.
            byte[] thumbData = readFileBytes(path);
            uploadPlaceholderVideo(thumbData);
        } catch (IOException e) {
            e.printStackTrace();
            Logger.error(TAG, "Thumbnail Error: " + e.getLocalizedMessage());
        }

    }

    // Reads the whole file and deletes it afterwards
    private byte[] readFileBytes(String sFilePath) throws IOException {
        FileInputStream fisFile = new FileInputStream(sFilePath);
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        byte[] data = new byte[1024];
        int count;
        try {
            while ((count = fisFile.read(data, 0, data.length)) != -1) {
                buffer.write(data, 0, count);
            }
        } finally {
            fisFile.close();
        }
        byte[] toReturn = buffer.toByteArray();
        buffer.flush();
        buffer.close();
        // The file is deleted only after all of its bytes are in memory. If reading throws, the
        // file stays on disk.
        File deleteFile = new File(sFilePath);
        if (deleteFile.exists()) {
            deleteFile.delete();
        }
        return toReturn;
    }

    public void processRecording(String m_videoPath) {

        try {


            // The reader is created only on the first call with a non-empty path. Later calls
            // reuse it even if a different path is passed, so each call reads the next chunk of
            // that same file.
            if (chunkReader == null && !TextUtils.isEmpty(m_videoPath)) {

                chunkReader = new FileChunkReader(m_videoPath);
            }



            // A file read in a single chunk is uploaded with thumbnail false. Any larger count
            // sends thumbnail true.
            if (chunkReader.getChunkCount() == 1) {
                sendThumbnail = false;
            } else {

                sendThumbnail = true;
            }



            videoChunk = chunkReader.readChunk();

            uploadVideo(videoChunk);


        } catch (FileNotFoundException e1) {
            e1.printStackTrace();
        } catch (IOException e1) {
            e1.printStackTrace();
        }
    }


    /**
     * Unlike uploadVideo, this sends a fixed duration of "60", is always marked incomplete with a
     * thumbnail, and goes through cameraDispatcher.
     */
    private synchronized void uploadPlaceholderVideo(byte[]m_data) {


        JSONObject jsonObj = new JSONObject();
        try {
            jsonObj.put("EspToken", PPApp.m_sharedPresence.getEspToken());
            jsonObj.put("proxyId", deviceId);
            jsonObj.put("deviceId", deviceId);
            jsonObj.put("duration", "60");
            jsonObj.put("ext", "mp4");
            jsonObj.put("incomplete",true);
            jsonObj.put("thumbnail", true);
            jsonObj.put("TAG", TAG);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        cameraDispatcher.uploadFile(800, jsonObj, uploadFileModel, m_data);
    }


    @Override
    public void onMotionStarted() {
        sendMotionActivity(0);
    }


    @Override
    public void onMotionContinues() {
        sendMotionActivity(1);
    }


    @Override
    public void onMotionStopped() {

        sendMotionActivity(0);
    }


    @Override
    public void onAlarmStarted() {
        sendSecondaryMessage(79);

        alarmLocked = true;
        // motionDetector must be non-null here, because there is no null check as there is in
        // onVideoSaved.
        motionDetector.setAlarmLocked(alarmLocked);
    }


    public void resolveUserName() {

        // A non-empty first name is used alone when the last name is null or empty, and as "First
        // Last" otherwise.
        if (PPApp.m_sharedPresence.getFirstName() != null &&
                !PPApp.m_sharedPresence.getFirstName().equalsIgnoreCase("")) {

            if (PPApp.m_sharedPresence.getFirstName() != null && PPApp.m_sharedPresence.getLastName() != null) {

                if (PPApp.m_sharedPresence.getLastName().equals("")) {
                    fullUserName = PPApp.m_sharedPresence.getFirstName();
                    Logger.debug("PPDeviceLocalCamera","PPApp.m_sharedPresence.getFirstName()1= "+ PPApp.m_sharedPresence.getFirstName());
                } else {
                    fullUserName = PPApp.m_sharedPresence.getFirstName() + " "
                            + PPApp.m_sharedPresence.getLastName();
                    Logger.debug("PPDeviceLocalCamera","PPApp.m_sharedPresence.getFirstName() + PPApp.m_sharedPresence.getLastName()"+ PPApp.m_sharedPresence.getFirstName()+" "+PPApp.m_sharedPresence.getLastName());
                }
            } else {
                fullUserName = PPApp.m_sharedPresence.getFirstName();
                Logger.debug("PPAccountInfoActivity","PPApp.m_sharedPresence.getFirstName()2= "+ PPApp.m_sharedPresence.getFirstName());
            }
        } else {
            // Without a first name, the part of the email before the first '@' is used. An email
            // with no '@' is used whole.
            fullUserName = userInfo.sUserEmail.split("@")[0].toString();
        }

        if (fullUserName != null) {
            sendSecondaryMessage(53);
        }else{
            fullUserName = "";
        }
    }

    public CameraPreview cameraPreview = null;
    public View mainLayout = null;
    public View controlLayout = null;
    public View settingsLayout = null;
    public TextView subscriptionText = null;

    /**
     * Dispatches server responses by request id. The whole switch sits in one try/catch, so any
     * exception (a null field, a bad number) prints a stack trace and skips the rest of that case,
     * including any follow-up request it would have made.
     */
    @Override
    public void onSuccess(int reqid, int arg1, int arg2, Object result, String tag) {
        try {
            switch (reqid) {
                case 238: // software subscriptions
                    isCameraOpen = robotEventsManager.hasSubscription();
                    if (isCameraOpen)
                        keypadIcon.setVisibility(View.VISIBLE);
                    else
                        keypadIcon.setVisibility(View.GONE);
                    Logger.debug(TAG, "REQ_GET_SOFTWARE_SUBSCRIPTIONS SUCCESS");
                    break;
                case 121: // user info
                    Logger.debug(TAG, "REQ_USER_INFO SUCCESS");
                    sendSecondaryMessage(66);

                    // Clears the tag after 60000 ms (60 s) unless streaming info arrives first;
                    // case 600 removes this callback.
                    cleanupHandler.postDelayed(clearTagRunnable, 60000L);
                    // start animation
                    imageView.startAnimation(animation);

                    // get the default motion alert period
                    settingsManager.requestProperty(TAG, "camera-motion_alert_period_seconds");

                    // deviceCommand is static and must already be set. If it is null, this throws,
                    // and the user-info handling below is skipped.
                    if (virtuosoManager.isEnabled() && deviceCommand.getStreamMode() == 3) {
                        privacyTextLayout.setVisibility(View.VISIBLE);
                        alertIcon.setBackgroundResource(com.ixrovik.innogy.R.drawable.camera_setting_bg_rect);
                    }
                    userInfo = virtuosoManager.getUserInfo();
                    // Only the first auth entry whose app id is "2" (case-insensitive) is used.
                    // The loop stops there, and a null sAppId would throw.
                    if ((userInfo.userAuthModelList != null) && (userInfo.userAuthModelList.size() > 0)) {
                        for (PPUserAuthModel oAuthModel : userInfo.userAuthModelList) {
                            if (oAuthModel.sAppId.equalsIgnoreCase("2")) {
                                deviceCommand.setTwitterStatus(1);
                                twitterUserName = oAuthModel.sUserName;
                                resolveUserName();
                                sendSecondaryMessage(43);
                                break;
                            }
                        }
                    }
                    break;
                case 110: // login user name
                    // A locked alarm stops motion detection and is unlocked. An alarm trigger is scheduled only
                    // when the motion-activated alarm is non-zero.
                    if (alarmLocked) {
                        sendSecondaryMessage(78);
                        if (motionDetector != null) {
                            motionDetector.stopDetection();
                            if (deviceCommand.getMotionActivatedAlarm() != 0)
                                scheduleAlarmTrigger();
                        }
                        alarmLocked = false;
                        motionDetector.setAlarmLocked(alarmLocked);
                    }
                    if (alarmActive) {
                        sendSecondaryMessage(82);
                        releaseAlarms();
                        alarmActive = false;
                    }
                    // The login field is cleared on every success of this request, whether or not
                    // the alarm lock or alarm state changed.
                    passwordEdit.setText("");

                    Logger.debug(TAG, "REQ_GET_LOGIN_USERNAME SUCCESS");
                    break;
                case 122: // user info updated
                    Logger.debug(TAG, "REQ_UPDATE_USER_INFO_SUCCESS");
                    // A null name stores nothing. A name with a space is stored as separate first
                    // and last names. Otherwise the whole name becomes the first name and the last
                    // name is set to "".
                    if (fullUserName != null) {
                        if (!fullUserName.isEmpty() && hasSpace(fullUserName)) {
                            PPApp.settings.setFirstName(firstName);
                            PPApp.settings.setLastName(lastName);
                            Logger.debug(TAG, "updated m_strFirstName = " + firstName);
                            Logger.debug(TAG, "updated m_strLastName = " + lastName);
                        } else {
                            PPApp.settings.setFirstName(fullUserName);
                            PPApp.settings.setLastName("");
                            Logger.debug(TAG, "updated m_strUserName = " + fullUserName);
                        }
                    }
                    break;
                case 141: // twitter user info
                    // dismiss the dialog
                    CommonDialog.dismissProgressDialog();
                    Logger.debug(TAG, "REQ_TWITTER_USER_INFO SUCCESS");
                    userInfo = virtuosoManager.getUserInfo();
                    if ((userInfo.userAuthModelList != null) && (userInfo.userAuthModelList.size() > 0)) {
                        for (PPUserAuthModel oAuthModel : userInfo.userAuthModelList) {
                            if (oAuthModel.sAppId.equalsIgnoreCase("2")) {
                                deviceCommand.setTwitterStatus(1);
                                twitterUserName = oAuthModel.sUserName;
                                resolveUserName();
                                sendSecondaryMessage(43);
                                sendPrimaryMessage(43);
                                break;
                            }
                        }
                    }
                    break;
                case 162: // device properties
                    deviceProperties = deviceManager.getDeviceProperties();
                    CommandBuilder.applyDeviceProperties(deviceProperties, deviceCommand);
                    if (deviceCommand.getTwitterAutoShare() == 1)
                        sendSecondaryMessage(43);
                    else
                        sendSecondaryMessage(44);

                    sendHostCredentials();
                    sendSecondaryMessage(67);
                    break;
                case 170: // device parameters
                    deviceParameters = deviceManager.getDeviceParameters();
                    sendSecondaryMessage(67);

                    CommandBuilder.applyDeviceParameters(deviceParameters, deviceCommand);

                    // With no flash, flashOn is set to -1. Case 501 checks that value before
                    // sending message 27.
                    if (!CommandBuilder.hasFlash(context)) {
                        deviceCommand.setFlashOn(-1);
                        sendSecondaryMessage(28);
                    } else {
                        sendSecondaryMessage(27);
                        if (deviceCommand.getFlashOn() == 1)
                            sendSecondaryMessage(8);
                        else
                            sendSecondaryMessage(9);
                    }

                    // Camera 1 or 2 sends message 1 and camera 0 sends message 2. Any other value
                    // sends neither.
                    if (deviceCommand.getSelectedCamera() == 2
                            || deviceCommand.getSelectedCamera() == 1) {
                        sendSecondaryMessage(1);
                    } else if (deviceCommand.getSelectedCamera() == 0) {
                        sendSecondaryMessage(2);
                    }

                    // Motion status 1 and 2 both count as on.
                    if ((deviceCommand.getMotionStatus() == 1)
                            || (deviceCommand.getMotionStatus() == 2)) {
                        sendSecondaryMessage(19);
                    } else {
                        sendSecondaryMessage(20);
                    }

                    if (deviceCommand.getAudioDetectionStatus() == 1) {
                        sendSecondaryMessage(58);
                    } else {
                        sendSecondaryMessage(57);
                    }

                    if (deviceCommand.getTwitterWarningStatus() == 1) {
                        sendSecondaryMessage(45);
                    } else {
                        sendSecondaryMessage(46);
                    }

                    sendSecondaryMessage(32);
                    if (motionDetector != null)
                        motionDetector.setMaxRecordTime(deviceCommand.getMotionRecordSeconds());

                    if (deviceCommand.getAlwaysRecordMaxStatus() == 1) {
                        sendSecondaryMessage(55);
                    } else {
                        sendSecondaryMessage(54);
                    }

                    sendSecondaryMessage(14);
                    sendSecondaryMessage(69);
                    sendSecondaryMessage(77);
                    sendSecondaryMessage(41);
                    sendSecondaryMessage(42);
                    sendSecondaryMessage(21);
                    sendSecondaryMessage(83);
                    if (deviceCommand.getBlackOutScreenOn() == 1)
                        sendSecondaryMessage(39);

                    // Properties are requested last so that case 162 applies them over the
                    // parameters already set on deviceCommand.
                    deviceManager.requestDeviceProperties(TAG, deviceId);
                    break;
                case 154: // device updated
                    sendSecondaryMessage(25);
                    Logger.debug(TAG, "REQ_DEVICE_UPDATE_SUCCESS");
                    // restart pending command
                    if (httpCommandPending) {
                        Logger.debug(TAG, "startHttpCommand restart for http command");
                        startHttpCommand();
                    }
                    deviceUpdatePending = false;
                    break;
                case 161: // device property stored
                    Logger.debug(TAG, "REQ_PUT_DEVICE_PROPERTY_SUCCESS");
                    updateUserName();
                    deviceUpdatePending = false;
                    break;
                // Every "deviceio" or "streaming" entry overwrites the stored host and port, so
                // the last matching entry across all settings wins. The SSL flag is compared to
                // "true" ignoring case. streamingInfo must be non-null before this response
                // arrives.
                case 102: // host information
                    connectionSettings = appConfig.getConnectionSettings();

                    if (connectionSettings != null) {
                        for (PPConnectionSettingsModel currConnSetting : connectionSettings) {
                            for (PPServerInformationModel currServerInfo : currConnSetting.getServerInformation()) {
                                if (currServerInfo.getType().equals("deviceio")) {
                                    String sSSLDeviceIo;

                                    if (currServerInfo.getSsl().equalsIgnoreCase("true")) {
                                        sSSLDeviceIo = "true";
                                        hostName = "https://" + currServerInfo.getHost();
                                    } else {
                                        sSSLDeviceIo = "false";
                                        hostName = "http://" + currServerInfo.getHost();
                                    }

                                    port = currServerInfo.getPort();
                                    PPApp.settings.setDeviceIoHost(hostName);
                                    PPApp.settings.setDeviceIoPort(port);

                                    PPApp.settings.setDeviceIoSsl(sSSLDeviceIo);
                                    Logger.debug(TAG, "device io,  sHostName = " + hostName);
                                    Logger.debug(TAG, "device io,  sPortNum = " + port);
                                    Logger.debug(TAG, "device io,  sSSL = " + sSSLDeviceIo);
                                }
                                if (currServerInfo.getType().equals("streaming")) {
                                    if (currServerInfo.getSsl().equalsIgnoreCase("true")) {
                                        streamingInfo.bWebsocketServerSsl = true;
                                        altHostName = "https://" + currServerInfo.getHost();
                                    } else {
                                        streamingInfo.bWebsocketServerSsl = false;
                                        altHostName = "http://" + currServerInfo.getHost();
                                    }
                                    streamingInfo.sWebsocketServer = currServerInfo.getHost();
                                    streamingInfo.sWebsocketPort = currServerInfo.getPort();
                                    altPort = currServerInfo.getPort();
                                    Logger.debug("PPVideoCallViewer", "Streaming,  HostStreaming = " + altHostName);
                                    Logger.debug("PPVideoCallViewer", "Streaming,  PortStreaming  = " + altPort);
                                }
                            }
                        }
                    }
                    // Stream mode 4 sends the host credentials directly. Every other mode asks for
                    // the user info first, which continues in case 121.
                    if (deviceCommand.getStreamMode() == 4) {
                        sendHostCredentials();
                    } else {
                        virtuosoManager.requestUserInfo(TAG, null, null);
                    }
                    Logger.debug(TAG, "REQ_GET_HOST_INFORMATION SUCCESS");
                    break;
                case 501: // device default parameters set
                    sendSecondaryMessage(25);
                    // Because && binds tighter than ||, this is true for camera 1 whatever the
                    // flash value, and for camera 2 only when flash is not -1 (the no-flash marker
                    // set when parameters arrive).
                    if (deviceCommand.getSelectedCamera() == 1
                            || deviceCommand.getSelectedCamera() == 2
                            && deviceCommand.getFlashOn() != -1) {
                        sendSecondaryMessage(27);
                    }
                    sendSecondaryMessage(29);
                    // The flag keeps the battery receiver from being registered twice. It is
                    // registered only while battery monitoring is enabled in settings.
                    if (!batteryReceiverRegistered && PPApp.settings.isBatteryMonitorEnabled()) {
                        IntentFilter m_IntentBattery = new IntentFilter();
                        m_IntentBattery.addAction("android.intent.action.BATTERY_CHANGED");
                        registerReceiver(batteryReceiver, m_IntentBattery);
                        batteryReceiverRegistered = true;
                    }
                    // Only a String result starts the pending HTTP command.
                    if (result instanceof String) {
                        String callADDR = (String) result;
                        startHttpCommand();
                        if (callADDR.contains("commands")) {
                        }
                    }
                    deviceManager.updateDevice(TAG, deviceCommand);
                    Logger.debug(TAG, "REQ_SET_DEVICE_DEFAULT_PARAMETERS RES_SUCCESS");
                    break;
                case 500: // device default parameter set
                    if (result instanceof String) {
                        String callADDR = (String) result;
                        startHttpCommand();
                        if (callADDR.contains("commands")) {
                        }
                    }
                    Logger.debug(TAG, "REQ_SET_DEVICE_DEFAULT_PARAMETER RES_SUCCESS");
                    break;
                case 210: // file uploaded
                    // Only uploads this activity flagged are handled, and each flag is consumed
                    // once. A fileRef of 0 is treated as no file.
                    if (fileUploadPending) {
                        fileUploadPending = false;
                        final PPDeviceUploadFileModel fileModel = fileStore.getUploadFile();
                        if (fileModel != null && fileModel.fileRef != 0) {
                            uploadMotionEvent(true, fileModel.fileRef + "");
                        }
                    }
                    break;
                case 200: // motion alert period setting
                    // The setting arrives as a String. A null or non-numeric value throws here,
                    // the outer catch swallows it, and device parameters are then never requested.
                    // Values above 30 are clamped, e.g. 45 becomes 30 and 10 stays 10; values
                    // below 30, including negatives, pass through unchanged.
                    int m_CameraMotionAlertPeriodSeconds = Integer.parseInt((String) result);
                    if (m_CameraMotionAlertPeriodSeconds > 30)
                        m_CameraMotionAlertPeriodSeconds = 30;
                    PPApp.settings.setMotionAlertPeriodSeconds(m_CameraMotionAlertPeriodSeconds);
                    // Start-up chain: user info (121) asks for this setting (200), which asks for
                    // device parameters (170), which ask for device properties (162). Each step
                    // runs only if the one before it succeeded.
                    deviceManager.requestDeviceParameters(TAG, deviceId);
                    break;
                case 600: // streaming info
                    if (streamingInfo.sWebsocketServer != null) {
                        final StringBuilder sbURL = new StringBuilder();
                        if (streamingInfo.bWebsocketServerSsl) {
                            sbURL.append("wss://");
                        } else {
                            sbURL.append("ws://");
                        }
                        sbURL.append(streamingInfo.sWebsocketServer);
                        sbURL.append(":");
                        sbURL.append(streamingInfo.sWebsocketPort);
                        sbURL.append("/streaming/camera");
                        streamUrl = sbURL.toString();
                    }
                    sendSecondaryMessage(68);

                    // Streaming is starting, so the pending 60 s tag clear is cancelled.
                    cleanupHandler.removeCallbacks(clearTagRunnable);
                    sendSecondaryMessage(60);
                    imageView.setVisibility(View.GONE);
                    // The connect is posted to the handler rather than run inline, so it happens
                    // after this callback returns.
                    handler.post(reconnectRunnable);
                    isPaused = true;
                    deviceCommandListener.timeZone(deviceCommand.getTimeZone());
                    deviceCommandListener.version(deviceCommand.getAppVersion());
                    Logger.debug(TAG, "Time zone = " + deviceCommand.getTimeZone());
                    break;
                default:
                    // Unknown request ids are only logged.
                    Logger.error(TAG, "DEFAULT UNHANDLED SUCCESS CODE: " + reqid);
                    break;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public EditText inputText = null;
    public TextView detailText = null;
    /**
     * Handles a failed request by its request id
     */
    @Override
    public void onFailure(int reqid, int arg1, int arg2, Object result, String tag) {
        Message msg;
        msg = handler.obtainMessage(reqid, arg1, arg2, result);
        switch (reqid) {
            case 110:
                // The input is cleared on every failure of this request, whether or not a dialog
                // follows.
                passwordEdit.setText("");

                if (msg.obj != null) {
                    Logger.debug(TAG, "REQ_LOGIN ERROR");
                    // When arg2 is 12, the server text is replaced by the local sign-in failure
                    // string before the dialog is shown.
                    if (msg.arg2 == 12) {
                        msg.obj = getString(R.string.sign_in_fail);
                    }
                    CommonDialog.showMessageDialog(this, msg);
                }

                Logger.error(TAG, "REQ_GET_LOGIN_USERNAME ERROR");
                break;
            case 238:
                Logger.error(TAG, "REQ_GET_SOFTWARE_SUBSCRIPTIONS FAILURE");
                break;
            case 122:
                if (result == null) {
                    Logger.error(TAG, "REQ_UPDATE_USER_INFO COMMUNICATION ERROR");
                } else if (result.equals("Wrong API key")) {
                    Intent i = new Intent(this.context, PPRegisterOrSigninActivity.class);
                    startActivity (i);
                    finish();
                }
                else if (arg2 == -5) {
                    Logger.error(TAG, "REQ_UPDATE_USER_INFO_ERROR");
                }
                break;
            case 121:
                CommonDialog.dismissProgressDialog();
                Logger.error(TAG, "REQ_USER_INFO ERROR");

                // Codes -2, -5 and -7 are all logged as connection errors.
                if (arg2 == -2
                        || arg2 == -5
                        || arg2 == -7) {
                    Logger.error(TAG, "REQ_USER_INFO ERROR_CONNECTION");
                }
                if (virtuosoManager.isEnabled() && deviceCommand.getStreamMode() == 3) {
                    privacyTextLayout.setVisibility(View.VISIBLE);
                    alertIcon.setBackgroundResource(R.drawable.camera_setting_bg_rect);
                }
                // Only the first auth entry whose app id is "2" is applied, because the break
                // stops the loop after it. Case 141 below also sends primary message 43.
                if(userInfo.userAuthModelList != null && userInfo.userAuthModelList.size() > 0) {
                    for (PPUserAuthModel oAuthModelTwitter : userInfo.userAuthModelList) {
                        if (oAuthModelTwitter.sAppId.equalsIgnoreCase("2")) {
                            deviceCommand.setTwitterStatus(1);
                            twitterUserName = oAuthModelTwitter.sUserName;
                            resolveUserName();
                            sendSecondaryMessage(43);
                            break;
                        }
                    }
                }
                break;
            case 141:
                CommonDialog.dismissProgressDialog();
                Logger.error(TAG, "REQ_TWITTER_USER_INFO ERROR");

                if (arg2 == -2
                        || arg2 == -5
                        || arg2 == -7) {
                    Logger.error(TAG, "REQ_TWITTER_USER_INFO ERROR_CONNECTION");
                }
                if(userInfo.userAuthModelList != null && userInfo.userAuthModelList.size() > 0) {
                    for (PPUserAuthModel oAuthModelTwitter : userInfo.userAuthModelList) {
                        if (oAuthModelTwitter.sAppId.equalsIgnoreCase("2")) {
                            deviceCommand.setTwitterStatus(1);
                            twitterUserName = oAuthModelTwitter.sUserName;
                            resolveUserName();
                            sendSecondaryMessage(43);
                            sendPrimaryMessage(43);
                            break;
                        }
                    }
                }
                break;

            case 102:
                Logger.debug(TAG, "REQ_GET_HOST_INFORMATION ERROR");
                break;
            case 162:
                // The null check comes first so equals is never called on null. finish() does not
                // return from this method, so the logging below still runs.
                if (result != null && result.equals(context.getString(R.string.wrong_api_key))) {
                    Intent i = new Intent(this.context, PPRegisterOrSigninActivity.class);
                    startActivity (i);
                    finish();
                }
                Logger.error(TAG, "REQ_DEVICE_PROPERTY ERROR");

                if (arg2 == -2
                        || arg2 == -5
                        || arg2 == -7) {
                    Logger.error(TAG, "REQ_DEVICE_PROPERTY ERROR_CONNECTION");
                }
                break;
            case 200:
                CommonDialog.dismissProgressDialog();
                if (result != null && result.equals(context.getString(R.string.wrong_api_key))) {
                    Intent i = new Intent(this.context, PPRegisterOrSigninActivity.class);
                    startActivity (i);
                    finish();
                }
                Logger.error(TAG, "REQ_DEVICE_PROPERTY ERROR");

                if (arg2 == -2
                        || arg2 == -5
                        || arg2 == -7) {
                    Logger.error(TAG, "REQ_DEVICE_PROPERTY ERROR_CONNECTION");
                }
                break;
            case 161:
                if (result == null) {
                    Logger.error(TAG, "REQ_PUT_DEVICE_PROPERTY COMMUNICATION ERROR");
                } else if (result.equals("Wrong API key")) {
                    Logger.error(TAG, "REQ_PUT_DEVICE_PROPERTY Wrong API key");
                    finish();
                } else if (arg2 == -5) {
                    Logger.error(TAG, "REQ_PUT_DEVICE_PROPERTY ERROR_CONNECTION");
                }
                // Clearing this flag on any failure lets a later success page in the Twitter web
                // view start a new update, since onPageFinished only updates while it is false.
                deviceUpdatePending = false;
                break;
            case 170:
                CommonDialog.dismissProgressDialog();
                if (result != null && result.equals(context.getString(R.string.wrong_api_key))) {
                    Intent i = new Intent(this.context, PPRegisterOrSigninActivity.class);
                    startActivity (i);
                    finish();
                }
                Logger.error(TAG, "REQ_DEVICE_AWAY ERROR");

                if (arg2 == -2
                        || arg2 == -5
                        || arg2 == -7) {
                    Logger.error(TAG, "REQ_DEVICE_AWAY ERROR_CONNECTION");
                }
                break;
            case 154:
                // Secondary message 25 goes out on every failure of this request, before the
                // result is inspected.
                sendSecondaryMessage(25);
                if (result == null) {
                    Logger.error(TAG, "REQ_DEVICE_UPDATE COMMUNICATION ERROR");
                } else if (result.equals("Wrong API key")) {
                    Logger.error(TAG, "REQ_DEVICE_UPDATE Wrong API key");
                    finish();
                } else if (arg2 == -5) {
                    Logger.error(TAG, "REQ_DEVICE_UPDATE ERROR_CONNECTION");
                }

                // A waiting http command is restarted before the pending update flag is cleared.
                if(httpCommandPending) {
                    Logger.debug(TAG, "startHttpCommand restart for http command");
                    startHttpCommand();
                }
                deviceUpdatePending = false;
                break;
            case 600:
                if (result == null) {
                    Logger.error(TAG, "REQ_GET_STREAMING_SESSION COMMUNICATION ERROR");
                } else if (result.equals("Wrong API key")) {
                    Intent i = new Intent(this.context, PPRegisterOrSigninActivity.class);
                    startActivity (i);
                    finish();
                }
                else if (arg2 == -5) {
                    Logger.error(TAG, "REQ_GET_STREAMING_SESSION ERROR_CONNECTION");
                }
                break;

            case 500:
                // Every failure of this request restarts the http command and sends messages 25
                // and 29. Message 27 is also sent when the selected camera is 1, or when it is 2
                // and the flash value is not -1.
                startHttpCommand();
                sendSecondaryMessage(25);
                if(deviceCommand.getSelectedCamera() == 1 || (deviceCommand.getSelectedCamera() == 2 && deviceCommand.getFlashOn() != -1)) {
                    sendSecondaryMessage(27);
                }
                sendSecondaryMessage(29);

                if (result == null) {
                    Logger.error(TAG, "REQ_SET_DEVICE_DEFAULT_PARAMETER COMMUNICATION ERROR");
                } else if (result.equals("Wrong API key")) {
                    Intent i = new Intent(this.context, PPRegisterOrSigninActivity.class);
                    startActivity (i);
                    finish();
                }
                else if (arg2 == -5) {
                    Logger.error(TAG, "REQ_SET_DEVICE_DEFAULT_PARAMETER ERROR_CONNECTION");
                }
                break;
            case 501:
                // This request is retried together with the device parameters only while the
                // camera is not ready.
                if (!cameraReady) {
                    startHttpCommand();
                    sendDeviceParameters();
                }
                break;
            default:
                Logger.error(TAG, "DEFAULT UNHANDLED ERROR:" + reqid);
                break;
        }
    }

    @Override
    public void onToggle(boolean bDone) {
        // The toggle state is forwarded as the detector's alarm-pending flag. It is ignored until
        // a detector exists.
        if(motionDetector != null)
            motionDetector.setAlarmPending(bDone);
    }

    private void setupAlarm() {
        // A new player is created only while no alarm is active. The previous player is released
        // first, so only one is held.
        if (!alarmActive) {
            if (alarmPlayer != null)
            {
                alarmPlayer.release();
            }
            alarmPlayer = new AlarmSoundPlayer(context, deviceCommand.getCameraAlarm(), this);
        }
    }

    public void releaseAlarms() {
        if (motionDetector != null)
            motionDetector.releaseAlarm();
        if (alarmPlayer != null)
            alarmPlayer.release();
    }

    private void scheduleAlarmTrigger() {
        // The runnable fires once after 3000 ms. It raises the alarm only if a detector exists and
        // detection is not paused. removeCallbacks removes whatever runnable the field holds at
        // that moment, which is the latest one scheduled.
        alarmTriggerRunnable = new Runnable() {
            @Override
            public void run() {
                if(motionDetector != null && !detectionPaused) {
                    motionDetector.triggerAlarm();
                    alarmHandler.removeCallbacks(alarmTriggerRunnable);
                }
            }
        };
        if(alarmHandler == null)
            alarmHandler = new Handler();
        alarmHandler.postDelayed(alarmTriggerRunnable, 3000);
    }

    /**
     * This is a static nested class, so it holds no implicit reference to the activity. The
     * activity is reached only through get().
     */
    private static class RefreshHandler extends WeakReferenceHandler<PPLocalCameraActivity> {

        public RefreshHandler(PPLocalCameraActivity reference) {
            super(reference);
        }

        /**
         * The callback method when receive each message
         */
        @Override
        public void handleMessage(Message msg) {
            PPLocalCameraActivity wkRef = get();
            switch (msg.what) {
                // Upload result. arg1 of 1 counts as success. While chunks remain, the model's
                // fileRef replaces chunkFileRef unless it is 0, and then processRecording sends
                // the next chunk. The break leaves the switch, so the reset below only runs after
                // the final chunk, an error or an exception.
                case 801:
                    try {
                        if (msg.arg1 == 1) {
                            if (wkRef.chunkReader.getChunkCount() != 0) {
                                Logger.debug(TAG,"Number of chunk != 0");
                                if (wkRef.uploadFileModel != null)
                                    wkRef.chunkFileRef = (wkRef.uploadFileModel.fileRef == 0) ? wkRef.chunkFileRef : wkRef.uploadFileModel.fileRef;

                                wkRef.processRecording(null);
                                // Further chunks remain, so the upload state is kept
                                break;
                            } else {
                                // After the last chunk, the detector leaves uploading, its alarm
                                // is cancelled and re-armed, and it is triggered again only if the
                                // motion-activated alarm is nonzero. The recorded file is deleted
                                // after that.
                                if(wkRef.motionDetector != null){
                                    wkRef.motionDetector.setUploading(false);
                                    wkRef.motionDetector.cancelAlarm();
                                    wkRef.motionDetector.setAlarmPending(true);
                                    if (deviceCommand.getMotionActivatedAlarm() != 0)
                                        wkRef.motionDetector.triggerAlarm();
                                }
                                wkRef.chunkReader.deleteFile();
                                Logger.debug(TAG,"REQ_POST_DEVICE_FILE_UPLOADED");
                            }
                        } else {
                            Logger.error(TAG, "REQ_POST_DEVICE_FILE_VIDEO_ERROR");
                            if (wkRef.chunkReader != null)
                                wkRef.chunkReader.close();
                        }
                        Logger.debug(TAG,"Number of chunk == 0");
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    PPApp.instance.onUploadFinished();

                    if (wkRef != null) {
                        wkRef.chunkFileRef = 0;
                        wkRef.recordedSeconds = 0;
                        wkRef.chunkReader = null;

                        wkRef.uploadFileModel = new PPDeviceUploadFileModel();
                        wkRef.countdownContainer.setVisibility(View.GONE);
                        wkRef.isBusy = false;
                        // The countdown length comes from the rapid motion status. A value of 60
                        // becomes 0 when the manager is enabled. When isClosing is set, the motion
                        // countdown time is used instead and the flag is cleared. For example, 30
                        // gives a timer of 30000 ms that ticks every 1000 ms.
                        int m_TimerSeconds = deviceCommand.getRapidMotionStatus();
                        if (wkRef.virtuosoManager.isEnabled() && m_TimerSeconds == 60) {
                            m_TimerSeconds = 0;
                        }

                        if (wkRef.isClosing) {
                            m_TimerSeconds = deviceCommand.getMotionCountDownTime();
                            wkRef.isClosing = false;
                        }

                        // The countdown is shown only when the motion status is 1 or 2 and the
                        // stream status is 0. In every other case the layout stays hidden.
                        if (deviceCommand.getMotionStatus() == 1 || deviceCommand.getMotionStatus() == 2) {
                            if (deviceCommand.getStreamStatus() == 0) {
                                wkRef.countdownContainer.setVisibility(View.VISIBLE);
                                wkRef.counterHeaderText.setText(wkRef.context.getString(R.string.info_detecting_motion));
                                wkRef.motionCounterText.setText(String.valueOf(m_TimerSeconds));
                                wkRef.motionCountdownTimer = wkRef.new MotionCountdownTimer(m_TimerSeconds * 1000, 1000);
                                wkRef.motionCountdownTimer.start();
                                wkRef.motionToggle.setChecked(true);
                            } else {
                                wkRef.countdownContainer.setVisibility(View.GONE);
                            }
                        } else {
                            wkRef.countdownContainer.setVisibility(View.GONE);
                        }

                        wkRef.isRecordingActive = false;
                    }
                    break;
                default:
                    break;
            }
        }
    }

    private static class CameraHandler extends WeakReferenceHandler<PPLocalCameraActivity> {

        public CameraHandler(PPLocalCameraActivity reference) {
            super(reference);
        }

        /**
         * The callback method when receive each message
         */
        @Override
        public void handleMessage(Message msg) {
            PPLocalCameraActivity wkRef = get();

            switch (msg.what) {
                case 800:

                    // Sets the streaming flag and wakes one thread waiting on lock. notify must be
                    // called while holding the same monitor, or it throws
                    // IllegalMonitorStateException. Any waiter must wait on this same object.
                    synchronized (lock) {
                        isStreamingActive = true;
                        lock.notify();
                    }
                    try {
                        if (msg.arg1 == 1) {
                            // The model's fileRef becomes thumbnailFileRef. On the error path
                            // thumbnailFileRef is not changed, so a nonzero value from an earlier upload
                            // is what decides the motion event below.
                            if (wkRef.uploadFileModel != null)
                                wkRef.thumbnailFileRef = (wkRef.uploadFileModel.fileRef == 0) ? 0 : wkRef.uploadFileModel.fileRef ;
                            Logger.debug(TAG,"REQ_POST_DEVICE_FILE_THUMBNAIL_UPLOADED");
                        } else {
                            Logger.error(TAG, "REQ_POST_DEVICE_FILE_THUMBNAIL_ERROR");
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    if(wkRef.thumbnailFileRef != 0)
                        wkRef.uploadMotionEvent(false, "" + wkRef.thumbnailFileRef);

                    // A fresh model is created for the next upload, whatever the outcome.
                    wkRef.uploadFileModel = new PPDeviceUploadFileModel();
                    break;
                case 700:
                    try {
                        if (msg.arg1 == 1)
                            Logger.debug(TAG,"REQ_SET_MOTION_ALERT_USER_UPLOADED");
                        else
                            Logger.error(TAG, "REQ_SET_MOTION_ALERT_USER_ERROR");
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * The dialog cannot be cancelled, so only the OK button closes it. The positive button
     * dismisses the dialog without any code in its handler.
     */
    private void showAlertDialog(String sMessage, String stitle) {
        AlertDialog.Builder alt_bld = new AlertDialog.Builder(this);
        alt_bld.setMessage(sMessage).setCancelable(false)
                .setPositiveButton(getString(R.string.alert_common_okay),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                            }
                        });
        AlertDialog alert = alt_bld.create();
        alert.setTitle(stitle);
        alert.show();
    }

    private class TwitterWebViewClient extends WebViewClient {
        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            super.onReceivedError(view, errorCode, description, failingUrl);
            // -2 is WebViewClient.ERROR_HOST_LOOKUP. Only that error is passed on to
            // loadErrorPage.
            if (errorCode == -2) {
                loadErrorPage(view);
                Logger.debug("PPTwitterLogInActivity", "errorCode = " + errorCode);
            }
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
            pageStartTime = System.currentTimeMillis();
            Logger.error("WebView Start Loading :", url);
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            // Cookies are synced before the url is checked, so the session cookies are kept.
            CookieSyncManager.getInstance().sync();
            super.onPageFinished(view, url);
            Logger.error("WebView Finished loading :", url);
            pageEndTime = System.currentTimeMillis();
            loadingTime = pageEndTime - pageStartTime;
            // The check is a substring match on the url, so a url containing both words takes the
            // success branch.
            if (url.contains("success")) {
                footerLayout.setVisibility(View.GONE);
                Toast.makeText(context, "Success", Toast.LENGTH_LONG).show();
                // The flag stops repeated success loads from sending duplicate updates. It is
                // cleared again when request 161 or 154 fails.
                if (!deviceUpdatePending) {
                    deviceUpdatePending = true;
                    deviceCommand.setTwitterStatus(1);
                    deviceCommand.setTwitterAutoShare(1);
                    virtuosoManager.refreshUserInfo(TAG);
                    sendPrimaryMessage(43);
                }
            } else if (url.contains("fail")) {
                footerLayout.setVisibility(View.GONE);
                deviceCommand.setTwitterStatus(0);
                deviceCommand.setTwitterAutoShare(0);
                sendPrimaryMessage(44);
                Toast.makeText(context, "Fail", Toast.LENGTH_LONG).show();
            }
            Logger.debug("WebView Loading Test",
                    "Start Time= " + pageStartTime + " ,End Time= " + pageEndTime
                    + " ,Loading Time= " + loadingTime);
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            Logger.debug("PPTwitterLogInActivity", "url = " + url);
            view.loadUrl(url);
            return true;
        }
    }

    public class MotionCountdownTimer extends CountDownTimer {
        public MotionCountdownTimer(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);
        }

        /**
         * Hides the countdown and re-enables detection. The alarm lock is lifted only when the
         * controller exists and reports the front camera. A motion status of 1 resets the activity
         * to 0.
         */
        @Override
        public void onFinish() {
            countdownContainer.setVisibility(View.GONE);
            if (motionDetector != null) {
                if (vantageController != null && vantageController.isFrontCamera()) {
                    motionDetector.setAlarmLocked(false);
                }
                motionDetector.setMotionEnabled(true);
                // The countdown arms the next motion recording.
                motionDetector.setRecordingEnabled(true);
                if (deviceCommand.getMotionStatus() == 1) {
                    sendMotionActivity(0);
                }
            }
        }

        @Override
        public void onTick(final long millisUntilFinished) {
            // The text update is posted with runOnUiThread so it always runs on the UI thread.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Formats the remaining time as hours, minutes and seconds. For example,
                    // 3725000 ms shows as 01:02:05.
                    String hms = String.format("%02d:%02d:%02d",
                            Long.valueOf(TimeUnit.MILLISECONDS.toHours(millisUntilFinished)),
                            Long.valueOf(TimeUnit.MILLISECONDS.toMinutes(millisUntilFinished)
                            % TimeUnit.HOURS.toMinutes(1L)),
                            Long.valueOf(TimeUnit.MILLISECONDS.toSeconds(millisUntilFinished)
                            % TimeUnit.MINUTES.toSeconds(1L)));
                    motionCounterText.setText(String.valueOf(hms));
                }
            });
        }
    }
}
