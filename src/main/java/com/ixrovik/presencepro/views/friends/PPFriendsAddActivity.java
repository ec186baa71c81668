/*
 * Shows the add-friend menu with three rows, for contacts, search and camera scan, each of which
 * opens its own screen and closes this one. The contacts row first shows a loading label and posts
 * openContactsTask with a 500 ms delay; that task loads the contacts and then moves on. While
 * resumed, the screen is registered with UserSessionManager under TAG. A response with request id
 * 121, logged as REQ_USER_INFO, shows a progress dialog and calls navigateHome(); on failure an
 * error dialog is shown as well.
 */
package com.ixrovik.presencepro.views.friends;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ixrovik.innogy.R;
import com.ixrovik.presencepro.CommonDialog;
import com.ixrovik.presencepro.PPApp;
import com.ixrovik.presencepro.PresenceActivity;
import com.ixrovik.presencepro.util.Logger;
import com.ixrovik.presencepro.views.devices.PPCameraScanActivity;
import com.ixrovik.virtuoso.listeners.ResponseListener;
import com.ixrovik.virtuoso.managers.ContactRepository;
import com.ixrovik.virtuoso.managers.UserSessionManager;
import com.ixrovik.virtuoso.requests.ResponseHandler;

/**
 * The "Add Friend" screen.<br>
 * <p>
 * Offers adding friends from the contacts, by search or by scanning with the camera.
 * </p>
 */
public class PPFriendsAddActivity extends Activity implements ResponseListener {

    private static final String TAG = PPFriendsAddActivity.class.getSimpleName();
    
    /**
     * ResponseHandler bound to this listener. Besides receiving UserSessionManager responses, it
     * is also the handler the contacts task is posted to.
     */
    private final ResponseHandler requestHandler = new ResponseHandler(this);
    private Context context = null;
    
    private UserSessionManager manager = UserSessionManager.getInstance();
    
    private RelativeLayout contactsRow = null;
    private RelativeLayout searchRow = null;
    private RelativeLayout scanRow = null;
    
    private TextView loadingContactsView = null;

    private Button backButton = null;
    
    private TextView contactsIcon = null;
    private TextView searchIcon = null;
    private TextView scanIcon = null;

    /**
     * Loads the contacts and opens the contacts screen.
     */
    private Runnable openContactsTask = new Runnable() {

        @Override
        public void run() {
            
            // The contacts are loaded before the contacts screen is started and this screen
            // finishes.
            ContactRepository.getInstance().getContacts(true);
            
            Intent intent = new Intent(context, PPFriendsAddContactsActivity.class);
            PPFriendsAddActivity.this.startActivity(intent);
            finish();
        }
    };
    
    View.OnClickListener clickListener = new View.OnClickListener() {
        
        @Override
        public void onClick(View v) {
            
            int id = v.getId();
            
            switch (id) {
            case R.id.btn_back:
                finish();
                break;
            case R.id.rl_contacts:
                // The label becomes visible at once, while loading the contacts and leaving waits
                // 500 ms in the posted task.
                loadingContactsView.setVisibility(View.VISIBLE);
                requestHandler.postDelayed(openContactsTask, 500);
                break;
            case R.id.rl_search:
                Intent intent = new Intent(context, PPFriendsAddSearchActivity.class);
                PPFriendsAddActivity.this.startActivity(intent);
                finish();
                break;
            case R.id.rl_scan:
                intent = new Intent(context, PPCameraScanActivity.class);
                // Same as the search branch except for the target screen and a boolean "Friends"
                // extra set to true.
                intent.putExtra("Friends", true);
                PPFriendsAddActivity.this.startActivity(intent);
                finish();
                break;
            default:
                break;
            }
        }
    };
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // Steal the title
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        
        // setContentView follows requestWindowFeature because window features must be requested
        // before content is added.
        setContentView(R.layout.friends_add);
        
        context = this;
        
        initViews();
    }
    
    public void initViews(){
        
        contactsRow = (RelativeLayout) findViewById(R.id.rl_contacts);
        contactsRow.setBackgroundResource(R.drawable.list_bg_top_bottom);
        
        searchRow = (RelativeLayout) findViewById(R.id.rl_search);
        searchRow.setBackgroundResource(R.drawable.list_bg_top_bottom);
        
        scanRow = (RelativeLayout) findViewById(R.id.rl_scan);
        
        scanRow.setBackgroundResource(R.drawable.list_bg_top_bottom);
        
        backButton = (Button) findViewById(R.id.btn_back);
        
        loadingContactsView = (TextView) findViewById(R.id.tv_loading_contacts);
        
        contactsIcon = (TextView) findViewById(R.id.iv_contacts);
        contactsIcon.setTypeface(PPApp.iconTypeface);
        // Each row's icon is a glyph of the icon typeface, set as text rather than as an image.
        contactsIcon.setText("\uea1b");
        
        searchIcon = (TextView) findViewById(R.id.iv_search);
        searchIcon.setTypeface(PPApp.iconTypeface);
        searchIcon.setText("\uea56");
        
        scanIcon = (TextView) findViewById(R.id.iv_scan);
        scanIcon.setTypeface(PPApp.iconTypeface);
        scanIcon.setText("\uea4e");

        backButton.setOnClickListener(clickListener);
        contactsRow.setOnClickListener(clickListener);
        searchRow.setOnClickListener(clickListener);
        scanRow.setOnClickListener(clickListener);
        
    }
    
    @Override
    public void onBackPressed() {
        super.onBackPressed();
        
        finish();
    }
    
    @Override
    protected void onResume() {
        super.onResume();
        // Registered under TAG so UserSessionManager responses reach onSuccess and onFailure
        // through requestHandler; onPause removes the registration.
        manager.registerHandler(requestHandler, TAG);
        
    }

    @Override
    protected void onPause() {
        super.onPause();
        manager.unregisterHandler(TAG);
    }
    
    /**
     * Stops listening, then either closes this screen or opens the PresenceActivity.
     */
    private void navigateHome() {
    
        // Unregistered here as well as in onPause, so the registration is removed before
        // navigation begins.
        manager.unregisterHandler(TAG);

        // If the main screen is already shown, closing this one returns to it. Otherwise a new
        // PresenceActivity is started with a "position" extra of 4, and this screen is not
        // finished.
        if (PPApp.isMainActivityShown)
        {
          finish();
        }
        else
        {
            Intent m_PresenceActivity = new Intent(this, PresenceActivity.class);

            Bundle m_DataBundle = new Bundle();
            m_DataBundle.putInt("position", 4);

            m_PresenceActivity.putExtras(m_DataBundle);
            this.startActivity(m_PresenceActivity);
        }
    }
    
    @Override
    public void onSuccess(int reqid, int arg1, int arg2, Object result, String tag) {
        switch (reqid) {
        // Success and failure for this id both show a progress dialog and leave through
        // navigateHome(); failure also shows a dialog carrying the request name.
        case 121:

                CommonDialog.showProgressDialog(this, false);
                Logger.debug(TAG, "REQ_USER_INFO SUCCESS");
                navigateHome();
            break;
        default: {
            Logger.error(TAG,"Unknown message in FIRST TIME FRIENDS server communications handler.");
            break;
        }
        }
    }
    
    @Override
    public void onFailure(int reqid, int arg1, int arg2, Object result, String tag) {
        switch (reqid) {
        case 121:
            CommonDialog.showProgressDialog(this, false);
            CommonDialog.showGcmDialog(this, "REQ_USER_INFO ERROR");
            Logger.error(TAG,"REQ_USER_INFO ERROR");
           
            navigateHome();
            break;
        default: {
            Logger.error(TAG,"Unknown message in FIRST TIME FRIENDS server communications handler.");
            break;
        }
        }
    }
}
