/*
 * Holds one "and" group of a rule's states as a list of rule properties, which PPRuleStatesModel
 * collects under "and".
 */
package com.ixrovik.virtuoso.models.rules;

import java.io.Serializable;
import java.util.List;

/**
 * One "and" group of a rule's states.
 */
public class PPRuleAndModel implements Serializable {

    private List<PPRulePropertyModel> state = null;

    public List<PPRulePropertyModel> getState() {
        return state;
    }

    public void setState(List<PPRulePropertyModel> state) {
        this.state = state;
    }
}
