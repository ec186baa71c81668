package com.ixrovik.presencepro.views.camera;

import android.os.Message;
import android.view.View;
import android.view.ViewGroup;

import com.ixrovik.innogy.R;
import com.ixrovik.presencepro.PPApp;
import com.ixrovik.presencepro.util.WeakReferenceHandler;

/**
 * Applies the viewer's UI messages (sendUiMessage) to the activity held by weak reference: the
 * camera's reported values and the user's choices go to deviceCommand and the option rows, and
 * the player and stream controls follow the stream. The codes match CameraStatusHandler's where
 * the two screens show the same thing.
 */
public class CameraUiHandler extends WeakReferenceHandler<PPLocalViewerActivity> {

    public CameraUiHandler(PPLocalViewerActivity aWkRef) {
        super(aWkRef);
    }

    @Override
    public void handleMessage(Message msg) {
        PPLocalViewerActivity wkRef = this.get();
        if (wkRef == null) {
            return;
        }

        switch (msg.what) {
            // The camera streams: the player connects to its video.
            case 5:
                wkRef.setPlayerProgress(4);
                wkRef.startPlayer();
                break;
            // The camera stopped streaming: the player goes and the viewer waits for the camera.
            case 6:
                wkRef.stopPlayer();
                ViewGroup container = (ViewGroup) wkRef.findViewById(R.id.surfaceview);
                if (container.getChildAt(1) != null) {
                    container.removeViewAt(1);
                }
                wkRef.setPlayerProgress(3);
                break;
            case 7:
                wkRef.finish();
                break;
            // Cameras: 1 is the back camera, which can have a flash; 0 the front one.
            case 1:
                wkRef.deviceCommand.setSelectedCamera(1);
                wkRef.flashToggle.setEnabled(true);
                wkRef.updateFlashIcon();
                break;
            case 2:
                wkRef.deviceCommand.setSelectedCamera(0);
                wkRef.flashToggle.setEnabled(false);
                wkRef.updateFlashIcon();
                break;
            case 3:
                wkRef.deviceCommand.setAudioStreaming(1);
                wkRef.allowAudioToggle.setChecked(true);
                break;
            case 4:
                wkRef.deviceCommand.setAudioStreaming(0);
                wkRef.allowAudioToggle.setChecked(false);
                break;
            case 8:
                wkRef.deviceCommand.setFlashOn(1);
                wkRef.flashToggle.setChecked(true);
                wkRef.updateFlashIcon();
                break;
            case 9:
                wkRef.deviceCommand.setFlashOn(0);
                wkRef.flashToggle.setChecked(false);
                wkRef.updateFlashIcon();
                break;
            // Closing the options restores the stream controls once the stream shows.
            case 10:
                wkRef.optionsLayout.setVisibility(View.GONE);
                wkRef.cameraOptionButton.setText(PPApp.appContext.getString(R.string.option_camera_btn_option));
                wkRef.cameraOptionButton.setAlpha(0.4f);
                wkRef.hideProgressIfStreaming();
                break;
            // Opening the options fills the rows from deviceCommand first.
            case 11:
                wkRef.applyCameraParams();
                wkRef.cameraOptionButton.setText(PPApp.appContext.getString(R.string.option_camera_btn_done));
                wkRef.cameraOptionButton.setAlpha(1.0f);
                wkRef.optionsMainLayout.setVisibility(View.VISIBLE);
                wkRef.optionsLayout.setVisibility(View.VISIBLE);
                wkRef.cameraSwitchLayout.setVisibility(View.GONE);
                break;
            case 14:
                wkRef.updateCountdownText(wkRef.deviceCommand.getMotionCountDownTime());
                // Arm countdown picker from 5 to 60 seconds in steps of 5.
                wkRef.setupWheelPicker(wkRef.motionCountdownLayout, 5, 60, 5, wkRef.deviceCommand.getMotionCountDownTime());
                break;
            // Without video the viewer shows the disabled-video cover and text instead of the picture.
            case 15:
                wkRef.deviceCommand.setVideoStreaming(1);
                wkRef.allowVideoToggle.setChecked(true);
                wkRef.disableVideoLayout.setVisibility(View.GONE);
                wkRef.hideProgressIfStreaming();
                break;
            case 16:
                wkRef.deviceCommand.setVideoStreaming(0);
                wkRef.allowVideoToggle.setChecked(false);
                wkRef.disableVideoLayout.setVisibility(View.VISIBLE);
                wkRef.hideProgressIfStreaming();
                break;
            // Without settings access the options can be seen but not changed.
            case 17:
                wkRef.deviceCommand.setAccessCameraSettings(1);
                wkRef.setControlsEnabled(true);
                break;
            case 18:
                wkRef.deviceCommand.setAccessCameraSettings(0);
                wkRef.setControlsEnabled(false);
                break;
            case 19:
                wkRef.deviceCommand.setMotionStatus(1);
                wkRef.motionRecordToggle.setChecked(true);
                break;
            case 20:
                wkRef.deviceCommand.setMotionStatus(0);
                wkRef.motionRecordToggle.setChecked(false);
                break;
            case 21:
                wkRef.cameraNameEdit.setText(wkRef.deviceCommand.getCameraName());
                break;
            // Recording the stream (take-photo button in video mode).
            case 23:
                wkRef.takePhotoButton.setSelected(true);
                wkRef.infoText.setText(wkRef.getString(R.string.msg_recording));
                wkRef.infoText.setVisibility(View.VISIBLE);
                break;
            case 24:
                wkRef.takePhotoButton.setSelected(false);
                wkRef.showSavingText(0);
                wkRef.hideSavingText(3000);
                break;
            // While parameters are fetched the options cannot be opened.
            case 26:
            case 30:
                wkRef.cameraOptionButton.setEnabled(false);
                break;
            case 27:
                wkRef.flashToggle.setEnabled(true);
                wkRef.updateFlashIcon();
                break;
            case 28:
                wkRef.flashToggle.setEnabled(false);
                wkRef.updateFlashIcon();
                break;
            case 32:
                wkRef.privacyWarningEdit.setText(wkRef.deviceCommand.getPrivacyWarningText());
                wkRef.privacyWarningSubtext.setText(wkRef.deviceCommand.getPrivacyWarningText());
                break;
            // A call of this viewer starts (35) or ends (36).
            case 35:
                wkRef.deviceCommand.setCallStatus(1);
                wkRef.videoCallToggle.setVisibility(View.VISIBLE);
                wkRef.videoCallToggle.setChecked(true);
                break;
            case 36:
                wkRef.deviceCommand.setCallStatus(0);
                wkRef.videoCallToggle.setChecked(false);
                break;
            // Another viewer is in a call (37) or no longer (38): only one call at a time.
            case 37:
                wkRef.videoCallToggle.setEnabled(false);
                break;
            case 38:
                wkRef.videoCallToggle.setEnabled(true);
                break;
            case 39:
                wkRef.deviceCommand.setBlackOutScreenOn(1);
                wkRef.blackOutToggle.setChecked(true);
                break;
            case 40:
                wkRef.deviceCommand.setBlackOutScreenOn(0);
                wkRef.blackOutToggle.setChecked(false);
                break;
            case 41:
                wkRef.updateMaxRecordText(wkRef.deviceCommand.getMotionRecordSeconds());
                // Max recording length from 5 to 60 seconds in steps of 1, or up to 300 when long
                // recording is supported.
                int maxRecTime = 60;
                if (wkRef.accountManager.supportsLongRecording()) {
                    maxRecTime = 300;
                }
                wkRef.setupWheelPicker(wkRef.maxRecordDurationLayout, 5, maxRecTime, 1, wkRef.deviceCommand.getMotionRecordSeconds());
                break;
            case 42:
                wkRef.updateBetweenRecordText(wkRef.deviceCommand.getRapidMotionStatus());
                // Time between recordings from 300 to 3600 in steps of 60, from 60 when long
                // recording is supported.
                int minTbr = 300;
                if (wkRef.accountManager.supportsLongRecording()) {
                    minTbr = 60;
                }
                wkRef.setupWheelPicker(wkRef.timeBetweenRecordingsLayout, minTbr, 3600, 60, wkRef.deviceCommand.getRapidMotionStatus());
                break;
            // Auto-share on shows the linked account and the sharing rows.
            case 43:
                wkRef.twitterAutoShareToggle.setChecked(true);
                wkRef.autoShareSubtext.setText(wkRef.getString(R.string.text_twitter_auto_sharing_enabled));
                wkRef.twitterUsernameEdit.setText(wkRef.twitterUserName);
                wkRef.twitterConnectionStatus.setText(wkRef.getString(R.string.option_on));
                wkRef.twitterUsernameLayout.setVisibility(View.VISIBLE);
                wkRef.twitterWarningLayout.setVisibility(View.VISIBLE);
                wkRef.twitterTweetLayout.setVisibility(View.VISIBLE);
                wkRef.twitterSharedNameLayout.setVisibility(View.VISIBLE);
                break;
            case 44:
                wkRef.twitterAutoShareToggle.setChecked(false);
                wkRef.autoShareSubtext.setText(wkRef.getString(R.string.text_twitter_auto_sharing_disabled));
                wkRef.twitterConnectionStatus.setText(wkRef.getString(R.string.option_off));
                break;
            case 45:
                wkRef.deviceCommand.setTwitterWarningStatus(1);
                wkRef.twitterWarningToggle.setChecked(true);
                wkRef.twitterWarningSubtext.setText(wkRef.getString(R.string.text_show_warning));
                break;
            case 46:
                wkRef.deviceCommand.setTwitterWarningStatus(0);
                wkRef.twitterWarningToggle.setChecked(false);
                wkRef.twitterWarningSubtext.setText(wkRef.getString(R.string.text_do_not_show_warning));
                break;
            case 47:
                wkRef.twitterTweetEdit.setText(wkRef.deviceCommand.getTwitterDescription());
                wkRef.twitterTweetSubtext.setText(wkRef.deviceCommand.getTwitterDescription());
                break;
            case 48:
                wkRef.twitterSharedNameText.setText(wkRef.userFullName);
                break;
            // The account link page opens (51) and closes (52).
            case 51:
                wkRef.deviceCommand.setTwitterWebViewStatus(1);
                wkRef.twitterWebLayout.setVisibility(View.VISIBLE);
                break;
            case 52:
                wkRef.deviceCommand.setTwitterWebViewStatus(0);
                wkRef.twitterWebLayout.setVisibility(View.GONE);
                break;
            case 53:
                wkRef.twitterSharedNameEdit.setText(wkRef.userFullName);
                wkRef.twitterSharedNameText.setText(wkRef.userFullName);
                break;
            case 54:
                wkRef.deviceCommand.setAlwaysRecordMaxStatus(0);
                wkRef.recordFullVideoToggle.setChecked(false);
                break;
            case 55:
                wkRef.deviceCommand.setAlwaysRecordMaxStatus(1);
                wkRef.recordFullVideoToggle.setChecked(true);
                break;
            case 57:
                wkRef.deviceCommand.setAudioDetectionStatus(0);
                wkRef.detectAudioToggle.setChecked(false);
                break;
            case 58:
                wkRef.deviceCommand.setAudioDetectionStatus(1);
                wkRef.detectAudioToggle.setChecked(true);
                break;
            // The stream controls show only while the picture plays (62); a tap on the picture
            // then focuses the camera.
            case 61:
                wkRef.cameraOptionButton.setVisibility(View.INVISIBLE);
                wkRef.cameraSwitchLayout.setVisibility(View.GONE);
                wkRef.pictureVideoSwitchLayout.setVisibility(View.GONE);
                wkRef.takePhotoButton.setVisibility(View.GONE);
                break;
            case 62:
                wkRef.cameraOptionButton.setVisibility(View.VISIBLE);
                wkRef.cameraSwitchLayout.setVisibility(View.VISIBLE);
                wkRef.pictureVideoSwitchLayout.setVisibility(View.VISIBLE);
                wkRef.takePhotoButton.setVisibility(View.VISIBLE);
                wkRef.surfaceView.setOnClickListener(wkRef.clickListener);
                break;
            // A robot (Kubi) adds the vantage points and the flip control.
            case 63:
                wkRef.deviceCommand.setRobotConnectionStatus(0);
                wkRef.robotLayout.setVisibility(View.GONE);
                wkRef.kubiTipsLayout.setVisibility(View.GONE);
                wkRef.vantagePointsOption.setVisibility(View.GONE);
                wkRef.flipControlsLayout.setVisibility(View.GONE);
                break;
            case 64:
                wkRef.deviceCommand.setRobotConnectionStatus(5);
                wkRef.robotLayout.setVisibility(View.VISIBLE);
                wkRef.kubiTipsLayout.setVisibility(View.VISIBLE);
                wkRef.vantagePointsOption.setVisibility(View.VISIBLE);
                wkRef.flipControlsLayout.setVisibility(View.VISIBLE);
                break;
            case 69:
                wkRef.updateSensitivityText(wkRef.deviceCommand.getMotionSensitivity());
                // Sensitivity from 0 to 40 in steps of 10.
                wkRef.setupWheelPicker(wkRef.motionSensitivityLayout, 0, 40, 10, wkRef.deviceCommand.getMotionSensitivity());
                break;
            // The camera reports a focus run; the picture shows it, nothing else changes.
            case 70:
                break;
            case 77:
                wkRef.updateAlarmText(wkRef.deviceCommand.getMotionActivatedAlarm());
                wkRef.setupWheelPicker(wkRef.motionAlarmLayout, 0, 4, 1, wkRef.deviceCommand.getMotionActivatedAlarm());
                break;
            case 83:
                // Volume from 0 to 16; 16 is also passed as the maximum.
                wkRef.updateSpeakerVolume(wkRef.deviceCommand.getSpeakerVolume(), 16);
                wkRef.setupWheelPicker(wkRef.speakerVolumeLayout, 0, 16, 1, wkRef.deviceCommand.getSpeakerVolume());
                break;
            // The vantage point list (84, and 87 for a new order) and the point being edited
            // (85 name, 86 time).
            case 84:
            case 87:
                wkRef.updateVantageViews();
                break;
            case 85:
                wkRef.vantagePointNameEdit.setText(wkRef.deviceCommand.getVantagePointAtIndex(wkRef.vantagePointIndex).getDisplayName());
                break;
            case 86:
                int seconds = wkRef.deviceCommand.getVantagePointAtIndex(wkRef.vantagePointIndex).getTimerSeconds();
                wkRef.updateVantageTimeText(seconds);
                // Time at a vantage point from 10 seconds to 5 minutes in steps of 10.
                wkRef.setupWheelPicker(wkRef.vantagePointTimeLayout, 10, 300, 10, seconds);
                break;
            // A photo was taken: the shutter sounds and the cloud upload is shown.
            case 93:
                wkRef.initShutterSound();
                wkRef.infoText.setVisibility(View.VISIBLE);
                wkRef.showSavingText(0);
                wkRef.hideSavingText(3000);
                break;
            // The take-photo button records video (94) or takes pictures (95).
            case 94:
                wkRef.takePhotoButton.setActivated(true);
                break;
            case 95:
                wkRef.takePhotoButton.setActivated(false);
                break;
            default:
                break;
        }
    }
}
