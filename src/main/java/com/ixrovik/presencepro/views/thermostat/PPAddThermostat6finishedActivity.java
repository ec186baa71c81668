/*
 * Final screen of the add-thermostat flow. Done closes the whole flow; Next runs a chain of
 * requests that picks the next setup screen for the new device. Next calls requestDeviceInfo, and
 * each success then continues the chain by id. On 165 the activated device is loaded and friends
 * are requested; on 291 goals are requested for the device type; on 275 the screen opens
 * scenarios, sharing or name editing. The handler stays registered with both managers only from
 * onResume to onPause.
 */
package com.ixrovik.presencepro.views.thermostat;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.Button;

import com.ixrovik.innogy.R;
import com.ixrovik.presencepro.CommonDialog;
import com.ixrovik.presencepro.util.ActivityStack;
import com.ixrovik.presencepro.util.Logger;
import com.ixrovik.presencepro.views.devices.PPDeviceNameEditActivity;
import com.ixrovik.presencepro.views.devices.PPOOBEDeviceSharingActivity;
import com.ixrovik.presencepro.views.devices.PPScenariosActivity;
import com.ixrovik.virtuoso.listeners.ResponseListener;
import com.ixrovik.virtuoso.managers.DeviceManager;
import com.ixrovik.virtuoso.managers.FriendsManager;
import com.ixrovik.virtuoso.models.PPDeviceInfoModel;
import com.ixrovik.virtuoso.requests.ResponseHandler;

public class PPAddThermostat6finishedActivity extends Activity implements ResponseListener {
	private static final String TAG = PPAddThermostat6finishedActivity.class.getSimpleName();
	private Button doneButton = null;
	private Button nextButton = null;
	private Context context = null;
	private final ActivityStack activityStack = ActivityStack.getInstance();
	private final DeviceManager deviceManager =  DeviceManager.getInstance();
	private final FriendsManager sharingManager = FriendsManager.getInstance();
	private final ResponseHandler requestHandler = new ResponseHandler(this);
	
	/**
	 * These three fields stay null until a 165 success finds an activated device, and are then
	 * passed to whichever screen opens next.
	 */
	private String deviceType = null;
	private String deviceId = null;
	private String deviceTitle = null;	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.add_thermostat6finished);
		context = this;
		
		doneButton = (Button) findViewById(R.id.btn_done);
		doneButton.setOnClickListener(clickListener);
		nextButton = (Button) findViewById(R.id.btn_next);
		nextButton.setOnClickListener(clickListener);
		
		activityStack.push(this);
		Logger.debug(TAG, "Thermostat registering is done...go to next steps");
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		deviceManager.addHandler(requestHandler, TAG);
		sharingManager.addHandler(requestHandler, TAG);
	}

	@Override
	protected void onPause() {
		super.onPause();
		deviceManager.removeHandler(TAG);
		sharingManager.removeHandler(TAG);
	}
	
	
	@Override
	public void onSuccess(int reqid, int arg1, int arg2, Object obj, String refid) {
		// Any progress dialog is dismissed on every success, before the id is checked.
		if (CommonDialog.isProgressShowing()) 
			CommonDialog.dismissProgressDialog();	
		
		switch (reqid) {			
			case 165:
				// The device must be loaded before the friends request so that deviceType is set
				// when the 291 reply asks for goals by type.
				loadActivatedDevice();
				sharingManager.requestFriends(TAG, "true");					
				Logger.debug(TAG, "REQ_GET_DEVICE_SEPARATE_INFO SUCCESS");
				break;
			
			case 275:
				if (CommonDialog.isProgressShowing()) 
					CommonDialog.dismissProgressDialog();
					
				// Picks the next screen: non-empty goals open scenarios; otherwise one or more
				// friends open sharing, and zero friends open name editing. For example, no goals
				// and two friends lead to the sharing screen.
				if (deviceManager.getDeviceGoals().isEmpty() == false)
					openScenarios();
				else {
					if (sharingManager != null)
						if (sharingManager.getFriends().size() > 0)
							openDeviceSharing();
						else
							openDeviceNameEdit();
					else
						openDeviceNameEdit();
				}
				
				Logger.debug(TAG, "REQ_GET_DEVICE_GOALS_BY_TYPE SUCCESS");
				
				break;
				
			case 291:	
				deviceManager.requestDeviceGoalsByType(TAG, deviceType);
				Logger.debug(TAG, "REQ_GET_FRIENDS SUCCESS");
				break;
		}
	}
	
	@Override
	public void onFailure(int reqid, int arg1, int arg2, Object obj, String refid) {
		Message msg = requestHandler.obtainMessage(reqid, arg1, arg2, obj);
		
		// A failure at any step is only logged, so the chain stops there until Next is tapped
		// again.
		switch (reqid) {
			case 165: 
				Logger.error(TAG, "REQ_GET_DEVICE_SEPARATE_INFO FAILURE");
				break;
				
			case 275:
				Logger.error(TAG, "REQ_GET_DEVICE_GOALS_BY_TYPE FAILURE");
				break;
				
			case 291:
				Logger.error(TAG, "REQ_GET_FRIENDS FAILURE");
				break;			
		}
		msg.recycle();
	}
	
	private void loadActivatedDevice() {
		// If the manager reports no activated device, the fields keep their previous values, which
		// are null on the first pass.
		PPDeviceInfoModel deviceInfo = deviceManager.getActivatedDevice();
		
		if (deviceInfo != null) {
			// The numeric device type is kept as a string because the goals request and the next
			// screens take it in that form.
			deviceType = Integer.toString(deviceInfo.nDeviceType);
			deviceTitle = deviceInfo.sDescription;
			
			deviceId = deviceInfo.sDeviceId;
		
			Logger.debug(TAG, "checkForNewSensor");
		}
	}
	
	private void openScenarios() {
		Intent intent = new Intent(context, PPScenariosActivity.class);
		intent.putExtra("DEVICEID", deviceId);
		intent.putExtra("TITLE", deviceTitle);
		intent.putExtra("DEVICETYPE", deviceType);
		intent.putExtra("isOOBE", true);
		startActivity(intent);
		
		Logger.debug(TAG, "moveToScenario");
	}
	
	private void openDeviceNameEdit() {
		Intent intent = new Intent(context, PPDeviceNameEditActivity.class);
		intent.putExtra("DEVICEID", deviceId);
		intent.putExtra("TITLE", deviceTitle);
		intent.putExtra("DEVICETYPE", deviceType);
		intent.putExtra("isOOBE", true);
		startActivity(intent);
		
		Logger.debug(TAG, "moveToDeviceName");
	}

	private void openDeviceSharing() {		
		// The sharing screen receives the same three values under its own key names (deviceName,
		// deviceType and deviceID) rather than TITLE, DEVICETYPE and DEVICEID.
		Intent intent = new Intent(context, PPOOBEDeviceSharingActivity.class);	
		intent.putExtra("deviceName", deviceTitle);
		intent.putExtra("deviceType", deviceType);
		intent.putExtra("deviceID", deviceId);
		intent.putExtra("isOOBE", true);
		startActivity(intent);
		Logger.debug(TAG, "moveToDeviceSharing");
	}		
	
	/* Event Listeners*/
	OnClickListener clickListener = new OnClickListener() {
		
		@SuppressLint("NewApi")
		@Override
		public void onClick(View v) {
			if (v == doneButton) {
				// Done calls finishAll on the shared ActivityStack, on which each screen of this
				// flow pushed itself in onCreate.
				activityStack.finishAll();
			} else if (v == nextButton) {
				// Next starts the request chain; no new screen opens until the 275 reply arrives.
				deviceManager.requestDeviceInfo(TAG);	
			}
		}
	};	
}
