/*
 * Shows the splash screen at launch and decides which screen comes next. On create and on restart,
 * HttpFetcher fetches an emergency notice and reports the result to EmergencyHandler. That handler
 * either shows the notice or calls routeFromSplash right away; closing the notice's alert also
 * calls routeFromSplash. When a saved login exists, routeFromSplash starts a chain of session
 * requests whose replies reach onSuccess or onFailure through responseHandler. That handler is
 * registered in onResume and removed in onPause, so replies are only handled while the activity is
 * in the foreground.
 */
package com.ixrovik.presencepro.views;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebView;

import com.alibaba.fastjson.JSONObject;
import com.ixrovik.innogy.R;
import com.ixrovik.presencepro.PPApp;
import com.ixrovik.presencepro.PresenceActivity;
import com.ixrovik.presencepro.devices.VideoPicFragment;
import com.ixrovik.presencepro.alarm.ResultListener;
import com.ixrovik.presencepro.net.HttpFetcher;
import com.ixrovik.presencepro.util.Logger;
import com.ixrovik.presencepro.views.lintalert.PPAddLintAlertWifiStep1Activity;
import com.ixrovik.virtuoso.AppUtils;
import com.ixrovik.virtuoso.listeners.ResponseListener;
import com.ixrovik.virtuoso.managers.UserSessionManager;
import com.ixrovik.virtuoso.models.PPLoginByKeyModel;
import com.ixrovik.virtuoso.models.PPUserModel;
import com.ixrovik.virtuoso.requests.ResponseHandler;

import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Description : Activity that handle HTTP Login
 */
public class PPIntroActivity extends Activity implements ResponseListener {
	/**
	 * Serves as the log tag, the tag on every session request, and the key under which
	 * responseHandler is registered and removed.
	 */
	private static final String TAG = PPIntroActivity.class.getSimpleName();

	/**
	 * Static so other screens can read it; it is set only when the login-by-key reply succeeds and
	 * is never reset here.
	 */
	public static boolean loggedInByKey = false;

	private PPLoginByKeyModel loginByKeyModel = null;
	private PPUserModel userModel = null;
    private ResultListener emergencyFetcher = null;
	private String emergencyText = null;
	private WebView emergencyWebView = null;

	/**
	 * Passes session replies to onSuccess and onFailure while it is registered with sdkManager.
	 */
	private final ResponseHandler responseHandler = new ResponseHandler(this);
    /**
     * Posts timeoutTask as well as receiving fetch results, so the removeCallbacks call in onPause
     * cancels any pending login timeout.
     */
    private final EmergencyHandler emergencyHandler = new EmergencyHandler(this);
	private final UserSessionManager sdkManager = UserSessionManager.getInstance();

	private Context context = null;
	private AlertDialog alertDialog = null;

    /**
     * Restarts the app if the login chain has not finished within 30 seconds; onPause cancels it,
     * and onPause also runs after finish.
     */
    private Runnable timeoutTask = new Runnable() {
        public void run() {
            PPApp.restartApp(TAG);
        }
    };

	@Override
	protected void onResume() {
		super.onResume();
		sdkManager.addHandler(responseHandler, TAG);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The title feature must be requested before setContentView, or the platform throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(R.layout.splash_screen);

        PPApp.isMainActivityShown = false;
        PPApp.badKeyDetected = false;
		context = this;
		emergencyWebView =(WebView)findViewById(R.id.wv_emergency);

		loginByKeyModel = new PPLoginByKeyModel();
		userModel = new PPUserModel();

		//set API url
        emergencyFetcher = new HttpFetcher();
		// With no saved server URL, the default portal is used.
		if(PPApp.settings.getSavedServerUrl() == null) {
			PPApp.setServerUrl("https://portal.service.example", this);
		}else {
			PPApp.setServerUrl(PPApp.settings.getSavedServerUrl(), this);
		}

        // Runs after the saved-URL choice, so the staging setting always overrides it.
        if (PPApp.settings.isPrestoServer()) {
            PPApp.setServerUrl("https://staging.company.example", this);
        }


		// Debug builds read the notice from the current server; release builds read it from a
		// fixed address.
		if (PPApp.isDebug) {
            emergencyFetcher.fetch(emergencyHandler, PPApp.getServerUrl() + "/emergency.txt");
            Logger.debug(TAG, "Debug Emergency txt URL = " + PPApp.getServerUrl() + "/emergency.txt");
        } else {
            emergencyFetcher.fetch(emergencyHandler, "http://www.company.example/emergency.txt");
            Logger.debug(TAG, "Release Emergency txt URL = http://www.company.example/emergency.txt");
        }


			PPApp.settings.setSplashShown(true);
	}

	@Override
	protected void onRestart() {
		super.onRestart();

		// Clearing the flag here means a user who comes back from the setup screen takes the login
		// path instead of being sent to setup again.
		if (PPApp.settings.isLintAlertSetupPending()) {
			PPApp.settings.setLintAlertSetupPending(false);
		}
        // Fetches the notice again so that routing runs again after a restart.
        if (PPApp.isDebug) {
            emergencyFetcher.fetch(emergencyHandler, PPApp.getServerUrl() + "/emergency.txt");
            Logger.debug(TAG, "Debug Emergency txt URL = " + PPApp.getServerUrl() + "/emergency.txt");
        } else {
            emergencyFetcher.fetch(emergencyHandler, "http://www.company.example/emergency.txt");
            Logger.debug(TAG, "Release Emergency txt URL = http://www.company.example/emergency.txt");
        }

	}

	@Override
	public void onSuccess(int reqid, int arg1, int arg2, Object result, String tag) {
		// Each success triggers the next request: 110 leads to login by key, 111 to user info, and
		// 121 registers the device and leaves the splash.
		switch (reqid) {
			case 110:
				sdkManager.requestLoginByKey(TAG, null, null, null);
				Logger.debug(TAG, "REQ_GET_LOGIN_USERNAME SUCCESS");
				break;

			case 111:
				loggedInByKey = true;
                sdkManager.requestUserInfo(TAG, null, null);
				Logger.debug(TAG, "REQ_GET_LOGIN_KEY SUCCESS");
				break;

			case 121:
                // register this device with the server
                String sDeviceId = AppUtils.getAndroidId(PPIntroActivity.this) + "::" + PPApp.settings.getAppIdentifier();
                com.ixrovik.virtuoso.managers.DeviceManager.getInstance().registerDevice(TAG, sDeviceId, null);

                startNextActivity();
				Logger.debug(TAG, "REQ_GET_USER_INFO SUCCESS");
				break;
		}
	}

	@Override
	public void onFailure(int reqid, int arg1, int arg2, Object result, String tag) {
		// The message only bundles the reply fields for the checks below and is recycled at the
		// end.
		Message msg = responseHandler.obtainMessage(reqid, arg1, arg2, result);
		switch (reqid) {
			case 110:
				// An arg2 of -5 restarts the app; 12 also clears the logged-in flag first, so the
				// next launch goes to sign-in; 16 reports a locked account.
				if(msg.arg2 == -5) {
					Logger.error(TAG, "REQ_LOGIN ERROR");
					PPApp.restartApp(TAG);
				} else if(msg.arg2 == 12) {
                    PPApp.settings.setLoggedIn(false);
					PPApp.restartApp(TAG);
				} else if(msg.arg2 == 16) {
					// ACCOUNT IS LOCKED
					JSONObject jo = JSONObject.parseObject(msg.obj.toString());
					// Reads lockTime from the reply JSON as epoch milliseconds; a missing key
					// gives 0.
					long lockTime = jo.getLongValue("lockTime");

					// Formats the time as month/day/year hour:minute in the device's default time
					// zone.
					SimpleDateFormat sdf = new SimpleDateFormat("MM/dd/yyyy HH:mm");
					Date dt = new Date(lockTime);
					String sDateTime = sdf.format(dt);

					showDismissDialog(getString(R.string.locked_account, sDateTime));
				}

				// Runs after the arg2 branches, whatever code arrived.
				if (!AppUtils.isNetworkAvailable()) {
					showDismissDialog(getString(R.string.intro_no_connection));
				}

				Logger.error(TAG, "REQ_GET_LOGOUT FAILURE");
				break;

			case 111:
				if(msg.arg2 == -5){
					Logger.error(TAG, "REQ_LOGIN ERROR");
					PPApp.restartApp(TAG);
				}

				if (!AppUtils.isNetworkAvailable()) {
					showDismissDialog(getString(R.string.intro_no_connection));
				}

				Logger.error(TAG, "REQ_GET_LOGIN_KEY FAILURE");
				break;

			case 121:
				// Only logs here; if timeoutTask is still posted, it will restart the app.
				Logger.error(TAG, "REQ_GET_USER_INFO FAILURE");
				break;
		}
		msg.recycle();
	}


	/**
	 * Static and holding only a weak reference, so a late fetch result cannot keep a finished
	 * activity in memory; if the activity is gone, the message is dropped.
	 */
	private static class EmergencyHandler extends Handler {

		private final WeakReference<PPIntroActivity> activityRef;

		public EmergencyHandler(PPIntroActivity activity) {
			activityRef = new WeakReference<PPIntroActivity>(activity);
		}

		@Override
		public void handleMessage(Message msg) {
			final PPIntroActivity wkRef = activityRef.get();
			if (wkRef != null) {
				// The values -1, 0, 1 and any unlisted value continue routing; only 2 carries a
				// notice to show.
				switch (msg.what) {
				case -1:
				case 0:
				case 1:
					wkRef.routeFromSplash();
					Logger.debug(TAG, "NO EMERGENCY GO TO NEXT ACTIVITY");
					break;

				case 2:
					if (msg.obj != null) {
						wkRef.emergencyText = (String) msg.obj;

						// Any body containing "text/html" anywhere is shown in the web view; the
						// web view offers no button, so routing does not continue from there.
						if(wkRef.emergencyText.contains("text/html")){
							wkRef.emergencyWebView.setVisibility(View.VISIBLE);
							wkRef.emergencyWebView.loadData(wkRef.emergencyText, "text/html", null);
							Logger.debug(TAG, "FOUND text/html");
						}else{
							// Plain-text notices are shown in a dialog whose OK button continues
							// routing.
							wkRef.showAlert(wkRef.emergencyText);
							Logger.debug(TAG, "FOUND text"); 
						}
					}
					break;

				default:
					wkRef.routeFromSplash();
					Logger.debug(TAG, "GO TO NEXT ACTIVITY");
					break;
				}
			}
		}
	};
	

	/**
	 * This dialog is not stored in alertDialog, so onPause does not dismiss it.
	 */
	private void showAlert(String msg){
		AlertDialog.Builder alt_bld = new AlertDialog.Builder(this);
		alt_bld.setMessage(msg);
		alt_bld.setCancelable(false);
		alt_bld.setIcon(R.drawable.ic_rules_big);
		alt_bld.setTitle(getResources().getString(R.string.notification_alert));
		alt_bld.setPositiveButton(getString(R.string.alert_common_okay), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				routeFromSplash();
			}
		});
		AlertDialog alert = alt_bld.create();
		alert.show();
	}

	/**
	 * Stores the dialog so onPause can dismiss it; showing a second one replaces the stored
	 * reference.
	 */
	private void showDismissDialog(String msg) {
		AlertDialog.Builder alt_bld = new AlertDialog.Builder(this);
		alt_bld.setMessage(msg);
		alt_bld.setCancelable(false);
		alt_bld.setPositiveButton(getString(R.string.dismiss), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				routeFromSplash();
			}
		});
		alertDialog = alt_bld.create();
		alertDialog.show();
	}

	@Override
	protected void onPause() {
		super.onPause();

		if (alertDialog != null) {
			alertDialog.dismiss();
			alertDialog = null;
		}
		emergencyHandler.removeCallbacks(timeoutTask);

		sdkManager.removeHandler(TAG);
	}

	private void startNextActivity() {
		// Checks only VIEW intents for a deep link.
		Intent i = getIntent();
		Uri uri = null;
		if ("android.intent.action.VIEW".equals(i.getAction())) {
			uri = i.getData();
		}

		PPApp.initServices();

		// Links to the service host open the media page instead of the normal home screen.
		if (uri != null && uri.toString().contains("service.example")) {
			String url = uri.toString();

			// For ".../media/abc?userName=bob", the ID runs from after the last slash up to
			// "?userName", giving "abc"; with no "?userName" part, it runs to the end of the URL.
			int startIndex = url.lastIndexOf("/");
			int endIndex = url.indexOf("?userName");
			if (endIndex < 0) {
				endIndex = url.length();
			}

			String mediaID = url.substring(startIndex + 1, endIndex);

			VideoPicFragment.openFromRemote = true;

			i = new Intent(this, PresenceActivity.class);
			// Position 2 selects the media page and position 1 selects the camera page; no extra
			// gives the default page.
			i.putExtra("position", 2);
			i.putExtra("mediaID", mediaID);
			startActivity(i);

			Logger.debug(TAG, "startNextActivity:VIDEO");
		}
		else if (PPApp.settings.isCameraRunning() || PPApp.settings.isCameraRestartPending()) {
			i = new Intent(this, PresenceActivity.class);
			i.putExtra("position", 1);
			startActivity(i);

			Logger.debug(TAG, "startNextActivity:CAMERA-RESTART");
		}
		else {
			i = new Intent(this, PresenceActivity.class);
			startActivity(i);

			Logger.debug(TAG, "startNextActivity:PresenceActivity");
		}

		// Finishing keeps Back from returning to the splash.
		finish();
	}

	private void routeFromSplash(){
		// When there is no network, the dismiss dialog calls this method again, so it loops until
		// a connection is found.
		if (!AppUtils.isNetworkAvailable()) {
			showDismissDialog(getString(R.string.intro_no_connection));
		}
		else if(PPApp.settings.isLoggedIn()) {
			if (PPApp.settings.isLintAlertSetupPending()) {
				Intent i = new Intent(this, PPAddLintAlertWifiStep1Activity.class);
				startActivity(i);
			} else {
                // Starts the login chain handled in onSuccess, and posts the 30-second timeout on
                // emergencyHandler.
                sdkManager.requestLoginByUsername(TAG, PPApp.settings.getUserName(), PPApp.settings.getPassword(), "-1");
                emergencyHandler.postDelayed(timeoutTask, 30 * 1000);
            }
		}else{
            // Sleeps 3 seconds off the UI thread so the splash stays visible, then opens sign-in
            // on the UI thread and finishes.
            new Thread(new Runnable() {
                public void run() {
                    try {
                        Thread.sleep(3000);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    runOnUiThread(new Runnable() {
                        public void run() {
                            Intent i = new Intent(PPIntroActivity.this, PPRegisterOrSigninActivity.class);
                            startActivity(i);
                            finish();
                        }
                    });
                }
            }).start();
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
}
