package com.ixrovik.virtuoso.parsers;

import com.alibaba.fastjson.JSONObject;
import com.ixrovik.virtuoso.models.PPDeviceRegistrationInfoModel;

/**
 * Reads the registered "deviceId" and its "authToken" into the PPDeviceRegistrationInfoModel in
 * args[0] (150, 166). A missing key gives null.
 */
public class DeviceRegistrationParser implements JsonParser
{
    @Override
    public boolean parse(JSONObject jso, Object[] args)
    {
        try
        {
            PPDeviceRegistrationInfoModel registrationInfo = (PPDeviceRegistrationInfoModel) args[0];

            registrationInfo.sDeviceId = jso.getString("deviceId");
            registrationInfo.sAuthToken = jso.getString("authToken");

            return true;
        } catch (Exception e)
        {
            e.printStackTrace();
        }

        return false;
    }
}
