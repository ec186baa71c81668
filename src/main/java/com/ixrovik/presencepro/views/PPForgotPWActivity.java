/*
 * Sends a password-reset request for an email address. The field is filled from the "email" intent
 * extra, or else from the stored user email. Request trims the text and checks that it is
 * non-empty, that it matches isValidEmail and that a network is available before
 * UserSessionManager is asked for the reset. Replies come back through onSuccess and onFailure
 * with request id 131: success shows a dialog whose button closes the screen, and failure hands a
 * message to CommonDialog. The handler is registered under TAG in onCreate and onResume and
 * unregistered in onPause.
 */
package com.ixrovik.presencepro.views;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.TextView.OnEditorActionListener;

import com.ixrovik.innogy.R;
import com.ixrovik.presencepro.CommonDialog;
import com.ixrovik.presencepro.PPApp;
import com.ixrovik.presencepro.util.Logger;
import com.ixrovik.virtuoso.AppUtils;
import com.ixrovik.virtuoso.listeners.ResponseListener;
import com.ixrovik.virtuoso.managers.UserSessionManager;
import com.ixrovik.virtuoso.requests.ResponseHandler;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class PPForgotPWActivity extends Activity implements ResponseListener
{
    /**
     * Key used to register the response handler, tag sent with the reset request, and log tag.
     */
    private final static String TAG = PPForgotPWActivity.class.getSimpleName();
	private Button btnWelcome = null;
	private Button btnCancel = null;
	private Button btnRequest = null;
	private Button btnDeveloper = null;
	private EditText etEmail = null;
	
	/**
	 * Last text read from the field, written by the watcher, the Done action, Request and the
	 * clear button.
	 */
	private String email = null;
	private String intentEmail = null;
	private RelativeLayout layoutForgotPw = null;
    private RelativeLayout layoutEmailCancel = null;

	private LinearLayout llBackground = null;

	/**
	 * Shared manager instance; this screen's handler is registered with it and removed from it by
	 * TAG.
	 */
	private final UserSessionManager requestManager = UserSessionManager.getInstance();
	/**
	 * Built with this activity as its listener, which is how onSuccess and onFailure receive
	 * replies.
	 */
	private final ResponseHandler responseHandler = new ResponseHandler(this);

	@Override
    protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.signin_forgot_pw);

        btnWelcome = (Button) findViewById(R.id.btnwelcome);
		btnWelcome.setOnClickListener(clickListener);
		btnCancel = (Button) findViewById(R.id.btncancel);
		btnCancel.setOnClickListener(clickListener);
		btnRequest = (Button) findViewById(R.id.btnrequest);
		btnRequest.setOnClickListener(clickListener);
		btnDeveloper = (Button) findViewById(R.id.btndeveloper);
		btnDeveloper.setOnClickListener(clickListener);
		
		etEmail = (EditText) findViewById(R.id.et_email);
		etEmail.setHint(R.string.edit_email);
		
        layoutEmailCancel = (RelativeLayout) findViewById(R.id.layout_email_cancel);
        layoutEmailCancel.setOnClickListener(clickListener);
		
		// Text set here is overwritten below when the intent carries an email. Only this branch
		// requests focus.
		if (PPApp.preferences.getUserEmail() != null) {
			etEmail.setText(PPApp.preferences.getUserEmail());
            
			etEmail.requestFocus();
			etEmail.setSelection(etEmail.length());
			layoutEmailCancel.setVisibility(View.VISIBLE);
		}
  
		Intent intent = getIntent();
		intentEmail = intent.getStringExtra("email");
		
		// Precedence is the intent extra, then the stored email. With neither, the clear button is
		// hidden.
		if (intentEmail != null) {
			etEmail.setText(intentEmail);
			layoutEmailCancel.setVisibility(View.VISIBLE);
		} else {
		    if (PPApp.preferences.getUserEmail() != null) 
	        {
	            etEmail.setText(PPApp.preferences.getUserEmail());
	            layoutEmailCancel.setVisibility(View.VISIBLE);
	        }
	        else
	        {
                layoutEmailCancel.setVisibility(View.GONE);
	        }
		}
		etEmail.setSelection(etEmail.length());
		
		layoutForgotPw = (RelativeLayout) findViewById(R.id.layout_forgot_pw);
		layoutForgotPw.setBackgroundResource(R.drawable.bg_round_rect_editor);
        
        llBackground = (LinearLayout) findViewById(R.id.ll_background);
        
        // Developer mode changes the background and swaps the welcome button for the developer
        // button. Both buttons only close the screen.
        if (PPApp.preferences.isDeveloperMode()) 
        {
            llBackground.setBackgroundResource(R.color.developer_mode);
            btnWelcome.setVisibility(View.GONE);
            btnDeveloper.setVisibility(View.VISIBLE);
        }
        
		// onResume follows onCreate and registers the same handler under the same tag again.
		requestManager.registerHandler(responseHandler, TAG);
		
		etEmail.setOnEditorActionListener(new OnEditorActionListener()
        {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event)
            {
                if (actionId == EditorInfo.IME_ACTION_DONE)
                {
                    email = etEmail.getText().toString();
                }
                // Returning false leaves the Done event unconsumed, so its default handling still
                // runs.
                return false;
            }
        });
		
		etEmail.addTextChangedListener(new TextWatcher()
        {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count)
            {
                email = etEmail.getText().toString();

                if (email != null)
                {
                    // An empty field hides the clear button and restores the hint.
                    if (email.equals(""))
                    {
                        layoutEmailCancel.setVisibility(View.GONE);
                        etEmail.setHint(R.string.edit_email);
                    }
                    else
                    {
                        layoutEmailCancel.setVisibility(View.VISIBLE);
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
	}
	
	OnClickListener clickListener = new OnClickListener()
    {
        @Override
        public void onClick(View v)
        {
        	switch (v.getId())
            {
                case R.id.btnrequest:
                	email = etEmail.getText().toString().trim();
                	
                	// An all-space entry trims to empty and gets the empty-email message rather
                	// than the format error.
                	if (email.isEmpty())
                	{
                		showMessageDialog(getString(R.string.sign_in_empty_email),
                				getString(R.string.forog_pw_title));
                	}
                	else
                	{
                		if (!isValidEmail(email))
                		{
                			showMessageDialog(getString(R.string.wrong_email_id), 
                    				getString(R.string.title_error));
                		}
                		else
                		{
                			// With no network, CommonDialog's error dialog is shown and no request
                			// is sent.
                			if (!AppUtils.isNetworkAvailable())
    	            		{
    	            			CommonDialog.showErrorDialog(PPForgotPWActivity.this, 4);
    	            		}
    	            		else
    	            		{
    	            			// The result arrives later in onSuccess or onFailure under request
    	            			// id 131.
    	            			requestManager.requestPasswordReset(TAG, email);
    	            		}
                		}
                	}
                    break;
                case R.id.layout_email_cancel:
                    // setText("") also runs the text watcher, which hides the clear button and
                    // resets the hint.
                    etEmail.setText("");
                    email = etEmail.getText().toString();
                    etEmail.setHint(R.string.edit_email);
                    layoutEmailCancel.setVisibility(View.GONE);
                    break;
                // Cancel, welcome and developer all close the screen without setting a result.
                case R.id.btncancel:
                    finish();
                    break;
                case R.id.btnwelcome:
                    finish();
                    break;
                case R.id.btndeveloper:
                    finish();
                    break;
                default:
                    break;
            }
        }
    };
	
	@Override
    protected void onResume()
    {
        super.onResume();
		// Registers again each time the screen returns to the foreground after onPause removed it.
		requestManager.registerHandler(responseHandler, TAG);
    }

	@Override
    protected void onPause()
    {
        super.onPause();
		// Paired with onResume, so no handler is registered under TAG while the screen is paused.
		requestManager.unregisterHandler(TAG);
    }

	@Override
    public void onSuccess(int requestId, int extra1, int extra2, Object result, String tag)
	{
        // Only id 131, which the log names as the recover-password request, is handled; other ids
        // are ignored.
        switch (requestId) 
        {
			case 131:
				showPasswordSentDialog();
				Logger.debug(TAG, "REQ_GET_RECOVER_PASSWORD SUCCESS");
				break;
			default:
				break;
		}
    }

	@Override
    public void onFailure(int requestId, int extra1, int extra2, Object result, String tag) 
	{
		// The message is taken from the pool and recycled before return. It must not be sent or
		// kept after recycle; the dialog reads it before that.
		Message msg = responseHandler.obtainMessage(requestId, extra1, extra2, result);
		switch (requestId) 
		{
			case 131:
				Logger.debug(TAG, "REQ_GET_RECOVER_PASSWORD FAILURE");
				CommonDialog.showMessageDialog(PPForgotPWActivity.this, msg);
				break;
			default:
				break;
		}
		
		msg.recycle();
    }
    
    private void showPasswordSentDialog()
    {
        // The dialog is not cancelable, so the user leaves only through OK, which closes the
        // screen.
        AlertDialog.Builder alt_bld = new AlertDialog.Builder(PPForgotPWActivity.this);
        alt_bld.setMessage(getString(R.string.email_message))
               .setCancelable(false)
               .setPositiveButton(getString(R.string.alert_common_okay), 
            		   new DialogInterface.OnClickListener()
                         {
                             public void onClick(DialogInterface dialog, int id)
                             {
                                 finish();
                             }
                         }); 
         
        AlertDialog alert = alt_bld.create();
        alert.setTitle(getString(R.string.email_title));
        alert.show();
    }
    
    private void showMessageDialog(String sMessage, String stitle)
    {
        // General notice dialog whose OK button only closes it; it is not cancelable by back.
        AlertDialog.Builder alt_bld = new AlertDialog.Builder(PPForgotPWActivity.this);
        alt_bld.setMessage(sMessage)
               .setCancelable(false)
               .setPositiveButton(getString(R.string.alert_common_okay), 
            		   new DialogInterface.OnClickListener()
                         {
                             public void onClick(DialogInterface dialog, int id)
                             {
                             }
                         }); 
         
        AlertDialog alert = alt_bld.create();
        alert.setTitle(stitle);
        alert.show();
    }
	
	private boolean isValidEmail(String email)
	{
	    String regex = "^[_a-zA-Z0-9-+\\.]+@[\\.a-zA-Z0-9-]+\\.[a-zA-Z]+$";
	    Pattern p = Pattern.compile(regex);
	    Matcher m = p.matcher(email);
	    
	    return m.matches();
	}
}
