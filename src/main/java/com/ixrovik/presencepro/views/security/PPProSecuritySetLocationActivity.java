/*
 * Shows and edits the user's name, phone and one postal address, then saves them to the server in
 * two chained requests. On creation it registers a shared response handler with the user and
 * call-center managers and asks for the profile. A success callback for request 140 fills the
 * inputs, and each input's text watcher copies its text into a matching String field and shows or
 * hides that field's clear button. Saving checks the zip against the country id and sends the name
 * and phone update; only when request 122 succeeds does it build and send the location update. The
 * state id, timezone and country id come either from the loaded profile or from the state picker's
 * result.
 */
package com.ixrovik.presencepro.views.security;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.telephony.PhoneNumberFormattingTextWatcher;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.alibaba.fastjson.JSONException;
import com.alibaba.fastjson.JSONObject;
import com.ixrovik.innogy.R;
import com.ixrovik.presencepro.CommonDialog;
import com.ixrovik.presencepro.util.Logger;
import com.ixrovik.virtuoso.SessionManager;
import com.ixrovik.virtuoso.listeners.ResponseListener;
import com.ixrovik.virtuoso.managers.CallCenterService;
import com.ixrovik.virtuoso.managers.UserSessionManager;
import com.ixrovik.virtuoso.models.userinformations.PPUserInformationLocationModel;
import com.ixrovik.virtuoso.requests.ResponseHandler;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class PPProSecuritySetLocationActivity extends Activity implements ResponseListener {
    /**
     * Key under which requestHandler is registered and unregistered on both managers, and the tag
     * passed with the profile and user-update requests.
     */
    private static String TAG = PPProSecuritySetLocationActivity.class.getSimpleName();

    /** INSTANCES **/
    private Button backButton = null;
    private Button saveButton = null;

    /**
     * Tappable layouts that empty the matching input; each is hidden while its input is empty.
     * stateLayout is different: it opens the state picker instead of clearing anything.
     */
    private RelativeLayout firstNameClearLayout = null;
    private RelativeLayout lastNameClearLayout = null;
    private RelativeLayout phoneClearLayout = null;
    private RelativeLayout streetClearLayout = null;
    private RelativeLayout unitClearLayout = null;
    private RelativeLayout cityClearLayout = null;
    private RelativeLayout stateLayout = null;
    private RelativeLayout zipClearLayout = null;

    private EditText firstNameInput = null;
    private EditText lastNameInput = null;
    private EditText phoneInput = null;
    private EditText streetInput = null;
    private EditText unitInput = null;
    private EditText cityInput = null;
    private EditText zipInput = null;
    private TextView stateText = null;

    /**
     * Mirrors of the inputs' text, written only by the text watchers and the clear buttons.
     * saveUserInfo and saveLocation read these fields, not the EditTexts, so a field whose input
     * never changed stays null.
     */
    private String firstName = null;
    private String lastName = null;
    private String phone = null;
    private String street = null;
    private String unit = null;
    private String city = null;
    private String state = null;
    private String zip = null;

    /**
     * Location values sent by saveLocation, taken from the profile's state and country models or
     * from the picker result. stateId and countryId stay 0 until one of those sets them.
     */
    private String timezone = null;
    private int stateId = 0;
    private int countryId = 0;
    /**
     * Compared with countryId to choose the zip pattern and the error message; any other value,
     * including the default 0, fails validation.
     */
    private final int countryUsId = 1;
    private final int countryCanadaId = 2;
    /**
     * Rebuilt for each error alert shown from clickListener.
     */
    private AlertDialog.Builder alertBuilder;


    /**
     * Listener, Manager
     */
    private final CallCenterService callCenterManager          = CallCenterService.getInstance();
    /**
     * requestHandler is built around this activity, which implements ResponseListener, and is what
     * gets registered with both singletons.
     */
    private final UserSessionManager userManager            = UserSessionManager.getInstance();
    private final ResponseHandler requestHandler = new ResponseHandler(this);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must come before setContentView; Android rejects window features requested after content
        // is added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_set_location);
        initViews();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Drops the handler under TAG while paused; onResume registers it again with the same tag.
        callCenterManager.unregisterHandler(TAG);
        userManager.unregisterHandler(TAG);
    }

    @Override
    protected void onResume() {
        super.onResume();
        callCenterManager.registerHandler(requestHandler, TAG);
        userManager.registerHandler(requestHandler, TAG);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        // 3207: a state was picked in PPStateSelectActivity
        if (resultCode == 3207 && data.getExtras() != null)
        {
            // Checks the result code, not the request code 3206, so any returning activity with
            // result 3207 and extras updates the state. Missing int extras fall back to 0, which
            // later fails zip validation.
            stateText.setText(data.getStringExtra("state"));
            state = data.getStringExtra("state");
            stateId = data.getIntExtra("stateId", 0);
            timezone = data.getStringExtra("timezone");
            countryId = data.getIntExtra("countryId",0);

        }
    }

    /**
     * Binds every view, points all buttons and clear layouts at the single clickListener,
     * registers the response handler and requests the profile, then attaches an editor listener
     * and a text watcher to each input.
     */
    private void initViews() {

        backButton = (Button) findViewById(R.id.btn_back);
        backButton.setOnClickListener(clickListener);

        saveButton = (Button) findViewById(R.id.btn_save);
        saveButton.setOnClickListener(clickListener);

        firstNameClearLayout = (RelativeLayout) findViewById(R.id.layout_firstname_cancel);
        firstNameClearLayout.setOnClickListener(clickListener);

        lastNameClearLayout = (RelativeLayout) findViewById(R.id.layout_lastname_cancel);
        lastNameClearLayout.setOnClickListener(clickListener);

        phoneClearLayout = (RelativeLayout) findViewById(R.id.layout_phonenumber_cancel);
        phoneClearLayout.setOnClickListener(clickListener);

        streetClearLayout = (RelativeLayout) findViewById(R.id.layout_street_address_cancel);
        streetClearLayout.setOnClickListener(clickListener);

        unitClearLayout = (RelativeLayout) findViewById(R.id.layout_unit_cancel);
        unitClearLayout.setOnClickListener(clickListener);

        cityClearLayout = (RelativeLayout) findViewById(R.id.layout_city_cancel);
        cityClearLayout.setOnClickListener(clickListener);

        stateLayout = (RelativeLayout) findViewById(R.id.layout_input_state);
        stateLayout.setOnClickListener(clickListener);

        zipClearLayout = (RelativeLayout) findViewById(R.id.layout_zip_cancel);
        zipClearLayout.setOnClickListener(clickListener);


        firstNameInput = (EditText) findViewById(R.id.et_first_name);
        lastNameInput = (EditText) findViewById(R.id.et_last_name);
        phoneInput = (EditText) findViewById(R.id.et_phone_number);
        streetInput = (EditText) findViewById(R.id.et_street_address);
        unitInput = (EditText) findViewById(R.id.et_unit);
        cityInput = (EditText) findViewById(R.id.et_city);
        stateText = (TextView) findViewById(R.id.tv_state);
        zipInput = (EditText) findViewById(R.id.et_zip);

        // Registered here as well as in onResume, so a handler is already attached when the
        // profile request on the following line is sent during onCreate.
        callCenterManager.registerHandler(requestHandler, TAG);
        userManager.registerHandler(requestHandler, TAG);
        userManager.requestUserProfile(TAG, SessionManager.getInstance().getPrefs().getApiKey(),null);

        // Returning false leaves the editor action to default handling, so this and the matching
        // listeners on the other inputs change nothing.
        firstNameInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                return false;
            }
        });

        firstNameInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s,	int start,	int count, int after) { }

            @Override
            public void onTextChanged(CharSequence s,	int start, int before, int count) {
                // Reads from the EditText rather than s. getText().toString() does not return
                // null, so the null check always passes: an empty string hides the clear button
                // and anything else shows it. This also runs when showUserInfo or a clear button
                // calls setText.
                firstName = firstNameInput.getText().toString();
                if (firstName != null) {
                    if (firstName.equals("")) { firstNameClearLayout.setVisibility(View.GONE); }
                    else					{ firstNameClearLayout.setVisibility(View.VISIBLE); }
                }
            }

            @Override
            public void afterTextChanged(Editable s) { }
        });

        lastNameInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                return false;
            }
        });

        lastNameInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s,	int start,	int count, int after) { }

            @Override
            public void onTextChanged(CharSequence s,	int start, int before, int count) {
                lastName = lastNameInput.getText().toString();
                if (lastName != null) {
                    if (lastName.equals("")) { lastNameClearLayout.setVisibility(View.GONE); }
                    else					{ lastNameClearLayout.setVisibility(View.VISIBLE); }
                }
            }

            @Override
            public void afterTextChanged(Editable s) { }
        });

        phoneInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                return false;
            }
        });

        // All three callbacks are overridden without calling super, so the base class's formatting
        // logic does not run. This watcher only mirrors the text into phone and toggles the clear
        // button.
        phoneInput.addTextChangedListener(new PhoneNumberFormattingTextWatcher() {

            @Override
            public void beforeTextChanged(CharSequence s,	int start,	int count, int after) { }

            @Override
            public void onTextChanged(CharSequence s,	int start, int before, int count) {
                phone = phoneInput.getText().toString();
                if (phone != null) {
                    if (phone.equals("")) { phoneClearLayout.setVisibility(View.GONE); }
                    else				  { phoneClearLayout.setVisibility(View.VISIBLE); }
                }
            }

            @Override
            public void afterTextChanged(Editable s) { }
        });

        streetInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                return false;
            }
        });

        streetInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s,	int start,	int count, int after) { }

            @Override
            public void onTextChanged(CharSequence s,	int start, int before, int count) {
                street = streetInput.getText().toString();
                if (street != null) {
                    if (street.equals("")) { streetClearLayout.setVisibility(View.GONE); }
                    else					{ streetClearLayout.setVisibility(View.VISIBLE); }
                }
            }

            @Override
            public void afterTextChanged(Editable s) { }
        });

        unitInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                return false;
            }
        });

        unitInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s,	int start,	int count, int after) { }

            @Override
            public void onTextChanged(CharSequence s,	int start, int before, int count) {
                unit = unitInput.getText().toString();
                if (unit != null) {
                    if (unit.equals("")) { unitClearLayout.setVisibility(View.GONE); }
                    else				{ unitClearLayout.setVisibility(View.VISIBLE); }
                }
            }

            @Override
            public void afterTextChanged(Editable s) { }
        });

        cityInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                return false;
            }
        });

        cityInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s,	int start,	int count, int after) { }

            @Override
            public void onTextChanged(CharSequence s,	int start, int before, int count) {
                city = cityInput.getText().toString();
                if (city != null) {
                    if (city.equals("")) { cityClearLayout.setVisibility(View.GONE); }
                    else				{ cityClearLayout.setVisibility(View.VISIBLE); }
                }
            }

            @Override
            public void afterTextChanged(Editable s) { }
        });

        zipInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                return false;
            }
        });

        zipInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s,	int start,	int count, int after) { }

            @Override
            public void onTextChanged(CharSequence s,	int start, int before, int count) {
                // The zip that isZipValid checks on save is whatever this watcher last copied, for
                // example "12345".
                zip = zipInput.getText().toString();
                if (zip != null) {
                    if (zip.equals("")) { zipClearLayout.setVisibility(View.GONE); }
                    else				{ zipClearLayout.setVisibility(View.VISIBLE); }
                }
            }

            @Override
            public void afterTextChanged(Editable s) { }
        });
    }

    /**
     * Closes any open progress dialog, then branches on the request id. Success of 122, the name
     * and phone update, is what triggers saveLocation, so the location is sent only after the user
     * update succeeds. Success of 126 only writes a log line.
     */
    @Override
    public void onSuccess(int reqid, int arg1, int arg2, Object result, String tag)
    {
        if (CommonDialog.isProgressShowing())
        { CommonDialog.dismissProgressDialog(); }

        switch (reqid)
        {
            case 140: // get all user information
                showUserInfo();
                Logger.debug(TAG, "REQ_GET_ALL_USER_INFORMATION SUCCESS");
                break;
            case 122: // update user info
                saveLocation();
                Logger.debug(TAG, "REQ_PUT_UPDATE_LOCATION SUCCESS");
                break;
            case 126: // update location
                Logger.debug(TAG, "REQ_PUT_UPDATE_LOCATION SUCCESS");

                break;
        }
    }

    /**
     * Only logs. A failed user update (122) ends the chain, so no location update is sent and the
     * user sees no message.
     */
    @Override public void onFailure(int reqid, int arg1, int arg2, Object result, String tag)
    {
        if (CommonDialog.isProgressShowing())
        { CommonDialog.dismissProgressDialog(); }


        switch (reqid) {
            case 140: // get all user information
                Logger.error(TAG, "REQ_GET_ALL_USER_INFORMATION FAILURE");
                break;
            case 122: // update user info
                Logger.error(TAG, "REQ_PUT_UPDATE_USER_INFO FAILURE");
                break;
            case 126: // update location
                Logger.error(TAG, "REQ_PUT_UPDATE_LOCATION FAILURE");
                break;
        }
    }

    /**
     * Fills the inputs from the profile data the user manager holds. Each setText fires the
     * matching text watcher, which copies the value into its String field. The state name goes
     * only to stateText, not to state.
     */
    private void showUserInfo(){
        firstNameInput.setText(userManager.getUserInformationUser().getFirstName());
        lastNameInput.setText(userManager.getUserInformationUser().getLastName());
        phoneInput.setText(userManager.getUserInformationUser().getPhone());

        // Every non-null location overwrites the same inputs, so with several locations the last
        // non-null one is what ends up shown and saved.
        for (PPUserInformationLocationModel currentLocation : userManager.getLocations()) {
            if (currentLocation != null)
            {
                streetInput.setText(currentLocation.getAddress1());
                unitInput.setText(currentLocation.getAddress2());
                cityInput.setText(currentLocation.getCity());
                // When the state or country model is null, stateId, timezone and countryId keep
                // their earlier values, which may be the defaults 0 and null.
                if (currentLocation.getUserInformationLocationStateModel() !=null) {
                    stateText.setText(currentLocation.getUserInformationLocationStateModel().getName());
                    timezone = currentLocation.getUserInformationLocationStateModel().getTimezone();
                    stateId = currentLocation.getUserInformationLocationStateModel().getId();
                }
                if ( currentLocation.getUserInformationLocationCountryModel() != null)
                {
                    countryId =currentLocation.getUserInformationLocationCountryModel().getId();
                }

                zipInput.setText(currentLocation.getZip());
            }
        }
    }

    /**
     * Sends first name, last name and phone as one JSON object, passing TAG and the two nulls as
     * given. It runs only after isZipValid passes, and its success in onSuccess starts
     * saveLocation.
     */
    private void saveUserInfo(){
        JSONObject userInformationJSON = new JSONObject();
        try {

            userInformationJSON.put("firstName",firstName);
            userInformationJSON.put("lastName",lastName);
            userInformationJSON.put("phone", phone);
        } catch (JSONException e) {
            e.printStackTrace();
        }


        userManager.requestUserUpdate(TAG,null, null, userInformationJSON);

    }

    /**
     * Builds the location body with state, country and timezone nested as objects, each under an
     * "id" key. For example, stateId 5 and countryId 1 give "state":{"id":5} and
     * "country":{"id":1}, and the timezone string is placed under its own "id".
     */
    private void saveLocation(){
        JSONObject locationJSON = new JSONObject();
        JSONObject locationStateJSON = new JSONObject();
        JSONObject locationCountryJSON = new JSONObject();
        JSONObject locationTimezoneJSON = new JSONObject();

        try {

            locationJSON.put("addrStreet1", street);
            locationJSON.put("addrStreet2", unit);
            locationJSON.put("addrCity", city);
            locationJSON.put("zip", zip);
            locationStateJSON.put("id", stateId);
            locationCountryJSON.put("id", countryId);
            locationTimezoneJSON.put("id", timezone);
            locationJSON.put("state",locationStateJSON);
            locationJSON.put("country",locationCountryJSON);
            locationJSON.put("timezone",locationTimezoneJSON);

        } catch (JSONException e) {
            e.printStackTrace();
        }


        // Called only from onSuccess after request 122, never directly from the save button.
        userManager.requestLocationUpdate(locationJSON);

    }

    /**
     * One listener for every clickable view, telling them apart by reference equality with the
     * bound fields.
     */
    View.OnClickListener clickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            if (v == backButton) {
                finish();
            }

            else if (v == saveButton) {
                // Validation depends on countryId, not on the state text shown. With countryId 1,
                // "12345" passes and starts saveUserInfo, while "1234" shows the US zip error.
                // With countryId 0 (nothing loaded or picked), validation always fails and reaches
                // the last branch.
                if(isZipValid(countryId,zip )){
                    saveUserInfo();
                }else{
                    // Chooses the message by country; the dialog's only button uses
                    // dialogClickListener.
                    if(countryId == countryUsId){
                        alertBuilder = new AlertDialog.Builder(PPProSecuritySetLocationActivity.this);
                        alertBuilder.setTitle(getString(R.string.title_error));
                        alertBuilder.setMessage(getString(R.string.zip_error_united_state));
                        alertBuilder.setPositiveButton(R.string.alert_common_okay, dialogClickListener);
                        AlertDialog zipErrorDialog = alertBuilder.create();
                        zipErrorDialog.show();
                    }else if(countryId == countryCanadaId){
                        alertBuilder = new AlertDialog.Builder(PPProSecuritySetLocationActivity.this);
                        alertBuilder.setTitle(getString(R.string.title_error));
                        alertBuilder.setMessage(getString(R.string.zip_error_canada));
                        alertBuilder.setPositiveButton(R.string.alert_common_okay, dialogClickListener);
                        AlertDialog zipErrorDialog = alertBuilder.create();
                        zipErrorDialog.show();
                    }else{
                        // No state picked yet, or one outside the US and Canada.
                        alertBuilder = new AlertDialog.Builder(PPProSecuritySetLocationActivity.this);
                        alertBuilder.setTitle(getString(R.string.title_error));
                        alertBuilder.setMessage(getString(R.string.state_error_select));
                        alertBuilder.setPositiveButton(R.string.alert_common_okay, dialogClickListener);
                        AlertDialog stateErrorDialog = alertBuilder.create();
                        stateErrorDialog.show();
                    }
                }
            }

            else if (v == firstNameClearLayout) {
                // setText("") also fires the watcher; the field is reread and the button hidden
                // here directly as well.
                firstNameInput.setText("");
                firstName = firstNameInput.getText().toString();
                firstNameClearLayout.setVisibility(View.GONE);
            }
            else if (v == lastNameClearLayout) {
                lastNameInput.setText("");
                lastName = lastNameInput.getText().toString();
                lastNameClearLayout.setVisibility(View.GONE);
            }
            else if (v == phoneClearLayout) {
                phoneInput.setText("");
                phone = phoneInput.getText().toString();
                phoneClearLayout.setVisibility(View.GONE);
            }
            else if (v == streetClearLayout) {
                streetInput.setText("");
                street= streetInput.getText().toString();
                streetClearLayout.setVisibility(View.GONE);
            }
            else if (v == unitClearLayout) {
                unitInput.setText("");
                unit = unitInput.getText().toString();
                unitClearLayout.setVisibility(View.GONE);
            }
            else if (v == cityClearLayout) {
                cityInput.setText("");
                city = cityInput.getText().toString();
                cityClearLayout.setVisibility(View.GONE);
            }
            else if (v == zipClearLayout) {
                zipInput.setText("");
                zip = zipInput.getText().toString();
                zipClearLayout.setVisibility(View.GONE);
            }
            else if (v == stateLayout) {

                Intent it = new Intent(PPProSecuritySetLocationActivity.this, PPStateSelectActivity.class);
                // The result comes back through onActivityResult, which acts only on result code
                // 3207.
                startActivityForResult(it,3206);
            }

        }
    };
    /**
     * Returns true only for countryId 2 with a code matching the Canadian pattern, or countryId 1
     * with a five-digit code; every other country id returns false. A null zip is treated as
     * empty, which matches neither pattern.
     */
    private boolean isZipValid(int countryId, String zipCode){
        boolean zipValid = true;
        String zipFormat = "";
        if (zipCode == null) zipCode = "";
        if(countryId == countryCanadaId){
            // Six characters with no space, alternating letter and digit and starting with a
            // letter, each letter limited to the listed set. "K1A0B1" matches; "K1A 0B1" does not
            // because of the space, and lowercase letters do not match either.
            zipFormat = "^[ABCEGHJKLMNPRSTVXY]{1}\\d{1}[ABCEGHJKLMNPRS-Z]{1}\\d{1}[ABCEGHJKLMNPRS-Z]{1}\\d{1}$";
            Pattern pattern = Pattern.compile(zipFormat);
            Matcher matcher = pattern.matcher(zipCode);
            if(!matcher.matches()) zipValid = false;
        }else if(countryId == countryUsId){
            // Exactly five digits, so "12345" passes and "12345-6789" fails.
            zipFormat = "^\\d{5}$";
            Pattern pattern = Pattern.compile(zipFormat);
            Matcher matcher = pattern.matcher(zipCode);
            if(!matcher.matches()) zipValid = false;
        }else{
            zipValid = false;
        }

        return zipValid;
    }

    /**
     * Both cases do nothing; the alert's positive button still closes the dialog through the
     * default AlertDialog behavior.
     */
    DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            switch (which) {
                case DialogInterface.BUTTON_POSITIVE:
                    break;
                case DialogInterface.BUTTON_NEGATIVE:
                    break;
            }
        }
    };

}
