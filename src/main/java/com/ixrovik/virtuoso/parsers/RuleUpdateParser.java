package com.ixrovik.virtuoso.parsers;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.ixrovik.virtuoso.models.rules.PPRuleModel;

import java.util.List;

/**
 * Applies a confirmed change to the rule list in args[0]. A created or updated rule comes back
 * whole as "rule" (231, 236) and takes the place of the rule with its id, or is added; a switched
 * rule comes back as "ruleId" and "status" (233); a deleted rule as "ruleId" alone (232).
 */
public class RuleUpdateParser implements JsonParser {

    @Override
    public boolean parse(JSONObject jso, Object[] args) {
        try {
            List<PPRuleModel> rules = (List<PPRuleModel>) args[0];

            if (jso.containsKey("rule")) {
                PPRuleModel rule = JSON.parseObject(jso.getString("rule"), PPRuleModel.class);
                int index = indexOf(rules, rule.getId());
                if (index < 0) {
                    rules.add(rule);
                } else {
                    rules.set(index, rule);
                }
            } else {
                int index = indexOf(rules, jso.getIntValue("ruleId"));
                if (index >= 0) {
                    if (jso.containsKey("status")) {
                        rules.get(index).setStatus(jso.getIntValue("status"));
                    } else {
                        rules.remove(index);
                    }
                }
            }
            return true;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    private int indexOf(List<PPRuleModel> rules, int ruleId) {
        for (int i = 0; i < rules.size(); i++) {
            if (rules.get(i).getId() == ruleId) {
                return i;
            }
        }
        return -1;
    }
}
