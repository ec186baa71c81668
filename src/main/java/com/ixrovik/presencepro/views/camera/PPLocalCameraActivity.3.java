package com.ixrovik.presencepro.views.camera;

import android.content.Context;
import android.hardware.Camera;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;
import com.alibaba.fastjson.JSONObject;
import com.ixrovik.presencepro.PPApp;
import com.ixrovik.presencepro.alarm.TaskListener;
import com.ixrovik.presencepro.alarm.ToggleListener;
import com.ixrovik.presencepro.motion.MotionDetector;
import com.ixrovik.presencepro.device.CameraPreset;
import com.ixrovik.presencepro.device.WriteCallback;
import com.ixrovik.presencepro.robot.ArmPosition;
import com.ixrovik.presencepro.robot.BluetoothRobotManager;
import com.ixrovik.presencepro.robot.RobotController;
import com.ixrovik.presencepro.util.CommandBuilder;
import com.ixrovik.presencepro.util.Logger;
import com.ixrovik.virtuoso.AppUtils;
import com.ixrovik.virtuoso.listeners.ResponseListener;
import com.ixrovik.virtuoso.managers.DeviceManager;
import com.ixrovik.virtuoso.managers.UserSessionManager;
import com.ixrovik.virtuoso.models.PPDeviceCommand;
import com.ixrovik.virtuoso.models.PPStreamingInfo;

public class PPLocalCameraActivity extends PPLocalAutoDimActivity implements ToggleListener, TaskListener, WriteCallback, ResponseListener {
    public final static String TAG = PPLocalCameraActivity.class.getSimpleName();
    /**
     * This is shared across all instances. It must be assigned before any callback in
     * deviceCommandListener fires, because most of them dereference it without a check.
     */
    public static PPDeviceCommand deviceCommand = null;
    public static boolean httpCommandPending = false;
    public Camera camera;
    public Context context = null;
    public int cameraIndex = -1;
    private final DeviceManager deviceManager = DeviceManager.getInstance();
    public final UserSessionManager virtuosoManager = UserSessionManager.getInstance();
    public a.a.a.d mediaHelper = new a.a.a.d();
    public JSONObject cameraConfig = null;
    public PPStreamingInfo streamingInfo = null;
    public CameraStatusHandler callback = null;
    /**
     * -1 differs from every selected camera from 0 to 3, so the first orientation report always
     * records the current camera.
     */
    private int lastCameraIndex = -1;
    private String pendingParam = "";
    private int retryCount = 0;
    public int motionSensitivity = 0;
    public View controlsView = null;
    public boolean autoCountdownEnabled = true;
    public View advancedContainer = null;
    public ToggleButton flashToggle = null;
    public EditText inputField = null;
    public TextView statusText = null;
    public View motionSensitivityLayout = null;
    public View timeBetweenRecordingsLayout = null;
    public Button actionButton = null;
    public ToggleButton motionToggle = null;
    public View alertIcon = null;
    public TextView infoText = null;
    public int currentViewerCount = 0;
    public MotionDetector motionDetector = null;
    /**
     * These fields stay null until assigned; robotMotionDirection and viewerCount read them.
     */
    private BluetoothRobotManager bleRobotFinder = null;
    private RobotController vantageController = null;
    private ArmPosition bleScanCallback = null;
    private boolean alarmActive = false;


    /**
     * Forwards WebView load progress to setLoadingProgress before the default handling.
     */
    private class ProgressChromeClient extends WebChromeClient {
        @Override
        public void onProgressChanged(WebView view, int newProgress) {
            setLoadingProgress(newProgress);
            super.onProgressChanged(view, newProgress);
        }
    }

    /**
     * Handlers generally mirror an incoming value into deviceCommand and PPApp.settings, update
     * the UI through the primary and secondary messages, and echo it with sendParameter, passing
     * the commandId along when one was given.
     */
    PPDeviceCommand.PPDeviceCommandInterface deviceCommandListener = new PPDeviceCommand.PPDeviceCommandInterface() {
        @Override
        public void streamStatus(int value, String commandId) {
            // While a request-all is pending, this report is dropped without any messages or echo,
            // and the flag is cleared. Only the first report after a request-all is swallowed; the
            // next one is handled normally.
            if (!deviceCommand.isRequestAllParam()) {
                if (value == 1) {
                    //streaming started
                    notifyLayoutChanged();
                    sendSecondaryMessage(5);
                    // Without a commandId the status is neither saved nor echoed, although the UI
                    // messages still go out.
                    if (commandId != null) {
                        PPApp.settings.saveInt(value, "ppc.streamStatus");
                        sendParameter("ppc.streamStatus", value, null, commandId);
                    }
                } else if (value == 0) {
                    //streaming stopped
                    if (currentViewerCount == 0) {
                        if (deviceCommand.getMotionStatus() == 1) {
                            sendSecondaryMessage(19);
                        }
                        sendSecondaryMessage(6);
                        if (commandId != null) {
                            PPApp.settings.saveInt(value, "ppc.streamStatus");
                            sendParameter("ppc.streamStatus", value, null, commandId);
                        }
                    }
                } else {
                    unknownResultCode(value);
                }

            } else {
                deviceCommand.setRequestAllParam(0);
            }

            Logger.debug(TAG, "streamStatus(int value) >> " + value);
        }

        @Override
        public void audioStreaming(int value) {
            //audio streaming param
            if (value == 0) {
                //audio Streaming stopped
                sendSecondaryMessage(4);
                sendPrimaryMessage(4);
                // The value is saved and echoed only when it differs from the stored one, so a
                // repeated report only resends the UI messages. Unknown values are neither saved
                // nor echoed.
                if (PPApp.settings.getInt("audioStreaming") != value) {
                    PPApp.settings.saveInt(value, "audioStreaming");
                    sendParameter("audioStreaming", value, null, null);
                }
            } else if (value == 1) {
                //audio streaming started
                sendSecondaryMessage(3);
                sendPrimaryMessage(3);
                if (PPApp.settings.getInt("audioStreaming") != value) {
                    PPApp.settings.saveInt(value, "audioStreaming");
                    sendParameter("audioStreaming", value, null, null);
                }
            } else {
                unknownResultCode(value);

            }
            Logger.debug(TAG, "audioStreaming(int value) >> " + value);
        }

        @Override
        public void videoStreaming(int value) {
            //video streaming status
            if (value == 0) {
                //video streaming stopped
                sendSecondaryMessage(16);
                sendPrimaryMessage(16);
                if (PPApp.settings.getInt("videoStreaming") != value) {
                    PPApp.settings.saveInt(value, "videoStreaming");
                    sendParameter("videoStreaming", value, null, null);
                }
            } else if (value == 1) {
                //video streaming started
                sendSecondaryMessage(15);
                sendPrimaryMessage(15);
                if (PPApp.settings.getInt("videoStreaming") != value) {
                    PPApp.settings.saveInt(value, "videoStreaming");
                    sendParameter("videoStreaming", value, null, null);
                }
            } else {
                unknownResultCode(value);

            }
            Logger.debug(TAG, "videoStreaming(int value) >>" + value);
        }

        @Override
        public void blackOutScreenStatus(int value, String commandId) {
            if (value == 0) {
                sendSecondaryMessage(40);
                sendPrimaryMessage(40);
                // Unlike the audio and video handlers, the echo here happens on every 0 or 1
                // report; only the save depends on a change.
                if (PPApp.settings.getInt("ppc.blackoutScreenOn") != value) {
                    PPApp.settings.saveInt(value, "ppc.blackoutScreenOn");
                }
                sendParameter("ppc.blackoutScreenOn", value, null, commandId);
            } else if (value == 1) {
                sendSecondaryMessage(39);
                sendPrimaryMessage(39);
                if (PPApp.settings.getInt("ppc.blackoutScreenOn") != value) {
                    PPApp.settings.saveInt(value, "ppc.blackoutScreenOn");
                }
                sendParameter("ppc.blackoutScreenOn", value, null, commandId);
            } else {
                unknownResultCode(value);
            }
            Logger.debug(TAG, "blackOutScreenStatus(int value) >> " + value);
        }


        @Override
        public void flashStatus(int value, String commandId) {
            // The flash status is stored before the hardware check, so it is kept even on devices
            // without flash. Those devices get only primary message 9 and no echo.
            PPApp.settings.setFlashStatus(value);
            if (CommandBuilder.hasFlash(context)) {
                if (value == 0) {
                    //flash off
                    sendSecondaryMessage(9);
                    sendPrimaryMessage(9);
                    PPApp.settings.saveInt(value, "ppc.flashOn");
                    sendParameter("ppc.flashOn", value, null, commandId);
                } else if (value == 1) {
                    //flash on
                    sendSecondaryMessage(8);
                    sendPrimaryMessage(8);
                    PPApp.settings.saveInt(value, "ppc.flashOn");
                    sendParameter("ppc.flashOn", value, null, commandId);
                } else if (value == 2) {
                    //flash auto
                    sendPrimaryMessage(76);
                    PPApp.settings.saveInt(value, "ppc.flashOn");
                    sendParameter("ppc.flashOn", value, null, commandId);
                } else {
                    unknownResultCode(value);
                }
            } else {
                sendPrimaryMessage(9);
            }
            Logger.debug(TAG, "flashStatus(int value) >> " + value);
        }

        @Override
        public void cameraFocus(int value, String commandId) {
            sendSecondaryMessage(70);
            Logger.debug(TAG, "cameraFocus(int value) >> " + value);
            sendParameter("ppc.autoFocus", value, null, commandId);
        }

        @Override
        public void motionCountDownTime(int value) {
            deviceCommand.setMotionCountDownTime(value);
            sendSecondaryMessage(14);
            sendPrimaryMessage(14);
            PPApp.settings.saveInt(value, "ppc.motionCountDownTime");
            sendParameter("ppc.motionCountDownTime", value, null, null);

            Logger.debug(TAG, "motionCountDownTime(int value) >> " + value);
        }

        @Override
        public void motionSensitivity(int value, String commandId) {
            Logger.debug(TAG, "commandId = " + commandId);
            // -1 means "use the stored sensitivity". It is echoed only while an HTTP command is
            // pending, and no UI messages are sent.
            if (value == -1) {
                value = PPApp.settings.getInt("ppc.motionSensitivity");
                deviceCommand.setMotionSensitivity(PPApp.settings.getInt("ppc.motionSensitivity"));

                if (httpCommandPending) {
                    Logger.debug(TAG, "startHttpCommand restart for http command");
                    sendParameter("ppc.motionSensitivity", value, null, commandId);
                }
            } else {
                //Motion Sensitivity
                deviceCommand.setMotionSensitivity(value);
                sendSecondaryMessage(69);
                sendPrimaryMessage(69);
                Logger.debug(TAG, "Motion Sensitivity value = " + deviceCommand.getMotionSensitivity());

                PPApp.settings.saveInt(value, "ppc.motionSensitivity");
                sendParameter("ppc.motionSensitivity", value, null, commandId);
            }

            Logger.debug(TAG, "motionSensitivity(int value) >> " + value);
        }

        @Override
        public void motionStatus(int value, String commandId) {
            if (value == 0 || value == -1) {
                // Messages and the stored value change only on a transition between the off group
                // (0, -1) and the on group (1, 2). For example, a stored 1 followed by an incoming
                // 2 sends nothing and keeps 1 stored. The echo and setMotionStatus still run for
                // every value, unknown ones included.
                if (PPApp.settings.getInt("motionStatusParam") == 1 || PPApp.settings.getInt("motionStatusParam") == 2) {
                    sendSecondaryMessage(20);
                    sendPrimaryMessage(20);

                    PPApp.settings.saveInt(value, "motionStatusParam");
                }
            } else if (value == 1 || value == 2) {
                //Motion and rapid trigger
                    if (PPApp.settings.getInt("motionStatusParam") == 0 || PPApp.settings.getInt("motionStatusParam") == -1) {
                        sendSecondaryMessage(19);
                        sendPrimaryMessage(19);

                        PPApp.settings.saveInt(value, "motionStatusParam");
                    }

            } else {
                unknownResultCode(value);
            }
            sendParameter("motionStatus", value, null, commandId);
            deviceCommand.setMotionStatus(value);


            Logger.debug(TAG, "motionStatus(int value) >> " + value);
        }

        @Override
        public void motionActivatedAlarm(int times, String commandId) {
            //Alarm Activated
            Logger.debug(TAG, "commandId = " + commandId);

            deviceCommand.setMotionActivatedAlarm(times);
            PPApp.settings.saveInt(times, "ppc.motionAlarm");
            sendPrimaryMessage(77);
            sendSecondaryMessage(77);
            sendParameter("ppc.motionAlarm", times, null, commandId);
            Logger.debug(TAG, "motionActivatedAlarm value = " + deviceCommand.getMotionActivatedAlarm());
        }

        @Override
        public void cameraAlarm(int times, String commandId) {
            deviceCommand.setCameraAlarm(times);
            PPApp.settings.saveInt(times, "ppc.alarm");


            // setupAlarm runs before the on/off branch. motionDetector must already be set here
            // because both branches call it without a null check. Values other than 0 and 1 skip
            // both branches but are still saved and echoed.
            setupAlarm();
            if (deviceCommand.getCameraAlarm() == 1) {
                sendSecondaryMessage(81);
                alarmActive = true;
                motionDetector.setAlarmOn(alarmActive);
            } else if (deviceCommand.getCameraAlarm() == 0) {
                stopCapture();
                sendSecondaryMessage(82);
                alarmActive = false;
                motionDetector.setAlarmOn(alarmActive);
            }

            sendParameter("ppc.alarm", times, null, commandId);
            // Right after the requested state is echoed, the server's "ppc.alarm" parameter is
            // written back as "0" and the local alarm flag is cleared, so later reads of that
            // parameter show 0 whichever alarm state was applied.
            deviceManager.updateParameter(TAG, PPApp.settings.getUserId(), PPApp.settings.getDeviceId(), "ppc.alarm", String.valueOf(0));
            PPApp.settings.setAlarmFlag(false);

            Logger.debug(TAG, "cameraAlarm value = " + deviceCommand.getCameraAlarm());
        }

        @Override
        public void speakerVolume(final int vol, String commandId) {

            //change speaker
            deviceCommand.setSpeakerVolume(vol);
            sendSecondaryMessage(83);
            sendPrimaryMessage(83);
            PPApp.settings.saveInt(vol,"ppc.outputVolume");
            sendParameter("ppc.outputVolume", vol, null, commandId);


            Logger.debug(TAG, "speaker volume = " + deviceCommand.getSpeakerVolume());
        }

        @Override
        public void detectAudio(int value) {
            //Motion detection by audio volume
            if (value == 0) {
                //detect audio stopped
                sendSecondaryMessage(57);
                sendPrimaryMessage(57);
            } else if (value == 1) {
                //detect audio started
                sendSecondaryMessage(58);
                sendPrimaryMessage(58);
            } else {
                unknownResultCode(value);
            }

            Logger.debug(TAG, "detectAudio(int value) >> " + value);
        }

        @Override
        public void motionRecordSeconds(final int value, String commandId) {
            //Motion time recording
            deviceCommand.setMotionRecordSeconds(value);
            sendSecondaryMessage(41);
            sendPrimaryMessage(41);

            PPApp.settings.saveInt(value, "ppc.recordSeconds");
            sendParameter("ppc.recordSeconds", value, null, commandId);
            Logger.debug(TAG, "motionRecordSeconds(int value) >> " + value);
        }

        @Override
        public void rapidMotionStatus(final int value) {
            sendSecondaryMessage(42);
            sendPrimaryMessage(42);
            deviceCommand.setRapidMotionStatus(value);

            PPApp.settings.saveInt(value, "ppc.rapidMotionStatus");
            sendParameter("ppc.rapidMotionStatus", value, null, null);

            Logger.debug(TAG, "rapidMotionStatus(int value) >> " + value);
        }

        @Override
        public void selectedCamera(int value, String commandId) {
            // Both 1 and 2 select the back camera. When the requested camera is missing, the
            // primary message for the other camera is sent instead. The requested value is still
            // saved and echoed either way.
            if (value == 1 || value == 2) {
                //Back camera selected
                if (CommandBuilder.hasBackCamera(context)) {

                    sendSecondaryMessage(1);

                    sendPrimaryMessage(1);
                    // A stored flash status of 2 sends the same messages as flash on.
                    if (PPApp.settings.getFlashStatus() == 2) {
                        //Flash on
                        sendSecondaryMessage(8);
                        sendPrimaryMessage(8);
                    }

                } else {
                    //Back camera not available
                    Toast.makeText(context, "No Back Camera Available", Toast.LENGTH_SHORT).show();
                    sendPrimaryMessage(2);
                }


            } else if (value == 0) {
                //Front Camera selected
                if (CommandBuilder.hasFrontCamera(context)) {
                    sendSecondaryMessage(2);
                    sendPrimaryMessage(2);
                } else {
                    //Front camera not available
                    Toast.makeText(context, "No Front Camera Available", Toast.LENGTH_SHORT).show();
                    sendPrimaryMessage(1);
                }
            }


            PPApp.settings.saveInt(value, "selectedCamera");
            sendParameter("selectedCamera", value, null, commandId);

            Logger.debug(TAG, "selectedCamera(int value) >> " + value);
        }

        @Override
        public void robotOrientation(int value, String commandId) {
            if (value == 1) {

                int iSelected = deviceCommand.getSelectedCamera();
                // lastCameraIndex starts at -1, so the first report takes this branch for any
                // selected camera from 0 to 3. A repeat of the same camera moves lastCameraIndex
                // to the opposite group (0/3 gives 1, 1/2 gives 0) and stores -1 as the index.
                // Other camera values change nothing.
                if (lastCameraIndex != iSelected) {
                    lastCameraIndex = deviceCommand.getSelectedCamera();
                    PPApp.settings.setCameraIndex(PPApp.settings.getCameraId(), cameraIndex);
                } else {
                    switch (iSelected) {
                        case 0:
                        case 3:
                            lastCameraIndex = 1;
                            PPApp.settings.setCameraIndex(PPApp.settings.getCameraId(), -1);
                            break;
                        case 1:
                        case 2:
                            lastCameraIndex = 0;
                            PPApp.settings.setCameraIndex(PPApp.settings.getCameraId(), -1);
                            break;
                    }
                }
            }
            if (commandId != null) {
                sendParameter("ppc.robotOrientation", value, null, commandId);
            }
        }

        @Override
        public void cameraCaptureImage(int value, String commandId) {
            // Both 1 and 2 trigger the capture message.
            if (value == 2 || value == 1) {
            sendSecondaryMessage(92);
            }
            if (commandId != null) {
                sendParameter("ppc.captureImage", value, null, commandId);
            }
        }

        @Override
        public void accessCameraSettings(final int value) {
            if (value == 0) {
                //stop remote configuration;
                sendSecondaryMessage(18);
                sendPrimaryMessage(18);
            } else if (value == 1) {
                //start remote configuration
                sendSecondaryMessage(17);

                sendPrimaryMessage(17);
            } else {
                unknownResultCode(value);
            }

            // Unknown values are also saved and echoed here, as long as they differ from the
            // stored one.
            if (PPApp.settings.getInt("accessCameraSettings") != value) {
                PPApp.settings.saveInt(value, "accessCameraSettings");
                sendParameter("accessCameraSettings", value, null, null);
            }

            Logger.debug(TAG, "accessCameraSettings(int value) >> " + value);
        }

        @Override
        public void cameraName(final String sValue) {
            // The name is stored per device under "ppc.cameraName::" followed by the device id.
            // Nothing is saved, sent or echoed unless the name changed.
            if (!PPApp.settings.getString("ppc.cameraName" + "::" + AppUtils.getDeviceId(context)).equals(sValue)) {
                PPApp.settings.saveString(sValue, "ppc.cameraName" + "::" + AppUtils.getDeviceId(context));
                deviceCommand.setCameraName(sValue);
                sendSecondaryMessage(21);
                sendPrimaryMessage(21);
                sendParameter("ppc.cameraName", 0, sValue, null);
                Logger.debug(TAG, "cameraName update >> " + sValue);
            }
            Logger.debug(TAG, "cameraName(String sValue) >> " + sValue);
        }

        @Override
        public void recordStreamStatus(int Value) {
            // Any value other than 1 is recorded as 0, but the raw value is what gets echoed.
            if (Value == 1) {
                deviceCommand.setRecordStatus(1);
                sendParameter("recordStatus", Value, null, null);
            } else {
                deviceCommand.setRecordStatus(0);
                sendParameter("recordStatus", Value, null, null);
            }
            Logger.debug(TAG, "recordStreamStatus(int Value) >> " + Value);
        }

        @Override
        public void startCall(final String value) {
            // The value must be non-null. Only "0" counts as a stop, and the call status is set
            // only on a stop.
            if (value.equalsIgnoreCase(String.valueOf(0))) {
                //Video call stopped
                deviceCommand.setCallStatus(0);
                sendPrimaryMessage(38);
                sendSecondaryMessage(36);
            } else {
                //Video call started

                sendSecondaryMessage(35);
                sendPrimaryMessage(37);
            }

            Logger.debug(TAG, "accessCameraSettings(int value) >> " + value);
        }

        @Override
        public void isInCall(int value) {
        }

        @Override
        public void viewerCount(int value) {
            currentViewerCount = value;
            // This runs only when the last viewer leaves while the stream status is 1.
            if (currentViewerCount == 0 && deviceCommand.getStreamStatus() == 1) {
                cancelAutoDim();
                sendSecondaryMessage(6);
                if (deviceCommand.getBlackOutScreenOn() == 0 && 
                    deviceCommand.getCharging() == 1) {
                    // bleRobotFinder is not null-checked here, unlike in robotMotionDirection.
                    // Streaming stops only when blackout is off, charging is 1 and the finder
                    // status is 4. Auto-dim is then rescheduled for 60000 ms (60 s).
                    if(bleRobotFinder.getStatus() == 4){
                        stopStreaming2();
                        scheduleAutoDim(60000L);
                    }
                }
            }
            Logger.debug(TAG, "viewerCount(int value) >>" + value);
        }

        @Override
        public void errorCode(int value) {
            Logger.debug(TAG, "errorCode(int value) >> " + value);
        }

        @Override
        public void pingPong(int value) {
            sendPrimaryMessage(22);

            Logger.debug(TAG, "pingPong(int value) >>" + value);
        }

        @Override
        public void viewerStatus(PPDeviceCommand.PPViewerDetails m_ViewerDetail) {
            Logger.debug(TAG, "viewerStatus(PPViewerDetails m_ViewerDetail) >>" + m_ViewerDetail.toString());
        }

        @Override
        public void cameraConnectedStatus(int i) {
            Logger.debug(TAG, "cameraConnectedStatus(int value) >> " + i);
            // Any reported value leaves through onBackPressed.
            onBackPressed();
        }

        @Override
        public void unknownResultCode(int value) {
            Logger.debug(TAG, "unknownResultCode(int value) >>" + value);
        }

        @Override
        public void getLatestParamFromServer(boolean value) {

        }

        @Override
        public void videoCallSessionId(String value) {
            PPStreamingInfo m_VideoCallStreamingInfo = new PPStreamingInfo();
            m_VideoCallStreamingInfo.sSessionId = value;
            m_VideoCallStreamingInfo.sVideoServer = streamingInfo.sVideoServer;
            m_VideoCallStreamingInfo.bVideoServerSsl = streamingInfo.bVideoServerSsl;
        }

        @Override
        public void robotConnection(int value) {
            if (value == 0) {
                //Robot Offline
                sendSecondaryMessage(63);
                sendPrimaryMessage(63);
            } else {
                //Robot Online
                sendSecondaryMessage(64);
                sendPrimaryMessage(64);
            }

            Logger.debug(TAG, "robotConnection(int value) >> " + value);
            sendRobotConnected(value);
        }

        @Override
        public void robotMotionDirection(int value, int angle, String commandId) {
            // Movement is attempted only while the robot connection status is non-zero and a robot
            // is found. The echo happens regardless.
            if (deviceCommand.getRobotConnectionStatus() != 0) {
                if (bleRobotFinder != null && bleRobotFinder.getRobot() != null) {
                    // The angles are computed before the robot type is known, so bleScanCallback
                    // must be non-null even when the raw direction is what gets sent.
                    float[] m_MoveAngles = bleScanCallback.move(value, angle);
                    // Any failure while writing to the robot is printed and swallowed, so the
                    // commandId is still echoed.
                    try {

                        // This overwrites vantageController with the current robot, and
                        // robotVantageConfigurationStatus relies on that.
                        vantageController = bleRobotFinder.getRobot();
                        boolean isP360 = vantageController.writeNextCharacteristic().contains("PP RobotARM");

                        // The P360 arm takes the raw direction, other robots take the computed angles
                        if (isP360) {
                            vantageController.onMoveCommand(value);
                        } else {
                            vantageController.moveArm(m_MoveAngles[0], m_MoveAngles[1]);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
            // Only commands that carry a commandId are echoed.
            if (commandId != null) {
                sendParameter("ppc.robotMotionDirection", value, null, commandId);
            }
            Logger.debug(TAG, "robotMotionDirection(int value,int angle) >> " + value + " " + angle);
        }

        @Override
        public void robotVantageConfigurationStatus(int value, String commandId) {
            if (value == 0) {
                // The preset index is one less than the previous status; for example, previous 3
                // stores and reports index 2. vantageController is assigned only in
                // robotMotionDirection, so at least one move must have run before this point.
                int iPrevious = deviceCommand.getPreviousConfigurationStatus();

                //Vantage Configuration
                if (iPrevious > 0) {
                    String sLocation = vantageController.processNext();
                    // The motionSensitivity field is reused as the vantage preset index, as it
                    // also is in robotVantageTimer and robotVantageName.
                    motionSensitivity = iPrevious - 1;

                    deviceCommand.setVantagePointLocation(motionSensitivity, sLocation);
                    sendPrimaryMessage(89);

                    sendIndexedParameter("ppc.robotVantageSphericalCoordinates", 0, sLocation, motionSensitivity, commandId);
                }
            }

            Logger.debug(TAG, "robotVantageConfigurationStatus(int value) >> " + value);
        }

        @Override
        public void robotVantageSphericalCoordinates(CameraPreset point, String commandId) {
            Logger.debug(TAG, "robotVantageSphericalCoordinates: zoom(%s), horiz(%s), vert(%s)",
                    point.getZoom(), point.getHorizontalRotation(), point.getVerticalRotation());
        }

        @Override
        public void robotVantageTimer(CameraPreset point, String commandId) {
            motionSensitivity = point.getPresetIndex();
            sendPrimaryMessage(86);
            sendIndexedParameter("ppc.robotVantageTimer", point.getTimerSeconds(), null, motionSensitivity, commandId);
            Logger.debug(TAG, "robotVantageTimer(int value) >> " + point.getTimerSeconds());
        }

        @Override
        public void robotVantageName(CameraPreset point, String commandId) {
            motionSensitivity = point.getPresetIndex();
            sendPrimaryMessage(85);
            sendIndexedParameter("ppc.robotVantageName", 0, point.getDisplayName(), motionSensitivity, commandId);
            Logger.debug(TAG, "robotVantageName(String name) >> " + point.getDisplayName());
        }

        @Override
        public void robotVantageSequence(String sequence, String commandId) {
            // Any pending sequence is cancelled and robot motion stopped before the new sequence
            // is echoed.
            cancelVantageSequence();
            if (vantageController != null) {
                vantageController.stopMotion(true, true);
            }
            sendPrimaryMessage(87);
            sendParameter("ppc.robotVantageSequence", 0, sequence, commandId);
            // restart the vantage sequence after a delay unless it was cleared
            if (!"-1".equals(sequence)) {
                pendingParam = "";
                retryCount = 20000;
                scheduleVantageSequence(20000);
            }
            Logger.debug(TAG, "robotVantageSequence(String sequence) >> " + sequence);
        }

        @Override
        public void robotVantageMoveToIndex(int value, String commandId) {
            Logger.debug(TAG, "robotVantageMoveToIndex(int value) >> " + value);
            // The index is stored as a string and echoed before the running sequence is cancelled
            // and the move begins.
            deviceCommand.setVantagePointIndex(Integer.toString(value));
            sendParameter("ppc.robotVantageMoveToIndex", value, null, commandId);
            cancelVantageSequence();
            moveToVantagePoint(value);
        }

        @Override
        public void privacyText(final String sValue) {
            PPApp.settings.saveString(sValue, "ppc.warningText");
            deviceCommand.setPrivacyWarningText(sValue);

            sendSecondaryMessage(32);
            sendParameter("ppc.warningText", 0, sValue, null);
            Logger.debug(TAG, "privacyText(String sValue) >> " + sValue);
        }

        @Override
        public void twitterWarningStatus(int value) {
            deviceCommand.setTwitterWarningStatus(value);

            if (value == 0) {
                sendSecondaryMessage(46);
            } else if (value == 1) {
                sendSecondaryMessage(45);
            } else {
                unknownResultCode(value);
            }

            PPApp.settings.saveInt(value, "ppc.warningStatus");
            sendParameter("ppc.warningStatus", value, null, null);

            Logger.debug(TAG, "twitterWarningStatus(int value) >> " + value);
        }

        @Override
        public void twitterAutoShareStatus(int value, String commandId) {
            deviceCommand.setTwitterAutoShare(value);

            if (value == 0) {
                sendSecondaryMessage(44);
                sendParameter("ppc.twitterStatus", value, null, commandId);
            } else if (value == 1) {
                // Turning auto-share on without twitter status 1 asks for a user info refresh
                // instead of echoing "ppc.twitterStatus". "twitterAutoShare" itself is saved and
                // echoed for every value.
                if (deviceCommand.getTwitterStatus() == 1) {
                    sendSecondaryMessage(43);
                    sendParameter("ppc.twitterStatus", value, null, commandId);
                } else {
                    virtuosoManager.requestUserInfoRefresh(TAG);
                }
            } else {
                unknownResultCode(value);
            }
            PPApp.settings.saveInt(value, "twitterAutoShare");
            sendParameter("twitterAutoShare", value, null, commandId);

            Logger.debug(TAG, "twitterAutoShareStatus(int value) >> " + value);
        }

        @Override
        public void timeZone(final String sValue) {
            String sTimeZone = sValue;

            // A null time zone is ignored completely.
            if (sTimeZone != null) {
                PPApp.settings.saveString(sTimeZone, "timeZoneId");
                deviceCommand.setTimeZone(sTimeZone);
                sendParameter("timeZoneId", 0, sTimeZone, null);
                Logger.debug(TAG, "timeZone(String sValue) >> " + sTimeZone);
            }
        }

        @Override
        public void alwaysRecordMax(int value) {
            deviceCommand.setAlwaysRecordMax(value);

            if (value == 0) {
                sendSecondaryMessage(54);
                sendPrimaryMessage(54);
            } else if (value == 1) {
                sendSecondaryMessage(55);
                sendPrimaryMessage(55);
            } else {
                unknownResultCode(value);
            }

            // Unknown values are also saved and echoed when they differ from the stored one.
            if (PPApp.settings.getInt("ppc.recordFullDuration") != value) {
                PPApp.settings.saveInt(value, "ppc.recordFullDuration");
                sendParameter("ppc.recordFullDuration", value, null, null);
            }

            Logger.debug(TAG, "recordFullDuration(int value) >> " + value);
        }

        @Override
        public void charging(int value) {
            final int chargingValue = value;
            deviceCommand.setCharging(chargingValue);

            PPApp.settings.saveInt(value, "ppc.charging");
            sendParameter("ppc.charging", value, null, null);
        }

        @Override
        public void version(final String sValue) {
            Logger.debug(TAG, "version = " + sValue);
            sendParameter("version", 0, sValue, null);
        }

        @Override
        public void throwAway(final String name, String commandId) {
            // Without a commandId there is nothing to acknowledge, so the parameter is dropped.
            if (commandId != null) {
                sendParameter(name, 0, null, commandId);
                Logger.debug(TAG, "Threw away = " + name);
            }
        }
    };


}
