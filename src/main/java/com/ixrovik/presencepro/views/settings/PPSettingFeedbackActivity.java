/*
 * Shows the Report a problem or Request a feature web page inside a WebView and picks the mode
 * from the launching intent's "action" extra. initViews registers one ResponseHandler with both
 * the user session manager and the device store under the class-name tag. When online, it then
 * asks the device store for software subscriptions. Success of that request triggers a
 * login-by-key request, and success of that one builds and loads the page URL, so the page opens
 * only after both server calls succeed. A failure of either call with arg2 equal to 2 sends the
 * user to the register-or-sign-in screen. onDestroy removes both registrations under the same tag.
 */
package com.ixrovik.presencepro.views.settings;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.os.Message;
import android.view.View;
import android.view.Window;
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
import android.widget.Toast;

import com.ixrovik.innogy.R;
import com.ixrovik.presencepro.CommonDialog;
import com.ixrovik.presencepro.PPApp;
import com.ixrovik.presencepro.util.Logger;
import com.ixrovik.presencepro.views.PPRegisterOrSigninActivity;
import com.ixrovik.virtuoso.AppUtils;
import com.ixrovik.virtuoso.listeners.ResponseListener;
import com.ixrovik.virtuoso.managers.DeviceStore;
import com.ixrovik.virtuoso.managers.UserSessionManager;
import com.ixrovik.virtuoso.requests.ResponseHandler;
import com.ixrovik.virtuoso.models.PPLoginByKeyModel;
import com.ixrovik.virtuoso.models.PPServicePlanModel;

import java.util.ArrayList;

/**
 *  Settings Report a problem and Request a feature Activity view.
 */
public class PPSettingFeedbackActivity extends Activity implements ResponseListener {
	/**
	 * Used for logging and also as the key under which the handler is registered and unregistered
	 * with the two managers, so registration and removal must pass the same value.
	 */
	private static final String logTag = PPSettingFeedbackActivity.class.getSimpleName();
	
	private Context context;
	private FeedbackWebViewClient webViewClient = null;
	private WebView webView;
	private PPLoginByKeyModel loginKeyModel = null;
	private TextView titleView;
	private Button backButton;
	/**
	 * Reused for every online load: loadFeedbackPage clears it with setLength(0) before appending,
	 * so a second success does not add a second URL to the first.
	 */
	private StringBuilder urlBuilder = null;
	private ProgressBar progressBar;
	private String url = null;
	/**
	 * Set once in onCreate from the intent, before initViews runs. It selects the feature title
	 * and feature page over the problem ones.
	 */
	private boolean featureRequest = false;

	private final UserSessionManager userManager = UserSessionManager.getInstance();
	private final DeviceStore subscriptionManager = DeviceStore.getInstance();

	private ArrayList<PPServicePlanModel> servicePlans;
	/**
	 * Built with this activity as its ResponseListener. The same instance is registered with both
	 * managers in initViews.
	 */
	private final ResponseHandler handler = new ResponseHandler(this);


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.settings_feedback);
		
		context = this;
			
		// Requires the intent to carry an extras bundle. A missing "action" falls back to
		// "problem", and only the exact string "feature" turns on feature mode.
		String action = getIntent().getExtras().getString("action", "problem");
		if (action.equals("feature")) {
			featureRequest = true;
		}		
		// Must run after featureRequest is set, because initViews chooses the title and later the
		// page from it.
		initViews();	
	}


	@Override
	protected void onDestroy() {
		super.onDestroy();

		// Unregisters with the same tag used in initViews, so neither manager keeps a reference to
		// this destroyed activity's handler.
		userManager.unregisterHandler(logTag);
		subscriptionManager.unregisterHandler(logTag);
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		
		// Sets the title bar height to 52dp in landscape and 54dp in portrait. Any other
		// orientation value leaves the current height unchanged.
		RelativeLayout m_rlTitleBar = (RelativeLayout)findViewById(R.id.rl_setting_feedback_titlebar);
		LinearLayout.LayoutParams titleCtr = (LinearLayout.LayoutParams)m_rlTitleBar.getLayoutParams();
		if(newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE)
		{
			titleCtr.height = AppUtils.dpToPx(this, 52.0);
		}
		else if(newConfig.orientation == Configuration.ORIENTATION_PORTRAIT)
		{
			titleCtr.height = AppUtils.dpToPx(this, 54.0);
		}
	}
	
	@Override
	public void onBackPressed() {
		// Back moves through the WebView's own history first and leaves the screen only when there
		// is no earlier page.
		if (webView.canGoBack()) {
			webView.goBack();
		}
		else
		{
			finish();
		}
	}
	
	// Listener for Backbutton on Titlebar.
    View.OnClickListener backClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Same back behaviour as onBackPressed, limited to clicks coming from the btn_back
            // view.
            if (v.getId() == R.id.btn_back) {
            	 if (webView.canGoBack()) {
            		 webView.goBack();
            	 }
            	 else
            	 {
            		 finish();
            	 }
            }
           
        }
    };

	/**
	 * Sets up the title and WebView and starts the request chain. No page is loaded here; loading
	 * waits for the chain's second success in onSuccess.
	 */
	public void initViews() {
		urlBuilder = new StringBuilder();
		loginKeyModel = new PPLoginByKeyModel();
		servicePlans = new ArrayList<PPServicePlanModel>();

		titleView = (TextView) findViewById(R.id.tv_title);
		// Chooses one of four titles: feature or problem, each with a pro variant when
		// userManager.isEnabled() is true.
		if(featureRequest == true) {
			if(userManager.isEnabled()) {
				titleView.setText(R.string.settings_pro_request_feature);
			}
			else {
				titleView.setText(R.string.settings_request_feature);
			}
		}
		else {
			if(userManager.isEnabled()) {
				titleView.setText(R.string.settings_pro_report_problem);
			}
			else {
				titleView.setText(R.string.settings_report_problem);
			}
		}


		backButton = (Button) findViewById(R.id.btn_back);
		backButton.setOnClickListener(backClickListener);

		webView = (WebView) findViewById(R.id.webview);
		webView.setWebChromeClient(chromeClient);
		// Gives the view its own client, so page events and link clicks go to
		// FeedbackWebViewClient below.
		webView.setWebViewClient(new FeedbackWebViewClient());
		
		webView.getSettings().setDomStorageEnabled(true);
		webView.getSettings().setJavaScriptEnabled(true);
		// Every load goes to the network and ignores cached copies, so the page always comes from
		// the server.
		webView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
		// From API 19 on, the default value is used.
		if(Build.VERSION.SDK_INT <= Build.VERSION_CODES.JELLY_BEAN_MR2) {
			webView.getSettings().setSavePassword(false);
		}
		// Removes three interface names that older platform WebViews could register, so page
		// JavaScript, which is enabled above, cannot call into them.
		webView.removeJavascriptInterface("searchBoxJavaBridge_");
		webView.removeJavascriptInterface("accessibility");
		webView.removeJavascriptInterface("accessibilityTraversal");

		// Light blue fill shown behind the page area.
		webView.setBackgroundColor(Color.rgb(130, 184, 255));
		progressBar = (ProgressBar) findViewById(R.id.pro);

		// Both managers report to the same handler. The subscription request below is sent only
		// after both registrations are in place.
		userManager.registerHandler(handler, logTag);
		subscriptionManager.registerHandler(handler, logTag);

		// When offline, only an error dialog appears and no request is sent, so in that case the
		// chain never starts and no page loads.
		if (!AppUtils.isNetworkAvailable()) {
			CommonDialog.showErrorDialog(this, 4);
		}
		else
		{
			subscriptionManager.requestSoftwareSubscriptions(logTag);
		}
	}

	@Override
	public void onSuccess(int reqid, int arg1, int arg2, Object result, String tag) {
		// Any visible progress dialog is dismissed first, whatever the request id.
		if(CommonDialog.isProgressShowing()) {
			CommonDialog.dismissProgressDialog();
		}

		switch (reqid) {
			// First step of the chain is done, so the login-by-key request follows, with all three
			// extra arguments null.
			case 238: {
				userManager.requestLoginByKey(logTag, null, null, null);
				Logger.debug(logTag, "REQ_GET_SOFTWARE_SUBSCRIPTIONS SUCCESS");
				break;
			}
			// Last step of the chain: loadFeedbackPage builds the URL, reading the temp key from
			// preferences, and loads it.
			case 111: {
				loadFeedbackPage();
				Logger.debug(logTag, "REQ_GET_LOGIN_KEY SUCCESS");
				break;
			}
			default:
				break;
		}
	}

	@Override
	public void onFailure(int reqid, int arg1, int arg2, Object result, String tag) {
		Message msg = handler.obtainMessage(reqid, arg1, arg2, result);

		if(CommonDialog.isProgressShowing()) {
			CommonDialog.dismissProgressDialog();
		}

		switch (reqid) {
			case 238: {
				// Only arg2 equal to 2 leaves the screen. It shows the text from
				// AppUtils.getErrorMessage, opens the register-or-sign-in activity and finishes
				// this one. Any other failure is only logged, and no page is loaded.
				if (arg2 == 2) {
					String errorMsg = AppUtils.getErrorMessage(arg2);
					Toast.makeText(PPApp.appContext, errorMsg, Toast.LENGTH_LONG).show();

					Intent i = new Intent(PPApp.appContext, PPRegisterOrSigninActivity.class);
					startActivity(i);
					finish();
				}

				Logger.error(logTag, "REQ_GET_SOFTWARE_SUBSCRIPTIONS FAILURE");
				
				break;
			}
			case 111: {
				// Same handling as the subscription failure above, applied to the login-by-key
				// request.
				if (arg2 == 2) {
					String errorMsg = AppUtils.getErrorMessage(arg2);
					Toast.makeText(PPApp.appContext, errorMsg, Toast.LENGTH_LONG).show();

					Intent i = new Intent(PPApp.appContext, PPRegisterOrSigninActivity.class);
					startActivity(i);
					finish();
				}

				Logger.error(logTag, "REQ_GET_LOGIN_KEY FAILURE");
				
				break;
			}

			default:
				break;
		}
		msg.recycle();
	}


	// Load feedback page on webview.
	private void loadFeedbackPage() {
		// When offline, builds a bundled asset URL that carries the user key and device details,
		// shows the error dialog, and then loads the asset. The two branches differ only in the
		// appName value.
		if(!AppUtils.isNetworkAvailable()) { // offline
			if(userManager.isEnabled()) {
				url = "file:///android_asset/html/feedback/index.html"
						+ "?userKey=" + PPApp.preferences.getUserKey()
						+ "&appId=presence-" + AppUtils.getAppVersion(context)
						+ "&deviceOs=" + AppUtils.getDeviceOs(null)
						+ "&deviceModel=" + AppUtils.getDeviceModel()
						+ "&header=" + "false"
						+ "&footer=" + "false"
						+ "&appName=" + "presenceProVideoAndroid"
						+ "&appVersion=" + AppUtils.getAppVersion(context);

				// Only the part before the first '?' is logged, so query values such as the user
				// key stay out of the log. A split with limit 2 returns at least one element even
				// when the URL has no '?'.
				Logger.debug("PPSettingFeedbackActivity", "feedback page File= " + url.split("\\?", 2)[0]);
				CommonDialog.showErrorDialog(context, 4);
			}
			else {
				url = "file:///android_asset/html/feedback/index.html"
						+ "?userKey=" + PPApp.preferences.getUserKey()
						+ "&appId=presence-" + AppUtils.getAppVersion(context)
						+ "&deviceOs=" + AppUtils.getDeviceOs(null)
						+ "&deviceModel=" + AppUtils.getDeviceModel()
						+ "&header=" + "false"
						+ "&footer=" + "false"
						+ "&appName=" + "Presence-Android"
						+ "&appVersion=" + AppUtils.getAppVersion(context);

				Logger.debug("PPSettingFeedbackActivity", "feedback page File= " + url.split("\\?", 2)[0]);
				CommonDialog.showErrorDialog(context, 4);
			}

			webView.loadUrl(url);
		}
		else {
			// Online example with feature mode off: the builder holds the server URL +
			// "/settings/problem.html?tempKey=<key>&appName=smarthome&header=false&deviceOs=Android&version=4.0.0&deviceModel=<model>".
			// AppUtils.appendUrlParameters then adds its own parameters to it.
			urlBuilder.setLength(0);
			urlBuilder.append(PPApp.getServerUrl());
			if (featureRequest) {
				urlBuilder.append("/settings/feature.html");
			}
			else {
				urlBuilder.append("/settings/problem.html");
			}
			urlBuilder.append("?tempKey=");
			urlBuilder.append(PPApp.preferences.getTempKey());
			urlBuilder.append("&appName=");
			if (userManager.isEnabled()) {
				urlBuilder.append("smarthome");
			}
			else {
				urlBuilder.append("smarthome");
			}
			urlBuilder.append("&header=false&deviceOs=Android&version=4.0.0");
			urlBuilder.append("&deviceModel=");
			urlBuilder.append(AppUtils.getDeviceModel());
			
			AppUtils.appendUrlParameters(urlBuilder);
			
			webView.loadUrl(urlBuilder.toString());
		}
	}

	/**
	 * Replaces the current content with an empty HTML document, so nothing from the failed page
	 * stays visible.
	 */
	private void showErrorPage(WebView view) {
        String customErrorPageHtml = "<html></html>";

        view.loadData(customErrorPageHtml, "text/html", null);
    }

	///////////////////////////////////////////////////
	// Chrome client.
	WebChromeClient chromeClient = new WebChromeClient() {
		@Override
		public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
			return super.onJsAlert(view, url, message, result);
		}

		@Override
		public boolean onJsConfirm(WebView view, String url, String message, JsResult result) {
			return super.onJsConfirm(view, url, message, result);
		}

		@Override
		public void onProgressChanged(WebView view, int newProgress) {
			super.onProgressChanged(view, newProgress);
			Logger.debug(logTag, "newProgress = " + newProgress);
			// Shows load progress from 0 to 100 on the bar. Above 10 the progress dialog is
			// dismissed, so a value of 10 keeps it and 11 removes it.
			progressBar.setProgress(newProgress);
			if (newProgress > 10) {
				CommonDialog.dismissProgressDialog();
			}
		}
	};
	
	///////////////////////////////////////////////////////
	// WebView Client.
	final class FeedbackWebViewClient extends WebViewClient {

		@Override
		public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
			// The base WebViewClient cancels the load on an SSL error, and the view is then
			// blanked by showErrorPage.
			super.onReceivedSslError(view, handler, error);

			Logger.debug(logTag, "onReceivedSslError___" + error);

			CommonDialog.dismissProgressDialog();
			// Handle the error
			showErrorPage(view);
		}

		@SuppressLint("NewApi")
		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			super.onPageStarted(view, url, favicon);
			// Shows the bar at every page start, including redirects and link loads inside the
			// view. onPageFinished hides it again.
			progressBar.setVisibility(View.VISIBLE);

			Logger.debug(logTag, "feedback page URL========== " + url.split("\\?", 2)[0]);
		}

		@SuppressLint("NewApi")
		@Override
		public void onPageFinished(WebView view, String url) {
			super.onPageFinished(view, url);
			CommonDialog.dismissProgressDialog();
			// INVISIBLE keeps the bar's space in the layout, so the page does not move when the
			// bar hides.
			progressBar.setVisibility(View.INVISIBLE);
		}

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			// Opens every link in this same WebView and returns true, so the system does not pass
			// the link to another app.
			view.loadUrl(url);
			return true;
		}
	}
}
