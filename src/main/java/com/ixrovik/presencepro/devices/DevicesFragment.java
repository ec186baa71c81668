/*
 * Shows the user's registered devices in a pull-to-refresh list, and lets the user switch edit
 * mode on and off, add devices, and register a device from a scanned code. onStart binds the views
 * and the device listener, then cancels this page's outstanding requests. onResume registers the
 * listeners, handles any waiting scanned code, restarts a pending camera session and starts a
 * device refresh. Responses come back through onSuccess and onFailure, keyed by request id. A
 * successful device load rebuilds the list and schedules a silent refresh ten seconds later, whose
 * response starts the next cycle. The static busy flag marks a request in flight, and silentUpdate
 * and the scanned-code handling check it before sending.
 */
package com.ixrovik.presencepro.devices;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Fragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.ixrovik.innogy.R;
import com.ixrovik.presencepro.CommonDialog;
import com.ixrovik.presencepro.PPApp;
import com.ixrovik.presencepro.PresenceActivity;
import com.ixrovik.presencepro.adapters.DeviceListAdapter;
import com.ixrovik.presencepro.util.Logger;
import com.ixrovik.presencepro.util.StringUtils;
import com.ixrovik.presencepro.views.camera.PPLocalCameraActivity;
import com.ixrovik.presencepro.views.camera.PPLocalViewerActivity;
import com.ixrovik.presencepro.views.devices.PPAddDeviceActivity;
import com.ixrovik.presencepro.views.devices.PPDeviceNameEditActivity;
import com.ixrovik.presencepro.views.devices.PPGateWayVideoActivity;
import com.ixrovik.presencepro.views.devices.PPDevicePlaceNameEditActivity;
import com.ixrovik.presencepro.views.ipcamera.PPAmtkIPCameraViewerActivity;
import com.ixrovik.presencepro.views.ipcamera.PPIPCameraViewerActivity;
import com.ixrovik.presencepro.views.rules.PPRuleCustomListView;
import com.ixrovik.virtuoso.AppUtils;
import com.ixrovik.virtuoso.listeners.ResponseListener;
import com.ixrovik.virtuoso.managers.ConfigManager;
import com.ixrovik.virtuoso.managers.DeviceManager;
import com.ixrovik.virtuoso.models.PPCurrentEnergyUsageModel;
import com.ixrovik.virtuoso.models.PPDeviceInfoModel;
import com.ixrovik.virtuoso.requests.ResponseHandler;

import java.util.List;

/******************************************************************************
 *  @page DevicesFragment.java
 *
 *  @brief Devices page
 *  This page lists registered devices and shows the corresponding devices
 *  information. This page enables the user to add and edit devices.
 ******************************************************************************/
public class DevicesFragment extends Fragment implements ResponseListener {
    //Object references
    private final Handler callbackHandler = new ResponseHandler(this);
    /**
     * handler runs the timed silent refresh and is dropped with it in stopSilentUpdate;
     * activityHandler belongs to the host activity and receives a what=1 message after the gateway
     * video opens.
     */
    private Handler handler, activityHandler = null;
    /**
     * Posted by updateList ten seconds after each list load; stopSilentUpdate sets it to null and
     * setupViews builds a new one on the next onStart.
     */
    private Runnable silentUpdateTask;

    // Instance of the managers
    private final DeviceManager deviceManager = DeviceManager.getInstance();
    private final ConfigManager configManager = ConfigManager.getInstance();

    //Views
    private Button addButton = null, editButton = null, doneButton = null;
    private TextView loadingText = null;
    private RelativeLayout backgroundLayout;
    private PPRuleCustomListView deviceList;
    private SwipeRefreshLayout refreshLayout;

    /**
     * scannedCode is set from outside this class and read in refreshOnResume; it is cleared once
     * handled and again in onDestroy.
     */
    public static String scannedCode = null;
    /**
     * busy is set when a device refresh or registration is sent, and cleared by any success, by
     * onStop, or by a failure whose code is neither -2 nor 22.
     */
    public static boolean busy = false, qrScanned = false, resumeFlag = false, pendingFlag = false, inBackground = false;
    public static Context context = null;
    /**
     * Recorded as the adapter's row count when edit mode is entered.
     */
    private int itemCount = 0; // tracks number of items in view
    /**
     * pullRefreshing makes the next success or failure stop the swipe spinner; while silentPending
     * is false, the silent task clears busy before it calls silentUpdate.
     */
    private boolean wasBackground = false, pullRefreshing = false, silentPending = false;
    private int sortOrder = 0;
    private List<PPDeviceInfoModel> devices;
    private DeviceListAdapter deviceAdapter = null;
    private PPCurrentEnergyUsageModel energyUsage = null;
    private LayoutInflater inflater = null;
    private String qrDeviceId = null;
    /**
     * qrParts holds the hyphen-separated pieces of the last scanned id; userCountry is resolved in
     * refreshOnResume and reused by gateway-mode silent updates.
     */
    private String qrParts[] = null, pendingId = null, userCountry = null;
    /**
     * Set as a side effect of isValidScan to the second hyphen-separated part, and passed to
     * addDevice when that check passes.
     */
    private String productId = null;
    private View rootView = null;
    private Dialog helpDialog = null;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Kept for setupViews, which inflates the list header with it.
        this.inflater = inflater;

        return inflater.inflate(R.layout.devices_fragment, container, false);
    }


    @Override
    public void onStart() {
        // The host activity must be a PresenceActivity or the cast below fails. context is static,
        // so it holds the activity of the most recently started instance until that instance is
        // destroyed.
        super.onStart();

        // Get a reference to the root view
        rootView = getView();

        // Set the context for this view to use
        context = this.getActivity();

        // Get the handler for the PresenceActivity view
        activityHandler = ((PresenceActivity)context).getHandler();

        // Set up the content
        handler = new Handler();

        // Runs on every start, so the header guard and the rebuilt silent task in setupViews
        // matter each time the fragment returns from a stop.
        setupViews();
    }


    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // Method stub for orientation change
        super.onConfigurationChanged(newConfig);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Show Help overlay
     */
    private void showHelpOverlay() {
        // Translucent full-screen dialog; both the background layout and the okay button route to
        // clickListener, which dismisses it and turns the help preference off.
        helpDialog = new Dialog(context, android.R.style.Theme_Translucent_NoTitleBar);
        helpDialog.setContentView(R.layout.help_overlay_cameras_devices);

        RelativeLayout layout = (RelativeLayout)helpDialog.findViewById(R.id.rl_camera_device_overlayLayout);

        Button btnOkay = (Button)helpDialog.findViewById(R.id.btn_okay);

        TextView tvHelpOverLay = (TextView)helpDialog.findViewById(R.id.tv_camera_device_help_text);
        // Set app name in help text
        tvHelpOverLay.setText(String.format(context.getString(R.string.camera_device_list_helpoverlay),
                context.getString(R.string.app_name)));

        tvHelpOverLay.setTypeface(PPApp.iconTypeface);

        layout.setOnClickListener(clickListener);
        btnOkay.setOnClickListener(clickListener);

        helpDialog.show();
    }


    /**
     * Returns true when the list holds a device that is not a separator,
     * not connected and not a local camera
     */
    private boolean hasDeletableDevices() {
        // Stops at the first device that is not a separator, not connected and not a local camera;
        // an empty list returns false, which makes updateList hide the edit controls.
        boolean isAvailable = false;
        int index = 0;
        int iLastIndex = deviceManager.getDevices().size();

        for(PPDeviceInfoModel currentDeviceInfoModel: deviceManager.getDevices())
        {
            if(index >= iLastIndex)
                break;

            if(!currentDeviceInfoModel.bSeparator &&
                    !currentDeviceInfoModel.bConnected &&
                    !currentDeviceInfoModel.bLocalCamera)
            {
                isAvailable = true;
                break;
            }
            index++;
        }

        return isAvailable;
    }


    /**
     * Sets up the views
     */
    public void setupViews() {
        // Registered under the same tag that every request and cancel in this class uses, so
        // responses reach onSuccess and onFailure through callbackHandler; onPause unregisters it
        // and refreshOnResume registers it again.
        deviceManager.registerListener(callbackHandler, "PPDevicesFragment");

        loadingText = (TextView)rootView.findViewById(R.id.tv_loading);
        loadingText.setVisibility(View.GONE);

        backgroundLayout = (RelativeLayout)rootView.findViewById(R.id.rl_background);

        energyUsage = new PPCurrentEnergyUsageModel();

        PPApp.preferences.setLoading(false);

        // Verify there is an active network connection
        if(!AppUtils.isNetworkAvailable()) {
            // Only warns; setup continues without a connection.
            showErrorDialog(R.string.communication_error);
        }

        refreshLayout = (SwipeRefreshLayout) rootView.findViewById(R.id.sr_device_layout);

        deviceList = (PPRuleCustomListView)rootView.findViewById(R.id.lv_device);

        // The list view keeps its headers across stop and start, so the header is added only when
        // none is present; adding it on every start would stack duplicates.
        View header = inflater.inflate(R.layout.device_list_header, null);

        //Add the header to the list view; dont add if a header already exists
        if(deviceList.getHeaderViewsCount() == 0)
            deviceList.addHeaderView(header);

        // Add the edit button listener
        View abView = ((Activity)context).getActionBar().getCustomView();
        // The edit and done buttons belong to the activity's action bar custom view, not to this
        // fragment's layout, which is why onStop detaches and hides them.
        editButton = (Button)abView.findViewById(R.id.btnedit);
        editButton.setText(R.string.edit);
        editButton.setOnClickListener(clickListener);

        // Add the done button listener
        doneButton = (Button)abView.findViewById(R.id.btndone);
        doneButton.setOnClickListener(clickListener);

        // Add the add button listener
        addButton = (Button)rootView.findViewById(R.id.btnadd);
        addButton.setOnClickListener(clickListener);

        // Sets the developer mode background when developer mode is selected
        if (PPApp.preferences.isDeveloperMode())
            backgroundLayout.setBackgroundResource(R.color.developer_mode);

        // Set the listener for the pullToRefresh function
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                onPullRefresh();
            }
        });

        // Define the data refresh runnable
        if (silentUpdateTask == null) {
            // Each run first checks the server with the session token; when it is unreachable this
            // round is skipped and nothing in the task reposts it, so the cycle waits for the next
            // list load.
            silentUpdateTask = new Runnable() {
                public void run() {
                    try {
                        if (AppUtils.isServerReachable(PPApp.preferences.getSessionToken())) {
                            PPApp.preferences.setSilentUpdateOn(true);
                            Logger.debug("silentUpdate", "10 sec silent update");
                            // Unless silentPending is set, busy is cleared here, so silentUpdate
                            // is not held back by a flag left over from an earlier request.
                            if (!silentPending)
                                busy = false;
                            silentUpdate();
                        }
                    }
                    catch(Exception e) {
                        // Any exception ends this round; the task is posted again only by the next
                        // list load.
                        e.printStackTrace();
                        Logger.error("PPDevicesFragment", "ERROR ON SILENT REFRESH!");
                    }
                }
            };
        }

        // Drops requests this page left held or pending before refreshOnResume sends fresh ones.
        clearHeldRequests();

        cancelDeviceRequests();
    }


    /**
     * This method clears any requests held for this page
     */
    private void clearHeldRequests() {
        //Clear any requests holding
        configManager.clearRequests("PPDevicesFragment", null);
    }


    /**
     * This method cancels the pending device requests for this page
     */
    private void cancelDeviceRequests() {
        deviceManager.cancelRequests("PPDevicesFragment");
    }

    /**
     * Updates the contents of the devices
     */
    private void updateList() {
        // The currency code comes from AppUtils, falling back to the user property in the config,
        // and is stored in preferences.
        String currencyCode = AppUtils.getCurrencyCode();

        if(StringUtils.isBlank(currencyCode))
            currencyCode = configManager.getString("ppc.api.user-currencyCode");
        PPApp.preferences.setCurrencyCode(currencyCode);

        // The adapter is built once, over the list returned by the first call; later calls only
        // notify it.
        devices = deviceManager.getDevices();

        if(deviceAdapter == null) {
            deviceAdapter = new DeviceListAdapter(context, R.layout.device_list_row, devices, "PPDevicesFragment");
            deviceList.setAdapter(deviceAdapter);
        }

        deviceAdapter.notifyDataSetChanged();

        // Edit shows only when a deletable device exists and edit mode is not already on (done
        // visible); otherwise both buttons are hidden and edit mode is turned off.
        if(hasDeletableDevices()) {
            if(doneButton.getVisibility() != View.VISIBLE) {
                editButton.setVisibility(View.VISIBLE);
            }
        }
        else {
            editButton.setVisibility(View.GONE);
            doneButton.setVisibility(View.GONE);
            deviceAdapter.setEditMode(false);
        }

        if(handler == null) {
            handler = new Handler();
        }

        // Removing first keeps at most one silent refresh queued, so each load restarts the
        // ten-second wait instead of stacking runs.
        handler.removeCallbacks(silentUpdateTask);
        handler.postDelayed(silentUpdateTask, 10000);
    }


    /**
     * Displays the error dialog with the specified message code
     * @param messageId
     */
    private void showErrorDialog(int messageId) {
        AlertDialog.Builder alt_bld = new AlertDialog.Builder(context);
        alt_bld.setMessage(messageId).setCancelable(false)
                .setPositiveButton(getString(R.string.dismiss), new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int id)
                    {
                    }
                });
        AlertDialog alert = alt_bld.create();
        alert.show();
    }

    /**
     * Displays the error dialog with the specified message and title
     * @param message
     * @param title
     */
    private void showLocationDialog(String message, String title) {
        // Uses getActivity rather than the static context; onFailure passes the server's text for
        // failure code 22 as the message.
        View view = getActivity().getLayoutInflater().inflate(R.layout.dialog_another_location_device, null);

        TextView tvTitle = (TextView)view.findViewById(R.id.title);
        tvTitle.setText(title);

        TextView tvMessage = (TextView)view.findViewById(R.id.message);
        tvMessage.setText(message);

        AlertDialog.Builder alt_bld = new AlertDialog.Builder(getActivity());
        alt_bld.setView(view).setCancelable(false)
                .setPositiveButton(getString(R.string.dismiss), new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int id)
                    {
                    }
                });
        AlertDialog alert = alt_bld.create();
        alert.show();
    }

    /**
     * This method will request a refresh of the devices data
     */
    private void requestDeviceRefresh() {
        // An already showing progress dialog is reused; it is dismissed on the 165 success or on
        // any failure.
        if (!CommonDialog.isProgressShowing())
            CommonDialog.showProgressDialog(context, false);

        busy = true;
        deviceManager.refreshDevices("PPDevicesFragment");
    }


    /**
     * This method will open the Activate Sensor wizard for the activated sensor
     */
    public void openActivatedSensor() {
        // Null when no sensor is activated, in which case nothing opens.
        PPDeviceInfoModel activatedSensor = deviceManager.getActivatedSensor();

        if(activatedSensor != null) {
            // The 9002 branch sends DEVICETYPE as this String, while the other branch sends the
            // int nDeviceType under the same key, so each target reads a different extra type.
            String sDeviceType = Integer.toString(activatedSensor.nDeviceType);
            String sDescription = activatedSensor.sDescription;
            String sDeviceId = activatedSensor.sDeviceId;
            Intent intent = null;

            // Device type 9002 goes to the name edit screen
            if(activatedSensor.nDeviceType == 9002) {
                intent = new Intent(context, PPDeviceNameEditActivity.class);
                intent.putExtra("DEVICEID", sDeviceId);
                intent.putExtra("TITLE", sDescription);
                intent.putExtra("DEVICETYPE", sDeviceType);
                intent.putExtra("isOOBE", true);
                startActivity(intent);
            }
            else {
                // Pass Intent to Activate Sensor: it is named first, then its scenario is chosen
                intent = new Intent(context, PPDevicePlaceNameEditActivity.class);
                intent.putExtra("DEVICEID", sDeviceId);
                intent.putExtra("TITLE", sDescription);
                intent.putExtra("DEVICETYPE", activatedSensor.nDeviceType);
                intent.putExtra("isOOBE", true);
                startActivity(intent);
            }
        }
    }

    @Override
    public void onSuccess(int reqid, int arg1, int arg2, Object result, String tag) {
        try {
            // Every response clears busy first, whatever its request id.
            busy = false;

            // A pull-to-refresh ends on the first response that arrives after it.
            if (pullRefreshing) {
                refreshLayout.setRefreshing(false);
                pullRefreshing = false;
            }

            switch (reqid) {
                case 150:
                    Logger.debug("SEPARATE", "REQ_DEVICE_REGISTRATION RES_SUCCESS");

                    // Request 150 reloads the devices without the progress dialog and without
                    // setting busy.
                    deviceManager.refreshDevices("PPDevicesFragment");
                    PPApp.preferences.setDeviceRegistered(true);
                    break;

                case 154:
                    Logger.debug("SEPARATE", "REQ_PUT_UPDATE_DEVICE::::: RES_SUCCESS");
                    break;

                case 155:
                    // 155 starts a full refresh under the progress dialog.
                    requestDeviceRefresh();
                    break;

                case 165:
                    CommonDialog.dismissProgressDialog();

                    Logger.debug("SEPARATE", "REQ_GET_DEVICE_SEPARATE_INFO SUCCESS");

                    PPApp.preferences.setLoading(false);

                    // When a sensor was just activated, its setup screen opens before the list is
                    // rebuilt.
                    if (deviceManager.hasActivatedSensor()) {
                        if (!resumeFlag && CommonDialog.isProgressShowing())
                            CommonDialog.dismissProgressDialog();

                        openActivatedSensor();
                    }

                    // updateList also schedules the next silent refresh, which keeps the
                    // ten-second cycle going.
                    updateList();
                    break;

                case 166:
                    Logger.debug("SEPARATE", "REQ_DEVICE_REGISTRATION RES_SUCCESS");

                    String regGatewayId = deviceManager.getRegisteredGatewayId();
                    // A registered gateway id containing LCGW opens its setup video; any other id
                    // leaves edit mode, reloads under the progress dialog and marks the device
                    // registered.
                    if (regGatewayId.contains("LCGW")) {
                        openGatewayVideo(R.raw.new_gateway, regGatewayId);
                    } else {
                        deviceAdapter.setEditMode(false);
                        requestDeviceRefresh();
                        PPApp.preferences.setDeviceRegistered(true);
                    }
                    break;

                case 201:
                    // 201 carries the user properties: the currency code is read from the config
                    // and pushed into AppUtils, and the resulting symbol is applied to the adapter
                    // when one exists.
                    String code = configManager.getString("ppc.api.user-currencyCode");

                    AppUtils.setCurrencyCode(code);

                    String symbol = AppUtils.getCurrencySymbol();

                    if (StringUtils.isBlank(symbol))
                        symbol = AppUtils.getCurrencySymbol();

                    if (deviceAdapter != null)
                        deviceAdapter.setCurrencySymbol(symbol);
                    break;

                case 171:
                    CommonDialog.dismissProgressDialog();
                    break;

                default:
                    break;
            }
        } catch (Exception e) {
            // An exception while handling a response is logged and not rethrown.
            e.printStackTrace();
            Logger.error("PPDevicesFragment", "ERROR ON RESULT SUCCESS HANDLING!");
        }
    }


    @Override
    public void onFailure(int reqid, int arg1, int arg2, Object result, String tag) {
        if (pullRefreshing) {
            refreshLayout.setRefreshing(false);
            pullRefreshing = false;
        }

        // On -2 the server's message is toasted, or a generic retry message when none came, and
        // the list is refreshed again if AppUtils allows a retry; busy is not cleared on this
        // path.
        if(arg2 == -2) {
            if (result != null)
                Toast.makeText(context, result.toString(), Toast.LENGTH_SHORT).show();
            else
                Toast.makeText(context, getString(R.string.err_msg_server_response_and_retry), Toast.LENGTH_SHORT).show();

            if (AppUtils.shouldRetry())
                requestDeviceRefresh();
        }
        else if(arg2 == 22) {
            // 22 shows the belongs-to-another-location dialog with the server's text as its body.
            showLocationDialog(result.toString(), getString(R.string.err_msg_device_belong_other));
        }
        else {
            // Only failure codes other than -2 and 22 clear busy here.
            busy = false;
        }

        if(CommonDialog.isProgressShowing())
            CommonDialog.dismissProgressDialog();

        Logger.error("PPDevicesFragment", "OPERATION FAILURE - CODE: " + reqid);
    }

    @Override
    public void onStop() {
        super.onStop();

        // Clearing busy on stop lets the next visit refresh even if a response never arrived.
        busy = false;

        if(resumeFlag)
            resumeFlag = false;

        if(doneButton != null) {
            doneButton.setOnClickListener(null);
            doneButton.setVisibility(View.GONE);
        }

        if(editButton != null) {
            editButton.setOnClickListener(null);
            editButton.setVisibility(View.GONE);
        }

        // Also nulls the task and the handler; onStart and setupViews rebuild both.
        stopSilentUpdate();

        Logger.debug("PPDevicesFragment","onStop()");
    }


    /**
     * This method will kill the pending silentUpdate
     */
    private void stopSilentUpdate() {
        // Guarded on handler, so the second call from onDestroy after onStop does nothing.
        if (handler != null) {
            handler.removeCallbacks(silentUpdateTask);
            silentUpdateTask = null;
            handler = null;
        }
    }


    /**
     * This method will open the gateway video for the given device
     * @param video
     * @param deviceid
     */
    public void openGatewayVideo(int video,String deviceid) {
        // Started from the static context, then message what=1 goes to the activity through its
        // handler; activityHandler is set in onStart, so this needs onStart to have run.
        Intent i = new Intent(context, PPGateWayVideoActivity.class);
        i.putExtra("VideoResourceID", video);
        i.putExtra("DeviceID", deviceid);
        context.startActivity(i);

        Message msg = activityHandler.obtainMessage();
        msg.what = 1;
        msg.sendToTarget();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // The scan state is static, so it is cleared here and a later instance does not apply it.
        scannedCode = null;
        qrScanned = false;
        stopSilentUpdate();

        // context is cleared only if it still points at this fragment's activity, since a newer
        // instance may already have replaced it.
        if (context == getActivity())
            context = null;

        Logger.debug("PPDevicesFragment", "onDestroy()");
    }

    @Override
    public void onPause() {
        super.onPause();

        // Only the device listener is removed; the config listener stays registered.
        deviceManager.unregisterListener("PPDevicesFragment");
        Logger.debug("PPDevicesFragment", "onPause()");

        // Checked by package name; wasBackground is reset on every pause.
        inBackground = AppUtils.isAppInBackground(context, "com.ixrovik.presencepro");
        wasBackground = false;

        Logger.debug("PPDevicesFragment", "onPause() Background Check = " + inBackground);
    }

    @Override
    public void onResume() {
        super.onResume();

        Logger.debug("PPDevicesFragment","onResume()");

        refreshOnResume();
    }

    /**
     * This method handles refreshing upon an onResume
     */
    private void refreshOnResume() {
        silentPending = false;

        // Every resume leaves edit mode.
        if(deviceAdapter != null)
            deviceAdapter.setEditMode(false);

        // Register the remaining listeners
        deviceManager.registerListener(callbackHandler, "PPDevicesFragment");
        configManager.registerListener(callbackHandler, "PPDevicesFragment");
        // The user's units and currency (201), which the list shows its readings and costs in
        configManager.requestUserProperties("PPDevicesFragment");

        //Handle a scanned code if one is waiting
        if(scannedCode != null) {
            qrScanned = true;
            Logger.debug("PPDevicesFragment", "This is what we scanned= " + scannedCode);

            // If a request is still out, the code stays in scannedCode with qrScanned set and is
            // not handled on this resume.
            if(!busy)
                handleScannedCode();
        }

        // Start camera pipeline processes if viewer or publisher pending
        if(PPApp.preferences.isViewerPending() && AppUtils.isConnected(context)) {
            // isViewerPending leads to restartPublisher and isCameraStreamPending to
            // restartViewer; each also needs AppUtils.isConnected.
            loadingText.setVisibility(View.VISIBLE);
            restartPublisher();
        }
        else if(PPApp.preferences.isCameraStreamPending() && AppUtils.isConnected(context)) {
            loadingText.setVisibility(View.VISIBLE);
            restartViewer();
        }
        else {
            // The help overlay can appear only when no camera session is being restarted.
            loadingText.setVisibility(View.GONE);
            addButton.setVisibility(View.VISIBLE);

            if(PPApp.preferences.shouldShowHelp())
                showHelpOverlay();
        }

        userCountry = PPApp.preferences.getUserCountry();

        if (StringUtils.isBlank(userCountry))
            userCountry = AppUtils.getUserCountry();

        // Gateway mode registers this phone (product 23) with the user country, taken from
        // preferences or else from AppUtils. Otherwise a full refresh runs under the progress dialog.
        if (DeviceManager.gatewayMode)
            deviceManager.registerDevice("PPDevicesFragment", "23", "N", userCountry);
        else
            requestDeviceRefresh();

        PPApp.preferences.setLoading(false);
    }


    /**
     * This method trims the device id scanned based on a couple of known formats
     */
    private void handleScannedCode() {
        // Start of checking for string after = sign in scannedCode
        if (scannedCode.contains("s=")) {
            // Takes everything after the first s=, so abc?s=AB-5-3f gives AB-5-3f.
            qrDeviceId = scannedCode.substring(scannedCode.indexOf("s=") + 2);
            Logger.debug("PPDevicesFragment", "This include URL in QRCODE = " + qrDeviceId);
        }
        else {
            qrDeviceId = scannedCode;
            Logger.debug("PPDevicesFragment", "This doesnt include URL in QRCODE = " + qrDeviceId);
        }

        //monster code split if any
        if (qrDeviceId.contains("-")) {
            // Codes with no hyphen are never added; they only clear scannedCode at the end.
            qrParts = qrDeviceId.split("-");

            // Java evaluates && before ||, so a first part containing 3MC matches for any part
            // count, while 1MC needs exactly two parts.
            if ((qrParts.length == 2 && qrParts[0].contains("1MC") || qrParts[0].contains("3MC"))) {
                // Developer mode refuses these codes with a dialog; otherwise a 1MC prefix sends
                // product 2012 and any other match sends 2013.
                if (PPApp.preferences.isDeveloperMode()) {
                    showErrorDialog(R.string.monster_cannot_connect_developer);
                }
                else {
                    if (qrParts[0].contains("1MC")) {
                        deviceManager.addDevice("PPDevicesFragment", qrDeviceId, "2012");
                    }
                    else {
                        deviceManager.addDevice("PPDevicesFragment", qrDeviceId, "2013");
                    }
                    Logger.debug("PPDevicesFragment", "Scanned Moster device id = " + qrParts[0]);
                }
            }
            else if (isValidScan(qrDeviceId)) {
                // isValidScan has just set productId from the second part, so the scanned product
                // id is sent; a code that fails the check is still added, with a null product.
                deviceManager.addDevice("PPDevicesFragment", qrDeviceId, productId);
            }
            else {
                deviceManager.addDevice("PPDevicesFragment", qrDeviceId, null);
            }
        }

        // Cleared on every path, so each scan is processed once.
        scannedCode = null;
    }


    /**
     * This method determines if the scanned device is valid
     * @param sQRCode
     */
    public boolean isValidScan(String sQRCode) {
        // Needs at least three hyphen-separated parts. The checksum is the sum of the character
        // codes of everything up to and including the last hyphen, written as lowercase hex with
        // at least two digits. For A-1-cc the sum is 65+45+49+45 = 204 = cc, so it passes. CC in
        // capitals fails, and a sum of 300 must be given as 12c.
        boolean bIsValid = true;

        int x;
        int i;
        int nSum = 0;
        String[] sSplitScandId = sQRCode.split("-");

        if (sSplitScandId.length < 3)
            bIsValid = false;
        else {
            String sMacPid;
            String sCheckSum;
            String sCalCheckSum;
            String sUniqueSeed = sSplitScandId[0];
            // Writes the productId field as a side effect, which handleScannedCode then passes to
            // addDevice.
            productId = sSplitScandId[1];
            sCheckSum = sSplitScandId[2];

            sMacPid = sQRCode.substring(0, sQRCode.lastIndexOf("-") + 1);

            Logger.debug("PPDevicesFragment", "Scanned this Device ID: " + sQRCode);
            Logger.debug("PPDevicesFragment", "Unique Seed (i.e. MAC) = " + sUniqueSeed);

            // Only logs whether the product id parses; a non-numeric id does not fail the check.
            try {
                if (productId != null)
                    x = Integer.parseInt(productId);

                Logger.debug("PPDevicesFragment", "The Product ID is numeric, so it looks ok.");
            } catch (Exception e) {
                Logger.debug("PPDevicesFragment", "The Product ID is not numeric, which is incorrect.");
            }

            Logger.debug("PPDevicesFragment", "Product ID = " + productId);
            Logger.debug("PPDevicesFragment", "Checksum = " + sCheckSum);

            // The three arrays only feed the per-character debug log.
            char chCode[] = new char[sMacPid.length()];
            String sCode[] = new String[sMacPid.length()];
            String xCode[] = new String[sMacPid.length()];

            for (i = 0; i < sMacPid.length(); i++) {
                chCode[i] = sMacPid.charAt(i);
                xCode[i] = String.format("0x%02x", (int) chCode[i]);
                sCode[i] = Character.toString(chCode[i]);
                nSum = nSum + chCode[i];

                Logger.debug("PPDevicesFragment", sCode[i] + " " + xCode[i] + " " + (int) chCode[i] + " " + nSum);
            }

            // %02x pads to two digits but keeps every digit of larger sums.
            sCalCheckSum = String.format("%02x", nSum);

            Logger.debug("PPDevicesFragment", "SUM = " + sCalCheckSum);
            Logger.debug("PPDevicesFragment", "Checksum we were given was " + sCheckSum);

            // Case-sensitive comparison against the third part.
            if (sCalCheckSum.equals(sCheckSum)) {
                Logger.debug("PPDevicesFragment", "Checksum is correct ");
            } else {
                Logger.debug("PPDevicesFragment", "Checksum is Not correct ");
                bIsValid = false;
            }
        }

        return bIsValid;
    }


    /**
     * This method will attempt to do a silent update of the Devices page
     */
    private void silentUpdate() {
        try {
            // Skipped while busy; otherwise it sets busy and sends the same request
            // refreshOnResume would, without the progress dialog.
            if(!busy) {
                busy = true;

                if (DeviceManager.gatewayMode) {
                    deviceManager.registerDevice("PPDevicesFragment", "23", "N", userCountry);
                } else {
                    // Held config requests are cleared before each non-gateway reload.
                    clearHeldRequests();
                    deviceManager.refreshDevices("PPDevicesFragment");
                }
            }
        }
        catch (Exception e) {
            e.printStackTrace();
            Logger.error("PPDevicesFragment", "FAILED TO SILENT UPDATE!!!");
        }
    }

    /**
     * This method will attempt to restart the local camera publisher upon return to page,
     * retrying until the network is available.
     */
    private void restartPublisher() {
        // Starts after half a second on callbackHandler; while the network is down it sleeps five
        // seconds and checks again inside the same callback, so that handler runs nothing else
        // until a connection appears.
        callbackHandler.postDelayed(new Runnable() {
            public void run() {
                boolean keepTrying = true;

                while(keepTrying) {
                    if(AppUtils.isNetworkAvailable()) {
                        Intent m_LocalCameraActivity = new Intent(context, PPLocalCameraActivity.class);
                        Bundle m_DataBundle = new Bundle();
                        String cameraName = PPApp.preferences.getCameraName();

                        // The camera name falls back to the stored ppc.cameraName preference and
                        // then to the user country.
                        if (cameraName.isEmpty())
                            cameraName = PPApp.preferences.getStringPref("ppc.cameraName");

                        if (cameraName == null || cameraName.isEmpty())
                            cameraName = AppUtils.getUserCountry();

                        // STATE is 1 here and 2 in restartViewer.
                        m_DataBundle.putInt("STATE", 1);
                        m_DataBundle.putString("desc", cameraName);
                        m_LocalCameraActivity.putExtras(m_DataBundle);
                        startActivity(m_LocalCameraActivity);

                        keepTrying = false;
                    }
                    else {
                        try {
                            Thread.sleep(5000);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                            Logger.debug("PPDevicesFragment", "I was unable to sleep before retry of publishing!!!");
                        }
                    }

                }
            }
        }, 500);

        Logger.debug("PPDevicesFragment", "::::::::ATTEMPTING TO RESTART THE PUBLISHER:::::::::");

        // Hidden right after posting, before the delayed start has run.
        loadingText.setVisibility(View.GONE);
    }

    /**
     * This method will attempt to restart the viewer for the last viewed camera upon return to page.
     */
    private void restartViewer() {
        // Runs once after one second; with no stored last device id or no network it does nothing
        // and is not retried.
        callbackHandler.postDelayed(new Runnable() {
            public void run() {
                String sLastDeviceID = PPApp.preferences.getLastDeviceId();
                String sLastDeviceDesc = PPApp.preferences.getLastDeviceDesc();
                int iCameraType = 0;
                int iLastDeviceType = PPApp.preferences.getLastDeviceType();

                if(sLastDeviceID != null && AppUtils.isNetworkAvailable()) {
                    String cameraName = sLastDeviceDesc;
                    String cameraID = sLastDeviceID;

                    Intent m_LocalCameraActivity;
                    // Types 7001 and 7002 open their own IP viewers and pass the type on; any
                    // other type opens the local viewer with type 0 and resets the stored last
                    // camera type.
                    if(iLastDeviceType == 7001) {
                        m_LocalCameraActivity = new Intent(context, PPIPCameraViewerActivity.class);
                        iCameraType = iLastDeviceType;
                    } else if (iLastDeviceType == 7002) {
                        m_LocalCameraActivity = new Intent(context, PPAmtkIPCameraViewerActivity.class);
                        iCameraType = iLastDeviceType;
                    } else {
                        m_LocalCameraActivity = new Intent(context, PPLocalViewerActivity.class);
                        PPApp.preferences.setLastCameraType(0);
                    }

                    Bundle m_DataBundle = new Bundle();
                    m_DataBundle.putInt("STATE", 2);
                    m_DataBundle.putString("DEVICE_ID", cameraID);
                    m_DataBundle.putString("desc", cameraName);
                    m_DataBundle.putInt("type", iCameraType);
                    m_LocalCameraActivity.putExtras(m_DataBundle);
                    startActivity(m_LocalCameraActivity);
                }
            }
        }, 1000);

        Logger.debug("PPDevicesFragment", "::::::::ATTEMPTING TO RESTART THE VIEWER:::::::::");

        loadingText.setVisibility(View.GONE);

        // Without a network the help overlay preference is turned off.
        if(!AppUtils.isNetworkAvailable())
            PPApp.preferences.setShowHelp(false);
    }


    /**
     * Shared by the action-bar edit and done buttons, the add button and both help overlay
     * targets, told apart by view id.
     */
    private View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {

            switch (v.getId()) {
                case R.id.btnedit:

                    // deviceAdapter is created by the first list load, so entering edit mode
                    // relies on one having run; rows redraw to show the edit state.
                    deviceAdapter.setEditMode(true);
                    editButton.setVisibility(View.GONE);
                    doneButton.setVisibility(View.VISIBLE);
                    itemCount = deviceAdapter.getCount();
                    deviceAdapter.notifyDataSetChanged();
                    break;

                case R.id.btndone:

                    deviceAdapter.setEditMode(false);
                    editButton.setVisibility(View.VISIBLE);
                    doneButton.setVisibility(View.GONE);
                    deviceAdapter.notifyDataSetChanged();
                    break;

                case R.id.rl_camera_device_overlayLayout:
                case R.id.btn_okay:
                    // helpDialog is set only by showHelpOverlay, whose two views are the ones
                    // wired to these cases.
                    helpDialog.dismiss();
                    PPApp.preferences.setShowHelp(false);
                    break;

                case R.id.btnadd:

                    Intent i = new Intent(context, PPAddDeviceActivity.class);
                    context.startActivity(i);
                    break;

            }
        }
    };

    // Dialog's listener
    DialogInterface.OnClickListener dismissListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            // Only the positive button closes the dialog; other buttons fall through.
            switch (which) {
                case DialogInterface.BUTTON_POSITIVE:
                    dialog.dismiss();
                    break;
            }

        }
    };

    /**
     * Unlike requestDeviceRefresh, this always shows a new progress dialog after sending, and it
     * sets pullRefreshing so the first response stops the spinner.
     */
    private void onPullRefresh() {
        Logger.debug("pullToUpate", "pullToUpate start");

        //Verify there is an active network connection
        if(!AppUtils.isNetworkAvailable()) {
            showErrorDialog(R.string.communication_error);
        }
        else {
            pullRefreshing = true;
            busy = true;
            deviceManager.refreshDevices("PPDevicesFragment");
            CommonDialog.showProgressDialog(context, false);
        }
    }
}
