/*
 * Waits until the phone has a working network again and the server status can be read, then asks
 * the server to register the device and opens step 4. Two Timer polls run on background threads:
 * one re-enables wifi every 2 seconds until the scanner reports a connection, the other loads the
 * status XML every 5 seconds and hands the result to WifiStatusHandler. A status message with what
 * 1 stops both polls, shows the loader and sends the register request. The register reply, success
 * or failure, arrives in onSuccess or onFailure and starts step 4 with the same deviceId. Both
 * polls stop on pause, back and cancel, and onResume restarts only those that were still running.
 */
package com.ixrovik.presencepro.views.lintalert;

import android.app.Activity;
import android.content.Context;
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
import com.ixrovik.virtuoso.listeners.ResponseListener;
import com.ixrovik.virtuoso.managers.DeviceManager;
import com.ixrovik.virtuoso.requests.ResponseHandler;

import java.lang.ref.WeakReference;
import java.util.Timer;
import java.util.TimerTask;

public class PPAddLintAlertWifiStep3Activity extends Activity implements ResponseListener {
    private static final String TAG = PPAddLintAlertWifiStep3Activity.class.getSimpleName();

    // Layouts
    private Button cancelButton = null;
    private Context context = null;

    // Timers and TimerTasks
    private Timer connectionTimer = null;
    private TimerTask connectionCheckTask = null;
    private Timer wifiTimer = null;
    private TimerTask wifiCheckTask = null;

    // Wifi and network
    private ServerClient wifiHelper = null;
    /**
     * Read once when the activity is constructed; every status load uses this value plus
     * "/cloud/xml/".
     */
    private String cloudBaseUrl = PPApp.getServerUrl();

    // Variables
    private String deviceId = null;
    private String statusText = null;
    private String statusMessage = null;
    private int attemptCount = 0;
    /**
     * Set in onPause only when the matching timer is still non-null, so onResume does not restart
     * a poll that already stopped itself after a connection or a successful status read.
     */
    private boolean connectionCheckPaused = false;
    private boolean wifiCheckPaused = false;

    // Managers
    private final DeviceManager deviceService = DeviceManager.getInstance();
    private final ActivityStack flowController = ActivityStack.getInstance();

    // Handlers
    private final WifiStatusHandler statusHandler = new WifiStatusHandler(this);
    private final ResponseHandler responseHandler = new ResponseHandler(this);


    View.OnClickListener cancelClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Cancel closes the flow through flowController and stops both polls, so no background
            // task keeps loading status or switching wifi on after the screen is gone.
            if (v == cancelButton) {
                flowController.finishAll();
                cancelConnectionTimers();
                cancelWifiTimers();
            }
        }
    };

    // On create
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.add_lint_alert_wifi_step3);
        context = this;
        flowController.push(this);

        // Configure wifi
        wifiHelper = new WifiSsidScanner();

        // Cancel button
        cancelButton = (Button) findViewById(R.id.btn_cancel);
        cancelButton.setOnClickListener(cancelClickListener);

        // Start checking the connection status every 5 seconds
        startConnectionCheck();

        // Save device ID
        if (getIntent().getExtras() != null) {
            // deviceId stays null when the intent has no extras, and is passed unchanged to
            // registerDevice and to step 4.
            deviceId = getIntent().getStringExtra("deviceId");
        }

        // Show loader
        CommonDialog.showProgressDialog(context, true);

        // Keep wifi enabled until it is connected
        startWifiCheck();
    }

    @Override
    protected void onResume() {
        super.onResume();
        deviceService.registerHandler(responseHandler, TAG);
        if (connectionCheckPaused) {
            connectionCheckPaused = false;
            startConnectionCheck();
        }
        if (wifiCheckPaused) {
            wifiCheckPaused = false;
            startWifiCheck();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Pausing stops both polls. onResume registers the response handler again and restarts
        // the polls that were running here.
        deviceService.unregisterHandler(TAG);
        connectionCheckPaused = connectionTimer != null;
        wifiCheckPaused = wifiTimer != null;
        cancelConnectionTimers();
        cancelWifiTimers();
    }

    // On back pressed, stop the timers and close the flow
    @Override
    public void onBackPressed() {
        // The polls are stopped here as well, even though onPause also stops them.
        super.onBackPressed();
        cancelConnectionTimers();
        cancelWifiTimers();
        flowController.finishAll();
    }

    @Override
    public void onSuccess(int reqId, int arg1, int arg2, Object obj, String tag) {
        // The loader is dismissed before the request type is checked, so it closes for every
        // reply.
        if (CommonDialog.isProgressShowing()) {
            CommonDialog.dismissProgressDialog();
        }
        switch (reqId) {
            // Per the log this is the register request; success opens step 4, which checks the
            // device list itself, and this activity is not finished here.
            case 150:
                Logger.debug(TAG, "REQ_POST_REGISTER_DEVICE SUCCESS");
                Intent intent = new Intent(context,
                        PPAddLintAlertWifiStep4Activity.class);
                intent.putExtra("deviceId", deviceId);
                startActivity(intent);
                break;
            default:
                break;
        }
    }

    @Override
    public void onFailure(int reqId, int arg1, int arg2, Object obj, String tag) {
        Message msg = responseHandler.obtainMessage(reqId, arg1, arg2, obj);
        if (CommonDialog.isProgressShowing()) {
            CommonDialog.dismissProgressDialog();
        }
        switch (reqId) {
            // A failed register also moves on to step 4, which re-requests the device list and
            // retries registration itself when the device is missing or offline.
            case 150:
                Logger.error(TAG, "REQ_POST_REGISTER_DEVICE FAILURE");
                Intent intent = new Intent(context,
                        PPAddLintAlertWifiStep4Activity.class);
                intent.putExtra("deviceId", deviceId);
                startActivity(intent);
                break;
            default:
                break;
        }
        msg.recycle();
    }

    private void startWifiCheck() {
        wifiTimer = new Timer();
        wifiCheckTask = new TimerTask() {
            @Override
            public void run() {
                // Runs on the Timer thread; while not connected it keeps switching wifi on, and
                // once connected it cancels its own timer, which nulls wifiTimer so onPause will
                // not mark this poll for restart.
                if (!wifiHelper.isConnected()) {
                    wifiHelper.setEnabled(true);
                    Logger.debug(TAG, "Check wifi every 2 sec");
                }
                else {
                    cancelWifiTimers();
                    Logger.debug(TAG, "Stop wifi timer");
                }
            }
        };

        // First check 8000 ms after scheduling, then every 2000 ms: at 8 s, 10 s, 12 s and so on.
        wifiTimer.schedule(wifiCheckTask, 8000, 2000L);
    }

    private void startConnectionCheck() {
        connectionTimer = new Timer();
        connectionCheckTask = new TimerTask() {
            @Override
            public void run() {
                Logger.debug(TAG, "checkConnection every 5sec");
                // Load the status XML; the result goes to statusHandler
                wifiHelper.load(cloudBaseUrl + "/cloud/xml/", statusHandler);
            }
        };

        // First load at 8 s, then every 5 s (8, 13, 18 s); each run starts a new load without
        // waiting for the previous answer.
        connectionTimer.schedule(connectionCheckTask, 8000, 5000L);
    }

    /**
     * Nulls each field after cancelling, so a repeated call does nothing and onPause can read
     * connectionTimer != null as "poll still running".
     */
    private synchronized void cancelConnectionTimers() {
        if (connectionCheckTask != null) {
            connectionCheckTask.cancel();
            connectionCheckTask = null;
        }
        if (connectionTimer != null) {
            connectionTimer.cancel();
            connectionTimer = null;
        }
    }

    /**
     * Synchronized because the wifi task calls this from the Timer thread while the UI callbacks
     * call it from the main thread; both cancel methods share the activity's monitor.
     */
    private synchronized void cancelWifiTimers() {
        if (wifiCheckTask != null) {
            wifiCheckTask.cancel();
            wifiCheckTask = null;
        }
        if (wifiTimer != null) {
            wifiTimer.cancel();
            wifiTimer = null;
        }
    }

    /*
     * Handles the results of the connection status check
     */
    private static class WifiStatusHandler extends Handler {
        /**
         * A weak reference keeps pending status messages from holding the activity; messages that
         * arrive after it is collected are ignored.
         */
        private final WeakReference<PPAddLintAlertWifiStep3Activity> activityRef;

        public WifiStatusHandler(PPAddLintAlertWifiStep3Activity activity) {
            activityRef = new WeakReference<PPAddLintAlertWifiStep3Activity>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            PPAddLintAlertWifiStep3Activity wkRef = activityRef.get();
            if (wkRef != null) {
                switch (msg.what) {
                    // Status could not be read, do not register
                    case 0:
                        // Nothing else happens here, so the 5 second poll keeps running and the
                        // status is read again on the next tick.
                        Logger.error(TAG, "STATUS ERROR");
                        break;
                    // Status was read, register
                    case 1:
                        Logger.debug(TAG, "STATUS SUCCESS");
                        // Both polls stop before the register request so that a later status read
                        // cannot send the request a second time.
                        wkRef.cancelConnectionTimers();
                        wkRef.cancelWifiTimers();
                        CommonDialog.showProgressDialog(wkRef.context, true);
                        wkRef.deviceService.registerDevice(TAG, wkRef.deviceId, "130");
                        break;
                    default:
                        Logger.error(TAG, "Unknown message");
                        break;
                }
            }
        }
    }
}
