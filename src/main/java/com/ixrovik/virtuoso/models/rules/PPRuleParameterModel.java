package com.ixrovik.virtuoso.models.rules;

import java.io.Serializable;

/**
 * One parameter of a rule's trigger, state or action: its name, value and category (5 = the
 * device the phrase acts on).
 */
public class PPRuleParameterModel implements Serializable {

    private String name = null;
    private String value = null;
    private int category = 0;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public int getCategory() {
        return category;
    }

    public void setCategory(int category) {
        this.category = category;
    }
}
