/*
 * Opens the store page whose address arrives in the URL extra in a WebView, with a progress bar
 * and a progress dialog that both follow page loading. MarketWebViewClient keeps every link inside
 * the WebView and replaces host-lookup failures with an empty page. MarketChromeClient feeds load
 * progress and shows HTML5 fullscreen video in a black container placed over the window's decor
 * view. The WebView is paused and resumed with the activity through reflection, and destroyed with
 * it. The back key hides a shown fullscreen view, steps back through the page history when no
 * fullscreen callback is held, and otherwise finishes the activity.
 */
package com.ixrovik.presencepro.views.store;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.ixrovik.innogy.R;
import com.ixrovik.presencepro.CommonDialog;
import com.ixrovik.presencepro.util.Logger;
import com.ixrovik.virtuoso.AppUtils;

import java.lang.reflect.InvocationTargetException;

public class PPMarketWebViewActivity extends Activity
{
    /**
     * Non-null exactly while a fullscreen view from the page is shown; onShowCustomView refuses a
     * second one while it is set.
     */
    private View fullscreenView;
    /**
     * Requested orientation saved when fullscreen starts and set back when it ends.
     */
    private int originalOrientation;
    private MarketChromeClient.FullscreenContainer fullscreenContainer;
    /**
     * Callback for the shown fullscreen view; onKeyDown uses it to end fullscreen and to decide
     * whether the back key may step back in history.
     */
    private WebChromeClient.CustomViewCallback customViewCallback;
    private FrameLayout fullscreenRoot;

    /**
     * Set in initViews and cleared in onDestroy, which is why the lifecycle methods check it for
     * null.
     */
    private WebView webView = null;
    private Button storeButton = null;
    private String marketUrl = null;

    /**
     * Shown on page start, hidden on page finish, and set to the reported percentage in between.
     */
    private ProgressBar progressBar;

    @Override
    protected void onResume()
    {
        super.onResume();
        if (webView != null)
        {
            try
            {
                // Looks up WebView.onResume by name and calls it on this instance; any failure is
                // only printed, so resuming the activity goes on.
                Class.forName("android.webkit.WebView").getMethod("onResume", (Class[]) null).invoke(webView, (Object[]) null);
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }
    }

    @Override
    protected void onRestart()
    {
        super.onRestart();
    }

    @Override
    protected void onStop()
    {
        super.onStop();
    }

    @SuppressLint("NewApi")
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.market_webview);

        initViews();

        // Enable hardware acceleration
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            // The flag is added only on API 11 and later, after the content view and WebView are
            // set up.
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED);
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        RelativeLayout m_rlTitleBar = (RelativeLayout)findViewById(R.id.rl_marketweb_titlebar);
        LinearLayout.LayoutParams pCtr = (LinearLayout.LayoutParams) m_rlTitleBar.getLayoutParams();

        // The title bar is 52 dp in landscape and 54 dp in portrait; other orientation values
        // leave the height as it was, and the existing layout params are changed in place.
        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE){
            pCtr.height = AppUtils.dpToPx(this, 52.0);

        }else if(newConfig.orientation == Configuration.ORIENTATION_PORTRAIT){
            pCtr.height = AppUtils.dpToPx(this, 54.0);
        }
    }

    @SuppressLint({ "NewApi", "SetJavaScriptEnabled" })
    public void initViews()
    {
        // Without network an error dialog is shown, but setup and loading still go ahead below.
        if (!AppUtils.isNetworkAvailable())
            CommonDialog.showErrorDialog(this, 4);

        Intent intent = getIntent();

        storeButton = (Button) findViewById(R.id.btnstore);
        storeButton.setOnClickListener(clickListener);

        webView = (WebView) findViewById(R.id.webview);
        webView.setWebViewClient(new MarketWebViewClient());
        webView.getSettings().setJavaScriptEnabled(true);
        // Multiple-window support is switched on, while MarketWebViewClient keeps ordinary link
        // navigation in this WebView.
        webView.getSettings().setSupportMultipleWindows(true);
        webView.setWebChromeClient(new MarketChromeClient(this));

        webView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);


        if (android.os.Build.VERSION.SDK_INT <= android.os.Build.VERSION_CODES.JELLY_BEAN_MR2)
        {
            webView.getSettings().setSavePassword(false);
        }

        // Light blue until a page finishes, then transparent.
        webView.setBackgroundColor(Color.rgb(130, 184, 255));

        // remove interfaces that older WebViews expose to JavaScript
        webView.removeJavascriptInterface("searchBoxJavaBridge_");
        webView.removeJavascriptInterface("accessibility");
        webView.removeJavascriptInterface("accessibilityTraversal");


        progressBar = (ProgressBar) findViewById(R.id.pro);

        marketUrl = intent.getStringExtra("URL");

        // The dialog is shown before loading; onProgressChanged dismisses it once progress passes
        // 10, and onPageFinished dismisses it again. With no URL extra nothing loads, so neither
        // callback runs to dismiss it.
        CommonDialog.showProgressDialog(this, false);
        if (marketUrl != null) {
            webView.loadUrl(marketUrl);
        }
    }

    View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (v.getId() == R.id.btnstore) {
                finish();
            }
        }
    };

    @Override
    protected void onDestroy() {
        super.onDestroy();
        stopAudio();
        // The WebView is destroyed and the field cleared, so the null checks in the other
        // lifecycle methods skip it.
        if (webView != null) {
            webView.destroy();
            webView = null;
        }
    }

    @Override
    protected void onPause()
    {
        super.onPause();

        if (webView != null)
        {
            // pause the WebView through reflection
            try
            {
                // Each of the four reflection failures is printed and swallowed, so the activity
                // still pauses.
                Class.forName("android.webkit.WebView").getMethod("onPause", (Class[]) null).invoke(webView, (Object[]) null);
            }
            catch (ClassNotFoundException cnfe)
            {
                cnfe.printStackTrace();
            }
            catch (NoSuchMethodException nsme)
            {
                nsme.printStackTrace();
            }
            catch (InvocationTargetException ite)
            {
                ite.printStackTrace();
            }
            catch (IllegalAccessException iae)
            {
                iae.printStackTrace();
            }
        }
    }

    public void stopAudio() {
        MediaPlayer player = new MediaPlayer();
        if (player.isPlaying())
            player.stop();
        player.release();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        if (keyCode == KeyEvent.KEYCODE_BACK)
        {
            Logger.debug("PPMarketWebViewActivity", "onKeyDown");

            // If fullscreen video is showing, its callback is told the view is hidden.
            if (customViewCallback != null)
            {
                customViewCallback.onCustomViewHidden();
                Logger.debug("PPMarketWebViewActivity", "onKeyDown onCustomViewHidden");
            }

            stopAudio();

            // History is stepped back only when no fullscreen callback is held, and the event is
            // then consumed; otherwise the activity finishes and the key still goes to the default
            // handling.
            if (webView.canGoBack() && (customViewCallback == null))
            {
                webView.goBack();
                Logger.debug("PPMarketWebViewActivity", "onKeyDown goBack");
                return true;
            }
            else
            {
                Logger.debug("PPMarketWebViewActivity", "onKeyDown finish");
                this.finish();
            }
        }

        return super.onKeyDown(keyCode, event);
    }


    /**
     * Loads a fixed empty HTML document in place of the page that failed.
     */
    private void loadBlankPage(WebView view)
    {
        String customErrorPageHtml = "<html></html>";
        view.loadData(customErrorPageHtml, "text/html", null);
    }

    final class MarketWebViewClient extends WebViewClient
    {

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl)
        {
            super.onReceivedError(view, errorCode, description, failingUrl);

            // host lookup failed
            if (errorCode == WebViewClient.ERROR_HOST_LOOKUP)
            {
                loadBlankPage(view);
                Logger.debug("PPMarketWebViewActivity", "errorCode = " + errorCode);
            }
        }

        @Override
        @SuppressLint("NewApi")
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
            progressBar.setVisibility(View.VISIBLE);
        }

        @Override
        @SuppressLint("NewApi")
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            // Dismisses the dialog shown in initViews, even if progress never passed 10.
            CommonDialog.dismissProgressDialog();
            progressBar.setVisibility(View.INVISIBLE);
            webView.setBackgroundColor(Color.TRANSPARENT);
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            Logger.debug("PPMarketWebViewActivity", "url = " + url);

            // Every link is loaded in this same WebView, and returning true keeps the WebView from
            // also handling the URL.
            view.loadUrl(url);

            return true;
        }
    }

    /**
     * Keeps the hosting activity so it can reach its window for the fullscreen container, the
     * window flags and the orientation.
     */
    public final class MarketChromeClient extends WebChromeClient
    {
        private Activity activity;

        public MarketChromeClient(Activity activity)
        {

            super();
            this.activity = activity;
        }

        @Override
        public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
            return super.onJsAlert(view, url, message, result);
        }

        @Override
        public boolean onJsConfirm(WebView view, String url, String message, JsResult result) {
            return super.onJsConfirm(view, url, message, result);
        }

        // black container that holds the fullscreen video view
        class FullscreenContainer extends FrameLayout
        {
            /**
             * Set on a down event so that the matching up event is turned into a click.
             */
            boolean touchPressed = false;

            public FullscreenContainer(Context ctx)
            {
                super(ctx);
                setBackgroundColor(ctx.getResources().getColor(android.R.color.black));
            }

            @Override
            public boolean onTouchEvent(MotionEvent event)
            {
                super.onTouchEvent(event);

                boolean isEventUsed = false;

                // Down is always consumed so that the up arrives here, up clicks only after a
                // recorded down, and other actions such as moves are reported as unused.
                switch (event.getAction())
                {
                    case MotionEvent.ACTION_DOWN:
                        touchPressed = true;
                        isEventUsed = true;
                        break;

                    case MotionEvent.ACTION_UP:
                        if (touchPressed)
                        {
                            touchPressed = false;
                            performClick();
                            isEventUsed = true;
                        }
                        break;
                }

                return isEventUsed;
            }

            @Override
            public boolean performClick()
            {
                // Always reports the click as handled.
                super.performClick();
                return true;
            }
        }

        @Override
        public void onShowCustomView(View view, WebChromeClient.CustomViewCallback callback)
        {
            // A second fullscreen request while one is shown is answered at once with
            // onCustomViewHidden and not displayed.
            if (fullscreenView != null)
            {
                callback.onCustomViewHidden();
                return;
            }
            originalOrientation = activity.getRequestedOrientation();
            FrameLayout decor = (FrameLayout) activity.getWindow().getDecorView();

            fullscreenContainer = new FullscreenContainer(activity);
            // Index -1 adds each view at the end, so the container becomes the top child of the
            // decor view and covers the activity's content.
            fullscreenContainer.addView(view, -1);
            decor.addView(fullscreenContainer, -1);

            fullscreenView = view;
            customViewCallback = callback;

            activity.setRequestedOrientation(originalOrientation);
        }

        @Override
        public void onHideCustomView()
        {

            if (fullscreenView == null)
            {
                return;
            }

            // setFullscreen runs before fullscreenView is cleared, so it resets system UI
            // visibility on that view.
            setFullscreen(false);
            FrameLayout decor = (FrameLayout) activity.getWindow().getDecorView();

            decor.removeView(fullscreenContainer);
            fullscreenContainer = null;
            fullscreenView = null;

            // The callback is told the view is hidden after the container is removed, then cleared
            // so the back key can step through history again.
            customViewCallback.onCustomViewHidden();
            customViewCallback = null;
            activity.setRequestedOrientation(originalOrientation);
        }

        @Override
        public void onProgressChanged(WebView view, int newProgress)
        {
            super.onProgressChanged(view, newProgress);
            Logger.debug("PPSettingFeedbackActivity", "newProgress = " + newProgress);

            // Example: progress 5 only moves the bar, while 11 also dismisses the dialog, as does
            // every later update above 10.
            progressBar.setProgress(newProgress);

            if (newProgress > 10){
                CommonDialog.dismissProgressDialog();
            }
        }

        // Toggles the fullscreen flag of the activity window
        private void setFullscreen(boolean enabled)
        {
            Window win = activity.getWindow();
            WindowManager.LayoutParams winParams = win.getAttributes();
            // Enabling ORs FLAG_FULLSCREEN into the window flags, and disabling clears just that
            // bit with AND NOT, leaving every other flag as it was; the change takes effect only
            // when setAttributes writes the params back.
            int bits = WindowManager.LayoutParams.FLAG_FULLSCREEN;
            if (enabled)
            {
                winParams.flags |= bits;
            }
            else
            {
                winParams.flags &= ~bits;
                if (fullscreenView != null)
                {
                    fullscreenView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
                }
                else
                {
                    fullscreenRoot.setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
                }
            }
            win.setAttributes(winParams);
        }

    }
}
