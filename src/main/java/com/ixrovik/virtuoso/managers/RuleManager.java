package com.ixrovik.virtuoso.managers;

import android.os.Handler;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.ixrovik.innogy.R;
import com.ixrovik.presencepro.util.CronFormatter;
import com.ixrovik.presencepro.util.RuleDisplayText;
import com.ixrovik.presencepro.util.RuleParameterUtil;
import com.ixrovik.presencepro.util.StringUtils;
import com.ixrovik.virtuoso.listeners.ResponseListener;
import com.ixrovik.virtuoso.models.rules.PPRuleCalendarModel;
import com.ixrovik.virtuoso.models.rules.PPRuleGetPhrasesModel;
import com.ixrovik.virtuoso.models.rules.PPRuleModel;
import com.ixrovik.virtuoso.models.rules.PPRuleParameterModel;
import com.ixrovik.virtuoso.models.rules.PPRulePropertyModel;
import com.ixrovik.virtuoso.models.rules.PPRuleStatesModel;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * {@link RuleManager}
 * The service class to manage communication with controller about the rules of the location:
 * the phrases rules are built from (230), the rules (234), creating (231), updating (236),
 * deleting (232) and switching them on or off (233).
 *
 * The rules are kept in one list; every change the server confirms is applied to it, and the
 * groups the screens show ("01" time, "02" phone, "03" email, "04" in a mode, "05" mode change,
 * "06" set a mode, and one group per device id) are rebuilt from it.
 */
public class RuleManager extends BaseService implements ResponseListener {

    private static final String TAG = RuleManager.class.getSimpleName();
    private static RuleManager instance = null;

    /**
     * True until the rules have been fetched; the rule list renders from the cache only when it
     * is false.
     */
    public static boolean refreshRequired = true;

    /**
     * Set by the rule editor once a rule was created, updated or deleted.
     */
    public static boolean rulesChanged = false;

    /**
     * True while a rules request is out.
     */
    public boolean loading = false;

    private List<PPRuleModel> rules = null;
    private PPRuleGetPhrasesModel rulePhrases = null;
    /** Null until the rules have been grouped the first time. */
    private Map<String, List<PPRuleModel>> ruleGroups = null;
    private String selectedDeviceId = null;

    /**
     * Creates a new {@link RuleManager} instance with response callback
     */
    private RuleManager() {

        this.initModels();
    }

    public static RuleManager getInstance() {
        synchronized (RuleManager.class) {
            if (instance == null) {
                instance = new RuleManager();
            }
        }
        return instance;
    }

    public static void init() {
        getInstance();
    }

    /**
     * Drops the pending requests and the cached rules; the next getInstance() starts afresh.
     */
    public static void clear() {
        synchronized (RuleManager.class) {
            if (instance != null) {
                instance.stop();
                instance = null;
            }
            refreshRequired = true;
        }
    }

    /**
     * Start the service and creates the models
     */
    private void initModels() {
        this.start(this);
        rules = new ArrayList<PPRuleModel>();
        rulePhrases = new PPRuleGetPhrasesModel();
    }

    @Override
    public void onSuccess(int what, int arg1, int arg2, Object obj, String tag) {
        // The parsers have already applied the reply to the rule list; the texts and groups
        // follow it.
        switch (what) {
            case 234:
                loading = false;
                // falls through
            case 231:
            case 232:
            case 233:
            case 236:
                describeRules();
                updateRuleGroups();
                break;
        }
        dispatchResult(what, arg1, arg2, obj, tag);
    }

    @Override
    public void onFailure(int what, int arg1, int arg2, Object obj, String tag) {
        if (what == 234) {
            loading = false;
        }
        dispatchResult(what, arg1, arg2, obj, tag);
    }

    public void addListener(final Handler handler, final String keyTag) {
        registerHandler(handler, keyTag);
    }

    public void register(final Handler handler, final String keyTag) {
        registerHandler(handler, keyTag);
    }

    public void removeListener(final String keyTag) {
        unregisterHandler(keyTag);
    }

    public void unregister(final String keyTag) {
        unregisterHandler(keyTag);
    }

    /**
     * Request the rules of the location
     *
     * @param keyTag  a string of custom id for the handler
     * @param details true to get each rule's trigger, states and actions as well
     */
    public void requestRules(final String keyTag, boolean details) {

        JSONObject jsonObj = new JSONObject();
        jsonObj.put("details", details);
        jsonObj.put("TAG", keyTag);

        loading = true;
        client.fetch(234, jsonObj, rules);
    }

    public void fetchRules(final String keyTag, boolean details) {
        requestRules(keyTag, details);
    }

    /**
     * Request the phrases rules are made of: the triggers, states and actions the devices of the
     * location offer
     *
     * @param keyTag a string of custom id for the handler
     */
    public void requestRulePhrases(final String keyTag) {

        JSONObject jsonObj = new JSONObject();
        jsonObj.put("TAG", keyTag);

        client.fetch(230, jsonObj, rulePhrases);
    }

    /**
     * Creates a rule
     *
     * @param keyTag a string of custom id for the handler
     * @param rule   the rule request JSON, {"rule": …}
     */
    public void createRule(final String keyTag, StringBuilder rule) {

        JSONObject jsonObj = JSON.parseObject(rule.toString());
        jsonObj.put("TAG", keyTag);

        client.sendPost(231, jsonObj, rules);
    }

    /**
     * Updates a rule
     *
     * @param keyTag a string of custom id for the handler
     * @param ruleId the id of the rule
     * @param rule   the rule request JSON, {"rule": …}
     */
    public void updateRule(final String keyTag, int ruleId, StringBuilder rule) {

        JSONObject jsonObj = JSON.parseObject(rule.toString());
        jsonObj.put("ruleId", ruleId);
        jsonObj.put("TAG", keyTag);

        client.submitForResult(236, jsonObj, rules);
    }

    /**
     * Deletes a rule
     *
     * @param keyTag a string of custom id for the handler
     * @param ruleId the id of the rule
     */
    public void deleteRule(final String keyTag, int ruleId) {

        JSONObject jsonObj = new JSONObject();
        jsonObj.put("ruleId", ruleId);
        jsonObj.put("TAG", keyTag);

        client.request(232, jsonObj, rules);
    }

    /**
     * Switches a rule on or off
     *
     * @param keyTag a string of custom id for the handler
     * @param ruleId the id of the rule
     * @param status 1 on, 2 off
     */
    public void updateRuleStatus(final String keyTag, int ruleId, int status) {

        JSONObject jsonObj = new JSONObject();
        jsonObj.put("ruleId", ruleId);
        jsonObj.put("status", status);
        jsonObj.put("TAG", keyTag);

        client.submitForResult(233, jsonObj, rules);
    }

    public List<PPRuleModel> getRules() {
        return rules;
    }

    public PPRuleGetPhrasesModel getRulePhrases() {
        return rulePhrases;
    }

    /**
     * The rules by group key; null until the rules have been fetched
     */
    public Map<String, List<PPRuleModel>> getRuleGroups() {
        return ruleGroups;
    }

    public Map<String, List<PPRuleModel>> getRuleListMap() {
        return ruleGroups;
    }

    public Map<String, List<PPRuleModel>> getRulesByDevice() {
        return ruleGroups;
    }

    public void buildRuleListMap() {
        updateRuleGroups();
    }

    public void buildRulesByDevice() {
        updateRuleGroups();
    }

    public void clearPending() {
        loading = false;
    }

    public void setSelectedDeviceId(String deviceId) {
        selectedDeviceId = deviceId;
    }

    /**
     * Puts every rule in the groups it belongs to: by the kind of its trigger, states and actions,
     * and under every device they name.
     */
    public void updateRuleGroups() {
        Map<String, List<PPRuleModel>> groups = new HashMap<String, List<PPRuleModel>>();

        for (PPRuleModel rule : rules) {
            Set<String> keys = new LinkedHashSet<String>();

            PPRulePropertyModel trigger = rule.getTrigger();
            if (trigger != null) {
                if (trigger.getDisplay() == 11) keys.add("01");
                else if (trigger.getDisplay() == 12) keys.add("05");
                addDeviceKey(trigger, keys);
            }
            for (PPRulePropertyModel state : getStateList(rule)) {
                if (state.getDisplay() == 22) keys.add("04");
                addDeviceKey(state, keys);
            }
            if (rule.getActions() != null) {
                for (PPRulePropertyModel action : rule.getActions()) {
                    if (action.getDisplay() == 31) keys.add("02");
                    else if (action.getDisplay() == 32) keys.add("03");
                    else if (action.getDisplay() == 34) keys.add("06");
                    addDeviceKey(action, keys);
                }
            }

            for (String key : keys) {
                List<PPRuleModel> group = groups.get(key);
                if (group == null) {
                    group = new ArrayList<PPRuleModel>();
                    groups.put(key, group);
                }
                group.add(rule);
            }
        }
        ruleGroups = groups;
    }

    private void addDeviceKey(PPRulePropertyModel property, Set<String> keys) {
        String deviceId = RuleParameterUtil.getCategoryValue(property.getParameters());
        if (!StringUtils.isEmpty(deviceId)) {
            keys.add(deviceId);
        }
    }

    private List<PPRulePropertyModel> getStateList(PPRuleModel rule) {
        List<PPRulePropertyModel> list = new ArrayList<PPRulePropertyModel>();
        PPRuleStatesModel states = rule.getStates();
        if (states != null) {
            if (states.getState() != null) {
                list.addAll(states.getState());
            } else if (states.getAnd() != null && states.getAnd().size() > 0 && states.getAnd().get(0).getState() != null) {
                list.addAll(states.getAnd().get(0).getState());
            }
        }
        return list;
    }

    /**
     * The title of a rule group
     *
     * @param key the group key, or a device id
     */
    public String getGroupName(String key) {
        if (key.equals("01")) return context.getString(R.string.when_time_is);
        if (key.equals("02")) return context.getString(R.string.text_your_phone);
        if (key.equals("03")) return context.getString(R.string.send_email_when);
        if (key.equals("04")) return context.getString(R.string.you_in_mode);
        if (key.equals("05")) return context.getString(R.string.when_change_mode);
        if (key.equals("06")) return context.getString(R.string.set_your_mode);
        return String.format(context.getString(R.string.rules_for), DeviceManager.getInstance().getDeviceName(key));
    }

    /**
     * The rule as one sentence: "If" the trigger "and" the states and time "then" the actions.
     */
    public String getRuleDescription(PPRuleModel rule) {
        StringBuilder sb = new StringBuilder(context.getString(R.string.rule_mode_if) + " ");
        List<String> conditions = new ArrayList<String>();

        if (rule.getTrigger() != null) {
            conditions.add(rule.getTrigger().getRuleText());
        }
        for (PPRulePropertyModel state : getStateList(rule)) {
            conditions.add(state.getRuleText());
        }
        List<PPRuleCalendarModel> calendars = rule.getCalendars();
        if (calendars != null && calendars.size() > 0) {
            PPRuleCalendarModel cal = calendars.get(0);
            conditions.add(RuleDisplayText.describeRuleDisplay(21, null) + " " + CronFormatter.formatTimeOfDay(cal.getStartTime())
                    + " " + context.getString(R.string.time_and) + " " + CronFormatter.formatTimeOfDay(cal.getEndTime()));
        }
        appendJoined(sb, conditions);

        sb.append(context.getString(R.string.rule_then));
        sb.append(" ");

        List<String> actions = new ArrayList<String>();
        if (rule.getActions() != null) {
            for (PPRulePropertyModel action : rule.getActions()) {
                actions.add(action.getRuleText());
            }
        }
        appendJoined(sb, actions);

        return sb.toString();
    }

    private void appendJoined(StringBuilder sb, List<String> texts) {
        int ndx = 0;
        for (String text : texts) {
            if (ndx > 0) {
                sb.append(context.getString(R.string.rule_and));
                sb.append(" ");
            }
            sb.append(text);
            ndx++;
        }
    }

    /**
     * Gives every trigger, state and action of the rules its line of text, as the rule editor
     * shows it: who or what (the device name, "I", "Time is", …) and what happens.
     */
    private void describeRules() {
        for (PPRuleModel rule : rules) {
            if (rule.getTrigger() != null) {
                describe(rule.getTrigger());
            }
            for (PPRulePropertyModel state : getStateList(rule)) {
                describe(state);
            }
            if (rule.getActions() != null) {
                for (PPRulePropertyModel action : rule.getActions()) {
                    describe(action);
                }
            }
        }
    }

    private void describe(PPRulePropertyModel property) {
        int display = property.getDisplay();
        String desc = property.getDesc();
        String name = null;

        List<PPRuleParameterModel> parameters = property.getParameters();
        String deviceId = RuleParameterUtil.getCategoryValue(parameters);
        if (!StringUtils.isEmpty(deviceId)) {
            name = DeviceManager.getInstance().getDeviceName(deviceId);
        } else if (parameters != null) {
            for (PPRuleParameterModel parameter : parameters) {
                if ("event".equals(parameter.getName())) {
                    name = parameter.getValue();
                }
                // A time trigger keeps its time as a cron string in "schedule"
                if (display == 11 && "schedule".equals(parameter.getName())) {
                    desc = CronFormatter.describeCron(parameter.getValue());
                }
            }
        }

        String text = RuleDisplayText.describeRuleDisplay(display, name);
        if (text == null) {
            text = "";
        }
        if (!StringUtils.isEmpty(desc)) {
            text = text.length() == 0 ? desc : text + " " + desc;
        }
        property.setRuleText(text);
    }
}
