/*
 * Turns connection settings JSON into the PPConnectionSettingsModel entries in the caller's list,
 * each with its own list of servers. The String overload parses the text and passes the result to
 * the JSONObject overload. Both overloads print any exception and return false. The target list is
 * cleared first and then filled in order, so after a failure it may hold only the entries parsed
 * before it.
 */
package com.ixrovik.virtuoso.parsers;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.ixrovik.virtuoso.models.PPConnectionSettingsModel;
import com.ixrovik.virtuoso.models.PPServerInformationModel;

import java.util.ArrayList;
import java.util.List;

/**
 * Fills the list of PPConnectionSettingsModel in args[0] from the connection settings JSON:
 * {"settings": [{"name": ..., "servers": [{"type": "deviceio", "host": ..., "port": ..., "ssl": ...}]}]}
 */
public class ConnectionSettingsParser implements JsonParser
{
    /**
     * Errors while parsing the text are caught here and give false.
     */
    public boolean parse(String response, Object[] args)
    {
        try
        {
            return parse(JSONObject.parseObject(response), args);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        return false;
    }

    @Override
    public boolean parse(JSONObject jso, Object[] args)
    {
        try
        {
            // args[0] must be a List; anything else throws here and the method returns false.
            List<PPConnectionSettingsModel> settingsList = (List<PPConnectionSettingsModel>) args[0];
            settingsList.clear();

            JSONArray jaSettings = jso.getJSONArray("settings");
            // A missing "settings" array leaves the list empty and still returns true.
            for (int i = 0; jaSettings != null && i < jaSettings.size(); i++)
            {
                JSONObject json = jaSettings.getJSONObject(i);

                PPConnectionSettingsModel settings = new PPConnectionSettingsModel();
                settings.setName(json.getString("name"));

                // Each settings entry gets a new list, so servers never carry over between
                // entries; a missing "servers" array gives an empty list rather than null.
                List<PPServerInformationModel> servers = new ArrayList<PPServerInformationModel>();
                JSONArray jaServers = json.getJSONArray("servers");
                for (int j = 0; jaServers != null && j < jaServers.size(); j++)
                {
                    JSONObject jsonServer = jaServers.getJSONObject(j);

                    PPServerInformationModel server = new PPServerInformationModel();
                    server.setType(jsonServer.getString("type"));
                    server.setHost(jsonServer.getString("host"));
                    // Port and ssl are kept as strings; getString turns a JSON number or boolean
                    // into its text, so a port of 443 is stored as "443".
                    server.setPort(jsonServer.getString("port"));
                    server.setSsl(jsonServer.getString("ssl"));
                    servers.add(server);
                }
                settings.setServerInformation(servers);

                settingsList.add(settings);
            }
            return true;
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        return false;
    }
}
