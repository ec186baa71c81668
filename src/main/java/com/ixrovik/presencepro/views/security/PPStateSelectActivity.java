/*
 * Lets the user pick a United States or Canadian state from a spinner and hands the chosen name,
 * state id, country id and timezone back to the calling activity. On each resume the activity
 * registers its ResponseHandler with the shared UserSessionManager under logTag and asks it for
 * countries. A success for request 139 rebuilds the spinner from the manager's country list.
 * Selecting an item looks the name up again across both countries to fill the selection fields.
 * Save returns those fields with result code 3207, while the handler is unregistered again on
 * pause.
 */
package com.ixrovik.presencepro.views.security;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.Spinner;

import com.ixrovik.innogy.R;
import com.ixrovik.presencepro.CommonDialog;
import com.ixrovik.presencepro.util.Logger;
import com.ixrovik.virtuoso.listeners.ResponseListener;
import com.ixrovik.virtuoso.managers.UserSessionManager;
import com.ixrovik.virtuoso.models.PPCountryInfoModel;
import com.ixrovik.virtuoso.models.PPCountryInfoStatesModel;
import com.ixrovik.virtuoso.requests.ResponseHandler;

import java.util.ArrayList;

/**
 * Provides functionality to select state from the list
 * 
 */
public class PPStateSelectActivity extends Activity implements
		ResponseListener {
	/**
	 * Serves both as the log tag and as the key for registerHandler and unregisterHandler, so the
	 * two calls must pass the same value.
	 */
	private static String logTag = PPStateSelectActivity.class.getSimpleName();

	private Button cancelButton = null;
	private Button saveButton = null;

	private Spinner stateSpinner = null;
	/**
	 * Rebuilt by populateStateSpinner and null until the first successful reply; its order is the
	 * spinner's position order.
	 */
	private ArrayList<String> stateNames = null;

	/**
	 * The same singleton receives the handler, sends the country request and supplies the country
	 * list that the spinner and the selection lookup read.
	 */
	private final UserSessionManager countryInfoManager = UserSessionManager
			.getInstance();
	/**
	 * Created with this activity as its ResponseListener, so replies come back through onSuccess
	 * and onFailure below.
	 */
	private final ResponseHandler requestHandler = new ResponseHandler(this);

	/**
	 * Matched with equals, so only a country named exactly like this (case included) contributes
	 * states; every other country is skipped.
	 */
	private final String usCountryName = "United States";
	private final String canadaCountryName = "Canada";

	/**
	 * Kept across reloads so populateStateSpinner can restore the earlier choice; the ids stay 0
	 * and the timezone null until a matching state is found.
	 */
	private String selectedState = null;
	private String selectedTimezone = null;
	private int selectedStateId = 0;
	private int selectedCountryId = 0;

	/**
	 * Default Android Class constructor
	 * 
	 */
	public PPStateSelectActivity() {
		super();
	}

	/**
	 * Default Android Class callback method
	 * 
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		requestWindowFeature(Window.FEATURE_NO_TITLE);

		setContentView(R.layout.activity_state_select);

		bindViews();
	}

	/**
	 * Default Android Class callback method
	 * 
	 */
	@Override
	protected void onPause() {
		super.onPause();

		// unregister all response handlers in case the user navigate to another
		// activity
		countryInfoManager.unregisterHandler(logTag);
	}

	/**
	 * Default Android Class callback method
	 * 
	 */
	@Override
	protected void onResume() {
		super.onResume();

		// The handler is registered before the request is sent, so the reply to it has a listener
		// under logTag.
		countryInfoManager.registerHandler(requestHandler, logTag);

		// Requested on every resume, so coming back to this screen refills the spinner from fresh
		// data.
		countryInfoManager.requestCountries(logTag);
	}

	/**
	 * Override method from ResponseListener with success request callback
	 * methods
	 * 
	 */
	@Override
	public void onSuccess(int reqid, int arg1, int arg2, Object result,
			String tag) {

		if (CommonDialog.isProgressShowing())
			CommonDialog.dismissProgressDialog();

		// Only request 139 is handled; replies to any other request id are ignored apart from
		// closing the progress dialog.
		switch (reqid) {
		// REQ_GET_COUNTRIES_STATES_TIME_ZONES
		case 139:
			populateStateSpinner();
			Logger.debug(logTag,
					"REQ_GET_COUNTRIES_STATES_TIME_ZONES SUCCESS");
			break;
		}
	}

	/**
	 * Override method from ResponseListener with failure request callback
	 * methods
	 * 
	 */
	@Override
	public void onFailure(int reqid, int arg1, int arg2, Object result,
			String tag) {

		if (CommonDialog.isProgressShowing())
			CommonDialog.dismissProgressDialog();

		switch (reqid) {
		// REQ_GET_COUNTRIES_STATES_TIME_ZONES
		case 139:
			Logger.error(logTag, "REQ_GET_COUNTRIES_STATES_TIME_ZONES FAILURE");
			break;
		}
	}

	/**
	 * Initialize the UI
	 * 
	 */
	private void bindViews() {
		cancelButton = (Button) findViewById(R.id.btn_cancel);
		saveButton = (Button) findViewById(R.id.btn_save);

		cancelButton.setOnClickListener(clickListener);
		saveButton.setOnClickListener(clickListener);
	}

	/**
	 * Populate the state spinner
	 * 
	 */
	private void populateStateSpinner() {
		// A new list on each call keeps repeated successes from adding the same names twice.
		stateNames = new ArrayList<String>();

		ArrayAdapter<String> adapter = null;
		for (PPCountryInfoModel currentCountryInfo : countryInfoManager
				.getCountries()) {
			if (currentCountryInfo.getCountryName() != null
					&& currentCountryInfo.getCountryName().equals(
							usCountryName)) {
				for (PPCountryInfoStatesModel currentState : currentCountryInfo
						.getCountryInfoStatesModelArrayList()) {
					stateNames.add(currentState.getName());
					Logger.debug(logTag, "United state = "
							+ currentState.getName());
				}
			}
		}

		// A second pass after the United States loop, so all US names come first whatever the
		// order of getCountries(); for example a list of [Canada, United States] still gives the
		// US names first.
		for (PPCountryInfoModel currentCountryInfo : countryInfoManager
				.getCountries()) {
			if (currentCountryInfo.getCountryName() != null
					&& currentCountryInfo.getCountryName().equals(
							canadaCountryName)) {
				for (PPCountryInfoStatesModel currentState : currentCountryInfo
						.getCountryInfoStatesModelArrayList()) {
					stateNames.add(currentState.getName());
					Logger.debug(logTag, "CANADA = " + currentState.getName());
				}
			}
		}

		adapter = new ArrayAdapter<String>(this,
				android.R.layout.simple_spinner_item, stateNames);
		stateSpinner = (Spinner) findViewById(R.id.sp_select_state);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		stateSpinner.setAdapter(adapter);
		// If the earlier choice is absent or nothing was chosen yet, the spinner stays on position
		// 0.
		if (selectedState != null && stateNames.contains(selectedState))
			stateSpinner.setSelection(stateNames.indexOf(selectedState));

		// Spinner also reports its initial position after the adapter is set, so the first name, or
		// the state chosen before the reload, is selected without user input.
		stateSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> arg0, View arg1,
					int position, long id) {

				selectedState = (String) stateSpinner.getSelectedItem();
				Logger.debug(logTag, "Selected State = " + selectedState);

				for (PPCountryInfoModel currentCountryInfo : countryInfoManager
						.getCountries()) {

					// Both countries are searched and the loop does not stop on a match, so if a
					// name occurs more than once, the last match in list order sets the ids and
					// timezone.
					if (currentCountryInfo.getCountryName() != null
							&& (currentCountryInfo.getCountryName().equals(
									canadaCountryName) || currentCountryInfo
									.getCountryName().equals(usCountryName))) {
						for (PPCountryInfoStatesModel currentState : currentCountryInfo
								.getCountryInfoStatesModelArrayList()) {
							if (currentState.getName() != null
									&& currentState.getName().equals(
											selectedState)) {
								// When nothing matches, the values from the previous selection are
								// left as they were.
								selectedStateId = currentState.getId();
								selectedTimezone = currentState.getTimezoneId();
								selectedCountryId = currentCountryInfo.getId();
								Logger.debug(logTag, "Selected Country id = "
										+ selectedCountryId);
								Logger.debug(logTag, "Selected State id = "
										+ selectedStateId);
								Logger.debug(logTag, "Selected Timezone id = "
										+ selectedTimezone);
							}
						}

					}

				}

			}

			@Override
			public void onNothingSelected(AdapterView<?> arg0) {
			}
		});
	}

	/**
	 * Built as a field initializer, so it already exists when bindViews attaches it during
	 * onCreate.
	 */
	View.OnClickListener clickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// Compares by reference against the two buttons stored in bindViews.
			if (v == cancelButton) {
				// No setResult call here, so the caller gets Activity's default RESULT_CANCELED
				// with no data.
				finish();

			} else if (v == saveButton) {
				// If no item was ever selected, the state is null and both ids are 0 in this
				// Intent.
				Intent it = new Intent();
				it.putExtra("state", selectedState);
				it.putExtra("stateId", selectedStateId);
				it.putExtra("countryId", selectedCountryId);
				it.putExtra("timezone", selectedTimezone);
				// result code for a saved selection
				setResult(3207, it);

				finish();
			}
		}
	};

}
