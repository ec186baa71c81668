/*
 * Wraps one private SharedPreferences file in typed getters and setters. Every public method ends
 * in the getString/saveString, getInt/saveInt or getBoolean/putBoolean pair, or the private double
 * pair, and every write goes through an editor's apply(). Many public names are aliases that reach
 * the same key, so a value set under one name is read under another; for example,
 * setDeveloperServer and isDeveloperModeEnabled both use "developerMode". Per-user, per-device,
 * per-camera and per-prompt values use keys built as prefix + "::" + id. A few getters default to
 * true or 60 instead of false or 0.
 */
package com.ixrovik.virtuoso.util;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Set;

/**
 * {@link DeviceStore}
 * The local store of the SDK and the app (SharedPreferences): the signed-in user, the keys, the
 * servers, the devices and the screens' settings. Values are read back under the key they were
 * written with; a getter of a value never written gives the default (null, 0 or false).
 * Methods taking a user or device id keep one value per id.
 */
public class DeviceStore {

    /**
     * Opened once in the constructor and used by every accessor, so all keys of this store live in
     * one file.
     */
    private final SharedPreferences prefs;

    /**
     * Opens the store
     *
     * @param context generic base class for application/service/activity
     * @param name    the name of the SharedPreferences file
     */
    public DeviceStore(Context context, String name) {
        // Within one process, getSharedPreferences returns the same object for the same name, so
        // two DeviceStore objects made with one name see each other's writes.
        prefs = context.getSharedPreferences(name, Context.MODE_PRIVATE);
    }

    /************************************************
     * Values by key
     ***********************************************/

    public Set<String> getKeys() {
        // Gives the names of all stored entries whatever their value type, including composite
        // per-id keys such as "firmware::" plus a device id.
        return prefs.getAll().keySet();
    }

    public boolean hasPreference(String key) {
        // True once any value was written under the key. Unlike the getters, this tells a stored
        // empty string, 0 or false apart from a key never written.
        return prefs.contains(key);
    }

    public String getString(String key) {
        // Absent key gives null. Reading a key that was stored as an int or boolean makes
        // SharedPreferences throw ClassCastException, so each key must keep one type across all
        // its setters.
        return prefs.getString(key, null);
    }

    public void saveString(String value, String key) {
        // Takes the value first, then the key. apply() updates the in-memory values at once and
        // writes the file in the background, so a getter called right after sees the new value. A
        // null value removes the entry.
        prefs.edit().putString(key, value).apply();
    }

    /**
     * getPreference, getStringPref and getStoredValue are plain getString calls on a raw key.
     */
    public String getPreference(String key) {
        return getString(key);
    }

    public String getStringPref(String key) {
        return getString(key);
    }

    public String getStoredValue(String key) {
        return getString(key);
    }

    public void saveDeviceValue(String key, String value) {
        // Takes key then value and swaps them for saveString, so both argument orders reach the
        // same entry.
        saveString(value, key);
    }

    /**
     * Reads this preferences file under the given name, not the platform's system properties.
     */
    public String getSystemProperty(String name) {
        return getString(name);
    }

    public int getInt(String key) {
        // Absent key gives 0, so a stored 0 and an unset value look alike; hasPreference tells
        // them apart.
        return prefs.getInt(key, 0);
    }

    public void saveInt(int value, String key) {
        prefs.edit().putInt(key, value).apply();
    }

    /**
     * The compiler picks this overload from the argument types, so saveInt("k", 5) and saveInt(5,
     * "k") write the same entry.
     */
    public void saveInt(String key, int value) {
        saveInt(value, key);
    }

    public void putInt(int value, String key) {
        saveInt(value, key);
    }

    /**
     * Absent key reads false. The help and first-run flags that must start out true go through the
     * two-argument private getBoolean instead.
     */
    public boolean getBoolean(String key) {
        return prefs.getBoolean(key, false);
    }

    public void putBoolean(boolean value, String key) {
        prefs.edit().putBoolean(key, value).apply();
    }

    public void setBoolean(boolean value, String key) {
        putBoolean(value, key);
    }

    public void setFlag(boolean value, String key) {
        putBoolean(value, key);
    }

    public void setFlag(boolean value) {
        // Writes the fixed key "flag", the same entry setFlag(value, "flag") writes.
        putBoolean(value, "flag");
    }

    /**
     * Lets the caller choose the result for an absent key. The friends first-time, help overlay
     * and device usage flags pass true, so they read true until a setter stores false.
     */
    private boolean getBoolean(String key, boolean defValue) {
        return prefs.getBoolean(key, defValue);
    }

    private double getDouble(String key) {
        // SharedPreferences has no double type, so the value is kept as the 64 raw bits of a long.
        // An absent key gives long 0, whose bits decode to 0.0.
        return Double.longBitsToDouble(prefs.getLong(key, 0));
    }

    private void saveDouble(double value, String key) {
        // doubleToRawLongBits keeps every bit, so 51.123456789 reads back exactly; putFloat would
        // have rounded it to float precision.
        prefs.edit().putLong(key, Double.doubleToRawLongBits(value)).apply();
    }

    /************************************************
     * The signed-in user
     ***********************************************/

    public String getUserId() {
        return getString("userId");
    }

    public void setUserId(String id) {
        saveString(id, "userId");
    }

    public String getUserName() {
        return getString("userName");
    }

    public void setUserName(String name) {
        saveString(name, "userName");
    }

    /**
     * Same "userName" entry as getUserName; setUsername writes it too.
     */
    public String getUsername() {
        return getUserName();
    }

    public void setUsername(String name) {
        setUserName(name);
    }

    /**
     * The e-mail a new account signs in with (registration stores it, and it is the user name)
     */
    public String getLoginName() {
        // Reads "userEmail", so it stays null until setUserEmail runs, even when a user name is
        // stored.
        return getUserEmail();
    }

    public String getPassword() {
        return getString("password");
    }

    public void setPassword(String password) {
        saveString(password, "password");
    }

    public String getLoginPassword() {
        return getPassword();
    }

    /**
     * getLoginPassword, getUserPwd, setUserPwd and setUserPassword all reach the single "password"
     * entry.
     */
    public String getUserPwd() {
        return getPassword();
    }

    public void setUserPwd(String password) {
        setPassword(password);
    }

    public void setUserPassword(String password) {
        setPassword(password);
    }

    public void setPasswordChanged(boolean changed) {
        putBoolean(changed, "passwordChanged");
    }

    public String getFirstName() {
        return getString("firstName");
    }

    public void setFirstName(String name) {
        saveString(name, "firstName");
    }

    public void setUserFirstName(String name) {
        setFirstName(name);
    }

    public String getLastName() {
        return getString("lastName");
    }

    public void setLastName(String name) {
        saveString(name, "lastName");
    }

    public void setUserLastName(String name) {
        setLastName(name);
    }

    public String getUserEmail() {
        return getString("userEmail");
    }

    public void setUserEmail(String email) {
        saveString(email, "userEmail");
    }

    public String getExistingFriendEmail() {
        return getString("existingFriendEmail");
    }

    public String getUserCountry() {
        // Reads the entry setCurrencyCountry writes, so the user's country and the currency
        // country are one value.
        return getString("currencyCountry");
    }

    public String getStartDay() {
        return getString("startDay");
    }

    public void setStartDay(String day) {
        saveString(day, "startDay");
    }

    public String getTimeFormat(String userId) {
        // The key is built by concatenation: user "42" gives "timeFormat::42", and a null id gives
        // "timeFormat::null", one entry shared by every null caller.
        return getString("timeFormat::" + userId);
    }

    public void setTimeFormat(String userId, String format) {
        saveString(format, "timeFormat::" + userId);
    }

    public String getSignatureId(String name) {
        return getString("signatureId::" + name);
    }

    /************************************************
     * Session: sign-in state and keys
     ***********************************************/

    public boolean isLoggedIn() {
        return getBoolean("loggedIn");
    }

    public void setLoggedIn(boolean loggedIn) {
        putBoolean(loggedIn, "loggedIn");
    }

    public void setLoggedOut(boolean loggedOut) {
        // Stores the inverse in "loggedIn": setLoggedOut(true) makes isLoggedIn() return false.
        // There is no separate logged-out entry.
        setLoggedIn(!loggedOut);
    }

    public void setSignedOut(boolean signedOut) {
        // Writes its own "signedOut" entry. isLoggedIn does not read it, so this leaves the
        // logged-in flag unchanged.
        putBoolean(signedOut, "signedOut");
    }

    public void setRememberLogin(boolean remember) {
        putBoolean(remember, "rememberLogin");
    }

    public void setAutoLogin(boolean autoLogin) {
        putBoolean(autoLogin, "autoLogin");
    }

    public void setRegistered(boolean registered) {
        putBoolean(registered, "registered");
    }

    /**
     * The API key of the signed-in user (the reply of the login, 110)
     */
    public String getApiKey() {
        return getString("apiKey");
    }

    public void setApiKey(String key) {
        saveString(key, "apiKey");
    }

    public String getUserKey() {
        // getUserKey, getSessionToken and setSessionKey reach the same "apiKey" entry as getApiKey
        // and setApiKey.
        return getApiKey();
    }

    public String getSessionToken() {
        return getApiKey();
    }

    public void setSessionKey(String key) {
        setApiKey(key);
    }

    /**
     * The temporary key for web pages (the reply of the login by key, 111)
     */
    public String getTempKey() {
        return getString("tempKey");
    }

    public void setTempKey(String key) {
        saveString(key, "tempKey");
    }

    /**
     * The token of this phone as a device (the reply of the device registration, 150)
     */
    public String getEspToken() {
        return getString("espToken");
    }

    public void setEspAuthToken(String token) {
        // getEspToken, getAuthToken and setAuthToken all use this same "espToken" entry.
        saveString(token, "espToken");
    }

    public String getAuthToken() {
        return getEspToken();
    }

    public void setAuthToken(String token) {
        setEspAuthToken(token);
    }

    public String getRegistrationId() {
        // Reads the entry setGcmToken writes. The gcmTokenSaved and pushRegistered flags are
        // separate booleans, and changing the token does not reset them.
        return getString("gcmToken");
    }

    public void setGcmToken(String token) {
        saveString(token, "gcmToken");
    }

    public void setGcmTokenSaved(boolean saved) {
        putBoolean(saved, "gcmTokenSaved");
    }

    public void setPushRegistered(boolean registered) {
        putBoolean(registered, "pushRegistered");
    }

    public boolean isPushDisabled() {
        return getBoolean("pushDisabled");
    }

    public boolean isPushSuspended() {
        return getBoolean("pushSuspended");
    }

    public void setProUser(boolean proUser) {
        putBoolean(proUser, "proUser");
    }

    /************************************************
     * Location
     ***********************************************/

    public String getLocationId() {
        return getString("locationId");
    }

    public void setLocationId(String id) {
        saveString(id, "locationId");
    }

    public String getLocationName() {
        return getString("locationName");
    }

    public void setLocationName(String name) {
        saveString(name, "locationName");
    }

    public String getLocationDemo() {
        return getString("locationDemo");
    }

    public void setLocationDemo(String demo) {
        saveString(demo, "locationDemo");
    }

    public String getLocationEvent() {
        return getString("locationEvent");
    }

    public void setLocationEvent(String event) {
        saveString(event, "locationEvent");
    }

    public void setLatitude(String userKey, double latitude) {
        // Keyed by "latitude::" rather than "homeLatitude::", so it changes neither
        // getHomeLatitude nor needsHomeLocationSetup.
        saveDouble(latitude, "latitude::" + userKey);
    }

    public void setLongitude(String userKey, double longitude) {
        saveDouble(longitude, "longitude::" + userKey);
    }

    public double getHomeLatitude(String userId) {
        // An unset home reads 0.0, which is also a real coordinate; needsHomeLocationSetup checks
        // whether the key exists to tell the two apart.
        return getDouble("homeLatitude::" + userId);
    }

    public void setHomeLatitude(String userId, double latitude) {
        saveDouble(latitude, "homeLatitude::" + userId);
    }

    public double getHomeLongitude(String userId) {
        return getDouble("homeLongitude::" + userId);
    }

    public void setHomeLongitude(String userId, double longitude) {
        saveDouble(longitude, "homeLongitude::" + userId);
    }

    public boolean needsHomeLocationSetup(String userId) {
        // Only the latitude key is checked. After setHomeLatitude("u", 0.0) this returns false
        // even with no longitude stored; for a user never set it returns true.
        return !prefs.contains("homeLatitude::" + userId);
    }

    public boolean isGeofencingEnabled(String userId) {
        return getBoolean("geofencing::" + userId);
    }

    public void setGeofencingEnabled(String userId, boolean enabled) {
        putBoolean(enabled, "geofencing::" + userId);
    }

    public boolean isPermissionAccepted(String userId, String permission) {
        // Both ids go into the key: user "u" and permission "camera" give "permission::u::camera",
        // so each user has a separate answer per permission. Prompts use the same scheme.
        return getBoolean("permission::" + userId + "::" + permission);
    }

    public void setPermissionAccepted(String userId, String permission, boolean accepted) {
        putBoolean(accepted, "permission::" + userId + "::" + permission);
    }

    public boolean isPromptShown(String userId, String prompt) {
        return getBoolean("prompt::" + userId + "::" + prompt);
    }

    public void setPromptShown(String userId, String prompt, boolean shown) {
        putBoolean(shown, "prompt::" + userId + "::" + prompt);
    }

    /************************************************
     * Servers
     ***********************************************/

    public String getServerUrl() {
        return getString("serverUrl");
    }

    public void setServerUrl(String url) {
        saveString(url, "serverUrl");
    }

    /**
     * getSavedServerUrl and getBaseUrl both return the "serverUrl" entry.
     */
    public String getSavedServerUrl() {
        return getServerUrl();
    }

    public String getBaseUrl() {
        return getServerUrl();
    }

    public boolean isPrestoServer() {
        return getBoolean("prestoServer");
    }

    public boolean isDeveloperMode() {
        return getBoolean("developerMode");
    }

    public void setDeveloperMode(boolean developerMode) {
        putBoolean(developerMode, "developerMode");
    }

    public boolean isDeveloperModeEnabled() {
        return isDeveloperMode();
    }

    /**
     * Writes the developerMode flag, so this setter, isDeveloperMode and isDeveloperModeEnabled
     * share one entry.
     */
    public void setDeveloperServer(boolean developerServer) {
        setDeveloperMode(developerServer);
    }

    public String getDeviceIoHost() {
        return getString("deviceIoHost");
    }

    public void setDeviceIoHost(String host) {
        saveString(host, "deviceIoHost");
    }

    public String getDeviceIoPort() {
        // The port is kept as text, so a caller needing a number must parse it; an unset port
        // reads null, not 0.
        return getString("deviceIoPort");
    }

    public void setDeviceIoPort(String port) {
        saveString(port, "deviceIoPort");
    }

    public void setDeviceIoSsl(String ssl) {
        saveString(ssl, "deviceIoSsl");
    }

    public String getServerHost() {
        return getString("serverHost");
    }

    public void setServerHost(String host) {
        saveString(host, "serverHost");
    }

    public String getServerPort() {
        return getString("serverPort");
    }

    public void setServerPort(String port) {
        saveString(port, "serverPort");
    }

    public void setServerSsl(String ssl) {
        saveString(ssl, "serverSsl");
    }

    public boolean isServerConnected() {
        return getBoolean("serverConnected");
    }

    public boolean useServerContent() {
        return getBoolean("serverContent");
    }

    public boolean usesProductUrls() {
        return getBoolean("productUrls");
    }

    public String getAppIdentifier() {
        return getString("appIdentifier");
    }

    /************************************************
     * Devices
     ***********************************************/

    public String getDeviceId() {
        return getString("deviceId");
    }

    public void setDeviceId(String id) {
        saveString(id, "deviceId");
    }

    /**
     * The device id of this phone for the user
     */
    public String getDeviceId(String userId) {
        // Per-user entry "deviceId::" + userId, written by putDeviceId. It is separate from the
        // unkeyed "deviceId" entry used by getDeviceId() and setDeviceId.
        return getString("deviceId::" + userId);
    }

    public void putDeviceId(String userId, String deviceId) {
        saveString(deviceId, "deviceId::" + userId);
    }

    public String getDeviceUuid(String userId) {
        // getDeviceUuid, getLocalDeviceId and getPhoneDeviceId all read this per-user entry.
        return getDeviceId(userId);
    }

    public String getLocalDeviceId(String userId) {
        return getDeviceId(userId);
    }

    public String getPhoneDeviceId(String userId) {
        return getDeviceId(userId);
    }

    /**
     * @return the key under which this phone's device id is stored
     */
    public String getLocalDeviceKey() {
        // Builds the key getDeviceId(userId) reads for the stored user: user id "7" gives
        // "deviceId::7"; with no user stored it gives "deviceId::null".
        return "deviceId::" + getUserId();
    }

    public String getDeviceIdSuffix() {
        // Returns the stored user id, the part after "::" in getLocalDeviceKey's key.
        return getUserId();
    }

    public void storeDeviceId(String deviceId) {
        // The id is both key suffix and value: storeDeviceId("d1") stores "d1" under "device::d1".
        // hasPreference("device::d1") then marks d1 as seen, and storing it again changes nothing.
        saveString(deviceId, "device::" + deviceId);
    }

    public void setDeviceType(int type) {
        saveInt(type, "deviceType");
    }

    public void setDeviceDesc(String desc) {
        saveString(desc, "deviceDesc");
    }

    public void setDeviceDescription(String desc) {
        setDeviceDesc(desc);
    }

    public void setDescription(String desc) {
        setDeviceDesc(desc);
    }

    public String getDeviceUdid() {
        return getString("deviceUdid");
    }

    public void setDeviceStatus(String udid, int status) {
        // Status is an int per udid under "deviceStatus::" + udid, apart from the unkeyed
        // "deviceUdid" string.
        saveInt(status, "deviceStatus::" + udid);
    }

    public String getFirmwareVersion(String deviceId) {
        return getString("firmware::" + deviceId);
    }

    public void setFirmwareVersion(String deviceId, String version) {
        saveString(version, "firmware::" + deviceId);
    }

    public String getTimeStamp(String name) {
        return getString("timeStamp::" + name);
    }

    public int getDeviceGoalIndex(String deviceId) {
        // An index never set reads 0, so a device starts at its first goal or scenario until a
        // setter stores another index.
        return getInt("goalIndex::" + deviceId);
    }

    public int getScenarioIndex(String deviceId) {
        return getInt("scenarioIndex::" + deviceId);
    }

    public void setScenarioIndex(String deviceId, int index) {
        saveInt(index, "scenarioIndex::" + deviceId);
    }

    public boolean isDeviceRegistered() {
        return getBoolean("deviceRegistered");
    }

    public void setDeviceRegistered(boolean registered) {
        putBoolean(registered, "deviceRegistered");
    }

    public void setDevicesLoaded(boolean loaded) {
        putBoolean(loaded, "devicesLoaded");
    }

    public void setDefaultParameterSet(boolean set) {
        putBoolean(set, "defaultParameterSet");
    }

    public void setCommandPending(boolean pending) {
        putBoolean(pending, "commandPending");
    }

    public String getGatewayId() {
        return getString("gatewayId");
    }

    public String getGatewayType() {
        return getString("gatewayType");
    }

    public String getLastDeviceId() {
        return getString("lastDeviceId");
    }

    public String getLastDeviceDesc() {
        return getString("lastDeviceDesc");
    }

    public int getLastDeviceType() {
        // Stored as an int; reads 0 when no type was saved, so type 0 and unset look the same.
        return getInt("lastDeviceType");
    }

    public void setLastCameraType(int type) {
        saveInt(type, "lastCameraType");
    }

    public void setCurrentDeviceId(String id) {
        saveString(id, "currentDeviceId");
    }

    public void setCurrentDeviceType(int type) {
        saveInt(type, "currentDeviceType");
    }

    public void setSelectedDeviceId(String id) {
        saveString(id, "selectedDeviceId");
    }

    public void setSelectedDeviceDescription(String desc) {
        saveString(desc, "selectedDeviceDescription");
    }

    public void setSelectedDeviceType(int type) {
        saveInt(type, "selectedDeviceType");
    }

    public void setRemoteDeviceSelected(boolean selected) {
        putBoolean(selected, "remoteDeviceSelected");
    }

    /************************************************
     * Energy and currency
     ***********************************************/

    public String getCurrencyCode() {
        return getString("currencyCode");
    }

    public void setCurrencyCode(String code) {
        saveString(code, "currencyCode");
    }

    public void setCurrencyCountry(String country) {
        saveString(country, "currencyCountry");
    }

    public String getCountryCurrencyCode(String key) {
        // getCountryCurrencyCode, getCountryName and getCurrencySymbol read whatever raw key the
        // caller passes, so the caller builds the key; an unknown key gives null.
        return getString(key);
    }

    public String getCountryName(String key) {
        return getString(key);
    }

    public String getCurrencySymbol(String key) {
        return getString(key);
    }

    public void setBillingRate(String rate) {
        saveString(rate, "billingRate");
    }

    public void setElectricityRate(String rate) {
        // setElectricityRate and setElectricRate both store their text into "billingRate".
        setBillingRate(rate);
    }

    public void setElectricRate(String rate) {
        setBillingRate(rate);
    }

    /************************************************
     * Cameras
     ***********************************************/

    public int getCameraIndex(String cameraId) {
        return getInt("cameraIndex::" + cameraId);
    }

    public void setCameraIndex(String cameraId, int index) {
        saveInt(index, "cameraIndex::" + cameraId);
    }

    public String getCameraName() {
        return getString("cameraName");
    }

    public void setCameraDescription(String name) {
        // Writes "cameraName", the entry getCameraName reads. setLocalCameraName and
        // setRemoteCameraName keep their own entries.
        saveString(name, "cameraName");
    }

    public void setLocalCameraName(String name) {
        saveString(name, "localCameraName");
    }

    public void setRemoteCameraName(String name) {
        saveString(name, "remoteCameraName");
    }

    public boolean isCameraRunning() {
        // Reads "cameraActive", which setCameraActive and setLocalCameraActive both write.
        return getBoolean("cameraActive");
    }

    public void setCameraActive(boolean active) {
        putBoolean(active, "cameraActive");
    }

    public void setLocalCameraActive(boolean active) {
        setCameraActive(active);
    }

    public boolean isCameraRestartPending() {
        return getBoolean("cameraRestartPending");
    }

    public boolean isCameraStreamPending() {
        return getBoolean("cameraStreamPending");
    }

    public void setLocalCameraRequested(boolean requested) {
        putBoolean(requested, "localCameraRequested");
    }

    public boolean isViewerPending() {
        return getBoolean("viewerPending");
    }

    public void setViewerActive(boolean active) {
        putBoolean(active, "viewerActive");
    }

    public void setCameraViewerActive(boolean active) {
        // Shares "viewerActive" with setViewerActive. setCameraViewerOpen and setViewerShowing
        // write the different entries "viewerOpen" and "viewerShowing".
        setViewerActive(active);
    }

    public void setCameraViewerOpen(boolean open) {
        putBoolean(open, "viewerOpen");
    }

    public void setViewerShowing(boolean showing) {
        putBoolean(showing, "viewerShowing");
    }

    public void setStreamingActive(boolean active) {
        putBoolean(active, "streamingActive");
    }

    public void setAppInForeground(boolean foreground) {
        putBoolean(foreground, "appInForeground");
    }

    public void setAlarmFlag(boolean alarm) {
        putBoolean(alarm, "alarmFlag");
    }

    public void setAlertShowing(boolean showing) {
        putBoolean(showing, "alertShowing");
    }

    public int getFlashStatus() {
        return getInt("flashStatus");
    }

    public void setFlashStatus(int status) {
        saveInt(status, "flashStatus");
    }

    public void setRecordSeconds(int seconds) {
        saveInt(seconds, "ppc.recordSeconds");
    }

    public int getVideoCount() {
        return getInt("videoCount");
    }

    /**
     * @return the seconds between two motion alerts (60 until the server's value is set)
     */
    public int getMotionNotifyInterval() {
        // The 60 applies only to an absent key: after setMotionAlertPeriodSeconds(0) this returns
        // 0.
        return prefs.getInt("motionAlertPeriod", 60);
    }

    public void setMotionAlertPeriodSeconds(int seconds) {
        saveInt(seconds, "motionAlertPeriod");
    }

    public boolean isBatteryMonitorEnabled() {
        return getBoolean("batteryMonitor");
    }

    public boolean isBatteryMonitoringEnabled() {
        return isBatteryMonitorEnabled();
    }

    public boolean isBleScanEnabled() {
        return getBoolean("bleScan");
    }

    public boolean isVantageEnabled() {
        return getBoolean("vantage");
    }

    public String getRobotMacAddress() {
        return getString("robotAddress");
    }

    public void setRobotAddress(String address) {
        saveString(address, "robotAddress");
    }

    public void setRobotFound(boolean found) {
        putBoolean(found, "robotFound");
    }

    public void setKubiAddress(String address) {
        saveString(address, "kubiAddress");
    }

    public void setKubiDevice(String device) {
        // Stores its argument as the "kubiAddress" entry, the same one setKubiAddress writes.
        setKubiAddress(device);
    }

    public String getIpCameraAddress() {
        return getString("ipCameraAddress");
    }

    public void setIpCameraAddress(String address) {
        saveString(address, "ipCameraAddress");
    }

    public String getIpCameraAdmin() {
        return getString("ipCameraAdmin");
    }

    public void setIpCameraAdmin(String admin) {
        saveString(admin, "ipCameraAdmin");
    }

    public String getIpCameraPassword() {
        return getString("ipCameraPassword");
    }

    public void setIpCameraPassword(String password) {
        saveString(password, "ipCameraPassword");
    }

    public void setIpCameraDdns(String ddns) {
        saveString(ddns, "ipCameraDdns");
    }

    public void setIpCameraPort(String port) {
        saveString(port, "ipCameraPort");
    }

    /************************************************
     * Videos
     ***********************************************/

    public boolean isAutoReplayDisabled() {
        return getBoolean("autoReplayDisabled");
    }

    public void setAutoReplayDisabled(boolean disabled) {
        putBoolean(disabled, "autoReplayDisabled");
    }

    public boolean isAutoPlayEnabled() {
        // Inverse of the stored flag: with nothing stored, autoReplayDisabled reads false and
        // autoplay reads true until setAutoReplayDisabled(true).
        return !isAutoReplayDisabled();
    }

    public void setVideoShowing(boolean showing) {
        putBoolean(showing, "videoShowing");
    }

    /************************************************
     * Screens: first runs, help overlays and states
     ***********************************************/

    public boolean isFirstRun() {
        // Same entry as isFriendsFirstTime with its true default, so setFriendsFirstTime(false)
        // ends the first run for both.
        return isFriendsFirstTime();
    }

    public boolean isFriendsFirstTime() {
        return getBoolean("friendsFirstTime", true);
    }

    public void setFriendsFirstTime(boolean firstTime) {
        putBoolean(firstTime, "friendsFirstTime");
    }

    public void setSplashShown(boolean shown) {
        putBoolean(shown, "splashShown");
    }

    public void setShowIntro(boolean show) {
        putBoolean(show, "showIntro");
    }

    public void setPresenceVisited(boolean visited) {
        putBoolean(visited, "presenceVisited");
    }

    public boolean isRemoteControlHome() {
        // Reads the "presenceVisited" flag setPresenceVisited writes, so it is false until that
        // setter stores true.
        return getBoolean("presenceVisited");
    }

    public boolean allowStateLoss() {
        return getBoolean("allowStateLoss");
    }

    public boolean isMainScreenOpen() {
        return getBoolean("mainScreenOpen");
    }

    public void setLoading(boolean loading) {
        putBoolean(loading, "loading");
    }

    public void setSilentUpdateOn(boolean on) {
        putBoolean(on, "silentUpdate");
    }

    /**
     * The LintAlert set-up waits for the user (who left for the sensor's Wi-Fi): one flag under
     * the names its screens use
     */
    public boolean shouldStartStatus() {
        return isLintAlertSetupPending();
    }

    public boolean isLintAlertSetupPending() {
        return getBoolean("lintAlertSetupPending");
    }

    public void setLintAlertSetupPending(boolean pending) {
        putBoolean(pending, "lintAlertSetupPending");
    }

    public void setLintAlertPaused(boolean paused) {
        // Paused and set-up pending are one flag, so setLintAlertPaused(false) also clears
        // isLintAlertSetupPending and shouldStartStatus.
        setLintAlertSetupPending(paused);
    }

    public void setHelpCompleted(boolean completed) {
        putBoolean(completed, "helpCompleted");
    }

    public void setHelpSeen(boolean seen) {
        // "helpSeen" and "helpCompleted" are separate entries, and shouldShowHelp reads neither;
        // it reads "showHelp".
        putBoolean(seen, "helpSeen");
    }

    public boolean shouldShowHelp() {
        // True until set false; setShowHelp and setShowDevicesHelp both write this entry.
        return getBoolean("showHelp", true);
    }

    public void setShowHelp(boolean show) {
        putBoolean(show, "showHelp");
    }

    public void setShowDevicesHelp(boolean show) {
        setShowHelp(show);
    }

    public boolean isShowHelpOverlay() {
        // Reads "showModesHelp", default true; setShowHelpOverlay and setShowModesHelp both write
        // it.
        return getBoolean("showModesHelp", true);
    }

    public void setShowHelpOverlay(boolean show) {
        putBoolean(show, "showModesHelp");
    }

    public void setShowModesHelp(boolean show) {
        setShowHelpOverlay(show);
    }

    public boolean isShowRemoteHelpOverlay() {
        // Reads "showHomeHelp", default true; setShowRemoteHelpOverlay and setShowHomeHelp both
        // write it.
        return getBoolean("showHomeHelp", true);
    }

    public void setShowRemoteHelpOverlay(boolean show) {
        putBoolean(show, "showHomeHelp");
    }

    public void setShowHomeHelp(boolean show) {
        setShowRemoteHelpOverlay(show);
    }

    public boolean isShowGeofencingHelp() {
        return getBoolean("showGeofencingHelp", true);
    }

    public void setShowGeofencingHelp(boolean show) {
        putBoolean(show, "showGeofencingHelp");
    }

    public boolean shouldShowHelpOverlay() {
        // Reads the camera entry "showCameraHelp", default true, which setShowCameraHelp and
        // setShowCameraOverlay both write.
        return getBoolean("showCameraHelp", true);
    }

    public void setShowCameraHelp(boolean show) {
        putBoolean(show, "showCameraHelp");
    }

    public void setShowCameraOverlay(boolean show) {
        setShowCameraHelp(show);
    }

    public void setShowViewerOverlay(boolean show) {
        // The viewer, rules and video help flags have no getter here. Reading one through
        // getBoolean(key) gives false when unset, unlike the true default of the help getters.
        putBoolean(show, "showViewerHelp");
    }

    public void setShowRulesHelp(boolean show) {
        putBoolean(show, "showRulesHelp");
    }

    public void setShowVideoHelp(boolean show) {
        putBoolean(show, "showVideoHelp");
    }

    public boolean shouldShowDeviceUsage() {
        // Usage shows by default; only a stored false from setShowDeviceUsage hides it.
        return getBoolean("showDeviceUsage", true);
    }

    public void setShowDeviceUsage(boolean show) {
        putBoolean(show, "showDeviceUsage");
    }
}
