/*
 * Runs a landscape viewer for a remote camera stream and mirrors and edits the camera's settings
 * in an overlay menu. onResume registers one response handler with four managers and calls
 * connect(). The first connect() asks for device status, and reply 170 either shows the
 * recording-in-progress prompt or calls connect() again. That second call fetches server info
 * (reply 102), requests a streaming session (reply 601), and opens the websocket. Socket text is
 * parsed into the shared deviceCommand, which calls commandListener back. Settings changes leave
 * as numeric codes to the command or UI handlers, and onPause undoes what onResume set up.
 */
package com.ixrovik.presencepro.views.camera;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.ClipData;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Point;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.SoundPool;
import android.media.ToneGenerator;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.view.DragEvent;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.MotionEvent;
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
import com.ixrovik.innogy.R;
import com.ixrovik.presencepro.CommonDialog;
import com.ixrovik.presencepro.PPApp;
import com.ixrovik.presencepro.PresenceActivity;
import com.ixrovik.presencepro.alarm.CallAudio;
import com.ixrovik.presencepro.alarm.MessageListener;
import com.ixrovik.presencepro.alarm.SimpleListener;
import com.ixrovik.presencepro.device.CameraPreset;
import com.ixrovik.presencepro.robot.MoveListener;
import com.ixrovik.presencepro.robot.RobotGestureListener;
import com.ixrovik.presencepro.util.CommandBuilder;
import com.ixrovik.presencepro.util.Logger;
import com.ixrovik.presencepro.views.PPRegisterOrSigninActivity;
import com.ixrovik.virtuoso.AppUtils;
import com.ixrovik.virtuoso.requests.ResponseHandler;
import com.ixrovik.virtuoso.listeners.ResponseListener;
import com.ixrovik.virtuoso.managers.ConfigManager;
import com.ixrovik.virtuoso.managers.DeviceManager;
import com.ixrovik.virtuoso.managers.ServerManager;
import com.ixrovik.virtuoso.managers.UserSessionManager;
import com.ixrovik.virtuoso.models.PPConnectionSettingsModel;
import com.ixrovik.virtuoso.models.PPDeviceCommand;
import com.ixrovik.virtuoso.models.PPDeviceInfoModel;
import com.ixrovik.virtuoso.models.PPDeviceParameterInfoModel;
import com.ixrovik.virtuoso.models.PPDeviceParameterModel;
import com.ixrovik.virtuoso.models.PPDevicePropertyModel;
import com.ixrovik.virtuoso.models.PPServerInformationModel;
import com.ixrovik.virtuoso.models.PPStreamingInfo;
import com.ixrovik.virtuoso.models.PPUserAuthModel;
import com.ixrovik.virtuoso.models.PPUserInfoModel;
import com.ixrovik.virtuoso.requests.CommandDispatcher;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import ws.client.core.SocketApi;
import ws.client.core.SocketConnection;
import ws.client.core.SocketConnectionException;

/**
 * The activity receives player events through the MessageListener methods and request results,
 * keyed by request id, through the ResponseListener overloads onSuccess(int, ...) and
 * onFailure(int, ...).
 */
public class PPLocalViewerActivity extends Activity implements MessageListener, ResponseListener {

	/**
	 * Used as the log tag and as the key under which responseHandler is registered with, and later
	 * unregistered from, each manager.
	 */
	public static final String TAG = PPLocalViewerActivity.class.getSimpleName();
	public Context activityContext = null;

	/**
	 * Default websocket address; reply 601 overwrites it with a URL built from the streaming
	 * server info. It is static, so the last value survives into the next instance of this
	 * activity.
	 */
	private static String streamUrl = "ws://sandbox.example:8080/streaming/viewer";
	/**
	 * Static guard so that a burst of onFailure calls schedules only one delayed teardown;
	 * startPlayer, onReady and onPause clear it again.
	 */
	private static boolean errorShown = false;
	/**
	 * Holds the delayed teardown posted by onFailure; removeCallbacksAndMessages(null) cancels it
	 * when the player recovers or the activity pauses.
	 */
	private final Handler errorHandler = new Handler();
	/**
	 * Static flag set true at the end of initViews and cleared by onDestroy or by the back-press
	 * exit path.
	 */
	public static boolean active = false;

	/**
	 * Created in initViews, acquired in onResume and released in onPause, so each resume and pause
	 * pair balances one acquire with one release.
	 */
	private PowerManager.WakeLock wakeLock = null;
	private WifiManager.WifiLock wifiLock = null;

	/**
	 * Each send helper overwrites this with the message it has just sent.
	 */
	private Message pendingMessage = null;

	/**
	 * Gets this activity as its listener, is registered with every manager in onResume, and is
	 * also used to post cameraSwitchEnabler.
	 */
	private final Handler responseHandler = new ResponseHandler(this);
	/**
	 * Target of sendCommandMessage and enqueueMessage; its Message.what values are the numeric
	 * command codes used throughout this class.
	 */
	private final Handler commandHandler = new PPLocalCameraHandler(this);
	/**
	 * Target of sendUiMessage; its Message.what values are numeric UI update codes, separate from
	 * the command codes even where the numbers match.
	 */
	private final Handler uiHandler = new CameraUiHandler(this);

	/**
	 * Sends the streaming (601), parameter (500) and device (154) requests; their replies come
	 * back through responseHandler.
	 */
	private final CommandDispatcher requestSender = new CommandDispatcher(responseHandler);

	public final DeviceManager cameraManager = DeviceManager.getInstance();
	public final UserSessionManager accountManager = UserSessionManager.getInstance();
	private final ConfigManager settingsManager = ConfigManager.getInstance();
	private final ServerManager serverManager = ServerManager.getInstance();

	/**
	 * Reused across reconnects, but connectSocket replaces it with a fresh instance when it is
	 * already connected and a reconnect is pending.
	 */
	public SocketConnection socketClient = new SocketConnection();
	public JSONObject responseJson = null;
	/**
	 * Recreated by each second-phase connect(). Reply 102 fills its websocket host, port and SSL
	 * flag, and the 601 request fills it with session data.
	 */
	public PPStreamingInfo streamingInfo = null;

	public View optionsMainLayout = null;
	public View motionDetectionMainLayout = null;
	public View streamingMainLayout = null;
	public View vantagePointsMainLayout = null;
	public View twitterMainLayout = null;
	public View vantagePointAdditionMainLayout = null;
	public View vantagePointNameTimeLayout = null;
	public View vantagePointAdditionLayout;
	public View changePositionLayout;
	public View vantagePointOneLayout;
	public ImageView vantagePointOneIcon;
	public TextView vantagePointOneName;
	public TextView vantagePointOneStatus;
	public ImageView vantagePointOneMove;
	public View vantagePointTwoLayout;
	public ImageView vantagePointTwoIcon;
	public TextView vantagePointTwoName;
	public TextView vantagePointTwoStatus;
	public ImageView vantagePointTwoMove;
	public View vantagePointThreeLayout;
	public ImageView vantagePointThreeIcon;
	public TextView vantagePointThreeName;
	public TextView vantagePointThreeStatus;
	public ImageView vantagePointThreeMove;
	public TextView cancelButton;
	public TextView nextButton;
	public TextView editButton;
	/**
	 * False while one submenu (motion, streaming, vantage points or Twitter) is open;
	 * onBackPressed uses it to choose between closing the submenu and leaving the stream.
	 */
	public boolean submenuClosed = true;
	public Button flipButton;
	public Button waitButton;
	public Button connectButton;
	public TextView recordingInProgressText;
	public View recordingButtonsLayout;
	public View vantagePointTimeLayout;
	public TextView vantagePointTimeText;
	public EditText vantagePointNameEdit;

	public View motionDetectionOption = null;
	public View streamingOption = null;
	public View flashLayout = null;
	public ToggleButton flashToggle = null;
	public View cameraNameLayout = null;
	public EditText cameraNameEdit = null;
	public View vantagePointsOption = null;
	public TextView vantagePointCountText = null;
	public View flipControlsLayout = null;
	public View twitterConnectionOption = null;
	public TextView twitterConnectionStatus = null;
	public ToggleButton motionRecordToggle = null;
	public View videoStreamingOptionLayout = null;
	public View speakerVolumeLayout = null;
	public View privacyTextLayout = null;
	public TextView privacyWarningSubtext = null;
	public EditText privacyWarningEdit = null;
	/**
	 * True while the vantage list is in edit mode, where rows show delete and drag controls
	 * instead of opening the editor.
	 */
	public boolean editingVantagePoints = false;
	/**
	 * A preset storage slot, not a row position; rows map to slots through
	 * getVantageSequenceAtIndex, and the editor, timers and names all use this slot.
	 */
	public int vantagePointIndex = 0;
	public TextView autoShareSubtext = null;
	public TextView twitterWarningSubtext = null;
	public TextView twitterTweetSubtext = null;
	public TextView twitterTipsDesc = null;
	public TextView twitterSharedNameText = null;
	public TextView twitterTipsMoreLess = null;
	public EditText twitterUsernameEdit = null;
	public EditText twitterTweetEdit = null;
	public EditText twitterSharedNameEdit = null;
	private ScrollView optionsScrollView = null;

	/**
	 * Set from the "deviceio" entry of reply 102, with an http or https prefix chosen by that
	 * entry's SSL flag.
	 */
	private String deviceIoHost = null;
	private String deviceIoPort = null;
	/**
	 * Set from the "streaming" entry of reply 102 and sent as HostName and Port in
	 * requestStreamingSession.
	 */
	private String streamingHost = null;
	private String streamingPort = null;

	private PPUserInfoModel userInfo = null;
	/**
	 * Wraps the audio manager; onMessage starts call audio and onDone stops it, for both local and
	 * device-started calls.
	 */
	private SimpleListener callListener = null;
	public PPDeviceCommand deviceCommand = null;

	/**
	 * Window setup must come first: requestWindowFeature has to run before setContentView or
	 * Android throws, and every view lookup in initViews needs the layout already inflated.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_video_call_viewer);
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		getWindow().addFlags(
				WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		activityContext = this;
		callListener = new CallAudio((AudioManager) getSystemService(Context.AUDIO_SERVICE));

		initViews();

	}

	/**
	 * Binds every view, builds deviceCommand from the launch extras, wires listeners, and creates
	 * the wake and Wi-Fi locks; it runs once per instance from onCreate.
	 */
	private void initViews() {

		setIconTypefaces();

		Bundle m_ViewerBundle = getIntent().getExtras();
		// Without extras, deviceId and cameraDescription stay null, and later status and session
		// requests carry a null device id.
		if (m_ViewerBundle != null)
		{
			// "desc" is optional, but it has to be stored before initDeviceCommand runs, because
			// that method copies cameraDescription into the camera name.
			if (m_ViewerBundle.containsKey("desc"))
			{
				String sDesc = m_ViewerBundle.getString("desc");
				PPApp.settings.setDescription(sDesc);
				cameraDescription = sDesc;
			}

			// DEVICE_ID is read whenever any extras exist; if the key is absent, getString returns
			// null.
			String sDeviceId = m_ViewerBundle.getString("DEVICE_ID");
			PPApp.settings.setDeviceId(sDeviceId);
			deviceId = sDeviceId;
		}

		// initDeviceCommand needs this object and the listener in place, and stream mode 3 is set
		// afterwards. Mode 3 makes connect() request server info and is the only mode in which
		// startStreamTimeout arms the idle timeout.
		deviceCommand = new PPDeviceCommand(false);
		deviceCommand.setCommandListner(commandListener);
		initDeviceCommand();
		deviceCommand.setStreamMode(3);

		optionsMainLayout = findViewById(R.id.layout_option_main);

		// Every submenu starts hidden, so only the main option list shows the first time the
		// options panel opens.
		motionDetectionMainLayout = findViewById(R.id.layout_option_main_motion_detection);
		motionDetectionMainLayout.setVisibility(View.GONE);

		streamingMainLayout = findViewById(R.id.layout_option_main_streaming);
		streamingMainLayout.setVisibility(View.GONE);

		vantagePointsMainLayout = findViewById(R.id.layout_option_main_vantage_points);
		vantagePointsMainLayout.setVisibility(View.GONE);

		twitterMainLayout = findViewById(R.id.layout_option_main_twitter);
		twitterMainLayout.setVisibility(View.GONE);

		vantagePointAdditionMainLayout = findViewById(R.id.layout_option_main_vantage_point_addition);
		vantagePointAdditionMainLayout.setVisibility(View.GONE);

		vantagePointNameTimeLayout = findViewById(R.id.layout_option_main_vantage_point_nametime);
		vantagePointNameTimeLayout.setVisibility(View.GONE);

		// These children are looked up inside the name/time container because they exist only
		// there.
		changePositionLayout = vantagePointNameTimeLayout.findViewById(R.id.layout_option_change_position);
		changePositionLayout.setOnClickListener(optionClickListener);

		vantagePointTimeLayout = vantagePointNameTimeLayout.findViewById(R.id.layout_option_vantage_point_time);
		vantagePointTimeText = (TextView) vantagePointNameTimeLayout.findViewById(R.id.tv_vantage_point_time_status);
		vantagePointNameEdit = (EditText)vantagePointNameTimeLayout.findViewById(R.id.vantage_point_name);

		motionDetectionOption = findViewById(R.id.layout_option_motion_detection);
		motionDetectionOption.setOnClickListener(optionClickListener);

		streamingOption = findViewById(R.id.layout_option_streaming);
		streamingOption.setOnClickListener(optionClickListener);

		flashLayout = findViewById(R.id.layout_camera_flash);
		flashToggle = (ToggleButton) findViewById(R.id.tb_camera_flash);

		cameraNameLayout = findViewById(R.id.layout_camera_name);
		cameraNameEdit = (EditText) findViewById(R.id.camera_name);

		vantagePointsOption = findViewById(R.id.layout_option_vantage_points);
		vantagePointsOption.setOnClickListener(optionClickListener);
		// The vantage points entry starts hidden; nothing in this file shows it again.
		vantagePointsOption.setVisibility(View.GONE);
		vantagePointCountText = (TextView) findViewById(R.id.tv_vantage_point_count);

		flipControlsLayout = findViewById(R.id.layout_option_flip_controls);
		flipControlsLayout.setVisibility(View.GONE);
		flipButton = (Button)flipControlsLayout.findViewById(R.id.btn_control_flip);
		flipButton.setOnClickListener(clickListener);

		twitterConnectionOption = findViewById(R.id.layout_option_twitter_connection);
		twitterConnectionOption.setOnClickListener(optionClickListener);
		twitterConnectionStatus = (TextView)twitterConnectionOption.findViewById(R.id.tv_twitter_connection_status);

		waitButton = (Button)findViewById(R.id.btn_wait);
		waitButton.setOnClickListener(clickListener);
		connectButton = (Button)findViewById(R.id.btn_connect);
		connectButton.setOnClickListener(clickListener);
		recordingInProgressText = (TextView)findViewById(R.id.tv_recording_in_progress);
		recordingButtonsLayout = findViewById(R.id.ll_btns_recording_progress);

		vantagePointAdditionLayout = vantagePointsMainLayout.findViewById(R.id.layout_option_vantage_point_addition);
		vantagePointAdditionLayout.setOnClickListener(optionClickListener);

		editButton = (TextView)findViewById(R.id.tv_vantage_points_edit);
		editButton.setOnClickListener(optionClickListener);
		cancelButton = (TextView)findViewById(R.id.tv_vantage_point_cancel);
		cancelButton.setOnClickListener(optionClickListener);
		nextButton = (TextView)findViewById(R.id.tv_vantage_point_next);
		nextButton.setOnClickListener(optionClickListener);

		vantagePointOneLayout = vantagePointsMainLayout.findViewById(R.id.layout_option_vantage_point_one);
		vantagePointOneLayout.setOnClickListener(optionClickListener);
		// Each drag handle is both the drag source and a drop target, and the row position stored
		// in its tag is what the drag carries and what a drop compares.
		vantagePointOneMove = (ImageView)vantagePointOneLayout.findViewById(R.id.iv_vantage_point_one_move);
		vantagePointOneMove.setOnLongClickListener(dragStartListener);
		vantagePointOneMove.setOnDragListener(dragListener);
		// Row positions "0", "1" and "2" become the ClipData text on drag and are compared on
		// drop, so they must stay distinct per row.
		vantagePointOneMove.setTag(new String("0"));
		vantagePointOneName = (TextView)vantagePointsMainLayout.findViewById(R.id.tv_vantage_point_one);
		vantagePointOneStatus = (TextView)vantagePointsMainLayout.findViewById(R.id.tv_vantage_point_one_status);
		vantagePointOneIcon = (ImageView)findViewById(R.id.iv_vantage_point_one);
		vantagePointOneIcon.setOnClickListener(optionClickListener);

		vantagePointTwoLayout = vantagePointsMainLayout.findViewById(R.id.layout_option_vantage_point_two);
		vantagePointTwoLayout.setOnClickListener(optionClickListener);
		vantagePointTwoMove = (ImageView)vantagePointTwoLayout.findViewById(R.id.iv_vantage_point_two_move);
		vantagePointTwoMove.setOnLongClickListener(dragStartListener);
		vantagePointTwoMove.setOnDragListener(dragListener);
		vantagePointTwoMove.setTag(new String("1"));
		vantagePointTwoName = (TextView)vantagePointsMainLayout.findViewById(R.id.tv_vantage_point_two);
		vantagePointTwoStatus = (TextView)vantagePointsMainLayout.findViewById(R.id.tv_vantage_point_two_status);
		vantagePointTwoIcon = (ImageView)findViewById(R.id.iv_vantage_point_two);
		vantagePointTwoIcon.setOnClickListener(optionClickListener);

		vantagePointThreeLayout = vantagePointsMainLayout.findViewById(R.id.layout_option_vantage_point_three);
		vantagePointThreeLayout.setOnClickListener(optionClickListener);
		vantagePointThreeMove = (ImageView)vantagePointThreeLayout.findViewById(R.id.iv_vantage_point_three_move);
		vantagePointThreeMove.setOnLongClickListener(dragStartListener);
		vantagePointThreeMove.setOnDragListener(dragListener);
		vantagePointThreeMove.setTag(new String("2"));
		vantagePointThreeName = (TextView)vantagePointsMainLayout.findViewById(R.id.tv_vantage_point_three);
		vantagePointThreeStatus = (TextView)vantagePointsMainLayout.findViewById(R.id.tv_vantage_point_three_status);
		vantagePointThreeIcon = (ImageView)findViewById(R.id.iv_vantage_point_three);
		vantagePointThreeIcon.setOnClickListener(optionClickListener);



		optionsUiLayout = findViewById(R.id.layout_option_ui);
		optionsLayout = findViewById(R.id.layout_options);

		motionCountdownLayout = findViewById(R.id.layout_motion_countdown);
		motionAlarmLayout = findViewById(R.id.layout_motion_alarm);
		motionSensitivityLayout = findViewById(R.id.layout_motion_sensitivity);
		maxRecordDurationLayout = findViewById(R.id.layout_record_motion_max_duration);
		timeBetweenRecordingsLayout = findViewById(R.id.layout_time_between_recordings);
		remoteControlLayout = findViewById(R.id.layout_allow_remote_control);
		videoStreamingLayout = findViewById(R.id.layout_allow_video_streaming);
		twitterShareLayout = findViewById(R.id.layout_twitter_share);
		cameraSwitchLayout = findViewById(R.id.lay_parent_btn_camera_switch);
		twitterUsernameLayout = findViewById(R.id.layout_twitter_username);
		twitterWarningLayout = findViewById(R.id.layout_twitter_warning);
		twitterTweetLayout = findViewById(R.id.layout_option_twitter_tweet);
		twitterSharedNameLayout = findViewById(R.id.layout_option_twitter_sharedname);
		playProgressLayout = findViewById(R.id.lay_playProgress);
		audioStreamingLayout = findViewById(R.id.layout_allow_audio_streaming);
		cameraBackLayout = findViewById(R.id.layout_camera_back);
		robotLayout = findViewById(R.id.layout_option_robot);
		kubiTipsLayout = findViewById(R.id.layout_option_kubi_tips);
		privacyTextLayout = findViewById(R.id.layout_option_privacy_text);
		// Uses the same id as videoStreamingLayout, so both fields refer to the same view.
		videoStreamingOptionLayout = findViewById(R.id.layout_allow_video_streaming);
		speakerVolumeLayout = findViewById(R.id.layout_speaker_volume);
		pictureVideoSwitchLayout = findViewById(R.id.ll_picture_video_switch);

		cameraOptionButton = (Button) findViewById(R.id.btn_camera_option);
		// Dimmed and hidden at start; resetOptionButton restores the same 0.4 alpha whenever the
		// button goes back from its done label.
		cameraOptionButton.setAlpha(0.4f);
		cameraOptionButton.setVisibility(View.INVISIBLE);

		twitterUsernameEdit = (EditText) findViewById(R.id.edt_twitter_username);
		twitterTweetEdit = (EditText) findViewById(R.id.edt_twitter_tweet_description);
		twitterSharedNameEdit = (EditText) findViewById(R.id.edt_twitter_shared_name);
		privacyWarningEdit = (EditText) findViewById(R.id.edt_privacy_warning_text);

		twitterSharedNameText = (TextView) findViewById(R.id.tv_twitter_shared_name);
		twitterTipsMoreLess = (TextView) findViewById(R.id.tv_twitter_tips_more_less);
		autoShareSubtext = (TextView) findViewById(R.id.tv_auto_share_twitter_subtext);
		twitterWarningSubtext = (TextView) findViewById(R.id.tv_twitter_warning_subtext);
		twitterTweetSubtext = (TextView) findViewById(R.id.tv_twitter_tweet_subtext);
		twitterTipsDesc = (TextView) findViewById(R.id.tv_twitter_tips_desc);
		privacyWarningSubtext = (TextView) findViewById(R.id.tv_privacy_warning_subtext);

		recordFullVideoToggle = (ToggleButton) findViewById(R.id.tb_record_full_video);
		blackOutToggle = (ToggleButton) findViewById(R.id.tb_black_out);
		allowAudioToggle = (ToggleButton) findViewById(R.id.tb_allow_audio);
		allowVideoToggle = (ToggleButton) findViewById(R.id.tb_allow_video);
		motionRecordToggle = (ToggleButton) findViewById(R.id.tb_record_motion);
		detectAudioToggle = (ToggleButton) findViewById(R.id.tb_detect_audio);
		videoCallToggle = (ToggleButton) findViewById(R.id.tb_video_call);
		streamRecordingToggle = (ToggleButton) findViewById(R.id.tb_stream_recording);
		twitterWarningToggle = (ToggleButton) findViewById(R.id.tb_twitter_warning);
		twitterAutoShareToggle = (ToggleButton) findViewById(R.id.tb_twitter_auto_share);
		// Uses the same id as streamRecordingToggle, so both fields are one ToggleButton and its
		// click is routed once to the tb_stream_recording case.
		streamRecordingSwitch = (ToggleButton) findViewById(R.id.tb_stream_recording);

		takePhotoButton = (Button) findViewById(R.id.btn_take_photo);
		infoText = (TextView) findViewById(R.id.tv_information);
		disableVideoLayout = (RelativeLayout) findViewById(R.id.rl_dummy_disable_video);
		disconnectionLayout = (RelativeLayout) findViewById(R.id.rl_dummy_disconnection);
		playProgressBar = (ProgressBar) findViewById(R.id.pb_playProgress);
		playProgressBar.setProgress(0);

		// Each editor acts only on the Enter key or the Done action, so partial typing is never
		// sent to the camera.
		setupCameraNameEditor();
		setupTwitterNameEditor();
		setupVantageNameEditor();
		setupPrivacyEditor();


		// The real display size, including system bars, is handed to the gesture listener so it
		// can turn swipe positions into a direction and an angle.
		Point ptScreenSize = new Point();
		getWindowManager().getDefaultDisplay().getRealSize(ptScreenSize);

		// Robot gestures end up in gestureListener, which queues command 65; onTouchEvent decides
		// when touches reach this detector.
		gestureDetector = new GestureDetector(activityContext, new RobotGestureListener(gestureListener, ptScreenSize));
		surfaceView = findViewById(R.id.surfaceview);

		((TextView) kubiTipsLayout.findViewById(R.id.tv_kubi_tip)).setText(getResources().getText(R.string.kubi_tips_desc_viewer));

		remoteControlLayout.setVisibility(View.GONE);
		videoStreamingLayout.setBackgroundResource(R.drawable.camera_setting_bg_rect);

		twitterWebLayout = (LinearLayout) findViewById(R.id.lnr_twitter_webview);
		twitterLoadProgress = (ProgressBar) findViewById(R.id.pb_wv_progress);
		// A WebView reports load progress from 0 to 100, so a maximum of 100 lets
		// WebProgressClient pass its value straight through.
		twitterLoadProgress.setMax(100);
		twitterWebView = (WebView) findViewById(R.id.wv_twitter_login);
		// TwitterWebClient inspects the finished URLs of the authorization flow, and
		// WebProgressClient drives the load bar.
		twitterWebView.setWebViewClient(new TwitterWebClient());
		twitterWebView.getSettings().setJavaScriptEnabled(true);
		twitterWebView.getSettings().setSupportMultipleWindows(true);
		twitterWebView.setWebChromeClient(new WebProgressClient());

		// Each authorization load skips the cache; the save-password switch is set only on API 18
		// and below.
		twitterWebView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
		if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.JELLY_BEAN_MR2) {
			twitterWebView.getSettings().setSavePassword(false);
		}

		// These named JavaScript interfaces are removed from the web view before any page is
		// loaded into it.
		twitterWebView.removeJavascriptInterface("searchBoxJavaBridge_");
		twitterWebView.removeJavascriptInterface("accessibility");
		twitterWebView.removeJavascriptInterface("accessibilityTraversal");

		optionsScrollView = (ScrollView) findViewById(R.id.sc_layout_options);
		optionsLayout.setVisibility(View.GONE);
		// View.setAlpha exists only from API 11, so older devices keep the options panel fully
		// opaque.
		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD_MR1) {
			optionsUiLayout.setAlpha(0.9f);
		}


		cameraBackLayout.setOnClickListener(clickListener);
		flashToggle.setOnClickListener(clickListener);
		recordFullVideoToggle.setOnClickListener(clickListener);
		cameraOptionButton.setOnClickListener(clickListener);
		cameraNameLayout.setOnClickListener(clickListener);
		cameraNameEdit.setOnClickListener(clickListener);
		vantagePointNameEdit.setOnClickListener(clickListener);
		motionRecordToggle.setOnClickListener(clickListener);
		detectAudioToggle.setOnClickListener(clickListener);
		motionCountdownLayout.setOnClickListener(clickListener);
		motionAlarmLayout.setOnClickListener(clickListener);
		motionSensitivityLayout.setOnClickListener(clickListener);
		timeBetweenRecordingsLayout.setOnClickListener(clickListener);
		vantagePointTimeLayout.setOnClickListener(clickListener);
		maxRecordDurationLayout.setOnClickListener(clickListener);
		allowAudioToggle.setOnClickListener(clickListener);
		allowVideoToggle.setOnClickListener(clickListener);
		streamRecordingToggle.setOnClickListener(clickListener);
		blackOutToggle.setOnClickListener(clickListener);
		videoCallToggle.setOnClickListener(clickListener);
		twitterTipsDesc.setOnClickListener(clickListener);
		twitterTipsMoreLess.setOnClickListener(clickListener);
		privacyTextLayout.setOnClickListener(clickListener);
		speakerVolumeLayout.setOnClickListener(clickListener);
		cameraSwitchLayout.setOnClickListener(clickListener);
		streamRecordingSwitch.setOnClickListener(clickListener);
		takePhotoButton.setOnClickListener(clickListener);
		twitterAutoShareToggle.setOnClickListener(clickListener);
		twitterWarningToggle.setOnClickListener(clickListener);
		twitterTweetLayout.setOnClickListener(clickListener);
		twitterSharedNameLayout.setOnClickListener(clickListener);

		// The camera switch starts hidden; cameraSwitchEnabler shows it again after a switch.
		cameraSwitchLayout.setVisibility(View.GONE);

		progressAnimation = AnimationUtils.loadAnimation(activityContext,
				R.anim.progress_anim);
		// A fixed 10-second run of the progress animation; connect() and Continue Watching restart
		// it.
		progressAnimation.setDuration(10000);

		shineImage = (ImageView)findViewById(R.id.iv_shine);

		/**
		 * Wake lock to prevent device from sleeping
		 */
		PowerManager powerManager = (PowerManager) getSystemService(POWER_SERVICE);
		// A partial wake lock keeps the CPU running while streaming; it is only created here, not
		// acquired.
		wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "PPC_WAKE_LOCK");

		/**
		 * Wifi lock to prevent device from disconnect
		 */
		WifiManager wifiManager = (WifiManager) activityContext.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
		// The application context is used for the Wi-Fi service, and the lock is only created
		// here; onResume acquires it.
		wifiLock = wifiManager.createWifiLock("PPC_WIFI_LOCK");

		active = true;
		PPApp.settings.setViewerActive(true);

		// The motion alarm row is offered only when the account manager reports the account as
		// enabled.
		if (accountManager.isEnabled())
		{
			motionAlarmLayout.setVisibility(View.VISIBLE);
		}
		else
		{
			motionAlarmLayout.setVisibility(View.GONE);
		}
	}


	/**
	 * Sets each icon label to the shared icon typeface and a fixed glyph code. flashIcon is kept
	 * as a field because updateFlashIcon later swaps its glyph.
	 */
	private void setIconTypefaces() {

		TextView iconMotionDetection = (TextView) findViewById(R.id.iv_motion_detection);
		iconMotionDetection.setTypeface(PPApp.iconTypeface);
		iconMotionDetection.setText("\uea57");

		TextView iconStreaming = (TextView) findViewById(R.id.iv_streaming);
		iconStreaming.setTypeface(PPApp.iconTypeface);
		iconStreaming.setText("\uea52");

		TextView iconVantagePoints = (TextView) findViewById(R.id.iv_vantage_points);
		iconVantagePoints.setTypeface(PPApp.iconTypeface);
		iconVantagePoints.setText("\uea7c");

		TextView iconTwitterConnection = (TextView) findViewById(R.id.iv_twitter_connection);
		iconTwitterConnection.setTypeface(PPApp.iconTypeface);
		iconTwitterConnection.setText("\uea66");

		TextView iconCameraName = (TextView) findViewById(R.id.iv_camera_name);
		iconCameraName.setTypeface(PPApp.iconTypeface);
		iconCameraName.setText("\uea15");

		flashIcon = (TextView) findViewById(R.id.iv_camera_flash);
		flashIcon.setTypeface(PPApp.iconTypeface);
		flashIcon.setText("\uea29");

		TextView iconRemote = (TextView) findViewById(R.id.iv_allow_remote_control);
		iconRemote.setTypeface(PPApp.iconTypeface);
		iconRemote.setText("\uea52");

		TextView iconMotionRecord = (TextView) findViewById(R.id.iv_record_motion);
		iconMotionRecord.setTypeface(PPApp.iconTypeface);
		iconMotionRecord.setText("\uea57");

		TextView iconAllowVideo = (TextView) findViewById(R.id.iv_allow_video_streaming);
		iconAllowVideo.setTypeface(PPApp.iconTypeface);
		iconAllowVideo.setText("\uea6a");

		TextView iconAllowMic = (TextView) findViewById(R.id.iv_allow_audio_streaming);
		iconAllowMic.setTypeface(PPApp.iconTypeface);
		iconAllowMic.setText("\uea3f");

		TextView iconPrivacy = (TextView) findViewById(R.id.iv_privacy_warning);
		iconPrivacy.setTypeface(PPApp.iconTypeface);
		iconPrivacy.setText("\uea3b");

		TextView iconTwitter = (TextView) findViewById(R.id.iv_twitter_share);
		iconTwitter.setTypeface(PPApp.iconTypeface);
		iconTwitter.setText("\uea66");

		TextView iconBlackout = (TextView) findViewById(R.id.iv_blackout);
		iconBlackout.setTypeface(PPApp.iconTypeface);
		iconBlackout.setText("\uea47");

		TextView iconVantagePointChange = (TextView) findViewById(R.id.iv_change_position);
		iconVantagePointChange.setTypeface(PPApp.iconTypeface);
		iconVantagePointChange.setText("\uea7c");

		TextView iconFlipControls = (TextView) findViewById(R.id.iv_flip_controls);
		iconFlipControls.setTypeface(PPApp.iconTypeface);
		iconFlipControls.setText("\uea7c");

		Button btnIconFlip= (Button)findViewById(R.id.btn_control_flip);
		btnIconFlip.setTypeface(PPApp.iconTypeface);
		btnIconFlip.setText("\uea53");

		TextView iconSpeakerVolume = (TextView) findViewById(R.id.iv_speaker_volume_icon);
		iconSpeakerVolume.setTypeface(PPApp.iconTypeface);
		iconSpeakerVolume.setText("\uea6e");

	}

	/**
	 * Splits userFullName at its first space and sends the names as a user update, whose reply is
	 * 122. For example, "Ann Marie Lee" gives first name "Ann" and last name "Marie Lee"; a name
	 * with no space goes entirely to first name with an empty last name. It runs after reply 161.
	 */
	private void updateUserName() {

		if (userFullName != null){
			if (containsSpace(userFullName)) {
				// split(" ")[0] takes the text before the first space, and substring(index + 1)
				// keeps everything after it, so later spaces stay in the last name.
				firstName = userFullName.split(" ")[0];
				int index = userFullName.indexOf(" ");
				lastName = userFullName.substring(index + 1);
				Logger.debug(TAG, "m_strFirstName1= " + firstName);
				Logger.debug(TAG, "m_strLastName1= " + lastName);
			} else {
				firstName = userFullName.split(" ")[0];
				lastName = "";
			}

			JSONObject jsonObj = new JSONObject();
			try {
				jsonObj.put("password", "");
				jsonObj.put("firstName", firstName);
				jsonObj.put("lastName", lastName);
				accountManager.requestUserUpdate(TAG, null, null, jsonObj);
			} catch (JSONException e) {
				e.printStackTrace();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Two phases chosen by callConnected. Before the recording check has passed, it only asks for
	 * device status, whose reply 170 decides whether to call back in. After that it rebuilds the
	 * per-session containers and either goes straight to progress 1 (stream mode 4) or fetches
	 * server info.
	 */
	public void connect()
	{
		shineImage.startAnimation(progressAnimation);

		if (!callConnected)
		{
			// The reply arrives as request 170, where recording status is checked before streaming
			// is allowed to start.
			cameraManager.requestDeviceStatus(TAG, deviceId);
		}
		else
		{
			// Only rebuilds the command object if it is missing, and then in mode 4; normally
			// initViews has already created it in mode 3.
			if (deviceCommand == null)
			{
				deviceCommand = new PPDeviceCommand(false);
				deviceCommand.setCommandListner(commandListener);
				initDeviceCommand();
				deviceCommand.setStreamMode(4);

			}

			// streamingInfo must exist before reply 102 writes the websocket fields into it.
			streamingInfo = new PPStreamingInfo();

			parameterList = new ArrayList<>();
			propertyList = new ArrayList<>();
			connectionSettings = new ArrayList<>();

			userInfo = new PPUserInfoModel();

			if (deviceCommand.getStreamMode() == 4)
			{
				setPlayerProgress(1);
			}
			else
			{
				// With no network the code shows a dialog that finishes the activity; otherwise it
				// asks for server info, whose reply 102 leads to the streaming session request.
				if (!AppUtils.isNetworkAvailable())
				{
					showCommunicationError();
				}
				else
				{
					// Request host response
					serverManager.requestServerInfo(TAG, deviceId, null);
				}
			}

		}
	}

	/**
	 * Asks for a viewer session using the streaming host and port from reply 102 and the stored
	 * user key; the result comes back as 601. streamingRequested stops the camera-connected
	 * callback from sending a second request while this one is pending.
	 */
	private void requestStreamingSession()
	{
		streamingRequested = true;

		JSONObject jsonObj = new JSONObject();
		try {

			jsonObj.put("HostName", streamingHost);
			jsonObj.put("Port", streamingPort);
			jsonObj.put("UserKey", PPApp.settings.getUserKey());
			jsonObj.put("deviceId", deviceId);

			requestSender.sendStreamingRequest(601, jsonObj, streamingInfo);

		} catch (JSONException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * Posts UI code 51, then loads the authorization page. The user key travels as a query
	 * parameter, which is why the web client logs URLs through withoutQuery.
	 */
	private void openTwitterAuth()
	{
		// Auth Url
		sendUiMessage(51);

		twitterAuthUrl = PPApp.getServerUrl() + "/auth/authorize/2?PRESENCE_API_KEY=" + PPApp.settings.getUserKey();

		twitterWebView.loadUrl(twitterAuthUrl);
		twitterLoadProgress.setProgress(0);

	}

	/**
	 * Posts UI codes 26 and 30, then sends request 500 with the parameter set built from
	 * deviceCommand. The DeviceId field joins the app's device id and the user id with "::", for
	 * example "abc::42".
	 */
	private void requestCameraParameters() {

		sendUiMessage(26);
		sendUiMessage(30);

		try {
			Object[] m_DeviceParameters = CommandBuilder.buildDeviceParameters(deviceCommand);

			JSONObject jsonObj = new JSONObject();
			String sDeviceId = AppUtils.getDeviceId(activityContext) + "::" + PPApp.settings.getUserId();

			try {
				jsonObj.put("EspToken", PPApp.settings.getEspToken());
				jsonObj.put("DeviceId", sDeviceId);
			} catch (JSONException e) {
				e.printStackTrace();
			}

			requestSender.sendParameterRequest(500, jsonObj, m_DeviceParameters);

		} catch (JSONException e1) {
			e1.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}


	}

	/**
	 * Sends request 154 carrying the current camera name as the device's "desc"; it is called when
	 * the camera name editor is confirmed.
	 */
	private void updateCameraName()
	{
		JSONObject jsonObj = new JSONObject();
		JSONObject jsonObjDevice = new JSONObject();

		try
		{
			jsonObj.put("UserKey", PPApp.settings.getUserKey());
			jsonObj.put("deviceId", deviceId);

			jsonObjDevice.put("desc", deviceCommand.getCameraName());

		} catch (JSONException e)
		{
			e.printStackTrace();
		}

		requestSender.sendDeviceRequest(154, jsonObj, jsonObjDevice);
	}

	/**
	 * Swaps the options button back from its done label to its option label and dims it, and shows
	 * the back control if it is hidden; progress state 0 calls this.
	 */
	private void resetOptionButton()
	{
		String done = PPApp.appContext.getString(R.string.option_camera_btn_done);
		String option = PPApp.appContext.getString(R.string.option_camera_btn_option);

		if (cameraOptionButton.getText() != null && cameraOptionButton.getText().equals(done))
		{
			cameraOptionButton.setText(option);
			cameraOptionButton.setAlpha(0.4f);
		}

		if (cameraBackLayout.getVisibility() == View.INVISIBLE)
		{
			cameraBackLayout.setVisibility(View.VISIBLE);
		}

	}


	/**
	 * Undoes onResume in roughly reverse order. It unregisters the network receiver only if the
	 * flag says it is registered, sends command 13, closes the socket and player, unregisters from
	 * the managers, cancels a pending failure teardown, and releases both locks, which onResume
	 * acquires again.
	 */
	@Override
	public void onPause() {
		super.onPause();

		try {
			if (receiverRegistered) {
				unregisterReceiver(networkReceiver);
				receiverRegistered = false;
			}
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		}

		sendCommandMessage(13);

		if (this.socketClient != null)
		{
			this.socketClient.disconnect();
		}

		stopPlayer();

		cameraManager.unregisterHandler(TAG);
		accountManager.unregisterHandler(TAG);
		serverManager.unregisterHandler(TAG);
		settingsManager.unregisterHandler(TAG);
		errorHandler.removeCallbacksAndMessages(null);
		errorShown = false;
		wifiLock.release();
		wakeLock.release();

		cancelRecordCheck();
		cancelTimers();
	}

	@Override
	public void onStop() {
		super.onStop();
	}

	/**
	 * Clears the static flag before the framework finishes destroying the activity.
	 */
	@Override
	public void onDestroy() {
		active = false;
		super.onDestroy();
	}

	/**
	 * Back first closes an open submenu, then leaves the stream. The super call is never made, so
	 * this method does not finish the activity itself.
	 */
	@Override
	public void onBackPressed()
	{
		boolean optionsOn = optionsLayout.getVisibility() == View.VISIBLE;

		// With a submenu open, back is ignored on the vantage addition screen and acts as Next on
		// the name/time screen, which saves and returns to the vantage list.
		if (optionsOn && !submenuClosed)
		{
			if (vantagePointAdditionMainLayout.getVisibility() != View.VISIBLE)
			{
				if (vantagePointNameTimeLayout.getVisibility() == View.VISIBLE)
				{
					nextButton.performClick();
				}
				else
				{
					// Resets the overlay to the main option list and marks the submenus closed, so
					// the next back takes the exit path.
					cameraBackLayout.setVisibility(View.INVISIBLE);
					cameraOptionButton.setVisibility(View.VISIBLE);
					editButton.setVisibility(View.GONE);
					cancelButton.setVisibility(View.GONE);
					nextButton.setVisibility(View.GONE);
					motionDetectionMainLayout.setVisibility(View.GONE);
					streamingMainLayout.setVisibility(View.GONE);
					vantagePointsMainLayout.setVisibility(View.GONE);
					twitterMainLayout.setVisibility(View.GONE);
					optionsMainLayout.setVisibility(View.VISIBLE);
					vantagePointAdditionMainLayout.setVisibility(View.GONE);
					vantagePointNameTimeLayout.setVisibility(View.GONE);
					submenuClosed = true;
				}
			}
		}
		else if (playerReady)
		{
			PPApp.settings.setViewerActive(false);
			PPApp.settings.setStreamingActive(false);
			stopPlayer();

			// Cancel pending timers
			cancelTimers();
			setPlayerProgress(11);

			// While the Twitter web view status is 1, back posts UI code 52 and the stream stays
			// connected.
			if (deviceCommand.getTwitterWebViewStatus() == 1)
			{
				sendUiMessage(52);
			}
			else
			{
				// Otherwise the camera gets command 13 and the socket closes before UI code 7 is
				// posted and the activity is marked inactive.
				sendCommandMessage(13);

				if (socketClient != null)
				{
					socketClient.disconnect();
				}

				sendUiMessage(7);
				active = false;
			}
		}

	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent m_MotionEvent) {

		// Restart the viewer timeout on any touch event
		if (playerProgressState == 8)
		{
			// Any touch while the stream is showing (state 8) restarts the idle timeout, because
			// startStreamTimeout cancels the running timers before scheduling a new one.
			startStreamTimeout();
		}

		return super.dispatchTouchEvent(m_MotionEvent);
	}

	/**
	 * A call status of 1 means a call is in progress; any other value counts as idle.
	 */
	public boolean isCallIdle() {
		return (deviceCommand.getCallStatus() != 1);
	}

	public void startPlayer() {

		if (cameraPlayer != null) {
			cameraPlayer.release();
			cameraPlayer = null;
		}

		errorHandler.removeCallbacksAndMessages(null);
		errorShown = false;

		PPDeviceInfoModel dInfo = cameraManager.getDeviceInfo(deviceId);

		if (dInfo != null && dInfo.nDeviceType == 23)
		{
		}

		String mPath = null;

		try
		{
			if (streamingInfo.sVideoServer != null)
			{
				mPath = "rtsp://" + streamingInfo.sVideoServer + "/ppcvideoserver/" + streamingInfo.sSessionId;
				// The host must contain a colon followed by a port; without one, find() fails and
				// m.group throws, the catch swallows it, and the path stays in its first form.
				Pattern uri = Pattern.compile("rtsp://(.+):(\\d*)/(.+)");
				Matcher m = uri.matcher(mPath);
				m.find();

				mPath = "rtsp://" + streamingInfo.sSessionId + ":" + streamingInfo.sSessionId + "@" + m.group(1) + "/" + m.group(3);
			}
			else
			{
				// A missing video server gives a toast and finishes the activity.
				Toast.makeText(activityContext, "ERROR TO GENERATE URL FROM SERVER", Toast.LENGTH_SHORT).show();
				finish();
			}
		} catch (Exception e)
		{
			e.printStackTrace();
		}

		if (cameraPlayer == null)
		{
			cameraPlayer = new CameraPlayer(this, this);
			cameraPlayer.prepare();
			cameraPlayer.play(mPath);
		}
	}

	/**
	 * Synchronized because the player is released from UI callbacks, and a second call simply
	 * finds the field already null.
	 */
	public synchronized void stopPlayer() {
		if (cameraPlayer != null) {
			cameraPlayer.release();
			cameraPlayer = null;
		}
	}

	/**
	 * obtainMessage binds the message to commandHandler, so only the code needs filling in before
	 * sending.
	 */
	public void sendCommandMessage(int cmd) {
		pendingMessage = commandHandler.obtainMessage();
		pendingMessage.what = cmd;
		commandHandler.sendMessage(pendingMessage);
	}

	/**
	 * Sends a message the caller built, which keeps its arg1 and arg2; gesture moves use this path
	 * to carry direction and angle.
	 */
	public void enqueueMessage(Message message) {
		pendingMessage = message;
		commandHandler.sendMessage(pendingMessage);
	}

	/**
	 * Message.obtain gives an unbound message, and sendMessage on uiHandler sets its target before
	 * queueing.
	 */
	public void sendUiMessage(int cmd) {
		pendingMessage = Message.obtain();
		pendingMessage.what = cmd;
		uiHandler.sendMessage(pendingMessage);
	}

	/**
	 * Opens the streaming websocket. When not connected it tries reconnect() and falls back to a
	 * fresh connect to streamUrl. When already connected it reconnects only if reply 601 set
	 * reconnectPending, and then through a new SocketConnection instance. The pending flag is
	 * always cleared on the way out.
	 */
	private void connectSocket() throws SocketConnectionException,
			URISyntaxException {
		// State 2 only records the step; setPlayerProgress changes no views for it.
		setPlayerProgress(2);

		if (!socketClient.isConnected()) {

			boolean isReconnected = socketClient.reconnect();

			if (!isReconnected)
				socketClient.connect(new URI(streamUrl), socketListener);

		} else {

			if (reconnectPending)
			{
				socketClient = null;
				socketClient = new SocketConnection();

				socketClient.connect(new URI(streamUrl), socketListener);
			}
		}

		reconnectPending = false;
	}

	/**
	 * Enables or disables every settings control together. The flash toggle is enabled only when
	 * the state is true and the selected camera is 1 or 2, so for camera 0 or the initial 4 it
	 * stays off.
	 */
	public void setControlsEnabled(boolean m_State) {
		motionDetectionOption.setClickable(m_State);
		streamingOption.setClickable(m_State);
		cameraNameLayout.setClickable(m_State);
		twitterConnectionOption.setClickable(m_State);

		motionRecordToggle.setEnabled(m_State);

		motionCountdownLayout.setEnabled(m_State);
		motionSensitivityLayout.setEnabled(m_State);
		timeBetweenRecordingsLayout.setEnabled(m_State);
		maxRecordDurationLayout.setEnabled(m_State);
		speakerVolumeLayout.setEnabled(m_State);

		privacyTextLayout.setEnabled(m_State);

		detectAudioToggle.setEnabled(m_State);
		allowAudioToggle.setEnabled(m_State);
		allowVideoToggle.setEnabled(m_State);

		cameraSwitchLayout.setEnabled(m_State);
		cameraNameEdit.setEnabled(m_State);
		vantagePointNameEdit.setEnabled(m_State);
		twitterUsernameEdit.setEnabled(m_State);
		twitterTweetEdit.setEnabled(m_State);
		twitterSharedNameEdit.setEnabled(m_State);
		privacyWarningEdit.setEnabled(m_State);

		blackOutToggle.setEnabled(m_State);
		recordFullVideoToggle.setEnabled(m_State);
		twitterAutoShareToggle.setEnabled(m_State);
		twitterWarningToggle.setEnabled(m_State);
		vantagePointsOption.setEnabled(m_State);
		flipButton.setEnabled(m_State);

		if (m_State && (deviceCommand.getSelectedCamera() == 1 || deviceCommand.getSelectedCamera() == 2) )
		{
			flashToggle.setEnabled(true);
		}
		else
		{
			flashToggle.setEnabled(false);
		}

	}

	/**
	 * Fills the command object with the viewer's starting values before any device data arrives.
	 * The countdown and record times are 30 seconds, streaming is allowed, settings access is
	 * allowed, and the idle timeout is 1800 seconds until reply 200 replaces it.
	 */
	public void initDeviceCommand()
	{
		deviceCommand.setStreamStatus(0);
		deviceCommand.setSelectedCamera(4);
		deviceCommand.setFlashOn(0);
		deviceCommand.setMotionCountDownTime(30);
		deviceCommand.setMotionActivatedAlarm(0);
		deviceCommand.setMotionSensitivity(0);
		deviceCommand.setMotionRecordSeconds(30);
		deviceCommand.setAudioStreaming(1);
		deviceCommand.setVideoStreaming(1);
		deviceCommand.setAccessCameraSettings(1);
		deviceCommand.setCameraName(cameraDescription);
		deviceCommand.setRobotConnectionStatus(0);
		deviceCommand.setPrivacyWarningText(getString(R.string.text_default_privacy_warning_text));
		deviceCommand.setTwitterWarningStatus(0);
		deviceCommand.setTwitterStatus(0);
		deviceCommand.setTwitterAutoShare(0);
		deviceCommand.setTwitterDescription("Checkout video on my Android ");

		timeoutSeconds = 30 * 60;
	}

	/**
	 * Loads the name/time editor for slot vantagePointIndex. A slot with a stored preset shows its
	 * name and timer. Otherwise slots 0 to 2 get default names, higher slots get "Bad Point", and
	 * the timer text is formatTime(10), ten seconds. The Next and Cancel buttons are relabelled
	 * Save and Delete.
	 */
	public void showVantagePointEditor()
	{
		List<CameraPreset> points = deviceCommand.getVantagePointLocations();

		// The preset list is indexed by slot, so a slot beyond its size counts as not yet stored.
		if (points.size() > vantagePointIndex)
		{
			CameraPreset point = points.get(vantagePointIndex);

			vantagePointNameEdit.setText(point.getDisplayName());
			vantagePointTimeText.setText(point.getTimerText());
		}
		else
		{
			switch (vantagePointIndex)
			{
				case 0:
					vantagePointNameEdit.setText(R.string.vantage_point_1);
					break;
				case 1:
					vantagePointNameEdit.setText(R.string.vantage_point_2);
					break;
				case 2:
					vantagePointNameEdit.setText(R.string.vantage_point_3);
					break;
				default:
					vantagePointNameEdit.setText("Bad Point");
					break;
			}

			vantagePointTimeText.setText(formatTime(10));
		}


		nextButton.setText(R.string.button_save);
		cancelButton.setText(R.string.delete);
		nextButton.setVisibility(View.VISIBLE);
		cancelButton.setVisibility(View.VISIBLE);
		vantagePointAdditionMainLayout.setVisibility(View.GONE);
		cameraBackLayout.setVisibility(View.GONE);

		editButton.setVisibility(View.GONE);
		vantagePointsMainLayout.setVisibility(View.GONE);
		vantagePointNameTimeLayout.setVisibility(View.VISIBLE);
		cameraSwitchLayout.setVisibility(View.GONE);
	}

	/**
	 * Flips edit mode. In edit mode the rows and the add row are disabled and each row's delete
	 * icon and drag handle are shown; leaving edit mode reverses all of this.
	 */
	public void toggleVantageEdit()
	{
		if (editingVantagePoints)
		{
			editingVantagePoints = false;
			editButton.setText(R.string.edit);

			vantagePointAdditionLayout.setEnabled(true);
			vantagePointOneLayout.setEnabled(true);
			vantagePointTwoLayout.setEnabled(true);
			vantagePointThreeLayout.setEnabled(true);

			vantagePointOneIcon.setVisibility(View.GONE);
			vantagePointOneMove.setVisibility(View.GONE);
			vantagePointTwoIcon.setVisibility(View.GONE);
			vantagePointTwoMove.setVisibility(View.GONE);
			vantagePointThreeIcon.setVisibility(View.GONE);
			vantagePointThreeMove.setVisibility(View.GONE);
		}
		else
		{
			editingVantagePoints = true;
			editButton.setText(R.string.done);

			vantagePointAdditionLayout.setEnabled(false);
			vantagePointOneLayout.setEnabled(false);
			vantagePointTwoLayout.setEnabled(false);
			vantagePointThreeLayout.setEnabled(false);

			vantagePointOneIcon.setVisibility(View.VISIBLE);
			vantagePointOneMove.setVisibility(View.VISIBLE);
			vantagePointTwoIcon.setVisibility(View.VISIBLE);
			vantagePointTwoMove.setVisibility(View.VISIBLE);
			vantagePointThreeIcon.setVisibility(View.VISIBLE);
			vantagePointThreeMove.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Shows how many vantage points are in the comma-separated sequence, capped at 3. For example,
	 * "2,0" shows "2" and a sequence with four entries still shows "3". An empty sequence or "-1"
	 * hides the badge; the length check matters because "".split(",") still yields one empty
	 * entry.
	 */
	private void updateVantageCount()
	{
		String vps = deviceCommand.getVantageSequence();
		String[] sequence = vps.split(",");

		int iViewCount = 0;

		if ((vps.length() > 0) && (!("-1".equals(vps))))
		{
			for (String s : sequence)
			{
				switch (iViewCount)
				{
					case 0:
						vantagePointCountText.setVisibility(View.VISIBLE);
						vantagePointCountText.setText("1");
						break;
					case 1:
						vantagePointCountText.setVisibility(View.VISIBLE);
						vantagePointCountText.setText("2");
						break;
					case 2:
						vantagePointCountText.setVisibility(View.VISIBLE);
						vantagePointCountText.setText("3");
						break;
					default:
						break;
				}

				iViewCount++;
			}
		}
		else
		{
			vantagePointCountText.setVisibility(View.INVISIBLE);
		}
	}

	/**
	 * Reads the row's top offset now, then, after the delay, scrolls the options view by that
	 * amount on the UI thread; the delay lets a just-expanded row lay out first. The shared timer
	 * fields hold only the latest call, and the task cancels its own timer after running once.
	 */
	private void scrollToView(long delay, LinearLayout ll) {

		final int y = ll.getTop();

		scrollTimer = new Timer();
		scrollTimerTask = (new TimerTask() {

			@Override
			public void run() {

				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						optionsScrollView.smoothScrollBy(0, y);
					}
				});
				cancelScrollTimer();
			}

		});

		scrollTimer.schedule(scrollTimerTask, delay);
	}

	private void cancelScrollTimer() {
		if (scrollTimer != null) {
			scrollTimer.cancel();
			scrollTimer = null;
		}

		if (scrollTimerTask != null) {
			scrollTimerTask.cancel();
			scrollTimerTask = null;
		}
	}

	/**
	 * The Handler binds to the calling thread's looper, so this and hideSavingText must be called
	 * from the UI thread for the delayed text change to be allowed.
	 */
	public void showSavingText(long delay) {

		Handler handler = new Handler();
		handler.postDelayed(new Runnable() {
			public void run() {

				infoText.setText(getString(R.string.saving_cloud));

			}
		}, delay);

	}

	public void hideSavingText(long delay) {

		Handler handler = new Handler();
		handler.postDelayed(new Runnable() {
			public void run() {

				infoText.setVisibility(View.INVISIBLE);

			}
		}, delay);

	}

	/**
	 * Stops a photo-button recording after the delay. The task runs on the Timer thread, so it
	 * reaches the UI and the camera only through handler messages (code 24) and the listener
	 * callback. The take-photo case passes 60000 ms for enabled accounts and 10000 ms otherwise.
	 */
	public void scheduleRecordingStop(long delay) {

		photoTimer = new Timer();
		photoTimerTask = (new TimerTask() {

			@Override
			public void run() {

				photoRecording = false;
				sendCommandMessage(24);
				sendUiMessage(24);
				commandListener.recordStreamStatus(0);
				cancelRecordingStop();
			}

		});

		photoTimer.schedule(photoTimerTask, delay);

	}

	private void cancelRecordingStop() {
		if (photoTimer != null) {
			photoTimer.cancel();
			photoTimer = null;
		}

		if (photoTimerTask != null) {
			photoTimerTask.cancel();
			photoTimerTask = null;
		}
	}

	/**
	 * Cancels and clears the auto timer and its task if either is set.
	 */
	public void cancelAutoTimers() {

		if (autoTimer != null) {
			autoTimer.cancel();
			autoTimer = null;
		}

		if (autoTimerTask != null) {
			autoTimerTask.cancel();
			autoTimerTask = null;
		}

	}


	/**
	 * Rebuilds the sound pool and loads the shutter sound. Loading is asynchronous, and the
	 * load-complete callback plays it, so one call both prepares and plays the shutter sound. API
	 * 21 and later use the builder with notification usage; older versions use the legacy
	 * constructor on the notification stream.
	 */
	@SuppressWarnings("deprecation")
	public void initShutterSound() {

		if (soundPool != null) {
			soundPool.release();
		}
		soundPool = null;
		shutterSoundId = 0;

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {

			AudioAttributes audioAttributes = new AudioAttributes.Builder()
					.setContentType(AudioAttributes.CONTENT_TYPE_UNKNOWN)
					.setUsage(AudioAttributes.USAGE_NOTIFICATION).build();

			soundPool = new SoundPool.Builder().setMaxStreams(10)
					.setAudioAttributes(audioAttributes).build();

			shutterSoundId = soundPool.load(activityContext,
					R.raw.camera_shutter, 1);
		} else {

			soundPool = new SoundPool(2, AudioManager.STREAM_NOTIFICATION, 1);
			shutterSoundId = soundPool.load(activityContext,
					R.raw.camera_shutter, 1);
		}

		soundPool
				.setOnLoadCompleteListener(new SoundPool.OnLoadCompleteListener() {

					@Override
					public void onLoadComplete(SoundPool soundPool,
											   int sampleId, int status) {
						playShutterSound();
					}
				});

	}

	@SuppressWarnings("deprecation")
	private void playShutterSound() {
		// Plays at full left and right volume, priority 1, no loop and normal rate.
		soundPool.play(shutterSoundId, 1.0f, 1.0f, 1, 0, 1.0f);
	}

	/**
	 * Polls device status after the first delay and then every 2000 ms; each reply (170) rechecks
	 * recordStatus. Polling stops in cancelRecordCheck, which reply 170 calls once recording is
	 * over, and in onPause. The Wait button starts it with a 1000 ms delay.
	 */
	private void scheduleRecordCheck(long delay) {
		recordCheckTimer = new Timer();
		recordCheckTimerTask = (new TimerTask() {

			@Override
			public void run() {

				Logger.debug(TAG, "Check record status again");
				cameraManager.requestDeviceStatus(TAG, deviceId);
			}

		});

		recordCheckTimer.schedule(recordCheckTimerTask, delay, 2000);
	}

	private void cancelRecordCheck() {
		if (recordCheckTimer != null) {
			recordCheckTimer.cancel();
			recordCheckTimer = null;
		}

		if (recordCheckTimerTask != null) {
			recordCheckTimerTask.cancel();
			recordCheckTimerTask = null;
		}
	}


	/**
	 * Touches reach the robot gesture detector only when every one of these holds: the player is
	 * ready, settings access is 1, the base class did not consume the event, the options panel is
	 * hidden or the vantage addition screen is showing, and a robot connection is reported.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event)
	{
		boolean wasHandled = super.onTouchEvent(event);

		boolean isVantageConfig = vantagePointAdditionMainLayout.getVisibility() == View.VISIBLE;
		boolean isOptions = optionsLayout.getVisibility() == View.VISIBLE;
		boolean isRobotOn = deviceCommand.getAccessCameraSettings() == 1;

		if (playerReady && isRobotOn && !wasHandled && (!isOptions || isVantageConfig) && deviceCommand.getRobotConnectionStatus() != 0)
		{
			wasHandled = gestureDetector.onTouchEvent(event);
		}

		return wasHandled;

	}

	/**
	 * The dialog cannot be cancelled, so its dismiss button, which finishes the activity, is the
	 * only way out.
	 */
	private void showCommunicationError() {

		AlertDialog.Builder alt_bld = new AlertDialog.Builder(activityContext);
		alt_bld.setMessage(R.string.communication_error)
				.setCancelable(false)
				.setPositiveButton(getString(R.string.dismiss),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								finish();
							}
						});
		AlertDialog alert = alt_bld.create();
		alert.show();
	}

	/**
	 * Player progress step 6 only updates the status text and adds 10 to the bar.
	 */
	@Override
	public void onSuccess(String message) {
		setPlayerProgress(6);
	}

	/**
	 * A warning is shown as a toast and ends playback.
	 */
	@Override
	public void onWarning(String message) {
		Toast.makeText(activityContext, message, Toast.LENGTH_SHORT).show();
		stopPlayer();
	}

	/**
	 * Only the first failure is acted on. UI code 61 is posted at once, and 3 seconds later the
	 * player is released, the container's second child is removed, and UI code 5 is posted.
	 * onReady inside those 3 seconds cancels the teardown and clears the guard.
	 */
	@Override
	public void onFailure(String message) {
		if (!errorShown)
		{
			errorShown = true;

			errorHandler.postDelayed(new Runnable() {

				@Override
				public void run() {

					if (cameraPlayer != null) {
						cameraPlayer.release();
						cameraPlayer = null;
					}

					ViewGroup mContainer = (ViewGroup) findViewById(R.id.surfaceview);

					// The container's child at index 1 is removed only if present, so the teardown
					// does not throw when it is already gone.
					if (mContainer.getChildAt(1) != null) {
						mContainer.removeViewAt(1);
					}

					Logger.debug(TAG, "onPlayerEngineError Runnable");
					sendUiMessage(5);

				}
			}, 3000);

			sendUiMessage(61);
		}
	}

	@Override
	public void onInfo(String message) {
	}

	/**
	 * State 8 hides the progress overlay and arms the idle timeout; clearing the error handler
	 * drops a teardown that onFailure may have scheduled.
	 */
	@Override
	public void onReady() {
		setPlayerProgress(8);
		errorHandler.removeCallbacksAndMessages(null);
		errorShown = false;
		playerReady = true;
	}

	/**
	 * Posted 4 seconds after a camera switch to show and enable the switch control again.
	 */
	private final Runnable cameraSwitchEnabler = new Runnable() {
		public void run() {
			cameraSwitchLayout.setVisibility(View.VISIBLE);
			cameraSwitchLayout.setEnabled(true);
		}
	};

	/**
	 * Registered in onResume, so the sticky broadcast delivered on registration is skipped; only
	 * later changes count. A reconnect requests a new streaming session from progress state 0. A
	 * loss shows state 9 and tears down the socket and player so the new session starts clean.
	 */
	BroadcastReceiver networkReceiver = new BroadcastReceiver() {
		public void onReceive(Context context, Intent intent) {
			if (isInitialStickyBroadcast()) {
				return;
			}

			ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);

			NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
			if (activeNetwork != null) {
				requestStreamingSession(); // Reconnect to streaming server
				Toast.makeText(activityContext, "Network Connected",
						Toast.LENGTH_SHORT).show();
				setPlayerProgress(0);

				Logger.debug(TAG, "Network Connected");

			} else {
				Toast.makeText(activityContext, "Network Disconnected",
						Toast.LENGTH_SHORT).show();

				Logger.debug(TAG, "Network Disconnected");
				setPlayerProgress(9);

				// Clearing the request-all flag means the next stream-on status after reconnect
				// requests all parameters again.
				deviceCommand.setRequestAllParam(0);

				if (socketClient != null) {
					socketClient.disconnect();
				}

				if (cameraPlayer != null) {
					cameraPlayer.release();
					cameraPlayer = null;
				}

				// Remove the player and progress bar
				ViewGroup mContainer = (ViewGroup) findViewById(R.id.surfaceview);
				if (mContainer.getChildAt(1) != null) {
					mContainer.removeViewAt(1);
				}
			}

		}
	};

	/**
	 * Websocket callbacks; close, raw and binary messages are ignored.
	 */
	SocketApi.ConnectionCallback socketListener = new SocketApi.ConnectionCallback() {

		@Override
		public void onClose(SocketApi.ConnectionCallback.CloseReason code, String reason) {}

		@Override
		public void onTextMessage(String payload) {

			// Payloads that arrive while the activity is finishing are dropped. Each JSON text is
			// parsed by deviceCommand, which fires the matching commandListener callbacks, and a
			// per-device "setCameraParam" flag is then set in settings.
			if (!isFinishing())
			{
				Logger.debug(TAG, "onTextMessage() socket payload >>" + payload);
				try
				{
					JSONObject payloadEntry = JSONObject.parseObject(payload);
					deviceCommand.parseDataFromJson(payloadEntry);
					PPApp.settings.setBoolean(true, deviceId + "setCameraParam");
				}
				catch (JSONException e1) {
					e1.printStackTrace();
				} catch (Exception e)
				{
					e.printStackTrace();
				}
			}
		}

		@Override
		public void onRawMessage(byte[] payload) {}

		@Override
		public void onOpen() {
			// The first frame names the session, for example {"sessionId":"abc","params":[]}. It
			// is followed by command 12 and progress step 3.
			socketClient.sendTextMessage("{\"sessionId\":\""+ streamingInfo.sSessionId +"\",\"params\":[]}");
			sendCommandMessage(12);
			setPlayerProgress(3);
		}

		@Override
		public void onBinaryMessage(byte[] payload) {}
	};

	/**
	 * Turns a robot swipe into command 65, with direction in arg1 and angle in arg2;
	 * enqueueMessage keeps those arguments intact.
	 */
	MoveListener gestureListener = new MoveListener() {

		@Override
		public void onMove(int m_Direction, int m_Angle) {
			Message m_Message = Message.obtain();
			m_Message.what = 65;
			m_Message.arg1 = m_Direction;
			m_Message.arg2 = m_Angle;

			enqueueMessage(m_Message);
		}
	};

	/**
	 * A long press on a drag handle drags its whole row as the shadow. The handle's position tag
	 * goes in the ClipData text, and the row view goes in the local state.
	 */
	private final View.OnLongClickListener dragStartListener = new View.OnLongClickListener() {

		@Override
		public boolean onLongClick(View v) {
			// Drag the whole row, carrying the vantage point index from the tag
			View parentView = (View) v.getParent();
			ClipData data = ClipData.newPlainText("DRAG", (String) v.getTag());
			View.DragShadowBuilder shadowBuilder = new View.DragShadowBuilder(parentView);
			v.startDrag(data, shadowBuilder, parentView, 0);
			return true;
		}
	};

	/**
	 * Every handle is also a drop target. The dragged tag is compared with the target's tag, and
	 * only a differing pair is swapped; for example, dragging row "0" onto row "2" calls
	 * swapVantageSequence("0", "2") and sends code 87 to both handlers. Entering a row highlights
	 * it, and leaving or dropping restores its background.
	 */
	private final View.OnDragListener dragListener = new View.OnDragListener() {

		@Override
		public boolean onDrag(View v, DragEvent event) {
			boolean handled = true;
			View parentView = (View) v.getParent();

			switch (event.getAction()) {

				case DragEvent.ACTION_DRAG_STARTED:
					Logger.debug(TAG, "DragEvent.ACTION_DRAG_STARTED");
					break;

				case DragEvent.ACTION_DRAG_LOCATION:
					break;

				case DragEvent.ACTION_DROP:
					Logger.debug(TAG, "DragEvent.ACTION_DROP");
					ClipData.Item item = event.getClipData().getItemAt(0);
					String dragData = item.getText().toString();
					String dropData = (String) v.getTag();

					if (!dragData.equals(dropData)) {
						Logger.debug(TAG, "Vantage Point at index (" + dragData + ") was dragged over index (" + dropData + ").");
						deviceCommand.swapVantageSequence(dragData, dropData);
						sendUiMessage(87);
						sendCommandMessage(87);
					}

					parentView.setBackgroundResource(R.drawable.camera_setting_bg_rect);
					parentView.invalidate();
					break;

				case DragEvent.ACTION_DRAG_ENDED:
					Logger.debug(TAG, "DragEvent.ACTION_DRAG_ENDED");
					break;

				case DragEvent.ACTION_DRAG_ENTERED:
					Logger.debug(TAG, "DragEvent.ACTION_DRAG_ENTERED");
					parentView.setBackgroundColor(Color.GREEN);
					parentView.invalidate();
					break;

				case DragEvent.ACTION_DRAG_EXITED:
					Logger.debug(TAG, "DragEvent.ACTION_DRAG_EXITED");
					parentView.setBackgroundResource(R.drawable.camera_setting_bg_rect);
					parentView.invalidate();
					break;

				default:
					Logger.error("DragDrop Example", "Unknown action type received by OnDragListener.");
					// Returning false for an unknown action tells the framework this view did not
					// handle the event.
					handled = false;
					break;
			}

			return handled;
		}
	};


	/**
	 * Expands or collapses the container inside the given row and flips its arrow. Rows without an
	 * arrow still toggle, because the arrow is checked for null.
	 */
	public void toggleSecondaryView(View v) {

		View m_laySecondaryContainer = v
				.findViewById(R.id.lay_secondary_container);
		ImageView iv_Arrow = (ImageView) v.findViewById(R.id.img_arrow);

		if (m_laySecondaryContainer.getVisibility() == View.VISIBLE) {

			m_laySecondaryContainer.setVisibility(View.GONE);

			if (iv_Arrow != null) {
				iv_Arrow.setImageResource(R.drawable.adpt_arrow);
			}

		} else {
			if (iv_Arrow != null) {
				iv_Arrow.setImageResource(R.drawable.adpt_arrow_down);
			}

			m_laySecondaryContainer.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Fills a row's wheel with one label per step and selects the current value. The label count
	 * is |max − min| / step + 1; for example, sensitivity from 0 to 40 in steps of 10 gives five
	 * labels. Data and the listener are set only when the count changes, so a later call with a
	 * different min or step but the same count keeps the first call's mapping.
	 */
	public void setupWheelPicker(final View v,
								 final int min, final int max, final int step,
								 final int currentValue) {

		WheelPicker wheelPicker = (WheelPicker) v.findViewById(R.id.wheelpicker);
		int iCurrentSize = wheelPicker.getData().size();
		int iNeededSize = Math.abs(max - min)/step + 1;

		boolean bNeedsInit = (iCurrentSize != iNeededSize);

		switch (v.getId()) {

			case R.id.layout_option_vantage_point_time:
				if (bNeedsInit) {
					List<String> lstSeconds = new ArrayList<String>(iNeededSize);

					for (int i = min; i <= max; i += step) {
						lstSeconds.add(formatTime(i));
					}
					wheelPicker.setData(lstSeconds);
				}
				break;

			case R.id.layout_time_between_recordings:
				if (bNeedsInit) {
					List<String> lstSeconds = new ArrayList<String>(iNeededSize);

					for (int i = min; i <= max; i += step) {
						lstSeconds.add(formatTime(i));
					}
					wheelPicker.setData(lstSeconds);
				}
				break;

			case R.id.layout_record_motion_max_duration:
				if (bNeedsInit) {
					List<String> lstSeconds = new ArrayList<String>(iNeededSize);

					for (int i = min; i <= max; i += step) {
						lstSeconds.add(formatTime(i));
					}
					wheelPicker.setData(lstSeconds);
				}
				break;

			case R.id.layout_motion_countdown:
				if (bNeedsInit) {
					List<String> lstSeconds = new ArrayList<String>(iNeededSize);

					for (int i = min; i <= max; i += step) {
						lstSeconds.add(formatTime(i));
					}
					wheelPicker.setData(lstSeconds);
				}
				break;

			case R.id.layout_motion_sensitivity:
				if (bNeedsInit) {
					List<String> lstMovements = new ArrayList<String>(iNeededSize);

					for (int i = min; i <= max; i += step) {
						lstMovements.add(sensitivityText(i));
					}
					wheelPicker.setData(lstMovements);
				}
				break;

			case R.id.layout_motion_alarm:
				if (bNeedsInit) {
					List<String> lstBeeps = new ArrayList<String>(iNeededSize);

					for (int i = min; i <= max; i += step) {
						lstBeeps.add(motionAlarmText(i));
					}
					wheelPicker.setData(lstBeeps);
				}
				break;

			case R.id.layout_speaker_volume:
				if (bNeedsInit) {
					List<String> lstVolumes = new ArrayList<String>(iNeededSize);

					for (int i = min; i <= max; i += step) {
						lstVolumes.add(volumeText(i, max));
					}
					wheelPicker.setData(lstVolumes);
				}
				break;

			default:
				if (bNeedsInit) {
					List<String> lstSeconds = new ArrayList<String>(iNeededSize);

					for (int i = min; i <= max; i += step) {
						lstSeconds.add(formatTime(i));
					}
					wheelPicker.setData(lstSeconds);
				}
				break;
		}

		// The selected position is (currentValue − min) / step; a current value of 30 with min 0
		// and step 10 selects position 3, and values between steps are truncated down.
		wheelPicker.setSelectedItemPosition((currentValue - min) / step);

		// With settings access 0 the wheel still shows the value but cannot be turned.
		if (deviceCommand.getAccessCameraSettings() == 0) {
			wheelPicker.setEnabled(false);
		} else {
			wheelPicker.setEnabled(true);
		}

		if (bNeedsInit)
		{
			wheelPicker.setOnItemSelectedListener(new WheelPicker.OnItemSelectedListener() {

				@Override
				public void onItemSelected(WheelPicker picker, Object data, int position) {
					int mDisplay;
					switch (v.getId()) {

						case R.id.layout_time_between_recordings:
							// Reverses the position mapping as step × position + min. Values of 60
							// or less are raised to 60, which updateBetweenRecordText shows as
							// record as fast as possible.
							mDisplay = step * position + min;
							if (mDisplay <= 60) {
								mDisplay = 60;
							}
							// Each case stores the value, sends its command code, and calls the
							// matching listener method locally, so the row text updates without
							// waiting for the camera to echo it.
							deviceCommand.setRapidMotionStatus(mDisplay);
							sendCommandMessage(42);
							commandListener.rapidMotionStatus(deviceCommand.getRapidMotionStatus());
							break;

						case R.id.layout_option_vantage_point_time:
							mDisplay = step * position + min;
							deviceCommand.setVantagePointTimer(vantagePointIndex, mDisplay);
							sendCommandMessage(86);
							commandListener.robotVantageTimer(deviceCommand.getVantagePointAtIndex(vantagePointIndex), null);
							break;

						case R.id.layout_record_motion_max_duration:
							mDisplay = step * position + min;
							deviceCommand.setMotionRecordSeconds(mDisplay);
							sendCommandMessage(41);
							commandListener.motionRecordSeconds(deviceCommand.getMotionRecordSeconds(), null);
							break;
						case R.id.layout_motion_countdown:
							mDisplay = step * position + min;
							deviceCommand.setMotionCountDownTime(mDisplay);
							sendCommandMessage(14);
							commandListener.motionCountDownTime(deviceCommand.getMotionCountDownTime());
							break;

						case R.id.layout_motion_sensitivity:
							mDisplay = step * position + min;
							deviceCommand.setMotionSensitivity(mDisplay);
							sendCommandMessage(69);
							commandListener.motionSensitivity( deviceCommand.getMotionSensitivity(), null);
							break;

						case R.id.layout_motion_alarm:
							mDisplay = step * position + min;
							deviceCommand.setMotionActivatedAlarm(mDisplay);
							sendCommandMessage(77);
							commandListener.motionActivatedAlarm(deviceCommand.getMotionActivatedAlarm(), null);
							break;

						case R.id.layout_speaker_volume:
							mDisplay = step * position + min;
							deviceCommand.setSpeakerVolume(mDisplay);
							sendCommandMessage(83);
							commandListener.speakerVolume(deviceCommand.getSpeakerVolume(), null);
							break;

						default:
							break;
					}
				}
			});
		}
	}

	/**
	 * Stores the new volume and rewrites the row subtext through volumeText.
	 */
	public void updateSpeakerVolume(int current, int max)
	{
		deviceCommand.setSpeakerVolume(current);

		// Update subtext
		TextView volumeSubText = (TextView)speakerVolumeLayout.findViewById(R.id.tv_speaker_volume_subtext);
		volumeSubText.setText(volumeText(current, max));
	}

	/**
	 * A flash value of −1 hides the flash row. Camera 0 shows the off glyph at 0.8 alpha. Any
	 * other camera shows the glyph for flash on (1) or off (0) at full alpha, and any other flash
	 * value leaves the glyph unchanged.
	 */
	public void updateFlashIcon()
	{
		if (deviceCommand.getFlashOn() == -1)
		{
			flashLayout.setVisibility(View.GONE);
		}
		else if (deviceCommand.getSelectedCamera() == 0)
		{
			flashLayout.setVisibility(View.VISIBLE);
			flashLayout.setAlpha(0.8f);
			flashIcon.setText("\uea29");
		}
		else
		{
			flashLayout.setVisibility(View.VISIBLE);
			flashLayout.setAlpha(1f);
			if (deviceCommand.getFlashOn() == 1)
			{
				flashIcon.setText("\uea2a");
			}
			else if (deviceCommand.getFlashOn() == 0)
			{
				flashIcon.setText("\uea29");
			}
		}

	}

	/**
	 * Focuses the camera name editor only when settings access is 1, puts the cursor at the end,
	 * and forces the soft keyboard open.
	 */
	public void focusCameraName()
	{
		if (deviceCommand.getAccessCameraSettings() == 1)
		{
			cameraNameEdit.requestFocus();
			cameraNameEdit.setSelection(cameraNameEdit.length());

			// Show the keyboard
			InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_IMPLICIT_ONLY);
		}
	}

	public void setupCameraNameEditor()
	{
		cameraNameEdit.setOnEditorActionListener(new TextView.OnEditorActionListener()
		{
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event)
			{
				// A null event means the editor action came from the IME, so only the action id is
				// checked in that case.
				if ((event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER) || actionId == EditorInfo.IME_ACTION_DONE)
				{
					cameraNameEdit.clearFocus();
					// Stores the name, calls the local listener, sends command 21, hides the
					// keyboard, then saves the name on the server with request 154.
					deviceCommand.setCameraName(cameraNameEdit.getText().toString());
					commandListener.cameraName(cameraNameEdit.getText().toString());
					sendCommandMessage(21);

					InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(v.getWindowToken(), 0);

					updateCameraName();
				}
				// Returning false leaves the action to the editor's default handling.
				return false;
			}
		});
	}

	public void setupVantageNameEditor()
	{
		vantagePointNameEdit.setOnEditorActionListener(new TextView.OnEditorActionListener()
		{
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event)
			{
				if ((event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER) || actionId == EditorInfo.IME_ACTION_DONE)
				{
					vantagePointNameEdit.clearFocus();
					// The name is trimmed and saved to the slot being edited, and command 85
					// follows the local refresh.
					deviceCommand.setVantagePointName(vantagePointIndex, vantagePointNameEdit.getText().toString().trim());
					commandListener.robotVantageName(deviceCommand.getVantagePointAtIndex(vantagePointIndex), null);
					sendCommandMessage(85);

					InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
				}
				return false;
			}
		});
	}

	public void setupTwitterNameEditor()
	{
		twitterSharedNameEdit.setOnEditorActionListener(new TextView.OnEditorActionListener()
		{
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event)
			{
				if ((event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER) || actionId == EditorInfo.IME_ACTION_DONE)
				{
					twitterSharedNameEdit.clearFocus();
					// Only the local name and UI code 48 change here; the server update happens
					// later, after reply 161, through updateUserName.
					userFullName = twitterSharedNameEdit.getText().toString();
					toggleSecondaryView(twitterSharedNameLayout);
					sendUiMessage(48);

					InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
				}
				return false;
			}
		});
	}

	public void setupPrivacyEditor()
	{
		privacyWarningEdit.setOnEditorActionListener(new TextView.OnEditorActionListener()
		{
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event)
			{
				if ((event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER) || actionId == EditorInfo.IME_ACTION_DONE)
				{
					privacyWarningEdit.clearFocus();
					// privacyText sends code 32 to both handlers, so no separate command is needed
					// here.
					deviceCommand.setPrivacyWarningText(privacyWarningEdit.getText().toString());
					commandListener.privacyText(privacyWarningEdit.getText().toString());

					InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
				}
				return false;
			}
		});
	}

	/**
	 * Handles the overlay menus and the vantage point flow: list, addition screen (moving the
	 * camera), and name/time editor.
	 */
	View.OnClickListener optionClickListener = new View.OnClickListener()
	{

		@Override
		public void onClick(View v)
		{
			switch (v.getId())
			{
				case R.id.tv_vantage_point_cancel:
					// Delete on the name/time screen removes the slot from the sequence (code 87),
					// then sends 88 and reopens the vantage list. Cancel on the addition screen
					// only sends 88 and reopens the list.
					if (vantagePointNameTimeLayout.getVisibility() == View.VISIBLE)
					{
						deviceCommand.removeIndexFromVantageSequence(vantagePointIndex);
						sendUiMessage(87);
						sendCommandMessage(87);
						sendCommandMessage(88);
						vantagePointsOption.performClick();
					}
					else
					{
						sendCommandMessage(88);
						vantagePointsOption.performClick();
					}
					break;

				case R.id.tv_vantage_points_edit:
					toggleVantageEdit();
					break;

				// Each submenu case shows its own panel, hides the others and the main list, and
				// marks a submenu as open for onBackPressed.
				case R.id.layout_option_streaming:
					cameraBackLayout.setVisibility(View.VISIBLE);
					cameraOptionButton.setVisibility(View.INVISIBLE);

					motionDetectionMainLayout.setVisibility(View.GONE);
					streamingMainLayout.setVisibility(View.VISIBLE);
					vantagePointsMainLayout.setVisibility(View.GONE);
					twitterMainLayout.setVisibility(View.GONE);
					optionsMainLayout.setVisibility(View.GONE);
					vantagePointAdditionMainLayout.setVisibility(View.GONE);
					vantagePointNameTimeLayout.setVisibility(View.GONE);
					submenuClosed = false;
					break;

				case R.id.layout_option_vantage_point_addition:

					// Adding takes the first free slot and marks its configuration status as slot
					// + 1, so slot 0 becomes status 1. It sends 88, 85 and 86 and opens the
					// addition screen with Next and Cancel.
					vantagePointIndex = deviceCommand.getFirstAvailableIndex();
					deviceCommand.setVantageConfigurationStatus(vantagePointIndex + 1, true);

					sendCommandMessage(88);
					sendCommandMessage(85);
					sendCommandMessage(86);

					nextButton.setText(R.string.btn_next);
					cancelButton.setText(R.string.cancel);

					cameraBackLayout.setVisibility(View.GONE);

					editButton.setVisibility(View.GONE);
					vantagePointsMainLayout.setVisibility(View.GONE);
					cancelButton.setVisibility(View.VISIBLE);
					nextButton.setVisibility(View.VISIBLE);
					vantagePointAdditionMainLayout.setVisibility(View.VISIBLE);

					cameraSwitchLayout.setVisibility(View.GONE);
					break;

				case R.id.iv_vantage_point_one:
					// A delete icon maps its row position to a slot, removes that slot from the
					// sequence, and refreshes the badge. vantagePointIndex is left pointing at the
					// removed slot.
					vantagePointIndex = deviceCommand.getVantageSequenceAtIndex(0);
					deviceCommand.removeIndexFromVantageSequence(vantagePointIndex);

					sendUiMessage(87);
					sendCommandMessage(87);

					updateVantageCount();
					break;

				case R.id.iv_vantage_point_two:
					vantagePointIndex = deviceCommand.getVantageSequenceAtIndex(1);
					deviceCommand.removeIndexFromVantageSequence(vantagePointIndex);

					sendUiMessage(87);
					sendCommandMessage(87);

					updateVantageCount();
					break;

				case R.id.iv_vantage_point_three:

					vantagePointIndex = deviceCommand.getVantageSequenceAtIndex(2);
					deviceCommand.removeIndexFromVantageSequence(vantagePointIndex);

					sendUiMessage(87);
					sendCommandMessage(87);

					updateVantageCount();
					break;

				case R.id.layout_option_motion_detection:
					cameraBackLayout.setVisibility(View.VISIBLE);
					cameraOptionButton.setVisibility(View.GONE);

					motionDetectionMainLayout.setVisibility(View.VISIBLE);
					streamingMainLayout.setVisibility(View.GONE);
					vantagePointsMainLayout.setVisibility(View.GONE);
					twitterMainLayout.setVisibility(View.GONE);
					optionsMainLayout.setVisibility(View.GONE);
					vantagePointAdditionMainLayout.setVisibility(View.GONE);
					vantagePointNameTimeLayout.setVisibility(View.GONE);
					submenuClosed = false;
					break;

				case R.id.layout_option_vantage_points:

					cameraBackLayout.setVisibility(View.VISIBLE);
					cameraOptionButton.setVisibility(View.INVISIBLE);

					motionDetectionMainLayout.setVisibility(View.GONE);
					streamingMainLayout.setVisibility(View.GONE);
					vantagePointsMainLayout.setVisibility(View.VISIBLE);
					twitterMainLayout.setVisibility(View.GONE);
					optionsMainLayout.setVisibility(View.GONE);
					vantagePointAdditionMainLayout.setVisibility(View.GONE);
					vantagePointNameTimeLayout.setVisibility(View.GONE);

					cancelButton.setVisibility(View.GONE);
					nextButton.setVisibility(View.GONE);

					// Rows are rebuilt before the badge is refreshed, and both read the current
					// sequence.
					updateVantageViews();
					updateVantageCount();
					submenuClosed = false;
					break;

				case R.id.layout_option_twitter_connection:
					cameraBackLayout.setVisibility(View.VISIBLE);
					cameraOptionButton.setVisibility(View.INVISIBLE);

					motionDetectionMainLayout.setVisibility(View.GONE);
					streamingMainLayout.setVisibility(View.GONE);
					vantagePointsMainLayout.setVisibility(View.GONE);
					twitterMainLayout.setVisibility(View.VISIBLE);
					optionsMainLayout.setVisibility(View.GONE);
					vantagePointAdditionMainLayout.setVisibility(View.GONE);
					vantagePointNameTimeLayout.setVisibility(View.GONE);
					submenuClosed = false;
					break;

				case R.id.layout_option_change_position:
					// Change Position reopens the addition screen for the same slot, with
					// configuration status slot + 1 and false.
					deviceCommand.setVantageConfigurationStatus(vantagePointIndex + 1, false);
					sendCommandMessage(88);

					nextButton.setText(R.string.btn_next);
					cancelButton.setText(R.string.cancel);

					cameraBackLayout.setVisibility(View.GONE);

					editButton.setVisibility(View.GONE);
					vantagePointsMainLayout.setVisibility(View.GONE);
					cancelButton.setVisibility(View.VISIBLE);
					nextButton.setVisibility(View.VISIBLE);
					vantagePointAdditionMainLayout.setVisibility(View.VISIBLE);
					vantagePointNameTimeLayout.setVisibility(View.GONE);
					cameraSwitchLayout.setVisibility(View.GONE);
					break;

				case R.id.layout_option_vantage_point_one:
					// Tapping a row maps its position to a slot, posts UI codes 85 and 86, and
					// opens the editor for that slot.
					vantagePointIndex = deviceCommand.getVantageSequenceAtIndex(0);
					sendUiMessage(85);
					sendUiMessage(86);

					showVantagePointEditor();
					break;

				case R.id.layout_option_vantage_point_two:
					vantagePointIndex = deviceCommand.getVantageSequenceAtIndex(1);
					sendUiMessage(85);
					sendUiMessage(86);

					showVantagePointEditor();
					break;

				case R.id.layout_option_vantage_point_three:
					vantagePointIndex = deviceCommand.getVantageSequenceAtIndex(2);
					sendUiMessage(85);
					sendUiMessage(86);

					showVantagePointEditor();
					break;

				case R.id.tv_vantage_point_next:

					// Next on the name/time screen saves by going back to the list. On the
					// addition screen it resets the configuration status to 0, appends the slot to
					// the sequence, sends 87 and 88, and moves on to the name/time editor.
					if (vantagePointNameTimeLayout.getVisibility() == View.VISIBLE)
					{
						vantagePointsOption.performClick();
					}
					else
					{
						deviceCommand.setVantageConfigurationStatus(0, false);
						deviceCommand.addIndexToVantageSequence(vantagePointIndex);
						sendCommandMessage(87);
						sendCommandMessage(88);

						sendUiMessage(85);
						sendUiMessage(86);

						showVantagePointEditor();
					}
					break;

				default:
					Logger.error(TAG, "Error in option menu handle clicker: " + v);
					break;
			}

		}
	};


	/**
	 * Handles settings toggles and buttons. Most toggles send an on or an off command code and
	 * call the matching listener method, so the UI shows the new state at once.
	 */
	View.OnClickListener clickListener = new View.OnClickListener()
	{

		@Override
		public void onClick(View v)
		{
			switch(v.getId())
			{
				case R.id.surfaceview:
					// Taps are throttled: one accepted within the last 2000 ms causes the next to
					// be ignored.
					if (System.currentTimeMillis() > lastTapMillis + 2000L)
					{
						lastTapMillis = System.currentTimeMillis();
						sendCommandMessage(70);
					}
					break;

				case R.id.btn_continue_watching:
					// With no network it shows state 9. After a finished countdown (not ticking)
					// it requests a new session from state 0. While the countdown is still
					// running, or none exists, it returns to state 8, which restarts the idle
					// timeout.
					if (!AppUtils.isNetworkAvailable())
					{
						setPlayerProgress(9);
					}
					else if (viewerCountdown != null && !viewerCountdown.ticking)
					{
						shineImage.startAnimation(progressAnimation);
						cancelTimers();
						setPlayerProgress(0);

						requestStreamingSession();
					}
					else
					{
						setPlayerProgress(8);
					}
					break;

				case R.id.tb_video_call:
					// A call status of 0 starts the call (UI 35, call audio, command 35). Any
					// other status stops call audio, sends 36, resets the status and posts UI 36.
					if (deviceCommand.getCallStatus() == 0)
					{
						sendUiMessage(35);
						callListener.onMessage("");

						sendCommandMessage(35);
					}
					else
					{
						callListener.onDone();
						sendCommandMessage(36);
						deviceCommand.setCallStatus(0);
						sendUiMessage(36);
					}
					break;

				case R.id.btn_connect:
					// Marks the recording check as passed, so connect() goes straight to fetching
					// server info even though the camera is recording.
					callConnected = true;
					connect();

					recordingInProgressText.setVisibility(View.GONE);
					recordingButtonsLayout.setVisibility(View.GONE);

					break;

				case R.id.btn_wait:
					// waitPressed stops reply 170 from showing the prompt again. Polling starts
					// after 1 second, and when recording ends reply 170 calls connect().
					waitPressed = true;
					scheduleRecordCheck(1000);
					recordingInProgressText.setText(R.string.recording_waiting_finish);
					recordingButtonsLayout.setVisibility(View.GONE);
					break;

				case R.id.tb_stream_recording:
					if (streamRecordingToggle.isChecked())
					{
						sendUiMessage(94);
					}
					else
					{
						sendUiMessage(95);
					}
					break;

				case R.id.btn_take_photo:
					// With recording selected, each tap alternates between starting (code 23 plus
					// an auto-stop timer) and stopping (code 24 plus timer cancel). Without it,
					// the tap sends code 93 to both handlers.
					if (streamRecordingToggle.isChecked())
					{
						streamRecordingToggle.setChecked(true);

						if (!photoRecording)
						{
							photoRecording = true;
							sendCommandMessage(23);
							sendUiMessage(23);
							commandListener.recordStreamStatus(1);

							// Enabled accounts record up to 60 seconds and others up to 10 before
							// scheduleRecordingStop ends it.
							if (accountManager.isEnabled())
							{
								scheduleRecordingStop(60000);
							}
							else
							{
								scheduleRecordingStop(10000);
							}
						}
						else
						{
							photoRecording = false;
							sendCommandMessage(24);
							sendUiMessage(24);
							commandListener.recordStreamStatus(0);
							cancelRecordingStop();
						}

					}
					else
					{
						streamRecordingToggle.setChecked(false);
						sendCommandMessage(93);
						sendUiMessage(93);
					}

					break;

				case R.id.layout_camera_back:

					onBackPressed();
					break;

				case R.id.btn_camera_option:

					// An open options panel gets code 10 on both handlers; a closed one gets UI
					// code 11 and a refreshed vantage badge.
					if (optionsLayout.getVisibility() == View.VISIBLE)
					{
						sendUiMessage(10);
						sendCommandMessage(10);
					}
					else
					{
						sendUiMessage(11);
						updateVantageCount();
					}
					break;

				case R.id.lay_parent_btn_camera_switch:
					// The switch is hidden and disabled for 4 seconds. Camera 1 or 2 sends command
					// 2 and a local switch to 0, camera 0 sends command 1 and a local switch to 1,
					// and any other value only hides the switch.
					cameraSwitchLayout.setVisibility(View.GONE);
					cameraSwitchLayout.setEnabled(false);
					responseHandler.postDelayed(cameraSwitchEnabler, 4000);

					if (deviceCommand.getSelectedCamera() == 1
							|| deviceCommand.getSelectedCamera() == 2)
					{
						sendCommandMessage(2);
						commandListener.selectedCamera(0, null);
					}
					else if (deviceCommand.getSelectedCamera() == 0)
					{
						sendCommandMessage(1);
						commandListener.selectedCamera(1, null);
					}

					break;

				case R.id.tb_allow_audio:
					if (allowAudioToggle.isChecked())
					{
						sendCommandMessage(3);
						commandListener.audioStreaming(1);
					}
					else
					{
						sendCommandMessage(4);
						commandListener.audioStreaming(0);
					}
					break;

				case R.id.tb_allow_video:
					if (allowVideoToggle.isChecked())
					{
						sendCommandMessage(15);
						commandListener.videoStreaming(1);
					}
					else
					{
						sendCommandMessage(16);
						commandListener.videoStreaming(0);
					}
					break;

				case R.id.tb_black_out:
					if (blackOutToggle.isChecked())
					{
						sendCommandMessage(39);
						commandListener.blackOutScreenStatus(1, null);
					}
					else
					{
						sendCommandMessage(40);
						commandListener.blackOutScreenStatus(0, null);
					}
					break;

				case R.id.tb_camera_flash:
					if (flashToggle.isChecked())
					{
						sendCommandMessage(8);
						commandListener.flashStatus(1, null);
					}
					else
					{
						sendCommandMessage(9);
						commandListener.flashStatus(0, null);
					}
					break;

				case R.id.layout_camera_name:
					focusCameraName();
					break;

				case R.id.camera_name:
					focusCameraName();
					break;

				case R.id.tb_detect_audio:
					if (detectAudioToggle.isChecked())
					{
						sendCommandMessage(58);
						commandListener.detectAudio(1);
					}
					else
					{
						sendCommandMessage(57);
						commandListener.detectAudio(0);
					}
					break;

				case R.id.btn_control_flip:

					sendCommandMessage(90);
					break;

					// Options list submenu handlers
				case R.id.layout_motion_alarm:
					toggleSecondaryView(motionAlarmLayout);
					break;

				case R.id.layout_motion_countdown:
					toggleSecondaryView(motionCountdownLayout);
					break;

				case R.id.layout_motion_sensitivity:
					toggleSecondaryView(motionSensitivityLayout);
					break;

				case R.id.layout_option_privacy_text:
					// A clicked row is visible, so this sends command 32 before the row is
					// toggled.
					if(v.getVisibility() == View.VISIBLE){
						sendCommandMessage(32);
					}

					toggleSecondaryView(privacyTextLayout);
					break;

				case R.id.tb_record_motion:
					if (motionRecordToggle.isChecked())
					{
						sendCommandMessage(19);
						commandListener.motionStatus(1, null);
					}
					else
					{
						sendCommandMessage(20);
						commandListener.motionStatus(0, null);
					}
					break;

				case R.id.layout_record_motion_max_duration:
					toggleSecondaryView(maxRecordDurationLayout);
					break;

				case R.id.layout_speaker_volume:
					toggleSecondaryView(speakerVolumeLayout);
					// The cast requires the speaker volume row to be a LinearLayout; the 200 ms
					// delay lets the expanded row lay out before scrolling to it.
					LinearLayout svLinearLayout = (LinearLayout) v;
					scrollToView(200, svLinearLayout);
					break;

				case R.id.tb_record_full_video:
					if (recordFullVideoToggle.isChecked())
					{
						commandListener.alwaysRecordMax(1);
						sendCommandMessage(55);
					}
					else
					{
						sendCommandMessage(54);
						commandListener.alwaysRecordMax(0);
					}
					break;

				case R.id.layout_time_between_recordings:
					toggleSecondaryView(timeBetweenRecordingsLayout);
					LinearLayout tbLinearLayout = (LinearLayout) v;
					scrollToView(200, tbLinearLayout);
					break;

				case R.id.tb_twitter_auto_share:
					// Without a linked Twitter account, auto share is reset and authorization
					// opens. With one, each tap flips auto share between 1 (code 43) and 0 (code
					// 44) and sends the matching command.
					if (deviceCommand.getTwitterStatus() == 0)
					{
						deviceCommand.setTwitterAutoShare(0);
						sendUiMessage(44);
						openTwitterAuth();
					}
					else if (deviceCommand.getTwitterAutoShare() == 0)
					{
						deviceCommand.setTwitterAutoShare(1);
						sendUiMessage(43);
						sendCommandMessage(43);
					}
					else
					{
						deviceCommand.setTwitterAutoShare(0);
						sendUiMessage(44);
						sendCommandMessage(44);
					}
					break;

				case R.id.layout_option_twitter_sharedname:
					// The visible row's text is copied into userFullName before the row is
					// collapsed and UI code 48 refreshes it.
					if (v.getVisibility() == View.VISIBLE)
					{
						userFullName = twitterSharedNameEdit.getText().toString();
					}

					toggleSecondaryView(twitterSharedNameLayout);
					sendUiMessage(48);
					break;

				case R.id.tv_twitter_tips_more_less:
				case R.id.tv_twitter_tips_desc:
					// Collapsed tips are limited to two lines; expanded tips lift the single-line
					// limit.
					if (twitterTipsExpanded)
					{
						twitterTipsExpanded = false;
						twitterTipsDesc.setLines(2);
						twitterTipsMoreLess.setText(R.string.tap_to_more);
					}
					else
					{
						twitterTipsExpanded = true;
						twitterTipsDesc.setSingleLine(false);
						twitterTipsMoreLess.setText(R.string.tap_to_less);
					}
					break;

				case R.id.layout_option_twitter_tweet:
					if (v.getVisibility() == View.VISIBLE)
					{
						deviceCommand.setTwitterDescription(twitterTweetEdit.getText().toString());
					}

					toggleSecondaryView(twitterTweetLayout);
					sendUiMessage(47);
					break;

				case R.id.layout_twitter_username:
					openTwitterAuth();
					break;

				case R.id.tb_twitter_warning:
					// The command sent is the opposite of the current warning status: 45 when it
					// is 0, and 46 otherwise.
					if (deviceCommand.getTwitterWarningStatus() == 0)
					{
						sendCommandMessage(45);
						sendUiMessage(45);
					}
					else
					{
						sendCommandMessage(46);
						sendUiMessage(46);
					}
					break;

				case R.id.layout_option_vantage_point_time:
					toggleSecondaryView(vantagePointTimeLayout);
					break;

				default:
					break;
			}
		}
	};


	/**
	 * These fields are assigned in initViews; the listener fields above read them only when events
	 * arrive, so the declaration order does not matter.
	 */
	public Button cameraOptionButton = null;
	public View surfaceView = null;
	public View robotLayout = null;
	public View optionsUiLayout = null;
	public View optionsLayout = null;
	public View motionCountdownLayout = null;
	public View motionAlarmLayout = null;
	public View motionSensitivityLayout = null;
	public View maxRecordDurationLayout = null;
	public View timeBetweenRecordingsLayout = null;
	public View remoteControlLayout = null;
	public View videoStreamingLayout = null;
	public View twitterShareLayout = null;
	public View cameraSwitchLayout = null;
	public View twitterUsernameLayout = null;
	public View twitterWarningLayout = null;
	public View twitterTweetLayout = null;
	public View twitterSharedNameLayout = null;
	public View playProgressLayout = null;
	public ProgressBar playProgressBar = null;
	public View audioStreamingLayout = null;
	public View cameraBackLayout = null;
	public View kubiTipsLayout = null;
	public View pictureVideoSwitchLayout = null;
	public TextView flashIcon = null;
	public TextView infoText = null;
	public ToggleButton recordFullVideoToggle = null;
	public ToggleButton blackOutToggle = null;
	public ToggleButton detectAudioToggle = null;
	public ToggleButton allowAudioToggle = null;
	public ToggleButton allowVideoToggle = null;
	public ToggleButton videoCallToggle = null;
	public ToggleButton streamRecordingToggle = null;
	public ToggleButton twitterAutoShareToggle = null;
	public ToggleButton twitterWarningToggle = null;
	public ToggleButton streamRecordingSwitch = null;
	public Button takePhotoButton = null;
	/**
	 * Created by startPlayer and released by stopPlayer, onFailure, the network receiver,
	 * cameraConnectedStatus and the countdown finish; each release sets the field to null.
	 */
	public CameraPlayer cameraPlayer;


	/**
	 * The second-phase connect() resets these; reply 170 fills parameterList and reply 162 applies
	 * propertyList.
	 */
	private List<PPDeviceParameterModel> parameterList = null;
	private List<PPDevicePropertyModel> propertyList = null;
	private List<PPConnectionSettingsModel> connectionSettings = null;

	/**
	 * Makes sure a successful Twitter page triggers the linking refresh only once; request 161
	 * resets it on success or failure.
	 */
	private boolean twitterLinkSent = false;
	/**
	 * True from requestStreamingSession until reply 162 or a failed 601, 121, 162, 200 or 170; it
	 * holds back a duplicate session request.
	 */
	private boolean streamingRequested = false;
	/**
	 * Latest viewer count from the camera; stream-off UI code 6 is posted only when it is 0.
	 */
	private int viewerCount = 0;
	private int unusedCounter = 0;
	private int progressValue = 0;
	/**
	 * Idle timeout in seconds, 1800 by default. Reply 200 replaces it, and a negative configured
	 * value becomes 43200 (12 hours) for enabled accounts or 1800 otherwise. It is multiplied by
	 * 1000 when scheduled.
	 */
	private int timeoutSeconds = 0;

	public String deviceId = null;
	public String cameraDescription = null;
	public String twitterAuthUrl = null;
	public String twitterUserName = null;
	public String userFullName = null;
	public String firstName = null;
	public String lastName = null;
	public String pendingUserName = null;
	public String pendingUserEmail = null;
	public String videoCallSessionId = null;

	private WebView twitterWebView = null;
	public ProgressBar twitterLoadProgress = null;
	public LinearLayout twitterWebLayout = null;
	public RelativeLayout disableVideoLayout = null;
	public RelativeLayout disconnectionLayout = null;

	/**
	 * The 30-second idle countdown; a finished countdown has ticking false, which Continue
	 * Watching reads as a stopped stream.
	 */
	private ViewerCountdownTimer viewerCountdown = null;

	private Timer streamTimeoutTimer = null;
	private TimerTask streamTimeoutTask = null;

	private SoundPool soundPool = null;
	private int shutterSoundId = 0;

	/**
	 * Last setPlayerProgress state. State 8 means the stream is showing, and touch, reply 200 and
	 * hideProgressIfStreaming check for it.
	 */
	private int playerProgressState = 0;
	/**
	 * Set by onReady and by delayResumeFlag 3 seconds after each resume; it gates the back-press
	 * exit and robot gestures.
	 */
	private boolean playerReady = false;
	private boolean receiverRegistered = false;
	/**
	 * Set by progress state 12; a later camera-connected status then relaunches the app instead of
	 * requesting a session.
	 */
	private boolean cameraOffline = false;
	private boolean twitterTipsExpanded = false;
	/**
	 * False until reply 170 sees no recording or the user taps Connect; it chooses which phase
	 * connect() runs.
	 */
	private boolean callConnected = false;
	private boolean waitPressed = false;
	/**
	 * Set by reply 601 just before connectSocket, so an open socket is replaced for the new
	 * session.
	 */
	private boolean reconnectPending = false;
	private boolean photoRecording = false;

	private Animation progressAnimation = null;
	public ImageView shineImage = null;

	private Timer scrollTimer = null;
	private TimerTask scrollTimerTask = null;

	private Timer autoTimer = null;
	private TimerTask autoTimerTask = null;

	private Timer photoTimer = null;
	private TimerTask photoTimerTask = null;

	private TimerTask recordCheckTask = null;
	private Timer recordCheckTimer = null;
	private TimerTask recordCheckTimerTask = null;

	private long lastTapMillis = 0;
	private GestureDetector gestureDetector = null;

	// To calculate the devices page loading time
	private long pageStartMillis = 0;
	private long pageEndMillis = 0;
	private long pageLoadMillis = 0;

	/**
	 * Receives the values deviceCommand parses from socket payloads, and UI code also calls it
	 * directly to mirror local changes. Each method maps a value to a UI code, and values outside
	 * the expected set go to unknownResultCode, which only logs.
	 */
	PPDeviceCommand.PPDeviceCommandInterface commandListener = new PPDeviceCommand.PPDeviceCommandInterface() {
		@Override
		public void throwAway(String name, String commandId) {
			Logger.debug(TAG, "Threw away = " + name);
		}

		@Override
		public void streamStatus(int value, String commandId) {

			// The request-all flag makes statuses alternate. A stream-on status sets it, posts UI
			// 5 and asks for all parameters; the next status report only clears it.
			if (!deviceCommand.isRequestAllParam())
			{
				int streamStatus = value;
				if (streamStatus == 1) {
					deviceCommand.setRequestAllParam(1);
					sendUiMessage(5);

					// Request all params from device
					if (commandListener != null)
					{
						// getLatestParamFromServer sends the request only on every second call, so
						// this call is one of the two needed.
						commandListener.getLatestParamFromServer(true);
					}

					Logger.debug(TAG, "STREAM ON " + streamStatus);
				} else if (streamStatus == 0) {

					if (viewerCount == 0) {
						sendUiMessage(6);
						Logger.debug(TAG, "STREAM OFF " + streamStatus);
					}
				} else {
					unknownResultCode(streamStatus);
				}
			}
			else
			{
				deviceCommand.setRequestAllParam(0);
			}

			Logger.debug(TAG, "streamStatus(int value) >> " + value);
		}

		@Override
		public void selectedCamera(int value, String commandId) {
			int selectedCameraValue = value;
			// Camera 0 posts UI code 2 and cameras 1 and 2 post code 1; other values post nothing
			// and are not reported as unknown.
			if (selectedCameraValue == 0) {
				sendUiMessage(2);
			} else if (selectedCameraValue == 1 || selectedCameraValue == 2) {
				sendUiMessage(1);
			}
			Logger.debug(TAG, "selectedCamera(int value) >> " + value);
		}

		@Override
		public void accessCameraSettings(int value) {
			int remoteControl = value;
			if (remoteControl == 0) {
				sendUiMessage(18);
			} else if (remoteControl == 1) {
				sendUiMessage(17);
			} else {
				unknownResultCode(remoteControl);
			}
			Logger.debug(TAG, "accessCameraSettings(int value) >> " + value);
		}

		@Override
		public void cameraName(String sValue) {
			sendUiMessage(21);
		}

		@Override
		public void flashStatus(int value, String commandId) {
			int flashStatus = value;
			if (flashStatus == 0) {
				sendUiMessage(9);
			} else if (flashStatus == 1) {
				sendUiMessage(8);
			} else {
				unknownResultCode(flashStatus);
			}
			Logger.debug(TAG, "flashStatus(int value) >> " + value);
		}

		@Override
		public void motionCountDownTime(int value) {
			sendUiMessage(14);
			Logger.debug(TAG, "motionCountDownTime(int value) >> " + value);
		}

		@Override
		public void motionSensitivity(int value, String commandId) {
			sendUiMessage(69);
			Logger.debug(TAG, "motionSensitivity(int value) >> " + value);
		}

		@Override
		public void motionStatus(int value, String commandId) {
			int motionStatus = value;

			if (motionStatus == 0) {
				sendUiMessage(20);
			} else if (motionStatus == 1) {
				sendUiMessage(19);
			} else {
				unknownResultCode(motionStatus);
			}
			Logger.debug(TAG, "motionStatus(int value) >> " + value);
		}

		@Override
		public void motionActivatedAlarm(int value, String commandId) {
			// Unlike the other motion callbacks, this one also stores the value, because the
			// camera's report is what updates the model here.
			deviceCommand.setMotionActivatedAlarm(value);
			sendUiMessage(77);
			Logger.debug(TAG, "motionActivatedAlarm(int value) >> " + value);
		}

		@Override
		public void motionRecordSeconds(int value, String commandId) {
			sendUiMessage(41);
			Logger.debug(TAG, "PPCameraUtils.CameraParameter.MOTION_RECORD_SECONDS");
		}

		@Override
		public void rapidMotionStatus(int value) {
			sendUiMessage(42);
			Logger.debug(TAG, "rapidMotionStatus(int value) >> " + value);
		}

		@Override
		public void robotOrientation(int value, String commandId) {}

		@Override
		public void cameraCaptureImage(int value, String commandId) {
		}

		@Override
		public void cameraAlarm(int value, String commandId) {
		}

		@Override
		public void detectAudio(int value) {
			int detectAudio = value;
			if (detectAudio == 0) {
				sendUiMessage(57);
			} else if (detectAudio == 1) {
				sendUiMessage(58);
			} else {
				unknownResultCode(detectAudio);
			}
			Logger.debug(TAG, "detectAudio(int value) >> " + value);
		}

		@Override
		public void videoStreaming(int value) {

			int videoStreamingStatus = value;
			if (videoStreamingStatus == 0) {
				sendUiMessage(16);
			} else if (videoStreamingStatus == 1) {
				sendUiMessage(15);
			} else {
				unknownResultCode(videoStreamingStatus);
			}
			Logger.debug(TAG, "videoStreaming(int value) >>" + value);
		}

		@Override
		public void blackOutScreenStatus(int value, String commandId) {
			int blackOutScreenOn = value;
			if (blackOutScreenOn == 0) {
				sendUiMessage(40);
			} else if (blackOutScreenOn == 1) {
				sendUiMessage(39);
			} else {
				unknownResultCode(blackOutScreenOn);

			}
			Logger.debug(TAG, "blackOutScreenStatus(int value) >> " + value);
		}

		@Override
		public void audioStreaming(int value) {
			int audioStreamStatus = value;
			if (audioStreamStatus == 0) {
				sendUiMessage(4);
			} else if (audioStreamStatus == 1) {
				sendUiMessage(3);
			} else {
				unknownResultCode(audioStreamStatus);
			}
			Logger.debug(TAG, "audioStreaming(int value) >> " + value);
		}

		@Override
		public void cameraFocus(int value, String commandId) {

			sendUiMessage(70);
			Logger.debug(TAG, "cameraFocus(int value) >> " + value);
		}

		@Override
		public void viewerCount(int value) {

			// When the last viewer leaves while the stream is on, playback stops, request 500 is
			// sent, and UI code 7 is posted.
			viewerCount = value;
			if (viewerCount == 0 && deviceCommand.getStreamStatus() == 1) {
				stopPlayer();
				requestCameraParameters();
				sendUiMessage(7);
			}

			Logger.debug(TAG, "viewerCount(int value) >>" + value);
		}

		@Override
		public void errorCode(int value) {
			Logger.debug(TAG, "errorCode(int value) >> " + value);		}

		@Override
		public void pingPong(int value) {

			// Each ping is answered with command 22.
			sendCommandMessage(22);
			Logger.debug(TAG, "pingPong(int value) >>" + value);
		}

		@Override
		public void viewerStatus(PPDeviceCommand.PPViewerDetails m_ViewerDetail) {

			Logger.debug(TAG, "viewerStatus(PPViewerDetails m_ViewerDetail) >>" + m_ViewerDetail.toString());
		}

		// Every status tears down the player and its view first. Status 6 in mode 3 shows the
		// offline state; in any other mode it ends call audio. Status 7 requests a session unless
		// one is pending, or relaunches the app if the camera had been offline.
		@Override
		public void cameraConnectedStatus(int value) {
			Logger.debug(TAG, "cameraConnectedStatus(int value) >> " + value);

			deviceCommand.setRequestAllParam(0);

			if (cameraPlayer != null) {
				cameraPlayer.release();
				cameraPlayer = null;
			}

			// Remove the player and progress bar
			ViewGroup mContainer = (ViewGroup) findViewById(R.id.surfaceview);
			if (mContainer.getChildAt(1) != null) {
				mContainer.removeViewAt(1);
			}

			if (value == 6)
			{
				if (deviceCommand.getStreamMode() == 3)
				{
					Toast.makeText(activityContext, getString(R.string.state_not_connected), Toast.LENGTH_LONG).show();
					setPlayerProgress(12);
					sendUiMessage(61);
				}
				else
				{
					callListener.onDone();
					Toast.makeText(activityContext, getString(R.string.state_video_call_disconnected), Toast.LENGTH_LONG).show();
				}
			}
			else if (value == 7)
			{
				Toast.makeText(activityContext, getString(R.string.state_camera_connected), Toast.LENGTH_SHORT).show();

				if (!streamingRequested)
				{
					if (cameraOffline)
					{
						((Activity)PresenceActivity.appContext).finish();
						// Finishes the activity held in PresenceActivity.appContext and starts the
						// package's launch intent with NEW_TASK and CLEAR_TOP, so the app reopens
						// from its start screen.
						Intent i = getBaseContext().getPackageManager().
								getLaunchIntentForPackage(getBaseContext().getPackageName());
						i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
						startActivity(i);
					}
					else
					{
						requestStreamingSession();
					}
				}
			}
		}

		@Override
		public void unknownResultCode(int value) {
			Logger.debug(TAG, "unknownResultCode(int value) >>" + value);
		}

		@Override
		public void getLatestParamFromServer(boolean value) {

			// The counter has to reach 2 before the request-all frame is sent, so two calls are
			// needed per request; the counter then resets.
			deviceCommand.incrementRequestAllParamCount();
			if (deviceCommand.getRequestAllParamCount() == 2) {

				socketClient.sendTextMessage("{\"requestAllParams\":true}");
				deviceCommand.resetRequestAllParamCount();
			}

		}

		@Override
		public void alwaysRecordMax(int value) {
			int alwaysRecordMaxStatus = value;
			if (alwaysRecordMaxStatus == 0) {
				sendUiMessage(54);
			} else if (alwaysRecordMaxStatus == 1) {
				sendUiMessage(55);
			} else {
				unknownResultCode(alwaysRecordMaxStatus);
			}
		}

		@Override
		public void videoCallSessionId(String value) {
			videoCallSessionId = value;
		}

		@Override
		public void robotConnection(int value) {
			int robotConnectionStatus = value;
			// Any non-zero robot connection value is treated as connected (UI code 64).
			if (robotConnectionStatus == 0) {
				sendUiMessage(63);
			} else {
				sendUiMessage(64);
			}
			Logger.debug(TAG, "robotConnection(int value) >> " + value);
		}

		@Override
		public void robotMotionDirection(int value, int angle, String commandid) {
		}

		@Override
		public void robotVantageConfigurationStatus(int value, String commandId) {}

		@Override
		public void robotVantageSphericalCoordinates(CameraPreset point, String commandId)
		{
			// Logs the preset's zoom and its horizontal and vertical rotation through the format
			// placeholders.
			Logger.debug(TAG, "robotVantageSphericalCoordinates: zoom(%s), horiz(%s), vert(%s)",
					point.getZoom(), point.getHorizontalRotation(), point.getVerticalRotation());
		}

		@Override
		public void robotVantageTimer(CameraPreset point, String commandId)
		{
			// Both vantage callbacks also post UI code 84 after their own code.
			sendUiMessage(86);
			sendUiMessage(84);

			Logger.debug(TAG, "robotVantageTimer(int value) >> " + point.getTimerSeconds());
		}

		@Override
		public void robotVantageName(CameraPreset point, String commandId)
		{
			sendUiMessage(85);
			sendUiMessage(84);

			Logger.debug(TAG, "robotVantageName(String name) >> " + point.getDisplayName());
		}

		@Override
		public void robotVantageSequence(String sequence, String commandId) {
			sendUiMessage(87);
		}

		@Override
		public void robotVantageMoveToIndex(int value, String commandId) {}

		@Override
		public void privacyText(String value)
		{
			// Sends code 32 to both handlers, so a local edit and a camera report go through the
			// same path.
			sendCommandMessage(32);
			sendUiMessage(32);
		}

		@Override
		public void twitterWarningStatus(int value) {
			int twitterWarnigStatus = value;
			if (twitterWarnigStatus == 0) {
				sendUiMessage(46);
			} else if (twitterWarnigStatus == 1) {
				sendUiMessage(45);
			} else {
				unknownResultCode(twitterWarnigStatus);
			}
			Logger.debug(TAG, "twitterWarningStatus(int value) >> " + value);
		}

		@Override
		public void twitterAutoShareStatus(int value, String commandId) {
			int twitterAutoShareStatus = value;

			// When auto share is on but no Twitter account is linked, it refreshes user info
			// before posting any UI change.
			if (twitterAutoShareStatus == 0) {
				sendUiMessage(44);
			} else if (twitterAutoShareStatus == 1) {
				if (deviceCommand.getTwitterStatus() == 1) {
					sendUiMessage(43);
				} else {
					accountManager.requestUserInfoRefresh(TAG);
				}
			} else {
				unknownResultCode(twitterAutoShareStatus);
			}
			Logger.debug(TAG, "twitterAutoShareStatus(int value) >> " + value);
		}

		@Override
		public void timeZone(String timezone) {
			// A time zone report is answered with command 71.
			sendCommandMessage(71);
		}

		@Override
		public void charging(int value) {}

		@Override
		public void version(String versionNum) {}

		@Override
		public void speakerVolume(int value, String commandId) {
			sendUiMessage(83);
			Logger.debug(TAG, "speakerVolume(int value) >> " + value);
		}

		@Override
		public void recordStreamStatus(int value) {

			Logger.debug(TAG, "PPCameraUtils.CameraParameter.RECORD_STREAM_STATUS(int value) >> " + value);
		}

		@Override
		public void startCall(String value) {
			String startCall = value;

			// The value is compared as text with "1" and "0", ignoring case. A start call posts UI
			// 35 and starts call audio at once, but sends command 35 only after 7 seconds.
			if (startCall.equalsIgnoreCase(String.valueOf(1))) {
				sendUiMessage(35);
				isCallIdle();

				callListener.onMessage("");

				new Handler().postDelayed(new Runnable() {

					@Override
					public void run() {
						Logger.debug(TAG, "startCall Runnable");
						sendCommandMessage(35);
					}
				}, 7000);
			} else if (startCall.equalsIgnoreCase(String.valueOf(0))) {

				/* reset call status on stop audio call */
				if (deviceCommand.getCallStatus() == 1) {

					// A stop from the camera resets the call only if a call is in progress, so a
					// repeated stop does nothing.
					deviceCommand.setCallStatus(0);
					sendUiMessage(36);
					callListener.onDone();
				}
			}

			Logger.debug(TAG, "accessCameraSettings(int value) >> " + value);

		}

		@Override
		public void isInCall(int value) {

			// In-call status 1 posts UI 37 only when this viewer is not already in a call; any
			// other value posts 38.
			if (value == 1) {

				if (deviceCommand.getCallStatus() != 1) {
					sendUiMessage(37);
				}

			} else {
				sendUiMessage(38);
			}
		}
	};




	/**
	 * Each update method writes a formatted value into its row's subtext; the row views come from
	 * initViews.
	 */
	public void updateSensitivityText(int sensitivity) {



		TextView m_tvArmAfterSensitivitySubtext = (TextView) motionSensitivityLayout.findViewById(R.id.tv_arm_after_sensitivity_subtext);
		m_tvArmAfterSensitivitySubtext.setText(sensitivityText(sensitivity));
	}

	public void updateAlarmText(int times) {

		TextView tvArmAfterMotionActivatedAlarmSubtext = (TextView) motionAlarmLayout.findViewById(R.id.tv_arm_after_motion_alarm_subtext);
		tvArmAfterMotionActivatedAlarmSubtext.setText(motionAlarmText(times));
	}

	public void updateCountdownText(int m_CountDownValueInSecond) {


		TextView m_tvArmAfterCountdownSubtext = (TextView) motionCountdownLayout.findViewById(R.id.tv_arm_after_countdown_subtext);
		m_tvArmAfterCountdownSubtext.setText(formatTime(m_CountDownValueInSecond));
	}

	public void updateMaxRecordText(int m_MaxRecordTime) {

		TextView m_tvMaxRecordingTimeSubText = (TextView) maxRecordDurationLayout.findViewById(R.id.tv_max_record_time_subtext);
		m_tvMaxRecordingTimeSubText.setText("" + formatTime(m_MaxRecordTime));
	}

	/**
	 * Values up to 60 show the record-as-fast-as-possible text, matching the floor the wheel
	 * applies. Larger values are formatted, so 90 shows 1 min 30 sec in the resource units.
	 */
	public void updateBetweenRecordText(int m_TimeBetweenRecordings) {

		TextView m_tvTimeBetweenRecordingsSubtext = (TextView) timeBetweenRecordingsLayout.findViewById(R.id.tv_time_between_recordings_subtext);
		if (m_TimeBetweenRecordings <= 60) {

			m_tvTimeBetweenRecordingsSubtext.setText(getResources().getString(R.string.text_record_as_fast_as_possible));

		} else {
			String sTimeRecordings = formatTime(
					m_TimeBetweenRecordings);

			if (sTimeRecordings != null) {

				if (sTimeRecordings.equals("0 sec ")) {

					m_tvTimeBetweenRecordingsSubtext.setText(getString(R.string.text_record_as_fast_as_possible));
				} else {

					m_tvTimeBetweenRecordingsSubtext.setText(formatTime(m_TimeBetweenRecordings));
				}
			}
		}
	}

	public void updateVantageTimeText(int timeinseconds)
	{
		vantagePointTimeText.setText(formatTime(timeinseconds));
	}

	/**
	 * Converts a level to a percentage with integer division before rounding. For current 7 and
	 * max 15, 700 / 15 = 46, shown through the format resource with "%" appended. A result of 0
	 * shows the muted text, and max must not be 0.
	 */
	public String volumeText(int current, int max)
	{
		String sVolume;
		int volume = Math.round((current * 100) / max);

		if (volume == 0)
		{
			sVolume =  activityContext.getResources().getString(R.string.speaker_volume_muted);
		}
		else
		{
			sVolume = getString(R.string.speaker_volume_sub, volume) + "%";
		}

		return sVolume;
	}

	/**
	 * Splits seconds into hours, minutes and seconds and leaves out zero parts after the first.
	 * For example, 3725 gives 1 hour, 2 minutes and 5 seconds, 120 gives 2 minutes, and 59 gives
	 * 59 seconds, with unit words from resources.
	 */
	public String formatTime(int seconds) {
		String m_strTime;

		int iHours = seconds / 3600;
		int iMinutes = (seconds - (iHours * 3600)) / 60;
		int iSeconds = seconds - (iHours * 3600) - (iMinutes * 60);

		if (seconds < 60) {

			/**
			 * Displays the time in 0 sec format
			 */
			m_strTime = iSeconds + " " + PPApp.appContext.getString(R.string.time_sec);

		} else if (seconds < 3600) {
			/**
			 * Displays the time in 0 min 0 sec format
			 */
			m_strTime = iMinutes + " " + PPApp.appContext.getString(R.string.time_min);

			if (iSeconds > 0) {
				m_strTime += " " + iSeconds	+ " " + PPApp.appContext.getString(R.string.time_sec);
			}

		} else {
			/**
			 * Displays the time in 0 hr 0 min 0 sec format
			 */
			m_strTime = (seconds / 3600) + " " + PPApp.appContext.getString(R.string.time_hour);

			if (iMinutes > 0) {

				m_strTime += " "
						+ iMinutes + " " + PPApp.appContext.getString(R.string.time_min);
			}

			if (iSeconds > 0) {
				m_strTime += " " + iSeconds	+ " " + PPApp.appContext.getString(R.string.time_sec);
			}

		}

		return m_strTime;
	}

	/**
	 * Only 0, 10, 20, 30 and 40 have labels, which matches a wheel from 0 to 40 in steps of 10;
	 * any other value is logged and shown as an invalid setting.
	 */
	public String sensitivityText(int sensitivity) {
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
				Logger.debug(TAG, "sensitivity = " + sensitivity);
				sSensitivity = "INVALID SETTING!!!";
				break;
		}

		return sSensitivity;
	}

	/**
	 * Values 0 to 4 map to the disabled, sound and one-to-three-beep labels; others are logged and
	 * shown as invalid.
	 */
	public String motionAlarmText(int times) {
		String sMotionValue;
		Logger.debug(TAG, "HumanReadableMotionAlarm = " + times);
		switch (times) {
			case 0:
				sMotionValue = activityContext.getResources().getString(R.string.video_setting_disable_text);
				break;

			case 1:
				sMotionValue = activityContext.getResources().getString(R.string.motion_alarm_sound);
				break;

			case 2:
				sMotionValue = activityContext.getResources().getString(R.string.motion_alarm_beep_1_time);
				break;

			case 3:
				sMotionValue = activityContext.getResources().getString(R.string.motion_alarm_beep_2_time);
				break;

			case 4:
				sMotionValue = activityContext.getResources().getString(R.string.motion_alarm_beep_3_time);
				break;

			default:
				Logger.debug(TAG, "motion activate alarm = " + times);
				sMotionValue = "INVALID SETTING!!!";
				break;
		}

		return sMotionValue;
	}

	/**
	 * Builds the shared name from the stored first and last names and falls back to the part of
	 * the user's email before the first "@". It needs userInfo to be loaded, and it posts UI code
	 * 53.
	 */
	public void loadTwitterName() {

		// set username
		if (PPApp.settings.getFirstName() == null
				|| PPApp.settings.getFirstName().equalsIgnoreCase("")) {

			userFullName = userInfo.sUserEmail.split("@")[0].toString();
		} else {

			if (PPApp.settings.getFirstName() != null
					&& PPApp.settings.getLastName() != null) {

				if (PPApp.settings.getLastName().equals("")) {
					userFullName = PPApp.settings.getFirstName();
				} else {
					userFullName = PPApp.settings.getFirstName() + " " + PPApp.settings.getLastName();
				}
			} else {
				userFullName = PPApp.settings.getFirstName();
			}

		}

		if (userFullName != null) {
			sendUiMessage(53);
		} else {

			userFullName = "";
		}

	}

	/**
	 * Writes the model's text values straight into their rows and posts UI codes for the toggles.
	 * A flash value of −1 posts nothing, and code 84 is posted only when presets exist.
	 */
	public void applyCameraParams()
	{
		// camera_name
		cameraNameEdit.setText(deviceCommand.getCameraName());

		// arm_after_countdown
		updateCountdownText(deviceCommand.getMotionCountDownTime());

		// arm_after_sensitivity
		updateSensitivityText(deviceCommand.getMotionSensitivity());

		// max_record_time
		updateMaxRecordText(deviceCommand.getMotionRecordSeconds());

		// min_time_between_recordings
		updateBetweenRecordText(deviceCommand.getRapidMotionStatus());

		// arm_after_motion_activated_alarm
		updateAlarmText(deviceCommand.getMotionActivatedAlarm());

		// camera_led
		if (deviceCommand.getFlashOn() == 1)
		{
			sendUiMessage(8);
		}
		else if (deviceCommand.getFlashOn() == 0)
		{
			sendUiMessage(9);
		}

		// mic
		if (deviceCommand.getAudioStreaming() == 1)
		{
			sendUiMessage(3);
		}
		else
		{
			sendUiMessage(4);
		}

		// video
		if (deviceCommand.getVideoStreaming() == 1)
		{
			sendUiMessage(15);
		}
		else
		{
			sendUiMessage(16);
		}

		// remote_control
		if (deviceCommand.getAccessCameraSettings() == 1)
		{
			sendUiMessage(17);
		}
		else
		{
			sendUiMessage(18);
		}

		// always-record-max
		if (deviceCommand.getAlwaysRecordMaxStatus() == 1)
		{
			sendUiMessage(55);
		}
		else
		{
			sendUiMessage(54);
		}

		if (deviceCommand.getVantagePointLocations().size() > 0)
		{
			sendUiMessage(84);
		}
	}

	/**
	 * Hides all three rows, then shows one per sequence entry in order. Each entry is parsed as a
	 * slot number and that slot's name and timer fill the row; for example, "2,0" puts slot 2 in
	 * row one and slot 0 in row two. Three or more entries hide the add row; none hides Edit and
	 * leaves edit mode.
	 */
	public void updateVantageViews()
	{
		vantagePointOneLayout.setVisibility(View.GONE);
		vantagePointTwoLayout.setVisibility(View.GONE);
		vantagePointThreeLayout.setVisibility(View.GONE);

		if (vantagePointsMainLayout.getVisibility() == View.VISIBLE)
		{
			editButton.setVisibility(View.VISIBLE);
			vantagePointAdditionLayout.setVisibility(View.VISIBLE);
			cameraSwitchLayout.setVisibility(View.GONE);
		}

		// Count vantage points.
		String vps = deviceCommand.getVantageSequence();
		String[] sequence = vps.split(",");

		int iViewCount = 0;
		if ((vps.length() > 0) && (!("-1".equals(vps))))
		{
			for (String sIndex : sequence)
			{
				// Entries must be integers; a non-numeric entry throws NumberFormatException out
				// of this method.
				int index = Integer.parseInt(sIndex);

				CameraPreset vp = deviceCommand.getVantagePointAtIndex(index);
				String sTime = vp.getTimerText();
				String sName = vp.getDisplayName();

				switch (iViewCount)
				{
					case 0:
						vantagePointOneLayout.setVisibility(View.VISIBLE);
						vantagePointOneName.setText(sName);
						vantagePointOneStatus.setText(sTime);

						break;
					case 1:
						vantagePointTwoLayout.setVisibility(View.VISIBLE);
						vantagePointTwoName.setText(sName);
						vantagePointTwoStatus.setText(sTime);
						break;
					case 2:
						vantagePointThreeLayout.setVisibility(View.VISIBLE);
						vantagePointThreeName.setText(sName);
						vantagePointThreeStatus.setText(sTime);
						break;
					default:
						break;
				}

				iViewCount++;
				Logger.debug(TAG, "View Count = " + iViewCount);
			}
		}

		if (iViewCount > 2)
		{
			vantagePointAdditionLayout.setVisibility(View.GONE);
		}
		else if (iViewCount == 0)
		{
			editButton.setVisibility(View.GONE);

			if (editingVantagePoints)
			{
				toggleVantageEdit();
			}
		}

	}

	/**
	 * Acquires the locks released in onPause, and registers the response handler before connect()
	 * so its replies have somewhere to go. The receiver flag keeps the network receiver from being
	 * registered twice.
	 */
	@Override
	public void onResume()
	{
		super.onResume();
		wakeLock.acquire();
		wifiLock.acquire();

		cameraManager.registerHandler(responseHandler, TAG);
		accountManager.registerHandler(responseHandler, TAG);
		serverManager.registerHandler(responseHandler, TAG);
		settingsManager.registerHandler(responseHandler, TAG);

		connect();

		IntentFilter m_IntentFilter = new IntentFilter();
		m_IntentFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);

		if (!receiverRegistered) {
			registerReceiver(networkReceiver, m_IntentFilter);
			receiverRegistered = true;
		}

		// Delay resume flag for initial streaming
		delayResumeFlag(3000);
	}

	/**
	 * Sets playerReady after the delay even if the player never reports ready, so back and
	 * gestures work after a resume.
	 */
	public void delayResumeFlag(int delay)
	{
		Handler handler = new Handler();
		handler.postDelayed(new Runnable()
		{
			public void run()
			{
				playerReady = true;
			}
		}, delay);
	}

	/**
	 * Records the state and shows its progress text. The bar starts at 0 in state 0, and states 1,
	 * 3, 4, 6 and 7 each add 10, so 0, 1, 3 and 6 leave it at 30 before state 8 jumps to 100.
	 * States 2 and 5 change only the stored state. Every call first hides the continue button and
	 * the disconnection view.
	 */
	public void setPlayerProgress(int progress) {

		playerProgressState = progress;
		// The layout is looked up again on each call, so the field always refers to the current
		// view.
		playProgressLayout = findViewById(R.id.lay_playProgress);

		Button m_btnContinueWatching = (Button) playProgressLayout.findViewById(R.id.btn_continue_watching);
		m_btnContinueWatching.setVisibility(View.GONE);

		TextView tv_Progress = (TextView) playProgressLayout.findViewById(R.id.tv_playProgress);

		if (disconnectionLayout.getVisibility() == View.VISIBLE)
		{
			disconnectionLayout.setVisibility(View.GONE);
		}

		switch (progress) {

			case 0:
				playProgressLayout.setVisibility(View.VISIBLE);
				tv_Progress.setText(getString(R.string.state_contacting_server));

				if (playProgressBar != null)
				{
					progressValue = 0;
					playProgressBar.setProgress(progressValue);
				}

				resetOptionButton();
				break;

			case 1:
				playProgressLayout.setVisibility(View.VISIBLE);
				tv_Progress.setText(getString(R.string.state_connecting_camera));

				if (playProgressBar != null) {
					playProgressBar.setProgress(progressValue += 10);
				}
				break;

			case 2:
			case 5:
				break;

			case 3:
				playProgressLayout.setVisibility(View.VISIBLE);
				tv_Progress.setText(getString(R.string.state_waiting_camera));

				if (playProgressBar != null) {
					playProgressBar.setProgress(progressValue += 10);
				}
				break;

			case 4:
				tv_Progress.setText(getString(R.string.state_setup_player));

				if (playProgressBar != null) {
					playProgressBar.setProgress(progressValue += 10);
				}
				break;

			case 6:
				tv_Progress.setText(getString(R.string.state_start_player));

				if (playProgressBar != null) {
					playProgressBar.setProgress(progressValue += 10);
				}
				break;

			case 7:
				if (playProgressBar != null) {
					playProgressBar.setProgress(progressValue += 10);
				}
				break;

			case 8:

				if (playProgressBar != null)
				{
					playProgressBar.setProgress(progressValue += 10);
					// State 8 sets the bar to 100 whatever the running total, then hides the
					// overlay and starts the idle timeout.
					playProgressBar.setProgress(100);
				}

				playProgressLayout.setVisibility(View.GONE);
				hideProgressIfStreaming();
				startStreamTimeout();

				sendUiMessage(62);
				break;

			case 9:
				playProgressLayout.setVisibility(View.VISIBLE);
				tv_Progress.setText(getString(R.string.text_state_no_network));
				if (playProgressBar != null) {
					playProgressBar.setProgress(0);
				}

				if (infoText.getVisibility() == View.VISIBLE) {
					infoText.setVisibility(View.INVISIBLE);
				}
				break;

			// The idle prompt offers Continue Watching, sounds an alarm tone, and fills the bar
			// for the countdown that follows.
			case 10:
				m_btnContinueWatching.setOnClickListener(clickListener);
				m_btnContinueWatching.setVisibility(View.VISIBLE);
				final ToneGenerator tg = new ToneGenerator(AudioManager.STREAM_ALARM, ToneGenerator.MAX_VOLUME);
				tg.startTone(ToneGenerator.TONE_CDMA_ALERT_CALL_GUARD, timeoutSeconds);
				new Handler().postDelayed(new Runnable() {
					@Override
					public void run() {
						tg.release();
					}
				}, timeoutSeconds);

				tv_Progress.setText(getString(R.string.text_state_viewer_idle));
				tv_Progress.setVisibility(View.VISIBLE);
				if (playProgressBar != null) {
					playProgressBar.setProgress(100);
				}
				playProgressLayout.setVisibility(View.VISIBLE);
				break;

			case 11:
				playProgressLayout.setVisibility(View.GONE);
				break;

			case 12:
				playProgressLayout.setVisibility(View.VISIBLE);
				tv_Progress.setText(getString(R.string.state_offline));
				// Marks the camera offline, so a later connected status relaunches the app.
				cameraOffline = true;

				if (playProgressBar != null)
				{
					progressValue = 0;
					playProgressBar.setProgress(progressValue);
				}

				if (infoText.getVisibility() == View.VISIBLE) {
					infoText.setVisibility(View.INVISIBLE);
				}

				disconnectionLayout.setVisibility(View.VISIBLE);
				break;

			default:
				Logger.error(TAG, "BAD player progress state: " + progress);
				break;
		}
	}

	/**
	 * Does something only while streaming (state 8). Disabled video keeps the overlay up with a
	 * message; otherwise the overlay is hidden, and UI code 62 is posted unless the options panel
	 * is open.
	 */
	public void hideProgressIfStreaming()
	{
		if (playerProgressState == 8)
		{

			playProgressLayout = findViewById(R.id.lay_playProgress);

			Button m_btnContinueWatching = (Button) playProgressLayout.findViewById(R.id.btn_continue_watching);
			m_btnContinueWatching.setVisibility(View.GONE);

			TextView tv_Progress = (TextView) playProgressLayout.findViewById(R.id.tv_playProgress);
			if (deviceCommand.getVideoStreaming() == 0)
			{
				playProgressLayout.setVisibility(View.VISIBLE);
				tv_Progress.setText(getString(R.string.text_video_streaming_is_disabled));

			}
			else
			{
				if (optionsLayout.getVisibility() != View.VISIBLE)
				{
					sendUiMessage(62);
				}

				playProgressLayout.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Arms the idle timeout only in stream mode 3. Existing timers are cancelled first, so
	 * repeated calls restart the wait; 1800 seconds becomes 1,800,000 ms.
	 */
	public void startStreamTimeout()
	{
		if (deviceCommand.getStreamMode() == 3)
		{
			cancelTimers();
			streamTimeoutTimer = new Timer();
			streamTimeoutTask = new ViewerTimeoutTask();

			streamTimeoutTimer.schedule(streamTimeoutTask, timeoutSeconds * 1000);
		}
	}

	/**
	 * Runs on the Timer thread, so the UI work is moved to the main thread. There it shows the
	 * idle prompt and starts a 30-second countdown that ticks every second.
	 */
	private class ViewerTimeoutTask extends TimerTask {

		@Override
		public void run() {

			runOnUiThread(new Runnable() {

				@Override
				public void run() {

					/* Start 30 sec countdown */
					setPlayerProgress(10);

					if (viewerCountdown != null) {
						viewerCountdown.cancel();
					}

					viewerCountdown = new ViewerCountdownTimer(30 * 1000, 1000);
					viewerCountdown.start();
				}

			});

		}
	}

	/**
	 * Drains the bar as the idle countdown runs and stops the stream when it ends.
	 */
	private class ViewerCountdownTimer extends CountDownTimer {
		private long totalMillis = 0;

		public boolean ticking = false;

		public ViewerCountdownTimer(long millisInFuture, long countDownInterval) {
			super(millisInFuture, countDownInterval);
			totalMillis = millisInFuture;
		}

		@Override
		public void onTick(long millisUntilFinished) {

			ticking = true;

			// Remaining time as a percentage of the total; 15000 ms left of 30000 gives 50.
			int progress = (int) (millisUntilFinished * 100 / totalMillis);
			playProgressBar.setProgress(progress);

		}

		@Override
		public void onFinish() {

			/* Stop camera streaming on timeout */
			playProgressBar.setProgress(0);

			// On timeout, the request-all flag is cleared, the socket is closed and the player and
			// its view are removed, so Continue Watching has to request a new session.
			deviceCommand.setRequestAllParam(0);

			if (socketClient != null) {
				socketClient.disconnect();
			}

			if (cameraPlayer != null) {
				cameraPlayer.release();
				cameraPlayer = null;
			}

			// Remove the player and progress bar
			ViewGroup mContainer = (ViewGroup) findViewById(R.id.surfaceview);

			if (mContainer.getChildAt(1) != null) {
				mContainer.removeViewAt(1);
			}

			// False marks the countdown as finished, which sends Continue Watching down the
			// new-session path.
			ticking = false;

			Logger.debug(TAG, "onFinish StopViewerTask");

		}

	}

	/**
	 * Cancels the idle countdown and the stream timeout, both the Timer and its task; Timer.cancel
	 * also ends its thread. The record polling timer is left alone, because cancelRecordCheck
	 * handles it.
	 */
	public void cancelTimers()
	{

		if (recordCheckTask != null)
		{
			recordCheckTask.cancel();
			recordCheckTask = null;
		}

		if (viewerCountdown != null)
		{
			viewerCountdown.cancel();
			viewerCountdown = null;
		}

		if (streamTimeoutTask != null) {
			streamTimeoutTask.cancel();
			streamTimeoutTask = null;
		}

		if (streamTimeoutTimer != null)
		{
			streamTimeoutTimer.cancel();
			streamTimeoutTimer = null;
		}

	}

	public void setWebProgress(int progress)
	{
		twitterLoadProgress.setProgress(progress);
	}

	/**
	 * Replaces the failed page with a minimal HTML document.
	 */
	private void loadErrorPage(WebView view)
	{
		String customErrorPageHtml = "<html></html>";
		view.loadData(customErrorPageHtml, "text/html", null);
	}

	/**
	 * Strips everything from the first "?" onward. For example, "a/b?k=v" becomes "a/b", a URL
	 * with no "?" is returned unchanged, and null stays null.
	 */
	private static String withoutQuery(String url)
	{
		// Drop the query so the API key is not written to the log
		if (url == null)
		{
			return null;
		}

		int queryStart = url.indexOf('?');
		return queryStart >= 0 ? url.substring(0, queryStart) : url;
	}

	/**
	 * Passes web load progress from 0 to 100 to the authorization progress bar.
	 */
	private class WebProgressClient extends WebChromeClient
	{
		@Override
		public void onProgressChanged(WebView view, int newProgress)
		{
			setWebProgress(newProgress);
			super.onProgressChanged(view, newProgress);
		}
	}

	/**
	 * Watches the authorization web flow and updates the Twitter link state from the finished page
	 * URLs.
	 */
	private class TwitterWebClient extends WebViewClient
	{

		@Override
		public void onReceivedError(WebView view, int errorCode,
									String description, String failingUrl)
		{
			super.onReceivedError(view, errorCode, description, failingUrl);
			// Only a host-lookup error is replaced with the blank page.
			if (errorCode == WebViewClient.ERROR_HOST_LOOKUP)
			{
				// Only a host-lookup failure replaces the page with the blank page; other errors
				// keep the web view's default handling.
				loadErrorPage(view);
				Logger.debug("PPTwitterLogInActivity", "errorCode = " + errorCode);
			}
		}

		@Override
		@SuppressLint("NewApi")
		public void onPageStarted(WebView view, String url, Bitmap favicon)
		{
			super.onPageStarted(view, url, favicon);
			pageStartMillis = System.currentTimeMillis();
			Logger.error("WebView Start Loading :", withoutQuery(url));
		}

		@Override
		@SuppressLint("NewApi")
		public void onPageFinished(WebView view, String url)
		{
			// Cookies are synced before the URL is checked, so the session from the authorization
			// page is stored.
			CookieSyncManager.getInstance().sync();
			super.onPageFinished(view, url);
			Logger.error("WebView Finished loading :", withoutQuery(url));

			// To calculate the Webview page loading time
			pageEndMillis = System.currentTimeMillis();
			pageLoadMillis = pageEndMillis - pageStartMillis;

			// A URL containing "success" anywhere counts as a link. The web view is hidden, and on
			// the first success only the model is marked linked and user info is refreshed.
			if (url.contains("success"))
			{
				twitterWebLayout.setVisibility(View.GONE);
				Toast.makeText(activityContext, "Success", Toast.LENGTH_LONG).show();

				if (twitterLinkSent == false)
				{
					twitterLinkSent = true;
					Logger.error(TAG, "Btn Clicked");

					deviceCommand.setTwitterStatus(1);
					accountManager.requestUserInfoRefresh(TAG);
				}
			}
			else if (url.contains("fail"))
			{
				// A URL containing "fail" hides the web view and marks the account unlinked.
				twitterWebLayout.setVisibility(View.GONE);
				deviceCommand.setTwitterStatus(0);

				Toast.makeText(activityContext, "Fail", Toast.LENGTH_LONG).show();
			}

			Logger.debug("WebView Loading Test", "Start Time= " + pageStartMillis + " ,End Time= "
					+ pageEndMillis + " ,Loading Time= " + pageLoadMillis);
		}

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url)
		{
			// Every navigation is loaded in this same web view, and returning true stops the
			// system from handling the URL itself.
			Logger.debug("PPTwitterLogInActivity", "url = " + withoutQuery(url));
			view.loadUrl(url);
			return true;
		}
	}

	/**
	 * Handles replies from the managers and the dispatcher by request id; ids with no case are
	 * ignored.
	 */
	@Override
	public void onSuccess(int reqid, int arg1, int arg2, Object result, String tag)
	{

		switch (reqid)
		{
			case 102:

				connectionSettings = serverManager.getConnectionSettings();

				if (connectionSettings != null)
				{
					// Every server entry is scanned, so a later entry of the same type overwrites
					// an earlier one. The deviceio host and port go to settings, and the streaming
					// host and port go to streamingInfo and the streaming fields.
					for (PPConnectionSettingsModel currConnSetting : connectionSettings)
					{
						for (PPServerInformationModel currServerInfo : currConnSetting.getServerInformation())
						{
							// Device IO
							if (currServerInfo.getType().equals("deviceio"))
							{
								String sSSLDeviceIo;
								// The SSL flag is compared as text ignoring case, and any value
								// other than "true" gives an http prefix.
								if (currServerInfo.getSsl().equalsIgnoreCase("true"))
								{
									sSSLDeviceIo = "true";
									deviceIoHost = "https://" + currServerInfo.getHost();
								}
								else
								{
									sSSLDeviceIo = "false";
									deviceIoHost = "http://" + currServerInfo.getHost();
								}

								deviceIoPort = currServerInfo.getPort();

								PPApp.settings.setServerHost(deviceIoHost);
								PPApp.settings.setServerPort(deviceIoPort);
								PPApp.settings.setServerSsl(sSSLDeviceIo);

								Logger.debug(TAG, "device io,  sHostName = " + deviceIoHost);
								Logger.debug(TAG, "device io,  sPortNum = " + deviceIoPort);
								Logger.debug(TAG, "device io,  sSSL = " + sSSLDeviceIo);
							}

							// Streaming
							if (currServerInfo.getType().equals("streaming"))
							{
								if (currServerInfo.getSsl().equalsIgnoreCase("true"))
								{
									streamingInfo.bWebsocketServerSsl = true;
									streamingHost = "https://" + currServerInfo.getHost();
								}
								else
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

				// With hosts known, the bar resets and the viewer session request is sent; its
				// reply is 601.
				setPlayerProgress(0);
				requestStreamingSession();

				Logger.debug(TAG, "REQ_GET_HOST_INFORMATION SUCCESS");
				break;
			case 601:

				CommonDialog.dismissProgressDialog();

				Logger.debug(TAG, "REQ_GET_STREAMING_SESSION_VIEWER SUCCESS");

				try
				{

					if (streamingInfo.sWebsocketServer != null)
					{
						StringBuilder sbURL = new StringBuilder();

						if (streamingInfo.bWebsocketServerSsl)
						{
							sbURL.append("wss://");
						}
						else
						{
							sbURL.append("ws://");
						}

						sbURL.append(streamingInfo.sWebsocketServer);
						sbURL.append(":");
						sbURL.append(streamingInfo.sWebsocketPort);
						sbURL.append("/streaming/viewer");
						streamUrl = sbURL.toString();
					}

					setPlayerProgress(1);
					// Requests user info (reply 121) in parallel with opening the socket. Setting
					// reconnectPending forces connectSocket to open a fresh socket for the new
					// session.
					accountManager.requestUserInfo(TAG, null, null);

					if (!isFinishing())
					{
						reconnectPending = true;
						connectSocket();
					}

					sendUiMessage(61);

				} catch (Exception e)
				{
					e.printStackTrace();
				}
				break;

			case 121:

				Logger.debug(TAG, "REQ_USER_INFO SUCCESS");

				// Enabled and other accounts read different countdown config keys, and the value
				// arrives as reply 200. The privacy text row is shown only for enabled accounts.
				if (accountManager.isEnabled())
				{
					settingsManager.requestConfigValue(TAG, "android-pro-countdown_timer_total_seconds");

					privacyTextLayout.setVisibility(View.VISIBLE);
					privacyTextLayout.setBackgroundResource(R.drawable.camera_setting_bg_rect);

				}
				else
				{
					settingsManager.requestConfigValue(TAG, "android-free-countdown_timer_total_seconds");
				}

				userInfo = accountManager.getUserInfo();

				// An auth entry with app id "2" marks Twitter as linked; the first match loads the
				// shared name and the loop stops.
				if (userInfo.userAuthModelList != null && userInfo.userAuthModelList.size() > 0) {
					PPUserAuthModel oAuthModelTwitter;

					int oAuthlistCount = userInfo.userAuthModelList.size();
					for (int i = 0; i < oAuthlistCount; i++) {
						oAuthModelTwitter = userInfo.userAuthModelList.get(i);

						if (oAuthModelTwitter.sAppId.equalsIgnoreCase("2"))
						{
							deviceCommand.setTwitterStatus(1);
							twitterUserName = oAuthModelTwitter.sUserName;
							loadTwitterName();
							sendUiMessage(43);
							break;
						}
					}
				}
				break;

			case 122:

				try {
					Logger.debug(TAG, "REQ_UPDATE_USER_INFO_SUCCESS");

					// Stores the names that updateUserName split when the full name contains a
					// space, and the whole name otherwise. A null userFullName throws here, and
					// the catch handles it.
					if (!userFullName.isEmpty() && containsSpace(userFullName)) {
						PPApp.settings.setFirstName(firstName);
						PPApp.settings.setLastName(lastName);

						Logger.debug(TAG, "updated m_strFirstName = " + firstName);
						Logger.debug(TAG, "updated m_strLastName = " + lastName);
					} else {
						PPApp.settings.setFirstName(userFullName);
						PPApp.settings.setLastName("");

						Logger.debug(TAG, "updated m_strUserName = " + userFullName);
					}

				} catch (Exception e) {
					e.printStackTrace();
				}

				break;

			case 141:

				// Dismiss the account progress dialog
				CommonDialog.dismissProgressDialog();

				Logger.debug(TAG, "REQ_TWITTER_USER_INFO SUCCESS");

				// Uses the userInfo loaded earlier and, unlike reply 121, also sends command 43.
				if (userInfo.userAuthModelList != null && userInfo.userAuthModelList.size() > 0)
				{
					PPUserAuthModel oAuthModelTwitter;

					int oAuthlistCount = userInfo.userAuthModelList.size();
					for (int i = 0; i < oAuthlistCount; i++)
					{
						oAuthModelTwitter = userInfo.userAuthModelList.get(i);

						if (oAuthModelTwitter.sAppId.equalsIgnoreCase("2"))
						{
							deviceCommand.setTwitterStatus(1);
							twitterUserName = oAuthModelTwitter.sUserName;
							loadTwitterName();
							sendUiMessage(43);
							sendCommandMessage(43);
							break;
						}
					}
				}
				break;

			case 162:

				try
				{
					streamingRequested = false;
					// Applies the device properties to the model and posts UI codes for auto share
					// and the tweet text.
					CommandBuilder.applyDeviceProperties(propertyList, deviceCommand);
					Logger.debug(TAG, "REQ_GET_DEVICE_PROPERTY SUCCESS");

					if (deviceCommand.getTwitterAutoShare() == 1) {
						sendUiMessage(43);
					} else {
						sendUiMessage(44);
					}

					sendUiMessage(47);
					CommonDialog.dismissProgressDialog();

				} catch (Exception e)
				{
					e.printStackTrace();
				}
				break;

			case 161:

				try
				{
					Logger.debug(TAG, "REQ_PUT_DEVICE_PROPERTY_SUCCESS");
					// A successful property write is followed by the user name update, and the
					// one-time link guard is reset.
					updateUserName();

				} catch (Exception e)
				{
					e.printStackTrace();
				}

				twitterLinkSent = false;
				break;

			case 200:

				try
				{

					Logger.debug(TAG, "REQ_GET_SYSTEM_PROPERTY SUCCESS");
					try
					{
						// The config value must be a whole number of seconds. A non-numeric value
						// keeps the previous timeout, and a negative one falls back to the account
						// default.
						timeoutSeconds = Integer.parseInt((String) result);

						if (timeoutSeconds < 0){

							if (accountManager.isEnabled()) {
								timeoutSeconds = 12 * 60 * 60;
							} else {
								timeoutSeconds = 30 * 60;
							}
						}


					} catch (NumberFormatException e)
					{
						e.printStackTrace();
					}

					// A stream that is already showing restarts its timeout with the new value;
					// device status is then requested again (reply 170).
					if (playerProgressState == 8)
					{
						startStreamTimeout();
					}

					cameraManager.requestDeviceStatus(TAG, deviceId);

				} catch (Exception e)
				{
					e.printStackTrace();
				}
				break;

			case 170:
				try
				{
					List<PPDeviceParameterModel> parameterList = cameraManager.getDeviceParameters();

					int iListSize = parameterList.size();
					boolean bRecordingStatu = false;

					if(iListSize > 0)
					{
						// Only the last parameter set in the list is checked, and a recordStatus
						// of "1" means the camera is recording.
						List<PPDeviceParameterInfoModel> deviceParameterInfoList = parameterList.get((iListSize - 1))
								.getDeviceParametersInfoModel();

						for (PPDeviceParameterInfoModel currentParamInfoModels : deviceParameterInfoList)
						{

							if (currentParamInfoModels.getName().equals("recordStatus")
									&& currentParamInfoModels.getValue() != null)
							{

								if (currentParamInfoModels.getValue().equals("1"))
								{
									bRecordingStatu = true;
								}
							}
						}

						Logger.debug(TAG, "Record Status = " + bRecordingStatu);
					}


					// While recording, and before the user has chosen, the prompt is shown unless
					// Wait was pressed; polling keeps checking.
					if (bRecordingStatu && !callConnected)
					{
						if (!waitPressed)
						{
							playProgressLayout.setVisibility(View.VISIBLE);
							recordingInProgressText.setVisibility(View.VISIBLE);
							recordingButtonsLayout.setVisibility(View.VISIBLE);
						}

						Logger.debug(TAG, "REQ_GET_SINGLE_DEVICE_PARAMETER SUCCESS FOR RECORDING STATUS CHECK ");

					}
					else
					{
						Logger.debug(TAG, "REQ_GET_SINGLE_DEVICE_PARAMETER SUCCESS");
						// The local list above shadows this field, so the field is written
						// explicitly here.
						this.parameterList = cameraManager.getDeviceParameters();
						CommandBuilder.applyDeviceParameters(this.parameterList, deviceCommand);

						cancelRecordCheck();

						// The first non-recording reply passes the check and runs the second phase
						// of connect(). Later replies refresh every settings row through UI codes
						// and ask for parameters again.
						if (!callConnected)
						{
							callConnected = true;

							recordingInProgressText.setVisibility(View.GONE);
							recordingButtonsLayout.setVisibility(View.GONE);

							connect();

						}
						else
						{
							if (deviceCommand.getFlashOn() == -1)
							{
								sendUiMessage(28);
							}
							else
							{
								sendUiMessage(27);
							}

							if (deviceCommand.getMotionStatus() == 1)
							{
								sendUiMessage(19);
							}
							else
							{
								sendUiMessage(20);
							}

							if (deviceCommand.getAudioDetectionStatus() == 1)
							{
								sendUiMessage(58);
							}
							else
							{
								sendUiMessage(57);
							}

							if (deviceCommand.getRobotConnectionStatus() != 0)
							{
								sendUiMessage(64);
							}
							else
							{
								sendUiMessage(63);
							}

							if (deviceCommand.getTwitterWarningStatus() == 1)
							{
								sendUiMessage(45);
							}
							else
							{
								sendUiMessage(46);
							}

							if (deviceCommand.getAlwaysRecordMaxStatus() == 1)
							{
								sendUiMessage(55);
							}
							else
							{
								sendUiMessage(54);
							}

							sendUiMessage(32);
							sendUiMessage(14);
							sendUiMessage(69);
							sendUiMessage(77);
							sendUiMessage(41);
							sendUiMessage(42);
							sendUiMessage(21);
							sendUiMessage(83);
							sendUiMessage(84);

							CommonDialog.dismissProgressDialog();

							if (commandListener != null)
							{
								commandListener.getLatestParamFromServer(true);
							}

							cameraManager.requestDeviceParameter(TAG, deviceId);
						}
					}
				} catch (Exception e)
				{
					e.printStackTrace();
				}
				break;

			default:
				break;
		}

	}

	/**
	 * Handles failed requests. Most cases send a wrong-API-key result to the sign-in screen and
	 * finish, log error codes −2, −5 and −7 as connection errors, and clear streamingRequested.
	 * The message built here carries the reply for the message dialog and is recycled at the end.
	 */
	@Override
	public void onFailure(int reqid, int arg1, int arg2, Object result, String tag)
	{
		final Message msg = responseHandler.obtainMessage(reqid, arg1, arg2, result);

		switch (reqid)
		{
			case 102:

				Logger.debug(TAG, "REQ_GET_HOST_INFORMATION ERROR");
				break;

			case 601:

				CommonDialog.dismissProgressDialog();

				if (result != null && result.equals(getString(R.string.wrong_api_key)))
				{
					Intent i = new Intent(activityContext, PPRegisterOrSigninActivity.class);
					startActivity(i);
					finish();
				}

				Logger.error(TAG, "REQ_GET_STREAMING_SESSION_VIEWER ERROR");
				streamingRequested = false;

				if (arg2 == -2
						|| arg2 == -5
						|| arg2 == -7) {
					Logger.error(TAG, "REQ_GET_STREAMING_SESSION_VIEWER ERROR_CONNECTION");
				}
				break;

			case 121:

				CommonDialog.dismissProgressDialog();
				Logger.error(TAG, "REQ_USER_INFO ERROR");
				streamingRequested = false;


				if (arg2 == -2
						|| arg2 == -5
						|| arg2 == -7)
				{
					Logger.error(TAG, "REQ_USER_INFO ERROR_CONNECTION");
				}

				// Even after a failed refresh, cached user info is scanned, so an already linked
				// Twitter account still shows as linked.
				userInfo = accountManager.getUserInfo();

				if (userInfo.userAuthModelList != null && userInfo.userAuthModelList.size() > 0)
				{
					PPUserAuthModel oAuthModelTwitter;

					int oAuthlistCount = userInfo.userAuthModelList.size();
					for (int i = 0; i < oAuthlistCount; i++)
					{
						oAuthModelTwitter = userInfo.userAuthModelList.get(i);

						if (oAuthModelTwitter.sAppId.equalsIgnoreCase("2"))
						{
							deviceCommand.setTwitterStatus(1);
							twitterUserName = oAuthModelTwitter.sUserName;
							loadTwitterName();
							sendUiMessage(43);
							break;
						}
					}
				}
				break;

			case 122:

				try
				{
					// A null result shows error dialog 4; "Wrong API key" goes to the sign-in
					// screen, and any other result is shown in a message dialog.
					if (result == null)
					{
						CommonDialog.showErrorDialog(activityContext, 4);
					}
					else
					{
						if (result.equals("Wrong API key"))
						{
							Intent i = new Intent(activityContext, PPRegisterOrSigninActivity.class);
							startActivity(i);
							finish();
						}
						else
						{
							CommonDialog.showMessageDialog(activityContext, msg);
							if (arg2 == -5)
							{
								Logger.error(TAG, "REQ_UPDATE_USER_INFO_ERROR");
							}
						}
					}

				} catch (Exception e)
				{
					e.printStackTrace();
				}

				break;

			case 141:

				// Dismiss the account progress dialog
				CommonDialog.dismissProgressDialog();

				Logger.error(TAG, "REQ_TWITTER_USER_INFO ERROR");

				if (arg2 == -2
						|| arg2 == -5
						|| arg2 == -7) {
					Logger.error(TAG, "REQ_TWITTER_USER_INFO ERROR_CONNECTION");
				}

				if (userInfo.userAuthModelList != null && userInfo.userAuthModelList.size() > 0)
				{
					PPUserAuthModel oAuthModelTwitter;

					int oAuthlistCount = userInfo.userAuthModelList.size();
					for (int i = 0; i < oAuthlistCount; i++)
					{
						oAuthModelTwitter = userInfo.userAuthModelList.get(i);

						if (oAuthModelTwitter.sAppId.equalsIgnoreCase("2"))
						{
							deviceCommand.setTwitterStatus(1);
							twitterUserName = oAuthModelTwitter.sUserName;
							loadTwitterName();
							sendUiMessage(43);
							sendCommandMessage(43);
							break;
						}
					}
				}
				break;

			case 161:

				try
				{
					if (result == null)
					{
						CommonDialog.showErrorDialog(activityContext, 4);
					}
					else
					{
						if (result.equals("Wrong API key"))
						{
							Intent i = new Intent(activityContext, PPRegisterOrSigninActivity.class);
							startActivity(i);
							finish();
						}
						else
						{
							CommonDialog.showMessageDialog(activityContext, msg);
							if (arg2 == -5)
							{
								Logger.error(TAG, "REQ_PUT_DEVICE_PROPERTY_ERROR");
							}
						}
					}
				} catch (Exception e)
				{
					e.printStackTrace();
				}

				// The one-time link guard is reset whatever the failure, so the next successful
				// page can link again.
				twitterLinkSent = false;
				break;

			case 162:

				try
				{
					streamingRequested = false;
					CommonDialog.dismissProgressDialog();
					if (result != null && result.equals(getString(R.string.wrong_api_key)))
					{
						Intent i = new Intent(activityContext, PPRegisterOrSigninActivity.class);
						startActivity(i);
						finish();
					}

					Logger.error(TAG, "REQ_DEVICE_PROPERTY ERROR");

					if (arg2 == -2
							|| arg2 == -5
							|| arg2 == -7) {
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
					if (result != null && result.equals(getString(R.string.wrong_api_key)))
					{
						Intent i = new Intent(activityContext, PPRegisterOrSigninActivity.class);
						startActivity(i);
						finish();
					}
					streamingRequested = false;
					Logger.error(TAG, "REQ_GET_SYSTEM_PROPERTY ERROR");

					if (arg2 == -2
							|| arg2 == -5
							|| arg2 == -7) {
						Logger.error(TAG, "REQ_GET_SYSTEM_PROPERTY ERROR_CONNECTION");
					}
				} catch (Exception e)
				{
					e.printStackTrace();
				}
				break;

			case 170:

				try
				{
					CommonDialog.dismissProgressDialog();
					if (result != null && result.equals(getString(R.string.wrong_api_key)))
					{
						Intent i = new Intent(activityContext, PPRegisterOrSigninActivity.class);
						startActivity(i);
						finish();
					}

					Logger.error(TAG, "REQ_GET_SINGLE_DEVICE_PARAMETER ERROR");
					streamingRequested = false;

					if (arg2 == -2
							|| arg2 == -5
							|| arg2 == -7) {
						Logger.error(TAG, "REQ_GET_SINGLE_DEVICE_PARAMETER ERROR_CONNECTION");
					}
				} catch (Exception e)
				{
					e.printStackTrace();
				}
				break;

			default:
				break;
		}

		msg.recycle();
	}

	/**
	 * Returns true if the string has at least one ASCII space; null or a string without one gives
	 * false.
	 */
	public boolean containsSpace(String spaceCheck) {
		if (spaceCheck != null) {
			for (int i = 0; i < spaceCheck.length(); i++) {
				if (spaceCheck.charAt(i) == ' ') {
					return true;
				}
			}
		}
		return false;
	}

}
