package com.ixrovik.presencepro.views.camera;

import android.content.Context;
import android.content.IntentFilter;
import android.hardware.Camera;
import android.os.Handler;
import android.view.View;
import android.view.animation.Animation;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import com.ixrovik.presencepro.CommonDialog;
import com.ixrovik.presencepro.PPApp;
import com.ixrovik.presencepro.alarm.TaskListener;
import com.ixrovik.presencepro.alarm.ToggleListener;
import com.ixrovik.presencepro.device.WriteCallback;
import com.ixrovik.presencepro.motion.MotionDetector;
import com.ixrovik.presencepro.util.CommandBuilder;
import com.ixrovik.presencepro.util.Logger;
import com.ixrovik.virtuoso.listeners.ResponseListener;
import com.ixrovik.virtuoso.managers.DeviceFileManager;
import com.ixrovik.virtuoso.managers.DeviceManager;
import com.ixrovik.virtuoso.managers.ServerManager;
import com.ixrovik.virtuoso.managers.SettingsManager;
import com.ixrovik.virtuoso.managers.SubscriptionManager;
import com.ixrovik.virtuoso.managers.UserSessionManager;
import com.ixrovik.virtuoso.models.PPConnectionSettingsModel;
import com.ixrovik.virtuoso.models.PPDeviceCommand;
import com.ixrovik.virtuoso.models.PPDeviceParameterModel;
import com.ixrovik.virtuoso.models.PPDevicePropertyModel;
import com.ixrovik.virtuoso.models.PPDeviceUploadFileModel;
import com.ixrovik.virtuoso.models.PPServerInformationModel;
import com.ixrovik.virtuoso.models.PPStreamingInfo;
import com.ixrovik.virtuoso.models.PPUserAuthModel;
import com.ixrovik.virtuoso.models.PPUserInfoModel;
import com.ixrovik.virtuoso.requests.ResponseHandler;
import java.util.List;

/**
 * Local camera screen. Server responses arrive through onSuccess, and each one updates
 * deviceCommand and the UI or triggers the next request.
 */
public class PPLocalCameraActivity extends PPLocalAutoDimActivity implements ToggleListener, TaskListener, WriteCallback, ResponseListener {
    public static final String TAG = PPLocalCameraActivity.class.getSimpleName();
    /**
     * Default stream address. Case 600 replaces it once a streaming server is known. Being static,
     * the value outlives this activity instance.
     */
    private static String streamUrl = "ws://stream.example:8080/streaming/camera";
    /**
     * Shared by all instances. Many cases below read it without a null check, so it must be set
     * before any response arrives.
     */
    public static PPDeviceCommand deviceCommand = null;
    public static boolean httpCommandPending = false;
    public Camera camera;
    public Context context = null;
    private boolean isPaused = false;
    private boolean fileUploadPending = false;
    private final ResponseHandler handler = new ResponseHandler(this);
    private String hostName = null;
    private String port = null;
    private String altHostName = null;
    private String altPort = null;

    // device manager
    private final DeviceManager deviceManager = DeviceManager.getInstance();
    private final DeviceFileManager fileStore = DeviceFileManager.getInstance();
    public final UserSessionManager virtuosoManager = UserSessionManager.getInstance();
    private final SettingsManager settingsManager = SettingsManager.getInstance();
    private final ServerManager appConfig = ServerManager.getInstance();
    private final SubscriptionManager robotEventsManager = SubscriptionManager.getInstance();
    private final Handler cleanupHandler = new Handler();
    public boolean isCameraOpen = false;
    public PPStreamingInfo streamingInfo = null;
    public CameraPreview cameraPreview = null;
    public View mainLayout = null;
    public View controlLayout = null;
    public View settingsLayout = null;
    public View alertIcon = null;
    public View privacyTextLayout = null;
    public EditText primaryEdit = null;
    public EditText secondaryEdit = null;
    public TextView subscriptionText = null;
    public TextView statusText = null;
    public EditText loginEdit = null;
    private ImageView imageView = null;
    private List<PPDeviceParameterModel> deviceParameters = null;
    private List<PPDevicePropertyModel> deviceProperties = null;
    private List<PPConnectionSettingsModel> connectionSettings = null;
    public MotionDetector motionDetector = null;
    private PPUserInfoModel userInfo = null;
    public String deviceId = null;
    public String twitterUserName = null;
    public String fullUserName = null;
    public String firstName = null;
    public String lastName = null;
    private boolean deviceUpdatePending = false;
    private Animation animation = null;
    public boolean batteryReceiverRegistered = false;
    private boolean isAutoFocus = false;
    private boolean alarmActive = false;
    private Runnable clearTagRunnable = new Runnable() {
        @Override
        public void run() {
            PPApp.clearTag(PPLocalCameraActivity.TAG);
        }
    };
    /**
     * isConnecting is set before connectWebSocket runs. A failure is only logged and is not
     * retried here.
     */
    private Runnable reconnectRunnable = new Runnable() {
        @Override
        public void run() {
            try {
                PPLocalCameraActivity.this.isConnecting = true;
                PPLocalCameraActivity.this.connectWebSocket();
            } catch (Exception e) {
                Logger.error(PPLocalCameraActivity.TAG, e.getLocalizedMessage());
            }
        }
    };

    /**
     * Dispatches server responses by request id. The whole switch sits in one try/catch, so any
     * exception (a null field, a bad number) prints a stack trace and skips the rest of that case,
     * including any follow-up request it would have made.
     */
    @Override
    public void onSuccess(int reqid, int arg1, int arg2, Object result, String tag) {
        try {
            switch (reqid) {
                case 238: // software subscriptions
                    isCameraOpen = robotEventsManager.hasSubscription();
                    if (isCameraOpen)
                        subscriptionText.setVisibility(View.VISIBLE);
                    else
                        subscriptionText.setVisibility(View.GONE);
                    Logger.debug(TAG, "REQ_GET_SOFTWARE_SUBSCRIPTIONS SUCCESS");
                    break;
                case 121: // user info
                    Logger.debug(TAG, "REQ_USER_INFO SUCCESS");
                    sendSecondaryMessage(66);

                    // Clears the tag after 60000 ms (60 s) unless streaming info arrives first;
                    // case 600 removes this callback.
                    cleanupHandler.postDelayed(clearTagRunnable, 60000L);
                    // start animation
                    imageView.startAnimation(animation);

                    // get the default motion alert period
                    settingsManager.requestUserSetting(TAG, "camera-motion_alert_period_seconds");

                    // deviceCommand is static and must already be set. If it is null, this throws,
                    // and the user-info handling below is skipped.
                    if (virtuosoManager.isEnabled() && deviceCommand.getStreamMode() == 3) {
                        privacyTextLayout.setVisibility(View.VISIBLE);
                        alertIcon.setBackgroundResource(com.ixrovik.innogy.R.drawable.camera_setting_bg_rect);
                    }
                    userInfo = virtuosoManager.getUserInfo();
                    // Only the first auth entry whose app id is "2" (case-insensitive) is used.
                    // The loop stops there, and a null sAppId would throw.
                    if ((userInfo.userAuthModelList != null) && (userInfo.userAuthModelList.size() > 0)) {
                        for (PPUserAuthModel oAuthModel : userInfo.userAuthModelList) {
                            if (oAuthModel.sAppId.equalsIgnoreCase("2")) {
                                deviceCommand.setTwitterStatus(1);
                                twitterUserName = oAuthModel.sUserName;
                                resolveUserName();
                                sendSecondaryMessage(43);
                                break;
                            }
                        }
                    }
                    break;
                case 110: // login user name
                    // Leaving auto focus stops motion detection. A status update is scheduled only
                    // when the motion-activated alarm is non-zero.
                    if (isAutoFocus) {
                        sendSecondaryMessage(78);
                        if (motionDetector != null) {
                            motionDetector.stop();
                            if (deviceCommand.getMotionActivatedAlarm() != 0)
                                scheduleStatusUpdate();
                        }
                        isAutoFocus = false;
                        motionDetector.setAutoFocus(isAutoFocus);
                    }
                    if (alarmActive) {
                        sendSecondaryMessage(82);
                        stopCapture();
                        alarmActive = false;
                    }
                    // The login field is cleared on every success of this request, whether or not
                    // focus or alarm state changed.
                    loginEdit.setText("");

                    Logger.debug(TAG, "REQ_GET_LOGIN_USERNAME SUCCESS");
                    break;
                case 122: // user info updated
                    Logger.debug(TAG, "REQ_UPDATE_USER_INFO_SUCCESS");
                    // A null name stores nothing. A name with a space is stored as separate first
                    // and last names. Otherwise the whole name becomes the first name and the last
                    // name is set to "".
                    if (fullUserName != null) {
                        if (!fullUserName.isEmpty() && hasSpace(fullUserName)) {
                            PPApp.settings.setFirstName(firstName);
                            PPApp.settings.setLastName(lastName);
                            Logger.debug(TAG, "updated m_strFirstName = " + firstName);
                            Logger.debug(TAG, "updated m_strLastName = " + lastName);
                        } else {
                            PPApp.settings.setFirstName(fullUserName);
                            PPApp.settings.setLastName("");
                            Logger.debug(TAG, "updated m_strUserName = " + fullUserName);
                        }
                    }
                    break;
                case 141: // twitter user info
                    // dismiss the dialog
                    CommonDialog.dismiss();
                    Logger.debug(TAG, "REQ_TWITTER_USER_INFO SUCCESS");
                    userInfo = virtuosoManager.getUserInfo();
                    if ((userInfo.userAuthModelList != null) && (userInfo.userAuthModelList.size() > 0)) {
                        for (PPUserAuthModel oAuthModel : userInfo.userAuthModelList) {
                            if (oAuthModel.sAppId.equalsIgnoreCase("2")) {
                                deviceCommand.setTwitterStatus(1);
                                twitterUserName = oAuthModel.sUserName;
                                resolveUserName();
                                sendSecondaryMessage(43);
                                sendPrimaryMessage(43);
                                break;
                            }
                        }
                    }
                    break;
                case 162: // device properties
                    deviceProperties = deviceManager.getDeviceProperties();
                    CommandBuilder.applyDeviceProperties(deviceProperties, deviceCommand);
                    if (deviceCommand.getTwitterAutoShare() == 1)
                        sendSecondaryMessage(43);
                    else
                        sendSecondaryMessage(44);

                    sendHostCredentials();
                    sendSecondaryMessage(67);
                    break;
                case 170: // device parameters
                    deviceParameters = deviceManager.getDeviceParameters();
                    sendSecondaryMessage(67);

                    CommandBuilder.applyDeviceParameters(deviceParameters, deviceCommand);

                    // With no flash, flashOn is set to -1. Case 501 checks that value before
                    // sending message 27.
                    if (!CommandBuilder.hasFlash(context)) {
                        deviceCommand.setFlashOn(-1);
                        sendSecondaryMessage(28);
                    } else {
                        sendSecondaryMessage(27);
                        if (deviceCommand.getFlashOn() == 1)
                            sendSecondaryMessage(8);
                        else
                            sendSecondaryMessage(9);
                    }

                    // Camera 1 or 2 sends message 1 and camera 0 sends message 2. Any other value
                    // sends neither.
                    if (deviceCommand.getSelectedCamera() == 2
                            || deviceCommand.getSelectedCamera() == 1) {
                        sendSecondaryMessage(1);
                    } else if (deviceCommand.getSelectedCamera() == 0) {
                        sendSecondaryMessage(2);
                    }

                    // Motion status 1 and 2 both count as on.
                    if ((deviceCommand.getMotionStatus() == 1)
                            || (deviceCommand.getMotionStatus() == 2)) {
                        sendSecondaryMessage(19);
                    } else {
                        sendSecondaryMessage(20);
                    }

                    if (deviceCommand.getAudioDetectionStatus() == 1) {
                        sendSecondaryMessage(58);
                    } else {
                        sendSecondaryMessage(57);
                    }

                    if (deviceCommand.getTwitterWarningStatus() == 1) {
                        sendSecondaryMessage(45);
                    } else {
                        sendSecondaryMessage(46);
                    }

                    sendSecondaryMessage(32);
                    if (motionDetector != null)
                        motionDetector.setRecordSeconds(deviceCommand.getMotionRecordSeconds());

                    if (deviceCommand.getAlwaysRecordMaxStatus() == 1) {
                        sendSecondaryMessage(55);
                    } else {
                        sendSecondaryMessage(54);
                    }

                    sendSecondaryMessage(14);
                    sendSecondaryMessage(69);
                    sendSecondaryMessage(77);
                    sendSecondaryMessage(41);
                    sendSecondaryMessage(42);
                    sendSecondaryMessage(21);
                    sendSecondaryMessage(83);
                    if (deviceCommand.getBlackOutScreenOn() == 1)
                        sendSecondaryMessage(39);

                    // Properties are requested last so that case 162 applies them over the
                    // parameters already set on deviceCommand.
                    deviceManager.requestDeviceProperties(TAG, deviceId);
                    break;
                case 154: // device updated
                    sendSecondaryMessage(25);
                    Logger.debug(TAG, "REQ_DEVICE_UPDATE_SUCCESS");
                    // restart pending command
                    if (httpCommandPending) {
                        Logger.debug(TAG, "startHttpCommand restart for http command");
                        startHttpCommand2();
                    }
                    deviceUpdatePending = false;
                    break;
                case 161: // device property stored
                    Logger.debug(TAG, "REQ_PUT_DEVICE_PROPERTY_SUCCESS");
                    updateUserName();
                    deviceUpdatePending = false;
                    break;
                // Every "deviceio" or "streaming" entry overwrites the stored host and port, so
                // the last matching entry across all settings wins. The SSL flag is compared to
                // "true" ignoring case. streamingInfo must be non-null before this response
                // arrives.
                case 102: // host information
                    connectionSettings = appConfig.getConnectionSettings();

                    if (connectionSettings != null) {
                        for (PPConnectionSettingsModel currConnSetting : connectionSettings) {
                            for (PPServerInformationModel currServerInfo : currConnSetting.getServerInformation()) {
                                if (currServerInfo.getType().equals("deviceio")) {
                                    String sSSLDeviceIo;

                                    if (currServerInfo.getSsl().equalsIgnoreCase("true")) {
                                        sSSLDeviceIo = "true";
                                        hostName = "https://" + currServerInfo.getHost();
                                    } else {
                                        sSSLDeviceIo = "false";
                                        hostName = "http://" + currServerInfo.getHost();
                                    }

                                    port = currServerInfo.getPort();
                                    PPApp.settings.setDeviceIoHost(hostName);
                                    PPApp.settings.setDeviceIoPort(port);

                                    PPApp.settings.setDeviceIoSsl(sSSLDeviceIo);
                                    Logger.debug(TAG, "device io,  sHostName = " + hostName);
                                    Logger.debug(TAG, "device io,  sPortNum = " + port);
                                    Logger.debug(TAG, "device io,  sSSL = " + sSSLDeviceIo);
                                }
                                if (currServerInfo.getType().equals("streaming")) {
                                    if (currServerInfo.getSsl().equalsIgnoreCase("true")) {
                                        streamingInfo.bWebsocketServerSsl = true;
                                        altHostName = "https://" + currServerInfo.getHost();
                                    } else {
                                        streamingInfo.bWebsocketServerSsl = false;
                                        altHostName = "http://" + currServerInfo.getHost();
                                    }
                                    streamingInfo.sWebsocketServer = currServerInfo.getHost();
                                    streamingInfo.sWebsocketPort = currServerInfo.getPort();
                                    altPort = currServerInfo.getPort();
                                    Logger.debug("PPVideoCallViewer", "Streaming,  HostStreaming = " + altHostName);
                                    Logger.debug("PPVideoCallViewer", "Streaming,  PortStreaming  = " + altPort);
                                }
                            }
                        }
                    }
                    // Stream mode 4 sends the host credentials directly. Every other mode asks for
                    // streaming info, which continues in case 600.
                    if (deviceCommand.getStreamMode() == 4) {
                        sendHostCredentials();
                    } else {
                        virtuosoManager.requestStreamingInfo(TAG, null, null);
                    }
                    Logger.debug(TAG, "REQ_GET_HOST_INFORMATION SUCCESS");
                    break;
                case 501: // device default parameters set
                    sendSecondaryMessage(25);
                    // Because && binds tighter than ||, this is true for camera 1 whatever the
                    // flash value, and for camera 2 only when flash is not -1 (the no-flash marker
                    // set when parameters arrive).
                    if (deviceCommand.getSelectedCamera() == 1
                            || deviceCommand.getSelectedCamera() == 2
                            && deviceCommand.getFlashOn() != -1) {
                        sendSecondaryMessage(27);
                    }
                    sendSecondaryMessage(29);
                    // The flag keeps the battery receiver from being registered twice. It is
                    // registered only while battery monitoring is enabled in settings.
                    if (!batteryReceiverRegistered && PPApp.settings.isBatteryMonitorEnabled()) {
                        IntentFilter m_IntentBattery = new IntentFilter();
                        m_IntentBattery.addAction("android.intent.action.BATTERY_CHANGED");
                        registerReceiver(batteryReceiver, m_IntentBattery);
                        batteryReceiverRegistered = true;
                    }
                    // Only a String result starts the pending HTTP command.
                    if (result instanceof String) {
                        String callADDR = (String) result;
                        startHttpCommand2();
                        if (callADDR.contains("commands")) {
                        }
                    }
                    deviceManager.updateDevice(TAG, deviceCommand);
                    Logger.debug(TAG, "REQ_SET_DEVICE_DEFAULT_PARAMETERS RES_SUCCESS");
                    break;
                case 500: // device default parameter set
                    if (result instanceof String) {
                        String callADDR = (String) result;
                        startHttpCommand2();
                        if (callADDR.contains("commands")) {
                        }
                    }
                    Logger.debug(TAG, "REQ_SET_DEVICE_DEFAULT_PARAMETER RES_SUCCESS");
                    break;
                case 210: // file uploaded
                    // Only uploads this activity flagged are handled, and each flag is consumed
                    // once. A fileRef of 0 is treated as no file.
                    if (fileUploadPending) {
                        fileUploadPending = false;
                        final PPDeviceUploadFileModel fileModel = fileStore.getUploadFile();
                        if (fileModel != null && fileModel.fileRef != 0) {
                            uploadMotionEvent(true, fileModel.fileRef + "");
                        }
                    }
                    break;
                case 200: // motion alert period setting
                    // The setting arrives as a String. A null or non-numeric value throws here,
                    // the outer catch swallows it, and device parameters are then never requested.
                    // Values above 30 are clamped, e.g. 45 becomes 30 and 10 stays 10; values
                    // below 30, including negatives, pass through unchanged.
                    int m_CameraMotionAlertPeriodSeconds = Integer.parseInt((String) result);
                    if (m_CameraMotionAlertPeriodSeconds > 30)
                        m_CameraMotionAlertPeriodSeconds = 30;
                    PPApp.settings.setMotionAlertPeriodSeconds(m_CameraMotionAlertPeriodSeconds);
                    // Start-up chain: user info (121) asks for this setting (200), which asks for
                    // device parameters (170), which ask for device properties (162). Each step
                    // runs only if the one before it succeeded.
                    deviceManager.requestDeviceParameters(TAG, deviceId);
                    break;
                case 600: // streaming info
                    if (streamingInfo.sWebsocketServer != null) {
                        final StringBuilder sbURL = new StringBuilder();
                        if (streamingInfo.bWebsocketServerSsl) {
                            sbURL.append("wss://");
                        } else {
                            sbURL.append("ws://");
                        }
                        sbURL.append(streamingInfo.sWebsocketServer);
                        sbURL.append(":");
                        sbURL.append(streamingInfo.sWebsocketPort);
                        sbURL.append("/streaming/camera");
                        streamUrl = sbURL.toString();
                    }
                    sendSecondaryMessage(68);

                    // Streaming is starting, so the pending 60 s tag clear is cancelled.
                    cleanupHandler.removeCallbacks(clearTagRunnable);
                    sendSecondaryMessage(60);
                    imageView.setVisibility(View.GONE);
                    // The connect is posted to the handler rather than run inline, so it happens
                    // after this callback returns.
                    handler.post(reconnectRunnable);
                    isPaused = true;
                    deviceCommandListener.timeZone(deviceCommand.getTimeZone());
                    deviceCommandListener.version(deviceCommand.getAppVersion());
                    Logger.debug(TAG, "Time zone = " + deviceCommand.getTimeZone());
                    break;
                default:
                    // Unknown request ids are only logged.
                    Logger.error(TAG, "DEFAULT UNHANDLED SUCCESS CODE: " + reqid);
                    break;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }
}
