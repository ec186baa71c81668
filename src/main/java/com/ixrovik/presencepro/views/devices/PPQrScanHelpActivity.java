/*
 * Shows a help page in a WebView, with a Done button that closes the screen. The page comes from
 * the "URL" intent extra, or from a bundled asset page when that extra is missing.
 * HelpWebViewClient shows the progress bar and a progress dialog when a page starts and hides both
 * when it finishes. The chrome client updates the bar and also dismisses the dialog once progress
 * passes 10. On a switch to landscape or portrait, the layout is re-inflated and initViews runs
 * again, which reloads the page.
 */
package com.ixrovik.presencepro.views.devices;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.webkit.CookieSyncManager;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ProgressBar;

import com.ixrovik.innogy.R;
import com.ixrovik.presencepro.CommonDialog;
import com.ixrovik.presencepro.util.Logger;

public class PPQrScanHelpActivity extends Activity
{
    private WebView             webView				= null;
    private Button              doneButton			= null;
    private ProgressBar         progressBar			= null;
    private HelpWebViewClient   webViewClient		= null;
    /**
     * Read once in onCreate; a null value makes initViews load the bundled help asset.
     */
    private String              url					= null;
    /** Done Button clicked Event. */
    View.OnClickListener        doneClickListener	= new View.OnClickListener()
                                                {
                                                    @Override
                                                    public void onClick(View v)
                                                    {
                                                        switch (v.getId())
                                                        {
                                                            case R.id.btndone:
                                                                finish();
                                                                break;
                                                        }
                                                    }
                                                };
    WebChromeClient             chromeClient		= new WebChromeClient()
                                                {
                                                    @Override
                                                    public void onProgressChanged(WebView view, int newProgress)
                                                    {
                                                        super.onProgressChanged(view, newProgress);
                                                        Logger.debug("PPQrScanHelpActivity", "newProgress = " + newProgress);
                                                        progressBar.setProgress(newProgress);
                                                        // Closes the dialog early, at 11 or more (for
                                                        // example 11 or 50), while the progress bar keeps
                                                        // updating up to 100.
                                                        if (newProgress > 10)
                                                            CommonDialog.dismissProgressDialog();
                                                    }
                                                };

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Must be requested before setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.qrscan_help_page);
        url = getIntent().getStringExtra("URL");
        initViews();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig)
    {
        super.onConfigurationChanged(newConfig);
        
        // This callback runs only for changes the activity handles itself, so the activity is not
        // recreated; the new layout has fresh views, which initViews wires up and loads again.
        // Both orientations do the same thing, and any other orientation value leaves the current
        // views in place.
        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE)
        {
            setContentView(R.layout.qrscan_help_page);
            initViews();
        }
        else if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT)
        {
            setContentView(R.layout.qrscan_help_page);
            initViews();
        }
    }

    @SuppressLint("SetJavaScriptEnabled")
    public void initViews()
    {
        doneButton = (Button) findViewById(R.id.btndone);
        doneButton.setOnClickListener(doneClickListener);
        webViewClient = new HelpWebViewClient();
        webView = (WebView) findViewById(R.id.webview);
        webView.setWebViewClient(new HelpWebViewClient());
        webView.setWebChromeClient(chromeClient);        
        webView.setBackgroundColor(Color.rgb(130,184,255));        
        WebSettings set = webView.getSettings();
        // JavaScript is turned on for every page this WebView loads, including links followed
        // through shouldOverrideUrlLoading.
        set.setJavaScriptEnabled(true);
        set.setBuiltInZoomControls(true);

        // For android version under 4.4(18), disable saving passwords
        if (android.os.Build.VERSION.SDK_INT <= android.os.Build.VERSION_CODES.JELLY_BEAN_MR2)
        {
        	set.setSavePassword(false);
        }

        // Remove JavaScript interfaces exposed by older WebViews
        webView.removeJavascriptInterface("searchBoxJavaBridge_");
        this.webView.removeJavascriptInterface("accessibility");
        this.webView.removeJavascriptInterface("accessibilityTraversal");
        // The progress bar must be assigned before loading starts, because the client callbacks
        // use it.
        progressBar = (ProgressBar) findViewById(R.id.pro);

        // Loads the extra's URL when one was given, otherwise the packaged asset page.
        if (url != null)
        {
            webView.loadUrl(url);
        }
        else
        {
            webView.loadUrl("file:///android_asset/html/zbar_help/zbar-help.html");
        }
    }

    final class HelpWebViewClient extends WebViewClient
    {
        @SuppressLint("NewApi")
        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon)
        {
            super.onPageStarted(view, url, favicon);
            progressBar.setVisibility(View.VISIBLE);
            CommonDialog.showProgressDialog(PPQrScanHelpActivity.this, false);
        }

        @SuppressLint("NewApi")
        @Override
        public void onPageFinished(WebView view, String url)
        {
            // Writes the WebView's cookies to persistent storage once the page has finished.
            CookieSyncManager.getInstance().sync();
            super.onPageFinished(view, url);
            progressBar.setVisibility(View.INVISIBLE);
            CommonDialog.dismissProgressDialog();
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url)
        {
            Logger.debug("PPQrScanHelpActivity", "url = " + url);
            // Loads each clicked link in this same WebView and returns true, so no other app is
            // asked to open it.
            view.loadUrl(url);
            return true;
        }
    }
}
