/*
 * Overwrites the status fields of the caller's PPCallCenterModel and rebuilds its contact list
 * from the response, one contact per array entry, in array order. Any exception, such as a missing
 * "callCenter" object or an args[0] of another type, is printed and the method returns false.
 */
package com.ixrovik.virtuoso.parsers;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.ixrovik.virtuoso.models.PPCallCenterContactsModel;
import com.ixrovik.virtuoso.models.PPCallCenterModel;

/**
 * Fills the PPCallCenterModel in args[0] from "callCenter"{status, alertStatus,
 * contacts[]{firstName, lastName, phone}} (136).
 */
public class CallCenterParser implements JsonParser
{
    @Override
    public boolean parse(JSONObject jso, Object[] args)
    {
        try
        {
            PPCallCenterModel callCenter = (PPCallCenterModel) args[0];
            // If "callCenter" is absent this is null, and the next line throws, which ends in
            // false.
            JSONObject json = jso.getJSONObject("callCenter");

            // getIntValue returns 0 for a missing key, so an absent status or alertStatus reads as
            // 0.
            callCenter.nStatus = json.getIntValue("status");
            callCenter.nAlertStatus = json.getIntValue("alertStatus");
            // Cleared first so the list reflects only this response; an exception later in the
            // loop leaves it partly filled, with both status fields already changed.
            callCenter.contacts.clear();

            JSONArray jaContacts = json.getJSONArray("contacts");
            // A missing "contacts" array leaves the list empty rather than failing.
            for (int i = 0; jaContacts != null && i < jaContacts.size(); i++)
            {
                JSONObject jsonContact = jaContacts.getJSONObject(i);

                PPCallCenterContactsModel contact = new PPCallCenterContactsModel();
                contact.sFirstName = jsonContact.getString("firstName");
                contact.sLastName = jsonContact.getString("lastName");
                contact.sPhone = jsonContact.getString("phone");

                callCenter.contacts.add(contact);
            }
            return true;
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        return false;
    }
}
