package com.ixrovik.virtuoso.models.rules;

import java.io.Serializable;

/**
 * One value a phrase parameter can take: its id, its name, and the id of the device it belongs
 * to (selectorValue).
 */
public class PPRulePhraseValuesModel implements Serializable {

    private String id = null;
    private String name = null;
    private String selectorValue = null;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getSelectorValue() {
        return selectorValue;
    }

    public void setSelectorValue(String selectorValue) {
        this.selectorValue = selectorValue;
    }
}
