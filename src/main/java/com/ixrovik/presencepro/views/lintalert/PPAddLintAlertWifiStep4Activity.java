/*
 * Checks that the newly registered device appears as connected in the account's device list, and
 * re-registers it on a delay until it does. onCreate requests the list; each list reply (151) goes
 * through isDeviceOnline, which leads to the success views when the device is connected and
 * otherwise to a one-shot register retry 8 seconds later. Each successful register reply (150)
 * requests the list again, so the steps repeat as list, wait 8 s, register, list. retryCount only
 * decides whether the loader is shown during this cycle. Pausing drops a pending retry, and
 * onResume replaces it with a fresh list request.
 */
package com.ixrovik.presencepro.views.lintalert;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.ixrovik.innogy.R;
import com.ixrovik.presencepro.CommonDialog;
import com.ixrovik.presencepro.util.ActivityStack;
import com.ixrovik.presencepro.util.Logger;
import com.ixrovik.virtuoso.listeners.ResponseListener;
import com.ixrovik.virtuoso.managers.DeviceManager;
import com.ixrovik.virtuoso.models.PPDeviceInfoModel;
import com.ixrovik.virtuoso.requests.ResponseHandler;

import java.util.Timer;
import java.util.TimerTask;

public class PPAddLintAlertWifiStep4Activity extends Activity implements ResponseListener {
    private static final String TAG = PPAddLintAlertWifiStep4Activity.class.getSimpleName();

    // Layouts
    private Button cancelButton = null;
    private Button okayButton = null;
    private TextView verifyDoneText = null;
    private TextView verifyText = null;
    private TextView deviceVerifiedText = null;
    private TextView instructionText = null;

    // Variables
    private String deviceId = null;
    private Context context = null;
    private boolean deviceFound = false;
    /**
     * Set in onPause when registerTimer is non-null, meaning a retry was scheduled since the last
     * list check, whether or not it has fired yet; onResume then requests the list instead of
     * restoring the timer.
     */
    private boolean retryPending = false;

    // Timers and TimerTasks
    private Timer registerTimer = null;
    private TimerTask registerTask = null;

    // Retry counters
    private int retryCount = 0;

    // Managers
    private final DeviceManager deviceService = DeviceManager.getInstance();
    private final ActivityStack flowController = ActivityStack.getInstance();

    // Handlers
    private final ResponseHandler responseHandler = new ResponseHandler(this);


    View.OnClickListener cancelClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Cancel and okay share this listener; both close the flow and drop any scheduled
            // retry.
            if (v == cancelButton || v == okayButton) {
                flowController.finishAll();
                cancelRegisterRetry();
            }
        }
    };

    // On create
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.add_lint_alert_wifi_step4);
        context = this;
        flowController.push(this);

        // Cancel button
        cancelButton = (Button) findViewById(R.id.btn_cancel);
        cancelButton.setOnClickListener(cancelClickListener);

        // Okay button
        okayButton = (Button) findViewById(R.id.btn_okay);
        okayButton.setOnClickListener(cancelClickListener);

        verifyText = (TextView) findViewById(R.id.tv_verify);
        verifyDoneText = (TextView) findViewById(R.id.tv_verify_done);
        deviceVerifiedText = (TextView) findViewById(R.id.tv_device_verified);
        instructionText = (TextView) findViewById(R.id.tv_step4_instruction);

        // Save device ID
        if (getIntent().getExtras() != null) {
            deviceId = getIntent().getStringExtra("deviceId");
        }

        // Get the list of devices of account.
        // If the Lint alert is online, give successful verification screen
        // If the Lint alert is not online, register again then refresh the device list
        Logger.debug(TAG, "Attempting to verify device...");
        // The reply is handled in onSuccess under 151, which decides between the success views and
        // a retry.
        deviceService.requestDeviceList(TAG);
        CommonDialog.showProgressDialog(context, true);
    }

    @Override
    protected void onResume() {
        super.onResume();
        deviceService.registerHandler(responseHandler, TAG);
        retryCount = 0;
        if (retryPending) {
            retryPending = false;
            deviceService.requestDeviceList(TAG);
            CommonDialog.showProgressDialog(context, true);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Because the timer field is not cleared after the one-shot task runs, this stays true
        // from scheduling until the next list reply cancels it.
        if (registerTimer != null) {
            retryPending = true;
            cancelRegisterRetry();
        }
        deviceService.unregisterHandler(TAG);
    }

    @Override
    public void onSuccess(int reqId, int arg1, int arg2, Object obj, String tag) {
        if (CommonDialog.isProgressShowing()) {
            CommonDialog.dismissProgressDialog();
        }
        switch (reqId) {
            case 150:
                Logger.debug(TAG, "REQ_POST_REGISTER_DEVICE SUCCESS");
                deviceService.requestDeviceList(TAG);
                // Example: after the third retry retryCount is 3, so the list is requested again
                // but no loader is shown.
                if (retryCount < 3) {
                    CommonDialog.showProgressDialog(context, true);
                }
                break;
            case 151:
                // Besides testing the connection, this call sets deviceFound when the ID is in the
                // list, which selects the branch below on later replies.
                if (isDeviceOnline(deviceId)) {
                    Logger.debug(TAG, "Verification successful! End of Lint alert OOBE");
                    deviceVerifiedText.setVisibility(View.VISIBLE);
                    verifyDoneText.setVisibility(View.VISIBLE);
                    okayButton.setVisibility(View.VISIBLE);
                    verifyText.setVisibility(View.GONE);
                    instructionText.setVisibility(View.GONE);
                }
                else {
                    // Not in the list at all; the else branch covers a device that is listed but
                    // offline, and both schedule the same retry.
                    if (!deviceFound) {
                        Logger.debug(TAG, "Device not found!");
                        // Cancelling first keeps at most one retry timer, since
                        // scheduleRegisterRetry overwrites the fields without stopping the old
                        // timer.
                        cancelRegisterRetry();
                        scheduleRegisterRetry();
                        // Example: with retryCount 0, 1 or 2 the loader is shown; from 3 onward it
                        // is dismissed if still visible.
                        if(retryCount < 3) {
                            CommonDialog.showProgressDialog(context, true);
                        }
                        else if (CommonDialog.isProgressShowing()) {
                            CommonDialog.dismissProgressDialog();
                        }
                    }
                    else {
                        if (!isDeviceOnline(deviceId)) {
                            Logger.debug(TAG, "Device not connected!");
                            cancelRegisterRetry();
                            scheduleRegisterRetry();
                            if(retryCount < 3) {
                                CommonDialog.showProgressDialog(context, true);
                            }
                            else if (CommonDialog.isProgressShowing()) {
                                CommonDialog.dismissProgressDialog();
                            }
                        }
                    }
                }
                Logger.debug(TAG, "REQ_GET_DEVICE_LIST SUCCESS");
                break;
            default:
                break;
        }
    }

    @Override
    public void onFailure(int reqId, int arg1, int arg2, Object obj, String tag) {
        Message msg = responseHandler.obtainMessage(reqId, arg1, arg2, obj);
        // Failures only close the loader and log; nothing is requested or scheduled here, so a
        // failed reply ends the list and register cycle.
        if (CommonDialog.isProgressShowing()) {
            CommonDialog.dismissProgressDialog();
        }
        switch (reqId) {
            case 150:
                Logger.error(TAG, "REQ_POST_REGISTER_DEVICE FAILURE");
                break;
            case 151:
                Logger.error(TAG, "REQ_GET_DEVICE_LIST FAILURE");
                break;
            default:
                break;
        }
        msg.recycle();
    }

    /**
     * The registration is not yet final and complete. Try to register again
     * after 8 seconds.
     */
    private void scheduleRegisterRetry() {
            // Runs once, 8000 ms after scheduling, on the Timer thread; its register reply arrives
            // as 150 in onSuccess, which requests the list again.
            registerTimer = new Timer();
            registerTask = new TimerTask() {
                @Override
                public void run() {
                    Logger.debug(TAG, "Try register again");
                    retryCount++;
                    deviceService.registerDevice(TAG, deviceId, "130");
                }
            };
            registerTimer.schedule(registerTask, 8000);
    }

    /**
     * Only logs when no retry is scheduled, so it can be called from any path before scheduling a
     * new retry.
     */
    private void cancelRegisterRetry() {
        if (registerTimer != null) {
            registerTimer.cancel();
            registerTimer = null;
        }
        if (registerTask != null) {
            registerTask.cancel();
            registerTask = null;
        }
        Logger.debug(TAG, "Stop device register timer");
    }

    // On back pressed, stop the retry timer and close the flow
    @Override
    public void onBackPressed() {
        super.onBackPressed();
        cancelRegisterRetry();
        flowController.finishAll();
    }

    /**
     * Side effect: this sets deviceFound once the ID appears in the list, even if that device
     * is offline, and never clears it. It returns true only for a matching entry that is
     * connected. A null deviceId never matches.
     */
    private boolean isDeviceOnline(String deviceId) {
        for (PPDeviceInfoModel currentInfoModel : deviceService.getDeviceList()) {
            if (currentInfoModel.sDeviceId.equals(deviceId)) {
                deviceFound = true;
                // A matching but offline entry does not end the loop, so later entries with the
                // same ID are still checked.
                if (currentInfoModel.bConnected) {
                    return true;
                }
            }
        }
        return false;
    }
}
