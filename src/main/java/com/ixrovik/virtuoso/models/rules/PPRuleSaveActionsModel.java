/*
 * Wraps the actions of a rule being saved in one list, which fastjson writes under "action" from
 * getAction.
 */
package com.ixrovik.virtuoso.models.rules;

import java.util.List;

/**
 * The actions of a rule being saved.
 */
public class PPRuleSaveActionsModel {

    private List<PPRuleSavePropertyModel> action = null;

    public List<PPRuleSavePropertyModel> getAction() {
        return action;
    }

    public void setAction(List<PPRuleSavePropertyModel> action) {
        this.action = action;
    }
}
