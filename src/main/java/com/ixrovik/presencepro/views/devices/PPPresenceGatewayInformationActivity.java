/*
 * Shows a gateway's details screen, where the user can rename the gateway, delete it or add
 * devices under it. onCreate reads the device id, title, connection flag and type from the
 * launching intent and fills the views. It then asks DeviceManager for the current measurements.
 * Replies come back through the ResponseListener callbacks, keyed by numeric request id: 170 fills
 * in model and firmware, 155 closes the screen after a delete, and 154 is only logged. The
 * response handler is added to DeviceManager under TAG in onResume and removed in onPause. The
 * static context points at the latest instance and is used by the click and dialog code.
 */
package com.ixrovik.presencepro.views.devices;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.alibaba.fastjson.JSONException;
import com.alibaba.fastjson.JSONObject;
import com.ixrovik.innogy.R;
import com.ixrovik.presencepro.CommonDialog;
import com.ixrovik.presencepro.PPApp;
import com.ixrovik.presencepro.util.ActivityStack;
import com.ixrovik.presencepro.util.Logger;
import com.ixrovik.virtuoso.listeners.ResponseListener;
import com.ixrovik.virtuoso.managers.DeviceManager;
import com.ixrovik.virtuoso.models.PPDeviceParameterModel;
import com.ixrovik.virtuoso.requests.ResponseHandler;

/**
 * Info Gateway Device Status.
 * 
 */
public class PPPresenceGatewayInformationActivity extends Activity implements ResponseListener
{
    /** Member Variables. */
    private static final String      TAG								= PPPresenceGatewayInformationActivity.class
																				.getSimpleName();
    /**
     * Shared DeviceManager singleton; every request this screen sends is tagged with TAG.
     */
    private final DeviceManager      deviceManager						= DeviceManager
																				.getInstance();
    /**
     * Built with this activity as its listener, so onSuccess and onFailure receive the replies
     * routed through it.
     */
    private final ResponseHandler    responseHandler					= new ResponseHandler(
																				this);
    /**
     * Set from the "deviceId" intent extra and sent with the measurement, update and delete
     * requests; stays null when the intent has no extras.
     */
    private String                   deviceId							= null;
    private String                   deviceType							= null;
    /**
     * Set from the "title" intent extra; it fills both the header and the name field, and appears
     * in the delete message.
     */
    private String                   title								= null;
    /**
     * Always holds the name field's current text, because the TextWatcher rewrites it on every
     * change and the done action rewrites it again.
     */
    private String                   desc								= null;

    private TextView                 connectionText						= null;
    private TextView                 titleText							= null;
    private TextView                 modelText							= null;
    private TextView                 deviceIdText						= null;
    private TextView                 firmwareText						= null;
    private EditText                 deviceNameEdit						= null;

    private Button                   addDevicesButton					= null;
    private Button                   deleteDeviceButton					= null;
    private Button                   backButton							= null;

    private RelativeLayout           deviceNameLayout					= null;
    private RelativeLayout           deviceIdLayout						= null;
    private RelativeLayout           deviceModelLayout					= null;
    private RelativeLayout           firmwareLayout						= null;
    private RelativeLayout           nameCancelLayout					= null;
    private AlertDialog.Builder      alertBuilder						= null;
    /**
     * Set from the "connection" extra, default false; it only chooses the connection label text.
     */
    private boolean                  connected							= false;
    private final ActivityStack      activityStack						= ActivityStack
																				.getInstance();

    /**
     * Static handle to the most recently created instance, used by the add-device intent, the
     * delete dialog builder and the delete progress dialog; onDestroy clears it only while it
     * still points at the instance being destroyed.
     */
    public static Context            context							= null;

    /**
     * One listener for the back, delete, add-devices and name-cancel views, chosen by view id.
     */
    View.OnClickListener             clickListener						= new View.OnClickListener()
																				{
																					@Override
																					public void onClick(
																							View v)
																					{
																						int id = v
																								.getId();
																						switch (id)
																						{
																							case R.id.btn_back:
																							{
																								finish();
																							}
																							break;
																							case R.id.btn_delete_device:
																							{
																								showDeleteDialog(title);
																							}
																							break;
																							case R.id.btn_add_devices:
																							{
																								// Opens the add-device screen for this gateway,
																								// passing its id and type, with deviceTypeDependency
																								// set to true.
																								Intent it = new Intent(
																										PPPresenceGatewayInformationActivity.context,
																										PPAddDeviceActivity.class);
																								it.putExtra(
																										"deviceId",
																										deviceId);
																								it.putExtra(
																										"deviceType",
																										deviceType);
																								it.putExtra(
																										"deviceTypeDependency",
																										true);
																								startActivity(it);
																							}
																							break;
																							case R.id.layout_name_cancel:
																							{
																								// Clears the name field and hides the cancel control
																								// at once, without waiting for the TextWatcher to
																								// react to the empty text.
																								deviceNameEdit.setText("");
																								nameCancelLayout.setVisibility(View.GONE);
																							}
																							break;
																						}
																					}
																				};

    /*
     * (non-Javadoc)
     * @see android.app.Activity#onCreate(android.os.Bundle)
     */
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Must come before setContentView, or Android rejects the window feature request.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_ppsmart_plug_gateway_detail);
        // Assigned before initViews so the listeners created there can use context.
        context = this;
        this.activityStack.push(this);
        this.initViews();
    }

    /** Init all views. */
	private void initViews()
    {
        connectionText = (TextView) findViewById(R.id.tv_device_connection);
        titleText = (TextView) findViewById(R.id.tv_title);
        deviceIdText = (TextView) findViewById(R.id.tv_deviceid_value);
        modelText = (TextView) findViewById(R.id.tv_model_value);
        firmwareText = (TextView) findViewById(R.id.tv_firmware_value);
        deviceNameEdit = (EditText) findViewById(R.id.et_device_name);
        addDevicesButton = (Button) findViewById(R.id.btn_add_devices);
        deleteDeviceButton = (Button) findViewById(R.id.btn_delete_device);
        addDevicesButton.setOnClickListener(clickListener);
        deleteDeviceButton.setOnClickListener(clickListener);
        backButton = (Button) findViewById(R.id.btn_back);
        backButton.setOnClickListener(clickListener);
        deviceNameLayout = (RelativeLayout) findViewById(R.id.layout_devicename_edit);
        deviceIdLayout = (RelativeLayout) findViewById(R.id.layout_deviceid_edit);
        deviceModelLayout = (RelativeLayout) findViewById(R.id.layout_device_model);
        firmwareLayout = (RelativeLayout) findViewById(R.id.layout_firmware);
        // The firmware row is forced visible whatever the layout declares.
        firmwareLayout.setVisibility(View.VISIBLE);
        nameCancelLayout = (RelativeLayout) findViewById(R.id.layout_name_cancel);
        nameCancelLayout.setOnClickListener(clickListener);
        // The backgrounds make the name row a standalone rounded box and stack id (top), model
        // (middle) and firmware (bottom) into one rounded group.
        deviceNameLayout.setBackgroundResource(R.drawable.bg_round);
        // The cast assumes the name row's parent is a LinearLayout; the margins are raw pixels,
        // applied at the first layout pass.
        LinearLayout.LayoutParams editNameParam = (LinearLayout.LayoutParams) deviceNameLayout.getLayoutParams();
        editNameParam.topMargin = 10;
        editNameParam.bottomMargin = 10;
        deviceIdLayout.setBackgroundResource(R.drawable.bg_round_top);
        deviceModelLayout.setBackgroundResource(R.drawable.bg_rect);
        firmwareLayout.setBackgroundResource(R.drawable.bg_round_bottom);
        // Without extras, deviceId, title and deviceType stay null and connected stays false.
        if (getIntent().getExtras() != null)
        {
            deviceId = getIntent().getStringExtra("deviceId");            
            title = getIntent().getStringExtra("title");            
            connected = getIntent().getBooleanExtra("connection", false);
            deviceType = getIntent().getStringExtra("deviceType");
            
            if (title != null)
            {
                titleText.setText(title);
            }
                        
            if (connected == true)
            {
                connectionText.setText(getString(R.string.gateway_connection));
            }
            else
            {
                connectionText.setText(getString(R.string.gateway_disconnection));
            }           
            
            // The answer arrives in onSuccess as request 170; onResume sends the same request
            // again right after onCreate.
            deviceManager.requestCurrentMeasurements(TAG, deviceId);                    
            // The TextWatcher is attached only further down, so this setText does not change the
            // cancel control's visibility.
            deviceNameEdit.setText(title);
            deviceIdText.setText(deviceId);
        }
        // Shows the stored firmware version first; a "firmware" parameter in the 170 reply
        // overwrites it.
        firmwareText.setText(PPApp.settings.getFirmwareVersion(deviceId));
        deviceNameEdit.setOnEditorActionListener(new TextView.OnEditorActionListener()
        {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event)
            {
                // Only the IME Done action saves the name; returning false leaves the action
                // unconsumed, so the editor still does its default handling.
                if (actionId == EditorInfo.IME_ACTION_DONE)
                {
                    desc = deviceNameEdit.getText().toString();
                    Logger.debug("PPDeviceNameEditActivity", "DeviceName = " + desc);
                    JSONObject jsonObjDesc = new JSONObject();
                    try
                    {
                        jsonObjDesc.put("desc", PPPresenceGatewayInformationActivity.this.desc);
                    }
                    catch (JSONException e)
                    {
                        e.printStackTrace();
                    }
                    
                    // The update is sent with the text exactly as typed, blank included. Only the
                    // header and PPDeviceWebViewActivity.currentTitle skip a blank name.
                    deviceManager.updateDevice(TAG, deviceId, jsonObjDesc);
                    
                    // Spaces and newlines are stripped only to test for a blank name: "Hub 1"
                    // becomes "Hub1", which is non-empty, so the header shows "Hub 1" as typed; "
                    // \n " becomes "" and the header is left alone.
                    String tmp = PPPresenceGatewayInformationActivity.this.desc.replace(" ", "");
                    
                    tmp = tmp.replace("\n", "");
                    if (tmp.equals("") == false)
                    {
                        titleText.setText(PPPresenceGatewayInformationActivity.this.desc);
                        // Static field on another activity, so the new name is also visible there.
                        PPDeviceWebViewActivity.currentTitle = PPPresenceGatewayInformationActivity.this.desc;
                        Logger.debug("PPDeviceNameEditActivity", "m_sDesc=" + PPPresenceGatewayInformationActivity.this.desc);
                    }
                }
                return false;
            }
        });
        deviceNameEdit.addTextChangedListener(new TextWatcher()
        {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count)
            {
                desc = deviceNameEdit.getText().toString();
                if (desc != null)
                {
                    // Any non-empty text, including spaces only, shows the cancel control; an
                    // empty field hides it.
                    if ((desc.equals("") == false))
                    {
                        nameCancelLayout.setVisibility(View.VISIBLE);
                    }
                    else
                    {
                        nameCancelLayout.setVisibility(View.GONE);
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

    @Override
    public void onSuccess(int reqid, int arg1, int arg2, Object result, String tag)
    {
        // Any successful reply first closes a progress dialog that is still showing, whatever the
        // request was.
        if (CommonDialog.isProgressShowing())
        {
            CommonDialog.dismissProgressDialog();
        }
        switch (reqid)
        {
            case 154:
            {
                Logger.debug(TAG, "REQ_PUT_UPDATE_DEVICE SUCCESS");

            }
            break;
            case 170:
            {
                deviceManager.getDeviceParameterModels();
                // Walks every parameter model DeviceManager holds and uses only the one whose
                // device id equals this screen's deviceId.
                for (PPDeviceParameterModel currentParamModel : deviceManager.getDeviceParameterModels())
                {
                    Logger.debug(TAG, "currentParamModel Device id = " + currentParamModel.getDeviceId());
                    // Add the Value of Presence Gateway Model Number & Firmware.
                    if (currentParamModel.getDeviceId().equals(deviceId))
                    {
                        // Matches parameters by name: "model" fills the model text and "firmware"
                        // fills the firmware text; other names are ignored, and if a name repeats,
                        // the last value wins.
                        for (int i = 0; i < currentParamModel.getDeviceParametersInfoModel().size(); i++)
                        {
                            Logger.debug(TAG, "getDeviceParametersInfoModel Name = " + currentParamModel.getDeviceParametersInfoModel().get(i).getName());
                            if (currentParamModel.getDeviceParametersInfoModel().get(i).getName().equals("model"))
                            {
                                modelText.setText(currentParamModel.getDeviceParametersInfoModel().get(i).getValue());
                            }
                            else if (currentParamModel.getDeviceParametersInfoModel().get(i).getName().equals("firmware"))
                            {
                                firmwareText.setText(currentParamModel.getDeviceParametersInfoModel().get(i).getValue());
                            }
                        }
                    }
                }
                Logger.debug(TAG, "REQ_GET_CURRENT_MEASUREMENTS SUCCESS");
            }
            break;
            case 155:
            {
                // A completed delete closes the screen; the progress dialog was already dismissed
                // above.
                finish();
                Logger.debug(TAG, "REQ_DELETE_DEVICE SUCCESS");
            }
            break;
        }
    }

    @Override
    public void onFailure(int reqid, int arg1, int arg2, Object result, String tag)
    {
        Message msg = responseHandler.obtainMessage(reqid, arg1, arg2, result);
        // Failures are logged; a failed delete also closes its progress dialog.
        switch (reqid)
        {
            case 154:
            {
                Logger.error(TAG, "REQ_PUT_UPDATE_DEVICE FAILURE");
            }
            break;
            case 170:
            {
                Logger.error(TAG, "REQ_GET_CURRENT_MEASUREMENTS FAILURE");
            }
            break;
            case 155:
            {
                Logger.error(TAG, "REQ_DELETE_DEVICE FAILURE");
                if (CommonDialog.isProgressShowing())
                {
                    CommonDialog.dismissProgressDialog();
                }
            }
            break;
        }
        msg.recycle();
    }

    /**
     * Used by both buttons of the delete dialog; the which argument tells them apart.
     */
    DialogInterface.OnClickListener deleteDialogListener = new DialogInterface.OnClickListener()
                                      {
                                          @Override
                                          public void onClick(DialogInterface dialog, int which)
                                          {
                                              // Only the confirm button deletes. The Cancel
                                              // button just lets the dialog close.
                                              if (DialogInterface.BUTTON_POSITIVE == which)
                                              {
                                                  // On success the reply arrives as request 155, and
                                                  // onSuccess closes the screen.
                                                  deviceManager.deleteDevice(TAG, deviceId);
                                                  // The progress dialog stays up until the response to
                                                  // the delete request dismisses it.
                                                  CommonDialog.showProgressDialog(context, false);
                                              }
                                          }
                                      };

    /**
     * alert dialog for delete paired sensor with presence gateway
     */
    private void showDeleteDialog(String sTitle)
    {
        // Built from the static context; the message is delete_gateway_message, a space, the
        // title, a space, then paired_sensor_delete.
        alertBuilder = new AlertDialog.Builder(context);
        String messageStr = getResources().getString(R.string.delete_gateway_message) + " " + sTitle + " "
                + getString(R.string.paired_sensor_delete);
        alertBuilder.setMessage(messageStr);
        alertBuilder.setPositiveButton(R.string.confirm, deleteDialogListener);
        alertBuilder.setNegativeButton(R.string.cancel, deleteDialogListener);

        AlertDialog deleteAlertDialog = alertBuilder.create();
        deleteAlertDialog.show();
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        // Pairs with removeHandler(TAG) in onPause; both use the same TAG.
        deviceManager.addHandler(responseHandler, TAG);
        // Re-requests measurements on every resume, so model and firmware are refreshed after
        // returning, for example from the add-device screen.
        deviceManager.requestCurrentMeasurements(TAG, deviceId);
    }

    @Override
    protected void onPause()
    {
        super.onPause();
        deviceManager.removeHandler(TAG);
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        // A newer instance may already have replaced the static context; clearing it only when it
        // still points here leaves the newer value intact.
        if (context == this)
        {
            context = null;
        }
    }
}
