package com.ixrovik.virtuoso.models;

import java.util.ArrayList;
import java.util.List;

/**
 * A device whose sharing changes with a mode change (127), with the friends concerned.
 */
public class PPSceneChangeModel
{
    public List<PPFriendsInfoModel> friends = new ArrayList<PPFriendsInfoModel>();

    public List<PPFriendsInfoModel> getFriends()
    {
        return friends;
    }
}
