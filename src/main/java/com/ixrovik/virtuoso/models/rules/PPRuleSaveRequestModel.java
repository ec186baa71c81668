package com.ixrovik.virtuoso.models.rules;

/**
 * The body of a rule create or update request: {"rule": …}.
 */
public class PPRuleSaveRequestModel {

    private PPRuleSaveModel rule = null;

    public PPRuleSaveModel getRule() {
        return rule;
    }

    public void setRule(PPRuleSaveModel rule) {
        this.rule = rule;
    }
}
