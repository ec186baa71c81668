/*
 * Lets the user rename a registered device and set its electricity rate, then looks for an install
 * page for the device type on the server. initViews reads the device extras, wires the widgets and
 * asks DeviceManager for billing info. The Done button saves the billing rate first, and only when
 * that request succeeds does onSuccess send the new description. Responses arrive through
 * responseHandler, which is registered only between onResume and onPause. On the same click,
 * LoadInstallPageTask probes the install page; on HTTP 200 it opens PPDeviceWebViewActivity, and
 * otherwise it closes this screen.
 */
package com.ixrovik.presencepro.views.devices;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.Spanned;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.alibaba.fastjson.JSONException;
import com.alibaba.fastjson.JSONObject;
import com.ixrovik.innogy.R;
import com.ixrovik.presencepro.CommonDialog;
import com.ixrovik.presencepro.PPApp;
import com.ixrovik.presencepro.util.Logger;
import com.ixrovik.presencepro.widget.imageloader.ImageLoader;
import com.ixrovik.virtuoso.AppUtils;
import com.ixrovik.virtuoso.util.StringUtil;
import com.ixrovik.virtuoso.listeners.ResponseListener;
import com.ixrovik.virtuoso.managers.DeviceManager;
import com.ixrovik.virtuoso.models.PPBillingInfoModel;
import com.ixrovik.virtuoso.requests.ResponseHandler;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.regex.Pattern;

/**
 * 
 * PPNameRegisteredDeviceActivity
 * Screen for naming a registered device and editing its electricity rate
 * 
 */

public class PPNameRegisteredDeviceActivity extends Activity implements ResponseListener
{
	// Layout
	private RelativeLayout deviceNameLayout = null;
	private RelativeLayout elecRateLayout = null;
	
	private RelativeLayout nameCancelLayout = null;
	private RelativeLayout unitCancelLayout = null;

	private EditText deviceNameEdit = null;
	private EditText electricRateEdit = null;



	
	private ImageView nameCancelButton = null;
	private ImageView unitCancelButton = null;

	private ImageView deviceIcon = null;
	private Button doneButton = null;
	private Button backButton = null;
	
	/**
	 * deviceId, description, locationId and deviceType are filled from the launching Intent in
	 * initViews, and they are passed on to the update requests and to the web view screen.
	 */
	private String deviceId = null;
	private String description = null;
	private String locationId = null;
	/**
	 * Defaults to 0 when the extra is missing, and it is put into both the thumbnail URL and the
	 * install-page URL.
	 */
	private int deviceType = 0;
	/**
	 * Kept equal to the rate field's text by its TextWatcher, and sent as "value" in the billing
	 * update.
	 */
	private String billRate = null;
	private String billingRateName = null;
	private String currencySymbol = null;
	private String billingRateUnit = null;	
	
	private TextView titleView = null;
	private TextView kwattView = null;
	private TextView unitView = null;

	
	private ImageLoader imageLoader;
	
	// Models
	private PPBillingInfoModel billingInfoModel;	

	/**
	 * Created again on each Done click, because an AsyncTask instance can be executed only once.
	 */
	private LoadInstallPageTask loadTask = null;
	
	// Manager
	private final DeviceManager deviceManager = DeviceManager.getInstance();
	
	// Handler
	private final ResponseHandler responseHandler = new ResponseHandler(this);
	
	
	// OnClickListener
	View.OnClickListener clickListener = new View.OnClickListener()
	{
		// Branches on the identity of the clicked view. Any view not listed here does nothing.
		@Override
		@SuppressLint("NewApi")
		public void onClick(View v)
		{
			if(v == doneButton)
			{	
				// Without a network the screen finishes without saving, but the install-page check
				// below still starts.
				if(!AppUtils.isNetworkAvailable())
				{
					finish();
				}
				else
				{		
					description = deviceNameEdit.getText().toString();										
                    // The text counts as blank after spaces and newlines are removed. For example,
                    // " \n " is treated as empty and leaves the title unchanged.
                    if(!description.replace(" ", "").replace("\n", "").equals(""))
                    {
                        titleView.setText(description);
						PPDeviceWebViewActivity.currentTitle = description;
                        Logger.debug("PPNameMonsterDeviceActivity", "m_sDesc=" + description);
                    }
	

					// An empty rate field falls back to the value held by billingInfoModel, so the
					// update request always carries a value.
					if(electricRateEdit.getText().toString().equals(""))
					{
						billRate = billingInfoModel.getBillingRateValue();
					}
					else
						billRate = electricRateEdit.getText().toString();
										

										
					// A blank name shows an alert and skips the save, so neither the billing
					// update nor the description update is sent.
					if(description.replace(" ", "").replace("\n", "").equals(""))
					{
						showAlert(getString(R.string.input_device_name));
						
					}
					else
					{
						// Only the billing update is sent here. The name goes out in onSuccess
						// after that update succeeds.
						saveBillingInfo();
					}
					
					setResult(3114);
				}

				loadTask = new LoadInstallPageTask();
				loadTask.execute(new String[]{PPApp.getServerUrl() + "/products/"+deviceType+ "/install/index.html"});
			}
			else if(v == nameCancelLayout)
			{
				deviceNameEdit.setText("");
				nameCancelButton.setVisibility(View.GONE);
				InputMethodManager imm =
		                (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
	            imm.showSoftInput(deviceNameEdit, 0);				
			}
			else if(v == unitCancelLayout)
			{
				electricRateEdit.setText("");
				kwattView.setText("");

				unitCancelButton.setVisibility(View.GONE);
				InputMethodManager imm =
		                (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
	            imm.showSoftInput(electricRateEdit, 0);									
			}
			else if(v == electricRateEdit)
			{
				// Puts the last captured billRate into the field and moves the cursor to its end.
				electricRateEdit.setText(billRate);
				electricRateEdit.setSelection(electricRateEdit.length());				
			}
			else if(v == backButton)
			{
				finish();
			}
		}
	};


	/**
	 * onCreate
	 * 
	 * @param savedInstanceState
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{

		super.onCreate(savedInstanceState);
		// requestWindowFeature has to be called before setContentView, or Android throws when the
		// content is added.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		this.setContentView(R.layout.scanned_device_name_edit);
		initViews();
		PPApp.settings.setFlag(false);
	}

	/**
	 * Registers under the same tag string that the requests use, so responses reach this screen
	 * only while it is in the foreground.
	 */
	@Override
	protected void onResume()
	{
		super.onResume();
		
		// register handler
		deviceManager.registerHandler(responseHandler, "PPNameRegisteredDeviceActivity");
		
	}

	/**
	 * Unregistering here means that responses arriving while the screen is paused are not
	 * delivered to it.
	 */
	@Override
	protected void onPause()
	{
		super.onPause();
	
		// unregister handler
		deviceManager.unregisterHandler("PPNameRegisteredDeviceActivity");
	}

	/**
	 * onBackPressed
	 */
	@Override
	public void onBackPressed()
	{
       	// Closes the screen without saving anything and without running the install-page check.
       	finish();
	}	

	/**
	 * onConfigurationChanged
	 * 
	 * @param newConfig
	 */
	@Override
	public void onConfigurationChanged(Configuration newConfig)
	{
		super.onConfigurationChanged(newConfig);
		
		RelativeLayout m_rlTitleBar = (RelativeLayout)this.findViewById(R.id.rl_edit_titlebar);
		LinearLayout.LayoutParams titleCtr = (LinearLayout.LayoutParams)m_rlTitleBar.getLayoutParams();
	    // Sets the title bar to 52dp in landscape and 54dp in portrait. Any other orientation
	    // keeps the current height.
	    if(newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE)
	    {
	    	titleCtr.height = AppUtils.dpToPx(this, 52.0);
	    }
	    else if(newConfig.orientation == Configuration.ORIENTATION_PORTRAIT)
	    {
	    	titleCtr.height = AppUtils.dpToPx(this, 54.0);
	    }
	}
	
	
	@Override
    public void onSuccess(int requestId, int arg1, int arg2, Object result, String tag) {

		
		// Branches on the request id that DeviceManager returns to the listener.
		switch(requestId)
		{
			case 255:
			{
				showBillingInfo();
				
				Logger.debug(
						"PPNameRegisteredDeviceActivity",
						"REQ_GET_BILLING_INFORMATION SUCCESS");
						
				break;
			}	
			// This id is the billing update sent by saveBillingInfo. Its success formats the rate
			// field and then sends the description update, which chains the two writes in that
			// order.
			case 256:
			{
				updateElecRateView();			
				updateDescription(description);
				
				Logger.debug(
						"PPNameRegisteredDeviceActivity",
						"REQ_PUT_UPDATE_BILLING_INFORMATION SUCCESS");
				
				break;
			}
			case 154:
			{
				Logger.debug(
						"PPNameRegisteredDeviceActivity",
						"REQ_GET_CURRENT_MEASUREMENTS SUCCESS");
						
				break;
			}			
			default:
			{	
				break;
			}
		}	
	}
	
	@Override
	public void onFailure(int requestId, int arg1, int arg2, Object result, String tag) {
		
		
		switch(requestId)
		{
			case 255:
			{
				Logger.debug(
						"PPNameRegisteredDeviceActivity",
						"REQ_GET_BILLING_INFORMATION SUCCESS");
						
				break;
			}	
			case 256:
			{
				Logger.debug(
						"PPNameRegisteredDeviceActivity",
						"REQ_PUT_UPDATE_BILLING_INFORMATION SUCCESS");
				
				break;
			}
			// For this id a failure closes the screen. The other failures are only logged.
			case 154:
			{
				finish();
				
				Logger.debug(
						"PPNameRegisteredDeviceActivity",
						"REQ_GET_CURRENT_MEASUREMENTS SUCCESS");
						
				break;
			}					
			default:
			{	
				break;
			}
		}			
	}
	
	/**
	 * showBillingInfo
	 */	
	private void showBillingInfo()
	{
		// Fills kwattView only when DeviceManager returns non-empty text, so an empty result
		// leaves the earlier label in place.
		String billInfo = deviceManager.getBillingInfoText();
		if(!StringUtil.isEmpty(billInfo))
		{
			kwattView.setText(billInfo);
		}

	}
	
	/**
	 * Stores a non-empty rate in settings. When currencySymbol is set, it also formats the field
	 * to two decimals with the currency prefix and kWh label.
	 */
	private void updateElecRateView()
	{
		if(billRate != null)
		{
			if(!billRate.equals(""))
			{
				PPApp.settings.setBillingRate(billRate);

				
					if(currencySymbol != null)					
					{	
						String sBillRate = null;
						
						if (billRate.contains("."))
						{
							int index = billRate.indexOf(".");
							
							sBillRate = billRate.substring(index);
							
							Logger.debug("PPNameRegisteredDeviceActivity", "IndexOf =  " + index);
							Logger.debug("PPNameRegisteredDeviceActivity", "m_sElecRate =  " + sBillRate);
							
							// The substring starts at the dot. For "0.2" it is ".2", with length
							// 2, so a "0" is appended to give "0.20". For "0.25" it is ".25", with
							// length 3, and the rate is shown as it is.
							if(sBillRate.length() <3)
							{
								kwattView.setText("");
								
								electricRateEdit.setText(currencySymbol + billRate
										+ "0 "+getResources().getString(R.string.kwatt) );								
							}
							else
							{
								electricRateEdit.setText(currencySymbol + billRate
										+ " "+getResources().getString(R.string.kwatt) );								
								
							}
							
						}
						else
						{
							// A rate without a dot gets ".00". For example, "12" is shown as the
							// symbol followed by "12.00".
							electricRateEdit.setText(currencySymbol + billRate
									+ ".00 "+getResources().getString(R.string.kwatt) );								
						}
					}

				
			}
					
			Logger.debug("PPNameRegisteredDeviceActivity", "REQ_PUT_ELECTRICITY_BILLINGINFO RES_SUCCESS");					

		}
	}
	/**
	 * Sends only the "desc" field to updateDevice for deviceId.
	 */
	private void updateDescription(String description)
	{
		JSONObject jsonObj = new JSONObject();
    	  	
    	try {
			jsonObj.put("desc", description);
		} catch (JSONException e) {
			e.printStackTrace();
		}
    	  	    		
		deviceManager.updateDevice("PPNameRegisteredDeviceActivity", deviceId, jsonObj);
	}	
	
	
	private void saveBillingInfo()
	{

    	JSONObject jsonObjBillInfo = new JSONObject();

		// The id is sent as a string built from the model's int id.
		String billingRateId = Integer.toString(billingInfoModel.getBillingRateId());

    	try {
			jsonObjBillInfo.put("id",billingRateId);
			jsonObjBillInfo.put("value", billRate);
		} catch (JSONException e) {
			e.printStackTrace();
		}
			
		deviceManager.updateBillingInfo("PPNameRegisteredDeviceActivity", jsonObjBillInfo);

	}
	
	
	/**
	 * initViews
	 */
	public void initViews()
	{
		// The device fields have to be read before the views below are wired, because titleView,
		// deviceNameEdit and the URLs use them.
		Intent intent = getIntent();

		deviceId = intent.getStringExtra("deviceId");
		description = intent.getStringExtra("description");
		deviceType = intent.getIntExtra("deviceType", 0);
		locationId = intent.getStringExtra("locationId");

		
		doneButton = (Button) findViewById(R.id.btndone);
		doneButton.setOnClickListener(clickListener);
		
		backButton = (Button) findViewById(R.id.btnback);
		backButton.setOnClickListener(clickListener);		
		
		nameCancelButton = (ImageView) findViewById(R.id.iv_name_cancel);
		nameCancelButton.setOnClickListener(clickListener);

		nameCancelLayout = (RelativeLayout) findViewById(R.id.layout_name_cancel);
		nameCancelLayout.setOnClickListener(clickListener);	
		
		titleView = (TextView) findViewById(R.id.tv_title);	
		titleView.setText(description);
		
		

		deviceNameLayout = (RelativeLayout) findViewById(R.id.layout_devicename_edit);
		deviceNameLayout.setBackgroundResource(R.drawable.bg_round_rect);
		
		unitCancelLayout = (RelativeLayout) findViewById(R.id.layout_unit_cancel);
		unitCancelLayout.setOnClickListener(clickListener);
		
		unitCancelButton = (ImageView) findViewById(R.id.iv_unit_cancel);
		unitCancelButton.setOnClickListener(clickListener);

		elecRateLayout = (RelativeLayout) findViewById(R.id.layout_elecrate_edit);
		elecRateLayout.setBackgroundResource(R.drawable.bg_round_rect);
		elecRateLayout.setVisibility(View.VISIBLE);
		
		deviceNameEdit = (EditText) findViewById(R.id.et_device_name);
		deviceNameEdit.setText(description);
		

		electricRateEdit = (EditText) findViewById(R.id.et_electric_rate);
		electricRateEdit.setSelection(electricRateEdit.length());
		electricRateEdit.setOnClickListener(clickListener);
		
		kwattView = (TextView) findViewById(R.id.tv_kwatt);

		unitView = (TextView) findViewById(R.id.tv_unit);

								
		imageLoader = new ImageLoader(this);
		deviceIcon = (ImageView) findViewById(R.id.icon_device);

		// The thumbnail path comes from deviceType, so a missing extra falls back to type 0.
		String sThumbNailUrl = PPApp.getServerUrl() + "/templates/" + deviceType + "/thumbnail.png";
		
		imageLoader.displayImage(sThumbNailUrl, deviceIcon);

		// A new, empty model, read later by the Done click for the fallback rate and the rate id.
		billingInfoModel = new PPBillingInfoModel();
		  
		// The answer comes back through onSuccess and fills kwattView by way of showBillingInfo.
		deviceManager.requestBillingInfo("PPNameRegisteredDeviceActivity");
		
		deviceNameEdit.setOnEditorActionListener(new TextView.OnEditorActionListener()
		{
	        @Override
	        public boolean onEditorAction(TextView v, int actionId, KeyEvent event)
	        {
	        	// Done only captures the name; nothing is saved until the Done button is pressed.
	        	// Next clears the rate field and its label.
	        	if (actionId == EditorInfo.IME_ACTION_DONE)
	            {
	        		description = deviceNameEdit.getText().toString();
	        		
	        		Logger.debug("PPNameMonsterDeviceActivity", "DeviceName = " + description);

	            } 
	        	else if (actionId == EditorInfo.IME_ACTION_NEXT)
	        	{
	        		kwattView.setText("");
	        		electricRateEdit.setText("");
	        	}
	            
	            // Returning false lets the keyboard's default action still happen, such as moving
	            // focus or closing it.
	            return false;
	        }
	    });
		
		deviceNameEdit.addTextChangedListener(new TextWatcher()
        {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count)
            {
            	// Keeps description in step with every edit and shows the clear icon only while
            	// the field has text.
            	description = deviceNameEdit.getText().toString();

    			if (description == null || description.equals(""))
    			{
    				nameCancelButton.setVisibility(View.GONE);
    			}
    			else
    			{
    				nameCancelButton.setVisibility(View.VISIBLE);
    			}
            }
            
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after)
            {            	
            }

            @Override
            public void afterTextChanged(Editable s)
            {
            }
        });		
		
	    electricRateEdit.setOnEditorActionListener(new TextView.OnEditorActionListener()
		{
	        @Override
	        public boolean onEditorAction(TextView v, int actionId, KeyEvent event)
	        {
	        	// Captures both fields so that a later Done click works from the latest text.
	        	if (actionId == EditorInfo.IME_ACTION_DONE)
	            {
					description = deviceNameEdit.getText().toString();
	        		billRate = electricRateEdit.getText().toString();

					Logger.debug("PPNameMonsterDeviceActivity", "ElecRate = " + billRate);
	            }
	            return false;
	        }
	    });
	    
	    electricRateEdit.setOnTouchListener(new View.OnTouchListener()
		{
			@Override
			public boolean onTouch(View v, MotionEvent event)
			{
                // Each touch-down clears the rate field and its label, and the TextWatcher then
                // sets billRate to "". Returning false lets the click and focus handling run as
                // well.
                if (event.getAction() == MotionEvent.ACTION_DOWN) 
                {
                	kwattView.setText("");
                	electricRateEdit.setText("");
                }
                return false;
			}
	    });
	    
		electricRateEdit.addTextChangedListener(new TextWatcher()
        {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count)
            {
            	// An empty rate hides both the label and the clear icon. Any text shows them
            	// again.
            	billRate = electricRateEdit.getText().toString();

    			if (billRate == null || billRate.equals(""))
    			{
    				kwattView.setVisibility(View.GONE);
    				unitCancelButton.setVisibility(View.GONE);
    			}
    			else
    			{
                    kwattView.setVisibility(View.VISIBLE);
                    unitCancelButton.setVisibility(View.VISIBLE);
    			}
            }
            
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after)
            {            	
            }

            @Override
            public void afterTextChanged(Editable s)
            {
            }
        });	    
		
		// Shows error dialog 4 when there is no network, and setup still finishes so the screen
		// can display.
		if(!AppUtils.isNetworkAvailable())
		{
			CommonDialog.showErrorDialog(this, 4);
		}
	}

	/**
	 * InputFilter
	 */
	public InputFilter inputFilter = new InputFilter() 
	{
        // Returns "" to drop input that consists only of Korean letters, and null to keep anything
        // else. Empty input matches too and so is replaced by "".
        @Override
        public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) 
        {
                Pattern ps = Pattern.compile("^[ㄱ-ㅣ가-힣]*$");
                return ps.matcher(source).matches()?"":null;
        }
	};

	/**
	 * showAlert
	 * 
	 * @param sMessage
	 */
	private void showAlert(final String sMessage)
	{
		// A message dialog that can't be cancelled, with one dismiss button that only closes it.
		AlertDialog.Builder alt_bld = new AlertDialog.Builder(this);

		alt_bld
				.setMessage(sMessage)
				.setCancelable(false)
				.setPositiveButton(getString(R.string.dismiss),
						new DialogInterface.OnClickListener()
						{
							@Override
							public void onClick(DialogInterface dialog, int id)
							{

							}
						});
		AlertDialog alert = alt_bld.create();


		alert.show();
	}

	private class LoadInstallPageTask extends AsyncTask {

		@Override
		protected Object doInBackground(Object[] objects) {
			// The URL array is passed through as the single parameter. checkInstallPage always
			// returns null.
			return checkInstallPage((String[])objects);
		}

		protected Void checkInstallPage(String... params) {

			try {
				String urlAddr = params[0];
				URL url = new URL(urlAddr);
				HttpURLConnection conn = (HttpURLConnection) url.openConnection();

				if (conn != null) {
					// A 10-second connect timeout. The read timeout is left at its default.
					conn.setConnectTimeout(10000);
					conn.setRequestMethod("GET");
					conn.setDoInput(true);
					conn.setDoOutput(true);
				}

				// Only HTTP 200 opens the web view. Any other status finishes this screen.
				if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {

					Intent intent = new Intent(PPNameRegisteredDeviceActivity.this, PPDeviceWebViewActivity.class);

					Bundle urlBundleInfoLocal = new Bundle();

					urlBundleInfoLocal.putString("baseUrl", PPApp.getServerUrl());
					urlBundleInfoLocal.putString("deviceType", Integer.toString(deviceType));
					urlBundleInfoLocal.putString("locationId", locationId);
					urlBundleInfoLocal.putString("deviceId", deviceId);
					// Tells the web view that it was opened from the naming flow, together with
					// the server URL and the device identifiers.
					urlBundleInfoLocal.putBoolean("nameRegister", true);
					intent.putExtras(urlBundleInfoLocal);
					startActivity(intent);

				} else {
					finish();
				}


			} catch (Exception e) {
				// Any exception, for example a failed connection, is only logged, and the screen
				// stays open.
				Logger.error("PPNameRegisteredDeviceActivity", "Exception");
			}

			return null;
		}
	}
}
