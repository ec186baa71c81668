/*
 * Holds one country as public fields that callers fill directly and read back through getters. The
 * states list starts empty, so it is not null until a caller assigns null to the public field.
 */
package com.ixrovik.virtuoso.models;

import java.util.ArrayList;
import java.util.List;

/**
 * One country with its states (139), also the country of a user's location (140).
 */
public class PPCountryInfoModel
{
    public int nId = 0;
    public String sCountryName = null;
    public String sCountryCode = null;
    public String sCurrencyCode = null;
    public List<PPCountryInfoStatesModel> states = new ArrayList<PPCountryInfoStatesModel>();

    public int getId()
    {
        return nId;
    }

    public String getCountryName()
    {
        return sCountryName;
    }

    public String getCountryCode()
    {
        return sCountryCode;
    }

    public String getCurrencyCode()
    {
        return sCurrencyCode;
    }

    /**
     * Returns the list itself, not a copy, so adding to or clearing the result changes this
     * country's states.
     */
    public List<PPCountryInfoStatesModel> getCountryInfoStatesModelArrayList()
    {
        return states;
    }
}
