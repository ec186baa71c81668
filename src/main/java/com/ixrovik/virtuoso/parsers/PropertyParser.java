package com.ixrovik.virtuoso.parsers;

import com.alibaba.fastjson.JSONObject;
import com.ixrovik.virtuoso.SessionManager;

/**
 * Stores a system property (200) {name, value} in the device prefs, where getSystemProperty(name)
 * reads it. No model is filled; the value also goes to the reply's obj.
 */
public class PropertyParser implements JsonParser
{
    @Override
    public boolean parse(JSONObject jso, Object[] args)
    {
        if (jso.getString("name") != null)
        {
            SessionManager.getInstance().getPrefs().saveString(jso.getString("value"), jso.getString("name"));
        }
        return true;
    }
}
