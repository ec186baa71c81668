/*
 * Shows a general FAQ or a device-specific FAQ page from the server in a WebView. setupViews reads
 * the launch extras, configures the WebView, registers the handler and requests a login key. Only
 * a success for request 111 calls loadFaqUrl, which builds the page URL and loads it.
 * FaqWebViewClient sends a fixed set of links to outside apps, starts mail for one address, and
 * loads everything else in place. mailSent makes onResume reload the FAQ after the mail app
 * returns, and the progress dialog and bar follow each page load.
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
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.os.Message;
import android.view.View;
import android.view.Window;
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
import com.ixrovik.virtuoso.managers.UserSessionManager;
import com.ixrovik.virtuoso.models.PPLoginByKeyModel;
import com.ixrovik.virtuoso.requests.ResponseHandler;

public class PPSettingFaqActivity extends Activity implements ResponseListener {

	private static final String logTag = PPSettingFaqActivity.class.getSimpleName();

	/**
	 * Set when the mail link is handled; while it is true the mail link is not opened again, and
	 * onResume reloads the FAQ and clears it.
	 */
	private boolean mailSent = false;

	private WebView faqWebView;
	private FaqWebViewClient webViewClient = null;

	private TextView titleView = null;
	private Button backButton;
	private Button doneButton;

	/**
	 * Holds the last URL built by loadFaqUrl and stays null until that runs; onResume reloads from
	 * it after mail.
	 */
	private StringBuilder urlBuilder = null;

	private Bundle extras;
	private String deviceId = null;

	/**
	 * False when the extra is missing, which selects the general FAQ.
	 */
	private boolean productFaq = false;

	private ProgressBar progressBar;
	private PPLoginByKeyModel loginKeyModel = null;

	private final ResponseHandler requestHandler = new ResponseHandler(this);
	private final UserSessionManager requestManager = UserSessionManager.getInstance();

	/**
	 * Override Android class resume lifecycle method
	 */
	@Override
	protected void onResume() {
		super.onResume();

		// Returning from the mail app reloads the FAQ page from the stored URL.
		if (mailSent) {
			faqWebView.loadUrl(urlBuilder.toString());
			mailSent = false;
		}

		Logger.debug(logTag, "onResume");
		requestManager.registerHandler(requestHandler, logTag);
	}

	/**
	 * Override Android class pause lifecycle method
	 */
	@Override
	protected void onPause() {
		super.onPause();

		requestManager.unregisterHandler(logTag);
	}

	/**
	 * Override onBackPressed method, for instance, the user press the Android
	 * device "BACK" button
	 */
	@Override
	public void onBackPressed() {
		// The WebView's history is walked back first; the screen closes only when there is no
		// earlier page.
		if (faqWebView.canGoBack()) {
			faqWebView.goBack();
		} else {
			finish();
		}
	}

	/**
	 * Override Android class create lifecycle method
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		requestWindowFeature(Window.FEATURE_NO_TITLE);

		setContentView(R.layout.settings_faq);

		setupViews();
	}

	/**
	 * Override Android class's onConfigurationChanged lifecycle
	 * 
	 * @param newConfig
	 */
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);

		// The same title bar sizing as the about screen: 52 dp in landscape, 54 dp in portrait.
		RelativeLayout m_rlTitleBar = (RelativeLayout) findViewById(R.id.rl_setting_faq_titlebar);
		LinearLayout.LayoutParams titleCtr = (LinearLayout.LayoutParams) m_rlTitleBar.getLayoutParams();

		if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
			titleCtr.height = AppUtils.dipToPixels(this, 52.0);
		} else if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
			titleCtr.height = AppUtils.dipToPixels(this, 54.0);
		}
	}

	/**
	 * Setup the UI views
	 */
	public void setupViews() {
		backButton = (Button) findViewById(R.id.btnsettings);
		doneButton = (Button) findViewById(R.id.btn_done);

		backButton.setOnClickListener(clickListener);
		doneButton.setOnClickListener(clickListener);

		extras = getIntent().getExtras();
		// Without extras, deviceId stays null and productFaq false, so the general FAQ is shown.
		if (extras != null) {
			deviceId = extras.getString("DEVICEID");
			productFaq = extras.getBoolean("PRODUCT_FAQ");
		}

		titleView = (TextView) findViewById(R.id.tv_faq_title);

		// The product FAQ shows Done in place of the back button; INVISIBLE keeps each button's
		// space in the layout, and both buttons act the same in clickListener.
		if (productFaq) {
			titleView.setText(R.string.product_faq);

			doneButton.setVisibility(View.VISIBLE);
			backButton.setVisibility(View.INVISIBLE);
		} else {
			titleView.setText(R.string.faq);
			doneButton.setVisibility(View.INVISIBLE);
			backButton.setVisibility(View.VISIBLE);
		}

		webViewClient = new FaqWebViewClient();
		faqWebView = (WebView) findViewById(R.id.webview);
		faqWebView.setWebViewClient(new FaqWebViewClient());
		faqWebView.setWebChromeClient(chromeClient);
		faqWebView.getSettings().setDomStorageEnabled(true);
		faqWebView.getSettings().setJavaScriptEnabled(true);
		// Only applied on API levels up to JELLY_BEAN_MR2.
		if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.JELLY_BEAN_MR2)
			faqWebView.getSettings().setSavePassword(false);
		// LOAD_NO_CACHE makes every load come from the network instead of the WebView cache.
		faqWebView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
		// Removes these named JavaScript interfaces from the WebView, since JavaScript is enabled
		// above.
		faqWebView.removeJavascriptInterface("searchBoxJavaBridge_");
		faqWebView.removeJavascriptInterface("accessibility");
		faqWebView.removeJavascriptInterface("accessibilityTraversal");
		faqWebView.setBackgroundColor(Color.rgb(130, 184, 255));

		progressBar = (ProgressBar) findViewById(R.id.pro);

		// Registered before the login key request so that its reply reaches onSuccess.
		requestManager.registerHandler(requestHandler, logTag);
		this.loginKeyModel = new PPLoginByKeyModel();
		requestManager.requestLoginByKey(logTag, "1", null, null);
	}

	/**
	 * Default success callback method of ResponseListener. See
	 * {@link ResponseListener} for more information
	 */
	@Override
	public void onSuccess(int reqid, int arg1, int arg2, Object result,
						  String tag) {
		// The FAQ is loaded only after request 111 succeeds; on failure nothing is loaded and the
		// view keeps its background color.
		switch (reqid) {
			// REQ_GET_LOGIN_KEY
			case 111:
				loadFaqUrl();
				Logger.debug(logTag, "REQ_GET_LOGIN_KEY SUCCESS");
				break;
		}
	}

	/**
	 * Default failure callback method of ResponseListener. See
	 * {@link ResponseListener} for more information
	 */
	@Override
	public void onFailure(int reqid, int arg1, int arg2, Object result,
						  String tag) {
		Message msg = requestHandler.obtainMessage(reqid, arg1, arg2, result);

		switch (reqid) {
			// REQ_GET_LOGIN_KEY
			case 111:
				Logger.debug(logTag, "REQ_GET_LOGIN_KEY FAILURE");
				break;

			default:
				break;
		}
		msg.recycle();
	}

	/**
	 * Load the server based FAQ url information using the internet service
	 */
	private void loadFaqUrl() {
		// A new builder on each call replaces any earlier URL; when offline it stays empty.
		urlBuilder = new StringBuilder();

		if (AppUtils.isNetworkAvailable() == false) {
			// With no network an error dialog is shown and nothing is loaded.
			CommonDialog.showErrorDialog(PPSettingFaqActivity.this, 4);

		} else {
			// The product URL adds location and device type; with deviceId D it ends like
			// device.html?tempKey=…&header=false&locationId=…&deviceType=D&content=faq&version=4&deviceOs=Android,
			// followed by whatever appendUrlParameters adds.
			if (productFaq == true) {
				urlBuilder.append(PPApp.getServerUrl());
				urlBuilder.append("/devices/device.html?tempKey=");
				urlBuilder.append(PPApp.settings.getTempKey());
				urlBuilder.append("&header=false&locationId=");
				urlBuilder.append(PPApp.settings.getLocationId());
				urlBuilder.append("&deviceType=");
				urlBuilder.append(deviceId);
				urlBuilder.append("&content=faq");
				urlBuilder.append("&version=");
				urlBuilder.append(4);
				urlBuilder.append("&deviceOs=");
				urlBuilder.append("Android");

				AppUtils.appendUrlParameters(urlBuilder);

				faqWebView.loadUrl(urlBuilder.toString());

				// Only the part before the query is logged, because the temp key is in the query.
				Logger.debug(logTag, "URL = " + withoutQuery(urlBuilder.toString()));

			} else {
				urlBuilder.append(PPApp.getServerUrl());
				urlBuilder.append("/settings/faq.html?tempKey=");
				urlBuilder.append(PPApp.settings.getTempKey());
				urlBuilder.append("&header=false&version=");
				urlBuilder.append(4);
				urlBuilder.append("&deviceOs=");
				urlBuilder.append("Android");

				AppUtils.appendUrlParameters(urlBuilder);

				faqWebView.loadUrl(urlBuilder.toString());

				Logger.debug(logTag, "URL = " + withoutQuery(urlBuilder.toString()));
			}
		}
	}

	/**
	 * Strip the query part of a url so that keys in it are not logged
	 */
	private static String withoutQuery(String url) {
		// Null passes through. A URL without '?' comes back whole, and "a/faq.html?k=1" becomes
		// "a/faq.html".
		if (url == null) {
			return null;
		}
		int queryStart = url.indexOf('?');
		return queryStart < 0 ? url : url.substring(0, queryStart);
	}

	View.OnClickListener clickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// Both buttons behave like the system back key: they step back in the page history or
			// close the screen.
			if (v.getId() == R.id.btnsettings || v.getId() == R.id.btn_done) {
				if (faqWebView.canGoBack()) {
					faqWebView.goBack();

				} else {
					finish();
				}
			}
		}
	};

	WebChromeClient chromeClient = new WebChromeClient() {
		@Override
		public void onProgressChanged(WebView view, int newProgress) {
			super.onProgressChanged(view, newProgress);

			Logger.debug(logTag, "newProgress = " + newProgress);

			progressBar.setProgress(newProgress);

			// The dialog shown in onPageStarted closes once progress passes 10, and the progress
			// bar shows the rest of the load.
			if (newProgress > 10)
				CommonDialog.dismissProgressDialog();
		}

	};

	final class FaqWebViewClient extends WebViewClient {

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {

			Logger.debug("PPSettingFaqActivity", "url = " + withoutQuery(url));

			// These links, matched exactly except the store link, which is matched by substring,
			// are opened by another app through ACTION_VIEW.
			if (url.contains("http://www.product.example/store/")
					|| url.equals("http://developer.company.example/")
					|| url.equals("http://company.example/contact/")
					|| url.equals("http://fb.com/ExampleCompany")
					|| url.equals("http://twitter.com/ExampleCompany")
					|| url.equals("http://m.youtube.com/#/user/ExampleProduct")
					|| url.equals("http://company.example/contact/")) {
				Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
				startActivity(i);

			} else if (url.equals("mailto:community@product.example") && mailSent == false) {
				Intent i = new Intent(Intent.ACTION_SENDTO, Uri.parse(url));
				try {
					startActivity(i);
				} catch (ActivityNotFoundException e) {
					Logger.debug(logTag, "no mail app for " + url);
				}

				// Set whether or not a mail app was found.
				mailSent = true;

			} else {
				view.loadUrl(url);
			}

			// Returning true stops the WebView from loading the URL by itself; the last branch
			// loads it explicitly.
			return true;
		}

		@Override
		public void onReceivedSslError(WebView view,
									   SslErrorHandler handler, SslError error) {
			// WebViewClient's default handling cancels the load, and an empty page then replaces
			// the content.
			super.onReceivedSslError(view, handler, error);
			Logger.debug(logTag, "onReceivedSslError___" + error);
			CommonDialog.dismissProgressDialog();
			showErrorPage(view);
		}

		@SuppressLint("NewApi")
		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			super.onPageStarted(view, url, favicon);

			CommonDialog.showProgressDialog(PPSettingFaqActivity.this, false);
			progressBar.setVisibility(View.VISIBLE);

			Logger.debug(logTag, "onPageStarted = " + withoutQuery(url));

		}

		@SuppressLint("NewApi")
		@Override
		public void onPageFinished(WebView view, String url) {
			super.onPageFinished(view, url);

			CommonDialog.dismissProgressDialog();
			progressBar.setVisibility(View.INVISIBLE);

			// The blue background set in setupViews shows only until a page has finished loading.
			faqWebView.setBackgroundColor(Color.TRANSPARENT);

		}

	}

	/**
	 * Replaces the view's content with an empty HTML document.
	 */
	private void showErrorPage(WebView view) {
		// Load error page
		String customErrorPageHtml = "<html></html>";
		view.loadData(customErrorPageHtml, "text/html", null);

	}
}
