/*
 * Rebuilds the two device lists of a scene change result from the reply, using
 * FriendsParser.parseUser for each friend. Only the friends of each device element are read into
 * its PPSceneChangeModel.
 */
package com.ixrovik.virtuoso.parsers;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.ixrovik.virtuoso.models.PPFriendsInfoModel;
import com.ixrovik.virtuoso.models.PPSceneChangeModel;
import com.ixrovik.virtuoso.models.PPSceneChangeResultModel;

import java.util.List;

/**
 * Fills the PPSceneChangeResultModel in args[0] from a mode change (127): the devices in
 * "sharedDevices" and "stopSharingDevices", each with the "friends" concerned, as users
 * {id, firstName, lastName, email}.
 */
public class SceneChangeParser implements JsonParser
{
    @Override
    public boolean parse(JSONObject jso, Object[] args)
    {
        // A wrong args[0] type, or a failure inside parseUser, propagates out of parse rather than
        // returning false.
        PPSceneChangeResultModel result = (PPSceneChangeResultModel) args[0];
        parseDevices(jso.getJSONArray("sharedDevices"), result.sharedDevices);
        parseDevices(jso.getJSONArray("stopSharingDevices"), result.stopSharingDevices);
        return true;
    }

    private static void parseDevices(JSONArray devices, List<PPSceneChangeModel> list)
    {
        // Each list is cleared on every call, so a missing array leaves that list empty; two
        // devices with three and one friends give two entries holding three and one friends.
        list.clear();
        for (int i = 0; devices != null && i < devices.size(); i++)
        {
            PPSceneChangeModel device = new PPSceneChangeModel();
            JSONArray friends = devices.getJSONObject(i).getJSONArray("friends");
            for (int j = 0; friends != null && j < friends.size(); j++)
            {
                PPFriendsInfoModel friend = new PPFriendsInfoModel();
                FriendsParser.parseUser(friends.getJSONObject(j), friend);
                device.friends.add(friend);
            }
            list.add(device);
        }
    }
}
