/*
 * Shows which modes of the selected devices are shared with the selected friend, and saves the
 * user's choice to the server through FriendsManager. initViews reads the selected friend and
 * devices from FriendsManager, builds the description text and, for a single device, pre-checks
 * the modes already shared. save() turns the checked boxes into either one friendship update or,
 * when no mode is checked, a list of devices to unshare. processNextUnshare() then sends the
 * requests one at a time, each started from onSuccess of the one before. requestHandler is
 * registered with FriendsManager under TAG in onResume and removed in onPause.
 */
package com.ixrovik.presencepro.views.friends;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONException;
import com.alibaba.fastjson.JSONObject;
import com.ixrovik.innogy.R;
import com.ixrovik.presencepro.CommonDialog;
import com.ixrovik.presencepro.PPApp;
import com.ixrovik.presencepro.util.Logger;
import com.ixrovik.presencepro.widget.imageloader.ImageLoader;
import com.ixrovik.virtuoso.listeners.ResponseListener;
import com.ixrovik.virtuoso.managers.DeviceManager;
import com.ixrovik.virtuoso.managers.FriendsManager;
import com.ixrovik.virtuoso.requests.ResponseHandler;
import com.ixrovik.virtuoso.models.PPDeviceInfoModel;
import com.ixrovik.virtuoso.models.PPFriendsInfoModel;
import com.ixrovik.virtuoso.models.PPSharedDeviceModel;

import java.util.ArrayList;
import java.util.List;

/**
 * Lets the user choose which modes of the selected devices are shared with a friend.
 */
public class PPFriendInfoSharingActivity extends Activity implements ResponseListener {

    private static final String TAG = PPFriendInfoSharingActivity.class.getSimpleName();
    
    private Context context = null;
    
    private TextView detailsView = null;
    
    private Button backButton = null;
    private Button saveButton = null;
    
    private TextView iconView = null;
    
    private LinearLayout homeRow = null;
    private LinearLayout awayRow = null;
    private LinearLayout vacationRow = null;
    private LinearLayout sleepRow = null;
    private LinearLayout stayRow = null;
    
    private CheckBox homeCheckBox = null;
    private CheckBox awayCheckBox = null;
    private CheckBox vacationCheckBox = null;
    private CheckBox sleepCheckBox = null;
    private CheckBox stayCheckBox = null;
    
    /**
     * Singleton that holds the selected friend and devices and sends the friendship requests;
     * requestHandler passes its responses on to onSuccess and onFailure of this listener.
     */
    private final FriendsManager dataManager = FriendsManager.getInstance();
    private final ResponseHandler requestHandler = new ResponseHandler(this);
    
    public ImageLoader imageLoader;
    
    /**
     * Read from FriendsManager in initViews; its friendship ID, blocked flag and own devices feed
     * save() and processNextUnshare().
     */
    PPFriendsInfoModel m_Friend = null;

    /**
     * Filled by save() only when no mode is checked. It is walked by processNextUnshare() through
     * m_nUnshareIndex, which save() resets.
     */
    private List<PPSharedDeviceModel> m_DevicesToUnshare = null;
    /**
     * Built by save() only when at least one mode is checked and there are selected devices.
     * m_DevicesToUnshare is only filled when no mode is checked, so the two never coexist in one
     * save. When non-null, this JSON is sent as the chain's final step.
     */
    private JSONObject m_UpdateJason = null;
    /**
     * Index of the next device to unshare; processNextUnshare() advances it after every call, so
     * after the last delete it ends past the list size.
     */
    private int m_nUnshareIndex = 0;

    private Handler handler = new Handler();
    private Runnable openFirstTimeTask = null;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // Steal the title
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        
        // setContentView comes after requestWindowFeature because window features must be
        // requested before content is added; the other order throws.
        setContentView(R.layout.friends_info_sharing);
        
        context = this;
        
        initViews();
    }
    
    public void initViews(){

        detailsView = (TextView) findViewById(R.id.tv_share);
        iconView = (TextView) findViewById(R.id.iv_device_icon);
        iconView.setTypeface(PPApp.iconTypeface);
        
        homeCheckBox = (CheckBox) findViewById(R.id.cb_home);
        awayCheckBox = (CheckBox) findViewById(R.id.cb_away);
        sleepCheckBox = (CheckBox) findViewById(R.id.cb_sleep);
        vacationCheckBox = (CheckBox) findViewById(R.id.cb_vacation);        
        stayCheckBox = (CheckBox) findViewById(R.id.cb_stay);

        homeRow = (LinearLayout) findViewById(R.id.ll_row_home);
        homeRow.setBackgroundResource(R.drawable.list_bg_top);
        awayRow = (LinearLayout) findViewById(R.id.ll_row_away);
        awayRow.setBackgroundResource(R.drawable.list_bg);
        
        sleepRow = (LinearLayout) findViewById(R.id.ll_row_sleep);
        sleepRow.setBackgroundResource(R.drawable.list_bg);
        
        vacationRow = (LinearLayout) findViewById(R.id.ll_row_vacation);
        vacationRow.setBackgroundResource(R.drawable.list_bg);

        stayRow = (LinearLayout) findViewById(R.id.ll_row_stay);
        stayRow.setBackgroundResource(R.drawable.list_bg_bottom);
                
        backButton = (Button) findViewById(R.id.btn_back);
        backButton.setOnClickListener(clickListener);
        
        saveButton = (Button) findViewById(R.id.btn_save);
        saveButton.setOnClickListener(clickListener);
        
        // A friend must already be selected in FriendsManager; its full name becomes the second
        // argument of the details format string.
        m_Friend = dataManager.getSelectedFriend();
        StringBuilder sICanSeeIn = new StringBuilder();
        sICanSeeIn.append(m_Friend.getFullName());

        StringBuilder sWhichDevices = new StringBuilder();
        int nCheckedDevices = dataManager.getSelectedDevices().size();
        // With several devices the names form a list. Items before the second-to-last get a
        // trailing comma, the second-to-last gets none, and the last is prefixed by a space, the
        // localized conjunction string and a space. For A, B, C this gives "A,B and C"; for A, B
        // it gives "A and B".
        if ( nCheckedDevices > 1) { // show device names if more than one
            int nIndex = 1;
            for (PPDeviceInfoModel item : dataManager.getSelectedDevices()) {
               if ( nIndex == nCheckedDevices)
                {
                  sWhichDevices.append(" ");
                  sWhichDevices.append(getString(R.string.friend_share_mode_and));
                  sWhichDevices.append(" ");
                  sWhichDevices.append(item.sDescription);
                } else if (nIndex < nCheckedDevices - 1)
                {
                    sWhichDevices.append(item.sDescription);
                    sWhichDevices.append(",");
                } else {
                    sWhichDevices.append(item.sDescription);
                }
                nIndex++;
            }
        }
        else // only one device
        {
            // A single device is named alone, read from index 0 of the selected list.
            sWhichDevices.append(dataManager.getSelectedDevices().get(0).sDescription);
        }

        // The format string takes the device names first and the friend's full name second.
        detailsView.setText(String.format(context.getString(R.string.friends_friend_info_sharing_details), sWhichDevices.toString(),sICanSeeIn.toString()));
        
        imageLoader = new ImageLoader(this);
        
        // The icon is a glyph from the icon typeface, chosen by the first selected device's type,
        // so with several devices only the first one's type is shown.
        setDeviceIcon(iconView);
        
        // Pre-checking only happens for exactly one device; with several, every box keeps the
        // state set by the layout.
        restoreSceneChecks(nCheckedDevices);
        
        // Rows share the listener with the boxes, so tapping anywhere on a row toggles its box.
        // Clicks on a box itself fall to the default case, since the box already toggles on its
        // own.
        homeCheckBox.setOnClickListener(clickListener);
        awayCheckBox.setOnClickListener(clickListener);
        sleepCheckBox.setOnClickListener(clickListener);
        vacationCheckBox.setOnClickListener(clickListener);
        stayCheckBox.setOnClickListener(clickListener);
        homeRow.setOnClickListener(clickListener);
        awayRow.setOnClickListener(clickListener);
        sleepRow.setOnClickListener(clickListener);
        vacationRow.setOnClickListener(clickListener);
        stayRow.setOnClickListener(clickListener);
    }
    
    private void setDeviceIcon(TextView imageView) {
        
        PPDeviceInfoModel selectedItem = dataManager.getSelectedDevices().get(0);
        
        String iconImage = DeviceManager.getInstance().getDeviceIcon(selectedItem.nDeviceType);
        
        imageView.setText(iconImage);
    }
    
    /**
     * For one device, sets each of the five boxes to whether the friend's scenes contain that mode
     * for the device's ID. A null m_Friend leaves all five unchecked.
     */
    public void restoreSceneChecks(int nCheckedDevices)
    {
        if ( nCheckedDevices == 1 ) {
            
            PPDeviceInfoModel item = dataManager.getSelectedDevices().get(0);
            if ( m_Friend != null && m_Friend.containsScene("HOME", item.sDeviceId))
            {
                homeCheckBox.setChecked(true);
            }
            else
            {
                homeCheckBox.setChecked(false);
            }
            if ( m_Friend != null && m_Friend.containsScene("AWAY", item.sDeviceId))
            {
                awayCheckBox.setChecked(true);
            }
            else
            {
                awayCheckBox.setChecked(false);
            }
            if ( m_Friend != null && m_Friend.containsScene("VACATION", item.sDeviceId))
            {
                vacationCheckBox.setChecked(true);
            }
            else
            {
                vacationCheckBox.setChecked(false);
            }
            if ( m_Friend != null && m_Friend.containsScene("SLEEP", item.sDeviceId))
            {
                sleepCheckBox.setChecked(true);
            }
            else
            {
                sleepCheckBox.setChecked(false);
            }
            if ( m_Friend != null && m_Friend.containsScene("STAY", item.sDeviceId))
            {
                stayCheckBox.setChecked(true);
            }
            else
            {
                stayCheckBox.setChecked(false);
            }
        }
    }
    
    View.OnClickListener clickListener = new View.OnClickListener() {
        
        @Override
        public void onClick(View v) {
            
            int id = v.getId();
            
            switch (id) {

            case R.id.btn_back:
                finish();
                break;
            case R.id.btn_save:
                save();
                break;
            case R.id.ll_row_home:
                if (homeCheckBox.isChecked()) {
                    homeCheckBox.setChecked(false);
                } else {
                    homeCheckBox.setChecked(true);
                }
                break;
            case R.id.ll_row_away:
                if (awayCheckBox.isChecked()) {
                    awayCheckBox.setChecked(false);
                } else {
                    awayCheckBox.setChecked(true);
                }
                break;
            case R.id.ll_row_vacation:
                if (vacationCheckBox.isChecked()) {
                    vacationCheckBox.setChecked(false);
                } else {
                    vacationCheckBox.setChecked(true);
                }
                break;
            case R.id.ll_row_sleep:
                if (sleepCheckBox.isChecked()) {
                    sleepCheckBox.setChecked(false);
                } else {
                    sleepCheckBox.setChecked(true);
                }
                break;

            case R.id.ll_row_stay:
                if (stayCheckBox.isChecked()) {
                    stayCheckBox.setChecked(false);
                } else {
                    stayCheckBox.setChecked(true);
                }
                break;
            default:
                break;
            }
        }
    };
    
    @Override
    protected void onResume() {
        super.onResume();
        dataManager.registerHandler(requestHandler, TAG);
    }
    
    @Override
    protected void onPause() {
        super.onPause();
        // Closing the progress dialog here also covers the update path, whose success only calls
        // finish() and relies on the resulting pause to dismiss the dialog.
        if ( CommonDialog.isProgressShowing())
        {
          CommonDialog.dismissProgressDialog();            
        }
        dataManager.unregisterHandler(TAG);
    }
    
    @Override
    protected void onDestroy() {
        super.onDestroy();
        handler.removeCallbacks(openFirstTimeTask);
    }

    /**
     * Saves the shared modes for the selected devices.
     */
    public void save() {

        // This dialog is dismissed when the chain finishes, a request fails, or the screen pauses.
        CommonDialog.showProgressDialog(this, false);

        // Clearing the previous run's list, JSON and index makes each save start a fresh chain,
        // even after an earlier one stopped part way on a failure.
        m_DevicesToUnshare = null;
        m_UpdateJason = null;
        m_nUnshareIndex = 0;

        Boolean bFriendRemovedAllDevices = true;
        
        // Modes are appended in the fixed order HOME, AWAY, VACATION, SLEEP, STAY, with commas
        // only between them. With Away and Sleep checked the result is "AWAY,SLEEP". With none
        // checked it stays empty and bFriendRemovedAllDevices stays true.
        StringBuilder sShareEvents = new StringBuilder();
        if (homeCheckBox.isChecked()) {
            bFriendRemovedAllDevices = false;
            sShareEvents.append("HOME");
        } 
        if (awayCheckBox.isChecked()) {
            bFriendRemovedAllDevices = false;
            if (sShareEvents.length() > 0) {
                sShareEvents.append(",AWAY");
            } else {
                sShareEvents.append("AWAY");
            }
        } 
        if (vacationCheckBox.isChecked()) {
            bFriendRemovedAllDevices = false;
            if (sShareEvents.length() > 0) {
                sShareEvents.append(",VACATION");
            } else {
                sShareEvents.append("VACATION");
            }
        } 
        if (sleepCheckBox.isChecked()) {
            bFriendRemovedAllDevices = false;
            if (sShareEvents.length() > 0) {
                sShareEvents.append(",SLEEP");
            } else {
                sShareEvents.append("SLEEP");
            }
        }
        if (stayCheckBox.isChecked()) {
            bFriendRemovedAllDevices = false;
            if (sShareEvents.length() > 0) {
                sShareEvents.append(",STAY");
            } else {
                sShareEvents.append("STAY");
            }
        }
        List<PPDeviceInfoModel> newSharedDevices = dataManager.getSelectedDevices();
        
        if ( m_Friend != null && bFriendRemovedAllDevices && m_Friend.getOwnDevicesCount() > 0 )
        {
            // no mode checked: collect the selected devices that are shared with this friend,
            // they are then unshared one by one.
            m_DevicesToUnshare = new ArrayList<PPSharedDeviceModel>(m_Friend.getOwnDevicesCount());
            // bRemoved marks an existing shared device whose ID matches one of the selected
            // devices; devices shared with the friend but not selected on this screen are not
            // added to the list.
            for (PPSharedDeviceModel oldSharedDevice : m_Friend.m_OwnDevices)
            {
                boolean bRemoved = false;
                for (PPDeviceInfoModel newSharedDevice : newSharedDevices)
                {
                    if (newSharedDevice.sDeviceId.equals(oldSharedDevice.getDeviceID()) )
                    {
                        bRemoved = true;
                        break;
                    }
                }
                if (bRemoved)
                {
                    m_DevicesToUnshare.add(oldSharedDevice);
                }
            }
        }
        
        // Every selected device gets the same events string, so saving for several devices gives
        // all of them identical modes.
        if ( !bFriendRemovedAllDevices && newSharedDevices.size() > 0 )        
        {
            // The request body has the shape {UserKey, friendshipId, friendObj: {friend: {blocked,
            // ownDevices: [{id, events}, ...]}}}.
            m_UpdateJason = new JSONObject();
            JSONObject friendObj = new JSONObject();
            try {
                m_UpdateJason.put("UserKey",PPApp.settings.getUserKey());
                m_UpdateJason.put("friendshipId", m_Friend.getFriendshipID());
                m_UpdateJason.put("friendObj", friendObj);

                JSONObject friendJSON = new JSONObject();
                JSONArray jsonSharedDevices = new JSONArray();

                friendJSON.put("blocked", m_Friend.isBlocked());
                // The array and friend object are attached before they are filled; the later adds
                // still appear in the body because the parents hold these same objects.
                friendJSON.put("ownDevices",jsonSharedDevices);
                friendObj.put("friend", friendJSON);
                
                for (PPDeviceInfoModel device : newSharedDevices)
                {
                    JSONObject sharedDeviceJSON = new JSONObject();
                    sharedDeviceJSON.put("id", device.sDeviceId);
                    sharedDeviceJSON.put("events", sShareEvents.toString());
                    jsonSharedDevices.add(sharedDeviceJSON);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        logUpdateJson();
        // Starts the chain. With neither a list nor JSON, which happens when no mode is checked
        // and nothing is shared with the friend, it closes the dialog and the screen right away.
        processNextUnshare();
    }
    
    public void processNextUnshare(){
        
        // Sends at most one delete per call. The next call comes from onSuccess for that delete,
        // so the deletes run strictly one after another.
        if ( m_DevicesToUnshare != null && m_nUnshareIndex < m_DevicesToUnshare.size() )
        {
            PPSharedDeviceModel sharedDevice = m_DevicesToUnshare.get(m_nUnshareIndex);
            dataManager.deleteSharedDevice(TAG, m_Friend.getFriendshipID(),sharedDevice.getDeviceID());
        }
        
        // Once the index reaches the list size, or when there is no list, the final step runs: the
        // update request if one was built, otherwise closing the dialog and finishing. Trace with
        // two devices: call 1 deletes index 0, call 2 deletes index 1, and call 3 sees index 2
        // equal to the size and finishes. An empty list finishes on call 1.
        if (m_DevicesToUnshare == null || m_nUnshareIndex == m_DevicesToUnshare.size()) {
            if (m_UpdateJason != null) {
                dataManager.updateFriendship(TAG, m_UpdateJason);
            } else {
                if (CommonDialog.isProgressShowing()) {
                    CommonDialog.dismissProgressDialog();
                }
                finish();
            }
        }
        
        // Incremented after both checks, so the equality test above sees the index of the request
        // just considered. For a non-null list, the index passes the size after the final step and
        // further calls do nothing.
        ++m_nUnshareIndex;
    }
    
    public void logUpdateJson(){

        StringBuilder showAll = new StringBuilder();
        
        if (m_UpdateJason != null) {
            // the user key is a credential, keep it out of the log
            JSONObject loggedJson = (JSONObject) m_UpdateJason.clone();
            loggedJson.remove("UserKey");
            showAll.append(loggedJson.toString());
        }
        // Nothing is logged on the unshare path, where m_UpdateJason is null.
        if (showAll.length() > 0) {
            Logger.debug(TAG, "Update JSON: ");
            Logger.debug(TAG, showAll.toString());
        }
    }
    
    @Override
    public void onSuccess(int reqid, int arg1, int arg2, Object result,String tag) {
        switch (reqid) {
            // 292 is the request id logged as REQ_PUT_UPDATE_FRIENDSHIP, the last step of a save,
            // so the screen closes. 294, logged as REQ_DELETE_SHARED_DEVICE, moves the chain to
            // its next device or to its final step.
            case 292: {
                finish();
                Logger.debug(TAG, "REQ_PUT_UPDATE_FRIENDSHIP SUCCESS");
            }
            break;
            case 294: {
                processNextUnshare();
                Logger.debug(TAG,"REQ_DELETE_SHARED_DEVICE SUCCESS");
            }
            break;
            default: {
                Logger.error(TAG, "Unknown message in FIRST INFO SHARING server communications handler.");
            }
            break;
        }
    }
    
    @Override
    public void onFailure(int reqid, int arg1, int arg2, Object result,String tag) {
        // Failures are logged and the progress dialog is closed. The chain stops and the screen
        // stays open so the user can save again.
        if (CommonDialog.isProgressShowing()) {
            CommonDialog.dismissProgressDialog();
        }
        // Only the log message depends on the request id. Either failure leaves m_nUnshareIndex
        // where it stopped, and the next save() resets it.
        switch (reqid) {
            case 292: {
              Logger.error(TAG,"REQ_PUT_UPDATE_FRIENDSHIP ERROR");
            } 
            break;
            case 294: {
                Logger.error(TAG,"REQ_DELETE_SHARED_DEVICE ERROR");
             } 
             break;
            default: {
                Logger.error(TAG, "Unknown message in FIRST INFO SHARING server communications handler.");
            }
            break;
        }
    }
}
