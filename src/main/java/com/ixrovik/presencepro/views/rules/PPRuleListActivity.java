/*
 * Shows the rules tied to one selected item id, which arrives in the launching intent, and lets
 * the user toggle, edit or add rules. initViews reads the id, sets the title and calls
 * refreshRules. That either renders rules already cached in RuleManager's rule map or requests
 * fresh ones. A fresh load finishes in onSuccess, which rebuilds the map and calls loadRules.
 * loadRules sorts the rules and hands them to RuleAdapter, which flattens them into rows and may
 * insert condition and action header placeholders. A status toggle sends an update request, and
 * onFailure rolls the row back using the position and target state saved in activity fields.
 */
package com.ixrovik.presencepro.views.rules;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.ixrovik.innogy.R;
import com.ixrovik.presencepro.CommonDialog;
import com.ixrovik.presencepro.PPApp;
import com.ixrovik.presencepro.util.Logger;
import com.ixrovik.presencepro.util.RuleParameterUtil;
import com.ixrovik.presencepro.util.StringUtils;
import com.ixrovik.virtuoso.listeners.ResponseListener;
import com.ixrovik.virtuoso.managers.DeviceManager;
import com.ixrovik.virtuoso.managers.RuleManager;
import com.ixrovik.virtuoso.models.PPDeviceInfoModel;
import com.ixrovik.virtuoso.models.rules.PPRuleModel;
import com.ixrovik.virtuoso.models.rules.PPRulePropertyModel;
import com.ixrovik.virtuoso.models.rules.PPRuleStatesModel;
import com.ixrovik.virtuoso.requests.ResponseHandler;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class PPRuleListActivity extends Activity implements ResponseListener {

    private static final String logTag = PPRuleListActivity.class.getSimpleName();
    private View headerView = null;
    private Button addRuleButton = null;
    private Button backButton = null;
    private ListView ruleListView = null;
    private View listHeaderView = null;
    private Context context = null;
    private TextView titleView = null;
    private String triggerIconText = null;
    /**
     * Set from the launch bundle; when true, refreshRules always requests rules instead of using
     * the cached map.
     */
    private boolean isFromDevicePage = false;
    private RuleAdapter adapter = null;
    /**
     * Adapter position of the last toggled rule; onFailure reverts this row, so only the most
     * recent toggle is tracked.
     */
    private int selectedPosition = 0;
    /**
     * Target state of the pending toggle (true for status 1); onFailure applies its negation to
     * roll the row back.
     */
    private boolean pendingRuleEnabled = true;
    private boolean updateFailed = false;
    private boolean refreshPending = false;
    /**
     * Forces refreshRules onto the request path for a pull-to-refresh; onSuccess clears it when
     * the rules response arrives.
     */
    private boolean manualRefresh = false;
    // Rules shown for the selected item
    private List<PPRuleModel> rules = null;
    /**
     * The adapter's own copy of the sorted rules, including any inserted header placeholders;
     * rebuildItems replaces it on every rebuild.
     */
    private List<PPRuleModel> allRules = null;
    /**
     * The same handler object is registered with both managers, so device and rule responses both
     * arrive in onSuccess and onFailure.
     */
    private final ResponseHandler eventListener = new ResponseHandler(this);
    private String selectedItemId = null;
    // List of device information models
    private List<PPDeviceInfoModel> devices = null;
    private LinearLayout backgroundLayout;

    // Managers
    private final DeviceManager deviceManager = DeviceManager.getInstance();
    private final RuleManager ruleManager = RuleManager.getInstance();

    private SwipeRefreshLayout refreshLayout;

    /**
     * Runs when the user returns to this screen from another activity, so rules edited elsewhere
     * get re-rendered or re-requested.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        refreshRules();
    }

    /**
     * Registration is keyed by logTag, the same key onPause uses to remove it.
     */
    @Override
    public void onResume() {
        super.onResume();
        deviceManager.addListener(this.eventListener, logTag);
        ruleManager.addListener(this.eventListener, logTag);
    }

    @Override
    public void onPause() {
        super.onPause();
        deviceManager.removeListener(logTag);
        ruleManager.removeListener(logTag);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.rules_list);
        this.context = this;
        // Initialize the views
        initViews();

    }

    /**
     * Called when user pulled to refresh content.
     */
    private void onRefreshRequested() {
        // Because the spinner is cleared again right after refreshRules starts, progress during
        // the request is shown by the progress dialog instead.
        refreshLayout.setRefreshing(true);
        if (!refreshPending) {
            manualRefresh = true;
            refreshRules();
        }
        refreshLayout.setRefreshing(false);
    }

    /*-
     * initViews
     * Descriptions: Inits all the Views needed
     */
    private void initViews() {
        // Rules Header View
        headerView = findViewById(R.id.rule_header);
        headerView.setVisibility(View.VISIBLE);
        backButton = (Button) headerView.findViewById(R.id.btn_rule_left1);
        // Rules List View
        ruleListView = (ListView) findViewById(R.id.lv_rules_list);
        listHeaderView = getLayoutInflater().inflate(R.layout.rules_list_header, null, false);
        titleView = (TextView) findViewById(R.id.tv_rule_title);

        // The header guard keeps a second list header from being added if initViews runs again on
        // the same list.
        if (ruleListView.getHeaderViewsCount() == 0) ruleListView.addHeaderView(listHeaderView);
        ruleListView.setVisibility(View.VISIBLE);
        // Add button
        addRuleButton = (Button) findViewById(R.id.btn_add_rule);
        // Fetch the selected item ID from the extras sent
        Bundle bundle = getIntent().getBundleExtra("RULE_BUNDLE");
        // Without the bundle, selectedItemId stays null and isFromDevicePage stays false.
        if (bundle != null) {
            selectedItemId = bundle.getString("RULE_SELECTED_ITEM_ID");
            isFromDevicePage = bundle.getBoolean("IS_FROM_DEVICE_PAGE", false);
        }
        // setTitleFor calls equals on the id, so the bundle must have supplied
        // RULE_SELECTED_ITEM_ID before this point.
        setTitleFor(selectedItemId);
        ruleListView.setOnItemClickListener(onItemClickListener);
        addRuleButton.setVisibility(View.VISIBLE);
        addRuleButton.setOnClickListener(onClickListener);
        backButton.setVisibility(View.VISIBLE);
        backButton.setOnClickListener(onClickListener);
        backgroundLayout = (LinearLayout) findViewById(R.id.ll_background);
        if (PPApp.settings.isDeveloperMode()) backgroundLayout.setBackgroundResource(R.color.developer_mode);
        // Swipe to Refresh layout of rule list
        refreshLayout = (SwipeRefreshLayout) findViewById(R.id.sr_rulelist_layout);

        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                onRefreshRequested();
            }
        });

        // Runs the first load; the listener is only registered later in onResume.
        refreshRules();
    }

    /**
     * The fixed two-character ids each map to a category title. Any other id is treated as a
     * device id, and its device name is placed into the rules_for format string.
     */
    private void setTitleFor(String id) {
        if (id.equals("05")) titleView.setText(R.string.rules_modes);
        else if (id.equals("01")) titleView.setText(R.string.schedule_rules);
        else if (id.equals("02")) titleView.setText(R.string.rule_text);
        else if (id.equals("03")) titleView.setText(R.string.rule_email);
        else if (id.equals("06")) titleView.setText(R.string.rule_set);
        else if (id.equals("04")) titleView.setText(R.string.rule_am);
        else {
            String rulesFor = getResources().getString(R.string.rules_for);
            String title = String.format(rulesFor, deviceManager.getDeviceName(id));
            titleView.setText(title);
        }
    }


    /**
     * <h1> refreshRules </h1>
     * <p>Refresh the rules by firing the event and  setting the progressbar if nescessary</p>
     *
     */
    protected void refreshRules() {

        // if no refresh is needed, render the cached rules
        if (!RuleManager.refreshRequired && !manualRefresh && !isFromDevicePage) {
            // render the page
            loadRules();
        } else {// otherwise request the rules
            // The dialog is shown only when none is open, so overlapping refreshes don't stack
            // dialogs; onSuccess or onFailure dismisses it.
            if (!CommonDialog.isProgressShowing())
                CommonDialog.showProgressDialog(context, false);
            ruleManager.requestRules(logTag, true);
        }
    }

    /**
     * <h1> updateRuleStatus </h1>
     * <p>Enable or disable a specified rule<p/>
     *
     * @param status   Status of the rule
     * @param ruleInfo Model object for the rule
     */
    protected void updateRuleStatus(int status, PPRuleModel ruleInfo, int position) {
        // The position and target state are stored before the request so that a failure callback
        // can find and revert the same row.
        selectedPosition = position;
        int ruleId = ruleInfo.getId();
        pendingRuleEnabled = (status == 1);
        CommonDialog.showProgressDialog(this, false);
        ruleManager.updateRuleStatus(logTag, ruleId, status);
    }


    /**
     * <h1> loadRules </h1>
     * <p>Loads the rules in the ruleListMap onto the listview and provides supporting
     * ListAdapter object</p>
     */
    private void loadRules() {
        // A missing map entry becomes an empty list, so an item with no rules shows an empty list
        // instead of failing.
        devices = deviceManager.getDeviceList();
        rules = ruleManager.getRuleListMap().get(selectedItemId);
        if (rules == null) {
            rules = new ArrayList<>();
        }

        // Ids shorter than four characters, such as the fixed category ids, are sorted by trigger
        // description when there is more than one rule. Other ids are sorted by sort key, so rules
        // that reference the item come before the rest.
        if (selectedItemId.length() < 4 && rules.size() > 1) {
            Collections.sort(rules, new PPRuleListActivity.TriggerComparator());
        } else {
            Collections.sort(rules, new PPRuleListActivity.SortKeyComparator());
        }

        // The adapter is created once; later loads rebuild its rows in place so the ListView keeps
        // the same adapter.
        if (adapter == null) {

            adapter = new RuleAdapter(rules, context);

            ruleListView.setAdapter(adapter);

        } else {
            adapter.setRules(rules);
            adapter.notifyDataSetChanged();
        }

    }

    /*
     * onActivityResult
     * Descriptions: Handle on Activity Result
     */

    @SuppressWarnings("deprecation")
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        super.onActivityResult(requestCode, resultCode, data);

        // Only RESULT_OK for request 3208 refreshes. Both the add button and a row click launch
        // the create screen with 3208. refreshRules still renders the cache unless
        // RuleManager.refreshRequired is set or a manual or device-page refresh applies.
        switch (resultCode) {
            case RESULT_OK:
                switch (requestCode) {
                    case 3208:
                        refreshRules();
                        break;
                    default:
                        break;
                }
                break;

            default:
                break;
        }
    }

    /*
     * Handler
     * Descriptions: Handle all response callbacks
     */

    @Override
    public void onSuccess(int reqId, int arg1, int arg2, Object data, String errmsg) {

        // This is cleared for every successful id, so a later refreshRules renders from the cache
        // unless a manual or device-page refresh overrides it.
        RuleManager.refreshRequired = false;

        if (CommonDialog.isProgressShowing())
            CommonDialog.dismissProgressDialog();

        switch (reqId) {
            // The rules response: clears both refresh flags, rebuilds the rule map from the new
            // data, then re-renders.
            case 234: {
                refreshPending = false;
                manualRefresh = false;
                refreshLayout.setRefreshing(false);
                ruleManager.buildRuleListMap();
                loadRules();
            }
            break;
            // With refreshRequired just cleared, this refreshRules re-renders cached rules, unless
            // the screen came from the device page or a manual refresh is pending, in which case
            // rules are requested again.
            case 151: {
                refreshRules();
                Logger.debug("PPDeviceListActivity", "REQ_DEVICE_INFO RES_SUCCESS");
            }
            break;
            case 233: {
                Logger.error(logTag, "REQ_PUT_UPDATE_RULE_ATTRIBUTE SUCCESS");
            }
            break;
            default:
                break;
        }
    }

    @Override
    public void onFailure(int reqId, int arg1, int arg2, Object data, String errmsg) {

        if (CommonDialog.isProgressShowing())
            CommonDialog.dismissProgressDialog();

        switch (reqId) {
            case 234: {
                Logger.error(logTag, "REQ_GET_RULES FAILED");
            }
            break;

            case 151: {
                Logger.error(logTag, "REQ_GET_DEVICE_LIST FAILED");
            }
            break;
            case 233: {
                // Rolls the toggled row back. For example, a failed enable (pendingRuleEnabled
                // true) calls setRuleEnabled(position, false), which stores status 2 and redraws
                // the toggle unchecked.
                updateFailed = true;
                adapter.setRuleEnabled(selectedPosition, !pendingRuleEnabled);
                Logger.debug(logTag, "REQ_PUT_UPDATE_RULE_ATTRIBUTE FAILED");
            }
            break;
            default:
                break;
        }

    }

    // "0": rule refers to the selected item, "1": other rule, "2": header
    private String getRuleSortKey(PPRuleModel rule) {

        // Keys compare as strings, so "0" < "1" < "2" orders referencing rules first, other rules
        // next and header placeholders last. A rule gets "0" if its trigger, or any of its states,
        // carries the selected id as its category value.
        String sResult = "1";

        if (!rule.isActionHeader() && !rule.isConditionHeader()) {

            PPRulePropertyModel trigger = rule.getTrigger();
            if (trigger != null) {

                String sDeviceIdIntrigger = RuleParameterUtil.getCategoryValue(trigger.getParameters());

                if (sDeviceIdIntrigger.equals(selectedItemId)) {
                    sResult = "0";
                }

            }

            PPRuleStatesModel states = rule.getStates();
            if (states != null) {

                List<PPRulePropertyModel> stateList = states.getState();

                // When the states model has no direct state list, only the first AND group's
                // states are checked.
                if (stateList == null) {
                    stateList = states.getAnd().get(0).getState();
                }

                if (stateList != null) {

                    for (PPRulePropertyModel state : stateList) {

                        String sDeviceIdInState = RuleParameterUtil.getCategoryValue(state.getParameters());

                        if (sDeviceIdInState.equals(selectedItemId)) {
                            sResult = "0";
                            break;
                        }
                    }
                }
            }

        } else {

            sResult = "2";

        }

        return sResult;
    }

    /*
     * onBackPressed
     * Descriptions: Handle on back press
     */

    @Override
    public void onBackPressed() {
        closeScreen();
    }

    private void closeScreen() {

        if (updateFailed)
            finish();
        else
            finish();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // allRules holds the rows' model objects, so clearing it drops the adapter's copy when the
        // activity is destroyed.
        if (allRules != null) {
            allRules.clear();
            allRules = null;
        }
    }

    /**
     * Uses the raw Comparator type, so elements are cast to PPRuleModel; the list must hold only
     * rule models.
     */
    private class SortKeyComparator implements Comparator {

        @Override

        public int compare(Object object1, Object object2) {

            return compareSortKeys((PPRuleModel) object1, (PPRuleModel) object2);

        }

        public int compareSortKeys(PPRuleModel lhs, PPRuleModel rhs) {

            // Sort keys are recomputed on every comparison rather than cached.
            return getRuleSortKey(lhs).compareTo(getRuleSortKey(rhs));

        }

    }

    /**
     * <h1>TriggerComparator</h1>
     * <p>Custom comparator for compare triggers </p>
     *
     */
    private class TriggerComparator implements Comparator {


        @Override
        public int compare(Object object1, Object object2) {
            return compareTriggers((PPRuleModel) object1, (PPRuleModel) object2);
        }


        /**
         * compareTriggers
         *
         * @param lhs lhs
         * @param rhs rhs
         * @return int
         *         compare the trigger and return int value
         */
        public int compareTriggers(PPRuleModel lhs, PPRuleModel rhs) {

            int m_ConditionResult = 0;

            PPRulePropertyModel lTrigger = lhs.getTrigger();
            PPRulePropertyModel rTrigger = rhs.getTrigger();

            // If either rule lacks a trigger, the pair compares as equal, and Collections.sort,
            // being stable, keeps their existing order.
            if (lTrigger != null && rTrigger != null) {

                String LhsTriggerDesc = lTrigger.getDesc();
                String RhsTriggerDesc = rTrigger.getDesc();

                // A home/away pair sorts by description in ascending order, ignoring case. Any
                // other pair sorts in descending order: descriptions "b" and "a" give
                // "a".compareToIgnoreCase("b") < 0, so "b" comes first.
                if ((LhsTriggerDesc.contains(getResources().getString(R.string.rule_home)) && RhsTriggerDesc.contains(getResources().getString(R.string.rule_away))) || (LhsTriggerDesc.contains(getResources().getString(R.string.rule_away)) && RhsTriggerDesc.contains(getResources().getString(R.string.rule_home)))) {
                    m_ConditionResult = LhsTriggerDesc.compareToIgnoreCase(RhsTriggerDesc);
                } else {

                    m_ConditionResult = RhsTriggerDesc.compareToIgnoreCase(LhsTriggerDesc);

                }
            }

            return m_ConditionResult;

        }
    }

    /**
     * viewHolder Class to hold the UI objects
     */
    public class RuleViewHolder {
        public TextView iconView = null;
        public TextView nameView = null;
        public TextView countView = null;
        public ToggleButton statusToggle = null;
        public TextView extraView = null;
        public TextView separatorTitle = null;

    }

    /**
     * <h1>RuleAdapter</h1>
     * <p>Custom adapter for lienview for availble rules of a particular device
     * provides a vieholder for ListView in order to avoid costly getViewById calls</p>
     *
     */
    private class RuleAdapter extends BaseAdapter {
        /**
         * One entry per displayed row, header placeholders included; adapter positions index this
         * list directly.
         */
        ArrayList<RuleItem> items = null;
        private LayoutInflater inflater = null;
        private boolean conditionFound = false;
        private boolean actionFound = false;
        private boolean skipNextEnable = false;
        private boolean hasHeaders = false;

        public RuleAdapter(List<PPRuleModel> ruleListing, Context context) {
            this.items = new ArrayList<RuleItem>();
            rebuildItems(ruleListing);
            inflater = LayoutInflater.from(context);
        }

        /**
         * The first pass records the index of the first key-"0" rule and the first key-"1" rule.
         * Only when both exist are header placeholders inserted into allRules. The second pass
         * then wraps every allRules entry as a row.
         */
        private void rebuildItems(List<PPRuleModel> ruleListing) {
            items.clear();
            allRules = new ArrayList<PPRuleModel>();
            allRules.addAll(ruleListing);
            int conditionIndex = 0, actionIndex = 0;
            int index = 0;
            conditionFound = false;
            actionFound = false;
            if (ruleListing != null) {
                for (PPRuleModel m_PPRulesInfoListModel : ruleListing) {
                    if ((selectedItemId != null)) {
                        String priority = getRuleSortKey(m_PPRulesInfoListModel);
                        if (priority.equals("0") && !conditionFound) {
                            conditionFound = true;
                            conditionIndex = index;
                        } else if (priority.equals("1") && !actionFound) {
                            actionFound = true;
                            actionIndex = index;
                        }
                    }
                    index++;
                }
            }
            if (conditionFound && actionFound) {
                hasHeaders = true;
                addConditionHeader(conditionIndex);
                // The +1 accounts for the condition header already inserted ahead of it. For
                // example, sorted keys [0,0,1] give indexes 0 and 2; the condition header goes at
                // 0, giving [Hc,A,B,C], then the action header at 3, giving [Hc,A,B,Ha,C].
                addActionHeader(actionIndex + 1);
            }
            if (allRules != null) {
                for (PPRuleModel m_PPRulesInfoListModel : allRules) {
                    int m_viewType;
                    if ((selectedItemId != null)) {
                        String m_sPriority = getRuleSortKey(m_PPRulesInfoListModel);

                        if (m_sPriority.equals("0") && !conditionFound) {
                            m_viewType = 0;
                        } else if (m_sPriority.equals("1") && !actionFound) {
                            m_viewType = 1;
                        } else {
                            m_viewType = 2;
                        }

                    } else {
                        m_viewType = 2;
                    }
                    items.add(new RuleItem(m_PPRulesInfoListModel, m_viewType));
                }
            }
        }

        /**
         * A placeholder model with only the header flag set; getRuleSortKey gives it key "2" and
         * getView renders it as a separator.
         */
        private void addConditionHeader(int index) {
            PPRuleModel rule = new PPRuleModel();
            rule.setConditionHeader(true);
            allRules.add(index, rule);
        }

        private void addActionHeader(int index) {
            PPRuleModel rule = new PPRuleModel();
            rule.setActionHeader(true);
            allRules.add(index, rule);
        }

        public void setRules(List<PPRuleModel> ruleListing) {
            rebuildItems(ruleListing);
            notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public Object getItem(int position) {
            return items.get(position).getRule();
        }

        @Override
        public long getItemId(int arg0) {
            return 0;
        }

        @Override
        public int getViewTypeCount() {
            // Three view types are declared whenever an item id is selected or headers were added;
            // otherwise a single type is used.
            return selectedItemId == null && !hasHeaders ? 1 : 3;
        }

        @Override
        public int getItemViewType(int position) {
            return selectedItemId == null && !hasHeaders ? 0 :
                    items.get(position).getViewType();
        }

        @Override
        public boolean areAllItemsEnabled() {
            return false;
        }

        @Override
        public boolean isEnabled(int position) {

            // skipNextEnable is only ever cleared in the shown code, so every rule row reports
            // enabled and header rows report disabled.
            boolean isEnabled = false;

            if (skipNextEnable) {
                skipNextEnable = false;
            } else {
                PPRuleModel rule = items.get(position).getRule();
                isEnabled = !rule.isActionHeader() && !rule.isConditionHeader();
            }

            return isEnabled;
        }

        /**
         * Status 1 marks the rule enabled and 2 disabled; the change only alters the local model
         * and redraw and sends no request.
         */
        public void setRuleEnabled(int position, boolean enable) {
            PPRuleModel rule = items.get(position).getRule();
            if (enable) {
                rule.setStatus(1);
            } else {
                rule.setStatus(2);
            }
            notifyDataSetChanged();
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            RuleViewHolder m_ViewHolder = null;
            boolean reuseFlag = false;
            View m_View = convertView;
            PPRuleModel rule = items.get(position).getRule();
            // A row directly before the action header also counts as last, so the condition
            // group's final row gets the bottom-rounded background.
            boolean isLastItem = (position == getCount() - 1);

            if (!isLastItem) {
                PPRuleModel nextItem = items.get(position + 1).getRule();
                if (nextItem.isActionHeader()) {
                    isLastItem = true;
                }
            }

            if (m_View == null || reuseFlag == false) {

                    /* Initialize viewholder and xml with the help of inflate */
                if (rule.isActionHeader() || rule.isConditionHeader()) {

                    m_View = inflater.inflate(R.layout.common_list_seperator, null);
                    m_ViewHolder = new RuleViewHolder();
                    m_ViewHolder.separatorTitle = (TextView) m_View.findViewById(R.id.tv_separator_title);

                    if (rule.isConditionHeader()) {
                        m_ViewHolder.separatorTitle.setText(getResources().getString(R.string.rule_condition_header));
                        m_ViewHolder.separatorTitle.setVisibility(View.VISIBLE);
                        m_ViewHolder.separatorTitle.setBackgroundResource(R.drawable.bg_round_light_rect_header);
                    } else if (rule.isActionHeader()) {
                        m_ViewHolder.separatorTitle.setText(getResources().getString(R.string.rule_action_header));
                        m_ViewHolder.separatorTitle.setVisibility(View.VISIBLE);
                        m_ViewHolder.separatorTitle.setBackgroundResource(R.drawable.bg_round_light_rect_header);
                    }

                } else {
                    m_View = inflater.inflate(R.layout.rules_list_row, null);
                    m_ViewHolder = new RuleViewHolder();
                    // get Rule icon
                    m_ViewHolder.iconView = (TextView) m_View.findViewById(R.id.iv_rule_icon);
                    m_ViewHolder.iconView.setTypeface(PPApp.iconTypeface);
                    // get Rule title view
                    m_ViewHolder.nameView = (TextView) m_View.findViewById(R.id.tv_rule_name);
                    // get Rule and/then view
                    m_ViewHolder.countView = (TextView) m_View.findViewById(R.id.tv_rule_count);
                    // get Rule status toggle button
                    m_ViewHolder.statusToggle = (ToggleButton) m_View.findViewById(R.id.tb_rule_on_off);
                    m_ViewHolder.statusToggle.setVisibility(View.VISIBLE);
                }


                m_View.setTag(m_ViewHolder);
            } else {
                m_ViewHolder = (RuleViewHolder) m_View.getTag();
            }

            // The description must contain the rule_then string, because the substrings are cut at
            // its first index. The text before it becomes the name, and the text from it onward
            // goes to the count view.
            if (!rule.isActionHeader() && !rule.isConditionHeader()) {
                String ruleStr = ruleManager.getRuleDescription(rule);
                int thenIndex = ruleStr.indexOf(getString(R.string.rule_then));
                String titleStr = ruleStr.substring(0, thenIndex);
                String thenStr = ruleStr.substring(thenIndex);

                m_ViewHolder.nameView.setText(titleStr);

                m_ViewHolder.countView.setText(thenStr);

                // update rule status
                int m_RuleStatus = Integer.valueOf(items.get(position).getRule().getStatus());

                // Only statuses 1 and 2 set the toggle; any other value leaves it in the state it
                // was inflated with.
                if (m_RuleStatus == 1) {
                    m_ViewHolder.statusToggle.setChecked(true);
                } else if (m_RuleStatus == 2) {
                    m_ViewHolder.statusToggle.setChecked(false);
                }
                m_ViewHolder.statusToggle.setOnClickListener(toggleListener);
                // The tag carries the adapter position without the list-header offset, so
                // toggleListener can index items directly.
                m_ViewHolder.statusToggle.setTag(position);

                RelativeLayout rlBackground = (RelativeLayout) m_View.findViewById(R.id.rl_row_layout);

                // Background choice: the final row is rounded at the bottom, or at both ends if it
                // is the only row. Position 0 is rounded at the top when more rows follow, a row
                // before the action header is rounded at the bottom, and all other rows use the
                // plain middle background.
                if (position == getCount() - 1) { // if it is last item

                    if (getCount() == 1) // if single item
                        rlBackground.setBackgroundResource(R.drawable.list_bg_top_bottom);
                    else
                        rlBackground.setBackgroundResource(R.drawable.list_bg_bottom);

                } else if (position == 0 && getCount() > 1) // first item of the list
                    rlBackground.setBackgroundResource(R.drawable.list_bg_top);
                else if (isLastItem)
                    rlBackground.setBackgroundResource(R.drawable.list_bg_bottom);
                else // middle items
                    rlBackground.setBackgroundResource(R.drawable.list_bg);

                PPRulePropertyModel trigger = rule.getTrigger();
                // set trigger icon
                if (trigger != null) {
                    int display = trigger.getDisplay();
                    triggerIconText = "";
                    switch (display) {
                        case 13:
                        case 14:

                            String deviceId = RuleParameterUtil.getCategoryValue(trigger.getParameters());
                            if (!StringUtils.isEmpty(deviceId))
                                triggerIconText = deviceManager.getDeviceIcon(deviceId);

                            break;
                        case 12:
                            triggerIconText = "\uea40";

                            break;
                        case 11:
                            triggerIconText = "\uea63";
                            break;

                        default:
                            break;
                    }
                    // triggerIconText is a field of the activity, not of the row. A display value
                    // other than 11 to 14, or an empty device id, leaves the icon blank.
                    m_ViewHolder.iconView.setText(triggerIconText);
                }
            }
            return m_View;
        }

        private class RuleItem {
            private int viewType = -1;
            private PPRuleModel ruleModel = null;

            public RuleItem(PPRuleModel rule, int Type) {
                ruleModel = rule;
                viewType = Type;
            }

            public PPRuleModel getRule() {
                return ruleModel;
            }

            public int getViewType() {
                return viewType;
            }
        }

        private View.OnClickListener toggleListener = new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                ToggleButton tb_ruleStatusToggle = (ToggleButton) view;
                // The position stored in the tag by getView chooses the rule; the toggle's new
                // checked state becomes status 1 (on) or 2 (off).
                int position = (Integer) view.getTag();
                PPRuleModel rule = items.get(position).getRule();

                if (tb_ruleStatusToggle.isChecked()) {
                    updateRuleStatus(1, rule, position);
                    Logger.debug(logTag, "STATUS CHANGED:-TRUE");

                } else {
                    updateRuleStatus(2, rule, position);
                    Logger.debug(logTag, "STATUS CHANGED:-FALSE");

                }
            }
        };
    }

    /*
     * functionName: onClickListener
     * Descriptions: Handles clicks on the back and add rule buttons
     */
    View.OnClickListener onClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            switch (v.getId()) {

                case R.id.btn_rule_left1:
                    closeScreen();
                    break;

                case R.id.btn_add_rule:
                    Intent m_createRule = new Intent(context, PPRuleCreateActivity.class);
                    // 3208 is the request code that onActivityResult answers with a refresh.
                    startActivityForResult(m_createRule, 3208);
                    break;

                default:
                    break;
            }
        }

    };

    /**
     * <h1>Item Click Listener</h1>
     * Clicking on the Rule take the user to Rule Edit page with the details
     * Of the Rule
     */

    AdapterView.OnItemClickListener onItemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> a_Parent, View a_ItemView, int m_Position, long a_Id) {

            // With a list header added, the ListView's adapter is a header-wrapping adapter that
            // shifts positions by the header count before calling RuleAdapter.getItem.
            PPRuleModel rule = (PPRuleModel) a_Parent.getAdapter().getItem(m_Position);

            Intent m_CallEditRule = new Intent(context, PPRuleCreateActivity.class);
            Bundle m_Bundle = new Bundle();

            // The clicked rule model is passed inside a bundle under the same RULE_BUNDLE key this
            // activity reads its own extras from.
            m_Bundle.putSerializable("RULE_DETAILS", rule);
            m_CallEditRule.putExtra("RULE_BUNDLE", m_Bundle);
            startActivityForResult(m_CallEditRule, 3208);
        }
    };


}
