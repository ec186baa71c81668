/*
 * Converts the reply's notification subscription entries into PPNotificationSubscriptions objects
 * in a caller-owned list, one per element, in reply order.
 */
package com.ixrovik.virtuoso.parsers;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.ixrovik.virtuoso.models.PPNotificationSubscriptions;

import java.util.List;

/**
 * Fills the list in args[0] (cleared first) from "subscriptions"[]{type, email, push, emailPeriod,
 * pushPeriod} (176).
 */
public class NotificationSubscriptionsParser implements JsonParser
{
    @Override
    public boolean parse(JSONObject jso, Object[] args)
    {
        try
        {
            List<PPNotificationSubscriptions> subscriptions = (List<PPNotificationSubscriptions>) args[0];
            // The list is cleared before parsing, so a reply without "subscriptions" gives an
            // empty list and still returns true.
            subscriptions.clear();

            JSONArray jaSubscriptions = jso.getJSONArray("subscriptions");
            for (int i = 0; jaSubscriptions != null && i < jaSubscriptions.size(); i++)
            {
                JSONObject json = jaSubscriptions.getJSONObject(i);

                PPNotificationSubscriptions subscription = new PPNotificationSubscriptions();
                subscription.type = json.getIntValue("type");
                subscription.isEmail = json.getBooleanValue("email");
                subscription.isPush = json.getBooleanValue("push");
                // Missing periods read as 0, and missing email or push flags read as false.
                subscription.emailPeriod = json.getIntValue("emailPeriod");
                subscription.pushPeriod = json.getIntValue("pushPeriod");

                subscriptions.add(subscription);
            }
            return true;
        }
        catch (Exception e)
        {
            // Errors are printed and reported as false; subscriptions added before the failing
            // element stay in the list.
            e.printStackTrace();
        }
        return false;
    }
}
