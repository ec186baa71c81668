/*
 * Converts between the JSON name/value parameters of the camera socket and the fields of a
 * PPDeviceCommand. buildDeviceParameters turns the command's getters into a list of parameter
 * objects, and buildCommand wraps such objects with a session id into one message string. In the
 * other direction, applyDeviceProperties and applyDeviceParameters feed each name and value pair
 * to applyValue, which picks the setter by name and parses numbers. The three has... methods ask
 * the package manager for camera features.
 */
package com.ixrovik.presencepro.util;

import android.content.Context;
import android.content.pm.PackageManager;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.ixrovik.virtuoso.models.PPDeviceCommand;
import com.ixrovik.virtuoso.models.PPDeviceParameterInfoModel;
import com.ixrovik.virtuoso.models.PPDeviceParameterModel;
import com.ixrovik.virtuoso.models.PPDevicePropertyModel;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Builds the camera commands and device parameters, and reads parameter and property values back
 * into a PPDeviceCommand. A parameter is a JSON object {"name", "value"}, with "index" for a
 * vantage point; the names are the ones the camera screens send ("ppc.flashOn", "motionStatus",
 * ...).
 */
public class CommandBuilder {

    /**
     * The socket message for a session: {"sessionId": sessionId, "params": [params...]}.
     */
    public static String buildCommand(String sessionId, JSONObject... params) {
        // Parameters keep the order they are given in; with none, the message carries an empty
        // params array.
        JSONArray paramArray = new JSONArray();
        for (JSONObject param : params) {
            paramArray.add(param);
        }

        JSONObject command = new JSONObject();
        command.put("sessionId", sessionId);
        command.put("params", paramArray);
        return command.toJSONString();
    }

    /**
     * The value is stored as text even for numbers: ("ppc.flashOn", "1") gives
     * {"name":"ppc.flashOn","value":"1"}.
     */
    public static JSONObject buildStringParameter(String name, String value) {
        JSONObject param = new JSONObject();
        param.put("name", name);
        param.put("value", value);
        return param;
    }

    /**
     * A value of the vantage point at index.
     */
    public static JSONObject buildIndexedParameter(String name, String value, int index) {
        JSONObject param = buildStringParameter(name, value);
        // The index is put as a number, not text: ("x", "3", 2) gives
        // {"name":"x","value":"3","index":2}.
        param.put("index", index);
        return param;
    }

    /**
     * The state of the command as the parameters the camera reports for itself. Values that are
     * not set (null text) are left out.
     */
    public static Object[] buildDeviceParameters(PPDeviceCommand cmd) {
        // The order of the calls below is the order of the array; a name added here needs a case
        // in applyValue too before its value can be read back.
        List<JSONObject> params = new ArrayList<JSONObject>();

        addParameter(params, "ppc.streamStatus", cmd.getStreamStatus());
        addParameter(params, "selectedCamera", cmd.getSelectedCamera());
        addParameter(params, "ppc.flashOn", cmd.getFlashOn());
        addParameter(params, "audioStreaming", cmd.getAudioStreaming());
        addParameter(params, "videoStreaming", cmd.getVideoStreaming());
        addParameter(params, "accessCameraSettings", cmd.getAccessCameraSettings());
        addParameter(params, "ppc.blackoutScreenOn", cmd.getBlackOutScreenOn());
        addParameter(params, "motionStatus", cmd.getMotionStatus());
        addParameter(params, "ppc.motionSensitivity", cmd.getMotionSensitivity());
        addParameter(params, "ppc.motionCountDownTime", cmd.getMotionCountDownTime());
        addParameter(params, "ppc.recordSeconds", cmd.getMotionRecordSeconds());
        addParameter(params, "ppc.motionAlarm", cmd.getMotionActivatedAlarm());
        addParameter(params, "ppc.rapidMotionStatus", cmd.getRapidMotionStatus());
        addParameter(params, "ppc.alarm", cmd.getCameraAlarm());
        addParameter(params, "ppc.outputVolume", cmd.getSpeakerVolume());
        addParameter(params, "audioDetectionStatus", cmd.getAudioDetectionStatus());
        addParameter(params, "ppc.recordFullDuration", cmd.getAlwaysRecordMaxStatus());
        addParameter(params, "recordStatus", cmd.getRecordStatus());
        addParameter(params, "ppc.charging", cmd.getCharging());
        addParameter(params, "ppc.robotConnected", cmd.getRobotConnectionStatus());
        addParameter(params, "ppc.warningStatus", cmd.getTwitterWarningStatus());
        addParameter(params, "twitterAutoShare", cmd.getTwitterAutoShare());
        addParameter(params, "ppc.cameraName", cmd.getCameraName());
        addParameter(params, "ppc.warningText", cmd.getPrivacyWarningText());
        addParameter(params, "timeZoneId", cmd.getTimeZone());
        addParameter(params, "version", cmd.getAppVersion());

        // The result is an Object[] whose elements are the JSONObjects built by
        // buildStringParameter.
        return params.toArray();
    }

    /**
     * Numeric fields are always sent, as decimal text: a volume of 8 becomes "8".
     */
    private static void addParameter(List<JSONObject> params, String name, int value) {
        params.add(buildStringParameter(name, String.valueOf(value)));
    }

    /**
     * Text fields are sent only when set, so a null camera name leaves ppc.cameraName out of the
     * array.
     */
    private static void addParameter(List<JSONObject> params, String name, String value) {
        if (value != null) {
            params.add(buildStringParameter(name, value));
        }
    }

    /**
     * The parameters of a motion event (700): one {"name", "value"} for each key of params.
     */
    public static ArrayList<JSONObject> buildParams(Context ctx, JSONObject params) {
        ArrayList<JSONObject> list = new ArrayList<JSONObject>();
        for (Map.Entry<String, Object> entry : params.entrySet()) {
            // String.valueOf turns numbers and booleans into text, and turns a null value into the
            // text "null".
            list.add(buildStringParameter(entry.getKey(), String.valueOf(entry.getValue())));
        }
        return list;
    }

    /**
     * Stores the device properties (162) in the command.
     */
    public static void applyDeviceProperties(List<PPDevicePropertyModel> properties, PPDeviceCommand cmd) {
        // Properties are applied in list order; one with a null name or value is skipped by
        // applyValue.
        for (PPDevicePropertyModel property : properties) {
            applyValue(property.sName, property.sValue, cmd);
        }
    }

    /**
     * Stores the device parameters (170) in the command, in list order, so a later value of the
     * same name wins.
     */
    public static void applyDeviceParameters(List<PPDeviceParameterModel> parameters, PPDeviceCommand cmd) {
        for (PPDeviceParameterModel parameter : parameters) {
            // Every info of every model is applied in order, so if two models both name
            // ppc.flashOn, the later model's value stays.
            for (PPDeviceParameterInfoModel info : parameter.getDeviceParametersInfoModel()) {
                applyValue(info.getName(), info.getValue(), cmd);
            }
        }
    }

    /**
     * The setter for each name that buildDeviceParameters writes. Other names, and values that are
     * not numbers where a number is stored, are skipped.
     */
    private static void applyValue(String name, String value, PPDeviceCommand cmd) {
        // A missing name or value leaves the command as it was rather than clearing a field.
        if (name == null || value == null) {
            return;
        }

        // The text fields are matched before parsing, because their values are not numbers and the
        // parse below would drop them.
        switch (name) {
            case "ppc.cameraName":
                cmd.setCameraName(value);
                return;
            case "ppc.warningText":
                cmd.setPrivacyWarningText(value);
                return;
            case "timeZoneId":
                cmd.setTimeZone(value);
                return;
            default:
                break;
        }

        int number;
        try {
            // Trimming allows surrounding spaces: " 15 " sets 15, while "1.5", "on" or "" throw,
            // and the field keeps its old value.
            number = Integer.parseInt(value.trim());
        } catch (NumberFormatException e) {
            return;
        }

        switch (name) {
            case "ppc.streamStatus":
                cmd.setStreamStatus(number);
                break;
            case "selectedCamera":
                cmd.setSelectedCamera(number);
                break;
            case "ppc.flashOn":
                cmd.setFlashOn(number);
                break;
            case "audioStreaming":
                cmd.setAudioStreaming(number);
                break;
            case "videoStreaming":
                cmd.setVideoStreaming(number);
                break;
            case "accessCameraSettings":
                cmd.setAccessCameraSettings(number);
                break;
            case "ppc.blackoutScreenOn":
                cmd.setBlackOutScreenOn(number);
                break;
            case "motionStatus":
                cmd.setMotionStatus(number);
                break;
            case "ppc.motionSensitivity":
                cmd.setMotionSensitivity(number);
                break;
            case "ppc.motionCountDownTime":
                cmd.setMotionCountDownTime(number);
                break;
            case "ppc.recordSeconds":
                cmd.setMotionRecordSeconds(number);
                break;
            case "ppc.motionAlarm":
                cmd.setMotionActivatedAlarm(number);
                break;
            case "ppc.rapidMotionStatus":
                cmd.setRapidMotionStatus(number);
                break;
            case "ppc.alarm":
                cmd.setCameraAlarm(number);
                break;
            case "ppc.outputVolume":
                cmd.setSpeakerVolume(number);
                break;
            case "audioDetectionStatus":
                cmd.setAudioDetectionStatus(number);
                break;
            case "ppc.recordFullDuration":
                cmd.setAlwaysRecordMaxStatus(number);
                break;
            case "recordStatus":
                cmd.setRecordStatus(number);
                break;
            case "ppc.charging":
                cmd.setCharging(number);
                break;
            case "ppc.robotConnected":
                cmd.setRobotConnectionStatus(number);
                break;
            // ppc.twitterReminder is read into the same field as ppc.warningStatus, so either name
            // sets it; buildDeviceParameters writes only ppc.warningStatus.
            case "ppc.warningStatus":
            case "ppc.twitterReminder":
                cmd.setTwitterWarningStatus(number);
                break;
            // Likewise, twitterAutoShare and ppc.twitterStatus both set the auto-share field;
            // buildDeviceParameters writes twitterAutoShare.
            case "twitterAutoShare":
            case "ppc.twitterStatus":
                cmd.setTwitterAutoShare(number);
                break;
            default:
                break;
        }
    }

    /**
     * A device-wide feature check: it is true when some camera has a flash, not necessarily the
     * one selected.
     */
    public static boolean hasFlash(Context ctx) {
        return ctx.getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_FLASH);
    }

    /**
     * FEATURE_CAMERA is the camera facing away from the screen.
     */
    public static boolean hasBackCamera(Context ctx) {
        return ctx.getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA);
    }

    /**
     * FEATURE_CAMERA_FRONT is the camera facing the same way as the screen.
     */
    public static boolean hasFrontCamera(Context ctx) {
        return ctx.getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_FRONT);
    }
}
