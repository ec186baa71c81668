/*
 * Opens the app's store page in a WebView with JavaScript and built-in zoom controls enabled. Each
 * page start shows the common progress dialog and each page finish dismisses it, and every link,
 * redirects included, loads inside the same view.
 */
package com.ixrovik.presencepro.views.settings;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.view.Window;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.ixrovik.innogy.R;
import com.ixrovik.presencepro.CommonDialog;

/**
 *  Settings Rate this App webview Activity view.
 */
public class PPSettingRateThisAppActivity extends Activity {

	private RateAppWebViewClient webViewClient = null;	
	private WebView webView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		
		setContentView(R.layout.rate_app);
		initViews();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		
		if(newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE)
		{

		}
		else if(newConfig.orientation == Configuration.ORIENTATION_PORTRAIT)
		{

		}
	}

	// Create class variable.
	public void initViews() {
        webViewClient = new RateAppWebViewClient();
		webView = (WebView) findViewById(R.id.webview);	
		webView.setWebViewClient(webViewClient);
		WebSettings set = webView.getSettings();
		set.setJavaScriptEnabled(true);
		// Turns on the WebView's built-in zoom handling for the store page.
		set.setBuiltInZoomControls(true);
		// From API 19 on, the default value is used.
		if(Build.VERSION.SDK_INT <= Build.VERSION_CODES.JELLY_BEAN_MR2) {
			webView.getSettings().setSavePassword(false);
		}
		// Removes three interface names that older platform WebViews could register, so page
		// JavaScript cannot call into them.
		webView.removeJavascriptInterface("searchBoxJavaBridge_");
		webView.removeJavascriptInterface("accessibility");
		webView.removeJavascriptInterface("accessibilityTraversal");
		// Fixed page address, loaded right away with no network check.
		webView.loadUrl("https://play.google.com/store/apps/details?id=com.ixrovik.presencepro");
	}

	
	// WebView Client.
	final class RateAppWebViewClient extends WebViewClient {

		@SuppressLint("NewApi")
		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			super.onPageStarted(view, url, favicon);
			// Shown at every page start, so each redirect shows it again. onPageFinished is the
			// only place that dismisses it.
			CommonDialog.showProgressDialog(PPSettingRateThisAppActivity.this, false);
		}

		@SuppressLint("NewApi")
		@Override
		public void onPageFinished(WebView view, String url) {
			super.onPageFinished(view, url);
			CommonDialog.dismissProgressDialog();
		}

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			// Keeps every link in this WebView and returns true, so the system does not pass it to
			// another app.
			view.loadUrl(url);
			return true;
		}
	}
}
