package com.ixrovik.presencepro.views.camera;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.hardware.Camera;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.webkit.CookieSyncManager;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;
import com.ixrovik.innogy.R;
import com.ixrovik.presencepro.AlarmSoundPlayer;
import com.ixrovik.presencepro.CommonDialog;
import com.ixrovik.presencepro.PPApp;
import com.ixrovik.presencepro.alarm.TaskListener;
import com.ixrovik.presencepro.alarm.ToggleListener;
import com.ixrovik.presencepro.motion.MotionDetector;
import com.ixrovik.presencepro.device.WriteCallback;
import com.ixrovik.presencepro.robot.RobotController;
import com.ixrovik.presencepro.util.FileChunkReader;
import com.ixrovik.presencepro.util.Logger;
import com.ixrovik.presencepro.util.WeakReferenceHandler;
import com.ixrovik.presencepro.views.PPRegisterOrSigninActivity;
import com.ixrovik.virtuoso.listeners.ResponseListener;
import com.ixrovik.virtuoso.managers.UserSessionManager;
import com.ixrovik.virtuoso.models.PPDeviceCommand;
import com.ixrovik.virtuoso.models.PPDeviceUploadFileModel;
import com.ixrovik.virtuoso.models.PPUserAuthModel;
import com.ixrovik.virtuoso.models.PPUserInfoModel;
import com.ixrovik.virtuoso.requests.ResponseHandler;
import java.util.concurrent.TimeUnit;

public class PPLocalCameraActivity extends PPLocalAutoDimActivity
        implements ToggleListener, TaskListener, WriteCallback, ResponseListener {

    public static final String TAG = PPLocalCameraActivity.class.getSimpleName();
    /**
     * These fields are static, so this state is shared by every instance of the activity.
     */
    public static PPDeviceCommand deviceCommand = null;
    public static Object lock = new Object();
    public static boolean isStreamingActive = false;
    public static boolean httpCommandPending = false;
    public static boolean detectionPaused = false;

    private FileChunkReader cameraSettings;
    public Camera camera;
    public Context context = null;
    private boolean isRecordingActive = false;
    private final ResponseHandler handler = new ResponseHandler(this);
    public final UserSessionManager virtuosoManager = UserSessionManager.getInstance();
    public a.a.a.d mediaHelper = new a.a.a.d();
    private PPDeviceUploadFileModel uploadFileModel = null;
    public MotionCountdownTimer callback = null;
    public int motionSensitivity = 0;

    public View controlsView2 = null;
    public View controlView = null;
    // Content layout view
    public View motionSensitivityLayout = null;
    public View maxDurationLayout = null;
    public View timeBetweenRecordingsLayout = null;
    public View motionAlarmLayout = null;
    public TextView statusText2 = null;
    public ToggleButton motionToggle = null;
    public View alertIcon = null;
    public View privacyTextLayout = null;
    public EditText inputText = null;
    public TextView motionInfoText = null;
    public TextView detailText = null;
    public EditText loginEdit = null;
    public View motionCountdownLayout = null;
    public LinearLayout footerLayout  = null;

    public MotionDetector motionDetector = null;

    private long pageStartTime = 0;
    private long pageEndTime = 0;
    private long loadingTime = 0;

    private PPUserInfoModel userInfo = null;

    // Twitter Related
    public String twitterUserName = null;
    private boolean deviceUpdatePending = false;

    private RobotController vantageController = null;

    private boolean alarmActive = false;
    private boolean cameraReady = false;
    private int chunkFileRef = 0;
    private int frameIndex = 0;
    private int chunkCount = 0;

    public volatile boolean isBusy = false;
    public volatile boolean isClosing = false;

    private Runnable pendingRunnable = null;
    private Handler statusHandler = new Handler();

    private AlarmSoundPlayer listener = null;
    /**
     * Handles a failed request by its request id
     */
    @Override
    public void onFailure(int reqid, int arg1, int arg2, Object result, String tag) {
        Message msg;
        msg = handler.obtainMessage(reqid, arg1, arg2, result);
        switch (reqid) {
            case 110:
                // The input is cleared on every failure of this request, whether or not a dialog
                // follows.
                loginEdit.setText("");

                if (msg.obj != null) {
                    Logger.debug(TAG, "REQ_LOGIN ERROR");
                    // When arg2 is 12, the server text is replaced by the local sign-in failure
                    // string before the dialog is shown.
                    if (msg.arg2 == 12) {
                        msg.obj = getString(R.string.sign_in_fail);
                    }
                    CommonDialog.showMessageDialog(this, msg);
                }

                Logger.error(TAG, "REQ_GET_LOGIN_USERNAME ERROR");
                break;
            case 238:
                Logger.error(TAG, "REQ_GET_SOFTWARE_SUBSCRIPTIONS FAILURE");
                break;
            case 122:
                if (result == null) {
                    Logger.error(TAG, "REQ_UPDATE_USER_INFO COMMUNICATION ERROR");
                } else if (result.equals("Wrong API key")) {
                    Intent i = new Intent(this.context, PPRegisterOrSigninActivity.class);
                    startActivity (i);
                    finish();
                }
                else if (arg2 == -5) {
                    Logger.error(TAG, "REQ_UPDATE_USER_INFO_ERROR");
                }
                break;
            case 121:
                CommonDialog.dismissProgressDialog();
                Logger.error(TAG, "REQ_USER_INFO ERROR");

                // Codes -2, -5 and -7 are all logged as connection errors.
                if (arg2 == -2
                        || arg2 == -5
                        || arg2 == -7) {
                    Logger.error(TAG, "REQ_USER_INFO ERROR_CONNECTION");
                }
                if (virtuosoManager.isEnabled() && deviceCommand.getStreamMode() == 3) {
                    privacyTextLayout.setVisibility(View.VISIBLE);
                    alertIcon.setBackgroundResource(R.drawable.camera_setting_bg_rect);
                }
                // Only the first auth entry whose app id is "2" is applied, because the break
                // stops the loop after it. Case 141 below also sends primary message 43.
                if(userInfo.userAuthModelList != null && userInfo.userAuthModelList.size() > 0) {
                    for (PPUserAuthModel oAuthModelTwitter : userInfo.userAuthModelList) {
                        if (oAuthModelTwitter.sAppId.equalsIgnoreCase("2")) {
                            deviceCommand.setTwitterStatus(1);
                            twitterUserName = oAuthModelTwitter.sUserName;
                            resolveUserName();
                            sendSecondaryMessage(43);
                            break;
                        }
                    }
                }
                break;
            case 141:
                CommonDialog.dismissProgressDialog();
                Logger.error(TAG, "REQ_TWITTER_USER_INFO ERROR");

                if (arg2 == -2
                        || arg2 == -5
                        || arg2 == -7) {
                    Logger.error(TAG, "REQ_TWITTER_USER_INFO ERROR_CONNECTION");
                }
                if(userInfo.userAuthModelList != null && userInfo.userAuthModelList.size() > 0) {
                    for (PPUserAuthModel oAuthModelTwitter : userInfo.userAuthModelList) {
                        if (oAuthModelTwitter.sAppId.equalsIgnoreCase("2")) {
                            deviceCommand.setTwitterStatus(1);
                            twitterUserName = oAuthModelTwitter.sUserName;
                            resolveUserName();
                            sendSecondaryMessage(43);
                            sendPrimaryMessage(43);
                            break;
                        }
                    }
                }
                break;

            case 102:
                Logger.debug(TAG, "REQ_GET_HOST_INFORMATION ERROR");
                break;
            case 162:
                // The null check comes first so equals is never called on null. finish() does not
                // return from this method, so the logging below still runs.
                if (result != null && result.equals(context.getString(R.string.wrong_api_key))) {
                    Intent i = new Intent(this.context, PPRegisterOrSigninActivity.class);
                    startActivity (i);
                    finish();
                }
                Logger.error(TAG, "REQ_DEVICE_PROPERTY ERROR");

                if (arg2 == -2
                        || arg2 == -5
                        || arg2 == -7) {
                    Logger.error(TAG, "REQ_DEVICE_PROPERTY ERROR_CONNECTION");
                }
                break;
            case 200:
                CommonDialog.dismissProgressDialog();
                if (result != null && result.equals(context.getString(R.string.wrong_api_key))) {
                    Intent i = new Intent(this.context, PPRegisterOrSigninActivity.class);
                    startActivity (i);
                    finish();
                }
                Logger.error(TAG, "REQ_DEVICE_PROPERTY ERROR");

                if (arg2 == -2
                        || arg2 == -5
                        || arg2 == -7) {
                    Logger.error(TAG, "REQ_DEVICE_PROPERTY ERROR_CONNECTION");
                }
                break;
            case 161:
                if (result == null) {
                    Logger.error(TAG, "REQ_PUT_DEVICE_PROPERTY COMMUNICATION ERROR");
                } else if (result.equals("Wrong API key")) {
                    Logger.error(TAG, "REQ_PUT_DEVICE_PROPERTY Wrong API key");
                    finish();
                } else if (arg2 == -5) {
                    Logger.error(TAG, "REQ_PUT_DEVICE_PROPERTY ERROR_CONNECTION");
                }
                // Clearing this flag on any failure lets a later success page in the Twitter web
                // view start a new update, since onPageFinished only updates while it is false.
                deviceUpdatePending = false;
                break;
            case 170:
                CommonDialog.dismissProgressDialog();
                if (result != null && result.equals(context.getString(R.string.wrong_api_key))) {
                    Intent i = new Intent(this.context, PPRegisterOrSigninActivity.class);
                    startActivity (i);
                    finish();
                }
                Logger.error(TAG, "REQ_DEVICE_AWAY ERROR");

                if (arg2 == -2
                        || arg2 == -5
                        || arg2 == -7) {
                    Logger.error(TAG, "REQ_DEVICE_AWAY ERROR_CONNECTION");
                }
                break;
            case 154:
                // Secondary message 25 goes out on every failure of this request, before the
                // result is inspected.
                sendSecondaryMessage(25);
                if (result == null) {
                    Logger.error(TAG, "REQ_DEVICE_UPDATE COMMUNICATION ERROR");
                } else if (result.equals("Wrong API key")) {
                    Logger.error(TAG, "REQ_DEVICE_UPDATE Wrong API key");
                    finish();
                } else if (arg2 == -5) {
                    Logger.error(TAG, "REQ_DEVICE_UPDATE ERROR_CONNECTION");
                }

                // A waiting http command is restarted before the pending update flag is cleared.
                if(httpCommandPending) {
                    Logger.debug(TAG, "startHttpCommand restart for http command");
                    startHttpCommand2();
                }
                deviceUpdatePending = false;
                break;
            case 600:
                if (result == null) {
                    Logger.error(TAG, "REQ_GET_STREAMING_SESSION COMMUNICATION ERROR");
                } else if (result.equals("Wrong API key")) {
                    Intent i = new Intent(this.context, PPRegisterOrSigninActivity.class);
                    startActivity (i);
                    finish();
                }
                else if (arg2 == -5) {
                    Logger.error(TAG, "REQ_GET_STREAMING_SESSION ERROR_CONNECTION");
                }
                break;

            case 500:
                // Every failure of this request restarts the http command and sends messages 25
                // and 29. Message 27 is also sent when the selected camera is 1, or when it is 2
                // and the flash value is not -1.
                startHttpCommand2();
                sendSecondaryMessage(25);
                if(deviceCommand.getSelectedCamera() == 1 || (deviceCommand.getSelectedCamera() == 2 && deviceCommand.getFlashOn() != -1)) {
                    sendSecondaryMessage(27);
                }
                sendSecondaryMessage(29);

                if (result == null) {
                    Logger.error(TAG, "REQ_SET_DEVICE_DEFAULT_PARAMETER COMMUNICATION ERROR");
                } else if (result.equals("Wrong API key")) {
                    Intent i = new Intent(this.context, PPRegisterOrSigninActivity.class);
                    startActivity (i);
                    finish();
                }
                else if (arg2 == -5) {
                    Logger.error(TAG, "REQ_SET_DEVICE_DEFAULT_PARAMETER ERROR_CONNECTION");
                }
                break;
            case 501:
                // This request is retried together with the device parameters only while the
                // camera is not ready.
                if (!cameraReady) {
                    startHttpCommand2();
                    sendDeviceParameters();
                }
                break;
            default:
                Logger.error(TAG, "DEFAULT UNHANDLED ERROR:" + reqid);
                break;
        }
    }

    @Override
    public void onToggle(boolean bDone) {
        // The toggle state is forwarded as the detector's alarm-pending flag. It is ignored until
        // a detector exists.
        if(motionDetector != null)
            motionDetector.setAlarmPending(bDone);
    }

    private void setupAlarm() {
        // A new player is created only while no alarm is active. The previous player is released
        // first, so only one is held.
        if (!alarmActive) {
            if (listener != null)
            {
                listener.release();
            }
            listener = new AlarmSoundPlayer(context, deviceCommand.getCameraAlarm(), this);
        }
    }

    public void stopCapture() {
        if (motionDetector != null)
            motionDetector.releaseAlarm();
        if (listener != null)
            listener.release();
    }

    private void scheduleStatusUpdate() {
        // The runnable fires once after 3000 ms. It raises the alarm only if a detector exists and
        // detection is not paused. removeCallbacks removes whatever runnable the field holds at
        // that moment, which is the latest one scheduled.
        pendingRunnable = new Runnable() {
            @Override
            public void run() {
                if(motionDetector != null && !detectionPaused) {
                    motionDetector.triggerAlarm();
                    statusHandler.removeCallbacks(pendingRunnable);
                }
            }
        };
        if(statusHandler == null)
            statusHandler = new Handler();
        statusHandler.postDelayed(pendingRunnable, 3000);
    }

    /**
     * This is a static nested class, so it holds no implicit reference to the activity. The
     * activity is reached only through getReference().
     */
    private static class RefreshHandler extends WeakReferenceHandler<PPLocalCameraActivity> {

        public RefreshHandler(PPLocalCameraActivity reference) {
            super(reference);
        }

        /**
         * The callback method when receive each message
         */
        @Override
        public void handleMessage(Message msg) {
            PPLocalCameraActivity wkRef = getReference();
            switch (msg.what) {
                // Upload result. arg1 of 1 counts as success. While chunks remain, the model's
                // fileRef replaces chunkFileRef unless it is 0, and then processRecording sends
                // the next chunk. The break leaves the switch, so the reset below only runs after
                // the final chunk, an error or an exception.
                case 801:
                    try {
                        if (msg.arg1 == 1) {
                            if (wkRef.cameraSettings.getChunkCount() != 0) {
                                Logger.debug(TAG,"Number of chunk != 0");
                                if (wkRef.uploadFileModel != null)
                                    wkRef.chunkFileRef = (wkRef.uploadFileModel.fileRef == 0) ? wkRef.chunkFileRef : wkRef.uploadFileModel.fileRef;

                                wkRef.processRecording((String)null);
                                // Further chunks remain, so the upload state is kept
                                break;
                            } else {
                                // After the last chunk, the detector leaves uploading, its alarm
                                // is cancelled and re-armed, and it is triggered again only if the
                                // motion-activated alarm is nonzero. The recorded file is deleted
                                // after that.
                                if(wkRef.motionDetector != null){
                                    wkRef.motionDetector.setUploading(false);
                                    wkRef.motionDetector.cancelAlarm();
                                    wkRef.motionDetector.setAlarmPending(true);
                                    if (deviceCommand.getMotionActivatedAlarm() != 0)
                                        wkRef.motionDetector.triggerAlarm();
                                }
                                wkRef.cameraSettings.deleteFile();
                                Logger.debug(TAG,"REQ_POST_DEVICE_FILE_UPLOADED");
                            }
                        } else {
                            Logger.error(TAG, "REQ_POST_DEVICE_FILE_VIDEO_ERROR");
                        }
                        Logger.debug(TAG,"Number of chunk == 0");
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    PPApp.instance.onUploadFinished();

                    if (wkRef != null) {
                        wkRef.chunkFileRef = 0;
                        wkRef.chunkCount = 0;
                        wkRef.cameraSettings = null;

                        wkRef.uploadFileModel = new PPDeviceUploadFileModel();
                        wkRef.motionCountdownLayout.setVisibility(View.GONE);
                        wkRef.isBusy = false;
                        // The countdown length comes from the rapid motion status. A value of 60
                        // becomes 0 when the manager is enabled. When isClosing is set, the motion
                        // countdown time is used instead and the flag is cleared. For example, 30
                        // gives a timer of 30000 ms that ticks every 1000 ms.
                        int m_TimerSeconds = deviceCommand.getRapidMotionStatus();
                        if (wkRef.virtuosoManager.isEnabled() && m_TimerSeconds == 60) {
                            m_TimerSeconds = 0;
                        }

                        if (wkRef.isClosing) {
                            m_TimerSeconds = deviceCommand.getMotionCountDownTime();
                            wkRef.isClosing = false;
                        }

                        // The countdown is shown only when the motion status is 1 or 2 and the
                        // stream status is 0. In every other case the layout stays hidden.
                        if (deviceCommand.getMotionStatus() == 1 || deviceCommand.getMotionStatus() == 2) {
                            if (deviceCommand.getStreamStatus() == 0) {
                                wkRef.motionCountdownLayout.setVisibility(View.VISIBLE);
                                wkRef.motionInfoText.setText(wkRef.context.getString(R.string.info_detecting_motion));
                                wkRef.statusText2.setText(String.valueOf(m_TimerSeconds));
                                wkRef.callback = wkRef.new MotionCountdownTimer(m_TimerSeconds * 1000, 1000);
                                wkRef.callback.start();
                                wkRef.motionToggle.setChecked(true);
                            } else {
                                wkRef.motionCountdownLayout.setVisibility(View.GONE);
                            }
                        } else {
                            wkRef.motionCountdownLayout.setVisibility(View.GONE);
                        }

                        wkRef.isRecordingActive = false;
                    }
                    break;
                default:
                    break;
            }
        }
    }

    private static class CameraHandler extends WeakReferenceHandler<PPLocalCameraActivity> {

        public CameraHandler(PPLocalCameraActivity reference) {
            super(reference);
        }

        /**
         * The callback method when receive each message
         */
        @Override
        public void handleMessage(Message msg) {
            PPLocalCameraActivity wkRef = getReference();

            switch (msg.what) {
                case 800:

                    // Sets the streaming flag and wakes one thread waiting on lock. notify must be
                    // called while holding the same monitor, or it throws
                    // IllegalMonitorStateException. Any waiter must wait on this same object.
                    synchronized (lock) {
                        isStreamingActive = true;
                        lock.notify();
                    }
                    try {
                        if (msg.arg1 == 1) {
                            // The model's fileRef becomes the frame index. On the error path
                            // frameIndex is not changed, so a nonzero value from an earlier upload
                            // is what decides the motion event below.
                            if (wkRef.uploadFileModel != null)
                                wkRef.frameIndex = (wkRef.uploadFileModel.fileRef == 0) ? 0 : wkRef.uploadFileModel.fileRef ;
                            Logger.debug(TAG,"REQ_POST_DEVICE_FILE_THUMBNAIL_UPLOADED");
                        } else {
                            Logger.error(TAG, "REQ_POST_DEVICE_FILE_THUMBNAIL_ERROR");
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    if(wkRef.frameIndex != 0)
                        wkRef.uploadMotionEvent(false, "" + wkRef.frameIndex);

                    // A fresh model is created for the next upload, whatever the outcome.
                    wkRef.uploadFileModel = new PPDeviceUploadFileModel();
                    break;
                case 700:
                    try {
                        if (msg.arg1 == 1)
                            Logger.debug(TAG,"REQ_SET_MOTION_ALERT_USER_UPLOADED");
                        else
                            Logger.error(TAG, "REQ_SET_MOTION_ALERT_USER_ERROR");
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * The dialog cannot be cancelled, so only the OK button closes it. The positive button
     * dismisses the dialog without any code in its handler.
     */
    private void showAlertDialog(String sMessage, String stitle) {
        AlertDialog.Builder alt_bld = new AlertDialog.Builder(this);
        alt_bld.setMessage(sMessage).setCancelable(false)
                .setPositiveButton(getString(R.string.alert_common_okay),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                            }
                        });
        AlertDialog alert = alt_bld.create();
        alert.setTitle(stitle);
        alert.show();
    }

    private class TwitterWebViewClient extends WebViewClient {
        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            super.onReceivedError(view, errorCode, description, failingUrl);
            // -2 is WebViewClient.ERROR_HOST_LOOKUP. Only that error is passed on to
            // handleWebViewError.
            if (errorCode == -2) {
                handleWebViewError(view);
                Logger.debug("PPTwitterLogInActivity", "errorCode = " + errorCode);
            }
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
            pageStartTime = System.currentTimeMillis();
            Logger.error("WebView Start Loading :", url);
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            // Cookies are synced before the url is checked, so the session cookies are kept.
            CookieSyncManager.getInstance().sync();
            super.onPageFinished(view, url);
            Logger.error("WebView Finished loading :", url);
            pageEndTime = System.currentTimeMillis();
            loadingTime = pageEndTime - pageStartTime;
            // The check is a substring match on the url, so a url containing both words takes the
            // success branch.
            if (url.contains("success")) {
                footerLayout.setVisibility(View.GONE);
                Toast.makeText(context, "Success", Toast.LENGTH_LONG).show();
                // The flag stops repeated success loads from sending duplicate updates. It is
                // cleared again when request 161 or 154 fails.
                if (!deviceUpdatePending) {
                    deviceUpdatePending = true;
                    deviceCommand.setTwitterStatus(1);
                    deviceCommand.setTwitterAutoShare(1);
                    virtuosoManager.refreshUserInfo(TAG);
                    sendPrimaryMessage(43);
                }
            } else if (url.contains("fail")) {
                footerLayout.setVisibility(View.GONE);
                deviceCommand.setTwitterStatus(0);
                deviceCommand.setTwitterAutoShare(0);
                sendPrimaryMessage(44);
                Toast.makeText(context, "Fail", Toast.LENGTH_LONG).show();
            }
            Logger.debug("WebView Loading Test",
                    "Start Time= " + pageStartTime + " ,End Time= " + pageEndTime
                    + " ,Loading Time= " + loadingTime);
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            Logger.debug("PPTwitterLogInActivity", "url = " + url);
            view.loadUrl(url);
            return false;
        }
    }

    private class ProgressChromeClient extends WebChromeClient {
        @Override
        public void onProgressChanged(WebView view, int newProgress) {
            updateProgress(newProgress);
            super.onProgressChanged(view, newProgress);
        }
    }

    public class MotionCountdownTimer extends CountDownTimer {
        public MotionCountdownTimer(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);
        }

        /**
         * Hides the countdown and re-enables detection. Local mode is turned off only when the
         * controller exists and reports a nonzero state. A motion status of 1 resets the activity
         * to 0.
         */
        @Override
        public void onFinish() {
            motionCountdownLayout.setVisibility(View.GONE);
            if (motionDetector != null) {
                if (vantageController != null && vantageController.getState() != 0) {
                    motionDetector.setLocalMode(false);
                }
                motionDetector.setDetectionEnabled(true);
                if (deviceCommand.getMotionStatus() == 1) {
                    setMotionActivity(0);
                }
            }
        }

        @Override
        public void onTick(final long millisUntilFinished) {
            // The text update is posted with runOnUiThread so it always runs on the UI thread.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Formats the remaining time as hours, minutes and seconds. For example,
                    // 3725000 ms shows as 01:02:05.
                    String hms = String.format("%02d:%02d:%02d",
                            Long.valueOf(TimeUnit.MILLISECONDS.toHours(millisUntilFinished)),
                            Long.valueOf(TimeUnit.MILLISECONDS.toMinutes(millisUntilFinished)
                            % TimeUnit.HOURS.toMinutes(1L)),
                            Long.valueOf(TimeUnit.MILLISECONDS.toSeconds(millisUntilFinished)
                            % TimeUnit.MINUTES.toSeconds(1L)));
                    statusText2.setText(String.valueOf(hms));
                }
            });
        }
    }
}
