package com.ixrovik.presencepro.views.rules;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.fastjson.JSON;
import com.ixrovik.innogy.R;
import com.ixrovik.presencepro.CommonDialog;
import com.ixrovik.presencepro.PPApp;
import com.ixrovik.presencepro.adapters.RuleDevicePhraseAdapter;
import com.ixrovik.presencepro.adapters.RulePhraseAdapter;
import com.ixrovik.presencepro.adapters.RulePropertyAdapter;
import com.ixrovik.presencepro.util.CronFormatter;
import com.ixrovik.presencepro.util.Logger;
import com.ixrovik.presencepro.util.RuleParameterUtil;
import com.ixrovik.presencepro.util.StringUtils;
import com.ixrovik.virtuoso.AppUtils;
import com.ixrovik.virtuoso.requests.ResponseHandler;
import com.ixrovik.virtuoso.listeners.ResponseListener;
import com.ixrovik.virtuoso.managers.ConfigManager;
import com.ixrovik.virtuoso.managers.DeviceManager;
import com.ixrovik.virtuoso.managers.RuleManager;
import com.ixrovik.virtuoso.models.PPDeviceInfoModel;
import com.ixrovik.virtuoso.models.rules.PPRuleAndModel;
import com.ixrovik.virtuoso.models.rules.PPRuleCalendarModel;
import com.ixrovik.virtuoso.models.rules.PPRuleDevicePhrasesModel;
import com.ixrovik.virtuoso.models.rules.PPRuleGetPhrasesModel;
import com.ixrovik.virtuoso.models.rules.PPRuleModel;
import com.ixrovik.virtuoso.models.rules.PPRuleParameterModel;
import com.ixrovik.virtuoso.models.rules.PPRulePhraseModel;
import com.ixrovik.virtuoso.models.rules.PPRulePhraseParameterModel;
import com.ixrovik.virtuoso.models.rules.PPRulePropertyModel;
import com.ixrovik.virtuoso.models.rules.PPRuleSaveActionsModel;
import com.ixrovik.virtuoso.models.rules.PPRuleSaveModel;
import com.ixrovik.virtuoso.models.rules.PPRuleSaveParameterModel;
import com.ixrovik.virtuoso.models.rules.PPRuleSavePropertyModel;
import com.ixrovik.virtuoso.models.rules.PPRuleSaveRequestModel;
import com.ixrovik.virtuoso.models.rules.PPRuleSaveStatesAndModel;
import com.ixrovik.virtuoso.models.rules.PPRuleSaveStatesModel;
import com.ixrovik.virtuoso.models.rules.PPRuleStatesModel;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.TimeZone;

/**
 * Implements ResponseListener so that the ResponseHandler built with `this` delivers replies to
 * the rule and device requests into onSuccess and onFailure, which close the progress dialog that
 * every request method opens.
 */
public class PPRuleCreateActivity extends Activity implements ResponseListener {
    
    private static final String TAG = PPRuleCreateActivity.class.getSimpleName();
    /**
     * The picker mode: 0 until switchMode first runs, then 1 while choosing the trigger, 2 while
     * choosing an extra state and 3 while choosing an action. showPhrases, addPhrase,
     * removeCurrentItem and updateAddButtons all branch on it, so it must be set before the device
     * list is shown.
     */
    private int mode = 0;

    /**
     * Every pickable entry. buildDevicePhrases fills it with the pseudo-devices first and then one
     * entry per real device. It is never shown directly; filterForMode and filterDevices copy
     * subsets of it into filteredDevices.
     */
    private List<PPRuleDevicePhrasesModel> allDevices = new ArrayList<PPRuleDevicePhrasesModel>();
    /**
     * Backing list of deviceAdapter. It is cleared and refilled in place rather than replaced, so
     * the adapter set up in initLists keeps pointing at the same object and notifyDataSetChanged
     * is enough to redraw it.
     */
    private List<PPRuleDevicePhrasesModel> filteredDevices;  
    /**
     * Rows of the condition list in a fixed order that submitRule relies on: index 0 is the
     * trigger or an empty placeholder, then the states, then at most one time-between calendar
     * row. refreshRule rebuilds it from `rule` each time.
     */
    private List<PPRulePropertyModel> conditions;
    /**
     * Rows of the action list, rebuilt from rule.getActions() by refreshRule. When the rule has no
     * actions it holds a single placeholder row, so actions.get(0) is always available to the
     * save-button check.
     */
    private List<PPRulePropertyModel> actions;
    private List<PPRulePhraseModel> filteredPhrases;
    /**
     * Server phrase catalogue taken from ruleManager.getRulePhrases(). It stays null until the
     * phrase reply is processed, and findPhraseId and findPhrase read it without a null check, so
     * they may only run after buildDevicePhrases has assigned it.
     */
    private PPRuleGetPhrasesModel rulePhrases;
    private RuleDevicePhraseAdapter deviceAdapter;
    private RulePropertyAdapter conditionAdapter;
    private RulePropertyAdapter actionAdapter;
    private RulePhraseAdapter phraseAdapter;
    /**
     * Ids already used by the rule: real device ids, or the pseudo ids "event", "schedule",
     * "action_notification" and "action_email". The filters remove matching entries from the
     * picker so the same device is not offered twice.
     */
    private List<String> usedDeviceIds;
    /**
     * The rule being edited. Every add and remove changes this object first, and refreshRule then
     * derives the on-screen lists from it.
     */
    private PPRuleModel rule;
    /**
     * Reused across save attempts; submitRule clears its calendar and states at the start of each
     * call so that parts removed since a failed attempt are not sent again.
     */
    private PPRuleSaveModel saveModel;
    /**
     * The device last tapped in the device list. phraseRuleText, toRuleParameters and the enum
     * picker read it after the phrase list is shown, so a phrase tap has to follow a device tap.
     */
    private PPRuleDevicePhrasesModel selectedDevice;

    /**
     * Built with `this` so replies are dispatched to onSuccess and onFailure; it is registered
     * with both managers in onResume and unregistered by TAG in onPause.
     */
    private final ResponseHandler responseHandler = new ResponseHandler(this);
    private View saveLayout = null;
    private View headerView = null;
    private Context context = null;
    private TextView titleView = null;
    private Button leftButton = null;
    private Button rightButton = null;
    private Button saveButton = null;
    private Button deleteButton = null;
    private Button addConditionButton = null;
    private Button addActionButton = null;
    private ListView deviceList = null;
    private PPRuleCustomListView conditionList = null;
    private PPRuleCustomListView actionList = null;
    
    private ListView phraseList = null;
    private View contentLayout;
    /**
     * Position of the tapped condition row as the ListView reports it, so 1-based because the
     * header sits at position 0; 0 means a new condition is being added. Each click listener
     * resets the other index, so at most one of the two is non-zero.
     */
    private int conditionIndex = 0;
    /**
     * Position of the tapped action row, 1-based for the same header reason; 0 means a new action
     * is being added rather than an existing one replaced.
     */
    private int actionIndex = 0;
    /**
     * Becomes true once PPRuleTimeZoneActivity has returned data, so later saves in the same
     * session skip the picker even when the rule still has a schedule.
     */
    private boolean timeZoneSet = false;
    /**
     * Time zone id sent with the rule. It stays null, and is saved as null, when no schedule or
     * time-between condition made needsTimeZone ask for one.
     */
    private String timeZone;
    /**
     * Copied from rule.getId() in refreshRule. Zero means the rule has never been saved, which
     * makes submitRule create instead of update and makes the delete button simply close the
     * screen.
     */
    private int ruleId;

    private RuleManager ruleManager = RuleManager.getInstance();
    private DeviceManager deviceManager = DeviceManager.getInstance();
    private ConfigManager configManager = ConfigManager.getInstance();

    private RelativeLayout createLayout;

    @Override
    protected void onCreate(Bundle savedInstanceState) 
    {
        super.onCreate(savedInstanceState);
        // requestWindowFeature has to run before setContentView, otherwise Android rejects the
        // request once content exists.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.rules_create_new);     

        // Kept as a field because the adapters, dialogs and click listeners all need a Context and
        // the anonymous listener classes cannot use a bare `this`.
        this.context = this;

        // initViews must run before initLists, which reads saveLayout and the list views it finds;
        // loadPhrases comes last, and the rule is only drawn after its reply arrives.
        initViews();
        initLists();
        initTracking();
        
        // Nothing from `rule` is shown yet at this point; refreshRule first runs from onSuccess
        // once the phrase catalogue is available.
        loadPhrases();
    }

    private void initViews() 
    {
        // The header buttons and title are looked up inside the included header view rather than
        // the whole window.
        headerView = this.findViewById(R.id.rule_header);
        leftButton = (Button) headerView.findViewById(R.id.btn_rule_left1);
        rightButton = (Button) headerView.findViewById(R.id.btn_rule_right);
        titleView = (TextView) headerView.findViewById(R.id.tv_rule_title);
        
        contentLayout = this.findViewById(R.id.ly_rule);
        
        saveLayout = this.findViewById(R.id.rule_save);
        saveButton = (Button) saveLayout.findViewById(R.id.btnsave);        
        deleteButton = (Button) saveLayout.findViewById(R.id.btndelete);
        addConditionButton = (Button) this.findViewById(R.id.btn_add_condition);
        addActionButton = (Button) this.findViewById(R.id.btn_add_action);
        conditionList = (PPRuleCustomListView) this.findViewById(R.id.lv_condition_list);
        actionList = (PPRuleCustomListView) this.findViewById(R.id.lv_action_list);
        deviceList = (ListView) this.findViewById(R.id.lv_rule_devices);
        phraseList = (ListView) this.findViewById(R.id.lv_phrase_list);
        
        leftButton.setVisibility(View.VISIBLE);
        // All buttons share clickListener, which dispatches on the view id, so a new button needs
        // a case there as well.
        leftButton.setOnClickListener(clickListener);
        rightButton.setOnClickListener(clickListener);
        saveButton.setOnClickListener(clickListener);
        deleteButton.setOnClickListener(clickListener);
        addConditionButton.setOnClickListener(clickListener);
        addActionButton.setOnClickListener(clickListener);
        // Condition and action rows get separate listeners because they set different indices and
        // pick different modes.
        conditionList.setOnItemClickListener(conditionItemClickListener);
        actionList.setOnItemClickListener(actionItemClickListener);
        deviceList.setOnItemClickListener(deviceItemClickListener);
        phraseList.setOnItemClickListener(phraseItemClickListener);

        // Without a network only an error dialog is shown; setup carries on and the phrase request
        // is still sent.
        if(AppUtils.isNetworkAvailable() == false)
        {
            CommonDialog.showErrorDialog(context, 4);
        }

        createLayout = (RelativeLayout) findViewById(R.id.ll_rule_create);
        // In developer mode the whole create layout gets a distinct background colour as a visual
        // marker.
        if(PPApp.settings.isDeveloperMode())
        {
            createLayout.setBackgroundResource(R.color.developer_mode);
        }
    }

    private void initLists()
    {
        // No bundle means a brand-new rule and the save/delete bar keeps its layout visibility;
        // with a bundle the serialized rule from the caller is edited and the bar is shown.
        Bundle bundle = this.getIntent().getBundleExtra("RULE_BUNDLE");
        conditions = new ArrayList<PPRulePropertyModel>();
        actions = new ArrayList<PPRulePropertyModel>();
        usedDeviceIds = new ArrayList<String>();

        if (bundle == null)
        {
            rule = new PPRuleModel();
        }
        else
        {
            saveLayout.setVisibility(View.VISIBLE);
            // The rule arrives as a Serializable under "RULE_DETAILS" inside the "RULE_BUNDLE"
            // extra; refreshRule later unpacks it once the phrases are loaded.
            rule = (PPRuleModel) bundle.getSerializable("RULE_DETAILS");
        }

        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);    
        
        // Create headers for the condition and action lists
        View conditionHeader = inflater.inflate(R.layout.rule_list_header, null);  
        TextView conditionTitle = (TextView)conditionHeader.findViewById(R.id.tv_separator_title);
        conditionTitle.setText(getString(R.string.rule_mode_if));
        conditionList.addHeaderView(conditionHeader);

        // The adapter is handed the `conditions` list itself; refreshRule clears and refills that
        // same list so notifyDataSetChanged is all that is needed to redraw.
        conditionAdapter = new RulePropertyAdapter(context, conditions, 1);
        conditionList.setAdapter(conditionAdapter);

        View actionHeader = inflater.inflate(R.layout.rule_list_header, null);  
        TextView actionTitle = (TextView)actionHeader.findViewById(R.id.tv_separator_title);
        actionTitle.setText(getString(R.string.rule_then_uppercase));
        actionList.addHeaderView(actionHeader);

        // Same arrangement as the condition adapter, but sharing the `actions` list.
        actionAdapter = new RulePropertyAdapter(context, actions, 2);
        actionList.setAdapter(actionAdapter);

        // Create the list of devices
        filteredDevices = new ArrayList<PPRuleDevicePhrasesModel>();
        // filteredDevices is created here once and from then on only cleared and refilled, keeping
        // this adapter in step.
        deviceAdapter = new RuleDevicePhraseAdapter(context, filteredDevices);
        deviceList.setAdapter(deviceAdapter);

        // Create a list for the phrases
        filteredPhrases = new ArrayList<PPRulePhraseModel>();
        // filteredPhrases follows the same pattern: showPhrases refills it and calls
        // notifyDataSetChanged on this adapter.
        phraseAdapter = new RulePhraseAdapter(context, filteredPhrases);
        phraseList.setAdapter(phraseAdapter);
    }

    private void initTracking()
    {
        // Reports this screen to the config manager's screen tracking under the class name.
        configManager.trackScreen(TAG,null);
    }

    /* Manages the load to the view when the rule has been populated */
    private void refreshRule()
    {
        // With no rule there is nothing to show, and the lists, save bar and add buttons are left
        // as they are.
        if (rule != null)
        {
            PPRulePropertyModel cal = null;

            // ruleId is refreshed on every rebuild, so a rule passed in by the caller is updated
            // rather than created again on save.
            ruleId = rule.getId();

            // The lists are cleared instead of replaced because the adapters hold references to
            // these exact objects.
            if (conditions == null)
            {
                conditions = new ArrayList<PPRulePropertyModel>();
            }
            else
            {
                conditions.clear();
            }

            if (actions == null)
            {
                actions = new ArrayList<PPRulePropertyModel>();
            }
            else
            {
                actions.clear();
            }

            // All the parameters, we have to find the first for the event
            // name
            PPRulePropertyModel trigger = rule.getTrigger();
            // The trigger's display name is taken from its "event" parameter, so a mode trigger
            // whose event value is "AWAY" ends up named "AWAY", which phraseRuleText,
            // buildRuleText and addEventParams then use.
            if (trigger != null)
            {
                List<PPRuleParameterModel> params = trigger.getParameters();
                if (params != null && params.size() > 0)
                {
                    for (PPRuleParameterModel hm : params)
                    {
                        if (hm.getName().equals("event"))
                        {
                            trigger.setName(hm.getValue());
                            break;
                        }
                    }
                }
            }

            PPRuleStatesModel ruleStates = rule.getStates();
            List<PPRuleCalendarModel> calendarArray = rule.getCalendars();
            // Only the first calendar becomes a row. Its display is forced to 21, the value used
            // for time-between everywhere else, so needsTimeZone, submitRule and removeCurrentItem
            // treat it as a calendar.
            if (calendarArray != null && calendarArray.size() > 0)
            {
                cal = buildCalendarProperty(calendarArray);
                cal.setDisplay(21);

            }

            // Fall back to the first "and" group when the plain state list is missing
            if (ruleStates != null)
            {
                List<PPRulePropertyModel> stateList = ruleStates.getState();
                if (stateList == null)
                {
                    // The first and-group's states are copied into the plain state field so the
                    // rest of this method and collectUsedIds only need to read getState().
                    stateList = ruleStates.getAnd().get(0).getState();
                    ruleStates.setState(stateList);
                }
            }

            // A missing trigger gets a placeholder text row so position 0 of the condition list is
            // always the trigger slot, whether or not a trigger exists.
            if (trigger == null)
            {
                addEmptyRule(1);
            }
            else if (trigger != null)
            {
                // The trigger object itself is added, so later edits to the row are edits to
                // rule.getTrigger().
                conditions.add(rule.getTrigger());
            }

            if (ruleStates != null)
            {
                List<PPRulePropertyModel> states = ruleStates.getState();
                if (states != null)
                {
                    // Each state gets its name from its "event" parameter in the same way the
                    // trigger does, so mode states carry HOME, AWAY and so on.
                    for (PPRulePropertyModel model : states)
                    {
                        List<PPRuleParameterModel> params = model.getParameters();
                        if (params != null && params.size() > 0)
                        {
                            for (PPRuleParameterModel hm : params)
                            {
                                if (hm.getName().equals("event"))
                                {
                                    model.setName(hm.getValue());
                                    break;
                                }
                            }
                        }
                    }
                    // States are appended after the trigger and before the calendar row, giving
                    // the trigger, states, calendar order that submitRule walks from index 1.
                    conditions.addAll(states);
                }
            }

            if (cal != null)
            {
                conditions.add(cal);
            }

            List<PPRulePropertyModel> acts = rule.getActions();
            if (acts == null || acts.size() == 0)
            {
                // A placeholder action keeps actions.get(0) valid for the save-button test below
                // and gives the user a row to tap.
                addEmptyRule(2);
            }
            else
            {
                for (PPRulePropertyModel action : acts)
                {
                    List<PPRuleParameterModel> params = action.getParameters();
                    if (params != null && params.size() > 0)
                    {
                        for (PPRuleParameterModel hm : params)
                        {
                            if (hm.getName().equals("event"))
                            {
                                // Action rows from mode actions likewise take their name from the
                                // "event" parameter so submitRule can rebuild them with
                                // addEventParams.
                                action.setName(hm.getValue());
                                break;
                            }
                        }
                    }
                }
                actions.addAll(acts);
            }
            
            // Collect all of the ids that are used so we can filter the list
            // of devices
            collectUsedIds();
            updateAddButtons();
            
            // The adapters are told to redraw only after both lists have been fully rebuilt, so
            // neither one draws a half-filled list.
            conditionAdapter.notifyDataSetChanged();
            actionAdapter.notifyDataSetChanged();
            
            // Only show the save button once a condition and an action are set
            if (conditions.get(0).getDisplay() == 0 || actions.get(0).getDisplay() == 0)
            {
                saveLayout.setVisibility(View.GONE);
            }
            else
            {
                saveLayout.setVisibility(View.VISIBLE);
            }
        }
    }

    // ==================================================================
    // Filtering and user interaction logic
    // ==================================================================

    /* Returns true if the rule needs the device time zone information */
    private boolean needsTimeZone()
    {
        // True only while no time zone has been chosen and some condition has display 11 (the
        // schedule trigger) or 21 (time between); for example a trigger plus one calendar row
        // returns true on the first save and false after the picker has answered.
        boolean needed = false;

        if (!timeZoneSet)
        {
            for (PPRulePropertyModel rule : conditions)
            {
                int display = rule.getDisplay();
                if (display == 11 || display == 21)
                {
                    needed = true;
                    break;
                }
            }
        }

        return needed;
    }

    private void onSaveClick()
    {
        // With no schedule involved the rule is sent at once; otherwise the time zone picker is
        // opened and onActivityResult calls submitRule when request 1113 comes back with data.
        if (!needsTimeZone())
        {
            submitRule();
        }
        else
        {
            Intent it = new Intent(this, PPRuleTimeZoneActivity.class);
            startActivityForResult(it, 1113);
        }
    }

    private void onDeleteClick()
    {
        // A rule that was never saved has nothing to delete on the server, so the screen just
        // closes without a request.
        if (ruleId == 0)
        {
            finish();
        }
        else
        {
            deleteRule();
        }
    }

    /* Sends a save or update request */
    private void submitRule()
    {
        // A single save model is reused between attempts, and the calendar and state fields are
        // cleared so that only what the current lists hold is sent.
        if (saveModel == null)
        {
            saveModel = new PPRuleSaveModel();
        }
        saveModel.setCalendar(null);
        saveModel.setStates(null);

        if (conditions != null)
        {
            // Build the summary out of all the information on each phrase
            if (conditions.size() > 0)
            {
                // The rule name is a sentence built from the if, and and then string resources and
                // each row's text, concatenated as they are; rows "door opens" and "home" with
                // action "notify" give if, door opens, and, home, then, notify in that order.
                StringBuilder sb = new StringBuilder(getString(R.string.rule_mode_if) + " ");
                int ndx = 0;
                for (PPRulePropertyModel rule : conditions)
                {
                    if (ndx > 0)
                    {
                        sb.append(getString(R.string.rule_and));
                        sb.append(" ");
                    }
                    sb.append(rule.getRuleText());
                    ndx ++;
                }

                sb.append(getString(R.string.rule_then));
                sb.append(" ");

                ndx = 0;
                for (PPRulePropertyModel rule : actions)
                {
                    if (ndx > 0)
                    {
                        sb.append(getString(R.string.rule_and));
                        sb.append(" ");
                    }
                    sb.append(rule.getRuleText());
                    ndx ++;
                }

                saveModel.setName(sb.toString());
                // Status is set to 1 on every save; the time zone is whatever the picker returned,
                // or null if it never ran.
                saveModel.setStatus(1);
                saveModel.setTimeZone(timeZone);

                // The trigger
                PPRulePropertyModel trigger = conditions.get(0);
                if (trigger == null)
                {
                    Toast.makeText(this, getString(R.string.msg_add_primary_condition), Toast.LENGTH_LONG).show();
                    return;
                }
                else
                {
                    PPRuleSavePropertyModel rsm = new PPRuleSavePropertyModel();
                    // The saved trigger id is the row id, which addPhrase copies from the chosen
                    // phrase's id.
                    rsm.setId(trigger.getId());

                    List<PPRuleSaveParameterModel> list = new ArrayList<PPRuleSaveParameterModel>();

                    int display = trigger.getDisplay();

                    // A mode trigger (display 12) is not sent with its stored parameters;
                    // addEventParams rebuilds it as an "event" value holding the mode name plus
                    // the current "locationId".
                    if (display == 12)
                    {
                        // When a mode is selected as the trigger
                        // we have to use a different format of the save object
                        addEventParams(trigger.getName(), list);
                    }
                    else if (display == 11)
                    {
                        // A schedule trigger (display 11) sends only its first parameter value,
                        // under the fixed name "schedule".
                        PPRuleSaveParameterModel pp = new PPRuleSaveParameterModel();
                        pp.setName("schedule");

                        pp.setValue(trigger.getParameters().get(0).getValue());
                        list.add(pp);
                    }
                    else
                    {
                        // Any other trigger sends every stored parameter as a plain name/value
                        // pair.
                        List<PPRuleParameterModel> parameters = trigger.getParameters();
                        if (parameters != null && parameters.size() > 0)
                        {
                            for (PPRuleParameterModel ppmm : parameters)
                            {
                                PPRuleSaveParameterModel pp = new PPRuleSaveParameterModel();
                                pp.setName(ppmm.getName());
                                pp.setValue(ppmm.getValue());
                                list.add(pp);
                            }
                        }
                    }
                    rsm.setParameter(list);

                    saveModel.setTrigger(rsm);

                    // Other conditions, should be the states
                    if (conditions.size() > 1)
                    {
                        // Get all of the states and serialize them for
                        // saving
                        PPRuleSaveStatesAndModel andStates = new PPRuleSaveStatesAndModel();
                        PPRuleSaveStatesModel states = new PPRuleSaveStatesModel();
                        List<PPRuleSavePropertyModel> stateList = new ArrayList<PPRuleSavePropertyModel>();

                        // Starts at 1 because index 0, the trigger, has already been written.
                        for (int idx = 1; idx < conditions.size(); idx++)
                        {
                            PPRulePropertyModel prop = conditions.get(idx);
                            List<PPRuleSaveParameterModel> supList = null;

                            display = prop.getDisplay();
                            // A time-between row is not a state: it becomes the rule's calendar.
                            // If extractCalendar cannot find its two parameters, the calendars
                            // already on the rule are sent unchanged.
                            if (display == 21)
                            {
                                List<PPRuleCalendarModel> calInfo = new ArrayList<PPRuleCalendarModel>();
                                extractCalendar(prop, calInfo);
                                if (calInfo.size() == 0)
                                {
                                    saveModel.setCalendar(rule.getCalendars());
                                }
                                else
                                {
                                    saveModel.setCalendar(calInfo);
                                }
                                // continue skips both the state serialization and the states
                                // assignment below, so a condition list of trigger plus calendar
                                // only leaves states null from the reset at the top.
                                continue;
                            }
                            else
                            {
                                PPRuleSavePropertyModel nueProp = new PPRuleSavePropertyModel();
                                nueProp.setId(prop.getId());

                                supList = new ArrayList<PPRuleSaveParameterModel>();

                                // Mode states (display 22) are sent the same way as mode triggers,
                                // as event plus locationId.
                                if (display == 22)
                                {
                                    addEventParams(prop.getName(), supList);
                                }
                                else
                                {
                                    List<PPRuleParameterModel> temp = prop.getParameters();
                                    if (temp != null && temp.size() > 0)
                                    {
                                        for (PPRuleParameterModel ppKap : temp)
                                        {
                                            PPRuleSaveParameterModel ppc = new PPRuleSaveParameterModel();
                                            ppc.setName(ppKap.getName());
                                            ppc.setValue(ppKap.getValue());
                                            supList.add(ppc);
                                        }
                                    }
                                }

                                nueProp.setParameter(supList);
                                stateList.add(nueProp);
                            }

                            // The states object is rebuilt and reassigned on every pass, but
                            // stateList keeps growing, so after the loop it holds one and-group
                            // containing every non-calendar condition after the trigger.
                            states.setState(stateList);
                            List<PPRuleSaveStatesModel> listStates = new ArrayList<PPRuleSaveStatesModel>();
                            listStates.add(states);
                            andStates.setAnd(listStates);

                            saveModel.setStates(andStates);
                        }
                    }
                }

                // Serialize the actions
                PPRuleSaveActionsModel saveActions = new PPRuleSaveActionsModel();
                List<PPRuleSavePropertyModel> saveActList = new ArrayList<PPRuleSavePropertyModel>();

                for (PPRulePropertyModel prop : actions)
                {
                    PPRuleSavePropertyModel psm = new PPRuleSavePropertyModel();
                    psm.setId(prop.getId());
                    List<PPRuleSaveParameterModel> supList = new ArrayList<PPRuleSaveParameterModel>();
                    int display = prop.getDisplay();

                    // A mode action (display 34) becomes event plus locationId, like mode
                    // conditions.
                    if (display == 34)
                    {
                        addEventParams(prop.getName(), supList);
                    }
                    else if (display == 31 || display == 32)
                    {
                        // For push and email, we need to add the device
                        // list as well
                        addLocationParams(supList);
                        // ndx counts devices found: the first condition with a category 5
                        // parameter gives "device", the next "device-1", then "device-2", the same
                        // names that buildRuleText puts into its $device and $device-N
                        // placeholders.
                        ndx = 0;
                        for (PPRulePropertyModel condition : conditions)
                        {
                            List<PPRuleParameterModel> tempList = condition.getParameters();
                            if (tempList != null && tempList.size() > 0)
                            {
                                for (PPRuleParameterModel ppMap : tempList)
                                {
                                    if (ppMap.getCategory() == 5)
                                    {
                                        PPRuleSaveParameterModel pp = new PPRuleSaveParameterModel();
                                        if (ndx == 0)
                                        {
                                            pp.setName("device");
                                        }
                                        else
                                        {
                                            pp.setName("device-" + ndx);
                                        }
                                        pp.setValue(ppMap.getValue());
                                        supList.add(pp);
                                        ndx++;
                                        // Only the first category 5 parameter of each condition is
                                        // used, so one condition adds at most one device entry.
                                        break;
                                    }
                                }
                            }
                        }
                    }
                    else
                    {
                        // Normal actions
                        List<PPRuleParameterModel> paramsOfACtions = prop.getParameters();
                        if (paramsOfACtions != null && paramsOfACtions.size() > 0)
                        {
                            for (PPRuleParameterModel ppMap : paramsOfACtions)
                            {
                                PPRuleSaveParameterModel pp = new PPRuleSaveParameterModel();
                                pp.setName(ppMap.getName());
                                pp.setValue(ppMap.getValue());
                                supList.add(pp);
                            }
                        }
                    }

                    psm.setParameter(supList);
                    saveActList.add(psm);
                }

                saveActions.setAction(saveActList);
                saveModel.setActions(saveActions);

                // Save to the server via the rule manager
                PPRuleSaveRequestModel request = new PPRuleSaveRequestModel();
                request.setRule(saveModel);
                String temp = JSON.toJSONString(request);

                // ruleId 0 means the rule has no server id yet, so a create request is sent;
                // otherwise an update for that id.
                if (ruleId == 0)
                {
                    submitNewRule(temp);
                }
                else
                {
                    submitUpdate(temp);
                }
            }
        }
    }

    /**
     * Builds a display row "time between <start> <days> and <end>" from the first calendar in the
     * list, using CronFormatter for the times and the day set.
     */
    private PPRulePropertyModel buildCalendarProperty(List<PPRuleCalendarModel> arr)
    {
        StringBuilder sb = new StringBuilder();
        sb.append(getString(R.string.rule_str_time_between));

        // Only the first calendar is used
        PPRuleCalendarModel cal = arr.get(0);
        PPRulePropertyModel property = null;
        sb.append(" ");

        if (cal != null)
        {
            // getStartTime() goes straight to formatTimeOfDay, while the end time below is turned
            // into a String and back to an Integer first; both give the same value.
            String description = CronFormatter.formatTimeOfDay(cal.getStartTime());
            if (cal.getDaysOfWeek() != 0)
            {
                String temp = CronFormatter.describeCronDays(String.valueOf(cal.getDaysOfWeek()));
                description =  context.getString(R.string.schedule_time_day_apm , description , temp);
            }
            else
            {
                String temp = CronFormatter.describeCronDays(String.valueOf(cal.getDaysOfWeek()));
                description = context.getString(R.string.schedule_time_day_apm,description,temp);
            }

            description += " " + context.getString(R.string.time_and) + " ";

            String endTimeText = String.valueOf(cal.getEndTime());
            description += CronFormatter.formatTimeOfDay(Integer.valueOf(endTimeText));
            sb.append(description);

            property = new PPRulePropertyModel();
            property.setRuleText(sb.toString());

            List<PPRuleParameterModel> list = new ArrayList<PPRuleParameterModel>();
            
            PPRuleParameterModel pp = new PPRuleParameterModel();
            pp.setName("time_start");
            // time_start packs start and days as "start:days", so start 480 with days 62 gives
            // "480:62", the form that extractCalendar splits apart again.
            String time = cal.getStartTime() + ":" + cal.getDaysOfWeek();
            pp.setValue(time);
            list.add(pp);
            
            pp = new PPRuleParameterModel();
            pp.setName("time_end");
            time = String.valueOf(cal.getEndTime());
            pp.setValue(time);
            list.add(pp);
        }

        return property;
    }

    /**
     * Appends the two parameters that mode triggers, states and actions are saved with: "event"
     * set to the mode name and "locationId" from the app settings.
     */
    private void addEventParams(String name, List<PPRuleSaveParameterModel> list)
    {
        PPRuleSaveParameterModel pp = new PPRuleSaveParameterModel();
        pp.setName("event");
        pp.setValue(name);
        list.add(pp);

        pp = new PPRuleSaveParameterModel();
        pp.setName("locationId");
        pp.setValue(PPApp.settings.getLocationId());
        list.add(pp);
    }

    /**
     * Turns a time-between row back into a calendar. It needs at least two parameters: the first
     * holds "start:days" and the second the end time.
     */
    private void extractCalendar(PPRulePropertyModel prop, List<PPRuleCalendarModel> list)
    {
        List<PPRuleParameterModel> paramList = prop.getParameters();

        if (paramList != null && paramList.size() > 1)
        {
            PPRuleParameterModel startMap = paramList.get(0);
            PPRuleParameterModel endMap = paramList.get(1);

            // "480:62" splits into token[0] = "480" (start) and token[1] = "62" (days); a value
            // without a colon or with non-numeric parts makes split or Integer.valueOf throw.
            String token[] = {startMap.getValue().split(":")[0], startMap.getValue().split(":")[1]};

            PPRuleCalendarModel cal = new PPRuleCalendarModel();
            // Every calendar built here is marked include=true.
            cal.setInclude(true);
            cal.setDaysOfWeek(Integer.valueOf(token[1]));
            cal.setStartTime(Integer.valueOf(token[0]));
            cal.setEndTime(Integer.valueOf(endMap.getValue()));
            list.add(cal);
        }
    }
    
    /**
     * Adds the "location" id and a "text" parameter whose value comes from buildRuleText, so it
     * reflects `conditions` as they are at save time.
     */
    private void addLocationParams(List<PPRuleSaveParameterModel>  list)
    {
        PPRuleSaveParameterModel pp = new PPRuleSaveParameterModel();
        pp.setName("location");
        pp.setValue(PPApp.settings.getLocationId());
        list.add(pp);
        
        pp = new PPRuleSaveParameterModel();
        pp.setName("text");
        pp.setValue(buildRuleText());
        list.add(pp);
    }
    
    /**
     * Writes the notification text as a template. Owner-dependent wording is wrapped in
     * #if(!$owner)...#{else}...#{end} markup and device names are left as '$device.description'
     * placeholders; this class never fills them in.
     */
    private String buildRuleText()
    {
        String yourDevice = getString(R.string.rule_your);
        String myDevice = getString(R.string.rule_my);
        String you = getString(R.string.rule_you);
        String me = getString(R.string.rule_i);
        StringBuilder sb = new StringBuilder();
        String temp = null;

        int deviceCount = 0;
        
        PPRulePropertyModel trigger = conditions.get(0);
        int display = trigger.getDisplay();
        // A schedule trigger reads "time is" followed by CronFormatter's description of the first
        // parameter's value.
        if (display == 11)
        {
            sb.append(getString(R.string.timeis));
            sb.append(" ");
            String timeFormat;
            String time = trigger.getParameters().get(0).getValue();
            timeFormat = CronFormatter.describeCronTime(time);

            sb.append(timeFormat);
        }
        else if (display == 13 || display == 14)
        {
            sb.append("#if(!$owner)" + yourDevice + " #{else}" + myDevice + " #{end}");
            sb.append("'$device.description'");

            if (StringUtils.isEmpty(trigger.getPast()))
            {
                sb.append(trigger.getDesc());
            }
            else
            {
                sb.append(trigger.getPast());
            }
            deviceCount ++;
        }
        else if (display == 12)
        {
            sb.append("#if(!$owner)" + you + "#{else}" + me + "#{end}");
            sb.append(" ");

            String name = trigger.getName();
            if (name.equals("HOME"))
            {
                temp = getString(R.string.rule_went_into_home);   
            }
            else if (name.equals("AWAY"))
            {
                temp = getString(R.string.rule_went_into_away);   
            }
            else if (name.equals("VACATION"))
            {
                temp = getString(R.string.rule_went_into_vacation);   
            }
            else if (name.equals("SLEEP"))
            {
                temp = getString(R.string.rule_went_into_sleep);   
            }
            else if (name.equals("STAY"))
            {
                temp = getString(R.string.rule_went_into_stay);   
            }                
            sb.append(temp);
        }
        
        // Add the additional conditions after the primary condition
        if (conditions.size() > 1)
        {
            int ndx = 1;
            PPRulePropertyModel prop = null;

            sb.append(" " + getString(R.string.rule_while) + " ");
            while (ndx < conditions.size())
            {
                // The conditions under the while-word are joined with the and-word.
                if (ndx > 1)
                {
                    sb.append(getString(R.string.rule_and) + " ");
                }
                prop = conditions.get(ndx);
                display = prop.getDisplay();
                // Mode states use the lowercase "you" string, while the trigger branch above uses
                // the capitalised one.
                if (display == 22)
                {
                    String name = prop.getName();
                    temp = null;
                    String youLowercase = getString(R.string.rule_you_lowercase);
                    sb.append("#if(!$owner)" + youLowercase + "#{else}" + me + "#{end}");
                    sb.append(" ");

                    if (name.equals("HOME"))
                    {
                        temp = getString(R.string.rule_were_in_home);
                    }
                    else if (name.equals("AWAY"))
                    {
                        temp = getString(R.string.rule_were_in_away); 
                    }
                    else if (name.equals("VACATION"))
                    {
                        temp = getString(R.string.rule_were_in_vacation); 
                    }
                    else if (name.equals("SLEEP"))
                    {
                        temp = getString(R.string.rule_were_in_sleep); 
                    }
                    else if (name.equals("STAY"))
                    {
                        temp = getString(R.string.rule_were_in_stay); 
                    }
                    sb.append(temp);
                }
                else if (display == 21)
                {
                    sb.append(getString(R.string.rule_time_was));

                    List<PPRuleCalendarModel> ruleCal = rule.getCalendars();
                    PPRuleCalendarModel cal = null;
                    if (ruleCal != null && ruleCal.size() > 0)
                    {
                        cal = ruleCal.get(0);
                        String description = CronFormatter.formatTimeOfDay(cal.getStartTime());
                        if (cal.getDaysOfWeek() != 0)
                        {
                            String temp2 = CronFormatter.describeCronDays(String.valueOf(cal.getDaysOfWeek()));
                            description = getString(R.string.schedule_time_day_apm,description , temp2);
                        }

                        description +=" "+ getString(R.string.time_and)+" ";

                        String fullTime = CronFormatter.formatTimeOfDay(cal.getEndTime());
                        description += fullTime;

                        sb.append(" ");
                        sb.append(description);
                    }
                }
                else if (display == 23)
                {
                    String source = "device";
                    if (deviceCount != 0)
                    {
                        source += "-" + String.valueOf(deviceCount);
                    }

                    sb.append("#if(!$owner)" + yourDevice + " #{else}" + myDevice + " #{end}");
                    sb.append("'$"+source+".description'");

                    if (StringUtils.isEmpty(prop.getPast()))
                    {
                        sb.append(prop.getDesc());
                    }
                    else
                    {
                        sb.append(prop.getPast());
                    }
                    deviceCount ++;
                }
                ndx ++;
            }
        }
        return sb.toString();
    }

    private void submitNewRule(String request)
    {
        // An open progress dialog is reused rather than a second one being stacked. It is
        // dismissed in onSuccess or onFailure.
        if (!CommonDialog.isProgressShowing())
        {
            CommonDialog.showProgressDialog(context, false);
        }

        // The result comes back through onSuccess or onFailure, and only while the
        // handler is registered.
        ruleManager.createRule(TAG, new StringBuilder(request));
    }

    /**
     * Same as submitNewRule but targets the existing ruleId; its reply also ends up in onSuccess
     * or onFailure.
     */
    private void submitUpdate(String request)
    {
        if (!CommonDialog.isProgressShowing())
        {
            CommonDialog.showProgressDialog(context, false);
        }

        ruleManager.updateRule(TAG, ruleId, new StringBuilder(request));            
    }

    /**
     * Deletes the saved rule by id behind a progress dialog; a successful reply finishes the
     * screen with a result like a save does.
     */
    private void deleteRule()
    {
        if (!CommonDialog.isProgressShowing())
        {
            CommonDialog.showProgressDialog(context, false);
        }        

        ruleManager.deleteRule(TAG, ruleId);
    }

    /**
     * Requests the phrase catalogue; onSuccess handles the reply by building the device list and
     * then drawing the rule.
     */
    private void loadPhrases()
    {
        if (!CommonDialog.isProgressShowing())
        {
            CommonDialog.showProgressDialog(context, false);
        }

        ruleManager.requestRulePhrases(TAG);
    }
    
    /**
     * Shows the device picker for a mode: it filters, sorts by sequence and device type, shows the
     * remove button only when an existing row was tapped, and swaps the rule content for the
     * device list.
     */
    private void switchMode(int mode)
    {
        this.mode = mode;
        filterForMode(mode);
        Collections.sort(filteredDevices, new DeviceComparator());
               
        deviceAdapter.notifyDataSetChanged();

        if (conditionIndex > 0 || actionIndex > 0)
        {
            rightButton.setVisibility(View.VISIBLE);
            
        }
        else
        {
            rightButton.setVisibility(View.INVISIBLE);
        }        
        contentLayout.setVisibility(View.GONE);
        deviceList.setVisibility(View.VISIBLE);
    }

    /* Filter the devices for the new mode */
    private void filterForMode(int mode)
    {
        if (filteredDevices == null)
        {
            filteredDevices = new ArrayList<PPRuleDevicePhrasesModel>();
        }
        else
        {
            filteredDevices.clear();
        }

        for (PPRuleDevicePhrasesModel device : allDevices)
        {
            String deviceId = device.getDeviceId();

            // An empty id drops the entry: buildDevicePhrases only sets a device id when at least
            // one phrase matched that device, so real devices without phrases never reach the
            // picker.
            if (!StringUtils.isEmpty(deviceId))
            {
                int display = device.getDisplay();
                switch (mode)
                {
                    case 1:
                    
                        // Only add non-device triggers
                        if (display == 12 || display == 11)
                        {
                            filteredDevices.add(device);
                        }
                        else if (device.getTriggers() != null && device.getTriggers().size() > 0)
                        {
                            filteredDevices.add(device);
                        }
                        break;
                    case 2:
                    
                        // Only add the non-device states
                        if (display == 22 || display == 21)
                        {
                            filteredDevices.add(device);
                        }
                        else if (device.getStates() != null && device.getStates().size() > 0)
                        {
                            filteredDevices.add(device);
                        }
                        break;
                    case 3:
                        
                        // Only add non-device actions
                        if (display == 34 || display == 31 || display == 32)
                        {
                            filteredDevices.add(device);
                        }
                        else if (device.getActions() != null && device.getActions().size() > 0)
                        {
                            filteredDevices.add(device);
                        }
                        break;
                }
            }
        }

        // Find out if we have to apply some restrictions
        for (String id : usedDeviceIds)
        {
            for (int ndx = (filteredDevices.size() - 1); ndx >= 0; ndx--)
            {
                PPRuleDevicePhrasesModel device = filteredDevices.get(ndx);
                if (id.equals(device.getDeviceId()))
                {
                    filteredDevices.remove(ndx);
                }
            }
        }

        // Find the device id of the selected condition or action
        String valueCategory = "";
        PPRulePropertyModel whichSelected = null;
        if (conditionIndex != 0 && conditions.size() > 0)
        {
            whichSelected =  conditions.get(conditionIndex - 1);
            valueCategory = RuleParameterUtil.getCategoryValue(whichSelected.getParameters());
            if (StringUtils.isEmpty(valueCategory))
            {
                // Special case for modes
                int display = whichSelected.getDisplay();
                // Mode and schedule rows have no category value in their parameters, so the pseudo
                // ids are used instead.
                if (display == 12 || display == 22)
                {
                    valueCategory = "event";
                }
                else if (display == 11 || display == 21)
                {
                    valueCategory = "schedule";
                }
            }
        }
        else if (actionIndex != 0 && actions.size() > 0)
        {
            whichSelected = actions.get(actionIndex - 1);
            valueCategory = RuleParameterUtil.getCategoryValue(whichSelected.getParameters());
            if (StringUtils.isEmpty(valueCategory))
            {
                // Special case for modes
                int display = whichSelected.getDisplay();
                // Action rows without a category value map to the pseudo ids of the mode, push and
                // email devices.
                if (display == 34)
                {
                    valueCategory = "event";
                }
                else if (display == 31)
                {
                    valueCategory = "action_notification";
                }
                else if (display == 32)
                {
                    valueCategory = "action_email";
                }
            }
        }

        // A second pass over allDevices appends entries for the tapped row: the event/schedule
        // branch tests the device's display against the row's display, and the other branch tests
        // the id against valueCategory and stops at the first hit.
        if (StringUtils.isEmpty(valueCategory) == false && whichSelected != null)
        {
            // This is a special filter for the mode, schedule, notification
            // and email
            int ndx = 0;
            
            for (PPRuleDevicePhrasesModel device : allDevices)
            {
                String deviceId = device.getDeviceId();
                int display = device.getDisplay();
                if (!StringUtils.isEmpty(deviceId) && (deviceId.equals("event") || deviceId.equals("schedule")) 
                    && whichSelected.getDisplay() == display)
                {
                    filteredDevices.add(allDevices.get(ndx));
                    continue;
                }
                else if (!StringUtils.isEmpty(deviceId) && deviceId.equals(valueCategory)
                    && !deviceId.equals("event") && !deviceId.equals("schedule"))
                {
                    filteredDevices.add(allDevices.get(ndx));
                    break;
                }
                
                ndx ++;
            }
        }
    }

    /* Filter the devices based on what has already been added to the rule */
    private void filterDevices()
    {
        if (filteredDevices == null)
        {
            filteredDevices = new ArrayList<PPRuleDevicePhrasesModel>();
        }
        else
        {
            filteredDevices.clear();
        }

        for (PPRuleDevicePhrasesModel device : allDevices)
        {
            String deviceId = device.getDeviceId();

            if (!StringUtils.isEmpty(deviceId))
            {
                int display = device.getDisplay();
                if (!(display == 12 || display == 11
                    || display == 22 || display == 21
                    || display == 34 || display == 31 
                    || display == 32))
                {
                    if (device.getTriggers() != null && device.getTriggers().size() > 0
                            || device.getStates() != null && device.getStates().size() > 0
                            || device.getActions() != null && device.getActions().size() > 0)
                    {
                        filteredDevices.add(device);
                    }
                }
                else
                {
                    filteredDevices.add(device);
                }
            }
        }

        // Find out if we have to apply some restrictions
        for (String id : usedDeviceIds)
        {
            for (int ndx = (filteredDevices.size() - 1); ndx >= 0; ndx--)
            {
                PPRuleDevicePhrasesModel device = filteredDevices.get(ndx);
                if (id.equals(device.getDeviceId()))
                {
                    filteredDevices.remove(ndx);
                }
            }
        }
    }

    /**
     * Hides the add row of either list when no remaining device offers another condition or
     * action. It overwrites filteredDevices, which is harmless because switchMode refilters before
     * the picker is shown.
     */
    private void updateAddButtons()
    {
        boolean hasMoreConditions = false;
        boolean hasMoreActions = false;

        filterDevices();

        if (filteredDevices != null)
        {
            conditionAdapter.setAddHidden(false);
            actionAdapter.setAddHidden(false);

            for (PPRuleDevicePhrasesModel device : filteredDevices)
            {
                // Conditions are counted as triggers while the last picking mode was 1 and as
                // states otherwise, because once a trigger exists further conditions can only be
                // states.
                if (mode == 1)
                {
                    if (device.getTriggers() != null && device.getTriggers().size() > 0)
                    {
                        hasMoreConditions = true;
                    }
                }
                else
                {
                    if (device.getStates() != null && device.getStates().size() > 0)
                    {
                        hasMoreConditions = true;
                    }
                }

                if (device.getActions() != null && device.getActions().size() > 0)
                {
                    hasMoreActions = true;
                }

                // No need to go farther
                if (hasMoreActions && hasMoreConditions)
                {
                    break;
                }
            }

            if (!hasMoreActions)
            {
                actionAdapter.setAddHidden(true);
            }

            if (!hasMoreConditions)
            {
                conditionAdapter.setAddHidden(true);
            }
        }
    }

    /**
     * Replaces the device list with the phrases of one device for the current mode and redraws the
     * phrase list.
     */
    private void showPhrases(PPRuleDevicePhrasesModel device)
    {
        deviceList.setVisibility(View.GONE);
        phraseList.setVisibility(View.VISIBLE);

        if (filteredPhrases == null)
        {
            filteredPhrases = new ArrayList<PPRulePhraseModel>();
        }
        else
        {
            filteredPhrases.clear();
        }

        switch (mode)
        {
            case 1:
                List<PPRulePhraseModel> triggers = device.getTriggers();
                if (triggers != null && triggers.size() > 0)
                {
                    // Placeholders are rewritten in the shared phrase objects held by allDevices,
                    // so text already turned into "____" has no "$name" left and is unchanged by
                    // later calls.
                    replaceParamPlaceholders(triggers);
                    filteredPhrases.addAll(triggers);
                }
                break;
            case 2:
                List<PPRulePhraseModel> states = device.getStates();
                if (states != null && states.size() > 0)
                {
                    replaceParamPlaceholders(states);
                    filteredPhrases.addAll(states);
                }
                break;
            case 3:
                String name = device.getDeviceId();
                if ((name != null && name.equals("action_notification") || name.equals("action_email")))
                {
                    // Push and email devices have a single fixed phrase, so it is added at once
                    // instead of being offered in the list.
                    addPhrase(device.getActions().get(0));
                    break;
                }
                List<PPRulePhraseModel> actions = device.getActions();
                if (actions != null && actions.size() > 0)
                {
                    replaceParamPlaceholders(actions);
                    filteredPhrases.addAll(actions);
                }
                break;
        }

        phraseAdapter.notifyDataSetChanged();
    }
    
    /**
     * Returns true for phrases in the other temperature unit: with the "ppc.api.user-temperature"
     * setting "F", a description containing "degC" is excluded; with any other or no setting, one
     * containing "degF" is.
     */
    private boolean isWrongUnit(PPRulePhraseModel phrase)
    {
        String tempType = configManager.getValue("ppc.api.user-temperature");
        boolean isWrongUnit = false;
        
        if (!StringUtils.isEmpty(tempType) && tempType.equals("F"))
        {
            isWrongUnit = phrase.getDesc().contains("degC");
        }
        else
        {
            isWrongUnit = phrase.getDesc().contains("degF");
        }
        
        return isWrongUnit;
    }    

    /**
     * Replaces $name parameters in a phrase's present and past text with "____" so the list shows
     * blanks where values will go. The number of "$" signs decides which parameters are replaced.
     */
    private void replaceParamPlaceholders(List<PPRulePhraseModel> phrases)
    {
        
        // The parameters in each phrase look like $name
        for (PPRulePhraseModel rule : phrases)
        {
            int ndx = 0;
            int count = 0;
            String patt = "$";
            String desc = rule.getDesc();
            String past = rule.getPast();
            String temp = null;
            
            if (!StringUtils.isEmpty(desc))
            {
                temp = desc;

                // How many parameters do we have?
                while (ndx != -1)
                {
                    // Counting cuts the text after each "$" found, so "above $temp for $min" gives
                    // a count of 2.
                    ndx = temp.indexOf(patt);
                    if (ndx != -1)
                    {
                        temp = temp.substring(ndx + patt.length());
                        count ++;
                    }
                    else
                    {
                        break;
                    }
                }

                List<PPRulePhraseParameterModel> params = rule.getParameters();
                // With one placeholder, the first category 1 or 15 parameter is blanked; with two,
                // every category 1 parameter is; with zero or more than two, the text is left as
                // it is.
                if (count == 1)
                {
                    // Only one parameter available
                    for (PPRulePhraseParameterModel pm : params)
                    {
                        if (pm.getCategory() == 1 || pm.getCategory() == 15)
                        {
                            desc = desc.replace(patt + pm.getName(), "____");
                            break;
                        }
                    }
                }
                else if (count == 2)
                {
                    for (PPRulePhraseParameterModel pm : params)
                    {
                        if (pm.getCategory() == 1)
                        {
                            desc = desc.replace(patt + pm.getName(), "____");
                        }
                    }
                }

                rule.setDesc(desc);
            }

            // Now the past participle
            if (!StringUtils.isEmpty(past))
            {
                temp = past;
                ndx = 0;
                count = 0;

                // How many parameters do we have?
                while (ndx != -1)
                {
                    ndx = temp.indexOf(patt);
                    if (ndx != -1)
                    {
                        temp = temp.substring(ndx + patt.length());
                        count ++;
                    }
                    else
                    {
                        break;
                    }
                }

                List<PPRulePhraseParameterModel> params = rule.getParameters();
                // The past text only blanks category 1 parameters in both cases, unlike the
                // present text above.
                if (count == 1)
                {
                    // Only one parameter available
                    for (PPRulePhraseParameterModel pm : params)
                    {
                        if (pm.getCategory() == 1)
                        {
                            past = past.replace(patt + pm.getName(), "____");
                            break;
                        }
                    }

                }
                else if (count == 2)
                {   
                    for (PPRulePhraseParameterModel pm : params)
                    {
                        if (pm.getCategory() == 1)
                        {
                            past = past.replace(patt + pm.getName(), "____");
                        }
                    }
                }
                
                rule.setPast(past);
            }
        }
    }

    /* Fill the device and phrase model lists */
    private void buildDevicePhrases()
    {
        // Get the list of phrases provided by the server first
        rulePhrases = ruleManager.getRulePhrases();
        if (rulePhrases == null)
        {
            Logger.debug(TAG, "No rule phases found!");
            return;
        }

        // now get the devices
        List<PPDeviceInfoModel> deviceArray = deviceManager.getDevices();
        if (deviceArray == null)
        {
            Logger.debug(TAG, "No devices found!");
            return;
        }
        else
        {
            if (allDevices == null)
            {
                allDevices = new ArrayList<PPRuleDevicePhrasesModel>();
            }
            else
            {
                allDevices.clear();
            }

            PPRuleDevicePhrasesModel prdp;
            // Create a special device to hold the global mode events
            addEventDevice();
            // Create a special device to hold the global state events
            addModeStateDevice();
            // Add the actions that don't have associated devices
            addActionDevices();

            // One entry per real device. Every matching phrase overwrites the entry's id, name,
            // icon and display, so the display ends up being that of the last matched phrase, an
            // action's if there is one.
            for (PPDeviceInfoModel device : deviceArray)
            {
                prdp = new PPRuleDevicePhrasesModel();

                // Finds all of the triggers for the given device
                List<PPRulePhraseModel> list = rulePhrases.getTriggers();
                List<PPRulePhraseModel> devicePhrases = new ArrayList<PPRulePhraseModel>();
                for (PPRulePhraseModel rule : list)
                {                    
                    if (!isWrongUnit(rule))
                    {
                        List<PPRulePhraseParameterModel> params = rule.getParameters();
                        // A phrase belongs to this device when findValueName gives a non-empty
                        // friendly name for the device id among the phrase's parameters.
                        String friendlyName = RuleParameterUtil.findValueName(params, device.sDeviceId);
                        if (!StringUtils.isEmpty(friendlyName))
                        {
                            prdp.setDeviceId(device.sDeviceId);
                            prdp.setDeviceType(device.nDeviceType);
                            prdp.setDeviceName(friendlyName);
                            prdp.setDeviceIcon(deviceManager.getDeviceIcon(device.sDeviceId));
                            prdp.setDisplay(rule.getDisplay());
                            devicePhrases.add(rule);
                            
                            // Localizing changes the shared catalogue phrase, so a phrase that
                            // matches several devices is rewritten once per match; the result is
                            // the same each time.
                            localizePhrase(rule);
                            assignSequence(device.nDeviceType, prdp);
                        }
                    }
                }
                prdp.setTriggers(devicePhrases);

                // Find all of the states for the given device
                list = rulePhrases.getStates();
                devicePhrases = new ArrayList<PPRulePhraseModel>();
                for (PPRulePhraseModel rule : list)
                {
                    if (!isWrongUnit(rule))
                    {
                        List<PPRulePhraseParameterModel> params = rule.getParameters();
                        String friendlyName = RuleParameterUtil.findValueName(params, device.sDeviceId);
                        
                        if (!StringUtils.isEmpty(friendlyName))
                        {
                            prdp.setDeviceId(device.sDeviceId);
                            prdp.setDeviceType(device.nDeviceType);
                            prdp.setDeviceName(friendlyName);
                            prdp.setDeviceIcon(deviceManager.getDeviceIcon(device.sDeviceId));
                            prdp.setDisplay(rule.getDisplay());
        
                            localizePhrase(rule);
        
                            devicePhrases.add(rule);
                            assignSequence(device.nDeviceType, prdp);
                        }
                        
                    }
                }
                prdp.setStates(devicePhrases);

                // Find all of the actions for the given device
                list = rulePhrases.getActions();
                devicePhrases = new ArrayList<PPRulePhraseModel>();
                for (PPRulePhraseModel rule : list)
                {
                    int display =  rule.getDisplay();
                    // Push and email actions are left out here because addActionDevices already
                    // offers them as their own pseudo-devices.
                    if (!(display == 31 || display == 32) && !isWrongUnit(rule))
                    {
                        List<PPRulePhraseParameterModel> params = rule.getParameters();
                        String friendlyName = RuleParameterUtil.findValueName(params, device.sDeviceId);
                        if (!StringUtils.isEmpty(friendlyName))
                        {
                            prdp.setDeviceId(device.sDeviceId);
                            prdp.setDeviceType(device.nDeviceType);
                            prdp.setDeviceName(friendlyName);
                            prdp.setDeviceIcon(deviceManager.getDeviceIcon(device.sDeviceId));
                            prdp.setDisplay(rule.getDisplay());
                        
                            localizePhrase(rule);
                            devicePhrases.add(rule);
                            assignSequence(device.nDeviceType, prdp);
                        }
                    }
                }
                prdp.setActions(devicePhrases);

                allDevices.add(prdp);
            }
        }
    }
    
    /* Assigns a sequence number to sort the devices */
    private void assignSequence(int deviceType, PPRuleDevicePhrasesModel model)
    {
        if (deviceType == 23)
        {
            model.setSequence(4);
        }
        else if (deviceType == 24)
        {
            model.setSequence(5);
        }
        else
        {
            model.setSequence(6);
        }
    }

    /* Add a new empty rule based on the rule type */
    private void addEmptyRule(int type)
    {
        if (type == 1)
        {
            PPRulePropertyModel rule = new PPRulePropertyModel();
            rule.setId(0);
            rule.setRuleText(getString(R.string.rule_this)); 
            conditions.add(rule);                
        }
        else
        {
            PPRulePropertyModel rule = new PPRulePropertyModel();
            rule.setId(0);
            rule.setRuleText(getString(R.string.rule_that));                     
            actions.add(rule);
        }        
    }
    
    /* Add a device for the global modes events */
    private void addEventDevice()
    {
        PPRuleDevicePhrasesModel device = new PPRuleDevicePhrasesModel();
        device.setDeviceId("event");
        device.setDeviceName(getString(R.string.rule_change_modes_trigger));
        device.setDeviceIcon("\uea40");
        device.setSequence(2);
        device.setDisplay(12);
        
        List<PPRulePhraseModel> phrases = new ArrayList<PPRulePhraseModel>();
        addModePhrases(phrases, 12);
        device.setTriggers(phrases);
        
        allDevices.add(device);
        
        device = new PPRuleDevicePhrasesModel();
        device.setDeviceId("schedule");
        device.setDeviceName(getString(R.string.rule_str_time_is_con));
        device.setDeviceIcon("\uea63");
        device.setSequence(2);
        device.setDisplay(11);
        
        PPRulePhraseModel phrase = findPhrase(11);
        if (phrase != null)
        {
            phrases = new ArrayList<PPRulePhraseModel>();
            phrases.add(phrase);
            device.setTriggers(phrases);
        }
        allDevices.add(device);
    }
    
    /* Add a device for the global modes states */
    private void addModeStateDevice()
    {
        PPRuleDevicePhrasesModel device = new PPRuleDevicePhrasesModel();
        device.setDeviceId("event");
        device.setDeviceName(getString(R.string.rule_change_modes_state));
        device.setDeviceIcon("\uea40");
        device.setSequence(1);
        device.setDisplay(22);
        
        List<PPRulePhraseModel> phrases = new ArrayList<PPRulePhraseModel>();
        addModePhrases(phrases, 22);
        device.setStates(phrases);
        
        allDevices.add(device);
        
        // Time is between device
        device = new PPRuleDevicePhrasesModel();
        device.setDeviceId("schedule");
        device.setDeviceName(getString(R.string.rule_str_time_between_con));
        device.setDeviceIcon("\uea63");
        device.setSequence(2);
        device.setDisplay(21);

        PPRulePhraseModel phrase = new PPRulePhraseModel();
        phrase.setDisplay(21);
        List<PPRulePhraseParameterModel> params = new ArrayList<PPRulePhraseParameterModel>();
        PPRulePhraseParameterModel param = new PPRulePhraseParameterModel();
        param.setName("time_start");
        params.add(param);
        param = new PPRulePhraseParameterModel();
        param.setName("time_end");
        params.add(param);
        phrase.setParameters(params);
        
        phrases = new ArrayList<PPRulePhraseModel>();
        phrases.add(phrase);
        device.setStates(phrases);
        
        allDevices.add(device);
    }
    
    /* Add devices for the global modes actions */
    private void addActionDevices()
    {
        // Notification device (push)
        PPRuleDevicePhrasesModel device = new PPRuleDevicePhrasesModel();
        device.setDeviceId("action_notification");
        device.setDeviceName(getString(R.string.rule_str_notify_by_phone));
        device.setDeviceIcon("\uea46");
        device.setDisplay(31);
        device.setSequence(1);
        
        List<PPRulePhraseModel> actions = new ArrayList<PPRulePhraseModel>();
        
        PPRulePhraseModel phrase = new PPRulePhraseModel();
        phrase.setDesc(getString(R.string.rule_str_notify_by_phone));
        phrase.setPast(getString(R.string.rule_str_notify_by_phone));
        phrase.setDisplay(31);

        // The phrase id comes from the catalogue entry with the same display, or 0 if there is
        // none.
        phrase.setId(findPhraseId(31));
        
        actions.add(phrase);
        device.setActions(actions);
        
        allDevices.add(device);

        // Notification device (email)
        device = new PPRuleDevicePhrasesModel();
        device.setDeviceId("action_email");
        device.setDeviceName(getString(R.string.rule_str_notify_by_email));
        device.setDeviceIcon("\uea3c");
        device.setDisplay(32);
        device.setSequence(2);
        
        actions = new ArrayList<PPRulePhraseModel>();
        
        phrase = new PPRulePhraseModel();
        phrase.setDesc(getString(R.string.rule_str_notify_by_email));
        phrase.setPast(getString(R.string.rule_str_notify_by_email));
        phrase.setDisplay(32);
        
        phrase.setId(findPhraseId(32));
        
        actions.add(phrase);
        device.setActions(actions);
        
        allDevices.add(device);
    
        // Device for the modes
        device = new PPRuleDevicePhrasesModel();
        device.setDeviceId("event");
        device.setDeviceName(getString(R.string.rule_change_modes_action));
        device.setDeviceIcon("\uea40");
        device.setSequence(3);
        device.setDisplay(34);
        
        List<PPRulePhraseModel> phrases = new ArrayList<PPRulePhraseModel>();
        addModePhrases(phrases, 34);
        device.setActions(phrases);
        
        allDevices.add(device);
    }
    
    /* Add a phrase for each of the global modes */
    private void addModePhrases(List<PPRulePhraseModel> phrases, int display)
    {
        int phraseId = findPhraseId(display);
        
        PPRulePhraseModel phrase = new PPRulePhraseModel();
        phrase.setDesc(getString(R.string.rule_mode_home));
        phrase.setPast(getString(R.string.rule_mode_home));
        phrase.setDisplay(display);
        phrase.setId(phraseId);
        phrase.setName("HOME");        
        phrases.add(phrase);
        
        phrase = new PPRulePhraseModel();
        phrase.setDesc(getString(R.string.rule_mode_away));
        phrase.setPast(getString(R.string.rule_mode_away));
        phrase.setDisplay(display);
        phrase.setId(phraseId);
        phrase.setName("AWAY");
        phrases.add(phrase);
        
        phrase = new PPRulePhraseModel();
        phrase.setDesc(getString(R.string.rule_mode_vacation));
        phrase.setPast(getString(R.string.rule_mode_vacation));
        phrase.setDisplay(display);
        phrase.setId(phraseId);
        phrase.setName("VACATION");
        phrases.add(phrase);

        phrase = new PPRulePhraseModel();
        phrase.setDesc(getString(R.string.rule_mode_sleep));
        phrase.setPast(getString(R.string.rule_mode_sleep));
        phrase.setDisplay(display);
        phrase.setId(phraseId);
        phrase.setName("SLEEP");
        phrases.add(phrase);

        phrase = new PPRulePhraseModel();
        phrase.setDesc(getString(R.string.rule_mode_stay));
        phrase.setPast(getString(R.string.rule_mode_stay));
        phrase.setDisplay(display);
        phrase.setId(phraseId);
        phrase.setName("STAY");
        phrases.add(phrase);        
    }
    
    /* Get a phrase id for the display */
    private int findPhraseId(int display)
    {
        List<PPRulePhraseModel> phrases = rulePhrases.getTriggers();
        for (PPRulePhraseModel phrase : phrases)
        {
            if (phrase.getDisplay() == display)
            {
                return phrase.getId();
            }
        }
        
        phrases = rulePhrases.getStates();
        if (phrases != null)
        {
            for (PPRulePhraseModel phrase : phrases)
            {
                if (phrase.getDisplay() == display)
                {
                    return phrase.getId();
                }
            }
        }
        
        phrases = rulePhrases.getActions();
        for (PPRulePhraseModel phrase : phrases)
        {
            if (phrase.getDisplay() == display)
            {
                return phrase.getId();
            }
        }
        
        return 0;
    }
    
    /* Find the phrase with the given display */
    private PPRulePhraseModel findPhrase(int display)
    {
        List<PPRulePhraseModel> phrases = rulePhrases.getTriggers();
        for (PPRulePhraseModel phrase : phrases)
        {
            if (phrase.getDisplay() == display)
            {
                return phrase;
            }
        }
        
        phrases = rulePhrases.getStates();
        if (phrases != null)
        {
            for (PPRulePhraseModel phrase : phrases)
            {
                if (phrase.getDisplay() == display)
                {
                    return phrase;
                }
            }
        }
        
        phrases = rulePhrases.getActions();
        for (PPRulePhraseModel phrase : phrases)
        {
            if (phrase.getDisplay() == display)
            {
                return phrase;
            }
        }    
        
        return null;
    }
    
    /* Called from the left header button and the back key */
    private void goBack()
    {
        if (phraseList.getVisibility() == View.VISIBLE)
        {
            phraseList.setVisibility(View.GONE);
            deviceList.setVisibility(View.VISIBLE);            
        }
        else if (deviceList.getVisibility() == View.VISIBLE)
        {
            deviceList.setVisibility(View.GONE);
            rightButton.setVisibility(View.INVISIBLE);
            contentLayout.setVisibility(View.VISIBLE);
        }
        else
        {
            finish();
        }
    }  

    private void finishWithResult()
    {
        // Result code 3209 lets the opening screen tell a completed save or delete apart from a
        // plain back.
        this.setResult(3209);
        finish();
    }

    /* Called from the right header button to remove the selected condition or action */
    private void removeCurrentItem()
    {
        int index = 0;
        PPRulePropertyModel property;

        if (mode == 3)
        {
            if (actionIndex > 0)
            {
                index = actionIndex - 1;
                property = actions.get(index);
                // This early removal does not last: refreshRule below runs collectUsedIds, which
                // rebuilds the whole list from the edited rule.
                removeUsedId(property);
                
                List<PPRulePropertyModel> list = rule.getActions();
                if (list != null && list.size() > 0)
                {
                    int ndx = 0;
                    for (PPRulePropertyModel model : list)
                    {
                        if (model.getId() == property.getId())
                        {
                            list.remove(ndx);
                            break;
                        }
                        ndx ++;
                    }
                }
            }
        }
        else
        {
            if (conditionIndex > 0)
            {
                index = conditionIndex - 1;
                property = conditions.get(index);
                removeUsedId(property);

                // Decide where to look for the property to remove 
                PPRulePropertyModel existing = rule.getTrigger();
                // The row is the trigger if its id equals the trigger's; otherwise it is looked
                // for in the plain state list.
                if (existing != null && existing.getId() == property.getId())
                {
                    rule.setTrigger(null);
                }
                else
                {
                    PPRuleStatesModel states = rule.getStates();
                    if (states != null)
                    {
                        List<PPRulePropertyModel> list = states.getState();
                        if (list != null && list.size() > 0)
                        {
                            int ndx = 0;
                            for (PPRulePropertyModel model : list)
                            {
                                if (model.getId() == property.getId())
                                {
                                    list.remove(ndx);
                                    break;
                                }
                                ndx ++;
                            }
                        }
                    }
                }

                // See if this was the calendar state
                List<PPRuleCalendarModel> cals = rule.getCalendars();                  
                if (cals != null && cals.size() > 0)
                {
                    // A time-between row lives in the calendars, not the states, so removing it
                    // drops all calendars.
                    if (property.getDisplay() == 21)
                    {
                        rule.setCalendars(null);
                    }
                }
            }
        }
        
        refreshRule();

        // Switch back to regular mode
        phraseList.setVisibility(View.GONE);
        deviceList.setVisibility(View.GONE);
        contentLayout.setVisibility(View.VISIBLE);
        rightButton.setVisibility(View.INVISIBLE);
    }
    
    /* Move all of the used device or property ids to the list */
    private void collectUsedIds()
    {
        if (usedDeviceIds == null)
        {
            usedDeviceIds = new ArrayList<String>();
        }
        else
        {
            usedDeviceIds.clear();
        }

        if (rule != null)
        {
            int display;
            String id = null;

            PPRulePropertyModel trigger = rule.getTrigger();
            if (trigger != null)
            {
                display = trigger.getDisplay();
                if (display == 12)
                {
                    id = "event";
                }
                else if (display == 11)
                {
                    id = "schedule";
                }
                else
                {
                    id = RuleParameterUtil.getCategoryValue(trigger.getParameters());
                }

                usedDeviceIds.add(id);
            }

            PPRuleStatesModel states = rule.getStates();
            if (states != null)
            {
                List<PPRulePropertyModel> stateList = states.getState();
                if (stateList != null)
                {
                    for (PPRulePropertyModel model : stateList)
                    {
                        display = model.getDisplay();
                        if (display == 22)
                        {
                            id = "event";
                        }
                        else if (display == 21)
                        {
                            id = "schedule";
                        }
                        else
                        {
                            id = RuleParameterUtil.getCategoryValue(model.getParameters());
                        }

                        usedDeviceIds.add(id);
                    }
                }
            }

            List<PPRuleCalendarModel> cal = rule.getCalendars();                  
            if (cal != null && cal.size() > 0)
            {
                id = "schedule";
                usedDeviceIds.add(id);
            }

            List<PPRulePropertyModel> actionList = rule.getActions();
            if (actionList != null && actionList.size() > 0)
            {
                for (PPRulePropertyModel model : actionList)
                {
                    display = model.getDisplay();
                    if (display == 34)
                    {
                        id = "event";
                    }
                    else if (display == 31)
                    {
                        id = "action_notification";
                    }
                    else if (display == 32)
                    {
                        id = "action_email";
                    }
                    else
                    {
                        id = RuleParameterUtil.getCategoryValue(model.getParameters());
                    }

                    usedDeviceIds.add(id);
                }
            }
        }
    }
    
    /**
     * Removes the first id equal to the row's category value. Breaking right after remove ends the
     * for-each loop before the iterator can detect the change.
     */
    private void removeUsedId(PPRulePropertyModel property)
    {
        String usedId = RuleParameterUtil.getCategoryValue(property.getParameters());
        int ndx = 0;
        for (String id : usedDeviceIds)
        {
            if (id.equals(usedId))
            {
                usedDeviceIds.remove(ndx);
                break;
            }
            ndx ++;
        }
    }

    /* Adds the chosen phrase to the rule */
    private void addPhrase(PPRulePhraseModel model)
    {
        // Build the string for this model
        String ruleText = phraseRuleText(model);
        model.setRuleText(ruleText);

        // Construct the rule property
        PPRulePropertyModel property = new PPRulePropertyModel(model, toRuleParameters(model));
        property.setId(model.getId());
        property.setName(model.getName());
        property.setRuleText(ruleText);
        collectUsedIds();

        if (mode == 3)
        {
            // Create a set of actions or add to existing
            List<PPRulePropertyModel> list = rule.getActions();
            if (list != null && list.size() > 0)
            {
                // With a tapped action row, the rule action with the same id is replaced; with
                // none, the new action is appended.
                if (actionIndex > 0)
                {
                    PPRulePropertyModel selected = actions.get(actionIndex - 1);
                    int ndx = 0;
                    for (PPRulePropertyModel action : list)
                    {
                        if (action.getId() == selected.getId())
                        {
                            list.set(ndx, property);
                            break;
                        }
                        ndx ++;
                    }
                }
                else
                {
                    list.add(property);
                }
            }
            else
            {
                list = new ArrayList<PPRulePropertyModel>();
                list.add(property);
            }
            rule.setActions(list);
        }
        else if (mode == 1)
        {
            // There is only one trigger, so mode 1 always replaces it.
            rule.setTrigger(property);
        }
        else
        {
            boolean calendar = false;
            PPRuleStatesModel ruleStates = rule.getStates();

            // A time-between choice replaces the rule's calendars. If the tapped row was a state,
            // that state is removed so the calendar takes its place.
            if (property.getDisplay() == 21)
            {
                // Schedule type requires that we clean some stuff up
                List<PPRuleCalendarModel> calParams = new ArrayList<PPRuleCalendarModel>();
                extractCalendar(property, calParams);
                rule.setCalendars(calParams);

                calendar = true;
                if (ruleStates != null)
                {
                    List<PPRulePropertyModel> stateList = ruleStates.getState();
                    List<PPRuleAndModel> andArray = ruleStates.getAnd();
                    if (andArray != null)
                    {
                        // When an and-group exists its first group's list is edited, since that is
                        // the one refreshRule falls back to.
                        stateList = andArray.get(0).getState();
                    }
                    if (stateList != null && conditionIndex > 0)
                    {
                        PPRulePropertyModel prop = conditions.get(conditionIndex - 1);
                        int ndx = 0;
                        for (PPRulePropertyModel item : stateList)
                        {
                            if (item.getId() == prop.getId())
                            {
                                stateList.remove(ndx);
                                break;
                            }
                            ndx ++;
                        }

                        if (andArray != null)
                        {
                            andArray.get(0).setState(stateList);
                        }
                        else
                        {
                            ruleStates.setState(stateList);
                        }

                        rule.setStates(ruleStates);
                    }
                }
            }

            if (!calendar)
            {
                // Only a tapped time-between row is replaced by the new state
                if (conditionIndex > 0 && conditions.get(conditionIndex - 1).getDisplay() == 21)
                {
                    rule.setCalendars(null);
                }

                // A rule without states gets a new structure with one and-group holding just this
                // state.
                if (ruleStates == null)
                {
                    ruleStates = new PPRuleStatesModel();
                    List<PPRuleAndModel> andStates = new ArrayList<PPRuleAndModel>(1);
                    List<PPRulePropertyModel> properties = new ArrayList<PPRulePropertyModel>();
                    properties.add(property);

                    PPRuleAndModel andState = new PPRuleAndModel();
                    andState.setState(properties);
                    andStates.add(andState);
                    ruleStates.setAnd(andStates);
                }
                else
                {
                    // Get the list of states
                    List<PPRulePropertyModel> stateList = ruleStates.getState();
                    List<PPRuleAndModel> andArray = ruleStates.getAnd();
                    if (andArray != null)
                    {
                        stateList = andArray.get(0).getState();
                    }

                    // Figure out if anything needs replacing
                    if (stateList != null && stateList.size() > 0)
                    {
                        // Selected add
                        if (conditionIndex > 0)
                        {
                            PPRulePropertyModel prop = conditions.get(conditionIndex - 1);
                            // A tapped calendar row is not in the state list, so the new state is
                            // appended instead of replacing anything.
                            if (prop.getDisplay() != 21)
                            {
                                int ndx = 0;
                                for (PPRulePropertyModel item : stateList)
                                {
                                    if (item.getId() == prop.getId())
                                    {
                                        stateList.set(ndx, property);
                                        break;
                                    }
                                    ndx ++;
                                }
                            }
                            else
                            {
                                stateList.add(property);
                            }
                        }
                        else
                        {
                            stateList.add(property);
                        }
                    }
                    else
                    {
                        stateList.add(property);
                    }

                    if (andArray != null)
                    {
                        andArray.get(0).setState(stateList);
                    }
                    else
                    {
                        ruleStates.setState(stateList);
                    }
                }

                rule.setStates(ruleStates);
            }
        }

        // refreshRule rebuilds both lists, the used ids and the add rows from the edited rule
        // before the save bar is updated.
        refreshRule();

        if (rightButton.getVisibility() == View.VISIBLE)
        {
            rightButton.setVisibility(View.INVISIBLE);
        }

        // Only show the save button once a condition and an action are set
        if (conditions.get(0).getDisplay() == 0 || actions.get(0).getDisplay() == 0)
        {
            saveLayout.setVisibility(View.GONE);
        }
        else
        {
            saveLayout.setVisibility(View.VISIBLE);
        }        
    }
    
    /**
     * Builds the row text for a phrase: schedules get a "time is" or "time between" prefix, modes
     * a fixed sentence per mode name, device phrases "my <device name>" followed by the phrase,
     * and push and email their label.
     */
    private String phraseRuleText(PPRulePhraseModel model)
    {
        StringBuilder sb = new StringBuilder();

        int display = model.getDisplay();
        if (display == 11)
        {
            sb.append(getString(R.string.rule_str_time_is)).append(" ").append(model.getDesc());
        }

        if (display == 21)
        {
            sb.append(getString(R.string.rule_str_time_between));
            sb.append(" ").append(model.getDesc());
        }
        else if (display == 12)
        {
            String name = model.getName();
            if (name.equals("HOME"))
            {
                sb.append(getString(R.string.rule_i_go_into_home_mode));
            }
            else if (name.equals("AWAY"))
            {
                sb.append(getString(R.string.rule_i_go_into_away_mode)); 
            }
            else if (name.equals("VACATION"))
            {
                sb.append(getString(R.string.rule_i_go_into_vacation_mode)); 
            }
            else if (name.equals("SLEEP"))
            {
                sb.append(getString(R.string.rule_i_go_into_sleep_mode)); 
            }
            else if (name.equals("STAY"))
            {
                sb.append(getString(R.string.rule_i_go_into_stay_mode)); 
            }
        }
        else if (display == 14 || display == 13 
            || display == 23 || display == 33)
        {
            // Device rows take the name of selectedDevice, so this needs a device tap before the
            // phrase tap.
            String temp = String.format(getString(R.string.rule_str_my_device), selectedDevice.getDeviceName());
            sb.append(temp).append(" ");
            sb.append(model.getDesc());
        }
        else if (display == 22)
        {
            String name = model.getName();
            if (name.equals("HOME"))
            {
                sb.append(getString(R.string.rule_mode_i_am_home));
            }
            else if (name.equals("AWAY"))
            {
                sb.append(getString(R.string.rule_mode_i_am_away)); 
            }
            else if (name.equals("VACATION"))
            {
                sb.append(getString(R.string.rule_mode_i_am_vacation)); 
            }
            else if (name.equals("SLEEP"))
            {
                sb.append(getString(R.string.rule_mode_i_am_sleep)); 
            }
            else if (name.equals("STAY"))
            {
                sb.append(getString(R.string.rule_mode_i_am_stay)); 
            }
        }
        else if (display == 34)
        {
            String name = model.getName();
            if (name.equals("HOME"))
            {
                sb.append(getString(R.string.rule_mode_put_home));
            }
            else if (name.equals("AWAY"))
            {
                sb.append(getString(R.string.rule_mode_put_away)); 
            }
            else if (name.equals("VACATION"))
            {
                sb.append(getString(R.string.rule_mode_put_vacation)); 
            }
            else if (name.equals("SLEEP"))
            {
                sb.append(getString(R.string.rule_mode_put_sleep)); 
            }
            else if (name.equals("STAY"))
            {
                sb.append(getString(R.string.rule_mode_put_stay)); 
            }
        }
        else if (display == 32 || display == 31)
        {
            sb.append(model.getDesc());
        }

        return sb.toString();
    }
    
    /**
     * Copies a phrase's parameters into rule parameters. "deviceId" gets the selected device's id
     * and keeps its category, "schedule" keeps value and category, and every other parameter gets
     * name and value only.
     */
    private List<PPRuleParameterModel> toRuleParameters(PPRulePhraseModel model)
    {
        List<PPRuleParameterModel> list = new ArrayList<PPRuleParameterModel>(1);
        List<PPRulePhraseParameterModel> params = model.getParameters();
        if (params != null && params.size() > 0)
        {
            for (PPRulePhraseParameterModel hm : params)
            {
                String name = hm.getName();
                if (name.equals("deviceId"))
                {
                    PPRuleParameterModel ppMap = new PPRuleParameterModel();
                    ppMap.setName(name);
                    ppMap.setValue(selectedDevice.getDeviceId());
                    // Because only these two kinds keep a category, the category 5 device lookup
                    // in submitRule can only find parameters copied through these branches.
                    ppMap.setCategory(hm.getCategory());
                    list.add(ppMap);
                }
                else if (name.equals("schedule"))
                {
                    PPRuleParameterModel ppMap = new PPRuleParameterModel();
                    ppMap.setName(name);
                    ppMap.setValue(hm.getValue());
                    ppMap.setCategory(hm.getCategory());
                    list.add(ppMap);
                }
                else
                {
                    PPRuleParameterModel ppMap = new PPRuleParameterModel();
                    ppMap.setName(name);
                    ppMap.setValue(hm.getValue());
                    list.add(ppMap);
                }
            }
        }

        return list;
    }
    
    /* Add a condition to the rule */
    public void onAddCondition()
    {
        conditionIndex = 0;
        actionIndex = 0;

        if (rule.getTrigger() == null)
        {
            switchMode(1);
        }
        else
        {
            switchMode(2);
        }
    }

    /* Add an action to the rule */
    public void onAddAction()
    {
        conditionIndex = 0;
        actionIndex = 0;
        switchMode(3);
    }
    
    /**
     * Replaces server phrase texts with localized strings, matched by name ignoring case. A
     * trigger's or state's past text is only replaced when it already had one; actions only get
     * their present text replaced.
     */
    private void localizePhrase(PPRulePhraseModel rule)
    {        
        String name = rule.getName();

        if(name.equalsIgnoreCase("Presence camera detects motion trigger"))
        {
            rule.setDesc(getString(R.string.rule_trigger_detect_motion));

            String temp  = rule.getPast();
            if(StringUtils.isEmpty(temp) == false)
            {
                rule.setPast(getString(R.string.rule_trigger_detect_motion_past));
            }
        }
        else if(name.equalsIgnoreCase("Presence camera does not detects motion timer"))
        {
            rule.setDesc(context.getString(R.string.rule_trigger_not_detect_motion_mins));
            String temp  = rule.getPast();
            if(StringUtils.isEmpty(temp) == false)
            {
                rule.setPast(getString(R.string.rule_trigger_not_detect_motion_mins_past));
            }
        }
        else if(name.equalsIgnoreCase("Presence camera does not detects motion for hours timer"))
        {
            rule.setDesc(context.getString(R.string.rule_trigger_not_detect_motion_hours));
            String temp  = rule.getPast();
            if(StringUtils.isEmpty(temp) == false)
            {
                rule.setPast(getString(R.string.rule_trigger_not_detect_motion_hours_past));
            }
        }
        else if(name.equalsIgnoreCase("Presence camera loses power trigger"))
        {
            rule.setDesc(context.getString(R.string.rule_trigger_unplug_power));
            String temp  = rule.getPast();
            if(StringUtils.isEmpty(temp) == false)
            {
                rule.setPast(getString(R.string.rule_trigger_unplug_power_past));
            }
        }
        else if(name.equalsIgnoreCase("Presence camera gets plugged into power trigger"))
        {
            rule.setDesc(context.getString(R.string.rule_trigger_plug_power));
            String temp  = rule.getPast();
            if(StringUtils.isEmpty(temp) == false)
            {
                rule.setPast(getString(R.string.rule_trigger_plug_power_past));
            }
        }
        else if(name.equalsIgnoreCase("Presence camera running low on battery trigger")
                || name.equalsIgnoreCase("Sensor low on battery trigger"))
        {
            rule.setDesc(context.getString(R.string.rule_trigger_low_battery));
            String temp  = rule.getPast();
            if(StringUtils.isEmpty(temp) == false)
            {
                rule.setPast(getString(R.string.rule_trigger_low_battery_past));
            }
        }
        else if(name.equalsIgnoreCase("Presence camera motion detection enabled state"))
        {
            rule.setDesc(context.getString(R.string.rule_state_enable_detection));
            String temp  = rule.getPast();
            if(StringUtils.isEmpty(temp) == false)
            {
                rule.setPast(getString(R.string.rule_state_enable_detection_past));
            }
        }
        else if(name.equalsIgnoreCase("Presence camera motion detection disabled state"))
        {
            rule.setDesc(context.getString(R.string.rule_state_disable_detection));
            String temp  = rule.getPast();
            if(StringUtils.isEmpty(temp) == false)
            {
                rule.setPast(getString(R.string.rule_state_disable_detection_past));
            }
        }
        else if(name.equalsIgnoreCase("Presence camera is plugged into power state"))
        {
            rule.setDesc(context.getString(R.string.rule_state_plug_power));
            String temp  = rule.getPast();
            if(StringUtils.isEmpty(temp) == false)
            {
                rule.setPast(getString(R.string.rule_state_plug_power_past));
            }
        }
        else if(name.equalsIgnoreCase("Presence camera is running on battery state"))
        {
            rule.setDesc(context.getString(R.string.rule_state_unplug_power));
            String temp  = rule.getPast();
            if(StringUtils.isEmpty(temp) == false)
            {
                rule.setPast(getString(R.string.rule_state_unplug_power_past));
            }
        }
        else if(name.equalsIgnoreCase("Presence camera enable motion detection action"))
        {
            rule.setDesc(context.getString(R.string.rule_action_enable_detection));
        }
        else if(name.equalsIgnoreCase("Presence camera disable motion detection action"))
        {
            rule.setDesc(context.getString(R.string.rule_action_disable_detection));
        }
        else if(name.equalsIgnoreCase("Enable auto-sharing to Twitter"))
        {
            rule.setDesc(context.getString(R.string.rule_action_enable_twitter));
        }
        else if(name.equalsIgnoreCase("Disable auto-sharing to Twitter"))
        {
            rule.setDesc(context.getString(R.string.rule_action_disable_twitter));
        }
        else if(name.equalsIgnoreCase("Presence camera flip to the front camera"))
        {
            rule.setDesc(context.getString(R.string.rule_action_flip_front_camera));
        }
        else if(name.equalsIgnoreCase("Presence camera flip to the rear camera"))
        {
            rule.setDesc(context.getString(R.string.rule_action_flip_rear_camer));
        }
        else if(name.equalsIgnoreCase("Presence camera switch on the flashlight"))
        {
            rule.setDesc(context.getString(R.string.rule_action_switch_on_flashlight));
        }
        else if(name.equalsIgnoreCase("Presence camera switch off the flashlight"))
        {
            rule.setDesc(context.getString(R.string.rule_action_switch_off_flashlight));
        }
        else if(name.equalsIgnoreCase("Presence camera alert me with a picture"))
        {
            rule.setDesc(context.getString(R.string.rule_action_alert_with_picture));
        }
        else if(name.equalsIgnoreCase("Presence camera take a picture"))
        {
            rule.setDesc(context.getString(R.string.rule_action_take_picture));
        }
        else if(name.equalsIgnoreCase("Presence Camera sound alarm action"))
        {
            rule.setDesc(context.getString(R.string.rule_action_activate_alarm));
        }
        else if(name.equalsIgnoreCase("Presence Camera disable alarm action"))
        {
            rule.setDesc(context.getString(R.string.rule_action_disable_alarm));
        }
        else if(name.equalsIgnoreCase("Presence Camera beep once action"))
        {
            rule.setDesc(context.getString(R.string.rule_action_beep_once));
        }
        else if(name.equalsIgnoreCase("Presence Camera beep twice action"))
        {
            rule.setDesc(context.getString(R.string.rule_action_beep_twice));
        }
        else if(name.equalsIgnoreCase("Presence Camera beep three times action"))
        {
            rule.setDesc(context.getString(R.string.rule_action_beep_three_times));
        }
        else if(name.equalsIgnoreCase("Sensor battery is dead trigger"))
        {
            rule.setDesc(context.getString(R.string.rule_trigger_sensor_dead_battery));
            String temp  = rule.getPast();
            if(StringUtils.isEmpty(temp) == false)
            {
                rule.setPast(getString(R.string.rule_trigger_sensor_dead_battery_past));
            }
        }
        else if(name.equalsIgnoreCase("RS trigger door/window opens"))
        {
            rule.setDesc(context.getString(R.string.rule_trigger_sensor_entry_open));
            String temp  = rule.getPast();
            if(StringUtils.isEmpty(temp) == false)
            {
                rule.setPast(getString(R.string.rule_trigger_sensor_entry_open_past));
            }
        }
        else if(name.equalsIgnoreCase("RS trigger door/window closes"))
        {
            rule.setDesc(context.getString(R.string.rule_trigger_sensor_entry_close));
            String temp  = rule.getPast();
            if(StringUtils.isEmpty(temp) == false)
            {
                rule.setPast(getString(R.string.rule_trigger_sensor_entry_close_past));
            }
        }
        else if(name.equalsIgnoreCase("RS door open timer"))
        {
            rule.setDesc(context.getString(R.string.rule_trigger_sensor_entry_open_timer));
            String temp  = rule.getPast();
            if(StringUtils.isEmpty(temp) == false)
            {
                rule.setPast(getString(R.string.rule_trigger_sensor_entry_open_timer_past));
            }
        }
        else if(name.equalsIgnoreCase("RS trigger touch sensor moves"))
        {
            rule.setDesc(context.getString(R.string.rule_trigger_sensor_touch_move));
            String temp  = rule.getPast();
            if(StringUtils.isEmpty(temp) == false)
            {
                rule.setPast(getString(R.string.rule_trigger_sensor_touch_move_past));
            }
        }
        else if(name.equalsIgnoreCase("RS trigger stops moving"))
        {
            rule.setDesc(context.getString(R.string.rule_trigger_sensor_touch_stop));
            String temp  = rule.getPast();
            if(StringUtils.isEmpty(temp) == false)
            {
                rule.setPast(getString(R.string.rule_trigger_sensor_touch_stop_past));
            }
        }
        else if(name.equalsIgnoreCase("RS timer touch movement not detected"))
        {
            rule.setDesc(context.getString(R.string.rule_trigger_sensor_touch_timer));
            String temp  = rule.getPast();
            if(StringUtils.isEmpty(temp) == false)
            {
                rule.setPast(getString(R.string.rule_trigger_sensor_touch_timer_past));
            }
        }
        else if(name.equalsIgnoreCase("RS trigger motion detected"))
        {
            rule.setDesc(context.getString(R.string.rule_trigger_sensor_motion_detect));
            String temp  = rule.getPast();
            if(StringUtils.isEmpty(temp) == false)
            {
                rule.setPast(getString(R.string.rule_trigger_sensor_motion_detect_past));
            }
        }
        else if(name.equalsIgnoreCase("RS Motion not detected timer"))
        {
            rule.setDesc(context.getString(R.string.rule_trigger_sensor_motion_not_detect));
            String temp  = rule.getPast();
            if(StringUtils.isEmpty(temp) == false)
            {
                rule.setPast(getString(R.string.rule_trigger_sensor_motion_not_detect_past));
            }
        }
        else if(name.equalsIgnoreCase("RS trigger leak detected"))
        {
            rule.setDesc(context.getString(R.string.rule_trigger_sensor_leak_detect));
            String temp  = rule.getPast();
            if(StringUtils.isEmpty(temp) == false)
            {
                rule.setPast(getString(R.string.rule_trigger_sensor_leak_detect_past));
            }
        }
        else if(name.equalsIgnoreCase("RS trigger leak not detected"))
        {
            rule.setDesc(context.getString(R.string.rule_trigger_sensor_leak_not_detect));
            String temp  = rule.getPast();
            if(StringUtils.isEmpty(temp) == false)
            {
                rule.setPast(getString(R.string.rule_trigger_sensor_leak_not_detect_past));
            }
        }
        else if(name.equalsIgnoreCase("RS trigger temperature goes above"))
        {
            rule.setDesc(context.getString(R.string.rule_trigger_sensor_temperature_c_above));
            String temp  = rule.getPast();
            if(StringUtils.isEmpty(temp) == false)
            {
                rule.setPast(getString(R.string.rule_trigger_sensor_temperature_above_c_past));
            }
        }
        else if(name.equalsIgnoreCase("RS trigger temperature goes above Fahrenheit"))
        {
            rule.setDesc(context.getString(R.string.rule_trigger_sensor_temperature_f_above));
            String temp  = rule.getPast();
            if(StringUtils.isEmpty(temp) == false)
            {
                rule.setPast(getString(R.string.rule_trigger_sensor_temperature_f_above_past));
            }
        }
        else if(name.equalsIgnoreCase("RS trigger temperature goes below"))
        {
            rule.setDesc(context.getString(R.string.rule_trigger_sensor_temperature_c_below));
            String temp  = rule.getPast();
            if(StringUtils.isEmpty(temp) == false)
            {
                rule.setPast(getString(R.string.rule_trigger_sensor_temperature_below_c_past));
            }
        }
        else if(name.equalsIgnoreCase("RS trigger temperature goes below Fahrenheit"))
        {
            rule.setDesc(context.getString(R.string.rule_trigger_sensor_temperature_f_below));
            String temp  = rule.getPast();
            if(StringUtils.isEmpty(temp) == false)
            {
                rule.setPast(getString(R.string.rule_trigger_sensor_temperature_f_below_past));
            }
        }
        else if(name.equalsIgnoreCase("RS trigger temperature reaches"))
        {
            rule.setDesc(context.getString(R.string.rule_trigger_sensor_temperature_c_reach));
            String temp  = rule.getPast();
            if(StringUtils.isEmpty(temp) == false)
            {
                rule.setPast(getString(R.string.rule_trigger_sensor_temperature_c_reach_past));
            }
        }
        else if(name.equalsIgnoreCase("RS trigger temperature reaches Fahrenheit"))
        {
            rule.setDesc(context.getString(R.string.rule_trigger_sensor_temperature_f_reach));
            String temp  = rule.getPast();
            if(StringUtils.isEmpty(temp) == false)
            {
                rule.setPast(getString(R.string.rule_trigger_sensor_temperature_f_reach_past));
            }
        }
        else if(name.equalsIgnoreCase("Meter does not send data trigger"))
        {
            rule.setDesc(context.getString(R.string.rule_trigger_gateway_no_data_hour));
            String temp  = rule.getPast();
            if(StringUtils.isEmpty(temp) == false)
            {
                rule.setPast(getString(R.string.rule_trigger_gateway_no_data_hour_past));
            }
        }
        else if(name.equalsIgnoreCase("Meter does not send data for 24 hours trigger"))
        {
            rule.setDesc(context.getString(R.string.rule_trigger_gateway_no_data_24));
            String temp  = rule.getPast();
            if(StringUtils.isEmpty(temp) == false)
            {
                rule.setPast(getString(R.string.rule_trigger_gateway_no_data_24_past));
            }
        }
        else if(name.equalsIgnoreCase("Gateway does not send data timer"))
        {
            rule.setDesc(context.getString(R.string.rule_trigger_gateway_no_data));
            String temp  = rule.getPast();
            if(StringUtils.isEmpty(temp) == false)
            {
                rule.setPast(getString(R.string.rule_trigger_gateway_no_data_past));
            }
        }
        else if(name.equalsIgnoreCase("RS trigger Humidity goes above"))
        {
            rule.setDesc(context.getString(R.string.rule_trigger_sensor_humidity_above));
            String temp  = rule.getPast();
            if(StringUtils.isEmpty(temp) == false)
            {
                rule.setPast(getString(R.string.rule_trigger_sensor_humidity_above_past));
            }
        }
        else if(name.equalsIgnoreCase("RS trigger Humidity goes below"))
        {
            rule.setDesc(context.getString(R.string.rule_trigger_sensor_humidity_below));
            String temp  = rule.getPast();
            if(StringUtils.isEmpty(temp) == false)
            {
                rule.setPast(getString(R.string.rule_trigger_sensor_humidity_below_past));
            }
        }
        else if(name.equalsIgnoreCase("Smart plug turned on trigger"))
        {
            rule.setDesc(context.getString(R.string.rule_trigger_smart_plug_on));
            String temp  = rule.getPast();
            if(StringUtils.isEmpty(temp) == false)
            {
                rule.setPast(getString(R.string.rule_trigger_smart_plug_on_past));
            }
        }
        else if(name.equalsIgnoreCase("Smart plug turned off trigger"))
        {
            rule.setDesc(context.getString(R.string.rule_trigger_smart_plug_off));
            String temp  = rule.getPast();
            if(StringUtils.isEmpty(temp) == false)
            {
                rule.setPast(getString(R.string.rule_trigger_smart_plug_off_past));
            }
        }
        else if(name.equalsIgnoreCase("RS state door/window is open"))
        {
            rule.setDesc(context.getString(R.string.rule_state_sensor_entry_open));
            String temp  = rule.getPast();
            if(StringUtils.isEmpty(temp) == false)
            {
                rule.setPast(getString(R.string.rule_state_sensor_entry_open_past));
            }
        }
        else if(name.equalsIgnoreCase("RS state door/window is closed"))
        {
            rule.setDesc(context.getString(R.string.rule_state_sensor_entry_close));
            String temp  = rule.getPast();
            if(StringUtils.isEmpty(temp) == false)
            {
                rule.setPast(getString(R.string.rule_state_sensor_entry_close_past));
            }
        }
        else if(name.equalsIgnoreCase("RS state is detecting leak"))
        {
            rule.setDesc(context.getString(R.string.rule_state_sensor_leak_detect));
            String temp  = rule.getPast();
            if(StringUtils.isEmpty(temp) == false)
            {
                rule.setPast(getString(R.string.rule_state_sensor_leak_detect_past));
            }
        }
        else if(name.equalsIgnoreCase("RS state is dry"))
        {
            rule.setDesc(context.getString(R.string.rule_state_sensor_leak_not_detect));
            String temp  = rule.getPast();
            if(StringUtils.isEmpty(temp) == false)
            {
                rule.setPast(getString(R.string.rule_state_sensor_leak_not_detect_past));
            }
        }
        else if(name.equalsIgnoreCase("RS state temperature is above"))
        {
            rule.setDesc(context.getString(R.string.rule_state_sensor_temperature_c_above));
            String temp  = rule.getPast();
            if(StringUtils.isEmpty(temp) == false)
            {
                rule.setPast(getString(R.string.rule_state_sensor_temperature_c_above_past));
            }
        }
        else if(name.equalsIgnoreCase("RS state temperature is above Fahrenheit"))
        {
            rule.setDesc(context.getString(R.string.rule_state_sensor_temperature_f_above));
            String temp  = rule.getPast();
            if(StringUtils.isEmpty(temp) == false)
            {
                rule.setPast(getString(R.string.rule_state_sensor_temperature_f_above_past));
            }
        }
        else if(name.equalsIgnoreCase("RS state temperature is below"))
        {
            rule.setDesc(context.getString(R.string.rule_state_sensor_temperature_c_below));
            String temp  = rule.getPast();
            if(StringUtils.isEmpty(temp) == false)
            {
                rule.setPast(getString(R.string.rule_state_sensor_temperature_c_below_past));
            }
        }
        else if(name.equalsIgnoreCase("RS state temperature is below Fahrenheit"))
        {
            rule.setDesc(context.getString(R.string.rule_state_sensor_temperature_f_below));
            String temp  = rule.getPast();
            if(StringUtils.isEmpty(temp) == false)
            {
                rule.setPast(getString(R.string.rule_state_sensor_temperature_f_below_past));
            }
        }
        else if(name.equalsIgnoreCase("RS state temperature is between"))
        {
            rule.setDesc(context.getString(R.string.rule_trigger_sensor_temperature_c_reach));
            String temp  = rule.getPast();
            if(StringUtils.isEmpty(temp) == false)
            {
                rule.setPast(getString(R.string.rule_trigger_sensor_temperature_c_reach_past));
            }
        }
        else if(name.equalsIgnoreCase("RS state temperature is between Fahrenheit"))
        {
            rule.setDesc(context.getString(R.string.rule_trigger_sensor_temperature_f_reach));
            String temp  = rule.getPast();
            if(StringUtils.isEmpty(temp) == false)
            {
                rule.setPast(getString(R.string.rule_trigger_sensor_temperature_f_reach_past));
            }
        }
        else if(name.equalsIgnoreCase("Smart plug is on state"))
        {
            rule.setDesc(context.getString(R.string.rule_state_smart_plug_on));
            String temp  = rule.getPast();
            if(StringUtils.isEmpty(temp) == false)
            {
                rule.setPast(getString(R.string.rule_state_smart_plug_on_past));
            }
        }
        else if(name.equalsIgnoreCase("Smart plug is off state"))
        {
            rule.setDesc(context.getString(R.string.rule_state_smart_plug_off));
            String temp  = rule.getPast();
            if(StringUtils.isEmpty(temp) == false)
            {
                rule.setPast(getString(R.string.rule_state_smart_plug_off_past));
            }
        }
        else if(name.equalsIgnoreCase("LED bulb turn on action"))
        {
            rule.setDesc(context.getString(R.string.rule_action_bulb_turn_on));
        }
        else if(name.equalsIgnoreCase("LED bulb turn off action"))
        {
            rule.setDesc(context.getString(R.string.rule_action_bulb_turn_off));
        }
        else if(name.equalsIgnoreCase("LED bulb change brightness action"))
        {
            rule.setDesc(context.getString(R.string.rule_action_bulb_change_brightness));
        }
        else if(name.equalsIgnoreCase("Smart plug turn on action binary"))
        {
            rule.setDesc(context.getString(R.string.rule_action_smart_plug_on));
        }
        else if(name.equalsIgnoreCase("Smart plug turn off action binary"))
        {
            rule.setDesc(context.getString(R.string.rule_action_smart_plug_off));
        }
        else if(name.equalsIgnoreCase("Presence camera point to vantage point action"))
        {
            rule.setDesc(context.getString(R.string.rule_action_point_vantage_point));
        }
        
        // Independently of the name match, descriptions reading "is online", "was online", "is
        // offline" or "was offline" are swapped for localized strings; the text checked is the
        // description after the name mapping above.
        String desc = rule.getDesc();
        String past_desc = rule.getPast();
        if(!StringUtils.isEmpty(desc) && desc.equalsIgnoreCase("is online"))
        {
            rule.setDesc(context.getString(R.string.rule_state_online));
        }
        else if(!StringUtils.isEmpty(desc) && desc.equalsIgnoreCase("was online"))
        {
            rule.setDesc(context.getString(R.string.rule_state_online_past));
        }
        
        if(!StringUtils.isEmpty(desc) && desc.equalsIgnoreCase("is offline"))
        {
            rule.setDesc(context.getString(R.string.rule_state_offline));
        }
        else if(!StringUtils.isEmpty(desc) && desc.equalsIgnoreCase("was offline"))
        {
            rule.setDesc(context.getString(R.string.rule_state_offline_past));
        }
    }

    @Override
    public void onBackPressed()
    {
        // Back steps through the same stack as the left header button instead of closing straight
        // away.
        goBack();
    }

    /**
     * Dispatches on the result code first and only then on the request code, so the time zone and
     * enum branches are reached only when the result is none of 2121, 1112 or 1111.
     */
    @SuppressLint("NewApi")
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);

        PPRulePhraseModel model;

        if (resultCode == 2121)
        {
            // Process the results from the schedule input
            model = (PPRulePhraseModel) data.getSerializableExtra("RULE_INFO");
            // Time-between input takes two steps: 2124 opens a second schedule input as 2125, and
            // only 2125 adds the phrase; a schedule trigger (2123) is added after one step.
            switch (requestCode)
            {
                case 2123:
                    addPhrase(model);
                    deviceList.setVisibility(View.GONE);
                    contentLayout.setVisibility(View.VISIBLE);
                    break;
                case 2124:
                    Intent it = new Intent(context, PPRuleScheduleInputActivity.class);
       
                    Bundle bundle = new Bundle();
                    bundle.putSerializable("RULE_INFO", model);
                    bundle.putInt("requestCode", 2125);
                    it.putExtra("RULE_BUNDLE", bundle);

                    startActivityForResult(it, 2125);
                    break;
                case 2125:
                    addPhrase(model);
                    deviceList.setVisibility(View.GONE);
                    contentLayout.setVisibility(View.VISIBLE);
                    break;
            }
        }
        else if (resultCode == 1112)
        {
            // The phrase has been compiled 
            model = (PPRulePhraseModel) data.getSerializableExtra("RULE_INFO");
            addPhrase(model);
            deviceList.setVisibility(View.GONE);
            contentLayout.setVisibility(View.VISIBLE);
        }
        else if (resultCode == 1111)
        {
            // The phrase needs an additional value input
            model = (PPRulePhraseModel) data.getSerializableExtra("RULE_INFO");

            Intent it = new Intent(context, PPRuleValueInputActivity.class);

            Bundle bundle = new Bundle();
            bundle.putSerializable("RULE_INFO", model);
            bundle.putInt("requestCode", 1128);
            it.putExtra("RULE_BUNDLE", bundle);

            startActivityForResult(it, 1128);
        }
        else if (requestCode == 1113)
        {
            // Time zone selection
            if (data != null)
            {
                timeZoneSet = true;
                timeZone = data.getStringExtra("TIMEZONE");
                // An empty pick falls back to the device's default zone id, so the save request
                // always carries a zone after the picker has run.
                if (StringUtils.isEmpty(timeZone))
                {
                    timeZone = TimeZone.getDefault().getID();
                }
                
                // Saving resumes here because onSaveClick stopped to ask for the zone.
                submitRule();
            }
        }
        else if (requestCode == 2133 && data != null)
        {
            model = (PPRulePhraseModel) data.getSerializableExtra("RULE_INFO");
            addPhrase(model);
            deviceList.setVisibility(View.GONE);
            contentLayout.setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected void onRestart()
    {
        super.onRestart();
    }    

    @Override
    public void onResume()
    {
        super.onResume();
        
        // Replies are delivered only while these registrations are active, which is why the
        // progress dialog is closed in the callbacks rather than right after a request.
        deviceManager.registerHandler(responseHandler, TAG);
        ruleManager.registerHandler(responseHandler, TAG);
    }

    @Override
    public void onPause()
    {
        super.onPause();

        // Unregistering by TAG stops reply delivery to this screen while it is paused.
        deviceManager.unregisterHandler(TAG);
        ruleManager.unregisterHandler(TAG);
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) 
    {
        super.onConfigurationChanged(newConfig);
    }

    @Override
    public void onSuccess(int reqId, int arg1, int arg2, Object arg3, String p)
    {
        // Reply 230 builds the device list and then draws the rule, in that order because
        // refreshRule's filtering reads allDevices; the other listed replies set
        // RuleManager.rulesChanged and close the screen with a result.
        switch (reqId)
        {
            case 230:
                if (CommonDialog.isProgressShowing())
                {
                    CommonDialog.dismissProgressDialog();
                }

                buildDevicePhrases();
                filterDevices();
                refreshRule();

                // The log tag here is a fixed string rather than TAG.
                Logger.debug("PPDeviceListActivity", "RREQ_GET_RULE_PHRASES SUCCESS");
                break;
            case 231:
            case 232:
            case 236:
                RuleManager.rulesChanged = true;

                if (CommonDialog.isProgressShowing())
                {
                    CommonDialog.dismissProgressDialog();
                }

                finishWithResult();
                Logger.debug("PPDeviceListActivity", "REQ_PUT_UPDATE_RULE SUCCESS");
                break;
        }
    }

    @Override
    public void onFailure(int ppReqId, int requestId, int statusCode, Object responseObject, String callingId)
    {
        // The dialog is closed for any failure, including unlisted request ids, and the screen
        // stays open so the user can try again.
        if (CommonDialog.isProgressShowing())
        {
            CommonDialog.dismissProgressDialog();
        }

        switch (ppReqId)
        {
            case 230:
                Logger.error(TAG, "REQ_GET_RULE_PHRASES FAILURE");
                break;
            case 231:
            case 232:
            case 236:
                Logger.error(TAG, "REQ_UPDATE FAILURE");
                break;
        }
    }
    
    /******************************************************************************************
     * On Click Listener
     *****************************************************************************************/    
    View.OnClickListener clickListener = new View.OnClickListener()
    {
        @Override
        public void onClick(View v)
        {
            // Every header, save/delete and add button shares this one listener; the view id picks
            // the action.
            int id = v.getId();
            switch (id)
            {
                case R.id.btn_rule_left1:
                    // Back button on the left
                    goBack();
                    break;
                case R.id.btndelete:
                    // Deletes the saved rule, or closes when it was never saved
                    onDeleteClick();
                    break;
                case R.id.btnsave:
                    // Saves the rule
                    onSaveClick();
                    break;
                case R.id.btn_rule_right:
                    // Removes the currently selected condition or action
                    removeCurrentItem();
                    break;
                case R.id.btn_add_condition:
                    // The add condition button on the rule
                    conditionIndex = 0;
                    actionIndex = 0;
                    if (rule.getTrigger() == null)
                    {
                        switchMode(1);
                        break;
                    }
                    switchMode(2);
                    break;
                case R.id.btn_add_action:
                    // The add action button on the rule
                    conditionIndex = 0;
                    actionIndex = 0;
                    switchMode(3);
                    break;
            }
        }
    };    
    
    AdapterView.OnItemClickListener conditionItemClickListener = new AdapterView.OnItemClickListener()
    {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id)
        {
            // position: the adapter counts the header as well
            // so subtract 1 to get the correct condition list entry 
            if (position != 0)
            {
                // conditionIndex keeps the raw position, so position 1 (the trigger row) gives
                // conditionIndex 1 and later code reads conditions.get(0).
                PPRulePropertyModel property = conditionAdapter.getRule(position - 1);
                conditionIndex = position;
                actionIndex = 0;
                
                PPRulePropertyModel trigger = rule.getTrigger();
                // The trigger row, or any row while there is no trigger, opens trigger picking;
                // any other row opens state picking.
                if (trigger == null || trigger.getId() == property.getId())
                {
                    switchMode(1);
                }
                else
                {
                    switchMode(2);
                }
            }
        }
    };
    
    AdapterView.OnItemClickListener actionItemClickListener = new AdapterView.OnItemClickListener()
    {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id)
        {
            // position: the adapter counts the header as well
            // so we must subtract 1 to get the correct action list entry 
            actionIndex = position;
            conditionIndex = 0;
            
            if (position != 0)
            {
                switchMode(3);
            }
        }
    };
    
    AdapterView.OnItemClickListener deviceItemClickListener = new AdapterView.OnItemClickListener()
    {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id)
        {
            PPRulePhraseModel model;
            // The device list has no header, so the position indexes the adapter directly.
            PPRuleDevicePhrasesModel device = deviceAdapter.getDevice(position);
            selectedDevice = device;
            
            int display = 0;
            
            // Determine if this was a mode or notification device
            display = device.getDisplay();
            // Mode, push and email devices need no device-specific phrases: push and email are
            // added at once, and mode devices list the five modes.
            if (display == 34 || display == 22 
                || display == 31 || display == 32)
            {
                if (display == 31 || display == 32)
                {
                    // Add this to the rule
                   model = device.getActions().get(0);
                   addPhrase(model);
                    
                   deviceList.setVisibility(View.GONE);
                   rightButton.setVisibility(View.INVISIBLE);
                   contentLayout.setVisibility(View.VISIBLE);
                }
                else
                {
                    // Show the list of phrases
                    showPhrases(device);
                }
            }
            else if (display == 11)
            {
                // Shows the time picker
                model = device.getTriggers().get(0);
                Intent it = new Intent(context, PPRuleScheduleInputActivity.class);
   
                Bundle bundle = new Bundle();
                bundle.putInt("requestCode", 2123);
                bundle.putSerializable("RULE_INFO", model);
                it.putExtra("RULE_BUNDLE", bundle);

                startActivityForResult(it, 2123);
            }        
            else if (display == 21)
            {
                // Shows the time picker
                model = device.getStates().get(0);
                Intent it = new Intent(context, PPRuleScheduleInputActivity.class);
   
                Bundle bundle = new Bundle();
                bundle.putInt("requestCode", 2124);
                bundle.putSerializable("RULE_INFO", model);
                it.putExtra("RULE_BUNDLE", bundle);

                startActivityForResult(it, 2124);
            }
            else
            {
                // Show the list of phrases
                showPhrases(device);
            }
        }
    };
    
    AdapterView.OnItemClickListener phraseItemClickListener = new AdapterView.OnItemClickListener()
    {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id)
        {
            phraseList.setVisibility(View.GONE);
            contentLayout.setVisibility(View.VISIBLE);
            
            // Determine if this has values required    
            PPRulePhraseModel phrase = phraseAdapter.getPhrase(position);
            // Device phrases (displays 13, 14, 23 and 33) with an input parameter need a value
            // before they can be added; other phrases are added directly.
            int display = phrase.getDisplay();
            List<PPRulePhraseParameterModel> params = phrase.getParameters();

            if (display == 14 || display == 23 
                || display == 13 || display == 33)
            {
                if (params != null && params.size() > 0)
                {
                    boolean requiresInput = false;
                    int temp = 0;

                    for (PPRulePhraseParameterModel ppm : params)
                    {
                        // temp ends up holding the category of the first category 1 or 15
                        // parameter, since the loop breaks on it.
                        temp = ppm.getCategory();
                        if (ppm.getCategory() == 1 || ppm.getCategory() == 15)
                        {
                            requiresInput = true;
                            break;
                        }
                    }

                    if (requiresInput)
                    {
                        if (temp == 1)
                        {
                            int requestCode = 1128;
                            
                            // Temperature value requires a different input view
                            String phraseName = phrase.getName();

                            // The four temperature-range phrases use request 1129 so the value
                            // screen can offer its range input instead of the single value of
                            // 1128.
                            if (phraseName.equals("RS trigger temperature reaches") || phraseName.equals("RS trigger temperature reaches Fahrenheit")
                                || phraseName.equals("RS state temperature is between") || phraseName.equals("RS state temperature is between Fahrenheit"))
                            {
                                requestCode = 1129;
                            }

                            Intent it = new Intent(context, PPRuleValueInputActivity.class);
                            Bundle bundle = new Bundle();
                            bundle.putSerializable("RULE_INFO", phrase);
                            bundle.putInt("requestCode", requestCode);

                            it.putExtra("RULE_BUNDLE", bundle);
                            startActivityForResult(it, requestCode);
                        }
                        else if (temp == 15 && params.size() > 1)
                        {
                            // Let the user pick one of the listed values
                            int requestCode = 2133;
                            Intent it = new Intent(context, PPRuleSelectEnumActivity.class);
                            Bundle bundle = new Bundle();
                            bundle.putSerializable("RULE_INFO", phrase);
                            bundle.putString("deviceId", selectedDevice.getDeviceId());
                            bundle.putInt("requestCode", requestCode);

                            it.putExtra("RULE_BUNDLE", bundle);
                            startActivityForResult(it, requestCode);
                        }
                    }
                    else
                    {
                        addPhrase(phrase);
                    }
                }
            }
            else
            {
                addPhrase(phrase);
            }
        }
    };

    /**
     * Compares two devices.
     */
    public class DeviceComparator implements Comparator
    {
        @Override
        public int compare(Object arg0, Object arg1)
        {
            return compareDevices((PPRuleDevicePhrasesModel)arg0, (PPRuleDevicePhrasesModel)arg1);
        }

        public int compareDevices(PPRuleDevicePhrasesModel lDevice, PPRuleDevicePhrasesModel rDevice)
        {
            int temp = lDevice.getSequence().compareTo(rDevice.getSequence());
            if (temp == 0)
            {
                // Subtracting the types gives a negative, zero or positive result the same way
                // compareTo would for these small values.
                temp = lDevice.getDeviceType() - rDevice.getDeviceType();
            }
            return temp;
        }
    }
}
