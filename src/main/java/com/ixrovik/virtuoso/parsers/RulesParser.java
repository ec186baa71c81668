/*
 * Replaces the caller's rule list with the rules of a reply, turned into PPRuleModel objects by
 * fastjson's bean binding.
 */
package com.ixrovik.virtuoso.parsers;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.ixrovik.virtuoso.models.rules.PPRuleModel;

import java.util.List;

/**
 * Fills the rule list in args[0] (cleared first) from "rules" (234), or with the single "rule"
 * (235).
 */
public class RulesParser implements JsonParser {

    @Override
    public boolean parse(JSONObject jso, Object[] args) {
        try {
            List<PPRuleModel> rules = (List<PPRuleModel>) args[0];
            rules.clear();

            // "rules" wins when both keys are present; with neither key the list stays empty and
            // the result is still true.
            if (jso.containsKey("rules")) {
                rules.addAll(JSON.parseArray(jso.getString("rules"), PPRuleModel.class));
            } else if (jso.containsKey("rule")) {
                rules.add(JSON.parseObject(jso.getString("rule"), PPRuleModel.class));
            }
            return true;
        } catch (Exception e) {
            // A failed parse after the clear leaves the list empty and returns false.
            e.printStackTrace();
        }
        return false;
    }
}
