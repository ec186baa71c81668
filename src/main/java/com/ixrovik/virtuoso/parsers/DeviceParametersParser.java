/*
 * Reads the device parameters response into the list the caller passes in args[0], one
 * PPDeviceParameterModel per device in response order. Each model holds the device id and one
 * PPDeviceParameterInfoModel per name/value pair. The list is cleared first, so it holds only this
 * response. Any exception is printed and gives false, and the list keeps the devices completed
 * before it.
 */
package com.ixrovik.virtuoso.parsers;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.ixrovik.virtuoso.models.PPDeviceParameterInfoModel;
import com.ixrovik.virtuoso.models.PPDeviceParameterModel;

import java.util.List;

/**
 * Fills the list in args[0] (cleared first) with one PPDeviceParameterModel per entry of
 * "devices"[]{id, parameters[]{name, value}} (170).
 */
public class DeviceParametersParser implements JsonParser
{
    @Override
    public boolean parse(JSONObject jso, Object[] args)
    {
        try
        {
            List<PPDeviceParameterModel> deviceParameters = (List<PPDeviceParameterModel>) args[0];
            deviceParameters.clear();

            JSONArray devices = jso.getJSONArray("devices");
            // A missing "devices" array is no error: the list stays empty and the method returns
            // true.
            if (devices != null)
            {
                for (int i = 0; i < devices.size(); i++)
                {
                    JSONObject device = devices.getJSONObject(i);
                    PPDeviceParameterModel deviceParameterModel = new PPDeviceParameterModel();
                    // The id is kept as a string even when the JSON sends a number.
                    deviceParameterModel.sDeviceId = device.getString("id");

                    JSONArray parameters = device.getJSONArray("parameters");
                    // A device without "parameters" is still added, with an empty parameter list.
                    if (parameters != null)
                    {
                        for (int j = 0; j < parameters.size(); j++)
                        {
                            JSONObject parameter = parameters.getJSONObject(j);
                            PPDeviceParameterInfoModel parameterInfo = new PPDeviceParameterInfoModel();
                            parameterInfo.setName(parameter.getString("name"));
                            parameterInfo.setValue(parameter.getString("value"));
                            deviceParameterModel.deviceParameters.add(parameterInfo);
                        }
                    }

                    // The device joins the list only after all its parameters are read, so an
                    // exception inside one device leaves that device out.
                    deviceParameters.add(deviceParameterModel);
                }
            }

            return true;
        } catch (Exception e)
        {
            e.printStackTrace();
        }

        return false;
    }
}
