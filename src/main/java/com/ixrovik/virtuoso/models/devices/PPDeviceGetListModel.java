/*
 * Binds the reply's device array; devices stays null until setDevices runs, so callers check it
 * before iterating.
 */
package com.ixrovik.virtuoso.models.devices;

import java.util.List;

/**
 * The device list reply (151, 165), bound by fastjson.
 */
public class PPDeviceGetListModel
{
    private List<PPDeviceModel> devices;

    public List<PPDeviceModel> getDevices()
    {
        return devices;
    }

    public void setDevices(List<PPDeviceModel> devices)
    {
        this.devices = devices;
    }
}
