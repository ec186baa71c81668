/*
 * Registration screen that checks an email and password, posts a new user with an operation token,
 * then signs the terms of service and opens the terms screen. On creation it asks the server
 * managers for host information and an operation token. Results come back through onSuccess and
 * onFailure, keyed by request id. The order is: a token must arrive before posting; a successful
 * post (120) starts terms signing; a successful signing (134) sets result 0 and finishes. The
 * token, email, password and retryPending fields are shared between the input listeners and these
 * callbacks.
 */
package com.ixrovik.presencepro.views;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.text.method.PasswordTransformationMethod;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ixrovik.innogy.R;
import com.ixrovik.presencepro.CommonDialog;
import com.ixrovik.presencepro.PPApp;
import com.ixrovik.presencepro.util.Logger;
import com.ixrovik.presencepro.views.settings.PPSettingPrivacyPolicyActivity;
import com.ixrovik.presencepro.views.settings.PPSettingTermsOfUseActivity;
import com.ixrovik.virtuoso.AppUtils;
import com.ixrovik.virtuoso.listeners.ResponseListener;
import com.ixrovik.virtuoso.managers.ConfigManager;
import com.ixrovik.virtuoso.managers.DeviceManager;
import com.ixrovik.virtuoso.managers.ServerManager;
import com.ixrovik.virtuoso.managers.UserSessionManager;
import com.ixrovik.virtuoso.models.PPConnectionSettingsModel;
import com.ixrovik.virtuoso.models.PPOperationTokenModel;
import com.ixrovik.virtuoso.requests.ResponseHandler;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

/**
 * <pre>
 * com.ixrovik.presencepro.views
 *   |_ PPRegisterActivity.java
 * </pre>
 * desc   : 회원가입 화면
 */
public class PPRegisterActivity extends Activity implements ResponseListener{

	/**
	 * TAG is both the log tag and the key passed with every manager request and handler
	 * registration, so onPause can unregister by the same value.
	 */
	private static final String TAG = PPRegisterActivity.class.getSimpleName();

    // pattern for password
    private Pattern passwordPattern = Pattern.compile("^.{8,}$");

    // views
    private Context context;
    /**
     * Both fields are read again at every submit; the email field is also read on every text
     * change.
     */
    private EditText emailEdit = null;
    private EditText passwordEdit = null;

    private LinearLayout backgroundLayout;
    private TextView tvRegisterOne;
    private TextView tvRegisterTwo;
    private TextView tvRegisterThree;

    /**
     * email and password hold the values read at the last submit, and onSuccess for request 120
     * saves them to settings. email is also overwritten on each email edit and by the cancel
     * button.
     */
    private String password = null;
    private String email = null;
    /**
     * Refreshed from the session manager at each submit and on every successful token response; a
     * null value blocks registration with the invalid-token alert.
     */
    private String token = null;
    private PPOperationTokenModel operationToken = null;

    /**
     * Welcome and developer buttons both just close the screen; developer mode decides which one
     * is visible.
     */
    private Button welcomeButton = null;
    private Button registerButton = null;
    private Button developerButton = null;

    private RelativeLayout emailLayout = null;
    private RelativeLayout passwordLayout = null;

    private RelativeLayout emailCancelLayout = null;

    /**
     * These two layouts are links to the terms of use and privacy policy. The text watchers show
     * them only while both fields hold text, and hide the three intro texts then.
     */
    private LinearLayout tabLineOneLayout = null;
    private LinearLayout tabLineTwoLayout = null;

    // connection settings returned by the server
    private List<PPConnectionSettingsModel> connectionSettings = null;

    // handlers
    private ResponseHandler handler = new ResponseHandler(this);

    // managers
    private UserSessionManager manager = UserSessionManager.getInstance();
    /**
     * Each singleton manager gets this activity's handler in onResume and loses it in onPause.
     */
    private ServerManager connectionManager = ServerManager.getInstance();
    private DeviceManager deviceManager = DeviceManager.getInstance();
    /**
     * Used only to sign the terms after a successful registration.
     */
    private ConfigManager termsManager = ConfigManager.getInstance();

    /**
     * Set when the user confirms a retry after a failed registration. While set, the next token
     * response (success or failure) clears it, and a success also closes the retry's progress
     * dialog.
     */
    private boolean retryPending = false;


	/* ===============================================================
	 * ::Activity Overrides
	 * ===============================================================*/

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// requestWindowFeature must run before setContentView, or the window throws because
		// content was already added.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.register);

		context = this;

		emailLayout = (RelativeLayout)findViewById(R.id.layout_register_email);
		// Rounded top and bottom backgrounds make the email and password boxes look like one
		// joined block.
		emailLayout.setBackgroundResource(R.drawable.bg_round_top_white_editor);
		passwordLayout = (RelativeLayout)findViewById(R.id.layout_register_pw);
		passwordLayout.setBackgroundResource(R.drawable.bg_round_bottom_white_editor);

        // set up email edit
        emailEdit = (EditText) findViewById(R.id.et_register_email);
        emailEdit.setHint(R.string.edit_email);

        // set up password edit
        passwordEdit = (EditText) findViewById(R.id.et_register_pw);
        passwordEdit.setTransformationMethod(new PasswordTransformationMethod());
        passwordEdit.setHint(R.string.edit_password);
        passwordEdit.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);

		welcomeButton = (Button)findViewById(R.id.btnwelcome);
		// All clickable views share clickListener, which dispatches on the view id.
		welcomeButton.setOnClickListener(clickListener);

        registerButton = (Button) findViewById(R.id.btnregister);
        registerButton.setOnClickListener(clickListener);

		backgroundLayout = (LinearLayout)findViewById(R.id.ll_background);

		developerButton = (Button)findViewById(R.id.btndeveloper);
		developerButton.setOnClickListener(clickListener);

		tvRegisterOne = (TextView)findViewById(R.id.tv_register_one);
		tvRegisterTwo = (TextView)findViewById(R.id.tv_register_two);
		tvRegisterThree = (TextView)findViewById(R.id.tv_register_three);

		tabLineOneLayout = (LinearLayout)findViewById(R.id.ll_tv_tabline_one);
		tabLineOneLayout.setOnClickListener(clickListener);
		tabLineTwoLayout = (LinearLayout)findViewById(R.id.ll_tv_tabline_two);
		tabLineTwoLayout.setOnClickListener(clickListener);

        // create empty lists
        connectionSettings = new ArrayList<PPConnectionSettingsModel>();

		// color our background based on whether we set Developer mode
		if(PPApp.settings.isDeveloperMode()) {
			// Developer mode recolors the background and swaps the welcome button for the
			// developer button.
			backgroundLayout.setBackgroundResource(R.color.developer_mode);
			welcomeButton.setVisibility(View.GONE);
			developerButton.setVisibility(View.VISIBLE);
		}

		emailCancelLayout = (RelativeLayout)findViewById(R.id.layout_email_cancel);
		emailCancelLayout.setOnClickListener(clickListener);

		// show the register button when the password field is touched
		passwordEdit.setOnTouchListener(passwordTouchListener );
		// submit when the done key is pressed
		passwordEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				// The Done key runs the same checks as the register button in this order: empty
				// email, fewer than 8 characters, whitespace-only password, no network, missing
				// token. Unlike the button, it does not disable registerButton while the request
				// runs.
				if(actionId == EditorInfo.IME_ACTION_DONE) {
					// Map data from edittexts into strings
					email = emailEdit.getText().toString();
					password = passwordEdit.getText().toString();

					// check formatting of email and password
					if(email.isEmpty()) {
                        showTitledAlert(getString(R.string.need_email_message), getString(R.string.need_email_title));
					}
					else if(!passwordPattern.matcher(password).matches()) {
						// The pattern needs at least 8 characters on one line, so "abc12" stops
						// here with the password hint.
						showAlert( getString(R.string.need_pw));
					}
					else if(isBlank(password)) {
						// Only passwords of 8 or more characters get here. For example, eight
						// spaces pass the length pattern but are blank after trim, so they show
						// the account data error.
						showErrorAlert(getString(R.string.user_account_data_error), getString(R.string.title_error));
					}
					else if(!AppUtils.isNetworkAvailable()) {
						CommonDialog.showErrorDialog(PPRegisterActivity.this, 4);
					}
					else {
						// The token comes from the response to an earlier requestOperationToken
						// call, made in onCreate or by a retry.
						token = fetchOperationToken();
						if(token != null) {
							// register the new user
		                    manager.postNewUserAndLocation(TAG, email, password, token, null);

		                    // The progress dialog stays open until request 134 succeeds or any
		                    // request fails.
		                    CommonDialog.showProgressDialog(context, true);
						} else {
							showErrorAlert(getString(R.string.user_token_invalid), getString(R.string.title_error));
						}
	                }
				}

				// Returning false does not consume the action, so the editor still performs its
				// default handling.
				return false;
			}
		});

		emailEdit.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// swap the intro texts and the terms links depending on the input

				// all visible
				if(tvRegisterOne.getVisibility() == View.VISIBLE
						&& tvRegisterTwo.getVisibility() == View.VISIBLE
						&& !passwordEdit.getText().toString().equals("")) {
					// Example: with "secret12" already in the password field and the intro texts
					// showing, typing the first email character hides the three texts and shows
					// the two links.
					tvRegisterOne.setVisibility(View.GONE);
					tvRegisterTwo.setVisibility(View.GONE);
					tvRegisterThree.setVisibility(View.GONE);
					tabLineOneLayout.setVisibility(View.VISIBLE);
					tabLineTwoLayout.setVisibility(View.VISIBLE);
				} else if(tabLineOneLayout.getVisibility() == View.VISIBLE
						&& tabLineTwoLayout.getVisibility() == View.VISIBLE
						&& emailEdit.getText().toString().equals("")){
					// Clearing the email while the links are showing brings back the intro texts
					// and hides the links.
					tvRegisterOne.setVisibility(View.VISIBLE);
					tvRegisterTwo.setVisibility(View.VISIBLE);
					tvRegisterThree.setVisibility(View.VISIBLE);
					tabLineOneLayout.setVisibility(View.GONE);
					tabLineTwoLayout.setVisibility(View.GONE);
				}

                // The clear-email button is shown only while the field has text, and this watcher
                // keeps email in step with the field.
                email = emailEdit.getText().toString();
				if(email != null) {
					if(email.equals("")) {
						emailCancelLayout.setVisibility(View.GONE);
					} else {
						emailCancelLayout.setVisibility(View.VISIBLE);
					}
				}
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				return ;
			}

			@Override
			public void afterTextChanged(Editable s) {
				return ;
			}

		});

		// Mirrors the email watcher with the two fields' roles swapped, but has no clear button to
		// update.
		passwordEdit.addTextChangedListener(new TextWatcher() {

			@Override
            public void onTextChanged(CharSequence s, int start, int before,
                    int count) {
                // swap the intro texts and the terms links depending on the input
                if (tvRegisterOne.getVisibility() == View.VISIBLE
                && tvRegisterTwo.getVisibility() == View.VISIBLE
                && !emailEdit.getText().toString().equals("")) {

                    // The password just changed and the email is non-empty, so both fields now
                    // hold text.
                    tvRegisterOne.setVisibility(View.GONE);
                    tvRegisterTwo.setVisibility(View.GONE);
                    tvRegisterThree.setVisibility(View.GONE);
                    tabLineOneLayout.setVisibility(View.VISIBLE);
                    tabLineTwoLayout.setVisibility(View.VISIBLE);
                } else if (tabLineOneLayout.getVisibility() == View.VISIBLE
                        && tabLineTwoLayout.getVisibility() == View.VISIBLE
                        && passwordEdit.getText().toString().equals("")) {
                    // The password was emptied while the links showed, so the screen returns to
                    // its intro state.
                    tvRegisterOne.setVisibility(View.VISIBLE);
                    tvRegisterTwo.setVisibility(View.VISIBLE);
                    tvRegisterThree.setVisibility(View.VISIBLE);
                    tabLineOneLayout.setVisibility(View.GONE);
                    tabLineTwoLayout.setVisibility(View.GONE);
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start,
                    int count, int after) {


            }

            @Override
            public void afterTextChanged(Editable s) {
                return ;
            }
        });

		// request host information for this device
		String sDeviceId = AppUtils.getDeviceId(this) + "::" + PPApp.settings.getDeviceIdSuffix();
		// The device id is the AppUtils id and the settings suffix joined by "::". The reply is
		// handled as request 102 in onSuccess.
		connectionManager.requestHostInformation(TAG, sDeviceId, null);
		// request operation token
		manager.requestOperationToken(TAG, "1");
	}

	@Override
	protected void onResume() {
		super.onResume();
		// All four managers register the same handler under TAG. onPause removes each one by that
		// tag, so both lists must stay in step.
		manager.registerHandler(handler, TAG);
		connectionManager.registerHandler(handler, TAG);
		deviceManager.registerHandler(handler, TAG);
		termsManager.registerHandler(handler, TAG);
	}

	@Override
	protected void onPause() {
		super.onPause();
		manager.unregisterHandler(TAG);
		connectionManager.unregisterHandler(TAG);
		deviceManager.unregisterHandler(TAG);
		termsManager.unregisterHandler(TAG);
	}

	/**
	 * onBackPressed() : closes the screen without registering.
	 */
	@Override
	public void onBackPressed() {
		// Result 1 marks leaving without registering; result 0 is set only after the terms are
		// signed.
		setResult(1);
		finish();
	}

	View.OnTouchListener passwordTouchListener = new View.OnTouchListener() {
		@Override
		public boolean onTouch(View arg0, MotionEvent arg1) {
			if(passwordEdit.getText().toString() != null) {
				// Touching the password field reveals the register button. Returning false lets
				// the field still handle the touch for focus and cursor placement.
				registerButton.setVisibility(View.VISIBLE);
			}
			return false;
		}
	};


	/**
	 * OnClickListener : handles the button and link clicks.
	 */
	View.OnClickListener clickListener = new View.OnClickListener() {
		@SuppressLint("NewApi")
		@Override
		public void onClick(View v) {
			switch(v.getId())
			{
				case R.id.layout_email_cancel:
					// Setting empty text also fires the email watcher, which hides the cancel
					// layout and may bring back the intro texts.
					emailEdit.setText("");
					email = emailEdit.getText().toString();
					emailCancelLayout.setVisibility(View.GONE);
					emailEdit.requestFocus();
					break;
				case R.id.btnwelcome:
					// Welcome and developer buttons close the screen exactly like Back, with
					// result 1.
					onBackPressed();
					break;
				case R.id.btndeveloper:
					onBackPressed();
					break;
                case R.id.ll_tv_tabline_one: {
                    Intent intent = new Intent(PPRegisterActivity.this, PPSettingTermsOfUseActivity.class);
                    // The terms and privacy screens open on top of this one and get "Reg" as the
                    // string "true"; this screen stays underneath.
                    intent.putExtra("Reg", "true");
                    startActivity(intent);
                    break;
                }
                case R.id.ll_tv_tabline_two: {
                    Intent intent = new Intent(PPRegisterActivity.this, PPSettingPrivacyPolicyActivity.class);
                    intent.putExtra("Reg", "true");
                    startActivity(intent);
                    break;
                }
				case R.id.btnregister: {
					// Map data from edittexts into strings
					email = emailEdit.getText().toString();
					password = passwordEdit.getText().toString();

					// check formatting of email and password
                    if (email.isEmpty()) {
                        showTitledAlert(getString(R.string.need_email_message), getString(R.string.need_email_title));
                    } else if (!passwordPattern.matcher(password).matches()) {
                        showAlert(getString(R.string.need_pw));
                    } else if (isBlank(password)) {
                        showErrorAlert(getString(R.string.user_account_data_error), getString(R.string.title_error));
                    } else {
                        if (!AppUtils.isNetworkAvailable()) {
                            CommonDialog.showErrorDialog(PPRegisterActivity.this, 4);
                        } else {
                            token = fetchOperationToken();
                            if (token != null) {
                                // make sure a valid token
                                manager.postNewUserAndLocation(TAG, email, password, token, null);
                                // The button stays disabled until onFailure, or the signing
                                // success (134), re-enables it.
                                registerButton.setEnabled(false);

                                CommonDialog.showProgressDialog(context, true);
                            } else {
                                showErrorAlert(getString(R.string.user_token_invalid), getString(R.string.title_error));
                            }
                        }
                    }
					break;
				}
				default:
					break;
			}
		}
	};


	/* ===============================================================
	 * ::Helper Methods
	 * ===============================================================*/

	private void showTitledAlert(String sMessage, String stitle) {
        // Titled alert whose OK button has an empty listener; the dialog closes because the button
        // was pressed. setCancelable(false) keeps Back from closing it.
        AlertDialog.Builder alt_bld = new AlertDialog.Builder(this);
        alt_bld.setMessage(sMessage)
                .setCancelable(false)
                .setPositiveButton(getString(R.string.alert_common_okay),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog,
                                                int id) {

                            }
                        });
        AlertDialog alert = alt_bld.create();

        alert.setTitle(stitle);
        alert.show();

    }

	/**
	 * showAlert() : Alert 다이얼로그 호출
	 * @param sMessage 표시문자열
	 */
	private void showAlert( String sMessage) {
		// Untitled alert used for the password length hint, with a dismiss button and no other
		// action.
		AlertDialog.Builder alt_bld = new AlertDialog.Builder(this);
		alt_bld.setMessage(sMessage)
				.setCancelable(false)
				.setPositiveButton(getString(R.string.dismiss),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
							                    int id) {
							}
						});
        AlertDialog alert = alt_bld.create();
		alert.show();
	}

	/* ===============================================================
     * ::Event Callbacks processed by handler
     * ===============================================================*/
	@Override
	public void onSuccess(int reqid, int arg1, int arg2, Object result, String tag) {
		// Request ids are plain numbers, and the trailing comments name each request.
		switch(reqid) {
			case 297: // REQ_GET_OPERATION_TOKEN
				// Any token response refreshes the cached token, even when no retry is waiting for
				// it.
				token = fetchOperationToken();

				// a retry after a failed registration waits for this token
                if (retryPending) {
                    // This closes the progress dialog opened by the retry listener; the user must
                    // then submit again to post with the new token.
                    if (CommonDialog.isProgressShowing()) {
                        // dismiss progress
                        CommonDialog.dismissProgressDialog();
                    }

                    retryPending = false;
                }
				Logger.debug(TAG, "REQ_GET_OPERATION_TOKEN RES_SUCCESS");
				break;

			case 120: // REQ_POST_NEW_USER_AND_LOCATION
				// store the credentials of the new account
				PPApp.settings.setUserEmail(email);
				PPApp.settings.setUserPassword(password);
				PPApp.settings.setRegistered(true);

				Logger.debug(TAG, "REQ_POST_NEW_USER_AND_LOCATION RES_SUCCESS");

				// sign the terms of service
				termsManager.signTerms(TAG, "smarthome-tos");
				break;

			case 102: // REQ_GET_HOST_INFORMATION
				String sHostName = null;
				String sPortNum = null;
				// These defaults are stored only if a "deviceio" entry is found; otherwise
				// settings are left unchanged.
				String sSSL = "false";

				// store device io host and portnumber information
				connectionSettings = connectionManager.getConnectionSettings();
				// Scans every server entry of every connection setting. Each "deviceio" match
				// overwrites the stored host, port and SSL flag, so if two exist, the second one's
				// values are kept.
				for (int idx = 0; idx < connectionSettings.size(); idx++) {
					for (int j = 0; j < connectionSettings.get(idx).getServerInformation().size(); j++) {
						if (connectionSettings.get(idx).getServerInformation().get(j).getType().equals("deviceio")) {

							// store host and portnumber information
							if (connectionSettings.get(idx).getServerInformation().get(j).getSsl().equalsIgnoreCase("true")) {
								sSSL = "true";
								sHostName = "https://"+ connectionSettings.get(idx).getServerInformation().get(j).getHost();
							} else {
								sSSL = "false";
								sHostName = "http://"+ connectionSettings.get(idx).getServerInformation().get(j).getHost();
							}

							sPortNum = connectionSettings.get(idx).getServerInformation().get(j).getPort();

							// store hostname, port number, ssl information
							PPApp.settings.setDeviceIoHost(sHostName);
							PPApp.settings.setDeviceIoPort(sPortNum);
							PPApp.settings.setDeviceIoSsl(sSSL);

							Logger.debug(TAG, "device io,  sHostName = " + sHostName);
							Logger.debug(TAG, "device io,  sPortNum = " + sPortNum);
							Logger.debug(TAG, "device io,  sSSL = " + sSSL);
						}
					}
				}
				Logger.debug(TAG, "REQ_GET_HOST_INFORMATION SUCCESS");
				break;

			case 200: // REQ_GET_SYSTEM_OR_USER_PROPERTY
				// A successful property request goes on to ask the session manager for locations.
				manager.requestLocations(TAG);
				Logger.debug(TAG, "REQ_GET_SYSTEM_OR_USER_PROPERTY SUCCESS");
				break;

            case 134: // REQ_PUT_SIGN_TOS
                registerButton.setEnabled(true);

                if (CommonDialog.isProgressShowing()) {
                    // dismiss progress
                    CommonDialog.dismissProgressDialog();
                }

                // Result 0 tells the caller that registration and terms signing both completed.
                setResult(0);

                // The terms screen opens with two boolean extras marking the post-registration
                // flow, and finish removes this screen from the back stack.
                Intent intSetting = new Intent(PPRegisterActivity.this, PPSettingTermsOfUseActivity.class);
                intSetting.putExtra("terms_of_service", true);
                intSetting.putExtra("PPC_REGISTER_JUMPTO_TERMS", true);
                startActivity(intSetting);
                finish();
                break;

			default:
				break;
		}
	}

	/**
	 * onFailure : 각 key 별 onFailure에 대해서 정의함
	 */
	@Override
	public void onFailure(int reqid, int arg1, int arg2, Object result, String tag) {
		// The message carries the failure's id, arguments and result to the dialogs below, and is
		// recycled at the end of this method.
		Message msg = handler.obtainMessage(reqid, arg1, arg2, result);

        // Progress 설정
        if (CommonDialog.isProgressShowing()) {
            // dismiss progress
            CommonDialog.dismissProgressDialog();
        }
        // On every failure, whatever the request, the progress dialog closes and the register
        // button is enabled again.
        registerButton.setEnabled(true);

		switch (reqid) {
			case 102: { // REQ_GET_CLOUD_SETTINGS
				Logger.debug(TAG, "REQ_GET_CLOUD_SETTINGS ERROR");
				break;
			}

			case 120: { // REQ_REGISTER
				Logger.error(TAG, "REQ_REGISTER ERROR");

				// A non-null result offers a retry. Confirming sets retryPending, shows progress
				// and requests a fresh token; the token response later closes that progress.
				if (result!=null)
				{
					if (CommonDialog.isProgressShowing()) {
						// dismiss progress
						CommonDialog.dismissProgressDialog();
					}

					final DialogInterface.OnClickListener retryListener = new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							retryPending = true;

							CommonDialog.showProgressDialog(PPRegisterActivity.this, true);

							// request a fresh operation token
							manager.requestOperationToken(TAG, "1");
						}
					};

					CommonDialog.showConfirmDialog(this, msg, retryListener);
				}
				else {
					// network errors
					switch (arg2) {
						case -2:
						case -5:
						case -7:
							CommonDialog.showErrorDialog(this, 4);
							break;
					}
				}
				break;
			}

			// Operation token exception
			case 297:
				// A failed token request ends any pending retry so a later token success is not
				// treated as one.
				retryPending = false;
				Logger.error(TAG, "REQ_GET_OPERATION_TOKEN ERROR");
				break;

			// Some API call exception
			case 134:
				Logger.debug(TAG, "REQ_PUT_SIGN_TOS ERROR");
                // The failed terms-signing request is shown to the user, and the screen stays open
                // with the button re-enabled.
                CommonDialog.showMessageDialog(this, msg);
				break;

			case 200:
				Logger.debug(TAG, "REQ_GET_SYSTEM_OR_USER_PROPERTY ERROR");
				CommonDialog.showMessageDialog(this, msg);
				break;
			default:
				break;
		}

		msg.recycle();
	}

	/**
	 * Caches the session manager's current token model in operationToken and returns its token
	 * string.
	 */
	private String fetchOperationToken() {
        operationToken = manager.getOperationToken();
        return operationToken.getToken();
    }

    /**
     * True only for a non-null string that is empty after trim, e.g. "   " gives true; null gives
     * false.
     */
    public boolean isBlank(String sCheck) {
        return sCheck != null && sCheck.trim().isEmpty();
    }

    /**
     * Same layout as showTitledAlert; used for account data and token errors.
     */
    private void showErrorAlert(String sMessage, String stitle) {
        AlertDialog.Builder alt_bld = new AlertDialog.Builder(this);
        alt_bld.setMessage(sMessage)
                .setCancelable(false)
                .setPositiveButton(getString(R.string.alert_common_okay),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog,
                                                int id) {

                            }
                        });
        AlertDialog alert = alt_bld.create();

        alert.setTitle(stitle);
        alert.show();
    }
}
