/*
 * Holds the rule phrases of the location as three lists of the same PPRulePhraseModel type. Each
 * list is null until its setter runs, so a list absent from the response stays null rather than
 * empty.
 */
package com.ixrovik.virtuoso.models.rules;

import java.util.List;

/**
 * The rule phrases of the user's location: triggers, states and actions.
 */
public class PPRuleGetPhrasesModel {

    /**
     * Triggers, states and actions share one element type and differ only by which list holds
     * them.
     */
    private List<PPRulePhraseModel> triggers = null;
    private List<PPRulePhraseModel> states = null;
    private List<PPRulePhraseModel> actions = null;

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
