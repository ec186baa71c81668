/*
 * Lets the user edit a camera name and hands it back to the caller. The name arrives in the
 * "cameraName" extra and fills both the title and the edit field. A text watcher copies each edit
 * into cameraName and shows the clear icon only while the field is non-empty. Done returns
 * cameraName with result code 5, Cancel closes without setting a result, and the clear area
 * empties the field.
 */
package com.ixrovik.presencepro.views.ipcamera;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ixrovik.innogy.R;
import com.ixrovik.presencepro.PPApp;
import com.ixrovik.presencepro.util.Logger;
import com.ixrovik.virtuoso.managers.DeviceManager;

/**
 * Amtk IPCamera Name Edit activity class.
 *
 */

public class PPAmtkCameraNameEditActivity extends Activity {
	/** The constant TAG. */
	private static final String TAG = PPAmtkCameraNameEditActivity.class.getSimpleName();
	
	/** Declaration variable */
	private Button cancelButton = null;
	private Button doneButton = null;
	private EditText nameEditText = null;
	private RelativeLayout clearNameLayout = null;
	private RelativeLayout nameEditLayout = null;
	/**
	 * Current name; starts as the intent extra and is kept in step with the edit field by the
	 * listeners below.
	 */
	private String cameraName = null;
	private ImageView clearNameIcon = null;
	private TextView iconView = null;
	private TextView titleView = null;
	
	/** The Device Manager. */
	private final DeviceManager deviceManager =  DeviceManager.getInstance();
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_ipcamera_name_edit);
		
		/** Get intent camera name*/
		cameraName = getIntent().getStringExtra("cameraName");
		
		/** Page title */
		titleView = (TextView)findViewById(R.id.tv_title);
		titleView.setText(cameraName);
		
		/** Initialize Button */
		cancelButton = (Button)findViewById(R.id.btn_cancel);
		cancelButton.setOnClickListener(clickListener);
		doneButton = (Button)findViewById(R.id.btn_done);
		doneButton.setOnClickListener(clickListener);
		
		/** Initialize Widgets */
		nameEditText = (EditText)findViewById(R.id.et_device_name);
		clearNameLayout = (RelativeLayout)findViewById(R.id.layout_name_cancel);
		clearNameLayout.setOnClickListener(clickListener);
		clearNameIcon = (ImageView)findViewById(R.id.iv_name_cancel);
		
		/** Set name edit frame */
		nameEditLayout = (RelativeLayout)findViewById(R.id.layout_devicename_edit);
		nameEditLayout.setBackgroundResource(R.drawable.bg_round_light_rect);
		
		/** Set device name */
		nameEditText.setText(cameraName);
		
		// Both listeners are attached after the field was filled with the initial name, so that
		// fill runs neither; the clear icon starts with the visibility the layout gives it.
		nameEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                switch (actionId) {
                // IME Done only records the text, which the watcher already keeps current.
                // Returning false leaves the action to default handling.
                case EditorInfo.IME_ACTION_DONE:
                	cameraName = nameEditText.getText().toString();
                    Logger.debug(TAG, "CameraName = " + cameraName);
                	break;
                }
                return false;
            }
        });
		
        /** Set Camera name changed listener */
		nameEditText.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				// Reads the whole field rather than s, so cameraName matches what is shown; an
				// empty field hides the clear icon.
				cameraName = nameEditText.getText().toString();
				
				if(cameraName != null) {
					/** Display clear button when has deviceNameText */
					if(!cameraName.equals("")) {
						clearNameIcon.setVisibility(View.VISIBLE);
					} else {
						clearNameIcon.setVisibility(View.GONE);
					}
				}
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
				
			}

			@Override
			public void afterTextChanged(Editable s) {
				
			}
		});
		
		iconView = (TextView)findViewById(R.id.iv_device_icon);
		iconView.setTypeface(PPApp.iconTypeface);
		
		/* 7002 is the IP camera device type */
		String icon = deviceManager.getDeviceIcon(7002);
		
		iconView.setText(icon);
	}
	
    /** Button click listener */
    View.OnClickListener clickListener = new View.OnClickListener() {
        public void onClick(View v) {
            switch (v.getId()) {
            // Cancel sets no result, so the caller gets the default canceled result and does not
            // register the camera.
            case R.id.btn_cancel:
            	finish();
                break;

            case R.id.btn_done: {
            	Intent intent = new Intent();
            	intent.putExtra("cameraName", cameraName);
	            // Result code 5 is the one PPAddAmtkIPCameraActivity acts on; an empty name is
	            // passed back as it is.
	            setResult(5, intent);
	            
            	finish();
                break;
            }
            
            case R.id.layout_name_cancel:
                // Emptying the field runs the watcher, which sets cameraName to "" and hides the
                // clear icon.
                nameEditText.setText("");
            	break;

            default:
                Logger.error(TAG, "ERROR ON BUTTON RESULT!");
                break;
            }
        }
    };
}
