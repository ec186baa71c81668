/*
 * Shows the rule groups held by RuleManager as a list, one row per group with an icon, a name and
 * a rule count. Loading takes two steps: fetchRules asks DeviceManager for the device list, and
 * when onSuccess gets request id 151, requestRules asks RuleManager for the rules. Request id 234
 * then rebuilds the groups and the list. The requesting and refreshRequested flags are shared by
 * the swipe handler, fetchRules and both callbacks, and they decide whether a swipe starts a new
 * fetch. Tapping a row opens PPRuleListActivity for that group key, and the add button opens
 * PPRuleCreateActivity.
 */
package com.ixrovik.presencepro.devices;

import android.app.Fragment;
import android.app.FragmentManager;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ixrovik.innogy.R;
import com.ixrovik.presencepro.CommonDialog;
import com.ixrovik.presencepro.PPApp;
import com.ixrovik.presencepro.util.Logger;
import com.ixrovik.presencepro.views.rules.PPRuleCreateActivity;
import com.ixrovik.presencepro.views.rules.PPRuleListActivity;
import com.ixrovik.presencepro.widget.PPMyListView;
import com.ixrovik.virtuoso.AppUtils;
import com.ixrovik.virtuoso.listeners.ResponseListener;
import com.ixrovik.virtuoso.managers.DeviceManager;
import com.ixrovik.virtuoso.managers.RuleManager;
import com.ixrovik.virtuoso.models.PPDeviceInfoModel;
import com.ixrovik.virtuoso.models.rules.PPRuleModel;
import com.ixrovik.virtuoso.requests.ResponseHandler;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

public class RuleGroupListFragment extends Fragment implements ResponseListener {

	private Context activity = null;

	private String argument1;
	private String argument2;

	private Button addRuleButton = null;
	private PPMyListView listView = null;
	private SwipeRefreshLayout swipeRefresh;
	/**
	 * Last scroll offsets of the list, saved each time scrolling settles to idle.
	 */
	private int scrollX, scrollY;

	private View headerView = null;
	private RuleGroupAdapter adapter = null;

	/**
	 * Maps each group key to its rules and is replaced on each buildRuleList. groupKeys holds the
	 * same keys in display order, so both must be rebuilt together for getView to find each key's
	 * list.
	 */
	private Map<String, List<PPRuleModel>> ruleGroups = null;
	private String[] groupKeys;

	// Manager
	private final DeviceManager deviceManager = DeviceManager.getInstance();
	private final RuleManager ruleManager = RuleManager.getInstance();

	/**
	 * Registered with both managers under the tag "PPRuleGroupListFragment" in onResume, and
	 * removed by that tag in onPause.
	 */
	private final ResponseHandler callback = new ResponseHandler(this);
	private View rootView = null;

	/**
	 * requesting is set only by the first-load branch of fetchRules, and refreshRequested only by
	 * refreshRules. Both are cleared on a 234 success and on any failure.
	 */
	private boolean requesting = false;
	private boolean refreshRequested = false;

	private FragmentManager fragmentManager = null;

	private LayoutInflater inflater = null;

	private TextView createOverlay = null;

	@Override
	public void onStart() {
		super.onStart();
		// getView returns the layout inflated in onCreateView, and initViews looks up its widgets
		// there, so this must run before initViews.
		rootView = getView();
		activity = getActivity();

		initViews();
	}

	@Override
	public void onResume() {
		super.onResume();

		deviceManager.addListener(callback, "PPRuleGroupListFragment");
		ruleManager.addListener(callback, "PPRuleGroupListFragment");
	}

	@Override
	public void onPause() {
		super.onPause();

		deviceManager.removeListener("PPRuleGroupListFragment");
		ruleManager.removeListener("PPRuleGroupListFragment");
	}

	/**
	 * Swipe handler. If no first load is in flight, it marks a refresh and fetches again. The
	 * spinner is cleared at once, not on reply, and the progress dialog from fetchRules shows the
	 * wait. The refresh branch of fetchRules leaves requesting false, so a second swipe before the
	 * reply also fetches.
	 */
	private void refreshRules() {
		swipeRefresh.setRefreshing(true);

		if (!requesting) {
			refreshRequested = true;
			fetchRules();
		}

		swipeRefresh.setRefreshing(false);
	}

	public RuleGroupListFragment() {
		// Required empty public constructor
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (getArguments() != null) {
			argument1 = getArguments().getString("param1");
			argument2 = getArguments().getString("param2");
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		this.inflater = inflater;

		// Inflate the layout for this fragment
		return inflater.inflate(R.layout.rules_list, container, false);
	}

	private void initViews() {
		listView = (PPMyListView) rootView.findViewById(R.id.lv_rules_list);
		listView.setOnScrollListener(new AbsListView.OnScrollListener() {

			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
					scrollX = listView.getScrollX();
					scrollY = listView.getScrollY();
				}
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

			}
		});

		headerView = inflater.inflate(R.layout.rules_list_header, null, false);

		// A header is inflated on every call, but it is added only when the list has none, so
		// repeated onStart calls don't stack headers.
		if (listView.getHeaderViewsCount() == 0) {
			listView.addHeaderView(headerView);
		}
		addRuleButton = (Button) rootView.findViewById(R.id.btn_add_rule);

		listView.setOnItemClickListener(itemClickListener);
		addRuleButton.setOnClickListener(clickListener);

		// With no connection, an error dialog is shown and no fetch starts, so the list keeps its
		// previous content.
		if (AppUtils.isConnected() == false) {
			CommonDialog.showErrorDialog(activity, 4);
		} else {
			fetchRules();
		}

		swipeRefresh = (SwipeRefreshLayout) rootView.findViewById(R.id.sr_rulelist_layout);
		swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
			@Override
			public void onRefresh() {
				refreshRules();
			}
		});

		createOverlay = (TextView) rootView.findViewById(R.id.tv_create_overlay);
		createOverlay.setTypeface(PPApp.iconTypeface);
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

	/**
	 * Both branches show the progress dialog and request the device list. Only the first-load
	 * branch sets requesting, which refreshRules reads to ignore swipes during the initial load.
	 */
	private void fetchRules() {
		if (refreshRequested) {
			CommonDialog.showProgressDialog(activity, false);
			deviceManager.requestDeviceList("PPRuleGroupListFragment");
		} else {
			if (deviceManager != null) {
				requesting = true;
				CommonDialog.showProgressDialog(activity, false);
				deviceManager.requestDeviceList("PPRuleGroupListFragment");
			}
		}
	}

	/**
	 * Runs after the device list arrives, while the dialog from fetchRules is usually still up, so
	 * a new dialog is shown only if it was closed. The 234 reply is what closes it.
	 */
	private void requestRules() {
		if (!CommonDialog.isProgressShowing()) {
			CommonDialog.showProgressDialog(activity, false);
		}

		ruleManager.requestRules("PPRuleGroupListFragment", true);
	}

	/**
	 * Orders the group keys with short category keys first, sorted without case, then device-id
	 * keys sorted by device type and description. The result goes into groupKeys for the adapter.
	 */
	private void buildRuleList() {
		ruleGroups = ruleManager.getRuleGroups();

		int size = ruleGroups.size();

		// An empty map shows the create overlay, and the list is still rebuilt with zero rows.
		if (size == 0) {
			createOverlay.setVisibility(View.VISIBLE);
		} else {
			createOverlay.setVisibility(View.GONE);
		}

		String[] keys = ruleGroups.keySet().toArray(new String[size]);
		List<String> keysArray = new ArrayList<String>(size);
		List<String> categoryKeys = new ArrayList<String>();
		List<String> deviceKeys = new ArrayList<String>();

		int index = 0;

		// Short keys are fixed categories, the others are device ids
		for (String key : keys) {
			// For example, "01" has length 2 and goes to categoryKeys, while any key of four or
			// more characters is treated as a device id.
			if (key.length() < 4) {
				categoryKeys.add(keys[index]);
			} else {
				deviceKeys.add(keys[index]);
			}
			index++;
		}

		// If either sort throws, the trace is printed and both lists are appended in whatever
		// order they hold, so the rows still appear.
		try {
			Collections.sort(categoryKeys, new KeyComparator());
			Collections.sort(deviceKeys, new DeviceComparator());
		} catch (Exception e) {
			e.printStackTrace();
		}

		keysArray.addAll(categoryKeys);
		keysArray.addAll(deviceKeys);

		groupKeys = new String[keysArray.size()];
		groupKeys = keysArray.toArray(groupKeys);

		// The adapter reads ruleGroups and groupKeys from the fragment, so on later builds
		// notifyDataSetChanged is enough to show the new contents.
		if (adapter == null) {
			adapter = new RuleGroupAdapter(activity);
			listView.setAdapter(adapter);
		} else {
			adapter.notifyDataSetChanged();
		}

		listView.setVisibility(View.VISIBLE);
	}

	private void closeFragment() {
		fragmentManager = getFragmentManager();
		fragmentManager.beginTransaction().remove(this).commit();
	}

	public class ViewHolder {
		public TextView icon = null;
		public TextView name = null;
		public TextView count = null;
	}

	/**
	 * getCount uses the map size, which equals the length of groupKeys because every key lands in
	 * one of the two sorted lists.
	 */
	private class RuleGroupAdapter extends BaseAdapter {
		private LayoutInflater inflater = null;

		public RuleGroupAdapter(Context context) {
			inflater = LayoutInflater.from(context);
		}

		@Override
		public int getCount() {
			return ruleGroups.size();
		}

		@Override
		public Object getItem(int position) {
			return groupKeys[position];
		}

		@Override
		public long getItemId(int arg0) {
			// Every row reports id 0. Clicks find their group by position through getItem.
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			String key = groupKeys[position];
			View view = convertView;
			ViewHolder holder;

			// A new row is inflated only when none is recycled. The holder stored as its tag saves
			// repeated findViewById calls on reuse.
			if (view == null) {
				view = inflater.inflate(R.layout.rules_list_row, parent, false);

				holder = new ViewHolder();
				holder.icon = (TextView) view.findViewById(R.id.iv_rule_icon);
				holder.icon.setTypeface(PPApp.iconTypeface);
				holder.name = (TextView) view.findViewById(R.id.tv_rule_name);
				holder.count = (TextView) view.findViewById(R.id.tv_rule_count);

				view.setTag(holder);
			} else {
				holder = (ViewHolder) view.getTag();
			}

			holder.name.setText(ruleManager.getGroupName(key));

			// Exactly 1 rule uses the rule_count string. Any other count, 0 or 2 or more, uses
			// rules_count.
			if (ruleGroups.get(groupKeys[position]).size() == 1) {
				holder.count.setText(String.valueOf(ruleGroups.get(groupKeys[position]).size()) + " " + getResources().getString(R.string.rule_count));
			} else {
				holder.count.setText(String.valueOf(ruleGroups.get(groupKeys[position]).size()) + " " + getResources().getString(R.string.rules_count));
			}

			// Fixed category keys get fixed glyphs from the icon typeface, and "04", "05" and "06"
			// share one. Any other key is looked up in DeviceManager as a device id.
			if (key.equals("01")) {
				holder.icon.setText("\uea63");
			} else if (key.equals("05") || key.equals("06") || key.equals("04")) {
				holder.icon.setText("\uea40");
			} else if (key.equals("02")) {
				holder.icon.setText("\uea46");
			} else if (key.equals("03")) {
				holder.icon.setText("\uea3c");
			} else {
				holder.icon.setText(deviceManager.getDeviceIcon(key));
			}

			RelativeLayout rlBackground = (RelativeLayout) view.findViewById(R.id.rl_row_layout);

			// With 3 rows, position 0 gets list_bg_top, 1 gets list_bg and 2 gets list_bg_bottom.
			// A single row gets list_bg_top_bottom.
			if (position == getCount() - 1) {
				if (getCount() == 1) {
					rlBackground.setBackgroundResource(R.drawable.list_bg_top_bottom);
				} else {
					rlBackground.setBackgroundResource(R.drawable.list_bg_bottom);
				}

			} else {
				if (position == 0 && getCount() > 1) {
					rlBackground.setBackgroundResource(R.drawable.list_bg_top);
				} else {
					rlBackground.setBackgroundResource(R.drawable.list_bg);
				}
			}

			return view;
		}
	}

	private class KeyComparator implements Comparator {
		public int compare(Object o1, Object o2) {
			return compareKeys((String) o1, (String) o2);
		}

		public int compareKeys(String lhs, String rhs) {
			return lhs.compareToIgnoreCase(rhs);
		}
	}

	private class DeviceComparator implements Comparator {
		public int compare(Object o1, Object o2) {
			return compareDevices((String) o1, (String) o2);
		}

		/**
		 * For example, types 2 and 5 give -3, so type 2 sorts first. Equal types fall back to the
		 * description, compared without case. If either id is unknown to DeviceManager, the pair
		 * compares as equal.
		 */
		public int compareDevices(String lhs, String rhs) {
			PPDeviceInfoModel left = DeviceManager.getInstance().getDevice(lhs);
			PPDeviceInfoModel right = DeviceManager.getInstance().getDevice(rhs);

			int result = 0;

			if (left != null && right != null) {
				result = left.nDeviceType - right.nDeviceType;
				if (result == 0) result = left.sDescription.compareToIgnoreCase(right.sDescription);
			}
			return result;
		}
	}

	// 이벤트 처리
	View.OnClickListener clickListener = new View.OnClickListener() {
		public void onClick(View v) {
			switch (v.getId()) {

				case R.id.btn_rule_left1:
					// Removes this fragment through its FragmentManager.
					closeFragment();
					// close this fragment
					break;
				case R.id.btn_add_rule: {
					Intent i = new Intent(activity, PPRuleCreateActivity.class);
					startActivity(i);
				}
					break;
			}
		}
	};

	AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			// Because the list has a header, ListView wraps the adapter in a
			// HeaderViewListAdapter, which offsets the position by the header count, so a row
			// click yields that row's group key. The key travels in a nested bundle under
			// "RULE_BUNDLE".
			String key = (String) parent.getAdapter().getItem(position);

			Intent intent = new Intent(activity, PPRuleListActivity.class);

			Bundle bundle = new Bundle();
			bundle.putString("RULE_SELECTED_ITEM_ID", key);
			intent.putExtra("RULE_BUNDLE", bundle);

			startActivity(intent);
		}
	};

	@Override
	public void onSuccess(int reqid, int arg1, int arg2, Object result, String tag) {
		switch (reqid) {
			case 151: // device list received
				// Rules are requested only after the device list reply, which makes each load a
				// two-step chain.
				requestRules();
				Logger.debug("PPDeviceListActivity", "REQ_DEVICE_INFO RES_SUCCESS");
				break;

			// Both request flags are cleared here and on failure, so a later swipe can start a new fetch.
			case 234: // rules received
				CommonDialog.dismissProgressDialog();// close dialog
				requesting = false;
				refreshRequested = false;
				swipeRefresh.setRefreshing(false);

				// updateRuleGroups runs first because buildRuleList reads the groups back through
				// getRuleGroups.
				ruleManager.updateRuleGroups();
				buildRuleList();
				break;
		}
	}

	@Override
	public void onFailure(int reqid, int arg1, int arg2, Object result, String tag) {
		// The dialog is dismissed only if it is showing. Both flags are cleared for either request
		// id, so a later swipe can start a new fetch. The swipe spinner is not touched here.
		if (CommonDialog.isProgressShowing()) CommonDialog.dismissProgressDialog();// close dialog
		requesting = false;
		refreshRequested = false;

		switch (reqid) {
			case 151:
				Logger.error("PPRuleGroupListFragment", "REQ_GET_DEVICE_LIST FAILURE");
				break;

			case 234:
				Logger.error("PPRuleGroupListFragment", "REQ_GET_RULES FAILURE");
				break;
		}
	}
}
