package com.ixrovik.virtuoso.parsers;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.ixrovik.virtuoso.SessionManager;
import com.ixrovik.virtuoso.models.PPCountryInfoModel;
import com.ixrovik.virtuoso.models.PPCountryInfoStatesModel;

import java.util.List;

/**
 * Replaces the list in args[0] with the "countries" and their states (139). The name, currency
 * symbol and currency code of the country at index i are also stored under "<i>name",
 * "<i>symbol" and "<i>code", where the currency picker reads them.
 */
public class CountriesParser implements JsonParser
{
    @Override
    public boolean parse(JSONObject jso, Object[] args)
    {
        List<PPCountryInfoModel> list = (List<PPCountryInfoModel>) args[0];
        list.clear();
        JSONArray countries = jso.getJSONArray("countries");
        for (int i = 0; countries != null && i < countries.size(); i++)
        {
            PPCountryInfoModel country = parseCountry(countries.getJSONObject(i));
            list.add(country);
            SessionManager.getInstance().getPrefs().saveString(country.sCountryName, i + "name");
            SessionManager.getInstance().getPrefs().saveString(countries.getJSONObject(i).getString("currencySymbol"), i + "symbol");
            SessionManager.getInstance().getPrefs().saveString(country.sCurrencyCode, i + "code");
        }
        return true;
    }

    /** A country {id, name, countryCode, currencyCode, states}, also read for a location (140). */
    static PPCountryInfoModel parseCountry(JSONObject json)
    {
        PPCountryInfoModel country = new PPCountryInfoModel();
        country.nId = json.getIntValue("id");
        country.sCountryName = json.getString("name");
        country.sCountryCode = json.getString("countryCode");
        country.sCurrencyCode = json.getString("currencyCode");
        JSONArray states = json.getJSONArray("states");
        for (int j = 0; states != null && j < states.size(); j++)
        {
            country.states.add(parseState(states.getJSONObject(j)));
        }
        return country;
    }

    /** A state {id, name, timezoneId}. */
    static PPCountryInfoStatesModel parseState(JSONObject json)
    {
        PPCountryInfoStatesModel state = new PPCountryInfoStatesModel();
        state.nId = json.getIntValue("id");
        state.sName = json.getString("name");
        state.sTimezoneId = json.getString("timezoneId");
        return state;
    }
}
