package com.ixrovik.virtuoso.models.rules;

import java.io.Serializable;
import java.util.List;

/**
 * The states of a rule: a plain list, or "and" groups of them.
 */
public class PPRuleStatesModel implements Serializable {

    private List<PPRulePropertyModel> state = null;
    private List<PPRuleAndModel> and = null;

    public List<PPRulePropertyModel> getState() {
        return state;
    }

    public void setState(List<PPRulePropertyModel> state) {
        this.state = state;
    }

    public List<PPRuleAndModel> getAnd() {
        return and;
    }

    public void setAnd(List<PPRuleAndModel> and) {
        this.and = and;
    }
}
