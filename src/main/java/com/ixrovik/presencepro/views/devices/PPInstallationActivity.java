package com.ixrovik.presencepro.views.devices;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.TextView;

import com.ixrovik.innogy.R;
import com.ixrovik.presencepro.CommonDialog;
import com.ixrovik.presencepro.util.ActivityStack;
import com.ixrovik.presencepro.util.Logger;
import com.ixrovik.virtuoso.listeners.ResponseListener;
import com.ixrovik.virtuoso.managers.DeviceManager;
import com.ixrovik.virtuoso.requests.ResponseHandler;

/**<p>
 * This class point for installation of sensor including
 * display scenario text and observes from Installation.
 * it was inherited by Activity class
 * </p>
 * */
public class PPInstallationActivity extends Activity implements ResponseListener {

	// Static
	private static final String TAG = PPInstallationActivity.class.getSimpleName();
	
	// Local
	private Button backButton = null;
	private Button nextButton = null;
	private TextView scenarioView = null;	
	private TextView deviceNameView = null;
	private String deviceName = null;
	private String deviceType = null;
	private String goal = null;
	private String goalIdText = null;
	private String deviceId = null;
	private boolean isOobe = false;
	private int goalId = 0;
	
	private WebView detailView = null;

    // Manager
    private final DeviceManager virtuosoManager = DeviceManager.getInstance();
    private final ActivityStack activityStack = ActivityStack.getInstance();
    private final ResponseHandler responseHandler = new ResponseHandler(this);


    /**
     * <p>Initialize the activity</p>
     *
     * @param savedInstanceState
     * */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// requestWindowFeature() must come before setContentView(), or Android throws when the
		// content is added.
		requestWindowFeature(Window.FEATURE_NO_TITLE); 
		setContentView(R.layout.activity_installation);
		
		this.initViews();
	}

    /**
     * <p>Detaching our self from the device manager</p>
     * */
	@Override
    protected void onPause() {
        super.onPause();

        // Pairs with the registration in onResume(). Both use TAG as the key, so the handler is
        // removed under the same key it was added with.
        this.virtuosoManager.unregisterHandler(TAG);
    }

    /**
     * <p>Adding our self on the device manager and
     * getting installation instructions, and
     * showing dialog progress</p>
     * */
    @Override
    protected void onResume() {
    	// This runs on every resume, not just the first, so the instructions are requested again
    	// and the progress dialog is shown again each time the activity returns to the foreground.
    	super.onResume();

        this.virtuosoManager.registerHandler(this.responseHandler, TAG);
        // goalIdText is filled in by initViews() during onCreate(), which runs before the first
        // onResume(). If the intent had no extras, it stays null for this request.
        this.virtuosoManager.requestInstallationInstructions(TAG, this.goalIdText);
        
        // Display progress dialog
        CommonDialog.showProgressDialog(PPInstallationActivity.this, false);
	}

	/**
	 * <p>Binds the views and their click handling,
	 * reads the intent extras and
	 * displays the device name and scenario text</p>
	 */
	private void initViews() {
		this.backButton = (Button)this.findViewById(R.id.btn_back);
		this.backButton.setOnClickListener(this.clickListener);
		this.deviceNameView = (TextView)this.findViewById(R.id.tv_device_name);				
		this.scenarioView = (TextView)this.findViewById(R.id.tv_installation_scenario);
		this.detailView = (WebView)this.findViewById(R.id.wv_installation_detail);
		this.nextButton = (Button)this.findViewById(R.id.btnnext);
		this.nextButton.setText(R.string.done);
		this.nextButton.setOnClickListener(this.clickListener);
		
		if(this.getIntent().getExtras() != null) {
			this.deviceName = this.getIntent().getExtras().getString("deviceName");											
			this.deviceNameView.setText(this.deviceName);
			this.goalId = this.getIntent().getExtras().getInt("goalId");
			// getInt() gives 0 when "goalId" is absent, so a bundle without it requests
			// instructions for "0".
			this.goalIdText = Integer.toString(this.goalId);
			this.goal = this.getIntent().getExtras().getString("goal");			
			// deviceType and deviceId are only assigned when the extra is present. Otherwise they
			// stay null, and the click handler checks for null before forwarding them.
			if(this.getIntent().getExtras().getString("deviceType") != null)
				this.deviceType = this.getIntent().getExtras().getString("deviceType");			
			if(this.getIntent().getExtras().getString("deviceID") != null)
				this.deviceId = this.getIntent().getExtras().getString("deviceID");
			this.isOobe = this.getIntent().getExtras().getBoolean("isOOBE");
			this.scenarioView.setText(this.goal);
		}		
		
		// The activity adds itself to the shared ActivityStack each time it is created.
		this.activityStack.push(this);
	}

    /**
     * <p>Handles click event of button</p>
     * */
	View.OnClickListener clickListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			switch( v.getId() ) {
			case R.id.btn_back:
				finish();
				break;
			case R.id.btnnext:
				// In OOBE the flow continues to device sharing with the same extra keys this
				// activity reads. Otherwise it finishes with result code 3115 for the caller to
				// check.
				if(PPInstallationActivity.this.isOobe == true) {
					Intent it = new Intent(PPInstallationActivity.this, PPOOBEDeviceSharingActivity.class);
					it.putExtra("deviceName", PPInstallationActivity.this.deviceName);		
					if(PPInstallationActivity.this.deviceType != null)
						it.putExtra("deviceType", PPInstallationActivity.this.deviceType);					
					if(PPInstallationActivity.this.deviceId != null)
						it.putExtra("deviceID", PPInstallationActivity.this.deviceId);	
					it.putExtra("isOOBE", PPInstallationActivity.this.isOobe);
					startActivity(it);
					finish();
				} else {
					PPInstallationActivity.this.setResult(3115);
					finish();					
				}					
				break;
			default:
				break;
			}
		}
	};	

    /**
     * <p>Execute this method after we call sendmessage method from callback
     * This handle the success response from our request in this case
     * <b>REQ_GET_DEVICE_INSTALLATION_INSTRUCTIONS</b></p>
     *
     * @param reqid
     * @param session
     * @param type
     * @param data
     * @param message
     * */
	@Override
	public void onSuccess(int reqid, int session, int type, Object data,
			String message) {
		// The progress dialog is dismissed for any successful response, before the request id is
		// checked.
		if(CommonDialog.isProgressShowing())
			CommonDialog.dismissProgressDialog();		
		
		switch (reqid) {
		// device installation instructions
		case 276:
			this.virtuosoManager.getInstallationInstructions();
			
			Logger.debug(TAG,
					"Installation = "
					+ this.virtuosoManager.getInstallationInstructions().getInstallationDetail());
			// A null encoding means the data is not base64. The charset comes from the MIME type.
			this.detailView.loadData(this.virtuosoManager.getInstallationInstructions().getInstallationDetail(),
								"text/html; charset=UTF-8", null);			
			this.detailView.setBackgroundColor(PPInstallationActivity.this.getResources().getColor(R.color.light_blue));				
			Logger.debug(TAG,
					"REQ_GET_DEVICE_INSTALLATION_INSTRUCTIONS SUCCESS");
			break;
		default:
			break;
		}
	}

    /**
     * <p>Execute this method after we call sendmessage method from callback
     * This handle the failure response from our request</p>
     *
     * @param reqid
     * @param session
     * @param type
     * @param data
     * @param message
     * */
	@Override
	public void onFailure(int reqid, int session, int type, Object data,
			String message) {
		if(CommonDialog.isProgressShowing())
			CommonDialog.dismissProgressDialog();
		Message msg = this.responseHandler.obtainMessage(reqid, session, type, data);
		
		switch(reqid)
		{
		// device installation instructions
		case 276:			
			Logger.error(TAG, "REQ_GET_DEVICE_GOALS_BY_TYPE FAILURE");
			break;
		default:
			break;
		}
		
		// The message came from the handler's pool and is returned here. It must not be touched
		// after recycle().
		msg.recycle();
	}
}
