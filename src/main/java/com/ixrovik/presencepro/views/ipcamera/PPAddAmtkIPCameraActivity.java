/*
 * Finds an IP camera that answers at the network's public IP, gets admin credentials for it and
 * registers it with the server. IpCameraDiscovery runs the network requests and reports each step
 * to CameraHandler: the public IP is found, then ports are probed until a camera answers, then the
 * default admin login is tried, which sets authType and a default name and shows the found-camera
 * layout. The buttons open the password or name edit screen for a result, and onActivityResult
 * turns those results into more camera requests or into registerCamera. The server's answer
 * reaches onSuccess or onFailure while the activity is resumed.
 */
package com.ixrovik.presencepro.views.ipcamera;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONException;
import com.alibaba.fastjson.JSONObject;
import com.ixrovik.innogy.R;
import com.ixrovik.presencepro.CommonDialog;
import com.ixrovik.presencepro.PPApp;
import com.ixrovik.presencepro.util.Logger;
import com.ixrovik.virtuoso.AppUtils;
import com.ixrovik.virtuoso.listeners.ResponseListener;
import com.ixrovik.virtuoso.managers.DeviceManager;
import com.ixrovik.virtuoso.requests.ResponseHandler;

import java.lang.ref.WeakReference;
import java.util.List;

/**
 * Amtk IPCamera connection activity class.
 *
 */
public class PPAddAmtkIPCameraActivity extends Activity implements ResponseListener{
	/** The constant TAG. */
	private static final String TAG = PPAddAmtkIPCameraActivity.class.getSimpleName();

	/** The Camera searcher. */
	private IpCameraDiscovery cameraSearcher = null;

	/** The Handler. */
	private final CameraHandler handler = new CameraHandler(this);

	/** Variable declaration */
	private Button cancelButton = null;
	private Button settingsButton = null;
	private Button okayButton = null;
	private String publicIp = null;
	private TextView iconView = null;
	private TextView titleView = null;
	private String port = null;
	private String adminUser = null;
	private String cameraName = null;
	private String adminPassword = null;
	private String deviceTypeId = null;
	private String propertiesJson = null;
	private String title = null;
	private ProgressBar searchProgress = null;
	private RelativeLayout connectWifiLayout = null;
	private RelativeLayout searchCameraLayout = null;
	private RelativeLayout foundCameraLayout = null;
	private Context context = null;
	/**
	 * Port the next probe targets; starts at 50 and is advanced and wrapped by CameraHandler.
	 */
	private int searchPort = 50;
	/**
	 * Search steps shown on searchProgress; counts from 0 to 100 and then starts over.
	 */
	private int progressCounter = 0;
	/**
	 * Last authorization code from CameraHandler (3, 4 or 5); 3 sends both buttons to password
	 * request 1.
	 */
	private int authType = 0;

	/** The Server listener. */
	private final ResponseHandler serverListener = new ResponseHandler(this);

	/** The Device Manager. */
	private DeviceManager deviceManager =  DeviceManager.getInstance();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_addamtk_ipcamera);

		context = this; //set context

		/** Get intent title */
		title = getIntent().getStringExtra("title");

		/** Page title */
		titleView = (TextView)findViewById(R.id.tv_title);
		titleView.setText(title);

		/** Initialize Button */
		cancelButton = (Button)findViewById(R.id.btn_cancel);
		cancelButton.setOnClickListener(buttonClickListener);
		settingsButton = (Button)findViewById(R.id.btn_settings);
		settingsButton.setOnClickListener(buttonClickListener);
		okayButton = (Button)findViewById(R.id.btn_okay);
		okayButton.setOnClickListener(buttonClickListener);

		/** Initialize Layout */
		connectWifiLayout = (RelativeLayout)findViewById(R.id.rl_connect_wifi);
		searchCameraLayout = (RelativeLayout)findViewById(R.id.rl_search_camera);
		foundCameraLayout = (RelativeLayout)findViewById(R.id.rl_found_ipcamera);

		/** Initialize ProgressBar */
		searchProgress = (ProgressBar)findViewById(R.id.pb_search);
		searchProgress.setProgress(0);
		searchProgress.setMax(100);

		/* Check WIFI connection */
		if (!AppUtils.isWifiConnected()) {
			// Without Wi-Fi the connect-Wi-Fi layout replaces the search layout, but the public IP
			// lookup below still starts.
			connectWifiLayout.setVisibility(View.VISIBLE);
			searchCameraLayout.setVisibility(View.GONE);
		}

		iconView = (TextView)findViewById(R.id.tv_device_name);
		iconView = (TextView)findViewById(R.id.iv_device_icon);
		iconView.setTypeface(PPApp.iconTypeface);

		/* 7002 is the IP camera device type */
		String icon = deviceManager.getDeviceIcon(7002);		
		iconView.setText(icon);

		/* Create the IP camera Discovery Class to look for camera */
		cameraSearcher = new IpCameraDiscovery(handler);
		/* Get Public IP */
		cameraSearcher.fetchPublicIp();
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Removing by TAG undoes the addListener call made in onResume.
		deviceManager.removeListener(TAG);
	}

	@Override
	protected void onResume() {
		super.onResume();
		deviceManager.addListener(serverListener, TAG);
	}

	@Override
	protected void onDestroy() {
		// Stops outstanding camera requests and drops queued handler messages, so no discovery
		// result is acted on after the screen is gone.
		if (cameraSearcher != null)
			cameraSearcher.cancelRequests();
		handler.removeCallbacksAndMessages(null);
		super.onDestroy();
	}

	/**
	 * Open the open password settings screen
	 */
	private void openPasswordActivity(int requestCode) {
		// Both request codes open the same screen with the current authType; the code only tells
		// onActivityResult which camera request to send with the returned credentials.
		Intent i = new Intent(this, PPAmtkIPCameraPasswordActivity.class);
		i.putExtra("currentAuthType", authType);

		switch (requestCode) {
		case 1: // new admin user name / password
			startActivityForResult(i,1);

			break;

		case 2: // existing admin
			startActivityForResult(i,2);

			break;

		default:
			Logger.error(TAG, "ERROR ON BUTTON RESULT!");

			break;
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// Each request code acts only on its own result code: 1 with 3, 2 with 6, 4 with 5. Any
		// other result code for these requests does nothing.
		switch (requestCode) {
		case 1:
			if(resultCode == 3) {		
				if (data != null)
				{
					adminUser = data.getStringExtra("userName");
					adminPassword = data.getStringExtra("password");
					
					// The credentials stay in the fields because registerCamera later sends them
					// to the server.
					cameraSearcher.addAdminUser(publicIp, 
							"/pwdgrp.cgi",  port, adminUser, adminPassword);
					
					Logger.debug(TAG, "Request new admin");
				}
			}

			break;

		case 2:
			if(resultCode == 6) {

				if (data != null)
				{
					adminUser = data.getStringExtra("userName");
					adminPassword = data.getStringExtra("password");

					cameraSearcher.authenticateExistingAdmin(publicIp, 
							"/param.cgi",  port, adminUser, adminPassword);
					
					Logger.debug(TAG, "Request authorization existing admin");
				}
			}
			break;

		case 4: // camera name edit
			// Result code 5 is the one the name edit screen sets on Done. Registration runs even
			// without data, using the cameraName already held, and the progress dialog stays up
			// until onSuccess or onFailure closes it.
			if (resultCode == 5) {
				if (data != null)
				{
					cameraName = data.getStringExtra("cameraName");

					Logger.debug(TAG, "Camera name = " + cameraName);
				}

				/* Register IPCamera to the server */
				registerCamera();	

				/** Set progress dialog on screen */
				CommonDialog.showProgressDialog(context, false);
			}

			break;

		default:
			Logger.error(TAG, "INVALID IPCAMERA_USER_NAME_PASSWORD_RESULT");

			break;
		}
	}

	/** Define Button click listner interface */
	View.OnClickListener buttonClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			switch(v.getId()) {
			case R.id.btn_cancel:
				// Cancels pending camera requests before closing; onDestroy cancels them as well
				// when the screen ends some other way.
				cameraSearcher.cancelRequests();
				finish();

				break;

			case R.id.btn_settings:

				if (authType == 3)
					openPasswordActivity(1);
				else
					openPasswordActivity(2);

				break;

			case R.id.btn_okay:

				// With authType 3 Okay goes to the new-admin password request like Settings;
				// otherwise it moves straight on to naming the camera.
				if (authType == 3)
					openPasswordActivity(1);
				else
					openNameEditActivity();

				break;

			default:
				Logger.error(TAG, "ERROR ON BUTTON RESULT!");

				break;
			}
		}
	};

	/**
	 * Handle messages from the IP camera thread.
	 *
	 */
	private static class CameraHandler extends Handler {
		/** Weak reference to the enclosing Add Camera activity */
		private final WeakReference<PPAddAmtkIPCameraActivity> activityRef;

		/**
		 * Constructor to allow the passing in of enclosing the Add Amtk IP Camera activity
		 * @param activity The activity to pass to the interior fields.
		 */
		public CameraHandler(PPAddAmtkIPCameraActivity activity){
			// Only a weak reference is held, so queued messages don't keep a closed activity
			// alive.
			activityRef = new WeakReference<PPAddAmtkIPCameraActivity>(activity);
		}

		@Override
		public void handleMessage(Message msg) {
			/** Reference the instance of the activity */
			PPAddAmtkIPCameraActivity wkRef = activityRef.get();

			// If the activity has already been collected, the message is ignored.
			if (wkRef != null){

				switch (msg.what) {
				/************* Initialization message*********************/
				case 0: // public IP obtained
					// Without an IP in the message, publicIp keeps its earlier value (null on the
					// first run) and probing still starts at searchPort.
					if (msg.obj != null) {
						wkRef.publicIp = (String)msg.obj;
						Logger.debug(TAG, "GET PUBLIC IP = " + wkRef.publicIp);
					}

					wkRef.cameraSearcher.probeCamera(wkRef.publicIp,  wkRef.searchPort);

					break;

				// No probe is sent after a failed lookup, so the search ends here and the layouts
				// stay as they are.
				case -1: // failed to get public IP
					Logger.debug(TAG, "FAIL_GET_PUBLIC_IP");

					Toast.makeText(wkRef.context, wkRef.getString(R.string.find_public_ip_error), Toast.LENGTH_SHORT).show();

					break;
				/************* Initialization message*********************/

				/**************** PRE-AUTHORIZATION PROCESS ******************************/
				case 1: // camera found
					// arg1 carries the port the camera answered on; 0 leaves port at its earlier
					// value.
					if (msg.arg1 != 0) {
						wkRef.port = Integer.toString(msg.arg1);
						Logger.debug(TAG, "GET PUBLIC IP = " + wkRef.publicIp);
					}

					Logger.debug(TAG, "FOUND_IPCAMERA");

					// Tries the default admin with an empty password; the outcome comes back as
					// one of the authorization messages handled below.
					wkRef.cameraSearcher.authenticateDefaultAdmin(wkRef.publicIp, "/param.cgi",
							wkRef.port, "admin", "");

					break;

				case 2: // keep searching on the next port

					// One step per failed probe: the bar gets the count and the count then rises,
					// so after 100 steps the bar reads 99 and the next message resets the count to
					// 0 without moving the bar.
					if (wkRef.progressCounter < 100)
						wkRef.searchProgress.setProgress(wkRef.progressCounter++);
					else
						wkRef.progressCounter = 0;

					// Probing walks the ports upward and wraps around. The first probe is at 50,
					// the next ones at 51 through 100, and the message after port 100 restarts at
					// 50. This repeats until a camera is found or the screen closes and stops the requests.
					if (wkRef.searchPort < 100) {
						wkRef.searchPort++;

						Logger.debug(TAG, "Finding IP = " + wkRef.publicIp + "....Finding PORT = " + wkRef.searchPort);

						Logger.debug(TAG, "CONTINUE_FIND_IPCAMERA MOVE TO NEXT PORT");

						wkRef.cameraSearcher.probeCamera(wkRef.publicIp,  wkRef.searchPort);
					}
					else if (wkRef.searchPort == 100) {
						Logger.debug(TAG, "RESTART_FIND_IPCAMERA MOVE TO NEXT PORT");

						wkRef.searchPort = 50;

						wkRef.cameraSearcher.probeCamera(wkRef.publicIp,  wkRef.searchPort);
					}

					break;

					/****************** Exception handle process **************************/
				case -2:
					Logger.debug(TAG, "EXCEPTION_GET_PUBLIC_IP");

					Toast.makeText(wkRef.context, wkRef.getString(R.string.find_public_ip_error), Toast.LENGTH_SHORT).show();

					break;

				// These exceptions are only logged; no further request is sent and the screen
				// stays where it is.
				case -3:
					Logger.error(TAG, "GET_USER_AUTHORIZATION_EXCEPTION");

					break;

				case -5:
					Logger.error(TAG, "GET_ADD_ADMIN_AUTHORIZATION_EXCEPTION");

					break;

				case -6:
					Logger.error(TAG, "GET_EXISTING_ADMIN_AUTHORIZATION_EXCEPTION");

					break;
					/****************** Exception handle process **************************/

				case 3: // user authorization / new admin / existing admin requests
				case 4:
				case 5:
					// The message code itself becomes authType, which the Settings and Okay
					// buttons read later.
					wkRef.authType = msg.what;

					if (msg.obj != null) {
						List<String> userInfoList = (List<String>)msg.obj;
						// The default name is the value of the camera's Brand.ProdNbr entry in the
						// returned list.
						wkRef.cameraName = wkRef.findDefaultCameraName("Brand.ProdNbr", userInfoList);
					}

					// Each of the three codes switches from the search view to the found-camera
					// view, with or without a list.
					wkRef.foundCameraLayout.setVisibility(View.VISIBLE);
					wkRef.searchCameraLayout.setVisibility(View.GONE);

					Logger.debug(TAG, "GET_USER_AUTHORIZATION");

					break;
				}
			}
		}
	}

	@Override
	public void onSuccess(int reqid, int arg1, int arg2, Object result,
			String tag) {
		// Only request 150, sent by registerCamera, is handled; success closes the dialog shown in
		// onActivityResult and finishes the screen.
		switch (reqid) {
		case 150: // register device request
			/** Dismiss progress dialog */
			if(CommonDialog.isProgressShowing())
				CommonDialog.dismissProgressDialog();

			Logger.debug(TAG, "REQ_POST_REGISTER_DEVICE SUCCESS result:" + result);

			finish();

			break;

		default:
			Logger.error(TAG, "Unknown message in IPCamera server communications handler.");
			break;
		}
	}

	@Override
	public void onFailure(int reqid, int arg1, int arg2, Object result,
			String tag) {
		switch (reqid) {
		case 150: // register device request
		{
			/** Dismiss progress dialog */
			if(CommonDialog.isProgressShowing())
				CommonDialog.dismissProgressDialog();

			Logger.error(TAG, "REQ_POST_REGISTER_DEVICE ERROR:" + result);		

			// The failure result is cast to a String and shown to the user; the screen stays open.
			String error = (String)result;

			Toast.makeText(context, error, Toast.LENGTH_LONG).show();

			break;
		}

		default:
			Logger.error(TAG, "Unknown message in IPCamera server communications handler.");
			break;
		}
	}

	/**
	 * Returns the text after the first '=' in the first entry containing cameraModel, or "" when
	 * none matches. Example: "Brand.ProdNbr=M3011" gives "M3011"; an entry without '=' gets
	 * indexOf -1 and is returned whole.
	 */
	private String findDefaultCameraName(String cameraModel, List<String> userInfo)
	{
		int beginIndex =0;
		int endIndex = 0;
		String result = "";

		for (String currentInfo : userInfo)
		{
			if(currentInfo.contains(cameraModel))
			{
				beginIndex = currentInfo.indexOf("=");
				endIndex = currentInfo.length();

				result = currentInfo.substring(beginIndex + 1, endIndex);

				Logger.debug(TAG, "Default Camera Name = " + result);

				return result;
			}			
		}

		return result;
	}

	/**
	 * Request code 4 makes onActivityResult register the camera once this screen returns result 5;
	 * the current default name is the starting text.
	 */
	private void openNameEditActivity()
	{
		Intent intent = new Intent(this, PPAmtkCameraNameEditActivity.class);
		intent.putExtra("cameraName", cameraName);
		startActivityForResult(intent, 4);
	}

	/**
	 * Builds {"properties":[...]} from four name/value pairs for IP, port, admin user and
	 * password, then sends it with cameraName as device type 7002.
	 */
	private void registerCamera() {
		JSONObject joProperties = null;
		JSONArray jaProperties = null;
		JSONObject joIPAddress = null;
		JSONObject joPort = null;
		JSONObject joAdmin = null;
		JSONObject joPassword = null;

		try {
			deviceTypeId = "7002";

			joProperties = new JSONObject();

			jaProperties = new JSONArray();

			joIPAddress = new JSONObject();
			joIPAddress.put("name", "ipc.ipAddress");
			joIPAddress.put("value", publicIp);

			joPort = new JSONObject();
			joPort.put("name", "ipc.port");
			joPort.put("value", port);

			joAdmin = new JSONObject();
			joAdmin.put("name", "ipc.admin");
			joAdmin.put("value", adminUser);	

			joPassword = new JSONObject();
			joPassword.put("name", "ipc.adminPassword");
			joPassword.put("value", adminPassword);	

			jaProperties.add(joIPAddress);
			jaProperties.add(joPort);
			jaProperties.add(joAdmin);
			jaProperties.add(joPassword);

			joProperties.put("properties", jaProperties);

			propertiesJson = joProperties.toString();
		} catch (JSONException e) {
			// A failure is only logged; registration still goes out with whatever propertiesJson
			// held before.
			e.printStackTrace();
			Logger.error(TAG, e.getLocalizedMessage());
		}

		Logger.debug(TAG, "====== Camera properties information =====");	
		Logger.debug(TAG, "Public IP = " + publicIp);	
		Logger.debug(TAG, "Port = " + port);	
		Logger.debug(TAG, "User = " + adminUser);	
		Logger.debug(TAG, "Password = ****");
		Logger.debug(TAG, "==========================================");	

		/** Register device to the server */
		deviceManager.registerIpCamera(TAG, deviceTypeId, cameraName, propertiesJson);		
	}
}
