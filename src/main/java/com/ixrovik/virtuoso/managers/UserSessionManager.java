/*
 * Keeps the signed-in user's session state in one lazily created singleton, sends the account,
 * location, mode and terms-of-service requests through a CommandDispatcher, and updates that state
 * from the replies. Each request method builds a JSON payload, which always carries the caller's
 * tag, and sends it under a numeric request id. Most calls also hand over one of the model objects
 * held in the fields. Replies arrive in onSuccess and onFailure. These first apply the effects of
 * ids 121, 127 and 246 and then pass every reply to dispatchResult. clear() drops the whole
 * session, and the next getInstance() call builds a fresh one.
 */
package com.ixrovik.virtuoso.managers;

import android.os.Handler;

import com.alibaba.fastjson.JSONException;
import com.alibaba.fastjson.JSONObject;
import com.ixrovik.innogy.R;
import com.ixrovik.presencepro.PPApp;
import com.ixrovik.virtuoso.SessionManager;
import com.ixrovik.virtuoso.dispatchers.CommandDispatcher;
import com.ixrovik.virtuoso.listeners.ResponseListener;
import com.ixrovik.virtuoso.models.PPCountryInfoModel;
import com.ixrovik.virtuoso.models.PPLoginByKeyModel;
import com.ixrovik.virtuoso.models.PPOperationTokenModel;
import com.ixrovik.virtuoso.models.PPSceneChangeResultModel;
import com.ixrovik.virtuoso.models.PPTermsOfServiceModel;
import com.ixrovik.virtuoso.models.PPUIScreenModel;
import com.ixrovik.virtuoso.models.PPUserInfoModel;
import com.ixrovik.virtuoso.models.PPUserInfoServiceModel;
import com.ixrovik.virtuoso.models.PPUserModel;
import com.ixrovik.virtuoso.models.PPUserTotalsModel;
import com.ixrovik.virtuoso.models.userinformations.PPUserInformationBadgeModel;
import com.ixrovik.virtuoso.models.userinformations.PPUserInformationLocationModel;
import com.ixrovik.virtuoso.models.userinformations.PPUserInformationOrganizationModel;
import com.ixrovik.virtuoso.models.userinformations.PPUserInformationServiceModel;
import com.ixrovik.virtuoso.models.userinformations.PPUserInformationUserModel;
import com.ixrovik.virtuoso.requests.ResponseHandler;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class UserSessionManager extends BaseService implements ResponseListener {
    private static final String logTag = UserSessionManager.class.getSimpleName();

    private static UserSessionManager instance = null;

    /**
     * These labels are read from SessionManager's context when the class is first loaded, so
     * SessionManager must already hold a context before anything touches UserSessionManager.
     */
    public static final String homeModeLabel = SessionManager.getInstance().
            getContext().getString(R.string.mode_home_readable);

    public static final String awayModeLabel = SessionManager.getInstance().
            getContext().getString(R.string.mode_away_readable);

    public static final String vacationModeLabel = SessionManager.getInstance().
            getContext().getString(R.string.mode_vacation_readabale);

    public static final String stayModeLabel = SessionManager.getInstance().
            getContext().getString(R.string.mode_stay_readable);

    public static final String sleepModeLabel = SessionManager.getInstance().
            getContext().getString(R.string.mode_sleep_readable);

    public static final String testModeLabel = SessionManager.getInstance().
            getContext().getString(R.string.mode_test_readable);

    public static final String unknownModeLabel = SessionManager.getInstance().
            getContext().getString(R.string.rules_mode_unknown);

    private PPUserModel user;
    private PPUserInfoModel userInfo = null;
    private PPOperationTokenModel operationToken = null;
    private PPUserInformationUserModel userInformationUser = null;
    private List<PPUserInformationLocationModel> locations = null;
    private List<PPUserInformationServiceModel> services = null;
    private List<PPUserInformationBadgeModel> badges = null;
    private List<PPUserInformationOrganizationModel> organizations = null;
    private List<PPCountryInfoModel> countries = null;
    private List<PPTermsOfServiceModel> termsOfService = null;
    private PPUserTotalsModel userTotals = null;
    private PPLoginByKeyModel loginByKey = null;
    private List<PPUIScreenModel> uiScreens = null;
    /**
     * Public and also reachable through its getter and setter; requestSetMode hands this instance
     * to the dispatcher with id 127.
     */
    public  PPSceneChangeResultModel sceneChangeResult;

    /**
     * Becomes true the first time a 121 reply succeeds with a non-empty sUserInfoLoEvent, and
     * stays true until clear().
     */
    private boolean userInfoLoaded = false;
    private boolean syncCompleted = false;
    /**
     * Holds the normalized mode string; "UNKNOWN" matches none of the names, so
     * getCurrentModeLabel returns unknownModeLabel until a mode is set.
     */
    private String currentMode = "UNKNOWN";
    /**
     * Remembers the mode from the last requestSetMode call, so it can be committed once the 127
     * reply succeeds; a later call overwrites an earlier one that is still pending.
     */
    private String pendingMode = "UNKNOWN";

    private UserSessionManager() {
        initModels();
    }

    /**
     * The class lock ensures that concurrent first calls create only one instance; after clear()
     * sets instance to null, the next call builds a new one.
     */
    public static UserSessionManager getInstance() {
        synchronized (UserSessionManager.class) {
            if (instance == null) {
                instance = new UserSessionManager();
            }
        }
        return instance;
    }

    private void initModels() {
        // The dispatcher is built with this instance as its response listener, which is why this
        // class implements ResponseListener.
        client = new CommandDispatcher(new ResponseHandler(this));
        // Initial capacity 2; the map grows as more tagged handlers are registered.
        handlers = new HashMap<>(2);
        user = new PPUserModel();
        loginByKey = new PPLoginByKeyModel();
        userTotals = new PPUserTotalsModel();
        userInfo = new PPUserInfoModel();
        sceneChangeResult = new PPSceneChangeResultModel();
        userInformationUser = new PPUserInformationUserModel();
        operationToken = new PPOperationTokenModel();
        locations = new ArrayList<PPUserInformationLocationModel>();
        services = new ArrayList<PPUserInformationServiceModel>();
        badges = new ArrayList<PPUserInformationBadgeModel>();
        organizations = new ArrayList<PPUserInformationOrganizationModel>();
        countries = new ArrayList<PPCountryInfoModel>();
        termsOfService = new ArrayList<PPTermsOfServiceModel>();
        uiScreens = new ArrayList<PPUIScreenModel>();
    }

    /**
     * Only forces the singleton, and so its dispatcher and empty models, to exist.
     */
    public static void init() { getInstance(); }

    public static void clear() {
        if (instance != null) {
            // Pending requests are cancelled first, while the client and handler map still exist;
            // the client is shut down only after all state has been dropped.
            instance.client.cancelAll();
            instance.handlers.clear();
            instance.userInfoLoaded = false;
            instance.syncCompleted = false;
            instance.sceneChangeResult = null;
            instance.user = null;
            instance.loginByKey = null;
            instance.userInfo = null;
            instance.userTotals = null;
            instance.userInformationUser = null;

            instance.locations.clear();
            instance.locations = null;

            instance.services.clear();
            instance.services = null;

            instance.badges.clear();
            instance.badges = null;

            instance.organizations.clear();
            instance.organizations = null;

            instance.countries.clear();
            instance.countries = null;

            instance.termsOfService.clear();
            instance.termsOfService = null;

            instance.client.shutdown();
            instance.client = null;
            instance.handlers = null;

            // Nulling the singleton makes the next getInstance() start a new session with fresh
            // models instead of reusing this one.
            instance = null;
        }
    }

    private void saveCoordinates() {
        if (null != userInfo) {
            // Coordinates are stored only when both values are non-zero. For example, latitude 0
            // with longitude 10 saves nothing, so a missing fix never overwrites saved values.
            if (userInfo.dLatitude != 0 && userInfo.dLongitude != 0) {
                // Both values are saved under the current user key, so each user keeps separate
                // coordinates.
                PPApp.preferences.setLongitude(PPApp.preferences.getUserKey(), userInfo.dLongitude);
                PPApp.preferences.setLatitude(PPApp.preferences.getUserKey(), userInfo.dLatitude);
            }
        }
    }

    /**
     * Expects userInfo to be non-null; each list is emptied and then set to null, so callers must
     * check for null before reading these lists again.
     */
    public void clearServiceLists() {
        if (userInfo.userInfoServiceList != null) {
            userInfo.userInfoServiceList.clear();
            userInfo.userInfoServiceList = null;
        }

        if (userInfo.userAuthModelList != null) {
            userInfo.userAuthModelList.clear();
            userInfo.userAuthModelList = null;
        }
    }

    /**
     * Applies the side effects for three request ids and then always forwards the reply. 121 (user
     * info) may mark the info as loaded and saves the coordinates. 127 (set mode) commits
     * pendingMode. 246 (full sync) marks the sync as done.
     */
    @Override
    public void onSuccess(int reqid, int extra1, int extra2, Object result, String tag) {
        switch (reqid) {
            case 121:
                // Once loaded, later 121 replies no longer change the flag, but the coordinates
                // are saved again on every success.
                if (!userInfoLoaded) {
                    if (userInfo.sUserInfoLoEvent != null && !userInfo.sUserInfoLoEvent.isEmpty()) {
                        userInfoLoaded = true;
                    }
                }

                saveCoordinates();

                break;

            case 127:
                // The mode changes only after the server has accepted it, so a failed 127 leaves
                // currentMode unchanged.
                setCurrentMode(pendingMode);
                break;

            case 246:
                syncCompleted = true;
                break;
        }

        dispatchResult(reqid, extra1, extra2, result, tag);
    }

    /**
     * No state changes on failure: pendingMode stays unapplied and the flags keep their values
     * before the reply is forwarded.
     */
    @Override
    public void onFailure(int reqid, int extra1, int extra2, Object result, String tag) {
        dispatchResult(reqid, extra1, extra2, result, tag);
    }

    public List<PPCountryInfoModel> getCountries() {
        return countries;
    }

    public PPUserInformationUserModel getUserInformationUser() {
        return userInformationUser;
    }

    public PPUserInfoModel getUserInfo() {
        return userInfo;
    }

    public PPOperationTokenModel getOperationToken() {
        return operationToken;
    }

    public PPUserTotalsModel getUserTotals() {
        return userTotals;
    }

    public List<PPUIScreenModel> getUiScreens() {
        return uiScreens;
    }

    public List<PPTermsOfServiceModel> getTermsOfService() {
        return termsOfService;
    }

    /**
     * Same list as getTermsOfService; requestTosSignatures fills it through request 135.
     */
    public List<PPTermsOfServiceModel> getTosSignatures() { return getTermsOfService(); }

    public List<PPUserInformationLocationModel> getLocations() {
        return locations;
    }

    /**
     * Returns true unconditionally, and supportsLongRecording follows it.
     */
    public boolean isEnabled() {
        return true;
    }

    public boolean supportsLongRecording() { return isEnabled(); }

    /**
     * Returns true as soon as a service named exactly "ProSecurity" or "Avantguard"
     * (case-sensitive) has a positive integer amount. For example, amount "2" returns true. Amount
     * "0" and null amounts are skipped, and "abc" prints a stack trace and the loop goes on.
     * Expects userInfo to be non-null.
     */
    public boolean hasSecurityService() {
        boolean retValue = false;
        if (userInfo.userInfoServiceList != null && userInfo.userInfoServiceList.size() > 0) {
            for (PPUserInfoServiceModel service : userInfo.userInfoServiceList) {
                if (service.sUserServiceName != null) {
                    if (service.sUserServiceName.equals("ProSecurity") ||
                            service.sUserServiceName.equals("Avantguard")) {
                        if (service.sUserServiceAmount != null) {
                            try {
                                int amount = Integer.parseInt(service.sUserServiceAmount);
                                if (amount > 0) {
                                    retValue = true;
                                    break;
                                }
                            } catch (NumberFormatException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }
            }
        }
        return retValue;
    }

    public boolean isUserInfoLoaded() {
        return userInfoLoaded;
    }

    public boolean isSyncCompleted() {
        return syncCompleted;
    }

    /**
     * Compares without regard to case, so a mode stored as "stay" by setCurrentMode still maps to
     * stayModeLabel. A null or unrecognized mode gives unknownModeLabel, because
     * equalsIgnoreCase(null) is false.
     */
    public String getCurrentModeLabel() {
        String sModeLabel = unknownModeLabel;

        if ("HOME".equalsIgnoreCase(currentMode)) {
            sModeLabel = homeModeLabel;
        } else if ("AWAY".equalsIgnoreCase(currentMode)) {
            sModeLabel = awayModeLabel;
        } else if ("VACATION".equalsIgnoreCase(currentMode)) {
            sModeLabel = vacationModeLabel;
        } else if ("SLEEP".equalsIgnoreCase(currentMode)) {
            sModeLabel = sleepModeLabel;
        } else if ("STAY".equalsIgnoreCase(currentMode)) {
            sModeLabel = stayModeLabel;
        } else if ("TEST".equalsIgnoreCase(currentMode)) {
            sModeLabel = testModeLabel;
        }

        return sModeLabel;
    }

    public String getCurrentMode() {
        return currentMode;
    }

    public String getCurrentScene() { return getCurrentMode(); }

    /**
     * Only HOME, AWAY, VACATION and SLEEP are normalized to upper case. Any other value, including
     * STAY, TEST or null, is stored exactly as given.
     */
    public void setCurrentMode(String mode) {
        if ("HOME".equalsIgnoreCase(mode)) {
            currentMode = "HOME";
        } else if ("AWAY".equalsIgnoreCase(mode)) {
            currentMode = "AWAY";
        } else if ("VACATION".equalsIgnoreCase(mode)) {
            currentMode = "VACATION";
        } else if ("SLEEP".equalsIgnoreCase(mode)) {
            currentMode = "SLEEP";
        } else {
            currentMode = mode;
        }
    }

    /**
     * Unlike getCurrentModeLabel, this falls back to homeModeLabel. STAY, TEST, null or unknown
     * names therefore all return the home label.
     */
    public String getModeLabel(String eventName) {
        String sMode = homeModeLabel;

        if ("HOME".equalsIgnoreCase(eventName)) {
            sMode = homeModeLabel;
        } else if ("AWAY".equalsIgnoreCase(eventName)) {
            sMode = awayModeLabel;
        } else if ("VACATION".equalsIgnoreCase(eventName)) {
            sMode = vacationModeLabel;
        } else if ("SLEEP".equalsIgnoreCase(eventName)) {
            sMode = sleepModeLabel;
        }

        return sMode;
    }

    public PPSceneChangeResultModel getSceneChangeResult() {
        return sceneChangeResult;
    }

    public void setSceneChangeResult(PPSceneChangeResultModel sceneChangeResult) {
        this.sceneChangeResult = sceneChangeResult;
    }

    /************************************************
     * Commands
     ***********************************************/

    public void requestFullSync(String tag) {
        // All four sync flags are sent as the string "true". The reply is tied to userTotals under
        // id 246, whose success sets syncCompleted.
        JSONObject jsonObj = new JSONObject();
        try {
            jsonObj.put("devices", "true");
            jsonObj.put("files", "true");
            jsonObj.put("rules", "true");
            jsonObj.put("friends", "true");
            jsonObj.put("TAG", tag);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        client.sendGet(246, jsonObj, userTotals);
    }

    public void requestSetMode(String tag, String modeName) {
        // Set before sending, so onSuccess for 127 can commit it; modeName must be non-null
        // because toUpperCase is called on it below.
        pendingMode = modeName;
        JSONObject jsonObj = new JSONObject();
        try {
            // The target location comes from the stored preferences, not from a parameter.
            jsonObj.put("locationId", PPApp.preferences.getLocationId());
            jsonObj.put("eventName", modeName.toUpperCase());
            jsonObj.put("TAG", tag);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        client.sendPost(127, jsonObj, sceneChangeResult);
    }

    public void requestLogin(String tag, String username, String pwd, String expiry) {
        JSONObject jsonObj = new JSONObject();
        try {
            jsonObj.put("username", username);
            jsonObj.put("password", pwd);
            jsonObj.put("expiry", expiry);
            jsonObj.put("TAG", tag);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // The user model goes with id 110; this request is sent with GET even though it carries
        // the password.
        client.sendGet(110, jsonObj, user);
    }

    public void requestLoginByKey(String tag, String keytype, String clientid, String expiry) {
        JSONObject jsonObj = new JSONObject();
        try {
            jsonObj.put("clientId", clientid);
            jsonObj.put("keyType", keytype);
            jsonObj.put("expiry", expiry);
            jsonObj.put("TAG", tag);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        client.sendGet(111, jsonObj, loginByKey);
    }

    public void requestLogout(String tag) {
        JSONObject jsonObj = new JSONObject();
        try {
            jsonObj.put("TAG", tag);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // Logout is sent without a model, so only the tag travels with id 112.
        client.sendGet(112, jsonObj);
    }

    public void requestRegister(String tag, String email, String pwd, String token, JSONObject userinfo) {
        // Without a prepared payload, the email serves as both username and email and appName is
        // fixed to "smarthome". With a payload, the caller's own JSONObject gets the TAG added to
        // it and is sent as it is.
        if (userinfo == null) {
            JSONObject jsonObj = new JSONObject();
            try {
                jsonObj.put("username", email);
                jsonObj.put("password", pwd);
                jsonObj.put("email", email);
                jsonObj.put("TAG", tag);
                jsonObj.put("appName", "smarthome");
            } catch (JSONException e) {
                e.printStackTrace();
            }

            // The token is passed as an extra argument to sendPost, separate from the JSON body.
            client.sendPost(120, jsonObj, user, token);
        } else {
            userinfo.put("TAG", tag);
            client.sendPost(120, userinfo, user, token);
        }
    }

    public void requestOperationToken(String tag, String tokenType) {
        JSONObject jsonObj = new JSONObject();

        // Each call replaces a non-null token model with a new empty instance, so a model got
        // earlier from getOperationToken is not the one that this request fills.
        if (operationToken != null) {
            operationToken = null;
            operationToken = new PPOperationTokenModel();
        }

        try {
            jsonObj.put("tokenType", tokenType);
            jsonObj.put("TAG", tag);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        client.sendGet(297, jsonObj, operationToken);
    }

    public void requestUserInfo(String tag, String userid, String organizationid) {
        JSONObject jsonObj = new JSONObject();
        try {
            jsonObj.put("userId", userid);
            jsonObj.put("organizationId", organizationid);
            jsonObj.put("TAG", tag);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Id 121 uses the same userInfo instance that onSuccess then reads for sUserInfoLoEvent
        // and coordinates.
        client.sendGet(121, jsonObj, userInfo);
    }

    public void requestUserInfoRefresh(String tag) {
        JSONObject jsonObj = new JSONObject();
        try {
            jsonObj.put("TAG", tag);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // The refresh uses id 141 with the same userInfo model, but only 121 triggers the loaded
        // flag and coordinate saving in onSuccess.
        client.sendGet(141, jsonObj, userInfo);
    }

    public void requestUserProfile(String tag, String userid, String organizationid) {
        JSONObject jsonObj = new JSONObject();
        try {
            jsonObj.put("userId", userid);
            jsonObj.put("organizationId", organizationid);
            jsonObj.put("TAG", tag);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // One profile request (140) carries the user model and four lists, so locations, services,
        // badges and organizations are all requested together.
        client.sendGet(140, jsonObj, userInformationUser, locations,
                services, badges, organizations);
    }

    public void requestUserUpdate(String tag, String userid, String password,
                                  JSONObject userinfoJson) {
        JSONObject jsonObj = new JSONObject();
        try {
            // An empty or null userid is left out of the payload. The password key is always
            // present: "secret" is sent as is, and null or "" becomes "".
            if (userid != null && !userid.isEmpty()) {
                jsonObj.put("userId", userid);
            }

            if (password != null && !password.isEmpty()) {
                jsonObj.put("password", password);
            } else {
                jsonObj.put("password", "");
            }

            // The caller's user-info JSON is nested under "data" rather than merged into the top
            // level.
            jsonObj.put("data", userinfoJson);
            jsonObj.put("TAG", tag);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        client.sendPut(122, jsonObj);
    }

    /**
     * The caller's JSON is sent as is, with no TAG added.
     */
    public void requestLocationAdd(JSONObject locationJson) {
        client.sendPost(125, locationJson);
    }

    public void requestLocationUpdate(JSONObject locationJson) {
        client.sendPut(126, locationJson);
    }

    public void requestSignTermsOfService(String tag) {
        JSONObject jsonObj = new JSONObject();
        try {
            SessionManager session = SessionManager.getInstance();
            // The signature id is the one stored in preferences under "smarthome-tos", so it must
            // have been saved there earlier.
            jsonObj.put("signatureId", session.getPrefs().getSignatureId("smarthome-tos"));
            jsonObj.put("TAG", tag);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        client.sendPut(134, jsonObj);
    }

    public void requestTermsOfService(String tag) {
        JSONObject jsonObj = new JSONObject();
        try {
            jsonObj.put("TAG", tag);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        client.sendGet(135, jsonObj, termsOfService);
    }

    public void requestCountries(String tag) {
        JSONObject jsonObj = new JSONObject();
        try {
            jsonObj.put("TAG", tag);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Uses id 139 with the countries list that getCountries returns.
        client.sendGet(139, jsonObj, countries);
    }

    public void requestUiScreens(String tag, String appName, String version) {
        JSONObject jsonObj = new JSONObject();
        try {
            jsonObj.put("appName", appName);
            jsonObj.put("version", version);
            jsonObj.put("TAG", tag);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // The UI screen definitions are requested per app name and version and tied to the
        // uiScreens list.
        client.sendGet(245, jsonObj, uiScreens);
    }

    public void requestPasswordReset(String tag, String sEmail){
        JSONObject jsonObj = new JSONObject();
        try {
            jsonObj.put("username", sEmail);
            // Sends the username with the fixed forward value "p" under id 131, with no model to
            // fill.
            jsonObj.put("forward", "p");
            jsonObj.put("TAG", tag);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        client.sendGet(131, jsonObj);
    }

    /************************************************
     * Other names the callers use for the methods above
     ***********************************************/

    public void addHandler(Handler handler, String tag) { registerHandler(handler, tag); }

    /**
     * These methods only delegate. The handler methods go through BaseService's registration by
     * tag, and the tag given here is the one the request methods put under "TAG".
     */
    public void addListener(Handler handler, String tag) { registerHandler(handler, tag); }

    public void removeHandler(String tag) { unregisterHandler(tag); }

    public void removeListener(String tag) { unregisterHandler(tag); }

    public void login(String tag, String username, String pwd, String expiry) { requestLogin(tag, username, pwd, expiry); }

    public void requestLoginByUsername(String tag, String username, String pwd, String expiry) { requestLogin(tag, username, pwd, expiry); }

    public void requestLoginKey(String tag, String keytype, String clientid, String expiry) { requestLoginByKey(tag, keytype, clientid, expiry); }

    public void postNewUserAndLocation(String tag, String email, String pwd, String token, JSONObject userinfo) { requestRegister(tag, email, pwd, token, userinfo); }

    public void requestUserInformation(String tag, String userid, String organizationid) { requestUserProfile(tag, userid, organizationid); }

    /** The locations come with the user profile (140). */
    public void requestLocations(String tag) { requestUserProfile(tag, null, null); }

    /**
     * Uses request 141, not 121, so it neither sets userInfoLoaded nor saves coordinates.
     */
    public void refreshUserInfo(String tag) { requestUserInfoRefresh(tag); }

    public void addLocation(JSONObject locationJson) { requestLocationAdd(locationJson); }

    /**
     * A scene change is the same as a mode change: it also goes through pendingMode and id 127.
     */
    public void requestChangeScene(String tag, String modeName) { requestSetMode(tag, modeName); }

    public void requestTosSignatures(String tag) { requestTermsOfService(tag); }

    /**
     * Shares the countries list and id 139 with requestCountries.
     */
    public void requestCountryInfo(String tag) { requestCountries(tag); }
}
