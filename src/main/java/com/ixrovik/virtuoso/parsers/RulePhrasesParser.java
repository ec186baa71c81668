/*
 * Converts the trigger, state and action phrase lists of a rules reply into PPRulePhraseModel
 * lists and sets them on the caller's model.
 */
package com.ixrovik.virtuoso.parsers;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.ixrovik.virtuoso.models.rules.PPRuleGetPhrasesModel;
import com.ixrovik.virtuoso.models.rules.PPRulePhraseModel;

/**
 * Fills the PPRuleGetPhrasesModel in args[0] from "triggers", "states" and "actions". A missing
 * array becomes an empty list.
 */
public class RulePhrasesParser implements JsonParser {

    @Override
    public boolean parse(JSONObject jso, Object[] args) {
        try {
            PPRuleGetPhrasesModel phrases = (PPRuleGetPhrasesModel) args[0];

            // getString gives each array back as its JSON text, which parseArray turns into typed
            // objects. A missing key is replaced by "[]", so the setter gets an empty list rather
            // than null. If a later parse fails, the setters already called stay applied.
            phrases.setTriggers(JSON.parseArray(jso.getString("triggers") == null ? "[]" : jso.getString("triggers"), PPRulePhraseModel.class));
            phrases.setStates(JSON.parseArray(jso.getString("states") == null ? "[]" : jso.getString("states"), PPRulePhraseModel.class));
            phrases.setActions(JSON.parseArray(jso.getString("actions") == null ? "[]" : jso.getString("actions"), PPRulePhraseModel.class));
            return true;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }
}
