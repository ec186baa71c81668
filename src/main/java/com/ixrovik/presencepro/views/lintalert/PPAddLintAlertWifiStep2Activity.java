/*
 * Runs the second step of adding a device over Wi-Fi: it scans for nearby network names, lets the
 * user pick a network name, a security type and a password, then registers them through
 * `serverClient`. Scan results arrive in `StatusHandler` and registration results in
 * `CommitHandler`; on success, the step-3 activity is started with the returned device ID. One
 * click listener switches the screen between three layouts: the full form, an SSID-choosing layout
 * and a password-typing layout. The Done key and the Select button bring back the full form.
 * `security` and `password` hold the current choices that are sent on commit.
 */
package com.ixrovik.presencepro.views.lintalert;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.method.PasswordTransformationMethod;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ixrovik.innogy.R;
import com.ixrovik.presencepro.PPApp;
import com.ixrovik.presencepro.alarm.ServerClient;
import com.ixrovik.presencepro.net.WifiSsidScanner;
import com.ixrovik.presencepro.util.ActivityStack;
import com.ixrovik.presencepro.util.Logger;
import com.ixrovik.virtuoso.AppUtils;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

public class PPAddLintAlertWifiStep2Activity extends Activity {
	
	/**
	 * Static, so it outlives any one instance; each successful scan replaces it, and a later
	 * instance still sees the previous scan's list until its own scan returns.
	 */
	private static ArrayList<String> ssidList = new ArrayList<String>();
	
	/** Widgets **/
	private Button cancelButton = null;
	private Button selectButton = null;
	private Button commitButton = null;
	private TextView ssidText = null;
	private TextView passwordHintText = null;
	private TextView selectWifiText = null;
	private TextView step2Text = null;
	private TextView instructionText = null;
	private TextView openText = null;
	private TextView wepText = null;
	private TextView wpaText = null;
	private RelativeLayout ssidDisplayLayout = null; 
	private RelativeLayout wifiPasswordLayout = null;
	private LinearLayout openLayout = null;
	private LinearLayout wepLayout = null;
	private LinearLayout wpaLayout = null;
	private ImageView openCheck = null;
	private ImageView wepCheck = null;
	private ImageView wpaCheck = null;
	private ImageView logoImage = null;
	private EditText passwordEditText;
	private Context context;
	
	private ServerClient serverClient = null;
	/**
	 * Both handlers exist from field initialization, so they are ready before `onCreate` calls
	 * `requestSsids`; each holds only a weak reference back to this activity.
	 */
	private final StatusHandler statusHandler = new StatusHandler(this);
	private final CommitHandler commitHandler = new CommitHandler(this);  
	private String ssidItems[] = null;
	private String deviceId = null;
	private String selectedSsid = null;
	/**
	 * The default matches the initial UI, where the WPA text is black and the WPA check image is
	 * hidden.
	 */
	private String security = "WPA/WPA2";
	/**
	 * Mirrors the password field's text and is reset to empty when Open is chosen; the commit
	 * button is shown only when this is non-empty, unless security is NONE.
	 */
	private String password = "";
	/**
	 * Always reset to empty just before each `register` call.
	 */
	private String connectionKey = "";
	
	private final ActivityStack flowController = ActivityStack.getInstance();
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		this.setContentView(R.layout.add_lint_alert_wifi_step2);

		context = this;
		// Registering with the shared stack lets `finishAll` close this screen together with the
		// other screens of the flow when the user cancels, presses back or accepts the error
		// dialog.
		flowController.push(this);
	
		PPApp.settings.setLintAlertSetupPending(false);
		serverClient = new WifiSsidScanner();
		
		/** Cancel button**/
		cancelButton = (Button) findViewById(R.id.btn_cancel);
		cancelButton.setOnClickListener(clickListener);
			
		/** Select button**/
		selectButton = (Button) findViewById(R.id.btn_select);
		selectButton.setOnClickListener(clickListener);
		
		/** Commit button**/
		commitButton = (Button) findViewById(R.id.btn_commit);
		commitButton.setOnClickListener(clickListener);
		
		/** SSID display layout **/
		ssidDisplayLayout = (RelativeLayout) findViewById(R.id.layout_ssid_display);
		ssidDisplayLayout.setBackgroundResource(R.drawable.bg_round_rect);
		ssidDisplayLayout.setOnClickListener(clickListener);
		
		/** Wi-Fi password layout **/
		wifiPasswordLayout = (RelativeLayout) findViewById(R.id.layout_wifi_password);
		wifiPasswordLayout.setBackgroundResource(R.drawable.bg_round_rect);
		wifiPasswordLayout.setOnClickListener(clickListener);	
		
		step2Text = (TextView) findViewById(R.id.tv_wifi_step2);
		instructionText = (TextView) findViewById(R.id.tv_wifi_step2_instruction);
		ssidText = (TextView) findViewById(R.id.tv_ssid);
		passwordHintText = (TextView) findViewById(R.id.tv_what_password);
		selectWifiText = (TextView) findViewById(R.id.tv_select_wifi);
		
		/** Security setting radio button text setup **/
		openText = (TextView) findViewById(R.id.tv_wifi_open);
		wepText = (TextView) findViewById(R.id.tv_wifi_wep);
		wpaText = (TextView) findViewById(R.id.tv_wifi_wpa);
		openText.setTextColor(Color.GRAY);
		wepText.setTextColor(Color.GRAY);
		wpaText.setTextColor(Color.BLACK);
		
		
		/** OPEN **/
		openLayout = (LinearLayout) findViewById(R.id.layout_wifi_open);
		openLayout.setBackgroundResource(R.drawable.bg_round_rect);
		/** WEP **/
		wepLayout = (LinearLayout) findViewById(R.id.layout_wifi_wep);
		wepLayout.setBackgroundResource(R.drawable.bg_round_rect);
		/** WPA/WPA2 **/
		wpaLayout = (LinearLayout) findViewById(R.id.layout_wifi_wpa);
		wpaLayout.setBackgroundResource(R.drawable.bg_round_rect);
		/** Setup click listener **/
		openLayout.setOnClickListener(clickListener);
		wepLayout.setOnClickListener(clickListener);
		wpaLayout.setOnClickListener(clickListener);
		
		openCheck = (ImageView) findViewById(R.id.iv_wifi_open_x);
		openCheck.setAlpha(0.7f);
		
		wepCheck = (ImageView) findViewById(R.id.iv_wifi_wep_x);
		wepCheck.setAlpha(0.7f);
		
		wpaCheck = (ImageView) findViewById(R.id.iv_wifi_wpa_x);
		wpaCheck.setAlpha(0.7f);				
		// The selected option is marked by hiding its image; the unselected options show theirs at
		// 0.7 alpha, so WPA starts as the selected one.
		wpaCheck.setVisibility(View.INVISIBLE);
		
		logoImage = (ImageView) findViewById(R.id.iv_lint_alert_logo);
		
		
		/** Password layout **/
    	passwordEditText = (EditText) findViewById(R.id.et_password);
    	passwordEditText.setOnClickListener(clickListener);
    	/** setup password edittext **/
        passwordEditText.addTextChangedListener(new TextWatcher() {
			@Override
			public void afterTextChanged(Editable s) {
			}
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}
			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				// Copies the whole text on every edit, so `password` always equals the field
				// content, including after Open has cleared it and the user types again.
				password = passwordEditText.getText().toString();
			}        	
        });
        // The Done key leaves password mode and restores the full form. The commit button appears
        // only if a password was typed. Returning false leaves the action unconsumed.
        passwordEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
 	        public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
 	        	if(actionId == EditorInfo.IME_ACTION_DONE) {
 	        		logoImage.setVisibility(View.VISIBLE);
 	        		step2Text.setVisibility(View.VISIBLE);
 	        		instructionText.setVisibility(View.VISIBLE);
 	        		ssidDisplayLayout.setVisibility(View.VISIBLE);
 	        		openLayout.setVisibility(View.VISIBLE);
 	        		wepLayout.setVisibility(View.VISIBLE);
 	        		wpaLayout.setVisibility(View.VISIBLE);
 	        		wifiPasswordLayout.setVisibility(View.VISIBLE);
 	        		if(!password.equals(""))
 	        			commitButton.setVisibility(View.VISIBLE);
 	        		else
 	        			commitButton.setVisibility(View.GONE);
 	        		selectButton.setVisibility(View.GONE);
 	        		passwordHintText.setVisibility(View.GONE);
 	        		/** Start to display password text with "*" mask **/
 	        		PasswordTransformationMethod passwdtm = new PasswordTransformationMethod();
 	                passwordEditText.setTransformationMethod(passwdtm);
                }
				return false;
 	         }
 	    });  
		
		// The scan starts last, after every view is bound, because `StatusHandler` writes into
		// `ssidText`.
		requestSsids();
	}
	
	@Override
	public void onBackPressed() {
		super.onBackPressed();
		// `super` finishes this screen, then `finishAll` closes every activity pushed on the flow
		// stack.
		flowController.finishAll();
	}

	
	private void requestSsids() {
		// When `isAvailable` is false, no scan is requested and nothing retries later, so
		// `ssidList` keeps its previous contents.
		if(AppUtils.isAvailable()) {
			serverClient.scanNetworks(statusHandler);
		}
	}
	
	/**
	 * Handles scan results by `msg.what`. With 1, `obj` holds the network names. With 0, an error
	 * dialog is shown that ends the flow. With -1, a new scan starts. If the activity has already
	 * been collected, the message is dropped.
	 */
	private static class StatusHandler extends Handler {
		private final WeakReference<PPAddLintAlertWifiStep2Activity>  activityRef;
		
		public StatusHandler(
			PPAddLintAlertWifiStep2Activity activity
		){
			activityRef = new WeakReference<PPAddLintAlertWifiStep2Activity>(activity);
		}
	
		@Override
		public void handleMessage(Message msg) {
			PPAddLintAlertWifiStep2Activity wkRef = activityRef.get();
			if(wkRef==null){
				return;
			}
			
			switch(msg.what){
			case 1:
				Logger.debug("PPAddLintAlertWifiStep2Activity","STATUS SUCCESS");
				if(msg.obj != null) {
					// The first entry is preselected. For example, with a result of
					// ["Home","Guest"], the label shows "Home" and `selectedSsid` is "Home". With
					// an empty result, `selectedSsid` stays as it was until the user picks one.
					ssidList = (ArrayList<String>) msg.obj;
					for (String ssid : ssidList) {
						Logger.debug("PPAddLintAlertWifiStep2Activity","RECEIVED ssid = " + ssid);
					}
					
					/** Initially, display the first element of SSID array list **/
					if(!ssidList.isEmpty()) {
						wkRef.ssidText.setText(ssidList.get(0));
						wkRef.selectedSsid = ssidList.get(0);
					}
				}
				break;
			case 0:
				/** showing the AlertDialog with accepting feature. **/
				wkRef.showErrorDialog(wkRef.getResources().getString(R.string.lint_alert_error));
				Logger.error("PPAddLintAlertWifiStep2Activity","STATUS ERROR");
				break;
			case -1:
				/** Continue the Refresh action **/
				wkRef.requestSsids();
				Logger.error("PPAddLintAlertWifiStep2Activity","STATUS EXCEPTION");
				break;
			default:
				Logger.error("PPAddLintAlertWifiStep2Activity","Unknown message");
				break;
			}
		}
	}	
	
	/**
	 * Handles `register` results by `msg.what`. With 1, it stores the device ID from `obj`,
	 * keeping the old value if `obj` is null, and starts step 3. With 0, it only logs. With -1, it
	 * starts a new SSID scan rather than registering again.
	 */
	private static class CommitHandler extends Handler {
		private final WeakReference<PPAddLintAlertWifiStep2Activity>  activityRef;
		
		public CommitHandler(
			PPAddLintAlertWifiStep2Activity activity
		){
			activityRef = new WeakReference<PPAddLintAlertWifiStep2Activity>(activity);
		}
	
		@Override
		public void handleMessage(Message msg) {
			PPAddLintAlertWifiStep2Activity wkRef = activityRef.get();
			if(wkRef==null){
				return;
			}
			switch(msg.what){
			case 1:
				Logger.debug("PPAddLintAlertWifiStep2Activity","COMMIT_SUCCESS");
				if(msg.obj != null) {
					wkRef.deviceId = (String) msg.obj;
					Logger.debug("PPAddLintAlertWifiStep2Activity","Received deviceId = " + wkRef.deviceId);
				}
				// The client is disabled before the next step is launched; this activity is not
				// finished here, so it stays on the flow stack.
				wkRef.serverClient.setEnabled(false);
				/** Start next step **/
				Intent intent = new Intent(wkRef.context, PPAddLintAlertWifiStep3Activity.class);
				/** Pass newly registered device ID **/
				intent.putExtra("deviceId", wkRef.deviceId);
				wkRef.startActivity(intent);
				break;
			case 0:
				Logger.error("PPAddLintAlertWifiStep2Activity","COMMIT_ERROR");
				break;
			case -1:
				wkRef.requestSsids();				
				Logger.error("PPAddLintAlertWifiStep2Activity","COMMIT_EXCEPTION");		
				break;
			default:
				Logger.error("PPAddLintAlertWifiStep2Activity","Unknown message");
				break;
			}
		}
	}
	
	/**
	 * A single listener serves every clickable view and picks the branch by comparing the clicked
	 * view's identity with the widget fields.
	 */
	View.OnClickListener clickListener = new View.OnClickListener(){
		@Override
		public void onClick(View v) {
			if(v == cancelButton) {
				/** Finish being flow **/
				flowController.finishAll();
			} else if(v == ssidDisplayLayout) {
				// The chooser dialog opens only when names are known, but the SSID-choosing layout
				// is shown either way; the Select button returns to the form.
				if(!ssidList.isEmpty())
					showSsidDialog(ssidList);
				/** Show the Select Wi-Fi text and Select button **/
				selectWifiText.setVisibility(View.VISIBLE);
				selectButton.setVisibility(View.VISIBLE);
				/** Hide Security setting layout **/
				openLayout.setVisibility(View.GONE);
				wepLayout.setVisibility(View.GONE);
				wpaLayout.setVisibility(View.GONE);
				/** Hide Password layout **/
				passwordHintText.setVisibility(View.GONE);
				wifiPasswordLayout.setVisibility(View.GONE);
				/** Hide Commit Button **/
				commitButton.setVisibility(View.GONE);
				/** Hide Logo image **/
				logoImage.setVisibility(View.GONE);
				step2Text.setVisibility(View.GONE);
				instructionText.setVisibility(View.GONE);
			} else if(v == commitButton) {
				/** Flush **/
				connectionKey = "";
				// The password is logged only as "****" or as empty.
				Logger.debug("PPAddLintAlertWifiStep2Activity","ssid = " + selectedSsid + " security =  " + security  + " password = " + (password.equals("") ? "" : "****"));
				// An empty scan result leaves `selectedSsid` null unless the user picked a name,
				// and in that case null is passed on here.
				serverClient.register(selectedSsid, security, password, connectionKey, commitHandler);
			} else if (v == selectButton) {
				logoImage.setVisibility(View.VISIBLE);
				step2Text.setVisibility(View.VISIBLE);
				instructionText.setVisibility(View.VISIBLE);
				ssidDisplayLayout.setVisibility(View.VISIBLE);
				openLayout.setVisibility(View.VISIBLE);
    			wepLayout.setVisibility(View.VISIBLE);
    			wpaLayout.setVisibility(View.VISIBLE);
						        		
				// The password row is hidden for an open network. The commit button shows if a
				// password exists or security is NONE. For example, with WEP and an empty
				// password, the row is visible and commit stays hidden.
				wifiPasswordLayout.setVisibility(security.equals("NONE") ? View.GONE : View.VISIBLE);
				if(!password.equals("") || security.equals("NONE")) 
					commitButton.setVisibility(View.VISIBLE);
	        	else
						commitButton.setVisibility(View.GONE);
				selectButton.setVisibility(View.GONE);
			} else if (v == openLayout) {
				openCheck.setVisibility(View.INVISIBLE);
				wepCheck.setVisibility(View.VISIBLE);
				wpaCheck.setVisibility(View.VISIBLE);
				commitButton.setVisibility(View.VISIBLE);
				wifiPasswordLayout.setVisibility(View.GONE);
				openText.setTextColor(Color.BLACK);
				wepText.setTextColor(Color.GRAY);
				wpaText.setTextColor(Color.GRAY);
				// Clearing `password` makes an open network register with an empty password; the
				// text in the field itself is left unchanged.
				security = "NONE";
				password = "";
			} else if (v == wepLayout) {
				openCheck.setVisibility(View.VISIBLE);
				wepCheck.setVisibility(View.INVISIBLE);
				wpaCheck.setVisibility(View.VISIBLE);
				// Commit is hidden even if a password was already typed, and it reappears only
				// through Done or Select.
				commitButton.setVisibility(View.GONE);
				wifiPasswordLayout.setVisibility(View.VISIBLE);
				openText.setTextColor(Color.GRAY);
				wepText.setTextColor(Color.BLACK);
				wpaText.setTextColor(Color.GRAY);
				security = "WEP";
			} else if (v == wpaLayout) {
				openCheck.setVisibility(View.VISIBLE);
				wepCheck.setVisibility(View.VISIBLE);
				wpaCheck.setVisibility(View.INVISIBLE);
				commitButton.setVisibility(View.GONE);
				wifiPasswordLayout.setVisibility(View.VISIBLE);
				openText.setTextColor(Color.GRAY);
				wepText.setTextColor(Color.GRAY);
				wpaText.setTextColor(Color.BLACK);				
				security = "WPA/WPA2";
			} else if (v == passwordEditText || v == wifiPasswordLayout) {
				logoImage.setVisibility(View.GONE);
				step2Text.setVisibility(View.GONE);
				instructionText.setVisibility(View.GONE);
				ssidDisplayLayout.setVisibility(View.GONE);
				openLayout.setVisibility(View.GONE);
				wepLayout.setVisibility(View.GONE);
				wpaLayout.setVisibility(View.GONE);
				selectWifiText.setVisibility(View.GONE);
				selectButton.setVisibility(View.GONE);
				passwordHintText.setVisibility(View.VISIBLE);
			}
		}
	};
	
	/**
	 * Copies the list into `ssidItems` in the same order, so the tapped index maps back to the
	 * same name. With an empty list, the array keeps its previous value, but the click branch
	 * calls this only with a non-empty list.
	 */
	private void showSsidDialog(ArrayList<String> ssidArrayList) {
		int i = 0;
		
		if(!ssidArrayList.isEmpty()) {
			ssidItems = new String[ssidArrayList.size()];
			
			for (String itemSsid : ssidArrayList) {
	        	ssidItems[i] = itemSsid;
	        	i++;
	    	}
		}
		
    	AlertDialog.Builder ab=new AlertDialog.Builder(context);
        // Passing -1 means no entry starts checked, so the current selection is not highlighted.
        ab.setSingleChoiceItems(ssidItems, -1, new DialogInterface.OnClickListener() {
        	@SuppressLint("NewApi")
            public void onClick(DialogInterface dialog, int whichButton) {
        	dialog.dismiss();// dismiss the alertbox after chose option
	        	// `whichButton` is the tapped row index into the same array that fills the dialog,
	        	// so it is always in range.
	        	selectedSsid = ssidItems[whichButton];
	        	/** SSID display **/
	        	ssidText.setText(selectedSsid);
	        	Logger.debug("PPAddLintAlertWifiStep2Activity","Selected ssid = " + selectedSsid);
			}
		});
		ab.show();
	}
	
	/**
	 * The dialog cannot be cancelled, so the user's only way out is OK, which ends the whole flow
	 * through `finishAll`.
	 */
	private void showErrorDialog(String msg) {
		AlertDialog.Builder alt_bld = new AlertDialog.Builder(this);
		alt_bld.setMessage(msg)
		.setCancelable(false)
		.setPositiveButton(getString(R.string.alert_common_okay), new DialogInterface.OnClickListener() {
		public void onClick(DialogInterface dialog, int id) {
				flowController.finishAll();           	
			}
		});
		
		AlertDialog alert = alt_bld.create();
		alert.show();
	}
}
