/*
 * Programming-mode screen of the add-thermostat flow. It keeps pairing open, polls the gateway for
 * a new device, and opens the finished screen once one is found. It runs the same cycle as the
 * add-to-network screen: onResume registers requestHandler under TAG and calls schedulePolling.
 * Replies with id 150, 151, 159 or 165 either lead to goToFinished or reschedule, and onPause
 * unregisters, cancels both runnables and sends permitJoining false. Its only button finishes the
 * screen.
 */
package com.ixrovik.presencepro.views.thermostat;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.Button;

import com.ixrovik.innogy.R;
import com.ixrovik.presencepro.util.ActivityStack;
import com.ixrovik.presencepro.util.Logger;
import com.ixrovik.virtuoso.listeners.ResponseListener;
import com.ixrovik.virtuoso.managers.DeviceManager;
import com.ixrovik.virtuoso.requests.ResponseHandler;

public class PPAddThermostat5EnterProgrammingModeActivity extends Activity implements ResponseListener {
	private static final String TAG = PPAddThermostat5EnterProgrammingModeActivity.class.getSimpleName();
	private Button backButton = null;
	private final DeviceManager pairingManager = DeviceManager.getInstance();
	private final ActivityStack activityStack = ActivityStack.getInstance();

	/**
	 * requestHandler is both registered with DeviceManager and used to run the delayed permit and
	 * check runnables, so removing callbacks on it cancels pending polling.
	 */
	private final ResponseHandler requestHandler = new ResponseHandler(this);
	private Runnable checkRunnable = null;
	private Runnable permitRunnable = null;
	
	/**
	 * Set on a success with id 171. While less than 60 s have passed since then, schedulePolling
	 * does not post permitJoining again.
	 */
	private long lastCommandTime = 0;
	private String gatewayId = null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.add_thermostat5_enter_programming_mode);
		
		backButton = (Button) findViewById(R.id.btn_back);
		backButton.setOnClickListener(clickListener);
		
		Intent intent = getIntent();
		if (intent.getExtras().containsKey("GatewayId") == true)
			gatewayId = intent.getStringExtra("GatewayId");

		activityStack.push(this);
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		pairingManager.addHandler(requestHandler, TAG);
		schedulePolling();
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		pairingManager.removeHandler(TAG);
		requestHandler.removeCallbacks(checkRunnable);
		requestHandler.removeCallbacks(permitRunnable);
		// Pairing is switched off whenever the screen is paused, including when the finished
		// screen is started on top of it.
		setPermitJoining(false);
	}
	
	@Override
	public void onSuccess(int reqid, int arg1, int arg2, Object obj, String refid) {
		boolean reschedule = true;
		
		switch (reqid) {
			case 150:
			case 151:
			case 159:
			case 165:
				
				// isNewDeviceFound is read from the manager after each reply. A true value ends
				// polling and moves on; otherwise another check is posted.
				if (pairingManager.isNewDeviceFound() == true) {
					reschedule = false;
					goToFinished();				
				}
				
				if (reschedule == true)	{
					schedulePolling();
					Logger.debug(TAG, "Check device again");
				}
				
				Logger.debug(TAG, "=========== SUCCESS");
				break;
				
			case 171:
				lastCommandTime = System.currentTimeMillis();
				Logger.debug(TAG, "REQ_PUT_SEND_COMMAND");
				break;
		}
	}
	
	@Override
	public void onFailure(int reqid, int arg1, int arg2, Object obj, String refid) {
		switch (reqid) {
			case 150:
			case 151:
			case 159:
			case 165:
				Logger.error(TAG, "=========== FAILURE");
				// A failed check also reschedules, so failure does not end the polling cycle.
				schedulePolling();
				break;
				
			case 171:
				Logger.error(TAG, "REQ_PUT_SEND_COMMAND FAILURE");
				break;
		}
	}	
	
	public void goToFinished() {
		requestHandler.removeCallbacks(checkRunnable);
		setPermitJoining(false);
		
		Intent intent = new Intent(PPAddThermostat5EnterProgrammingModeActivity.this, PPAddThermostat6finishedActivity.class);
		intent.putExtra("GatewayId", gatewayId);
		startActivity(intent);	
	}
	
	/**
	 * Tells the gateway to enable or disable pairing
	 */
	public void setPermitJoining(final boolean permit) {
		// The flag goes to the gateway as the string true or false under the permitJoining
		// parameter, addressed by gatewayId.
		String sData = "false";
		if(permit)
			sData = "true";
		Logger.debug(TAG, "REQ_PUT_DEVICE_PARAMETER: PAIRING SENT");
		pairingManager.putDeviceParameter(TAG, "permitJoining", sData, gatewayId);
	}

	private void schedulePolling() {
		if (checkRunnable == null) {
			checkRunnable = new Runnable() {
				public void run() {
					pairingManager.checkForNewDevice(TAG);
				}
			};
		}
		if (permitRunnable == null) {
			permitRunnable = new Runnable() {
				public void run() {
					setPermitJoining(true);
				}
			};
		}

		// While lastCommandTime is still 0, any current time exceeds 60000 ms, so the first round
		// always posts the permit request 1 s ahead of the 5 s check.
		if (System.currentTimeMillis() > (lastCommandTime + 60 * 1000)) {
			requestHandler.postDelayed(permitRunnable, 1000);
		}
		
		requestHandler.postDelayed(checkRunnable, 5000);
	}
		
	/* Event Listeners*/
	OnClickListener clickListener = new OnClickListener() {
		@SuppressLint("NewApi")
		@Override
		public void onClick(View v) {
			if (v == backButton) {
				finish();
			}
		}
	};	
}
