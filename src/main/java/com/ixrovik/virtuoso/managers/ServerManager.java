package com.ixrovik.virtuoso.managers;

import android.os.Handler;

import com.alibaba.fastjson.JSONException;
import com.alibaba.fastjson.JSONObject;
import com.ixrovik.virtuoso.SessionManager;
import com.ixrovik.virtuoso.listeners.ResponseListener;
import com.ixrovik.virtuoso.models.PPConnectionSettingsModel;
import com.ixrovik.virtuoso.models.PPServerInformationModel;

import java.util.ArrayList;
import java.util.List;

/**
 * {@link ServerManager}
 * The service class to manage communication with controller about the cloud settings (102): the
 * device-io and streaming servers a device talks to
 */
public class ServerManager extends BaseService implements ResponseListener {

    private static final String TAG = ServerManager.class.getSimpleName();
    private static ServerManager instance = null;

    private ArrayList<PPConnectionSettingsModel> connectionSettings = null;

    /**
     * Creates a new {@link ServerManager} instance with response callback
     */
    private ServerManager() {

        this.initModels();
    }

    public static ServerManager getInstance() {
        synchronized (ServerManager.class) {
            if (instance == null) {
                instance = new ServerManager();
            }
        }
        return instance;
    }

    /**
     * Start the service and creates the model arrays
     */
    private void initModels() {

        this.start(this);
        connectionSettings = new ArrayList<PPConnectionSettingsModel>();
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
     * Request the cloud settings for a device
     *
     * @param keyTag   a string of custom id for the handler
     * @param deviceId the device
     * @param unused   always null
     */
    public void requestCloudSettings(final String keyTag, final String deviceId, final Object unused) {

        JSONObject jsonObj = new JSONObject();

        try {
            jsonObj.put("deviceId", deviceId);
            jsonObj.put("TAG", keyTag);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        client.sendGet(102, jsonObj, connectionSettings);
    }

    public List<PPConnectionSettingsModel> getConnectionSettings() {

        return connectionSettings;
    }

    /**
     * Gets the device-io host, with its scheme, e.g. "https://host"; the stored one until the
     * cloud settings have come
     */
    public String getHostName() {

        PPServerInformationModel server = findServer("deviceio");
        return server != null ? hostOf(server) : SessionManager.getInstance().getPrefs().getDeviceIoHost();
    }

    public String getPort() {

        PPServerInformationModel server = findServer("deviceio");
        return server != null ? server.getPort() : SessionManager.getInstance().getPrefs().getDeviceIoPort();
    }

    /**
     * Gets the streaming host, with its scheme, or null until the cloud settings have come
     */
    public String getAltHostName() {

        PPServerInformationModel server = findServer("streaming");
        return server != null ? hostOf(server) : null;
    }

    public String getAltPort() {

        PPServerInformationModel server = findServer("streaming");
        return server != null ? server.getPort() : null;
    }

    private PPServerInformationModel findServer(final String type) {

        for (PPConnectionSettingsModel settings : connectionSettings) {
            if (settings.getServerInformation() != null) {
                for (PPServerInformationModel server : settings.getServerInformation()) {
                    if (type.equals(server.getType())) {
                        return server;
                    }
                }
            }
        }
        return null;
    }

    private static String hostOf(final PPServerInformationModel server) {

        return ("true".equalsIgnoreCase(server.getSsl()) ? "https://" : "http://") + server.getHost();
    }

    /************************************************
     * Other names the callers use for the methods above
     ***********************************************/

    public void addHandler(Handler handler, String tag) { registerHandler(handler, tag); }

    public void addListener(Handler handler, String tag) { registerHandler(handler, tag); }

    public void removeHandler(String tag) { unregisterHandler(tag); }

    public void removeListener(String tag) { unregisterHandler(tag); }

    public void requestHostInformation(String tag, String deviceId, Object unused) { requestCloudSettings(tag, deviceId, unused); }

    public void requestServerInfo(String tag, String deviceId, Object unused) { requestCloudSettings(tag, deviceId, unused); }
}
