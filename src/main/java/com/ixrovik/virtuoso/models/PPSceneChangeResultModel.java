package com.ixrovik.virtuoso.models;

import java.util.ArrayList;
import java.util.List;

/**
 * The result of a mode change (127): the devices shared and no longer shared by the new mode.
 */
public class PPSceneChangeResultModel
{
    public List<PPSceneChangeModel> sharedDevices = new ArrayList<PPSceneChangeModel>();
    public List<PPSceneChangeModel> stopSharingDevices = new ArrayList<PPSceneChangeModel>();

    public List<PPSceneChangeModel> getSharedDevices()
    {
        return sharedDevices;
    }

    public List<PPSceneChangeModel> getStopSharingDevices()
    {
        return stopSharingDevices;
    }
}
