package com.ixrovik.presencepro.views.camera;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.net.wifi.WifiManager;
import android.opengl.GLSurfaceView;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;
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
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.ToggleButton;
import com.ixrovik.innogy.R;
import com.ixrovik.presencepro.PPApp;
import com.ixrovik.presencepro.device.WriteCallback;
import com.ixrovik.presencepro.camera.Camera1Controller;
import com.ixrovik.presencepro.camera.Camera2Controller;
import com.ixrovik.presencepro.alarm.CameraController;
import com.ixrovik.presencepro.alarm.TaskListener;
import com.ixrovik.presencepro.alarm.ToggleListener;
import com.ixrovik.presencepro.motion.MotionDetector;
import com.ixrovik.presencepro.util.CommandBuilder;
import com.ixrovik.presencepro.util.Logger;
import com.ixrovik.virtuoso.AppUtils;
import com.ixrovik.virtuoso.listeners.ResponseListener;
import com.ixrovik.virtuoso.managers.ServerManager;
import com.ixrovik.virtuoso.managers.UserSessionManager;
import com.ixrovik.virtuoso.models.PPDeviceCommand;

/**
 * Landscape local camera screen. It keeps the screen on, wires the option panels, picks a Camera1
 * or Camera2 controller for the GL view, creates wake and Wi-Fi locks, and registers a battery
 * receiver when monitoring is enabled.
 */
public class PPLocalCameraActivity extends PPLocalAutoDimActivity implements ToggleListener,
		TaskListener, WriteCallback, ResponseListener {

	public static final String TAG = PPLocalCameraActivity.class.getSimpleName();
	/**
	 * Both fields are static: they are shared by every instance and outlive the activity.
	 * deviceCommand is replaced each time setupViews runs, and httpCommandPending is set true near
	 * its end.
	 */
	public static boolean httpCommandPending = false;
	public static PPDeviceCommand deviceCommand = null;
	public LinearLayout blackoutLayout;
	public Context context = null;
	public Camera camera;
	public CameraController cameraController;
	SurfaceTexture.OnFrameAvailableListener frameAvailableListener =
			new SurfaceTexture.OnFrameAvailableListener() {
				@Override
				public void onFrameAvailable(SurfaceTexture surfaceTexture) {
					// cameraController is assigned near the end of setupViews, so this call needs
					// frames to arrive only after that point.
					cameraController.refresh();
				}
			};
	/**
	 * isSurfaceCreated turns true only in surfaceChanged with a non-null surface, never in
	 * surfaceCreated. It is therefore still false while startCamera runs for a new surface.
	 */
	SurfaceHolder.Callback surfaceCallback = new SurfaceHolder.Callback() {
		@Override
		public void surfaceDestroyed(SurfaceHolder holder) {
			Logger.debug(TAG, "surfaceDestroyed()<<");
			isSurfaceCreated = false;
			stopCamera();
		}

		@Override
		public void surfaceCreated(SurfaceHolder holder) {
			startCamera();
		}

		@Override
		public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
			if (holder.getSurface() != null) {
				surfaceHolder = holder;
				isSurfaceCreated = true;
			}
		}
	};
	Camera.PreviewCallback previewCallback = new Camera.PreviewCallback() {
		@Override
		public void onPreviewFrame(byte[] data, Camera camera) {
			// motionDetector starts as null, so preview frames are dropped until one is assigned.
			// Null or empty buffers are dropped as well.
			if (data != null && data.length != 0 && motionDetector != null) {
				motionDetector.processFrame(data);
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
	private PowerManager.WakeLock wakeLock = null;
	private WifiManager.WifiLock wifiLock = null;
	private SurfaceHolder surfaceHolder = null;
	private boolean isSurfaceCreated = false;
	/**
	 * Preview defaults are 320x240 at 30 fps; the camera controllers are built with the same
	 * 320x240 size.
	 */
	private int previewWidth = 320;
	private int previewHeight = 240;
	private int previewFps = 30;
	public final UserSessionManager virtuosoManager = UserSessionManager.getInstance();
	private final ServerManager appConfig = ServerManager.getInstance();
	private final Runnable hideRunnable = new Runnable() {
		@Override
		public void run() {
			startStreaming();
		}
	};
	public CameraHelper callback = null;

	public View cameraView = null;
	public View controlsView = null;
	public View controlsView2 = null;
	public View settingsPanelThree = null;
	public View settingsPanelFour = null;
	public boolean autoCountdownEnabled = true;
	private ImageView imageView = null;
	public View motionDetectionOption = null;
	public View advancedContainer = null;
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
	public EditText privacyWarningText = null;
	public View streamLayout = null;//TweetTwitterUserName ...
	public View overlayLayout2 = null; // TwitterWarning ...
	public View tweetLayout = null; //TwitterTweet ...
	public View sharedNameLayout = null; //TwitterSharedName
	public View twitterShareLayout = null;
	public TextView autoShareSubtext = null;
	public TextView cameraNameView = null;
	public TextView bitrateText = null;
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
	public Button dimScreenButton = null;
	public TextView signInEmailText = null;
	public EditText passwordEdit = null;
	private LinearLayout controlsLayout = null;
	public RelativeLayout signEmailLayout = null;
	public RelativeLayout signPasswordLayout = null;
	public View countdownContainer = null; // Count Down
	public View optionUiView = null;
	public View optionsView = null;
	public View cameraSwitchView = null; // switch Camera
	public View blackoutScreenView = null;
	public View cameraBackView = null;
	public View robotOptionView = null;
	public View kubiTipsView = null;
	public View playProgressLayout = null;
	public View surfaceTouchView = null;
	public View speakerVolumeLayout = null;
	public ToggleButton detectAudioToggle = null;
	public ToggleButton blackOutToggle = null;
	public ToggleButton allowAudioToggle = null;
	public ToggleButton allowVideoToggle = null;
	public ToggleButton allowRemoteToggle = null;
	public ToggleButton twitterAutoShareToggle = null;
	public ToggleButton twitterWarningToggle = null;
	public ToggleButton videoCallToggle = null;
	public ToggleButton recordFullVideoToggle = null;
	public ProgressBar progressBar = null;

	public RelativeLayout motionViewLayout = null;
	public RelativeLayout dummyLayout = null;
	private android.webkit.WebView authWebView = null;
	public LinearLayout footerLayout = null;
	private ProgressBar loadingBar = null;
	private ScrollView scrollView = null;
	public MotionDetector motionDetector = null;
	public String deviceId = null;
	public String cameraName = null;
	private String hostName = null;
	private String port = null;
	private String altHostName = null;
	private String altPort = null;
	private String passwordText = null;
	private Animation animation = null;
	public Animation fadeAnimation = null;
	public boolean batteryReceiverRegistered = false;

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
		deviceCommand.setCommandListner(commandListener);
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

		this.controlsView2 = findViewById(R.id.layout_option_main_streaming);
		controlsView2.setVisibility(View.GONE);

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

		this.audioView = findViewById(R.id.layout_option_twitter_connection);
		audioView.setOnClickListener(optionMenuClickListener);
		this.statusText = (TextView) audioView.findViewById(R.id.tv_twitter_connection_status);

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
		this.overlayLayout2 = findViewById(R.id.layout_twitter_warning);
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
		this.statusText2 = (TextView) findViewById(R.id.tv_MotionCounter);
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
		int InputType = android.text.InputType.TYPE_TEXT_VARIATION_PASSWORD;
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
		extraOptionText.setOnClickListener(clickListener);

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
				cameraController = new Camera2Controller(context, 320, 240, cameraListener, glView);
			}else{
				cameraController = new Camera1Controller(context, 320, 240, cameraListener, glView);
			}
		}else{
			cameraController = new Camera1Controller(context, 320, 240, cameraListener, glView);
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

	/**
	 * WebView reports progress from 0 to 100, which matches the loading bar's max of 100.
	 */
	private class ProgressChromeClient extends WebChromeClient {
		@Override
		public void onProgressChanged(WebView view, int newProgress) {
			setLoadingProgress(newProgress);
			super.onProgressChanged(view, newProgress);
		}
	}

}
