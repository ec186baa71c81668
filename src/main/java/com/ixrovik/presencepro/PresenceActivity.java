/*
 * Hosts the app's main screen: a navigation drawer whose six entries swap fragments into one frame
 * container, with the selected entry kept in static fields. Each entry's position picks both its
 * title and the fragment built in selectItem. While resumed, the activity registers one
 * ResponseHandler under TAG with the user session, notification and device managers, and
 * unregisters it in onPause. Manager results come back through onSuccess and onFailure. Sign-out
 * runs through the footer button, a choice dialog, device unregistration (response 179),
 * finishSignOut, an optional server logout (response 112), and finally signOut. A back press on
 * any screen but the first posts message 0 to NavHandler, which reselects position 0.
 */
package com.ixrovik.presencepro;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.app.FragmentManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.common.ConnectionResult;
import com.ixrovik.innogy.R;
import com.ixrovik.presencepro.devices.RuleGroupListFragment;
import com.ixrovik.presencepro.devices.SettingsFragment;
import com.ixrovik.presencepro.devices.VideoPicFragment;
import com.ixrovik.presencepro.devices.DevicesFragment;
import com.ixrovik.presencepro.devices.FriendsFragment;
import com.ixrovik.presencepro.devices.PresenceFragment;
import com.ixrovik.presencepro.devices.RemoteControlFragment;
import com.ixrovik.presencepro.drawer.NavDrawerAdapter;
import com.ixrovik.presencepro.drawer.NavItem;
import com.ixrovik.presencepro.gcm.PPRegistrationIntentService;
import com.ixrovik.presencepro.util.Logger;
import com.ixrovik.presencepro.util.WeakReferenceHandler;
import com.ixrovik.presencepro.views.PPRegisterOrSigninActivity;
import com.ixrovik.presencepro.views.friends.PPFriendsFirstTimeActivity;
import com.ixrovik.presencepro.views.geofencing.PPGeofencingService;
import com.ixrovik.virtuoso.AppUtils;
import com.ixrovik.virtuoso.dispatch.CommandDispatcher;
import com.ixrovik.virtuoso.listeners.ResponseListener;
import com.ixrovik.virtuoso.managers.DeviceManager;
import com.ixrovik.virtuoso.managers.NotificationService;
import com.ixrovik.virtuoso.managers.UserSessionManager;
import com.ixrovik.virtuoso.requests.ResponseHandler;

import java.util.ArrayList;

public class PresenceActivity extends Activity implements ResponseListener
{
	/**
	 * Used as the registration key with every manager, so unregisterHandler(TAG) removes exactly
	 * the registration made in onResume or finishSignOut.
	 */
	public static final String	TAG							= PresenceActivity.class.getSimpleName();

	/**
	 * Set to the activity itself in onCreate. The drawer click listener and the geofencing
	 * start/stop in onResume use it as their Context.
	 */
	public static Context		appContext					= null;
    // Slide menu items
    private String[] 					navTitles;
    /**
     * Static, so it outlives recreation of the activity. Values 0 to 5 match the drawer entries,
     * and onBackPressed compares it with 0.
     */
    public static int 					selectedPosition	= 0;
    /**
     * These three hold the latest activity result whose request code is not 4. clearLastResult
     * resets them to 0, 0 and null.
     */
    public static int 					lastRequestCode		= 0;
    public static int 					lastResultCode 		= 0;
    public static Intent 				lastResultData 		= null;


    private DrawerLayout 				drawerLayout;
    private ListView 					navList;
    private ArrayList<NavItem> 			navItems;
    private NavDrawerAdapter 			navAdapter;
    
    private static ActionBar 			actionBar;
    private CharSequence 				currentTitle;
    private ActionBarDrawerToggle 		drawerToggle;
	private CharSequence 				initialTitle;

	private boolean 					drawerOpen;

	/**
	 * Written each time the drawer closes, with the title shown at that moment.
	 */
	private static String 				lastDrawerTitle	= null;
	/**
	 * Time in milliseconds of the last back press that showed the exit toast. Zero means none yet.
	 */
	private static long 				lastBackPressTime = 0;
	public static FragmentManager 		fragmentManager	= null;
	/**
	 * Last fragment committed by selectItem.
	 */
	public static Fragment 				currentFragment	= null;

	/**
	 * Messages with what 0 to 5 select that drawer entry; other values are only logged.
	 */
	public final NavHandler 			handler			= new NavHandler(this);
	private static ImageView 			titleLogo;
	
	private Button						signOutButton	= null;
	private TextView					emailView		= null;
	private TextView 					proIconView		= null;
	
	/**
	 * Index of the chosen sign-out option: 0 for this device, 1 for all devices. finishSignOut
	 * reads it after response 179.
	 */
	private int 						signOutChoice 	= 0;

	private ResponseHandler				responseHandler;
	private UserSessionManager 			userManager;
	private NotificationService 		notificationService;
	private DeviceManager 				deviceManager;

	private Bundle extras = null;
	
	
	
	
	/**
	 * The singletons are fetched once per instance.
	 */
	public PresenceActivity() {
	    // This single handler is registered with all three managers, and it routes their results
	    // to onSuccess and onFailure.
	    responseHandler = new ResponseHandler(this);
	    userManager = UserSessionManager.getInstance();
		notificationService = NotificationService.getInstance();
		deviceManager = DeviceManager.getInstance();
	}
	

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The layout must be in place before any findViewById call below.
		setContentView(R.layout.activity_main);

		appContext = this;
		PPApp.isMainActivityShown = true;
		fragmentManager = getFragmentManager();

		initialTitle = currentTitle = getTitle();
		navTitles = getResources().getStringArray(R.array.nav_drawer_items);
		drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);

		// Slide menu
		navList = (ListView) findViewById(R.id.list_slidermenu);
		
		LayoutInflater layoutInflater = (LayoutInflater) PresenceActivity.this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// The footer holds the user's email, the icon and the sign-out button.
		View emailFooterView = layoutInflater.inflate(R.layout.layout_drawer_footer, null, false);
		// Added as not selectable, so list positions 0 to 5 stay those of navItems. On older
		// platform levels a footer also has to be added before setAdapter.
		navList.addFooterView(emailFooterView, null, false);
		
	    signOutButton = (Button)emailFooterView.findViewById(R.id.btn_sign_out);
	    emailView = (TextView)emailFooterView.findViewById(R.id.tv_user_email);
	    
	    proIconView = (TextView)emailFooterView.findViewById(R.id.iv_pro_icon);
		// The glyph below shows only with the app's icon typeface.
		proIconView.setTypeface(PPApp.iconTypeface);
		proIconView.setText("\uea2f");
	    
	    signOutButton.setOnClickListener(signOutListener);
		navItems = new ArrayList<NavItem>();

		// The order here must match both the indices of navTitles and the case numbers in
		// selectItem. The string array needs at least six entries.
		navItems.add(new NavItem(navTitles[0], "0"));
		navItems.add(new NavItem(navTitles[1], "\uea6a"));
		navItems.add(new NavItem(navTitles[2], "\uea6d"));
		navItems.add(new NavItem(navTitles[3], "\uea55"));
		navItems.add(new NavItem(navTitles[4], "\uea2c"));
		navItems.add(new NavItem(navTitles[5], "\uea58"));
		

		// setting the nav drawer list adapter
		navList.setOnItemClickListener(new DrawerItemClickListener());

		navAdapter = new NavDrawerAdapter(getApplicationContext(), navItems);
		navList.setAdapter(navAdapter);

		// enabling action bar app icon and behaving it as toggle button
		actionBar = getActionBar();
		// Without an action bar, none of its customization is applied. setTitle checks for null
		// again later.
		if (actionBar != null) {
			actionBar.setIcon(R.drawable.ic_drawer);
			actionBar.setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.dark_blue)));
			actionBar.setHomeButtonEnabled(true);
			actionBar.setDisplayShowTitleEnabled(false);
			actionBar.setCustomView(R.layout.action_bar);
			actionBar.setDisplayShowCustomEnabled(true);
			
		}

		titleLogo = (ImageView) findViewById(R.id.title_logo);
		// ActionBarDrawerToggle (this,Drawerlayout,String Open Desc,String
		// Close Desc)
		drawerToggle = new ActionBarDrawerToggle(this, drawerLayout, R.string.app_name, R.string.app_name) {
			/** Called when a drawer has settled in a completely closed state. */
			@Override
			public void onDrawerClosed(View view) {
				// Brings back the current screen's title once the drawer has fully closed.
				actionBar.setTitle(currentTitle);
				invalidateOptionsMenu(); // creates call to
											// onPrepareOptionsMenu()
				lastDrawerTitle = currentTitle.toString();
			}

			/** Called when a drawer has settled in a completely open state. */
			@Override
			public void onDrawerOpened(View drawerView) {
				invalidateOptionsMenu(); // creates call to
				// onPrepareOptionsMenu()
			}
		};
		// Set the drawer toggle as the DrawerListener
		drawerLayout.addDrawerListener(drawerToggle);
		
		// A "position" extra in the launch intent wins over saved state. For example, position 3
		// opens RuleGroupListFragment. With neither an extra nor a first launch, nothing is
		// selected here, because the FragmentManager restores the fragment that was shown before.
		extras = getIntent().getExtras();
		if (extras != null && extras.containsKey("position")) {
	        selectedPosition = extras.getInt("position");
			selectItem(selectedPosition);
		} else if (savedInstanceState == null) {
			selectedPosition = 0;
			selectItem(0);
		}
		
		// The push registration service starts only when Play services report success.
		if (checkPlayServices()) {
			Intent intent = new Intent(this, PPRegistrationIntentService.class);
			startService(intent);
		}
	}
	
	public Handler getHandler() {
		return handler;
	}	
	

	@Override
	protected void onResume() {
		super.onResume();

		// If user info is not yet loaded, the activity waits for response 121, which fills the
		// footer and then unregisters. Otherwise the footer is filled at once.
		if(userManager.isUserInfoLoaded() == false) {
			userManager.registerHandler(responseHandler, TAG);
			
		} else {
			updateUserInfo();
		}

		notificationService.registerHandler(responseHandler, TAG);

		deviceManager.registerHandler(responseHandler, TAG);
		// Connects to the device server only when the settings say it is not yet connected.
		if(PPApp.settings.isServerConnected() == false) {
			deviceManager.connectServer(TAG, PPApp.settings.getServerHost(), PPApp.settings.getServerPort());
		}
		
		// stop or start the geofencing service depending on the user's setting
		if(PPApp.settings.isGeofencingEnabled(PPApp.settings.getUserId()) == false) {
			appContext.stopService(new Intent(appContext, PPGeofencingService.class));
		}else{
			appContext.startService(new Intent(appContext, PPGeofencingService.class));
		}
	}
	
	
	@Override
	protected void onPause() {
		
		
		super.onPause();
		// Pairs with the registrations in onResume, so no manager callbacks reach this activity
		// while it is paused.
		userManager.unregisterHandler(TAG);
		notificationService.unregisterHandler(TAG);
		deviceManager.unregisterHandler(TAG);
		drawerOpen = false;
		
	}


	private void resetState() {
	}


	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		
		// Code 4 is the request started for the first-time friends screen. That launch leaves
		// selectedPosition unchanged, so on cancel the drawer re-checks the previous entry and
		// closes.
		if (requestCode == 4) {
			if (resultCode == Activity.RESULT_OK) {
				
				selectItem(4); //launch item4=FriendsFragment
			}else{
				navList.setItemChecked(selectedPosition, true);
				navList.setSelection(selectedPosition);
				drawerLayout.closeDrawer(navList);
			}
		}else {
			// Any other result is stored in static fields for other code to read, and is not
			// handled here.
			lastRequestCode = requestCode;
			lastResultCode = resultCode;
			lastResultData = data;
		}
	}

	private boolean hasUserName() {
        // True only when both first and last name are non-null and non-empty. getUserInfo must not
        // return null here.
        return(userManager.getUserInfo().sUserFirstName != null &&
				userManager.getUserInfo().sUserLastName != null &&
				!userManager.getUserInfo().sUserFirstName.isEmpty() &&
				!userManager.getUserInfo().sUserLastName.isEmpty() );
	}

	public static void clearLastResult() {
		lastRequestCode = 0;
		lastResultCode = 0;
		lastResultData = null;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.main, menu);

		// The settings item is inflated but hidden, and its case in onOptionsItemSelected does
		// nothing.
		menu.findItem(R.id.action_settings).setVisible(false);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = true;
		// The drawer toggle handles clicks on the Home/Up button first
		if (!drawerToggle.onOptionsItemSelected(item)) {
			switch (item.getItemId()) {
			case R.id.action_settings:
				break;
			default:
				handled = super.onOptionsItemSelected(item);
				break;
			}
		}
		return handled;
	}

	private void selectItem(int position)
	{
			
		Fragment fragment = null;
		// Builds the fragment for a drawer position. Position 0 depends on a setting. For example,
		// selectItem(2) commits VideoPicFragment and shows navTitles[2].
		switch (position) {
		case 0:
			if (PPApp.settings.isRemoteControlHome()) {
				fragment = new RemoteControlFragment();
			} else {
				fragment = new PresenceFragment();
			}
			break;
		case 1:
			fragment = new DevicesFragment();
			break;
		case 2:
			fragment = new VideoPicFragment();
			break;


		case 3:
			fragment = new RuleGroupListFragment();
			break;
		case 4:
			fragment = new FriendsFragment();
			break;
		case 5:
			fragment = new SettingsFragment();

			break;

		default:
			break;
		}

		// Stored even when no fragment matches, such as position 7. In that case only the error is
		// logged, and the list and title stay unchanged.
		PresenceActivity.selectedPosition = position;
		if (fragment != null) {
			currentFragment = fragment;
			// Insert the fragment by replacing any existing fragment
			if (PPApp.settings.allowStateLoss()) {
				fragmentManager.beginTransaction().replace(R.id.frame_container, fragment).commitAllowingStateLoss();
			} else {
				fragmentManager.beginTransaction().replace(R.id.frame_container, fragment).commit();
			}

			// update selected item and title, then close the drawer
			navList.setItemChecked(position, true);
			navList.setSelection(position);
			// Goes through the override below, which also records currentTitle for the
			// drawer-close callback.
			setTitle(navTitles[position]);
			
			resetState();
			drawerLayout.closeDrawer(navList);
			
			
			
		}
		else {
			// error in creating fragment
			Logger.error("PresenceActivity", "Error in creating fragment");

		}
	}

	@Override
	public void setTitle(CharSequence title) {
		currentTitle = title;
		// The action bar is fetched again, so this works even when the static field was left null.
		actionBar = getActionBar();
		if (actionBar != null) {
			actionBar.setTitle(currentTitle);
		}
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		// Sync the toggle state after onRestoreInstanceState has occurred.
		drawerToggle.syncState();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		drawerToggle.onConfigurationChanged(newConfig);
	}

	@Override
	public void onBackPressed() {
		// On the first screen, exiting takes two presses within 2000 ms. For example, a press at t
		// shows the toast and stores t. A second press at t+1500 gives 1500, which is not above
		// 2000, so the activity finishes. A second press at t+2500 shows the toast again.
		if (selectedPosition == 0) {
			long currentTime = System.currentTimeMillis();
			if((currentTime - lastBackPressTime) > 2000){
				Toast.makeText(PresenceActivity.this, R.string.backkey_to_quit, Toast.LENGTH_SHORT).show();
				lastBackPressTime = System.currentTimeMillis();
				return;
			}
			
			super.onBackPressed();
			return;
		}
		// On any other screen, back returns to position 0 through the handler instead of leaving.
		Message msg = handler.obtainMessage();
		msg.what = 0;
		msg.sendToTarget();

	}

	private void showSignOutDialog(){
		String[] signOutChoices = new String[]{this.getString(R.string.this_device), this.getString(R.string.all_device)};
		
		// the dialog opens with the first choice checked
		signOutChoice = 0;
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.sign_out)
               .setSingleChoiceItems(signOutChoices, 0, new DialogInterface.OnClickListener() {
                  @Override
                  public void onClick(DialogInterface dialog, int whichButton) {
                	  // Only records the picked index. The dialog acts on it when OK is pressed.
                	  signOutChoice = whichButton;
                	  Logger.debug(TAG, "whichButton = "+signOutChoice);
                  }
               })
               .setPositiveButton(R.string.alert_common_okay, new DialogInterface.OnClickListener() {
				    @Override
					public void onClick(DialogInterface dialog, int whichButton) {
						Logger.debug(TAG, "ok whichButton = "+signOutChoice);
						// Both choices first unregister the device from notifications. Response
						// 179 then leads to finishSignOut, which branches on the choice.
						if(signOutChoice == 0 || signOutChoice == 1){
							notificationService.unregisterDevice(TAG);
						}

				    }
				})
               .setNegativeButton(R.string.alert_common_cancel, new DialogInterface.OnClickListener() {
				    @Override
					public void onClick(DialogInterface dialog, int whichButton) {
				    }
				});
		
		builder.show();
	}
	
	/**
	 * Assigned when the instance is constructed, so it already exists when onCreate attaches it to
	 * the footer button.
	 */
	View.OnClickListener signOutListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			
			int id = v.getId();

			switch (id) {				
				
				case R.id.btn_sign_out:
						showSignOutDialog();
					break;
	
				default:
					break;
			}
			
			
		}
	};
	
	private void updateUserInfo() {
		// The display name is preferred over the email. If both are null, the text is left as it
		// was. The icon is shown only while userManager.isEnabled() returns true.
		if(userManager.getUserInfo() != null) {
			if(userManager.getUserInfo().sUserInfoName != null) {
				emailView.setText(userManager.getUserInfo().sUserInfoName);
			} else if(userManager.getUserInfo().sUserEmail != null) {
				emailView.setText(userManager.getUserInfo().sUserEmail);
			}
			
			if(userManager.isEnabled()) {
					proIconView.setVisibility(View.VISIBLE);
			} else {
				proIconView.setVisibility(View.GONE);
			}
		}
	}
	
	@Override
	public void onSuccess(int responseCode, int arg1, int arg2, Object result, String tag) {
		switch(responseCode) {			
			case 179: // REQ_DELETE_GCM
				Logger.debug(TAG, "REQ_DELETE_GCM RES_SUCCESS");
				// Device unregistration succeeded, so the flow continues with the option chosen in
				// the dialog.
				finishSignOut();
				break;
			case 112: // REQ_LOGOUT
				// The logout handling stops user-manager callbacks before the local state is
				// cleared.
				userManager.unregisterHandler(TAG);
				CommonDialog.dismissProgressDialog();
				Logger.debug(TAG, "REQ_LOGOUT RES_SUCCESS");
				signOut();
				break;
				
			case 500: // REQ_SET_DEVICE_DEFAULT_PARAMETER
				PPApp.settings.setDefaultParameterSet(true);
				Logger.debug(TAG, "REQ_SET_DEVICE_DEFAULT_PARAMETER SUCCESS ");
				break;
			case 121:
				updateUserInfo();
				// After the one-time user info result, the registration made in onResume is
				// removed.
				userManager.unregisterHandler(TAG);
				break;
			default:
				break;
		}
	}
	
	private void signOut() {

		// Login state is cleared before services and user data, and the sign-in screen opens last.
		// finish() removes this activity so back cannot return to it.
		PPApp.settings.setLoggedIn(false);
		PPApp.settings.setAutoLogin(false);
		PPApp.settings.setDevicesLoaded(false);
		PPApp.settings.setSessionKey(null);
		PPApp.settings.setDefaultParameterSet(false);

		userManager.clearServiceLists();		
		PPApp.settings.setSignedOut(true);
		PPApp.clearServices();
		AppUtils.clearUserData();

		Intent intent = new Intent(PresenceActivity.this, PPRegisterOrSigninActivity.class);
		this.startActivity(intent);
		finish();		
	}
	
	private void finishSignOut(){
		//this_device
		if(signOutChoice == 0) {
			signOut();
		}
		//all_device
		
		if(signOutChoice == 1) {
			// With all devices, the shown fragment is removed first. The handler is registered
			// again because response 121 may already have unregistered it, and the logout result
			// then arrives as response 112.
			Fragment shownFragment = getFragmentManager().findFragmentById(R.id.frame_container);
			if (shownFragment != null) {
				getFragmentManager().beginTransaction().remove(shownFragment).commit();
			}
			userManager.registerHandler(responseHandler, TAG);
			userManager.requestLogout(TAG);
		}
	}

	@Override
	public void onFailure(int responseCode, int arg1, int arg2, Object result, String tag) {
		// The message is only a carrier for the response fields. It is never sent and is recycled
		// at the end, so it must not be kept after this method.
		Message msg = responseHandler.obtainMessage(responseCode, arg1, arg2, result);
		switch(responseCode) {
		
			case 179: // REQ_DELETE_GCM
				// A wrong-API-key error only returns to sign-in. Any other failure also clears the
				// login settings first, so in both cases the user ends up on the sign-in screen.
				if(msg.obj != null && msg.obj.equals(getResources().getString(R.string.wrong_api_key))) {
					Intent intent = new Intent(this, PPRegisterOrSigninActivity.class);
					startActivity(intent);
					finish();
				} else {
					if(msg.arg2 == CommandDispatcher.ERROR_CONNECTION){
						Logger.error(TAG, "REQ_DELETE_GCM ERROR");
					}
					PPApp.settings.setLoggedIn(false);
					PPApp.settings.setAutoLogin(false);
					PPApp.settings.setDevicesLoaded(false);
					PPApp.settings.setSessionKey(null);
					Intent intent = new Intent(this, PPRegisterOrSigninActivity.class);
					startActivity(intent);
					finish();
				}
				break;			
				
			case 112: // REQ_LOGOUT
					userManager.unregisterHandler(TAG);
					CommonDialog.dismissProgressDialog();
					// A null error object shows error dialog 4, and a wrong API key returns to
					// sign-in. The message dialog below is shown in every case.
					if(msg.obj==null) {
						CommonDialog.showErrorDialog(this, 4);
					} else if(msg.obj.equals(getResources().getString(R.string.wrong_api_key))) {
						Intent intent = new Intent(this, PPRegisterOrSigninActivity.class);
						startActivity(intent);
						finish();
					}
					CommonDialog.showMessageDialog(this, msg);
					Logger.error("PresenceActivity", "REQ_REGISTER ERROR");					
				break;
				
			case 500: // REQ_SET_DEVICE_DEFAULT_PARAMETER
				Logger.error(TAG, "REQ_SET_DEVICE_DEFAULT_PARAMETER FAIL");
				break;
				
			case 121:
				// Handled the same as on success: the footer is filled from whatever user info
				// exists, then the handler is unregistered.
				updateUserInfo();
				userManager.unregisterHandler(TAG);
				break;
			default:
				break;
		}
		
		// Returns the message to the pool, as the switch above no longer reads it.
		msg.recycle();
	}
	
	private class DrawerItemClickListener implements AdapterView.OnItemClickListener
	{
		@Override
		public void onItemClick(AdapterView<?> arg0, View view, int position, long id) {
			// the friends screen needs the user's name first
			if (position == 4 && PPApp.settings.isFriendsFirstTime() == true && !hasUserName() ) {
				Intent createIntent = new Intent(appContext, PPFriendsFirstTimeActivity.class);
				startActivityForResult(createIntent, 4);
			} else {
				selectedPosition = position;

				selectItem(position);
			}
			
		}

	}

	private static class NavHandler extends WeakReferenceHandler<PresenceActivity>
	{
		public NavHandler(PresenceActivity inOwner) {
			super(inOwner);
		}

		@Override
		public void handleMessage(Message msg)
		{
			// The owner is read back through WeakReferenceHandler's get() when each message is
			// handled.
			PresenceActivity inOwner = get();

			switch (msg.what)
			{
			// These values are the drawer positions, so the message number is passed straight to
			// selectItem.
			case 0:
			case 1:
			case 2:
			case 3:
			case 4:
			case 5:
				inOwner.selectItem(msg.what);
				break;

			default:
				Logger.error(TAG, "Unknown message in NAVIGATION handler.");
				break;
			}
		}
	}
	
	private boolean checkPlayServices() {
	    int resultCode;
	    boolean result;
		com.google.android.gms.common.GoogleApiAvailability apiAvailability =
	    		com.google.android.gms.common.GoogleApiAvailability.getInstance();
		resultCode = apiAvailability.isGooglePlayServicesAvailable(this);
	    // Any result other than SUCCESS returns false and is only logged. No resolution dialog is
	    // shown to the user.
	    if (resultCode != ConnectionResult.SUCCESS) {
	        if (apiAvailability.isUserResolvableError(resultCode)) {
	        	Logger.debug(TAG, "Google Play Services APK not found");
	        } else {
	        	Logger.debug(TAG, "This device is not supported.");
	        }
	        result = false;
	    } else {
	    	result = true;
	    }
	    
	    return result;
	}

}
