/*
 * Shows a YouTube video inside a WebView. The activity takes the "Youtube" extra, keeps the part
 * after its first "=", and loads the embed page for it with autoplay. A progress dialog opens
 * before the load and is dismissed once page progress passes 10 or the page finishes.
 * YoutubeChromeClient handles the player's fullscreen request by placing its view in a black
 * FullScreenContainer on the window's decor view. It shares fullscreenView, customViewCallback,
 * fullscreenContainer and originalOrientation with onKeyDown, so Back first leaves fullscreen,
 * then steps back in history, then finishes. The back button only finishes the activity.
 */
package com.ixrovik.presencepro.views.videos;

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
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.FrameLayout;

import com.ixrovik.innogy.R;
import com.ixrovik.presencepro.CommonDialog;
import com.ixrovik.virtuoso.AppUtils;

import java.lang.reflect.InvocationTargetException;

public class PPVideoYoutubeWebViewActivity extends Activity
{
	/**
	 * Set while a fullscreen player view is shown. onShowCustomView uses it to refuse a second
	 * view, and onHideCustomView uses it to ignore a hide when nothing is shown.
	 */
	private View fullscreenView;
	private int originalOrientation;
	private YoutubeChromeClient.FullScreenContainer fullscreenContainer;
	/**
	 * Stored by onShowCustomView and cleared by onHideCustomView; onKeyDown checks it to decide
	 * whether Back closes fullscreen.
	 */
	private WebChromeClient.CustomViewCallback customViewCallback;
	private FrameLayout rootView;
	private Context activityContext;
	private WebView webView = null;
	private Button backButton = null;
	private String videoId = null;
	
	@Override
	@SuppressLint("NewApi")
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_video_youtube);
		activityContext = this;
		
		setupWebView();
		
		if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) 
		{
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED);
		}
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) 
	{
		super.onConfigurationChanged(newConfig);
	}

	@SuppressLint({ "NewApi", "SetJavaScriptEnabled" })
	public void setupWebView() 
	{
		// With no network an error dialog is shown, but setup and page loading still go ahead.
		if(!AppUtils.isNetworkConnected())
		{
			// show alert on existing activity...
			CommonDialog.showErrorDialog(PPVideoYoutubeWebViewActivity.this, 4);
		}
		
		Intent intent = getIntent();
		
		backButton = (Button) findViewById(R.id.btn_back);
		backButton.setOnClickListener(backClickListener);
		webView = (WebView) findViewById(R.id.webview);
		webView.setWebViewClient(new YoutubeWebViewClient());
		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setSupportMultipleWindows(true);
		webView.setWebChromeClient(new YoutubeChromeClient(this));
		webView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
		webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
		webView.getSettings().setLoadWithOverviewMode(true);
		webView.getSettings().setUseWideViewPort(true);
		
		// File access is turned off here, and on Jelly Bean and later also for file URLs.
		webView.getSettings().setAllowFileAccess(false);
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN) 
		{
			webView.getSettings().setAllowFileAccessFromFileURLs(false);
			webView.getSettings().setAllowUniversalAccessFromFileURLs(false);
		}
		
		if (android.os.Build.VERSION.SDK_INT <= android.os.Build.VERSION_CODES.JELLY_BEAN_MR2)
		{
		    webView.getSettings().setSavePassword(false);
		}
		
		this.videoId = intent.getStringExtra("URL");
		// show progress...
		CommonDialog.showProgressDialog(PPVideoYoutubeWebViewActivity.this, false);
		// This replaces the "URL" value read above, so only the "Youtube" extra reaches
		// extractVideoId.
		this.videoId = intent.getStringExtra("Youtube");
		// Removes these named interfaces from the WebView so page scripts cannot call them.
		webView.removeJavascriptInterface("searchBoxJavaBridge_");
		webView.removeJavascriptInterface("accessibility");
		webView.removeJavascriptInterface("accessibilityTraversal");
        // For example, a value ending in "?v=abc" loads the embed page for "abc" with autoplay on.
        webView.loadUrl("https://www.youtube.com/embed/" +extractVideoId(videoId) + "?autoplay=1");
	}
	
	private String extractVideoId (String fullUrl)
	{
		// Returns everything after the first "=". "watch?v=abc&t=5" gives "abc&t=5", and with no
		// "=" indexOf gives -1, so the whole string comes back.
		int index = fullUrl.indexOf("=");
		return fullUrl.substring(index+1);
	}
	
	final class YoutubeWebViewClient extends WebViewClient 
	{
		@SuppressLint("NewApi")
		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) 
		{
			super.onPageStarted(view, url, favicon);
		}

		@SuppressLint("NewApi")
		@Override
		public void onPageFinished(WebView view, String url) 
		{
			super.onPageFinished(view, url);
			// dismiss progress...
			CommonDialog.dismissProgressDialog();
			webView.setBackgroundColor(Color.TRANSPARENT);
		}

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) 
		{
			// Every navigation loads in this same WebView, and returning true keeps the system
			// from passing the URL to another app.
			view.loadUrl(url);
			return true;
		}
	}
	
	@Override
	protected void onDestroy() 
	{
		super.onDestroy();
		stopAudioPlayback();
		if (webView != null)
		{
			webView.destroy();
		}
	}
	
	@Override
	protected void onPause() 
	{
		super.onPause();
		// Use reflection to invoke WebView.onPause()
		if (webView != null)
		{
			try 
			{
			    // Calls WebView.onPause by reflection; any lookup or call failure is printed and
			    // the pause carries on.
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
	
	@Override
	protected void onResume() 
	{
		super.onResume();
		// Use reflection to invoke WebView.onResume()
		if (webView != null)
		{
			try 
			{
			    // Same reflective call for onResume, with every exception caught in one handler.
			    Class.forName("android.webkit.WebView").getMethod("onResume", (Class[]) null).invoke(webView, (Object[]) null);
			} 
			catch (Exception e) 
			{
			     e.printStackTrace();
			}
		}
	}
	
	public void stopAudioPlayback()
	{
		MediaPlayer mp = new MediaPlayer();

		//Stop the audio if playing
		if(mp.isPlaying())
		{
		    mp.stop();
		}
		mp.release();
	}
	
	/**
	 * Back first closes a fullscreen video. It steps back in WebView history only while
	 * customViewCallback is null; the field is cleared when the fullscreen view is hidden.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		if (keyCode == KeyEvent.KEYCODE_BACK)
		{
			if (customViewCallback != null)
			{
				customViewCallback.onCustomViewHidden();
				return true;
			}
			
			stopAudioPlayback();
			
			if (this.webView.canGoBack() && customViewCallback == null)
			{
				this.webView.goBack();
				return true;
			}
			else
			{
				finish();
			}
		}
		
		return super.onKeyDown(keyCode, event);
	}
	
	public final class YoutubeChromeClient extends WebChromeClient
	{
		@Override
	    public boolean onJsAlert(WebView view, String url, String message,JsResult result)
	    {
	        return super.onJsAlert(view, url, message, result);
	    }
		
		@Override
	    public boolean onJsConfirm(WebView view, String url, String message, JsResult result)
	    {
	        return super.onJsConfirm(view, url, message, result);
	    }

		private Activity activity;
		
		public YoutubeChromeClient(Activity activity)
		{
		    this.activity= activity;
		}
		
	    @Override
	    public void onShowCustomView (View view, CustomViewCallback callback)
	    {
	        // A second custom view that arrives while one is shown is refused by telling its
	        // callback at once that it is hidden.
	        if (fullscreenView != null)
	        {
	            callback.onCustomViewHidden();
	        }
	        else
	        {
	            originalOrientation = activity.getRequestedOrientation();
	            // The container goes onto the decor view over the whole window, on black, so the
	            // player covers the normal layout.
	            FrameLayout decor = (FrameLayout)activity.getWindow().getDecorView();
	            fullscreenContainer = new FullScreenContainer(activity);
	            fullscreenContainer.addView(view, LayoutParams.MATCH_PARENT);
	            decor.addView(fullscreenContainer, LayoutParams.MATCH_PARENT);
	            fullscreenView = view;
	            customViewCallback = callback;
	            // The requested orientation is read and written back unchanged, and
	            // onHideCustomView restores the same value.
	            activity.setRequestedOrientation(originalOrientation);
	        }
	    }
	    
	    @Override
	    public void onHideCustomView()
	    {
	        if (fullscreenView == null)
	        {
	            return;
	        }

	        // Clears the fullscreen window flag while fullscreenView is still set, so that view's
	        // system UI flags are reset rather than rootView's.
	        setFullscreenFlag(false);
	        FrameLayout decor = (FrameLayout)activity.getWindow().getDecorView();
	        decor.removeView(fullscreenContainer);
	        fullscreenContainer = null;
	        fullscreenView = null;
	        // The callback is told before the field is cleared; after that, Back in onKeyDown
	        // moves through history instead of closing fullscreen.
	        customViewCallback.onCustomViewHidden();
	        customViewCallback = null;
	        activity.setRequestedOrientation(originalOrientation);
	    }
	    
	    @Override
	    public void onProgressChanged(WebView view, int newProgress)
	    {
	    	super.onProgressChanged(view, newProgress);
	    	// Dismisses as soon as loading passes 10 percent, which can be before onPageFinished
	    	// dismisses it again.
	    	if(newProgress > 10)
	    	{
	    		CommonDialog.dismissProgressDialog();
	    	}
	    }
	    
	    class FullScreenContainer extends FrameLayout
	    {
	        public FullScreenContainer(Context ctx)
	        {
	            super(ctx);
	            
	            this.setBackgroundColor(ctx.getResources().getColor(android.R.color.black));
	        }

	        boolean pressed = false;
	        @Override
	        public boolean onTouchEvent(MotionEvent evt)
	        {
	            super.onTouchEvent(evt);
	            // Consumes a down and turns the next up into a click. Other actions, or an up with
	            // no down before it, return false.
	            switch(evt.getAction())
	            {
	            case MotionEvent.ACTION_DOWN:
	                pressed = true;
	                return true;
	            case MotionEvent.ACTION_UP:
	                if (pressed)
	                {
	                    pressed = false;
	                    performClick();
	                    return true;
	                } else {
	                    return false;
	                }
	            default:
	                return false;
	            }
	        }

	        @Override
	        public boolean performClick()
	        {
	            super.performClick();
	            return true;
	        }
	    }

	    /**
	     * Only sets or clears FLAG_FULLSCREEN on the window attributes; the shown caller passes
	     * false.
	     */
	    private void setFullscreenFlag(boolean enable)
	    {
	        Window win = activity.getWindow();
	        WindowManager.LayoutParams winParams = win.getAttributes();
	        if (enable)
	        {
	            winParams.flags |= WindowManager.LayoutParams.FLAG_FULLSCREEN;
	        }
	        else
	        {
	            winParams.flags &= ~WindowManager.LayoutParams.FLAG_FULLSCREEN;

	            if (fullscreenView != null) {
	                fullscreenView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
	            } else {
	                rootView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
	            }
	        }
	        win.setAttributes(winParams);
	    }
	}
	
	View.OnClickListener backClickListener = new View.OnClickListener()
    {
        @Override
        public void onClick(View v)
        {
            int id = v.getId();
            if (id == R.id.btn_back) 
            {
            	finish();
            }
        }
    };
}
