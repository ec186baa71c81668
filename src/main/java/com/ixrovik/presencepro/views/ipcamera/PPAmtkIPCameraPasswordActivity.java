package com.ixrovik.presencepro.views.ipcamera;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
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
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.ixrovik.innogy.R;
import com.ixrovik.presencepro.PPApp;
import com.ixrovik.presencepro.util.Logger;
import com.ixrovik.presencepro.views.PPRegisterOrSigninActivity;
import com.ixrovik.virtuoso.AppUtils;
import com.ixrovik.virtuoso.requests.ResponseHandler;
import com.ixrovik.virtuoso.listeners.ResponseListener;
import com.ixrovik.virtuoso.managers.UserSessionManager;

public class PPAmtkIPCameraPasswordActivity extends Activity implements ResponseListener
{
    private static final String TAG = PPAmtkIPCameraPasswordActivity.class.getSimpleName();
    private final UserSessionManager userSession = UserSessionManager.getInstance();
    private final ResponseHandler responseHandler = new ResponseHandler(this);
    
    private EditText usernameField = null;
    private EditText passwordField = null;
    
    private RelativeLayout usernameLayout = null;
    private RelativeLayout passwordLayout = null;
    private RelativeLayout usernameCancelLayout = null;
    
    private Button cancelButton = null;
    private Button nextButton = null;
    private Button saveButton = null;
    private TextView descriptionText = null;
    private TextView titleText = null;
    
    private TextView adminIcon = null;
    private TextView passwordIcon = null;
    
    private String userName = null;
    private String password = null;
    private int authType = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        this.setContentView(R.layout.activity_amtk_ipcamera_password);
        
        final Intent currentIntent = this.getIntent();
        authType = currentIntent.getIntExtra("currentAuthType", 0);
        
        /* views */
        this.descriptionText = (TextView)this.findViewById(R.id.tv_user_description);
        this.titleText = (TextView)this.findViewById(R.id.tv_title);
        this.usernameField = (EditText)this.findViewById(R.id.et_username);
        this.usernameField.setHint(R.string.admin_username);
        this.usernameLayout = (RelativeLayout)this.findViewById(R.id.layout_username);
        this.usernameLayout.setBackgroundResource(R.drawable.bg_round_top_white_editor);
        this.passwordLayout = (RelativeLayout)this.findViewById(R.id.layout_password);
        this.passwordLayout.setBackgroundResource(R.drawable.bg_round_bottom_white_editor);
        this.passwordField = (EditText)this.findViewById(R.id.et_password);
        this.passwordField.setHint(R.string.admin_password);
        this.passwordField.setTransformationMethod(new PasswordTransformationMethod());
        this.passwordField.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        this.usernameCancelLayout = (RelativeLayout)this.findViewById(R.id.layout_username_cancel);
        this.usernameCancelLayout.setOnClickListener(this.clickListener);
        
        this.cancelButton = (Button)this.findViewById(R.id.btn_cancel);
        this.cancelButton.setOnClickListener(this.clickListener);
        
        this.nextButton = (Button)this.findViewById(R.id.btn_next);
        this.nextButton.setOnClickListener(this.clickListener);
        
        this.saveButton = (Button)this.findViewById(R.id.btn_save);
        this.saveButton.setOnClickListener(this.clickListener);
        
        //set admin icon
        adminIcon = (TextView)this.findViewById(R.id.iv_admin_icon);
        adminIcon.setTypeface(PPApp.iconTypeface);
        adminIcon.setText("\uea68");
        
        //set password icon
        passwordIcon = (TextView)this.findViewById(R.id.iv_password_icon);
        passwordIcon.setTypeface(PPApp.iconTypeface);
        passwordIcon.setText("\uea44");
        
        if(this.authType == 3)
        {
            this.descriptionText.setText(this.getString(R.string.found_local_camera_description));
            this.titleText.setText(this.getString(R.string.configure_ip_camera));
        }
        else {
            this.descriptionText.setText(this.getString(R.string.provide_username_password));
            this.titleText.setText(this.getString(R.string.discovery_settings));
        }
        
        
        if(this.authType == 3)
        {
            this.descriptionText.setText(this.getString(R.string.found_local_camera_description));
            this.titleText.setText(this.getString(R.string.configure_ip_camera));
        }
        
        this.usernameField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event)
            {
                if(actionId == EditorInfo.IME_ACTION_NEXT)
                {
                    userName = usernameField.getText().toString();
                }
                return false;
            }
        });
        this.usernameField.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count){
                userName = usernameField.getText().toString();
                if(userName != null)
                {
                    if(userName.equals("")) {
                        usernameCancelLayout.setVisibility(View.GONE);
                    }
                    else {
                        usernameCancelLayout.setVisibility(View.VISIBLE);
                    }
                }
            }
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after){}
            @Override
            public void afterTextChanged(Editable s){}
        });
        this.passwordField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event)
            {
                password = passwordField.getText().toString();
                return false;
            }
        });
        this.userSession.registerHandler(this.responseHandler, TAG);
        this.userSession.requestUserInfo(TAG, null, null);
    }

    @Override
    protected void onPause()
    {
        super.onPause();
        this.userSession.unregisterHandler(TAG);
    }
    @Override
    protected void onResume()
    {
        super.onResume();
        this.userSession.registerHandler(this.responseHandler, TAG);
    }
    
    View.OnClickListener clickListener = new View.OnClickListener()
    {
        @Override
        public void onClick(View v)
        {
            switch(v.getId()) {
                case R.id.btn_cancel:
                {
                    finish();
                }
                break;
                case R.id.btn_next: {
                    userName = usernameField.getText().toString().trim();
                    password = passwordField.getText().toString();
                    if(userName.isEmpty())
                    {
                        showAlert(getString(R.string.provide_admin_username));
                    }
                    else if(password.length() == 0)
                    {
                        showAlert(getString(R.string.provide_password));
                    }
                    else {
                        pushResult();
                        finish();
                    }
                }
                break;
                case R.id.btn_save:
                {
                    userName = usernameField.getText().toString().trim();
                    password = passwordField.getText().toString();
                    if(userName.isEmpty())
                    {
                        showAlert(getString(R.string.provide_admin_username));
                    }
                    else if(password.length() == 0)
                    {
                        showAlert(getString(R.string.provide_password));
                    }
                    else {
                        pushResult();
                    }
                }
                break;
                case R.id.layout_username_cancel: usernameField.setText("");
                break;
                default:
                    Logger.error(TAG, "ERROR ON BUTTON RESULT!");
                break;
            }
        }
    };

    @Override
    public void onSuccess(int reqid, int arg1, int arg2, Object result, String tag)
    {
        switch(reqid)
        {
            // user info request
            case 121:
            {
                Logger.debug(TAG, "REQ_GET_USER_INFO SUCCESS");
                if(this.authType == 3)
                {
                    this.usernameField.setText(userSession.getUserInfo().sUserFirstName);
                }
                else {
                    this.usernameField.setText("");
                }
            }
            break;
            default:
            break;
        }
    }

    @Override
    public void onFailure(int reqid, int arg1, int arg2, Object result, String tag)
    {
        switch(reqid)
        {
            // user info request
            case 121:
            {
                // user is not signed in
                if(arg2 == 2)
                {
                    String errorMsg = AppUtils.getErrorMessage(arg2);
                    Toast.makeText(PPApp.appContext, errorMsg, Toast.LENGTH_LONG).show();
                    
                    Intent i = new Intent(PPApp.appContext, PPRegisterOrSigninActivity.class);
                    startActivity(i);
                    finish();
                }
                Logger.error(TAG, "REQ_GET_USER_INFO FAILURE");
            }
            break;
            default:
            break;
        }
    }
    
    private void pushResult()
    {
        final Intent dataIntent = new Intent();
        dataIntent.putExtra("userName", this.userName);
        dataIntent.putExtra("password", this.password);
        if(this.authType == 3) {
            this.setResult(3, dataIntent);
        }
        else {
            this.setResult(6, dataIntent);
        }
    }
    
    private void showAlert(String sMessage) 
    {
        AlertDialog.Builder alt_bld = new AlertDialog.Builder(this);
        alt_bld.setMessage(sMessage).setCancelable(
                false).setPositiveButton(getString(R.string.alert_common_okay),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                    }
                });
        AlertDialog alert = alt_bld.create();
        alert.show();
    }
}
