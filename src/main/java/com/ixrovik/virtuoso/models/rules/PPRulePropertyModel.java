package com.ixrovik.virtuoso.models.rules;

import java.io.Serializable;
import java.util.List;

/**
 * A trigger, state or action of a rule: the phrase it comes from (id, name, texts, display) and
 * the parameter values chosen for it. ruleText is the line shown for it.
 */
public class PPRulePropertyModel implements Serializable {

    private int id = 0;
    private String name = null;
    private String desc = null;
    private String past = null;
    private int display = 0;
    private String ruleText = null;
    private List<PPRuleParameterModel> parameters = null;

    public PPRulePropertyModel() {
    }

    /**
     * A property for a chosen phrase, with the given parameter values.
     */
    public PPRulePropertyModel(PPRulePhraseModel phrase, List<PPRuleParameterModel> parameters) {
        this.id = phrase.getId();
        this.name = phrase.getName();
        this.desc = phrase.getDesc();
        this.past = phrase.getPast();
        this.display = phrase.getDisplay();
        this.parameters = parameters;
    }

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

    public String getRuleText() {
        return ruleText;
    }

    public void setRuleText(String ruleText) {
        this.ruleText = ruleText;
    }

    public List<PPRuleParameterModel> getParameters() {
        return parameters;
    }

    public void setParameters(List<PPRuleParameterModel> parameters) {
        this.parameters = parameters;
    }
}
