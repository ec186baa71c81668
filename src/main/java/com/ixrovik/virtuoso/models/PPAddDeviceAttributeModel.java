package com.ixrovik.virtuoso.models;

/**
 * One name/value attribute of a supported product (260), such as "category" or "storeUrl".
 */
public class PPAddDeviceAttributeModel
{
    private String sAttrName = null;
    private String sAttrValue = null;

    public PPAddDeviceAttributeModel(String name, String value)
    {
        this.sAttrName = name;
        this.sAttrValue = value;
    }

    public String getAttrName()
    {
        return sAttrName;
    }

    public String getAttrValue()
    {
        return sAttrValue;
    }
}
