package com.ixrovik.virtuoso.managers;

import android.os.Handler;

import com.alibaba.fastjson.JSONException;
import com.alibaba.fastjson.JSONObject;
import com.ixrovik.virtuoso.SessionManager;
import com.ixrovik.virtuoso.listeners.ResponseListener;
import com.ixrovik.virtuoso.models.PPUserPropertyModel;

import java.util.ArrayList;
import java.util.List;

/**
 * {@link ConfigManager}
 * The service class to manage communication with controller about system properties (200) and
 * the user's properties (201, 203). User properties come back named "ppc.api." + the name they
 * were set with, e.g. "ppc.api.user-time".
 */
public class ConfigManager extends BaseService implements ResponseListener {

    private static final String TAG = ConfigManager.class.getSimpleName();
    private static ConfigManager instance = null;

    /** The user properties, filled by 201. */
    private ArrayList<PPUserPropertyModel> userProperties = null;

    /**
     * Creates a new {@link ConfigManager} instance with response callback
     */
    private ConfigManager() {

        this.initModels();
    }

    public static ConfigManager getInstance() {
        synchronized (ConfigManager.class) {
            if (instance == null) {
                instance = new ConfigManager();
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
        synchronized (ConfigManager.class) {
            if (instance != null) {
                instance.stop();
                instance = null;
            }
        }
    }

    /**
     * Start the service and creates the model arrays
     */
    private void initModels() {

        this.start(this);
        userProperties = new ArrayList<PPUserPropertyModel>();
    }

    @Override
    public void onSuccess(int what, int arg1, int arg2, Object obj, String tag) {

        dispatchResult(what, arg1, arg2, obj, tag);
    }

    @Override
    public void onFailure(int what, int arg1, int arg2, Object obj, String tag) {

        dispatchResult(what, arg1, arg2, obj, tag);
    }

    /**
     * Request a system property; the reply's obj is its value as a String, and the value is also
     * stored as the system property of that name
     *
     * @param keyTag a string of custom id for the handler
     * @param name   the property name, e.g. "smarthome-tos"
     */
    public void requestProperty(final String keyTag, final String name) {

        JSONObject jsonObj = new JSONObject();

        try {
            jsonObj.put("name", name);
            jsonObj.put("TAG", keyTag);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        client.sendGet(200, jsonObj);
    }

    /**
     * Request all user properties
     *
     * @param keyTag a string of custom id for the handler
     */
    public void requestUserProperties(final String keyTag) {

        requestUserProperty(keyTag, null);
    }

    /**
     * Request the user properties; the reply's obj is the value of the named one as a String
     *
     * @param keyTag a string of custom id for the handler
     * @param name   the property name, e.g. "user-time", or null
     */
    public void requestUserProperty(final String keyTag, final String name) {

        JSONObject jsonObj = new JSONObject();

        // The parser appends, so the list is emptied first; it stays the same object.
        userProperties.clear();

        try {
            jsonObj.put("name", name);
            jsonObj.put("TAG", keyTag);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        client.sendGet(201, jsonObj, userProperties);
    }

    /**
     * Set a user property
     *
     * @param keyTag a string of custom id for the handler
     * @param name   the property name, e.g. "user-time"
     * @param value  the value, e.g. "24"
     */
    public void updateUserProperty(final String keyTag, final String name, final String value) {

        JSONObject jsonObj = new JSONObject();

        try {
            jsonObj.put("name", name);
            jsonObj.put("value", value);
            jsonObj.put("TAG", keyTag);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        client.sendPut(203, jsonObj);
    }

    /**
     * Signs the terms of service, like {@link UserSessionManager#requestSignTermsOfService}
     *
     * @param keyTag a string of custom id for the handler
     * @param name   the terms, e.g. "smarthome-tos"
     */
    public void signTerms(final String keyTag, final String name) {

        JSONObject jsonObj = new JSONObject();

        try {
            jsonObj.put("signatureId", SessionManager.getInstance().getPrefs().getSignatureId(name));
            jsonObj.put("TAG", keyTag);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        client.sendPut(134, jsonObj);
    }

    /**
     * Requests are sent at once and none is held for a page, so there is nothing to clear
     *
     * @param keyTag a string of custom id for the handler
     * @param unused always null
     */
    public void clearRequests(final String keyTag, final Object unused) {
    }

    /**
     * No analytics service is part of this SDK, so nothing is sent
     *
     * @param keyTag a string of custom id for the handler
     * @param unused always null
     */
    public void trackScreen(final String keyTag, final Object unused) {
    }

    /**
     * Gets the user properties of the last 201 reply
     *
     * @return the live list
     */
    public List<PPUserPropertyModel> getUserProperties() {

        return userProperties;
    }

    /**
     * Gets a user property of the last 201 reply
     *
     * @param name the full name, e.g. "ppc.api.user-temperature"
     * @return the value, or null
     */
    public String getUserProperty(final String name) {

        String value = null;
        for (PPUserPropertyModel property : userProperties) {
            if (property.sName != null && property.sName.equals(name)) {
                value = property.sValue;
            }
        }
        return value;
    }

    /**
     * Gets the keypad PIN codes among the user properties
     *
     * @return a new list of the numeric and duress codes that are set
     */
    public List<String> getPinCodes() {

        List<String> pins = new ArrayList<String>();
        for (String name : new String[]{"ppc.api.numericCode", "ppc.api.duressCode"}) {
            String pin = getUserProperty(name);
            if (pin != null && !pin.isEmpty()) {
                pins.add(pin);
            }
        }
        return pins;
    }

    /************************************************
     * Other names the callers use for the methods above
     ***********************************************/

    public void addHandler(Handler handler, String tag) { registerHandler(handler, tag); }

    public void addListener(Handler handler, String tag) { registerHandler(handler, tag); }

    public void addResponseHandler(Handler handler, String tag) { registerHandler(handler, tag); }

    public void registerListener(Handler handler, String tag) { registerHandler(handler, tag); }

    public void removeHandler(String tag) { unregisterHandler(tag); }

    public void removeListener(String tag) { unregisterHandler(tag); }

    public void removeResponseHandler(String tag) { unregisterHandler(tag); }

    public void requestSystemProperty(String tag, String name) { requestProperty(tag, name); }

    public void requestConfigValue(String tag, String name) { requestProperty(tag, name); }

    public void requestUpdateUserProperty(String tag, String name, String value) { updateUserProperty(tag, name, value); }

    public String getValue(String name) { return getUserProperty(name); }

    public String getString(String name) { return getUserProperty(name); }
}
