/*
 * Dispatches android.os.Message codes into state changes on a PPLocalCameraActivity, covering
 * streaming start and stop, camera and flash switching, motion and noise detection, call and
 * blackout UI, Twitter sharing and the settings wheel pickers. The activity is held weakly, so a
 * message that arrives when get() yields null does nothing. Most cases write a flag into the
 * static PPLocalCameraActivity.deviceCommand and then mirror it on a toggle or view, which keeps
 * the stored state and the UI in step. Codes 5 and 6 are handled in every stream mode, and every
 * other code is handled only while stream mode is not 4. Several cases chain further work by
 * sending new codes through sendPrimaryMessage or sendSecondaryMessage.
 */
package com.ixrovik.presencepro.views.camera;

import android.os.Message;
import android.view.View;

import com.ixrovik.innogy.R;
import com.ixrovik.presencepro.PPApp;
import com.ixrovik.presencepro.util.CommandBuilder;
import com.ixrovik.presencepro.util.Logger;
import com.ixrovik.presencepro.util.WeakReferenceHandler;

public class CameraStatusHandler extends WeakReferenceHandler<PPLocalCameraActivity> {

    public CameraStatusHandler(PPLocalCameraActivity aWkRef) {
        super(aWkRef);
    }

    @Override
    public void handleMessage(Message msg) {
        // Every branch below needs the activity. When get() yields null, the whole message is
        // dropped and deviceCommand is not touched either.
        PPLocalCameraActivity wkRef = this.get();
        if (wkRef != null) {
            switch (msg.what) {
                // Code 5 starts or refreshes streaming. Motion detection, its countdown timer and
                // noise monitoring are stopped first, so none of them keeps running alongside the
                // stream.
                case 5:
                    wkRef.stopMotionDetection();
                    if (wkRef.motionCountdownTimer != null) {
                        wkRef.motionCountdownTimer.cancel();
                    }
                    if ((PPLocalCameraActivity.deviceCommand.getStreamMode() == 3 && !wkRef.isBusy) || PPLocalCameraActivity.deviceCommand.getStreamStatus() == 1) {
                        wkRef.stopMotionDetection();
                    }
                    wkRef.stopNoiseMonitoring();
                    long currentTime = System.currentTimeMillis();
                    // Debounce on lastFrameTime, which cases 5 and 6 both reset: a 5 counts as a
                    // new start only when at least 3000 ms have passed. Example: with the last
                    // reset at 10000 ms, a 5 at 12500 ms gives 2500, so only message 12 is sent
                    // and stream status stays as it was; a 5 at 13000 ms takes the start branch.
                    if ((currentTime - wkRef.lastFrameTime) >= 3000) {
                        // Case 6 checks streamStartCount before it stops the stream, and this
                        // handler only ever increments it.
                        wkRef.streamStartCount++;
                        // Streaming is started here only with no rtspStreamer and a pending HTTP
                        // command; otherwise message 12 is sent instead.
                        if (wkRef.rtspStreamer == null && PPLocalCameraActivity.httpCommandPending) {
                            wkRef.startStreaming();
                        } else {
                            wkRef.sendPrimaryMessage(12);
                        }
                        PPLocalCameraActivity.deviceCommand.setStreamStatus(1); // set status as streaming
                    } else {
                        wkRef.sendPrimaryMessage(12);
                    }
                    // The timer is reset in both branches, so a burst of 5s arriving less than 3 s
                    // apart keeps sending only 12.
                    wkRef.lastFrameTime = System.currentTimeMillis(); // reset timer

                    break;
                // Code 6 always stops motion detection and resets the frame timer. It stops the
                // stream only when stream status is not 1 or no start has been counted. Example:
                // with status 1 and streamStartCount 2, nothing else happens, and the count is not
                // decremented here.
                case 6:
                    wkRef.stopMotionDetection();
                    wkRef.lastFrameTime = System.currentTimeMillis(); // reset timer
                    if (PPLocalCameraActivity.deviceCommand.getStreamStatus() != 1 || wkRef.streamStartCount <= 0) {
                        wkRef.stopStreaming(); // stop Streaming
                        PPLocalCameraActivity.deviceCommand.setStreamStatus(0);
                        // An active call is ended by sending 38 and then 36; otherwise the device
                        // parameters are sent. In both paths the call toggle is then hidden and
                        // the call controls are reset.
                        if (PPLocalCameraActivity.deviceCommand.getCallStatus() == 1) {
                            wkRef.sendPrimaryMessage(38);
                            wkRef.sendPrimaryMessage(36);
                        } else
                            wkRef.sendDeviceParameters();

                        wkRef.sendSecondaryMessage(34); // hide call toggle when streaming is stopped
                        wkRef.sendSecondaryMessage(36); // reset call controls when streaming is stopped
                        if (PPLocalCameraActivity.deviceCommand.getMotionStatus() == 1) {
                            wkRef.sendSecondaryMessage(19); // if motion detection was on, restart it
                        }
                        // Noise monitoring is requested again when audio detection was on. This
                        // handler's case 58 starts it only when stream status and motion status
                        // are both 0.
                        if (PPLocalCameraActivity.deviceCommand.getAudioDetectionStatus() == 1) {
                            wkRef.sendSecondaryMessage(58);
                        }
                    }

                    break;
            }

            // Stream mode 4 suppresses every code below. Codes 5 and 6 have no case here, so they
            // act only in the switch above.
            if (PPLocalCameraActivity.deviceCommand.getStreamMode() != 4) {
                switch (msg.what) {
                    case 1:
                        // selectedCamera becomes 2 when the device has a back camera but no front
                        // one, and 1 when it has both. It is left unchanged when there is no back
                        // camera.
                        if (CommandBuilder.hasBackCamera(wkRef.context) && !CommandBuilder.hasFrontCamera(wkRef.context)) {
                            PPLocalCameraActivity.deviceCommand.setSelectedCamera(2);
                        } else if (CommandBuilder.hasBackCamera(wkRef.context)) {
                            PPLocalCameraActivity.deviceCommand.setSelectedCamera(1);
                        }

                        wkRef.sendSecondaryMessage(27); // enable flash icon
                        if (PPLocalCameraActivity.deviceCommand.getFlashOn() == 1) {
                            wkRef.sendSecondaryMessage(8); // turn flash on
                        }
                        // The detector is told the back camera is in use even in paths where the
                        // camera is not reopened below.
                        if (wkRef.motionDetector != null) {
                            wkRef.motionDetector.setFrontCamera(false);
                        }

                        // An open rtspStreamer switches cameras itself; the break skips reopening
                        // and the surface refresh.
                        if (wkRef.rtspStreamer != null && wkRef.rtspStreamer.isOpen()) { // only if the camera is open
                            wkRef.rtspStreamer.useBackCamera();
                            break;
                        }
                        // Nothing is reopened when neither camera2Device nor camera is set, and
                        // reopening is also skipped when cameraIndex is already 1. Note that
                        // cameraIndex is compared with 1 and 2, while selectedCamera uses 0, 1 and
                        // 2.
                        if (wkRef.camera2Device != null || wkRef.camera != null) {  // only if the camera is not null
                            if (wkRef.cameraIndex != 1) {
                                wkRef.openCamera();
                            }
                        }
                        wkRef.showSurfaceViewsSafely();
                        break;
                    // Mirrors case 1 for the front camera: selectedCamera is set to 0, the flash
                    // icon is disabled, and 2 is the cameraIndex that skips reopening.
                    case 2:
                        PPLocalCameraActivity.deviceCommand.setSelectedCamera(0);
                        wkRef.sendSecondaryMessage(28); // disable flash icon
                        if (wkRef.motionDetector != null) {
                            wkRef.motionDetector.setFrontCamera(true);
                        }

                        if (wkRef.rtspStreamer != null && wkRef.rtspStreamer.isOpen()) { // only if the camera is open
                            wkRef.rtspStreamer.useFrontCamera();
                            break;
                        }
                        if (wkRef.camera2Device != null || wkRef.camera != null) { // only if the camera is not null
                            if (wkRef.cameraIndex != 2) {
                                wkRef.openCamera();
                            }
                        }
                        wkRef.showSurfaceViewsSafely();
                        break;
                    // Codes 3/4 and 15/16 store the audio or video flag even when no rtspStreamer
                    // exists. They then apply the flag to an existing streamer and set the
                    // matching toggle.
                    case 3:
                        PPLocalCameraActivity.deviceCommand.setAudioStreaming(1);
                        if (wkRef.rtspStreamer != null) {
                            wkRef.rtspStreamer.enableAudio();
                        }
                        wkRef.allowAudioToggle.setChecked(true);
                        break;
                    case 4:
                        PPLocalCameraActivity.deviceCommand.setAudioStreaming(0);
                        if (wkRef.rtspStreamer != null) {
                            wkRef.rtspStreamer.disableAudio();
                        }
                        wkRef.allowAudioToggle.setChecked(false);
                        break;
                    case 15:
                        PPLocalCameraActivity.deviceCommand.setVideoStreaming(1);
                        if (wkRef.rtspStreamer != null) {
                            wkRef.rtspStreamer.enableVideo();
                        }
                        wkRef.allowVideoToggle.setChecked(true);
                        break;
                    case 16:
                        PPLocalCameraActivity.deviceCommand.setVideoStreaming(0);
                        if (wkRef.rtspStreamer != null) {
                            wkRef.rtspStreamer.disableVideo();
                        }
                        wkRef.allowVideoToggle.setChecked(false);
                        break;
                    // Codes 17 and 18 only store the remote camera-settings flag and set its
                    // toggle.
                    case 17:
                        PPLocalCameraActivity.deviceCommand.setAccessCameraSettings(1);
                        wkRef.allowRemoteToggle.setChecked(true);
                        break;
                    case 18:
                        PPLocalCameraActivity.deviceCommand.setAccessCameraSettings(0);
                        wkRef.allowRemoteToggle.setChecked(false);
                        break;
                    // Motion and noise detection are kept apart. Noise monitoring stops before
                    // motion status becomes 1, and case 58 does not start noise monitoring while
                    // motion status is 1.
                    case 19:
                        wkRef.stopNoiseMonitoring();
                        PPLocalCameraActivity.deviceCommand.setMotionStatus(1); // set motion status as on
                        // A visible countdown is left running, so a repeated 19 does not restart
                        // it; only the flag and the toggle are updated.
                        if (wkRef.countdownContainer.getVisibility() == View.GONE || wkRef.countdownContainer.getVisibility() == View.INVISIBLE) {
                            if (wkRef.motionCountdownTimer != null) { // if we have a countdown timer, cancel it
                                wkRef.motionCountdownTimer.cancel();
                            }

                            if (PPLocalCameraActivity.deviceCommand.getStreamStatus() == 0) { // only set motion detector if not streaming
                                // The line after this reads motionDetector without a null check,
                                // so it has to be non-null once configureMotionDetector returns.
                                wkRef.configureMotionDetector(PPLocalCameraActivity.deviceCommand.getAudioStreaming());

                                if (!wkRef.isBusy && !wkRef.motionDetector.isRecordingEnabled()) { // only start the countdown if we are not busy with something else
                                    wkRef.countdownContainer.setVisibility(View.VISIBLE); // show countdown screen
                                    wkRef.counterHeaderText.setText(wkRef.context.getString(R.string.info_detecting_motion)); // set the text to Detecting Motion
                                    wkRef.motionCounterText.setText(String.valueOf(PPLocalCameraActivity.deviceCommand.getMotionCountDownTime())); // set time on countdown
                                    // The stored countdown time is in seconds. Example: 10 gives a
                                    // 10000 ms timer that ticks every 1000 ms. The wkRef.new
                                    // syntax is needed because MotionCountdownTimer is an inner
                                    // class of the activity.
                                    wkRef.motionCountdownTimer = wkRef.new MotionCountdownTimer((PPLocalCameraActivity.deviceCommand.getMotionCountDownTime() * 1000), 1000L); // time in milli second
                                    wkRef.motionCountdownTimer.start();
                                } else {
                                    // When the activity is busy or the detector is already
                                    // recording, no countdown starts and isClosing is set instead.
                                    wkRef.isClosing = true;
                                }
                            }
                        }
                        // The toggle is checked in every path, including when streaming or a
                        // visible countdown skipped the detector setup.
                        wkRef.motionToggle.setChecked(true);
                        break;
                    case 20:
                        PPLocalCameraActivity.deviceCommand.setMotionStatus(0); // set motion status as off
                        wkRef.stopMotionDetection();

                        if (wkRef.motionCountdownTimer != null) { // if we have a countdown timer cancel it
                            wkRef.motionCountdownTimer.cancel();
                        }

                        // While isBusy is set, the countdown panel is left visible.
                        if (!wkRef.isBusy) {
                            wkRef.countdownContainer.setVisibility(View.GONE); // remove countdown
                        }
                        wkRef.motionToggle.setChecked(false);
                        // Motion status is now 0, so a 58 for audio detection can start noise
                        // monitoring, provided nothing is streaming.
                        if (PPLocalCameraActivity.deviceCommand.getAudioDetectionStatus() == 1) {
                            wkRef.sendSecondaryMessage(58);
                        }
                        break;
                    case 21:
                        wkRef.inputField.setText(PPLocalCameraActivity.deviceCommand.getCameraName());
                        break;
                    // Codes 27 and 28 change only whether the flash toggle is enabled; they leave
                    // the flash itself and its stored flag alone.
                    case 27:
                        wkRef.flashToggle.setEnabled(true);
                        wkRef.updateFlashIcon();
                        break;
                    case 28:
                        wkRef.flashToggle.setEnabled(false);
                        wkRef.updateFlashIcon();
                        break;
                    case 8:
                        PPLocalCameraActivity.deviceCommand.setFlashOn(1);
                        // An open rtspStreamer takes precedence. The controller is used only when
                        // camera 1 or 2 is selected, but the flag is stored either way.
                        if (wkRef.rtspStreamer != null && wkRef.rtspStreamer.isOpen()) {
                            wkRef.rtspStreamer.turnFlashOn();
                        } else if (wkRef.cameraController != null) {
                            if (PPLocalCameraActivity.deviceCommand.getSelectedCamera() == 1 || PPLocalCameraActivity.deviceCommand.getSelectedCamera() == 2)
                                wkRef.cameraController.setFlashEnabled(true);
                        }
                        wkRef.updateFlashIcon();
                        wkRef.flashToggle.setChecked(true);
                        break;
                    case 9:
                        // For flash off, an open rtspStreamer takes precedence. Otherwise the
                        // controller is switched off whatever camera is selected, and the flag is
                        // cleared after the hardware call.
                        if (wkRef.rtspStreamer != null && wkRef.rtspStreamer.isOpen()) {
                            wkRef.rtspStreamer.turnFlashOff();
                        } else if (wkRef.cameraController != null) {
                            wkRef.cameraController.setFlashEnabled(false);
                        }
                        PPLocalCameraActivity.deviceCommand.setFlashOn(0);
                        wkRef.flashToggle.setChecked(false);
                        wkRef.updateFlashIcon();
                        break;
                    // Code 10 closes the options panel and shows the camera controls, and the
                    // keypad icon comes back only when isCameraOpen is set. Code 11 below is its
                    // inverse.
                    case 10:
                        wkRef.sendDeviceParameters();
                        wkRef.backButton.setText(PPApp.appContext.getString(R.string.option_camera_btn_option));
                        wkRef.backButton.setAlpha(0.4f);
                        wkRef.optionsView.setVisibility(View.GONE);
                        wkRef.optionUiView.setVisibility(View.VISIBLE);
                        wkRef.cameraSwitchView.setVisibility(View.VISIBLE);
                        wkRef.dimScreenButton.setVisibility(View.VISIBLE);
                        if (wkRef.isCameraOpen) {
                            wkRef.keypadIcon.setVisibility(View.VISIBLE);
                        }
                        break;
                    // refreshSettings runs before the panel is shown. The back button then acts as
                    // the done button at full opacity, where code 10 dims it to 0.4.
                    case 11:
                        wkRef.refreshSettings();
                        wkRef.backButton.setText(PPApp.appContext.getString(R.string.option_camera_btn_done));
                        wkRef.backButton.setAlpha(1.0f);
                        wkRef.optionsView.setVisibility(View.VISIBLE);
                        wkRef.optionUiView.setVisibility(View.INVISIBLE);
                        wkRef.cameraSwitchView.setVisibility(View.INVISIBLE);
                        wkRef.dimScreenButton.setVisibility(View.INVISIBLE);
                        if (wkRef.keypadIcon.getVisibility() == View.VISIBLE) {
                            wkRef.keypadIcon.setVisibility(View.GONE);
                        }
                        break;
                    // Codes 25/29 and 26/30 are separate code pairs that have the same effect on
                    // the back button.
                    case 25:
                        wkRef.backButton.setEnabled(true);
                        break;
                    case 26:
                        wkRef.backButton.setEnabled(false);
                        break;
                    case 29:
                        wkRef.backButton.setEnabled(true);
                        break;
                    case 30:
                        wkRef.backButton.setEnabled(false);
                        break;
                    // Code 31 is sent afterwards so the viewer banner picks up the new privacy
                    // text, which it shows while streaming outside a call.
                    case 32:
                        wkRef.privacyWarningText.setText(PPLocalCameraActivity.deviceCommand.getPrivacyWarningText());
                        wkRef.privacyWarningSubtext.setText(PPLocalCameraActivity.deviceCommand.getPrivacyWarningText());
                        wkRef.sendSecondaryMessage(31);
                        break;
                    case 33:
                        wkRef.videoCallToggle.setVisibility(View.VISIBLE);
                        break;
                    case 34:
                        wkRef.videoCallToggle.setVisibility(View.GONE);
                        break;
                    // Codes 36 and 35 set callStatus and swap the call toggle against the back and
                    // dim buttons. Both send 31 because case 31 hides the banner whenever
                    // callStatus is 1.
                    case 36:
                        wkRef.videoCallToggle.setVisibility(View.GONE);
                        PPLocalCameraActivity.deviceCommand.setCallStatus(0);
                        wkRef.videoCallToggle.setChecked(false);
                        wkRef.backButton.setVisibility(View.VISIBLE);
                        wkRef.dimScreenButton.setVisibility(View.VISIBLE);
                        wkRef.sendSecondaryMessage(31);
                        wkRef.backButton.setVisibility(View.VISIBLE);
                        break;
                    case 35:
                        wkRef.videoCallToggle.setVisibility(View.VISIBLE);
                        PPLocalCameraActivity.deviceCommand.setCallStatus(1);
                        wkRef.videoCallToggle.setChecked(true);
                        wkRef.backButton.setVisibility(View.GONE);
                        wkRef.dimScreenButton.setVisibility(View.GONE);
                        wkRef.sendSecondaryMessage(31);
                        wkRef.backButton.setVisibility(View.GONE);
                        break;
                    // Code 40 ends blackout by restoring brightness to alphaValue and showing the
                    // system UI. Code 39 sets brightness to 1, hides the system UI and fades in
                    // the blackout view.
                    case 40:
                        wkRef.setScreenBrightness(wkRef.alphaValue);
                        wkRef.showSystemUi();
                        Logger.debug(PPLocalCameraActivity.TAG, "Current BrightnessValue = " + wkRef.alphaValue);
                        PPLocalCameraActivity.deviceCommand.setBlackOutScreenOn(0);
                        wkRef.blackOutToggle.setChecked(false);
                        wkRef.blackoutScreenView.setVisibility(View.GONE);
                        break;
                    case 39:
                        wkRef.setScreenBrightness(1);
                        wkRef.hideSystemUi();
                        PPLocalCameraActivity.deviceCommand.setBlackOutScreenOn(1);
                        wkRef.blackOutToggle.setChecked(true);
                        wkRef.blackoutScreenView.setVisibility(View.VISIBLE);
                        wkRef.fadeAnimation.setAnimationListener(wkRef.blackoutAnimationListener);
                        // The listener is attached before setAnimation and start so that it
                        // receives the events of this run.
                        wkRef.blackoutLayout.setAnimation(wkRef.fadeAnimation);
                        wkRef.fadeAnimation.start();
                        break;
                    // Banner priority outside a call: while streaming, the privacy warning is
                    // shown. Otherwise Twitter sharing is shown only when Twitter status, warning
                    // status and auto-share are all 1 and twitterUserName is set. Example: a
                    // callStatus of 1 hides the banner whatever else is set.
                    case 31:
                        if (PPLocalCameraActivity.deviceCommand.getCallStatus() != 1 && PPLocalCameraActivity.deviceCommand.getStreamStatus() == 1) {
                            wkRef.cameraViewerText.setText(PPLocalCameraActivity.deviceCommand.getPrivacyWarningText());
                            wkRef.cameraViewerText.setVisibility(View.VISIBLE);
                        } else if (PPLocalCameraActivity.deviceCommand.getCallStatus() != 1 && PPLocalCameraActivity.deviceCommand.getTwitterStatus() == 1 && wkRef.twitterUserName != null && PPLocalCameraActivity.deviceCommand.getTwitterWarningStatus() == 1 && PPLocalCameraActivity.deviceCommand.getTwitterAutoShare() == 1) {
                            wkRef.cameraViewerText.setText(wkRef.getResources().getString(R.string.str_twitter_sharing_on) + " @" + wkRef.twitterUserName);
                            wkRef.cameraViewerText.setVisibility(View.VISIBLE);
                        } else {
                            wkRef.cameraViewerText.setVisibility(View.GONE);
                        }
                        break;

                    // Codes 43 and 44 switch the auto-share UI. Only 43 reveals the stream,
                    // warning, tweet and shared-name layouts and calls resolveUserName, and
                    // neither case writes an auto-share flag to deviceCommand here.
                    case 43:
                        wkRef.twitterAutoShareToggle.setChecked(true);
                        wkRef.autoShareSubtext.setText(wkRef.context.getString(R.string.text_twitter_auto_sharing_enabled));
                        wkRef.twitterUsernameEdit.setText(wkRef.twitterUserName);
                        wkRef.streamLayout.setVisibility(View.VISIBLE);
                        wkRef.twitterWarningLayout.setVisibility(View.VISIBLE);
                        wkRef.tweetLayout.setVisibility(View.VISIBLE);
                        wkRef.sharedNameLayout.setVisibility(View.VISIBLE);
                        wkRef.twitterStatusText.setText(wkRef.context.getString(R.string.option_on)); // set autoShare as on
                        wkRef.resolveUserName();
                        wkRef.sendSecondaryMessage(31); // display autoShare text on camera view
                        break;
                    case 44:
                        wkRef.twitterAutoShareToggle.setChecked(false);
                        wkRef.autoShareSubtext.setText(wkRef.context.getString(R.string.text_twitter_auto_sharing_disabled));
                        wkRef.sendSecondaryMessage(31); // update autoShare text on camera view
                        wkRef.twitterStatusText.setText(wkRef.context.getString(R.string.option_off)); // set autoshare as off
                        break;
                    // Codes 45 and 46 store the Twitter warning status that case 31 tests, then
                    // send 31 to refresh the banner.
                    case 45:
                        PPLocalCameraActivity.deviceCommand.setTwitterWarningStatus(1);
                        wkRef.twitterWarningToggle.setChecked(true);
                        wkRef.cameraNameView.setText(wkRef.context.getString(R.string.text_show_warning));
                        wkRef.sendSecondaryMessage(31); // update warning text on camera view
                        break;
                    case 46:
                        PPLocalCameraActivity.deviceCommand.setTwitterWarningStatus(0);
                        wkRef.cameraNameView.setText(wkRef.context.getString(R.string.text_do_not_show_warning));
                        wkRef.twitterWarningToggle.setChecked(false);
                        wkRef.sendSecondaryMessage(31); // update warning text on camera view
                        break;
                    case 47:
                        wkRef.tweetDescriptionEdit.setText(PPLocalCameraActivity.deviceCommand.getTwitterDescription());
                        wkRef.bitrateText.setText(PPLocalCameraActivity.deviceCommand.getTwitterDescription());
                        break;
                    case 48:
                        wkRef.twitterSharedNameText.setText(wkRef.fullUserName);
                        break;
                    // recordMaxIgnored is the inverse of the stored flag: status 1 sets it to
                    // false, and status 0 in case 54 sets it to true. The detector is updated only
                    // if one exists.
                    case 55:
                        PPLocalCameraActivity.deviceCommand.setAlwaysRecordMaxStatus(1);
                        wkRef.recordFullVideoToggle.setChecked(true);
                        if (wkRef.motionDetector != null) {
                            wkRef.motionDetector.setRecordMaxIgnored(false);
                        }
                        break;
                    case 54:
                        PPLocalCameraActivity.deviceCommand.setAlwaysRecordMaxStatus(0);
                        wkRef.recordFullVideoToggle.setChecked(false);
                        if (wkRef.motionDetector != null) {
                            wkRef.motionDetector.setRecordMaxIgnored(true);
                        }
                        break;
                    // Code 57 clears the audio-detection flag and stops noise monitoring.
                    case 57:
                        PPLocalCameraActivity.deviceCommand.setAudioDetectionStatus(0);
                        wkRef.stopNoiseMonitoring();
                        wkRef.detectAudioToggle.setChecked(false);
                        break;
                    case 58:
                        // The flag is stored every time, but monitoring starts only when stream
                        // status and motion status are both 0. Cases 6 and 20 send 58 again, so a
                        // stored flag can take effect later.
                        PPLocalCameraActivity.deviceCommand.setAudioDetectionStatus(1);
                        wkRef.detectAudioToggle.setChecked(true);
                        if (PPLocalCameraActivity.deviceCommand.getStreamStatus() == 0 && PPLocalCameraActivity.deviceCommand.getMotionStatus() == 0) {
                            wkRef.startNoiseMonitoring();
                        }
                        break;
                    // Codes 51 and 52 store the Twitter web view status and show or hide the
                    // footer.
                    case 51:
                        PPLocalCameraActivity.deviceCommand.setTwitterWebViewStatus(1);
                        wkRef.footerLayout.setVisibility(View.VISIBLE);
                        break;
                    case 52:
                        PPLocalCameraActivity.deviceCommand.setTwitterWebViewStatus(0);
                        wkRef.footerLayout.setVisibility(View.GONE);
                        break;
                    case 53:
                        wkRef.twitterSharedNameEdit.setText(wkRef.fullUserName);
                        wkRef.twitterSharedNameText.setText(wkRef.fullUserName);
                        break;
                    // Codes 60 and 59 show or hide the back and dim buttons without changing
                    // callStatus.
                    case 60:
                        wkRef.backButton.setVisibility(View.VISIBLE);
                        wkRef.backButton.setVisibility(View.VISIBLE);
                        wkRef.dimScreenButton.setVisibility(View.VISIBLE);
                        break;
                    case 59:
                        wkRef.backButton.setVisibility(View.GONE);
                        wkRef.backButton.setVisibility(View.GONE);
                        wkRef.dimScreenButton.setVisibility(View.GONE);
                        break;
                    // Codes 63 and 64 write only the values 0 or 5 to the robot connection status.
                    case 63:
                        PPLocalCameraActivity.deviceCommand.setRobotConnectionStatus(0);
                        break;
                    case 64:
                        PPLocalCameraActivity.deviceCommand.setRobotConnectionStatus(5);
                        break;
                    // playProgress accumulates and is not reset here. Example: starting from 0,
                    // codes 66, 67 and 68 give 20, 60 and 160, and ProgressBar clamps the
                    // displayed value to its max. Code 66 shows the layout and code 68 hides it,
                    // even when progressBar is null.
                    case 66:
                        wkRef.playProgressLayout.setVisibility(View.VISIBLE);
                        if (wkRef.progressBar != null) {
                            wkRef.playProgress = wkRef.playProgress + 20;
                            wkRef.progressBar.setProgress(wkRef.playProgress);
                        }
                        break;
                    case 67:
                        if (wkRef.progressBar != null) {
                            wkRef.playProgress = wkRef.playProgress + 40;
                            wkRef.progressBar.setProgress(wkRef.playProgress);
                        }
                        break;
                    case 68:
                        if (wkRef.progressBar != null) {
                            wkRef.playProgress = wkRef.playProgress + 100;
                            wkRef.progressBar.setProgress(wkRef.playProgress);
                        }
                        wkRef.playProgressLayout.setVisibility(View.GONE);
                        break;
                    // Codes 92 and 93 differ only in the boolean passed to captureFrame.
                    case 92:
                        wkRef.captureFrame(false);
                        break;

                    case 93:
                        wkRef.captureFrame(true);
                        break;
                    case 70:
                        wkRef.refreshPreview();
                        break;
                    // Each picker case below writes the current stored value to a label, then
                    // builds its wheel from that value and three literals. For code 14 the
                    // literals are 5, 60 and 5.
                    case 14:
                        wkRef.setArmCountdownText(PPLocalCameraActivity.deviceCommand.getMotionCountDownTime());
                        wkRef.initWheelPicker(wkRef.armCountdownLayout, 5, 60, 5, PPLocalCameraActivity.deviceCommand.getMotionCountDownTime());
                        break;
                    case 41:
                        wkRef.setMaxRecordTimeText(PPLocalCameraActivity.deviceCommand.getMotionRecordSeconds());

                        // The stored motionRecordSeconds is also passed to the motion detector
                        // when one exists.
                        if (wkRef.motionDetector != null) {
                            wkRef.motionDetector.setMaxRecordTime(PPLocalCameraActivity.deviceCommand.getMotionRecordSeconds());
                        }

                        // Only the second literal depends on supportsLongRecording here: it is 60,
                        // or 300 when long recording is supported.
                        int maxRecTime = 60;
                        if (wkRef.virtuosoManager.supportsLongRecording()) {
                            maxRecTime = 300;
                        }
                        wkRef.initWheelPicker(wkRef.maxDurationLayout, 0x5, maxRecTime, 1, PPLocalCameraActivity.deviceCommand.getMotionRecordSeconds());
                        break;

                    case 42:
                        wkRef.setTimeBetweenRecordingsText(PPLocalCameraActivity.deviceCommand.getRapidMotionStatus());
                        // Here the first literal changes instead: it is 300, or 60 with long
                        // recording. The values 3600 and 60 stay fixed.
                        int maxTbr = 3600;
                        int minTbr = 300;
                        if (wkRef.virtuosoManager.supportsLongRecording()) {
                            minTbr = 60;
                        }
                        wkRef.initWheelPicker(wkRef.timeBetweenRecordingsLayout, minTbr, maxTbr, 60, PPLocalCameraActivity.deviceCommand.getRapidMotionStatus());
                        break;

                    case 69:
                        wkRef.setSensitivityText(PPLocalCameraActivity.deviceCommand.getMotionSensitivity());
                        wkRef.initWheelPicker(wkRef.motionSensitivityLayout, 0, 40, 10, PPLocalCameraActivity.deviceCommand.getMotionSensitivity());
                        break;

                    case 77:
                        int motionAlarm = PPLocalCameraActivity.deviceCommand.getMotionActivatedAlarm();
                        wkRef.setMotionAlarmText(motionAlarm);
                        wkRef.initWheelPicker(wkRef.motionAlarmLayout, 0, 4, 1, motionAlarm);
                        break;
                    case 83:
                        // The value 16 is used both as the second argument to setSpeakerVolume and
                        // as the picker's upper literal.
                        wkRef.setSpeakerVolume(PPLocalCameraActivity.deviceCommand.getSpeakerVolume(), 16);
                        wkRef.initWheelPicker(wkRef.speakerVolumeLayout, 0, 16, 1, PPLocalCameraActivity.deviceCommand.getSpeakerVolume());
                        break;
                    // Code 7 finishes the activity and releases alarms unless detectionPaused is
                    // set. While paused, a 7 is simply ignored.
                    case 7:
                        if (!PPLocalCameraActivity.detectionPaused) {
                            wkRef.finish();
                            wkRef.releaseAlarms();
                        }
                        break;
                    // Codes 79 and 81 share one branch, as do 78 and 82. detectionPaused is
                    // static, so every PPLocalCameraActivity instance sees the same value.
                    case 79:
                    case 81:
                        if (wkRef.overlayLayout.getVisibility() == View.GONE) {
                            wkRef.overlayLayout.setVisibility(View.VISIBLE);
                        }
                        PPLocalCameraActivity.detectionPaused = true;
                        break;
                    case 78:
                    case 82:
                        wkRef.overlayLayout.setVisibility(View.GONE);
                        PPLocalCameraActivity.detectionPaused = false;
                        break;
                }
            }

        }

    }
}
