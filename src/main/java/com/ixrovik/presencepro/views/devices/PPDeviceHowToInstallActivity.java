/*
 * Shows installation instructions for a device as swipeable HTML pages with a page indicator. Each
 * onResume registers this activity's handler with the shared DeviceManager, requests instructions
 * for the goal id from the launching intent and shows a progress dialog; onPause unregisters it.
 * When request 276 succeeds, the fetched detail text and the device type choose the pages.
 * InstallPagerAdapter then renders the pages into recycled WebView layouts through an asset
 * template. Continue either finishes every activity on the shared ActivityStack or returns result
 * 3115 to the caller.
 */
package com.ixrovik.presencepro.views.devices;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.WebView;
import android.widget.Toast;

import com.ixrovik.innogy.R;
import com.ixrovik.presencepro.CommonDialog;
import com.ixrovik.presencepro.util.ActivityStack;
import com.ixrovik.presencepro.util.Logger;
import com.ixrovik.presencepro.util.template.TemplateUtils;
import com.ixrovik.presencepro.views.settings.PPSettingFaqActivity;
import com.ixrovik.presencepro.widget.PPIndicatorBar;
import com.ixrovik.virtuoso.listeners.ResponseListener;
import com.ixrovik.virtuoso.managers.DeviceManager;
import com.ixrovik.virtuoso.requests.ResponseHandler;

import java.util.ArrayList;
import java.util.Locale;
import java.util.Stack;

public class PPDeviceHowToInstallActivity extends Activity implements ResponseListener {
	/**
	 * Serves both as the handler key and as the request tag, so the add call in onResume and the
	 * remove call in onPause must pass the same value.
	 */
	private static final String logTag = PPDeviceHowToInstallActivity.class.getSimpleName();
	private ViewPager viewPager;
	private PPIndicatorBar indicatorBar;
	private InstallPagerAdapter pagerAdapter;
	private String deviceName = null;
	private String deviceType = null;
	private String goal = null;
	private String goalIdText = null;
	private String deviceId = null;
	private boolean isOobe = false;
	private int goalId = 0;
	private final DeviceManager virtuosoManager = DeviceManager.getInstance();
	private final ResponseHandler messageHandler = new ResponseHandler(this);

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_device_how_to_install);

		// Without extras every field keeps its default, so deviceType stays null and
		// showInstallationPages later only shows a toast; goalIdText also stays null and is passed
		// as null with the request.
		if(getIntent().getExtras() != null) {
			deviceName = getIntent().getExtras().getString("deviceName");
			// getInt returns 0 when the key is missing, so goalIdText becomes "0" in that case.
			goalId = getIntent().getExtras().getInt("goalId");
			goalIdText = Integer.toString(goalId);
			goal = getIntent().getExtras().getString("goal");
			if(getIntent().getExtras().getString("deviceType") != null) {
				deviceType = getIntent().getExtras().getString("deviceType");
			}
			if (getIntent().getExtras().getString("deviceID") != null) {
				deviceId = getIntent().getExtras().getString("deviceID");
			}
			// getBoolean falls back to false, so a missing isOOBE key takes the non-OOBE path in
			// onMonitorInstallContinueClicked.
			isOobe = getIntent().getExtras().getBoolean("isOOBE");
		}

		viewPager = (ViewPager) findViewById(R.id.vp_install);
		indicatorBar = (PPIndicatorBar) findViewById(R.id.ib_indicator);
		// The adapter is attached to the pager only in showInstallationPages, once the page list
		// exists.
		pagerAdapter = new InstallPagerAdapter(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		virtuosoManager.removeResponseHandler(logTag);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Registering before the request is sent lets the response reach messageHandler under
		// logTag.
		virtuosoManager.addResponseHandler(messageHandler, logTag);
		// Runs on every resume, so coming back from the FAQ screen fetches the instructions again
		// and rebuilds the pages.
		virtuosoManager.requestInstallationInstructions(logTag, goalIdText);
		// The dialog is dismissed in both onSuccess and onFailure.
		CommonDialog.showProgressDialog(PPDeviceHowToInstallActivity.this, false);
	}

	public void onMonitorInstallBackClicked(View v) {
		finish();
	}

	public void onMonitorInstallHelpClicked(View v) {
		Intent itFaq = new Intent(this, PPSettingFaqActivity.class);
		// The FAQ screen gets the device type under the DEVICEID key, together with the
		// PRODUCT_FAQ flag.
		itFaq.putExtra("DEVICEID", deviceType);
		itFaq.putExtra("PRODUCT_FAQ", true);
		startActivity(itFaq);
	}

	public void onMonitorInstallContinueClicked(View v) {
		// In the OOBE flow every activity tracked by ActivityStack is finished and then this one;
		// otherwise the caller receives result code 3115 through onActivityResult.
		if(isOobe){
			ActivityStack.getInstance().finishAll();
			finish();
		}else {
			setResult(3115);
			finish();
		}
	}

	/**
	 * Builds the page list and binds it to the pager. Types 10014, 10038/10016 and 9002 get two,
	 * three and three built-in pages, with German text under a German default language and English
	 * text otherwise. Every other type gets one page holding installInformation. Example: type
	 * "10016" gives three pages and three indicators; type "42" gives one page from the fetched
	 * detail.
	 */
	private void showInstallationPages(String installInformation) {
		if (deviceType == null) {
			Toast.makeText(this, "DeviceType is empty", Toast.LENGTH_SHORT).show();
		} else {
			// Integer.valueOf throws NumberFormatException for a non-numeric deviceType; only null
			// is checked above.
			int iDeviceType = Integer.valueOf(deviceType);
			ArrayList<String> installPages = new ArrayList<String>();
			// Compares only the language code of the default locale, so de_DE and de_AT both
			// match; every other language takes the English branch.
			if(Locale.getDefault().getLanguage().equals("de")) {
				if (iDeviceType == 10014) {
					String page1 = "<p><img src='entry_tamper.png'></p><h1>Manipulationsschutz.</h1><p>Schieben Sie den Eintrittssensor auf die dünne Plastikunterlage, um den Manipulationsschutz einzukuppeln, der einmal rot blinkt. Sollte jemand Ihren Sensor entfernen, bekommen Sie.</p>";
					String page2 = "<p><img src='entry_level.png'></p><h1>für die stufe.</h1><p>Für Türen oder Fenster, die bündig ausrichten, richten Sie die Pfeile auf eine relativ gleichmäßige Ebene mit einem Abbstand nicht größer als ein Bleistift zwischen den Stücken. Beim ersten Öffnen oder Schliessen sehen Sie ein rotes Blinklicht..</p>";
					installPages.add(page1);
					installPages.add(page2);
				} else if (iDeviceType == 10038 || iDeviceType == 10016) {
					String page1 = "<p><img src='motion_Horizontal.png'></p><h1>Horizontale Ansicht.</h1><p>Denken Sie an die Reichweite, die Ihr Bewegungssensor hat. Nur für die ersten paar Minuten leuchtet ein rotes Licht bei Bewegungserkennung.</p>";
					String page2 = "<p><img src='motion_vertical.png'></p><h1>Vertikale Ansicht.</h1><p>Denken Sie auch daran, dass die vertikale Ansicht an der Oberseite des Sensors beginnt und arbeitet, ist es unten, wie Sie weiter weg erhalten.Nur für die ersten Male sehen Sie beim Öffnen oder Schliessen ein rotes Blinklicht.</p>";
					String page3 = "<p><img src='motion_location_html.png'></p><h1>Wählen Sie einen Ort.</h1><p>Wählen Sie einen guten Ort und testen Sie die Funktion, bevor das rote Licht aufhört zu leuchten. Es ist einfacher wenn man eine Ablage benutzt, ohne den Melder mit Schrauben oder der Klebefläche zu fixieren. Sie können auch die Halterung schwenken, um den Melder an einer Decke oder Wand zu montieren.</p>";
					installPages.add(page1);
					installPages.add(page2);
					installPages.add(page3);
				} else if (iDeviceType == 9002) {
					String page1 = "<p><img src='siren_central_html.png'></p><h1>Central location.</h1><p>Place the siren somewhere in the house where it will have access to power and you will hear it.</p>";
					String page2 = "<p><img src='siren_visible_html.png'></p><h1>Visible location.</h1><p>If you are hearing impaired, place the siren where you can see it..</p>";
					String page3 = "<p><img src='siren_pluggedin_html.png'></p><h1>Keep it plugged in.</h1><p>The siren allows for 3x AAA batteries as a power backup (not included), but the siren is never meant to be used with batteries.</p>";
					installPages.add(page1);
					installPages.add(page2);
					installPages.add(page3);
				} else {
					installPages.add(installInformation);
				}
			}else{
				if (iDeviceType == 10014) {
					String page1 = "<p><img src='entry_tamper.png'></p><h1>Tamper protection.</h1><p>Slide the entry sensor onto the thin plastic backing to engage the tamper switch which will blink red once. You'll be alerted if someone removes your sensor.</p>";
					String page2 = "<p><img src='entry_level.png'></p><h1>For level entries.</h1><p>For doors or windows that align flush, align the arrows on a relatively even plane with a space no bigger than a pencil between the pieces. You'll see a red blink the first few times it opens or closes.</p>";
					installPages.add(page1);
					installPages.add(page2);
				} else if (iDeviceType == 10038 || iDeviceType == 10016) {
					String page1 = "<p><img src='motion_Horizontal.png'></p><h1>Horizontal view.</h1><p>Remember the wide range of view that your motion sensor has. For the first couple minutes you will see a red light when motion is being detected and then it will stop even though motion is still being detected.</p>";
					String page2 = "<p><img src='motion_vertical.png'></p><h1>Vertical view.</h1><p>Also remember that the vertical view starts at the top of the sensor and works it's way down as you get further away.You'll see a red blink the first few times it opens or closes.</p>";
					String page3 = "<p><img src='motion_location_html.png'></p><h1>Pick a location.</h1><p>Choose a good location and test it before the red light stops. It's easier if you use a desk or shelf without the screws or sticky backing. You can also swivel the bracket to mount it on a ceiling or wall.</p>";
					installPages.add(page1);
					installPages.add(page2);
					installPages.add(page3);
				} else if (iDeviceType == 9002) {
					String page1 = "<p><img src='siren_central_html.png'></p><h1>Central location.</h1><p>Place the siren somewhere in the house where it will have access to power and you will hear it.</p>";
					String page2 = "<p><img src='siren_visible_html.png'></p><h1>Visible location.</h1><p>If you are hearing impaired, place the siren where you can see it..</p>";
					String page3 = "<p><img src='siren_pluggedin_html.png'></p><h1>Keep it plugged in.</h1><p>The siren allows for 3x AAA batteries as a power backup (not included), but the siren is never meant to be used with batteries.</p>";
					installPages.add(page1);
					installPages.add(page2);
					installPages.add(page3);
				} else {
					installPages.add(installInformation);
				}
			}

			// The indicator count comes from the final list, and it is reset to the first dot
			// because a newly set adapter starts at page 0.
			indicatorBar.setIndicators(installPages.size());
			indicatorBar.setCurrentIndicator(0);
			pagerAdapter.setItems(installPages);
			// Setting the adapter on each call replaces pages built on an earlier resume.
			viewPager.setAdapter(pagerAdapter);
			// Clearing first keeps a single listener on the pager even when this method runs again
			// after another resume.
			viewPager.clearOnPageChangeListeners();
			viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {

				@Override
				public void onPageScrolled(int arg0, float arg1, int arg2) {}

				@Override
				public void onPageSelected(int pageId) {
					indicatorBar.setCurrentIndicator(pageId);
				}

				@Override
				public void onPageScrollStateChanged(int arg0) {}
			});
		}
	}

	@Override
	public void onSuccess(int reqid, int arg1, int arg2, Object result, String tag) {
		// The dialog is dismissed for any request id before dispatching.
		if(CommonDialog.isProgressShowing())
			CommonDialog.dismissProgressDialog();
		// Only request 276 is handled; responses for other ids are ignored here.
		switch (reqid) {
            case 276: {
                String detail = virtuosoManager.getInstallationInfo().getInstallationDetail();
                showInstallationPages(detail);
                break;
            }
        }
	}

	@Override
	public void onFailure(int reqid, int arg1, int arg2, Object result, String tag) {
		if(CommonDialog.isProgressShowing())
			CommonDialog.dismissProgressDialog();
		Message msg = messageHandler.obtainMessage(reqid, arg1, arg2, result);

		// A failure for request 276 is only logged; no pages are built, so the pager keeps
		// whatever adapter an earlier success set, or none.
		switch (reqid) {
			case 276: {
                Logger.error(logTag, "REQ_GET_DEVICE_GOALS_BY_TYPE FAILURE");
                break;
            }
		}

		msg.recycle();
	}

	/**
	 * Pages are WebViews inflated from layout_install_guide; views the pager discards go onto
	 * recycledViews and are reused before any new inflation.
	 */
	private class InstallPagerAdapter extends PagerAdapter {
		private LayoutInflater inflater;
		private ArrayList<String> items = new ArrayList<String>();
		private Stack<View> recycledViews = new Stack<View>();


		public InstallPagerAdapter(Context c) {
			inflater = LayoutInflater.from(c);
		}

		/**
		 * Stores the list reference without notifyDataSetChanged; the caller sets the adapter
		 * right after, which makes the pager read the new count.
		 */
		public void setItems(ArrayList<String> items) {
			this.items = items;
		}

		@Override
		public int getCount() {
			return items.size();
		}

		@Override
		public boolean isViewFromObject(View v, Object o) {
			// instantiateItem returns the page view itself as the key, so an identity comparison
			// is enough.
			return v == o;
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			View recycledView = (View)object;
			container.removeView(recycledView);
			// The removed view is kept for getRecycledView; its WebView gets new content when it
			// is reused.
			recycledViews.push(recycledView);
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			View recyleView = getRecycledView();
			String item = items.get(position);

			WebView detailWV = (WebView) recyleView.findViewById(R.id.wv_installation_detail);
			// Merges the page HTML into the asset template content_template.html.
			String webViewData = TemplateUtils.fillTemplate(PPDeviceHowToInstallActivity.this, "content_template.html", item);
			// The asset base URL lets relative image names such as entry_tamper.png load from the
			// app's assets.
			detailWV.loadDataWithBaseURL("file:///android_asset/", webViewData, "text/html", "utf-8", null);

			container.addView(recyleView);
			return recyleView;
		}

		private View getRecycledView() {
			View viewToReturn = null;

			// Inflating with a null parent and no attach leaves the view detached; instantiateItem
			// adds it to the container itself.
			if(recycledViews.isEmpty()) 
				viewToReturn = inflater.inflate(R.layout.layout_install_guide, null, false);
			else
				viewToReturn = recycledViews.pop();

			return viewToReturn;
		}
	}
}
