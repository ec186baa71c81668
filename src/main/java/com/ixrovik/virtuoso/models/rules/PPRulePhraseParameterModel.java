/*
 * Describes one parameter of an offered phrase: its name and text, a current value, and the limits
 * or choices that apply to it. The category decides which of minValue, maxValue and values matter.
 * Every field starts null or 0 until its setter runs.
 */
package com.ixrovik.virtuoso.models.rules;

import java.io.Serializable;
import java.util.List;

/**
 * A parameter of a rule phrase. category 1 is a number the user enters (between minValue and
 * maxValue), 5 the device (values lists the devices), 15 one of the listed values.
 */
public class PPRulePhraseParameterModel implements Serializable {

    private String name = null;
    private String desc = null;
    /**
     * The value is held as a string whatever the category.
     */
    private String value = null;
    private int category = 0;
    /**
     * minValue and maxValue are strings, so a category 1 number must be parsed before it is
     * compared with them; either stays null when it was never set.
     */
    private String minValue = null;
    private String maxValue = null;
    /**
     * Null until set; for category 5 the entries list the devices, each tied to its device by
     * selectorValue, and for category 15 they are the values to choose from.
     */
    private List<PPRulePhraseValuesModel> values = null;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDesc() {
        return desc;
    }

    public void setDesc(String desc) {
        this.desc = desc;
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

    public String getMinValue() {
        return minValue;
    }

    public void setMinValue(String minValue) {
        this.minValue = minValue;
    }

    public String getMaxValue() {
        return maxValue;
    }

    public void setMaxValue(String maxValue) {
        this.maxValue = maxValue;
    }

    public List<PPRulePhraseValuesModel> getValues() {
        return values;
    }

    public void setValues(List<PPRulePhraseValuesModel> values) {
        this.values = values;
    }
}
