/*
 * Shows a guide page whose URL and title come from the launch intent. initViews wires
 * GuideWebViewClient for loading state and errors and a chrome client for the progress bar, then
 * loads the URL kept in urlBuilder. onRestart loads that same URL again, and swipe-to-refresh
 * reloads the current page. The back button and the back key both finish the activity instead of
 * stepping back through pages.
 */
package com.ixrovik.presencepro.views.devices;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.view.Window;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.ixrovik.innogy.R;
import com.ixrovik.presencepro.util.Logger;

public class PPDevicesGuideWebViewActivity extends Activity {


    private WebView webView;
    private ProgressBar progressBar;
    private Button backButton;
    private TextView titleView;

    private StringBuilder urlBuilder;

    /**
     * Lets the email chooser open only once for each activity instance, however often that page
     * starts loading.
     */
    private boolean emailSent = false;

    private SwipeRefreshLayout refreshLayout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_devices_guide);

        initViews();
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // Loads the starting URL again, not the page that was on screen when the activity stopped.
        webView.loadUrl(urlBuilder.toString());
    }

    private void initViews() {
        urlBuilder = new StringBuilder();

        backButton = (Button) findViewById(R.id.btn_back);
        backButton.setOnClickListener(clickListener);

        titleView = (TextView) findViewById(R.id.tv_title);
        webView = (WebView) findViewById(R.id.wb_webview);
        progressBar = (ProgressBar) findViewById(R.id.pb_progress);

        webView.setWebViewClient(new GuideWebViewClient());
        webView.setWebChromeClient(chromeClient);

        webView.getSettings().setJavaScriptEnabled(true);

        // It's allow to save password -  block setSavePassword function
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            webView.getSettings().setSavePassword(false);
        }

        // Without extras, urlBuilder stays empty and the title is left unset.
        if (getIntent().getExtras() != null) {
            urlBuilder.append(getIntent().getStringExtra("URL"));
            String title = getIntent().getStringExtra("DeviceName");
            titleView.setText(title);
        }

        webView.removeJavascriptInterface("searchBoxJavaBridge_");
        webView.removeJavascriptInterface("accessibility");
        webView.removeJavascriptInterface("accessibilityTraversal");

        webView.loadUrl(urlBuilder.toString());

        refreshLayout = (SwipeRefreshLayout) findViewById(R.id.sr_webview_layout);

        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Only reloads; the spinner is stopped later by onPageFinished.
                webView.reload();
            }
        });
    }

    @Override
    public void onBackPressed() {
        // Finishes directly, so the back key never steps back through pages in the WebView.
        finish();
    }

    /**
     * Navigate to Back, after clicking Buttons.
     */
    View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {

            switch (v.getId()) {
                case R.id.btn_back:
                    finish();
                    break;
                default:
                    break;
            }
        }
    };

    private void clearErrorPage(WebView view) {
        String customErrorPageHtml = "<html></html>";
        // Replaces the shown page with an empty HTML document.
        view.loadData(customErrorPageHtml, "text/html", null);
    }

    /**
     * A WebviewClient, which helps to load the Webpages
     * It manages onPageStarted(), onPageFinished() and onReceivedError().
     */
    private class GuideWebViewClient extends WebViewClient {

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);

            progressBar.setVisibility(View.INVISIBLE);
            // Clears the swipe spinner here, so it stops once the reload finishes.
            refreshLayout.setRefreshing(false);
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);

            progressBar.setVisibility(View.VISIBLE);

            // When the page starts loading the support mailto link, an email chooser opens with
            // that address as recipient instead.
            if (url != null && url.equals("mailto:support@company.example") && !emailSent) {

                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.putExtra(Intent.EXTRA_EMAIL, new String[]{"support@company.example"});
                intent.setType("message/rfc822");
                startActivity(Intent.createChooser(intent, getResources().getString(R.string.choose_email_client)));
                emailSent = true;
            }
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            super.onReceivedError(view, errorCode, description, failingUrl);

            // Only unsupported-scheme errors blank the page; every error is logged.
            if(errorCode == WebViewClient.ERROR_UNSUPPORTED_SCHEME) {
                clearErrorPage(view);
            }
            Logger.debug("PPDevicesGuideWebViewActivity", "errorCode = " + errorCode);
            Logger.debug("PPDevicesGuideWebViewActivity", "failingUrl = " + failingUrl);
        }

    }

    /**
     * A WebChromeClient, which updates the progress bar.
     */
    WebChromeClient chromeClient = new WebChromeClient() {

        @Override
        public void onProgressChanged(WebView view, int newProgress) {
            super.onProgressChanged(view, newProgress);
            // Passes page progress from 0 to 100 to the bar, which the client shows on start and
            // hides on finish.
            progressBar.setProgress(newProgress);
        }
    };

}
