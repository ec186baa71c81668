/*
 * Fills the PPDeviceActivationInformationModel passed as args[0] from five top-level keys of the
 * response, storing null for any missing key; all five, including port and ssl, are kept as
 * strings.
 */
package com.ixrovik.virtuoso.parsers;

import com.alibaba.fastjson.JSONObject;
import com.ixrovik.virtuoso.models.PPDeviceActivationInformationModel;

public class DeviceActivationParser implements JsonParser
{

    @Override
    public boolean parse(JSONObject jso, Object[] args) {
        try
        {
            PPDeviceActivationInformationModel DeviceActivationInformationModel = (PPDeviceActivationInformationModel) args[0];

            DeviceActivationInformationModel.setDeviceActivationKey(jso.containsKey("deviceActivationKey") ? jso.getString("deviceActivationKey") : null);
            DeviceActivationInformationModel.setHost(jso.containsKey("host") ? jso.getString("host") : null);
            DeviceActivationInformationModel.setPort(jso.containsKey("port") ? jso.getString("port") : null);
            DeviceActivationInformationModel.setUri(jso.containsKey("uri") ? jso.getString("uri") : null);
            DeviceActivationInformationModel.setSsl(jso.containsKey("ssl") ? jso.getString("ssl") : null);

            return true;
        } catch (Exception e)
        {
            e.printStackTrace();
        } catch (OutOfMemoryError e)
        {
            Runtime.getRuntime().gc();
        }

        return false;
    }
}
