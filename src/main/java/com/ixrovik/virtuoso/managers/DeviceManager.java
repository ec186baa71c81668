package com.ixrovik.virtuoso.managers;

import android.os.Handler;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONException;
import com.alibaba.fastjson.JSONObject;
import com.ixrovik.innogy.R;
import com.ixrovik.virtuoso.AppUtils;
import com.ixrovik.virtuoso.SessionManager;
import com.ixrovik.virtuoso.listeners.ResponseListener;
import com.ixrovik.virtuoso.models.PPAddDeviceModel;
import com.ixrovik.virtuoso.models.PPBillingInfoModel;
import com.ixrovik.virtuoso.models.PPDeviceActivationInformationModel;
import com.ixrovik.virtuoso.models.PPDeviceCommand;
import com.ixrovik.virtuoso.models.PPDeviceGoalsModel;
import com.ixrovik.virtuoso.models.PPDeviceInfoModel;
import com.ixrovik.virtuoso.models.PPDeviceInstallationModel;
import com.ixrovik.virtuoso.models.PPDeviceParameterInfoModel;
import com.ixrovik.virtuoso.models.PPDeviceParameterModel;
import com.ixrovik.virtuoso.models.PPDevicePropertyModel;
import com.ixrovik.virtuoso.models.PPDeviceRegistrationInfoModel;

import java.util.ArrayList;
import java.util.List;

/**
 * {@link DeviceManager}
 * The service class to manage communication with controller about the devices of the location:
 * the device list, registration, commands and parameters, goals, installation instructions, the
 * billing rate and the supported products
 */
public class DeviceManager extends BaseService implements ResponseListener {

    private static final String TAG = DeviceManager.class.getSimpleName();
    private static DeviceManager instance = null;

    /** True when this phone stands in for the gateway of the location. */
    public static boolean gatewayMode = false;

    /** The devices of the location, filled by 151 and 165; 165 puts them in sections. */
    private ArrayList<PPDeviceInfoModel> devices = null;
    private PPDeviceRegistrationInfoModel registrationInfo = null;
    /** The device added by its QR code (166). */
    private PPDeviceRegistrationInfoModel gatewayRegistration = null;
    private PPDeviceActivationInformationModel activationInfo = null;
    private ArrayList<PPDeviceParameterModel> deviceParameters = null;
    private ArrayList<PPDevicePropertyModel> deviceProperties = null;
    private ArrayList<PPDeviceGoalsModel> deviceGoals = null;
    private PPDeviceInstallationModel installation = null;
    private PPBillingInfoModel billingInfo = null;
    private ArrayList<PPAddDeviceModel> addDeviceList = null;

    /**
     * Creates a new {@link DeviceManager} instance with response callback
     */
    private DeviceManager() {

        this.initModels();
    }

    public static DeviceManager getInstance() {
        synchronized (DeviceManager.class) {
            if (instance == null) {
                instance = new DeviceManager();
            }
        }
        return instance;
    }

    public static void init() {
        getInstance();
    }

    /**
     * Stops the service and drops its models; the next getInstance starts a new one
     */
    public static void clear() {
        synchronized (DeviceManager.class) {
            if (instance != null) {
                instance.stop();
                instance = null;
            }
        }
    }

    /**
     * Start the service and creates the models
     */
    private void initModels() {

        this.start(this);
        devices = new ArrayList<PPDeviceInfoModel>();
        registrationInfo = new PPDeviceRegistrationInfoModel();
        gatewayRegistration = new PPDeviceRegistrationInfoModel();
        activationInfo = new PPDeviceActivationInformationModel();
        deviceParameters = new ArrayList<PPDeviceParameterModel>();
        deviceProperties = new ArrayList<PPDevicePropertyModel>();
        deviceGoals = new ArrayList<PPDeviceGoalsModel>();
        installation = new PPDeviceInstallationModel();
        billingInfo = new PPBillingInfoModel();
        addDeviceList = new ArrayList<PPAddDeviceModel>();
    }

    @Override
    public void onSuccess(int what, int arg1, int arg2, Object obj, String tag) {

        if (what == 165) {
            buildSections();
        }
        dispatchResult(what, arg1, arg2, obj, tag);
    }

    @Override
    public void onFailure(int what, int arg1, int arg2, Object obj, String tag) {

        dispatchResult(what, arg1, arg2, obj, tag);
    }

    /**
     * Puts the devices in sections: first the devices that hang on no gateway, then this phone's
     * camera under a "This camera" title, then each gateway under a header row (a copy of the
     * gateway) followed by the gateway and the devices behind it. The list object stays the same,
     * so adapters holding it see the new devices.
     */
    private void buildSections() {

        List<PPDeviceInfoModel> sectionedDevices = new ArrayList<PPDeviceInfoModel>();

        List<String> gatewayIds = new ArrayList<String>();
        for (PPDeviceInfoModel device : devices) {
            if (isGateway(device)) {
                gatewayIds.add(device.sDeviceId);
            }
        }

        PPDeviceInfoModel localCamera = null;
        for (PPDeviceInfoModel device : devices) {
            if (device.bLocalCamera) {
                localCamera = device;
            } else if (!isGateway(device) && !gatewayIds.contains(device.sProxyId)) {
                sectionedDevices.add(device);
            }
        }

        if (localCamera != null) {
            PPDeviceInfoModel title = new PPDeviceInfoModel();
            title.bSeparator = true;
            title.sListTitle = context.getString(R.string.this_camera);
            sectionedDevices.add(title);
            sectionedDevices.add(localCamera);
        }

        for (PPDeviceInfoModel gateway : devices) {
            if (isGateway(gateway)) {
                PPDeviceInfoModel header = new PPDeviceInfoModel();
                header.bSeparator = true;
                header.sListTitle = gateway.sDescription;
                header.sDeviceId = gateway.sDeviceId;
                header.nDeviceType = gateway.nDeviceType;
                header.nDeviceCategory = gateway.nDeviceCategory;
                header.sDescription = gateway.sDescription;
                header.bConnected = gateway.bConnected;
                header.lastMeasureDateMs = gateway.lastMeasureDateMs;
                sectionedDevices.add(header);
                sectionedDevices.add(gateway);

                for (PPDeviceInfoModel device : devices) {
                    if (gateway.sDeviceId.equals(device.sProxyId) && !device.bLocalCamera) {
                        sectionedDevices.add(device);
                    }
                }
            }
        }

        devices.clear();
        devices.addAll(sectionedDevices);
    }

    private static boolean isGateway(PPDeviceInfoModel device) {
        return device.nDeviceType == 10031 || device.nDeviceType == 31 || device.nDeviceType == 32
                || device.nDeviceType == 1020;
    }

    /**
     * The device id under which this phone registers itself as a camera
     */
    private String getLocalCameraId() {
        return AppUtils.getDeviceId(context) + "::" + SessionManager.getInstance().getPrefs().getUserId();
    }

    /************************************************
     * Handlers
     ***********************************************/

    public void addHandler(Handler handler, String tag) { registerHandler(handler, tag); }

    public void addListener(Handler handler, String tag) { registerHandler(handler, tag); }

    public void addResponseHandler(Handler handler, String tag) { registerHandler(handler, tag); }

    public void addResponseListener(Handler handler, String tag) { registerHandler(handler, tag); }

    public void register(Handler handler, String tag) { registerHandler(handler, tag); }

    public void registerListener(Handler handler, String tag) { registerHandler(handler, tag); }

    public void removeHandler(String tag) { unregisterHandler(tag); }

    public void removeListener(String tag) { unregisterHandler(tag); }

    public void removeResponseHandler(String tag) { unregisterHandler(tag); }

    public void removeResponseListener(String tag) { unregisterHandler(tag); }

    public void unregister(String tag) { unregisterHandler(tag); }

    public void unregisterListener(String tag) { unregisterHandler(tag); }

    /************************************************
     * Device list
     ***********************************************/

    /**
     * Request the devices of the location (151)
     *
     * @param keyTag a string of custom id for the handler
     */
    public void requestDeviceList(final String keyTag) {

        JSONObject jsonObj = new JSONObject();

        try {
            jsonObj.put("TAG", keyTag);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        requestMissingBillingInfo();
        client.sendGet(151, jsonObj, devices);
    }

    public void requestDevices(String tag) { requestDeviceList(tag); }

    /**
     * Refreshes the device list without a caller to answer
     *
     * @param deviceId the device the caller wants fresh
     */
    public void refreshDevice(String deviceId) { requestDeviceList(TAG); }

    /**
     * Request the devices of the location with the newly activated ones (165)
     *
     * @param keyTag a string of custom id for the handler
     */
    public void refreshDevices(final String keyTag) {

        JSONObject jsonObj = new JSONObject();

        try {
            jsonObj.put("TAG", keyTag);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        requestMissingBillingInfo();
        client.sendGet(165, jsonObj, devices);
    }

    public void requestDeviceInfo(String tag) { refreshDevices(tag); }

    public void pollNewDevices(String tag) { refreshDevices(tag); }

    public void checkForNewDevice(String tag) { refreshDevices(tag); }

    /**
     * Drops the pending requests of the service
     *
     * @param keyTag a string of custom id for the handler
     */
    public void cancelRequests(final String keyTag) {

        client.cancelAll();
    }

    /**
     * Get the devices of the location, after 165 with their section rows (bSeparator)
     * @return the devices
     */
    public List<PPDeviceInfoModel> getDevices() {

        return devices;
    }

    public List<PPDeviceInfoModel> getDeviceList() { return getDevices(); }

    /**
     * Get a device of the location
     * @param deviceId the device id
     * @return the device, or null
     */
    public PPDeviceInfoModel getDevice(String deviceId) {

        for (PPDeviceInfoModel device : devices) {
            if (!device.bSeparator && device.sDeviceId != null && device.sDeviceId.equals(deviceId)) {
                return device;
            }
        }
        return null;
    }

    public PPDeviceInfoModel getDeviceInfo(String deviceId) { return getDevice(deviceId); }

    /**
     * Get the name of a device
     * @param deviceId the device id
     * @return its description, or null
     */
    public String getDeviceName(String deviceId) {

        PPDeviceInfoModel device = getDevice(deviceId);
        return device != null ? device.sDescription : null;
    }

    /**
     * Get the device that joined the location and has not been set up yet
     * @return the first new device, or null
     */
    public PPDeviceInfoModel getActivatedSensor() {

        for (PPDeviceInfoModel device : devices) {
            if (device.bNewDevice) {
                return device;
            }
        }
        return null;
    }

    public PPDeviceInfoModel getActivatedDevice() { return getActivatedSensor(); }

    public boolean hasActivatedSensor() { return getActivatedSensor() != null; }

    public boolean isSensorActivated() { return hasActivatedSensor(); }

    public boolean isDeviceActivated() { return hasActivatedSensor(); }

    public boolean isNewDeviceFound() { return hasActivatedSensor(); }

    public boolean isDeviceConnected(String deviceId) {

        PPDeviceInfoModel device = getDevice(deviceId);
        return device != null && device.bConnected;
    }

    /************************************************
     * Registration
     ***********************************************/

    /**
     * Register a device to the location (150)
     *
     * @param keyTag    a string of custom id for the handler
     * @param deviceId  the device id
     * @param productId the product (device type) id, or null for this app
     */
    public void registerDevice(final String keyTag, final String deviceId, final String productId) {

        JSONObject jsonObj = new JSONObject();

        try {
            jsonObj.put("deviceId", deviceId);
            jsonObj.put("productId", productId);
            jsonObj.put("TAG", keyTag);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        client.sendPost(150, jsonObj, registrationInfo);
    }

    /**
     * Register this phone to the location (150), under the device id the camera screens use
     *
     * @param keyTag    a string of custom id for the handler
     * @param productId the product (device type) id, "23" for this phone as a camera
     * @param mode      always "N"
     * @param desc      the name of the device
     */
    public void registerDevice(final String keyTag, final String productId, final String mode, final String desc) {

        JSONObject jsonObj = new JSONObject();

        try {
            jsonObj.put("deviceId", getLocalCameraId());
            jsonObj.put("productId", productId);
            jsonObj.put("desc", desc);
            jsonObj.put("TAG", keyTag);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        client.sendPost(150, jsonObj, registrationInfo);
    }

    public void requestRegisterDevice(String tag, String productId, String mode, String desc) { registerDevice(tag, productId, mode, desc); }

    /**
     * Register an IP camera to the location (150); the server gives it its device id
     *
     * @param keyTag     a string of custom id for the handler
     * @param productId  the product (device type) id
     * @param desc       the name of the camera
     * @param properties the JSON text {properties:[{name, value}]} of the camera's address and login
     */
    public void registerIpCamera(final String keyTag, final String productId, final String desc, final String properties) {

        JSONObject jsonObj = new JSONObject();

        try {
            jsonObj.put("productId", productId);
            jsonObj.put("desc", desc);
            jsonObj.put("properties", JSONObject.parseObject(properties).getJSONArray("properties"));
            jsonObj.put("TAG", keyTag);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        client.sendPost(150, jsonObj, registrationInfo);
    }

    /**
     * Get the reply of the last registration
     * @return the registered device id and its token
     */
    public PPDeviceRegistrationInfoModel getDeviceRegistrationInfo() {

        return registrationInfo;
    }

    /**
     * Add a device (a gateway) to the location by the id read from its QR code (166)
     *
     * @param keyTag    a string of custom id for the handler
     * @param deviceId  the device id
     * @param productId the product (device type) id, or null
     */
    public void addDevice(final String keyTag, final String deviceId, final String productId) {

        JSONObject jsonObj = new JSONObject();

        try {
            jsonObj.put("deviceId", deviceId);
            jsonObj.put("productId", productId);
            jsonObj.put("TAG", keyTag);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        client.sendPost(166, jsonObj, gatewayRegistration);
    }

    /**
     * Get the id of the device added by its QR code
     * @return the device id
     */
    public String getRegisteredGatewayId() {

        return gatewayRegistration.sDeviceId;
    }

    /**
     * Request where and how a device of this type activates itself (159)
     *
     * @param keyTag     a string of custom id for the handler
     * @param deviceType the device type
     */
    public void requestDeviceActivationInfo(final String keyTag, final String deviceType) {

        JSONObject jsonObj = new JSONObject();

        try {
            jsonObj.put("deviceType", deviceType);
            jsonObj.put("TAG", keyTag);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        client.sendGet(159, jsonObj, activationInfo);
    }

    /**
     * Get the reply of the last activation info request
     * @return where and with which key the device activates itself
     */
    public PPDeviceActivationInformationModel getDeviceActivationInfo() {

        return activationInfo;
    }

    /************************************************
     * Update and delete
     ***********************************************/

    /**
     * Update a device (154)
     *
     * @param keyTag   a string of custom id for the handler
     * @param deviceId the device id
     * @param device   the values to change: desc, newDevice, goalId
     */
    public void updateDevice(final String keyTag, final String deviceId, JSONObject device) {

        JSONObject jsonObj = new JSONObject();

        try {
            jsonObj.put("deviceId", deviceId);
            jsonObj.put("TAG", keyTag);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        client.updateDevice(154, jsonObj, device);
    }

    /**
     * Stores the settings of this phone's camera as its device properties (161)
     *
     * @param keyTag        a string of custom id for the handler
     * @param deviceCommand the camera's settings
     */
    public void updateDevice(final String keyTag, PPDeviceCommand deviceCommand) {

        JSONObject jsonObj = new JSONObject();
        JSONArray properties = new JSONArray();

        try {
            properties.add(property("ppc.cameraName", deviceCommand.getCameraName()));
            properties.add(property("ppc.warningText", deviceCommand.getPrivacyWarningText()));
            properties.add(property("ppc.twitterStatus", String.valueOf(deviceCommand.getTwitterAutoShare())));
            properties.add(property("ppc.twitterReminder", String.valueOf(deviceCommand.getTwitterWarningStatus())));
            properties.add(property("timeZoneId", deviceCommand.getTimeZone()));
            jsonObj.put("deviceId", getLocalCameraId());
            jsonObj.put("properties", properties);
            jsonObj.put("TAG", keyTag);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        client.sendPut(161, jsonObj);
    }

    private static JSONObject property(String name, String value) {
        JSONObject json = new JSONObject();
        json.put("name", name);
        json.put("value", value);
        return json;
    }

    /**
     * Delete a device from the location (155)
     *
     * @param keyTag   a string of custom id for the handler
     * @param deviceId the device id
     */
    public void deleteDevice(final String keyTag, final String deviceId) {

        JSONObject jsonObj = new JSONObject();

        try {
            jsonObj.put("deviceId", deviceId);
            jsonObj.put("TAG", keyTag);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        client.remove(155, jsonObj);
    }

    /**
     * Report the state of a firmware update of a device (168)
     *
     * @param keyTag    a string of custom id for the handler
     * @param deviceId  the device id
     * @param status    2 finished, 3 cancelled
     * @param startTime the start of the update in ms, 0 if none
     */
    public void putFirmwareUpdateStatus(final String keyTag, final String deviceId, int status, long startTime) {

        JSONObject jsonObj = new JSONObject();

        try {
            jsonObj.put("deviceId", deviceId);
            jsonObj.put("status", status);
            jsonObj.put("startTime", startTime);
            jsonObj.put("TAG", keyTag);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        client.sendPut(168, jsonObj);
    }

    /************************************************
     * Parameters, properties and commands
     ***********************************************/

    /**
     * Request the current parameters (measurements and state) of a device (170)
     *
     * @param keyTag   a string of custom id for the handler
     * @param deviceId the device id
     */
    public void requestCurrentMeasurements(final String keyTag, final String deviceId) {

        JSONObject jsonObj = new JSONObject();

        try {
            jsonObj.put("deviceId", deviceId);
            jsonObj.put("TAG", keyTag);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        client.sendGet(170, jsonObj, deviceParameters);
    }

    public void requestDeviceInfo(String tag, String deviceId) { requestCurrentMeasurements(tag, deviceId); }

    public void requestIndividualDevice(String tag, String deviceId) { requestCurrentMeasurements(tag, deviceId); }

    public void requestDeviceParameters(String tag, String deviceId) { requestCurrentMeasurements(tag, deviceId); }

    public void requestDeviceParameter(String tag, String deviceId) { requestCurrentMeasurements(tag, deviceId); }

    public void requestDeviceStatus(String tag, String deviceId) { requestCurrentMeasurements(tag, deviceId); }

    public List<PPDeviceParameterModel> getDeviceParameters() {

        return deviceParameters;
    }

    public List<PPDeviceParameterModel> getDeviceParameterModels() { return getDeviceParameters(); }

    /**
     * Request the properties of a device (162)
     *
     * @param keyTag   a string of custom id for the handler
     * @param deviceId the device id
     */
    public void requestDeviceProperties(final String keyTag, final String deviceId) {

        JSONObject jsonObj = new JSONObject();

        try {
            jsonObj.put("deviceId", deviceId);
            jsonObj.put("TAG", keyTag);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        client.sendGet(162, jsonObj, deviceProperties);
    }

    public List<PPDevicePropertyModel> getDeviceProperties() {

        return deviceProperties;
    }

    /**
     * Send a command to a device (171): each entry names a parameter and its new "content"
     *
     * @param keyTag   a string of custom id for the handler
     * @param deviceId the device id
     * @param params   the {name, content} entries
     */
    public void sendCommand(final String keyTag, final String deviceId, List<JSONObject> params) {

        sendCommand(171, keyTag, deviceId, params);
    }

    private void sendCommand(int requestId, final String keyTag, final String deviceId, List<JSONObject> params) {

        JSONObject jsonObj = new JSONObject();

        try {
            jsonObj.put("deviceId", deviceId);
            jsonObj.put("params", params);
            jsonObj.put("TAG", keyTag);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        client.sendPut(requestId, jsonObj);
    }

    private static List<JSONObject> command(String name, String value) {
        List<JSONObject> params = new ArrayList<JSONObject>();
        JSONObject json = new JSONObject();
        json.put("name", name);
        json.put("content", value);
        params.add(json);
        return params;
    }

    /**
     * Set one parameter of a device (171)
     *
     * @param keyTag   a string of custom id for the handler
     * @param name     the parameter name, e.g. "outletStatus", "motionStatus", "permitJoining"
     * @param value    the new value
     * @param deviceId the device id
     */
    public void setParameter(final String keyTag, final String name, final String value, final String deviceId) {

        sendCommand(keyTag, deviceId, command(name, value));
    }

    public void setDeviceParameter(String tag, String name, String value, String deviceId) { setParameter(tag, name, value, deviceId); }

    public void putDeviceParameter(String tag, String name, String value, String deviceId) { setParameter(tag, name, value, deviceId); }

    /**
     * Send a camera control command to a device, answered as 144
     *
     * @param keyTag   a string of custom id for the handler
     * @param name     the command name, e.g. "ipc.ptz"
     * @param value    the command
     * @param deviceId the device id
     */
    public void sendDeviceCommand(final String keyTag, final String name, final String value, final String deviceId) {

        sendCommand(144, keyTag, deviceId, command(name, value));
    }

    /**
     * Post a parameter of this phone's camera to the device-io host (500)
     *
     * @param keyTag   a string of custom id for the handler
     * @param userId   the user id
     * @param deviceId the device id; the token decides when it is not known
     * @param name     the parameter name
     * @param value    the value
     */
    public void updateParameter(final String keyTag, final String userId, final String deviceId, final String name, final String value) {

        JSONObject jsonObj = new JSONObject();
        JSONObject parameter = new JSONObject();

        try {
            jsonObj.put("EspToken", SessionManager.getInstance().getPrefs().getEspToken());
            jsonObj.put("deviceId", deviceId);
            jsonObj.put("TAG", keyTag);
            parameter.put("name", name);
            parameter.put("value", value);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        client.send(500, jsonObj, parameter);
    }

    /**
     * Tells the device-io host that a device is online (500); the host then uses its defaults
     *
     * @param keyTag      a string of custom id for the handler
     * @param gatewayId   the device id; the token decides when it is not known
     * @param gatewayType the device type
     */
    public void requestSetDeviceDefaultParameter(final String keyTag, final String gatewayId, final String gatewayType) {

        JSONObject jsonObj = new JSONObject();

        try {
            jsonObj.put("EspToken", SessionManager.getInstance().getPrefs().getEspToken());
            jsonObj.put("deviceId", gatewayId);
            jsonObj.put("deviceType", gatewayType);
            jsonObj.put("TAG", keyTag);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        client.send(500, jsonObj);
    }

    /**
     * Connects this phone's camera to the device-io host at host:port (500)
     *
     * @param keyTag a string of custom id for the handler
     * @param host   the device-io host, with its scheme
     * @param port   its port
     */
    public void connectServer(final String keyTag, final String host, final String port) {

        JSONObject jsonObj = new JSONObject();

        try {
            jsonObj.put("HostName", host);
            jsonObj.put("Port", port);
            jsonObj.put("EspToken", SessionManager.getInstance().getPrefs().getEspToken());
            jsonObj.put("deviceId", getLocalCameraId());
            jsonObj.put("TAG", keyTag);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        client.send(500, jsonObj);
    }

    /**
     * True when the parameters carry "motionStatus", the motion detection a camera can switch
     */
    public boolean isMotionDetectionSupported(List<PPDeviceParameterInfoModel> parameters) {

        for (PPDeviceParameterInfoModel parameter : parameters) {
            if ("motionStatus".equals(parameter.getName())) {
                return true;
            }
        }
        return false;
    }

    public boolean isSwitchable(List<PPDeviceParameterInfoModel> parameters) { return isMotionDetectionSupported(parameters); }

    /************************************************
     * Goals and installation
     ***********************************************/

    /**
     * Request the goals (uses) of a device type (275)
     *
     * @param keyTag     a string of custom id for the handler
     * @param deviceType the device type
     */
    public void requestDeviceGoalsByType(final String keyTag, final String deviceType) {

        JSONObject jsonObj = new JSONObject();

        try {
            jsonObj.put("deviceType", deviceType);
            jsonObj.put("TAG", keyTag);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        client.sendGet(275, jsonObj, deviceGoals);
    }

    public List<PPDeviceGoalsModel> getDeviceGoals() {

        return deviceGoals;
    }

    /**
     * Request the installation instructions of a goal (276)
     *
     * @param keyTag a string of custom id for the handler
     * @param goalId the goal id
     */
    public void requestInstallationInstructions(final String keyTag, final String goalId) {

        JSONObject jsonObj = new JSONObject();

        try {
            jsonObj.put("goalId", goalId);
            jsonObj.put("TAG", keyTag);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        client.sendGet(276, jsonObj, installation);
    }

    public PPDeviceInstallationModel getInstallationInstructions() {

        return installation;
    }

    public PPDeviceInstallationModel getInstallationInfo() { return getInstallationInstructions(); }

    /************************************************
     * Billing rate
     ***********************************************/

    /**
     * Request the electricity billing rate (255)
     *
     * @param keyTag a string of custom id for the handler
     */
    public void requestBillingInfo(final String keyTag) {

        JSONObject jsonObj = new JSONObject();

        try {
            jsonObj.put("TAG", keyTag);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        client.sendGet(255, jsonObj, billingInfo);
    }

    public void requestBillingInformation(String tag) { requestBillingInfo(tag); }

    /** Asks for the rate that the list's cost rows read, while it is not loaded (before the list: replies come in order) */
    private void requestMissingBillingInfo() {
        if (billingInfo.getBillingRateValue() == null) {
            requestBillingInfo(TAG);
        }
    }

    /**
     * Update the electricity billing rate (256)
     *
     * @param keyTag      a string of custom id for the handler
     * @param billingInfo the rate: id, value
     */
    public void updateBillingInfo(final String keyTag, JSONObject billingInfo) {

        try {
            // Adds the tag to the caller's own JSON object, which changes it.
            billingInfo.put("TAG", keyTag);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        client.sendPut(256, billingInfo);
    }

    public void updateBillingInformation(String tag, JSONObject billingInfo) { updateBillingInfo(tag, billingInfo); }

    public PPBillingInfoModel getBillingInfo() {

        return billingInfo;
    }

    /**
     * Get the billing rate as text
     * @return the rate value, or null
     */
    public String getBillingInfoText() {

        return billingInfo.getBillingRateValue();
    }

    public String getBillingInformation() { return getBillingInfoText(); }

    /************************************************
     * Supported products
     ***********************************************/

    /**
     * Request the products that can be added (260)
     *
     * @param keyTag               a string of custom id for the handler
     * @param attributes           the attribute the products must have: attrName
     * @param deviceType           the gateway type the products are added through
     * @param deviceTypeDependency true to get only the products added through that gateway type
     */
    public void requestSupportedProducts(final String keyTag, JSONObject attributes, final String deviceType, final boolean deviceTypeDependency) {

        JSONObject jsonObj = new JSONObject();

        try {
            jsonObj.putAll(attributes);
            jsonObj.put("deviceType", deviceType);
            jsonObj.put("deviceTypeDependency", deviceTypeDependency);
            jsonObj.put("TAG", keyTag);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        client.sendGet(260, jsonObj, addDeviceList);
    }

    public List<PPAddDeviceModel> getAddDeviceList() {

        return addDeviceList;
    }

    /************************************************
     * Icons
     ***********************************************/

    /**
     * Get the icon glyph (of the app's icon font) of a device type
     * @param deviceType the device type
     * @return the glyph
     */
    public String getDeviceIcon(int deviceType) {

        switch (deviceType) {
            case 21:
                return "\uea16";
            case 23:
                return "\uea11";
            case 24:
                return "\uea13";
            default:
                return "\uea6a";
        }
    }

    /**
     * Get the icon glyph of a device of the location
     * @param deviceId the device id
     * @return the glyph
     */
    public String getDeviceIcon(String deviceId) {

        PPDeviceInfoModel device = getDevice(deviceId);
        return getDeviceIcon(device != null ? device.nDeviceType : 0);
    }

    public String getIcon(int deviceType) { return getDeviceIcon(deviceType); }

    public String getIconCode(String deviceId) { return getDeviceIcon(deviceId); }
}
