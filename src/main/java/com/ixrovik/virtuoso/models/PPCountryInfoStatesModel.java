package com.ixrovik.virtuoso.models;

/**
 * One state of a country (139), also the state of a user's location (140).
 */
public class PPCountryInfoStatesModel
{
    public int nId = 0;
    public String sName = null;
    public String sTimezoneId = null;

    public int getId()
    {
        return nId;
    }

    public String getName()
    {
        return sName;
    }

    public String getTimezoneId()
    {
        return sTimezoneId;
    }

    public String getTimezone()
    {
        return sTimezoneId;
    }
}
