/*
 * Assembles a rule for sending: its name, status and time zone, a trigger, the states as "and"
 * groups and the actions. The trigger, states and actions use the save types, which carry only
 * phrase ids and name/value parameters. PPRuleSaveRequestModel wraps this object under "rule".
 */
package com.ixrovik.virtuoso.models.rules;

import java.util.List;

/**
 * A rule as it is sent to be created or updated. fastjson writes it from these getters.
 */
public class PPRuleSaveModel {

    private String name = null;
    /**
     * Defaults to 0, which matches neither listed status (1 on, 2 off), so it is set before a rule
     * is sent.
     */
    private int status = 0;
    private String timeZone = null;
    private PPRuleSavePropertyModel trigger = null;
    /**
     * The states go out only as "and" groups, each a PPRuleSaveStatesModel holding its own list of
     * properties.
     */
    private PPRuleSaveStatesAndModel states = null;
    private PPRuleSaveActionsModel actions = null;
    /**
     * The calendar reuses PPRuleCalendarModel from the listed rule, while trigger, states and
     * actions switch to the save types.
     */
    private List<PPRuleCalendarModel> calendar = null;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public String getTimeZone() {
        return timeZone;
    }

    public void setTimeZone(String timeZone) {
        this.timeZone = timeZone;
    }

    public PPRuleSavePropertyModel getTrigger() {
        return trigger;
    }

    public void setTrigger(PPRuleSavePropertyModel trigger) {
        this.trigger = trigger;
    }

    public PPRuleSaveStatesAndModel getStates() {
        return states;
    }

    public void setStates(PPRuleSaveStatesAndModel states) {
        this.states = states;
    }

    public PPRuleSaveActionsModel getActions() {
        return actions;
    }

    public void setActions(PPRuleSaveActionsModel actions) {
        this.actions = actions;
    }

    public List<PPRuleCalendarModel> getCalendar() {
        return calendar;
    }

    public void setCalendar(List<PPRuleCalendarModel> calendar) {
        this.calendar = calendar;
    }
}
