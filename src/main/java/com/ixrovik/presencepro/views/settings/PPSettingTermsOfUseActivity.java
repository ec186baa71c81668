/*
 * Shows the terms-of-use page from the server in a WebView. Depending on launch extras, it also
 * lets the user accept the terms, or continues a sign-up by logging in and registering this
 * device. Requests go through the UserSessionManager and DeviceManager singletons, and their
 * results reach onSuccess and onFailure through a ResponseHandler that is registered while the
 * activity is resumed. Successes step through the chain: login, user info, an optional default
 * location, countries, device registration and gateway default parameters. A failure at any of
 * those steps sets needsSignIn, and signing the terms then leaves for the sign-in screen or the
 * main activity depending on that flag. Each page start shows the progress dialog, and responses
 * and checkAllLoaded dismiss it.
 */
package com.ixrovik.presencepro.views.settings;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.alibaba.fastjson.JSONObject;
import com.ixrovik.innogy.R;
import com.ixrovik.presencepro.CommonDialog;
import com.ixrovik.presencepro.PPApp;
import com.ixrovik.presencepro.PresenceActivity;
import com.ixrovik.presencepro.util.Logger;
import com.ixrovik.presencepro.views.PPSignInActivity;
import com.ixrovik.virtuoso.AppUtils;
import com.ixrovik.virtuoso.listeners.ResponseListener;
import com.ixrovik.virtuoso.managers.DeviceManager;
import com.ixrovik.virtuoso.managers.UserSessionManager;
import com.ixrovik.virtuoso.models.PPDeviceRegistrationInfoModel;
import com.ixrovik.virtuoso.models.PPUserInfoModel;
import com.ixrovik.virtuoso.requests.ResponseHandler;

public class PPSettingTermsOfUseActivity extends Activity implements ResponseListener {
    private static final String TAG = PPSettingTermsOfUseActivity.class.getSimpleName();

    private Button settingsButton;
    private Button agreeButton;
    private LinearLayout backgroundLayout;
    private WebView webView;
    /**
     * When true, the support mail link is loaded in the WebView like any other link instead of
     * being handed to a mail app.
     */
    private boolean mailtoDisabled = false;
    /**
     * Set from the terms_of_service extra; when true the agree button replaces the settings
     * button, and agreeing sends the sign request.
     */
    private boolean termsOfService = false;

    /**
     * Set from the PPC_REGISTER_JUMPTO_TERMS extra; when true initViews starts the login chain and
     * checkAllLoaded waits for two events instead of one.
     */
    private boolean registerJumpToTerms = false;
    /**
     * Starts false and is set only by a failed chain request; startNextActivity reads it to choose
     * the sign-in screen over the main activity.
     */
    private boolean needsSignIn = false;
    private int readyCount = 0;

    /**
     * Replaced by the manager's copy when user info arrives; its location count decides whether a
     * default location is added first.
     */
    private PPUserInfoModel userInfo = null;

    /**
     * Built with this activity as its listener and handed to both managers under TAG in onResume.
     */
    private final ResponseHandler handler = new ResponseHandler(this);

    private final UserSessionManager userManager = UserSessionManager.getInstance();
    private final DeviceManager deviceManager = DeviceManager.getInstance();

    /**
     * Built once in initViews and reused by onRestart, so a page that could not load for lack of
     * network is tried again when the user comes back.
     */
    private StringBuilder termsUrl = null;

    @Override
    protected void onRestart() {
        super.onRestart();

        // termsUrl is already set here because onCreate ran initViews before the activity could be
        // stopped and restarted.
        webView.loadUrl(termsUrl.toString());
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Registered under the same TAG that onPause unregisters, so each resume and pause form a
        // pair.
        userManager.registerHandler(handler, TAG);
        deviceManager.registerHandler(handler, TAG);
    }

    @Override
    protected void onPause() {
        super.onPause();

        userManager.unregisterHandler(TAG);
        deviceManager.unregisterHandler(TAG);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.setting_terms_of_use);

        initViews();
    }

    @Override
    public void onBackPressed() {

        // Steps back through pages visited inside the WebView before leaving the screen.
        if (webView.canGoBack()) {
            webView.goBack();
        } else {
            finish();
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        RelativeLayout m_rlTitleBar = (RelativeLayout)findViewById(R.id.rl_setting_terms_titlebar);
        LinearLayout.LayoutParams pCtr = (LinearLayout.LayoutParams) m_rlTitleBar.getLayoutParams();

        // The title bar is 52 dp tall in landscape and 54 dp in portrait; any other orientation
        // value leaves it unchanged, and the existing layout params object is changed in place.
        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE){
            pCtr.height = AppUtils.dpToPx(this, 52.0);

        }else if(newConfig.orientation == Configuration.ORIENTATION_PORTRAIT){
            pCtr.height = AppUtils.dpToPx(this, 54.0);
        }
    }

    public void initViews() {
        Intent intent = getIntent();
        termsOfService = intent.getBooleanExtra("terms_of_service", false);
        registerJumpToTerms = intent.getBooleanExtra("PPC_REGISTER_JUMPTO_TERMS", false);

        settingsButton = (Button)findViewById(R.id.btnsettings);
        settingsButton.setOnClickListener(clickListener);

        userInfo = new PPUserInfoModel();

        // The agree button is looked up only here, so agreeButton stays null unless
        // terms_of_service is true.
        if (termsOfService){
            agreeButton = (Button)findViewById(R.id.btnagree);
            agreeButton.setVisibility(Button.VISIBLE);
            settingsButton.setVisibility(Button.INVISIBLE);
            agreeButton.setOnClickListener(clickListener);

        }

        backgroundLayout = (LinearLayout) findViewById(R.id.ll_background);
        if(PPApp.settings.isDeveloperMode()){
            backgroundLayout.setBackgroundResource(R.color.developer_mode);
        }

        webView = (WebView) findViewById(R.id.webview);
        webView.setWebViewClient(new TermsWebViewClient());
        webView.getSettings().setDomStorageEnabled(true);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);

        // setSavePassword is applied only up to API 18.
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.JELLY_BEAN_MR2)
            webView.getSettings().setSavePassword(false);

        // Light blue until a page finishes, when onPageFinished makes the background transparent.
        webView.setBackgroundColor(Color.rgb(130, 184, 255));

        // remove interfaces that older WebViews expose to JavaScript
        webView.removeJavascriptInterface("searchBoxJavaBridge_");
        webView.removeJavascriptInterface("accessibility");
        webView.removeJavascriptInterface("accessibilityTraversal");


        // Example: with a server URL S the builder holds
        // S/settings/terms.html?header=false&version=4.0.0&deviceOs=Android before
        // appendCommonParameters receives it.
        termsUrl = new StringBuilder();
        termsUrl.append(PPApp.getServerUrl());
        termsUrl.append("/settings/terms.html?header=false&version=");
        termsUrl.append("4.0.0");
        termsUrl.append("&deviceOs=Android");
        AppUtils.appendCommonParameters(termsUrl);

        // Without network an error dialog is shown and nothing is loaded, so no page start shows
        // the progress dialog; onRestart loads the URL later.
        if (!AppUtils.isNetworkAvailable())
            CommonDialog.showErrorDialog(this, 4);
        else
            webView.loadUrl(termsUrl.toString());


        if(registerJumpToTerms)
        {
            // Starts the chain with the stored login name and password while the page loads, and
            // checkAllLoaded waits for both the page and the end of the chain.
            userManager.requestLogin(TAG, PPApp.settings.getLoginName(), PPApp.settings.getLoginPassword(), "-1");
        }
    }

    View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The settings button acts like the back key.
            if (v.getId() == R.id.btnsettings) {
                if (webView.canGoBack())
                    webView.goBack();
                else
                    finish();
            } else if (v.getId() == R.id.btnregister) {
                finish();

            } else if (v.getId() == R.id.btnagree) {
                // The outcome returns as request 134, and both onSuccess and onFailure leave the
                // screen through startNextActivity.
                userManager.requestSignTermsOfService(TAG);
            }
        }
    };

    @Override
    public void onSuccess(int reqid, int arg1, int arg2, Object argO, String tag) {
        // Every success dismisses a showing progress dialog first, whatever the request.
        if (CommonDialog.isProgressShowing()) CommonDialog.dismissProgressDialog();

        switch (reqid) {
            case 110: // REQ_GET_LOGIN_USERNAME
                Logger.debug(TAG, "REQ_GET_LOGIN_USERNAME SUCCESS");

                // Marks the session as logged in before fetching user info, which continues the
                // chain.
                PPApp.settings.setLoggedIn(true);
                PPApp.settings.setLoggedOut(false);
                userManager.requestUserInfo(TAG, null, null);

                break;

            case 121: // REQ_GET_USER_INFO
                userInfo = userManager.getUserInfo();

                // A user with no locations gets one named home first; the 125 success then resumes
                // with the countries request, so both branches reach 139.
                if (userInfo.iLocationCount == 0) {
                    updateDefaultLocation();
                } else {
                    Logger.debug(TAG, "REQ_GET_USER_INFO SUCCESS = " + PPApp.settings.getUserId());
                    userManager.requestCountries(TAG);

                }

                break;

            case 125: // REQ_POST_ADD_USER_LOCATION
                Logger.debug(TAG, "REQ_POST_ADD_USER_LOCATION SUCCESS");
                userManager.requestCountries(TAG);

                break;

            case 139: { // REQ_GET_COUNTRIES_STATES_TIME_ZONES
                Logger.debug(TAG, "REQ_GET_COUNTRIES_STATES_TIME_ZONES RES_SUCCESS");

                // Device registration follows the countries request, and its success, 150, stores
                // the returned auth token.
                deviceManager.requestRegisterDevice(TAG, "23", "N", AppUtils.getDeviceId());

                break;
            }


            case 150: { // REQ_POST_REGISTER_DEVICE
                PPDeviceRegistrationInfoModel deviceRegisterInfo = deviceManager.getDeviceRegistrationInfo();
                Logger.debug(TAG, "ESP Auth Token received");
                Logger.debug(TAG, "REQ_POST_REGISTER_DEVICE SUCCESS");

                //set the latest authToken
                PPApp.settings.setAuthToken(deviceRegisterInfo.sAuthToken);
                // The stored device id is the device key and user id joined by "::". For example,
                // device key K and user id 42 give "K::42".
                PPApp.settings.putDeviceId(PPApp.settings.getUserId(), AppUtils.getDeviceKey(PPSettingTermsOfUseActivity.this) + "::" +PPApp.settings.getUserId());

                PPApp.settings.setAuthToken(deviceRegisterInfo.sAuthToken);
                PPApp.settings.putDeviceId(PPApp.settings.getUserId(), AppUtils.getDeviceKey(PPSettingTermsOfUseActivity.this) + "::" +PPApp.settings.getUserId());
                // Records the registration, then asks for the gateway's default parameters; that
                // request's success, 500, counts toward checkAllLoaded.
                PPApp.settings.setDeviceRegistered(true);

                //set the default parameters of the gateway
                deviceManager.requestSetDeviceDefaultParameter(TAG, PPApp.settings.getGatewayId(), PPApp.settings.getGatewayType());

                break;
            }

            case 500: // REQ_SET_DEVICE_DEFAULT_PARAMETER
                Logger.debug(TAG, "REQ_SET_DEVICE_DEFAULT_PARAMETER SUCCESS");
                checkAllLoaded();
                break;

            case 134: // REQ_PUT_SIGN_TOS
                // Leaves the screen as soon as the terms are signed; needsSignIn is still false
                // unless a chain request failed earlier.
                startNextActivity();
                Logger.debug(TAG, "REQ_PUT_SIGN_TOS SUCCESS");
                break;

            default:
                break;
        }
    }

    @Override
    public void onFailure(int reqid, int arg1, int arg2, Object argO, String tag) {
        // A failed signing of the terms still moves on, so the user is never held on this screen.
        // A failed location add (125) also ends the chain, so it sets needsSignIn too.
        Message msg = handler.obtainMessage(reqid, arg1, arg2, argO);
        if (CommonDialog.isProgressShowing()) CommonDialog.dismissProgressDialog();
        switch (reqid) {
            case 110: // REQ_GET_LOGIN_USERNAME
            case 121: // REQ_GET_USER_INFO
            case 125: // REQ_POST_ADD_USER_LOCATION
            case 139: // REQ_GET_COUNTRIES_STATES_TIME_ZONES
            case 150: // REQ_POST_REGISTER_DEVICE
            case 500: // REQ_SET_DEVICE_DEFAULT_PARAMETER
                needsSignIn = true;
                break;

            case 134: // REQ_PUT_SIGN_TOS
                startNextActivity();
                Logger.error(TAG, "REQ_PUT_SIGN_TOS FAILURE");
                break;

            default:
                break;
        }
        msg.recycle();
    }

    /**
     * Finishing after starting the next screen keeps this one off the back stack, and services are
     * initialised only on the path into the main activity.
     */
    private void startNextActivity() {
        Intent intent;
        if (needsSignIn) {
            intent = new Intent(PPSettingTermsOfUseActivity.this, PPSignInActivity.class);
        } else {
            PPApp.initServices();
            intent = new Intent(PPSettingTermsOfUseActivity.this, PresenceActivity.class);
        }
        startActivity(intent);

        PPSettingTermsOfUseActivity.this.finish();
    }


    /// Adds a default location named "home".
    private void updateDefaultLocation() {
        JSONObject jsoLocation = new JSONObject();

        // A JSON error is only logged, and the location request below is still sent with whatever
        // the object holds.
        try {
            jsoLocation.put("name", "home");
        } catch (Exception ex) {
            Logger.error(TAG, "Error updating location: " +ex);
        }

        // Sent without TAG; the 125 branch in onSuccess is the one that continues after this add.
        UserSessionManager.getInstance().requestLocationAdd(jsoLocation);
    }

    /// Dismisses the progress dialog once the expected load events have arrived: two with the
    /// register chain, one without.
    private void checkAllLoaded() {
        // The count is never reset. Both finished page loads and the default-parameter success
        // feed it, so from the expected event on every call dismisses the dialog.
        readyCount++;

        // Example: with registerJumpToTerms the first finished page makes the count 1, below 2, so
        // the dialog stays, and the default-parameter success makes it 2 and dismisses it. Without
        // the chain, the first page at 1 already dismisses it.
        if (readyCount >= (registerJumpToTerms ? 2 : 1)) {
            if (CommonDialog.isProgressShowing())
                CommonDialog.dismissProgressDialog();
        }
    }

    /**
     * Drives the progress dialog from page loads and keeps every navigation inside this WebView,
     * apart from the support mail link.
     */
    final class TermsWebViewClient extends WebViewClient {
        @Override
        @SuppressLint("NewApi")
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);

            // Shown on every page start, including links followed inside the page.
            CommonDialog.showProgressDialog(PPSettingTermsOfUseActivity.this, false);
            Logger.debug(TAG, "onPageStarted url == " + url);
        }

        @Override
        @SuppressLint("NewApi")
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);

            checkAllLoaded();
            webView.setBackgroundColor(Color.TRANSPARENT);
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            if (url != null) {
                // Only this exact mail link goes to a mail app through ACTION_SENDTO; if no mail
                // app is found the error is logged and the page stays as it is.
                if (url.equals("mailto:support@vendor.example") && !mailtoDisabled) {
                    Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse(url));
                    try {
                        startActivity(intent);
                    } catch (ActivityNotFoundException ex) {
                        Logger.error(TAG, "No mail app available: " + ex);
                    }
                } else {
                    // Other links load in this WebView, and returning true stops the WebView from
                    // also loading the URL itself; a null URL is ignored.
                    webView.loadUrl(url);
                }
            }
            return true;
        }
    }
}
