package com.ixrovik.virtuoso.models;

/**
 * One name/value parameter of a device, as the device list (151, 165) and the parameter reads
 * (170) give it.
 */
public class PPDeviceParameterInfoModel
{
    private String sName = null;
    private String sValue = null;

    public String getName()
    {
        return sName;
    }

    public void setName(String name)
    {
        this.sName = name;
    }

    public String getValue()
    {
        return sValue;
    }

    public void setValue(String value)
    {
        this.sValue = value;
    }
}
