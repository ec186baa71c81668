package com.ixrovik.presencepro.views.camera;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.hardware.camera2.CameraDevice;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.animation.Animation;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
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
import com.alibaba.fastjson.JSONException;
import com.alibaba.fastjson.JSONObject;
import com.ixrovik.presencepro.AlarmSoundPlayer;
import com.ixrovik.presencepro.PPApp;
import com.ixrovik.presencepro.alarm.CameraController;
import com.ixrovik.presencepro.alarm.TaskListener;
import com.ixrovik.presencepro.alarm.ToggleListener;
import com.ixrovik.presencepro.audio.AudioRecorder;
import com.ixrovik.presencepro.camera.Camera2Controller;
import com.ixrovik.presencepro.camera.RtspStreamer;
import com.ixrovik.presencepro.motion.MotionDetector;
import com.ixrovik.presencepro.net.LongPollTask;
import com.ixrovik.presencepro.device.WriteCallback;
import com.ixrovik.presencepro.robot.ArmPosition;
import com.ixrovik.presencepro.robot.BluetoothRobotManager;
import com.ixrovik.presencepro.robot.RobotController;
import com.ixrovik.presencepro.robot.RobotDelegate;
import com.ixrovik.presencepro.robot.ScannedDevice;
import com.ixrovik.presencepro.util.FileChunkReader;
import com.ixrovik.presencepro.util.Logger;
import com.ixrovik.virtuoso.NetworkState;
import com.ixrovik.virtuoso.dispatch.CommandDispatcher;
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
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class PPLocalCameraActivity extends PPLocalAutoDimActivity implements ToggleListener, TaskListener, WriteCallback, ResponseListener {
	SurfaceTexture.OnFrameAvailableListener frameAvailableListener = new SurfaceTexture.OnFrameAvailableListener() {
		@Override
		public void onFrameAvailable(SurfaceTexture surfaceTexture) {
			cameraController.requestRender();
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

	private class ProgressChromeClient extends WebChromeClient {
		@Override
		public void onProgressChanged(WebView view, int newProgress) {
			setLoadingProgress(newProgress);
			super.onProgressChanged(view, newProgress);
		}
	}

	/** Log Cat Tag */
	public static final String TAG = PPLocalCameraActivity.class.getSimpleName();
	private static String streamUrl = "ws://stream.example:8080/streaming/camera";
	/**
	 * Static fields are shared by every instance of this activity and outlive any single instance.
	 */
	private static int pendingCount = 0;
	public static PPDeviceCommand deviceCommand = null;
	public static Object lock = new Object();
	public static boolean isStreamingActive = false;
	public static boolean httpCommandPending = false;
	public static boolean detectionPaused = false;
	private static Timer countDownTimer = null;
	private static TimerTask countDownTimerTask = null;
	public LinearLayout blackoutLayout;
	public CameraController cameraController;
	private AudioRecorder flashController;
	private FileChunkReader cameraSettings;
	private boolean isCameraReady;
	public CameraDevice camera2Device;
	public Camera camera;
	/** App Context */
	public Context context = null;
	private PowerManager.WakeLock wakeLock = null;
	private WifiManager.WifiLock wifiLock = null;
	private boolean isStreaming = false;
	public int cameraIndex = -1;
	private SurfaceHolder surfaceHolder = null;
	private boolean isSurfaceCreated = false;
	private long lastActivityTime = 0;
	public long lastFrameTime = 0;
	private boolean isPaused = false;
	private boolean isRecordingActive = false;
	private boolean fileUploadPending = false;
	private boolean isConnecting = false;
	/**
	 * These are the default preview settings: 320×240 at 30 frames per second.
	 */
	private int previewWidth = 320, previewHeight = 240, previewFps = 30;
	private Message message = null;
	private final ResponseHandler handler = new ResponseHandler(this);
	private final CommandDispatcher mDispatcher = new CommandDispatcher(handler);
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
	private final Handler socketStateHandler = new RefreshHandler(this);
	private final Handler chargingHandler = new CameraHandler(this);
	private final Handler cleanupHandler = new Handler();
	public a.a.a.d mediaHelper = new a.a.a.d();
	public JSONObject cameraConfig = null;
	public RtspStreamer cameraInfo;
	public boolean isCameraOpen = false;
	private CommandDispatcher refreshDispatcher = new CommandDispatcher(socketStateHandler);
	private CommandDispatcher cameraDispatcher = new CommandDispatcher(chargingHandler);
	public PPStreamingInfo streamingInfo;
	private PPDeviceUploadFileModel uploadFileModel;
	public MotionCountdownTimer callback;
	private int lastCameraIndex = -1;
	private String pendingParam = "";
	private int retryCount = 0;
	public int motionSensitivity = 0;
	public View cameraView = null;
	public View settingsView = null;
	public View motionView = null;
	public View controlsView = null;
	public View controlsView2 = null;
	public boolean autoCountdownEnabled = true;
	public View motionDetectionOption = null;
	public View advancedContainer = null;
	public View settingsPanelThree = null;
	public ToggleButton wdrToggle = null;
	public View flashLayout = null;
	public EditText inputField = null;
	public View controlView = null;
	public View flipControlsLayout = null;
	public View audioView = null;
	public TextView statusText = null;
	public View armCountdownLayout = null;
	public View motionSensitivityLayout = null;
	public View maxDurationLayout = null;
	public View timeBetweenRecordingsLayout = null;
	public RelativeLayout overlayLayout = null;
	public View motionAlarmLayout = null;
	public TextView statusText2 = null;
	public Button actionButton = null;
	public ToggleButton motionToggle = null;
	public View alertIcon = null;
	public View privacyTextLayout = null;
	public TextView privacyWarningSubtext = null;
	public EditText privacyTextField = null;
	public View streamLayout = null;
	public View overlayLayout2 = null;
	public View tweetLayout = null;
	public View sharedNameLayout = null;
	public View twitterShareLayout = null;
	public TextView autoShareSubtext = null;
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
	public View settingsPanel = null;
	public View motionPanel = null;
	public View recordingPanel = null;
	public View audioPanel = null;
	public View robotPanel = null;
	public View sharingPanel = null;
	public View privacyPanel = null;
	public View playProgressLayout = null;
	public View advancedPanel = null;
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
	public MotionDetector motionDetector = null;
	private long pageStartTime = 0, pageEndTime = 0, loadingTime = 0;
	private PPUserInfoModel userInfo = null;
	public String deviceId = null, cameraName = null;
	public String authorizeUrl = null;
	public String twitterUserName = null;
	public String fullUserName = null;
	public String firstName = null;
	public String lastName = null;
	public String serialNumber = null;
	private String hostName = null, port = null;
	private String altHostName = null, altPort = null;
	private String savedValue = null;
	private boolean deviceUpdatePending = false;
	private LongPollTask httpTask = null;
	private BluetoothRobotManager bleRobotFinder = null;
	private RobotController vantageController = null;
	private ArmPosition bleScanCallback = null;
	private Handler animHandler = new Handler();
	private Animation animation = null;
	public Animation fadeAnimation = null;
	public int alphaValue = 255;
	public boolean isBatteryReceiverRegistered = false;
	private boolean isFirstLaunch = false;
	private boolean isUploading = false;
	private boolean isAudioEnabled = false;
	private boolean isVideoEnabled = false;
	private boolean isReconnecting = false;
	private boolean isScheduledRestart = false;
	private byte[] frameBuffer = null;
	private int chunkFileRef = 0;
	private int chunkOffset = 0;
	public volatile boolean isBusy = false;
	public volatile boolean isClosing = false;
	private int chargeTimeValue = 0;
	private boolean isAlertShown = false;
	private boolean isDialogShown = false;
	private Dialog alertDialog = null;
	private Timer autoDimTimer = null;
	private TimerTask autoDimTask = null;
	private Timer scrollTimer = null;
	private TimerTask scrollTask = null;
	private Runnable pendingRunnable = null;
	private Handler delayHandler = new Handler();
	private AlarmSoundPlayer listener = null;
	private Runnable enableMotionRunnable = new Runnable() {
		@Override
		public void run() {
			if (PPApp.settings.isRobotEnabled()) {
				startBleSearch();
			}
		}
	};
	private Runnable robotScanRunnable = new Runnable() {
		@Override
		public void run() {
			// Scanning is stopped only when no controller is attached and Bluetooth is available.
			// Auto-find is turned off first so the scan does not restart on its own.
			if (vantageController == null && PPLocalCameraActivity.isBluetoothAvailable()) {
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
				PPApp.restart(TAG);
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
			PPApp.restart(TAG);
		}
	};
	private Runnable reconnectRunnable = new Runnable() {
		@Override
		public void run() {
			try {
				// isReconnecting is set before connecting. An exception is only logged here and
				// does not schedule another attempt.
				isReconnecting = true;
				connectSocket();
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
				ConnectivityManager cm = (ConnectivityManager) PPLocalCameraActivity.this.context.getSystemService("connectivity");
				NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
				if (activeNetwork != null) {
					showNetworkState(0);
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
					showNetworkState(1);
					// deviceCommand is dereferenced without a null check, so it must be assigned
					// before this receiver is registered.
					deviceCommand.setRequestAllParam(0);
					if (mediaHelper != null) {
						mediaHelper.b();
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
							// reported. updateDeviceParameter reads the flag back from
							// deviceCommand, so this order matters.
							deviceCommand.setCharging(0);
							PPApp.settings.putInt(0, "ppc.charging");
							sendCommand(73);
							chargingStatus = deviceCommand.getCharging();
							updateDeviceParameter("ppc.charging", chargingStatus, null, null);
							break;
						case 1:
						case 2:
						case 3:
							strPlug = "Plugged";
							deviceCommand.setCharging(1);
							PPApp.settings.putInt(1, "ppc.charging");
							sendCommand(72);
							chargingStatus = deviceCommand.getCharging();
							updateDeviceParameter("ppc.charging", chargingStatus, null, null);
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
	a.a.a.c.a_2 socketHandler = new a.a.a.c.a_2() {
		@Override
		public void a(String payload) {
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
		public void a(byte[] payload) {}

		@Override
		public void a() {
			connectButton.setEnabled(true);
			mediaHelper.a("{\"sessionId\":\"" + streamingInfo.sSessionId
					+ "\",\"params\":[],\"requestViewers\": true,\"pingType\":2}");
			sendCommand(38);
			if (bleRobotFinder != null && bleRobotFinder.getStatus() == 4) {
				commandInterface.robotConnection(5);
				sendRobotConnected(5);
			}
			// A record status of 1 left over while not busy is reset to 0 and reported, so the
			// server does not see a recording that is not running.
			if (!isBusy && deviceCommand.getRecordStatus() == 1) {
				commandInterface.recordStreamStatus(0);
				sendCommand(75);
			}
		}

		@Override
		public void a(a.a.a.c.a_2.a_3 code, String reason) {
			// This runs when the socket closes. It reconnects only if the network is up and
			// httpCommandPending is set; otherwise the socket stays closed.
			connectButton.setEnabled(false);
			if (NetworkState.isConnected() && httpCommandPending) {
				handler.post(reconnectRunnable);
			}
		}

		@Override
		public void b(byte[] payload) {}
	};
	CameraController.Callback cameraCallback = new CameraController.Callback() {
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
				motionDetector.processRgb(rgbs);
			}
		}

		@Override
		public void onSurfaceTextureReady(SurfaceTexture st) {
			// The frame listener is attached before the texture is handed over, so every new frame
			// triggers a render request.
			st.setOnFrameAvailableListener(frameAvailableListener);
			cameraController.setSurfaceTexture(st);
		}

		@Override
		public void onPictureTaken(byte[] data) {
			if (data != null) {
				fileStore.uploadPicture(TAG, deviceId, data);
			}
		}
	};
	private Runnable flashRunnable = new Runnable() {
		@Override
		public void run() {
			if (flashController.isAboveThreshold()) {
				commandInterface.flashStatus(1, null);
			}
			// This runnable reposts itself every 300 ms no matter what. It stops only when it is
			// removed from animHandler.
			animHandler.postDelayed(flashRunnable, 300L);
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
				commandInterface.robotConnection(5);
				startVantageSequence();
				Toast.makeText(context, getString(com.ixrovik.innogy.R.string.p360_connected), Toast.LENGTH_SHORT).show();
				if (deviceCommand.getCharging() == 1) {
					// When the robot connects while charging, the screen auto-dims after 60
					// seconds (60000 ms).
					scheduleAutoDim(60000L);
				}
			} else if (newStatus == 0) {
				Logger.debug("PPLocalCameraActivityBLE", "robot Disconnected");
				sendRobotConnected(0);
				commandInterface.robotConnection(0);
				if (vantageController != null)
					vantageController.detach(context);
				// Clearing vantageController lets robotScanRunnable act again. That runnable only
				// stops scanning while no controller is attached.
				vantageController = null;
				Toast.makeText(context, getString(com.ixrovik.innogy.R.string.p360_disconnected), Toast.LENGTH_SHORT).show();
				// enableMotionRunnable starts a new BLE search when robots are enabled in
				// settings.
				handler.post(enableMotionRunnable);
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
}
