/*
 * Shows a live IP camera stream in a full-screen landscape activity and lets the user rename the
 * camera. Opening or resuming the screen requests device info and host information; the 102 reply
 * picks out the streaming and device I/O servers and asks for a streaming session (601). That
 * reply leads to a user-info request (121), which leads to a device-properties request (162),
 * whose reply builds a CameraPlayer for the camera's video URL. The player's callbacks move a
 * progress overlay through numbered states. A network receiver and a delayed teardown handler
 * restart or stop the player when connectivity or playback fails.
 */
package com.ixrovik.presencepro.views.ipcamera;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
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
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.fastjson.JSONException;
import com.alibaba.fastjson.JSONObject;
import com.ixrovik.innogy.R;
import com.ixrovik.presencepro.CommonDialog;
import com.ixrovik.presencepro.PPApp;
import com.ixrovik.presencepro.alarm.MessageListener;
import com.ixrovik.presencepro.util.Logger;
import com.ixrovik.presencepro.views.PPRegisterOrSigninActivity;
import com.ixrovik.presencepro.views.camera.CameraPlayer;
import com.ixrovik.virtuoso.AppUtils;
import com.ixrovik.virtuoso.commands.CommandDispatcher;
import com.ixrovik.virtuoso.listeners.ResponseListener;
import com.ixrovik.virtuoso.managers.ConfigManager;
import com.ixrovik.virtuoso.managers.DeviceManager;
import com.ixrovik.virtuoso.managers.ServerManager;
import com.ixrovik.virtuoso.managers.UserSessionManager;
import com.ixrovik.virtuoso.models.PPConnectionSettingsModel;
import com.ixrovik.virtuoso.models.PPDeviceParameterInfoModel;
import com.ixrovik.virtuoso.models.PPDeviceParameterModel;
import com.ixrovik.virtuoso.models.PPStreamingInfo;
import com.ixrovik.virtuoso.requests.ResponseHandler;

import java.util.ArrayList;
import java.util.List;

/**
 * Receives two kinds of callbacks: request replies by reqid through ResponseListener, and player
 * events through MessageListener; the activity is passed twice to the CameraPlayer it creates.
 */
public class PPAmtkIPCameraViewerActivity extends Activity implements MessageListener, ResponseListener {
	/**
	 * Used as the key for adding and removing manager handlers, and as the tag on every outgoing
	 * request, so replies to this screen can be told apart.
	 */
	private static final String TAG = PPAmtkIPCameraViewerActivity.class.getSimpleName();
	/**
	 * Static so other code can test it without holding the activity; set true at the end of
	 * initViews and false in onBackPressed and onDestroy.
	 */
	public static boolean isViewerRunning = false;

	/**
	 * Static flag that lets onFailure(String) schedule only one delayed teardown at a time;
	 * onReady and onPause reset it.
	 */
	private static boolean errorPending = false;

	/**
	 * Set to this in onCreate and used for dialogs, toasts and intents.
	 */
	private Context context = null;

	// ----------------- Core Framework Attributes ---------
	private final ResponseHandler requestHandler = new ResponseHandler(this);
	/**
	 * Replies to requests sent here go to requestHandler, which is built on this activity and also
	 * registered with the four managers, so every reply lands in the onSuccess/onFailure switches
	 * below.
	 */
	private final CommandDispatcher requestSender = new CommandDispatcher(requestHandler);

	private final ConfigManager configManager = ConfigManager.getInstance();
	private final ServerManager serverManager = ServerManager.getInstance();

	public final DeviceManager deviceManager = DeviceManager.getInstance();

	public final UserSessionManager userSessionManager = UserSessionManager.getInstance();
	// ------------ End Core Framework Attributes ----------

	private final Handler uiHandler = new IpCameraViewerHandler(this);

	// =======================================================
	// ======= Camera Player Specific
	private CameraPlayer cameraPlayer;
	// ======= Camera Player Specific
	// =======================================================

	private PPStreamingInfo streamingInfo = null;

	/**
	 * Drawn at 0.4 alpha in its resting "option" state; resetOptionButton restores that look when
	 * the text reads "done".
	 */
	public Button optionButton = null;
	private EditText cameraNameField = null;

	private ViewGroup surfaceContainer = null;

	public ViewGroup optionsLayout = null;

	public ViewGroup backLayout = null;

	private ViewGroup nameLayout = null;

	private ViewGroup progressLayout = null;
	private ViewGroup cameraSwitchLayout = null;
	private ProgressBar playProgressBar = null;

	/**
	 * Both lists are replaced with empty lists on every startViewing call and later overwritten by
	 * the managers' results.
	 */
	private List<PPDeviceParameterModel> deviceParameters = null;
	private List<PPConnectionSettingsModel> connectionSettings = null;

	/**
	 * Bar position built up in steps of 10: state 0 sets 0, then states 1, 4 and 6 each add 10
	 * (10, 20, 30), and state 7 jumps to 100.
	 */
	private int progressValue = 0;

	private String deviceId = null;
	private String description = null;
	/**
	 * Text typed into the name field, sent as "desc" by updateDeviceDescription.
	 */
	private String editedDescription = null;

	private String deviceIoHost = null;
	private String deviceIoPort = null;

	private int deviceType = 0;

	/**
	 * Stays null until a 102 reply lists a "streaming" server; requestStreamingSession sends
	 * whatever value it holds at the time.
	 */
	private String streamingHost = null;
	private String streamingPort = null;

	private RelativeLayout disconnectionLayout = null;

	/**
	 * Holds the most recent message handed to uiHandler by sendCommand.
	 */
	private Message pendingMessage = null;
	/**
	 * Last state passed to updatePlayProgress; checkPlayProgress acts only when it is 7.
	 */
	private int progressState = 0;
	/**
	 * Guards against registering the network receiver twice and against unregistering it when it
	 * was never registered.
	 */
	private boolean receiverRegistered = false;
	private Animation progressAnimation = null;
	private ImageView shineImage = null;

	/**
	 * Set from the device's ipc.* parameters in loadDeviceParameters, where the value 1 means true
	 * and any other integer means false.
	 */
	private boolean zoomSupported = false;
	private boolean audioSupported = false;
	private boolean talkSupported = false;
	private boolean panTiltSupported = false;

	/**
	 * Non-null only while the three-second teardown from onFailure(String) may still be pending.
	 */
	private Handler errorHandler = null;

	/**
	 * removeCallbacksAndMessages(null) drops every runnable posted to this handler, so the pending
	 * teardown cannot run after playback recovers or the screen pauses.
	 */
	private void cancelPendingTeardown() {
		if (errorHandler != null) {
			errorHandler.removeCallbacksAndMessages(null);
			errorHandler = null;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// requestWindowFeature must come before setContentView; Android rejects feature requests
		// once content has been added.
		super.onCreate(savedInstanceState);

		requestWindowFeature(Window.FEATURE_NO_TITLE);

		setContentView(R.layout.activity_amtk_ipcamera_viewer);

		// Forces landscape and keeps the screen awake while the stream is shown.
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		context = this;

		// These flags are cleared in onBackPressed and in onDestroy.
		PPApp.preferences.setCameraViewerOpen(true);
		PPApp.preferences.setCameraViewerActive(true);

		// Runs once per creation; the network work waits for onResume so that each return to the
		// screen starts a fresh session.
		initViews();
	}

	/**
	 * Reads "type", "desc" and "DEVICE_ID" from the intent extras and mirrors each one into
	 * preferences; a missing key leaves the field at its default (0 or null), and a null deviceId
	 * is passed on to every later request.
	 */
	private void initViews() {
		Bundle bunExtras = getIntent().getExtras();

		if (bunExtras != null) {
			if (bunExtras.containsKey("type")) {
				deviceType = bunExtras.getInt("type");
				PPApp.preferences.setDeviceType(deviceType);
			}
			if (bunExtras.containsKey("desc")) {
				description = bunExtras.getString("desc");
				PPApp.preferences.setDeviceDescription(description);
			}
			if (bunExtras.containsKey("DEVICE_ID")) {
				deviceId = bunExtras.getString("DEVICE_ID");
				PPApp.preferences.setDeviceId(deviceId);
			}
		}
		playProgressBar = (ProgressBar) findViewById(R.id.pb_playProgress);
		playProgressBar.setProgress(0);

		optionsLayout = (ViewGroup) findViewById(R.id.layout_options);

		nameLayout = (ViewGroup) findViewById(R.id.layout_camera_name);
		nameLayout.setBackgroundResource(R.drawable.camera_setting_bg_round);

		backLayout = (ViewGroup) findViewById(R.id.layout_camera_back);

		cameraSwitchLayout = (ViewGroup) findViewById(R.id.lay_parent_btn_camera_switch);
		// The camera switch control is always hidden on this screen.
		cameraSwitchLayout.setVisibility(View.GONE);

		optionButton = (Button) findViewById(R.id.btn_camera_option);
		optionButton.setAlpha(0.4f);
		optionButton.setVisibility(View.VISIBLE);

		cameraNameField = (EditText) findViewById(R.id.camera_name);
		// Shows the description passed in the intent; editing it is handled by setupNameEditor.
		cameraNameField.setText(description);

		disconnectionLayout = (RelativeLayout) findViewById(R.id.rl_dummy_disconnection);

		surfaceContainer = (ViewGroup) findViewById(R.id.surfaceview);

		setupNameIcon();

		nameLayout.setOnClickListener(clickListener);
		backLayout.setOnClickListener(clickListener);
		optionButton.setOnClickListener(clickListener);

		setupNameEditor();

		// Ten-second shine animation started by startViewing and hidden by onReady once the player
		// is up.
		progressAnimation = AnimationUtils.loadAnimation(context, R.anim.progress_anim);
		progressAnimation.setDuration(10000);
		shineImage = (ImageView) findViewById(R.id.iv_shine);

		isViewerRunning = true;
	}

	@Override
	public void onResume() {
		// Each resume restarts the whole request chain, registers requestHandler with each manager
		// under TAG, and registers the connectivity receiver; onPause undoes all three.
		super.onResume();

		startViewing();

		serverManager.addHandler(requestHandler, TAG);
		deviceManager.addHandler(requestHandler, TAG);
		userSessionManager.addHandler(requestHandler, TAG);
		configManager.addHandler(requestHandler, TAG);

		IntentFilter m_IntentFilter = new IntentFilter();
		m_IntentFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);

		if (!receiverRegistered) {
			registerReceiver(networkReceiver, m_IntentFilter);
			receiverRegistered = true;
		}
	}

	/**
	 * Resets the streaming state and then either shows a blocking error dialog (no network) or
	 * starts the chain. The 102 reply to the host request drives everything else.
	 */
	public void startViewing() {
		shineImage.startAnimation(progressAnimation);

		streamingInfo = new PPStreamingInfo();
		deviceParameters = new ArrayList<>();
		connectionSettings = new ArrayList<>();

		if (!AppUtils.isNetworkAvailable())
			showCommunicationError();
		else {
			// The camera's parameters (its stream address), polled from here on by the 170 reply.
			deviceManager.requestDeviceInfo(TAG, deviceId);
			// The reply (102) fills in the server addresses and leads to the streaming session
			// request.
			serverManager.requestHostInformation(TAG, deviceId, null);
		}
	}

	private void setupNameIcon() {
		TextView iconCameraName = (TextView) findViewById(R.id.iv_camera_name);
		iconCameraName.setTypeface(PPApp.iconTypeface);
		// Shows a glyph from the app's icon font rather than plain text.
		iconCameraName.setText("\uea15");
	}

	/**
	 * Only flips the button back when its text equals the localized "done" string; in any other
	 * state it leaves the text and alpha alone.
	 */
	private void resetOptionButton() {
		String done = PPApp.appContext.getString(R.string.option_camera_btn_done);
		String option = PPApp.appContext.getString(R.string.option_camera_btn_option);
		if (optionButton.getText() != null) {
			if (optionButton.getText().equals(done)) {
				optionButton.setText(option);
				optionButton.setAlpha(0.4f);
			}
		}
	}

	/**
	 * Puts the cursor after the last character and forces the soft keyboard open so the name can
	 * be edited right away.
	 */
	private void focusCameraName() {
		cameraNameField.requestFocus();
		cameraNameField.setSelection(cameraNameField.length());
		InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_IMPLICIT_ONLY);
	}

	/**
	 * Shared by the back layout, the option button and the name layout; the ids are matched in the
	 * switch below.
	 */
	View.OnClickListener clickListener = new View.OnClickListener() {

		@Override
		public void onClick(View clickedView) {
			int id = clickedView.getId();

			switch (id) {
				case R.id.layout_camera_back:
					onBackPressed();
					break;

				case R.id.btn_camera_option:
					// 10: view mode, 11: option mode
					if (optionsLayout.getVisibility() == View.VISIBLE)
						sendCommand(10);
					else
						sendCommand(11);
					break;

				case R.id.layout_camera_name:
					focusCameraName();
					break;

				case R.id.camera_name:
					focusCameraName();
					break;
			}
		}
	};

	/**
	 * Message.obtain takes a message from Android's pool; uiHandler handles it later on its
	 * looper, not during this call.
	 */
	private void sendCommand(int cmd) {
		pendingMessage = Message.obtain();
		pendingMessage.what = cmd;
		uiHandler.sendMessage(pendingMessage);
	}

	/**
	 * Listens for connectivity changes: a restored network requests a new streaming session, while
	 * a lost one shows the no-network state and stops the player.
	 */
	BroadcastReceiver networkReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {

			// Registering for CONNECTIVITY_ACTION delivers the last sticky broadcast at once;
			// skipping it keeps each onResume from firing a second session request.
			if (isInitialStickyBroadcast())
				return;

			ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo activeNetwork = cm.getActiveNetworkInfo();

			if (activeNetwork != null) {

				// Reuses the streaming host and port stored from the last 102 reply; no new host
				// lookup is made here.
				requestStreamingSession();
				Toast.makeText(PPAmtkIPCameraViewerActivity.this.context, "Network Connected", Toast.LENGTH_SHORT).show();

				Logger.debug(TAG, "Network Connected");
			} else {
				Toast.makeText(PPAmtkIPCameraViewerActivity.this.context, "Network Disconnected", Toast.LENGTH_SHORT).show();
				Logger.debug(TAG, "Network Disconnected");
				// State 8 shows the "no network" text and empties the bar.
				updatePlayProgress(8);
				if (cameraPlayer != null) {
					cameraPlayer.release();
					cameraPlayer = null;
				}

				ViewGroup mContainer = (ViewGroup) findViewById(R.id.surfaceview);

				// Only the container's second child is removed; its first child stays.
				if (mContainer.getChildAt(1) != null) {
					mContainer.removeViewAt(1);
				}
			}
		}
	};

	/**
	 * Because && binds tighter than ||, the save runs on an Enter key event or on the IME Done
	 * action even when event is null. Returning false lets the default editor handling run as
	 * well.
	 */
	public void setupNameEditor() {
		cameraNameField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				if (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER || actionId == EditorInfo.IME_ACTION_DONE) {

					cameraNameField.clearFocus();
					editedDescription = cameraNameField.getText().toString();
					// Sends request 154; its reply is only logged, so the field keeps showing the
					// edited text whatever the server answers.
					updateDeviceDescription();

					// Hide soft keyboard
					InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
				}
				return false;
			}
		});
	}

	/**
	 * Rebuilds the player from the cached device parameters. Only the first model whose id matches
	 * deviceId is scanned, because of the break. If nothing matches, or no "ipc.highVideoUrl"
	 * entry exists, mPath stays null and that null is passed to play. Capability values go through
	 * Integer.parseInt: "1" gives true, "0" or "2" give false, and a non-numeric value throws.
	 */
	private void loadDeviceParameters() {

		if (cameraPlayer != null) {
			cameraPlayer.release();
			cameraPlayer = null;
		}

		String mPath = null;

		deviceParameters = deviceManager.getDeviceParameters();

		for (PPDeviceParameterModel dpm : deviceParameters) {
			// getDeviceId is called on each model, so a model with a null id would throw here
			// before the comparison.
			if (!dpm.getDeviceId().equals(deviceId))
				continue;

			for (PPDeviceParameterInfoModel dpim : dpm.getDeviceParametersInfoModel()) {
				if (dpim.getName().equals("ipc.highVideoUrl"))
					mPath = dpim.getValue();

				if (dpim.getName().equals("ipc.zoomSupport")) {//1:zoom,0:no zoom
					int value = Integer.parseInt(dpim.getValue());
					zoomSupported = (value == 1);
				}

				if (dpim.getName().equals("ipc.ptSupport")) {
					int value = Integer.parseInt(dpim.getValue());
					panTiltSupported = (value == 1);
				}

				if (dpim.getName().equals("ipc.talkSupport")) {
					int value = Integer.parseInt(dpim.getValue());
					talkSupported = (value == 1);
				}

				if (dpim.getName().equals("ipc.audioSupport")) {
					int value = Integer.parseInt(dpim.getValue());
					audioSupported = (value == 1);
				}
			}
			break;
		}

		// The player was released at the top of this method, so this branch always builds a new
		// one: prepare, then play the chosen URL.
		if (cameraPlayer == null) {
			cameraPlayer = new CameraPlayer(this, this);
			cameraPlayer.prepare();
			cameraPlayer.play(mPath);
		}
	}

	/**
	 * Used wherever playback must stop; nulling the field lets later code test whether a player
	 * exists.
	 */
	private void releaseCameraPlayer() {
		if (cameraPlayer != null) {
			cameraPlayer.release();
			cameraPlayer = null;
		}
	}

	@Override
	public void onPause() {
		// Removing handlers by TAG stops replies from reaching a paused screen. Playback is torn
		// down here, not in onStop.
		super.onPause();

		serverManager.removeHandler(TAG);
		deviceManager.removeHandler(TAG);
		userSessionManager.removeHandler(TAG);
		configManager.removeHandler(TAG);

		try {
			if (receiverRegistered) {
				// unregisterReceiver throws IllegalArgumentException for a receiver that is not
				// registered; that case is caught and logged.
				unregisterReceiver(networkReceiver);
				receiverRegistered = false;
			}
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		}

		releaseCameraPlayer();

		// Clearing the flag after cancelling the teardown lets the first failure after the next
		// resume schedule one again.
		cancelPendingTeardown();
		errorPending = false;
	}

	@Override
	public void onDestroy() {
		// Clears the same flags as onBackPressed, so they end up false whichever way the activity
		// is closed.
		isViewerRunning = false;
		PPApp.preferences.setCameraViewerOpen(false);
		PPApp.preferences.setCameraViewerActive(false);

		super.onDestroy();
	}

	@Override
	public void onBackPressed() {
		// The default back action finishes the activity; the player is released and the progress
		// overlay is hidden (state 10) right after.
		super.onBackPressed();

		PPApp.preferences.setCameraViewerOpen(false);
		PPApp.preferences.setCameraViewerActive(false);

		releaseCameraPlayer();

		updatePlayProgress(10);
		isViewerRunning = false;
	}

	/**
	 * Moves the overlay to a numbered state. Every call hides the continue button and any visible
	 * disconnection layout. States 0, 1, 4, 6, 7, 8 and 10 are handled; any other value only does
	 * those two hides. States 4 and 6 change the text and bar but not the visibility, so the
	 * overlay stays as state 1 left it.
	 */
	private void updatePlayProgress(int progress) {

		progressState = progress;

		progressLayout = (ViewGroup) findViewById(R.id.lay_playProgress);

		Button m_btnContinueWatching = (Button) progressLayout.findViewById(R.id.btn_continue_watching);
		m_btnContinueWatching.setVisibility(View.GONE);

		TextView tv_Progress = (TextView) progressLayout.findViewById(R.id.tv_playProgress);

		if (disconnectionLayout.getVisibility() == View.VISIBLE)
			disconnectionLayout.setVisibility(View.GONE);

		switch (progress) {
			case 0:
				progressLayout.setVisibility(View.VISIBLE);
				tv_Progress.setText(getString(R.string.state_contacting_server));
				if (playProgressBar != null) {
					progressValue = 0;
					playProgressBar.setProgress(progressValue);
				}
				resetOptionButton();
				break;
			case 1:
				progressLayout.setVisibility(View.VISIBLE);
				tv_Progress.setText(getString(R.string.state_connecting_camera));
				if (playProgressBar != null)
					playProgressBar.setProgress(progressValue += 10);
				break;
			case 4:
				tv_Progress.setText(getString(R.string.state_setup_player));
				if (playProgressBar != null)
					playProgressBar.setProgress(progressValue += 10);
				break;
			case 6:
				tv_Progress.setText(getString(R.string.state_start_player));
				if (playProgressBar != null)
					playProgressBar.setProgress(progressValue += 10);
				break;
			case 7:
				if (playProgressBar != null)
					playProgressBar.setProgress(100);
				progressLayout.setVisibility(View.GONE);
				// progressState was just set to 7, so checkPlayProgress acts as well and also
				// sends command 62; a single ready event sends 62 to uiHandler twice.
				checkPlayProgress();
				sendCommand(62);
				break;
			case 8:
				progressLayout.setVisibility(View.VISIBLE);
				tv_Progress.setText(getString(R.string.text_state_no_network));
				if (playProgressBar != null)
					playProgressBar.setProgress(0);
				break;
			case 10:
				progressLayout.setVisibility(View.GONE);
				break;

		}
	}

	/**
	 * Acts only when the last state was 7 (playing): it hides the continue button and the overlay
	 * and sends command 62.
	 */
	private void checkPlayProgress() {
		if (progressState == 7) {
			progressLayout = (ViewGroup) findViewById(R.id.lay_playProgress);

			Button m_btnContinueWatching = (Button) progressLayout.findViewById(R.id.btn_continue_watching);
			m_btnContinueWatching.setVisibility(View.GONE);

			sendCommand(62);
			progressLayout.setVisibility(View.GONE);
		}
	}

	/**
	 * Passes touches straight to the default dispatch; overriding it gives one place to intercept
	 * touches.
	 */
	@Override
	public boolean dispatchTouchEvent(MotionEvent m_MotionEvent) {
		return super.dispatchTouchEvent(m_MotionEvent);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {

		return super.onTouchEvent(event);
	}

	@Override
	public void onSuccess(int reqid, int arg1, int arg2, Object result, String tag) {
		switch (reqid) {

			case 121: // REQ_USER_INFO
				Logger.debug(TAG, "REQ_USER_INFO SUCCESS");
				deviceManager.requestDeviceProperties(TAG, deviceId);
				break;

			case 122: // REQ_UPDATE_USER_INFO
				Logger.debug(TAG, "REQ_UPDATE_USER_INFO_SUCCESS");
				break;
			case 102: // REQ_GET_HOST_INFORMATION
				connectionSettings = serverManager.getConnectionSettings();
				// ///////////////////////////
				// ////// DeviceIO server
				// ////////////////////
				for (int i = 0; i < connectionSettings.size(); i++) {
					for (int j = 0; j < connectionSettings.get(i).getServerInformation().size(); j++) {
						/************  DeviceIO parses ************/
						if (connectionSettings.get(i).getServerInformation().get(j).getType().equals("deviceio")) {
							String sSSLDeviceIo;
							if (connectionSettings.get(i).getServerInformation().get(j).getSsl().equalsIgnoreCase("true")) {
								sSSLDeviceIo = "true";
								deviceIoHost = "https://" + connectionSettings.get(i).getServerInformation().get(j).getHost();
							} else {
								sSSLDeviceIo = "false";
								deviceIoHost = "http://" + connectionSettings.get(i).getServerInformation().get(j).getHost();
							}
							deviceIoPort = connectionSettings.get(i).getServerInformation().get(j).getPort();
							PPApp.preferences.setDeviceIoHost(deviceIoHost);
							PPApp.preferences.setDeviceIoPort(deviceIoPort);
							PPApp.preferences.setDeviceIoSsl(sSSLDeviceIo);
							Logger.debug(TAG, "device io,  sHostName = " + deviceIoHost);
							Logger.debug(TAG, "device io,  sPortNum = " + deviceIoPort);
							Logger.debug(TAG, "device io,  sSSL = " + sSSLDeviceIo);
						} /************  END DeviceIO parses ***********/
						if (connectionSettings.get(i).getServerInformation().get(j).getType().equals("streaming")) {
							if (connectionSettings.get(i).getServerInformation().get(j).getSsl().equalsIgnoreCase("true"))
								streamingHost = "https://" + connectionSettings.get(i).getServerInformation().get(j).getHost();
							else
								streamingHost = "http://" + connectionSettings.get(i).getServerInformation().get(j).getHost();
							streamingPort = connectionSettings.get(i).getServerInformation().get(j).getPort();
							Logger.debug("PPVideoCallViewer", "Streaming,  HostStreaming = " + streamingHost);
							Logger.debug("PPVideoCallViewer", "Streaming,  PortStreaming  = " + streamingPort);
						}
					}
				}
				// Resets the bar to 0 and shows "contacting server" before asking for the session
				// with the hosts just parsed.
				updatePlayProgress(0);
				requestStreamingSession();
				Logger.debug(TAG, "REQ_GET_HOST_INFORMATION SUCCESS");
				break;

			case 601: // REQ_GET_STREAMING_SESSION_VIEWER
				CommonDialog.dismissProgressDialog();
				Logger.debug(TAG, "REQ_GET_STREAMING_SESSION_VIEWER SUCCESS");
				try {
					// Moves to state 1 (bar at 10) and asks for user info, whose 121 reply
					// requests the device properties.
					updatePlayProgress(1);
					userSessionManager.requestUserInfo(TAG, null, null);
					optionsLayout.setVisibility(View.GONE);
				} catch (Exception e) {
					e.printStackTrace();
				}
				break;

			// An exception from loadDeviceParameters skips CommonDialog.dismissProgressDialog() below.
			case 162: // REQ_GET_DEVICE_PROPERTY
				try {
					loadDeviceParameters();
					Logger.debug(TAG, "REQ_GET_DEVICE_PROPERTY SUCCESS");
					CommonDialog.dismissProgressDialog();
				} catch (Exception e) {
					e.printStackTrace();
				}
				break;
			case 161: // REQ_PUT_DEVICE_PROPERTY
				Logger.debug(TAG, "REQ_PUT_DEVICE_PROPERTY_SUCCESS");
				break;
			case 154: // REQ_PUT_UPDATE_DEVICE
				Logger.debug(TAG, "REQ_PUT_UPDATE_DEVICE");
				break;
			case 170:
				// Each 170 reply, success or failure, sends a new device info request.
				deviceManager.requestDeviceInfo(TAG, deviceId);
				break;
			case 200: // REQ_GET_SYSTEM_PROPERTY
				try {
					Logger.debug(TAG, "REQ_GET_SYSTEM_PROPERTY SUCCESS");
					deviceManager.requestDeviceProperties(TAG, deviceId);
				} catch (Exception e) {
					e.printStackTrace();
				}
				break;
		}
	}

	@Override
	public void onFailure(int reqid, int arg1, int arg2, Object result, String tag) {

		// The message carries the reply's reqid, args and result so CommonDialog.showMessageDialog
		// can show them; it goes back to the pool at the end of the method.
		Message msg = requestHandler.obtainMessage(reqid, arg1, arg2, result);

		switch (reqid) {

			case 121: // REQ_USER_INFO
				CommonDialog.dismissProgressDialog();
				Logger.error(TAG, "REQ_USER_INFO ERROR");
				// The arg2 values -2, -5 and -7 are logged as connection errors; other values get
				// only the general log line.
				if ((arg2 == -2) || (arg2 == -5) || (arg2 == -7)) {
					Logger.error(TAG, "REQ_USER_INFO ERROR_CONNECTION");
				}
				break;

			case 122: // REQ_UPDATE_USER_INFO
				try {
					if (result == null) {
						CommonDialog.showErrorDialog(context, 4);
					} else if (result.equals("Wrong API key")) {
						Intent i = new Intent(context, PPRegisterOrSigninActivity.class);
						startActivity(i);
						finish();
					} else {
						CommonDialog.showMessageDialog(context, msg);

						if (arg2 == -5)
							Logger.error(TAG, "REQ_UPDATE_USER_INFO_ERROR");
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				break;

			case 601: // REQ_GET_STREAMING_SESSION_VIEWER
				CommonDialog.dismissProgressDialog();
				// finish() does not return early, so the log lines below still run after the
				// sign-in screen is started.
				if (result != null && result.equals(getString(R.string.wrong_api_key))) {
					Intent i = new Intent(context, PPRegisterOrSigninActivity.class);
					startActivity(i);
					finish();
				}
				Logger.error(TAG, "REQ_GET_STREAMING_SESSION_VIEWER ERROR");
				if ((arg2 == -2) || (arg2 == -5) || (arg2 == -7)) {
					Logger.error(TAG, "REQ_GET_STREAMING_SESSION_VIEWER ERROR_CONNECTION");
				}
				break;

			case 162: // REQ_GET_DEVICE_PROPERTY
				try {
					CommonDialog.dismissProgressDialog();

					if (result != null && result.equals(getString(R.string.wrong_api_key))) {
						Intent i = new Intent(context, PPRegisterOrSigninActivity.class);
						startActivity(i);
						finish();
					}
					Logger.error(TAG, "REQ_DEVICE_PROPERTY ERROR");
					if ((arg2 == -2) || (arg2 == -5) || (arg2 == -7)) {
						Logger.error(TAG, "REQ_DEVICE_PROPERTY ERROR_CONNECTION");
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				break;

			case 102: // REQ_GET_HOST_INFORMATION
				Logger.debug(TAG, "REQ_GET_HOST_INFORMATION ERROR");
				break;

			case 161: // REQ_PUT_DEVICE_PROPERTY
				try {
					if (result == null) {
						CommonDialog.showErrorDialog(context, 4);
					} else if (result.equals("Wrong API key")) {
						Intent i = new Intent(context, PPRegisterOrSigninActivity.class);
						startActivity(i);
						finish();
					} else {
						CommonDialog.showMessageDialog(context, msg);

						if (arg2 == -5)
							Logger.error(TAG, "REQ_PUT_DEVICE_PROPERTY_ERROR");
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				break;

			case 154: // REQ_PUT_UPDATE_DEVICE
				Logger.error(TAG, "REQ_PUT_UPDATE_DEVICE ERROR");
				break;

			case 170:
				deviceManager.requestDeviceInfo(TAG, deviceId);
				break;

			case 200: // REQ_GET_SYSTEM_PROPERTY
				try {
					CommonDialog.dismissProgressDialog();

					if (result != null && result.equals(getString(R.string.wrong_api_key))) {
						Intent i = new Intent(context, PPRegisterOrSigninActivity.class);
						startActivity(i);
						finish();
					}

					Logger.error(TAG, "REQ_GET_SYSTEM_PROPERTY ERROR");
					if ((arg2 == -2) || (arg2 == -5) || (arg2 == -7)) {
						Logger.error(TAG, "REQ_GET_SYSTEM_PROPERTY ERROR_CONNECTION");
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				break;
		}
		msg.recycle();
	}

	@Override
	public void onReady() {
		shineImage.setVisibility(View.GONE);
		updatePlayProgress(7);

		cancelPendingTeardown();
		errorPending = false;
	}

	@Override
	public void onSuccess(String message) {
		updatePlayProgress(6);
	}

	@Override
	public void onWarning(String message) {
		Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
		releaseCameraPlayer();
	}

	@Override
	public void onInfo(String message) {

	}

	@Override
	public void onFailure(String ex) {
		if (!errorPending) {
			errorPending = true;
			Handler mHandler = new Handler();
			errorHandler = mHandler;
			mHandler.postDelayed(new Runnable() {
				@Override
				public void run() {
					if (cameraPlayer != null) {
						cameraPlayer.release();
						cameraPlayer = null;
					}

					ViewGroup mContainer = (ViewGroup) findViewById(R.id.surfaceview);

					if (mContainer.getChildAt(1) != null) {
						mContainer.removeViewAt(1);
					}
					Logger.debug(TAG, "onPlayerEngineError Runnable");
					sendCommand(5);
				}
			}, 3000);

			sendCommand(61);

		}
	}

	/**
	 * Not cancelable: the only way out is the dismiss button, which finishes the activity.
	 */
	private void showCommunicationError() {
		AlertDialog.Builder alt_bld = new AlertDialog.Builder(context);
		alt_bld.setMessage(R.string.communication_error).setCancelable(false).setPositiveButton(getString(R.string.dismiss), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int id) {
				finish();
			}
		});

		AlertDialog alert = alt_bld.create();
		alert.show();
	}

	/**
	 * Builds the 601 request from the stored streaming host and port, the user key from
	 * preferences, deviceId and TAG; streamingInfo from the last startViewing goes with it, and
	 * the reply arrives in onSuccess/onFailure as reqid 601.
	 */
	private void requestStreamingSession() {
		JSONObject jsonObj = new JSONObject();

		try {
			jsonObj.put("HostName", streamingHost);
			jsonObj.put("Port", streamingPort);
			jsonObj.put("UserKey", PPApp.preferences.getUserKey());
			jsonObj.put("deviceId", deviceId);
			jsonObj.put("TAG", TAG);

			requestSender.sendStreamingRequest(601, jsonObj, streamingInfo);
		} catch (JSONException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Sends two objects for request 154: one with the user key and device id, and one with only
	 * the new "desc" value.
	 */
	private void updateDeviceDescription() {
		JSONObject jsonObj = new JSONObject();
		JSONObject jsonObjDevice = new JSONObject();

		try {
			jsonObj.put("UserKey", PPApp.preferences.getUserKey());
			jsonObj.put("deviceId", deviceId);
			jsonObjDevice.put("desc", editedDescription);
		} catch (JSONException e) {
			e.printStackTrace();
		}

		requestSender.sendUpdateRequest(154, jsonObj, jsonObjDevice);
	}
}
