/*
 * Shows the server's authorization page for the application id passed in the launching intent, and
 * calls finishAll on the shared ActivityStack once a finished page's URL reports success. onCreate
 * builds the views, loads the authorization URL in setupWebView, then pushes this activity onto
 * the stack. WebClient and ChromeClient drive two loading indicators together: the inline progress
 * bar and the shared CommonDialog progress dialog. The back button walks the WebView's history
 * before it closes the screen.
 */
package com.ixrovik.presencepro.views.devices;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.ixrovik.innogy.R;
import com.ixrovik.presencepro.CommonDialog;
import com.ixrovik.presencepro.PPApp;
import com.ixrovik.presencepro.util.ActivityStack;

/**
 * Shows the server's authorization page for one application id and closes every screen on the shared
 * stack once the page reports success.
 */
public class PPThirdpartyApplicationsWebViewActivity extends Activity {

    private WebView webView;
    private Button backButton;
    private TextView titleView;
    private Bundle extras;
    private String title = null;
    private String applicationId = null;
    private String authUrl = null;
    private ProgressBar progressBar;
    /**
     * Shared stack: onCreate pushes this screen onto it, and finishAll is called on it when
     * authorization succeeds.
     */
    private final ActivityStack activityStack = ActivityStack.getInstance();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.third_party_application);
        setupWebView();
        // The push happens after setupWebView has started the page load.
        activityStack.push(this);
    }

    private void setupWebView() {

        backButton = (Button) findViewById(R.id.btnback);
        backButton.setOnClickListener(backListener);

        titleView = (TextView) findViewById(R.id.tv_title);
        webView = (WebView) findViewById(R.id.webview);
        webView.setWebViewClient(new WebClient());
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setSupportMultipleWindows(true);
        webView.setWebChromeClient(new ChromeClient());
        webView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);

        // setSavePassword is only called on API level 18 (JELLY_BEAN_MR2) and below.
        if (android.os.Build.VERSION.SDK_INT <= android.os.Build.VERSION_CODES.JELLY_BEAN_MR2) {
            webView.getSettings().setSavePassword(false);
        }

        progressBar = (ProgressBar) findViewById(R.id.pro);

        // This blue background shows while the first page loads, and onPageFinished switches it to
        // transparent.
        webView.setBackgroundColor(Color.rgb(130, 184, 255));

        webView.removeJavascriptInterface("searchBoxJavaBridge_");
        webView.removeJavascriptInterface("accessibility");
        webView.removeJavascriptInterface("accessibilityTraversal");

        // The extras are expected to hold "title" and "id". A missing title keeps the layout's
        // default text, but the id is concatenated as is, so a missing id puts the text "null"
        // into the path.
        extras = getIntent().getExtras();
        title = extras.getString("title");
        applicationId = extras.getString("id");

        if (title != null) {
            titleView.setText(title);
        }

        // For id "42" this gives <server>/auth/authorize/42?PRESENCE_API_KEY=<api key>.
        authUrl = PPApp.getServerUrl() + "/auth/authorize/" + applicationId + "?PRESENCE_API_KEY="
                + PPApp.settings.getApiKey();
        webView.loadUrl(authUrl);
    }

    View.OnClickListener backListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            if (v.getId() == R.id.btnback) {
                // Back steps through pages visited inside the WebView, and only closes the
                // activity when there is no earlier page.
                if (webView.canGoBack()) {
                    webView.goBack();
                } else {
                    finish();
                }
            }
        }
    };

    private class WebClient extends WebViewClient {

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // Defers to the default client, so navigation stays inside this WebView.
            return (super.shouldOverrideUrlLoading(view, url));
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            progressBar.setVisibility(View.INVISIBLE);
            webView.setBackgroundColor(Color.TRANSPARENT);
            // Both substrings must be present. A URL with resultCode=0 but without the success
            // message leaves the stack untouched.
            if (url != null && url.contains("resultCode=0")
                    && url.contains("Authorized+successfully")) {
                activityStack.finishAll();
            }
            // Runs after every page finish, whether or not it succeeded, to close the dialog
            // opened in onPageStarted.
            CommonDialog.dismissProgressDialog();
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
            progressBar.setVisibility(View.VISIBLE);
            // Shown at the start of every page load, including redirects during the authorization
            // flow.
            CommonDialog.showProgressDialog(PPThirdpartyApplicationsWebViewActivity.this, false);
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description,
                String failingUrl) {
            super.onReceivedError(view, errorCode, description, failingUrl);
        }
    }

    private class ChromeClient extends WebChromeClient {

        @Override
        public void onProgressChanged(WebView view, int newProgress) {

            super.onProgressChanged(view, newProgress);
            progressBar.setProgress(newProgress);
            // The dialog only covers the first part of a load. At progress 5 it stays open, at 11
            // it is dismissed, and the inline bar keeps tracking progress up to 100.
            if (newProgress > 10) {
                CommonDialog.dismissProgressDialog();
            }
        }

    }
}
