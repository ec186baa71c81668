/*
 * Lets the user choose which modes (home, away, vacation, sleep, stay) and which friends a device
 * is shared with, then sends that choice to each selected friend and opens the device name edit
 * screen. onCreate reads the device extras and wires the views, and onResume requests the friend
 * list, whose success fills the list adapter. The adapter's row clicks maintain two parallel
 * selection lists. Next starts a chain in updateNextFriend that sends one friendship update per
 * selected friend, and each update success in onSuccess either sends the next one or opens the
 * name edit screen; currentIndex is the shared cursor that updateNextFriend advances and onFailure
 * steps back.
 */
package com.ixrovik.presencepro.views.devices;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONException;
import com.alibaba.fastjson.JSONObject;
import com.ixrovik.innogy.R;
import com.ixrovik.presencepro.CommonDialog;
import com.ixrovik.presencepro.PPApp;
import com.ixrovik.presencepro.util.ActivityStack;
import com.ixrovik.presencepro.util.Logger;
import com.ixrovik.presencepro.widget.imageloader.ImageLoader;
import com.ixrovik.virtuoso.listeners.ResponseListener;
import com.ixrovik.virtuoso.managers.DeviceManager;
import com.ixrovik.virtuoso.managers.FriendsManager;
import com.ixrovik.virtuoso.managers.UserSessionManager;
import com.ixrovik.virtuoso.models.PPFriendsInfoModel;
import com.ixrovik.virtuoso.requests.ResponseHandler;

import java.util.ArrayList;
import java.util.List;

public class PPOOBEDeviceSharingActivity extends Activity implements ResponseListener {
	private static final String TAG = PPOOBEDeviceSharingActivity.class.getSimpleName();
	
	private CheckBox homeCheckBox = null;
	private CheckBox awayCheckBox = null;
	private CheckBox sleepCheckBox = null;
	private CheckBox vacationCheckBox = null;
	private CheckBox stayCheckBox = null;

	private LinearLayout homeLayout = null;
	private LinearLayout awayLayout = null;
	private LinearLayout sleepLayout = null;
	private LinearLayout vacationLayout = null;
	private LinearLayout stayLayout = null;

	
	private Button nextButton = null;
	private Button backButton = null;
	private ImageLoader imageLoader;
	
	private String deviceName = null;
	private String deviceType = null;
	private String deviceId = null;
	
	private TextView iconView = null;
	private TextView deviceNameView = null;
	private TextView shareFriendView = null;
	private ListView friendsListView = null;
	
	private FriendsAdapter friendsAdapter = null;
	private boolean isOobe = false;
	private final FriendsManager friendsManager = FriendsManager.getInstance();
	private final UserSessionManager userSessionManager = UserSessionManager.getInstance();
	private final ActivityStack activityStack = ActivityStack.getInstance();
	private final DeviceManager deviceManager = DeviceManager.getInstance();
	
	
	/**
	 * Passes manager responses back to this activity's onSuccess/onFailure. It is registered under
	 * TAG in onResume and unregistered in onPause.
	 */
	private final ResponseHandler responseHandler = new ResponseHandler(this);
	private boolean sharingChanged = false;
	/**
	 * onResume requests friends again on every resume, so this flag makes an empty friend list
	 * open the name edit screen only the first time.
	 */
	private boolean sharingSkipped = false;
	/**
	 * Both lists are appended together and each is removed from by its own value, so they hold the
	 * same selections in the same order. Positions restore checkbox state when rows are redrawn;
	 * ids are what the update requests send.
	 */
	private ArrayList<Integer> selectedFriendshipIds = new ArrayList<Integer>();
	private ArrayList<Integer> selectedPositions = new ArrayList<Integer>();
	
	/**
	 * totalSelected is the selection count taken when Next is pressed. currentIndex is the next
	 * entry of selectedFriendshipIds to send and is reset to 0 in onPause. removeIndex and
	 * removePosition are scratch values used when a row is unchecked.
	 */
	private int totalSelected = 0;
	private int currentIndex = 0;
	private int removeIndex = 0;
	private int removePosition = 0;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
	    setContentView(R.layout.activity_oobedevice_sharing);
	    
	    friendsListView = (ListView)findViewById(R.id.lv_friends_email);
	    View header = getLayoutInflater().inflate(R.layout.oobe_device_sharing_header, null);
	    View footer = getLayoutInflater().inflate(R.layout.oobe_device_sharing_footer, null);
	    
	    // The checks keep the header and footer from being added a second time.
	    if( friendsListView.getHeaderViewsCount() == 0 ) {
	    	friendsListView.addHeaderView(header);
	    }
	    if( friendsListView.getFooterViewsCount() == 0 ) {
	    	friendsListView.addFooterView(footer);
	    }
	    
	    homeCheckBox = (CheckBox)findViewById(R.id.cb_home);
	    awayCheckBox = (CheckBox)findViewById(R.id.cb_away);
	    sleepCheckBox = (CheckBox)findViewById(R.id.cb_sleep);
	    vacationCheckBox = (CheckBox)findViewById(R.id.cb_vacation);
	    stayCheckBox = (CheckBox)findViewById(R.id.cb_stay);	    
	    
	    homeLayout = (LinearLayout)findViewById(R.id.rl_home);
	    // Top and bottom backgrounds make the five mode rows look like one grouped list.
	    homeLayout.setBackgroundResource(R.drawable.list_bg_top);
	    
	    awayLayout = (LinearLayout)findViewById(R.id.rl_away);
	    awayLayout.setBackgroundResource(R.drawable.list_bg);
	    sleepLayout = (LinearLayout)findViewById(R.id.rl_sleep);
	    sleepLayout.setBackgroundResource(R.drawable.list_bg);
	    vacationLayout = (LinearLayout)findViewById(R.id.rl_vacation);
	    vacationLayout.setBackgroundResource(R.drawable.list_bg);
	    
	    stayLayout = (LinearLayout)findViewById(R.id.rl_stay);
	    stayLayout.setBackgroundResource(R.drawable.list_bg_bottom);
	    
	    nextButton = (Button)findViewById(R.id.btn_next);
	    backButton = (Button)findViewById(R.id.btn_back);
	    deviceNameView = (TextView)findViewById(R.id.tv_device_name);
	    shareFriendView = (TextView)findViewById(R.id.tv_share_friend);
	    imageLoader = new ImageLoader(this);
	    iconView = (TextView) findViewById(R.id.iv_device_icon);
	    
	    // The checkboxes and their surrounding rows share one listener, which switches on the
	    // clicked view's id.
	    homeCheckBox.setOnClickListener(clickListener);
	    awayCheckBox.setOnClickListener(clickListener);
	    sleepCheckBox.setOnClickListener(clickListener);
	    vacationCheckBox.setOnClickListener(clickListener);
	    stayCheckBox.setOnClickListener(clickListener);
	    
	    homeLayout.setOnClickListener(clickListener);
	    awayLayout.setOnClickListener(clickListener);
	    sleepLayout.setOnClickListener(clickListener);
	    vacationLayout.setOnClickListener(clickListener);
	    stayLayout.setOnClickListener(clickListener);
	    	    
	    nextButton.setOnClickListener(clickListener);
	    backButton.setOnClickListener(clickListener);
	    
	    // get the parameters
		if(getIntent().getExtras() != null) {
			deviceName = getIntent().getExtras().getString("deviceName");
			deviceNameView.setText(deviceName);
			String shareStr = String.format(getString(R.string.friends_oobe_share), deviceName );
			shareFriendView.setText( shareStr);
			// prepare the device icon
			if( getIntent().getExtras().getString("deviceType") != null ) {
				deviceType = getIntent().getExtras().getString("deviceType");
				iconView = (TextView) findViewById(R.id.iv_device_icon);
				iconView.setTypeface(PPApp.iconTypeface);
				// deviceType arrives as a string and is parsed as an int, so a non-numeric value
				// throws NumberFormatException here.
				String icon = deviceManager.getDeviceIcon(Integer.parseInt(deviceType));
				iconView.setText(icon);
			}
			
			if( getIntent().getExtras().getString("deviceID") != null ) {
				deviceId = getIntent().getExtras().getString("deviceID");
			}
			
			isOobe = getIntent().getExtras().getBoolean("isOOBE");
		}
		
		
	    DeviceManager.getInstance().refreshDevice(deviceId);
		// Pushes this screen onto the shared activity stack.
		activityStack.push(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Handlers are registered before the friends request is sent so that its response reaches
		// onSuccess or onFailure, and both of those dismiss the progress dialog shown below.
		userSessionManager.registerHandler(responseHandler,TAG);
		friendsManager.registerHandler(responseHandler,TAG);
		friendsManager.requestFriends(TAG,"true" );
		CommonDialog.showProgressDialog(PPOOBEDeviceSharingActivity.this, false);
	}

	@Override
	protected void onPause() {
		super.onPause();
		friendsManager.unregisterHandler(TAG);
		userSessionManager.unregisterHandler(TAG);
        // Resetting here means any update chain that is interrupted restarts from the first
        // selected friend the next time Next is pressed. Opening the name edit screen also pauses
        // this one.
        currentIndex = 0;
	}

	OnClickListener clickListener = new OnClickListener() {

		@Override
		public void onClick(View v) {			
			switch(v.getId()) {
				case R.id.btn_next:
					// switch to the next activity
					if (selectedFriendshipIds.size() > 0) {
						totalSelected = selectedFriendshipIds.size();
						updateNextFriend();
					} else {
						openDeviceNameEdit();
					}
					break;
				case R.id.btn_back:		
					finish();
					break;
					
				case R.id.rl_home:
					// Any mode toggle, checking or unchecking, counts as a sharing change.
					if(homeCheckBox.isChecked()) {
						homeCheckBox.setChecked(false);
						sharingChanged = true;
					} else {
						homeCheckBox.setChecked(true);
						sharingChanged = true;
					}
					break;
					
				case R.id.rl_away:
					if(awayCheckBox.isChecked()) {
						awayCheckBox.setChecked(false);
						sharingChanged = true;
					} else {
						awayCheckBox.setChecked(true);
						sharingChanged = true;
					}
					break;
					
				case R.id.rl_vacation:
					if(vacationCheckBox.isChecked()) {
						vacationCheckBox.setChecked(false);
						sharingChanged = true;
					} else {
						vacationCheckBox.setChecked(true);
						sharingChanged = true;
					}
					break;
					
				case R.id.rl_stay:
					if(stayCheckBox.isChecked()) {
						stayCheckBox.setChecked(false);
						sharingChanged = true;
					} else {
						stayCheckBox.setChecked(true);
						sharingChanged = true;
					}
					break;
					
				case R.id.rl_sleep:
					if(sleepCheckBox.isChecked()) {
						sleepCheckBox.setChecked(false);
						sharingChanged = true;
					} else {
						sleepCheckBox.setChecked(true);
						sharingChanged = true;
					}
					break;
			}
		}

	};
	
	
	@Override
	public void onSuccess(int reqid, int arg1, int arg2, Object result,
			String tag) {

		switch (reqid) {
			case 291:
				if(CommonDialog.isProgressShowing()) {
					CommonDialog.dismissProgressDialog();					
				}
				// An empty friends list skips sharing once and goes straight to the name screen.
				if (friendsManager != null && friendsManager.getFriends().size() > 0 ){						
					// The adapter is backed directly by the list that friendsManager returns.
					friendsAdapter = new FriendsAdapter(this, R.layout.device_sharing_row, friendsManager.getFriends());
					friendsListView.setAdapter(friendsAdapter);
		    		friendsAdapter.notifyDataSetChanged();					
				} else if (!sharingSkipped) {
					sharingSkipped = true;
					openDeviceNameEdit();
				}
						
				Logger.debug(TAG, "REQ_GET_FRIENDS SUCCESS");
				break;
			case 127:
				Logger.debug(TAG, "REQ_POST_CHANGE_SCENE_AT_LOCATION SUCCESS");
				break;
			case 292:
				// updateNextFriend has already advanced currentIndex. For example, with two
				// selections, Next sends entry 0 and currentIndex becomes 1. The first success
				// sees 1 < 2 and sends entry 1, making it 2. The second success sees 2 < 2 as
				// false and opens the name edit screen.
				if (currentIndex < totalSelected) {
                    updateNextFriend();
                } else {
                    openDeviceNameEdit();
                }
				Logger.debug(TAG, "REQ_PUT_UPDATE_FRIENDSHIP SUCCESS");
				break;
			default:
				break;
		}
	}

	@Override
	public void onFailure(int reqid, int arg1, int arg2, Object result,
			String tag) {
		Message msg = responseHandler.obtainMessage(reqid, arg1, arg2, result);
		
		if(CommonDialog.isProgressShowing()) {
			CommonDialog.dismissProgressDialog();
		}
		
		switch (reqid) {
		case 291:
			Logger.error(TAG, "REQ_GET_FRIENDS FAILURE");
			break;
		case 127:
			Logger.error(TAG, "REQ_POST_CHANGE_SCENE_AT_LOCATION FAILURE");
			break;
		case 292:
			Logger.error(TAG, "REQ_PUT_UPDATE_FRIENDSHIP FAILURE");
			// Steps the cursor back to the failed entry and sends nothing further. Pressing Next
			// again resends from that entry: a failure on entry 1 leaves currentIndex at 1 instead
			// of 2.
			currentIndex--;
			break;
		}
		msg.recycle();
	}
	
	/**
	 * List adapter for the friends, with one checkable row per friend.
	 */
	private class FriendsAdapter extends ArrayAdapter {
		private List<PPFriendsInfoModel> friends = null;
		private LayoutInflater inflater = null;
		private Context context;
		
		@Override
		public Object getItem(int i) {
			return getFriend(i);
		}
		
		/**
		 * FriendsAdapter.FriendsAdapter(Context, int, List<PPFriendsInfoModel>)
		 *  Constructor
		 */
		public FriendsAdapter(Context context, int resource, List<PPFriendsInfoModel> friendsInfoModelList) {
			// No list is passed to ArrayAdapter, so its own storage stays empty. The count and the
			// items come only from the getCount and getItem overrides, which read the friends
			// field.
			super(context, resource);
			this.context = context;
			this.friends = friendsInfoModelList;
			this.inflater = LayoutInflater.from(this.context); 
		}
		
		/**
		 * FriendsAdapter.getCount()
		 *  Returns the count of friends
		 */
		@Override
		public int getCount() {
			return this.friends.size();
		}
		
		/**
		 * FriendsAdapter.getFriend(int)
		 *  Returns a friend from a given position
		 */
		public PPFriendsInfoModel getFriend(int position) {
			return this.friends.get(position);
		}
		
		/**
		 * FriendsAdapter.getView(int, View, ViewGroup)
		 *  Returns a view which will contain the list of friends
		 */
		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			View view = convertView;
			ViewHolder viewHolder;
			
			if (view == null) {
				viewHolder = new ViewHolder();
				view = this.inflater.inflate(R.layout.device_sharing_row, null);
				viewHolder.checkBox = (CheckBox)view.findViewById(R.id.cb_share);
				viewHolder.nameView = (TextView)view.findViewById(R.id.tv_email);
				view.setTag(viewHolder);
			} else {
				viewHolder = (ViewHolder)view.getTag();
			}
			// Chooses a background by place in the list. A single row gets the top-and-bottom
			// shape. With three rows, row 0 gets the top shape, row 1 the middle and row 2 the
			// bottom.
			if(getCount() == 1) {
				view.setBackgroundResource(R.drawable.list_bg_top_bottom);
			} else if(position == 0) {
				view.setBackgroundResource(R.drawable.list_bg_top);
			} else if(position == (getCount() - 1)) {
				view.setBackgroundResource(R.drawable.list_bg_bottom);
			} else {
				view.setBackgroundResource(R.drawable.list_bg);
			}
			
			final PPFriendsInfoModel friendsInfo = getFriend(position);
			viewHolder.nameView.setText(friendsInfo.getFullName());
			
			// a recycled row may still be checked from another position
			viewHolder.checkBox.setChecked(false);
			// The checkbox is set from selectedPositions, so the checked state follows the list
			// position and not the recycled view.
			if (selectedPositions != null && !selectedPositions.isEmpty()) {
				 for (int i = 0; i < selectedPositions.size(); i++) {
		                if (selectedPositions.get(i) == position) {
		                	viewHolder.checkBox.setChecked(true);
		                }
		         }
			}
			
			// A new listener is attached on every getView, so it captures this call's position and
			// friend even when the row view is reused.
			view.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					sharingChanged = true;
					CheckBox cb = (CheckBox)v.findViewById(R.id.cb_share);
					
					// The listener sits on the row view, so the id checked is the row layout's own
					// id.
					switch(v.getId()) {
					case R.id.device_sharing_row:
					case R.id.cb_share:
						if(cb.isChecked()) {
							cb.setChecked(false);
							if (friendsInfo != null) {
								// removeIndex is an int, so ArrayList.remove takes it as an index
								// and not as an Integer value to search for. The same holds for
								// removePosition on the next lines.
								removeIndex = selectedFriendshipIds.indexOf(friendsInfo.getFriendshipID());
								selectedFriendshipIds.remove(removeIndex);
								removePosition = selectedPositions.indexOf(position);
								selectedPositions.remove(removePosition);
								Logger.debug(TAG, "Removed Friend ship ID = " + friendsInfo.getFriendshipID() + " index = " + removeIndex );
							}							
						} else {
							cb.setChecked(true);							
							// Skips adding a friendship id that is already in the list, so
							// duplicates are never sent.
							if (friendsInfo != null && isNotSelected(friendsInfo.getFriendshipID())) {
								selectedFriendshipIds.add(friendsInfo.getFriendshipID());
								selectedPositions.add(position);
								Logger.debug(TAG, "Friend ship ID = " + friendsInfo.getFriendshipID());
							}
						}
						break;
					}					
				}
				
			});

			return view;
		}
		
		/**
		 * FriendsAdapter.ViewHolder
		 *  Class used to hold view items of the list view
		 */
		public class ViewHolder {
			public TextView nameView = null;
			public CheckBox checkBox = null;
		}
	}
	
	/**
	 * Linear scan of the selected ids that compares values after unboxing. It returns true for an
	 * empty list.
	 */
	private boolean isNotSelected(int friendShip) {
		if (selectedFriendshipIds != null && !selectedFriendshipIds.isEmpty()) {
			for (int i = 0; i < selectedFriendshipIds.size(); i++) {
				if (selectedFriendshipIds.get(i) == friendShip) {
					 return false;
				}
			}
		}
		return true;
	}
	
	/**
	 * Builds and sends the update for entry currentIndex of selectedFriendshipIds. Every friend
	 * gets the same device id and mode string. The caller must keep currentIndex below the list
	 * size. If nothing changed, the screen just closes.
	 */
	public void updateNextFriend() {
		if(sharingChanged) {
			CommonDialog.showProgressDialog(PPOOBEDeviceSharingActivity.this, false);
			// Modes are comma-joined in a fixed order, HOME, AWAY, VACATION, SLEEP, STAY. With home
			// and sleep checked this gives "HOME,SLEEP"; with none checked it is empty.
			StringBuilder sbEvents = new StringBuilder();
			if(homeCheckBox.isChecked()) {
				sbEvents.append("HOME");
			}
			if(awayCheckBox.isChecked()) {
				if( sbEvents.length() > 0){
					sbEvents.append(",AWAY");
				} else {
					sbEvents.append("AWAY");
				}		
			}
			if(vacationCheckBox.isChecked()) {
				if( sbEvents.length() > 0){
					sbEvents.append(",VACATION");
				} else {
					sbEvents.append("VACATION");
				}		
			}
			if(sleepCheckBox.isChecked()) {
				if( sbEvents.length() > 0){
					sbEvents.append(",SLEEP");
				} else {
					sbEvents.append("SLEEP");
				}		
			}
			if(stayCheckBox.isChecked()) {
				if( sbEvents.length() > 0){
					sbEvents.append(",STAY");
				} else {
					sbEvents.append("STAY");
				}		
			}
					
			// Payload shape: UserKey and friendshipId, plus friendObj.friend holding blocked and
			// an ownDevices array with one entry of id and events. friendObj is put into
			// updateJSON before it is filled, and the later contents are included because the
			// object is held by reference.
			JSONObject updateJSON = new JSONObject();
			JSONObject friendObj = new JSONObject();
			int nFriendShipId = selectedFriendshipIds.get(currentIndex);
	        // The friend's current blocked flag is copied into the payload so that the update
	        // sends it back unchanged.
	        boolean isBlocked = friendsManager.getFriend(nFriendShipId).isBlocked();
	        
	        Logger.debug(TAG, "FriendShipId =" + nFriendShipId);
	        Logger.debug(TAG, "isBlocked = " + isBlocked);
	        
			try {
				updateJSON.put("UserKey", PPApp.settings.getUserKey());
				updateJSON.put("friendshipId", nFriendShipId);
				updateJSON.put("friendObj", friendObj);
								
				JSONObject friendJSON = new JSONObject();
				JSONArray ownDeviceArray = new JSONArray();
												
				friendJSON.put("blocked", isBlocked);
				JSONObject ownDeviceJSON = new JSONObject();
				ownDeviceJSON.put("id", deviceId);
				ownDeviceJSON.put("events", sbEvents.toString());					
				ownDeviceArray.add(ownDeviceJSON);
				friendJSON.put("ownDevices", ownDeviceArray);
				friendObj.put("friend", friendJSON);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			// Incremented before sending, so that when the update succeeds onSuccess compares
			// against the number of updates already sent.
			currentIndex++;
			friendsManager.requestUpdateFriendship(TAG, updateJSON);
		} else {
			finish();
		}
	}
	
	/**
	 * PPOOBEDeviceSharingActivity.openDeviceNameEdit()
	 * Opens the device name edit screen
	 */
	private void openDeviceNameEdit() {
		
		// These extra keys differ in case from the ones onCreate reads. isOOBE is always passed as
		// true, whatever this screen received.
		Intent intent = new Intent(this, PPDeviceNameEditActivity.class);
		intent.putExtra("DEVICEID", deviceId);
		intent.putExtra("TITLE", deviceName);
		intent.putExtra("DEVICETYPE", deviceType);
		intent.putExtra("isOOBE", true);
		startActivity(intent);
	}
}
