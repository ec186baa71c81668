/*
 * Starts a Wi-Fi SSID scan and, depending on its outcome, moves to the Wi-Fi step two screen,
 * shows an error, or retries. onCreate may start a scan and show a progress dialog. The scanner is
 * given a StatusHandler, whose handleMessage dismisses the dialog and branches on msg.what: 1
 * stores the SSID list and opens Wi-Fi step two, 0 shows a dialog whose OK calls finishAll(), and
 * -1 schedules one more scan 8 seconds later. That scan is scheduled only when this screen is
 * reported as the top activity. The timer and task fields hold at most one pending retry, and
 * stopTimer clears them.
 */
package com.ixrovik.presencepro.views.lintalert;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.widget.Button;

import com.ixrovik.innogy.R;
import com.ixrovik.presencepro.CommonDialog;
import com.ixrovik.presencepro.PPApp;
import com.ixrovik.presencepro.alarm.ServerClient;
import com.ixrovik.presencepro.net.WifiSsidScanner;
import com.ixrovik.presencepro.util.ActivityStack;
import com.ixrovik.presencepro.util.Logger;
import com.ixrovik.virtuoso.AppUtils;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

public class PPAddLintAlertWifiStep1Activity extends Activity{
	private Button backButton;
	private Context context;
	/**
	 * Each Timer created by startTimer runs at most one delayed scan. A new Timer is made for
	 * every retry.
	 */
	private Timer timer = null;
	private TimerTask timerTask = null;
    private ServerClient scanner = null;
    
	private final StatusHandler handler = new StatusHandler(this);
	private final ActivityStack appManager = ActivityStack.getInstance();
	
	/**
	 * This is static, so the last successful list is shared by all instances and outlives this
	 * activity. It is replaced only when a success message carries a non-null obj.
	 */
	private static ArrayList<String> ssidList = new ArrayList<String>();
	
	@Override 
	protected void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.add_lint_alert_wifi_step1);
		
		context = this;
        scanner = new WifiSsidScanner();
		
		backButton = (Button) findViewById(R.id.btn_back);
		backButton.setOnClickListener(clickListener);	
		
		appManager.push(this);
		
		// A scan starts on creation only when the settings allow it. Otherwise, nothing polls
		// until onRestart schedules the delayed scan.
		if (PPApp.settings.shouldStartStatus()) {
			startStatusPolling();
			Logger.debug("PPAddLintAlertWifiStep1Activity", "onCreate start status");
		}
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		Logger.debug("PPAddLintAlertWifiStep1Activity", "onRestart start status");
		// Cancelling first keeps at most one pending scan when the screen is restarted more than
		// once.
		stopTimer();
		startTimer();
	}
	
	@Override
	protected void onPause(){
		super.onPause();
		
		// The paused flag is set here and is cleared again by step one's onCreate.
		PPApp.settings.setLintAlertPaused(true);
	}
	
	@Override public void onBackPressed() {
		super.onBackPressed();
		// The pending retry is cancelled so that no scan fires after the user backs out.
		stopTimer();
	}	
	
	private void startStatusPolling() {
        // Without a network, no scan is requested and no progress dialog appears.
        if (AppUtils.isNetworkAvailable()) {
            scanner.scanNetworks(handler);
            // The dialog is dismissed by handleMessage for any message, even if the activity is
            // gone.
            CommonDialog.showProgressDialog(context,true);
        }
    }	
	
	// Requests the status again after 8 seconds
	private void startTimer() {
		timer = new Timer();
		timerTask = new TimerTask() {
			@Override
			public void run() {
				Logger.debug("PPAddLintAlertWifiStep1Activity", "startWithTimer status");
				scanner.scanNetworks(handler);
			}
		};
		// This runs once after 8000 ms on the Timer's own thread. Further retries come only from
		// case -1 calling startTimer again.
		timer.schedule(timerTask, 8000L);
	}	
	
	private void stopTimer() {
		// Both fields are null-checked, so stopTimer works when nothing is scheduled and can run
		// several times in a row.
		if(timer != null){
			timer.cancel();
			timer = null;
		}
		
		if (timerTask != null){
			timerTask.cancel();
			timerTask = null;
		}

	}	

	private static class StatusHandler extends Handler
	{
		/**
		 * The weak reference stops a pending message from keeping a finished activity alive. If it
		 * is cleared, only the progress dialog is dismissed.
		 */
		private final WeakReference<PPAddLintAlertWifiStep1Activity> activityRef;

		public StatusHandler(PPAddLintAlertWifiStep1Activity activity) {
			activityRef = new WeakReference<PPAddLintAlertWifiStep1Activity>(activity);
		}
		@Override
		public void handleMessage(Message msg) {
			PPAddLintAlertWifiStep1Activity wkRef = activityRef.get();
			
			if (CommonDialog.isProgressShowing()) {
				CommonDialog.dismissProgressDialog();
			}
			
			if (wkRef != null)
			{
				switch(msg.what) {
					// Navigation happens even when msg.obj is null, and in that case ssidList
					// keeps its earlier contents.
					case 1 :
						Logger.debug("PPAddLintAlertWifiStep1Activity", "STATUS_SUCCESS");
						wkRef.stopTimer();
						if(msg.obj != null){
							ssidList = (ArrayList<String>)msg.obj;
							for(String ssid : ssidList){
								Logger.debug("PPAddLintAlertWifiStep1Activity", "RECEIVED ssid = "+ssid);
							}
						}
						Intent intent = new Intent(wkRef.context, 
								PPAddLintAlertWifiStep2Activity.class);
						wkRef.startActivity(intent);
						break;
					case 0:					
						// The dialog's OK button calls appManager.finishAll() rather than just
						// closing the dialog.
						wkRef.showErrorDialog(wkRef.getResources().getString(R.string.lint_alert_error));
						Logger.error("PPAddLintAlertWifiStep1Activity", "STATUS_ERROR");
						break;
					case -1:
						Logger.error("PPAddLintAlertWifiStep1Activity", "STATUS_EXCEPTION");
						Logger.debug("PPAddLintAlertWifiStep1Activity", "TopActivity == "+AppUtils.getTopActivity(wkRef.context));
						String sTopActivity = AppUtils.getTopActivity(wkRef.context);
						wkRef.stopTimer();
						// This retries only while this screen is on top. For example, if the user
						// has moved to another app, the timer is stopped and not restarted.
						if(sTopActivity != null && sTopActivity.contains("PPAddLintAlertWifiStep1Activity")){
							wkRef.startTimer();
						}
						break;					
					
					default :
						Logger.error("PPAddLintAlertWifiStep1Activity", "Unknown message");
						break;
				}
			}
		}
	}


	View.OnClickListener clickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			if(v == backButton) {
				// finish() does not stop the timer by itself, so the pending task is also
				// cancelled here.
				finish();
				stopTimer();
			}
		}
	};
	
	private void showErrorDialog(String msg){

		AlertDialog.Builder alt_bld = new AlertDialog.Builder(this);
		alt_bld.setMessage(msg)
				.setCancelable(false)
					.setPositiveButton(getString(R.string.alert_common_okay),
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int id) {
									appManager.finishAll();
								}
							});

		AlertDialog alert = alt_bld.create();
		alert.show();

	}	
	
}
