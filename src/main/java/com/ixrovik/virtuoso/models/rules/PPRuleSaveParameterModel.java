package com.ixrovik.virtuoso.models.rules;

/**
 * A parameter of a rule being saved: name and value.
 */
public class PPRuleSaveParameterModel {

    private String name = null;
    private String value = null;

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
}
