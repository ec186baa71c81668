/*
 * Copies the installation text of a reply into the model passed as args[0], and returns false if
 * the cast or the setter call fails.
 */
package com.ixrovik.virtuoso.parsers;

import com.alibaba.fastjson.JSONObject;
import com.ixrovik.virtuoso.models.PPDeviceInstallationModel;

/**
 * Reads the HTML of "installation" into the PPDeviceInstallationModel in args[0] (276).
 */
public class InstallationParser implements JsonParser
{
    @Override
    public boolean parse(JSONObject jso, Object[] args)
    {
        try
        {
            PPDeviceInstallationModel installation = (PPDeviceInstallationModel) args[0];
            // A missing key passes null to the setter.
            installation.setInstallationDetail(jso.getString("installation"));

            return true;
        } catch (Exception e)
        {
            e.printStackTrace();
        }

        return false;
    }
}
