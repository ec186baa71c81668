package com.ixrovik.virtuoso.managers;

import com.alibaba.fastjson.JSONException;
import com.alibaba.fastjson.JSONObject;
import com.ixrovik.virtuoso.listeners.ResponseListener;
import com.ixrovik.virtuoso.models.PPCallCenterAlertsDeviceModel;
import com.ixrovik.virtuoso.models.PPCallCenterModel;

import java.util.ArrayList;

/**
 * {@link CallCenterService}
 * The service class to manage communication with controller about Call Center(s)
 *
 */
public class CallCenterService extends BaseService implements ResponseListener {

    private static final String TAG = CallCenterService.class.getSimpleName();
    private static CallCenterService instance = null;
    /**
     * The models are static but assigned in initModels, so constructing the service resets them.
     */
    private static PPCallCenterModel callCenterModel = null;
    private static ArrayList<PPCallCenterModel> callCenterModels = null;
    private static ArrayList<PPCallCenterAlertsDeviceModel> alertDeviceModels = null;

    public final int stateIdle = 0;
    public final int stateBusy = 1;
    public final int stateReady = 2;
    public final int stateError = 3;
    public final int stateOffline = 4;
    public final int stateUnknown = 5;

    public final int modeNone = 0;
    public final int modeSingle = 1;
    public final int modeMulti = 2;
    public final int modeAll = 3;

    /**
     * Creates a new {@link CallCenterService} instance with {@link ResponseListener} callback
     */
    private CallCenterService() {

        // start(this) makes this service its own listener. Every response passes through onSuccess
        // or onFailure into dispatchResult.
        this.initModels();
    }

    public static CallCenterService getInstance() {
        synchronized (CallCenterService.class) {
            if (instance == null) {
                instance = new CallCenterService();
            }
        }
        return instance;
    }

    @Override
    public void onSuccess(int what, int arg1, int arg2, Object obj, String tag) {

        // Success and failure are forwarded identically; handlers tell them apart by arg1, where 1
        // means success.
        dispatchResult(what, arg1, arg2, obj, tag);
    }

    @Override
    public void onFailure(int what, int arg1, int arg2, Object obj, String tag) {

        dispatchResult(what, arg1, arg2, obj, tag);
    }

    /**
     * Start the service and creates the model arrays
     */
    private void initModels() {

        this.start(this);
        callCenterModel = new PPCallCenterModel();
        callCenterModels = new ArrayList<PPCallCenterModel>();
        alertDeviceModels = new ArrayList<PPCallCenterAlertsDeviceModel>();
    }

    /**
     * Request call center data
     *
     * @param keyTag a string of custom id for the handler
     */
    public void requestCallCenter(final String keyTag) {

        JSONObject jsonObj = new JSONObject();

        // A new model is made for each request. References obtained earlier from
        // getCallCenterModel keep the old data.
        if (callCenterModel != null) {
            callCenterModel = null;
            callCenterModel = new PPCallCenterModel();
        }

        try {
            // ResponseHandler reads a "TAG" entry from message data and passes it on as the
            // routing tag for dispatchResult.
            jsonObj.put("TAG", keyTag);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        client.fetch(136, jsonObj, callCenterModel);
    }

    /**
     * Update the call center data
     *
     * @param keyTag           a string of custom id for the handler
     * @param jsonObjCallCenter the updated call center json
     */
    public void updateCallCenter(final String keyTag, JSONObject jsonObjCallCenter) {

        try {
            // Adds the tag to the caller's own JSON object, which changes it.
            jsonObjCallCenter.put("TAG", keyTag);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        client.submit(137, jsonObjCallCenter);
    }

    /**
     * Get the model for call center data
     * @return the call center model
     */
    public PPCallCenterModel getCallCenterModel() {

        // May return a different object after each requestCallCenter call.
        return callCenterModel;
    }
}
