/*
 * Shows the privacy policy page from the app server in a WebView. The URL is built once in
 * initViews and loaded again from onRestart. Each page start shows a progress dialog and bar. The
 * dialog is dismissed either when progress passes 10 or when the page finishes, and page finish
 * also clears the blue placeholder background. Links load inside the same view, except one support
 * mailto link, which goes to a mail app. An SSL error leaves a blank page.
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

import com.ixrovik.innogy.R;
import com.ixrovik.presencepro.CommonDialog;
import com.ixrovik.presencepro.PPApp;
import com.ixrovik.presencepro.util.Logger;
import com.ixrovik.virtuoso.AppUtils;

/**
 *  Settings Privacy Policy webview Activity view.
 */
public class PPSettingPrivacyPolicyActivity extends Activity {

	private String regValue;
	private PrivacyPolicyWebViewClient webViewClient = null;
	private WebView webView;
	private Button backButton;
	private StringBuilder urlBuilder = null;
	private ProgressBar progressBar;
	private LinearLayout backgroundLayout;
	/**
	 * Read in shouldOverrideUrlLoading: while it is false, the support mailto link is sent to a
	 * mail app instead of the WebView.
	 */
	private boolean mailtoBlocked = false;
	@Override
	protected void onStart()
	{
		super.onStart();
		Logger.debug("PPSettingPrivacyPolicyActivity", "onStart");
	}
	
	@Override
	protected void onStop()
	{
		super.onStop();
		Logger.debug("PPSettingPrivacyPolicyActivity", "onStop");
	}
	
	@Override
	protected void onRestart()
	{
		super.onRestart();
		// Loads the built URL again whenever the activity returns from the stopped state, for
		// example after the mail app. urlBuilder is filled in initViews during onCreate, so it is
		// not null here.
		webView.loadUrl(urlBuilder.toString());
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		
		setContentView(R.layout.setting_privacy_policy);
		initViews();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		
		// Same title bar sizing as on the other settings screens: 52dp in landscape, 54dp in
		// portrait, otherwise unchanged.
		RelativeLayout m_rlTitleBar = (RelativeLayout)findViewById(R.id.rl_setting_privacy_titlebar);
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
	
	// Create class variable.
	public void initViews() {
		regValue = getIntent().getStringExtra("Reg");
		
		backButton = (Button)findViewById(R.id.btnsettings);
		backButton.setOnClickListener(backClickListener);
		
		// Change background for developer mode
		backgroundLayout = (LinearLayout) findViewById(R.id.ll_background);
		// In developer mode the outer layout takes the developer_mode colour.
		if(PPApp.preferences.isDeveloperMode())
		{
			backgroundLayout.setBackgroundResource(R.color.developer_mode);
		}
		
		webViewClient = new PrivacyPolicyWebViewClient();
		webView = (WebView) findViewById(R.id.webview);
		webView.setWebViewClient(webViewClient);
		
        webViewClient = new PrivacyPolicyWebViewClient();
		webView = (WebView) findViewById(R.id.webview);
		webView.setWebViewClient(new PrivacyPolicyWebViewClient());
		webView.setWebChromeClient(chromeClient);
		
		webView.getSettings().setDomStorageEnabled(true);
		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
		// From API 19 on, the default value is used.
		if(Build.VERSION.SDK_INT <= Build.VERSION_CODES.JELLY_BEAN_MR2) {
			webView.getSettings().setSavePassword(false);
		}
		
		// Blue placeholder that onPageFinished switches to transparent.
		webView.setBackgroundColor(Color.rgb(130, 184, 255));
		// Removes three interface names that older platform WebViews could register, so page
		// JavaScript cannot call into them.
		webView.removeJavascriptInterface("searchBoxJavaBridge_");
		webView.removeJavascriptInterface("accessibility");
		webView.removeJavascriptInterface("accessibilityTraversal");

		progressBar = (ProgressBar) findViewById(R.id.pro);
			
		urlBuilder = new StringBuilder();
		urlBuilder.append(PPApp.getServerUrl());
		// Fixed query part of the URL; AppUtils.appendUrlParameters then adds its own parameters
		// to the same builder.
		urlBuilder.append("/settings/privacy.html?header=false&version=4.0.0&deviceOs=Android");
		
		AppUtils.appendUrlParameters(urlBuilder);
			
		// When offline, the error dialog is shown and nothing is loaded now; onRestart loads the
		// URL later.
		if(!AppUtils.isNetworkAvailable())
		{
				CommonDialog.showErrorDialog(this, 4);
		}
		else
		{
				webView.loadUrl(urlBuilder.toString());		
		}
	}

	// Clean Back Button event.
	@Override
	public void onBackPressed() {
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
            if (v.getId() == R.id.btnsettings) {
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
     * Loads an empty HTML document in place of the failed page.
     */
    private void showErrorPage(WebView webview) {
        String customErrorPageHtml = "<html></html>";

        webview.loadData(customErrorPageHtml, "text/html", null);
    }
    
	// Chrome client.
	WebChromeClient chromeClient = new WebChromeClient() {
		@Override
		public void onProgressChanged(WebView view, int newProgress) {
			super.onProgressChanged(view, newProgress);
			Logger.debug("PPSettingPrivacyPolicyActivity", "newProgress = " + newProgress);
			progressBar.setProgress(newProgress);
			// A value above 10 dismisses the dialog that onPageStarted showed, so 11 removes it
			// and 10 keeps it.
			if (newProgress > 10) {
				CommonDialog.dismissProgressDialog();
			}
		}
	};
	
	// WebView Client.
	public final class PrivacyPolicyWebViewClient extends WebViewClient {

		@SuppressLint("NewApi")
		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			super.onPageStarted(view, url, favicon);
			// The dialog appears at each page start, redirects included. It is dismissed here on
			// finish or earlier by the progress callback.
			CommonDialog.showProgressDialog(PPSettingPrivacyPolicyActivity.this, false);
			progressBar.setVisibility(View.VISIBLE);
			Logger.debug("PPSettingPrivacyPolicyActivity", "onPageStarted url == " + url);
		}

		@SuppressLint("NewApi")
		@Override
		public void onPageFinished(WebView view, String url) {
			super.onPageFinished(view, url);
			CommonDialog.dismissProgressDialog();
			progressBar.setVisibility(View.INVISIBLE);
			// Once a page has finished, the placeholder blue gives way to the page's own
			// background.
			webView.setBackgroundColor(Color.TRANSPARENT);
		}

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			Logger.debug("PPSettingPrivacyPolicyActivity", "shouldOverrideUrlLoading url = " + url);
			
			// A null URL loads nothing but is still reported as handled.
			if(url != null)
			{
				// The support mail link opens the mail app instead of the webview.
				if(url.equals("mailto:support@helpdesk.example") && !mailtoBlocked)
				{
					// Opens the link as ACTION_SENDTO so a mail app can write the message. If no
					// app can handle it, the exception is caught and logged, and the page stays as
					// it is.
					Intent i = new Intent(Intent.ACTION_SENDTO, Uri.parse(url));
					try {
						startActivity(i);
					} catch (ActivityNotFoundException e) {
						Logger.debug("PPSettingPrivacyPolicyActivity", "no mail app for " + url);
					}
				}
				else
				{
					// Every other link loads in this activity's WebView, the same view passed in.
					webView.loadUrl(url);
				}
			}
			return true;
		}
		
		@Override
		public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
			// The base class cancels the load on an SSL error, and the view is then blanked by
			// showErrorPage.
			super.onReceivedSslError(view, handler, error);

			Logger.debug("PPSettingPrivacyPolicyActivity", "onReceivedSslError___" + error);

			CommonDialog.dismissProgressDialog();
			// Handle the error
			showErrorPage(view);
		}
	}
}
