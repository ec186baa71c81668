/*
 * Shows a searchable list of device products that can be added, and opens the setup, purchase or
 * guide screen that fits the tapped row's device type. Loading is a chain of callbacks through
 * onSuccess. The supported-products request (260) triggers the device-list request (151), whose
 * success builds the DeviceAdapter and counts connected gateways. It then starts the third-party
 * application request (280), which closes the progress dialog and the refresh spinner. The search
 * box filters the adapter through DeviceFilter, and the gateway fields read by the row click
 * handler decide whether a gateway choice dialog, a purchase screen or a direct add screen comes
 * next.
 */
package com.ixrovik.presencepro.views.devices;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Filter;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.ixrovik.innogy.R;
import com.ixrovik.presencepro.CommonDialog;
import com.ixrovik.presencepro.PPApp;
import com.ixrovik.presencepro.util.ActivityStack;
import com.ixrovik.presencepro.util.Logger;
import com.ixrovik.presencepro.views.ipcamera.PPAddAmtkIPCameraActivity;
import com.ixrovik.presencepro.views.ipcamera.PPAddIPCamera;
import com.ixrovik.presencepro.views.lintalert.PPAddLintAlertStep1Activity;
import com.ixrovik.presencepro.views.store.PPPurchaseActivity;
import com.ixrovik.presencepro.views.thermostat.PPAddThermostatActivity;
import com.ixrovik.presencepro.widget.imageloader.ImageLoader;
import com.ixrovik.virtuoso.util.StringUtils;
import com.ixrovik.virtuoso.listeners.ResponseListener;
import com.ixrovik.virtuoso.managers.CountryManager;
import com.ixrovik.virtuoso.managers.DeviceManager;
import com.ixrovik.virtuoso.models.PPAddDeviceAttributeModel;
import com.ixrovik.virtuoso.models.PPAddDeviceModel;
import com.ixrovik.virtuoso.models.PPDeviceInfoModel;
import com.ixrovik.virtuoso.models.PPGatewayInformationModel;
import com.ixrovik.virtuoso.models.PPThirdpartyApplicationsModel;
import com.ixrovik.virtuoso.requests.ResponseHandler;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

public class PPAddDeviceActivity extends Activity implements SwipeRefreshLayout.OnRefreshListener, ResponseListener {

    /**
     * Serves as the log tag and as the key under which responseHandler is registered and
     * unregistered with both managers; it is also passed with every request this screen makes.
     */
    private static final String TAG                     = "PPAddDeviceActivity";

    /**
     * Held per instance of this screen. loadData clears an adapter left from an earlier load.
     */
    private ListView deviceListView                     = null;
    private DeviceAdapter adapter                       = null;
    private Button backButton                           = null;
    private EditText searchInput                        = null;
    private RelativeLayout searchLayout                 = null;
    private final DeviceManager deviceManager           = DeviceManager.getInstance();
    private final CountryManager countryManager         = CountryManager.getInstance();
    /**
     * Wraps this activity as its ResponseListener; this handler is registered with both managers
     * in onResume and removed in onPause.
     */
    private final ResponseHandler responseHandler       = new ResponseHandler(this);
    private SwipeRefreshLayout refreshLayout            = null;
    /**
     * Starts from the "deviceId" intent extra; when that is empty, checkGatewayStatus fills it
     * with the id of the first device of type 10031. The add screens receive it as DeviceID or
     * GatewayId.
     */
    private String deviceId                             = null;
    /**
     * Comes from the "deviceType" intent extra and is only forwarded to requestSupportedProducts.
     */
    private String deviceType                           = null;
    /**
     * Connected gateways, rebuilt on every device-list success by getConnectedGateways; the
     * gateway choice dialog reads it.
     */
    private ArrayList<PPGatewayInformationModel> gatewayList  = new ArrayList<PPGatewayInformationModel>();
    private ArrayList<PPThirdpartyApplicationsModel> thirdPartyApps = null;

    /**
     * Number of connected gateways from the last device-list success. With more than one gateway
     * and no deviceTypeDependency, the click handlers show the gateway choice dialog.
     */
    private int gatewayCount                            = 0;
    /**
     * Parallel arrays: the same index holds one gateway's description and id, so the dialog's
     * chosen index can look up the id. Both are rebuilt each time the dialog opens.
     */
    private String [] gatewayNames                      = null;
    private String [] gatewayIds                        = null;

    /**
     * Read from the intent. When true, the click handlers skip the gateway choice dialog, the flag
     * is sent with the supported-products request, and onDestroy leaves the stacked activities
     * open.
     */
    private boolean deviceTypeDependency               = false;

    private RelativeLayout clearLayout                  = null;
    private TextView noDevicesText                      = null;

    /**
     * Made visible only when a group's last row has device type 10031.
     */
    private View spaceView                              = null;
    
    /**
     * This activity is pushed in onCreate so that onDestroy can close it together with the rest of
     * the stack.
     */
    private final ActivityStack activityStack           = ActivityStack.getInstance();
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The window feature has to be requested before setContentView; the framework rejects it
        // afterwards.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_add_device);

        initViews();
        // Pushing happens after initViews, which has already started the first load.
        activityStack.push(this);
    }

    private void initViews() {
        deviceListView = (ListView) findViewById(R.id.lv_add_device);
        backButton = (Button) findViewById(R.id.btn_back);
        // The back button and the clear-search layout share clickListener, which tells them apart
        // by view id.
        backButton.setOnClickListener(clickListener);
        searchInput = (EditText) findViewById(R.id.et_search);
        noDevicesText = (TextView) findViewById(R.id.tv_cannot_find_devices);
        searchLayout = (RelativeLayout) findViewById(R.id.layout_search_device);
        searchLayout.setBackgroundResource(R.drawable.bg_round_rect);
        clearLayout = (RelativeLayout) findViewById(R.id.layout_cancel);
        spaceView = findViewById(R.id.view_space);

        clearLayout.setOnClickListener(clickListener);

        // Stays empty until a 280 success replaces it with the manager's list.
        thirdPartyApps = new ArrayList<PPThirdpartyApplicationsModel>();

        searchInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start,
                                          int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start,
                                      int before, int count) {
                // Characters were removed or replaced. The filter narrows the displayed
                // list, so it must be widened back to the full list before a broader query can
                // match again.
                if (adapter != null && before > 0)
                    adapter.resetList();
                // Filtering runs asynchronously; DeviceFilter.publishResults later swaps the
                // displayed list and toggles the no-devices text.
                if (adapter != null && adapter.getFilter() != null)
                    adapter.getFilter().filter(s.toString());

                // The clear button is shown only while the box holds text.
                if (searchInput.getText().toString().equals(""))
                    clearLayout.setVisibility(View.GONE);
                else
                    clearLayout.setVisibility(View.VISIBLE);
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
        refreshLayout = (SwipeRefreshLayout)findViewById(R.id.sr_add_device);
        // Swipes reach refreshDevices through this anonymous listener, not through the activity's
        // own empty onRefresh.
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                PPAddDeviceActivity.this.refreshDevices();
            }
        });
        // Extras are read only when the intent carries a bundle; otherwise deviceId and deviceType
        // stay null and deviceTypeDependency stays false.
        if(getIntent().getExtras() != null) {
            deviceId = getIntent().getStringExtra("deviceId");
            deviceTypeDependency = getIntent().getBooleanExtra("deviceTypeDependency", false);
            deviceType = getIntent().getStringExtra("deviceType");
        }
        // The first load runs from onCreate; later reloads come from swipe refresh.
        loadData();
    }

    private void loadData() {
        if (adapter != null) {
            adapter.clear();
        }
        requestSupportedProducts();
        // This dialog stays up until a 280 success or any failure dismisses it.
        CommonDialog.showProgressDialog(this, false);
    }

    /**
     * Restarts the load chain without the progress dialog and without clearing the adapter. The
     * spinner stops on 280 success or any failure.
     */
    private void refreshDevices() {
        refreshLayout.setRefreshing(true);
        requestSupportedProducts();
    }
    
    @Override
    public void onRefresh() {
        
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Both managers hold the handler under TAG only while this screen is resumed, because
        // onPause removes it again.
        deviceManager.registerHandler(responseHandler, TAG);
        countryManager.registerHandler(responseHandler, TAG);
        // A pending app restart closes this screen as soon as it resumes.
        if(PPApp.pendingRestart)
            finish();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
    }

    @Override
    protected void onPause() {
        super.onPause();
        deviceManager.unregisterHandler(TAG);
        countryManager.unregisterHandler(TAG);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // When the screen was opened without deviceTypeDependency, destroying it finishes every
        // activity on the shared stack. With the dependency set, those activities remain.
        if (!deviceTypeDependency) {
            activityStack.finishAll();
            Logger.debug(TAG, "finish Activity List");
        }
    }

    @Override
    public void onSuccess(int requestType, int statusCode, int subCodeStatus, Object object, String userInfo) {
        switch (requestType) {
            case 151: // REQ_GET_DEVICE_LIST
                if (gatewayList != null)
                    gatewayList.clear();
                // Only connected gateways of type 10031 are kept, so gatewayCount counts connected
                // ones, not all gateways.
                gatewayList = getConnectedGateways();
                gatewayCount = gatewayList.size();
                // A fresh adapter replaces any earlier one, so an active search filter is dropped
                // and the full list from getAddDeviceList is shown.
                adapter = new DeviceAdapter(PPAddDeviceActivity.this, R.layout.add_device_row, deviceManager.getAddDeviceList());
                deviceListView.setAdapter(adapter);
                deviceListView.setTextFilterEnabled(true);
                adapter.notifyDataSetChanged();
                Logger.debug(TAG, "REQ_GET_DEVICE_LIST SUCCESS");
                // Third step of the load chain, started only after the device list is in place.
                countryManager.requestThirdPartyApplications(TAG);
                break;

            case 260: // REQ_GET_SUPPORTED_PRODUCTS
                // Second step of the load chain: the device list is requested only after supported
                // products arrive.
                deviceManager.requestDeviceList(TAG);
                Logger.debug(TAG, "REQ_GET_SUPPORTED_PRODUCTS SUCCESS");
                break;

            case 280: // REQ_GET_SUPPORTED_THIRD_PARTY_APPS
                // Final step of the chain, so the progress dialog and the spinner end only here or
                // in onFailure.
                if(CommonDialog.isProgressShowing())
                    CommonDialog.dismissProgressDialog();
                thirdPartyApps = countryManager.getThirdPartyApplications();
                if(refreshLayout.isRefreshing())
                    refreshLayout.setRefreshing(false);
                Logger.debug(TAG, "REQ_GET_SUPPORTED_THIRD_PARTY_APPS SUCCESS");
                break;
            default:
                break;
        }
    }

    @Override
    public void onFailure(int requestType, int statusCode, int subStatusCode, Object object, String userInfo) {
        Message msg = responseHandler.obtainMessage(requestType, statusCode,
                subStatusCode, object);

        // Any failure dismisses the progress dialog and stops the refresh spinner.
        if (CommonDialog.isProgressShowing()) {
            CommonDialog.dismissProgressDialog();
        }
        if (refreshLayout.isRefreshing())
            refreshLayout.setRefreshing(false);

        switch (requestType) {

            case 151: // REQ_GET_DEVICE_LIST
                if(refreshLayout.isRefreshing())
                    refreshLayout.setRefreshing(false);
                Logger.error(TAG, "REQ_GET_DEVICE_LIST FAILURE");
                break;

            case 260: // REQ_GET_SUPPORTED_PRODUCTS
                Logger.error(TAG, "REQ_GET_SUPPORTED_PRODUCTS FAILURE");
                break;

            case 280: // REQ_GET_SUPPORTED_THIRD_PARTY_APPS
                Logger.error(TAG, "REQ_GET_SUPPORTED_THIRD_PARTY_APPS FAILURE");
                break;
            default:
                break;
        }
        msg.recycle();
    }


    private void requestSupportedProducts() {
        JSONObject jsonObj = new JSONObject();
        // The request body carries attrName "available"; deviceType and deviceTypeDependency are
        // passed along unchanged.
        jsonObj.put("attrName", "available");
        deviceManager.requestSupportedProducts(TAG, jsonObj, deviceType, deviceTypeDependency);
    }

    /**
     * Only gateways that are connected and have a non-null description become choices. The arrays
     * are sized for the whole list and then trimmed to the number filled. Example: three gateways
     * with one disconnected give arrays of 3, i ends at 2, and both are cut to length 2 with
     * matching indexes.
     */
    private void showGatewaySelection(ArrayList<PPGatewayInformationModel> gatewayInfoList, final PPAddDeviceModel item) {

        int i = 0;
        if (gatewayInfoList.size() > 0) {

            gatewayNames = new String[gatewayInfoList.size()];
            gatewayIds = new String[gatewayInfoList.size()];
            for (PPGatewayInformationModel currentGatewayInfo : gatewayInfoList) {
                if (currentGatewayInfo.getIsConnected() && currentGatewayInfo.getDescription() != null) {
                    gatewayNames[i] = currentGatewayInfo.getDescription();
                    gatewayIds[i] = currentGatewayInfo.getDeviceId();
                    i++;
                }
            }
            gatewayNames = Arrays.copyOf(gatewayNames, i);
            gatewayIds = Arrays.copyOf(gatewayIds, i);

        }

        AlertDialog.Builder ab = new AlertDialog.Builder(PPAddDeviceActivity.this);
        ab.setTitle(R.string.select_gateway);
        // -1 preselects nothing. whichButton is the tapped index into gatewayNames, and the same
        // index gives that gateway's id in gatewayIds.
        ab.setSingleChoiceItems(gatewayNames, -1, new DialogInterface.OnClickListener() {
            @Override
            @SuppressLint("NewApi")
            public void onClick(DialogInterface dialog, int whichButton) {
                dialog.dismiss();
                // Types 10036 and 10035 go to the installation guide and 10037 goes to the
                // thermostat screen, each with the chosen gateway id. Every other type gets the
                // example video.
                if (item.getDeviceTypeId() == 10036 || item.getDeviceTypeId() == 10035) {
                    Intent i = new Intent(PPAddDeviceActivity.this, PPDeviceInstallationGuideActivity.class);
                    i.putExtra("DeviceID", String.valueOf(item.getDeviceTypeId()));
                    i.putExtra("DeviceName", item.getName());
                    i.putExtra("StoreURL", getStoreUrl(item));
                    i.putExtra("GatewayId", gatewayIds[whichButton]);
                    startActivity(i);
                } else if (item.getDeviceTypeId() == 10037) {
                    Intent i = new Intent(PPAddDeviceActivity.this, PPAddThermostatActivity.class);
                    i.putExtra("GatewayId", gatewayIds[whichButton]);
                    Logger.debug(TAG, "Gateway ID = " + gatewayIds[whichButton]);
                    startActivity(i);
                } else {
                    startExampleVideo(R.raw.new_sensor, gatewayIds[whichButton], item);
                }
            }
        });

        ab.show();
    }

    /**
     * Looks only at the first attribute named "category" and returns true when its value is
     * "20000". Returns false when the attribute list is null or has no category.
     */
    private boolean isSpecialCategory(PPAddDeviceModel item) {
        boolean isHub = false;
        if (item.getAttrbuteList() != null) {
            for (PPAddDeviceAttributeModel currentItem : item.getAttrbuteList()) {
                if (currentItem.getAttrName() != null) {
                    if (currentItem.getAttrName().equals("category")) {
                        String sCategory = currentItem.getAttrValue();
                        Logger.debug(TAG, "category = " + sCategory);
                        if (sCategory.equals("20000")) {
                            isHub = true;
                        }
                        // only the first "category" attribute is considered
                        break;
                    }
                }
            }
        }

        return isHub;
    }

    /**
     * Returns the value of the first "storeUrl" attribute. Returns null when the attribute list is
     * null or has no such entry, and callers put that null straight into their intent extras.
     */
    private String getStoreUrl(PPAddDeviceModel item) {
        if (item.getAttrbuteList() != null) {
            for (PPAddDeviceAttributeModel currentItem : item.getAttrbuteList()) {
                if (currentItem.getAttrName() != null) {
                    if (currentItem.getAttrName().equals("storeUrl")) {
                        String sStoreUrl = currentItem.getAttrValue();
                        Logger.debug(TAG, "store url = " + sStoreUrl);
                        return sStoreUrl;
                    }
                }
            }
        }

        return null;
    }

    /**
     * The DeviceID extra carries the gateway id passed in. The device's own type travels
     * separately as DeviceType.
     */
    public void startExampleVideo(int video, String deviceid, final PPAddDeviceModel item) {
        Intent i = null;
        i = new Intent(this, PPGateWayVideoActivity.class);

        i.putExtra("VideoResourceID", video);
        i.putExtra("DeviceID", deviceid);
        i.putExtra("DeviceType", item.getDeviceTypeId());
        i.putExtra("DeviceName", item.getName());
        i.putExtra("StoreURL", getStoreUrl(item));
        startActivity(i);

        Logger.debug(TAG, "startExampleVideo ========================================================");


    }

    // Returns -1 when there is no gateway, 0 when it is disconnected and 1 when it is connected.
    private int checkGatewayStatus() {
        // Only the first device of type 10031 in the manager's list decides the result, because
        // the loop breaks on it. Its connection flag gives 1 or 0. The method also fills an empty
        // deviceId with that device's id.
        int status = -1;

        List<PPDeviceInfoModel> list = deviceManager.getDeviceList();
        if (list != null) {
            for (PPDeviceInfoModel curItem : list) {
                if (curItem.nDeviceType == 10031) {
                    if (StringUtils.isEmpty(deviceId)) {
                        deviceId = curItem.sDeviceId;
                    }

                    if (curItem.bConnected) {
                        status = 1;
                        Logger.debug(TAG, "GATEWAY_CONNECTED, device ID = " + deviceId);
                    } else {
                        status = 0;
                        Logger.debug(TAG, "GATEWAY_DISCONNECTED");
                    }

                    break;
                }
            }
        }

        if (status == -1) {
            Logger.debug(TAG, "GATEWAY_NONE");
        }

        return status;
    }

    /**
     * Disconnected gateways are skipped, so an empty list means no gateway is connected. The
     * method returns null, not an empty list, when the manager has no device list at all.
     */
    private ArrayList<PPGatewayInformationModel> getConnectedGateways() {
        ArrayList<PPGatewayInformationModel> gatewayInfoList = new ArrayList<PPGatewayInformationModel>();
        if (deviceManager.getDeviceList() != null) {
            for (PPDeviceInfoModel curItem : deviceManager.getDeviceList()) {
                if (curItem.nDeviceType == 10031) {
                    PPGatewayInformationModel gatewayInformationModel = new PPGatewayInformationModel();
                    if (curItem.bConnected) {
                        gatewayInformationModel.setDeviceId(curItem.sDeviceId);
                        gatewayInformationModel.setIsConnected(curItem.bConnected);
                        gatewayInformationModel.setDescription(curItem.sDescription);
                        gatewayInfoList.add(gatewayInformationModel);
                    }

                }
            }
        } else
            gatewayInfoList = null;

        return gatewayInfoList;
    }

    /**
     * Returns the first "defaultDescription" attribute with a non-null value, or "" when there is
     * none. The result is never null.
     */
    private String getDefaultDescription(PPAddDeviceModel item) {
        String sDefaultDescription = "";

        for (PPAddDeviceAttributeModel curAttrItem : item.getAttrbuteList()) {
            if (curAttrItem.getAttrName() != null) {
                if (curAttrItem.getAttrName().equals("defaultDescription") && curAttrItem.getAttrValue() != null) {
                    sDefaultDescription = curAttrItem.getAttrValue();
                    break;
                }
            }
        }

        return sDefaultDescription;
    }

    /**
     * Returns the first non-null "authApplication" value, or "" when absent. That value becomes
     * the "id" extra for the third-party web view.
     */
    private String getAuthApplication(PPAddDeviceModel item) {
        String sAuthApplication = "";

        for (PPAddDeviceAttributeModel curAttrItem : item.getAttrbuteList()) {
            if (curAttrItem.getAttrName() != null) {
                if (curAttrItem.getAttrName().equals("authApplication") && curAttrItem.getAttrValue() != null) {
                    sAuthApplication = curAttrItem.getAttrValue();
                    break;
                }
            }
        }

        return sAuthApplication;
    }

    /**
     * Keeps two lists. originalList is the full product list, and displayList is what the rows
     * show after filtering. Both start as the same list from the constructor.
     */
    private class DeviceAdapter extends ArrayAdapter {

        private Context context                      = null;
        private LayoutInflater inflater              = null;
        private List<PPAddDeviceModel> displayList;
        private List<PPAddDeviceModel> originalList  = null;
        private Filter filter                        = null;
        public ImageLoader imageLoader;
        @Override
        public Object getItem(int position) {
            return getDeviceModel(position);
        }

        public DeviceAdapter(Context ctx, int resourceId, List<PPAddDeviceModel> addDeviceModelArrayList) {
            super(ctx, resourceId, addDeviceModelArrayList);
            this.context = ctx;
            this.displayList = addDeviceModelArrayList;
            this.originalList = addDeviceModelArrayList;
            this.inflater = LayoutInflater.from(this.context);
            imageLoader=new ImageLoader(this.context);
        }

        /**
         * Does not notify the list view; the caller runs the filter right after, and
         * publishResults notifies.
         */
        public void resetList() {
            this.displayList = this.originalList;
        }
        @Override
        public int getCount() {
            return this.displayList.size();
        }

        public PPAddDeviceModel getDeviceModel(int position) {
            return this.displayList.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Every row reports id 0; rows are addressed only by position.
            return 0;
        }

        @Override
        public View getView(int position, View view, ViewGroup parent) {

            // Get the data item for this position
            final PPAddDeviceModel item = getDeviceModel(position);
            // A row counts as last when it is the final position or the next row is a separator.
            // Example: in [Sep A, x, y, Sep B, z], y is last because Sep B follows it, and z is
            // last because it ends the list.
            boolean isLast = false;
            boolean isSeparator = false;

            if (position == getCount() - 1) {
                isLast = true;
            }

            if (!isLast) {
                PPAddDeviceModel nextItem = getDeviceModel(position + 1);
                if (nextItem.isSeparator())
                    isLast = true;
            }

            // Separators render only a title and ignore the device fields below.
            if (item.isSeparator())
                isSeparator = true;

            // A new view is always inflated, existing views are not reused
            if (isSeparator) {
                view = inflater.inflate(R.layout.common_list_seperator, null);
                final TextView tv_separatorName = (TextView) view.findViewById(R.id.tv_separator_title);
                tv_separatorName.setText(item.getSeparatorName());
                // A separator with nothing after it, or directly followed by another separator,
                // has its title hidden.
                if (isLast)
                    tv_separatorName.setVisibility(View.GONE);
            } else {

                view = inflater.inflate(R.layout.add_device_row, null);
                final TextView tv_deviceName = (TextView) view.findViewById(R.id.tv_device_name);
                final TextView iv_deviceIcon = (TextView) view.findViewById(R.id.iv_device_icon);
                iv_deviceIcon.setTypeface(PPApp.iconTypeface);
                // getDefaultDescription never returns null, so this block always runs.
                if (getDefaultDescription(item) != null) {
                    // The article form is picked from the lowercased description: "Entry Sensor"
                    // becomes "entry sensor", which starts with "e", so add_sensor_an is used. The
                    // description keeps its original casing in the text.
                    String startWith = getDefaultDescription(item).toLowerCase();;
                    if (startWith.isEmpty()) {
                        // With no description, the item name is checked as it is, so only a
                        // lowercase leading vowel selects the "an" form.
                        startWith = item.getName();
                        if (startWith.startsWith("a") || startWith.startsWith("e") || startWith.startsWith("i") || startWith.startsWith("o") || startWith.startsWith("u"))
                            tv_deviceName.setText(String.format(context.getString(R.string.add_sensor_an), startWith));
                        else
                            tv_deviceName.setText(String.format(context.getString(R.string.add_sensor_a), startWith));
                    } else {
                        if (startWith.startsWith("a") || startWith.startsWith("e") || startWith.startsWith("i") || startWith.startsWith("o") || startWith.startsWith("u"))
                            tv_deviceName.setText(String.format(context.getString(R.string.add_sensor_an), getDefaultDescription(item)));
                        else
                            tv_deviceName.setText(String.format(context.getString(R.string.add_sensor_a), getDefaultDescription(item)));
                    }

                }
                // The icon is a font glyph that deviceManager looks up by device type and that is
                // drawn with PPApp.iconTypeface.
                final String fontIcon = deviceManager.getDeviceIcon(item.getDeviceTypeId());
                iv_deviceIcon.setText(fontIcon);

                // The last row of a group gets the bottom-rounded background. A last row of type
                // 10031 instead gets the top-and-bottom background and also reveals spaceView.
                if (isLast) {
                    view.setBackgroundResource(R.drawable.list_bg_bottom);

                    if(item.getDeviceTypeId() == 10031) {
                        spaceView.setVisibility(View.VISIBLE);
                        view.setBackgroundResource(R.drawable.list_bg_top_bottom);
                    }
                } else {
                    view.setBackgroundResource(R.drawable.list_bg);
                }
            }


            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Rows whose device type id is 0 ignore taps.
                    final int id = item.getDeviceTypeId();
                    if (id == 0)
                        return;
                    // Products in category "20000" follow the gateway-dependent path, except type
                    // 10031 itself, which goes to its own branch further down.
                    if (isSpecialCategory(item) && (item.getDeviceTypeId() != 10031)) {
                        // With more than one connected gateway, the user picks one first, unless
                        // deviceTypeDependency is set.
                        if (gatewayCount > 1 && !deviceTypeDependency) {
                            showGatewaySelection(gatewayList, item);
                        } else if (checkGatewayStatus() == -1) {
                            Intent i = new Intent(PPAddDeviceActivity.this, PPPurchaseActivity.class);
                            i.putExtra("StoreURL", getStoreUrl(item));
                            i.putExtra("GwStoreURL", getGatewayStoreUrl());
                            i.putExtra("iconGwUrl", PPApp.getServerUrl() + "/img/icons/icon-gateway.png");
                            i.putExtra("deviceType", item.getDeviceTypeId());
                            i.putExtra("deviceName", item.getName());

                            startActivity(i);
                        } else {
                            // By this point checkGatewayStatus has filled an empty deviceId from
                            // the first gateway, whether that gateway is connected or not.
                            Intent i = new Intent(PPAddDeviceActivity.this, PPDeviceAddStartActivity.class);
                            i.putExtra("DeviceType", item.getDeviceTypeId());
                            i.putExtra("DeviceName", item.getName());
                            i.putExtra("DeviceID", deviceId);
                            startActivity(i);
                        }
                    } else if (item.getDeviceTypeId() == 1004) {
                        Intent i = new Intent(PPAddDeviceActivity.this, PPTedDeviceSetupActivity.class);
                        startActivity(i);

                    } else if (item.getDeviceTypeId() == 1100) {
                        // Opens the guide web view at a fixed page together with the product name.
                        Intent i = new Intent(PPAddDeviceActivity.this, PPDevicesGuideWebViewActivity.class);
                        i.putExtra("URL", "http://www.vendor.example/blue-line-computer");
                        i.putExtra("DeviceName", item.getName());
                        startActivity(i);
                    }else if (item.getDeviceTypeId() == 200){
                        Intent i = new Intent(PPAddDeviceActivity.this, PPGreenButtonListActivity.class);
                        startActivity(i);
                    }
                    else if (item.getDeviceTypeId() == 2014) {
                        Intent i = new Intent(PPAddDeviceActivity.this, PPCameraScanActivity.class);
                        i.putExtra("DeviceName", item.getName());
                        startActivity(i);
                    } else if (item.getDeviceTypeId() == 10036
                            || item.getDeviceTypeId() == 10035
                            || item.getDeviceTypeId() == 9001
                            || item.getDeviceTypeId() == 9002) {

                        // Same gateway rule as the category path: choice dialog, purchase screen
                        // when no gateway exists, otherwise the add start screen.
                        if (gatewayCount > 1 && !deviceTypeDependency) {
                            showGatewaySelection(gatewayList, item);
                        } else if (checkGatewayStatus() == -1) {
                            Intent i = new Intent(PPAddDeviceActivity.this, PPPurchaseActivity.class);
                            i.putExtra("StoreURL", getStoreUrl(item));
                            i.putExtra("GwStoreURL", getGatewayStoreUrl());
                            i.putExtra("iconGwUrl", PPApp.getServerUrl() + "/img/icons/icon-gateway.png");
                            i.putExtra("deviceType", item.getDeviceTypeId());
                            i.putExtra("deviceName", item.getName());
                            startActivity(i);
                        } else {
                            Intent i = new Intent(PPAddDeviceActivity.this, PPDeviceAddStartActivity.class);
                            i.putExtra("DeviceType", item.getDeviceTypeId());
                            i.putExtra("DeviceName", item.getName());
                            i.putExtra("DeviceID", deviceId);
                            startActivity(i);
                        }

                    } else if (item.getDeviceTypeId() == 10031) {
                        // Type 10031 itself goes to the camera scan screen with its store URL.
                        Intent i = new Intent(PPAddDeviceActivity.this, PPCameraScanActivity.class);
                        String storeUrl = getStoreUrl(item);

                        i.putExtra("StoreURL", storeUrl);
                        i.putExtra("DeviceName", item.getName());
                        startActivity(i);
                    } else if (item.getDeviceTypeId() == 130) {
                        Intent i = new Intent(PPAddDeviceActivity.this, PPAddLintAlertStep1Activity.class);
                        startActivity(i);
                    } else if (item.getDeviceTypeId() == 10037) {

                        // With a single gateway, or with deviceTypeDependency set, the thermostat
                        // screen gets deviceId as its GatewayId.
                        if (gatewayCount > 1 && !deviceTypeDependency) {
                            showGatewaySelection(gatewayList, item);
                        } else {
                            // resolves deviceId from the first gateway when it is not set yet
                            checkGatewayStatus();
                            String storeUrl = getStoreUrl(item);
                            Intent intent = new Intent(PPAddDeviceActivity.this, PPAddThermostatActivity.class);
                            intent.putExtra("GatewayId", deviceId);
                            intent.putExtra("StoreURL", storeUrl);
                            startActivity(intent);
                        }

                    } else if (item.getDeviceTypeId() == 7001) {
                        Intent i = new Intent(PPAddDeviceActivity.this, PPAddIPCamera.class);
                        startActivity(i);
                    } else if (item.getDeviceTypeId() == 7002) {
                        Intent i = new Intent(PPAddDeviceActivity.this, PPAddAmtkIPCameraActivity.class);
                        // The title always uses the "an" form with the default description, which
                        // is "" when absent.
                        String title = String.format(context.getString(R.string.add_sensor_an), getDefaultDescription(item));
                        i.putExtra("title", title);
                        startActivity(i);
                    } else if (item.getDeviceTypeId() == 3103) {
                        Intent i = new Intent(PPAddDeviceActivity.this, PPRobotListActivity.class);
                        startActivity(i);
                    } else if (item.getDeviceTypeId() == 3104) {
                        Intent i = new Intent(PPAddDeviceActivity.this, PPKubiListActivity.class);
                        startActivity(i);
                    } else if (item.getDeviceTypeId() == 4220 ||
                            item.getDeviceTypeId() == 4200 ||
                            item.getDeviceTypeId() == 4201 ||
                            item.getDeviceTypeId() == 4202 ||
                            item.getDeviceTypeId() == 4203 ||
                            item.getDeviceTypeId() == 4204 ||
                            item.getDeviceTypeId() == 4230) {

                        // The value is "" when the product has no authApplication attribute.
                        String authApplication = getAuthApplication(item);

                        Intent i = new Intent(PPAddDeviceActivity.this, PPThirdpartyApplicationsWebViewActivity.class);
                        i.putExtra("id", authApplication);
                        startActivity(i);
                    }

                }
            });
            return view;
        }

        @Override
        public Filter getFilter() {
            // Created once and reused, so later queries run on the same DeviceFilter.
            if (filter == null) {
                filter = new DeviceFilter();
            }
            return filter;

        }

        /**
         * Searches displayList, not originalList, for the row named "Presence Gateway" and returns
         * its first "storeUrl" value. It returns null when the current search filter hides that
         * row or when the row has no such attribute.
         */
        private String getGatewayStoreUrl() {
            for (int i = 0; i < this.displayList.size(); i++) {
                if (this.displayList.get(i).getName() != null) {
                    if (this.displayList.get(i).getName().equals("Presence Gateway")) {
                        for (PPAddDeviceAttributeModel currentItem : this.displayList.get(i).getAttrbuteList()) {

                            if (currentItem.getAttrName().equals("storeUrl")) {
                                Logger.debug(TAG, "GATEWAY STORE URL = " + currentItem.getAttrValue());
                                return currentItem.getAttrValue();
                            }
                        }
                    }
                }
            }

            return null;
        }

        private class DeviceFilter extends Filter {
            @Override
            protected FilterResults performFiltering(
                    CharSequence constraint) {
                // NOTE: this function is *always* called from a background
                // thread,
                // and
                // not the UI thread.
                FilterResults result = new FilterResults();
                if (constraint == null || constraint.length() == 0) {
                    result.values = originalList;
                    result.count = originalList
                            .size();
                } else {

                    final ArrayList<PPAddDeviceModel> filterDataList = new ArrayList<PPAddDeviceModel>();
                    filterDataList.clear();

                    // Filters the current displayList, so each typed character narrows the
                    // previous result. That is why onTextChanged resets to originalList when
                    // characters are removed. Example: after "mot", deleting back to "mo" must
                    // search the full list again.
                    for (PPAddDeviceModel data : displayList) {
                        if (data.getName() != null) {
                            Logger.debug(TAG, "Search name = " + data.getName());
                            // The match ignores case and can sit anywhere in the name. For
                            // example, "door" matches "Front Door Sensor".
                            if (data.getName().toUpperCase().startsWith(constraint.toString().toUpperCase()) || data.getName().toUpperCase().contains(constraint.toString().toUpperCase())) {

                                filterDataList.add(data);
                            }
                        }

                    }

                    result.values = filterDataList;
                    result.count = filterDataList.size();
                }
                return result;
            }

            @SuppressWarnings("unchecked")
            @Override
            protected void publishResults(CharSequence constraint, FilterResults results) {
                // With no matches, the list view is hidden and the no-devices text is shown, while
                // displayList keeps its previous contents.
                if (results.count == 0) {
                    notifyDataSetInvalidated();
                    noDevicesText.setVisibility(View.VISIBLE);
                    deviceListView.setVisibility(View.GONE);
                } else {
                    // The matches replace displayList, and getCount and getView pick them up on
                    // the notify below.
                    displayList = (ArrayList<PPAddDeviceModel>) results.values;
                    noDevicesText.setVisibility(View.GONE);
                    deviceListView.setVisibility(View.VISIBLE);
                    notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Handles both buttons registered in initViews, telling them apart by view id.
     */
    View.OnClickListener clickListener= new View.OnClickListener() {


        @Override
        public void onClick(View view) {
            final int id = view.getId();
            switch(id) {
                case R.id.btn_back:
                    finish();
                    break;
                case R.id.layout_cancel:
                    // Clearing the text fires onTextChanged with removed characters. That resets
                    // the adapter, and the empty query restores the full originalList.
                    searchInput.setText("");
                    clearLayout.setVisibility(View.GONE);
                    break;
                default:
                    break;

            }

        }
    };

}
