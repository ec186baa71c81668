package com.ixrovik.virtuoso.models.rules;

import java.io.Serializable;
import java.util.List;

/**
 * A rule phrase the server offers: a trigger, state or action with its texts (desc in the present,
 * past in the past tense, "$name" standing for a parameter), its display kind and its parameters.
 */
public class PPRulePhraseModel implements Serializable {

    private int id = 0;
    private String name = null;
    private String desc = null;
    private String past = null;
    private int display = 0;
    private String ruleText = null;
    private List<PPRulePhraseParameterModel> parameters = null;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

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

    public String getPast() {
        return past;
    }

    public void setPast(String past) {
        this.past = past;
    }

    public int getDisplay() {
        return display;
    }

    public void setDisplay(int display) {
        this.display = display;
    }

    public void setRuleText(String ruleText) {
        this.ruleText = ruleText;
    }

    public List<PPRulePhraseParameterModel> getParameters() {
        return parameters;
    }

    public void setParameters(List<PPRulePhraseParameterModel> parameters) {
        this.parameters = parameters;
    }
}
