package com.ixrovik.virtuoso.models.devices;

import com.ixrovik.virtuoso.models.PPDeviceParameterInfoModel;

/**
 * One entry of a device's "parameters" in the device list, bound by fastjson. It is the same
 * name/value parameter the device model hands out.
 */
public class PPDeviceParameterModel extends PPDeviceParameterInfoModel
{
}
