package com.ixrovik.virtuoso.managers;

import android.os.Handler;

import com.alibaba.fastjson.JSONException;
import com.alibaba.fastjson.JSONObject;
import com.ixrovik.virtuoso.listeners.ResponseListener;
import com.ixrovik.virtuoso.models.PPServicePlanModel;
import com.ixrovik.virtuoso.models.PPServicePlanSubscriptionModel;

import java.util.ArrayList;
import java.util.List;

/**
 * {@link DeviceStore}
 * The service class to manage communication with controller about the software store: the
 * service plans and the user's subscriptions to them (238), and their cancellation (242). What the
 * user has paid for is only what the server says.
 */
public class DeviceStore extends BaseService implements ResponseListener {

    private static final String TAG = DeviceStore.class.getSimpleName();
    private static DeviceStore instance = null;

    public final String PRO_VIDEO_SERVICE_NAME = "Pro Video";
    public final String PRO_SECURITY_SERVICE_NAME = "Pro Security";
    public final String FREE_USER = "Free";

    /** The service plans with the user's subscriptions, filled by 238. */
    private ArrayList<PPServicePlanModel> servicePlans = null;

    /**
     * Creates a new {@link DeviceStore} instance with response callback
     */
    private DeviceStore() {

        this.initModels();
    }

    public static DeviceStore getInstance() {
        synchronized (DeviceStore.class) {
            if (instance == null) {
                instance = new DeviceStore();
            }
        }
        return instance;
    }

    /**
     * Stops the service and drops its models; the next getInstance starts a new one
     */
    public static void clear() {
        synchronized (DeviceStore.class) {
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
        servicePlans = new ArrayList<PPServicePlanModel>();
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
     * Request the service plans and the user's subscriptions
     *
     * @param keyTag a string of custom id for the handler
     */
    public void requestSoftwareSubscriptions(final String keyTag) {

        JSONObject jsonObj = new JSONObject();

        try {
            jsonObj.put("TAG", keyTag);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        client.sendGet(238, jsonObj, servicePlans);
    }

    /**
     * Cancel a subscription
     *
     * @param keyTag         a string of custom id for the handler
     * @param subscriptionId the subscription
     */
    public void cancelSubscription(final String keyTag, final String subscriptionId) {

        JSONObject jsonObj = new JSONObject();

        try {
            jsonObj.put("subscriptionId", subscriptionId);
            jsonObj.put("TAG", keyTag);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        client.remove(242, jsonObj);
    }

    public List<PPServicePlanModel> getServicePlans() {

        return servicePlans;
    }

    /**
     * True if the user has a subscription to the named plan
     *
     * @param serviceName e.g. "Pro Video"
     */
    public boolean hasSubscription(final String serviceName) {

        return findSubscription(serviceName) != null;
    }

    /**
     * True if the user has a subscription to any plan
     */
    public boolean hasSubscription() {

        for (PPServicePlanModel plan : servicePlans) {
            if (plan.getSubscriptionList() != null && !plan.getSubscriptionList().isEmpty()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Gets the id of the user's subscription to the named plan, or 0
     *
     * @param serviceName e.g. "Pro Video"
     */
    public int getSubscriptionId(final String serviceName) {

        PPServicePlanSubscriptionModel subscription = findSubscription(serviceName);
        return subscription != null ? subscription.nSubscriptionId : 0;
    }

    /**
     * Gets the user's pro type: 1 Pro Video, 2 Pro Security, 0 free
     */
    public int getProUserType() {

        if (hasSubscription(PRO_VIDEO_SERVICE_NAME)) {
            return 1;
        } else if (hasSubscription(PRO_SECURITY_SERVICE_NAME)) {
            return 2;
        }
        return 0;
    }

    /**
     * Gets the security state of the modes: 2 (armed and disarmed modes) with a Pro Security
     * subscription, 0 otherwise
     */
    public int getArmedState() {

        return hasSubscription(PRO_SECURITY_SERVICE_NAME) ? 2 : 0;
    }

    private PPServicePlanSubscriptionModel findSubscription(final String serviceName) {

        for (PPServicePlanModel plan : servicePlans) {
            if (serviceName.equals(plan.getServiceName()) && plan.getSubscriptionList() != null
                    && !plan.getSubscriptionList().isEmpty()) {
                return plan.getSubscriptionList().get(0);
            }
        }
        return null;
    }

    /************************************************
     * Other names the callers use for the methods above
     ***********************************************/

    public void addHandler(Handler handler, String tag) { registerHandler(handler, tag); }

    public void addListener(Handler handler, String tag) { registerHandler(handler, tag); }

    public void removeHandler(String tag) { unregisterHandler(tag); }

    public void removeListener(String tag) { unregisterHandler(tag); }

    public void requestEvents(String tag) { requestSoftwareSubscriptions(tag); }

    public void requestDevices(String tag) { requestSoftwareSubscriptions(tag); }

    public void requestCancelSubscription(String tag, String subscriptionId) { cancelSubscription(tag, subscriptionId); }

    public List<PPServicePlanModel> getServicePlanList() { return getServicePlans(); }
}
