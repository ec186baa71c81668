/*
 * Lets the user rename a device and, for some device types, set its electricity rate, then saves
 * both through the shared managers. onCreate reads the intent extras, builds the common views in
 * initViews and then adjusts them for OOBE or normal mode. Requests are sent through
 * DeviceManager, CountryManager and ConfigManager, and replies come back through onSuccess and
 * onFailure, keyed by request id. Saving runs as a chain: the billing update first, then the
 * description update on both its success and its failure, and on success of that the whole pushed
 * activity stack is finished. Handlers are registered in onResume and removed in onPause under
 * TAG, so replies only reach this screen while it is resumed.
 */
package com.ixrovik.presencepro.views.devices;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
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
import com.ixrovik.presencepro.util.ActivityStack;
import com.ixrovik.presencepro.util.Logger;
import com.ixrovik.presencepro.util.StringUtils;
import com.ixrovik.presencepro.widget.imageloader.ImageLoader;
import com.ixrovik.virtuoso.AppUtils;
import com.ixrovik.virtuoso.managers.ConfigManager;
import com.ixrovik.virtuoso.managers.CountryManager;
import com.ixrovik.virtuoso.managers.DeviceManager;
import com.ixrovik.virtuoso.listeners.ResponseListener;
import com.ixrovik.virtuoso.models.PPBillingInfoModel;
import com.ixrovik.virtuoso.models.PPCountryInfoModel;
import com.ixrovik.virtuoso.requests.ResponseHandler;

import java.util.ArrayList;
import java.util.regex.Pattern;

/**
 * Receives manager replies as a ResponseListener through responseHandler, and also handles view
 * clicks, text edits and the delete confirmation dialog.
 */
public class PPDeviceNameEditActivity extends Activity implements ResponseListener {
  private static final String TAG = PPDeviceNameEditActivity.class.getSimpleName();

  /**
   * Static, so it outlives this instance; it is set in onCreate and passed to CommonDialog by the
   * delete button and the delete confirmation listener.
   */
  public static Context appContext = null;

  /**
   * Replaced with a new empty list on every initViews call.
   */
  private static ArrayList<PPCountryInfoModel> countryList = null;

  private EditText deviceNameEdit = null;
  private EditText electricRateEdit = null;
  private TextView deviceIdValue = null;
  private TextView deviceIdMonsterValue = null;
  private TextView firmwareValue = null;
  private TextView instructionsText = null;
  private TextView titleText = null;
  private TextView kwattText = null;
  private TextView unitText = null;
  private Button backButton = null;
  private Button cancelButton = null;
  private RelativeLayout deviceNameLayout = null;
  private RelativeLayout deviceIdEditLayout = null;
  private RelativeLayout deviceIdMonsterLayout = null;
  private RelativeLayout firmwareLayout = null;
  private RelativeLayout elecRateLayout = null;
  private RelativeLayout currencyUnitLayout = null;
  /**
   * Created as a fresh model in initViews; its rate id and value are what saveBillingInfo and the
   * back button send or fall back to.
   */
  private PPBillingInfoModel billingInfo;
  private String deviceId = null;
  private String deviceName = null;
  private String deviceType = null;
  private String electricRate = null;
  private String title = null;
  private ImageView nameCancelIcon = null;
  private ImageView unitCancelIcon = null;
  /**
   * Only used by saveElectricRate, which formats the rate field just when this is non-null.
   */
  private String ratePrefix = null;
  private ImageLoader imageLoader;
  private RelativeLayout nameCancelLayout = null;
  private RelativeLayout unitCancelLayout = null;
  private PPCountryInfoModel countryInfo = null;
  private String[] countryNames = null;
  private LinearLayout backgroundLayout;

  /**
   * Chooses initOobeLayout or initNormalLayout, and makes the back button finish without saving.
   */
  private boolean isOobe = false;
  /**
   * Set by the OOBE add-more (true) and done (false) buttons just before saveName.
   */
  private boolean addingMore = false;

  //OOBE ONLY
  private TextView deviceIconText = null;
  private Button addMoreButton = null;
  private Button doneAddingButton = null;
  //OOBE ONLY

  private Button deleteDeviceButton = null;

  /**
   * Singleton managers; onResume and onPause register and remove responseHandler on each one under
   * TAG.
   */
  private final DeviceManager deviceService = DeviceManager.getInstance();
  private final CountryManager countryService = CountryManager.getInstance();
  private final ConfigManager userPropertyService = ConfigManager.getInstance();
  private final ActivityStack activityStack = ActivityStack.getInstance();
  /**
   * Forwards manager replies to this activity's onSuccess and onFailure.
   */
  private final ResponseHandler responseHandler = new ResponseHandler(this);


  /**
   * The extras are read first because initViews needs deviceType, deviceId and title.
   */
  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    appContext = this;
    Intent intent = getIntent();
    deviceId = intent.getStringExtra("DEVICEID");
    title = intent.getStringExtra("TITLE");
    deviceType = intent.getStringExtra("DEVICETYPE");
    isOobe = intent.getBooleanExtra("isOOBE", false);

    // Must run before setContentView; Android rejects window feature requests once content has
    // been added.
    requestWindowFeature(Window.FEATURE_NO_TITLE);
    setContentView(R.layout.device_name_edit);

    // Must run before the mode-specific setup, which changes the visibility of buttons and layouts
    // found here.
    initViews();

    if(isOobe)
      initOobeLayout();
    else
      initNormalLayout();

    // Pushed so that activityStack.finishAll, called after a successful device update, also closes
    // this screen.
    activityStack.push(this);
  }

  /**
   * Registered on resume, so replies that arrive while paused are not delivered here.
   */
  @Override
  protected void onResume() {
    super.onResume();
    deviceService.addResponseHandler(responseHandler, TAG);
    countryService.addResponseHandler(responseHandler, TAG);
    userPropertyService.addResponseHandler(responseHandler, TAG);
  }

  @Override
  protected void onPause() {
    super.onPause();
    deviceService.removeResponseHandler(TAG);
    countryService.removeResponseHandler(TAG);
    userPropertyService.removeResponseHandler(TAG);
  }

  /**
   * Leaves without saving; only the back button starts a save.
   */
  @Override
  public void onBackPressed() {
    this.finish();
  }

  /**
   * Android calls this only for the configuration changes the activity handles itself; the title
   * bar height is changed in place, 52dp for landscape and 54dp for portrait.
   */
  @Override
  public void onConfigurationChanged(Configuration newConfig) {
    super.onConfigurationChanged(newConfig);

    LinearLayout m_rlTitleBar = (LinearLayout) findViewById(R.id.rl_edit_titlebar);
    LinearLayout.LayoutParams titleCtr = (LinearLayout.LayoutParams)m_rlTitleBar.getLayoutParams();
    if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE)
    {
      titleCtr.height = AppUtils.dpToPx(this, (double)52.0f);
    }
    else if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT)
    {
      titleCtr.height = AppUtils.dpToPx(this, (double)54.0f);
    }
  }

  /**
   * ResponseListener Implementation
   */
  @Override
  public void onSuccess(int reqid, int arg1, int arg2, Object result, String tag) {
    // Request ids are matched to the names in the log lines; several cases send the next request,
    // which makes a chain: user property update, then countries, then billing info, then user
    // property read.
    switch(reqid) {
      // The device update is the last step of a save, so success closes every stacked activity,
      // not just this one.
      case 154: {
        if (true == CommonDialog.isProgressShowing())
        {
          CommonDialog.dismissProgressDialog();
        }
        activityStack.finishAll();
        Logger.debug(TAG,"REQ_PUT_UPDATE_DEVICE SUCCESS");
      }
        break;

      case 201: {
        Logger.debug(TAG,"REQ_GET_USER_PROPERTIES SUCCESS");
      }
      break;

      // The currency property update started in initViews continues by loading the country list.
      case 203: {
        if (true == CommonDialog.isProgressShowing())
        {
          CommonDialog.dismissProgressDialog();
        }
        countryService.requestCountries(TAG);
        Logger.debug(TAG,"REQ_PUT_UPDATE_USER_PROPERTY SUCCESS");
      }
        break;
      // After the countries load, billing info is fetched.
      case 139: {
        deviceService.requestBillingInfo(TAG);
        Logger.debug(TAG,"REQ_GET_COUNTRIES_STATES_TIME_ZONES SUCCESS");
      }
      break;

      // Shows the billing text and reads the currency country property, the end of the load chain.
      case 255: {
        showBillingInfo();
        userPropertyService.requestUserProperty(TAG, "user-currencyCountry");
        Logger.debug(TAG,"REQ_GET_BILLING_INFORMATION SUCCESS");
      }
      break;

      // Once the rate is saved, the field is reformatted and the name is sent, so updateDevice
      // always comes after the billing update.
      case 256: {
        saveElectricRate();
        updateDescription(deviceName);
        Logger.debug(TAG,"REQ_PUT_UPDATE_BILLING_INFORMATION SUCCESS");
      }
      break;
    }
  }

  @Override
  public void onFailure(int reqid, int arg1, int arg2, Object result, String tag) {
    // Every failure first clears any visible progress dialog.
    if(true == CommonDialog.isProgressShowing()) {
      CommonDialog.dismissProgressDialog();
    }

    switch(reqid) {
      // Unlike on success, only this activity closes; other stacked screens stay open.
      case 154: {
        finish();
        Logger.error(TAG,"REQ_PUT_UPDATE_DEVICE FAILURE");
      }
        break;

      case 201: {
        Logger.error(TAG,"REQ_GET_USER_PROPERTIES FAILURE");
      }
        break;

      case 203: {
        if (true == CommonDialog.isProgressShowing())
        {
          CommonDialog.dismissProgressDialog();
        }
        Logger.error(TAG,"REQ_PUT_UPDATE_USER_PROPERTY FAILURE");
      }
        break;
      case 139: {
        Logger.error(TAG,"REQ_GET_COUNTRIES_STATES_TIME_ZONES FAILURE");
      }
      break;
      case 255: {
        Logger.error(TAG,"REQ_GET_BILLING_INFORMATION FAILURE");
      }
      break;
      // The name is still sent when the rate update fails, so a rename is not lost with the rate.
      case 256: {
        updateDescription(deviceName);
        Logger.error(TAG,"REQ_PUT_UPDATE_BILLING_INFORMATION FAILURE");
      }
      break;
    }
  }
  /**
   * ResponseListener Implementation End
   */
  public void saveName(){

    // Spaces and newlines are removed only for the empty check, and the raw text is kept as the
    // name; for example "  \n " becomes "" and shows the prompt, while "a b" is saved as "a b".
    deviceName = deviceNameEdit.getText().toString();
    String replaceStr = deviceName.replace(" ","");
    String replaceStr2 = replaceStr.replace("\n","");

    if("".equals(replaceStr2)) {
      showMessageDialog(getString(R.string.input_device_name));
    }
    else if(elecRateLayout.getVisibility() == View.VISIBLE)
    {
      // When the rate row is shown, the billing update goes first and onSuccess or onFailure for
      // it then sends the name.
      saveBillingInfo();
    }
    else {
      // Without a rate row the device update is sent straight away.
      updateDescription(deviceName);
    }
  }

  /**
   * Sends the billing rate id from billingInfo, as a decimal string, with electricRate, the last
   * text copied from the rate field or set by the back button.
   */
  private void saveBillingInfo() {
    String sBillingRateId;
    JSONObject jsonObjBillInfo = new JSONObject();
    sBillingRateId = Integer.toString(billingInfo.getBillingRateId());

    try {
      jsonObjBillInfo.put("id", sBillingRateId);
      jsonObjBillInfo.put("value", electricRate);
    }
    catch (JSONException e) {
      e.printStackTrace();
    }
    deviceService.updateBillingInfo(TAG, jsonObjBillInfo);
  }

  /**
   * Sends the new name as "desc" with "newDevice" false; the reply comes back as the device update
   * case.
   */
  private void updateDescription(String description) {
    JSONObject jsonObj = new JSONObject();
    try {
      jsonObj.put("desc", description);
      jsonObj.put("newDevice", false);
    } catch (JSONException e) {
      e.printStackTrace();
    }

    deviceService.updateDevice(TAG, deviceId, jsonObj);

  }

  /**
   * Only replaces the kWh label when the manager returns non-empty text, so an empty reply keeps
   * the current label.
   */
  private void showBillingInfo()
  {
    String billInfo;
    billInfo = deviceService.getBillingInfoText();
    if(!StringUtils.isEmpty(billInfo)) {
      kwattText.setText(billInfo);
    }
  }

  /**
   * Stores a non-blank rate in settings and, when ratePrefix is set, writes it back to the field
   * with two decimals and the kWh unit.
   */
  private void saveElectricRate() {
    if (null != electricRate)
    {
      if (false == electricRate.trim().isEmpty()) {
        PPApp.settings.setElectricRate(electricRate);
        if (ratePrefix != null) {
          StringBuilder sbRate = new StringBuilder();
          sbRate.append(ratePrefix);
          sbRate.append(electricRate);

          // The part from the dot on decides the padding: "0.1" gives ".1", shorter than 3, so "0"
          // is added, giving prefix + "0.10 " + unit, while "0.15" gives ".15" and is kept as
          // prefix + "0.15 " + unit.
          if (electricRate.contains(".")) {
            int index = electricRate.indexOf(".");
            String sBillRate = electricRate.substring(index);
            Logger.debug(TAG, "IndexOf =  " + index);
            Logger.debug(TAG, "m_sElecRate =  " + sBillRate);

            if (sBillRate.length() < 3) {
              kwattText.setText("");
              // Only one zero is added, so "2." (dot part ".") becomes "2.0 ", not "2.00 ".
              sbRate.append("0 ");
              sbRate.append(getResources().getString(R.string.kwatt));
              electricRateEdit.setText(sbRate.toString());
            } else {
              sbRate.append(" ");
              sbRate.append(getResources().getString(R.string.kwatt));
              electricRateEdit.setText(sbRate.toString());
            }
          } else {
                  // A rate with no dot gets ".00", so "5" becomes prefix + "5.00 " + unit.
                  sbRate.append(".00 ");
                  sbRate.append(getResources().getString(R.string.kwatt));
                  // Setting the field fires the rate TextWatcher, which copies the formatted text
                  // back into electricRate.
                  electricRateEdit.setText(sbRate.toString());
          }
        }
        Logger.debug(TAG, "REQ_PUT_ELECTRICITY_BILLINGINFO RES_SUCCESS");
      }
    }

  }

  /**
   * Relies on initViews having already found cancelButton, backButton, deviceIdEditLayout and
   * deleteDeviceButton.
   */
  public void initOobeLayout(){

    addMoreButton = (Button) findViewById(R.id.btn_add_more);
    doneAddingButton = (Button) findViewById(R.id.btn_done_adding);
    instructionsText = (TextView)findViewById(R.id.tv_instructions);
    imageLoader = new ImageLoader(this);
    deviceIconText = (TextView)findViewById(R.id.iv_device_icon);

    DeviceManager.getInstance().getDevice(deviceId);
    if(deviceType != null )
    {
      deviceIconText = (TextView)findViewById(R.id.iv_device_icon);
      deviceIconText.setTypeface(PPApp.iconTypeface);
      // deviceType must be a decimal number here, or Integer.parseInt throws
      // NumberFormatException.
      String icon = deviceService.getDeviceIcon(Integer.parseInt(deviceType));
      deviceIconText.setText(icon);
    }
    // OOBE hides cancel, the device id row and delete, so the user leaves through back or the two
    // save buttons.
    cancelButton.setVisibility(View.INVISIBLE);
    backButton.setVisibility(View.VISIBLE);
    deviceIdEditLayout.setVisibility(View.GONE);
    deleteDeviceButton.setVisibility(View.GONE);

    // Both OOBE buttons save the same way; they differ only in the addingMore value set before
    // saveName.
    addMoreButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        addingMore = true;
        saveName();
      }
    });

    doneAddingButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        addingMore = false;
        saveName();
      }
    });
  }

  /**
   * Hides the widgets that only OOBE uses.
   */
  public void initNormalLayout(){

    addMoreButton = (Button) findViewById(R.id.btn_add_more);
    doneAddingButton = (Button) findViewById(R.id.btn_done_adding);
    deviceIconText = (TextView)findViewById(R.id.iv_device_icon);
    instructionsText = (TextView)findViewById(R.id.tv_instructions);

    addMoreButton.setVisibility(View.GONE);
    doneAddingButton.setVisibility(View.GONE);
    deviceIconText.setVisibility(View.GONE);
    instructionsText.setVisibility(View.GONE);
  }
  /**
   * Finds the shared views, sets visibility by deviceType, wires listeners and sends the currency
   * property update.
   */
  public void initViews() {
    backButton = (Button) findViewById(R.id.btn_back);
    backButton.setOnClickListener(buttonClickListener);

    cancelButton = (Button) findViewById(R.id.btncancel);
    cancelButton.setOnClickListener(buttonClickListener);

    deleteDeviceButton = (Button) findViewById(R.id.btn_delete_device);

    deleteDeviceButton.setOnClickListener(new View.OnClickListener(){
      @Override
      public void onClick(View v){
        // The answer goes to deleteDialogListener; 40 is passed to CommonDialog as is.
        CommonDialog.showButtonDialog(appContext, 40, deleteDialogListener, new String[]{appContext.getString(R.string.positive), appContext.getString(R.string.negative)});
      }
    });

    nameCancelIcon = (ImageView)findViewById(R.id.iv_name_cancel);
    nameCancelIcon.setOnClickListener(buttonClickListener);

    nameCancelLayout = (RelativeLayout)findViewById(R.id.layout_name_cancel);
    nameCancelLayout.setClickable(true);
    nameCancelLayout.setOnClickListener(buttonClickListener);

    unitCancelLayout = (RelativeLayout)findViewById(R.id.layout_unit_cancel);
    unitCancelLayout.setOnClickListener(buttonClickListener);

    unitCancelIcon = (ImageView)findViewById(R.id.iv_unit_cancel);
    unitCancelIcon.setOnClickListener(buttonClickListener);

    deviceNameLayout = (RelativeLayout)findViewById(R.id.layout_devicename_edit);
    deviceNameLayout.setBackgroundResource(R.drawable.bg_round_light_rect);

    deviceIdMonsterLayout = (RelativeLayout)findViewById(R.id.layout_deviceid_monster);
    deviceIdMonsterLayout.setBackgroundResource(R.drawable.bg_round_light_rect_top);

    firmwareLayout = (RelativeLayout)findViewById(R.id.layout_firmware);
    firmwareLayout.setBackgroundResource(R.drawable.bg_round_light_rect_bottom);

    deviceIdEditLayout = (RelativeLayout)findViewById(R.id.layout_deviceid_edit);
    deviceIdEditLayout.setBackgroundResource(R.drawable.bg_round_light_rect);

    // These two types show the device id and firmware pair instead of the single device id row.
    if(deviceType.equals("2012") || deviceType.equals("2013")) {
      deviceIdMonsterLayout.setVisibility(View.VISIBLE);
      firmwareLayout.setVisibility(View.VISIBLE);
      deviceIdEditLayout.setVisibility(View.GONE);
    }
    else {
      deviceIdMonsterLayout.setVisibility(View.GONE);
      firmwareLayout.setVisibility(View.GONE);
      deviceIdEditLayout.setVisibility(View.VISIBLE);
    }


    elecRateLayout = (RelativeLayout)findViewById(R.id.layout_elecrate_edit);
    elecRateLayout.setBackgroundResource(R.drawable.bg_round_light_rect);


    currencyUnitLayout = (RelativeLayout)findViewById(R.id.layout_currency_unit);
    currencyUnitLayout.setBackgroundResource(R.drawable.bg_round_light_rect);
    currencyUnitLayout.setOnClickListener(buttonClickListener);

    deviceNameEdit = (EditText) findViewById(R.id.et_device_name);
    electricRateEdit = (EditText)findViewById(R.id.et_electric_rate);
    electricRateEdit.setSelection(electricRateEdit.length());
    electricRateEdit.setOnClickListener(buttonClickListener);

    deviceIdValue = (TextView)findViewById(R.id.tv_deviceid_value);
    deviceIdMonsterValue = (TextView)findViewById(R.id.tv_deviceid_value_monster);

    firmwareValue = (TextView)findViewById(R.id.tv_firmware_value);
    kwattText = (TextView)findViewById(R.id.tv_kwatt);
    unitText = (TextView)findViewById(R.id.tv_unit);

    if (null != deviceType) {
      // These types have no rate or currency rows; types in neither list keep the visibility set
      // in the layout.
      if (deviceType.equals("10014") || deviceType.equals("10017") || deviceType.equals("10031") || deviceType.equals("10033") || deviceType.equals("10034") ||
              deviceType.equals("6") || deviceType.equals("4") ||
              deviceType.equals("10019") || deviceType.equals("10037") ) {
        elecRateLayout.setVisibility(View.GONE);
        currencyUnitLayout.setVisibility(View.GONE);
      } else if (deviceType.equals("10035") || deviceType.equals("10036") || deviceType.equals("9001")) {
        // The name and rate rows get top and bottom rounded backgrounds so they draw as one group.
        elecRateLayout.setVisibility(View.VISIBLE);
        currencyUnitLayout.setVisibility(View.GONE);
        deviceNameLayout.setBackgroundResource(R.drawable.bg_round_light_rect_top);
        elecRateLayout.setBackgroundResource(R.drawable.bg_round_light_rect_bottom);
      }
    }

    billingInfo = new PPBillingInfoModel();
    countryInfo = new PPCountryInfoModel();
    countryList = new ArrayList<PPCountryInfoModel>();

    deviceIdValue.setText(deviceId);
    deviceIdMonsterValue.setText(deviceId);
    firmwareValue.setText(PPApp.settings.getFirmwareVersion(deviceId));
    titleText = (TextView) findViewById(R.id.tv_title);
    backgroundLayout = (LinearLayout) findViewById(R.id.ll_background);

    if(PPApp.settings.isDeveloperMode())
    {
      backgroundLayout.setBackgroundResource(R.color.developer_mode);
    }

    // The currency property is set for every non-null type except these five, and the reply starts
    // the countries, billing and property chain.
    if( (deviceType != null) && (!deviceType.equals("10014")) && (!deviceType.equals("10017")) && (!deviceType.equals("10031")) && (!deviceType.equals("10033")) && (!deviceType.equals("10034")))
    {
      userPropertyService.updateUserProperty(TAG, "user-currencyCountry", "United States");
    }

    // Device name desc change
    if(!title.equals("")) {
    titleText.setText(title.toString());
    deviceNameEdit = (EditText) findViewById(R.id.et_device_name);
    deviceNameEdit.setText(title);
    deviceNameEdit.setSelection(deviceNameEdit.length());
    // The name filter is only added when a non-empty title was passed.
    deviceNameEdit.setFilters(new InputFilter[] {nameFilter});
    }


    // Returning false lets the keyboard's default action run after this handler.
    deviceNameEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
      @Override
      public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        if (actionId == EditorInfo.IME_ACTION_DONE) {
          deviceName = deviceNameEdit.getText().toString();
          Logger.debug(TAG, "DeviceName = " + deviceName);
        }

        else if(actionId == EditorInfo.IME_ACTION_NEXT) {
          kwattText.setText("");
          electricRateEdit.setText("");
        }
        return false;
      }
    });

    deviceNameEdit.addTextChangedListener(new TextWatcher() {
      @Override
      public void beforeTextChanged(CharSequence s, int start, int count, int after) {

      }

      @Override
      public void onTextChanged(CharSequence s, int start, int before, int count) {
        // Keeps deviceName current on every edit and shows the clear icon only while the text is
        // non-empty.
        deviceName = deviceNameEdit.getText().toString();
        if(deviceName != null) {

            if (!deviceName.equals(""))
            {
          nameCancelIcon.setVisibility(View.VISIBLE);
            }
            else
            nameCancelIcon.setVisibility(View.GONE);
          }
      }

      @Override
      public void afterTextChanged(Editable s) {

      }
    });

    // Electric Rate changes
    electricRateEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
      // On Done the current name and rate are copied, the values the back button and saveName send
      // later.
      @Override
      public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        if (actionId == EditorInfo.IME_ACTION_DONE) {
          deviceName = deviceNameEdit.getText().toString();
          electricRate = electricRateEdit.getText().toString();
          Logger.debug(TAG, "ElecRate = " + electricRate);
        }

        return false;
      }
    });

    // On touch down the formatted text is replaced by the raw electricRate, and the kWh label is
    // cleared, so the user edits the bare number.
    electricRateEdit.setOnTouchListener(new View.OnTouchListener() {
      @Override
      public boolean onTouch(View v, MotionEvent event) {
        if(event.getAction() == MotionEvent.ACTION_DOWN) {
          kwattText.setText("");
          electricRateEdit.setText(electricRate);
          electricRateEdit.setSelection(electricRateEdit.length());
        }
        // Returning false lets normal focus and cursor handling go on.
        return false;
      }
    });

    electricRateEdit.addTextChangedListener(new TextWatcher() {
      @Override
      public void beforeTextChanged(CharSequence s, int start, int count, int after) {

      }

      @Override
      public void onTextChanged(CharSequence s, int start, int before, int count) {
        // Each edit copies the field into electricRate; an empty field hides the kWh label and
        // clear icon.
        electricRate = electricRateEdit.getText().toString();
        if(electricRate != null) {

          if (!electricRate.equals("")) {
            kwattText.setVisibility(View.VISIBLE);
            unitCancelIcon.setVisibility(View.VISIBLE);
          }
          else {
            kwattText.setVisibility(View.GONE);
            unitCancelIcon.setVisibility(View.GONE);
          }
        }
      }

      @Override
      public void afterTextChanged(Editable s) {

      }
    });

    // Only warns with error dialog 4 when offline; the screen still opens.
    if (!AppUtils.isNetworkConnected())
    {
      CommonDialog.showErrorDialog(this, 4);
    }
  }



  /**
   * One listener for all clickable views, switched on view id.
   */
  View.OnClickListener buttonClickListener = new View.OnClickListener() {
    @Override
    @SuppressLint("NewApi")
    public void onClick(View v) {
      switch (v.getId()) {
        case R.id.btn_back:
        {
          // Offline or in OOBE mode the back button closes without saving.
          if (AppUtils.isNetworkConnected() && !isOobe)
          {
            deviceName = deviceNameEdit.getText().toString();
            String replaceStr = deviceName.replace(" ","");
            String replaceStr2 = replaceStr.replace("\n","");
            if (!replaceStr2.equals(""))
            {
              titleText.setText(deviceName);
              PPDeviceWebViewActivity.currentTitle = deviceName;
              Logger.debug(TAG, "m_sDesc=" + deviceName);
            }

            // An empty field falls back to the billing model's stored rate value.
            if(electricRateEdit.getText().toString().equals("")) {
              electricRate = billingInfo.getBillingRateValue();
            }
            else {
              electricRate = electricRateEdit.getText().toString();
            }


            // A name made only of spaces and newlines shows the prompt and nothing is sent.
            if(deviceName.replace(" ","").replace("\n","").equals("")) {
              showMessageDialog(getString(R.string.input_device_name));
            }

            else {
              // Back always sends the billing update first, even when the rate row is hidden, and
              // the name follows from its reply.
              saveBillingInfo();
            }
          }
          else
          {
            finish();
          }

        }
        break;

        case R.id.btncancel:
        {
          finish();
        }
        break;

        case R.id.et_electric_rate:
        {
          // Tapping the field restores the raw rate, as on touch down, and puts the cursor at its
          // end.
          electricRateEdit.setText(electricRate);
          electricRateEdit.setSelection(electricRateEdit.length());

        }
        break;
        case R.id.iv_unit_cancel:
        case R.id.layout_unit_cancel:
        {
          // Clearing the text fires the watcher, which also hides the label and icon.
          electricRateEdit.setText("");
          kwattText.setText("");
          unitCancelIcon.setVisibility(View.GONE);
          InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
          // Asks the input method to show the keyboard for the cleared rate field.
          imm.showSoftInput(electricRateEdit, 0);
        }
        break;
        case R.id.iv_name_cancel:
        case R.id.layout_name_cancel:
        {
          deviceNameEdit.setText("");
          nameCancelIcon.setVisibility(View.GONE);
          InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
          // Asks the input method to show the keyboard for the cleared name field.
          imm.showSoftInput(deviceNameEdit, 0);
        }
        break;



        case R.id.layout_currency_unit:
        {
          // Reloads the countries, which then loads the billing info and currency property in
          // turn.
          countryService.requestCountries(TAG);
        }
        break;
      }
    }
  };

  //Dialog
  private void showMessageDialog(String sMessage)
  {
    // A non-cancelable prompt with a single button; the empty handler is enough because an
    // AlertDialog button closes the dialog by itself.
    AlertDialog.Builder alt_bld = new AlertDialog.Builder(this);
    alt_bld.setMessage(sMessage)
            .setCancelable(false)
            .setPositiveButton(getString(R.string.dismiss),
                    new DialogInterface.OnClickListener()
                    {
                      public void onClick(DialogInterface dialog, int id)
                      {
                      }
                    });
    AlertDialog alert = alt_bld.create();
    alert.show();
  }

  /**
   * Positive shows a progress dialog and asks the device manager to delete deviceId; negative and
   * any other button do nothing.
   */
  DialogInterface.OnClickListener deleteDialogListener = new DialogInterface.OnClickListener()
  {
    @Override
    public void onClick(DialogInterface dialog, int which)
    {
      switch(which)
      {
        case DialogInterface.BUTTON_POSITIVE: {
          CommonDialog.showProgressDialog(appContext, false);
          deviceService.deleteDevice(TAG,deviceId);
          dialog.dismiss();
        }
        break;

        case DialogInterface.BUTTON_NEGATIVE:
        default:
          break;
      }
    }
  };

  /**
   * Returns "" to drop inserted text whose characters all fall in the pattern's two ranges, and
   * null to accept other input unchanged.
   */
  public InputFilter nameFilter = new InputFilter() {

    @Override
    public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
      Pattern ps = Pattern.compile("^[ㄱ-ㅣ가-힣]*$");
      // An empty source, as in a deletion, also matches, and returning "" then still leaves the
      // deletion as it was.
      return ps.matcher(source).matches() ? "" : null;
    }
  };
}
