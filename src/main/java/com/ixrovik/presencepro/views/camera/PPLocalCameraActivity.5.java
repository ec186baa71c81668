package com.ixrovik.presencepro.views.camera;

import android.content.Context;
import android.hardware.Camera;
import android.media.AudioManager;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.aigestudio.wheelpicker.WheelPicker;
import com.ixrovik.innogy.R;
import com.ixrovik.presencepro.PPApp;
import com.ixrovik.presencepro.alarm.CameraController;
import com.ixrovik.presencepro.alarm.TaskListener;
import com.ixrovik.presencepro.alarm.ToggleListener;
import com.ixrovik.presencepro.device.WriteCallback;
import com.ixrovik.presencepro.robot.ArmPosition;
import com.ixrovik.presencepro.robot.BluetoothRobotManager;
import com.ixrovik.presencepro.motion.MotionDetector;
import com.ixrovik.presencepro.util.Logger;
import com.ixrovik.virtuoso.listeners.ResponseListener;
import com.ixrovik.virtuoso.managers.UserSessionManager;
import com.ixrovik.virtuoso.models.PPDeviceCommand;
import com.ixrovik.virtuoso.requests.ResponseHandler;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class PPLocalCameraActivity 
extends PPLocalAutoDimActivity 
implements ToggleListener, TaskListener, WriteCallback, ResponseListener {
    public static final String TAG = PPLocalCameraActivity.class.getSimpleName();
    private static String STREAM_URL = "ws://sandbox.camera-service.example:8080/streaming/camera";

    /**
     * Static and public, so every screen sees the same command object. Most methods here assume it
     * is non-null.
     */
    public static PPDeviceCommand deviceCommand = null;
    public static boolean httpCommandPending = false;
    private static Timer countDownTimer = null;
    private static TimerTask countDownTimerTask = null;

    private class ProgressChromeClient extends WebChromeClient {
        @Override
        public void onProgressChanged(WebView view, int newProgress) {
            // Passes the 0–100 load progress to the screen before the default handling runs.
            setLoadingProgress(newProgress);
            super.onProgressChanged(view, newProgress);
        }
    }

    private Timer autoDimTimer = null;
    private TimerTask autoDimTask = null;

    /**
     * Must run after the layout is set, because it looks up views by id. It needs
     * PPApp.iconTypeface to be loaded, since every glyph comes from that icon font.
     */
    private void initIcons() {
        // Keypad
        keypadIcon = (TextView) findViewById(R.id.tv_camera_keypad);
        keypadIcon.setTypeface(PPApp.iconTypeface);
        keypadIcon.setText("\uEA83");

        // Motion Detection
        TextView panelMotionDetection = (TextView) findViewById(R.id.iv_motion_detection);
        panelMotionDetection.setTypeface(PPApp.iconTypeface);
        panelMotionDetection.setText("\uEA57");

        // Streaming
        TextView panelStreaming = (TextView) findViewById(R.id.iv_streaming);
        panelStreaming.setTypeface(PPApp.iconTypeface);
        panelStreaming.setText("\uEA52");

        TextView ivVantagePoint = (TextView) findViewById(R.id.iv_vantage_points);
        ivVantagePoint.setTypeface(PPApp.iconTypeface);
        ivVantagePoint.setText("\uEA7C");

        // Twitter
        TextView panelTwitterConnection = (TextView) findViewById(R.id.iv_twitter_connection);
        panelTwitterConnection.setTypeface(PPApp.iconTypeface);
        panelTwitterConnection.setText("\uEA66");

        // Camera Name
        TextView panelCameraName = (TextView) findViewById(R.id.iv_camera_name);
        panelCameraName.setTypeface(PPApp.iconTypeface);
        panelCameraName.setText("\uEA15");
        // Flash View as Text
        flashIcon = (TextView) findViewById(R.id.iv_camera_flash);
        flashIcon.setTypeface(PPApp.iconTypeface);
        flashIcon.setText("\uEA29");

        // Allow Remote Control
        TextView panelAllowRemoteControl = (TextView) findViewById(R.id.iv_allow_remote_control);
        panelAllowRemoteControl.setTypeface(PPApp.iconTypeface);
        panelAllowRemoteControl.setText("\uEA52");

        // Record After Motion Detection
        TextView panelMotionRecording = (TextView) findViewById(R.id.iv_record_motion);
        panelMotionRecording.setTypeface(PPApp.iconTypeface);
        panelMotionRecording.setText("\uEA57");

        // Allow Video
        TextView panelAllowVideo = (TextView) findViewById(R.id.iv_allow_video_streaming);
        panelAllowVideo.setTypeface(PPApp.iconTypeface);
        panelAllowVideo.setText("\uEA6A");

        // Allow Audio
        TextView panelAllowAudio = (TextView) findViewById(R.id.iv_allow_audio_streaming);
        panelAllowAudio.setTypeface(PPApp.iconTypeface);
        panelAllowAudio.setText("\uEA3F");

        // Privacy Warning
        TextView panelPrivacyWarning = (TextView) findViewById(R.id.iv_privacy_warning);
        panelPrivacyWarning.setTypeface(PPApp.iconTypeface);
        panelPrivacyWarning.setText("\uEA3B");

        // Twitter Share
        TextView panelTwitterShare = (TextView) findViewById(R.id.iv_twitter_share);
        panelTwitterShare.setTypeface(PPApp.iconTypeface);
        panelTwitterShare.setText("\uEA66");

        // Speaker Volume Icon
        TextView panelSpeakerVolume = (TextView) findViewById(R.id.iv_speaker_volume_icon);
        panelSpeakerVolume.setTypeface(PPApp.iconTypeface);
        panelSpeakerVolume.setText("\uEA6E");
    }

    /**
     * The task runs on the Timer's own thread, not the UI thread. deviceCommand must still be
     * non-null when it fires. Call cancelAutoDim() before scheduling again, or the earlier timer
     * keeps running with no reference left to cancel it.
     */
    private void scheduleAutoDim(long delay) {
        autoDimTimer = new Timer();
        autoDimTask = new TimerTask() {
            @Override
            public void run() {
                // Dims only while the blackout screen is off.
                if (PPLocalCameraActivity.deviceCommand.getBlackOutScreenOn() == 0) {
                    sendPrimaryMessage(39);
                    sendSecondaryMessage(39);
                }
            }
        };
        autoDimTimer.schedule(autoDimTask, delay);
    }

    /**
     * Cancels both the timer and the task and nulls them, so calling this twice is harmless.
     */
    private void cancelAutoDim() {
        if (autoDimTimer != null) {
            autoDimTimer.cancel();
            autoDimTimer = null;
        }
        if (autoDimTask != null) {
            autoDimTask.cancel();
            autoDimTask = null;
        }
    }

    public Context context = null;

    private BluetoothRobotManager bleRobotFinder = null;

    /**
     * context must be set before this is called. Nothing happens unless the platform reports BLE
     * and isBleSupported() also agrees.
     */
    public void findRobot() {
        if (context.getPackageManager().hasSystemFeature("android.hardware.bluetooth_le") && isBleSupported()) {
            bleScanCallback = new ArmPosition();
            bleRobotFinder = BluetoothRobotManager.getInstance(true);
            bleRobotFinder.setCallback(robotListener);
            // state 4: a robot is already connected
            if (bleRobotFinder.getConnectionState() == 4) {
                startVantageSequence();
            } else {
                Logger.debug("PPLocalCameraActivityBLE", "findRobot()");
                if (PPApp.settings.isBleScanEnabled()) {
                    bleRobotFinder.startScan();
                }
            }
            // The scan runnable is posted after 300000 ms (5 minutes), whether a robot was already
            // connected or a scan was started.
            handler.postDelayed(robotScanRunnable, 300000L);
        }
    }

    private boolean isReconnecting = false;
    public final UserSessionManager virtuosoManager = UserSessionManager.getInstance();
    public a.a.a.d mediaHelper = new a.a.a.d();
    public MotionCountdownTimer callback = null;
    public int cameraIndex = -1;
    public int vantagePointIndex = 0;
    private ArmPosition bleScanCallback = null;
    public CameraController cameraController;

    /**
     * The current camera is released first, so only one camera is ever held open. A nonzero result
     * from openCamera shows the permission message and leaves the screen.
     */
    public void openSelectedCamera() {
        releaseCamera();
        cameraIndex = deviceCommand.getSelectedCamera();
        int result = cameraController.openCamera(cameraIndex);
        if (result != 0) {
            Toast.makeText(context, getString(R.string.err_msg_request_camera_permission), Toast.LENGTH_LONG)
                    .show();
            onBackPressed();
        }
    }

    public View cameraView = null;
    public EditText inputField = null;
    public View controlView = null;

    public View audioView = null;
    public View armCountdownLayout = null;
    public View motionSensitivityLayout = null;
    public View maxDurationLayout = null;
    public View timeBetweenRecordingsLayout = null;
    public View motionAlarmLayout = null;
    public TextView statusText2 = null;
    public Button actionButton = null;
    public ToggleButton motionToggle = null;
    public View alertIcon = null;
    public EditText secondInputField = null;

    public View streamLayout = null;

    public TextView keypadIcon = null;

    public Button backButton = null;
    public View playProgressLayout = null;
    public View speakerVolumeLayout = null;
    public TextView flashIcon = null;
    @SuppressWarnings("deprecation")
    public Camera camera = null;
    public ProgressBar progressBar = null;
    public MotionDetector motionDetector = null;
    private final ResponseHandler handler = new ResponseHandler(this);

    /**
     * Re-finds the layout and always hides the continue-watching button. Only states 0 (hide) and
     * 1 (no network) change anything; any other value leaves the layout as it was.
     */
    private void updatePlayProgress(int iProgress) {
        playProgressLayout = (View) findViewById(R.id.lay_playProgress);

        Button m_btnContinueWatching = (Button) playProgressLayout.findViewById(R.id.btn_continue_watching);
        m_btnContinueWatching.setVisibility(View.GONE);

        TextView tv_Progress = (TextView) playProgressLayout.findViewById(R.id.tv_playProgress);

        int m_iStatus = iProgress;
        switch (m_iStatus) {
            case 0: //Hide
                playProgressLayout.setVisibility(View.GONE);
                break;

            case 1: //no network
                playProgressLayout.setVisibility(View.VISIBLE);
                tv_Progress.setText(context.getString(R.string.text_state_no_network));
                if (progressBar != null)
                    progressBar.setProgress(0);
                break;

            default:
                break;
        }
    }

    /**
     * When a() is false, c() is tried first, and a new connection to STREAM_URL is opened only if
     * c() returns false. When a() is true, the helper is replaced only during a reconnect.
     */
    private void connectStream() throws a.a.a.e, URISyntaxException {


        if (!mediaHelper.a()) {
            boolean bReturn = mediaHelper.c();
            if (!bReturn)
                mediaHelper.a(new URI(STREAM_URL), socketListener);
        } else {
            if (isReconnecting) {
                mediaHelper = null;
                mediaHelper = new a.a.a.d();

                mediaHelper.a(new URI(STREAM_URL), socketListener);

            } else {
                backButton.setEnabled(true);
            }
        }

        // The reconnect flag covers a single call. It is cleared whatever branch ran.
        isReconnecting = false;
    }

    /**
     * These timers are static, so they are shared by every instance of this activity. This cancels
     * whichever instance scheduled them.
     */
    private static void cancelPeriodicTimers() {
        if (countDownTimer != null) {
            countDownTimer.cancel();
            countDownTimer = null;
            Logger.debug(TAG, "Timer canceled");
        }

        if (countDownTimerTask != null) {
            countDownTimerTask.cancel();
            countDownTimerTask = null;
            Logger.debug(TAG, "Timer Task canceled");
        }

    }

    // Repeats the pending HTTP command every delay ms, starting after 20 seconds
    public void scheduleDim(long delay) {
        countDownTimer = new Timer();
        countDownTimerTask = new TimerTask() {
            @Override
            public void run() {
                // Checked on every tick, so clearing the flag pauses the repeats without
                // cancelling the timer.
                if (PPLocalCameraActivity.httpCommandPending)
                    startHttpCommand2();
            }
        };
        countDownTimer.schedule(countDownTimerTask, 1000 * 20, delay);
    }

    public void setArmCountdownText(int m_CountDownValueInSecond) {
        TextView m_tvArmAfterCountdownSubtext = (TextView) armCountdownLayout.findViewById(R.id.tv_arm_after_countdown_subtext);
        m_tvArmAfterCountdownSubtext.setText(formatDuration(m_CountDownValueInSecond));
    }

    public void setMotionAlarmText(int times) {
        TextView tvArmAfterMotionActivatedAlarmSubtext = (TextView) motionAlarmLayout.findViewById(R.id.tv_arm_after_motion_alarm_subtext);
        tvArmAfterMotionActivatedAlarmSubtext.setText(getMotionAlarmLabel(times));
    }

    public void setSensitivityText(int sensitivity) {
        TextView m_tvArmAfterSensitivitySubtext = (TextView) motionSensitivityLayout.findViewById(R.id.tv_arm_after_sensitivity_subtext);
        m_tvArmAfterSensitivitySubtext.setText(getSensitivityLabel(sensitivity));
    }

    public void setMaxRecordTimeText(int m_MaxRecordTime) {
        TextView m_tvMaxRecordingTimeSubText = (TextView) maxDurationLayout.findViewById(R.id.tv_max_record_time_subtext);
        m_tvMaxRecordingTimeSubText.setText(formatDuration(m_MaxRecordTime) + "");
    }

    public void setTimeBetweenRecordingsText(int m_TimeBetweenRecordings) {
        TextView m_tvTimeBetweenRecordingsSubtext = (TextView) timeBetweenRecordingsLayout.findViewById(R.id.tv_time_between_recordings_subtext);
        // Anything up to 60 seconds is shown as "as fast as possible". This matches the picker,
        // which clamps stored values to at least 60.
        if (m_TimeBetweenRecordings <= 60)
            m_tvTimeBetweenRecordingsSubtext.setText(context.getResources().getString(R.string.text_record_as_fast_as_possible));
        else {
            String sTimeRecordings = formatDuration(m_TimeBetweenRecordings);
            if (sTimeRecordings != null) {
                // Compares against the formatted text, so this only matches when the time_min
                // string renders as "min".
                if (sTimeRecordings.equals("1 min"))
                    m_tvTimeBetweenRecordingsSubtext.setText(context.getResources().getString(R.string.text_record_as_fast_as_possible));
                else
                    m_tvTimeBetweenRecordingsSubtext.setText(sTimeRecordings);
            }
        }
    }

    /**
     * Maps a picker value onto both the alarm and music streams. For example current 5, max 10 and
     * a stream maximum of 15 gives (int)(15 * 0.5) = 7. The fraction truncates, and current == max
     * is handled separately so the top step always reaches the stream's own maximum. Zero or
     * negative current is passed through unscaled.
     */
    public void setSpeakerVolume(int current, int max) {
        deviceCommand.setSpeakerVolume(current);
        AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        int iRealMusicVolume = current;
        int iRealAlarmVolume = current;
        if (current > 0) {
            int iMaxMusicValue = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
            int iMaxAlarmValue = audioManager.getStreamMaxVolume(AudioManager.STREAM_ALARM);
            if (current == max) {
                iRealMusicVolume = iMaxMusicValue;
                iRealAlarmVolume = iMaxAlarmValue;
            } else if (current != 0) {
                float flPercent = (float) current / (float) max;
                iRealMusicVolume = (int) (iMaxMusicValue * flPercent);
                iRealAlarmVolume = (int) (iMaxAlarmValue * flPercent);
            }
        }
        audioManager.setStreamVolume(AudioManager.STREAM_ALARM, iRealAlarmVolume, 0);
        audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, iRealMusicVolume, 0);

        TextView volumeSubText = (TextView) speakerVolumeLayout.findViewById(R.id.tv_speaker_volume_subtext);
        volumeSubText.setText(formatVolume(current, max));
    }

    /**
     * Integer division runs before Math.round, so the percentage is already truncated. For example
     * 7 of 15 gives 700 / 15 = 46 and shows "46%". max must be nonzero. A result of 0 shows the
     * muted label, not "0%".
     */
    public String formatVolume(int current, int max) {
        String sVolume;
        int volume = Math.round(current * 100 / max);

        if (volume == 0)
            sVolume = context.getResources().getString(R.string.speaker_volume_muted);
        else {
            sVolume = getString(R.string.speaker_volume_sub, volume) + "%";
        }

        return sVolume;
    }

    /**
     * Whole minutes drop the seconds part. For example 45 gives "45 sec", 120 gives "2 min" and
     * 125 gives "2 min" followed by "5 sec". Any value under 60 stays in seconds.
     */
    public String formatDuration(int MaxRecordTime) {
        String m_strTime = "";
        if (MaxRecordTime / 60 == 0)
            m_strTime = MaxRecordTime + " " + PPApp.appContext.getString(R.string.time_sec);
        else if (MaxRecordTime % 60 == 0)
            m_strTime = MaxRecordTime / 60 + " " + PPApp.appContext.getString(R.string.time_min);
        else
            m_strTime = MaxRecordTime / 60 + " " + PPApp.appContext.getString(R.string.time_min) + MaxRecordTime % 60 + " " + PPApp.appContext.getString(R.string.time_sec);

        return m_strTime;
    }

    /**
     * Only 0, 10, 20, 30 and 40 have labels. Any other value shows a placeholder and is logged.
     */
    public String getSensitivityLabel(int sensitivity) {
        String sSensitivity;
        switch (sensitivity) {
            case 0:
                sSensitivity = getString(R.string.sensitivity_tiny);
                break;
            case 10:
                sSensitivity = getString(R.string.sensitivity_small);
                break;
            case 20:
                sSensitivity = getString(R.string.sensitivity_normal);
                break;
            case 30:
                sSensitivity = getString(R.string.sensitivity_large);
                break;
            case 40:
                sSensitivity = getString(R.string.sensitivity_huge);
                break;
            default:
                sSensitivity = "INVALID SETTING!!!";
                Logger.debug(TAG, "sensitivity = " + sensitivity);
        }
        return sSensitivity;
    }

    /**
     * Valid values are 0 through 4. Anything else shows a placeholder and is logged.
     */
    public String getMotionAlarmLabel(int times) {
        String sMotionValue;
        Logger.debug(TAG, "HumanReadableMotionAlarm = " + times);
        switch (times) {
            case 0:
                sMotionValue = context.getResources().getString(R.string.video_setting_disable_text);
                break;
            case 1:
                sMotionValue = context.getResources().getString(R.string.motion_alarm_sound);
                break;
            case 2:
                sMotionValue = context.getResources().getString(R.string.motion_alarm_beep_1_time);
                break;
            case 3:
                sMotionValue = context.getResources().getString(R.string.motion_alarm_beep_2_time);
                break;
            case 4:
                sMotionValue = context.getResources().getString(R.string.motion_alarm_beep_3_time);
                break;
            default:
                sMotionValue = "INVALID SETTING!!!";
                Logger.debug(TAG, "motion activate alarm = " + times);
        }
        return sMotionValue;
    }

    /**
     * The picker shows max - min as one entry per step, inclusive. For example min 0, max 40, step
     * 10 needs 5 entries. step must be positive. The data is rebuilt only when the entry count
     * differs, so a picker reused with the same count keeps its old labels.
     */
    public void initWheelPicker(final View v, final int min, final int max, final int step, int currentValue) {
        final WheelPicker wheelPicker = (WheelPicker) v.findViewById(R.id.wheelpicker);
        int iCurrentSize = wheelPicker.getData().size();
        int iNeededSize = ((Math.abs(max - min)) / step) + 1;
        boolean bNeedsInit = false;

        if (iCurrentSize != iNeededSize)
            bNeedsInit = true;

        switch (v.getId()) {
            case R.id.layout_motion_alarm:
                if (bNeedsInit) {
                    List<String> arrBeeps = new ArrayList<>(iNeededSize);
                    for (int i = min; i <= max; i += step) {
                        arrBeeps.add(getMotionAlarmLabel(i));
                    }
                    wheelPicker.setData(arrBeeps);
                }
                break;

            case R.id.layout_motion_sensitivity:
                if (bNeedsInit) {
                    List<String> arrSensitivity = new ArrayList<>(iNeededSize);
                    for (int i = min; i <= max; i += step) {
                        arrSensitivity.add(getSensitivityLabel(i));
                    }
                    wheelPicker.setData(arrSensitivity);
                }
                break;

            case R.id.layout_speaker_volume:
                if (bNeedsInit) {
                    List<String> arrVolume = new ArrayList<>(iNeededSize);
                    for (int i = min; i <= max; i += step) {
                        arrVolume.add(formatVolume(i, max));
                    }
                    wheelPicker.setData(arrVolume);
                }
                break;

            default:
                if (bNeedsInit) {
                    List<String> arrSeconds = new ArrayList<>(iNeededSize);
                    for (int i = min; i <= max; i += step) {
                        arrSeconds.add(formatDuration(i));
                    }
                    wheelPicker.setData(arrSeconds);
                }
                break;
        }

        // Inverse of the position * step + min used in the listener. For example current 20, min
        // 0, step 10 selects position 2.
        wheelPicker.setSelectedItemPosition((currentValue - min) / step);

        // A value of 0 means settings access is off, so the user cannot change the picker.
        if (deviceCommand.getAccessCameraSettings() == 0) {
            wheelPicker.setEnabled(false);
        } else {
            wheelPicker.setEnabled(true);
        }

        // The listener is attached only when the data is rebuilt. It keeps the v, min and step
        // from that call.
        if (bNeedsInit) {
            wheelPicker.setOnItemSelectedListener(new WheelPicker.OnItemSelectedListener() {
                @Override
                public void onItemSelected(WheelPicker picker, Object data, int position) {
                    int mDisplay;
                    switch (v.getId()) {
                        case R.id.layout_motion_countdown:
                            // Each case stores the value on the shared deviceCommand, signals the
                            // primary handler, then sends it to the device.
                            mDisplay = (position * step) + min;
                            deviceCommand.setMotionCountDownTime(mDisplay);
                            sendPrimaryMessage(14);
                            deviceCommandInterface.motionCountDownTime(deviceCommand.getMotionCountDownTime());
                            break;
                        case R.id.layout_motion_alarm:
                            mDisplay = (position * step) + min;
                            deviceCommand.setMotionActivatedAlarm(mDisplay);
                            // A value of 0 turns the motion alarm off, so the detector is stopped.
                            // Any other value starts it only if it is not already running, and
                            // prepare() always comes before start().
                            if (mDisplay == 0) {
                                if (motionDetector != null)
                                    motionDetector.stop();
                            } else {
                                if (motionDetector != null && !motionDetector.isRunning()) {
                                    motionDetector.prepare();
                                    motionDetector.start();
                                }
                            }
                            sendPrimaryMessage(77);
                            deviceCommandInterface.motionActivatedAlarm(deviceCommand.getMotionActivatedAlarm(), null);
                            break;
                        case R.id.layout_motion_sensitivity:
                            mDisplay = (position * step) + min;
                            deviceCommand.setMotionSensitivity(mDisplay);
                            sendPrimaryMessage(69);
                            deviceCommandInterface.motionSensitivity(deviceCommand.getMotionSensitivity(),
                                    null);
                            break;
                        case R.id.layout_record_motion_max_duration:
                            mDisplay = (position * step) + min;
                            deviceCommand.setMotionRecordSeconds(mDisplay);
                            sendPrimaryMessage(41);
                            deviceCommandInterface.motionRecordSeconds(deviceCommand.getMotionRecordSeconds(),
                                    null);
                            break;
                        case R.id.layout_time_between_recordings:
                            mDisplay = (position * step) + min;
                            if (mDisplay <= 60)
                                mDisplay = 60; // the interval does not go below 60
                            deviceCommand.setRapidMotionStatus(mDisplay);
                            sendPrimaryMessage(42);
                            deviceCommandInterface.rapidMotionStatus(deviceCommand.getRapidMotionStatus());
                            break;
                        case R.id.layout_speaker_volume:
                            mDisplay = (position * step) + min;
                            deviceCommand.setSpeakerVolume(mDisplay);
                            sendPrimaryMessage(83);
                            deviceCommandInterface.speakerVolume(deviceCommand.getSpeakerVolume(),
                                    null);
                            break;
                        case R.id.layout_option_vantage_point_time:
                            mDisplay = (position * step) + min;
                            deviceCommand.setVantagePointTimer(vantagePointIndex, mDisplay);
                            sendPrimaryMessage(86);
                            deviceCommandInterface.robotVantageTimer(deviceCommand.getVantagePointAtIndex(vantagePointIndex), null);
                            break;
                        default:
                            break;
                    }


                }
            });
        }
    }


    public void refreshSettings() {
        inputField.setText(deviceCommand.getCameraName());
        setArmCountdownText(deviceCommand.getMotionCountDownTime());
        setSensitivityText(deviceCommand.getMotionSensitivity());
        setMaxRecordTimeText(deviceCommand.getMotionRecordSeconds());
        setTimeBetweenRecordingsText(deviceCommand.getRapidMotionStatus());
        setMotionAlarmText(deviceCommand.getMotionActivatedAlarm());
        // A flash value other than 1 or 0 sends nothing and leaves the flash display unchanged.
        if (deviceCommand.getFlashOn() == 1)
            sendSecondaryMessage(8);
        else if (deviceCommand.getFlashOn() == 0)
            sendSecondaryMessage(9);
        // For audio, video, settings access and always-record, any value other than 1 is treated
        // as off.
        if (deviceCommand.getAudioStreaming() == 1)
            sendSecondaryMessage(3);
        else
            sendSecondaryMessage(4);

        if (deviceCommand.getVideoStreaming() == 1)
            sendSecondaryMessage(15);
        else
            sendSecondaryMessage(16);

        if (deviceCommand.getAccessCameraSettings() == 1)
            sendSecondaryMessage(17);
        else
            sendSecondaryMessage(18);

        if (deviceCommand.getAlwaysRecordMaxStatus() == 1)
            sendSecondaryMessage(55);
        else
            sendSecondaryMessage(54);

        // Motion status 1 and 2 both count as on, and 0 and -1 both count as off. Any other value
        // leaves the display unchanged.
        if (deviceCommand.getMotionStatus() == 1 ||
                deviceCommand.getMotionStatus() == 2) {
            sendSecondaryMessage(19);
        } else if (deviceCommand.getMotionStatus() == 0 ||
                deviceCommand.getMotionStatus() == -1) {
            sendSecondaryMessage(20);
        }
    }
}
