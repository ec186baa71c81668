/*
 * Copies each signed terms record's "tos" text into a new PPTermsOfServiceModel in the caller's
 * list.
 */
package com.ixrovik.virtuoso.parsers;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.ixrovik.virtuoso.models.PPTermsOfServiceModel;

import java.util.List;

/**
 * Replaces the list in args[0] with the user's signed terms of service, "signatures" (135).
 */
public class TermsOfServiceParser implements JsonParser
{
    @Override
    public boolean parse(JSONObject jso, Object[] args)
    {
        // There is no catch, so a wrong args[0] type or a null signature element throws to the
        // caller; a missing array leaves the list empty and returns true.
        List<PPTermsOfServiceModel> list = (List<PPTermsOfServiceModel>) args[0];
        list.clear();
        JSONArray signatures = jso.getJSONArray("signatures");
        for (int i = 0; signatures != null && i < signatures.size(); i++)
        {
            PPTermsOfServiceModel tos = new PPTermsOfServiceModel();
            tos.sTos = signatures.getJSONObject(i).getString("tos");
            list.add(tos);
        }
        return true;
    }
}
