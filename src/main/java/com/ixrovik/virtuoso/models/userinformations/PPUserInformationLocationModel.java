/*
 * Holds one location of the user profile in public fields, read back through getters that return
 * them unchanged. state and country reuse the country-list models, so a location carries the same
 * state and country types as the countries list.
 */
package com.ixrovik.virtuoso.models.userinformations;

import com.ixrovik.virtuoso.models.PPCountryInfoModel;
import com.ixrovik.virtuoso.models.PPCountryInfoStatesModel;

/**
 * One location of the user profile (140) with its address, state and country.
 */
public class PPUserInformationLocationModel
{
    public String sAddress1 = null;
    public String sAddress2 = null;
    public String sCity = null;
    public String sZip = null;
    public PPCountryInfoStatesModel state = null;
    /**
     * A country filled by CountriesParser.parseCountry brings its id, name, codes and states with
     * it.
     */
    public PPCountryInfoModel country = null;

    public String getAddress1()
    {
        return sAddress1;
    }

    public String getAddress2()
    {
        return sAddress2;
    }

    public String getCity()
    {
        return sCity;
    }

    public String getZip()
    {
        return sZip;
    }

    public PPCountryInfoStatesModel getUserInformationLocationStateModel()
    {
        return state;
    }

    public PPCountryInfoModel getUserInformationLocationCountryModel()
    {
        return country;
    }
}
