// Stand-in for the cloud server: properties, notifications and the store (system properties 200,
// user properties 201/203, notification subscriptions 176/177, the phone's push registration
// 178/179, the call center record 136-138, service plans and subscriptions 238/242). A user has no
// subscription unless a test grants one with grantSubscription: no route sells one.
package server;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class ConfigApi
{
    /** System properties by name (200); "smarthome-tos" and "presence-tos" are the terms users sign. */
    public final Map<String, String> systemProperties = new HashMap<>();
    /** The plans on sale (238): id, name, prices[type, paypalId, appleStoreId, amounts[currencySymbol, value]]. */
    public final JSONArray servicePlans = new JSONArray();

    private final CloudServer s;
    /** User properties by name, per user. */
    private final Map<User, Map<String, String>> userProperties = new HashMap<>();
    /** Notification subscriptions by type, per user. */
    private final Map<User, Map<Integer, JSONObject>> notifications = new HashMap<>();
    /** The push registration ids of the user's phones, with their app names. */
    private final Map<User, Map<String, String>> registrations = new HashMap<>();
    /** The call center contacts (firstName, lastName, phone), per user. */
    private final Map<User, JSONArray> callCenterContacts = new HashMap<>();
    /** The subscriptions (id, planId, paymentType, startDateMs), per user. */
    private final Map<User, List<JSONObject>> subscriptions = new HashMap<>();
    private int lastSubscriptionId = 0;

    public ConfigApi(CloudServer s)
    {
        this.s = s;
        servicePlans.add(plan(1, "Pro Video", price(1, "P-PROVIDEO-WEEK", "1.99"), price(3, "P-PROVIDEO-MONTH", "4.99"), price(4, "P-PROVIDEO-YEAR", "49.99")));
        servicePlans.add(plan(2, "Pro Security", price(3, "P-PROSECURITY-MONTH", "19.99")));
        // The camera's least time between motion alerts, and how long a viewer watches live.
        systemProperties.put("camera-motion_alert_period_seconds", "30");
        systemProperties.put("android-pro-countdown_timer_total_seconds", "1800");
        systemProperties.put("android-free-countdown_timer_total_seconds", "300");
        // The getting-started videos the dashboard's thumbs open while the user has no files (watch URLs).
        systemProperties.put("getting-started-video-array", "https://www.youtube.com/watch?v=intro,https://www.youtube.com/watch?v=cameras,https://www.youtube.com/watch?v=videos");

        s.route("GET", "property", this::systemProperty);
        s.route("GET", "userProperties", this::userProperties);
        s.route("PUT", "userProperties", this::setUserProperty);
        s.route("GET", "notifications", this::notifications);
        s.route("PUT", "notifications", this::setNotification);
        s.route("PUT", "appRegistration", this::register);
        s.route("DELETE", "appRegistration", this::unregister);
        s.route("GET", "callCenter", this::callCenter);
        s.route("PUT", "callCenter", this::setCallCenter);
        s.route("GET", "callCenterAlerts", this::callCenterAlerts);
        s.route("GET", "subscriptions", this::subscriptions);
        s.route("DELETE", "subscriptions", this::cancelSubscription);
    }

    private static JSONObject plan(int id, String name, JSONObject... prices)
    {
        JSONArray list = new JSONArray();
        for (JSONObject price : prices)
        {
            list.add(price);
        }
        return new JSONObject().fluentPut("id", id).fluentPut("name", name).fluentPut("prices", list);
    }

    private static JSONObject price(int type, String paypalId, String value)
    {
        JSONArray amounts = new JSONArray();
        amounts.add(new JSONObject().fluentPut("currencySymbol", "$").fluentPut("value", value));
        return new JSONObject().fluentPut("type", type).fluentPut("paypalId", paypalId).fluentPut("amounts", amounts);
    }

    /** Gives the user a subscription to the plan (a test's own call; the server sells nothing). Returns its id. */
    public synchronized int grantSubscription(String email, int planId)
    {
        User u = null;
        for (User each : s.users)
        {
            if (email.equalsIgnoreCase(each.email))
            {
                u = each;
            }
        }
        if (u == null)
        {
            throw new IllegalArgumentException("Unknown user " + email);
        }
        JSONObject subscription = new JSONObject().fluentPut("id", ++lastSubscriptionId).fluentPut("planId", planId)
                .fluentPut("paymentType", 0).fluentPut("startDateMs", String.valueOf(System.currentTimeMillis()));
        subscriptions.computeIfAbsent(u, k -> new ArrayList<>()).add(subscription);
        return lastSubscriptionId;
    }

    /** True if the user has a subscription to the plan named serviceName. */
    public synchronized boolean hasSubscription(User u, String serviceName)
    {
        for (JSONObject subscription : subscriptions.getOrDefault(u, new ArrayList<>()))
        {
            for (int i = 0; i < servicePlans.size(); i++)
            {
                JSONObject plan = servicePlans.getJSONObject(i);
                if (plan.getIntValue("id") == subscription.getIntValue("planId") && serviceName.equals(plan.getString("name")))
                {
                    return true;
                }
            }
        }
        return false;
    }

    /** 200: the value ("" when the property is not set), with its name. */
    private synchronized Object systemProperty(Call c)
    {
        c.user();
        String name = c.params.getString("name");
        String value = systemProperties.get(name);
        if (value == null && ("smarthome-tos".equals(name) || "presence-tos".equals(name)))
        {
            value = s.account.termsOfService;
        }
        return new JSONObject().fluentPut("name", name).fluentPut("value", value != null ? value : "");
    }

    /** The user properties of u by name (without "ppc.api."), which a test may set or read. */
    public synchronized Map<String, String> userPropertiesOf(User u)
    {
        return userProperties.computeIfAbsent(u, k -> new LinkedHashMap<>());
    }

    /** 201: every property of the user, named "ppc.api." + name; "value" is the one asked for by name. */
    private synchronized Object userProperties(Call c)
    {
        Map<String, String> properties = userProperties.computeIfAbsent(c.user(), k -> new LinkedHashMap<>());
        JSONArray list = new JSONArray();
        for (Map.Entry<String, String> property : properties.entrySet())
        {
            list.add(new JSONObject().fluentPut("name", "ppc.api." + property.getKey()).fluentPut("value", property.getValue()));
        }
        JSONObject reply = new JSONObject().fluentPut("properties", list);
        String name = c.params.getString("name");
        if (name != null)
        {
            reply.put("value", properties.getOrDefault(name, ""));
        }
        return reply;
    }

    /** 203: sets the named property. */
    private synchronized Object setUserProperty(Call c)
    {
        User u = c.user();
        String name = c.params.getString("name");
        if (name == null || name.isEmpty())
        {
            throw new ApiError(3, "Property name needed");
        }
        userProperties.computeIfAbsent(u, k -> new LinkedHashMap<>()).put(name, c.params.getString("value"));
        return new JSONObject();
    }

    /** The user's subscriptions by type; a new user gets pushes (not e-mails) for new motion files (type 7). */
    private Map<Integer, JSONObject> notificationsOf(User u)
    {
        return notifications.computeIfAbsent(u, k -> {
            Map<Integer, JSONObject> map = new LinkedHashMap<>();
            map.put(7, new JSONObject().fluentPut("type", 7).fluentPut("email", false).fluentPut("push", true)
                    .fluentPut("emailPeriod", 0).fluentPut("pushPeriod", 0));
            return map;
        });
    }

    /** 176: the notification subscriptions. */
    private synchronized Object notifications(Call c)
    {
        return new JSONObject().fluentPut("subscriptions", new JSONArray(new ArrayList<Object>(notificationsOf(c.user()).values())));
    }

    /** 177: sets the subscription of the given type. */
    private synchronized Object setNotification(Call c)
    {
        User u = c.user();
        JSONObject p = c.params;
        int type = p.containsKey("type") ? p.getIntValue("type") : p.getIntValue("Type");
        notificationsOf(u).put(type, new JSONObject().fluentPut("type", type).fluentPut("email", p.getBooleanValue("email"))
                .fluentPut("push", p.getBooleanValue("push")).fluentPut("emailPeriod", p.getIntValue("emailPeriod"))
                .fluentPut("pushPeriod", p.getIntValue("pushPeriod")));
        return new JSONObject();
    }

    /** 178: the phone's push registration id is kept for the user. */
    private synchronized Object register(Call c)
    {
        User u = c.user();
        String registrationId = c.params.getString("registrationId");
        if (registrationId == null || registrationId.isEmpty())
        {
            throw new ApiError(3, "Registration id needed");
        }
        registrations.computeIfAbsent(u, k -> new LinkedHashMap<>()).put(registrationId, c.params.getString("appName"));
        return new JSONObject();
    }

    /** 179: the registration id is dropped. */
    private synchronized Object unregister(Call c)
    {
        registrations.computeIfAbsent(c.user(), k -> new LinkedHashMap<>()).remove(c.params.getString("registrationId"));
        return new JSONObject();
    }

    /** The push registration ids of the user's phones. */
    public synchronized List<String> registrationIds(User u)
    {
        return new ArrayList<>(registrations.getOrDefault(u, new HashMap<>()).keySet());
    }

    /** 136: status 0 (unavailable) without a Pro Security subscription, else 1 (available) until contacts are set, then 3 (ready). */
    private synchronized Object callCenter(Call c)
    {
        User u = c.user();
        JSONArray contacts = callCenterContacts.getOrDefault(u, new JSONArray());
        int status = !hasSubscription(u, "Pro Security") ? 0 : contacts.isEmpty() ? 1 : 3;
        return new JSONObject().fluentPut("callCenter", new JSONObject().fluentPut("status", status)
                .fluentPut("alertStatus", 0).fluentPut("contacts", contacts));
    }

    /** 137: the contacts given replace the call center contacts. */
    private synchronized Object setCallCenter(Call c)
    {
        User u = c.user();
        JSONArray contacts = new JSONArray();
        JSONArray given = c.params.getJSONArray("contacts");
        for (int i = 0; given != null && i < given.size(); i++)
        {
            JSONObject contact = given.getJSONObject(i);
            contacts.add(new JSONObject().fluentPut("firstName", contact.getString("firstName"))
                    .fluentPut("lastName", contact.getString("lastName")).fluentPut("phone", contact.getString("phone")));
        }
        callCenterContacts.put(u, contacts);
        return new JSONObject();
    }

    /** 138: the devices whose alerts go to the call center: all the user's devices with a Pro Security subscription, else none. */
    private synchronized Object callCenterAlerts(Call c)
    {
        User u = c.user();
        JSONArray list = new JSONArray();
        if (hasSubscription(u, "Pro Security"))
        {
            for (JSONObject device : s.devices.devicesOf(u))
            {
                list.add(new JSONObject().fluentPut("id", device.getString("id")).fluentPut("desc", device.getString("desc")));
            }
        }
        return new JSONObject().fluentPut("devices", list);
    }

    /** 238: the plans on sale, each with the user's subscriptions to it. */
    private synchronized Object subscriptions(Call c)
    {
        User u = c.user();
        JSONArray plans = new JSONArray();
        for (int i = 0; i < servicePlans.size(); i++)
        {
            JSONObject plan = (JSONObject) servicePlans.getJSONObject(i).clone();
            JSONArray mine = new JSONArray();
            for (JSONObject subscription : subscriptions.getOrDefault(u, new ArrayList<>()))
            {
                if (subscription.getIntValue("planId") == plan.getIntValue("id"))
                {
                    mine.add(subscription);
                }
            }
            plan.put("subscriptions", mine);
            plans.add(plan);
        }
        return new JSONObject().fluentPut("servicePlans", plans);
    }

    /** 242: the user's subscription with that id ends. */
    private synchronized Object cancelSubscription(Call c)
    {
        User u = c.user();
        int id = c.params.getIntValue("subscriptionId");
        if (!subscriptions.getOrDefault(u, new ArrayList<>()).removeIf(subscription -> subscription.getIntValue("id") == id))
        {
            throw new ApiError(7, "Unknown subscription");
        }
        return new JSONObject();
    }
}
