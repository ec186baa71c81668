/*
 * Shows the mode-related rule groups for editing. Each load shows a progress dialog and requests
 * the device list; the onSuccess case 151 then asks the rule manager for rules, and the case 234
 * rebuilds the list from the rule groups. Only groups keyed "05", "04" and "06" are shown, each
 * row with a title, rule count, icon and a background chosen by its position. Responses come
 * through a ResponseHandler that is registered with both managers under TAG in onResume and
 * unregistered in onPause. Tapping a row opens PPRuleListActivity with that group's key, and the
 * add button opens PPRuleCreateActivity.
 */
package com.ixrovik.presencepro.views.rules;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ixrovik.innogy.R;
import com.ixrovik.presencepro.CommonDialog;
import com.ixrovik.presencepro.PPApp;
import com.ixrovik.presencepro.util.Logger;
import com.ixrovik.virtuoso.AppUtils;
import com.ixrovik.virtuoso.listeners.ResponseListener;
import com.ixrovik.virtuoso.managers.DeviceManager;
import com.ixrovik.virtuoso.managers.RuleManager;
import com.ixrovik.virtuoso.models.rules.PPRuleModel;
import com.ixrovik.virtuoso.requests.ResponseHandler;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class PPEditRulesInModeActivity extends Activity implements ResponseListener{
	private static final String TAG = PPEditRulesInModeActivity.class.getSimpleName();
	private View headerView = null;
	private Button addRuleButton = null;
	private Button backButton = null;
	private ListView ruleListView = null;
	private View listHeaderView = null;
	private Context context = null;
	private TextView titleView = null;
	
	private RuleGroupAdapter adapter = null;
	private List<PPRuleModel> rules = null;
	/**
	 * Full group map from the rule manager, keyed by group key; only three of its entries reach
	 * the adapter.
	 */
	private Map<String, List<PPRuleModel>> ruleGroups = null;
	private final DeviceManager deviceManager = DeviceManager.getInstance();
	private final RuleManager ruleManager = RuleManager.getInstance();
	/**
	 * Passes manager responses to this activity's onSuccess and onFailure while it is registered.
	 */
	private final ResponseHandler responseHandler = new ResponseHandler(this);
    /**
     * Set while a non-manual load is running; refreshFromSwipe starts no load while it is true,
     * and a rules success or any failure clears it.
     */
    private boolean loadPending = false;
    private boolean manualRefresh = false;
	private SwipeRefreshLayout swipeRefreshLayout;
	
	/**
	 * Group keys of the current adapter in ascending string order; the adapter constructor writes
	 * it and getItem and getView read it, so each new adapter replaces it.
	 */
	private String[] sortedKeys;
	
	
	@Override
	public void onResume() {
		super.onResume();
		
		// Registering under TAG routes device and rule responses to responseHandler; onPause
		// removes both registrations by the same tag.
		deviceManager.register(responseHandler, TAG);
		ruleManager.register(responseHandler, TAG);
	}
	
	@Override
	public void onPause() {
		super.onPause();
		
		deviceManager.unregister(TAG);
		ruleManager.unregister(TAG);
	}
	
	
	private void refreshFromSwipe() {
        swipeRefreshLayout.setRefreshing(true);
        if (!loadPending) {
            // manualRefresh sends loadRules through its first branch, which does not set
            // loadPending.
            manualRefresh = true;
            loadRules();
        }
        // The spinner is turned off as soon as the request is sent, not when the response arrives;
        // onSuccess for 234 also turns it off.
        swipeRefreshLayout.setRefreshing(false);
    }
	
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		
		setContentView(R.layout.rules_list);
		this.context = this;
		
		initViews();
		
		 swipeRefreshLayout = (SwipeRefreshLayout) findViewById(R.id.sr_rulelist_layout);
		  swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
		      @Override
		      public void onRefresh() {
		              refreshFromSwipe();
		          }
		      }
		  );
	}
	
	@Override
    public void onStart() {
        super.onStart();
        // Reloads on every start, including a return from the rule list or create screen, so the
        // groups are fetched again.
        loadRules();
    }
	
	private void initViews() {
		this.backButton = (Button) findViewById(R.id.btn_rule_left1);
		this.backButton.setVisibility(View.VISIBLE);
		this.backButton.setOnClickListener(this.clickListener);
		
		this.headerView = findViewById(R.id.rule_header);
		this.headerView.setVisibility(View.VISIBLE);
		
		this.titleView = (TextView) findViewById(R.id.tv_rule_title);
		this.titleView.setText(R.string.title_mode_rules);
		
		this.ruleListView = (ListView) findViewById(R.id.lv_rules_list);
		this.listHeaderView = getLayoutInflater().inflate(R.layout.rules_list_header, null, false);
		// Adds the header only once; with a header, ListView wraps the adapter and shifts item
		// positions by one.
		if(this.ruleListView.getHeaderViewsCount() == 0)
			this.ruleListView.addHeaderView(this.listHeaderView);
		
		this.addRuleButton = (Button) findViewById(R.id.btn_add_rule);
        
        this.ruleListView.setOnItemClickListener(this.itemClickListener);
		
		this.addRuleButton.setVisibility(View.VISIBLE);
		this.addRuleButton.setOnClickListener(this.clickListener);
		
		// With no network an error dialog is shown and nothing is requested here; onStart still
		// calls loadRules.
		if (!AppUtils.isNetworkAvailable() ) 
		{
			CommonDialog.showErrorDialog(context, 4);
		}
		else
		{
			loadRules();
		}
	}
	
	View.OnClickListener clickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            switch(v.getId()) {
            
            case R.id.btn_rule_left1:
            	finish();
            	break;
            	
            case R.id.btn_add_rule:
            	Intent m_createRule = new Intent(context, PPRuleCreateActivity.class);
                startActivity(m_createRule);
                break;
            }
        }
    };
	
	
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}
	
    
    /**
     * Both branches show the progress dialog and request the device list; only the non-manual
     * branch sets loadPending.
     */
    private void loadRules() {

	    // the rules are requested once the device list has loaded
	    if (manualRefresh) {
	        CommonDialog.showProgressDialog(context, false);
	        deviceManager.requestDeviceList(TAG);
	    } else if (deviceManager != null) {
	        loadPending = true;
	        CommonDialog.showProgressDialog(context, false);
	        deviceManager.requestDeviceList(TAG);
	    }
	}
    
    private void refreshRules() {
        // Second step of a load: the result is handled by the onSuccess case 234, which its log
        // line names as the rules request.
        ruleManager.fetchRules(TAG, true);
    }
	
	private void updateRulesList() 
	{
		rules = this.ruleManager.getRules();
		ruleGroups = this.ruleManager.getRuleGroups();
		// Only non-empty groups for "05", "04" and "06" are copied, so no row shows a zero count;
		// if all three are missing or empty, the list shows no rows.
		Map<String, List<PPRuleModel>> eventRuleGroup = new HashMap<String, List<PPRuleModel>>();
		
		List<PPRuleModel> changeModeRules = ruleGroups.get("05");
        if (changeModeRules!=null && changeModeRules.size()>0)
              eventRuleGroup.put("05", changeModeRules);
        
        List<PPRuleModel> youInModeRules = ruleGroups.get("04");
        if (youInModeRules!=null && youInModeRules.size()>0)
              eventRuleGroup.put("04", youInModeRules);
        
        List<PPRuleModel> setModeRules = ruleGroups.get("06");
        if (setModeRules!=null && setModeRules.size()>0)
              eventRuleGroup.put("06", setModeRules);
        
        
		// A new adapter is built on every update, which also rewrites sortedKeys.
		this.adapter = new RuleGroupAdapter(eventRuleGroup, this.context);
		this.ruleListView.setAdapter(this.adapter);
		this.ruleListView.setVisibility(View.VISIBLE);
	}
	
	
	@Override
	public void onSuccess(int requestId, int resultCode, int inResponseTo,
			Object result, String tag) {
		
		// Cleared on every success, whatever the request.
		ruleManager.loading = false;
		
		switch(requestId) {
		case 151:
			// Device list loaded: the rules are fetched next.
			refreshRules();
			Logger.debug("PPDeviceListActivity", "REQ_DEVICE_INFO RES_SUCCESS");
			break;
		
		case 233:
			Logger.error(TAG, "REQ_PUT_UPDATE_RULE_ATTRIBUTE SUCCESS");
			break;
			
		case 234:
			if (CommonDialog.isProgressShowing())
				CommonDialog.dismissProgressDialog();

			loadPending = false;
			manualRefresh = false;
			// Stops any swipe spinner that is still showing.
			swipeRefreshLayout.setRefreshing(false);
			ruleManager.clearPending();
			updateRulesList();
			
			break;
		}
	}

	@Override
	public void onFailure(int requestId, int resultCode, int inResponseTo,
			Object result, String tag) {
		
		// The progress dialog is closed on any failure, and loadPending and manualRefresh are
		// reset so that the next swipe can load again.
		if (CommonDialog.isProgressShowing())
			CommonDialog.dismissProgressDialog();
		loadPending = false;
		manualRefresh = false;
		
		switch(requestId){
		case 151:
			Logger.error(TAG, "REQ_GET_DEVICE_LIST FAILED");
			break;
		case 234:
			Logger.error(TAG, "REQ_GET_RULES FAILED");
			break;
		}
	}
	
	
	/**
	 * Holds a row's three text views in the row's tag, so a recycled row skips findViewById.
	 */
	public class ViewHolder 
	{
		public TextView iconView = null;
		public TextView nameView = null;
		public TextView countView = null;
	}
	
	
	private class RuleGroupAdapter extends BaseAdapter 
	{
        
		private LayoutInflater inflater = null;
		private Map<String, List<PPRuleModel>> ruleGroups = null;
		
		public RuleGroupAdapter(Map<String, List<PPRuleModel>> m_MainRuleGroup, Context m_Context) 
		{
			this.ruleGroups = m_MainRuleGroup;
			this.inflater = LayoutInflater.from(m_Context);
			// Sorting gives a fixed row order; keys "06", "04", "05" are shown as "04", "05",
			// "06".
			sortedKeys = m_MainRuleGroup.keySet().toArray(new String[m_MainRuleGroup.size()]);
			Arrays.sort(sortedKeys);
		}
		
		@Override
		public int getCount() {
			return this.ruleGroups.size();
		}

		@Override
		public Object getItem(int position) {
			return sortedKeys[position];
		}

		@Override
		public long getItemId(int position) {
			// Every row reports id 0; the click listener reads the key through getItem instead.
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			String key = sortedKeys[position];
			View m_View = convertView;
			ViewHolder m_ViewHolder ;
			
			// A row is inflated and given a holder only when no recycled view is passed in.
			if (m_View == null) 
			{
				m_View = this.inflater.inflate(R.layout.rules_list_row, parent, false);
				m_ViewHolder = new ViewHolder();
				
				m_ViewHolder.iconView = (TextView) m_View.findViewById(R.id.iv_rule_icon);
				// The icon view uses the app's icon typeface, so the code points set below are
				// drawn as glyphs from that font.
				m_ViewHolder.iconView.setTypeface(PPApp.iconTypeface);
				m_ViewHolder.nameView = (TextView) m_View.findViewById(R.id.tv_rule_name);
				m_ViewHolder.countView = (TextView) m_View.findViewById(R.id.tv_rule_count);
				
				m_View.setTag(m_ViewHolder);
			}
			else
			{
				m_ViewHolder = (ViewHolder) m_View.getTag();
			}

			m_ViewHolder.nameView.setText(getRuleTitle(key));
			
			// A group of exactly one rule uses the singular resource; any other size, for example
			// 3, uses the plural one, giving the number, a space, then the resource text.
			if(ruleGroups.get(sortedKeys[position]).size() == 1)
				m_ViewHolder.countView.setText(String.valueOf(ruleGroups.get(sortedKeys[position]).size()) + " " +  getResources().getString(R.string.rule_count));
			else
				m_ViewHolder.countView.setText(String.valueOf(ruleGroups.get(sortedKeys[position]).size()) + " " +  getResources().getString(R.string.rules_count));
			
			if(key.equals("01"))
			{
				m_ViewHolder.iconView.setText("\uea63");
			}
			else if(key.equals("05") || key.equals("06") || key.equals("04"))
			{
				m_ViewHolder.iconView.setText("\uea40");
			}
			else if(key.equals("02"))
			{
				m_ViewHolder.iconView.setText("\uea46");
			}
			else if(key.equals("03"))
			{
				m_ViewHolder.iconView.setText("\uea3c");
			}
			else
			{
				// Any key not matched above is looked up as a device to get its icon.
				m_ViewHolder.iconView.setText(deviceManager.getIconCode(key));
			}
			
			
			RelativeLayout rlBackground = (RelativeLayout)m_View.findViewById(R.id.rl_row_layout);
			
			// Corners follow position: a single row is rounded top and bottom; with three rows,
			// position 0 is rounded top, 1 is square and 2 is rounded bottom.
			if (position == getCount()-1)
			{
				if(getCount() == 1) {
					rlBackground.setBackgroundResource(R.drawable.bg_round_light_rect_top_bottom);
				}
				else {
					rlBackground.setBackgroundResource(R.drawable.bg_round_light_rect_bottom);
				}
			}
			else if(position == 0 && getCount() > 1)
			{
				rlBackground.setBackgroundResource(R.drawable.bg_round_light_rect_top);
			}				
			else
			{
				rlBackground.setBackgroundResource(R.drawable.bg_rect_light_blue_ns);
			}
			
			
			
			
			return m_View;
		}
		
	}
	
	
	AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) 
		{
			//Get which ruleGroup is selected
			String key = (String) parent.getAdapter().getItem(position);
			// Tapping the list header yields a null item from ListView's header-wrapping adapter,
			// so nothing opens.
			if (key == null)
				return;
			
			Intent ruleListIntent = new Intent(context, PPRuleListActivity.class);
			Bundle m_Bundle = new Bundle();
			// The key sits inside a nested bundle stored under RULE_BUNDLE, so PPRuleListActivity
			// has to read it from there.
			m_Bundle.putString("RULE_SELECTED_ITEM_ID", key);
			ruleListIntent.putExtra("RULE_BUNDLE", m_Bundle);
			startActivity(ruleListIntent);
		}
	};
	
	/**
	 * Maps a group key to its title resource; any other key is treated as a device id and its
	 * device name is formatted into the rules_for string.
	 */
	private String getRuleTitle(String key) 
	{
		String string = null;
		if(key.equals("01"))
		{
			string = getResources().getString(R.string.when_time_is);
		}
		else if(key.equals("05"))
		{
			string = getResources().getString(R.string.when_change_mode);
		}
		else if(key.equals("02"))
		{
			string = getResources().getString(R.string.text_your_phone);
		}
		else if(key.equals("03"))
		{
			string = getResources().getString(R.string.send_email_when);
		}
		else if(key.equals("06"))
		{
			string = getResources().getString(R.string.set_your_mode);
		}
		else if(key.equals("04"))
		{
			string = getResources().getString(R.string.you_in_mode);
		}
		else
		{
			String rulesFor = getResources().getString(R.string.rules_for);
			string = String.format(rulesFor,deviceManager.getDeviceName(key));
		}
		
		return string;
	}
	
}
