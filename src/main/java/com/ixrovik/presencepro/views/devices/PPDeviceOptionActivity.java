/*
 * Device settings screen. It reads the device id, title, numeric type and optional goal id from
 * the launching intent, and shows or hides setting rows by device type. From it the user can
 * rename the device, set the electricity rate and currency, pick time and temperature formats,
 * clear the web view cache, open rules, scenarios or the product FAQ, and delete the device.
 * Server data arrives through a chain of manager requests, and onSuccess and onFailure dispatch
 * each reply on its numeric request id. On startup billing info (255) leads to the
 * currency-country property, then the time property (both 201), then measurements (170) and goals
 * by type (275). pendingPropertyUpdate tells the shared 203 reply which property write it
 * confirms, and a changed currency code triggers a second write of the currency country.
 */
package com.ixrovik.presencepro.views.devices;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.InputFilter;
import android.text.Spanned;
import android.text.TextWatcher;
import android.util.TypedValue;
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
import com.ixrovik.presencepro.alarm.ResultListener;
import com.ixrovik.presencepro.net.HttpFetcher;
import com.ixrovik.presencepro.util.Logger;
import com.ixrovik.presencepro.views.rules.PPRuleListActivity;
import com.ixrovik.presencepro.views.settings.PPSettingFaqActivity;
import com.ixrovik.virtuoso.AppUtils;
import com.ixrovik.virtuoso.utils.StringUtils;
import com.ixrovik.virtuoso.listeners.ResponseListener;
import com.ixrovik.virtuoso.managers.ConfigManager;
import com.ixrovik.virtuoso.managers.CountryManager;
import com.ixrovik.virtuoso.managers.DeviceManager;
import com.ixrovik.virtuoso.managers.RuleManager;
import com.ixrovik.virtuoso.models.PPBillingInfoModel;
import com.ixrovik.virtuoso.models.PPCountryInfoModel;
import com.ixrovik.virtuoso.models.PPDeviceGoalsModel;
import com.ixrovik.virtuoso.models.PPDeviceInfoModel;
import com.ixrovik.virtuoso.models.PPDeviceParameterInfoModel;
import com.ixrovik.virtuoso.models.PPDeviceParameterModel;
import com.ixrovik.virtuoso.models.PPUserPropertyModel;
import com.ixrovik.virtuoso.models.rules.PPRuleModel;
import com.ixrovik.virtuoso.requests.ResponseHandler;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

/**
 * Serves as the ResponseListener given to its own ResponseHandler; each manager reply is handled
 * by switching on its request id.
 */
public class PPDeviceOptionActivity extends Activity implements ResponseListener
{
	private static final String TAG = PPDeviceOptionActivity.class.getSimpleName();
	private EditText deviceNameEdit = null;
	private EditText electricRateEdit = null;
	private TextView deviceIdValue = null;
	private TextView modelValue = null;
	private TextView degreeValue = null;
	private TextView formatValue = null;
	private TextView firmwareValue = null;
	private TextView titleView = null;
	private TextView kwattValue = null;
	private TextView unitValue = null;
	private TextView scenarioDetail = null;
	private Button doneButton = null;
	private RelativeLayout deviceNameLayout = null;
	private RelativeLayout deviceIdLayout = null;
	private RelativeLayout tempDegreeLayout = null;
	private RelativeLayout deviceModelLayout = null;
	private RelativeLayout timeFormatLayout = null;
	private RelativeLayout clearCacheLayout = null;
	private RelativeLayout firmwareLayout = null;
	private RelativeLayout electricRateLayout = null;
	private RelativeLayout currencyUnitLayout = null;
	private RelativeLayout timeZoneLayout = null;
	private RelativeLayout productFaqLayout = null;
	private RelativeLayout rulesOptionLayout = null;
	private RelativeLayout scenarioOptionLayout = null;

	private String deviceId = null;
	private String deviceName = null;
	/**
	 * deviceType comes from the launching intent and must parse as an int, because deviceTypeId is
	 * derived from it and the layout branches compare both forms.
	 */
	private String deviceType = null;
	private String electricRate = null;
	/**
	 * Static, so dialogs opened from listeners and handlers can reach the most recently created
	 * or resumed instance.
	 */
	public static Context activityContext = null;
	private String title = null;
	/**
	 * Set by showTimeOrDegreeDialog to "user-time" or "user-temperature"; the 203 reply reads it
	 * to decide which label to update.
	 */
	private String selectedPropertyName = null;
	private LinearLayout backgroundLayout;

	private ImageView nameClearIcon = null;
	private ImageView unitClearIcon = null;
	private String currencySymbol = null;
	private String currencyCode = null;
	private String selectedCurrencyName = null;
	private RelativeLayout nameCancelLayout = null;
	private RelativeLayout unitCancelLayout = null;

	private int selectedCountryIndex = 0;
	/**
	 * Position of the current currency in the country list. It is also the numeric prefix of the
	 * settings keys, e.g. index 3 reads "3symbol", "3code" and "3name".
	 */
	private int currencyIndex = 0;
	private int deviceTypeId = 0;
	/**
	 * timeFormatIndex and degreeIndex follow the dialog item order: 0 is 12-hour or Fahrenheit, 1
	 * is 24-hour or Celsius.
	 */
	private int timeFormatIndex = 0;
	private int degreeIndex = 0;
	/**
	 * Row chosen in the open format dialog. The 203 reply reads it again, so it must still hold
	 * the saved choice when that reply arrives.
	 */
	private int dialogSelection = 0;

	private PPCountryInfoModel currentCountry = null;

	/**
	 * Static, so it outlives the instance. initViews replaces it with an empty list, and
	 * initCurrency and showCurrencyPicker refill it from countryManager.
	 */
	private static ArrayList<PPCountryInfoModel> countryList = null;

	private Map<String, List<PPRuleModel>> rulesByDevice = null;

	private List<PPDeviceInfoModel> deviceList = null;
	private String[] currencyItems = null;
	private Button deleteButton = null;
	/**
	 * Name of the property write awaiting its 203 reply, or null when none is pending.
	 */
	private String pendingPropertyUpdate = null;
	/**
	 * Name of the property read that the next 201 reply answers; it steers the startup request
	 * chain.
	 */
	private String pendingPropertyFetch = null;
	/**
	 * Goal id from the GOALID extra. It is 0 when the extra is absent, and then the stored goal
	 * index for this device is used instead.
	 */
	private int goalId;

	private PPBillingInfoModel billingInfo;
	private boolean countriesRequestPending;

	private final DeviceManager deviceDataManager = DeviceManager.getInstance();
	private final ConfigManager userPropertyManager = ConfigManager.getInstance();
	private final CountryManager countryManager = CountryManager.getInstance();
	private final RuleManager ruleManager = RuleManager.getInstance();

	private ResultListener faqFileChecker = null;
	/**
	 * Holds the activity weakly, so a late FAQ fetch result does not keep a destroyed activity
	 * reachable.
	 */
	private final FaqVisibilityHandler faqHandler = new FaqVisibilityHandler(this);
	private final ResponseHandler responseHandler = new ResponseHandler(this);

	/**
	 * One listener for most rows, dispatching on view id; a view whose id has no case does
	 * nothing.
	 */
	View.OnClickListener clickListener = new View.OnClickListener()
	{
		@Override
		@SuppressLint("NewApi")
		public void onClick(View v)
		{

			switch(v.getId()){

				case R.id.btndone :
					finish();
					break;
				case R.id.layout_temp_degree :
					showTimeOrDegreeDialog("user-temperature");
					break;
				case R.id.layout_time_format :
					showTimeOrDegreeDialog("user-time");
					break;
				// Once the cache is cleared its row is hidden, so another row is given the bottom
				// background, chosen by the same device type groups used in initViews. The
				// background change runs whether or not clearing returned true.
				case R.id.layout_clear_cache :

					if (PPDeviceWebViewActivity.clearWebViewCache())
					{
						clearCacheLayout.setVisibility(RelativeLayout.GONE);
					}
					if (deviceType.equals("2012") || deviceType.equals("2013") || deviceType.equals("15"))
					{
						firmwareLayout.setBackgroundResource(R.drawable.bg_round_bottom);
					}
					else if (deviceType.equals("10033") || (deviceTypeId >= 1000 && deviceTypeId <= 1005)
							|| (deviceTypeId == 1100))
					{
						deviceIdLayout.setBackgroundResource(R.drawable.bg_round_light_rect_top_bottom);
					}
					else
					{
						deviceModelLayout.setBackgroundResource(R.drawable.bg_round_bottom);
					}
					break;

				case R.id.layout_currency_unit :
					showCurrencyPicker();
					break;

				case R.id.et_electric_rate :
					// Writes electricRate back into the field and moves the cursor to its end. The
					// text watcher below sets electricRate to the field's text after every edit,
					// including the clearing done by the touch listener.
					electricRateEdit.setText(electricRate);
					electricRateEdit.setSelection(electricRateEdit.length());
					break;

				case R.id.layout_name_cancel :
				case R.id.iv_name_cancel :
					// Empties the name and asks the input method to show the keyboard for the name
					// field so typing can resume.
					deviceNameEdit.setText("");
					nameClearIcon.setVisibility(View.GONE);
					InputMethodManager imm = (InputMethodManager) getSystemService(
							Context.INPUT_METHOD_SERVICE);
					imm.showSoftInput(deviceNameEdit, 0);
					break;

				case R.id.layout_unit_cancel :
				case R.id.iv_unit_cancel :
					// Same as the name case but for the rate field, also emptying the rate label.
					electricRateEdit.setText("");
					kwattValue.setText("");
					unitClearIcon.setVisibility(View.GONE);
					InputMethodManager immElec = (InputMethodManager) getSystemService(
							Context.INPUT_METHOD_SERVICE);
					immElec.showSoftInput(electricRateEdit, 0);
					break;
				case R.id.layout_product_faq :
					Intent itFaq = new Intent(PPDeviceOptionActivity.this, PPSettingFaqActivity.class);
					itFaq.putExtra("DEVICEID", deviceId);
					itFaq.putExtra("PRODUCT_FAQ", true);
					startActivity(itFaq);
					break;
				case R.id.layout_rules_option :
					// Rules come from RuleManager's per-device map. When it is not built yet,
					// rules are requested, and the 234 reply builds the map and opens the list.
					rulesByDevice = ruleManager.getRulesByDevice();
					if (rulesByDevice == null)
					{
						ruleManager.requestRules(TAG, true);
						CommonDialog.showProgressDialog(activityContext, false);
					}
					else
					{
						openRuleList();
					}
					break;
				case R.id.layout_scenario_option :
					// Opens the scenario screen for this device with isOOBE set to false.
					Intent itScenario = new Intent(PPDeviceOptionActivity.this, PPScenariosActivity.class);
					itScenario.putExtra("DEVICETYPE", deviceType);
					itScenario.putExtra("TITLE", title);
					itScenario.putExtra("DEVICEID", deviceId);
					itScenario.putExtra("isOOBE", false);
					startActivity(itScenario);
					break;
			}


		}

	};

	DialogInterface.OnClickListener deleteConfirmListener = new DialogInterface.OnClickListener()
	{
		@Override
		public void onClick(DialogInterface dialog, int which)
		{
			switch(which)
			{
				// Only the positive button starts deletion; the 155 reply then sets result 2 and
				// finishes the screen.
				case DialogInterface.BUTTON_POSITIVE :
					CommonDialog.showProgressDialog(activityContext, false);
					deviceDataManager.deleteDevice(TAG, deviceId);
					dialog.dismiss();
					break;
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// Set before anything else, because the progress and error dialogs opened later in
		// onCreate and initViews use activityContext.
		PPDeviceOptionActivity.activityContext = PPDeviceOptionActivity.this;
		Intent intent = getIntent();
		// requestWindowFeature must run before setContentView, or Android throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_ppdevice_option);

		deviceId = intent.getStringExtra("DEVICEID");
		title = intent.getStringExtra("TITLE");
		deviceType = intent.getStringExtra("DEVICETYPE");
		// Integer.parseInt throws NumberFormatException if DEVICETYPE is missing or not a decimal
		// integer.
		deviceTypeId = Integer.parseInt(deviceType);
		// A missing GOALID extra yields 0.
		goalId = intent.getIntExtra("GOALID", 0);

		faqFileChecker = new HttpFetcher();

		initViews();

		// Starts the startup chain. The 255 reply requests the currency-country property, and each
		// later reply requests the next item, up to 275.
		deviceDataManager.requestBillingInfo(TAG);
		// initViews has just set countryList to a new empty list, so this condition holds here and
		// countries are requested on every create.
		if ((countryList != null) && (countryList.size() == 0))
		{
			countryManager.requestCountries(TAG);
		}

		// This progress dialog is dismissed by the 275 reply through updateScenarioGoal, or by any
		// failure reply.
		CommonDialog.showProgressDialog(activityContext, true);
		// The FAQ page path is built from the server URL and the device type; the fetch result
		// goes to faqHandler, which shows or hides the FAQ row.
		String faqURL=PPApp.getServerUrl()+"/templates/"+deviceType+ "/faq.html";
		faqFileChecker.fetch(faqHandler,faqURL);
		Logger.debug(TAG, "FAQ URL = " +faqURL);
	}


	@Override
	protected void onResume()
	{
		super.onResume();
		PPDeviceOptionActivity.activityContext = PPDeviceOptionActivity.this;
		// The handler is registered under TAG with all four managers on every resume and
		// unregistered in onPause, so registration spans only the resumed period.
		deviceDataManager.registerHandler(responseHandler, TAG);

		userPropertyManager.registerHandler(responseHandler, TAG);
		ruleManager.registerHandler(responseHandler, TAG);
		countryManager.registerHandler(responseHandler, TAG);

		// Shows the name of the goal at the index stored for this device; if no index matches, the
		// label keeps its current text.
		List<PPDeviceGoalsModel> goalList = deviceDataManager.getDeviceGoals();
		for (int i=0; i< goalList.size(); i++)
		{
			PPDeviceGoalsModel goal = goalList.get(i);
			// display currently set goal
			if(PPApp.settings.getDeviceGoalIndex(deviceId) == i){

				scenarioDetail.setText(goal.getName());
				break;
			}
		}

	}

	@Override
	protected void onPause()
	{
		super.onPause();

		deviceDataManager.unregisterHandler(TAG);
		countryManager.unregisterHandler(TAG);
		userPropertyManager.unregisterHandler(TAG);
		ruleManager.unregisterHandler(TAG);
	}

	@Override
	protected void onRestart()
	{
		super.onRestart();
	}

	@Override
	protected void onDestroy()
	{
		// Clears the static context only if it still points here, since a newer instance may
		// already have set it for its own dialogs.
		if (PPDeviceOptionActivity.activityContext == this)
		{
			PPDeviceOptionActivity.activityContext = null;
		}
		super.onDestroy();
	}

	@Override
	public void onBackPressed()
	{
		// Back just finishes, the same as the done button.
		finish();
	}

	/**
	 * Looks up every row and gives each a default background. The device type branch then changes
	 * visibility and backgrounds, and the method wires the name and rate editors.
	 */
	public void initViews()
	{

		doneButton = (Button) findViewById(R.id.btndone);
		doneButton.setOnClickListener(clickListener);

		deleteButton = (Button) findViewById(R.id.btn_delete_device);
		deleteButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// Opens a two-button CommonDialog with id 40, whose clicks go to
				// deleteConfirmListener.
				CommonDialog.showButtonDialog(activityContext, 40, deleteConfirmListener,new String[]{activityContext.getString(R.string.positive), activityContext.getString(R.string.negative)});
			}
		});

		nameClearIcon = (ImageView) findViewById(R.id.iv_name_cancel);
		nameClearIcon.setOnClickListener(clickListener);

		nameCancelLayout = (RelativeLayout) findViewById(R.id.layout_name_cancel);
		nameCancelLayout.setClickable(true);
		nameCancelLayout.setOnClickListener(clickListener);

		unitCancelLayout = (RelativeLayout) findViewById(R.id.layout_unit_cancel);
		unitCancelLayout.setOnClickListener(clickListener);

		unitClearIcon = (ImageView) findViewById(R.id.iv_unit_cancel);
		unitClearIcon.setOnClickListener(clickListener);

		deviceNameLayout = (RelativeLayout) findViewById(R.id.layout_devicename_edit);
		deviceNameLayout.setBackgroundResource(R.drawable.bg_round_top);

		deviceIdLayout = (RelativeLayout) findViewById(R.id.layout_deviceid_edit);
		deviceIdLayout.setBackgroundResource(R.drawable.bg_round_top);

		deviceModelLayout = (RelativeLayout) findViewById(R.id.layout_device_model);
		deviceModelLayout.setBackgroundResource(R.drawable.bg_rect_light_blue);

		tempDegreeLayout = (RelativeLayout) findViewById(R.id.layout_temp_degree);
		tempDegreeLayout.setBackgroundResource(R.drawable.bg_round_light_rect_top_bottom);
		tempDegreeLayout.setOnClickListener(clickListener);


		timeFormatLayout = (RelativeLayout) findViewById(R.id.layout_time_format);
		timeFormatLayout.setOnClickListener(clickListener);
		timeFormatLayout.setBackgroundResource(R.drawable.bg_round_bottom);


		productFaqLayout =(RelativeLayout)findViewById(R.id.layout_product_faq);
		productFaqLayout.setBackgroundResource(R.drawable.bg_round_light_rect_top_bottom);
		productFaqLayout.setOnClickListener(clickListener);

		TextView iconFAQ = (TextView)findViewById(R.id.icon_faq);
		iconFAQ.setTypeface(PPApp.iconTypeface);
		iconFAQ.setText("\uea23");


		clearCacheLayout = (RelativeLayout) findViewById(R.id.layout_clear_cache);
		clearCacheLayout.setBackgroundResource(R.drawable.bg_round_bottom);
		clearCacheLayout.setOnClickListener(clickListener);

		timeZoneLayout = (RelativeLayout) findViewById(R.id.layout_time_zone);
		timeZoneLayout.setBackgroundResource(R.drawable.bg_round_bottom);

		firmwareLayout = (RelativeLayout) findViewById(R.id.layout_firmware);
		firmwareLayout.setBackgroundResource(R.drawable.bg_rect_light_blue);

		currencyUnitLayout = (RelativeLayout) findViewById(R.id.layout_currency_unit);
		currencyUnitLayout.setBackgroundResource(R.drawable.bg_round_top);
		currencyUnitLayout.setOnClickListener(clickListener);

		rulesOptionLayout = (RelativeLayout) findViewById(R.id.layout_rules_option);
		rulesOptionLayout.setOnClickListener(clickListener);
		rulesOptionLayout.setBackgroundResource(R.drawable.bg_rect_light_blue);

		scenarioOptionLayout = (RelativeLayout) findViewById(R.id.layout_scenario_option);
		scenarioOptionLayout.setOnClickListener(clickListener);
		scenarioOptionLayout.setBackgroundResource(R.drawable.bg_round_bottom);


		electricRateLayout = (RelativeLayout) findViewById(R.id.layout_elecrate_edit);
		electricRateLayout.setBackgroundResource(R.drawable.bg_rect);

		electricRateEdit = (EditText) findViewById(R.id.et_electric_rate);
		electricRateEdit.setSelection(electricRateEdit.length());
		electricRateEdit.setOnClickListener(clickListener);

		deviceNameEdit =(EditText)findViewById(R.id.et_device_name);
		deviceNameEdit.setImeOptions(EditorInfo.IME_ACTION_DONE);

		deviceIdValue = (TextView) findViewById(R.id.tv_deviceid_value);
		modelValue = (TextView) findViewById(R.id.tv_model_value);
		scenarioDetail = (TextView) findViewById(R.id.tv_scenario_detail);
		degreeValue = (TextView) findViewById(R.id.tv_degree_value);
		formatValue = (TextView) findViewById(R.id.tv_format_value);
		firmwareValue = (TextView) findViewById(R.id.tv_firmware_value);
		kwattValue = (TextView) findViewById(R.id.tv_kwatt);
		unitValue = (TextView) findViewById(R.id.tv_unit);

		// "10033"/"10034" hide time format. "2012", "2013" and "15" show rate, currency and
		// firmware and hide temperature and model. Ids 1000 to 1005 and 1100 show rate and
		// currency and hide firmware, temperature and model. 10035 to 10037 show the model, and
		// 10037 hides rate and currency and leaves temperature as laid out. Other types hide rate,
		// currency and temperature: 130 and 4220 also hide the model, 4220 shows temperature
		// again, and 25 shows firmware with a 12sp id text.
		if (deviceType != null)
		{
			if (deviceType.equals("10033") || deviceType.equals("10034"))
			{
				deviceIdLayout.setBackgroundResource(R.drawable.bg_round_top);
				LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(timeFormatLayout.getLayoutParams());
				lp.setMargins(20, 0, 20, 0);
				timeFormatLayout.setLayoutParams(lp);

				timeFormatLayout.setVisibility(View.GONE);
			}
			else if (deviceType.equals("2012") || deviceType.equals("2013") || deviceType.equals("15"))
			{
				electricRateLayout.setVisibility(RelativeLayout.VISIBLE);
				electricRateLayout.setBackgroundResource(R.drawable.bg_round_bottom);
				currencyUnitLayout.setVisibility(RelativeLayout.VISIBLE);
				firmwareLayout.setVisibility(RelativeLayout.VISIBLE);

				tempDegreeLayout.setVisibility(TextView.GONE);
				deviceModelLayout.setVisibility(RelativeLayout.GONE);
				deviceIdLayout.setBackgroundResource(R.drawable.bg_round_top);
			}
			else if ((deviceTypeId >= 1000 && deviceTypeId <= 1005) || (deviceTypeId == 1100))
			{
				electricRateLayout.setVisibility(RelativeLayout.VISIBLE);
				electricRateLayout.setBackgroundResource(R.drawable.bg_round_bottom);

				currencyUnitLayout.setVisibility(RelativeLayout.VISIBLE);
				firmwareLayout.setVisibility(RelativeLayout.GONE);
				timeFormatLayout.setBackgroundResource(R.drawable.bg_round_light_rect_top_bottom);
				tempDegreeLayout.setVisibility(TextView.GONE);
				if(deviceTypeId != 10035) deviceModelLayout.setVisibility(RelativeLayout.GONE);
				deviceIdLayout.setBackgroundResource(R.drawable.bg_round_top);
			}
			else if (deviceTypeId == 10036 || deviceTypeId == 10035||deviceTypeId == 10037)
			{
				if(deviceTypeId == 10037){
					electricRateLayout.setVisibility(RelativeLayout.GONE);
					currencyUnitLayout.setVisibility(RelativeLayout.GONE);
					rulesOptionLayout.setBackgroundResource(R.drawable.bg_round_bottom);
				}else{
					electricRateLayout.setVisibility(RelativeLayout.VISIBLE);
					electricRateLayout.setBackgroundResource(R.drawable.bg_round_bottom);
					currencyUnitLayout.setVisibility(RelativeLayout.VISIBLE);
				}

				timeFormatLayout.setBackgroundResource(R.drawable.bg_round_light_rect_top_bottom);
				if(deviceTypeId != 10037) {
					tempDegreeLayout.setVisibility(TextView.GONE);
				}
				deviceModelLayout.setVisibility(RelativeLayout.VISIBLE);

				deviceIdLayout.setBackgroundResource(R.drawable.bg_round_top);
			}
			else
			{
				electricRateLayout.setVisibility(RelativeLayout.GONE);
				currencyUnitLayout.setVisibility(RelativeLayout.GONE);

				deviceIdLayout.setBackgroundResource(R.drawable.bg_round_top);
				timeFormatLayout.setBackgroundResource(R.drawable.bg_round_light_rect_top_bottom);
				tempDegreeLayout.setVisibility(TextView.GONE);

				if (deviceTypeId == 130 || deviceTypeId == 4220)
				{
					deviceModelLayout.setVisibility(RelativeLayout.GONE);
					if(deviceTypeId == 4220){
						tempDegreeLayout.setVisibility(TextView.VISIBLE);
					}
				}
				else
				{
					deviceModelLayout.setVisibility(RelativeLayout.VISIBLE);
				}

				if (deviceTypeId == 25)
				{
					firmwareLayout.setVisibility(RelativeLayout.VISIBLE);
					deviceIdValue.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
				}
			}
		}

		// Fresh models and an empty country list; onCreate relies on this empty list to decide
		// that countries must be requested.
		billingInfo = new PPBillingInfoModel();
		currentCountry = new PPCountryInfoModel();
		countryList = new ArrayList<PPCountryInfoModel>();

		deviceIdValue.setText(deviceId);
		firmwareValue.setText(PPApp.settings.getFirmwareVersion(deviceId));
		titleView = (TextView) findViewById(R.id.tv_title);
		backgroundLayout = (LinearLayout)findViewById(R.id.ll_background);
		if(PPApp.settings.isDeveloperMode())
		{
			backgroundLayout.setBackgroundResource(R.color.developer_mode);
		}
		// title must not be null here. When it is non-empty it fills both the header and the name
		// field, and only then is hangulOnlyFilter attached to the name field.
		if (!title.equals(""))
		{
			titleView.setText(title.toString());
			deviceNameEdit = (EditText) findViewById(R.id.et_device_name);
			deviceNameEdit.setText(title);
			deviceNameEdit.setSelection(deviceNameEdit.length());

			deviceNameEdit.setFilters(new InputFilter[]{hangulOnlyFilter});
		}

		// On Done the text is sent as the device description even when blank. The header and the
		// shared currentTitle change only if the text is non-blank after removing spaces and
		// newlines. Returning false leaves the action to default handling.
		deviceNameEdit.setOnEditorActionListener(new TextView.OnEditorActionListener()
		{
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event)
			{

				if (actionId == EditorInfo.IME_ACTION_DONE)
				{
					deviceName = deviceNameEdit.getText().toString();
					Logger.debug(TAG, "DeviceName = " + deviceName);

					updateDeviceDescription(deviceName);
					if (!deviceName.replace(" ", "").replace("\n", "").equals(""))
					{
						titleView.setText(deviceName);
						PPDeviceWebViewActivity.currentTitle = deviceName;
						Logger.debug(TAG, "m_sDesc=" + deviceName);
					}
				}
				else if (actionId == EditorInfo.IME_ACTION_NEXT) //go to next arrow
				{
					// Next empties the rate field and its label.
					kwattValue.setText("");
					electricRateEdit.setText("");
				}
				return false;
			}
		});

		// Shows the name clear icon only while the name field holds text.
		deviceNameEdit.addTextChangedListener(new TextWatcher()
		{
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count)
			{
				deviceName = deviceNameEdit.getText().toString();
				if (deviceName != null)
				{
					if (!deviceName.equals(""))
					{
						nameClearIcon.setVisibility(View.VISIBLE);
					}
					else
					{
						nameClearIcon.setVisibility(View.GONE);
					}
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

		// On Done for the rate field, the rate is validated and saved; the name is checked but not
		// sent from here.
		electricRateEdit.setOnEditorActionListener(new TextView.OnEditorActionListener()
		{
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event)
			{

				if (actionId == EditorInfo.IME_ACTION_DONE)
				{
					deviceName = deviceNameEdit.getText().toString();

					electricRate = electricRateEdit.getText().toString();
					Logger.debug(TAG, "ElecRate = " + electricRate);

					if (!AppUtils.isNetworkAvailable())
					{
						// Offline, the screen closes without saving.
						finish();
					}
					else
					{
						deviceName = deviceNameEdit.getText().toString();
						if (!deviceName.replace(" ", "").replace("\n", "").equals(""))

						{
							titleView.setText(deviceName);
							PPDeviceWebViewActivity.currentTitle = deviceName;
							Logger.debug(TAG, "m_sDesc=" + deviceName);
						}

						// An empty field falls back to the rate held in billingInfo.
						if (electricRateEdit.getText().toString().equals(""))
						{
							electricRate = billingInfo.getBillingRateValue();
						}
						else
						{
							electricRate = electricRateEdit.getText().toString();
						}

						// A blank name blocks the save and shows a prompt; otherwise the billing
						// rate is sent and the 256 reply formats it.
						if (deviceName.replace(" ", "").replace("\n", "").equals(""))
						{
							showMessageDialog(getString(R.string.input_device_name));
						}
						else
						{
                            saveBillingRate();
						}
					}
				}
				return false;
			}
		});


		electricRateEdit.setOnTouchListener(new View.OnTouchListener()
		{
			@Override
			public boolean onTouch(View v, MotionEvent event)
			{
				// Every ACTION_DOWN press empties the field and the label. Returning
				// false lets the EditText still take focus and place the cursor.
				if (event.getAction() == MotionEvent.ACTION_DOWN)
				{
					kwattValue.setText("");
					electricRateEdit.setText("");
				}
				return false;
			}
		});

		// Keeps electricRate equal to the field's text and shows the rate label and clear icon
		// only while it is non-empty. setText calls elsewhere in this class also pass through
		// here.
		electricRateEdit.addTextChangedListener(new TextWatcher()
		{
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count)
			{
				electricRate = electricRateEdit.getText().toString();
				if (electricRate != null)
				{
					if (!electricRate.equals(""))
					{
						kwattValue.setVisibility(View.VISIBLE);
						unitClearIcon.setVisibility(View.VISIBLE);
					}
					else
					{
						kwattValue.setVisibility(View.GONE);
						unitClearIcon.setVisibility(View.GONE);
					}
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

		if (!AppUtils.isNetworkAvailable())
		{
			// Shows CommonDialog error 4 when no network is available at setup.
			CommonDialog.showErrorDialog(this, 4);
		}

	}

	@Override
	public void onSuccess(int reqid, int arg1, int arg2, Object result, String tag)
	{

		Message msg = responseHandler.obtainMessage(reqid, arg1, arg2, result);

		// Several cases send the next request, forming the startup chain 255, 201, 201, 170, 275;
		// others finish a user action.
		switch(reqid)
		{
			case 203: //Update User Time & Temperature.
				// One reply id serves every property write, so pendingPropertyUpdate tells which
				// write this reply confirms.
				if (CommonDialog.isProgressShowing())
				{
					CommonDialog.dismissProgressDialog();
				}

				if (pendingPropertyUpdate != null)
				{
					if (pendingPropertyUpdate.equals("user-time") || pendingPropertyUpdate.equals("user-temperature"))
					{
						// dialogSelection 0 means 12-hour or Fahrenheit and 1 means 24-hour or
						// Celsius, matching the dialog item order.
						if (dialogSelection == 0)
						{
							if (selectedPropertyName.equals("user-time"))
							{
								formatValue.setText(R.string.twelve_hour);
								timeFormatIndex = 0;
							}
							else
							{
								degreeValue.setText(R.string.fahrenheit);
								degreeIndex = 0;
							}
						}
						else if (dialogSelection == 1)
						{
							if (selectedPropertyName.equals("user-time"))
							{
								formatValue.setText(R.string.twenty_four_hour);
								timeFormatIndex = 1;
							}
							else
							{
								degreeValue.setText(R.string.celsius);
								degreeIndex = 1;
							}
						}
						pendingPropertyUpdate = null;
					}
					else if (pendingPropertyUpdate.equals("user-currencyCountry"))
					{
						pendingPropertyUpdate = null;
					}
					else if (pendingPropertyUpdate.equals("user-currencyCode"))
					{
						// After the code write succeeds, the label is refreshed and the country
						// name keyed by currencyIndex is written as a second property. That
						// write's own 203 reply then clears pendingPropertyUpdate.
						updateCurrencyDisplay();

						//Update user country because the country is another property.
						userPropertyManager.updateUserProperty(TAG, "user-currencyCountry",
								PPApp.settings.getCountryName(Integer.toString(currencyIndex) + "name"));
						pendingPropertyUpdate = "user-currencyCountry";

						Logger.debug(TAG, "USER_CURRENCY_CODE");
					}
				}

				Logger.debug(TAG, "REQ_PUT_UPDATE_USER_PROPERTY SUCCESS");

				break;
			case 201: //Get User Time & Temperature
				// Two reads share this id. The currency-country reply requests user-time and sets
				// up the currency; the user-time reply loads time and temperature and moves on to
				// measurements.
				if (pendingPropertyFetch != null)
				{
					if (pendingPropertyFetch.equals("user-time"))
					{
						loadUserTimeAndTemp();

						deviceDataManager.requestCurrentMeasurements(TAG, deviceId);
					}
					else if (pendingPropertyFetch.equals("user-currencyCountry"))
					{
						userPropertyManager.requestUserProperty(TAG, "user-time");
						pendingPropertyFetch = "user-time";

						initCurrency();
					}
				}

				Logger.debug(TAG, "REQ_GET_USER_PROPERTIES SUCCESS");

				break;
			case 170: // Get Device Parameters

				// Fills model and firmware, then requests goals for this device type; their 275
				// reply ends the chain.
				loadDeviceParameters();
				deviceDataManager.requestDeviceGoalsByType(TAG, deviceType);

				Logger.debug(TAG, "REQ_GET_CURRENT_MEASUREMENTS SUCCESS");

				break;
			case 256: //Save billing info

				// Formats the saved rate now that the server accepted it.
				applyElectricRate();

				Logger.debug(TAG, "REQ_PUT_UPDATE_BILLING_INFORMATION SUCCESS");
				break;
			case 255: //Get billing info
				// Requests the currency country and records it in pendingPropertyFetch for the 201
				// reply, then shows the billing text.
				userPropertyManager.requestUserProperty(TAG, "user-currencyCountry");

				pendingPropertyFetch = "user-currencyCountry";

				refreshBillingInfo();

				Logger.debug(TAG, "REQ_GET_BILLING_INFORMATION SUCCESS");
				break;
			case 139: //Get country list
				countriesRequestPending = false;


				Logger.debug(TAG, "REQ_GET_COUNTRIES_STATES_TIME_ZONES SUCCESS");
				break;
			case 151: //Get device list
				deviceList = null;
				deviceList = new ArrayList<>();
				// Takes the manager's current device list.
				deviceList = deviceDataManager.getDeviceList();

				Logger.debug(TAG, "REQ_GET_DEVICE_LIST SUCCESS");
				break;
			case 154: //update device info - name, description, etc
				if (CommonDialog.isProgressShowing())
				{
					CommonDialog.dismissProgressDialog();
				}
				Logger.debug(TAG, "REQ_PUT_UPDATE_DEVICE SUCCESS");
				break;
			case 155: //Delete device
				// Result code 2 goes to the parent activity when this one is embedded in one,
				// otherwise to this activity, before finishing.
				if (getParent() != null)
				{
					getParent().setResult(2);
				}
				else
				{
					setResult(2);
				}
				if (CommonDialog.isProgressShowing())
				{
					CommonDialog.dismissProgressDialog();
				}

				finish();
				Logger.debug(TAG, "REQ_DELETE_DEVICE SUCCESS");
				break;
			case 275: // for scenario option
				updateScenarioGoal();
				Logger.debug(TAG, "REQ_GET_DEVICE_GOALS_BY_TYPE SUCCESS");
				break;
			case 234: // for rules option
				if (CommonDialog.isProgressShowing())
				{
					CommonDialog.dismissProgressDialog();
				}
				// Builds the per-device rule map first, because openRuleList reads it.
				ruleManager.buildRulesByDevice();

				openRuleList();
				Logger.debug(TAG, "REQ_GET_RULE SUCCESS");
				break;

			default:
				break;
		}

		msg.recycle();

	}

	@Override
	public void onFailure(int reqid, int arg1, int arg2, Object result, String tag)
	{

		Message msg = responseHandler.obtainMessage(reqid, arg1, arg2, result);
		// Every failure dismisses the progress dialog. A failed step of the startup chain is only
		// logged, so the later steps are not requested.
		if (CommonDialog.isProgressShowing())
		{
			CommonDialog.dismissProgressDialog();
		}
		switch(reqid)
		{
			case 203: //Update User Time & Temperature.
				// Clearing the pending name stops a later 203 reply from being read as confirming
				// this failed write.
				pendingPropertyUpdate = null;

				Logger.error(TAG, "REQ_PUT_UPDATE_USER_PROPERTY FAILURE");
				break;

			case 201: //Get User Time & Temperature

				Logger.error(TAG, "REQ_GET_USER_PROPERTIES FAILURE");
				break;

			case 170: // Get Device Parameters

				Logger.error(TAG, "REQ_GET_CURRENT_MEASUREMENTS FAILURE");
				break;

			case 256: //Save billing info
				Logger.error(TAG, "REQ_PUT_UPDATE_BILLING_INFORMATION FAILURE");
				break;

			case 255: //Get billing info

				Logger.error(TAG, "REQ_GET_BILLING_INFORMATION FAILURE");
				break;

			case 139: //Get country list

				Logger.error(TAG, "REQ_GET_COUNTRIES_STATES_TIME_ZONES FAILURE");
				break;

			case 151: //Get device list

				Logger.error(TAG, "REQ_GET_DEVICE_LIST FAILURE");
				break;

			case 154: //update device info - name, description, etc

				Logger.error(TAG, "REQ_PUT_UPDATE_DEVICE FAILURE");
				break;

			case 155: //Delete device

				Logger.error(TAG, "REQ_DELETE_DEVICE FAILURE");
				break;
			case 275: // for scenario option

				Logger.error(TAG, "REQ_GET_DEVICE_GOALS_BY_TYPE FAILURE");
				break;
			case 234:
				Logger.error(TAG, "REQ_GET_RULE FAILURE");
				break;

			default:
				break;
		}

		msg.recycle();
	}

	/**
	 * Android calls this on each edit with the inserted text in source. Text made only of
	 * characters in the pattern's two Hangul ranges, including empty text from a deletion, returns
	 * "" and is dropped. Any other text returns null and is kept as typed.
	 */
	public InputFilter hangulOnlyFilter = new InputFilter()
	{
		public CharSequence filter(
				CharSequence source
				, int start
				, int end
				, Spanned dest
				, int dstart
				, int dend
		)
		{

			Pattern ps = Pattern.compile("^[ㄱ-ㅣ가-힣]*$");
			return ps.matcher(source).matches() ? "" : null;

		}

	};

	private void initCurrency()
	{
		// Finds the first country whose currency code equals the stored one; with no match
		// currencyIndex ends equal to the list size. That index keys the settings lookups below.
		// "$", "USD" and "United States" are used when a lookup returns null.
		String code = PPApp.settings.getCurrencyCode();

		currencyIndex = 0;
		countryList = countryManager.getCountries();
		for(PPCountryInfoModel country : countryList)
		{
			if(country.getCurrencyCode().equals(code)) break;
			currencyIndex++;
		}

		if(PPApp.settings.getCurrencySymbol(currencyIndex + "symbol") == null)
		{
			currencySymbol = "$";
		}
		else
		{
			currencySymbol = PPApp.settings.getCurrencySymbol(currencyIndex + "symbol");
		}

		if(PPApp.settings.getCountryCurrencyCode(currencyIndex + "code") == null)
		{
			currencyCode = "USD";
		}
		else
		{
			currencyCode = PPApp.settings.getCountryCurrencyCode(currencyIndex + "code");
		}

		if(PPApp.settings.getCountryName(currencyIndex + "name") == null)
		{
			PPApp.settings.setCurrencyCountry("United States");
		}
		else
		{
			PPApp.settings.setCurrencyCountry(PPApp.settings.getCountryName(currencyIndex + "name"));
		}

		updateCurrencyDisplay();
	}

	private void updateDeviceDescription(String description)
	{
		JSONObject jsonObj = new JSONObject();
		try
		{
			// Builds {"desc": description}; the 154 reply only dismisses the progress dialog.
			jsonObj.put("desc", description);
		}
		catch (JSONException e)
		{
			e.printStackTrace();
		}
		deviceDataManager.updateDevice(TAG, deviceId, jsonObj);
	}

	private void saveBillingRate()
	{
		JSONObject jsonObjBillInfo = new JSONObject();
		// The billing rate id is sent as a decimal string with electricRate as its value; the 256
		// reply calls applyElectricRate.
		String billingRateId = Integer.toString(billingInfo.getBillingRateId());
		try
		{
			jsonObjBillInfo.put("id", billingRateId);
			jsonObjBillInfo.put("value", electricRate);
		}
		catch (JSONException e)
		{
			e.printStackTrace();
		}
		deviceDataManager.updateBillingInfo(TAG, jsonObjBillInfo);
	}

	private void refreshBillingInfo()
	{
		String billInfo = deviceDataManager.getBillingInfoText();
		// Copies the manager's billing text into the rate label; empty text leaves the label
		// unchanged.
		if (!StringUtils.isEmpty(billInfo))
		{
			kwattValue.setText(billInfo);

		}
	}

	private void applyElectricRate()
	{
		// apply current electric rate after success
		if (electricRate != null)
		{

			// Stores the rate and, when a currency symbol is known, rewrites the field with at
			// least two decimals. For example, "0.1" leaves ".1", length 2, so "0" is added,
			// giving "$0.10". "0.15" stays "$0.15", and "12" gets ".00", giving "$12.00". The
			// kwatt string follows after a space.
			if (!electricRate.equals(""))
			{
				PPApp.settings.setElectricityRate(electricRate);
				if (currencySymbol != null)
				{
					if (electricRate.contains("."))
					{
						int index = electricRate.indexOf(".");
						String sBillRate = electricRate.substring(index);
						Logger.debug(TAG, "IndexOf =  " + index);
						Logger.debug(TAG, "m_sElecRate =  " + sBillRate);
						if (sBillRate.length() < 3)
						{
							kwattValue.setText("");
							electricRateEdit.setText(currencySymbol + electricRate + "0" + " "
									+ getResources().getString(R.string.kwatt));
						}
						else
						{
							electricRateEdit.setText(
									currencySymbol + electricRate + " " + getResources().getString(R.string.kwatt));
						}
					}
					else
					{
						electricRateEdit.setText(currencySymbol + electricRate + ".00" + " "
								+ getResources().getString(R.string.kwatt));
					}
				}

			}
			Logger.debug(TAG, "REQ_PUT_ELECTRICITY_BILLINGINFO RES_SUCCESS");
		}
	}

	private void updateCurrencyDisplay()
	{
		// Saves currencyCode and shows "country - symbol (code)", using "United States" when the
		// name lookup for currencyIndex is null.
		PPApp.settings.setCurrencyCode(currencyCode);
		String countryName = PPApp.settings.getCountryName(Integer.toString(currencyIndex) + "name");
		unitValue.setText((countryName == null ? "United States" : countryName) + " - "
				+ currencySymbol + " ("
				+ currencyCode + ")");

		// Formats the billing rate like applyElectricRate but with a space after the symbol, e.g.
		// "0.1" becomes "$ 0.10".
		if (billingInfo.getBillingRateValue() != null && currencySymbol != null)
		{
			if (billingInfo.getBillingRateValue().contains("."))
			{
				int index = billingInfo.getBillingRateValue().indexOf(".");
				String sBillRate = billingInfo.getBillingRateValue().substring(index);
				Logger.debug(TAG, "IndexOf =  " + index);
				Logger.debug(TAG, "sBillRate =  " + sBillRate);
				if (sBillRate.length() < 3)
				{
					kwattValue.setText(currencySymbol + " " + billingInfo.getBillingRateValue() + "0" + " "
							+ getResources().getString(R.string.kwatt));
				}
				else
				{
					kwattValue.setText(currencySymbol + " " + billingInfo.getBillingRateValue() + " "
							+ getResources().getString(R.string.kwatt));
				}
			}
			else
			{
				kwattValue.setText(currencySymbol + " " + billingInfo.getBillingRateValue() + ".00" + " "
						+ getResources().getString(R.string.kwatt));
			}
		}
		// When electricRate is non-null the field and label are emptied again, so the formatted
		// label above remains only while electricRate is null.
		if (electricRate != null)
		{
			electricRateEdit.setText("");
			kwattValue.setText("");
		}
	}

	private void loadDeviceParameters()
	{
		List<PPDeviceParameterModel> parameters = deviceDataManager.getDeviceParameters();

		// Scans every parameter set and, for those of this device, copies the "model" and
		// "firmware" values into their labels; a later match overwrites an earlier one.
		for (PPDeviceParameterModel currentParamModel : parameters)
		{
			Logger.debug(TAG, "currentParamModel Device id = " + currentParamModel.getDeviceId());
			if (currentParamModel.getDeviceId().equals(deviceId))
			{
				for (int i = 0; i < currentParamModel.getDeviceParametersInfoModel().size(); i++)
				{
					PPDeviceParameterInfoModel parameterInfo = currentParamModel.getDeviceParametersInfoModel().get(i);

					Logger.debug(TAG, "getDeviceParametersInfoModel Name = " + parameterInfo.getName());

					if (parameterInfo.getName().equals("model"))
					{
						modelValue.setText(parameterInfo.getValue());
					}
					//Current firmware version.
					else if (parameterInfo.getName().equals("firmware"))
					{
						firmwareValue.setText(parameterInfo.getValue());
					}
				}
			}
		}
	}

	private void loadUserTimeAndTemp()
	{
		userPropertyManager.getUserProperties();
		List<PPUserPropertyModel> properties = userPropertyManager.getUserProperties();

		for (PPUserPropertyModel currentPropertyModel : properties)
		{
			Logger.debug(TAG, "currentPropertyModel Name = " + currentPropertyModel.sName);

			// Time "24" selects 24-hour (index 1); any other value, null included, selects
			// 12-hour. Temperature "F" selects Fahrenheit (index 0); anything else selects
			// Celsius.
			if (currentPropertyModel.sName.equals("ppc.api.user-time"))
			{
				Logger.debug(TAG, "currentPropertyModel time Value = " + currentPropertyModel.sValue);
				if (currentPropertyModel.sValue != null && currentPropertyModel.sValue.equals("24"))
				{
					formatValue.setText(R.string.twenty_four_hour);
					timeFormatIndex = 1;
				}
				else
				{
					formatValue.setText(R.string.twelve_hour);
					timeFormatIndex = 0;
				}

			}
			else if (currentPropertyModel.sName.equals("ppc.api.user-temperature"))
			{
				Logger.debug(TAG, "currentPropertyModel temp Value = " + currentPropertyModel.sValue);
				if (currentPropertyModel.sValue != null && currentPropertyModel.sValue.equals("F"))
				{
					degreeValue.setText(R.string.fahrenheit);
					degreeIndex = 0;
				}
				else
				{
					degreeValue.setText(R.string.celsius);
					degreeIndex = 1;
				}
			}
		}
	}

	private void updateScenarioGoal(){

		// Ends the startup progress dialog opened in onCreate.
		if (CommonDialog.isProgressShowing())
		{
			CommonDialog.dismissProgressDialog();
		}
		if(!deviceDataManager.getDeviceGoals().isEmpty()) {
			scenarioOptionLayout.setVisibility(View.VISIBLE);
			List<PPDeviceGoalsModel> goalList = deviceDataManager.getDeviceGoals();

			for (int i = 0; i < goalList.size(); i++) {
				PPDeviceGoalsModel goal = goalList.get(i);
				// With goalId 0 the goal at the stored index is named; otherwise the goal whose id
				// equals goalId is named. An empty goal list hides the scenario row and gives the
				// rules row the bottom background.
				if (goalId == 0) {
					// display currently set goal
					if (PPApp.settings.getDeviceGoalIndex(deviceId) == i) {
						scenarioDetail.setText(goal.getName());

						Logger.debug(TAG,"currentGoal name = "+goal.getName());
						break;
					}

				} else {
					//display the goal passed in by id
					if (goalId == goal.getId()) {
						scenarioDetail.setText(goal.getName());

						Logger.debug(TAG,"currentGoal name = "+goal.getName());
						break;
					}
				}
			}
		}
		else{
			rulesOptionLayout.setBackgroundResource(R.drawable.bg_round_bottom);
			scenarioOptionLayout.setVisibility(View.GONE);
		}
	}

	private void showTimeOrDegreeDialog(final String sName)
	{


			// Builds a two-item single-choice dialog preselected from the current index; radio
			// taps only change dialogSelection.
			AlertDialog.Builder ab = new AlertDialog.Builder(PPDeviceOptionActivity.activityContext);

			selectedPropertyName = sName;
			String item1;
			String item2;

			if (sName.equals("user-time"))
			{
				item1 = getString(R.string.twelve_hour);
				item2 = getString(R.string.twenty_four_hour);
				ab.setTitle(R.string.select_time_format);
				dialogSelection = timeFormatIndex;
			}
			else
			{
				item1 = getString(R.string.fahrenheit);
				item2 = getString(R.string.celsius);
				ab.setTitle(R.string.select_degree_format);
				dialogSelection = degreeIndex;
			}

			String[] items = {item1, item2};

			ab.setSingleChoiceItems(items, dialogSelection, new DialogInterface.OnClickListener()
			{
				public void onClick(DialogInterface dialog, int whichButton)
				{
					dialogSelection = whichButton;
					Logger.debug(TAG, "whichButton = " + dialogSelection);
				}
			})

					.setPositiveButton(R.string.button_save, new DialogInterface.OnClickListener()
					{
						public void onClick(DialogInterface dialog, int whichButton)
						{
							Logger.debug(TAG, "ok whichButton = " + dialogSelection);

							// Save sends "12"/"24" or "F"/"C" and records the pending property for
							// the 203 reply, which updates the label.
							if (dialogSelection == 0)
							{
								if (sName.equals("user-time"))
								{
									userPropertyManager.updateUserProperty(TAG, "user-time", "12");
									pendingPropertyUpdate = "user-time";
								}
								else
								{
									userPropertyManager.updateUserProperty(TAG, "user-temperature", "F");
									pendingPropertyUpdate = "user-temperature";
								}
							}
							else if (dialogSelection == 1)
							{
								if (sName.equals("user-time"))
								{
									userPropertyManager.updateUserProperty(TAG, "user-time", "24");
									pendingPropertyUpdate = "user-time";
								}
								else
								{
									userPropertyManager.updateUserProperty(TAG, "user-temperature", "C");
									pendingPropertyUpdate = "user-temperature";
								}
							}

							// Marks the web view for reload as soon as the write is sent, without
							// waiting for its reply.
							PPDeviceWebViewActivity.needsReload = true;
						}
					})

					.setNegativeButton(R.string.alert_common_cancel, new DialogInterface.OnClickListener()
					{
						public void onClick(DialogInterface dialog, int whichButton)
						{
						}
					});
			ab.show();


	}

	private void showMessageDialog(String sMessage)
	{
		AlertDialog.Builder alt_bld = new AlertDialog.Builder(this);
		// Non-cancelable dialog whose single dismiss button only closes it.
		alt_bld.setMessage(sMessage).setCancelable(false).setPositiveButton(getString(R.string.dismiss),
				new DialogInterface.OnClickListener()
				{
					public void onClick(DialogInterface dialog, int id)
					{
					}
				});
		AlertDialog alert = alt_bld.create();
		alert.show();
	}

	public void showCurrencyPicker()
	{
		PPDeviceOptionActivity.countryList = countryManager.getCountries();
		if (PPDeviceOptionActivity.countryList.size() > 0)
		{
			// Builds one entry per country from settings keyed by position, e.g. position 2 reads
			// "2name", "2symbol" and "2code". Country code "XX" shows the name alone. An entry
			// whose country name is null stays null, and an empty list leaves currencyItems as
			// built by an earlier call.
			currencyItems = new String[PPDeviceOptionActivity.countryList.size()];
			for (int i = 0; i < PPDeviceOptionActivity.countryList.size(); i++)
			{
				if (PPDeviceOptionActivity.countryList.get(i).getCountryName() != null)
				{
					if(PPDeviceOptionActivity.countryList.get(i).getCountryCode().equals("XX")){
						currencyItems[i] = PPApp.settings.getCountryName(Integer.toString(i) + "name");
					}else {
						currencyItems[i] = PPApp.settings.getCountryName(Integer.toString(i) + "name") + " - "
								+ PPApp.settings.getCurrencySymbol(Integer.toString(i) + "symbol") + " ("
								+ PPApp.settings.getCountryCurrencyCode(Integer.toString(i) + "code") + ")";
					}
					if (selectedCurrencyName != null)
					{
						if (currencyItems[i].contains(selectedCurrencyName)) selectedCountryIndex = i;
					}
				}
				Logger.debug(TAG, "countryInfo =====" + currencyItems[i]);

			}
		}

		AlertDialog.Builder ab = new AlertDialog.Builder(PPDeviceOptionActivity.this);
		ab.setTitle(R.string.select_currency);
		// The dialog opens with the currencyIndex row checked.
		ab.setSingleChoiceItems(currencyItems, currencyIndex, new DialogInterface.OnClickListener()
		{
			@SuppressLint("NewApi")
			public void onClick(DialogInterface dialog, int whichButton)
			{
				dialog.dismiss();
				Logger.debug("PPDeviceNameEditActivity", "Currency code = " + PPApp.settings.getCountryCurrencyCode(Integer.toString(whichButton) + "code"));

				// Sends the chosen code as user-currencyCode and updates symbol, code, country and
				// currencyIndex locally at once. The 203 reply then writes the matching country
				// property.
				userPropertyManager.updateUserProperty(TAG, "user-currencyCode", PPApp.settings.getCountryCurrencyCode(Integer.toString(whichButton) + "code"));
				pendingPropertyUpdate = "user-currencyCode";

				currencySymbol = PPApp.settings.getCurrencySymbol(Integer.toString(whichButton) + "symbol");
				currencyCode = PPApp.settings.getCountryCurrencyCode(Integer.toString(whichButton) + "code");
				PPApp.settings.setCurrencyCountry(PPApp.settings.getCountryName(Integer.toString(whichButton) + "name"));

				PPApp.settings.setCurrencyCode(currencyCode);

				currencyIndex = whichButton;

				PPDeviceWebViewActivity.needsReload = true;

				refreshBillingInfo();
			}
		});

		ab.show();
	}

	private void openRuleList() {
		rulesByDevice = ruleManager.getRulesByDevice();
		// With the map built, the device id is stored in RuleManager and also passed in a bundle
		// flagged as coming from the device page; without it, the rule list starts with no extras.
		if (rulesByDevice != null) {
			List<PPRuleModel> m_RulesInfoListModels = rulesByDevice.get(deviceId);

			if (m_RulesInfoListModels == null) m_RulesInfoListModels = new ArrayList<>();

			Intent itRuleList = new Intent(PPDeviceOptionActivity.this, PPRuleListActivity.class);
			ruleManager.setSelectedDeviceId(deviceId);
			Bundle m_Bundle = new Bundle();
			m_Bundle.putString("RULE_SELECTED_ITEM_ID", deviceId);

			//Check whether it is from device detail page.
			m_Bundle.putBoolean("IS_FROM_DEVICE_PAGE", true);

			itRuleList.putExtra("RULE_BUNDLE", m_Bundle);
			startActivity(itRuleList);
		} else {
			//If there is no rule, it goes to Rule List Activity directly.
			Intent itRules = new Intent(PPDeviceOptionActivity.this, PPRuleListActivity.class);
			startActivity(itRules);
		}
	}

	/**
	 * Shows or hides the FAQ row from the fetch result code. A what of 1 or 2 shows it, and -1, 0
	 * or any other value hides it. The message does nothing once the activity has been collected.
	 */
	private static class FaqVisibilityHandler extends Handler {

		private final WeakReference<PPDeviceOptionActivity> activityRef;

		public FaqVisibilityHandler(PPDeviceOptionActivity activity) {
			activityRef = new WeakReference<PPDeviceOptionActivity>(activity);
		}

		@Override
		public void handleMessage(Message msg) {
			PPDeviceOptionActivity wkRef = activityRef.get();
			if (wkRef == null)
			{
				return;
			}

			switch(msg.what) {
				case -1:
				case 0:
					Logger.debug(TAG, "FILE- NO_FILE_EXISTENCE SET VISIBLE FAQ OPTION");
					wkRef.productFaqLayout.setVisibility(View.GONE);
					break;
				case 1:
				case 2:
					Logger.debug(TAG, "FILE- FILE_EXISTENCE");
					wkRef.productFaqLayout.setVisibility(View.VISIBLE);
					break;
				default:
					Logger.debug(TAG, "SET INVISIBLE FAQ OPTION");
					wkRef.productFaqLayout.setVisibility(View.GONE);
					break;
			}
		}
	}



}
