package com.ixrovik.virtuoso.managers;

import android.os.Handler;

import com.alibaba.fastjson.JSONException;
import com.alibaba.fastjson.JSONObject;
import com.ixrovik.virtuoso.SessionManager;
import com.ixrovik.virtuoso.listeners.ResponseListener;
import com.ixrovik.virtuoso.models.PPNotificationSubscriptions;
import com.ixrovik.virtuoso.models.PPUserInfoModel;

import java.util.ArrayList;

/**
 * {@link NotificationService}
 * The service class to manage communication with controller about notification subscriptions
 *
 */
public class NotificationService extends BaseService implements ResponseListener {

    private static final String TAG = NotificationService.class.getSimpleName();

    private static NotificationService instance = null;
    private PPUserInfoModel userInfo = null;
    private ArrayList<PPNotificationSubscriptions> subscriptions = null;

    /**
     * Creates a new {@link NotificationService} instance with response callback
     */
    private NotificationService() {

        this.initModels();
    }

    public static NotificationService getInstance() {
        synchronized (NotificationService.class) {
            if (instance == null) {
                instance = new NotificationService();
            }
        }
        return instance;
    }

    /**
     * Start the service and creates the model arrays
     */
    private void initModels() {
        // start must come first so client and handlers exist before any request. This service is
        // its own listener.
        this.start(this);
        subscriptions = new ArrayList<PPNotificationSubscriptions>();
        userInfo = new PPUserInfoModel();
    }

    @Override
    public void onSuccess(int what, int arg1, int arg2, Object obj, String tag) {
        // Success and failure are forwarded unchanged; handlers check arg1 for 1 to tell success.
        dispatchResult(what, arg1, arg2, obj, tag);
    }

    @Override
    public void onFailure(int what, int arg1, int arg2, Object obj, String tag) {
        dispatchResult(what, arg1, arg2, obj, tag);
    }

    /**
     * Register the device to start receiving notifications
     *
     * @param keyTag a string of custom id for the handler
     */
    public void registerDevice(final String keyTag) {

        JSONObject jsonObj = new JSONObject();

        try {
            jsonObj.put("appName", "androidPresence");
            // Needs a SessionManager instance. The registration id comes from the device store and
            // is sent as stored.
            jsonObj.put("registrationId", SessionManager.getInstance().getPrefs().getRegistrationId());
            jsonObj.put("TAG", keyTag);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        client.submit(178, jsonObj);
    }

    /**
     * Deregister device and stop receiving notifications
     *
     * @param keyTag a string of custom id for the handler
     */
    public void unregisterDevice(final String keyTag) {

        JSONObject jsonObj = new JSONObject();

        try {
            // Sends the same stored registration id that registerDevice sent.
            jsonObj.put("registrationId", SessionManager.getInstance().getPrefs().getRegistrationId());
            jsonObj.put("TAG", keyTag);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        client.remove(179, jsonObj);
    }

    /**
     * Request notification subscriptions
     *
     * @param keyTag a string of custom id for the handler
     */
    public void requestSubscriptions(final String keyTag) {

        JSONObject jsonObj = new JSONObject();

        if (subscriptions != null) {
            // The list is cleared in place, so a list obtained from getSubscriptions empties at
            // once, before any response arrives.
            subscriptions.clear();
        }

        try {
            jsonObj.put("TAG", keyTag);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // The same list object is passed to the fetch, so getSubscriptions keeps returning this
        // instance.
        client.fetch(176, jsonObj, subscriptions);
    }

    /**
     * Updates notification subscriptions
     *
     * @param keyTag           a string of custom id for the handler
     * @param notificationJson the subscriptions json
     */
    public void updateSubscription(final String keyTag, JSONObject notificationJson) {

        try {
            // Adds the tag to the caller's own JSON object, which changes it.
            notificationJson.put("TAG", keyTag);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // The result goes into userInfo, which nothing in this class exposes.
        client.submitForResult(177, notificationJson, userInfo);
    }

    /**
     * Gets the user notification subscription
     *
     * @return the list of notification subscriptions
     */
    public ArrayList<PPNotificationSubscriptions> getSubscriptions() {

        // Returns the live list, not a copy.
        return subscriptions;
    }

    /************************************************
     * Other names the callers use for the methods above
     ***********************************************/

    public void addListener(Handler handler, String tag) { registerHandler(handler, tag); }

    public void removeListener(String tag) { unregisterHandler(tag); }

    public void requestDeleteNotificationRegistration(String tag) { unregisterDevice(tag); }
}
