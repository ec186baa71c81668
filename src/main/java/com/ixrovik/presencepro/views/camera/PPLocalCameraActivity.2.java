package com.ixrovik.presencepro.views.camera;

import android.app.Dialog;
import android.hardware.Camera;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.ToggleButton;
import com.alibaba.fastjson.JSONObject;
import com.ixrovik.innogy.R;
import com.ixrovik.presencepro.PPApp;
import com.ixrovik.presencepro.alarm.TaskListener;
import com.ixrovik.presencepro.alarm.ToggleListener;
import com.ixrovik.presencepro.motion.MotionDetector;
import com.ixrovik.presencepro.device.CameraPreset;
import com.ixrovik.presencepro.device.WriteCallback;
import com.ixrovik.presencepro.robot.BluetoothRobotManager;
import com.ixrovik.presencepro.robot.RobotController;
import com.ixrovik.presencepro.util.Logger;
import com.ixrovik.virtuoso.handlers.SafeHandler;
import com.ixrovik.virtuoso.listeners.ResponseListener;
import com.ixrovik.virtuoso.managers.UserSessionManager;
import com.ixrovik.virtuoso.models.PPDeviceCommand;

/**
 * Local camera screen: opens settings panels from the option menu, routes every settings control
 * click, and steps a connected robot through the configured vantage points.
 */
public class PPLocalCameraActivity extends PPLocalAutoDimActivity implements ToggleListener, TaskListener, WriteCallback, ResponseListener {

    public static final String TAG = PPLocalCameraActivity.class.getSimpleName();

    /* Static device command reference */
    public static PPDeviceCommand deviceCommand = null;

    /* Primary camera hardware reference */
    public Camera camera;

    /* Time of the last handled preview tap, used to throttle taps */
    private long lastActivityTime = 0L;
    private boolean isPaused = false;
    private final SafeHandler handler = new SafeHandler(this);
    public final UserSessionManager virtuosoManager = UserSessionManager.getInstance();
    public JSONObject jsonObject = null;
    public CameraPreview preview = null;

    /* Next vantage index in the sequence and the time to stay at the current point in ms */
    private String pendingParam = "";
    private int retryCount = 0;

    /* Option menu settings panels */
    public View cameraView = null;
    public View controlsView = null;
    public View controlsView2 = null;
    public View settingsPanelThree = null;
    public View settingsPanelFour = null;

    public boolean autoCountdownEnabled = true;
    public View motionDetectionOption = null;

    /* Flash toggle and motion setting containers */
    public View flashLayout = null;
    public ToggleButton flashToggle = null;
    public View armCountdownLayout = null;
    public View motionSensitivityLayout = null;
    public View maxDurationLayout = null;
    public View timeBetweenRecordingsLayout = null;
    public View motionAlarmLayout = null;

    public Button actionButton = null;
    public ToggleButton motionToggle = null;
    public View privacyTextLayout = null;
    public EditText inputEdit = null;
    public View overlayLayout2 = null;
    public View tweetLayout = null;
    public View sharedNameLayout = null;

    /* Text views and Twitter edit fields */
    public TextView cameraNameView = null;
    public TextView bitrateText = null;
    public TextView twitterTipsDescText = null;
    public TextView twitterTipsTitleText = null;
    public TextView twitterTipsMoreLessText = null;
    public EditText tweetDescriptionEdit = null;
    public EditText sharedNameEdit = null;
    public Button backButton = null;

    /* Password entry field for silencing the alarm */
    public EditText passwordEdit = null;

    public View motionCountdownView = null;
    public View optionMenuView = null;
    public View cameraSwitchButton = null;
    public View optionDetailView = null;

    /* Speaker volume and audio detection controls */
    public View speakerVolumeLayout = null;
    public ToggleButton detectAudioToggle = null;
    public ToggleButton allowAudioToggle = null;
    public ToggleButton allowVideoToggle = null;
    public ToggleButton allowRemoteToggle = null;
    public ToggleButton recordFullVideoToggle = null;

    /* Motion detector */
    public MotionDetector motionDetector = null;

    /* Twitter shared name and entered password */
    public String fullUserName = null;
    private String password = null;

    /* Robot controller references */
    private BluetoothRobotManager bleRobotFinder = null;
    private RobotController vantageController = null;
    /* Set while the robot is busy; the vantage sequence is postponed */
    public volatile boolean isBusy = false;

    /* Whether the Twitter tips text is expanded */
    private boolean isTempFlag = false;
    /* Overlay dialog closed by the okay button */
    private Dialog alertDialog = null;
    /* Moves the robot through the configured vantage points */
    public final Runnable vantageRunnable = new Runnable() {

        public void run() {
            // The sequence is a comma-separated list of vantage indices, and "-1" means no
            // sequence. The cycle runs only with a controller present and a configuration status
            // of 0.
            String sValues = deviceCommand.getVantageSequence();
            // 카메라 점 순회 시작 조건
            if(vantageController!=null && !"-1".equals(sValues) && deviceCommand.getVantageConfigurationStatus()==0 ) {

                // While the robot is busy, the point is not advanced; the check is rescheduled
                // 20000 ms later.
                if(isBusy){
                    scheduleVantageSequence(20000);
                    return;
                }
               String sVantageIndex;
               int iCurrVantageIndex;
               String[] arrVantageIndices;
               CameraPreset targetPreset;

               // 순회 인덱스 재계산로직
               arrVantageIndices = sValues.split(",");
               // With one entry the robot returns to that same point on every run, and
               // pendingParam is left unchanged.
               if(arrVantageIndices.length == 1){
                   // single vantage point
                   targetPreset = deviceCommand.getVantagePointAtIndex(Integer.parseInt(arrVantageIndices[0]));
                   // Dwell time in ms, from the preset's seconds: a 15 s timer gives 15000.
                   retryCount = targetPreset.getTimerSeconds()*1000;
               }else{
                   // This tests a substring of the whole sequence string, not a list element. An
                   // empty pendingParam always passes, because every string contains "". If the
                   // sequence was changed and the pending index is gone, the cycle resets and
                   // starts from the first entry on the next run.
                   if(!sValues.contains(pendingParam)){
                       // 순회 목록에 없는 인덱스 - 초기화
                       pendingParam = "";
                       scheduleVantageSequence(20000);
                       return;
                   }
                  sVantageIndex = pendingParam;
                  // Empty means no point has been visited yet, so the cycle starts at the first
                  // entry.
                  if("".equals(pendingParam)){
                      sVantageIndex = arrVantageIndices[0];
                  }
                  // Throws NumberFormatException if the entry is not numeric.
                  iCurrVantageIndex = Integer.parseInt(sVantageIndex);

                  // 현재 인덱스 확인 후 다음 인덱스 계산
                  if(sVantageIndex.equals(arrVantageIndices[0])){
                      pendingParam = arrVantageIndices[1];
                  }else if(sVantageIndex.equals(arrVantageIndices[1])){
                      if(arrVantageIndices.length == 3){
                          pendingParam =  arrVantageIndices[2];
                      }else{
                          pendingParam =  arrVantageIndices[0];
                      }
                  }else if(arrVantageIndices.length == 3 && sVantageIndex.equals(arrVantageIndices[2])){

                          pendingParam =  arrVantageIndices[0];
                  }else{
                      iCurrVantageIndex = Integer.parseInt(arrVantageIndices[0]);
                      pendingParam =  arrVantageIndices[1];
                  }

                   // 로봇 이동 명령
                   targetPreset = deviceCommand.getVantagePointAtIndex(iCurrVantageIndex);
                   retryCount = targetPreset.getTimerSeconds()*1000;
               }
               // The move uses the preset chosen above, whether the sequence has one entry or
               // several.
               vantageController.moveToVantage(targetPreset.getHorizontalRotationValue(),
                       targetPreset.getVerticalRotationValue(),
                       targetPreset.getZoomValue());

            }


        }
    };
    /* Re-enables motion detection when motion recording is on */
    private final Runnable enableMotionRunnable2 = new Runnable() {

        public void run() {
            // Runs only while motion recording is on (status 1) and a detector exists.
            if(deviceCommand.getMotionStatus()==1 && motionDetector != null){
                motionDetector.setMotionEnabled(true);
                // The countdown starts only when its view was hidden, so repeated runs do not
                // restart a countdown already showing.
                if(motionCountdownView.getVisibility() == View.GONE){
                    motionCountdownView.setVisibility(View.VISIBLE);
                    startMotionCountDown();
                }
                Logger.debug(TAG, "Enable Motion Runnable setMotionEnabled");
            }
        }

    };
    /**
     * Callback triggered after camera autofocus completes
     */
    Camera.AutoFocusCallback autoFocusCallback = new Camera.AutoFocusCallback() {

        @Override
        public void onAutoFocus(boolean success, Camera camera) {
            if (success) {
                Logger.debug(TAG, "Camera FOCUS SUCCESS!");
            }
            else {
                Logger.debug(TAG, "Camera FOCUS FAILED!");
            }

        }
    };
    /**
     * Listener for option menu row clicks showing corresponding settings panels
     */
    View.OnClickListener optionMenuClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            // Each row shows the detail view with exactly one of its four panels, hides the camera
            // view and turns off the automatic countdown.
            switch (v.getId()) {
            case R.id.layout_option_motion_detection:
                optionDetailView.setVisibility(View.VISIBLE);
                // GONE here, unlike INVISIBLE in the other rows, so the back button also gives up
                // its layout space.
                backButton.setVisibility(View.GONE);
                controlsView.setVisibility(View.VISIBLE);
                controlsView2.setVisibility(View.GONE);
                settingsPanelThree.setVisibility(View.GONE);
                settingsPanelFour.setVisibility(View.GONE);
                cameraView.setVisibility(View.GONE);
                autoCountdownEnabled = false;
                break;
            case R.id.layout_option_streaming:
                optionDetailView.setVisibility(View.VISIBLE);
                backButton.setVisibility(View.INVISIBLE);
                controlsView.setVisibility(View.GONE);
                controlsView2.setVisibility(View.VISIBLE);
                settingsPanelThree.setVisibility(View.GONE);
                settingsPanelFour.setVisibility(View.GONE);
                cameraView.setVisibility(View.GONE);
                autoCountdownEnabled = false;
                break;
            case R.id.layout_option_twitter_connection:
                optionDetailView.setVisibility(View.VISIBLE);
                backButton.setVisibility(View.INVISIBLE);
                controlsView.setVisibility(View.GONE);
                controlsView2.setVisibility(View.GONE);
                settingsPanelThree.setVisibility(View.GONE);
                settingsPanelFour.setVisibility(View.VISIBLE);
                cameraView.setVisibility(View.GONE);
                autoCountdownEnabled = false;
                break;
            case R.id.layout_option_vantage_points:
                optionDetailView.setVisibility(View.VISIBLE);
                backButton.setVisibility(View.INVISIBLE);
                controlsView.setVisibility(View.GONE);
                controlsView2.setVisibility(View.GONE);
                settingsPanelThree.setVisibility(View.VISIBLE);
                settingsPanelFour.setVisibility(View.GONE);
                cameraView.setVisibility(View.GONE);
                autoCountdownEnabled = false;
                break;
            default:
                Logger.error(TAG,"Error in option menu handle clicker" + ": " + v);
            }
        }
    };
    /**
     * Central click handler routing every camera settings control interaction
     */
    View.OnClickListener clickListener = new View.OnClickListener() {

        @Override
        public void onClick(final View v) {
            final int id = v.getId();

            switch (id) {
            case R.id.btn_okay:
            case R.id.rl_camera_overlayLayout:
                // Dismissing also stores that the overlay should not be shown again.
                alertDialog.dismiss();
                PPApp.settings.setShowCameraOverlay(false);
                break;
            case R.id.rl_dummy:
                // This is the same message pair that the dim and black-out controls send when
                // black-out is on.
                sendPrimaryMessage(40);
                sendSecondaryMessage(40);

                // The auto-dim timer restarts at 60 s only while charging is 1 and the robot
                // finder reports status 4.
                if ((deviceCommand.getCharging()) == 1 && bleRobotFinder != null && bleRobotFinder.getStatus() ==  4) {

                    cancelAutoDim();
                    scheduleAutoDim(60000L); ///60 SECONDS

                }
                break;
            case R.id.surfaceview:
                // Taps refresh the preview only while paused, and at most once every 2000 ms.
                // After a tap handled at t=10000, the next one counts only after t=12000.
                if (isPaused && System.currentTimeMillis() > lastActivityTime + 2000L) {
                    lastActivityTime = System.currentTimeMillis();
                    refreshPreview();
                }
                break;
             case R.id.btn_dim_screen:
                // Blackout off sends 39, and blackout on sends 40. The tb_black_out case below
                // follows the same rule.
                if((deviceCommand.getBlackOutScreenOn()) == 0){
                  sendPrimaryMessage(39);
                  sendSecondaryMessage(39);
                 }else{
                   sendPrimaryMessage(40);
                   sendSecondaryMessage(40);
                 }
                 break;
            case R.id.tv_camera_keypad:
                showKeypadDialog();
                break;
            case R.id.layout_camera_back:
                onBackPressed();
                PPApp.settings.setShowCameraOverlay(false);
                break;
            case R.id.btn_camera_option:
                // 10 when the option menu is visible, 11 when it is not.
                if(optionMenuView.getVisibility() == View.VISIBLE){
                    sendSecondaryMessage(10);
                }
                else{
                    sendSecondaryMessage(11);
                }
                break;
            case R.id.lay_parent_btn_camera_switch:

                // The button is hidden and disabled for 4000 ms so the camera cannot be switched
                // again before that.
                cameraSwitchButton.setVisibility(View.GONE);
                cameraSwitchButton.setEnabled(false);
                handler.postDelayed(enableSwitchRunnable, 4000L);
                // Cameras 1 and 2 both switch to 0, and 0 switches to 1. Any other value sends
                // nothing, but the button still comes back after 4000 ms.
                if((deviceCommand.getSelectedCamera()) == 1 ||(deviceCommand.getSelectedCamera()) == 2){
                    deviceCommandInterface.selectedCamera(0,null);
                }
                else if(deviceCommand.getSelectedCamera() == 0){
                    deviceCommandInterface.selectedCamera(1,null);
                }
                break;
            case R.id.tb_camera_flash:
                // Each toggle below sends 1 when checked and 0 when unchecked.
                if(flashToggle.isChecked()){
                    deviceCommandInterface.flashStatus(1, null);
                }else{
                    deviceCommandInterface.flashStatus(0, null);
                }
                break;
            case R.id.tb_allow_audio:
                if(allowAudioToggle.isChecked()){
                    deviceCommandInterface.audioStreaming(1);
                }else{
                    deviceCommandInterface.audioStreaming(0);
                }
                break;
            case R.id.tb_allow_video:
                if(allowVideoToggle.isChecked()){
                    deviceCommandInterface.videoStreaming(1);
                }else{
                    deviceCommandInterface.videoStreaming(0);
                }
                break;
            case R.id.tb_allow_remote:
                if(allowRemoteToggle.isChecked()){
                    deviceCommandInterface.accessCameraSettings(1);
                }else{
                    deviceCommandInterface.accessCameraSettings(0);
                }
                break;

            // twitter options

            case R.id.tb_twitter_auto_share:
            { if(deviceCommand.getTwitterStatus() == 0){
                deviceCommand.setTwitterAutoShare(0);
                sendSecondaryMessage(44);
                loadAuthorizationPage();
            }
            else{  /// Connected
                if(deviceCommand.getTwitterAutoShare() == 0){ // if auto sharing is off
                    deviceCommand.setTwitterAutoShare(1);
                    sendSecondaryMessage(43);
                    sendPrimaryMessage(43);
                } //else if Auto-sharing is on switch it off
                else    {
                    deviceCommand.setTwitterAutoShare(0);
                    sendSecondaryMessage(44);
                    sendPrimaryMessage(44);
                }
            }
            break;
            }
            case R.id.tb_twitter_warning:
            { if(deviceCommand.getTwitterWarningStatus() == 0){
                // The warning message is sent before the new status is written.
                sendPrimaryMessage(45);
                deviceCommandInterface.twitterWarningStatus(1);
            }
            else
            {
                sendPrimaryMessage(46);
                deviceCommandInterface.twitterWarningStatus(0);
            }
            break;
            }
            case R.id.layout_twitter_username:
            {
                loadAuthorizationPage();
            } // launch Auth page for enabling  twitter account
            break;
            case R.id.layout_option_twitter_tweet:
            { if(v.getVisibility() == View.VISIBLE){
                // The typed text is stored before the container toggles.
                deviceCommand.setTwitterDescription(tweetDescriptionEdit.getText().toString());
            }
            toggleSecondaryContainer(tweetLayout);
            sendSecondaryMessage(47);
            }
            break;
            case R.id.layout_option_twitter_sharedname:
            {  if(v.getVisibility() == View.VISIBLE){
                fullUserName = sharedNameEdit.getText().toString();
            }
            toggleSecondaryContainer(sharedNameLayout);
            sendSecondaryMessage(48);
            } break;
            case R.id.tv_twitter_tips_desc:
            case R.id.tv_twitter_tips_more_less:
            {
                // Flips the tips text between two lines and unlimited lines.
                if (isTempFlag) {
                    isTempFlag = false;
                    twitterTipsDescText.setLines(2);
                    twitterTipsMoreLessText.setText(R.string.tap_to_more);

                }else
                {
                    isTempFlag = true;
                    twitterTipsDescText.setSingleLine(false);
                    twitterTipsMoreLessText.setText(R.string.tap_to_less);

                }
                break;
            }
            // end twitter
            case R.id.layout_speaker_volume:
                toggleSecondaryContainer(speakerVolumeLayout);
                LinearLayout svLinearLayout = (LinearLayout) v;
                // The scroll is posted 200 ms later so it runs after the container toggle above.
                scheduleScrollTo(200L, svLinearLayout);

                break;
            case R.id.layout_camera_name:
                showKeyboard();
                break;
            case R.id.camera_name:
                showKeyboard();
                break;
            case R.id.layout_motion_alarm:
                toggleSecondaryContainer(motionAlarmLayout);
                break;
            case R.id.layout_motion_countdown:
                toggleSecondaryContainer(armCountdownLayout);
                break;
            case R.id.layout_motion_sensitivity:
                toggleSecondaryContainer(motionSensitivityLayout);
                break;
            case R.id.layout_option_privacy_text:

                // Message 32 is sent before the container toggles.
                if(v.getVisibility() == View.VISIBLE) {
                    sendPrimaryMessage(32);
                }
                toggleSecondaryContainer(privacyTextLayout);
                break;
            case R.id.tb_detect_audio:
                if(detectAudioToggle.isChecked()){
                    deviceCommandInterface.detectAudio(1);
                }else{
                    deviceCommandInterface.detectAudio(0);
                }
                break;
            case R.id.tb_record_motion:
                if(motionToggle.isChecked()){
                    deviceCommandInterface.motionStatus(1,null);
                }else{
                    deviceCommandInterface.motionStatus(0,null);
                }
                break;
            case R.id.tb_record_full_video:
                if(recordFullVideoToggle.isChecked()){
                    deviceCommandInterface.alwaysRecordMax(1);
                }else{
                    deviceCommandInterface.alwaysRecordMax(0);
                }
                break;
            case R.id.layout_record_motion_max_duration:
                toggleSecondaryContainer(maxDurationLayout);
                break;
            case R.id.layout_time_between_recordings:
                toggleSecondaryContainer(timeBetweenRecordingsLayout);
                LinearLayout tbLinearLayout = (LinearLayout) v;
                scheduleScrollTo(200L, tbLinearLayout);
                break;
            case R.id.btn_delete_kubi:

                if (bleRobotFinder != null) {
                    // The stored device is cleared even when no robot finder exists.
                    bleRobotFinder.disconnect();
                }
                PPApp.settings.setKubiDevice(null);

                break;
            case R.id.tb_black_out:
                if((deviceCommand.getBlackOutScreenOn()) == 0){
                  sendPrimaryMessage(39);
                  sendSecondaryMessage(39);
                }else{
                  sendPrimaryMessage(40);
                  sendSecondaryMessage(40);
                }
                break;
            case R.id.btn_silence_alarm:

                final String server = PPApp.getServerUrl();
                if (server != null) {
                    // These two server addresses mark the session as using a developer server.
                    if (server.equals("https://developer.alpha.example") || server.equals("https://developer.beta.example")) {
                      PPApp.settings.setDeveloperServer(true);
                    }
                }

                password = passwordEdit.getText().toString();

                // An empty password shows an alert and sends no login request.
                if (password.length() == 0){
                    showAlertDialog(getString(R.string.sign_in_empty_pw), getString(R.string.pw_empty_title));
                }else{

                    // Logs in with the stored user name and the entered password.
                    virtuosoManager.requestLogin(TAG, PPApp.settings.getUserName(), password ,  "-1");
                }
                break;
            default:

                break;
            }
        }
    };
    /* Re-enables the camera switch button */
    private final Runnable enableSwitchRunnable = new Runnable() {

        @Override
        public void run() {
            cameraSwitchButton.setVisibility(View.VISIBLE);
            cameraSwitchButton.setEnabled(true);
        }
    };
}
