package com.ixrovik.virtuoso.parsers;

import com.alibaba.fastjson.JSONObject;
import com.ixrovik.virtuoso.models.PPUserTotalsModel;

/**
 * Fills the PPUserTotalsModel in args[0] from the counts of a full sync (246); an absent count
 * is 0.
 */
public class UserTotalsParser implements JsonParser
{
    @Override
    public boolean parse(JSONObject jso, Object[] args)
    {
        PPUserTotalsModel totals = (PPUserTotalsModel) args[0];
        totals.nDevicesTotal = jso.getIntValue("devices");
        totals.nFilesTotal = jso.getIntValue("files");
        totals.nRulesTotal = jso.getIntValue("rules");
        totals.nFriendsTotal = jso.getIntValue("friends");
        return true;
    }
}
