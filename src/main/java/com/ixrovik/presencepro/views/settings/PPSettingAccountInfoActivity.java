/*
 * Runs the account settings screen. It loads the user's details from the server and fills the form
 * with them. The user can edit e-mail, names and phone, change the password, switch anonymous
 * messaging, and pick a time format and time zone. The activity is its own ResponseListener, and
 * one ResponseHandler is registered with the session, config and device managers under TAG.
 * Replies arrive in onSuccess and onFailure, keyed by request id, and some replies start the next
 * request in a chain. The String fields mirror the edit boxes and are read when an update is sent
 * and when its success is applied.
 */
package com.ixrovik.presencepro.views.settings;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Message;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.text.method.PasswordTransformationMethod;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.TextView.OnEditorActionListener;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.alibaba.fastjson.JSONException;
import com.alibaba.fastjson.JSONObject;
import com.ixrovik.innogy.R;
import com.ixrovik.presencepro.PPApp;
import com.ixrovik.presencepro.util.Logger;
import com.ixrovik.presencepro.views.PPRegisterOrSigninActivity;
import com.ixrovik.presencepro.views.rules.PPRuleTimeZoneActivity;
import com.ixrovik.virtuoso.AppUtils;
import com.ixrovik.virtuoso.listeners.ResponseListener;
import com.ixrovik.virtuoso.managers.ConfigManager;
import com.ixrovik.virtuoso.managers.DeviceStore;
import com.ixrovik.virtuoso.managers.UserSessionManager;
import com.ixrovik.virtuoso.models.PPUserInfoModel;
import com.ixrovik.virtuoso.models.PPUserModel;
import com.ixrovik.virtuoso.requests.ResponseHandler;

import java.util.TimeZone;
import java.util.regex.Pattern;

public class PPSettingAccountInfoActivity extends Activity implements ResponseListener {

    /**
     * Used both as the log tag and as the key under which the handler is registered, unregistered
     * and requests are tagged, so all three uses must share this exact string.
     */
    private static final String TAG = PPSettingAccountInfoActivity.class.getSimpleName();

    // password pattern
    private Pattern passwordPattern = Pattern.compile("^.{8,}$"); // at least 8 characters long

    /**
     * Plain layouts are rows that react to taps; the *CancelLayout views are the tap targets that
     * clear their matching edit box.
     */
    private RelativeLayout emailLayout = null, firstNameLayout = null, lastNameLayout = null, passwordLayout = null,
            newPasswordLayout = null, oldPasswordLayout = null, againPasswordLayout = null, emailCancelLayout = null,
            firstNameCancelLayout = null, lastNameCancelLayout = null, phoneNumberCancelLayout = null,
            timeZoneLayout = null, timeFormatLayout = null, messagingLayout = null;
    /**
     * Holds the old, new and repeat password boxes; it is made visible when the password row is
     * tapped.
     */
    private LinearLayout newPasswordContainer = null;
    private EditText emailEdit = null, firstNameEdit = null, lastNameEdit = null, phoneNumberEdit = null,
            oldPasswordEdit = null, newPasswordEdit = null, againPasswordEdit = null;
    private TextView timeFormatText = null, timeZoneText = null, messagingStatusText = null;
    private Button cancelButton = null, saveButton = null;
    private ToggleButton anonymousToggle = null, dialogAnonymousToggle = null;
    private TextView emailIcon = null, firstNameIcon = null, lastNameIcon = null, phoneNumberIcon = null,
            timeZoneIcon = null, timeFormatIcon = null, passwordIcon = null;
    private ImageView emailCancelIcon = null, firstNameCancelIcon = null, lastNameCancelIcon = null,
            phoneNumberCancelIcon = null;
    /**
     * Mirrors of the edit boxes, kept current by the text watchers and re-read in saveUserInfo.
     * anonymous holds the text "true" or "false" once a toggle is tapped, and stays null until
     * then.
     */
    private String confirmPassword = null, oldPassword = null, newPassword = null, userEmail = null, firstName = null,
            lastName = null, phoneNumber = null, timezoneId = null, anonymous = null;
    private PPUserInfoModel userInfoModel;
    
    private PPUserModel userModel = null;
    
    private LinearLayout backgroundLayout;
    
    // passwordEditOpened: the fields for changing the password are shown
    private boolean blockUpdate = false, passwordEditOpened = false;
    
    private AlertDialog.Builder anonymousDialogBuilder;
    /**
     * Kept so a successful user update can cancel the anonymous-messaging dialog if it is still
     * showing.
     */
    private AlertDialog anonymousDialog;
    
    /**
     * A single handler built around this activity as its listener, shared by all three managers
     * below.
     */
    private final ResponseHandler responseHandler = new ResponseHandler(this);
    private final UserSessionManager sessionManager = UserSessionManager.getInstance();
    private final ConfigManager configManager = ConfigManager.getInstance();
    private final DeviceStore deviceStore = DeviceStore.getInstance();
    
    /**
     * 0 means 12-hour and 1 means 24-hour; it matches the item order in showTimeFormatDialog and
     * preselects that item.
     */
    private int timeFormatIndex = 0;
    /**
     * Set in onCreate and used for dialogs, intents and resources; it is null before onCreate
     * runs.
     */
    private Context context = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Window features must be requested before setContentView adds content, so this order is
        // required.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.setting_account_info);
        context = this;

        // Looks up views and wires listeners, then starts the first user-info request.
        initViews();
    }

    @Override
    protected void onPause() {
        super.onPause();
        sessionManager.unregisterHandler(TAG);
        configManager.unregisterHandler(TAG);
        deviceStore.unregisterHandler(TAG);
    }

    @Override
    protected void onResume() {
        super.onResume();
        sessionManager.registerHandler(responseHandler, TAG);
        configManager.registerHandler(responseHandler, TAG);
        deviceStore.registerHandler(responseHandler, TAG);
    }

    /**
     * Binds every view and sets its initial look. It attaches click, editor-action and text-change
     * listeners, then registers the handler and asks for user info. The reply with id 121 fills
     * the remaining fields through showUserInfo.
     */
    public void initViews() {
        // One transformation instance is shared by all three password boxes, so their text is
        // drawn masked.
        PasswordTransformationMethod PassWtm = new PasswordTransformationMethod();

        emailLayout = (RelativeLayout) findViewById(R.id.layout_accountinfo_mail);
        emailEdit = (EditText) findViewById(R.id.et_account_email);
        // The stored e-mail appears at once; showUserInfo may replace it when the server reply
        // arrives.
        emailEdit.setText(PPApp.m_sharedPresence.getUserEmail());
        // Puts the cursor after the last character.
        emailEdit.setSelection(emailEdit.length());

        firstNameLayout = (RelativeLayout) findViewById(R.id.layout_accountinfo_firstname);
        firstNameEdit = (EditText) findViewById(R.id.et_account_firstname);
        lastNameLayout = (RelativeLayout) findViewById(R.id.layout_accountinfo_lastname);
        lastNameEdit = (EditText) findViewById(R.id.et_account_lastname);
        phoneNumberEdit = (EditText) findViewById(R.id.et_account_phonenumber);
        timeFormatLayout = (RelativeLayout) findViewById(R.id.layout_accountinfo_timeformat);
        // Top/bottom backgrounds make the time-zone and time-format rows look like one grouped
        // block.
        timeFormatLayout.setBackgroundResource(R.drawable.list_bg_bottom);
        timeZoneLayout = (RelativeLayout) findViewById(R.id.layout_accountinfo_timezone);
        timeZoneLayout.setBackgroundResource(R.drawable.list_bg_top);
        
        messagingStatusText = (TextView)findViewById(R.id.tv_messaging_status);
        
        timeFormatText = (TextView) findViewById(R.id.tv_account_timeformat);
        timeZoneText = (TextView) findViewById(R.id.tv_account_timezone);
        passwordLayout = (RelativeLayout) findViewById(R.id.layout_accountinfo_pw);
        passwordLayout.setBackgroundResource(R.drawable.list_bg_top_bottom);
        oldPasswordLayout = (RelativeLayout) findViewById(R.id.layout_old_pw);
        oldPasswordEdit = (EditText) findViewById(R.id.et_old_pw);
        oldPasswordEdit.setHint(R.string.account_old_pw);
        oldPasswordEdit.setTransformationMethod(PassWtm);
        // The text class combined with the password variation keeps the keyboard from suggesting
        // or remembering what is typed.
        oldPasswordEdit.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        newPasswordLayout = (RelativeLayout) findViewById(R.id.layout_new_pw);
        newPasswordEdit = (EditText) findViewById(R.id.et_new_pw);
        newPasswordEdit.setHint(R.string.account_new_pw);
        newPasswordEdit.setTransformationMethod(PassWtm);
        newPasswordEdit.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        againPasswordLayout = (RelativeLayout) findViewById(R.id.layout_again_pw);
        againPasswordEdit = (EditText) findViewById(R.id.et_again_pw);
        againPasswordEdit.setHint(R.string.account_again_pw);
        againPasswordEdit.setTransformationMethod(PassWtm);
        againPasswordEdit.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        emailCancelLayout = (RelativeLayout) findViewById(R.id.layout_email_cancel);
        emailCancelIcon = (ImageView) findViewById(R.id.iv_email_cancel);
        firstNameCancelLayout = (RelativeLayout) findViewById(R.id.layout_firstname_cancel);
        lastNameCancelLayout = (RelativeLayout) findViewById(R.id.layout_lastname_cancel);
        phoneNumberCancelLayout = (RelativeLayout) findViewById(R.id.layout_phonenumber_cancel);
        messagingLayout = (RelativeLayout) findViewById(R.id.layout_accountinfo_messaging);
        messagingLayout.setBackgroundResource(R.drawable.list_bg_top_bottom);
        firstNameCancelIcon = (ImageView) findViewById(R.id.iv_firstname_cancel);
        lastNameCancelIcon = (ImageView) findViewById(R.id.iv_lastname_cancel);
        phoneNumberCancelIcon = (ImageView) findViewById(R.id.iv_phonenumber_cancel);

        // Icon font glyphs
        emailIcon = (TextView) findViewById(R.id.iv_email);
        emailIcon.setTypeface(PPApp.iconTypeface);
        emailIcon.setText("\uea3d");
        firstNameIcon = (TextView) findViewById(R.id.iv_firstname);
        firstNameIcon.setTypeface(PPApp.iconTypeface);
        firstNameIcon.setText("\uea04");
        lastNameIcon = (TextView) findViewById(R.id.iv_lastname);
        lastNameIcon.setTypeface(PPApp.iconTypeface);
        lastNameIcon.setText("\uea04");
        phoneNumberIcon = (TextView) findViewById(R.id.iv_phonenumber);
        phoneNumberIcon.setTypeface(PPApp.iconTypeface);
        phoneNumberIcon.setText("\uea47");
        timeZoneIcon = (TextView) findViewById(R.id.iv_timezone);
        timeZoneIcon.setTypeface(PPApp.iconTypeface);
        timeZoneIcon.setText("\uea64");
        timeFormatIcon = (TextView) findViewById(R.id.iv_timeformat);
        timeFormatIcon.setTypeface(PPApp.iconTypeface);
        timeFormatIcon.setText("\uea61");
        passwordIcon = (TextView) findViewById(R.id.iv_pw);
        passwordIcon.setTypeface(PPApp.iconTypeface);
        passwordIcon.setText("\uea44");
        
        anonymousToggle = (ToggleButton)findViewById(R.id.tb_anonymous_messaging);
        
        // Every tappable view shares clickListener, which works out the tapped view by comparing
        // references.
        cancelButton = (Button) findViewById(R.id.btncancel);
        cancelButton.setOnClickListener(clickListener);
        firstNameCancelLayout.setOnClickListener(clickListener);
        lastNameCancelLayout.setOnClickListener(clickListener);
        phoneNumberCancelLayout.setOnClickListener(clickListener);
        messagingLayout.setOnClickListener(clickListener);
        timeZoneLayout.setOnClickListener(clickListener);
        timeFormatLayout.setOnClickListener(clickListener);
        saveButton = (Button) findViewById(R.id.btnsave);
        emailCancelLayout.setOnClickListener(clickListener);
        saveButton.setOnClickListener(clickListener);
        passwordLayout.setOnClickListener(clickListener);
        anonymousToggle.setOnClickListener(clickListener);
        
        // The row stays visible until tapped; the click handler then swaps it for
        // newPasswordContainer.
        passwordLayout.setVisibility(View.VISIBLE);
        newPasswordContainer = (LinearLayout) findViewById(R.id.layout_new_pasword);

        userInfoModel = new PPUserInfoModel();
        userModel = new PPUserModel();

        // Remember the e-mail when the user moves on to the next field
        emailEdit.setOnEditorActionListener(new OnEditorActionListener() {

            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Only the "next" IME action copies the value. Returning false leaves the event
                // unconsumed, so the keyboard's default focus move still happens.
                if (actionId == EditorInfo.IME_ACTION_NEXT) {
                    // Places the cursor at the end of the first-name box before focus moves there.
                    firstNameEdit.setSelection(firstNameEdit.length());
                    userEmail = emailEdit.getText().toString();
                    Logger.debug(TAG, "UserMail = " + userEmail);
                }
                return false;
            }
        });

        emailEdit.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Runs on every keystroke, so userEmail follows the box even without an editor
                // action. The clear icon shows only while the text is non-empty.
                userEmail = emailEdit.getText().toString();
                if (userEmail != null) {
                    if (userEmail.equals("")) {
                        emailCancelIcon.setVisibility(View.GONE);
                    } else {
                        emailCancelIcon.setVisibility(View.VISIBLE);
                    }

                }
                Logger.debug(TAG, "Count = " + count);
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        // Remember the first name when the user moves on to the next field
        firstNameEdit.setOnEditorActionListener(new OnEditorActionListener() {

            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_NEXT) {
                    firstName = firstNameEdit.getText().toString();
                    Logger.debug(TAG, "FirstName = " + firstName);
                }
                return false;
            }
        });

        // Remember the last name when the user moves on to the next field
        lastNameEdit.setOnEditorActionListener(new OnEditorActionListener() {

            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_NEXT) {
                    lastName = lastNameEdit.getText().toString();
                    Logger.debug(TAG, "LastName = " + lastName);
                }
                return false;
            }
        });

        // Remember the phone number when the user moves on to the next field
        phoneNumberEdit.setOnEditorActionListener(new OnEditorActionListener() {

            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_NEXT) {
                    phoneNumber = phoneNumberEdit.getText().toString();
                    Logger.debug(TAG, "Phone number = " + phoneNumber);
                }
                return false;
            }
        });

        oldPasswordEdit.setOnEditorActionListener(new OnEditorActionListener() {

            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Copies the text on any editor action, not just "next". saveUserInfo reads the
                // box again before using it.
                oldPassword = oldPasswordEdit.getText().toString();
                return false;
            }
        });

        newPasswordEdit.setOnEditorActionListener(new OnEditorActionListener() {

            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                newPassword = newPasswordEdit.getText().toString();
                return false;
            }
        });

        againPasswordEdit.setOnEditorActionListener(new OnEditorActionListener() {

            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Only the "done" action copies the value. saveUserInfo also reads this box
                // directly.
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    confirmPassword = againPasswordEdit.getText().toString();
                }
                return false;
            }
        });

        firstNameEdit.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Same pattern as the e-mail watcher: the mirror follows each keystroke, and the
                // clear icon hides when the box is empty.
                firstName = firstNameEdit.getText().toString();
                if (firstName != null) {
                    if (firstName.equals("")) {
                        firstNameCancelIcon.setVisibility(View.GONE);
                    } else {
                        firstNameCancelIcon.setVisibility(View.VISIBLE);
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

        lastNameEdit.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                lastName = lastNameEdit.getText().toString();
                if (lastName != null) {
                    if (lastName.equals("")) {
                        lastNameCancelIcon.setVisibility(View.GONE);
                    } else {
                        lastNameCancelIcon.setVisibility(View.VISIBLE);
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

        phoneNumberEdit.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                phoneNumber = phoneNumberEdit.getText().toString();
                if (phoneNumber != null) {
                    if (phoneNumber.equals("")) {
                        phoneNumberCancelIcon.setVisibility(View.GONE);
                    } else {
                        phoneNumberCancelIcon.setVisibility(View.VISIBLE);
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

        backgroundLayout = (LinearLayout)findViewById(R.id.ll_background);
        // In developer mode the screen background is tinted so that mode is visible.
        if(PPApp.m_sharedPresence.isDeveloperMode()) {
        	backgroundLayout.setBackgroundResource(R.color.developer_mode);
        }
        
        // Setup REST request/response.
        sessionManager.registerHandler(responseHandler, TAG);
        configManager.registerHandler(responseHandler, TAG);
        deviceStore.registerHandler(responseHandler, TAG);
        // The reply arrives as id 121 in onSuccess, which fills the form and then asks for the
        // "user-time" property.
        sessionManager.requestUserInfo(TAG, null, null);
        
    }

    OnClickListener clickListener = new OnClickListener() {
        @SuppressLint("NewApi")
        @Override
        public void onClick(View v) {
            // Opens password editing: the row hides, the three boxes appear, the old-password box
            // gets focus and the soft keyboard, and the flag makes saveUserInfo validate passwords
            // from now on.
            if (v == passwordLayout) {
                passwordLayout.setVisibility(View.GONE);
                newPasswordContainer.setVisibility(View.VISIBLE);
                oldPasswordEdit.requestFocus();
                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.showSoftInput(oldPasswordEdit, 0);
                passwordEditOpened = true;
            } else if (v == cancelButton) {
                finish();
            } else if (v == saveButton) {
                saveUserInfo();
            } else if (v == emailCancelLayout) {
                // Setting empty text also fires the e-mail watcher. The mirror and icon are then
                // set directly, and the keyboard is offered so a new address can be typed.
                emailEdit.setText("");
                userEmail = emailEdit.getText().toString();
                Logger.debug(TAG, "UserMail = " + userEmail);
                emailCancelIcon.setVisibility(View.GONE);
                
                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.showSoftInput(emailEdit, 0);
            } else if (v == firstNameCancelLayout) {
                // Clearing a box only empties it; nothing is saved until Save or a toggle is
                // tapped.
                firstNameEdit.setText("");
                firstNameCancelIcon.setVisibility(View.GONE);
            } else if (v == lastNameCancelLayout) {
                lastNameEdit.setText("");
                lastNameCancelIcon.setVisibility(View.GONE);
            } else if (v == phoneNumberCancelLayout) {
                phoneNumberEdit.setText("");
                phoneNumberCancelIcon.setVisibility(View.GONE);
            } else if (v == timeFormatLayout) {
                showTimeFormatDialog();
            } else if (v == timeZoneLayout) {
                // Opens the time-zone picker with the current zone. onActivityResult reacts to
                // result code 2124 and does not look at request code 1111.
                Intent it = new Intent(context, PPRuleTimeZoneActivity.class);
                it.putExtra("setting_timezone", true);
                it.putExtra("timezoneId", sessionManager.getUserInfo().stimezoneId);
                startActivityForResult(it, 1111);
            } else if (v == anonymousToggle) {
            	// Tapping the toggle saves straight away with the new state as text. saveUserInfo
            	// runs all of its checks, so an open, invalid password form can stop the save.
            	if(anonymousToggle.isChecked()) {
            		anonymous = "true";
            		saveUserInfo();
            	} 
            	else {
            		anonymous = "false";
            		saveUserInfo();
            	}
            }else if (v == messagingLayout) {
            	showAnonymousMessagingDialog();
            }else if (v == dialogAnonymousToggle) {
            	if(dialogAnonymousToggle.isChecked()) {
            		anonymous = "true";
            		saveUserInfo();
            	} 
            	else {
            		anonymous = "false";
            		saveUserInfo();
            	}
            }
        }

    };

    @Override
    public void onBackPressed() {
        // Leaves without saving and without asking about unsaved edits.
        finish();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // 2124: a time zone was picked
        if (resultCode == 2124) {
            timezoneId = TimeZone.getDefault().getID();
            // The picked zone comes back in the "TIMEZONE" extra of the result intent.
            timezoneId = data.getStringExtra("TIMEZONE");
            Logger.debug(TAG, "Timezone ID = " + timezoneId);
            // Setup REST request/response.
            sessionManager.registerHandler(responseHandler, TAG);
            // When the update succeeds (id 126), user info is fetched again, so showUserInfo
            // refreshes the time-zone label.
            updateLocationTimezone();
        }
    }

    /**
     * Validates the form and sends the update. With the password boxes closed it sends at once.
     * With them open, checks run in order and the first failing one shows a dialog: old "abc" vs
     * stored "xyz" gives password_not_correct; old "", new and repeat "abcdefgh" gives
     * provide_current_password; correct old, new "abcdefgh", repeat "abcdefgx" gives
     * password_not_match; correct old, new and repeat "short" gives pw_empty_message; correct old,
     * new and repeat "abcdefgh" sends.
     */
    private void saveUserInfo() {

        if (!this.blockUpdate) {

            userEmail = emailEdit.getText().toString();
            firstName = firstNameEdit.getText().toString();
            lastName = lastNameEdit.getText().toString();

            // Only spaces and newlines are removed before the empty check, so "  \n" counts as
            // empty while a tab does not.
            if (userEmail.replace(" ", "").replace("\n", "").equals("")) {
                showAlertDialog(getString(R.string.empty_email), getString(R.string.title_error));
            } else {
                // Read before branching, so the closed-password path also sends the current text
                // of the repeat box.
                confirmPassword = againPasswordEdit.getText().toString();
                Logger.debug(TAG, "FirstName = " + firstName);
                Logger.debug(TAG, "LastName = " + lastName);

                Logger.debug(TAG, "before = " + PPApp.m_sharedPresence.getUserName());

                oldPassword = oldPasswordEdit.getText().toString();
                newPassword = newPasswordEdit.getText().toString();

                if (!passwordEditOpened) {
                	sendUserUpdate();
                } else if (oldPassword != null && oldPassword.equals(PPApp.m_sharedPresence.getUserPwd()) == false && oldPassword.isEmpty() == false) {
                    if (isBlank(oldPassword)) {
                        showAlertDialog(getString(R.string.user_account_data_error), getString(R.string.title_error));
                    } else {
                        showAlertDialog(getString(R.string.password_not_correct), getString(R.string.title_error));
                    }
                }
                else if(oldPassword.isEmpty() == true && newPassword.isEmpty() == false && confirmPassword.isEmpty() == false) {
                	showMessageDialog(getString(R.string.provide_current_password));
                }
                else if(newPassword != null && newPassword.equals(confirmPassword) == false && newPassword.isEmpty() == false) {
                    showAlertDialog(getString(R.string.password_not_match), getString(R.string.title_error));
                }
                else if (passwordPattern.matcher(newPassword).matches()==false && passwordEditOpened == true) {
                    showMessageDialog(getString(R.string.pw_empty_message));
                } else if (newPassword != null && confirmPassword != null && newPassword.equals(confirmPassword) && oldPassword.equals(PPApp.m_sharedPresence.getUserPwd())) {
                    // Reached only when the old password matches the stored one and the two new
                    // entries agree. Whitespace-only entries such as "        " pass the pattern
                    // but are rejected here.
                    if (isBlank(newPassword) || isBlank(confirmPassword)) {
                        showAlertDialog(getString(R.string.user_account_data_error), getString(R.string.title_error));
                    } else {
                    	sendUserUpdate();
                    }
                }
            }
        }
    }
    
    private void sendUserUpdate() {
    	// The e-mail is sent as both "username" and "email". The password comes from the repeat
    	// box and is also passed separately to the request. phone and anonymous carry the mirror
    	// values as they stand, so anonymous is null until a toggle is tapped.
    	JSONObject jsonObj = new JSONObject();
    	jsonObj.put("username", userEmail);
    	jsonObj.put("password", confirmPassword);
    	jsonObj.put("firstName", firstName);
    	jsonObj.put("lastName", lastName);
    	jsonObj.put("email", userEmail);
    	jsonObj.put("phone",  phoneNumber);
    	jsonObj.put("anonymous", anonymous);
    	sessionManager.requestUserUpdate(TAG, PPApp.m_sharedPresence.getUserId(), confirmPassword, jsonObj);
    }

    /**
     * Runs after a successful user update (id 122) to copy the sent values into local storage and
     * the session's user info. It needs saveUserInfo to have set userEmail, firstName, lastName
     * and confirmPassword first, because each is checked with isEmpty().
     */
    private void applyUpdatedUserInfo() {
        Logger.debug(TAG, "REQ_UPDATE_USER_INFO SUCCESS");
        Logger.debug(TAG, "after = " + PPApp.m_sharedPresence.getUserName());

        // The e-mail is stored only when non-empty, which keeps a stored address from being
        // blanked.
        if (!userEmail.isEmpty()) {
            PPApp.m_sharedPresence.setUserEmail(userEmail);
        }

        if (!firstName.isEmpty()) {
            PPApp.m_sharedPresence.setUserFirstName(firstName);
            sessionManager.getUserInfo().sUserFirstName = firstName;
            Logger.debug(TAG, "updated FirstName = " + firstName);
        } else if (firstName.isEmpty()) {
            PPApp.m_sharedPresence.setUserFirstName(firstName);
            sessionManager.getUserInfo().sUserFirstName = "";
        }

        if (!lastName.isEmpty()) {
            PPApp.m_sharedPresence.setUserLastName(lastName);
            sessionManager.getUserInfo().sUserLastName = lastName;
            Logger.debug(TAG, "updated LastName = " + lastName);
        } else if (lastName.isEmpty()) {
            PPApp.m_sharedPresence.setUserLastName(lastName);
            sessionManager.getUserInfo().sUserLastName = "";
        }

        // The password and the changed flag are stored only when a new password was entered.
        if (!confirmPassword.isEmpty()) {
            PPApp.m_sharedPresence.setUserPwd(confirmPassword);
            PPApp.m_sharedPresence.setPasswordChanged(true);
        }

        Logger.debug(TAG, "UserEmail =" + PPApp.m_sharedPresence.getUserEmail());
    }

    /**
     * On a reply with id 110 this stores the e-mail and the repeat-box password, turns auto-login
     * on, and clears the changed flag that applyUpdatedUserInfo may have set.
     */
    private void storeSignInInfo() {
        PPApp.m_sharedPresence.setUserEmail(userEmail);
        PPApp.m_sharedPresence.setAutoLogin(true);
        PPApp.m_sharedPresence.setPasswordChanged(false);
        PPApp.m_sharedPresence.setUserPwd(confirmPassword);
    }

    /**
     * Handles a successful response.
     *
     * @param in_reqId
     *     The request id.
     * @param in_errorId
     *     The first message argument.
     * @param in_statusCode
     *     The status code.
     * @param in_response
     *     The response object.
     * @param in_sTag
     *     The response tag.
     */
    @Override
    public void onSuccess(final int in_reqId, final int in_errorId, final int in_statusCode, final Object in_response, String in_sTag) {

        // The message only packages the reply so case 201 can read obj. It is never sent and is
        // recycled at the end, so it must not be used after that.
        Message msg = responseHandler.obtainMessage(in_reqId, in_errorId, in_statusCode, in_response);

        switch (in_reqId) {
            // Chains in this switch: 121 fills the form and then requests "user-time"; that reply,
            // 201, sets the time format and requests devices; 203 requests "user-time" again so
            // the label refreshes; 126 requests user info again.
            case 110:
                storeSignInInfo();
                Logger.debug(TAG, "REQ_PUT_UPDATE_USER_INFO SUCCESS");
                break;
            case 203:
                configManager.requestUserProperty(TAG, "user-time");
                Logger.debug(TAG, "REQ_PUT_UPDATE_USER_PROPERTY SUCCESS");
                break;
            case 121:
            	showUserInfo();
                configManager.requestUserProperty(TAG, "user-time");
                Logger.debug(TAG, "REQ_GET_USER_INFO SUCCESS");
                break;
            case 126:
                sessionManager.requestUserInfo(TAG, null, null);
                Logger.debug(TAG, "REQ_PUT_UPDATE_LOCATION SUCCESS");
                break;
            case 201:
                // The property value is cast to String; null or any value other than "24" shows
                // 12-hour.
                String format = (String) msg.obj;
                showTimeFormat(format);
                deviceStore.requestDevices(TAG);
                break;
            case 122:
            	// Closes the dialog in case the update came from the dialog's own toggle.
            	if(anonymousDialog != null && anonymousDialog.isShowing()) {
            		anonymousDialog.cancel();
            	}
            	// Fetches user info again so the form shows what the server now holds.
            	sessionManager.requestUserInfo(TAG, null, null);
            	
                applyUpdatedUserInfo();
                
                // Logs in again only when a new password was entered, using the e-mail and that
                // password.
                if (userEmail != null && confirmPassword != null && !confirmPassword.isEmpty()) {
                    sessionManager.requestLogin(TAG, userEmail, confirmPassword, "-1");
                }

                showAlertDialog(getString(R.string.update_message), getString(R.string.updated));
                // Drops the keyboard after the confirmation dialog is shown.
                hideKeyboard();
                Logger.debug(TAG, "REQ_PUT_UPDATE_USER_INFO SUCCESS");
                
                break;
            default:
                break;
        }
        msg.recycle();
    }

    /**
     * Handles a failed response.
     *
     * @param in_reqId
     *     The request id.
     * @param in_errorId
     *     The first message argument.
     * @param in_statusCode
     *     The status code.
     * @param in_response
     *     The response object.
     * @param in_sTag
     *     The response tag.
     */
    @Override
    public void onFailure(final int in_reqId, final int in_errorId, final int in_statusCode, final Object in_response, String in_sTag) {
        // Same message packaging as onSuccess. Most failures are only logged; the user-info (121)
        // and user-update (122) failures with status 2 open the sign-in screen and close this one.
        Message msg = responseHandler.obtainMessage(in_reqId, in_errorId, in_statusCode, in_response);
        switch (in_reqId) {
            case 110:
                Logger.error(TAG, "REQ_PUT_UPDATE_USER_INFO FAILURE");
                break;
            case 203:
                Logger.error(TAG, "REQ_PUT_UPDATE_USER_PROPERTY FAILURE");
                break;
            case 201:
                Logger.error(TAG, "REQ_GET_USER_PROPERTIES FAILURE");
                break;
            case 121:
            	if (in_statusCode == 2) {
            		// The toast uses the application context so it outlives this activity, which
            		// finishes right after.
            		String errorMsg = AppUtils.getErrorMessage(in_statusCode);
                    Toast.makeText(PPApp.appContext, errorMsg, Toast.LENGTH_LONG).show();
                    Intent intent = new Intent(PPApp.appContext, PPRegisterOrSigninActivity.class);
                    startActivity(intent);
                    finish();
                }
                Logger.error(TAG, "REQ_GET_USER_INFO FAILURE");
                break;
            case 126:
                Logger.error(TAG, "REQ_PUT_UPDATE_LOCATION SUCCESS");
                break;
            case 122:
            	if (in_statusCode == 2) {
                    Intent intent = new Intent(PPApp.appContext, PPRegisterOrSigninActivity.class);
                    startActivity(intent);
                    finish();
                } else if(in_statusCode == 20 && in_response != null) {
                	showAlertDialog(in_response.toString(), null);
                	
                }
            	Logger.error(TAG, "REQ_PUT_UPDATE_USER_INFO FAILURE"); 
            	break;    	
            default:
                break;
        }
        msg.recycle();

    }

    /**
     * Copies the session's user info into the form. Each text field is filled only when its value
     * is non-empty, otherwise its clear icon is shown. Setting text fires the watchers, which
     * update the mirror strings and icon visibility.
     */
    private void showUserInfo() {
        if (sessionManager.getUserInfo().sUserInfoName != null && !sessionManager.getUserInfo().sUserInfoName.equals("")) {
            emailEdit.setText(sessionManager.getUserInfo().sUserInfoName);
        } else {
            emailCancelIcon.setVisibility(View.VISIBLE);
        }
        if (sessionManager.getUserInfo().sUserFirstName != null && !sessionManager.getUserInfo().sUserFirstName.equals("")) {
            firstNameEdit.setText(sessionManager.getUserInfo().sUserFirstName);
        } else {
            firstNameCancelIcon.setVisibility(View.VISIBLE);
        }

        if (sessionManager.getUserInfo().sUserLastName != null && !sessionManager.getUserInfo().sUserLastName.equals("")) {
            lastNameEdit.setText(sessionManager.getUserInfo().sUserLastName);
        } else {
            lastNameCancelIcon.setVisibility(View.VISIBLE);
        }

        if (sessionManager.getUserInfo().sPhoneNumber != null && !sessionManager.getUserInfo().sPhoneNumber.equals("")) {
            phoneNumberEdit.setText(sessionManager.getUserInfo().sPhoneNumber);
        } else {
            // Unlike the other fields, an empty phone number leaves its clear icon invisible while
            // still taking layout space.
            phoneNumberCancelIcon.setVisibility(View.INVISIBLE);
        }

        // The time-zone label is left as it is when the session has no zone id.
        if (sessionManager.getUserInfo().stimezoneId != null) {
            timeZoneText.setText(sessionManager.getUserInfo().stimezoneId);
        }
        if(sessionManager.getUserInfo().bAnonymous) {
        	// setChecked does not fire the OnClickListener, so showing the state here does not
        	// start a save.
        	anonymousToggle.setChecked(true);
        	messagingStatusText.setText(context.getResources().getString(R.string.anonymous_messaging_anonymous));
        }
        else {
        	anonymousToggle.setChecked(false);
        	messagingStatusText.setText(context.getResources().getString(R.string.anonymous_messaging_public));
        }
    }
    
    
    /**
     * Builds a new dialog and view on every call, so dialogAnonymousToggle always points at the
     * latest dialog's toggle. Its state comes from the session's bAnonymous, and taps on it go
     * through clickListener.
     */
    private void showAnonymousMessagingDialog() {
    	anonymousDialogBuilder = new AlertDialog.Builder(context);
    	
    	View viewDialog = LayoutInflater.from(context).inflate(R.layout.layout_anonymous_messaging_dialog, null);
    	dialogAnonymousToggle = (ToggleButton)viewDialog.findViewById(R.id.tb_anonymous_setting);
    	dialogAnonymousToggle.setOnClickListener(clickListener);

        if (sessionManager.getUserInfo().bAnonymous) {
            dialogAnonymousToggle.setChecked(true);
        } else {
            dialogAnonymousToggle.setChecked(false);
        }
    	
    	anonymousDialogBuilder.setView(viewDialog);
    	// The cancel button's listener does nothing itself; the dialog is still dismissed by the
    	// button press.
    	anonymousDialogBuilder.setNegativeButton(android.R.string.cancel, dialogClickListener);
    	// Stored so onSuccess can close it after an update.
    	anonymousDialog = anonymousDialogBuilder.create();
    	anonymousDialog.show();
    }
    
    /**
     * Maps the "user-time" value to the label, timeFormatIndex and a per-user cache: "24" gives
     * 24-hour and index 1; null, "12" or any other text gives 12-hour and index 0.
     */
    private void showTimeFormat(final String format) {
        if (format == null) {
            timeFormatText.setText(R.string.twelve_hour);
            timeFormatIndex = 0;
            PPApp.m_sharedPresence.setTimeFormat(PPApp.m_sharedPresence.getUserId(), "12");
        } else {
            if (format.equals("24")) {
                timeFormatText.setText(R.string.twenty_four_hour);
                timeFormatIndex = 1;
                PPApp.m_sharedPresence.setTimeFormat(PPApp.m_sharedPresence.getUserId(), "24");
            } else {
                timeFormatText.setText(R.string.twelve_hour);
                timeFormatIndex = 0;
                PPApp.m_sharedPresence.setTimeFormat(PPApp.m_sharedPresence.getUserId(), "12");
            }
        }
    }

    /**
     * Empty on purpose; used only as the cancel button of the anonymous-messaging dialog.
     */
    DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int id) {
        }
    };
    
     /**
      * Shows a single-choice list of 12-hour and 24-hour with the current index preselected.
      * Picking an item writes timeFormatIndex at once, before Save is pressed.
      */
     private void showTimeFormatDialog() {

        AlertDialog.Builder ab = new AlertDialog.Builder(context);
        String item1 = getString(R.string.twelve_hour);
        String item2 = getString(R.string.twenty_four_hour);

        ab.setTitle(R.string.select_time_format);

        String[] items = { item1, item2 };
        ab.setSingleChoiceItems(items, timeFormatIndex, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {

                timeFormatIndex = whichButton;
                Logger.debug(TAG, "whichButton = " + timeFormatIndex);
            }
        }).setPositiveButton(R.string.button_save, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {

                Logger.debug(TAG, "ok whichButton = " + timeFormatIndex);
                // Save sends the chosen value and caches it locally. The server's success (id 203)
                // leads to "user-time" being fetched again, and that reply (201) updates the label
                // through showTimeFormat.
                if (timeFormatIndex == 0) {
                    configManager.requestUpdateUserProperty(TAG, "user-time", "12");
                     PPApp.m_sharedPresence.setTimeFormat(PPApp.m_sharedPresence.getUserId(), "12");
                } else if (timeFormatIndex == 1) {
                    configManager.requestUpdateUserProperty(TAG, "user-time", "24");
                    PPApp.m_sharedPresence.setTimeFormat(PPApp.m_sharedPresence.getUserId(), "24");
                }
            }
        }).setNegativeButton(R.string.alert_common_cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {

            	
            }
        });
        ab.show();
    }

    /**
     * Sends a location update shaped as {"timezone":{"id":timezoneId}}. A success reply (id 126)
     * makes onSuccess fetch the user info again.
     */
    private void updateLocationTimezone() {
        JSONObject locationJSON = new JSONObject();
        JSONObject locationTimezoneJSON = new JSONObject();

        try {
            locationTimezoneJSON.put("id", timezoneId);
            locationJSON.put("timezone", locationTimezoneJSON);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        sessionManager.requestLocationUpdate(locationJSON);
    }

    /**
     * True only for a non-null string that is empty after trimming: "   " and "" give true, while
     * "a " and null give false.
     */
    public boolean isBlank(String sCheck) {
        return sCheck != null && sCheck.trim().isEmpty();
    }

    /**
     * Untitled, non-cancelable dialog with one dismiss button; used for password-rule messages.
     */
    private void showMessageDialog(String sMessage) {
        AlertDialog.Builder alt_bld = new AlertDialog.Builder(this);
        alt_bld.setMessage(sMessage).setCancelable(false)
                .setPositiveButton(getString(R.string.dismiss), new DialogInterface.OnClickListener() {

                    public void onClick(DialogInterface dialog, int id) {
                    }
                });
        AlertDialog alert = alt_bld.create();
        alert.show();
    }

    /**
     * Non-cancelable dialog with an OK button. The title is set only when stitle is not null, as
     * in the status-20 failure case.
     */
    private void showAlertDialog(String sMessage, String stitle) {
        AlertDialog.Builder alt_bld = new AlertDialog.Builder(this);
        alt_bld.setMessage(sMessage).setCancelable(false)
                .setPositiveButton(getString(R.string.alert_common_okay), new DialogInterface.OnClickListener() {

                    public void onClick(DialogInterface dialog, int id) {
                    }
                });
        AlertDialog alert = alt_bld.create();
        if (stitle != null)
            alert.setTitle(stitle);
        alert.show();
    }

    /**
     * Android calls this only for configuration changes the activity is declared to handle itself.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // get title bar layout component
        RelativeLayout m_rlTitleBar = (RelativeLayout) findViewById(R.id.rl_setting_account_titlebar);
        // The params object is changed in place: 52 dp in landscape and 54 dp in portrait. Any
        // other orientation leaves the height as it was.
        LinearLayout.LayoutParams titleCtr = (LinearLayout.LayoutParams) m_rlTitleBar.getLayoutParams();
        PasswordTransformationMethod PassWtm = new PasswordTransformationMethod();
        
        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            titleCtr.height = AppUtils.dpToPixels(this, 52.0);
        } else if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
            titleCtr.height = AppUtils.dpToPixels(this, 54.0);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    /**
     * Takes the window token from the focused view, so it expects some view to hold focus when
     * called.
     */
    private void hideKeyboard() {
        InputMethodManager inputManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        inputManager.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
    }
}
