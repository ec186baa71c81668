package com.ixrovik.virtuoso.models;

/**
 * One name/value property of a device (162).
 */
public class PPDevicePropertyModel
{
    public String sName = null;
    public String sValue = null;
}
