/*
 * Translates numeric Handler messages into device-setting commands for a camera viewer and writes
 * them to the viewer's socket. handleMessage switches on msg.what, and most cases follow the same
 * path: fill a JSONObject with a "name" key and a "setValue" key, wrap it with the activity's
 * streamingInfo.sSessionId through CommandBuilder.buildCommand, and pass the resulting string to
 * socketClient.onSuccess. Each setValue comes from one of three places: a fixed 1 or 0,
 * msg.arg1/arg2, or a getter on the activity's deviceCommand read at the moment the message is
 * handled. Many cases write into the activity's shared responseJson field rather than a local
 * variable, so the last command object stays reachable from the activity after the handler
 * returns.
 */
package com.ixrovik.presencepro.views.camera;

import android.os.Message;

import com.alibaba.fastjson.JSONException;
import com.alibaba.fastjson.JSONObject;
import com.ixrovik.presencepro.PPApp;
import com.ixrovik.presencepro.util.CommandBuilder;
import com.ixrovik.presencepro.util.WeakReferenceHandler;

/**
 * Turns numeric message codes into camera-control commands and writes them to the activity's
 * socket client. It extends WeakReferenceHandler so pending messages do not keep the viewer
 * activity alive; get() can therefore return null and is checked before any work.
 */
public class PPLocalCameraHandler extends WeakReferenceHandler<PPLocalViewerActivity> {
    /**
     * The only state is the activity reference, held through the superclass; this class adds no
     * fields of its own.
     */
    public PPLocalCameraHandler(PPLocalViewerActivity reference) {
        super(reference);
    }

    /**
     * Runs on the thread that processes this handler's messages. The handler never replies to the
     * sender; every effect is a socket write, a change to activity fields, or a listener call.
     */
    @Override
    public void handleMessage(Message msg) {
        // Fetched once per message so that every case below works on the same activity instance
        // for its whole run.
        PPLocalViewerActivity wkRef = get();
        // All three checks short-circuit in order, so socketClient is never touched when the
        // activity is gone. If any check fails the message is dropped outright, with no retry or
        // queueing. Nothing is resent once the socket becomes ready.
        if (wkRef != null && wkRef.socketClient != null && wkRef.socketClient.onReady()) {
            // Codes are not in numeric order. Toggles come in pairs whose setValue is 1 or 0, for
            // example 3 and 4 for audioStreaming. In two pairs the higher code sends 0: code 57
            // sends 0 and 58 sends 1, while code 54 sends 0 and 55 sends 1. Codes with no case
            // fall through to default and do nothing.
            switch (msg.what) {
                case 1:

                    // A fresh object replaces responseJson, so keys left by an earlier command
                    // cannot leak into this one. The field is overwritten, not merged.
                    wkRef.responseJson = new JSONObject();
                    try {
                        wkRef.responseJson.put("name", "selectedCamera");
                        wkRef.responseJson.put("setValue", 1);
                    } catch (JSONException ex) {
                        ex.printStackTrace();
                    }
                    // The session id ties the command to the current stream session. Every
                    // CommandBuilder call in this switch uses the same streamingInfo.sSessionId.
                    String m_sSelectBackCamera = CommandBuilder.buildCommand(wkRef.streamingInfo.sSessionId, wkRef.responseJson);
                    // onSuccess is the call every sending case uses to put the built command
                    // string on the socket.
                    wkRef.socketClient.onSuccess(m_sSelectBackCamera);

                    break;
                case 2:

                    wkRef.responseJson = new JSONObject();
                    try {
                        wkRef.responseJson.put("name", "selectedCamera");
                        // Same name as case 1 but with setValue 0, so the two codes choose between
                        // camera selections 1 and 0.
                        wkRef.responseJson.put("setValue", 0);
                    } catch (JSONException ex) {
                        ex.printStackTrace();
                    }
                    String m_sSelectFrontCamera = CommandBuilder.buildCommand(wkRef.streamingInfo.sSessionId, wkRef.responseJson);
                    wkRef.socketClient.onSuccess(m_sSelectFrontCamera);

                    break;

                case 3:

                    wkRef.responseJson = new JSONObject();
                    try {
                        wkRef.responseJson.put("name", "audioStreaming");
                        // setValue 1 turns audioStreaming on. Case 4 sends the same name with 0.
                        wkRef.responseJson.put("setValue", 1);
                    } catch (JSONException ex) {
                        ex.printStackTrace();
                    }
                    String m_sAudioOn = CommandBuilder.buildCommand(wkRef.streamingInfo.sSessionId, wkRef.responseJson);
                    wkRef.socketClient.onSuccess(m_sAudioOn);
                    break;

                case 4:

                    wkRef.responseJson = new JSONObject();
                    try {
                        wkRef.responseJson.put("name", "audioStreaming");
                        wkRef.responseJson.put("setValue", 0);
                    } catch (JSONException ex) {
                        ex.printStackTrace();
                    }
                    String m_sAudioOff = CommandBuilder.buildCommand(wkRef.streamingInfo.sSessionId, wkRef.responseJson);
                    wkRef.socketClient.onSuccess(m_sAudioOff);
                    break;
                case 8:

                    wkRef.responseJson = new JSONObject();
                    try {
                        // The name carries the "ppc." prefix, like the other device-specific
                        // settings here. Plain names such as audioStreaming and videoStreaming
                        // have no prefix. Each name is sent exactly as written, so the prefix must
                        // be kept when editing.
                        wkRef.responseJson.put("name", "ppc.flashOn");
                        wkRef.responseJson.put("setValue", 1);
                    } catch (JSONException ex) {
                        ex.printStackTrace();
                    }
                    String m_sFlashOn = CommandBuilder.buildCommand(wkRef.streamingInfo.sSessionId, wkRef.responseJson);
                    wkRef.socketClient.onSuccess(m_sFlashOn);

                    break;

                case 9:

                    wkRef.responseJson = new JSONObject();
                    try {
                        wkRef.responseJson.put("name", "ppc.flashOn");
                        wkRef.responseJson.put("setValue", 0);
                    } catch (JSONException ex) {
                        ex.printStackTrace();
                    }
                    String m_sFlashOff = CommandBuilder.buildCommand(wkRef.streamingInfo.sSessionId, wkRef.responseJson);
                    wkRef.socketClient.onSuccess(m_sFlashOff);

                    break;

                case 12:

                    wkRef.responseJson = new JSONObject();
                    try {
                        // Case 12 sends ppc.streamStatus 1. Case 13 handles the 0 side
                        // differently: it also writes setStreamStatus(0) on deviceCommand.
                        wkRef.responseJson.put("name", "ppc.streamStatus");
                        wkRef.responseJson.put("setValue", 1);
                    } catch (JSONException ex) {
                        ex.printStackTrace();
                    }
                    String m_sStreamOn = CommandBuilder.buildCommand(wkRef.streamingInfo.sSessionId, wkRef.responseJson);
                    wkRef.socketClient.onSuccess(m_sStreamOn);

                    break;

                case 13:

                    // Records the stream status as 0 in the local deviceCommand before
                    // responseJson is filled.
                    wkRef.deviceCommand.setStreamStatus(0);
                    wkRef.responseJson = new JSONObject();
                    try {
                        wkRef.responseJson.put("name", "ppc.streamStatus");
                        wkRef.responseJson.put("setValue", 0);
                    } catch (JSONException ex) {
                        ex.printStackTrace();
                    }
                    break;
                case 14:

                    wkRef.responseJson = new JSONObject();
                    try {
                        wkRef.responseJson.put("name", "ppc.motionCountDownTime");
                        // The value is whatever deviceCommand holds when this message is handled,
                        // not when it was posted. A caller that changes the countdown must update
                        // deviceCommand before sending code 14.
                        wkRef.responseJson.put("setValue", wkRef.deviceCommand.getMotionCountDownTime());
                    } catch (JSONException ex) {
                        ex.printStackTrace();
                    }
                    String m_sArmAfterCountDownValue = CommandBuilder.buildCommand(wkRef.streamingInfo.sSessionId, wkRef.responseJson);
                    wkRef.socketClient.onSuccess(m_sArmAfterCountDownValue);
                    break;
                case 69:
                    wkRef.responseJson = new JSONObject();
                    try {
                        wkRef.responseJson.put("name", "ppc.motionSensitivity");
                        // Same pattern as case 14: the sensitivity is read from deviceCommand at
                        // handling time and sent as it is, with no range check here.
                        wkRef.responseJson.put("setValue", wkRef.deviceCommand.getMotionSensitivity());
                    } catch (JSONException ex) {
                        ex.printStackTrace();
                    }
                    String m_sArmAfterSensitivityValue = CommandBuilder.buildCommand(wkRef.streamingInfo.sSessionId, wkRef.responseJson);
                    wkRef.socketClient.onSuccess(m_sArmAfterSensitivityValue);
                    break;
                case 83:
                    wkRef.responseJson = new JSONObject();
                    try {
                        wkRef.responseJson.put("name", "ppc.outputVolume");
                        // Speaker volume is read from deviceCommand.getSpeakerVolume and sent
                        // under ppc.outputVolume. Any clamping has to happen before the value
                        // reaches deviceCommand.
                        wkRef.responseJson.put("setValue", wkRef.deviceCommand.getSpeakerVolume());
                    } catch (JSONException ex) {
                        ex.printStackTrace();
                    }
                    String sSpeakerVolumeValue = CommandBuilder.buildCommand(wkRef.streamingInfo.sSessionId, wkRef.responseJson);
                    wkRef.socketClient.onSuccess(sSpeakerVolumeValue);
                    break;
                case 15:

                    wkRef.responseJson = new JSONObject();
                    try {
                        wkRef.responseJson.put("name", "videoStreaming");
                        // Cases 15 and 16 toggle videoStreaming with 1 and 0, independent of the
                        // audioStreaming pair in cases 3 and 4.
                        wkRef.responseJson.put("setValue", 1);
                    } catch (JSONException ex) {
                        ex.printStackTrace();
                    }
                    String m_sVideoOn = CommandBuilder.buildCommand(wkRef.streamingInfo.sSessionId, wkRef.responseJson);
                    wkRef.socketClient.onSuccess(m_sVideoOn);

                    break;

                case 16:

                    wkRef.responseJson = new JSONObject();
                    try {
                        wkRef.responseJson.put("name", "videoStreaming");
                        wkRef.responseJson.put("setValue", 0);
                    } catch (JSONException ex) {
                        ex.printStackTrace();
                    }
                    String m_sVideoOff = CommandBuilder.buildCommand(wkRef.streamingInfo.sSessionId, wkRef.responseJson);
                    wkRef.socketClient.onSuccess(m_sVideoOff);

                    break;
                case 17:

                    wkRef.responseJson = new JSONObject();
                    try {
                        wkRef.responseJson.put("name", "accessCameraSettings");
                        // accessCameraSettings takes 1 in case 17 and 0 in case 18.
                        wkRef.responseJson.put("setValue", 1);
                    } catch (JSONException ex) {
                        ex.printStackTrace();
                    }
                    String m_sRemoteControlEnable = CommandBuilder.buildCommand(wkRef.streamingInfo.sSessionId, wkRef.responseJson);
                    wkRef.socketClient.onSuccess(m_sRemoteControlEnable);

                    break;

                case 18:

                    wkRef.responseJson = new JSONObject();
                    try {
                        wkRef.responseJson.put("name", "accessCameraSettings");
                        wkRef.responseJson.put("setValue", 0);
                    } catch (JSONException ex) {
                        ex.printStackTrace();
                    }
                    String m_sRemoteControlDisable = CommandBuilder.buildCommand(wkRef.streamingInfo.sSessionId, wkRef.responseJson);
                    wkRef.socketClient.onSuccess(m_sRemoteControlDisable);

                    break;
                case 19:

                    wkRef.responseJson = new JSONObject();
                    try {
                        wkRef.responseJson.put("name", "motionStatus");
                        // motionStatus takes 1 in case 19 and 0 in case 20.
                        wkRef.responseJson.put("setValue", 1);
                    } catch (JSONException ex) {
                        ex.printStackTrace();
                    }
                    String m_sRecordMotionOn = CommandBuilder.buildCommand(wkRef.streamingInfo.sSessionId, wkRef.responseJson);
                    wkRef.socketClient.onSuccess(m_sRecordMotionOn);
                    break;

                case 20:

                    wkRef.responseJson = new JSONObject();
                    try {
                        wkRef.responseJson.put("name", "motionStatus");
                        wkRef.responseJson.put("setValue", 0);
                    } catch (JSONException ex) {
                        ex.printStackTrace();
                    }
                    String m_sRecordMotionOff = CommandBuilder.buildCommand(wkRef.streamingInfo.sSessionId, wkRef.responseJson);
                    wkRef.socketClient.onSuccess(m_sRecordMotionOff);
                    break;

                case 21:

                    wkRef.responseJson = new JSONObject();
                    try {
                        wkRef.responseJson.put("name", "ppc.cameraName");
                        // The camera name string is taken from deviceCommand as it is. Setting a
                        // new name therefore means storing it in deviceCommand first, then posting
                        // code 21.
                        wkRef.responseJson.put("setValue", wkRef.deviceCommand.getCameraName());
                    } catch (JSONException ex) {
                        ex.printStackTrace();
                    }
                    String m_sChangeCameraName = CommandBuilder.buildCommand(wkRef.streamingInfo.sSessionId, wkRef.responseJson);
                    wkRef.socketClient.onSuccess(m_sChangeCameraName);

                    break;

                case 22:

                    wkRef.responseJson = new JSONObject();
                    // The reply to a ping is the literal empty JSON object "{}". It is sent
                    // without CommandBuilder, so it carries no session id. The responseJson
                    // assignment above is not used by this case.
                    String m_sSendPongMessage = "{}";
                    wkRef.socketClient.onSuccess(m_sSendPongMessage);
                    break;

                case 23:

                    // Local objects are used here instead of responseJson, so the activity's
                    // responseJson keeps whatever the previous command left in it.
                    JSONObject m_JsonObjectForRecordStream = new JSONObject();
                    try {
                        m_JsonObjectForRecordStream.put("name", "recordStream");
                        m_JsonObjectForRecordStream.put("setValue", 1);
                        // forward 1 is a third key beside name and setValue; only the recordStream
                        // objects in cases 23 and 24 set it.
                        m_JsonObjectForRecordStream.put("forward", 1);
                    } catch (JSONException ex) {
                        ex.printStackTrace();
                    }
                    JSONObject m_JsonObjectForRecordFormat = new JSONObject();
                    try {
                        m_JsonObjectForRecordFormat.put("name", "recordFormat");
                        // recordFormat is always sent as 0 together with the record-on request.
                        m_JsonObjectForRecordFormat.put("setValue", 0);
                    } catch (JSONException ex) {
                        ex.printStackTrace();
                    }
                    // The two-object buildCommand overload packs recordStream and recordFormat
                    // into a single command under one session id, so the device receives both
                    // settings in one write.
                    String m_sStreamRecordOn = CommandBuilder.buildCommand(wkRef.streamingInfo.sSessionId, m_JsonObjectForRecordStream, m_JsonObjectForRecordFormat);
                    wkRef.socketClient.onSuccess(m_sStreamRecordOn);
                    break;

                case 24:

                    JSONObject m_JsonObjectForRecordStreamOff = new JSONObject();
                    try {
                        m_JsonObjectForRecordStreamOff.put("name", "recordStream");
                        m_JsonObjectForRecordStreamOff.put("setValue", 0);
                        // Stopping sends only recordStream with setValue 0 and forward 1; no
                        // recordFormat object accompanies it.
                        m_JsonObjectForRecordStreamOff.put("forward", 1);
                    } catch (JSONException ex) {
                        ex.printStackTrace();
                    }

                    // Only this case wraps building and sending in a catch of Exception. A failure
                    // in buildCommand or onSuccess is printed and the handler returns normally
                    // instead of propagating.
                    try {
                        String m_sStreamRecordOff = CommandBuilder.buildCommand(wkRef.streamingInfo.sSessionId, m_JsonObjectForRecordStreamOff);
                        wkRef.socketClient.onSuccess(m_sStreamRecordOff);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    break;
                case 70:
                    wkRef.responseJson = new JSONObject();
                    try {
                        // ppc.autoFocus is only ever sent with setValue 1; no case in this switch
                        // sends 0 for it.
                        wkRef.responseJson.put("name", "ppc.autoFocus");
                        wkRef.responseJson.put("setValue", 1);
                    } catch (JSONException ex) {
                        ex.printStackTrace();
                    }
                    String m_sFocusCamera = CommandBuilder.buildCommand(wkRef.streamingInfo.sSessionId, wkRef.responseJson);
                    wkRef.socketClient.onSuccess(m_sFocusCamera);
                    break;
                case 71:
                    wkRef.responseJson = new JSONObject();
                    try {
                        wkRef.responseJson.put("name", "timeZoneId");
                        // Time zone id comes from deviceCommand.getTimeZone and is sent under the
                        // unprefixed name timeZoneId.
                        wkRef.responseJson.put("setValue", wkRef.deviceCommand.getTimeZone());
                    } catch (JSONException ex) {
                        ex.printStackTrace();
                    }
                    String m_sTimeZone = CommandBuilder.buildCommand(wkRef.streamingInfo.sSessionId, wkRef.responseJson);
                    wkRef.socketClient.onSuccess(m_sTimeZone);
                    break;
                case 77:
                    wkRef.responseJson = new JSONObject();
                    try {
                        wkRef.responseJson.put("name", "ppc.motionAlarm");
                        // The motion-alarm value is read from deviceCommand, like the other
                        // setting getters, rather than taken from the message arguments.
                        wkRef.responseJson.put("setValue", wkRef.deviceCommand.getMotionActivatedAlarm());
                    } catch (JSONException ex) {
                        ex.printStackTrace();
                    }
                    String m_sArmAfterMotionActivatedValue = CommandBuilder.buildCommand(wkRef.streamingInfo.sSessionId, wkRef.responseJson);
                    wkRef.socketClient.onSuccess(m_sArmAfterMotionActivatedValue);
                    break;

                // The request is a raw JSON literal, not built through CommandBuilder, so it
                // carries no session id and no name/setValue pair.
                case 49:
                    //sending request for all parameters
                    wkRef.socketClient.onSuccess("{\"requestAllParams\": true}");
                    break;

                // Case 10 resends three motion settings one after another and notifies
                // commandListener after each send. The codes it passes, 14, 41 and 42, are the
                // same codes this switch handles for countdown time, record seconds and rapid
                // motion status.
                case 10:
                    wkRef.sendCommandMessage(14);
                    // The listener receives the same deviceCommand value that the code 14 send
                    // reads, so the UI and the device are driven from one source.
                    wkRef.commandListener.motionCountDownTime(wkRef.deviceCommand.getMotionCountDownTime());

                    wkRef.sendCommandMessage(41);
                    // The second argument to motionRecordSeconds is passed as null here.
                    wkRef.commandListener.motionRecordSeconds(wkRef.deviceCommand.getMotionRecordSeconds(), null);

                    wkRef.sendCommandMessage(42);
                    // Rapid motion status is reported to the listener after the code 42 request,
                    // which completes the three send-then-notify steps.
                    wkRef.commandListener.rapidMotionStatus(wkRef.deviceCommand.getRapidMotionStatus());

                    break;

                // Code 35 starts a call with the viewer's user id as the caller. Code 36 ends it by
                // sending startCall 0.
                case 35:
                    wkRef.responseJson = new JSONObject();
                    try {
                        wkRef.responseJson.put("name", "startCall");
                        wkRef.responseJson.put("setValue", PPApp.settings.getUserId());
                    } catch (JSONException ex) {
                        ex.printStackTrace();
                    }
                    String m_sStartCall = CommandBuilder.buildCommand(wkRef.streamingInfo.sSessionId, wkRef.responseJson);
                    wkRef.socketClient.onSuccess(m_sStartCall);
                    break;

                case 36:
                    wkRef.responseJson = new JSONObject();
                    try {
                        wkRef.responseJson.put("name", "startCall");
                        // Ending uses the same startCall name as case 35, with setValue 0 in place
                        // of a user id.
                        wkRef.responseJson.put("setValue", 0);
                    } catch (JSONException ex) {
                        ex.printStackTrace();
                    }
                    String m_sEndCall = CommandBuilder.buildCommand(wkRef.streamingInfo.sSessionId, wkRef.responseJson);
                    wkRef.socketClient.onSuccess(m_sEndCall);
                    break;

                case 41:
                    wkRef.responseJson = new JSONObject();
                    try {
                        wkRef.responseJson.put("name", "ppc.recordSeconds");
                        // Maximum motion record duration in seconds, read from deviceCommand when
                        // the message is handled. Case 10 also triggers this send through code 41.
                        wkRef.responseJson.put("setValue", wkRef.deviceCommand.getMotionRecordSeconds());
                    } catch (JSONException ex) {
                        ex.printStackTrace();
                    }
                    String m_sRecordmotionMaxduration = CommandBuilder.buildCommand(wkRef.streamingInfo.sSessionId, wkRef.responseJson);
                    wkRef.socketClient.onSuccess(m_sRecordmotionMaxduration);
                    break;

                case 42:
                    wkRef.responseJson = new JSONObject();
                    try {
                        wkRef.responseJson.put("name", "ppc.rapidMotionStatus");
                        // Rapid motion status from deviceCommand, sent under
                        // ppc.rapidMotionStatus. Case 10 triggers this send through code 42.
                        wkRef.responseJson.put("setValue", wkRef.deviceCommand.getRapidMotionStatus());
                    } catch (JSONException ex) {
                        ex.printStackTrace();
                    }
                    String m_sTimeBetweenRecording = CommandBuilder.buildCommand(wkRef.streamingInfo.sSessionId, wkRef.responseJson);
                    wkRef.socketClient.onSuccess(m_sTimeBetweenRecording);
                    break;

                case 39:
                    wkRef.responseJson = new JSONObject();
                    try {
                        // ppc.blackoutScreenOn takes 1 in case 39 and 0 in case 40.
                        wkRef.responseJson.put("name", "ppc.blackoutScreenOn");
                        wkRef.responseJson.put("setValue", 1);
                    } catch (JSONException ex) {
                        ex.printStackTrace();
                    }
                    String m_sBlackoutOn = CommandBuilder.buildCommand(wkRef.streamingInfo.sSessionId, wkRef.responseJson);
                    wkRef.socketClient.onSuccess(m_sBlackoutOn);
                    break;
                case 40:
                    wkRef.responseJson = new JSONObject();
                    try {
                        wkRef.responseJson.put("name", "ppc.blackoutScreenOn");
                        wkRef.responseJson.put("setValue", 0);
                    } catch (JSONException ex) {
                        ex.printStackTrace();
                    }
                    String m_sBlackoutOff = CommandBuilder.buildCommand(wkRef.streamingInfo.sSessionId, wkRef.responseJson);
                    wkRef.socketClient.onSuccess(m_sBlackoutOff);
                    break;

                case 32:
                    wkRef.responseJson = new JSONObject();
                    try {
                        wkRef.responseJson.put("name", "ppc.warningText");
                        // The privacy warning text is read from deviceCommand and placed directly
                        // as the setValue string.
                        wkRef.responseJson.put("setValue", wkRef.deviceCommand.getPrivacyWarningText());
                    } catch (JSONException ex) {
                        ex.printStackTrace();
                    }
                    String m_sPrivacyWarningText = CommandBuilder.buildCommand(wkRef.streamingInfo.sSessionId, wkRef.responseJson);
                    wkRef.socketClient.onSuccess(m_sPrivacyWarningText);
                    break;

                case 45:
                    wkRef.responseJson = new JSONObject();
                    try {
                        wkRef.responseJson.put("name", "ppc.twitterReminder");
                        // ppc.twitterReminder takes 1 in case 45 and 0 in case 46, separate from
                        // ppc.twitterStatus in cases 43 and 44.
                        wkRef.responseJson.put("setValue", 1);
                    } catch (JSONException ex) {
                        ex.printStackTrace();
                    }
                    String m_sTwitterWarningStatusOn = CommandBuilder.buildCommand(wkRef.streamingInfo.sSessionId, wkRef.responseJson);
                    wkRef.socketClient.onSuccess(m_sTwitterWarningStatusOn);
                    break;

                case 46:
                    wkRef.responseJson = new JSONObject();
                    try {
                        wkRef.responseJson.put("name", "ppc.twitterReminder");
                        wkRef.responseJson.put("setValue", 0);
                    } catch (JSONException ex) {
                        ex.printStackTrace();
                    }
                    String m_sTwitterWarningStatusOff = CommandBuilder.buildCommand(wkRef.streamingInfo.sSessionId, wkRef.responseJson);
                    wkRef.socketClient.onSuccess(m_sTwitterWarningStatusOff);
                    break;

                case 43:
                    wkRef.responseJson = new JSONObject();
                    try {
                        wkRef.responseJson.put("name", "ppc.twitterStatus");
                        // ppc.twitterStatus takes 1 in case 43 and 0 in case 44.
                        wkRef.responseJson.put("setValue", 1);
                    } catch (JSONException ex) {
                        ex.printStackTrace();
                    }
                    String m_sTwitterAutoShareStatusOn = CommandBuilder.buildCommand(wkRef.streamingInfo.sSessionId, wkRef.responseJson);
                    wkRef.socketClient.onSuccess(m_sTwitterAutoShareStatusOn);
                    break;

                case 44:
                    wkRef.responseJson = new JSONObject();
                    try {
                        wkRef.responseJson.put("name", "ppc.twitterStatus");
                        wkRef.responseJson.put("setValue", 0);
                    } catch (JSONException ex) {
                        ex.printStackTrace();
                    }
                    String m_sTwitterAutoShareStatusOff = CommandBuilder.buildCommand(wkRef.streamingInfo.sSessionId, wkRef.responseJson);
                    wkRef.socketClient.onSuccess(m_sTwitterAutoShareStatusOff);
                    break;

                case 58:
                    wkRef.responseJson = new JSONObject();
                    try {
                        wkRef.responseJson.put("name", "audioDetectionStatus");
                        // Code 58 sends audioDetectionStatus 1 and code 57 sends 0, the reverse of
                        // the usual numbering in this switch.
                        wkRef.responseJson.put("setValue", 1);
                    } catch (JSONException ex) {
                        ex.printStackTrace();
                    }
                    String m_sAudioDetectionOn = CommandBuilder.buildCommand(wkRef.streamingInfo.sSessionId, wkRef.responseJson);
                    wkRef.socketClient.onSuccess(m_sAudioDetectionOn);
                    break;

                case 57:
                    wkRef.responseJson = new JSONObject();
                    try {
                        wkRef.responseJson.put("name", "audioDetectionStatus");
                        wkRef.responseJson.put("setValue", 0);
                    } catch (JSONException ex) {
                        ex.printStackTrace();
                    }
                    String m_sAudioDetectionOff = CommandBuilder.buildCommand(wkRef.streamingInfo.sSessionId, wkRef.responseJson);
                    wkRef.socketClient.onSuccess(m_sAudioDetectionOff);
                    break;

                case 54:
                    // No new object is created in this case. put overwrites the name and setValue
                    // entries of whatever object responseJson already refers to, so this case
                    // relies on responseJson having been assigned before.
                    try {
                        wkRef.responseJson.put("name", "ppc.recordFullDuration");
                        // Code 54 sends ppc.recordFullDuration 0 and code 55 sends 1.
                        wkRef.responseJson.put("setValue", 0);
                    } catch (JSONException ex) {
                        ex.printStackTrace();
                    }
                    String m_sStopRecordingWhenMotionStopsOn = CommandBuilder.buildCommand(wkRef.streamingInfo.sSessionId, wkRef.responseJson);
                    wkRef.socketClient.onSuccess(m_sStopRecordingWhenMotionStopsOn);
                    break;

                case 55:
                    // Like case 54, this case writes into the existing responseJson object instead
                    // of a fresh one.
                    try {
                        wkRef.responseJson.put("name", "ppc.recordFullDuration");
                        wkRef.responseJson.put("setValue", 1);
                    } catch (JSONException ex) {
                        ex.printStackTrace();
                    }
                    String m_sStopRecordingWhenMotionStopsOff = CommandBuilder.buildCommand(wkRef.streamingInfo.sSessionId, wkRef.responseJson);
                    wkRef.socketClient.onSuccess(m_sStopRecordingWhenMotionStopsOff);
                    break;

                case 56:
                    try {
                        wkRef.responseJson.put("name", "ppc.VideoCallsessionId");
                        // Two different ids appear here. videoCallSessionId, an activity field, is
                        // the setValue, while streamingInfo.sSessionId wraps the command as usual.
                        // Case 56 also reuses the existing responseJson object rather than
                        // creating one.
                        wkRef.responseJson.put("setValue", wkRef.videoCallSessionId);
                    } catch (JSONException ex) {
                        ex.printStackTrace();
                    }
                    String m_sSendSessionId = CommandBuilder.buildCommand(wkRef.streamingInfo.sSessionId, wkRef.responseJson);
                    wkRef.socketClient.onSuccess(m_sSendSessionId);
                    break;

                case 85:
                    wkRef.responseJson = new JSONObject();
                    try {
                        StringBuilder sbValue = new StringBuilder();
                        // The value is a single string, not a nested JSON object. It is built as
                        // "{", then the index, ":" and the display name, then "}". For example,
                        // index 2 with display name Door gives "{2:Door}".
                        sbValue.append("{" + wkRef.vantagePointIndex);
                        sbValue.append(":");
                        // vantagePointIndex is read from the activity at handling time, so it must
                        // point at the intended entry before code 85 is posted.
                        sbValue.append(wkRef.deviceCommand.getVantagePointAtIndex(wkRef.vantagePointIndex).getDisplayName());
                        sbValue.append("}");
                        wkRef.responseJson.put("name", "ppc.robotVantageName");
                        wkRef.responseJson.put("setValue", sbValue.toString());
                    } catch (JSONException ex) {
                        ex.printStackTrace();
                    }
                    String m_sVantagePointName = CommandBuilder.buildCommand(wkRef.streamingInfo.sSessionId, wkRef.responseJson);
                    wkRef.socketClient.onSuccess(m_sVantagePointName);
                    break;
                case 86:
                    wkRef.responseJson = new JSONObject();
                    try {
                        StringBuilder sbValue = new StringBuilder();
                        sbValue.append("{" + wkRef.vantagePointIndex);
                        sbValue.append(":");
                        // Same brace format as case 85, but the timer seconds replace the name.
                        // Index 2 with 30 seconds gives the string "{2:30}".
                        sbValue.append(wkRef.deviceCommand.getVantagePointAtIndex(wkRef.vantagePointIndex).getTimerSeconds());
                        sbValue.append("}");
                        wkRef.responseJson.put("name", "ppc.robotVantageTimer");
                        wkRef.responseJson.put("setValue", sbValue.toString());
                    } catch (JSONException ex) {
                        ex.printStackTrace();
                    }
                    String m_sVantagePointTimer = CommandBuilder.buildCommand(wkRef.streamingInfo.sSessionId, wkRef.responseJson);
                    wkRef.socketClient.onSuccess(m_sVantagePointTimer);
                    break;
                case 87:
                    wkRef.responseJson = new JSONObject();
                    try {
                        wkRef.responseJson.put("name", "ppc.robotVantageSequence");
                        // The whole vantage sequence comes from deviceCommand.getVantageSequence
                        // and is sent in one setValue.
                        wkRef.responseJson.put("setValue", wkRef.deviceCommand.getVantageSequence());
                    } catch (JSONException ex) {
                        ex.printStackTrace();
                    }
                    String m_sVantagePointSequence = CommandBuilder.buildCommand(wkRef.streamingInfo.sSessionId, wkRef.responseJson);
                    wkRef.socketClient.onSuccess(m_sVantagePointSequence);
                    break;
                case 88:
                    wkRef.responseJson = new JSONObject();
                    try {
                        wkRef.responseJson.put("name", "ppc.robotVantageConfigurationStatus");
                        // The configuration status from deviceCommand is sent as it is under
                        // ppc.robotVantageConfigurationStatus.
                        wkRef.responseJson.put("setValue", wkRef.deviceCommand.getVantageConfigurationStatus());
                    } catch (JSONException ex) {
                        ex.printStackTrace();
                    }
                    String m_sVantageConfigStatus = CommandBuilder.buildCommand(wkRef.streamingInfo.sSessionId, wkRef.responseJson);
                    wkRef.socketClient.onSuccess(m_sVantageConfigStatus);
                    break;
                case 90:
                    wkRef.responseJson = new JSONObject();
                    try {
                        wkRef.responseJson.put("name", "ppc.robotOrientation");
                        // ppc.robotOrientation is only ever sent with setValue 1; no case in this
                        // switch sends another value for it.
                        wkRef.responseJson.put("setValue", 1);
                    } catch (JSONException ex) {
                        ex.printStackTrace();
                    }
                    String m_sFlipRobotControls = CommandBuilder.buildCommand(wkRef.streamingInfo.sSessionId, wkRef.responseJson);
                    wkRef.socketClient.onSuccess(m_sFlipRobotControls);
                    break;
                case 65:
                    // The message arguments carry the movement: arg1 is the direction and arg2 the
                    // angle. For example, arg1 3 and arg2 45 produce ppc.robotMovementAngle 45 and
                    // ppc.robotMotionDirection 3.
                    int m_MoveDirection = msg.arg1;
                    int m_Movement = msg.arg2;
                    JSONObject m_JsonObjectMovement = new JSONObject();
                    JSONObject m_JsonObjectMotionDirection = new JSONObject();
                    try {
                        m_JsonObjectMovement.put("name", "ppc.robotMovementAngle");
                        m_JsonObjectMovement.put("setValue", m_Movement);
                    } catch (JSONException ex) {
                        ex.printStackTrace();
                    }
                    try {
                        m_JsonObjectMotionDirection.put("name", "ppc.robotMotionDirection");
                        m_JsonObjectMotionDirection.put("setValue", m_MoveDirection);
                    } catch (JSONException ex) {
                        ex.printStackTrace();
                    }
                    // Angle and direction go out together in one two-object command, so the device
                    // gets both in a single write. The angle object comes first.
                    String m_sMoveDirection = CommandBuilder.buildCommand(wkRef.streamingInfo.sSessionId, m_JsonObjectMovement, m_JsonObjectMotionDirection);
                    wkRef.socketClient.onSuccess(m_sMoveDirection);
                    break;

                // The braces give sCaptureImage its own block scope within the switch.
                case 93: {
                    wkRef.responseJson = new JSONObject();
                    try {
                        wkRef.responseJson.put("name", "ppc.captureImage");
                        // ppc.captureImage is sent with 1 only; each message with code 93 sends
                        // one capture request.
                        wkRef.responseJson.put("setValue", 1);
                    } catch (JSONException ex) {
                        ex.printStackTrace();
                    }
                    String sCaptureImage = CommandBuilder.buildCommand(wkRef.streamingInfo.sSessionId, wkRef.responseJson);
                    wkRef.socketClient.onSuccess(sCaptureImage);
                    break;
                }
                // Unlisted codes, including any between the handled ones, are ignored without
                // logging.
                default:
                    break;
            }
        }
    }
}
