package com.ixrovik.virtuoso.managers;

import android.os.Handler;

import com.alibaba.fastjson.JSONException;
import com.alibaba.fastjson.JSONObject;
import com.ixrovik.virtuoso.listeners.ResponseListener;
import com.ixrovik.virtuoso.models.PPCountryInfoModel;
import com.ixrovik.virtuoso.models.PPThirdpartyApplicationsModel;

import java.util.ArrayList;

/**
 * {@link CountryManager}
 * The service class to manage communication with controller about countries (139) and the
 * supported third-party applications (280)
 */
public class CountryManager extends BaseService implements ResponseListener {

    private static final String TAG = CountryManager.class.getSimpleName();
    private static CountryManager instance = null;

    private ArrayList<PPCountryInfoModel> countries = null;
    private ArrayList<PPThirdpartyApplicationsModel> thirdPartyApplications = null;

    /**
     * Creates a new {@link CountryManager} instance with response callback
     */
    private CountryManager() {

        this.initModels();
    }

    public static CountryManager getInstance() {
        synchronized (CountryManager.class) {
            if (instance == null) {
                instance = new CountryManager();
            }
        }
        return instance;
    }

    /**
     * Start the service and creates the model arrays
     */
    private void initModels() {

        this.start(this);
        countries = new ArrayList<PPCountryInfoModel>();
        thirdPartyApplications = new ArrayList<PPThirdpartyApplicationsModel>();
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
     * Request the countries with their states and time zones
     *
     * @param keyTag a string of custom id for the handler
     */
    public void requestCountries(final String keyTag) {

        JSONObject jsonObj = new JSONObject();

        try {
            jsonObj.put("TAG", keyTag);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        client.sendGet(139, jsonObj, countries);
    }

    /**
     * Request the supported third-party applications
     *
     * @param keyTag a string of custom id for the handler
     */
    public void requestThirdPartyApplications(final String keyTag) {

        JSONObject jsonObj = new JSONObject();

        try {
            jsonObj.put("TAG", keyTag);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        client.sendGet(280, jsonObj, thirdPartyApplications);
    }

    public ArrayList<PPCountryInfoModel> getCountries() {

        return countries;
    }

    public ArrayList<PPThirdpartyApplicationsModel> getThirdPartyApplications() {

        return thirdPartyApplications;
    }

    /************************************************
     * Other names the callers use for the methods above
     ***********************************************/

    public void addResponseHandler(Handler handler, String tag) { registerHandler(handler, tag); }

    public void removeResponseHandler(String tag) { unregisterHandler(tag); }

    public void requestSupportedThirdPartyApps(String tag) { requestThirdPartyApplications(tag); }

    public ArrayList<PPThirdpartyApplicationsModel> getThirdPartyApps() { return getThirdPartyApplications(); }
}
