/*
 * Shows one device's web page inside a WebView once a login key request succeeds. onCreate and
 * initViews read the launch extras, set up the WebView and buttons, register messageHandler with
 * UserSessionManager and request a login key. When onSuccess sees request 111, loadDeviceUrl
 * builds the page URL from the extras and the settings temp key and loads it. DeviceWebViewClient
 * keeps its own list of visited URLs in history, which goBack walks instead of the WebView's back
 * stack, and it switches the option and back buttons by device type and URL. The static webView is
 * reached without an instance through clearWebViewCache, and the public static needsReload is
 * consumed in onRestart.
 */
package com.ixrovik.presencepro.views.devices;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.os.Message;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.webkit.HttpAuthHandler;
import android.webkit.JsResult;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ixrovik.innogy.R;
import com.ixrovik.presencepro.CommonDialog;
import com.ixrovik.presencepro.PPApp;
import com.ixrovik.presencepro.util.Logger;
import com.ixrovik.virtuoso.AppUtils;
import com.ixrovik.virtuoso.listeners.ResponseListener;
import com.ixrovik.virtuoso.managers.DeviceManager;
import com.ixrovik.virtuoso.managers.UserSessionManager;
import com.ixrovik.virtuoso.models.PPDeviceInfoModel;
import com.ixrovik.virtuoso.models.PPLoginByKeyModel;
import com.ixrovik.virtuoso.requests.ResponseHandler;

import java.util.ArrayList;
import java.util.List;

/**
 *  디바이스 화면을 보여줄 Webview 액티비티
 *
 */
public class PPDeviceWebViewActivity extends Activity implements SwipeRefreshLayout.OnRefreshListener, ResponseListener {

    private static final String TAG = PPDeviceWebViewActivity.class.getSimpleName();


    private PPLoginByKeyModel loginModel = null;
    private Button closeButton = null;
    private Button optionButton = null;
    private Button backButton = null;
    private String baseUrl = null;
    /**
     * Reused for every load; loadDeviceUrl empties it with setLength(0) before building a new URL.
     */
    private StringBuilder urlBuilder = null;

    private String title = null;
    private TextView titleView = null;
    private String deviceId = null;
    private String deviceType = null;
    private String locationId = null;
    private String productId = null;
    private String productList = null;
    private String orgId = null;
    private int goalId;

    private ProgressBar progressBar;
    private SwipeRefreshLayout swipeRefreshLayout;
    /**
     * Static so clearWebViewCache can reach it without an instance; onDestroy clears it only while
     * it still points at this activity's view.
     */
    private static WebView webView = null;
    private Bundle extras;
    private int sdkVersion;
    /**
     * URLs recorded by onPageFinished, oldest first; the last entry is the page on screen and
     * goBack loads the one before it.
     */
    private List<String> history;

    public static String currentTitle = null;
    /**
     * Read in onRestart, which reloads the page once and resets the flag to false.
     */
    public static boolean needsReload = false;

    /**
     * Request code for the option screen; its result comes back through onActivityResult.
     */
    private final int requestCode = 1;
    /**
     * True only during the two-second swipe-refresh window, so onPageStarted skips the modal
     * progress dialog while the swipe spinner is showing.
     */
    private boolean refreshing = false;
    /**
     * Set by goBack so the next onPageFinished does not append the page it returns to; that call
     * resets it to false.
     */
    private boolean goingBack = false;

    private final DeviceManager deviceInfoManager = DeviceManager.getInstance();
    private final UserSessionManager userSessionManager = UserSessionManager.getInstance();

    /**
     * Registered with userSessionManager under TAG in initViews and removed by the same TAG in
     * onDestroy.
     */
    private final ResponseHandler messageHandler = new ResponseHandler(this);
    /**
     * May be null; then the fallback branch of loadDeviceUrl has no detail URL to append.
     */
    private PPDeviceInfoModel deviceInfo = null;



    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        userSessionManager.removeListener(TAG);
        // Compares with this activity's own view, so a newer instance that has since replaced the
        // static reference keeps its WebView.
        if (webView == findViewById(R.id.device_webView)) {
            webView = null;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // Reapplies a new client and turns DOM storage and JavaScript back on for the static view
        // before any reload below.
        webView.setWebViewClient(new DeviceWebViewClient());
        webView.getSettings().setDomStorageEnabled(true);
        webView.getSettings().setJavaScriptEnabled(true);


        if (title != null) {
            titleView.setText(title.toString());
            currentTitle = title;
        }

        // Reloads only when the network is up; otherwise needsReload stays set and the next
        // restart tries again.
        if (AppUtils.isNetworkAvailable() && needsReload) {
            webView.reload();
            needsReload = false;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Window features must be requested before setContentView, so both calls come first.
        getWindow().requestFeature(Window.FEATURE_PROGRESS);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.device_webview);

        swipeRefreshLayout = (SwipeRefreshLayout) findViewById(R.id.sr_webview_layout);
        // Assigns the shared static view; initViews and every client callback use this reference.
        webView = (WebView) findViewById(R.id.device_webView);

        swipeRefreshLayout.setOnRefreshListener(this);
        history = new ArrayList<>();


        initViews();
    }

    @Override
    public void onRefresh() {
        // The spinner is cleared after a fixed 2000 ms, whether or not the reload has finished.
        swipeRefreshLayout.setRefreshing(true);

        webView.reload();
        refreshing = true;
        webView.postDelayed(new Runnable() {
            @Override
            public void run() {
                swipeRefreshLayout.setRefreshing(false);
                refreshing = false;
            }
        }, 2000);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig)
    {
        super.onConfigurationChanged(newConfig);
        // Sets the title bar height to 52 dp in landscape and 54 dp in portrait; any other
        // orientation leaves it unchanged.
        RelativeLayout m_rlTitleBar = (RelativeLayout) findViewById(R.id.rl_deviceweb_titlebar);
        LinearLayout.LayoutParams titleCtr = (LinearLayout.LayoutParams) m_rlTitleBar.getLayoutParams();

        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            titleCtr.height = AppUtils.dpToPx(this,52.0);
        } else if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
            titleCtr.height = AppUtils.dpToPx(this,54.0);
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        // 뒤로가기를 클릭했을때'
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            goBack();
            return true;
        }

        return super.onKeyDown(keyCode, event);
    }

    /**
     * Initialize all the widgets, Intents, Extras etc
     */
    @SuppressLint({ "SetJavaScriptEnabled", "ResourceAsColor", "NewApi" })
    public void initViews() {
        // Requires launch extras with a non-null deviceType, since both are dereferenced below
        // without a check.
        urlBuilder = new StringBuilder();
        sdkVersion = Build.VERSION.SDK_INT;

        if (!AppUtils.isNetworkAvailable()) {
            // Only shows the error dialog; setup goes on and the login key is still requested.
            CommonDialog.showErrorDialog(this, 4);
        }

        optionButton = (Button) findViewById(R.id.btnoption);
        optionButton.setOnClickListener(clickListener);

        backButton = (Button) findViewById(R.id.btnback);
        backButton.setOnClickListener(clickListener);

        progressBar = (ProgressBar) findViewById(R.id.pro);

        // Get the intent from the Activity this one was launched from
        extras = getIntent().getExtras();

        // Get the title of the device from Bundle
        title = extras.getString("deviceTitle");

        deviceType = extras.getString("deviceType");

        if (deviceType.equals("99999")) {
            // This type hides the option button from the start; onPageFinished keeps it hidden for
            // this type.
            optionButton.setVisibility(View.INVISIBLE);
        }

        // Set title for the Action Bar
        titleView = (TextView) findViewById(R.id.tv_title);
        if (title != null) {
            titleView.setText(title.toString());
        }

        webView.setWebChromeClient(chromeClient);
        webView.setWebViewClient(new DeviceWebViewClient());
        webView.getSettings().setDomStorageEnabled(true);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setVerticalScrollBarEnabled(true);
        webView.getSettings().setCacheMode(WebSettings.LOAD_DEFAULT);

        // webview에서 file 접근 관련 설정
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            // These two settings exist from API 16, so they are applied only there and above.
            webView.getSettings().setAllowUniversalAccessFromFileURLs(false);
            webView.getSettings().setAllowFileAccessFromFileURLs(false);
        }

        // It's allow to save password -  block setSavePassword function
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            // Applied only up to API 18.
            webView.getSettings().setSavePassword(false);
        }
        // Removes three JavaScript interface names from the WebView so page scripts cannot call
        // objects under those names.
        webView.removeJavascriptInterface("searchBoxJavaBridge_");
        webView.removeJavascriptInterface("accessibility");
        webView.removeJavascriptInterface("accessibilityTraversal");

        // The blue background shows until the first page finishes, when onPageFinished makes it
        // transparent.
        webView.setBackgroundColor(Color.rgb(130, 184, 255)); // (130, 184, 255)

        // Construct the model
        loginModel = new PPLoginByKeyModel();


        // Get the intent from the activity
        baseUrl = extras.getString("baseUrl");
        deviceId = extras.getString("deviceId");
        // Reads the same key again, overwriting the value read above.
        deviceType = extras.getString("deviceType");
        locationId = extras.getString("locationId");
        productList = extras.getString("products");
        goalId = extras.getInt("goalId");

        deviceInfo = deviceInfoManager.getDeviceInfo(deviceId);


        // The listener is registered before the request so its success reaches onSuccess, which
        // loads the page; nothing is loaded until the login key request succeeds.
        userSessionManager.addListener(messageHandler, TAG);
        userSessionManager.requestLoginKey(TAG, "1", null, null);

        // The usage tips show once, over the first device page
        if (PPApp.settings.shouldShowDeviceUsage()) {
            // Opens over this screen every time shouldShowDeviceUsage returns true.
            startActivity(new Intent(this, PPDeviceUsageActivity.class));
        }


    }



    /**
     * With history [A, B, C], size 3 gives index 1, so B is loaded and C removed, leaving [A, B];
     * goingBack keeps onPageFinished from adding B again. With one entry or none the activity
     * finishes.
     */
    private void goBack() {
        int size = history.size();
        if (size > 1) {
            goingBack = true;

            int index = size - 2;
            String result = history.get(index);
            webView.loadUrl(result);

            history.remove(size-1);

        } else {
            finish();
        }
    }


    @Override
    public void onSuccess(int reqid, int arg1, int arg2, Object result, String tag) {
        // Only request 111 acts; its success triggers the first or a repeated page load.
        switch (reqid) {
            case 111:
                loadDeviceUrl();
                Logger.debug(TAG, "REQ_GET_LOGIN_KEY SUCCESS");
                break;

            default:
                break;
        }
    }

    @Override
    public void onFailure(int reqid, int arg1, int arg2, Object result, String tag) {
        // The Message is only obtained and then recycled back to the pool; request 111 is just
        // logged.
        Message msg = messageHandler.obtainMessage(reqid, arg1, arg2, result);

        switch (reqid) {
            case 111:
                Logger.debug(TAG, "REQ_GET_LOGIN_KEY SUCCESS");
                break;

            default:
                break;
        }


        msg.recycle();
    }

    private void clearErrorPage(WebView view) {
        String customErrorPageHtml = "<html></html>";
        // Replaces whatever page or error is shown with an empty HTML document.
        view.loadData(customErrorPageHtml, "text/html", null);
        Logger.debug(TAG, "hideErrorPage ========  ");
    }

    /**
     * A WebviewClient, which helps to load the Webpages
     * It manages the shouldOverrideUrlLoading() and onPageFinished().
     */
    final class DeviceWebViewClient extends WebViewClient {

        @Override public void onReceivedHttpAuthRequest(WebView view, HttpAuthHandler handler, String host, String realm) {
            super.onReceivedHttpAuthRequest(view, handler, host, realm);
        }

        @Override public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
            super.onReceivedSslError(view, handler, error);
            Logger.debug(TAG, "onReceivedSslError___" + error);
            // The load is cancelled, never allowed to proceed; the dialog is dismissed and the
            // view blanked.
            handler.cancel();

            CommonDialog.dismissProgressDialog();
            clearErrorPage(view);
        }

        @Override public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            super.onReceivedError(view, errorCode, description, failingUrl);
            Logger.debug(TAG, "errorCode =  " + errorCode + ", description = " + description);
            Logger.debug(TAG, "failingUrl =  " + failingUrl);

            // Only unknown and host-lookup errors blank the page; every error still reaches
            // handleWebError and dismisses the dialog.
            if (errorCode == WebViewClient.ERROR_UNKNOWN || errorCode == WebViewClient.ERROR_HOST_LOOKUP) {
                clearErrorPage(view);
                Logger.debug(TAG, "errorCode = " + errorCode);
            }

            AppUtils.handleWebError(PPDeviceWebViewActivity.this);
            CommonDialog.dismissProgressDialog();
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);

            if (!refreshing) {
                CommonDialog.showProgressDialog(PPDeviceWebViewActivity.this, false);
            }

            progressBar.setVisibility(View.VISIBLE);
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);

            CommonDialog.dismissProgressDialog();

            // Runs first: if the URL's fragment is already in history, later entries are dropped
            // and the URL is not added again. With [P, P#list, P#detail], finishing P#list drops
            // P#detail, leaving [P, P#list].
            boolean firstDetect = truncateHistory(url);
            if (!isUrlInHistory(url) && !goingBack && !firstDetect) {
                history.add(url);
            }

            // Cleared after exactly one page finish, so only the page goBack loads skips
            // recording.
            goingBack = false;

            progressBar.setVisibility(View.INVISIBLE);
            webView.setBackgroundColor(Color.TRANSPARENT);


            // Button visibility changes only when the network is up and both url and deviceType
            // are non-null; otherwise the buttons keep their current state.
            if (AppUtils.isNetworkAvailable() && url != null && deviceType != null) {

                if (deviceType.equals("2012") ||
                        deviceType.equals("2013") ||
                        deviceType.equals("1005") ||
                        deviceType.equals("1003") ||
                        deviceType.equals("1002") ||
                        deviceType.equals("1001") ||
                        deviceType.equals("1000") ||
                        deviceType.equals("1100") ||
                        deviceType.equals("15")
                        ) {
                    // For these types, URLs containing "history" or "now" hide the option button
                    // and show back; any other URL shows the option button and leaves back as it
                    // is.
                    if (url.contains("history") || url.contains("now")) {
                        optionButton.setVisibility(View.INVISIBLE);
                        backButton.setVisibility(View.VISIBLE);
                    } else {
                        optionButton.setVisibility(View.VISIBLE);
                    }

                } else if (deviceType.equals("99999")) {
                    // For this type the option button is always hidden, and back is shown on any
                    // URL containing "html".
                    if (url.contains("html")) {
                        backButton.setVisibility(View.VISIBLE);
                    }
                    optionButton.setVisibility(View.INVISIBLE);
                } else {
                    // For any other type the option button is shown on URLs without "html" and
                    // never hidden here.
                    if (!url.contains("html")) {
                        optionButton.setVisibility(View.VISIBLE);
                    }
                }
            }
        }


        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {

            Logger.debug(TAG, "url = " + url);
            // Every URL, whatever its scheme, is loaded into this WebView, and returning true
            // tells the platform the load is already handled.
            view.loadUrl(url);
            return true;
        }


        /**
         * Matches by exact string equality, so the same page with a different fragment or query
         * counts as new.
         */
        private boolean isUrlInHistory(String url) {
            for (String tUrl : history) {
                if (tUrl.equals(url)) {
                    return true;
                }
            }
            return false;
        }


        /**
         * If the URL has a fragment already in the history, drops every entry after it.
         */
        private boolean truncateHistory(String url) {
            boolean result = false;

            // lastIndexOf keeps only the final fragment, including the '#'. Entries are matched
            // with contains, so "#a" also matches an entry holding "#ab", and the first match
            // wins.
            int lastIndex = url.lastIndexOf("#");
            int index = -1;

            if (lastIndex != -1) {
                String endUrl = url.substring(lastIndex, url.length());

                for (int i=0; i != history.size(); i++) {
                    String tUrl = history.get(i);

                    if (tUrl.contains(endUrl)) {
                        index = i;
                        break;
                    }
                }

                if (index != -1) {
                    int size = history.size();
                    // If the match is the last entry, deleteCount is 0 and nothing is removed, but
                    // the method still returns true.
                    int deleteCount = size - (index + 1);

                    while (deleteCount != 0) {
                        history.remove(history.size() - 1);
                        deleteCount--;
                    }
                    result = true;
                }
            }


            return result;
        }
    }

    /**
     * A WebChromeClient, which manage the javascript popup contents.
     */
    WebChromeClient chromeClient = new WebChromeClient() {
        @Override
        public boolean onJsAlert(WebView view, String url, String message, final android.webkit.JsResult result) {
            Logger.debug(TAG, "onJsAlert url=  " + url);
            Logger.debug(TAG, "onJsAlert message=  " + message);
            Logger.debug(TAG, "onJsAlert result=  " + result);

            // Confirms at once and returns true, so no native alert is shown for any message.
            result.confirm();

            // A message of exactly "Error" sends the shared view to about:blank and clears its
            // cache and back stack; the activity's own history list is left as it is.
            if (message != null && message.equals("Error")) {
                webView.loadUrl("about:blank");
                webView.clearCache(true);
                webView.clearHistory();

                Logger.debug(TAG, "Error!!!!!!!!!!!!");
            }



            return true;
        }

        @Override
        public boolean onJsConfirm(WebView view, String url, String message, final JsResult result) {
            Logger.debug(TAG, "onJsConfirm =  " + message);

            // Confirm dialogs get the platform's default handling, apart from logging.
            return super.onJsConfirm(view, url, message, result);
        }

        @Override
        public void onProgressChanged(WebView view, int newProgress) {
            super.onProgressChanged(view, newProgress);
            // Feeds page progress from 0 to 100 into the bar, which the client shows on page start
            // and hides on finish.
            progressBar.setProgress(newProgress);
            Logger.debug(TAG, "newProgress = " + newProgress);
        }
    };

    /**
     * Builds the device screen URL from the base URL, device type, temp key,
     * location and device id, and loads it.
     * If device type is "99999", the enterprise product page with orgId is used.
     */
    private void loadDeviceUrl() {
        // Builds one of four URLs: the enterprise page for "99999", a type-15 page on API above 15
        // without product URLs, the products path when usesProductUrls is on, and otherwise the
        // device's detail URL. For example, with base B, type 7, key K, location L and device D,
        // product URLs give
        // "B/products/7/?tempKey=K&locationId=L&id=D&header=false&footer=false&baseUrl=B" before
        // adjustUrl.
        urlBuilder.setLength(0);
        if (deviceType.equals("99999")) {
            productId = extras.getString("product");
            orgId = extras.getString("orgId");
            urlBuilder.setLength(0);
            urlBuilder.append( baseUrl );
            urlBuilder.append("/enterprise/");
            urlBuilder.append(productId);
            urlBuilder.append("/index.html?tempKey=");
            urlBuilder.append(PPApp.settings.getTempKey());
            urlBuilder.append("&locationId=");
            urlBuilder.append(locationId);
            urlBuilder.append("&orgId=");
            urlBuilder.append(orgId);
            urlBuilder.append("&version=4&deviceOs=Android&header=false&footer=false");
            // Logged through withoutQuery so the temp key in the query never reaches the log; this
            // branch skips adjustUrl.
            Logger.debug(TAG, "UI SCREEN URL = " + withoutQuery(urlBuilder));
        }
        else if (deviceType.equals("15") && sdkVersion > Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1 && !PPApp.settings.usesProductUrls()) {
            // Type 15 is appended right after baseUrl with no slash between them.
            urlBuilder.append(baseUrl); urlBuilder.append( deviceType );
            urlBuilder.append("/index.html?tempKey=");
            urlBuilder.append(PPApp.settings.getTempKey());
            urlBuilder.append("&locationId="); urlBuilder.append( locationId );
            urlBuilder.append("&id="); urlBuilder.append( deviceId );
            urlBuilder.append("&header=false&footer=false");


            AppUtils.adjustUrl(urlBuilder);
            Logger.debug(TAG, "WIFI_SMART_PLUG URL = " + withoutQuery(urlBuilder));
        }

        else if(PPApp.settings.usesProductUrls()) {

            //temp key, base url 할당.
            if( deviceType.equals("4") ) {
                // Type "4" uses the fixed "/products/dev/" path instead of the device type.
                urlBuilder.append(baseUrl); urlBuilder.append("/products/dev/?tempKey=");
                urlBuilder.append(PPApp.settings.getTempKey());
                urlBuilder.append("&locationId="); urlBuilder.append( locationId );
                urlBuilder.append("&id="); urlBuilder.append( deviceId );
                urlBuilder.append("&header=false&footer=false&baseUrl="); urlBuilder.append( baseUrl );
            }
            else{
                urlBuilder.append(baseUrl); urlBuilder.append("/products/");
                urlBuilder.append(deviceType); urlBuilder.append("/?tempKey=");
                urlBuilder.append(PPApp.settings.getTempKey());
                urlBuilder.append("&locationId="); urlBuilder.append( locationId );
                urlBuilder.append("&id="); urlBuilder.append( deviceId );
                urlBuilder.append("&header=false&footer=false&baseUrl="); urlBuilder.append( baseUrl );
            }

            AppUtils.adjustUrl(urlBuilder);
        }
        else {
            // When no device info was found, the builder stays empty before adjustUrl.
            if (deviceInfo != null) {
                urlBuilder.append(deviceInfo.getDeviceDetailURL());
            }
            AppUtils.adjustUrl(urlBuilder);
            Logger.debug(TAG, "URL = " + withoutQuery(urlBuilder));
        }

        webView.loadUrl( urlBuilder.toString() );
        Logger.debug(TAG, "Appended URL = " + withoutQuery(urlBuilder));
    }

    /** Drops the query part, which carries the temp key, so it is not logged. */
    private static String withoutQuery(CharSequence url) {
        // "B/index.html?tempKey=K" becomes "B/index.html"; text with no '?' is returned whole.
        String text = url.toString();
        int queryStart = text.indexOf('?');
        return queryStart == -1 ? text : text.substring(0, queryStart);
    }


    /**
     * 설정화면에서 전달받은 결과값으로 처리.) Callback for activities started with startActivityForResult
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);

        // Switches on resultCode, not requestCode. Result 2 finishes the activity; any other
        // result requests a new login key, whose success reloads the page through onSuccess.
        switch (resultCode) {
            case RESULT_OK:
                userSessionManager.requestLoginKey(TAG, null, null, null);

                switch (requestCode) {
                    default:
                        break;
                }
                break;

            case 2:
                finish();
                break;

            default:
                userSessionManager.requestLoginKey(TAG, null, null, null);
                break;
        }
    }

    /** 웹뷰의 기록과 캐시를 지운다. */
    public static boolean clearWebViewCache() {
        // Returns false when no WebView is attached, either because none was created or because
        // onDestroy cleared it.
        boolean cleared = true;
        if(webView != null) {
            webView.clearHistory();
            webView.clearCache(true);
        } else {
            cleared = false;
        }
        return cleared;
    }

    /**
     * Goes back or opens PPDeviceOptionActivity, after clicking Buttons.
     */
    View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Intent intent = null;

            switch (v.getId()) {
                case R.id.btnback:
                    // Offline, the on-screen back button finishes at once; the back key always
                    // uses goBack instead.
                    if (!AppUtils.isNetworkAvailable()) {
                        finish();
                    } else {
                        goBack();
                    }
                    break;

                case R.id.btnoption:
                    intent = new Intent(PPDeviceWebViewActivity.this, PPDeviceOptionActivity.class);

                    // Only non-null extras and a non-zero goalId are passed, so the option screen
                    // must handle missing keys.
                    if (deviceId != null) {
                        intent.putExtra("DEVICEID", deviceId);
                    }
                    if (title != null) {
                        intent.putExtra("TITLE", title);
                    }
                    if (deviceType != null) {
                        intent.putExtra("DEVICETYPE", deviceType);
                    }
                    if (goalId != 0) {
                        intent.putExtra("GOALID", goalId);
                    }

                    startActivityForResult(intent, requestCode);
                    break;

                default:
                    break;
            }
        }
    };
}
