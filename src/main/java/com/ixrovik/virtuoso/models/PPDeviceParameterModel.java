package com.ixrovik.virtuoso.models;

import java.util.ArrayList;
import java.util.List;

/**
 * The parameters of one device, as a parameter read (170) gives them.
 */
public class PPDeviceParameterModel
{
    public String sDeviceId = null;
    public List<PPDeviceParameterInfoModel> deviceParameters = new ArrayList<PPDeviceParameterInfoModel>();

    public String getDeviceId()
    {
        return sDeviceId;
    }

    public List<PPDeviceParameterInfoModel> getDeviceParametersInfoModel()
    {
        return deviceParameters;
    }
}
