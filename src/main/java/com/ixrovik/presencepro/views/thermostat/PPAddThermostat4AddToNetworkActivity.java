/*
 * Pairing screen that asks the gateway to permit joining and polls for a newly found device while
 * it is in the foreground. onResume registers requestHandler with DeviceManager under TAG and
 * calls schedulePolling, whose delayed runnables send permitJoining true and call
 * checkForNewDevice. Each reply with id 150, 151, 159 or 165 either moves to the finished screen,
 * when isNewDeviceFound is true, or schedules another round. onPause unregisters the handler,
 * cancels both runnables and sends permitJoining false. The waiting-connect button opens the
 * programming-mode screen.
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

public class PPAddThermostat4AddToNetworkActivity extends Activity implements ResponseListener {
	private static final String TAG = PPAddThermostat4AddToNetworkActivity.class.getSimpleName();
	private Button backButton = null;
	private Button waitingConnectButton = null;
	/**
	 * Shared DeviceManager singleton; every call made from this screen passes TAG, which also keys
	 * the handler registration.
	 */
	private final DeviceManager pairingManager = DeviceManager.getInstance();
	private final ActivityStack activityStack = ActivityStack.getInstance();

	private final ResponseHandler requestHandler = new ResponseHandler(this);
	private Runnable checkRunnable = null;
	private Runnable permitRunnable = null;
	
	/**
	 * Time in milliseconds of the last success with id 171. Because it starts at 0, the first
	 * schedulePolling call sends permitJoining.
	 */
	private long lastCommandTime = 0;
	private String gatewayId = null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.add_thermostat4_add_to_network);
		
		backButton = (Button) findViewById(R.id.btn_back);
		backButton.setOnClickListener(clickListener);
		waitingConnectButton = (Button) findViewById(R.id.btn_waiting_connect);
		waitingConnectButton.setOnClickListener(clickListener);
		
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
		// Both runnables are removed so that neither a permit request nor a device check fires
		// after the screen has left the foreground.
		requestHandler.removeCallbacks(checkRunnable);
		requestHandler.removeCallbacks(permitRunnable);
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
				
				// Polling stops here when a new device is found; otherwise the next round is
				// scheduled, so the loop goes on while replies with these ids keep arriving.
				if (pairingManager.isNewDeviceFound() == true) {
					reschedule = false;
					goToFinished();				
				}
				
				if (reschedule == true)	{
					schedulePolling();
					Logger.debug(TAG, "Check device");
				}
				
				Logger.debug(TAG, "=========== SUCCESS");
				break;
				
			case 171:
				// Recording this time makes schedulePolling skip re-sending permitJoining for the
				// next 60 seconds.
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
				// A failed check still schedules the next round, so an error does not end polling.
				schedulePolling();
				break;
				
			case 171:
				Logger.error(TAG, "REQ_PUT_SEND_COMMAND FAILURE");
				break;
		}
	}	
	
	public void goToFinished() {
		// Only the check runnable is cancelled here, and permitJoining false is sent before the
		// finished screen starts.
		requestHandler.removeCallbacks(checkRunnable);
		setPermitJoining(false);
		
		Intent intent = new Intent(PPAddThermostat4AddToNetworkActivity.this, PPAddThermostat6finishedActivity.class);
		intent.putExtra("GatewayId", gatewayId);
		startActivity(intent);	
	}
	
	/**
	 * Tells the gateway to enable or disable pairing
	 */
	public void setPermitJoining(final boolean permit) {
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

		// 60 * 1000 is 60000 ms. With lastCommandTime at 100000, a call at 150000 only reposts the
		// check after 5 s, while a call at 170000 also sends permitJoining true after 1 s.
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
			} else if (v == waitingConnectButton) {
				Intent intent = new Intent(PPAddThermostat4AddToNetworkActivity.this, PPAddThermostat5EnterProgrammingModeActivity.class);
				intent.putExtra("GatewayId", gatewayId);
				startActivity(intent);
			}
		}
	};	
}
