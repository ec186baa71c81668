/*
 * Maps each third-party application entry of the reply to a PPThirdpartyApplicationsModel in the
 * caller's list, keeping reply order.
 */
package com.ixrovik.virtuoso.parsers;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.ixrovik.virtuoso.models.PPThirdpartyApplicationsModel;

import java.util.List;

/**
 * Fills the list in args[0] (cleared first) from "applications"[]{id, name, greenButton, icon}
 * (280).
 */
public class ThirdPartyAppsParser implements JsonParser
{
    @Override
    public boolean parse(JSONObject jso, Object[] args)
    {
        try
        {
            List<PPThirdpartyApplicationsModel> applications = (List<PPThirdpartyApplicationsModel>) args[0];
            // The list is cleared first, so without "applications" it ends empty and the call
            // still succeeds.
            applications.clear();

            JSONArray jaApplications = jso.getJSONArray("applications");
            if (jaApplications != null)
            {
                for (int i = 0; i < jaApplications.size(); i++)
                {
                    JSONObject json = jaApplications.getJSONObject(i);
                    PPThirdpartyApplicationsModel application = new PPThirdpartyApplicationsModel();
                    application.sId = json.getString("id");
                    application.sName = json.getString("name");
                    // A missing greenButton reads as false; the other fields become null when
                    // absent.
                    application.bGreenButton = json.getBooleanValue("greenButton");
                    application.sIcon = json.getString("icon");
                    applications.add(application);
                }
            }

            return true;
        } catch (Exception e)
        {
            // Failures are printed and give false, and applications read before the failure stay
            // in the list.
            e.printStackTrace();
        }

        return false;
    }
}
