package com.ixrovik.virtuoso.models.devices;

/**
 * One entry of a device's "typeAttributes" in the device list, bound by fastjson.
 */
public class PPDeviceTypeAttributeModel
{
    private String name;
    private String value;

    public String getName()
    {
        return name;
    }

    public void setName(String name)
    {
        this.name = name;
    }

    public String getValue()
    {
        return value;
    }

    public void setValue(String value)
    {
        this.value = value;
    }
}
