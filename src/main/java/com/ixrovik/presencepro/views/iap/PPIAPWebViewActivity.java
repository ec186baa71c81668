/*
 * Shows a PayPal purchase page for a plan inside a full-screen WebView. onCreate sets the layout
 * and calls setupWebView. setupWebView wires the back button and the progress bar, builds the
 * purchase URL from the intent extras, the stored API key and the server URL, and loads it. The
 * back button hands result code 3117 to the caller and closes the screen.
 */
package com.ixrovik.presencepro.views.iap;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ProgressBar;

import com.ixrovik.innogy.R;
import com.ixrovik.presencepro.PPApp;
import com.ixrovik.presencepro.util.Logger;

/**
 * Iap Web view activity class.
 *
 */
public class PPIAPWebViewActivity extends Activity {
	private Button backButton = null;

	private WebView webView = null;

	private String url = null;

	private String paypalPlanId = null;

	private String sandboxFlag = null;

	private String apiKey = null;

	private String planId = null;

	private ProgressBar progressBar = null;

	/**
	 * Reacts only to the back button; clicks from any other view given this listener are ignored.
	 */
	View.OnClickListener backClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			if(v == backButton) {
				setResult(3117);
				finish();
			}
		}
	};

	/**
	 * Sets the bar's value to the load percentage (0 to 100), while PageProgressClient shows the
	 * bar when a page starts and hides it when it finishes.
	 */
	WebChromeClient chromeClient = new WebChromeClient() {
		@Override
		public void onProgressChanged(WebView view, int newProgress) {
			super.onProgressChanged(view, newProgress);
			progressBar.setProgress(newProgress);
		}
	};


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_iapweb_view);

		setupWebView();
	}

	private void setupWebView()
	{
		backButton = (Button) findViewById(R.id.btn_back);
		backButton.setOnClickListener(backClickListener);
		progressBar = (ProgressBar)findViewById(R.id.pro);
		webView = (WebView)findViewById(R.id.webview);

		webView.setWebViewClient(new PageProgressClient());
		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setSupportMultipleWindows(true);

		// setSavePassword is only called up to API 18, so newer platforms skip it.
		if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.JELLY_BEAN_MR2)
			webView.getSettings().setSavePassword(false);

		webView.setBackgroundColor(Color.rgb(0x82, 0xB8, 0xFF));
		webView.setWebChromeClient(chromeClient);

		// JavaScript is enabled above, so these named bridge objects are removed to keep page
		// scripts from calling them.
		webView.removeJavascriptInterface("searchBoxJavaBridge_");
		webView.removeJavascriptInterface("accessibility");
		webView.removeJavascriptInterface("accessibilityTraversal");
		
		if(getIntent().getExtras() != null) {
			paypalPlanId = getIntent().getStringExtra("paypalPlanId");
			apiKey = PPApp.preferences.getApiKey();
			planId = getIntent().getStringExtra("planId");

			// The sandbox parameter is "true" only when the server URL contains "sbox"; every
			// other server gets "false".
			if (PPApp.getServerUrl().contains("sbox"))
				sandboxFlag =  "true";
			else
				sandboxFlag = "false";

			// Example: server S, plan P, PayPal plan Q and key K on a non-sandbox server give
			// S/auth/paypalpurchase/P?FABRUX_API_KEY=K&paypalPlanId=Q&sandbox=false; a missing
			// extra is concatenated as the text null.
			url = PPApp.getServerUrl() + "/auth/paypalpurchase/" + planId + "?FABRUX_API_KEY=" + apiKey + "&paypalPlanId=" + paypalPlanId + "&sandbox=" + sandboxFlag;
			/* Log the URL without its query, which carries the API key */
			Logger.debug("PPIAPWebViewActivity", "Paypal redirection URL = " + url.substring(0, url.indexOf('?')));
		}

		webView.loadUrl(url);
	}

	final class PageProgressClient extends WebViewClient {
		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			super.onPageStarted(view, url, favicon);

			progressBar.setVisibility(View.VISIBLE);
		}

		@Override
		public void onPageFinished(WebView view, String url) {
			super.onPageFinished(view, url);
			progressBar.setVisibility(View.INVISIBLE);
		}

		/**
		 * Adds nothing beyond the default error handling and leaves the progress bar as it is.
		 */
		@Override
		public void onReceivedError(WebView view, int errorCode,
				String description, String failingUrl) {
			super.onReceivedError(view, errorCode, description, failingUrl);
		}
	}
}
