/*
 * Builds friend records either from the friends reply or from a single-user lookup, and chooses
 * the mode by the runtime type of args[0]. Both paths use parseUser for the user fields, and
 * SceneChangeParser calls it too. Each friend's own and friend-side devices go through
 * parseDevices.
 */
package com.ixrovik.virtuoso.parsers;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.ixrovik.virtuoso.models.PPFriendsInfoModel;
import com.ixrovik.virtuoso.models.PPSharedDeviceModel;

import java.util.List;

/**
 * Fills the friends (291) or the user found by e-mail (295). For 291 args[0] is the list of
 * PPFriendsInfoModel, replaced by "friends": [{friendshipId, blocked, user, ownDevices,
 * friendDevices}]; for 295 args[0] is one PPFriendsInfoModel, filled from "user":
 * {id, firstName, lastName, email, emailVerified}. A shared device is {id, desc, type, events,
 * currentlyShared, mute}.
 */
public class FriendsParser implements JsonParser
{
    @Override
    public boolean parse(JSONObject jso, Object[] args)
    {
        try
        {
            // A single model means a user lookup; anything else is taken as the friends list, and
            // a wrong type ends in a ClassCastException that the catch turns into false.
            if (args[0] instanceof PPFriendsInfoModel)
            {
                // Without a "user" object, parseUser is given null and throws, so parse returns
                // false.
                parseUser(jso.getJSONObject("user"), (PPFriendsInfoModel) args[0]);
                return true;
            }

            List<PPFriendsInfoModel> friends = (List<PPFriendsInfoModel>) args[0];
            friends.clear();
            JSONArray jaFriends = jso.getJSONArray("friends");
            // A missing "friends" array leaves the list cleared, and parse still returns true.
            for (int i = 0; jaFriends != null && i < jaFriends.size(); i++)
            {
                JSONObject json = jaFriends.getJSONObject(i);

                PPFriendsInfoModel friend = new PPFriendsInfoModel();
                friend.nFriendshipId = json.getIntValue("friendshipId");
                friend.bBlocked = json.getBooleanValue("blocked");
                parseUser(json.getJSONObject("user"), friend);
                // Devices are appended to the friend's lists, which parseDevices never clears.
                parseDevices(json.getJSONArray("ownDevices"), friend.m_OwnDevices);
                parseDevices(json.getJSONArray("friendDevices"), friend.m_FriendDevices);

                friends.add(friend);
            }
            return true;
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Package-private so other parsers in this package can reuse it. It writes into the given
     * model without creating one, and json must not be null. A missing id reads as 0 and a missing
     * emailVerified as false.
     */
    static void parseUser(JSONObject json, PPFriendsInfoModel user)
    {
        user.nUserId = json.getIntValue("id");
        user.sFirstName = json.getString("firstName");
        user.sLastName = json.getString("lastName");
        user.sEmail = json.getString("email");
        user.bEmailVerified = json.getBooleanValue("emailVerified");
    }

    /**
     * Appends one PPSharedDeviceModel per array element; a null array adds nothing.
     */
    private static void parseDevices(JSONArray jaDevices, List<PPSharedDeviceModel> devices)
    {
        for (int i = 0; jaDevices != null && i < jaDevices.size(); i++)
        {
            JSONObject json = jaDevices.getJSONObject(i);

            PPSharedDeviceModel device = new PPSharedDeviceModel();
            device.sDeviceId = json.getString("id");
            device.sDescription = json.getString("desc");
            device.nType = json.getIntValue("type");
            device.sEvents = json.getString("events");
            device.bCurrentlyShared = json.getBooleanValue("currentlyShared");
            device.bMute = json.getBooleanValue("mute");

            devices.add(device);
        }
    }
}
