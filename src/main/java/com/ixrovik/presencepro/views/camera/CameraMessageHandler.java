/*
 * Turns integer message codes posted to this handler into remote-control commands for a
 * PPLocalCameraActivity and sends them over that activity's socket connection. handleMessage first
 * gets the activity through get(), and it goes on only if socketConnection is non-null and
 * connected; only then does it switch on msg.what. Most cases replace the activity's shared
 * cameraConfig field with a fresh JSONObject holding a "name" and a "value", pass it with
 * streamingInfo.sSessionId to CommandBuilder.buildCommand, and send the string that comes back.
 * Values are either fixed flags or are read from the static PPLocalCameraActivity.deviceCommand,
 * so callers must update deviceCommand first, and vantagePointIndex too for the vantage-point
 * cases, before posting the code. Case 10 sends nothing and instead pushes deviceCommand's motion
 * settings to the activity's deviceCommandListener, and case 22 sends a literal empty JSON object.
 */
package com.ixrovik.presencepro.views.camera;

import android.os.Message;

import com.alibaba.fastjson.JSONException;
import com.alibaba.fastjson.JSONObject;
import com.ixrovik.presencepro.util.WeakReferenceHandler;

/**
 * Reaches the activity only through get() from the WeakReferenceHandler base. It reads and writes
 * the activity's fields socketConnection, cameraConfig, streamingInfo, vantagePointIndex and
 * deviceCommandListener directly, so those members must stay reachable from this package.
 */
public class CameraMessageHandler extends WeakReferenceHandler<PPLocalCameraActivity> {

    /**
     * The activity passed here is the one get() later returns inside handleMessage. The
     * constructor keeps no state of its own and hands the reference straight to the base class.
     */
    public CameraMessageHandler(PPLocalCameraActivity referencedObject) {
        super(referencedObject);
    }

    /**
     * Codes that match no case fall out of the switch and are ignored, for example 5 to 7, 11 or
     * 24 to 31. There is no default branch, so a new command needs its own case here, and nothing
     * reports an unknown code.
     */
    @Override
    public void handleMessage(Message msg) {
        // get() may return null; the check below then drops the message without reading or writing
        // any activity field.
        final PPLocalCameraActivity wkRef = get();

        // The activity is read once into wkRef and reused for every field access below, so every
        // step of one message works on the same activity object.
        if (wkRef != null) {
            // Every code is skipped while socketConnection is null or not connected, including
            // case 10, which never touches the socket. Messages handled before the connection is
            // up are neither queued nor retried here, so the sender must post them again after
            // connecting.
            if(wkRef.socketConnection != null && wkRef.socketConnection.isConnected()) {
                // Only msg.what selects the command; msg.arg1, msg.arg2 and msg.obj are never
                // read. Any variable data must already be stored on the activity or on the static
                // deviceCommand before the message is posted.
                switch (msg.what) {
                    // The back camera is value 1 and the front camera in case 2 is value 0, under
                    // the same name selectedCamera. A remote reading the value therefore sees 1
                    // for back and 0 for front.
                    case 1:
                        // Selects the back camera
                        String m_sSelectBackCamera;
                        //reset the JSON Object
                        wkRef.cameraConfig = new JSONObject();
                        // The fresh object created just above is kept in the activity's
                        // cameraConfig field, so after each handled message that field holds the
                        // last payload sent. Every case replaces the field rather than editing the
                        // old object.
                        try {
                            // Each case writes exactly these two keys, name for the setting and
                            // value for its new state, except case 23, which adds a third.
                            // buildCommand receives them together with the session id.
                            wkRef.cameraConfig.put("name", "selectedCamera");
                            wkRef.cameraConfig.put("value", 1);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        // streamingInfo must be set before any command code is posted, because its
                        // sSessionId is read here and in every case that builds a command; only
                        // case 10 and the pong in case 22 skip it.
                        m_sSelectBackCamera = com.ixrovik.presencepro.util.CommandBuilder.buildCommand(wkRef.streamingInfo.sSessionId, wkRef.cameraConfig);
                        // The built string, not the JSONObject, goes over the socket. cameraConfig
                        // keeps this payload until the next handled message replaces it.
                        wkRef.socketConnection.sendMessage(m_sSelectBackCamera);
                        break;
                    // Same shape as case 1 but with value 0. Apart from the name and value, most
                    // cases that follow repeat this same sequence: reset, two puts, build, send.
                    case 2:
                        // Selects the front camera
                        String m_sSelectFrontCamera;
                        //reset the JSON Object
                        wkRef.cameraConfig = new JSONObject();
                        try {
                            wkRef.cameraConfig.put("name", "selectedCamera");
                            wkRef.cameraConfig.put("value", 0);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        m_sSelectFrontCamera = com.ixrovik.presencepro.util.CommandBuilder.buildCommand(wkRef.streamingInfo.sSessionId, wkRef.cameraConfig);
                        wkRef.socketConnection.sendMessage(m_sSelectFrontCamera);
                        break;
                    // Audio streaming on and off (case 4) share the name audioStreaming and differ
                    // only in value, 1 versus 0.
                    case 3:
                        // Turns audio on remotely
                        String m_sAudioOn;
                        //reset the JSON Object
                        wkRef.cameraConfig = new JSONObject();
                        try {
                            wkRef.cameraConfig.put("name", "audioStreaming");
                            wkRef.cameraConfig.put("value", 1);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        m_sAudioOn = com.ixrovik.presencepro.util.CommandBuilder.buildCommand(wkRef.streamingInfo.sSessionId, wkRef.cameraConfig);
                        wkRef.socketConnection.sendMessage(m_sAudioOn);
                        break;
                    case 4:
                        // Turns audio off remotely
                        String m_sAudioOff;
                        //reset the JSON Object
                        wkRef.cameraConfig = new JSONObject();
                        try {
                            wkRef.cameraConfig.put("name", "audioStreaming");
                            wkRef.cameraConfig.put("value", 0);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        m_sAudioOff = com.ixrovik.presencepro.util.CommandBuilder.buildCommand(wkRef.streamingInfo.sSessionId, wkRef.cameraConfig);
                        wkRef.socketConnection.sendMessage(m_sAudioOff);
                        break;
                    // Flash on and off (case 9) use ppc.flashOn with 1 and 0, and case 76 reuses
                    // the same name with a third value.
                    case 8:
                        // Turns flashlight on remotely
                        String m_sFlashOn;
                        //reset the JSON Object
                        wkRef.cameraConfig = new JSONObject();
                        try {
                            wkRef.cameraConfig.put("name", "ppc.flashOn");
                            wkRef.cameraConfig.put("value", 1);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        m_sFlashOn = com.ixrovik.presencepro.util.CommandBuilder.buildCommand(wkRef.streamingInfo.sSessionId, wkRef.cameraConfig);
                        wkRef.socketConnection.sendMessage(m_sFlashOn);
                        break;
                    case 9:
                        // Turns flashlight off remotely
                        String m_sFlashOff;
                        //reset the JSON Object
                        wkRef.cameraConfig = new JSONObject();
                        try {
                            wkRef.cameraConfig.put("name", "ppc.flashOn");
                            wkRef.cameraConfig.put("value", 0);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        m_sFlashOff = com.ixrovik.presencepro.util.CommandBuilder.buildCommand(wkRef.streamingInfo.sSessionId, wkRef.cameraConfig);
                        wkRef.socketConnection.sendMessage(m_sFlashOff);
                        break;
                    // Unlike the other cases, this one sends nothing over the socket. It reads
                    // four motion settings from the static deviceCommand and hands them to the
                    // activity's deviceCommandListener, yet the connection guard above still
                    // applies to it.
                    case 10:
                        // deviceCommandListener must be non-null when code 10 is handled. The four
                        // calls run in this order: countdown, sensitivity, record seconds, rapid
                        // motion. An exception thrown by one of them skips the rest.
                        wkRef.deviceCommandListener.motionCountDownTime(PPLocalCameraActivity.deviceCommand.getMotionCountDownTime());
                        // motionSensitivity here and motionRecordSeconds below each take a second
                        // argument, and this path always passes null for it.
                        wkRef.deviceCommandListener.motionSensitivity(PPLocalCameraActivity.deviceCommand.getMotionSensitivity(), null);
                        wkRef.deviceCommandListener.motionRecordSeconds(PPLocalCameraActivity.deviceCommand.getMotionRecordSeconds(), null);
                        wkRef.deviceCommandListener.rapidMotionStatus(PPLocalCameraActivity.deviceCommand.getRapidMotionStatus());
                        break;
                    // Stream on sends the session id itself as the value, while stream off in case
                    // 13 sends the integer 0. The remote can therefore tell the two apart by the
                    // value alone.
                    case 12:
                        // It turns the stream on.
                        String m_sStreamOn;
                        //reset the JSON Object
                        wkRef.cameraConfig = new JSONObject();
                        try {
                            wkRef.cameraConfig.put("name", "ppc.streamStatus");
                            // streamingInfo.sSessionId shows up twice in the built command, once
                            // as this value and once as the session argument to buildCommand.
                            wkRef.cameraConfig.put("value", wkRef.streamingInfo.sSessionId);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        m_sStreamOn = com.ixrovik.presencepro.util.CommandBuilder.buildCommand(wkRef.streamingInfo.sSessionId, wkRef.cameraConfig);
                        wkRef.socketConnection.sendMessage(m_sStreamOn);
                        break;
                    case 13:
                        // It turns the stream off.
                        String m_sStreamOff;
                        wkRef.cameraConfig = new JSONObject();
                        try {
                            wkRef.cameraConfig.put("name", "ppc.streamStatus");
                            wkRef.cameraConfig.put("value", 0);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        m_sStreamOff = com.ixrovik.presencepro.util.CommandBuilder.buildCommand(wkRef.streamingInfo.sSessionId, wkRef.cameraConfig);
                        wkRef.socketConnection.sendMessage(m_sStreamOff);
                        break;
                    // Sends the countdown stored in deviceCommand rather than a fixed flag, read
                    // when the message is handled, not when it was posted. The caller must
                    // therefore write the new countdown into deviceCommand before posting code 14.
                    // The same getter feeds the listener in case 10.
                    case 14:
                        String m_sArmAfterCountDownValue;
                        //reset the JSON Object
                        wkRef.cameraConfig = new JSONObject();
                        try {
                            wkRef.cameraConfig.put("name", "ppc.motionCountDownTime");
                            wkRef.cameraConfig.put("value", PPLocalCameraActivity.deviceCommand.getMotionCountDownTime());
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        m_sArmAfterCountDownValue = com.ixrovik.presencepro.util.CommandBuilder.buildCommand(wkRef.streamingInfo.sSessionId, wkRef.cameraConfig);
                        wkRef.socketConnection.sendMessage(m_sArmAfterCountDownValue);
                        break;
                    // Video streaming on (value 1) and off (case 16, value 0) follow the audio
                    // pair in cases 3 and 4, under the name videoStreaming.
                    case 15:
                        String m_sVideoOn;
                        //reset the JSON Object
                        wkRef.cameraConfig = new JSONObject();
                        try {
                            wkRef.cameraConfig.put("name", "videoStreaming");
                            wkRef.cameraConfig.put("value", 1);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        m_sVideoOn = com.ixrovik.presencepro.util.CommandBuilder.buildCommand(wkRef.streamingInfo.sSessionId, wkRef.cameraConfig);
                        wkRef.socketConnection.sendMessage(m_sVideoOn);
                        break;
                    case 16:
                        String m_sVideoOff;
                        //reset the JSON Object
                        wkRef.cameraConfig = new JSONObject();
                        try {
                            wkRef.cameraConfig.put("name", "videoStreaming");
                            wkRef.cameraConfig.put("value", 0);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        m_sVideoOff = com.ixrovik.presencepro.util.CommandBuilder.buildCommand(wkRef.streamingInfo.sSessionId, wkRef.cameraConfig);
                        wkRef.socketConnection.sendMessage(m_sVideoOff);
                        break;
                    // Codes 17 and 18 set accessCameraSettings to 1 and 0 respectively; nothing
                    // else about the remote's state is sent with them.
                    case 17:
                        String m_sRemoteControlEnable;
                        //reset the JSON Object
                        wkRef.cameraConfig = new JSONObject();
                        try {
                            wkRef.cameraConfig.put("name", "accessCameraSettings");
                            wkRef.cameraConfig.put("value", 1);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        m_sRemoteControlEnable = com.ixrovik.presencepro.util.CommandBuilder.buildCommand(wkRef.streamingInfo.sSessionId, wkRef.cameraConfig);
                        wkRef.socketConnection.sendMessage(m_sRemoteControlEnable);
                        break;
                    case 18:
                        String m_sRemoteControlDisable;
                        //reset the JSON Object
                        wkRef.cameraConfig = new JSONObject();
                        try {
                            wkRef.cameraConfig.put("name", "accessCameraSettings");
                            wkRef.cameraConfig.put("value", 0);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        m_sRemoteControlDisable = com.ixrovik.presencepro.util.CommandBuilder.buildCommand(wkRef.streamingInfo.sSessionId, wkRef.cameraConfig);
                        wkRef.socketConnection.sendMessage(m_sRemoteControlDisable);
                        break;
                    // Motion detection status: code 19 sends 1 and code 20 sends 0, both under
                    // motionStatus, with no threshold or timing attached.
                    case 19:
                        String m_sMotionOn;
                        //reset the JSON Object
                        wkRef.cameraConfig = new JSONObject();
                        try {
                            wkRef.cameraConfig.put("name", "motionStatus");
                            wkRef.cameraConfig.put("value", 1);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        m_sMotionOn = com.ixrovik.presencepro.util.CommandBuilder.buildCommand(wkRef.streamingInfo.sSessionId, wkRef.cameraConfig);
                        wkRef.socketConnection.sendMessage(m_sMotionOn);
                        break;
                    case 20:
                        String m_sMotionOff;
                        //reset the JSON Object
                        wkRef.cameraConfig = new JSONObject();
                        try {
                            wkRef.cameraConfig.put("name", "motionStatus");
                            wkRef.cameraConfig.put("value", 0);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        m_sMotionOff = com.ixrovik.presencepro.util.CommandBuilder.buildCommand(wkRef.streamingInfo.sSessionId, wkRef.cameraConfig);
                        wkRef.socketConnection.sendMessage(m_sMotionOff);
                        break;
                    // The camera name comes from deviceCommand.getCameraName(), so a rename must
                    // be stored there first. Whatever is stored is sent unchanged; this handler
                    // does not check it.
                    case 21:
                        String m_sChangeCameraName;
                        //reset the JSON Object
                        wkRef.cameraConfig = new JSONObject();
                        try {
                            wkRef.cameraConfig.put("name", "ppc.cameraName");
                            wkRef.cameraConfig.put("value", PPLocalCameraActivity.deviceCommand.getCameraName());
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        m_sChangeCameraName = com.ixrovik.presencepro.util.CommandBuilder.buildCommand(wkRef.streamingInfo.sSessionId, wkRef.cameraConfig);
                        wkRef.socketConnection.sendMessage(m_sChangeCameraName);
                        break;
                    // The pong skips CommandBuilder and the session id entirely and sends the
                    // literal text {} over the socket.
                    case 22:
                        // Sends an empty pong message
                        String m_sSendPongMessage;
                        //reset the JSON Object
                        wkRef.cameraConfig = new JSONObject();
                        // cameraConfig was still replaced above even though this literal, not the
                        // object, is sent. After code 22, the field therefore holds an empty
                        // JSONObject.
                        m_sSendPongMessage = "{}";
                        wkRef.socketConnection.sendMessage(m_sSendPongMessage);
                        break;
                    // The only command with three keys: besides name recordStream and value 1, it
                    // also sets forward to 1.
                    case 23:
                        // Starts recording the stream
                        String m_sStartRecordingStream;
                        //reset the JSON Object
                        wkRef.cameraConfig = new JSONObject();
                        try {
                            wkRef.cameraConfig.put("name", "recordStream");
                            wkRef.cameraConfig.put("value", 1);
                            // This extra forward key is why replacing cameraConfig in every case
                            // matters. If this object were reused, forward would go out with
                            // unrelated later commands.
                            wkRef.cameraConfig.put("forward", 1);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        m_sStartRecordingStream = com.ixrovik.presencepro.util.CommandBuilder.buildCommand(wkRef.streamingInfo.sSessionId, wkRef.cameraConfig);
                        wkRef.socketConnection.sendMessage(m_sStartRecordingStream);
                        break;
                    // The warning text is read from deviceCommand.getPrivacyWarningText() when
                    // this case runs, so the value sent is whatever was stored there last, not
                    // what was there when the code was posted.
                    case 32:
                        String m_sPrivacyWarningText;
                        //reset the JSON Object
                        wkRef.cameraConfig = new JSONObject();
                        try {
                            wkRef.cameraConfig.put("name", "ppc.warningText");
                            wkRef.cameraConfig.put("value", PPLocalCameraActivity.deviceCommand.getPrivacyWarningText());
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        m_sPrivacyWarningText = com.ixrovik.presencepro.util.CommandBuilder.buildCommand(wkRef.streamingInfo.sSessionId, wkRef.cameraConfig);
                        wkRef.socketConnection.sendMessage(m_sPrivacyWarningText);
                        break;
                    // Call control uses two names: startCall, where code 35 sends 1 and code 36
                    // sends 0, and isInCall in cases 37 and 38, with the same 1 and 0 pattern.
                    case 35:
                        String m_sStartCall;
                        //reset the JSON Object
                        wkRef.cameraConfig = new JSONObject();
                        try {
                            wkRef.cameraConfig.put("name", "startCall");
                            wkRef.cameraConfig.put("value", 1);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        m_sStartCall = com.ixrovik.presencepro.util.CommandBuilder.buildCommand(wkRef.streamingInfo.sSessionId, wkRef.cameraConfig);
                        wkRef.socketConnection.sendMessage(m_sStartCall);
                        break;
                    case 36:
                        String m_sEndCall;
                        //reset the JSON Object
                        wkRef.cameraConfig = new JSONObject();
                        try {
                            wkRef.cameraConfig.put("name", "startCall");
                            wkRef.cameraConfig.put("value", 0);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        m_sEndCall = com.ixrovik.presencepro.util.CommandBuilder.buildCommand(wkRef.streamingInfo.sSessionId, wkRef.cameraConfig);
                        wkRef.socketConnection.sendMessage(m_sEndCall);
                        break;
                    case 37:
                        String m_sInCall;
                        //reset the JSON Object
                        wkRef.cameraConfig = new JSONObject();
                        try {
                            wkRef.cameraConfig.put("name", "isInCall");
                            wkRef.cameraConfig.put("value", 1);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        m_sInCall = com.ixrovik.presencepro.util.CommandBuilder.buildCommand(wkRef.streamingInfo.sSessionId, wkRef.cameraConfig);
                        wkRef.socketConnection.sendMessage(m_sInCall);
                        break;
                    case 38:
                        String m_sOutCall;
                        //reset the JSON Object
                        wkRef.cameraConfig = new JSONObject();
                        try {
                            wkRef.cameraConfig.put("name", "isInCall");
                            wkRef.cameraConfig.put("value", 0);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        m_sOutCall = com.ixrovik.presencepro.util.CommandBuilder.buildCommand(wkRef.streamingInfo.sSessionId, wkRef.cameraConfig);
                        wkRef.socketConnection.sendMessage(m_sOutCall);
                        break;
                    case 39:
                        // It turns the blackout screen on.
                        String m_sBlackoutOn;
                        //reset the JSON Object
                        wkRef.cameraConfig = new JSONObject();
                        try {
                            wkRef.cameraConfig.put("name", "ppc.blackoutScreenOn");
                            // ppc.blackoutScreenOn gets 1 here and 0 in case 40, the same
                            // on-then-off code order as most pairs in this switch.
                            wkRef.cameraConfig.put("value", 1);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        m_sBlackoutOn = com.ixrovik.presencepro.util.CommandBuilder.buildCommand(wkRef.streamingInfo.sSessionId, wkRef.cameraConfig);
                        wkRef.socketConnection.sendMessage(m_sBlackoutOn);
                        break;
                    case 40:
                        // It turns the blackout screen off.
                        String m_sBlackoutOff;
                        //reset the JSON Object
                        wkRef.cameraConfig = new JSONObject();
                        try {
                            wkRef.cameraConfig.put("name", "ppc.blackoutScreenOn");
                            wkRef.cameraConfig.put("value", 0);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        m_sBlackoutOff = com.ixrovik.presencepro.util.CommandBuilder.buildCommand(wkRef.streamingInfo.sSessionId, wkRef.cameraConfig);
                        wkRef.socketConnection.sendMessage(m_sBlackoutOff);
                        break;
                    // Sends getMotionRecordSeconds() under ppc.recordSeconds. Case 10 passes the
                    // same getter's result to the listener's motionRecordSeconds, so the local
                    // listener and the remote can get the same number from one stored value.
                    case 41:
                        String m_sRecordmotionMaxduration;
                        //reset the JSON Object
                        wkRef.cameraConfig = new JSONObject();
                        try {
                            wkRef.cameraConfig.put("name", "ppc.recordSeconds");
                            wkRef.cameraConfig.put("value", PPLocalCameraActivity.deviceCommand.getMotionRecordSeconds());
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        m_sRecordmotionMaxduration = com.ixrovik.presencepro.util.CommandBuilder.buildCommand(wkRef.streamingInfo.sSessionId, wkRef.cameraConfig);
                        wkRef.socketConnection.sendMessage(m_sRecordmotionMaxduration);
                        break;
                    // Sends getRapidMotionStatus() under ppc.rapidMotionStatus; case 10 passes the
                    // same value to the listener's rapidMotionStatus.
                    case 42:
                        String m_sTimeBetweenRecording;
                        //reset the JSON Object
                        wkRef.cameraConfig = new JSONObject();
                        try {
                            wkRef.cameraConfig.put("name", "ppc.rapidMotionStatus");
                            wkRef.cameraConfig.put("value", PPLocalCameraActivity.deviceCommand.getRapidMotionStatus());
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        m_sTimeBetweenRecording = com.ixrovik.presencepro.util.CommandBuilder.buildCommand(wkRef.streamingInfo.sSessionId, wkRef.cameraConfig);
                        wkRef.socketConnection.sendMessage(m_sTimeBetweenRecording);
                        break;
                    // Codes 43 and 44 set ppc.twitterStatus to 1 and 0. Codes 45 and 46 do the
                    // same for ppc.twitterReminder, so each setting has its own on/off pair.
                    case 43:
                        // Turns on the twitter auto-share on the remote.
                        String m_sTwitterAutoShareStatusOn;
                        //reset the JSON Object
                        wkRef.cameraConfig = new JSONObject();
                        try {
                            wkRef.cameraConfig.put("name", "ppc.twitterStatus");
                            wkRef.cameraConfig.put("value", 1);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        m_sTwitterAutoShareStatusOn = com.ixrovik.presencepro.util.CommandBuilder.buildCommand(wkRef.streamingInfo.sSessionId, wkRef.cameraConfig);
                        wkRef.socketConnection.sendMessage(m_sTwitterAutoShareStatusOn);
                        break;
                    case 44:
                        // Turns off the twitter auto-share on the remote.
                        String m_sTwitterAutoShareStatusOff;
                        //reset the JSON Object
                        wkRef.cameraConfig = new JSONObject();
                        try {
                            wkRef.cameraConfig.put("name", "ppc.twitterStatus");
                            wkRef.cameraConfig.put("value", 0);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        m_sTwitterAutoShareStatusOff = com.ixrovik.presencepro.util.CommandBuilder.buildCommand(wkRef.streamingInfo.sSessionId, wkRef.cameraConfig);
                        wkRef.socketConnection.sendMessage(m_sTwitterAutoShareStatusOff);
                        break;
                    case 45:
                        // It turns the twitter warning on.
                        String m_sTwitterWarningStatusOn;
                        //reset the JSON Object
                        wkRef.cameraConfig = new JSONObject();
                        try {
                            wkRef.cameraConfig.put("name", "ppc.twitterReminder");
                            wkRef.cameraConfig.put("value", 1);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        m_sTwitterWarningStatusOn = com.ixrovik.presencepro.util.CommandBuilder.buildCommand(wkRef.streamingInfo.sSessionId, wkRef.cameraConfig);
                        wkRef.socketConnection.sendMessage(m_sTwitterWarningStatusOn);
                        break;
                    case 46:
                        // It turns the twitter warning off.
                        String m_sTwitterWarningStatusOff;
                        //reset the JSON Object
                        wkRef.cameraConfig = new JSONObject();
                        try {
                            wkRef.cameraConfig.put("name", "ppc.twitterReminder");
                            wkRef.cameraConfig.put("value", 0);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        m_sTwitterWarningStatusOff = com.ixrovik.presencepro.util.CommandBuilder.buildCommand(wkRef.streamingInfo.sSessionId, wkRef.cameraConfig);
                        wkRef.socketConnection.sendMessage(m_sTwitterWarningStatusOff);
                        break;
                    // The setting sent is ppc.recordFullDuration, the opposite of the
                    // stop-when-motion-stops option in the comments. So "on" here sends 0, and
                    // "off" in case 55 sends 1. Keep this inversion if either code is changed.
                    case 54:
                        // Stop recording when motion stops: on.
                        String m_sStopRecordingWhenMotionStopsOn;
                        //reset the JSON Object
                        wkRef.cameraConfig = new JSONObject();
                        try {
                            wkRef.cameraConfig.put("name", "ppc.recordFullDuration");
                            wkRef.cameraConfig.put("value", 0);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        m_sStopRecordingWhenMotionStopsOn = com.ixrovik.presencepro.util.CommandBuilder.buildCommand(wkRef.streamingInfo.sSessionId, wkRef.cameraConfig);
                        wkRef.socketConnection.sendMessage(m_sStopRecordingWhenMotionStopsOn);
                        break;
                    case 55:
                        // Stop recording when motion stops: off.
                        String m_sStopRecordingWhenMotionStopsOff;
                        //reset the JSON Object
                        wkRef.cameraConfig = new JSONObject();
                        try {
                            wkRef.cameraConfig.put("name", "ppc.recordFullDuration");
                            wkRef.cameraConfig.put("value", 1);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        m_sStopRecordingWhenMotionStopsOff = com.ixrovik.presencepro.util.CommandBuilder.buildCommand(wkRef.streamingInfo.sSessionId, wkRef.cameraConfig);
                        wkRef.socketConnection.sendMessage(m_sStopRecordingWhenMotionStopsOff);
                        break;
                    // The order is reversed here: 57 turns audio detection off with 0 and 58 turns
                    // it on with 1. In most other on/off pairs in this switch, the lower code is
                    // the on command.
                    case 57:
                        // Turns the audio detection off
                        String m_sAudioDetectionOff;
                        //reset the JSON Object
                        wkRef.cameraConfig = new JSONObject();
                        try {
                            wkRef.cameraConfig.put("name", "audioDetectionStatus");
                            wkRef.cameraConfig.put("value", 0);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        m_sAudioDetectionOff = com.ixrovik.presencepro.util.CommandBuilder.buildCommand(wkRef.streamingInfo.sSessionId, wkRef.cameraConfig);
                        wkRef.socketConnection.sendMessage(m_sAudioDetectionOff);
                        break;
                    case 58:
                        // Turns the audio detection on.
                        String m_sAudioDetectionOn;
                        //reset the JSON Object
                        wkRef.cameraConfig = new JSONObject();
                        try {
                            wkRef.cameraConfig.put("name", "audioDetectionStatus");
                            wkRef.cameraConfig.put("value", 1);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        m_sAudioDetectionOn = com.ixrovik.presencepro.util.CommandBuilder.buildCommand(wkRef.streamingInfo.sSessionId, wkRef.cameraConfig);
                        wkRef.socketConnection.sendMessage(m_sAudioDetectionOn);
                        break;
                    // Robot status: code 63 reports disconnected with 0, and code 64 reports
                    // connected with 5 rather than 1. A check for connected cannot assume the
                    // value 1 used by the on/off pairs elsewhere here.
                    case 63:
                        // Tells the remote that the robot is disconnected.
                        String m_sRobotStatusDisconnected;
                        //reset the JSON Object
                        wkRef.cameraConfig = new JSONObject();
                        try {
                            wkRef.cameraConfig.put("name", "ppc.robotConnected");
                            wkRef.cameraConfig.put("value", 0);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        m_sRobotStatusDisconnected = com.ixrovik.presencepro.util.CommandBuilder.buildCommand(wkRef.streamingInfo.sSessionId, wkRef.cameraConfig);
                        wkRef.socketConnection.sendMessage(m_sRobotStatusDisconnected);
                        break;
                    case 64:
                        // Tells the remote that the robot is connected.
                        String m_sRobotStatusConnected;
                        //reset the JSON Object
                        wkRef.cameraConfig = new JSONObject();
                        try {
                            wkRef.cameraConfig.put("name", "ppc.robotConnected");
                            wkRef.cameraConfig.put("value", 5);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        m_sRobotStatusConnected = com.ixrovik.presencepro.util.CommandBuilder.buildCommand(wkRef.streamingInfo.sSessionId, wkRef.cameraConfig);
                        wkRef.socketConnection.sendMessage(m_sRobotStatusConnected);
                        break;
                    // Sends getMotionSensitivity() under ppc.motionSensitivity, read when this
                    // case runs; case 10 gives the listener the same getter's result.
                    case 69:
                        String m_sArmAfterSensitivityValue;
                        //reset the JSON Object
                        wkRef.cameraConfig = new JSONObject();
                        try {
                            wkRef.cameraConfig.put("name", "ppc.motionSensitivity");
                            wkRef.cameraConfig.put("value", PPLocalCameraActivity.deviceCommand.getMotionSensitivity());
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        m_sArmAfterSensitivityValue = com.ixrovik.presencepro.util.CommandBuilder.buildCommand(wkRef.streamingInfo.sSessionId, wkRef.cameraConfig);
                        wkRef.socketConnection.sendMessage(m_sArmAfterSensitivityValue);
                        break;
                    // The time zone id comes from deviceCommand.getTimeZone() and goes out under
                    // timeZoneId, a name without the ppc. prefix used by many other settings here.
                    case 71:
                        String m_sTimeZone;
                        //reset the JSON Object
                        wkRef.cameraConfig = new JSONObject();
                        try {
                            wkRef.cameraConfig.put("name", "timeZoneId");
                            wkRef.cameraConfig.put("value", PPLocalCameraActivity.deviceCommand.getTimeZone());
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        m_sTimeZone = com.ixrovik.presencepro.util.CommandBuilder.buildCommand(wkRef.streamingInfo.sSessionId, wkRef.cameraConfig);
                        wkRef.socketConnection.sendMessage(m_sTimeZone);
                        break;
                    // Reports deviceCommand.getCharging() under ppc.charging. The handler passes
                    // the value through without interpreting or range-checking it.
                    case 72:
                        String m_sCharging;
                        //reset the JSON Object
                        wkRef.cameraConfig = new JSONObject();
                        try {
                            wkRef.cameraConfig.put("name", "ppc.charging");
                            wkRef.cameraConfig.put("value", PPLocalCameraActivity.deviceCommand.getCharging());
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        m_sCharging = com.ixrovik.presencepro.util.CommandBuilder.buildCommand(wkRef.streamingInfo.sSessionId, wkRef.cameraConfig);
                        wkRef.socketConnection.sendMessage(m_sCharging);
                        break;
                    // Codes 74 and 75 build the same payload: both send recordStatus with
                    // getRecordStatus(). Whether it means on or off depends on what was stored in
                    // deviceCommand, not on which code was posted.
                    case 74:
                        String m_sRecordStatusOn;
                        //reset the JSON Object
                        wkRef.cameraConfig = new JSONObject();
                        try {
                            wkRef.cameraConfig.put("name", "recordStatus");
                            wkRef.cameraConfig.put("value", PPLocalCameraActivity.deviceCommand.getRecordStatus());
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        m_sRecordStatusOn = com.ixrovik.presencepro.util.CommandBuilder.buildCommand(wkRef.streamingInfo.sSessionId, wkRef.cameraConfig);
                        wkRef.socketConnection.sendMessage(m_sRecordStatusOn);
                        break;
                    case 75:
                        String m_sRecordStatusOff;
                        //reset the JSON Object
                        wkRef.cameraConfig = new JSONObject();
                        try {
                            wkRef.cameraConfig.put("name", "recordStatus");
                            wkRef.cameraConfig.put("value", PPLocalCameraActivity.deviceCommand.getRecordStatus());
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        m_sRecordStatusOff = com.ixrovik.presencepro.util.CommandBuilder.buildCommand(wkRef.streamingInfo.sSessionId, wkRef.cameraConfig);
                        wkRef.socketConnection.sendMessage(m_sRecordStatusOff);
                        break;
                    // Uses ppc.flashOn with value 2, a third state beside the 1 and 0 sent by
                    // cases 8 and 9.
                    case 76:
                        // Reports that the flash was already on
                        String m_sFlashWasOn;
                        //reset the JSON Object
                        wkRef.cameraConfig = new JSONObject();
                        try {
                            wkRef.cameraConfig.put("name", "ppc.flashOn");
                            wkRef.cameraConfig.put("value", 2);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        m_sFlashWasOn = com.ixrovik.presencepro.util.CommandBuilder.buildCommand(wkRef.streamingInfo.sSessionId, wkRef.cameraConfig);
                        wkRef.socketConnection.sendMessage(m_sFlashWasOn);
                        break;
                    // ppc.motionAlarm carries getMotionActivatedAlarm(). Case 80 sends
                    // getCameraAlarm() under ppc.alarm, and case 83 sends getSpeakerVolume() under
                    // ppc.outputVolume; all three are read when the case runs.
                    case 77:
                        String m_sArmAfterMotionActivatedValue;
                        //reset the JSON Object
                        wkRef.cameraConfig = new JSONObject();
                        try {
                            wkRef.cameraConfig.put("name", "ppc.motionAlarm");
                            wkRef.cameraConfig.put("value", PPLocalCameraActivity.deviceCommand.getMotionActivatedAlarm());
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        m_sArmAfterMotionActivatedValue = com.ixrovik.presencepro.util.CommandBuilder.buildCommand(wkRef.streamingInfo.sSessionId, wkRef.cameraConfig);
                        wkRef.socketConnection.sendMessage(m_sArmAfterMotionActivatedValue);
                        break;
                    case 80:
                        String m_sArmAfterCameraAlarmValue;
                        //reset the JSON Object
                        wkRef.cameraConfig = new JSONObject();
                        try {
                            wkRef.cameraConfig.put("name", "ppc.alarm");
                            wkRef.cameraConfig.put("value", PPLocalCameraActivity.deviceCommand.getCameraAlarm());
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        m_sArmAfterCameraAlarmValue = com.ixrovik.presencepro.util.CommandBuilder.buildCommand(wkRef.streamingInfo.sSessionId, wkRef.cameraConfig);
                        wkRef.socketConnection.sendMessage(m_sArmAfterCameraAlarmValue);
                        break;
                    case 83:
                        String m_sArmAfterSpeakerVolumeValue;
                        //reset the JSON Object
                        wkRef.cameraConfig = new JSONObject();
                        try {
                            wkRef.cameraConfig.put("name", "ppc.outputVolume");
                            wkRef.cameraConfig.put("value", PPLocalCameraActivity.deviceCommand.getSpeakerVolume());
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        m_sArmAfterSpeakerVolumeValue = com.ixrovik.presencepro.util.CommandBuilder.buildCommand(wkRef.streamingInfo.sSessionId, wkRef.cameraConfig);
                        wkRef.socketConnection.sendMessage(m_sArmAfterSpeakerVolumeValue);
                        break;
                    case 85:
                        // Sends the name of the vantage point at the current index
                        String m_sVantagePointName;
                        //reset the JSON Object
                        wkRef.cameraConfig = new JSONObject();
                        try {
                            // wkRef.vantagePointIndex is the vantage-point index used here and
                            // in cases 86 and 89. With index 3 and a point named Door, the value
                            // becomes the string "{3:Door}".
                            StringBuilder sbValue = new StringBuilder();
                            // The index is joined to the opening brace before the append. Because
                            // the same index both labels the value and selects the point, the
                            // label and the point always match.
                            sbValue.append("{" + wkRef.vantagePointIndex);
                            sbValue.append(":");
                            // getVantagePointAtIndex must return a point for the current index.
                            // The display name is appended exactly as stored, with no quoting, so
                            // any braces or colons in it become part of the text.
                            sbValue.append(PPLocalCameraActivity.deviceCommand.getVantagePointAtIndex(wkRef.vantagePointIndex).getDisplayName());
                            sbValue.append("}");
                            wkRef.cameraConfig.put("name", "ppc.robotVantageName");
                            // The value is a plain string that only looks like an object. It is
                            // stored in cameraConfig as a string, not as a nested JSON object.
                            wkRef.cameraConfig.put("value", sbValue.toString());
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        m_sVantagePointName = com.ixrovik.presencepro.util.CommandBuilder.buildCommand(wkRef.streamingInfo.sSessionId, wkRef.cameraConfig);
                        wkRef.socketConnection.sendMessage(m_sVantagePointName);
                        break;
                    // Same braces-and-colon form as case 85, but it carries the point's timer
                    // instead: index 3 with a timer of 30 seconds gives {3:30}.
                    case 86:
                        String m_sVantagePointTimer;
                        //reset the JSON Object
                        wkRef.cameraConfig = new JSONObject();
                        try {
                            StringBuilder sbValue = new StringBuilder();
                            sbValue.append("{" + wkRef.vantagePointIndex);
                            sbValue.append(":");
                            sbValue.append(PPLocalCameraActivity.deviceCommand.getVantagePointAtIndex(wkRef.vantagePointIndex).getTimerSeconds());
                            sbValue.append("}");
                            wkRef.cameraConfig.put("name", "ppc.robotVantageTimer");
                            wkRef.cameraConfig.put("value", sbValue.toString());
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        m_sVantagePointTimer = com.ixrovik.presencepro.util.CommandBuilder.buildCommand(wkRef.streamingInfo.sSessionId, wkRef.cameraConfig);
                        wkRef.socketConnection.sendMessage(m_sVantagePointTimer);
                        break;
                    // The sequence is sent exactly as getVantageSequence() returns it, with no
                    // index label, unlike cases 85, 86 and 89.
                    case 87:
                        String m_sVantagePointSequence;
                        //reset the JSON Object
                        wkRef.cameraConfig = new JSONObject();
                        try {
                            wkRef.cameraConfig.put("name", "ppc.robotVantageSequence");
                            wkRef.cameraConfig.put("value", PPLocalCameraActivity.deviceCommand.getVantageSequence());
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        m_sVantagePointSequence = com.ixrovik.presencepro.util.CommandBuilder.buildCommand(wkRef.streamingInfo.sSessionId, wkRef.cameraConfig);
                        wkRef.socketConnection.sendMessage(m_sVantagePointSequence);
                        break;
                    // Location puts a bracketed triple after the colon, in the order zoom,
                    // horizontal rotation, vertical rotation. For example, index 2 with integer
                    // results 1, 90 and 45 gives {2:[1,90,45]}.
                    case 89:
                        String m_sVantagePointLocation;
                        //reset the JSON Object
                        wkRef.cameraConfig = new JSONObject();
                        try {
                            StringBuilder sbValue = new StringBuilder();
                            sbValue.append("{" + wkRef.vantagePointIndex);
                            sbValue.append(":[");
                            // The point is looked up once per coordinate, three lookups with the
                            // same index, and the three values are joined by commas with no
                            // spaces.
                            sbValue.append(PPLocalCameraActivity.deviceCommand.getVantagePointAtIndex(wkRef.vantagePointIndex).getZoom());
                            sbValue.append(",");
                            sbValue.append(PPLocalCameraActivity.deviceCommand.getVantagePointAtIndex(wkRef.vantagePointIndex).getHorizontalRotation());
                            sbValue.append(",");
                            sbValue.append(PPLocalCameraActivity.deviceCommand.getVantagePointAtIndex(wkRef.vantagePointIndex).getVerticalRotation());
                            sbValue.append("]}");
                            wkRef.cameraConfig.put("name", "ppc.robotVantageSphericalCoordinates");
                            wkRef.cameraConfig.put("value", sbValue.toString());
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        m_sVantagePointLocation = com.ixrovik.presencepro.util.CommandBuilder.buildCommand(wkRef.streamingInfo.sSessionId, wkRef.cameraConfig);
                        wkRef.socketConnection.sendMessage(m_sVantagePointLocation);
                        break;
                    case 91:
                        String m_sVangagePointIndex;
                        //reset the JSON Object
                        wkRef.cameraConfig = new JSONObject();
                        try {
                            wkRef.cameraConfig.put("name", "ppc.robotVantageMoveToIndex");
                            // This sends deviceCommand's own vantage-point index, not the
                            // wkRef.vantagePointIndex used by cases 85, 86 and 89.
                            wkRef.cameraConfig.put("value", PPLocalCameraActivity.deviceCommand.getVantagePointIndex());
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        // No vantage point is looked up in this case; only the index value from
                        // deviceCommand goes out under ppc.robotVantageMoveToIndex.
                        m_sVangagePointIndex = com.ixrovik.presencepro.util.CommandBuilder.buildCommand(wkRef.streamingInfo.sSessionId, wkRef.cameraConfig);
                        wkRef.socketConnection.sendMessage(m_sVangagePointIndex);
                        break;
                }
            }
        }
    }
}
