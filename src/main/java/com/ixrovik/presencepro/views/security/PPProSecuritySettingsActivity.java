/*
 * Shows the security call-center setup screen: the user's location, up to three emergency
 * contacts, a status line and the list of devices. All of it comes from singleton managers that
 * answer asynchronously through onSuccess and onFailure. onResume registers this activity's
 * ResponseHandler with four managers under TAG and starts a chain: user information (140), then
 * the call center (136), then the device list (151), each success issuing the next request;
 * onPause unregisters them again. Contacts are copied into three fixed slots of fields, and the
 * delete flow rebuilds the list it sends from those slots. Leaving the screen first fetches rules
 * and closes only if the check passes or the user declines the alert.
 */
package com.ixrovik.presencepro.views.security;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONException;
import com.alibaba.fastjson.JSONObject;
import com.ixrovik.innogy.R;
import com.ixrovik.presencepro.CommonDialog;
import com.ixrovik.presencepro.PPApp;
import com.ixrovik.presencepro.util.Logger;
import com.ixrovik.presencepro.views.settings.PPSettingFaqActivity;
import com.ixrovik.presencepro.views.settings.PPSettingFeedbackActivity;
import com.ixrovik.presencepro.widget.imageloader.ImageLoader;
import com.ixrovik.virtuoso.SessionManager;
import com.ixrovik.virtuoso.listeners.ResponseListener;
import com.ixrovik.virtuoso.managers.CallCenterService;
import com.ixrovik.virtuoso.managers.ContactRepository;
import com.ixrovik.virtuoso.managers.DeviceManager;
import com.ixrovik.virtuoso.managers.RuleManager;
import com.ixrovik.virtuoso.managers.UserSessionManager;
import com.ixrovik.virtuoso.models.PPCallCenterModel;
import com.ixrovik.virtuoso.models.PPDeviceInfoModel;
import com.ixrovik.virtuoso.models.rules.PPRuleModel;
import com.ixrovik.virtuoso.models.rules.PPRuleParameterModel;
import com.ixrovik.virtuoso.models.rules.PPRulePropertyModel;
import com.ixrovik.virtuoso.models.rules.PPRuleStatesModel;
import com.ixrovik.virtuoso.models.userinformations.PPUserInformationLocationModel;
import com.ixrovik.virtuoso.requests.ResponseHandler;

import java.util.List;

/**
 * Implements ResponseListener so that replies from the managers arrive here, keyed by integer
 * request codes. The handler built from this instance is what each manager receives in onResume.
 */
public class PPProSecuritySettingsActivity extends Activity implements ResponseListener
{
    /**
     * Serves both as the key under which each manager registers and unregisters this screen's
     * handler and as the tag sent with every request, so onResume, the requests and onPause must
     * all use this same value.
     */
    private static String TAG = PPProSecuritySettingsActivity.class.getSimpleName();

    // Buttons
    private Button backButton = null;
    /**
     * Save runs the same rules check as back and writes nothing itself. The only server writes on
     * this screen come from the delete buttons.
     */
    private Button saveButton = null;
    /**
     * Edit and done swap places with each other. Edit mode shows the delete buttons and the dark
     * row styling, and done restores the normal look.
     */
    private Button editButton = null;
    private Button doneButton = null;

    /**
     * Each delete button stands for one slot, whatever contact that slot currently shows. The slot
     * is recorded in selectedContactKey before the two-step delete chain starts.
     */
    private Button firstDeleteButton = null;
    private Button secondDeleteButton = null;
    private Button thirdDeleteButton = null;

    // Layouts
    private RelativeLayout locationLayout = null;
    /**
     * Rows for slots one to three. Tapping a row opens the add-contacts screen filled with the
     * name and phone stored in that slot's fields.
     */
    private RelativeLayout firstContactLayout = null;
    private RelativeLayout secondContactLayout = null;
    private RelativeLayout thirdContactLayout = null;
    /**
     * Shown whenever fewer than three contacts exist. It is hidden only when the list size is
     * exactly three.
     */
    private RelativeLayout addContactLayout = null;

    // TextViews
    private TextView learnCallCenterText = null;
    /**
     * Made visible when the add-contact row is tapped. It is hidden again by loadContactsRunnable
     * and by a 3205 result in onActivityResult.
     */
    private TextView loadingText = null;
    private TextView statusText = null;
    private TextView locationText = null;
    /**
     * Each name text shows the slot's first and last names joined by one space, and each phone
     * text shows the slot's phone, both set in updateContactViews.
     */
    private TextView firstNameText = null;
    private TextView firstPhoneText = null;
    private TextView secondNameText = null;
    private TextView secondPhoneText = null;
    private TextView thirdNameText = null;
    private TextView thirdPhoneText = null;

    // ListViews
    private ListView deviceListView = null;
    /**
     * Replaced by a new adapter on every device-list success, and bound to the list below its
     * header and footer.
     */
    private DeviceListAdapter deviceAdapter = null;

    // Managers
    private final CallCenterService callCenterManager = CallCenterService.getInstance();
    /**
     * Shared singletons whose cached models (call center, devices, rules and locations) are what
     * every update method reads after a success arrives.
     */
    private final UserSessionManager userInfoManager = UserSessionManager.getInstance();
    private final DeviceManager deviceManager = DeviceManager.getInstance();
    private final RuleManager ruleManager = RuleManager.getInstance();

    // RequestHandler
    private final ResponseHandler requestHandler = new ResponseHandler(this);

    // Alert Dialog
    private AlertDialog.Builder alertBuilder;

    // Boolean
    private boolean isFinalUpdate = false;

    // Contact Keys
    private final String contactFirstKey = "contact_first";
    /**
     * These keys are only compared with equals against selectedContactKey in
     * saveCallCenterContacts. Their text never leaves this class.
     */
    private final String contactSecondKey = "contact_second";
    private final String contactThirdKey = "contact_third";
    /**
     * Filled by updateContactViews from list positions 0, 1 and 2. They are written only for
     * positions that exist, so a slot beyond the current list size keeps whatever it last held.
     */
    private String firstContactFirstName = null;
    private String firstContactLastName = null;
    private String firstContactPhone = null;
    private String secondContactFirstName = null;
    private String secondContactLastName = null;
    private String secondContactPhone = null;
    private String thirdContactFirstName = null;
    private String thirdContactLastName = null;
    private String thirdContactPhone = null;
    /**
     * Set by a delete click to one of the three keys, and set back to null once the rebuilt list
     * has been sent.
     */
    private String selectedContactKey = null;
    /**
     * Holds the message of the alert last shown, so the dialog listener can tell which alert it
     * belongs to by string comparison.
     */
    private String alertMessage = null;
    /**
     * The list size captured at the delete click, before the empty list is sent.
     * saveCallCenterContacts branches on this value, since the server list is already empty when
     * it runs.
     */
    private int contactCount = 0;

    // SwipeRefreshLayout
    private SwipeRefreshLayout swipeRefreshLayout = null;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Must run before setContentView; Android rejects window feature requests after content
        // has been added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.pro_security_settings);

        initViews();
    }

    private void initViews()
    {
        deviceListView = (ListView)findViewById(R.id.lv_device_listen);
        View header = getLayoutInflater().inflate(R.layout.pro_security_settings_header, null);
        View footer = getLayoutInflater().inflate(R.layout.pro_security_settings_footer, null);
        // The count checks keep a second header or footer from being added if initViews runs again
        // on the same list.
        if(deviceListView.getHeaderViewsCount() == 0 )
            deviceListView.addHeaderView(header);
        if(deviceListView.getFooterViewsCount() == 0 )
            deviceListView.addFooterView(footer);

        // The back button and the system back key both only start the rules fetch; whether the
        // screen closes is decided in the 234 case.
        backButton = (Button)findViewById(R.id.btn_back);
        backButton.setOnClickListener(clickListener);

        saveButton = (Button)findViewById(R.id.btn_save);
        saveButton.setOnClickListener(clickListener);

        editButton = (Button)findViewById(R.id.btn_edit);
        editButton.setOnClickListener(clickListener);

        doneButton = (Button)findViewById(R.id.btn_done);
        doneButton.setOnClickListener(clickListener);

        firstDeleteButton = (Button)findViewById(R.id.btn_first_delete);
        firstDeleteButton.setOnClickListener(clickListener);

        secondDeleteButton = (Button)findViewById(R.id.btn_second_delete);
        secondDeleteButton.setOnClickListener(clickListener);

        thirdDeleteButton = (Button)findViewById(R.id.btn_third_delete);
        thirdDeleteButton.setOnClickListener(clickListener);

        locationLayout = (RelativeLayout)findViewById(R.id.layout_set_your_location);
        locationLayout.setOnClickListener(clickListener);

        firstContactLayout = (RelativeLayout)findViewById(R.id.layout_contact_first);
        firstContactLayout.setOnClickListener(clickListener);
        secondContactLayout = (RelativeLayout)findViewById(R.id.layout_contact_second);
        secondContactLayout.setOnClickListener(clickListener);
        thirdContactLayout = (RelativeLayout)findViewById(R.id.layout_contact_third);
        thirdContactLayout.setOnClickListener(clickListener);
        addContactLayout = (RelativeLayout)findViewById(R.id.layout_add_another_contact);
        addContactLayout.setOnClickListener(clickListener);

        learnCallCenterText = (TextView)findViewById(R.id.tv_learn_call_center);
        learnCallCenterText.setOnClickListener(clickListener);

        loadingText = (TextView)findViewById(R.id.tv_loading_contacts);
        statusText = (TextView)findViewById(R.id.tv_call_center_status);
        locationText = (TextView)findViewById(R.id.tv_set_location);

        // The glyph is a character of the app's icon typeface, so the typeface must be set for it
        // to show as an icon.
        TextView iconLocation = (TextView)findViewById(R.id.iv_location);
        iconLocation.setTypeface(PPApp.iconTypeface);
        iconLocation.setText("\uEA40");

        firstNameText = (TextView)findViewById(R.id.tv_first_name);
        firstPhoneText = (TextView)findViewById(R.id.tv_first_phone);
        secondNameText = (TextView)findViewById(R.id.tv_second_name);
        secondPhoneText = (TextView)findViewById(R.id.tv_second_phone);
        thirdNameText = (TextView)findViewById(R.id.tv_third_name);
        thirdPhoneText = (TextView)findViewById(R.id.tv_third_phone);

        swipeRefreshLayout = (SwipeRefreshLayout)findViewById(R.id.sr_layout_location);
        // Pulling down reruns the load chain through refreshCallCenter; the spinner is turned off
        // by the 136 success or by any failure.
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener()
        {
            @Override
            public void onRefresh()
            {
                refreshCallCenter();
            }
        });
    }

    private void refreshCallCenter()
    {
        // A swipe reruns the same chain as onResume but without the progress dialog. The spinner
        // is stopped in the 136 success case or on any failure.
        swipeRefreshLayout.setRefreshing(true);
        userInfoManager.requestUserInformation(TAG,
            SessionManager.getInstance().getPrefs().getUserId(), null);
    }

    @Override
    public void onBackPressed()
    {
        // super is not called, so back does not close the screen directly. The screen closes
        // through the rule check in the 234 success case, either finish() there or the negative
        // dialog button, or through finish() in the 234 failure case.
        ruleManager.requestRules(TAG,true);
    }

    /**
     * One listener serves every clickable view and tells them apart by reference equality with the
     * fields set in initViews. A view that matches no branch does nothing.
     */
    View.OnClickListener clickListener = new View.OnClickListener()
    {
        @Override
        public void onClick(View view)
        {
            // Same effect as onBackPressed: only the rules request goes out here, and its reply
            // decides whether the screen finishes.
            if(view == backButton)
            {
                ruleManager.requestRules(TAG,true);
            } else if(view == saveButton)
            {
                ruleManager.requestRules(TAG,true);
            } else if(view == editButton)
            {
                // Entering edit mode changes only views, not data. Delete buttons appear for all
                // three slots, and rows switch to the dark styling.
                editButton.setVisibility(View.GONE);
                doneButton.setVisibility(View.VISIBLE);
                setDeleteButtonsVisible(true);
                setContactColors(true);
            } else if(view == doneButton)
            {
                // Leaving edit mode hides the delete buttons and restores text colours.
                doneButton.setVisibility(View.GONE);
                editButton.setVisibility(View.VISIBLE);
                setDeleteButtonsVisible(false);
                setContactColors(false);
                // setContactColors(false) does not reset row backgrounds, so the normal
                // backgrounds for the cached contact count are applied again here.
                updateContactBackgrounds(callCenterManager.getCallCenterModel());
            } else if(view == firstContactLayout)
            {
                // Opened with startActivity, so no result comes back; on return, onResume runs the
                // load chain again and redraws the contacts.
                Intent it = new Intent(PPProSecuritySettingsActivity.this, PPProSecurityAddContactsActivity.class);
                it.putExtra("firstName", firstContactFirstName);
                it.putExtra("lastName", firstContactLastName);
                it.putExtra("phonenum", firstContactPhone);
                startActivity(it);
            } else if(view == secondContactLayout)
            {
                Intent it = new Intent(PPProSecuritySettingsActivity.this, PPProSecurityAddContactsActivity.class);
                it.putExtra("firstName", secondContactFirstName);
                it.putExtra("lastName", secondContactLastName);
                it.putExtra("phonenum", secondContactPhone);
                startActivity(it);
            } else if(view == thirdContactLayout)
            {
                Intent it = new Intent(PPProSecuritySettingsActivity.this, PPProSecurityAddContactsActivity.class);
                it.putExtra("firstName", thirdContactFirstName);
                it.putExtra("lastName", thirdContactLastName);
                it.putExtra("phonenum", thirdContactPhone);
                startActivity(it);
            } else if(view ==  addContactLayout)
            {
                // The loading text appears at once, and loadContactsRunnable runs 500 ms later
                // through the request handler to load contacts and open the add-contacts screen.
                loadingText.setVisibility(View.VISIBLE);
                requestHandler.postDelayed(loadContactsRunnable,500);
            } else if(view == locationLayout)
            {
                Intent it = new Intent(PPProSecuritySettingsActivity.this, PPProSecuritySetLocationActivity.class);
                startActivity(it);
            } else if(view == firstDeleteButton)
            {
                // Starts a delete of slot one. The size of the cached list decides whether one or
                // two updates are sent.
                selectedContactKey = contactFirstKey;
                // The size comes from the cached model as it was before the delete. For example, 3
                // here means the second update sends the two remaining slots.
                contactCount = callCenterManager.getCallCenterModel().getCallCenterContactsModelArrayList().size();
                // Example: with 1 contact, isFinalUpdate becomes true, the empty-list update
                // succeeds, case 137 fetches the call center, and all contact rows are hidden.
                if(contactCount > 1)
                {
                    isFinalUpdate = false;
                } else
                {
                    isFinalUpdate = true;
                }
                // Every delete first sends an empty contact list. With more than one contact,
                // isFinalUpdate is false, so the next update success rebuilds the list without the
                // chosen slot. With one contact, the empty list is the final state and the next
                // success only fetches again.
                saveEmptyContacts();
            } else if(view == secondDeleteButton)
            {
                selectedContactKey = contactSecondKey;
                contactCount = callCenterManager.getCallCenterModel().getCallCenterContactsModelArrayList().size();
                if(contactCount > 1)
                {
                    isFinalUpdate = false;
                } else
                {
                    isFinalUpdate = true;
                }
                saveEmptyContacts();
            } else if(view == thirdDeleteButton)
            {
                selectedContactKey = contactThirdKey;
                contactCount = callCenterManager.getCallCenterModel().getCallCenterContactsModelArrayList().size();
                if(contactCount > 1)
                {
                    isFinalUpdate = false;
                } else
                {
                    isFinalUpdate = true;
                }
                saveEmptyContacts();
            } else if(view == learnCallCenterText)
            {
                Intent it = new Intent(PPProSecuritySettingsActivity.this, PPSettingFaqActivity.class);
                startActivity(it);
            }
        }
    };

    /**
     * Loads contacts through the repository, opens the add-contacts screen for a result under
     * request code 3204, then hides the loading text.
     */
    private Runnable loadContactsRunnable = new Runnable()
    {
        @Override
        public void run()
        {
            // Runs on whatever thread the request handler posts to, before the add-contacts screen
            // is started.
            ContactRepository.getInstance().getContacts(true);
            Intent intent = new Intent(PPProSecuritySettingsActivity.this, PPProSecurityAddContactsActivity.class);
            // request code for adding contacts
            startActivityForResult(intent, 3204);
            // Hidden right after the launch, so the loading text shows only during the 500 ms
            // delay and this call.
            loadingText.setVisibility(View.INVISIBLE);
        }
    };

    @Override
    protected void onPause()
    {
        super.onPause();

        // Each unregister matches a register in onResume under the same TAG, so replies stop
        // reaching this activity while it is paused.
        callCenterManager.unregisterHandler(TAG);
        deviceManager.unregisterHandler(TAG);
        userInfoManager.unregisterHandler(TAG);
        ruleManager.unregisterHandler(TAG);
    }

    @Override
    protected void onResume()
    {
        super.onResume();

        // The handlers are registered before the first request below, so its reply has a listener
        // here.
        callCenterManager.registerHandler(requestHandler, TAG);
        deviceManager.registerHandler(requestHandler, TAG);
        userInfoManager.registerHandler(requestHandler, TAG);
        ruleManager.registerHandler(requestHandler, TAG);

        // Runs every time the screen returns, including after the contact, location and FAQ
        // screens, so edits made there are fetched again.
        userInfoManager.requestUserInformation(TAG, SessionManager.getInstance().getPrefs().getUserId(),null);
        // The dialog is dismissed by a 151, 138 or 234 success, or by any failure. A 136 success
        // alone leaves it showing until the device list arrives.
        CommonDialog.showProgressDialog(this, false);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // requestCode is not checked, so result 3205 from any screen started for a result hides
        // the loading text.
        super.onActivityResult(requestCode, resultCode, data);
        // result code returned by the add contacts screen
        if(resultCode == 3205)
        {
            loadingText.setVisibility(View.GONE);
        }
    }

    /**
     * Dispatches on the request code, and codes not listed are ignored. Traced on load, 140 leads
     * to 136, which leads to 151. Traced on a delete with two or more contacts, 137 leads to 137,
     * then 136, then 151.
     */
    @Override
    public void onSuccess(int requestCode, int i1, int i2, Object obj, String tag)
    {
        switch(requestCode)
        {
            case 136:
            {
                // The device list is requested first, but the redraws below use the call-center
                // model the manager already holds, so they do not wait for the device list.
                deviceManager.requestDeviceList(TAG);
                updateStatusText(callCenterManager.getCallCenterModel());
                updateContactViews(callCenterManager.getCallCenterModel());
                updateContactVisibility(callCenterManager.getCallCenterModel());
                updateContactBackgrounds(callCenterManager.getCallCenterModel());
                // Ends a pull-to-refresh started in refreshCallCenter. The onResume load did not
                // set it, so it is only checked here.
                if(swipeRefreshLayout.isRefreshing())
                {
                    swipeRefreshLayout.setRefreshing(false);
                }
                Logger.debug(TAG, "REQ_GET_CALL_CENTER SUCCESS");
            } break;
            case 137:
            {
                // With one contact, isFinalUpdate was set true at the click, so the first update
                // goes straight to the else branch.
                if(!isFinalUpdate)
                {
                    // Second step of a delete. saveCallCenterContacts sets isFinalUpdate to true
                    // before it sends, so the success of that update lands in the else branch. The
                    // chain is PUT empty, PUT remaining, then GET call center, after which the
                    // views are redrawn.
                    saveCallCenterContacts();
                } else
                {
                    // The refetch lands in case 136, which redraws the rows and asks for the
                    // device list, whose success finally closes the progress dialog.
                    callCenterManager.requestCallCenter(TAG);
                }
                Logger.debug(TAG, "REQ_PUT_UPDATE_CALL_CENTER SUCCESS");
            } break;
            case 138:
            {
                // This case only dismisses the progress dialog, if it is still showing.
                if(CommonDialog.isProgressShowing())
                {
                    CommonDialog.dismissProgressDialog();
                }
                Logger.debug(TAG, "REQ_GET_CALL_CENTER_ALERTS SUCCESS");
            } break;
            case 140:
            {
                // Location text is drawn from the user manager's cached locations before the
                // call-center request continues the chain.
                Logger.debug(TAG, "REQ_GET_ALL_USER_INFORMATION SUCCESS");
                updateLocationText();
                callCenterManager.requestCallCenter(TAG);
            } break;
            case 151:
            {
                if(CommonDialog.isProgressShowing())
                {
                    CommonDialog.dismissProgressDialog();
                }
                // A new adapter is built each time over the manager's current device list, so the
                // rows always reflect the latest reply.
                deviceAdapter = new DeviceListAdapter(this, R.layout.security_setting_device_row, deviceManager.getDeviceList());
                deviceListView.setAdapter(deviceAdapter);
                deviceAdapter.notifyDataSetChanged();
                Logger.debug(TAG, "REQ_GET_DEVICE_LIST SUCCESS");
            } break;
            case 234:
            {
                if(CommonDialog.isProgressShowing())
                {
                    CommonDialog.dismissProgressDialog();
                }
                // All three cached lists are read together. If the device list is empty, no rule
                // can match, and the check shows the no-device alert.
                checkCallCenterRules(callCenterManager.getCallCenterModel(),
                    deviceManager.getDeviceList(),
                    ruleManager.getRules());
                Logger.debug(TAG, "REQ_GET_DEVICE_LIST SUCCESS");
            } break;
        }
    }

    @Override
    public void onFailure(int requestCode, int i1, int i2, Object obj, String tag)
    {
        // Every failure, whatever its code, first stops both progress indicators, so a broken
        // chain leaves the screen idle with what it last drew.
        if(CommonDialog.isProgressShowing())
        {
            CommonDialog.dismissProgressDialog();
        }
        if(swipeRefreshLayout.isRefreshing())
        {
            swipeRefreshLayout.setRefreshing(false);
        }

        switch(requestCode)
        {
            case 136:
            {
                Logger.error(TAG, "REQ_GET_CALL_CENTER FAILURE");
            } break;
            case 137:
            {
                Logger.error(TAG, "REQ_GET_CALL_CENTER_ALERTS FAILURE");
                // A delete that stopped half-way has left the server's list as it is now: the
                // failure is shown, and the contacts are read again.
                CommonDialog.showMessageDialog(this, requestHandler.obtainMessage(requestCode, i1, i2, obj));
                callCenterManager.requestCallCenter(TAG);
            } break;
            case 138:
            {
                Logger.debug(TAG, "REQ_GET_CALL_CENTER_ALERTS SUCCESS");
            } break;
            case 140:
            {
                Logger.error(TAG, "REQ_GET_ALL_USER_INFORMATION FAILURE");
            } break;
            case 151:
            {
                Logger.error(TAG, "REQ_GET_DEVICE_LIST FAILURE");
            } break;
            case 234:
            {
                Logger.error(TAG, "REQ_GET_RULES FAILURE");
                // Without rules the check cannot run, so the screen simply closes. Back therefore
                // still leaves when rules cannot be read.
                finish();
            } break;
        }
    }

    /**
     * Shows each device as a row with its description and an icon glyph from the device manager.
     * Row backgrounds depend on position, so the rows form one block with rounded ends.
     */
    private class DeviceListAdapter extends ArrayAdapter
    {
        public ImageLoader imageLoader;
        private Context context = null;
        private LayoutInflater inflater = null;
        private List<PPDeviceInfoModel> devices = null;

        @Override
        public Object getItem(int arg0) {

            return getDevice(arg0);
        }

        /**
         * resource is passed to ArrayAdapter, but getView always inflates the device row layout
         * itself.
         */
        public DeviceListAdapter (Context context, int resource, List<PPDeviceInfoModel> deviceArray)
        {
            super(context, resource, deviceArray);
            this.context = context;
            devices = deviceArray;
            inflater = LayoutInflater.from(this.context);

            imageLoader = new ImageLoader(this.context);
        }

        @Override
        public int getCount() {
            // Counts come from the list passed in, which is the same list getDevice indexes.
            return devices.size();
        }

        public PPDeviceInfoModel getDevice(int position) {
            return devices.get(position);
        }

        /**
         * Every row reports id 0, so ids do not tell rows apart.
         */
        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent)
        {
            // The device at this position supplies both the description text and the id used to
            // look up its icon.
            PPDeviceInfoModel item = getDevice(position);
            View m_View = inflater.inflate(R.layout.security_setting_device_row, null);
            TextView tv_device = (TextView) m_View.findViewById(R.id.tv_device);
            TextView iv_deviceIcon = (TextView) m_View.findViewById(R.id.iv_device_icon);
            iv_deviceIcon.setTypeface(PPApp.iconTypeface);
            tv_device.setText(item.sDescription);

            // Icon glyph for the device
            String icon = deviceManager.getDeviceIcon(item.sDeviceId);
            iv_deviceIcon.setText(icon);

            RelativeLayout rlBackground = (RelativeLayout)m_View.findViewById(R.id.rl_security_setting_device_row);
            // The last-position check runs first, so a single row takes the shape rounded at both
            // ends. With 3 rows, position 0 gets the top shape, 1 the plain one and 2 the bottom
            // shape.
            if(position == (getCount() - 1))
            {
                if(getCount() == 1)
                {
                    rlBackground.setBackgroundResource(R.drawable.bg_round_light_rect_top_bottom );
                } else
                {
                    rlBackground.setBackgroundResource(R.drawable.bg_round_light_rect_bottom);
                }
            } else if(position == 0 && getCount() > 1)
            {
                // The first row takes the rounded top only when more rows follow.
                rlBackground.setBackgroundResource(R.drawable.bg_round_light_rect_top);
            } else
            {
                rlBackground.setBackgroundResource(R.drawable.bg_rect_light_blue_ns);
            }
            m_View.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View view)
                {
                    // Clicks on a device row do nothing
                }
            });

            return m_View;
        }
    }

    /**
     * Each loop pass overwrites both parts, so only the last location counts, and null parts
     * become empty strings.
     */
    private void updateLocationText()
    {
        String sAddress1 = "";
        String sAddress2 = "";

        // Example: a last location with address1 set and address2 null gives "address1, " with the
        // separator kept.
        for(final PPUserInformationLocationModel currentLocation : userInfoManager.getLocations())
        {
            if(currentLocation.getAddress1() != null)
            {
                sAddress1 = currentLocation.getAddress1();
            } else
            {
                sAddress1 = "";
            }
            if(currentLocation.getAddress2() != null)
            {
                sAddress2 = currentLocation.getAddress2();
            } else
            {
                sAddress2 = "";
            }
        }
        // Both parts empty, including when there are no locations at all, shows the prompt string
        // instead of an address.
        if(sAddress1.equals("") && sAddress2.equals(""))
        {
            locationText.setText(getResources().getString(R.string.set_your_location));
        } else
        {
            locationText.setText(sAddress1 + ", " + sAddress2);
        }
    }

    /**
     * Copies the first three contacts by index into the slot fields and texts. Entries after index
     * 2 are skipped, and a null list changes nothing.
     */
    private void updateContactViews(PPCallCenterModel callCenterModel)
    {
        if(callCenterModel.getCallCenterContactsModelArrayList() != null)
        {
            // The loop runs up to the list size, so slots past it keep their earlier fields and
            // texts.
            for(int i = 0; i < callCenterModel.getCallCenterContactsModelArrayList().size(); i++)
            {
                if(i == 0)
                {
                    firstContactFirstName = callCenterModel.getCallCenterContactsModelArrayList().get(i).getFirstName();
                    firstContactLastName = callCenterModel.getCallCenterContactsModelArrayList().get(i).getLastName();
                    firstContactPhone = callCenterModel.getCallCenterContactsModelArrayList().get(i).getPhone();
                    firstNameText.setText(firstContactFirstName + " " + firstContactLastName);
                    firstPhoneText.setText(firstContactPhone);
                } else if(i == 1)
                {
                    secondContactFirstName = callCenterModel.getCallCenterContactsModelArrayList().get(i).getFirstName();
                    secondContactLastName = callCenterModel.getCallCenterContactsModelArrayList().get(i).getLastName();
                    secondContactPhone = callCenterModel.getCallCenterContactsModelArrayList().get(i).getPhone();
                    secondNameText.setText(secondContactFirstName + " " + secondContactLastName);
                    secondPhoneText.setText(secondContactPhone);
                } else if(i == 2)
                {
                    thirdContactFirstName = callCenterModel.getCallCenterContactsModelArrayList().get(i).getFirstName();
                    thirdContactLastName = callCenterModel.getCallCenterContactsModelArrayList().get(i).getLastName();
                    thirdContactPhone = callCenterModel.getCallCenterContactsModelArrayList().get(i).getPhone();
                    thirdNameText.setText(thirdContactFirstName + " " + thirdContactLastName);
                    thirdPhoneText.setText(thirdContactPhone);
                }
            }
        }
    }

    /**
     * Chooses which rows show from the list size: 3 hides the add row, 2 shows the add row and
     * hides the third, 1 shows only the first, and 0 shows only the add row.
     */
    private void updateContactVisibility(PPCallCenterModel callCenterModel)
    {
        if(callCenterModel.getCallCenterContactsModelArrayList() != null)
        {
            if(callCenterModel.getCallCenterContactsModelArrayList().size() > 0 )
            {
                editButton.setVisibility(View.VISIBLE);

                // The edit button is shown for any non-empty list, so edit mode is reachable with
                // one, two or three contacts.
                if(callCenterModel.getCallCenterContactsModelArrayList().size() == 3)
                {
                    addContactLayout.setVisibility(View.GONE);
                    firstContactLayout.setVisibility(View.VISIBLE);
                    secondContactLayout.setVisibility(View.VISIBLE);
                    thirdContactLayout.setVisibility(View.VISIBLE);

                } else if(callCenterModel.getCallCenterContactsModelArrayList().size() == 2)
                {
                    addContactLayout.setVisibility(View.VISIBLE);
                    firstContactLayout.setVisibility(View.VISIBLE);
                    secondContactLayout.setVisibility(View.VISIBLE);
                    thirdContactLayout.setVisibility(View.GONE);
                } else if(callCenterModel.getCallCenterContactsModelArrayList().size() == 1)
                {
                    firstContactLayout.setVisibility(View.VISIBLE);
                    secondContactLayout.setVisibility(View.GONE);
                    thirdContactLayout.setVisibility(View.GONE);
                }
            } else
            {
                // With no contacts there is nothing to edit, so the edit button is hidden along
                // with every contact row.
                editButton.setVisibility(View.GONE);
                addContactLayout.setVisibility(View.VISIBLE);
                firstContactLayout.setVisibility(View.GONE);
                secondContactLayout.setVisibility(View.GONE);
                thirdContactLayout.setVisibility(View.GONE);
            }
        } else
        {
            // A null list hides only the contact rows; the edit and add views keep their current
            // visibility.
            firstContactLayout.setVisibility(View.GONE);
            secondContactLayout.setVisibility(View.GONE);
            thirdContactLayout.setVisibility(View.GONE);
        }
    }

    /**
     * All three delete buttons are toggled together, whatever the contact count.
     */
    private void setDeleteButtonsVisible(boolean isVisible)
    {
        if(isVisible)
        {
            firstDeleteButton.setVisibility(View.VISIBLE);
            secondDeleteButton.setVisibility(View.VISIBLE);
            thirdDeleteButton.setVisibility(View.VISIBLE);
        } else
        {
            firstDeleteButton.setVisibility(View.GONE);
            secondDeleteButton.setVisibility(View.GONE);
            thirdDeleteButton.setVisibility(View.GONE);
        }
    }

    /**
     * Edit mode also swaps the three row backgrounds for dark ones. Leaving edit mode restores
     * only the text colours, so callers must reapply backgrounds, as the done click does.
     */
    private void setContactColors(boolean isEditView)
    {
        if(isEditView)
        {
            firstNameText.setTextColor(getResources().getColor(R.color.yellow));
            secondNameText.setTextColor(getResources().getColor(R.color.yellow));
            thirdNameText.setTextColor(getResources().getColor(R.color.yellow));
            firstPhoneText.setTextColor(getResources().getColor(R.color.yellow));
            secondPhoneText.setTextColor(getResources().getColor(R.color.yellow));
            thirdPhoneText.setTextColor(getResources().getColor(R.color.yellow));

            // The three dark backgrounds stack as top, middle and bottom shapes, whichever rows
            // are visible.
            firstContactLayout.setBackgroundResource(R.drawable.bg_round_top_darkblue);
            secondContactLayout.setBackgroundResource(R.drawable.bg_rect_darkblue);
            thirdContactLayout.setBackgroundResource(R.drawable.bg_round_bottom_darkblue);
        } else
        {
            firstNameText.setTextColor(getResources().getColor(R.color.black));
            secondNameText.setTextColor(getResources().getColor(R.color.black));
            thirdNameText.setTextColor(getResources().getColor(R.color.black));
            firstPhoneText.setTextColor(getResources().getColor(R.color.grey));
            secondPhoneText.setTextColor(getResources().getColor(R.color.grey));
            thirdPhoneText.setTextColor(getResources().getColor(R.color.grey));
        }
    }

    /**
     * Second step of a delete. It builds a contacts array from the slot fields, skipping the
     * selected slot and keeping the order of the others, then sends it as one update. For example,
     * with 3 contacts and slot two deleted, it sends slot one and then slot three.
     */
    private void saveCallCenterContacts()
    {
        // Branches on the size saved at the click, because the server's list is empty at this
        // point.
        if(contactCount == 3)
        {
            // selectedContactKey must have been set by a delete click; the equals calls are made
            // on it.
            if(selectedContactKey.equals(contactFirstKey))
            {
                JSONObject callCenterInfoJsonObj = new JSONObject();
                JSONObject contactJsonObj1 = new JSONObject();
                JSONObject contactJsonObj2 = new JSONObject();
                JSONArray contactJsonArray = new JSONArray();
                try {
                    // Each contact is written with the keys firstName, lastName and phone, taken
                    // from the slot fields filled by the last fetch.
                    contactJsonObj1.put("firstName", secondContactFirstName);
                    contactJsonObj1.put("lastName", secondContactLastName);
                    contactJsonObj1.put("phone", secondContactPhone);
                    contactJsonObj2.put("firstName", thirdContactFirstName);
                    contactJsonObj2.put("lastName", thirdContactLastName);
                    contactJsonObj2.put("phone", thirdContactPhone);
                    contactJsonArray.add(contactJsonObj1);
                    contactJsonArray.add(contactJsonObj2);
                    callCenterInfoJsonObj.put("contacts", contactJsonArray);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                // Clearing the key and setting isFinalUpdate means the success of this update
                // triggers a fetch instead of another save. The method needs selectedContactKey to
                // be set by a delete click.
                selectedContactKey = null;
                isFinalUpdate = true;
                callCenterManager.updateCallCenter(TAG, callCenterInfoJsonObj);
            } else if(selectedContactKey.equals(contactSecondKey))
            {
                JSONObject callCenterInfoJsonObj = new JSONObject();
                JSONObject contactJsonObj1 = new JSONObject();
                JSONObject contactJsonObj2 = new JSONObject();
                JSONArray contactJsonArray = new JSONArray();
                try {
                    contactJsonObj1.put("firstName", firstContactFirstName);
                    contactJsonObj1.put("lastName", firstContactLastName);
                    contactJsonObj1.put("phone", firstContactPhone);
                    contactJsonObj2.put("firstName", thirdContactFirstName);
                    contactJsonObj2.put("lastName", thirdContactLastName);
                    contactJsonObj2.put("phone", thirdContactPhone);
                    contactJsonArray.add(contactJsonObj1);
                    contactJsonArray.add(contactJsonObj2);
                    callCenterInfoJsonObj.put("contacts", contactJsonArray);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                selectedContactKey = null;
                isFinalUpdate = true;
                callCenterManager.updateCallCenter(TAG, callCenterInfoJsonObj);
            } else if(selectedContactKey.equals(contactThirdKey))
            {
                JSONObject callCenterInfoJsonObj = new JSONObject();
                JSONObject contactJsonObj1 = new JSONObject();
                JSONObject contactJsonObj2 = new JSONObject();
                JSONArray contactJsonArray = new JSONArray();
                try {
                    contactJsonObj1.put("firstName", firstContactFirstName);
                    contactJsonObj1.put("lastName", firstContactLastName);
                    contactJsonObj1.put("phone", firstContactPhone);
                    contactJsonObj2.put("firstName", secondContactFirstName);
                    contactJsonObj2.put("lastName", secondContactLastName);
                    contactJsonObj2.put("phone", secondContactPhone);
                    contactJsonArray.add(contactJsonObj1);
                    contactJsonArray.add(contactJsonObj2);
                    callCenterInfoJsonObj.put("contacts", contactJsonArray);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                selectedContactKey = null;
                isFinalUpdate = true;
                callCenterManager.updateCallCenter(TAG, callCenterInfoJsonObj);
            }
        } else if(contactCount == 2)
        {
            // With 2 contacts, the one slot that is not deleted is sent alone.
            if(selectedContactKey.equals(contactFirstKey))
            {
                // Example: slot one deleted from two contacts sends only slot two's name and
                // phone.
                JSONObject callCenterInfoJsonObj = new JSONObject();
                JSONObject contactJsonObj = new JSONObject();
                JSONArray contactJsonArray = new JSONArray();
                try {
                    contactJsonObj.put("firstName", secondContactFirstName);
                    contactJsonObj.put("lastName", secondContactLastName);
                    contactJsonObj.put("phone", secondContactPhone);
                    contactJsonArray.add(contactJsonObj);
                    callCenterInfoJsonObj.put("contacts", contactJsonArray);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                selectedContactKey = null;
                isFinalUpdate = true;
                callCenterManager.updateCallCenter(TAG, callCenterInfoJsonObj);
            } else if(selectedContactKey.equals(contactSecondKey))
            {
                JSONObject callCenterInfoJsonObj = new JSONObject();
                JSONObject contactJsonObj = new JSONObject();
                JSONArray contactJsonArray = new JSONArray();
                try {
                    contactJsonObj.put("firstName", firstContactFirstName);
                    contactJsonObj.put("lastName", firstContactLastName);
                    contactJsonObj.put("phone", firstContactPhone);
                    contactJsonArray.add(contactJsonObj);
                    callCenterInfoJsonObj.put("contacts", contactJsonArray);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                selectedContactKey = null;
                isFinalUpdate = true;
                callCenterManager.updateCallCenter(TAG, callCenterInfoJsonObj);
            } else if(contactCount == 1)
            {
                saveEmptyContacts();
            }
        }
    }

    /**
     * Sends an update whose contacts array is empty. Its reply arrives as case 137, where
     * isFinalUpdate decides whether the remaining contacts follow.
     */
    private void saveEmptyContacts()
    {
        JSONObject callCenterInfoJsonObj = new JSONObject();
        JSONArray contactJsonArray = new JSONArray();
        try
        {
            callCenterInfoJsonObj.put("contacts", contactJsonArray);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // The dialog stays up through the whole delete chain. It is dismissed by the 151 success
        // that the final 136 fetch starts, or by any failure.
        CommonDialog.showProgressDialog(this, false);
        callCenterManager.updateCallCenter(TAG, callCenterInfoJsonObj);
    }

    /**
     * The last visible row takes the bottom shape: the add row when there are fewer than three
     * contacts, otherwise the third contact row.
     */
    private void updateContactBackgrounds(PPCallCenterModel callCenterModel)
    {
        if(callCenterModel.getCallCenterContactsModelArrayList() != null)
        {
            // With no contacts, or a null list, the add row stands alone and takes the shape
            // rounded at both ends.
            if(callCenterModel.getCallCenterContactsModelArrayList().size() == 0)
            {
                addContactLayout.setBackgroundResource(R.drawable.selector_round);
            } else if(callCenterModel.getCallCenterContactsModelArrayList().size() == 1)
            {
                firstContactLayout.setBackgroundResource(R.drawable.selector_top);
                addContactLayout.setBackgroundResource(R.drawable.selector_bottom);
            } else if(callCenterModel.getCallCenterContactsModelArrayList().size() == 2)
            {
                firstContactLayout.setBackgroundResource(R.drawable.selector_top);
                secondContactLayout.setBackgroundResource(R.drawable.selector_rect);
                addContactLayout.setBackgroundResource(R.drawable.selector_bottom);
            } else if(callCenterModel.getCallCenterContactsModelArrayList().size() == 3)
            {
                firstContactLayout.setBackgroundResource(R.drawable.selector_top);
                secondContactLayout.setBackgroundResource(R.drawable.selector_rect);
                thirdContactLayout.setBackgroundResource(R.drawable.selector_bottom);
            }
        } else
        {
            addContactLayout.setBackgroundResource(R.drawable.selector_round);
        }
    }

    /**
     * Maps the status code to one of six strings. Any other value, or a null model, leaves the
     * text unchanged.
     */
    private void updateStatusText(PPCallCenterModel callCenterModel)
    {
        if(callCenterModel != null)
        {
            // Status 3 first sets the ready text, then an alert status can replace it. For
            // example, alert status 2 ends on the cancelled-alert string.
            if(callCenterModel.getStatus() == 3)
            {
                statusText.setText(R.string.call_center_ready);
                if(callCenterModel.getAlertStatus() == 1)
                {
                    statusText.setText(R.string.alert_raised);
                } else if(callCenterModel.getAlertStatus() == 2)
                {
                    statusText.setText(R.string.alert_canceled);
                } else if(callCenterModel.getAlertStatus() == 1)
                {
                    statusText.setText(R.string.alert_reported);
                }
            } else if(callCenterModel.getStatus() == 2)
            {
                statusText.setText(R.string.call_center_pending);
            } else if(callCenterModel.getStatus() == 1)
            {
                statusText.setText(R.string.call_center_available);
            } else if(callCenterModel.getStatus() == 0)
            {
                statusText.setText(R.string.call_center_unavailable);
            } else if(callCenterModel.getStatus() == 4)
            {
                statusText.setText(R.string.call_center_cancellation_pending);
            } else if(callCenterModel.getStatus() == 5)
            {
                statusText.setText(R.string.call_center_registration_cancelled);
            }
        }
    }

    /**
     * The checks run in a fixed order: status 1 alerts regardless of rules, then a missing
     * call-center rule, then one that is not enabled. Only when all pass does the screen finish.
     */
    private void checkCallCenterRules(PPCallCenterModel callCenterModel, List<PPDeviceInfoModel> deviceList, List<PPRuleModel> rulesList)
    {
        // Looks for an enabled call center rule on any device; if setup is incomplete
        // the user is alerted, otherwise the activity finishes
        boolean bCallCenterRuleFound = false;
        boolean bCallCenterRuleEnabled = false;

        // Each device scans the rules in order. A rule counts for a device when the device id
        // equals a parameter value in its trigger or in any of its states.
        for(PPDeviceInfoModel currentDeviceModel : deviceList)
        {
            for(PPRuleModel currentRule : rulesList)
            {
                boolean bDeviceFound = false;
                PPRulePropertyModel trigger = currentRule.getTrigger();
                if(trigger != null)
                {
                    List<PPRuleParameterModel> parameters = trigger.getParameters();
                    if(parameters != null)
                    {
                        for(PPRuleParameterModel currentParameterModel : parameters)
                        {
                            // equals is called on the device id, so every device reaching this
                            // line must have a non-null sDeviceId.
                            if(currentDeviceModel.sDeviceId.equals(currentParameterModel.getValue()))
                            {
                                bDeviceFound = true;
                                Logger.debug(TAG, "Device found in trigger rules");
                            }
                        }
                    }
                }
                PPRuleStatesModel states = currentRule.getStates();
                if(states != null)
                {
                    List<PPRulePropertyModel> stateList = states.getState();
                    if(stateList != null)
                    {
                        for(PPRulePropertyModel state : stateList)
                        {
                            List<PPRuleParameterModel> parameters = state.getParameters();
                            for(PPRuleParameterModel parameter : parameters)
                            {
                                if(currentDeviceModel.sDeviceId.equals(parameter.getValue()))
                                {
                                    bDeviceFound = true;
                                    Logger.debug(TAG, "Device found in state rules");
                                }
                            }
                        }
                    }
                }
                // A matching rule with no call-center action is passed over, and the scan moves to
                // the next rule.
                if(bDeviceFound)
                {
                    boolean bRuleHasCallCenterAction = false;
                    List<PPRulePropertyModel> actions = currentRule.getActions();
                    if(actions != null)
                    {
                        for(PPRulePropertyModel action : actions)
                        {
                            // display 35 marks a call center action
                            if(action.getDisplay() == 35)
                            {
                                bCallCenterRuleFound = true;
                                bRuleHasCallCenterAction = true;
                                Logger.debug(TAG, "Call center rule found in action display");
                                break;
                            }
                        }
                    }
                    if(bRuleHasCallCenterAction)
                    {
                        if(currentRule.getStatus() == 1)
                        {
                            bCallCenterRuleEnabled = true;
                            Logger.debug(TAG, "Call center rule enabled");
                        }
                        // Stops at this device's first matching rule that has a call-center
                        // action, enabled or not. Example: if that first rule has status 0 and a
                        // later one has status 1, this device does not count as enabled.
                        break;
                    }
                }
            }
        }

        // With a null model, neither a dialog nor finish() follows, so the screen stays open.
        if(callCenterModel != null)
        {
            String sAlertTitle = null;
            // Status 1 always raises the setup alert, even when an enabled call-center rule
            // exists.
            if(callCenterModel.getStatus() == 1)
            {
                alertMessage = getString(R.string.missing_items_call_center);
                sAlertTitle = getString(R.string.call_center_setup_not_completed);
                showAlertDialog(alertMessage, sAlertTitle);
            } else
            {
                if(!bCallCenterRuleFound)
                {
                    alertMessage = getString(R.string.no_device_alert_call_center);
                    sAlertTitle = getString(R.string.call_center_setup_not_completed);
                    showAlertDialog(alertMessage, sAlertTitle);
                } else if(!bCallCenterRuleEnabled)
                {
                    alertMessage = getString(R.string.disabled_all_device);
                    sAlertTitle = getString(R.string.call_center_setup_not_completed);
                    showAlertDialog(alertMessage, sAlertTitle);
                } else
                {
                    // Everything is good so just finish activity
                    finish();
                }
            }
        }
    }

    /**
     * Builds a fresh dialog on each call. Both buttons share dialogClickListener, which tells them
     * apart by button type.
     */
    private void showAlertDialog(String message, String title)
    {
        alertBuilder = new AlertDialog.Builder(this);
        alertBuilder.setTitle(title);
        alertBuilder.setMessage(message);
        alertBuilder.setPositiveButton(R.string.positive, dialogClickListener);
        alertBuilder.setNegativeButton(R.string.negative, dialogClickListener);
        AlertDialog alertDialog = alertBuilder.create();
        alertDialog.show();
    }

    /**
     * Positive keeps the screen open, and for the no-device alert it also opens the feedback
     * screen with action set to problem. The alert is identified by comparing alertMessage with
     * the freshly loaded string.
     */
    DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener()
    {
        @Override
        public void onClick(DialogInterface arg0, int btnType) {
            if (DialogInterface.BUTTON_POSITIVE == btnType)
            {
                if(alertMessage.equals(getString(R.string.no_device_alert_call_center)))
                {
                    Intent i = new Intent(PPProSecuritySettingsActivity.this, PPSettingFeedbackActivity.class);
                    i.putExtra("action", "problem");
                    startActivity(i);
                }
            } else
            {
                // Any button other than positive, which here means the negative one, closes the
                // screen.
                finish();
            }
        }
    };
}
