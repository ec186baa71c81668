/*
 * Lets the user rename a device and, for three device types, enter an electric rate, then saves
 * both through the DeviceManager and reacts to its asynchronous answers. Requests go out from
 * submitName, sendBillingInfo and sendDescription, and answers come back through the
 * ResponseHandler into onSuccess and onFailure, keyed by request id. For rate-bearing types a save
 * runs as a chain: billing update, then device update, then a goals lookup; other types start at
 * the device update. The goals answer decides whether to close the activity stack or open the
 * scenario list. The exitAfterSave flag and the deviceName and electricRate fields are shared
 * state between the input listeners and that chain.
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
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.fastjson.JSONException;
import com.alibaba.fastjson.JSONObject;
import com.ixrovik.innogy.R;
import com.ixrovik.presencepro.CommonDialog;
import com.ixrovik.presencepro.util.ActivityStack;
import com.ixrovik.presencepro.util.Logger;
import com.ixrovik.presencepro.util.StringUtils;
import com.ixrovik.presencepro.views.settings.PPSettingFaqActivity;
import com.ixrovik.virtuoso.AppUtils;
import com.ixrovik.virtuoso.listeners.ResponseListener;
import com.ixrovik.virtuoso.managers.DeviceManager;
import com.ixrovik.virtuoso.models.PPBillingInfoModel;
import com.ixrovik.virtuoso.requests.ResponseHandler;

import java.util.regex.Pattern;

public class PPDevicePlaceNameEditActivity extends Activity implements ResponseListener {
    private static final String logTag = PPDevicePlaceNameEditActivity.class.getSimpleName();

    /**
     * Static, so it is reachable without an instance; onCreate sets it to the newest instance.
     */
    public static Context activeContext = null;

    // Whether the activity finishes once the save has completed
    private boolean exitAfterSave = false;

    // An instance of the Manager class for doing core operations over the virtuoso data layer
    private final DeviceManager virtuosoManager = DeviceManager.getInstance();

    // The shared activity stack, for maintaining our activity list into memory
    private final ActivityStack activityStack = ActivityStack.getInstance();

    // An instance of the response handler for getting the ID's of our requests executed by the virtuoso layer
    private final ResponseHandler responseHandler = new ResponseHandler(this);

    private EditText nameEditText = null;
    private EditText electricRateEdit = null;

    private TextView titleText = null;
    private TextView deviceSectionText = null;

    private TextView kwattText = null;
    private TextView billingSectionText = null;

    private RelativeLayout nameCancelLayout = null;
    private RelativeLayout electricRateLayout = null;

    private ImageView nameCancelIcon = null;
    private ImageView unitCancelIcon = null;

    // The ID of the activated device
    private String deviceId = null;

    private String deviceName = null;
    private String electricRate = null;

    /**
     * Read from the DEVICETYPE extra, -1 when absent; it picks the title, whether the rate section
     * shows, and whether a save starts with the billing update.
     */
    private int deviceType;

    /**
     * Created empty in initViews; sendBillingInfo reads its rate id.
     */
    private PPBillingInfoModel billingInfo;

    /**
     * Passed on unchanged to the scenario list as isOOBE.
     */
    private boolean fromOobe;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        activeContext = this;

        // Get the activated device id
        Intent intent = getIntent();
        deviceId = intent.getStringExtra("DEVICEID");
        deviceName = intent.getStringExtra("TITLE");
        deviceType = intent.getIntExtra("DEVICETYPE", -1);
        fromOobe = intent.getBooleanExtra("isOOBE", false);

        // Must come before setContentView, since Android refuses window features once content has
        // been added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.place_device_name_edit);

        // Hold the activity in the activity stack
        activityStack.push(this);
        // Runs after setContentView because it looks up views in the inflated layout.
        initViews();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Initialize our monitoring of the response layer
        virtuosoManager.addResponseListener(responseHandler, logTag);

        // Billing info is fetched on each resume, after the listener is registered, so the 255
        // answer reaches onSuccess and fills kwattText.
        virtuosoManager.requestBillingInformation(logTag);
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Disable the monitoring on the response layer
        virtuosoManager.removeResponseListener(logTag);
    }

    @Override
    public void onBackPressed() {
        // Offline, the whole activity stack is closed without saving anything.
        if (!AppUtils.isNetworkAvailable()) {
            activityStack.finishAll();
            finish();
        } else {
            // Back saves and then closes: when the goals answer arrives, onSuccess finishes the
            // stack instead of opening scenarios.
            exitAfterSave = true;

            deviceName = nameEditText.getText().toString();
            // Blank means empty after removing spaces and newlines only; for example "  \n" counts
            // as blank, while a name made of a tab does not.
            if (!deviceName.replace(" ", "").replace("\n", "").equals("")) {
                titleText.setText(deviceName);
                Logger.debug(logTag, "m_sDesc=" + deviceName);
                submitName();
            }

            // A blank name gets an alert and nothing is sent; otherwise the billing update is sent
            // from here as well.
            if (deviceName.replace(" ", "").replace("\n", "").equals("")) {
                showAlert(getString(R.string.input_device_name));
            } else {
                sendBillingInfo();
            }
        }
    }

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
        View m_rlTitleBar = findViewById(R.id.rl_titlebar);

        // Changes the existing layout params in place; orientations other than landscape and
        // portrait leave the height as it was.
        RelativeLayout.LayoutParams titleCtr = (RelativeLayout.LayoutParams) m_rlTitleBar.getLayoutParams();
        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            // 52 dp in landscape and 54 dp in portrait, converted to pixels for the current screen
            // density.
            titleCtr.height = AppUtils.dpToPx(this, 52.0);
        } else if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
            titleCtr.height = AppUtils.dpToPx(this, 54.0);
        }
	}

    // Click event on view
    public void onNameEditCancelClicked(View view) {

        // Same flow as onBackPressed, except that no billing update is sent from here; with a
        // non-blank name submitName alone drives the save chain.
        if (!AppUtils.isNetworkAvailable()) {
            activityStack.finishAll();
            finish();
        } else {
            exitAfterSave = true;

            deviceName = nameEditText.getText().toString();
            if (!deviceName.replace(" ", "").replace("\n", "").equals("")) {
                titleText.setText(deviceName);
                Logger.debug(logTag, "m_sDesc="+deviceName);
                submitName();
            }

            if (deviceName.replace(" ", "").replace("\n", "").equals("")) {
                showAlert(getString(R.string.input_device_name));
            }

        }
    }

    // Click event on view
    public void onNameEditHelpClicked(View view) {
        Intent itFaq = new Intent(this, PPSettingFaqActivity.class);
        // The FAQ screen receives the numeric device type as a string under the DEVICEID key, not
        // the device id.
        itFaq.putExtra("DEVICEID", String.valueOf(deviceType));
        itFaq.putExtra("PRODUCT_FAQ", true);

        startActivity(itFaq);
    }

    // Click event on view
    public void onNameEditNextClicked(View view) {
        // Next keeps the activity open after saving, so the goals answer can lead to the scenario
        // list.
        exitAfterSave = false;
        submitName();
    }

	@Override
	public void onSuccess(int reqid, int arg1, int arg2, Object result, String tag) {
		switch (reqid) {
		case 256: // REQ_PUT_UPDATE_BILLING_INFORMATION
            // Second link of the chain: the device description is only sent once the billing
            // update has succeeded.
            sendDescription(deviceName);
            Logger.debug(logTag, "REQ_PUT_UPDATE_BILLING_INFORMATION SUCCESS");
			break;

		case 275: // REQ_GET_DEVICE_GOALS_BY_TYPE
            Logger.debug(logTag, "REQ_GET_DEVICE_GOALS_BY_TYPE SUCCESS");

            if (CommonDialog.isProgressShowing()) {
                CommonDialog.dismissProgressDialog();
            }

            // With exitAfterSave the whole stack closes; otherwise a non-empty goal list opens the
            // scenarios and an empty one closes the stack.
            if (exitAfterSave) {
                activityStack.finishAll();
                finish();
            } else {
                if (!virtuosoManager.getDeviceGoals().isEmpty()) {
                    openScenarios();
                } else {
                    activityStack.finishAll();
                }
            }

			break;
        case 255: // REQ_GET_BILLING_INFORMATION
            // Only replaces kwattText when the manager holds non-empty billing text.
            showBillingInfo();
            Logger.debug(logTag, "REQ_GET_BILLING_INFORMATION SUCCESS");
            break;
		// Third link of the chain, reached after sendDescription's update succeeds.
		case 154: // REQ_PUT_UPDATE_DEVICE
            Logger.debug(logTag, "REQ_PUT_UPDATE_DEVICE SUCCESS");

            // Request the device goals for this device type
            virtuosoManager.requestDeviceGoalsByType(logTag, String.valueOf(deviceType));
			break;

		default:
			break;
		}
	}

	@Override
	public void onFailure(int reqid, int arg1, int arg2, Object result, String tag) {
		// Every failure closes the progress dialog if one is showing; only a failed device update
		// is reported to the user, and the billing requests have no case of their own.
		if (CommonDialog.isProgressShowing()) {
			CommonDialog.dismissProgressDialog();
		}
		
		switch (reqid) {
		case 275: // REQ_GET_DEVICE_GOALS_BY_TYPE
			Logger.error(logTag, "REQ_GET_DEVICE_GOALS_BY_TYPE FAILURE");
			break;
		case 154: // REQ_PUT_UPDATE_DEVICE
			Toast.makeText(this, "Name device failed", Toast.LENGTH_SHORT).show();
			Logger.error(logTag, "REQ_PUT_UPDATE_DEVICE FAILURE");
			break;

		default:
			break;
		}
	}
	
	public void submitName() {
		// Reads the field afresh rather than trusting deviceName, then applies the same blank rule
		// as the back handler.
		deviceName = nameEditText.getText().toString();
		String strippedName = deviceName.replace(" ", "").replace("\n", "");
        if ("".equals(strippedName)) {
			showAlert(getString(R.string.input_device_name));
		} else {

            // Device types with an electric rate
            if (deviceType == 10035 || deviceType == 10036 || deviceType == 9001) {
                // Rate-bearing types start with the billing update, and its success in onSuccess
                // sends the description.
                sendBillingInfo();
            } else {
                sendDescription(deviceName);
            }
        }
	}

    private void showBillingInfo() {
        String billInfo = virtuosoManager.getBillingInformation();

        if (!StringUtils.isEmpty(billInfo)) {
            kwattText.setText(billInfo);
        }
    }

	private void sendDescription(String description) {
		
		JSONObject jsonObj = new JSONObject();
		try {
			// The update carries only the description and newDevice false; the device is addressed
			// by deviceId.
			jsonObj.put("desc", description);
            jsonObj.put("newDevice", false);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		virtuosoManager.updateDevice(logTag, deviceId, jsonObj);
	}

    private void sendBillingInfo() {
        JSONObject jsonObjBillInfo = new JSONObject();
        // The rate id comes from the model made in initViews and is sent as a string, with the
        // last text seen in the rate field as the value.
        String billingRateId = Integer.toString(billingInfo.getBillingRateId());

        try {
            jsonObjBillInfo.put("id", billingRateId);
            jsonObjBillInfo.put("value", electricRate);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        virtuosoManager.updateBillingInformation(logTag, jsonObjBillInfo);
    }

	public void initViews () {
        titleText = (TextView) findViewById(R.id.tv_title);
        deviceSectionText = (TextView) findViewById(R.id.tv_device_section);
		nameEditText = (EditText) findViewById(R.id.et_device_name);
        nameCancelIcon = (ImageView) findViewById(R.id.iv_name_cancel);
        nameCancelIcon.setOnClickListener(buttonClickListener);

        nameCancelLayout = (RelativeLayout) findViewById(R.id.layout_name_cancel);
        nameCancelLayout.setClickable(true);
        nameCancelLayout.setOnClickListener(buttonClickListener);

        billingSectionText = (TextView) findViewById(R.id.tv_billing_section);
        electricRateLayout = (RelativeLayout) findViewById(R.id.layout_elecrate_edit);
		electricRateEdit = (EditText) findViewById(R.id.et_electric_rate);
        // Puts the cursor after any preset text in the rate field.
        electricRateEdit.setSelection(electricRateEdit.length());
        electricRateEdit.setOnClickListener(buttonClickListener);

        kwattText = (TextView) findViewById(R.id.tv_kwatt);
        unitCancelIcon = (ImageView) findViewById(R.id.iv_unit_cancel);
        unitCancelIcon.setOnClickListener(buttonClickListener);

        billingInfo = new PPBillingInfoModel();

        // The rate section shows only for the same three types that submitName routes through the
        // billing update; -1 from a missing extra hides it.
        if (deviceType != 10035 && deviceType != 10036 && deviceType != 9001) {
            electricRateLayout.setVisibility(View.GONE);
            billingSectionText.setVisibility(View.GONE);
        } else {
            electricRateLayout.setVisibility(View.VISIBLE);
            billingSectionText.setVisibility(View.VISIBLE);
        }

        // Generic title unless the type matches one of the listed cases.
        int titleResId = R.string.place_device_name;
        switch (deviceType) {
            case 10035 :
                titleResId = R.string.place_device_smart_plug_name;
                break;

            // Sensor types
            case 9003 :
            case 10014 :
            case 10016 :
            case 10017 :
            case 10019 :
            case 10033 :
            case 10034 :
            case 10038 :
                titleResId = R.string.place_device_sensor_name;
                break;

            case 9002 :
                titleResId = R.string.place_device_siren_name;
                break;

            default:
                break;
        }

        titleText.setText(titleResId);

        // Pre-fills the name when one came in; the input filter is attached only in this case.
        if (!TextUtils.isEmpty(deviceName)) {
            deviceSectionText.setText(deviceName);
            nameEditText.setText(deviceName);
            nameEditText.setSelection(nameEditText.length());
            nameEditText.setFilters(new InputFilter[] {hangulFilter});
        }

        nameEditText.setOnEditorActionListener(new EditText.OnEditorActionListener() {
            public boolean onEditorAction (TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    deviceName = nameEditText.getText().toString();
                    Logger.debug(logTag, "DeviceName = " + deviceName);
                }
              // Returning false lets the keyboard's default Done handling run as well.
              return false;
            }
        });

        nameEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Keeps deviceName in step with every edit and shows the clear icon only while the
                // field has text.
                deviceName = nameEditText.getText().toString();
                if (deviceName != null) {
                    if (!deviceName.equals("")) {
                        nameCancelIcon.setVisibility(View.VISIBLE);
                    } else {
                        nameCancelIcon.setVisibility(View.GONE);
                    }
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        electricRateEdit.setOnEditorActionListener(new EditText.OnEditorActionListener() {
            public boolean onEditorAction (TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    electricRate = electricRateEdit.getText().toString();
                    Logger.debug(logTag, "ElecRate = " + electricRate);
                }
                return false;
            }
        });

        electricRateEdit.setOnTouchListener(new EditText.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // On touch-down the unit label is cleared and the field is reset to the last
                // stored rate with the cursor at its end; false lets the touch reach the EditText
                // as normal.
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    kwattText.setText("");
                    electricRateEdit.setText(electricRate);
                    electricRateEdit.setSelection(electricRateEdit.length());
                }
                return false;
            }
        });

        electricRateEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Each edit updates electricRate and shows the unit label and clear icon only
                // while the field has text.
                electricRate = electricRateEdit.getText().toString();
                if (electricRate!= null) {
                    if (!electricRate.equals("")) {
                        kwattText.setVisibility(View.VISIBLE);
                        unitCancelIcon.setVisibility(View.VISIBLE);
                    } else {
                        kwattText.setVisibility(View.GONE);
                        unitCancelIcon.setVisibility(View.GONE);
                    }
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        // Show an error dialog when the network is unavailable
        if (!AppUtils.isNetworkAvailable()) {
            // Only checked when the views are built, not again on later resumes.
            CommonDialog.showErrorDialog(this, 4);
        }
	}

    // Open the scenario list for this device
    private void openScenarios() {
        Intent itScenario = new Intent(this, PPScenariosActivity.class);
        // Device type goes out as a string and the title is the name currently in the field, not
        // the stored deviceName.
        itScenario.putExtra("DEVICETYPE", String.valueOf(deviceType));
        itScenario.putExtra("TITLE", nameEditText.getText().toString());
        itScenario.putExtra("DEVICEID", deviceId);
        itScenario.putExtra("isOOBE", fromOobe);

        startActivity(itScenario);
    }

    View.OnClickListener buttonClickListener = new View.OnClickListener() {
        @Override
        @SuppressLint("NewApi")
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.layout_name_cancel :
                case R.id.iv_name_cancel :
                    // Clearing fires the name watcher as well; the keyboard is then asked to show
                    // for the name field.
                    nameEditText.setText("");
                    nameCancelIcon.setVisibility(View.GONE);

                    InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.showSoftInput(nameEditText, 0);
                    break;

                case R.id.et_electric_rate :
                    // Tapping the rate field restores the last stored rate, as the touch listener
                    // does.
                    electricRateEdit.setText(electricRate);
                    electricRateEdit.setSelection(electricRateEdit.length());
                    break;

                case R.id.layout_unit_cancel :
                case R.id.iv_unit_cancel :
                    // Clears the rate, which also updates electricRate and hides the unit label
                    // through the watcher, then asks the keyboard to show for the rate field.
                    electricRateEdit.setText("");
                    kwattText.setText("");
                    unitCancelIcon.setVisibility(View.GONE);

                    InputMethodManager immr = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    immr.showSoftInput(electricRateEdit, 0);
                    break;
            }
        }
    };

    /**
     * Rejects inserted text made up only of characters in the pattern's ranges by returning an
     * empty replacement; null keeps other input as typed. Text that mixes those characters with
     * others is kept whole, because the pattern must match the entire source.
     */
    public InputFilter hangulFilter = new InputFilter() {
        public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
            // Compiled anew on every call; the * also makes an empty source match, which then
            // yields "".
            Pattern ps = Pattern.compile("^[ㄱ-ㅣ가-힣]*$");

            if (ps.matcher(source).matches()) {
               return "";
            } else {
                return null;
            }
        }
    };

    /**
     * Not cancelable, so the user must press the single dismiss button; used for the blank-name
     * case.
     */
    private void showAlert(String sMessage) {
		AlertDialog.Builder alt_bld = new AlertDialog.Builder(this);
        alt_bld.setMessage(sMessage)
				.setCancelable(false)
				.setPositiveButton(getString(R.string.dismiss), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						dialog.dismiss();
					}
				});
		AlertDialog alert = alt_bld.create();
		alert.show();
	}
}
