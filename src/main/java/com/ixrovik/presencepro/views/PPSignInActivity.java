/*
 * Signs a user in and runs the post-login setup as a chain of asynchronous requests. onResume
 * registers one ResponseHandler with four manager singletons under TAG and fetches cloud settings,
 * while the sign-in button validates the input and calls login. Most onSuccess cases store results
 * in PPApp.settings and issue the next request: country info, user info, an optional default
 * location, device registration when not yet registered, the terms-of-service system property and
 * then the user's signatures. The chain ends by opening PresenceActivity or the terms screen and
 * finishing, and onFailure closes the progress dialog and reports errors for most steps.
 */
package com.ixrovik.presencepro.views;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.text.method.PasswordTransformationMethod;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.ixrovik.innogy.R;
import com.ixrovik.presencepro.CommonDialog;
import com.ixrovik.presencepro.PPApp;
import com.ixrovik.presencepro.PresenceActivity;
import com.ixrovik.presencepro.util.Logger;
import com.ixrovik.presencepro.util.StringUtils;
import com.ixrovik.presencepro.views.settings.PPSettingTermsOfUseActivity;
import com.ixrovik.virtuoso.AppUtils;
import com.ixrovik.virtuoso.listeners.ResponseListener;
import com.ixrovik.virtuoso.managers.ConfigManager;
import com.ixrovik.virtuoso.managers.DeviceManager;
import com.ixrovik.virtuoso.managers.ServerManager;
import com.ixrovik.virtuoso.managers.UserSessionManager;
import com.ixrovik.virtuoso.models.PPConnectionSettingsModel;
import com.ixrovik.virtuoso.models.PPDeviceRegistrationInfoModel;
import com.ixrovik.virtuoso.models.PPTermsOfServiceModel;
import com.ixrovik.virtuoso.models.PPUserInfoModel;
import com.ixrovik.virtuoso.requests.ResponseHandler;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * SignIn activity
 */
public class PPSignInActivity extends Activity implements ResponseListener {
    /**
     * Used both as the log tag and as the key under which messageHandler is added to and removed
     * from each manager, so the addHandler and removeHandler calls must use this same value.
     */
    private static final String TAG = PPSignInActivity.class.getSimpleName();
    private EditText emailEditText = null;
    private EditText passwordEditText = null;
    private Button welcomeButton = null;
    private Button forgotPasswordButton = null;
    private Button signInButton = null;
    private Button developerButton = null;
    /**
     * Hold the last captured field text. email is updated by the text watcher and by editor
     * actions. Both are read again from the fields on sign-in and stored in PPApp.settings when
     * login succeeds.
     */
    private String email = null;
    private String password = null;
    private RelativeLayout emailLayout = null;
    private RelativeLayout passwordLayout = null;
    /**
     * Clear button beside the email field, shown only while the email text is non-empty.
     */
    private RelativeLayout emailCancelLayout = null;
    private LinearLayout backgroundLayout;

    private PPUserInfoModel userInfo = null;
    private List<PPConnectionSettingsModel> connectionSettingsList = null;
    /**
     * Static, so it is shared by all instances of this activity. onCreate resets it to an empty
     * list and the signature reply replaces it.
     */
    private static List<PPTermsOfServiceModel> termsOfServiceList = null;

    private int counter = 0;
    /**
     * Reset to false on each sign-in attempt and set true by the signature reply when any
     * signature matches the stored terms property.
     */
    private boolean termsAccepted = false;
    private PPDeviceRegistrationInfoModel deviceRegistrationInfo = null;
    /**
     * Built with this activity as its listener and added to each manager in onResume, so replies
     * reach onSuccess and onFailure. onFailure also uses it to obtain a Message for the dialogs.
     */
    private ResponseHandler messageHandler = new ResponseHandler(this);
    private DeviceManager deviceService = null;
    private UserSessionManager userService = null;
    private ServerManager cloudSettingsService = null;
    private ConfigManager termsService = null;


    /**
     * Request ids compared with reqid in onSuccess and onFailure. Several are offsets: 110 + 25 =
     * 135, 110 + 11 = 121, 110 + 29 = 139, and REQ_POST_ADD_USER_LOCATION is 121 + 4 = 125, so all
     * nine values are distinct.
     */
    private static final int REQ_LOGIN                          = 110;
    private static final int REQ_GET_TOS_SIGNATURE              = REQ_LOGIN + 25;
    private static final int REQ_POST_POSTINSTALLATION_PROCESS  = 150;
    private static final int REQ_GET_CLOUD_SETTINGS             = 102;
    private static final int REQ_USER_INFO                      = REQ_LOGIN + 11;
    private static final int REQ_GET_COUNTRY_INFO               = REQ_LOGIN + 29;
    private static final int REQ_POST_ADD_USER_LOCATION         = REQ_USER_INFO + 4;
    private static final int REG_GET_SYSTEM_PROPERTY_TOS        = 200;
    private static final int REQ_DEVICE_REGI_DEFAULT_PARA       = 500;


    ArrayList<JSONObject> jsonList = new ArrayList<JSONObject>();

    /**
     * Called when the activity is first created. This is where you should do
     * all of your normal static set up: create views, bind data to lists, and
     * so on. This method is passed a Bundle object containing the activity's
     * previous state, if that state was captured.
     * Note: Otherwise it is null.
     * Always followed by onStart().
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must run before setContentView, because requesting a window feature after content has
        // been added throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.signin);

        emailEditText = (EditText) findViewById(R.id.et_sign_email);
        emailEditText.setHint(R.string.edit_email);

        emailLayout = (RelativeLayout) findViewById(R.id.layout_sign_email);
        emailLayout.setBackgroundResource(R.drawable.bg_round_top_white_editor);

        passwordLayout = (RelativeLayout) findViewById(R.id.layout_sign_pw);
        passwordLayout.setBackgroundResource(R.drawable.bg_round_bottom_white_editor);

        passwordEditText = (EditText) findViewById(R.id.et_sign_pw);
        passwordEditText.setHint(R.string.password_hint);

        // Masks the typed characters, and the input type marks the field as a password for the
        // keyboard.
        passwordEditText.setTransformationMethod(new PasswordTransformationMethod());
        passwordEditText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);

        emailCancelLayout = (RelativeLayout) findViewById(R.id.layout_email_cancel);
        emailCancelLayout.setOnClickListener(onClickListener);

        // A stored user name prefills the email, moves focus to the password with the cursor at
        // its end, and shows the clear button. The text watcher is attached later, so this prefill
        // does not update the email field.
        if (PPApp.settings.getUsername() != null) {
            emailEditText.setText(PPApp.settings.getUsername());
            passwordEditText.requestFocus();
            passwordEditText.setSelection(passwordEditText.length());
            emailCancelLayout.setVisibility(View.VISIBLE);
        } else {
            // With no stored user name, focus starts in the empty email field and the clear button
            // stays hidden.
            emailEditText.requestFocus();
            emailEditText.setHint(R.string.edit_email);
            emailEditText.setSelection(emailEditText.length());
            emailCancelLayout.setVisibility(View.GONE);
        }

        welcomeButton = (Button) findViewById(R.id.btnwelcome);
        welcomeButton.setOnClickListener(onClickListener);
        developerButton = (Button) findViewById(R.id.btndeveloper);
        developerButton.setOnClickListener(onClickListener);
        forgotPasswordButton = (Button) findViewById(R.id.btnforgotpw);
        forgotPasswordButton.setOnClickListener(onClickListener);
        signInButton = (Button) findViewById(R.id.btnsignin);
        signInButton.setOnClickListener(onClickListener);
        backgroundLayout = (LinearLayout) findViewById(R.id.ll_background);
        // Developer mode swaps the welcome button for the developer button and tints the
        // background. Both buttons lead to onBackPressed.
        if(PPApp.settings.isDeveloperMode()) {
            backgroundLayout.setBackgroundResource(R.color.developer_mode);
            welcomeButton.setVisibility(View.GONE);
            developerButton.setVisibility(View.VISIBLE);
        }
        // Fresh models for this screen. The static termsOfServiceList is also reset here.
        userInfo = new PPUserInfoModel();
        deviceRegistrationInfo = new PPDeviceRegistrationInfoModel();
        connectionSettingsList = new ArrayList<PPConnectionSettingsModel>();
        termsOfServiceList = new ArrayList<>();

        emailEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Only the Next action captures the email. Returning false lets the keyboard still
                // perform its default handling of the action.
                if (actionId == EditorInfo.IME_ACTION_NEXT) {
                    email = emailEditText.getText().toString();
                }
                return false;
            }
        });

        emailEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Keeps email in step with the field on each edit and shows the clear button only
                // while the text is non-empty. For example, typing 'a' shows it and deleting that
                // 'a' hides it again.
                email = emailEditText.getText().toString();

                if (email != null) {
                    if (email.equals("")) {
                        emailCancelLayout.setVisibility(View.GONE);
                    } else {
                        emailCancelLayout.setVisibility(View.VISIBLE);
                    }
                }
            }
            @Override
            public void beforeTextChanged(CharSequence s, int start,
                                          int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        passwordEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Any editor action on the password captures its text, and the sign-in button
                // reads the field again anyway.
                password = passwordEditText.getText().toString();
                return false;
            }
        });
    }

    /**
     * Registers the response handlers and requests the cloud settings.
     */
    @Override
    protected void onResume() {
        super.onResume();
        // Handler registration lasts from resume until onPause, where each handler is removed by
        // the same TAG.
        deviceService = DeviceManager.getInstance();
        userService = UserSessionManager.getInstance();
        cloudSettingsService = ServerManager.getInstance();
        termsService = ConfigManager.getInstance();

        cloudSettingsService.addHandler(messageHandler, TAG);
        deviceService.addHandler(messageHandler, TAG);
        userService.addHandler(messageHandler, TAG);
        termsService.addHandler(messageHandler, TAG);

        // The device id joins the app UUID and the stored user id with '::', the same form that
        // putDeviceId saves after device registration. The cloud settings reply only updates the
        // device IO host, port and SSL flag.
        String sDeviceId = AppUtils.getUuid(this) + "::" + PPApp.settings.getUserId();
        cloudSettingsService.requestCloudSettings(TAG, sDeviceId, null);
    }

    /**
     * Dismisses an open dialog and unregisters the response handlers.
     */
    @Override
    protected void onPause() {
        super.onPause();
        // Closes the progress dialog so it does not stay shown while this activity is paused.
        if (CommonDialog.isProgressShowing()) {
            CommonDialog.dismissProgressDialog();
        }

        cloudSettingsService.removeHandler(TAG);
        deviceService.removeHandler(TAG);
        userService.removeHandler(TAG);
        termsService.removeHandler(TAG);
    }

    /**
     * Called when the stopped activity is displayed again.
     * Clears the email field if no user name is stored.
     * Always followed by onStart().
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        String username = PPApp.settings.getUsername();

        // Clears the email only when no user name is stored. A stored name leaves the field as it
        // was.
        if (StringUtils.isNullOrEmpty(username)) {
            emailEditText.setText("");
            emailEditText.setHint(R.string.edit_email);
            emailEditText.requestFocus();
        }
    }

    /**
     * Leaves the screen with result 1.
     */
    @Override
    public void onBackPressed() {
        // Result 1 is also set by the forgot-password path, while the signed-in paths set 0 before
        // finishing.
        setResult(1);
        finish();
    }

    View.OnClickListener onClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                // The welcome and developer buttons both leave the screen with result 1. Which one
                // is visible depends on developer mode.
                case R.id.btnwelcome:
                    PPSignInActivity.this.onBackPressed();
                    break;

                case R.id.btndeveloper:
                    PPSignInActivity.this.onBackPressed();
                    break;

                case R.id.btnforgotpw:
                    // Sets result 1 and finishes, so the forgot-password screen replaces this one
                    // instead of being stacked above it.
                    setResult(1);
                    Intent i = new Intent(PPSignInActivity.this,
                            PPForgotPWActivity.class);
                    // Passes the email captured so far. This can be null when the field was only
                    // prefilled and never edited, since the watcher is attached after the prefill.
                    i.putExtra("email", email);
                    Logger.debug(TAG, "email = " + email);
                    startActivity(i);
                    finish();
                    break;

                case R.id.btnsignin:
                    {
                        // Signing in against either of the two developer server URLs turns
                        // developer mode on before the request. Any other URL leaves the setting
                        // unchanged.
                        String sServerIp = PPApp.getServerUrl();
                        if (sServerIp != null) {
                            if (sServerIp.equals("https://developer.alpha.example") || sServerIp.equals("https://developer.beta.example")) {
                                PPApp.settings.setDeveloperMode(true);
                            }
                        }
                        // The email is trimmed but the password is used exactly as typed, so
                        // spaces around a password are kept.
                        termsAccepted = false;
                        email = emailEditText.getText().toString().trim();
                        password = passwordEditText.getText().toString();

                        // Checks run in order: empty email, empty password, then network. Each
                        // failing check shows a dialog and sends no request.
                        if (email.isEmpty()) {
                            showAlertDialog(getString(R.string.sign_in_empty_email), getString(R.string.sign_in));
                        } else if (password.length() == 0) {
                            {
                                showAlertDialog(getString(R.string.sign_in_empty_pw), getString(R.string.pw_empty_title));
                            }
                        } else {
                            boolean isNetworkConnected = AppUtils.isNetworkAvailable();

                            if (!isNetworkConnected) {
                                CommonDialog.showErrorDialog(PPSignInActivity.this, 4);
                            } else {
                                // Starts the chain handled in onSuccess. The progress dialog stays
                                // up until the chain ends in navigation or a failure case
                                // dismisses it.
                                userService.login(TAG, email, password, "-1");
                                CommonDialog.showProgressDialog(PPSignInActivity.this, false);
                            }
                        }
                    }
                    break;

                // Empties the field, syncs email again (the watcher also fires), hides the clear
                // button and returns focus to the email field.
                case R.id.layout_email_cancel:
                    emailEditText.setText("");
                    email = emailEditText.getText().toString();
                    emailCancelLayout.setVisibility(View.GONE);
                    emailEditText.requestFocus();
                    break;

                default:
                    Logger.error(TAG, "ERROR ON SIGNIN BUTTON RESULT!");
                    break;
            }
        }
    };

    @Override
    public void onSuccess(int reqid, int arg1, int arg2, Object result, String tag) {
        switch (reqid) {
            // Login accepted: the email and password of this attempt are stored, logged-in is set
            // and signed-out cleared, and then country info is requested.
            case REQ_LOGIN:
                Logger.debug(TAG, "REQ_LOGIN RES_SUCCESS");
                PPApp.settings.setUsername(email);
                PPApp.settings.setLoggedIn(true);
                PPApp.settings.setSignedOut(false);
                PPApp.settings.setPassword(password);
                userService.requestCountryInfo(TAG);
                break;

            // Country info leads to the user info request, and logged-in is set again here.
            case REQ_GET_COUNTRY_INFO:
                Logger.debug(TAG, "REQ_GET_COUNTRY_INFO RES_SUCCESS");
                PPApp.settings.setLoggedIn(true);
                userService.requestUserInfo(TAG, null, null);
                break;

            // The terms property reply leads to fetching the user's terms signatures.
            case REG_GET_SYSTEM_PROPERTY_TOS:
                Logger.debug(TAG, "REQ_GET_SYSTEM_PROPERTY_TOS RES_SUCCESS");
                userService.requestTosSignatures(TAG);
                break;

            // A user with no locations first gets a default one. The REQ_POST_ADD_USER_LOCATION
            // case then calls routeAfterUserInfo, the same step the else branch takes directly.
            case REQ_USER_INFO:
                userInfo = userService.getUserInfo();
                if (userInfo.iLocationCount == 0) {
                    Logger.debug(TAG, "REQ_USER_INFO RES_SUCCESS NO LOCATION INFO, ADD USER LOCATION!");
                    addDefaultLocation();
                } else {
                    Logger.debug(TAG, "REQ_USER_INFO RES_SUCCESS");
                    routeAfterUserInfo();
                }
                break;

            case REQ_POST_ADD_USER_LOCATION:
                Logger.debug(TAG, "REQ_POST_ADD_USER_LOCATION RES_SUCCESS");
                routeAfterUserInfo();
                break;

            // Saves the auth token from the registration info, stores the device id uuid::userId
            // under the user id, and marks the device registered before requesting the terms
            // property. Because of that flag, later sign-ins skip registration in
            // routeAfterUserInfo.
            case REQ_POST_POSTINSTALLATION_PROCESS:
                deviceRegistrationInfo = deviceService.getDeviceRegistrationInfo();
                Logger.debug(TAG, "UserName = " + PPApp.settings.getUsername() + " UUID = " + AppUtils.getUuid(this));
                Logger.debug(TAG, "UserID = " + PPApp.settings.getUserId() + " UUID = " + AppUtils.getUuid(this));
                Logger.debug(TAG, "ESP Auth Token received");
                //store esp auth token and device id
                PPApp.settings.setEspAuthToken(deviceRegistrationInfo.sAuthToken);
                PPApp.settings.putDeviceId(PPApp.settings.getUserId(), AppUtils.getUuid(this) + "::" + PPApp.settings.getUserId());
                PPApp.settings.setDeviceRegistered(true);
                Logger.debug(TAG, "DEVICE REGISTERATION SUCCESS");
                termsService.requestSystemProperty(TAG, "smarthome-tos");
                break;
            case REQ_GET_TOS_SIGNATURE:
                termsOfServiceList = userService.getTosSignatures();
                Logger.debug(TAG, "REQ_GET_TOS_SIGNATURE RES_SUCCESS RES_SUCCESS");
                // Terms count as accepted when any signature's sTos equals the stored
                // 'smarthome-tos' property. For example, signatures 'v1' and 'v2' with a stored
                // 'v2' set termsAccepted, while only 'v1' leaves it false, as does an empty list.
                for (PPTermsOfServiceModel item : termsOfServiceList) {
                    String sTermsOfService = PPApp.settings.getSystemProperty("smarthome-tos");

                    if (item.sTos.equals(sTermsOfService)) {
                        termsAccepted = true;
                    }
                }
                // Both outcomes dismiss the progress dialog, set result 0 and finish. Accepted
                // terms also initialise services and open PresenceActivity; otherwise the terms
                // screen opens with 'terms_of_service' set to true.
                CommonDialog.dismissProgressDialog();
                setResult(0);
                if (termsAccepted) {
                    PPApp.initServices();
                    Intent i = new Intent(PPSignInActivity.this, PresenceActivity.class);
                    startActivity(i);
                    finish();
                } else {
                    Intent i = new Intent(PPSignInActivity.this, PPSettingTermsOfUseActivity.class);
                    i.putExtra("terms_of_service", true);
                    startActivity(i);
                    finish();
                }

                break;
            // Continues at the terms step like the registration case, without storing any
            // registration data.
            case REQ_DEVICE_REGI_DEFAULT_PARA:
                termsService.requestSystemProperty(TAG, "smarthome-tos");
                break;

            case REQ_GET_CLOUD_SETTINGS:
                connectionSettingsList = cloudSettingsService.getConnectionSettings();
                for (int i = 0; i < connectionSettingsList.size(); i++){
                    for (int j = 0; j < connectionSettingsList.get(i).getServerInformation().size(); j++){
                        if(connectionSettingsList.get(i).getServerInformation().get(j).getType().equals("deviceio")){
                            String sHostName = null;
                            String sSSL = null;
                            if (connectionSettingsList.get(i).getServerInformation().get(j).getSsl().equalsIgnoreCase("true")){
                                sSSL = "true";
                                sHostName = "https://" + connectionSettingsList.get(i).getServerInformation().get(j).getHost();
                            }else{
                                sSSL = "false";
                                sHostName = "http://" + connectionSettingsList.get(i).getServerInformation().get(j).getHost();
                            }
                            String sPortNum = connectionSettingsList.get(i).getServerInformation().get(j).getPort();
                            PPApp.settings.setDeviceIoHost(sHostName);
                            PPApp.settings.setDeviceIoPort(sPortNum);
                            PPApp.settings.setDeviceIoSsl(sSSL);
                            Logger.debug(TAG, "device io,  sHostName = " + sHostName);
                            Logger.debug(TAG, "device io,  sPortNum = " + sPortNum);
                            Logger.debug(TAG, "device io,  sSSL = " + sSSL);
                        }
                    }
                }
                Logger.debug(TAG, "REQ_GET_CLOUD_SETTINGS SUCCESS");
                break;

            default:
                break;
        }
    }

    @Override
    public void onFailure(int reqid, int arg1, int arg2, Object result, String tag) {
        // Wraps the failure in a Message so the message dialog can read its arg2 and obj. It is
        // recycled after the switch on every path.
        Message msg = messageHandler.obtainMessage(reqid, arg1, arg2, result);
        switch (reqid) {
            case REQ_LOGIN:
                CommonDialog.dismissProgressDialog();
                // With a null obj, a login failure only closes the progress dialog and shows
                // nothing.
                if (msg.obj != null) {
                    Logger.debug(TAG, "REQ_LOGIN ERROR");

                    // arg2 12 replaces the text with the sign-in failure string. arg2 16 reads
                    // lockTime from the JSON in obj as epoch milliseconds and formats it as
                    // MM/dd/yyyy HH:mm in the device time zone, so 0 in a UTC zone gives
                    // 01/01/1970 00:00. Other codes show obj as received.
                    if (msg.arg2 == 12) {
                        msg.obj = getString(R.string.sign_in_fail);
                    } else if (msg.arg2 == 16) {
                        long lockTime;
                        lockTime = JSONObject.parseObject(msg.obj.toString()).getLongValue("lockTime");

                        SimpleDateFormat sdf = new SimpleDateFormat("MM/dd/yyyy HH:mm");
                        Date dt = new Date(lockTime);
                        String sDateTime = sdf.format(dt);
                        msg.obj = getString(R.string.locked_account, sDateTime);
                    }
                    CommonDialog.showMessageDialog(PPSignInActivity.this, msg);
                }
                break;


            case REQ_GET_TOS_SIGNATURE:
                Logger.debug(TAG, "REQ_GET_TOS_SIGNATURE ERROR");
                CommonDialog.dismissProgressDialog();
                CommonDialog.showMessageDialog(PPSignInActivity.this, msg);
                break;
            case REQ_GET_COUNTRY_INFO:
                CommonDialog.dismissProgressDialog();
                Logger.error(TAG, "REQ_GET_COUNTRY_INFO ERROR");
                // Only arg2 values -2, -5 and -7 show the code 4 error dialog, the same one the
                // sign-in click shows when there is no network. Other codes just close the
                // progress dialog.
                if (msg.arg2 == -2 ||
                        msg.arg2 == -5 ||
                        msg.arg2 == -7) {
                    CommonDialog.showErrorDialog(PPSignInActivity.this, 4);
                }
                break;

            case REQ_USER_INFO:
                CommonDialog.dismissProgressDialog();
                // Same rule as the country info failure above.
                if (msg.arg2 == -2 ||
                        msg.arg2 == -5 ||
                        msg.arg2 == -7) {
                    CommonDialog.showErrorDialog(PPSignInActivity.this, 4);
                }
                break;

            // Registration failure shows the message and stops the chain. The registered flag is
            // set only on success, so the next sign-in registers again.
            case REQ_POST_POSTINSTALLATION_PROCESS:
                CommonDialog.dismissProgressDialog();
                CommonDialog.showMessageDialog(PPSignInActivity.this, msg);
                Logger.debug(TAG, "DEVICE REGISTERATION ERROR");
                break;

            case REQ_DEVICE_REGI_DEFAULT_PARA:
                Logger.debug(TAG, "DEVICE REGISTERATION DEFAULT PARAMETER ERROR");
                CommonDialog.dismissProgressDialog();
                CommonDialog.showMessageDialog(PPSignInActivity.this, msg);
                break;

            case REG_GET_SYSTEM_PROPERTY_TOS:
                Logger.debug(TAG, "REQ_GET_SYSTEM_PROPERTY_TOS ERROR");
                CommonDialog.dismissProgressDialog();
                CommonDialog.showMessageDialog(PPSignInActivity.this, msg);
                break;
            // Cloud settings failure is only logged. The stored device IO values stay as they were
            // and sign-in is not blocked.
            case REQ_GET_CLOUD_SETTINGS:
                Logger.debug(TAG, "REQ_GET_HOST_INFORMATION ERROR");
                break;

            default:
                break;
        }
        msg.recycle();
    }

    //route to next activity after user info request
    private void routeAfterUserInfo() {
        // An unregistered device registers first, named by the stored 'ppc.cameraName::'
        // preference for this device id when present, or else by the system device name. A
        // registered device goes straight to PresenceActivity with result 0 and skips the terms
        // check.
        if (!PPApp.settings.isDeviceRegistered()) {
                //register this android device
                if (PPApp.settings.getPreference("ppc.cameraName::" + AppUtils.getDeviceId(PPSignInActivity.this)) != null) {
                    String sLocalCameraName = PPApp.settings.getPreference("ppc.cameraName::" + AppUtils.getDeviceId(PPSignInActivity.this));
                    deviceService.registerDevice(TAG, "23", "N", sLocalCameraName);
                } else {
                    deviceService.registerDevice(TAG, "23", "N", AppUtils.getDeviceName());
                }
        } else {
            CommonDialog.dismissProgressDialog();

            setResult(0);
            Intent i = new Intent(PPSignInActivity.this, PresenceActivity.class);
            startActivity(i);
            finish();
        }
    }

    //prepare default location
    private void addDefaultLocation(){
        // Builds a location whose name is "home". The catch only logs, and the location is sent to
        // the session manager either way.
        JSONObject jsoLocation = new JSONObject();

        try {
            jsoLocation.put("name", "home");
        } catch (Exception e) {
            Logger.error(TAG, "Error updating location: " + e);
        }
        UserSessionManager.getInstance().addLocation(jsoLocation);
    }

    //show alert  dialog
    private void showAlertDialog(final String sMessage, String stitle){
        // Not cancelable, so it closes only through its OK button, whose listener does nothing
        // beyond closing it. The title is set from R.string.title_error after the dialog is
        // created.
        AlertDialog.Builder alt_bld = new AlertDialog.Builder(PPSignInActivity.this);
        alt_bld.setMessage(sMessage).setCancelable(false)
                .setPositiveButton(getString(R.string.alert_common_okay),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                            }
                        });
        AlertDialog alert = alt_bld.create();
        alert.setTitle(R.string.title_error);
        alert.show();
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
    }
}
