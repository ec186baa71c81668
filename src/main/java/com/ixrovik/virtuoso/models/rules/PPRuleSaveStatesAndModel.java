package com.ixrovik.virtuoso.models.rules;

import java.util.List;

/**
 * The states of a rule being saved, as "and" groups.
 */
public class PPRuleSaveStatesAndModel {

    private List<PPRuleSaveStatesModel> and = null;

    public List<PPRuleSaveStatesModel> getAnd() {
        return and;
    }

    public void setAnd(List<PPRuleSaveStatesModel> and) {
        this.and = and;
    }
}
