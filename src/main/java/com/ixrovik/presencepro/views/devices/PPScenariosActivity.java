/*
 * Shows the goals available for a device type as a single-choice list, keeps the chosen row index
 * in preferences per device id, and sends the chosen goal id to the device manager. Each resume
 * registers a response handler and requests the goals, and the list adapter is built when request
 * 275 succeeds. Tapping a row writes its index to preferences and to clickedIndex. getView then
 * checks the row whose position matches the stored index and sets goal and goalId from it. The
 * back button sends the update and finishes only when request 154 answers, while Next sends it and
 * opens the install screen for a result.
 */
package com.ixrovik.presencepro.views.devices;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.RadioButton;
import android.widget.TextView;

import com.alibaba.fastjson.JSONException;
import com.alibaba.fastjson.JSONObject;
import com.ixrovik.innogy.R;
import com.ixrovik.presencepro.CommonDialog;
import com.ixrovik.presencepro.PPApp;
import com.ixrovik.presencepro.util.ActivityStack;
import com.ixrovik.presencepro.util.Logger;
import com.ixrovik.presencepro.widget.PPMyListView;
import com.ixrovik.virtuoso.listeners.ResponseListener;
import com.ixrovik.virtuoso.managers.DeviceManager;
import com.ixrovik.virtuoso.models.PPDeviceGoalsModel;
import com.ixrovik.virtuoso.requests.ResponseHandler;

import java.util.List;

/**
 * Device manager replies reach onSuccess and onFailure through messageHandler, which is built with
 * this activity as its listener.
 */
public class PPScenariosActivity extends Activity implements ResponseListener {

    private static final String TAG = PPScenariosActivity.class.getSimpleName();
    private PPMyListView listView = null;
    private ScenarioAdapter adapter = null;
    private Button backButton = null;
    private Button nextButton = null;
    private TextView deviceNameView = null;
    private final DeviceManager deviceManager = DeviceManager.getInstance();
    private final ActivityStack activityStack = ActivityStack.getInstance();
    /**
     * Registered with the device manager under TAG in onResume and removed in onPause.
     */
    private final ResponseHandler messageHandler = new ResponseHandler(this);
    private String deviceType = null;
    private String deviceName = null;
    /**
     * goal and goalId are set whenever getView draws the stored row or a row is tapped; goalId
     * stays 0 until then, and that 0 is what sendGoalUpdate would send.
     */
    private String goal = null;
    private String deviceId = null;
    private boolean isOobe = false;
    /**
     * Set by either back path; it makes onDestroy rewrite selectedIndex and makes the request 154
     * reply finish the screen.
     */
    private boolean leaving = false;
    private int goalId = 0;
    /**
     * selectedIndex is the index kept when the screen closes and clickedIndex is the last tapped
     * row; both start from the stored value, and only the on-screen back button copies
     * clickedIndex into selectedIndex.
     */
    private int selectedIndex = 0;
    private int clickedIndex = 0;
    private View footerView = null;
    private View headerView = null;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_senarios);

        initViews();

    }

    private void initViews() {
        backButton = (Button) findViewById(R.id.btn_back);
        backButton.setOnClickListener(clickListener);
        listView = (PPMyListView) findViewById(R.id.lv_scenario);
        footerView = getLayoutInflater().inflate(R.layout.scenario_button_footer, null, false);
        headerView = getLayoutInflater().inflate(R.layout.scenario_tv_header, null, false);
        // The count checks keep the header and footer from being added a second time if the list
        // already holds them.
        if (listView.getFooterViewsCount() == 0) {
            listView.addFooterView(footerView);
        }
        
        if (listView.getHeaderViewsCount() == 0) {
            listView.addHeaderView(headerView);
        }
        deviceNameView = (TextView)findViewById(R.id.tv_device_name);
        
        nextButton = (Button)findViewById(R.id.btnnext);
        nextButton.setOnClickListener(clickListener);

        if (getIntent().getExtras() != null) {
            deviceType = getIntent().getExtras().getString("DEVICETYPE");
            deviceName = getIntent().getExtras().getString("TITLE");
            // When the extra is absent deviceId stays null, and preferences are still read and
            // written with that null key.
            if (getIntent().getExtras().getString("DEVICEID") != null) {
                deviceId = getIntent().getExtras().getString("DEVICEID");
            }
        
            // Read here only to be forwarded to the install screen.
            isOobe = getIntent().getExtras().getBoolean("isOOBE");

            
            deviceNameView.setText(deviceName);
        }

        activityStack.push(this);
        
        // Remember the stored selection so it can be restored when the user leaves
        selectedIndex = PPApp.preferences.getScenarioIndex(deviceId);
        clickedIndex = selectedIndex;
            
    }

    /**
     * Persists the last tapped row while the screen is paused. If the user leaves via back,
     * onDestroy runs later and overwrites this with selectedIndex.
     */
    @Override
    protected void onPause() {
        super.onPause();
        deviceManager.removeResponseHandler(TAG);
        PPApp.preferences.setScenarioIndex(deviceId, clickedIndex);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (leaving) {
            PPApp.preferences.setScenarioIndex(deviceId, selectedIndex);
        }
    }

    /**
     * Registers for responses and reloads the goals on every resume. The progress dialog is
     * dismissed in onSuccess or onFailure.
     */
    @Override
    protected void onResume() {
        super.onResume();
        deviceManager.addResponseHandler(messageHandler, TAG);
        // The reply arrives as request 275 in onSuccess, which also dismisses the dialog shown
        // below.
        deviceManager.requestDeviceGoalsByType(TAG,deviceType);

        CommonDialog.showProgressDialog(this,false);

    }
    
    @Override
    public void onBackPressed() {
    	super.onBackPressed();
    	leaving = true;
    	// selectedIndex still holds the index read at creation, so leaving with system back
    	// restores it and drops rows tapped here; no goal update is sent on this path.
    	PPApp.preferences.setScenarioIndex(deviceId, selectedIndex);
    }
    @Override
    public void onSuccess(int reqid, int arg1, int arg2, Object result, String tag) {
        if (CommonDialog.isProgressShowing()) {
            CommonDialog.dismissProgressDialog();
        }

        switch (reqid) {
            case 154:
                // The back button sets leaving and sends the update without finishing, so the
                // screen closes here once the update reply arrives; after Next, leaving is false
                // and the screen stays.
                if (leaving) {
                    finish();
                }

                Logger.debug(TAG, "REQ_PUT_UPDATE_DEVICE SUCCESS");
                break;

            case 275:
                // The adapter is rebuilt from the manager's goal list on every successful load, so
                // each resume redraws from the stored index.
                adapter = new ScenarioAdapter(this, R.layout.device_scenario_row, deviceManager.getDeviceGoals());
                listView.setAdapter(adapter);
                listView.setTextFilterEnabled(true);
                adapter.notifyDataSetChanged();
                Logger.debug(TAG, "REQ_GET_DEVICE_GOALS_BY_TYPE SUCCESS");
                break;
        }
    }

    @Override
    public void onFailure(int reqid, int arg1, int arg2, Object result, String tag) {

        if (CommonDialog.isProgressShowing()) {
            CommonDialog.dismissProgressDialog();
        }

        Message msg = messageHandler.obtainMessage(reqid, arg1, arg2, result);
        switch (reqid) {

            case 154:
                Logger.error(TAG, "REQ_GET_DEVICE_GOALS_BY_TYPE SUCCESS");
                // Finishing on failure as well means the back button closes the screen whether or
                // not the update succeeded.
                if (leaving) {
                    finish();
                }

                break;
            case 275:
                Logger.error(TAG, "REQ_GET_DEVICE_GOALS_BY_TYPE SUCCESS");
                break;
        }
        msg.recycle();
    }

    /**
     * background keeps the row's own drawable so a recycled row that was first or last can get its
     * plain background back.
     */
    public class ViewHolder {
        public TextView nameText = null;
        public TextView detailText = null;
        public TextView categoryText = null;
        public RadioButton radioButton = null;
        public Drawable background = null;
    }

    View.OnClickListener clickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {

            int id = v.getId();
            switch (id) {
                case R.id.btn_back:
                	leaving = true;
                	selectedIndex = clickedIndex;
                	PPApp.preferences.setScenarioIndex(deviceId, selectedIndex);
                    
                	// No finish here; the screen closes in onSuccess or onFailure when the update
                	// reply arrives.
                	sendGoalUpdate();
                    
                    break;
                    
                case R.id.btnnext:
                    // The update is sent and the install screen opened at once, without waiting
                    // for the reply.
                    sendGoalUpdate();
                    openInstallActivity();
                    break;

            }
        }
    };
    
    
    
 @Override
 protected void onActivityResult(int requestCode, int resultCode, Intent data) {
  super.onActivityResult(requestCode, resultCode, data);
  // A started screen returning result code 3115 closes this screen too.
  if (resultCode == 3115) {
   finish();
  }
 }
    
    /**
     * Rows are drawn from the goals list passed in, and the checked row comes from the stored
     * index, not from the adapter.
     */
    private class ScenarioAdapter extends ArrayAdapter {

        private Context context = null;
        private LayoutInflater inflater = null;
        private List<PPDeviceGoalsModel> goals = null;
        int resourceId;

        public Object getItem(int i) {
            return getScenario(i);
        }

        public ScenarioAdapter(Context context, int resourceId, List<PPDeviceGoalsModel> scenarioArrayList) {
            super(context, resourceId, scenarioArrayList);
            this.context = context;
            this.goals = scenarioArrayList;
            this.inflater = LayoutInflater.from(this.context);

            this.resourceId = resourceId;
        }

        public int getCount() {
            return goals.size();
        }

        public PPDeviceGoalsModel getScenario(int position) {
            return goals.get(position);
        }

        public long getItemId(int position) {
            // Every row reports id 0, so row ids carry no meaning here.
            return 0;
        }

        public View getView(final int position, View convertView, ViewGroup parent) {
            View m_View = convertView;

            final PPDeviceGoalsModel item = getScenario(position);

            final int nIndex = position;

            ViewHolder m_ViewHolder;
            if (m_View == null) {
                m_View = inflater.inflate(R.layout.device_scenario_row, null);
                m_ViewHolder = new ViewHolder();
                m_ViewHolder.nameText = (TextView) m_View.findViewById(R.id.tv_scenario);
                m_ViewHolder.detailText = (TextView) m_View.findViewById(R.id.tv_scenario_detail);
                m_ViewHolder.categoryText = (TextView) m_View.findViewById(R.id.tv_category);
                m_ViewHolder.radioButton = (RadioButton) m_View.findViewById(R.id.rb_scenario);
                m_ViewHolder.background = m_View.getBackground();
                m_View.setTag(m_ViewHolder);

            } else {
                m_ViewHolder = (ViewHolder) m_View.getTag();
            }

            m_ViewHolder.nameText.setText(item.getName());

            if (item.getCategory() != null && !item.getCategory().equals("")) {
                m_ViewHolder.categoryText.setVisibility(View.VISIBLE);
                m_ViewHolder.categoryText.setText(item.getCategory());
            } else {
                m_ViewHolder.categoryText.setVisibility(View.GONE);
            }

            m_ViewHolder.detailText.setText(item.getDesc());


            // The last row gets the bottom-rounded drawable and the first row the top-rounded one;
            // with a single goal, count 1 equals position 0 plus 1, so that row takes the bottom
            // drawable.
            if (this.getCount() == position + 1) {
                m_View.setBackgroundResource(R.drawable.bg_round_light_rect_bottom);
            } else if (position == 0) {
                m_View.setBackgroundResource(R.drawable.bg_round_light_rect_top);
            } else {
                m_View.setBackgroundDrawable(m_ViewHolder.background);
            }


            final ViewHolder holder = m_ViewHolder;

            // The stored preference index is compared here rather than clickedIndex, so on first
            // draw the row saved earlier for this device is shown checked.
            if (position == PPApp.preferences.getScenarioIndex(deviceId)) {
            	
                holder.radioButton.setChecked(true);
                holder.detailText.setVisibility(View.VISIBLE);
                // Drawing the checked row also sets goal and goalId, so they follow the stored
                // selection even before any tap.
                goal = item.getName();
                goalId = item.getId();
            
            } else {
            	
                holder.radioButton.setChecked(false);
                holder.detailText.setVisibility(View.GONE);
                
            }
            
            
            holder.radioButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {

                   
                    Logger.debug(TAG, "radio button click nIndex ====== " + nIndex);

                        clickedIndex = nIndex;
                        // The index is written to preferences before the redraw, because getView
                        // reads the checked row from there.
                        PPApp.preferences.setScenarioIndex(deviceId, nIndex);
                        updateCheckedState(holder, getCount(), nIndex);

                    goal = item.getName();
                    goalId = item.getId();

                }
            });

            m_View.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    
                    clickedIndex = nIndex;
                    PPApp.preferences.setScenarioIndex(deviceId, nIndex);
                    updateCheckedState(holder, getCount(), nIndex);

                    goal = item.getName();
                    goalId = item.getId();
                }

            });

            return m_View;

        }

        /**
         * Runs count passes over the one holder it is given, and each pass calls
         * notifyDataSetChanged. The list then redraws, and getView sets every row's checked state
         * again from the stored index.
         */
        public void updateCheckedState(ViewHolder holder, int count, int position) {
            for (int i = 0; i < count; i++) {
                if (position == i) {
                    holder.radioButton.setChecked(true);
                    holder.detailText.setVisibility(View.VISIBLE);
                    notifyDataSetChanged();
                } else {
                    holder.radioButton.setChecked(false);
                    holder.detailText.setVisibility(View.GONE);
                    notifyDataSetChanged();
                }

            }
        }

    }

    private void sendGoalUpdate() {

        
        JSONObject jsonObjDesc = new JSONObject();
        try {
            // The body holds the goal id and newDevice set to false and is sent for deviceId,
            // which may be null.
            jsonObjDesc.put("goalId", goalId);
            jsonObjDesc.put("newDevice", false);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        deviceManager.updateDevice(TAG, deviceId, jsonObjDesc);
    }

    private void openInstallActivity() {
        Intent it = new Intent(PPScenariosActivity.this, PPDeviceHowToInstallActivity.class);
        it.putExtra("goalId", goalId);
        it.putExtra("deviceName", deviceName);
        it.putExtra("deviceType", deviceType);
        it.putExtra("goal", goal);

        // The device id goes under the key deviceID only when one was received; isOOBE is always
        // added.
        if (deviceId != null)
            it.putExtra("deviceID", deviceId);
         it.putExtra("isOOBE",isOobe);

        // The request code is the same number that onActivityResult compares against the result
        // code.
        startActivityForResult(it, 3115);
    }

}
