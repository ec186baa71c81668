/*
 * Turns a reply's list of name/value device properties into PPDevicePropertyModel entries in a
 * list the caller owns, and reports success or failure through the boolean result.
 */
package com.ixrovik.virtuoso.parsers;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.ixrovik.virtuoso.models.PPDevicePropertyModel;

import java.util.List;

/**
 * Fills the list in args[0] (cleared first) from "properties"[]{name, value} (162).
 */
public class DevicePropertiesParser implements JsonParser
{
    @Override
    public boolean parse(JSONObject jso, Object[] args)
    {
        try
        {
            List<PPDevicePropertyModel> properties = (List<PPDevicePropertyModel>) args[0];
            // The list is cleared before reading, so it holds only this reply; with no
            // "properties" key it ends empty and parse still returns true.
            properties.clear();

            JSONArray jaProperties = jso.getJSONArray("properties");
            if (jaProperties != null)
            {
                for (int i = 0; i < jaProperties.size(); i++)
                {
                    JSONObject json = jaProperties.getJSONObject(i);
                    PPDevicePropertyModel property = new PPDevicePropertyModel();
                    property.sName = json.getString("name");
                    property.sValue = json.getString("value");
                    properties.add(property);
                }
            }

            return true;
        } catch (Exception e)
        {
            // A failure, such as args[0] not being a list, is printed and turns into false, and
            // entries added before it stay in the list.
            e.printStackTrace();
        }

        return false;
    }
}
