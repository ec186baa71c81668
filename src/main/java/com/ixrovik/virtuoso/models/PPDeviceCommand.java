/*
 * Keeps the last known camera settings and robot vantage-point state, and turns incoming JSON into
 * stored values plus listener callbacks. Messages arrive through parseDataFromJson for the
 * streaming host or parseJsonInformationFromHttp for a long-poll reply. Both pass through
 * parseParams, which picks the entries meant for this side and hands each one to applyParam, where
 * a switch on the parameter name writes a field and then calls the matching callback. The vantage
 * points are three CameraPreset objects made in the constructor and edited in place, alongside an
 * ordered sequence of their indices and a current and previous configuration status. The public
 * setters and sequence helpers change the same state directly and never call the listener.
 */
package com.ixrovik.virtuoso.models;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.ixrovik.presencepro.device.CameraPreset;
import com.ixrovik.virtuoso.SessionManager;

import java.util.ArrayList;
import java.util.List;

/**
 * {@link PPDeviceCommand}
 * The state of a camera and the commands that change it. The camera keeps one (created with
 * true) and applies the commands that viewers and the device-io host send it; a viewer keeps one
 * (created with false) and follows the values the camera reports.
 * <p>
 * A message is a JSON object:
 * <ul>
 * <li>"params": [{name, value}] values a camera reports, [{name, setValue}] commands sent to it;
 * an entry may carry "commandId" (a command from the device-io host, to be acknowledged) and
 * "index" (a vantage point; otherwise an indexed value is written "{index:value}").</li>
 * <li>"viewers": the number of viewers; "pingType": a ping; "errorCode": an error of the
 * streaming host; "cameraStatus": 6 when the camera left the session, 7 when it joined;
 * "viewerStatus": an object describing a viewer.</li>
 * </ul>
 * Each value is stored before the listener hears of it; nothing is applied without a listener.
 */
public class PPDeviceCommand
{
    /**
     * The listener of the values and commands a message carries. The commandId is null unless
     * the device-io host sent the command.
     */
    public interface PPDeviceCommandInterface
    {
        /**
         * Where applyParam keeps a field for a name, the value passed to the callback is the one
         * just stored, so the matching getter returns the same value inside the callback.
         */
        void accessCameraSettings(int value);

        void alwaysRecordMax(int value);

        void audioStreaming(int value);

        /**
         * Only callbacks that declare a commandId parameter receive the id applyParam resolved;
         * the others get only the value.
         */
        void blackOutScreenStatus(int value, String commandId);

        void cameraAlarm(int value, String commandId);

        void cameraCaptureImage(int value, String commandId);

        void cameraConnectedStatus(int value);

        void cameraFocus(int value, String commandId);

        void cameraName(String value);

        void charging(int value);

        void detectAudio(int value);

        void errorCode(int value);

        void flashStatus(int value, String commandId);

        void getLatestParamFromServer(boolean value);

        void isInCall(int value);

        void motionActivatedAlarm(int value, String commandId);

        void motionCountDownTime(int value);

        void motionRecordSeconds(int value, String commandId);

        void motionSensitivity(int value, String commandId);

        void motionStatus(int value, String commandId);

        void pingPong(int value);

        void privacyText(String value);

        void rapidMotionStatus(int value);

        void recordStreamStatus(int value);

        void robotConnection(int value);

        /**
         * The angle comes from a separate ppc.robotMovementAngle entry of the same params array,
         * and it is 0 when that array has none.
         */
        void robotMotionDirection(int value, int angle, String commandId);

        void robotOrientation(int value, String commandId);

        void robotVantageConfigurationStatus(int value, String commandId);

        void robotVantageMoveToIndex(int value, String commandId);

        /**
         * Receives the whole stored preset after its name was updated, or null when the index fell
         * outside 0 to 2.
         */
        void robotVantageName(CameraPreset point, String commandId);

        void robotVantageSequence(String sequence, String commandId);

        void robotVantageSphericalCoordinates(CameraPreset point, String commandId);

        void robotVantageTimer(CameraPreset point, String commandId);

        void selectedCamera(int value, String commandId);

        void speakerVolume(int value, String commandId);

        void startCall(String value);

        void streamStatus(int value, String commandId);

        /**
         * Receives the raw parameter name and commandId of any entry whose name matches no case in
         * applyParam, so unrecognised commands still reach the listener.
         */
        void throwAway(String name, String commandId);

        void timeZone(String value);

        void twitterAutoShareStatus(int value, String commandId);

        void twitterWarningStatus(int value);

        void unknownResultCode(int value);

        void version(String value);

        void videoCallSessionId(String value);

        void videoStreaming(int value);

        void viewerCount(int value);

        void viewerStatus(PPViewerDetails viewerDetails);
    }

    /**
     * A viewer of the camera, as the streaming host describes it.
     */
    public static class PPViewerDetails
    {
        /**
         * The viewerStatus object from the message, stored as given; toString serialises it back
         * to JSON text.
         */
        private final JSONObject details;

        public PPViewerDetails(JSONObject details)
        {
            this.details = details;
        }

        @Override
        public String toString()
        {
            return details.toJSONString();
        }
    }

    /** The number of vantage points a robot keeps. */
    private static final int VANTAGE_POINT_COUNT = 3;

    /** True on the camera: it applies commands ("setValue"); a viewer follows values ("value"). */
    private final boolean bCamera;
    /**
     * Read into a local at the start of applyParam, so all of one entry's dispatch uses a single
     * listener reference.
     */
    private PPDeviceCommandInterface commandListener = null;

    /**
     * Written by applyParam from messages or by the setters below; the setters do not notify the
     * listener.
     */
    private int nStreamStatus = 0;
    private int nStreamMode = 0;
    private int nSelectedCamera = 0;
    private int nFlashOn = 0;
    private int nAudioStreaming = 0;
    private int nVideoStreaming = 0;
    private int nAccessCameraSettings = 0;
    private int nBlackOutScreenOn = 0;
    private int nMotionStatus = 0;
    private int nMotionSensitivity = 0;
    private int nMotionCountDownTime = 0;
    private int nMotionRecordSeconds = 0;
    private int nMotionActivatedAlarm = 0;
    private int nRapidMotionStatus = 0;
    private int nCameraAlarm = 0;
    private int nSpeakerVolume = 0;
    private int nAudioDetectionStatus = 0;
    private int nAlwaysRecordMaxStatus = 0;
    private int nRecordStatus = 0;
    /**
     * isInCall messages are passed to the listener but not stored, so only setCallStatus changes
     * this value.
     */
    private int nCallStatus = 0;
    private int nCharging = 0;
    private int nBatteryLevel = 0;
    private int nRobotConnectionStatus = 0;
    /**
     * Changed only through setTwitterStatus; the ppc.twitterStatus parameter writes
     * nTwitterAutoShare instead.
     */
    private int nTwitterStatus = 0;
    private int nTwitterAutoShare = 0;
    private int nTwitterWarningStatus = 0;
    private int nTwitterWebViewStatus = 0;
    private String sTwitterDescription = null;
    private String sCameraName = null;
    private String sPrivacyWarningText = null;
    private String sTimeZone = null;

    /**
     * Set from outside through setRequestAllParam and the counter methods; nothing in this class
     * reads them except their getters.
     */
    private int nRequestAllParam = 0;
    private int nRequestAllParamCount = 0;

    /**
     * Holds VANTAGE_POINT_COUNT presets with indices 0 to 2, created in the constructor; this
     * class edits entries in place and never adds or removes any afterwards.
     */
    private final List<CameraPreset> vantagePoints = new ArrayList<CameraPreset>();
    /** The vantage point indices in the order the robot visits them. */
    private final List<Integer> vantageSequence = new ArrayList<Integer>();
    /**
     * Kept as the raw string of the last move-to-index parameter; the listener gets the parsed int
     * instead.
     */
    private String sVantagePointIndex = null;
    /**
     * Every call to setVantageConfigurationStatus copies the current status into the previous one
     * before overwriting it, even when the new status repeats the old.
     */
    private int nVantageConfigurationStatus = 0;
    private int nPreviousConfigurationStatus = 0;

    /**
     * Fills the vantage list before any message can arrive, so index lookups from 0 to 2 always
     * find a preset.
     */
    public PPDeviceCommand(boolean camera)
    {
        this.bCamera = camera;
        // Each preset is told its own index, so a preset passed to a listener carries the position
        // it sits at.
        for (int i = 0; i < VANTAGE_POINT_COUNT; i++)
        {
            CameraPreset point = new CameraPreset();
            point.setPresetIndex(i);
            vantagePoints.add(point);
        }
    }

    public void setCommandListner(PPDeviceCommandInterface listener)
    {
        this.commandListener = listener;
    }

    /**
     * Applies a message of the streaming host (see the class comment).
     */
    public void parseDataFromJson(JSONObject json)
    {
        // Params are dispatched before the top-level keys are checked, so the listener hears
        // parameter values first. After that it hears the viewer count, ping, error, camera status
        // and viewer status of the same message, in that order. The count parseParams returns is
        // not used here.
        parseParams(json);

        if (commandListener == null)
            return;

        // containsKey guards each key; a key present with a null value is still passed on, as 0
        // from getIntValue.
        if (json.containsKey("viewers"))
            commandListener.viewerCount(json.getIntValue("viewers"));
        if (json.containsKey("pingType"))
            commandListener.pingPong(json.getIntValue("pingType"));
        if (json.containsKey("errorCode"))
            commandListener.errorCode(json.getIntValue("errorCode"));
        if (json.containsKey("cameraStatus"))
            commandListener.cameraConnectedStatus(json.getIntValue("cameraStatus"));
        if (json.containsKey("viewerStatus"))
            commandListener.viewerStatus(new PPViewerDetails(json.getJSONObject("viewerStatus")));
    }

    /**
     * Applies the commands the device-io host returned to a long poll.
     *
     * @return true when the reply carried at least one command
     */
    public boolean parseJsonInformationFromHttp(JSONObject json)
    {
        // The result is false for a reply with no params, or where no entry carries the key for
        // this side; angle-only entries also count as nothing.
        return parseParams(json) > 0;
    }

    /**
     * Applies each entry of "params" that is meant for this side and returns how many were.
     */
    private int parseParams(JSONObject json)
    {
        // getJSONArray gives null when params is absent, which counts as zero entries applied.
        JSONArray params = json.getJSONArray("params");
        if (params == null)
            return 0;

        // Each side reads one key only. For example, {name:ppc.flashOn, setValue:1} is applied on
        // the camera, while a viewer skips it because it lacks value.
        String key = bCamera ? "setValue" : "value";

        // A robot move comes as a direction with its angle in a second entry.
        int angle = 0;
        // This first pass finds the angle wherever it sits in the list, so a direction entry gets
        // it whether the angle comes before or after it. When several angle entries exist, the
        // last one wins.
        for (int i = 0; i < params.size(); i++)
        {
            JSONObject param = params.getJSONObject(i);
            if ("ppc.robotMovementAngle".equals(param.getString("name")) && param.containsKey(key))
                angle = param.getIntValue(key);
        }

        int applied = 0;
        for (int i = 0; i < params.size(); i++)
        {
            JSONObject param = params.getJSONObject(i);
            // Angle entries are used only through the first pass; they are never dispatched or
            // counted.
            if (!param.containsKey(key) || "ppc.robotMovementAngle".equals(param.getString("name")))
                continue;

            // An entry's own commandId takes precedence over one on the message. With neither,
            // getString returns null, which the listener contract reads as a command not sent by
            // the device-io host.
            String commandId = param.containsKey("commandId") ? param.getString("commandId") : json.getString("commandId");
            // getString turns a numeric value into text, so 1 and "1" arrive alike. A null index
            // makes the indexed names parse the {index:value} form instead.
            applyParam(param.getString("name"), param.getString(key), param.containsKey("index") ? param.getInteger("index") : null, angle, commandId);
            // Counted even when applyParam returns early for lack of a listener, or ends in
            // throwAway.
            applied++;
        }
        return applied;
    }

    private void applyParam(String name, String value, Integer index, int angle, String commandId)
    {
        PPDeviceCommandInterface listener = commandListener;
        if (listener == null)
            return;

        // Some names are reported without being stored: autoFocus, captureImage, version,
        // startCall, isInCall, VideoCallsessionId and the robot orientation and direction. Their
        // callbacks see the parsed value only.
        switch (name)
        {
            case "ppc.streamStatus":
                // toInt turns unparseable text into -1, so a malformed value is stored and
                // reported as -1 rather than throwing.
                nStreamStatus = toInt(value);
                listener.streamStatus(nStreamStatus, commandId);
                break;
            case "audioStreaming":
                nAudioStreaming = toInt(value);
                listener.audioStreaming(nAudioStreaming);
                break;
            case "videoStreaming":
                nVideoStreaming = toInt(value);
                listener.videoStreaming(nVideoStreaming);
                break;
            case "accessCameraSettings":
                nAccessCameraSettings = toInt(value);
                listener.accessCameraSettings(nAccessCameraSettings);
                break;
            case "selectedCamera":
                nSelectedCamera = toInt(value);
                listener.selectedCamera(nSelectedCamera, commandId);
                break;
            case "ppc.flashOn":
                nFlashOn = toInt(value);
                listener.flashStatus(nFlashOn, commandId);
                break;
            case "ppc.autoFocus":
                listener.cameraFocus(toInt(value), commandId);
                break;
            case "ppc.blackoutScreenOn":
                nBlackOutScreenOn = toInt(value);
                listener.blackOutScreenStatus(nBlackOutScreenOn, commandId);
                break;
            case "motionStatus":
                nMotionStatus = toInt(value);
                listener.motionStatus(nMotionStatus, commandId);
                break;
            case "ppc.motionSensitivity":
                nMotionSensitivity = toInt(value);
                listener.motionSensitivity(nMotionSensitivity, commandId);
                break;
            case "ppc.motionCountDownTime":
                nMotionCountDownTime = toInt(value);
                listener.motionCountDownTime(nMotionCountDownTime);
                break;
            case "ppc.recordSeconds":
                nMotionRecordSeconds = toInt(value);
                listener.motionRecordSeconds(nMotionRecordSeconds, commandId);
                break;
            case "ppc.motionAlarm":
                nMotionActivatedAlarm = toInt(value);
                listener.motionActivatedAlarm(nMotionActivatedAlarm, commandId);
                break;
            case "ppc.rapidMotionStatus":
                nRapidMotionStatus = toInt(value);
                listener.rapidMotionStatus(nRapidMotionStatus);
                break;
            case "ppc.alarm":
                nCameraAlarm = toInt(value);
                listener.cameraAlarm(nCameraAlarm, commandId);
                break;
            case "ppc.outputVolume":
                nSpeakerVolume = toInt(value);
                listener.speakerVolume(nSpeakerVolume, commandId);
                break;
            case "audioDetectionStatus":
                nAudioDetectionStatus = toInt(value);
                listener.detectAudio(nAudioDetectionStatus);
                break;
            case "ppc.recordFullDuration":
                nAlwaysRecordMaxStatus = toInt(value);
                listener.alwaysRecordMax(nAlwaysRecordMaxStatus);
                break;
            // Both names write the same field and call the same callback; the twitter cases below
            // pair names the same way.
            case "recordStream":
            case "recordStatus":
                nRecordStatus = toInt(value);
                listener.recordStreamStatus(nRecordStatus);
                break;
            case "ppc.captureImage":
                listener.cameraCaptureImage(toInt(value), commandId);
                break;
            case "ppc.charging":
                nCharging = toInt(value);
                listener.charging(nCharging);
                break;
            case "ppc.cameraName":
                sCameraName = value;
                listener.cameraName(value);
                break;
            case "ppc.warningText":
                sPrivacyWarningText = value;
                listener.privacyText(value);
                break;
            case "ppc.twitterReminder":
            case "ppc.warningStatus":
                nTwitterWarningStatus = toInt(value);
                listener.twitterWarningStatus(nTwitterWarningStatus);
                break;
            case "ppc.twitterStatus":
            case "twitterAutoShare":
                nTwitterAutoShare = toInt(value);
                listener.twitterAutoShareStatus(nTwitterAutoShare, commandId);
                break;
            case "timeZoneId":
                sTimeZone = value;
                listener.timeZone(value);
                break;
            case "version":
                listener.version(value);
                break;
            case "startCall":
                listener.startCall(value);
                break;
            case "isInCall":
                listener.isInCall(toInt(value));
                break;
            case "ppc.VideoCallsessionId":
                listener.videoCallSessionId(value);
                break;
            case "ppc.robotConnected":
                nRobotConnectionStatus = toInt(value);
                listener.robotConnection(nRobotConnectionStatus);
                break;
            case "ppc.robotOrientation":
                listener.robotOrientation(toInt(value), commandId);
                break;
            case "ppc.robotMotionDirection":
                // The angle was found in the first pass of parseParams, and it is 0 when the
                // message had no angle entry.
                listener.robotMotionDirection(toInt(value), angle, commandId);
                break;
            case "ppc.robotVantageConfigurationStatus":
                // Passing false leaves the name and timer of the point being configured as they
                // are; only a call with true resets them.
                setVantageConfigurationStatus(toInt(value), false);
                listener.robotVantageConfigurationStatus(nVantageConfigurationStatus, commandId);
                break;
            case "ppc.robotVantageMoveToIndex":
                // The raw string is stored while the listener gets toInt of it, so "abc" is stored
                // as is and reported as -1.
                sVantagePointIndex = value;
                listener.robotVantageMoveToIndex(toInt(value), commandId);
                break;
            case "ppc.robotVantageSequence":
                setVantageSequence(value);
                listener.robotVantageSequence(value, commandId);
                break;
            case "ppc.robotVantageName":
            {
                // Without an index, "{1:Door}" gives i = 1 and the name "Door". With index 1 the
                // value "Door" is used whole. An index outside 0 to 2 changes nothing, and the
                // listener receives null.
                int i = indexOf(value, index);
                setVantagePointName(i, indexedValue(value, index));
                listener.robotVantageName(getVantagePointAtIndex(i), commandId);
                break;
            }
            case "ppc.robotVantageTimer":
            {
                int i = indexOf(value, index);
                // "{2:30}" sets point 2 to 30 seconds; a timer part that is not a number is stored
                // as -1.
                setVantagePointTimer(i, toInt(indexedValue(value, index)));
                listener.robotVantageTimer(getVantagePointAtIndex(i), commandId);
                break;
            }
            case "ppc.robotVantageSphericalCoordinates":
            {
                int i = indexOf(value, index);
                // "{0:[2,45,-10]}" gives i = 0 and the text "[2,45,-10]", which
                // setVantagePointLocation splits into zoom 2, horizontal 45 and vertical -10.
                setVantagePointLocation(i, indexedValue(value, index));
                listener.robotVantageSphericalCoordinates(getVantagePointAtIndex(i), commandId);
                break;
            }
            default:
                // Unknown names still count as applied in parseParams.
                listener.throwAway(name, commandId);
                break;
        }
    }

    private static int toInt(String value)
    {
        try
        {
            // The value is trimmed first, so " 5 " gives 5. Any exception, including one from a
            // null value or text like "on", yields -1, which cannot be told apart from a real -1.
            return Integer.parseInt(value.trim());
        } catch (Exception e)
        {
            return -1;
        }
    }

    /**
     * The vantage point index of an indexed value: the "index" key, or the part before the colon
     * of "{index:value}".
     */
    private static int indexOf(String value, Integer index)
    {
        // The index is returned as given, without a range check; getVantagePointAtIndex does that
        // check later.
        if (index != null)
            return index;
        // Takes the text between the first '{' and the first ':', so "{2:x}" gives 2.
        return toInt(value.substring(value.indexOf('{') + 1, value.indexOf(':')));
    }

    /**
     * The value of an indexed value: the value itself when it came with an "index" key, or the
     * part after the colon of "{index:value}".
     */
    private static String indexedValue(String value, Integer index)
    {
        if (index != null)
            return value;
        // Uses the first colon and the last brace, so "{0:a:b}" gives "a:b" and inner braces are
        // kept.
        return value.substring(value.indexOf(':') + 1, value.lastIndexOf('}'));
    }

    /**
     * Plain accessors over the fields above; none of the setters call the listener.
     */
    public int getStreamStatus()
    {
        return nStreamStatus;
    }

    public void setStreamStatus(int value)
    {
        this.nStreamStatus = value;
    }

    public int getStreamMode()
    {
        return nStreamMode;
    }

    public void setStreamMode(int value)
    {
        this.nStreamMode = value;
    }

    public int getSelectedCamera()
    {
        return nSelectedCamera;
    }

    public void setSelectedCamera(int value)
    {
        this.nSelectedCamera = value;
    }

    public int getFlashOn()
    {
        return nFlashOn;
    }

    public void setFlashOn(int value)
    {
        this.nFlashOn = value;
    }

    public int getAudioStreaming()
    {
        return nAudioStreaming;
    }

    public void setAudioStreaming(int value)
    {
        this.nAudioStreaming = value;
    }

    public int getVideoStreaming()
    {
        return nVideoStreaming;
    }

    public void setVideoStreaming(int value)
    {
        this.nVideoStreaming = value;
    }

    public int getAccessCameraSettings()
    {
        return nAccessCameraSettings;
    }

    public void setAccessCameraSettings(int value)
    {
        this.nAccessCameraSettings = value;
    }

    public int getBlackOutScreenOn()
    {
        return nBlackOutScreenOn;
    }

    public void setBlackOutScreenOn(int value)
    {
        this.nBlackOutScreenOn = value;
    }

    public int getMotionStatus()
    {
        return nMotionStatus;
    }

    public void setMotionStatus(int value)
    {
        this.nMotionStatus = value;
    }

    public int getMotionSensitivity()
    {
        return nMotionSensitivity;
    }

    public void setMotionSensitivity(int value)
    {
        this.nMotionSensitivity = value;
    }

    public int getMotionCountDownTime()
    {
        return nMotionCountDownTime;
    }

    public void setMotionCountDownTime(int value)
    {
        this.nMotionCountDownTime = value;
    }

    public int getMotionRecordSeconds()
    {
        return nMotionRecordSeconds;
    }

    public void setMotionRecordSeconds(int value)
    {
        this.nMotionRecordSeconds = value;
    }

    public int getMotionActivatedAlarm()
    {
        return nMotionActivatedAlarm;
    }

    public void setMotionActivatedAlarm(int value)
    {
        this.nMotionActivatedAlarm = value;
    }

    public int getRapidMotionStatus()
    {
        return nRapidMotionStatus;
    }

    public void setRapidMotionStatus(int value)
    {
        this.nRapidMotionStatus = value;
    }

    public int getCameraAlarm()
    {
        return nCameraAlarm;
    }

    public void setCameraAlarm(int value)
    {
        this.nCameraAlarm = value;
    }

    public int getSpeakerVolume()
    {
        return nSpeakerVolume;
    }

    public void setSpeakerVolume(int value)
    {
        this.nSpeakerVolume = value;
    }

    public int getAudioDetectionStatus()
    {
        return nAudioDetectionStatus;
    }

    public void setAudioDetectionStatus(int value)
    {
        this.nAudioDetectionStatus = value;
    }

    public int getAlwaysRecordMaxStatus()
    {
        return nAlwaysRecordMaxStatus;
    }

    public void setAlwaysRecordMaxStatus(int value)
    {
        this.nAlwaysRecordMaxStatus = value;
    }

    /**
     * Writes the same field as setAlwaysRecordMaxStatus, so either name can be used.
     */
    public void setAlwaysRecordMax(int value)
    {
        setAlwaysRecordMaxStatus(value);
    }

    public int getRecordStatus()
    {
        return nRecordStatus;
    }

    public void setRecordStatus(int value)
    {
        this.nRecordStatus = value;
    }

    public int getCallStatus()
    {
        return nCallStatus;
    }

    public void setCallStatus(int value)
    {
        this.nCallStatus = value;
    }

    public int getCharging()
    {
        return nCharging;
    }

    public void setCharging(int value)
    {
        this.nCharging = value;
    }

    public void setBatteryLevel(int value)
    {
        this.nBatteryLevel = value;
    }

    public int getRobotConnectionStatus()
    {
        return nRobotConnectionStatus;
    }

    public void setRobotConnectionStatus(int value)
    {
        this.nRobotConnectionStatus = value;
    }

    public int getTwitterStatus()
    {
        return nTwitterStatus;
    }

    public void setTwitterStatus(int value)
    {
        this.nTwitterStatus = value;
    }

    public int getTwitterAutoShare()
    {
        return nTwitterAutoShare;
    }

    public void setTwitterAutoShare(int value)
    {
        this.nTwitterAutoShare = value;
    }

    public int getTwitterWarningStatus()
    {
        return nTwitterWarningStatus;
    }

    public void setTwitterWarningStatus(int value)
    {
        this.nTwitterWarningStatus = value;
    }

    public int getTwitterWebViewStatus()
    {
        return nTwitterWebViewStatus;
    }

    public void setTwitterWebViewStatus(int value)
    {
        this.nTwitterWebViewStatus = value;
    }

    public String getTwitterDescription()
    {
        return sTwitterDescription;
    }

    public void setTwitterDescription(String value)
    {
        this.sTwitterDescription = value;
    }

    public String getCameraName()
    {
        return sCameraName;
    }

    public void setCameraName(String value)
    {
        this.sCameraName = value;
    }

    public String getPrivacyWarningText()
    {
        return sPrivacyWarningText;
    }

    public void setPrivacyWarningText(String value)
    {
        this.sPrivacyWarningText = value;
    }

    public String getTimeZone()
    {
        return sTimeZone;
    }

    public void setTimeZone(String value)
    {
        this.sTimeZone = value;
    }

    /**
     * The version name of this app, which a camera reports to its viewers.
     */
    public String getAppVersion()
    {
        // Reads this app's versionName through the SessionManager context; any exception during
        // the lookup returns null instead of propagating.
        try
        {
            android.content.Context context = SessionManager.getInstance().getContext();
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (Exception e)
        {
            return null;
        }
    }

    public boolean isRequestAllParam()
    {
        // Only the exact value 1 counts as requested; 0 and every other value read as false.
        return nRequestAllParam == 1;
    }

    public void setRequestAllParam(int value)
    {
        this.nRequestAllParam = value;
    }

    public int getRequestAllParamCount()
    {
        return nRequestAllParamCount;
    }

    public void incrementRequestAllParamCount()
    {
        nRequestAllParamCount++;
    }

    public void resetRequestAllParamCount()
    {
        nRequestAllParamCount = 0;
    }

    /**
     * The vantage point at index 0 to 2, or null for any other index.
     */
    public CameraPreset getVantagePointAtIndex(int index)
    {
        // Bounds are checked against the list size, so -1 from toInt or status - 1 for status 0
        // gives null rather than an exception.
        return index >= 0 && index < vantagePoints.size() ? vantagePoints.get(index) : null;
    }

    /**
     * Returns the live list, so edits to the presets in it change this object's vantage points.
     */
    public List<CameraPreset> getVantagePointLocations()
    {
        return vantagePoints;
    }

    /**
     * Stores a location written "[zoom,horizontal,vertical]" for the vantage point at index.
     */
    public void setVantagePointLocation(int index, String location)
    {
        // Brackets are stripped wherever they occur, then the text is split on commas, so "[1, 20,
        // 30]" gives "1", "20" and "30" after trimming. Any count other than three parts, or an
        // index with no preset, leaves the point unchanged.
        String[] values = location.replace("[", "").replace("]", "").split(",");
        CameraPreset point = getVantagePointAtIndex(index);
        if (point != null && values.length == 3)
        {
            point.setZoom(values[0].trim());
            point.setHorizontalRotation(values[1].trim());
            point.setVerticalRotation(values[2].trim());
        }
    }

    public void setVantagePointName(int index, String name)
    {
        // An index outside 0 to 2 is ignored silently, as in setVantagePointTimer.
        CameraPreset point = getVantagePointAtIndex(index);
        if (point != null)
            point.setCustomName(name);
    }

    public void setVantagePointTimer(int index, int seconds)
    {
        CameraPreset point = getVantagePointAtIndex(index);
        if (point != null)
            point.setTimerSeconds(seconds);
    }

    public String getVantagePointIndex()
    {
        return sVantagePointIndex;
    }

    public void setVantagePointIndex(String index)
    {
        this.sVantagePointIndex = index;
    }

    public int getVantageConfigurationStatus()
    {
        return nVantageConfigurationStatus;
    }

    public int getPreviousConfigurationStatus()
    {
        return nPreviousConfigurationStatus;
    }

    /**
     * A status above 0 configures the vantage point at status - 1; 0 ends the configuration.
     * A new point starts from its default name and timer.
     */
    public void setVantageConfigurationStatus(int status, boolean newPoint)
    {
        // Previous is overwritten before current, so the pair holds the last two statuses passed
        // in. For example, status 2 with newPoint true resets the preset at index 1, while status
        // 0 looks up index -1, finds none and resets nothing.
        nPreviousConfigurationStatus = nVantageConfigurationStatus;
        nVantageConfigurationStatus = status;
        if (newPoint && getVantagePointAtIndex(status - 1) != null)
            getVantagePointAtIndex(status - 1).reset();
    }

    /**
     * The sequence as comma separated indices, "" when empty.
     */
    public String getVantageSequence()
    {
        // A comma goes before each entry except the first, so a sequence of 2 then 0 gives "2,0".
        StringBuilder sb = new StringBuilder();
        for (Integer index : vantageSequence)
        {
            if (sb.length() > 0)
                sb.append(",");
            sb.append(index);
        }
        return sb.toString();
    }

    private void setVantageSequence(String sequence)
    {
        // The sequence is cleared first, so null or "-1" leaves it empty rather than keeping the
        // old order.
        vantageSequence.clear();
        if (sequence == null || "-1".equals(sequence))
            return;
        // Blank parts are skipped, so "1,,2" gives 1 and 2, and a part that is not a number is
        // stored as -1. Unlike addIndexToVantageSequence, repeated indices in the text are kept as
        // given.
        for (String s : sequence.split(","))
        {
            if (s.trim().length() > 0)
                vantageSequence.add(toInt(s));
        }
    }

    /**
     * The vantage point index at this position of the sequence, or -1.
     */
    public int getVantageSequenceAtIndex(int position)
    {
        // Positions at or past the end give -1.
        return position < vantageSequence.size() ? vantageSequence.get(position) : -1;
    }

    public void addIndexToVantageSequence(int index)
    {
        // An index already present is not added again, so its first position is kept.
        if (!vantageSequence.contains(index))
            vantageSequence.add(index);
    }

    public void removeIndexFromVantageSequence(int index)
    {
        // Integer.valueOf makes this remove by value; remove(int) would take the argument as a
        // position instead.
        vantageSequence.remove(Integer.valueOf(index));
    }

    /**
     * Swaps the entries at two positions of the sequence, given as strings.
     */
    public void swapVantageSequence(String from, String to)
    {
        // Positions are parsed with toInt, so an unparseable one becomes -1, fails the range
        // check, and nothing is swapped. With the sequence 0,1,2, swapping "0" and "2" gives
        // 2,1,0.
        int i = toInt(from);
        int j = toInt(to);
        if (i >= 0 && j >= 0 && i < vantageSequence.size() && j < vantageSequence.size())
        {
            Integer index = vantageSequence.get(i);
            vantageSequence.set(i, vantageSequence.get(j));
            vantageSequence.set(j, index);
        }
    }

    /**
     * The lowest vantage point index not in the sequence, or -1 when all are.
     */
    public int getFirstAvailableIndex()
    {
        // With the sequence 0,2 this returns 1, and with 0,1,2 it returns -1; indices above 2 in
        // the sequence do not affect the result.
        for (int i = 0; i < VANTAGE_POINT_COUNT; i++)
        {
            if (!vantageSequence.contains(i))
                return i;
        }
        return -1;
    }
}
