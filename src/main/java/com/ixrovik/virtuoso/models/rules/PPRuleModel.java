/*
 * Holds one rule as listed: a single trigger, a PPRuleStatesModel for its states, and lists of
 * actions and calendars. The two header flags let one list of PPRuleModel carry both real rules
 * and separator rows. A row made only by setting a header flag keeps id 0 and null trigger,
 * states, actions and calendars, so code walking the list must check the flags before using those
 * parts.
 */
package com.ixrovik.virtuoso.models.rules;

import java.io.Serializable;
import java.util.List;

/**
 * A rule as the server lists it: a trigger, states, calendars and actions, and its status (1 on,
 * 2 off). The two header flags mark the separator rows of the rule list, which are no rules.
 */
public class PPRuleModel implements Serializable {

    private int id = 0;
    /**
     * Defaults to 0, which is neither 1 (on) nor 2 (off), so a rule whose status was never set
     * reads as neither.
     */
    private int status = 0;
    /**
     * The trigger is a single property while actions is a list; states wraps either a plain list
     * or "and" groups of properties.
     */
    private PPRulePropertyModel trigger = null;
    private PPRuleStatesModel states = null;
    private List<PPRulePropertyModel> actions = null;
    private List<PPRuleCalendarModel> calendars = null;
    /**
     * Both flags default to false, so a rule row counts as a real rule unless one of them is set.
     */
    private boolean conditionHeader = false;
    private boolean actionHeader = false;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public PPRulePropertyModel getTrigger() {
        return trigger;
    }

    public void setTrigger(PPRulePropertyModel trigger) {
        this.trigger = trigger;
    }

    public PPRuleStatesModel getStates() {
        return states;
    }

    public void setStates(PPRuleStatesModel states) {
        this.states = states;
    }

    public List<PPRulePropertyModel> getActions() {
        return actions;
    }

    public void setActions(List<PPRulePropertyModel> actions) {
        this.actions = actions;
    }

    public List<PPRuleCalendarModel> getCalendars() {
        return calendars;
    }

    public void setCalendars(List<PPRuleCalendarModel> calendars) {
        this.calendars = calendars;
    }

    public boolean isConditionHeader() {
        return conditionHeader;
    }

    public void setConditionHeader(boolean conditionHeader) {
        this.conditionHeader = conditionHeader;
    }

    public boolean isActionHeader() {
        return actionHeader;
    }

    public void setActionHeader(boolean actionHeader) {
        this.actionHeader = actionHeader;
    }
}
