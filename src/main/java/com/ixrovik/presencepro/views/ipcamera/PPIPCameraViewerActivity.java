/*
 * Plays one IP camera's live stream full screen and walks its connection setup through a chain of
 * server requests. onResume starts the chain: the host-information reply (102) yields device-io
 * and streaming endpoints, a streaming-session request (601) follows, then user info (121), device
 * properties (162), and finally setupCameraView creates a CameraPlayer whose callbacks move the
 * on-screen state. Each step calls updateProgress, which records the state in playState and shows
 * or hides the progress overlay. onPause removes the manager listeners and the connectivity
 * receiver, disconnects the socket and releases the player. Network changes, pan/tilt/zoom touches
 * and overlay buttons feed into the same state machine.
 */
package com.ixrovik.presencepro.views.ipcamera;

import ws.client.core.SocketApi;
import ws.client.core.SocketConnection;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.alibaba.fastjson.JSONException;
import com.alibaba.fastjson.JSONObject;
import com.ixrovik.innogy.R;
import com.ixrovik.presencepro.CommonDialog;
import com.ixrovik.presencepro.PPApp;
import com.ixrovik.presencepro.device.ble.Marker;
import com.ixrovik.presencepro.alarm.MessageListener;
import com.ixrovik.presencepro.ptz.GestureMoveDetector;
import com.ixrovik.presencepro.ptz.PtzController;
import com.ixrovik.presencepro.util.Logger;
import com.ixrovik.presencepro.views.PPRegisterOrSigninActivity;
import com.ixrovik.presencepro.views.camera.CameraPlayer;
import com.ixrovik.virtuoso.AppUtils;
import com.ixrovik.virtuoso.listeners.ResponseListener;
import com.ixrovik.virtuoso.managers.ConfigManager;
import com.ixrovik.virtuoso.managers.DeviceManager;
import com.ixrovik.virtuoso.managers.ServerManager;
import com.ixrovik.virtuoso.managers.UserSessionManager;
import com.ixrovik.virtuoso.network.RequestSender;
import com.ixrovik.virtuoso.requests.ResponseHandler;
import com.ixrovik.virtuoso.models.PPConnectionSettingsModel;
import com.ixrovik.virtuoso.models.PPDeviceCommand;
import com.ixrovik.virtuoso.models.PPDeviceParameterInfoModel;
import com.ixrovik.virtuoso.models.PPDeviceParameterModel;
import com.ixrovik.virtuoso.models.PPDevicePropertyModel;
import com.ixrovik.virtuoso.models.PPServerInformationModel;
import com.ixrovik.virtuoso.models.PPStreamingInfo;
import com.ixrovik.virtuoso.models.PPUserInfoModel;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class PPIPCameraViewerActivity extends Activity implements MessageListener,
        ResponseListener
{
	/** Application debugging tag */
	private static final String TAG = PPIPCameraViewerActivity.class.getSimpleName();
	/**
	 * Static, so one value is shared by every instance. The 601 success handler overwrites it with
	 * an address built from the streaming server in the reply, and it keeps its last value when
	 * the reply names no server.
	 */
	private static String streamUrl = "ws://sbox.example:8080/streaming/viewer";
	/**
	 * Static guard for onFailure(String): it is true once a failure teardown has been scheduled,
	 * so repeated player failures schedule only one. onReady and onPause clear it.
	 */
	private static boolean errorReported = false;
	/**
	 * Runs the delayed failure teardown posted by onFailure(String). Its queue is cleared in
	 * onReady and onPause, so a teardown pending from an earlier failure does not fire after
	 * recovery or after leaving the screen.
	 */
	private final Handler errorHandler = new Handler();
	/**
	 * Set true at the end of initViews and false in onDestroy or on an allowed back press. It is
	 * static and public, so it can be read without an instance.
	 */
	public static boolean isVisible = false;

    // Interface Elements
    private CameraPlayer cameraView;

    /**
     * Built in initViews from the intent's device id, description and type, and shared by the zoom
     * buttons and the gesture detector.
     */
    private PtzController ptzController;

	// Controller / Engine Related Objects
	private Context context = null;
	/**
	 * Holds the latest command code set by setPendingCommand or replacePendingCommand; each call
	 * takes a fresh Message and drops the reference to the previous one.
	 */
	private Message pendingMessage = null;
	/**
	 * Built around this activity as its ResponseListener. It is also the listener registered with
	 * the four managers in onResume and the handler given to deviceIoRequester.
	 */
	private final ResponseHandler handler = new ResponseHandler(this);
	private final RequestSender deviceIoRequester = new RequestSender(handler);
	public final DeviceManager deviceManager = DeviceManager.getInstance();
	public final UserSessionManager userSessionManager = UserSessionManager.getInstance();
	private final ConfigManager configManager = ConfigManager.getInstance();
	private final ServerManager serverManager = ServerManager.getInstance();
	/**
	 * Stream socket; onPause, the network receiver on disconnect and the stop timer all call
	 * disconnect on it.
	 */
	private final SocketConnection socketConnection = new SocketConnection();
	private JSONObject jsonParams = null;
	/**
	 * Created anew in every startSession. The 102 reply fills in its websocket server, port and
	 * SSL flag, and the 601 request passes it along to be filled with session data such as the
	 * session id.
	 */
	private PPStreamingInfo streamingInfo = null;

	// Host specific elements
	private ViewGroup rootLayout = null;
	private Button optionButton = null, zoomInButton = null, zoomOutButton = null;
	private EditText cameraNameView = null, commandInput = null;
	private TextView titleText = null, subtitleText = null;
	private TextView bitrateText = null, statusText = null, resolutionText = null;
	private ViewGroup optionsLayout = null, backLayout = null, topLayout = null;
	private ViewGroup cameraSwitchLayout = null, soundLayout = null, talkLayout = null,
			flashLayout = null, panTiltLayout = null, playProgressLayout = null,
			nightModeLayout = null, recordLayout = null, surfaceContainer = null,
			privacyLayout = null, settingsLayout = null, robotOptionLayout = null, zoomLayout = null;
	private ToggleButton flashToggle = null, talkToggle = null, audioToggle = null, panTiltToggle = null,
			zoomToggle = null, recordToggle = null, nightModeToggle = null;
	private ProgressBar progressBar = null;
	private List<PPDeviceParameterModel> deviceParameters = null;
	private List<PPDevicePropertyModel> deviceProperties = null;
	private List<PPConnectionSettingsModel> connectionSettings = null;
	/**
	 * Set true when a streaming request is sent, and false on the 162 success and on the 121, 601,
	 * 162 and 200 failures.
	 */
	private boolean requestInFlight = false;
	private int connectRetries = 0, reconnectCount = 0;
	private int progressValue = 0, systemVolume = 0;
	private long startTimeMillis = 0;
	private long lastEventMillis = 0;
	private long lastTouchMillis = 0;
	private String deviceId = null, deviceDesc = null;
	private int deviceType = 0;
	private String sessionTag = null, sessionKey = null, userAgent = null;
	private String authToken = null;
	private String deviceIoHost = null, deviceIoPort = null;
	private String streamingHost = null, streamingPort = null;
	private RelativeLayout disableVideoLayout = null, disconnectionLayout = null;
	private PPUserInfoModel userInfo = null;
	/**
	 * Receives camera parameters parsed from stream-socket text messages; its access value decides
	 * whether the camera name may be edited.
	 */
	private PPDeviceCommand cameraSettings = new PPDeviceCommand(false);
	private GestureDetector gestureDetector = null;

	// Threads
	private Timer timer = null;
	private TimerTask timerTask = null;
	/**
	 * Checked by the continue-watching button: a timer that exists but is not ticking means the
	 * countdown finished and streaming must restart.
	 */
	private StopViewerTimer stopViewerTimer = null;
	private TimerTask continueTask = null;

	// State Flags
	private int playState = 0;  // last state passed to updateProgress(), 7 - playing
	/**
	 * Decides whether a back press also cleans up. It is set after the delay from
	 * enableExitAfterDelay or in onReady, and never cleared in this class.
	 */
	private boolean exitAllowed = false;
	/**
	 * Pairs registration with unregistration of networkReceiver, so onPause only unregisters what
	 * onResume registered.
	 */
	private boolean receiverRegistered = false;
	private boolean zoomSupported = false;

	/**
	 * Support flags taken from the device parameters in setupCameraView. The pan/tilt flag decides
	 * both whether the zoom buttons send commands and whether gestures are detected.
	 */
	private boolean audioSupported = false;
	private boolean talkSupported = false;
	private boolean panTiltSupported = false;

	// stream socket events
	SocketApi.ConnectionCallback socketHandler = new SocketApi.ConnectionCallback()
	{
		// Ignores messages once the activity is finishing. The preference flag is written only
		// after a successful parse, so either kind of parse failure leaves it unset and is only
		// printed.
		@Override
		public void onTextMessage(String payload)
		{
			if (!isFinishing())
			{
				Logger.debug(TAG, "onTextMessage() socket payload >>" + payload);
				try
				{
					cameraSettings.parseDataFromJson(JSONObject.parseObject(payload));
					PPApp.prefs.setFlag(true, deviceId + "setCameraParam");
				} catch (JSONException e)
				{
					e.printStackTrace();
				} catch (Exception e)
				{
					e.printStackTrace();
				}
			}
		}

		@Override
		public void onRawMessage(byte[] payload)
		{
		}

		@Override
		public void onOpen()
		{
			// Opens the session by sending the session id from the 601 reply with an empty params
			// array, records command 12, then moves the overlay to state 3 (waiting for the
			// camera).
			socketConnection.sendTextMessage("{\"sessionId\":\"" + streamingInfo.sSessionId + "\",\"params\":[]}");
			setPendingCommand(12);
			updateProgress(3);
		}

		@Override
		public void onClose(SocketApi.ConnectionCallback.CloseReason code, String reason)
		{
		}

		@Override
		public void onBinaryMessage(byte[] payload)
		{
		}
	};

	// network connectivity receiver for app network connectivity events
	BroadcastReceiver networkReceiver = new BroadcastReceiver()
	{

		// With an active network, a new streaming request is sent using the host and port from the
		// last 102 reply. On loss of network the screen goes to state 8, the request-all flag is
		// cleared, and the socket and player are torn down.
		@Override
		public void onReceive(Context mContext, Intent intent)
		{
			// Registering for CONNECTIVITY_ACTION in onResume delivers the current sticky
			// broadcast at once. Skipping it keeps every resume from firing an extra streaming
			// request or teardown.
			if (!isInitialStickyBroadcast())
			{
				ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
				NetworkInfo activeNetworkInfo = cm.getActiveNetworkInfo();
				if (activeNetworkInfo != null)
				{
					sendStreamingRequest();
					Toast.makeText(context, "Network Connected", Toast.LENGTH_SHORT).show();
					Logger.debug(TAG, "Network Connected");
				} else
				{
					Toast.makeText(context, "Network Disconnected", Toast.LENGTH_SHORT).show();
					Logger.debug(TAG, "Network Disconnected");
					updateProgress(8); // Device is disconnected
					cameraSettings.setRequestAllParam(0);
					if (socketConnection != null)
					{
						socketConnection.disconnect();
					}
					if (cameraView != null)
					{
						cameraView.release();
						cameraView = null;
					}
					ViewGroup mContainer = (ViewGroup) findViewById(R.id.surfaceview);
					// Removes the child at index 1 of the surface container when present and
					// leaves index 0 in place; StopViewerTimer.onFinish and the delayed failure
					// teardown do the same.
					if (mContainer.getChildAt(1) != null)
					{
						mContainer.removeViewAt(1);
					}

				}
			}
		}

	};

	Marker marker = new Marker()
	{
	};

    /**
     * setContentView must come before initViews, which looks up every view by id. The viewer flags
     * stored in preferences here are set false again only on a back press after exit is allowed.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_ipcamera_viewer);
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		context = this;

        PPApp.prefs.setViewerActive(true);
        PPApp.prefs.setViewerShowing(true);

		initViews();
    }

    /**
     * Called from onResume after onCreate has run initViews, which sets the shineView and
     * progressAnimation used on the first line. Each call makes a fresh streamingInfo and fresh
     * lists, discarding values from a previous session. With no network a blocking dialog appears
     * that finishes the activity; otherwise the device and host-information requests start the
     * request chain.
     */
    public void startSession()
    {
    	shineView.startAnimation(progressAnimation);
    	streamingInfo = new PPStreamingInfo();
        deviceParameters = new ArrayList<PPDeviceParameterModel>();
        deviceProperties = new ArrayList<PPDevicePropertyModel>();
        connectionSettings = new ArrayList<PPConnectionSettingsModel>();
        userInfo = userSessionManager.getUserInfo();

		 // check network availability

		if (!AppUtils.isNetworkAvailable())
		{
			showCommError();
		} else
		{
            // The camera's parameters (its stream address and what it supports), polled from here
            // on by the 170 reply.
            deviceManager.requestIndividualDevice(TAG, deviceId);
            // The 102 reply to this request carries the server list that onSuccess turns into
            // device-io and streaming endpoints before it asks for a streaming session.
            serverManager.requestHostInformation(TAG, deviceId, null);
		}

    }

	/**
	 * Each intent extra is read only when its key is present and is also written to preferences; a
	 * missing key leaves the field at 0 or null. The extras must be read before the PtzController
	 * is built, because it receives deviceId, deviceDesc and deviceType.
	 */
	private void initViews()
	{
		Bundle bunExtras = this.getIntent().getExtras();
		if (bunExtras != null)
		{
			if (bunExtras.containsKey("type"))
			{
				deviceType = bunExtras.getInt("type");
				PPApp.prefs.setDeviceType(deviceType);
			}
			if (bunExtras.containsKey("desc"))
			{
				deviceDesc = bunExtras.getString("desc");
				PPApp.prefs.setDeviceDesc(deviceDesc);
			}
			if (bunExtras.containsKey("DEVICE_ID"))
			{
				deviceId = bunExtras.getString("DEVICE_ID");
				PPApp.prefs.setDeviceId(deviceId);
			}
		}

		cameraSwitchLayout = (ViewGroup) findViewById(R.id.lay_parent_btn_camera_switch);
		zoomLayout = (ViewGroup) findViewById(R.id.rl_zoom);
		robotOptionLayout = (ViewGroup) findViewById(R.id.layout_option_robot);
		backLayout = (ViewGroup) findViewById(R.id.layout_camera_back);
		optionsLayout = (ViewGroup) findViewById(R.id.layout_options);

        LinearLayout parent_cam_switch = (LinearLayout) findViewById(R.id.lay_parent_btn_camera_switch);
        parent_cam_switch.setVisibility(View.GONE);
		zoomInButton = (Button) findViewById(R.id.btn_zoom_in);
		zoomOutButton = (Button) findViewById(R.id.btn_zoom_out);
		optionButton = (Button) findViewById(R.id.btn_camera_option);
		// The option button starts dimmed to 0.4 alpha and hidden; restoreOptionButton sets the
		// same alpha again when it swaps the label back.
		optionButton.setAlpha((float) 0.4);
		optionButton.setVisibility(View.INVISIBLE);
		cameraNameView = (EditText) findViewById(R.id.camera_name);

		disableVideoLayout = (RelativeLayout) findViewById(R.id.rl_dummy_disable_video);
		disconnectionLayout = (RelativeLayout) findViewById(R.id.rl_dummy_disconnection);

		/*-----相机容器 滑动/----*/
		ptzController = new PtzController(deviceId, deviceDesc, deviceType);
		gestureDetector = new GestureDetector(context,
                new GestureMoveDetector(ptzController));
		surfaceContainer = (ViewGroup) findViewById(R.id.surfaceview);

		backLayout.setOnClickListener(clickListener);
        optionButton.setOnClickListener(clickListener);
		cameraSwitchLayout.setVisibility(View.INVISIBLE);

		// Zoom runs only while the button is held: touch down sends the zoom-out command and touch
		// up sends stop. The listener returns true even when pan/tilt is unsupported, so the
		// button consumes every touch and no click fires.
		zoomOutButton.setOnTouchListener(new View.OnTouchListener()
		{

			@Override
			public boolean onTouch(View v, MotionEvent event)
			{
				if (panTiltSupported)
				{
					switch (event.getAction())
					{
						case MotionEvent.ACTION_DOWN:
							ptzController.sendPtzCommand("zo");
							break;
						case MotionEvent.ACTION_UP:
							ptzController.sendPtzCommand("zs");
							break;
					}
				}
				return true;
			}
		});
		// Same press-and-hold pattern as zoom-out, with the zoom-in command sent on touch down.
		zoomInButton.setOnTouchListener(new View.OnTouchListener()
		{

			@Override
			public boolean onTouch(View v, MotionEvent event)
			{
				if (panTiltSupported)
				{
					switch (event.getAction())
					{
						case MotionEvent.ACTION_DOWN:
							ptzController.sendPtzCommand("zi");
							break;
						case MotionEvent.ACTION_UP:
							ptzController.sendPtzCommand("zs");
							break;
					}
				}

				return true;
			}
		});
        /*-----缓冲进度条/----*/
		progressAnimation = AnimationUtils.loadAnimation(context, R.anim.progress_anim);
		// The loaded animation runs for 10 seconds. startSession starts it on shineView, and
		// onReady hides shineView once the player is ready.
		progressAnimation.setDuration(10000);
		shineView = (ImageView) findViewById(R.id.iv_shine);

        isVisible = true;

    }

	/**
	 * Removing the listeners by TAG stops manager replies from reaching this activity while it is
	 * paused. The receiver flag prevents a second unregister, which would throw
	 * IllegalArgumentException. errorReported is reset so that a failure after the next resume
	 * schedules a teardown again.
	 */
	@Override
	public void onPause()
	{
		super.onPause();

		serverManager.removeListener(TAG);
		deviceManager.removeListener(TAG);
		userSessionManager.removeListener(TAG);
		configManager.removeListener(TAG);

		try
		{
			if (receiverRegistered)
			{
				unregisterReceiver(networkReceiver);
				receiverRegistered = false;
			}
		} catch (IllegalArgumentException e)
		{
			e.printStackTrace();
		}
        if (socketConnection != null)
        {
            socketConnection.disconnect();
        }
        releaseCameraView();

        errorHandler.removeCallbacksAndMessages(null);
        errorReported = false;
	}

    @Override
    public void onDestroy()
    {
        isVisible = false;
        super.onDestroy();
    }

	/**
	 * super.onBackPressed runs first, so the default back handling happens in every case. The
	 * viewer preferences, player, timers and overlay are cleaned up only when exitAllowed was
	 * already set, either by onReady or by the delay started in onResume.
	 */
	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
		if (exitAllowed)
		{
			PPApp.prefs.setViewerActive(false);
			PPApp.prefs.setViewerShowing(false);
            releaseCameraView();

            // stop all timers
            cancelTimers();
            updateProgress(10); // switch to exiting state
            isVisible = false;
		}
	}

    /**
     * Every touch on the window passes here before any child view sees it, including touches that
     * children consume. While playing (state 7), onTouchIdle is called before normal dispatch.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent m_MotionEvent)
    {

        if (playState == 7)
            onTouchIdle();
        return super.dispatchTouchEvent(m_MotionEvent);
    }

    // Click handler
    View.OnClickListener clickListener = new View.OnClickListener()
    {
        @Override
        public void onClick(View v)
        {
            switch (v.getId())
            {
                // viewer is trying to continue watching the Camera
                case R.id.btn_continue_watching:
                    if (!AppUtils.isNetworkAvailable())
                    {
                        updateProgress(8);
                    } else
                    {
                        // A stop timer that exists and is no longer ticking is cancelled, and
                        // streaming restarts from state 0. Otherwise the overlay returns to the
                        // playing state. Without a network the "no network" state is shown
                        // instead.
                        if ((stopViewerTimer != null) && (!stopViewerTimer.ticking))
                        {
                            cancelTimers();
                            updateProgress(0);
                            sendStreamingRequest();
                        } else
                        {
                            updateProgress(7);
                        }
                    }
                    break;

                case R.id.layout_camera_back:
                    onBackPressed();
                    break;

                // When the options panel is visible the pending command ends as 10, since both
                // calls leave 10; otherwise it becomes 11.
                case R.id.btn_camera_option:
                    if (optionsLayout.getVisibility() == View.VISIBLE)
                    {
                        replacePendingCommand(10);
                        setPendingCommand(10);
                    } else
                    {
                        replacePendingCommand(11);
                    }
                    break;

                // The toggle's checked state after the click picks command 8 when it is on and 9
                // when it is off.
                case R.id.tb_camera_flash:
                {
                    if (flashToggle.isChecked() == true)
                        setPendingCommand(8);
                    else
                        setPendingCommand(9);
                    break;
                }

                case R.id.layout_camera_name:
                    focusCameraName();
                    break;
                case R.id.camera_name:
                    focusCameraName();
                    break;
                // Command 32 is recorded only when the tapped view is visible; the privacy section
                // is toggled in either case.
                case R.id.layout_option_privacy_text:
                    if (v.getVisibility() == View.VISIBLE)
                        setPendingCommand(32);
                    toggleSecondaryLayout(privacyLayout);
                    break;
            }
        }
    };

    /**
     * Acts only when the camera settings received over the socket report access value 1. It moves
     * the cursor to the end of the current name and forces the soft keyboard open.
     */
    private void focusCameraName()
    {
        if (cameraSettings.getAccessCameraSettings() == 1)
        {
            cameraNameView.requestFocus();
            cameraNameView.setSelection(cameraNameView.length());
            InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(Activity.INPUT_METHOD_SERVICE);
            inputMethodManager.toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_IMPLICIT_ONLY);
        }
    }

    /**
     * Reads the parameter list held by DeviceManager after the 162 success. Only the first entry
     * whose device id matches is used. A value of "1" turns a support flag on and any other
     * integer turns it off. A non-numeric value makes Integer.parseInt throw, which the 162
     * handler catches, so no player is created. If no entry matches, the flags keep their previous
     * values and mPath stays null.
     */
    private void setupCameraView()
    {

        if (cameraView != null)
        {
            cameraView.release();
            cameraView = null;
        }

        String mPath = null;
        deviceParameters = deviceManager.getDeviceParameters();
        for (PPDeviceParameterModel dpm : deviceParameters)
        {
            if (dpm.getDeviceId().equals(deviceId))
            {
                for (PPDeviceParameterInfoModel dpim : dpm.getDeviceParametersInfoModel())
                {
                    if (dpim.getName().equals("ipc.highVideoUrl"))
                    {
                        mPath = dpim.getValue();
                    }
                    if (dpim.getName().equals("ipc.zoomSupport"))
                    {
						int value = Integer.parseInt(dpim.getValue());
                        zoomSupported = (value == 1 ? true : false);
                    }
                    if (dpim.getName().equals("ipc.ptSupport"))
                    {
						int value = Integer.parseInt(dpim.getValue());
                        panTiltSupported = (value == 1 ? true : false);
                    }
                    if (dpim.getName().equals("ipc.talkSupport"))
                    {
						int value = Integer.parseInt(dpim.getValue());
                        talkSupported = (value == 1 ? true : false);
                    }
					if (dpim.getName().equals("ipc.audioSupport"))
					{
						int value = Integer.parseInt(dpim.getValue());
                        audioSupported = (value == 1 ? true : false);
                    }
                }
                break;
            }
        }
        // A fresh CameraPlayer gets this activity both as context and as listener, and this
        // activity implements onReady, onSuccess, onWarning and onFailure below. prepare is called
        // before play.
        if (cameraView == null)
        {
			cameraView = new CameraPlayer(this, this);
			cameraView.prepare();
			cameraView.play(mPath);
		}
	}

	/**
	 * Nulling the field after release lets the later null checks skip it and lets setupCameraView
	 * create a new player.
	 */
	private void releaseCameraView()
	{

		if (cameraView != null)
		{
			cameraView.release();
			cameraView = null;
		}
	}

	/**
	 * Message.obtain takes an instance from the shared pool. setPendingCommand and
	 * replacePendingCommand do the same thing: each overwrites pendingMessage with a new message
	 * that carries only the command code in what.
	 */
	private void setPendingCommand(int cmd)
	{

		pendingMessage = Message.obtain();
		pendingMessage.what = cmd;
	}

	private void replacePendingCommand(int cmd)
	{

		pendingMessage = Message.obtain();
		pendingMessage.what = cmd;
	}

	// restore the option button state
	private void restoreOptionButton()
	{

		// Both labels come from the application context's resources. The text is swapped back only
		// when it currently equals the done label.
		String done = PPApp.appContext.getString(R.string.option_camera_btn_done), option = PPApp.appContext.getString(R.string.option_camera_btn_option);

		if (optionButton.getText() != null)
		{
			if (optionButton.getText().equals(done))
			{
				optionButton.setText(option);
				optionButton.setAlpha((float) 0.4);
			}
		}
		// The zoom controls become visible again when the last parsed parameters reported zoom
		// support; nothing here hides them.
		if (zoomSupported)
        {
            zoomLayout.setVisibility(View.VISIBLE);
        }
    }

	/**
	 * Sends request 601 with the current streaming host and port, the stored user key, the device
	 * id and the TAG, and passes streamingInfo to be filled. Before any 102 reply the host and
	 * port are null. If building or sending throws, the exception is printed and requestInFlight
	 * stays true.
	 */
	private void sendStreamingRequest()
	{

		requestInFlight = true;
		JSONObject jsonObj = new JSONObject();

		try
		{
			jsonObj.put("HostName", streamingHost);
			jsonObj.put("Port", streamingPort);
			jsonObj.put("UserKey", PPApp.prefs.getUserKey());
			jsonObj.put("deviceId", deviceId);
			jsonObj.put("TAG", TAG);
			deviceIoRequester.request(601, jsonObj, streamingInfo);
		} catch (JSONException e)
		{
			e.printStackTrace();
		} catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * startSession runs before the listeners are added and before the receiver is registered. Each
	 * resume also schedules a fresh 10-second delay after which exit is allowed.
	 */
	@Override
	public void onResume()
	{
		super.onResume();
		startSession();
		serverManager.addListener(handler, TAG);
		deviceManager.addListener(handler, TAG);
		userSessionManager.addListener(handler, TAG);
		configManager.addListener(handler, TAG);

		IntentFilter m_IntentFilter = new IntentFilter();
		m_IntentFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
		if (!receiverRegistered)
		{
			registerReceiver(networkReceiver, m_IntentFilter);
			receiverRegistered = true;
		}
		enableExitAfterDelay(10000); // 10 secs
	}

	/**
	 * Advances the request chain: 102 leads to the streaming request, 601 to the user-info
	 * request, 121 to the device-properties request, and 162 to player setup. A 200 reply also
	 * leads to a device-properties request.
	 */
	@Override
	public void onSuccess(int reqid, int arg1, int arg2, final Object result, String tag)
	{
		switch (reqid)
		{
			case 121:
				Logger.debug(TAG, "REQ_USER_INFO SUCCESS");
				deviceManager.requestDeviceProperties(TAG, deviceId);
				break;

			case 102:
				// Every server entry of every connection setting is scanned, and when several
				// entries share a type the last one wins. The steps after the loop run even when
				// the settings are null; in that case the streaming host and port keep their
				// previous values.
				connectionSettings = serverManager.getConnectionSettings();
				if (connectionSettings != null)
				{
					for (PPConnectionSettingsModel currConnSetting : connectionSettings)
					{

						for (PPServerInformationModel currServerInfo : currConnSetting.getServerInformation())
						{
							if (currServerInfo.getType().equals("deviceio"))
							{

								// The SSL string is compared case-insensitively, so "TRUE" also
								// selects the https scheme. The host with its scheme, the port and
								// the SSL text are saved to preferences.
								String sSSLDeviceIo = "false";
								if (currServerInfo.getSsl().equalsIgnoreCase("true"))
								{
									sSSLDeviceIo = "true";
									deviceIoHost = "https://" + currServerInfo.getHost();
								} else
								{
									sSSLDeviceIo = "false";
									deviceIoHost = "http://" + currServerInfo.getHost();
								}
								deviceIoPort = currServerInfo.getPort();
								PPApp.prefs.setDeviceIoHost(deviceIoHost);
								PPApp.prefs.setDeviceIoPort(deviceIoPort);
								PPApp.prefs.setDeviceIoSsl(sSSLDeviceIo);

								Logger.debug(TAG, "device io,  sHostName = " + deviceIoHost);
								Logger.debug(TAG, "device io,  sPortNum = " + deviceIoPort);
								Logger.debug(TAG, "device io,  sSSL = " + sSSLDeviceIo);

							}
							if (currServerInfo.getType().equals("streaming"))
							{

								// The host with its scheme goes into streamingHost for the 601
								// request. streamingInfo gets the bare host, the port and the SSL
								// flag, which the 601 success handler later turns into the
								// websocket address.
								if (currServerInfo.getSsl().equalsIgnoreCase("true"))
								{
									streamingInfo.bWebsocketServerSsl = true;
									streamingHost = "https://" + currServerInfo.getHost();
								} else
								{
									streamingInfo.bWebsocketServerSsl = false;
									streamingHost = "http://" + currServerInfo.getHost();
								}

								streamingInfo.sWebsocketServer = currServerInfo.getHost();
								streamingInfo.sWebsocketPort = currServerInfo.getPort();
								streamingPort = currServerInfo.getPort();

								Logger.debug("PPVideoCallViewer", "Streaming,  HostStreaming = " + streamingHost);
								Logger.debug("PPVideoCallViewer", "Streaming,  PortStreaming  = " + streamingPort);

							}
						}
					}
				}

				updateProgress(0);
				sendStreamingRequest();
				Logger.debug(TAG, "REQ_GET_HOST_INFORMATION SUCCESS");
				break;

			case 601:
				CommonDialog.dismissProgressDialog();
				Logger.debug(TAG, "REQ_GET_STREAMING_SESSION_VIEWER SUCCESS");
				try
				{
					// The address is the wss or ws scheme chosen by the SSL flag, then the host, a
					// colon, the port and the /streaming/viewer path. When the reply names no
					// server, the static address is left unchanged, and state 1 and the user-info
					// request follow in both cases.
					if (streamingInfo.sWebsocketServer != null)
					{
						StringBuilder sbURL = new StringBuilder();
						if (streamingInfo.bWebsocketServerSsl)
							sbURL.append("wss://");
						else
							sbURL.append("ws://");

						sbURL.append(streamingInfo.sWebsocketServer);
						sbURL.append(":");
						sbURL.append(streamingInfo.sWebsocketPort);
						sbURL.append("/streaming/viewer");
						streamUrl = sbURL.toString();
					}
                    updateProgress(1);
                    userSessionManager.requestUserInfo(TAG, null, null);
                    optionsLayout.setVisibility(View.GONE);

                } catch (Exception e)
                {
                    e.printStackTrace();
                }
                break;

            case 161:
                Logger.debug(TAG, "REQ_PUT_DEVICE_PROPERTY_SUCCESS");
                break;

            case 122:
                Logger.debug(TAG, "REQ_UPDATE_USER_INFO_SUCCESS");

                break;

            // Clears the in-flight flag and builds the player from the device parameters. Any
            // exception from setupCameraView, including a non-numeric support value, is printed
            // here.
            case 162:
                try
                {
                    requestInFlight = false;
                    setupCameraView();
                    Logger.debug(TAG, "REQ_GET_DEVICE_PROPERTY SUCCESS");
                    CommonDialog.dismissProgressDialog();
                } catch (Exception e)
                {
                    e.printStackTrace();
                }
                break;

            // The reply is cast to String and parsed into systemVolume, which the idle tone uses
            // later. A non-numeric string leaves the previous value. A non-String result throws
            // ClassCastException, which the outer catch prints, and device properties are then not
            // requested.
            case 200:
                try
                {
                    Logger.debug(TAG, "REQ_GET_SYSTEM_PROPERTY SUCCESS");
                    try
                    {
                        systemVolume = Integer.parseInt((String) result);
                    } catch (NumberFormatException e)
                    {
                        e.printStackTrace();
                    }
                    if (playState == 7)
                        onTouchIdle();

                    deviceManager.requestDeviceProperties(TAG, deviceId);

                } catch (Exception e)
                {
                    e.printStackTrace();
                }
                break;

            case 170:
                deviceManager.requestIndividualDevice(TAG, deviceId);

                break;
        }
    }

	/**
	 * A Message holding the request id, both arguments and the result is taken from the pool for
	 * showMessageDialog and recycled after the switch. For several requests, arg2 values -2, -5
	 * and -7 are logged as connection errors and otherwise handled like any other failure.
	 */
	@Override
	public void onFailure(int reqid, int arg1, int arg2, Object result, String tag)
	{
		Message msg = handler.obtainMessage(reqid, arg1, arg2, result);

		switch (reqid)
		{
			case 121:
				CommonDialog.dismissProgressDialog();
				Logger.error(TAG, "REQ_USER_INFO ERROR");
				requestInFlight = false;
				if ((arg2 == -2) || (arg2 == -5) || (arg2 == -7))
				{
					Logger.error(TAG, "REQ_USER_INFO ERROR_CONNECTION");

				}
				break;

			case 102:
				Logger.debug(TAG, "REQ_GET_HOST_INFORMATION ERROR");
				break;

			// A result equal to the wrong-API-key string opens the sign-in screen and finishes
			// this activity; the logging and the flag reset below still run afterwards.
			case 601:
				CommonDialog.dismissProgressDialog();

				// Check if wrong api key -> then redirect to login.
				if ((result != null) && (result.equals(getString(R.string.wrong_api_key))))
				{
					Intent i = new Intent(context, PPRegisterOrSigninActivity.class);
					startActivity(i);
					finish();
				}

				Logger.error(TAG, "REQ_GET_STREAMING_SESSION_VIEWER ERROR");
				requestInFlight = false;
				if ((arg2 == -2) || (arg2 == -5) || (arg2 == -7))
				{
					Logger.error(TAG, "REQ_GET_STREAMING_SESSION_VIEWER ERROR_CONNECTION");

				}
				break;

            // A null result shows error dialog 4, the literal "Wrong API key" leads to sign-in,
            // and any other result is shown as a message dialog built from the request details.
            case 122:
                try
                {
                    if (result == null)
                    {
                        CommonDialog.showErrorDialog(context, 4);
                    } else if (result.equals("Wrong API key"))
                    {
                        Intent i = new Intent(context, PPRegisterOrSigninActivity.class);
                        startActivity(i);

                        finish();
                    } else
                    {
                        CommonDialog.showMessageDialog(context, msg);
                        if (arg2 == -5)
                        {
                            Logger.error(TAG, "REQ_UPDATE_USER_INFO_ERROR");

                        }
                    }
                } catch (Exception e)
                {
                    e.printStackTrace();
                }
                break;

            case 161:
                try
                {
                    if (result == null)
                    {
                        CommonDialog.showErrorDialog(context, 4);
                    } else if (result.equals("Wrong API key"))
                    {
                        Intent i = new Intent(context, PPRegisterOrSigninActivity.class);
                        startActivity(i);
                        finish();
                    } else
                    {
                        CommonDialog.showMessageDialog(context, msg);
                        if (arg2 == -5)
                        {
                            Logger.error(TAG, "REQ_PUT_DEVICE_PROPERTY_ERROR");

                        }
                    }
                } catch (Exception e)
                {
                    e.printStackTrace();
                }
                break;

            case 162:
                try
                {
                    requestInFlight = false;
                    CommonDialog.dismissProgressDialog();

                    if ((result != null) && (result.equals(getString(R.string.wrong_api_key))))
                    {
                        Intent i = new Intent(context, PPRegisterOrSigninActivity.class);
                        startActivity(i);
                        finish();
                    }

                    Logger.error(TAG, "REQ_DEVICE_PROPERTY ERROR");
                    if ((arg2 == -2) || (arg2 == -5) || (arg2 == -7))
                    {
                        Logger.error(TAG, "REQ_DEVICE_PROPERTY ERROR_CONNECTION");

                    }
                } catch (Exception e)
                {
                    e.printStackTrace();
                }
                break;

            case 200:
                try
                {
                    CommonDialog.dismissProgressDialog();

                    if ((result != null) && (result.equals(getString(R.string.wrong_api_key))))
                    {
                        Intent i = new Intent(context, PPRegisterOrSigninActivity.class);
                        startActivity(i);
                        finish();
                    }

                    requestInFlight = false;
                    Logger.error(TAG, "REQ_GET_SYSTEM_PROPERTY ERROR");
                    if ((arg2 == -2) || (arg2 == -5) || (arg2 == -7))
                    {
                        Logger.error(TAG, "REQ_GET_SYSTEM_PROPERTY ERROR_CONNECTION");

                    }
                } catch (Exception e)
                {
                    e.printStackTrace();
                }
                break;

            // A failed reply also re-requests the device, so the device request keeps repeating
            // whether each attempt succeeds or fails.
            case 170:
                deviceManager.requestIndividualDevice(TAG, deviceId);

                break;

        }

        msg.recycle();

    }

	/**
	 * Only touches that no child view consumed reach here. They go to the gesture detector only
	 * when the camera reports pan/tilt support, and are always passed on to the default handling.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event)
	{
		if (panTiltSupported)
		{
			gestureDetector.onTouchEvent(event);
		}
		return super.onTouchEvent(event);
	}

	/**
	 * The dialog cannot be cancelled, so its dismiss button, which finishes the activity, is the
	 * only way out.
	 */
	private void showCommError()
	{
		AlertDialog.Builder alt_bld = new AlertDialog.Builder(context);
		alt_bld.setMessage(R.string.communication_error).setCancelable(false)
				.setPositiveButton(getString(R.string.dismiss), new DialogInterface.OnClickListener()
				{
					public void onClick(DialogInterface dialog, int id)
					{
						finish();
					}
				});

		AlertDialog alert = alt_bld.create();
		alert.show();
	}

	/**
	 * Called when the player is ready. It hides the buffering shine, moves to the playing state,
	 * cancels any teardown still pending from an earlier failure, clears the failure guard and
	 * allows exit at once.
	 */
	@Override
	public void onReady()
	{
		shineView.setVisibility(View.GONE);
		updateProgress(7);
        errorHandler.removeCallbacksAndMessages(null);
        errorReported = false;
        exitAllowed = true;

    }

	/**
	 * Maps the player's success message to state 6, player starting.
	 */
	@Override
	public void onSuccess(String message)
	{
		updateProgress(6);

	}

	/**
	 * Shows the warning text as a toast and releases the player; nothing here starts it again.
	 */
	@Override
	public void onWarning(String string)
	{
		Toast.makeText(context, string, Toast.LENGTH_SHORT).show();

		releaseCameraView();
	}

	/**
	 * Acts only on the first failure after the guard was last cleared. Command 61 is recorded at
	 * once. After 3000 ms the player is released, the surface child at index 1 is removed and
	 * command 5 is recorded.
	 */
	@Override
	public void onFailure(String message)
	{
		if (!errorReported)
		{
			errorReported = true;
			
			errorHandler.postDelayed(new Runnable()
			{
				public void run()
				{
					if (cameraView != null)
					{
						cameraView.release();
						cameraView = null;
					}
					ViewGroup mContainer = (ViewGroup) findViewById(R.id.surfaceview);
					if (mContainer.getChildAt(1) != null)
					{
						mContainer.removeViewAt(1);
					}
					
					Logger.debug(TAG, "onPlayerEngineError Runnable");
                    replacePendingCommand(5);

                }
			}, 3000);
			
			replacePendingCommand(61);
		}
	}

	@Override
	public void onInfo(String message)
	{

	}

	Animation progressAnimation;
	ImageView shineView;

	/**
	 * Records the state in playState, hides the continue button and the disconnection layout, then
	 * sets up the overlay for the state. When a progress bar is present, state 0 resets it to 0
	 * and states 1, 3, 4 and 6 each add 10, so 0 followed by 1, 3, 4 and 6 reads 10, 20, 30 and
	 * 40. State 7 then adds 10 to give 50 and sets 100. Unlisted states only get the common steps.
	 */
	private void updateProgress(int progress)
	{
		final int PROGRESS_TICK = 10;
		final int PROGRESS_COMPLETE = 100;
		playState = progress;
		playProgressLayout = (ViewGroup) findViewById(R.id.lay_playProgress);
		Button m_btnContinueWatching = (Button) playProgressLayout.findViewById(R.id.btn_continue_watching);
		m_btnContinueWatching.setVisibility(View.GONE);
		TextView tv_Progress = (TextView) playProgressLayout.findViewById(R.id.tv_playProgress);
        if (disconnectionLayout.getVisibility() == View.VISIBLE)
            disconnectionLayout.setVisibility(View.GONE);

		switch (progress)
		{
			// System is trying to contact the server
			case 0:
				playProgressLayout.setVisibility(View.VISIBLE);
				tv_Progress.setText(getString(R.string.state_contacting_server));
				if (progressBar != null)
				{
					progressValue = 0;
					progressBar.setProgress(progressValue);
				}
				restoreOptionButton();
				break;
			// System is connecting to the camera
			case 1:
				playProgressLayout.setVisibility(View.VISIBLE);
				tv_Progress.setText(getString(R.string.state_connecting_camera));
				if (progressBar != null)
				{
					progressValue += PROGRESS_TICK;
					progressBar.setProgress(progressValue);
				}
				break;
			// System is waiting for the camera
			case 3:
				playProgressLayout.setVisibility(View.VISIBLE);
				tv_Progress.setText(getString(R.string.state_waiting_camera));
				if (progressBar != null)
				{
					progressValue += PROGRESS_TICK;
					progressBar.setProgress(progressValue);
				}
				break;
			// player is being set up
			case 4:
				tv_Progress.setText(getString(R.string.state_setup_player));
				if (progressBar != null)
				{
					progressValue += PROGRESS_TICK;
					progressBar.setProgress(progressValue);
				}
				break;
			// player is starting
			case 6:
				tv_Progress.setText(getString(R.string.state_start_player));
				if (progressBar != null)
				{
					progressValue += PROGRESS_TICK;
					progressBar.setProgress(progressValue);
				}
				break;
			// setup was complete. Playing now
			case 7:
				if (progressBar != null)
				{
					progressValue += PROGRESS_TICK;
					progressBar.setProgress(progressValue);
					progressBar.setProgress(PROGRESS_COMPLETE);
				}
				playProgressLayout.setVisibility(View.GONE);
				finishPlayProgress();
				replacePendingCommand(62);
				break;
			// Device is disconnected
			case 8:
				playProgressLayout.setVisibility(View.VISIBLE);
				tv_Progress.setText(getString(R.string.text_state_no_network));
				if (progressBar != null)
				{
					progressBar.setProgress(0);
				}
				break;
			// playing has been idle. Please continue watching to resume playback
			case 9:
				m_btnContinueWatching.setOnClickListener(clickListener);
				m_btnContinueWatching.setVisibility(View.VISIBLE);

                // startTone's second argument is a duration in milliseconds; here it is the
                // systemVolume value from the 200 reply. The tone plays on the alarm stream at the
                // generator's maximum volume.
                ToneGenerator tg = new ToneGenerator(AudioManager.STREAM_ALARM, ToneGenerator.MAX_VOLUME);
                tg.startTone(ToneGenerator.TONE_CDMA_ALERT_CALL_GUARD, systemVolume);

                tv_Progress.setText(getString(R.string.text_state_viewer_idle));
				if (progressBar != null)
				{
					progressBar.setProgress(100);
				}
				playProgressLayout.setVisibility(View.VISIBLE);
				break;
			case 10:
				playProgressLayout.setVisibility(View.GONE);
				break;

			// Offline: the progress is reset to 0, and the disconnection layout hidden by the
			// common step above is shown again.
			case 11: // Device is disconnected
				playProgressLayout.setVisibility(View.VISIBLE);
				tv_Progress.setText(getString(R.string.state_offline));
				if (progressBar != null)
				{
					progressValue = 0;
					progressBar.setProgress(progressValue);
				}
				disconnectionLayout.setVisibility(View.VISIBLE);
				break;
			default:
				break;
		}
	}

	/**
	 * Acts only when playState is 7, which updateProgress(7) sets just before calling here. It
	 * hides the continue button and the overlay and records command 62.
	 */
	private void finishPlayProgress()
	{

		if (playState != 7)
		{
			return;
		}
		playProgressLayout = (ViewGroup) findViewById(R.id.lay_playProgress);
		Button m_btnContinueWatching = (Button) playProgressLayout.findViewById(R.id.btn_continue_watching);
		m_btnContinueWatching.setVisibility(View.GONE);
		TextView view = (TextView) playProgressLayout.findViewById(R.id.tv_playProgress);
		replacePendingCommand(62);
		playProgressLayout.setVisibility(View.GONE);
	}

	/**
	 * The Handler is bound to the looper of the calling thread, so called on the main thread the
	 * flag is set there after the delay, given in milliseconds. Every call posts its own runnable.
	 */
	public void enableExitAfterDelay(int delay)
    {
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                exitAllowed = true;
            }
        }, delay);
    }

    /**
     * Countdown whose ticks show the remaining time as a percentage on the owner's progress bar
     * and whose finish stops streaming. ticking is true from the first tick until onFinish; the
     * continue button reads it to decide whether to restart.
     */
    private class StopViewerTimer extends CountDownTimer
    {

        PPIPCameraViewerActivity owner;

        private long totalMillis;

        public boolean ticking;


        protected StopViewerTimer()
        {
            super(0L, 0L);
        }


        @Override
        public void onTick(long millisUntilFinished)
        {
            ticking = true;
            // Remaining time as a percentage of totalMillis: 15000 ms left out of 60000 gives 25.
            // The product is computed as a long before the cast, so it does not overflow int.
            final int progress = (int) (millisUntilFinished * 100 / totalMillis);
            owner.progressBar.setProgress(progress);
        }


        @Override
        public void onFinish()
        {
            // Same teardown as the network receiver on loss of connection: the request-all flag is
            // cleared, the socket disconnected, the player released and the surface child at index
            // 1 removed.
            owner.progressBar.setProgress(0);
            owner.cameraSettings.setRequestAllParam(0);
            if (owner.socketConnection != null)
            {
                owner.socketConnection.disconnect();
            }
			if (owner.cameraView != null)
			{
				owner.cameraView.release();
				owner.cameraView = null;
			}
			ViewGroup mContainer = (ViewGroup) owner.findViewById(R.id.surfaceview);
			if (mContainer.getChildAt(1) != null)
			{
				mContainer.removeViewAt(1);
			}
            ticking = false;
            Logger.debug(TAG, "onFinish StopViewerTask");
        }

    }

    /**
     * Each timer object is cancelled only when present and then nulled, so repeat calls do
     * nothing. The tasks are cancelled before the Timer that schedules them.
     */
    private void cancelTimers()
    {
        if (continueTask != null)
        {
            continueTask.cancel();
            continueTask = null;
        }

        if (stopViewerTimer != null)
        {
            stopViewerTimer.cancel();
            stopViewerTimer = null;
        }

        if (timerTask != null)
        {
            timerTask.cancel();
            timerTask = null;
        }

        if (timer != null)
        {
            timer.cancel();
            timer = null;
        }
    }

    private void onTouchIdle()
    {
    }


    /**
     * The given view must contain the secondary-container and arrow ids. The arrow points down
     * while the container is shown and switches back when it is hidden.
     */
    private void toggleSecondaryLayout(View v)
    {
        final ViewGroup m_laySecondaryContainer = (ViewGroup) (v.findViewById(R.id.lay_secondary_container));
        ImageView iv_Arrow = (ImageView) v.findViewById(R.id.img_arrow);
        if (m_laySecondaryContainer.getVisibility() == View.VISIBLE)
        {
            m_laySecondaryContainer.setVisibility(View.GONE);
            iv_Arrow.setImageDrawable(getResources().getDrawable(R.drawable.adpt_arrow));
        } else
        {
            iv_Arrow.setImageDrawable(getResources().getDrawable(R.drawable.adpt_arrow_down));
            m_laySecondaryContainer.setVisibility(View.VISIBLE);
        }
    }
}
