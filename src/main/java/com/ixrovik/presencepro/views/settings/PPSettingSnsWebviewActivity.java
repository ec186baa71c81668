/*
 * Shows a social network page whose address comes from the launching intent's "URL" extra, in a
 * WebView with JavaScript and built-in zoom enabled. Each page start shows the common progress
 * dialog and each page finish dismisses it, and links stay in the same view.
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
 *  Settings Social Network Service webview Activity view.
 */
public class PPSettingSnsWebviewActivity extends Activity {

	private String url = null;
	private SnsWebViewClient webViewClient = null;
	private WebView webView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		
		setContentView(R.layout.sns_webview);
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
		// The caller must pass the page address as the "URL" string extra. It is read once here
		// and loaded at the end of initViews.
		url = getIntent().getStringExtra("URL");
		
        webViewClient = new SnsWebViewClient();
		webView = (WebView) findViewById(R.id.webview);
		webView.setWebViewClient(webViewClient);
		WebSettings set = webView.getSettings();
		set.setJavaScriptEnabled(true);
		// Turns on the WebView's built-in zoom handling for the loaded page.
		set.setBuiltInZoomControls(true);
		// From API 19 on, the default value is used.
		if(Build.VERSION.SDK_INT <= Build.VERSION_CODES.JELLY_BEAN_MR2) {
			set.setSavePassword(false);
		}
		// Removes three interface names that older platform WebViews could register, so page
		// JavaScript cannot call into them.
		webView.removeJavascriptInterface("searchBoxJavaBridge_");
		webView.removeJavascriptInterface("accessibility");
		webView.removeJavascriptInterface("accessibilityTraversal");

		webView.loadUrl(url);
	}

	
	// WebView Client.
	final class SnsWebViewClient extends WebViewClient {

		@SuppressLint("NewApi")
		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			super.onPageStarted(view, url, favicon);
			// Shown at every page start, redirects included. onPageFinished is the only place that
			// dismisses it.
			CommonDialog.showProgressDialog(PPSettingSnsWebviewActivity.this, false);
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
