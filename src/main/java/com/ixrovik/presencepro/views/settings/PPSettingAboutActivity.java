/*
 * Displays a bundled about page from the app's assets in a WebView under a title bar that has a
 * back button. The background changes when developer mode is set, and the title bar height follows
 * the screen orientation. Both the back button and the system back key close the screen.
 */
package com.ixrovik.presencepro.views.settings;

import android.app.Activity;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ixrovik.innogy.R;
import com.ixrovik.presencepro.PPApp;
import com.ixrovik.virtuoso.AppUtils;

public class PPSettingAboutActivity extends Activity {

	private TextView titleView = null;
	private Button backButton = null;
	private LinearLayout backgroundLayout;

	private PPSettingPrivacyPolicyActivity.PrivacyPolicyWebViewClient privacyPolicyWebViewClient = null;
	private WebView aboutWebView = null;

	/**
	 * Default constructor
	 */
	public PPSettingAboutActivity() {
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		requestWindowFeature(Window.FEATURE_NO_TITLE);

		setContentView(R.layout.setting_about);

		setupViews();
	}

	@Override
	public void onBackPressed() {
		finish();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);

		// The title bar is 52 dp high in landscape and 54 dp in portrait; any other orientation
		// value leaves the height as it is.
		RelativeLayout m_rlTitleBar = (RelativeLayout) findViewById(R.id.rl_setting_about_titlebar);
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
		backButton.setOnClickListener(clickListener);

		backgroundLayout = (LinearLayout) findViewById(R.id.ll_background);
		// Only changes the background when developer mode is on; otherwise the layout's own
		// background stays.
		if (PPApp.settings.isDeveloperMode()) {
			backgroundLayout.setBackgroundResource(R.color.developer_mode);
		}

		aboutWebView = (WebView) findViewById(R.id.webview);
		// Set before loading so this color fills the view until the page draws.
		aboutWebView.setBackgroundColor(Color.rgb(231, 238, 241));

		// The header and footer flags go to the local page as query parameters.
		aboutWebView.loadUrl("file:///android_asset/html/settings/about.html?header=false&footer=false");
	}

	View.OnClickListener clickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {

			// Only the back button is acted on; any other id falls to the empty default.
			switch (v.getId()) {
				case R.id.btnsettings:
					finish();
					break;
					
				default:
					break;
				
			}
		}
	};
}
