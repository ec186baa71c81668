/*
 * Carries one device of the rule editor together with the trigger, state and action phrases it
 * offers, plus the fields used to show and order it. Every field is set on its own through a
 * setter, with no checks between them. The three phrase lists start null rather than empty, so
 * code reading a device must handle a list that was never set.
 */
package com.ixrovik.virtuoso.models.rules;

import java.util.List;

/**
 * A device of the rule editor with the phrases it offers. sequence orders the list (built-in
 * devices first).
 */
public class PPRuleDevicePhrasesModel {

    private String deviceId = null;
    private String deviceName = null;
    private String deviceIcon = null;
    /**
     * deviceType and display default to 0 when no value is set.
     */
    private int deviceType = 0;
    private int display = 0;
    /**
     * Declared Integer but starting at 0, and setSequence takes an int, so no setter call in this
     * class leaves it null; getSequence hands back the boxed value.
     */
    private Integer sequence = 0;
    /**
     * These lists start null, not empty, so a device sent without triggers, states or actions
     * keeps null here.
     */
    private List<PPRulePhraseModel> triggers = null;
    private List<PPRulePhraseModel> states = null;
    private List<PPRulePhraseModel> actions = null;

    public String getDeviceId() {
        return deviceId;
    }

    public void setDeviceId(String deviceId) {
        this.deviceId = deviceId;
    }

    public String getDeviceName() {
        return deviceName;
    }

    public void setDeviceName(String deviceName) {
        this.deviceName = deviceName;
    }

    public String getDeviceIcon() {
        return deviceIcon;
    }

    public void setDeviceIcon(String deviceIcon) {
        this.deviceIcon = deviceIcon;
    }

    public int getDeviceType() {
        return deviceType;
    }

    public void setDeviceType(int deviceType) {
        this.deviceType = deviceType;
    }

    public int getDisplay() {
        return display;
    }

    public void setDisplay(int display) {
        this.display = display;
    }

    public Integer getSequence() {
        return sequence;
    }

    public void setSequence(int sequence) {
        this.sequence = sequence;
    }

    public List<PPRulePhraseModel> getTriggers() {
        return triggers;
    }

    public void setTriggers(List<PPRulePhraseModel> triggers) {
        this.triggers = triggers;
    }

    public List<PPRulePhraseModel> getStates() {
        return states;
    }

    public void setStates(List<PPRulePhraseModel> states) {
        this.states = states;
    }

    public List<PPRulePhraseModel> getActions() {
        return actions;
    }

    public void setActions(List<PPRulePhraseModel> actions) {
        this.actions = actions;
    }
}
