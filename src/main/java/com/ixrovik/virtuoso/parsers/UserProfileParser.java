/*
 * Reads the profile reply into five caller-supplied models in fixed positions: args[0] is the
 * user, and args[1] to args[4] are the lists of locations, services, badges and organizations. The
 * reply must carry a "user" object, or nothing is changed. Locations get their address fields and,
 * through CountriesParser, an optional state and country. The other three lists get only one empty
 * model per element.
 */
package com.ixrovik.virtuoso.parsers;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.ixrovik.virtuoso.models.userinformations.PPUserInformationBadgeModel;
import com.ixrovik.virtuoso.models.userinformations.PPUserInformationLocationModel;
import com.ixrovik.virtuoso.models.userinformations.PPUserInformationOrganizationModel;
import com.ixrovik.virtuoso.models.userinformations.PPUserInformationServiceModel;
import com.ixrovik.virtuoso.models.userinformations.PPUserInformationUserModel;

import java.util.List;

/**
 * Fills the user profile (140): args[0] the user, then the lists of locations, services, badges
 * and organizations, each replaced with one entry per element of the reply's array.
 */
public class UserProfileParser implements JsonParser
{
    @Override
    public boolean parse(JSONObject jso, Object[] args)
    {
        JSONObject user = jso.getJSONObject("user");
        // The user is checked first, so a reply without it returns false with every model
        // unchanged, including the lists.
        if (user == null)
        {
            return false;
        }
        PPUserInformationUserModel userModel = (PPUserInformationUserModel) args[0];
        userModel.sFirstName = user.getString("firstName");
        userModel.sLastName = user.getString("lastName");
        userModel.sPhone = user.getString("phone");

        List<PPUserInformationLocationModel> locations = (List<PPUserInformationLocationModel>) args[1];
        // Each list is cleared before filling, so args must hold all five positions even if the
        // reply lacks the arrays; with no catch, a short array or a wrong type throws out of
        // parse.
        locations.clear();
        JSONArray array = jso.getJSONArray("locations");
        for (int i = 0; array != null && i < array.size(); i++)
        {
            JSONObject json = array.getJSONObject(i);
            PPUserInformationLocationModel location = new PPUserInformationLocationModel();
            location.sAddress1 = json.getString("addrStreet1");
            location.sAddress2 = json.getString("addrStreet2");
            location.sCity = json.getString("addrCity");
            location.sZip = json.getString("zip");
            // state and country are set only when present; otherwise they keep the new model's
            // defaults.
            if (json.getJSONObject("state") != null)
            {
                location.state = CountriesParser.parseState(json.getJSONObject("state"));
            }
            if (json.getJSONObject("country") != null)
            {
                location.country = CountriesParser.parseCountry(json.getJSONObject("country"));
            }
            locations.add(location);
        }

        List<PPUserInformationServiceModel> services = (List<PPUserInformationServiceModel>) args[2];
        services.clear();
        // The array is looked up again on every pass; a reply with three services gives three
        // default models, and no data is read from the elements.
        for (int i = 0; jso.getJSONArray("services") != null && i < jso.getJSONArray("services").size(); i++)
        {
            services.add(new PPUserInformationServiceModel());
        }
        List<PPUserInformationBadgeModel> badges = (List<PPUserInformationBadgeModel>) args[3];
        badges.clear();
        for (int i = 0; jso.getJSONArray("badges") != null && i < jso.getJSONArray("badges").size(); i++)
        {
            badges.add(new PPUserInformationBadgeModel());
        }
        List<PPUserInformationOrganizationModel> organizations = (List<PPUserInformationOrganizationModel>) args[4];
        organizations.clear();
        for (int i = 0; jso.getJSONArray("organizations") != null && i < jso.getJSONArray("organizations").size(); i++)
        {
            organizations.add(new PPUserInformationOrganizationModel());
        }
        return true;
    }
}
