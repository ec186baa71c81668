// Stand-in for the cloud server: accounts and sessions (register, sign in, sign out, user info and
// update, location and mode, terms of service, countries, password reset, profile, UI screens, totals,
// the connection settings and the server directory).
package server;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

public class AccountApi
{
    /** The terms of service a user signs when the sign call names no other. */
    public String termsOfService = "smarthome-tos-1";
    /** The UI screen sections served to every user (245); none until one is added. */
    public final JSONArray screens = new JSONArray();
    /** Countries with their states (139): id, name, countryCode, currencyCode, currencySymbol, states[id, name, timezoneId]. */
    public final JSONArray countries = new JSONArray();
    /** The emergency notice the splash shows before it goes on; none while empty. */
    public volatile String notice = "";

    private final CloudServer s;
    private final Set<String> operationTokens = new HashSet<>();
    private int lastId = 1000;

    public AccountApi(CloudServer s)
    {
        this.s = s;
        countries.add(country(1, "United States", "US", "USD", "$", state(1, "California", "America/Los_Angeles"), state(2, "New York", "America/New_York"), state(3, "Texas", "America/Chicago")));
        countries.add(country(2, "Canada", "CA", "CAD", "$", state(60, "Ontario", "America/Toronto"), state(61, "British Columbia", "America/Vancouver")));
        countries.add(country(3, "Germany", "DE", "EUR", "\u20ac", state(80, "Berlin", "Europe/Berlin")));

        s.route("GET", "", c -> new JSONObject());
        s.route("GET", "emergency.txt", c -> notice.getBytes(java.nio.charset.StandardCharsets.UTF_8));
        s.route("GET", "espapi/cloud/json/settings", this::settings);
        s.route("GET", "settings", this::settings);
        s.route("GET", "operationToken", this::operationToken);
        s.route("POST", "register", this::register);
        s.route("GET", "login", this::login);
        s.route("GET", "loginByKey", this::loginByKey);
        s.route("GET", "logout", this::logout);
        s.route("GET", "user", this::userInfo);
        s.route("PUT", "user", this::updateUser);
        s.route("POST", "location", this::addLocation);
        s.route("PUT", "location", this::updateLocation);
        s.route("POST", "mode", this::setMode);
        s.route("GET", "passwordReset", this::passwordReset);
        s.route("PUT", "tos", this::signTerms);
        s.route("GET", "tos", this::terms);
        s.route("GET", "countries", c -> new JSONObject().fluentPut("countries", countries));
        s.route("GET", "userInformation", this::profile);
        s.route("GET", "uiScreens", c -> { c.user(); return new JSONObject().fluentPut("screens", screens); });
        s.route("GET", "totals", this::totals);
    }

    private static JSONObject country(int id, String name, String code, String currency, String symbol, JSONObject... states)
    {
        JSONArray list = new JSONArray();
        for (JSONObject state : states)
        {
            list.add(state);
        }
        return new JSONObject().fluentPut("id", id).fluentPut("name", name).fluentPut("countryCode", code)
                .fluentPut("currencyCode", currency).fluentPut("currencySymbol", symbol).fluentPut("states", list);
    }

    private static JSONObject state(int id, String name, String timezoneId)
    {
        return new JSONObject().fluentPut("id", id).fluentPut("name", name).fluentPut("timezoneId", timezoneId);
    }

    private static String newKey()
    {
        return UUID.randomUUID().toString();
    }

    private User byName(String username)
    {
        for (User u : s.users)
        {
            if (username != null && (username.equalsIgnoreCase(u.username) || username.equalsIgnoreCase(u.email)))
            {
                return u;
            }
        }
        return null;
    }

    /** 102 and the server directory: this server (its TLS port as the host to pick), the device-io server, and its relay the streaming server. */
    private Object settings(Call c)
    {
        JSONArray servers = new JSONArray();
        servers.add(new JSONObject().fluentPut("type", "cloud").fluentPut("host", s.getSecureHost()).fluentPut("ssl", "true"));
        for (String type : new String[] {"deviceio", "streaming"})
        {
            int port = type.equals("streaming") ? s.streaming.getPort() : s.getPort();
            servers.add(new JSONObject().fluentPut("type", type).fluentPut("host", "127.0.0.1")
                    .fluentPut("port", String.valueOf(port)).fluentPut("ssl", "false"));
        }
        JSONArray settings = new JSONArray();
        settings.add(new JSONObject().fluentPut("name", "Stand-in cloud").fluentPut("servers", servers));
        return new JSONObject().fluentPut("settings", settings);
    }

    /** 297: a token that one registration may use. */
    private synchronized Object operationToken(Call c)
    {
        String token = newKey();
        operationTokens.add(token);
        return new JSONObject().fluentPut("token", token);
    }

    /** 120: a new user, signed in; the operation token from 297 is used up. */
    private synchronized Object register(Call c)
    {
        if (!operationTokens.remove(c.params.getString("operationToken")))
        {
            throw new ApiError(1, "Wrong operation token");
        }
        String username = c.params.getString("username");
        String password = c.params.getString("password");
        if (username == null || username.isEmpty() || password == null || password.isEmpty())
        {
            throw new ApiError(3, "Username and password needed");
        }
        if (byName(username) != null)
        {
            throw new ApiError(20, "User already exists");
        }
        User u = new User();
        u.id = ++lastId;
        u.username = username;
        u.email = c.params.getString("email") != null ? c.params.getString("email") : username;
        u.password = password;
        u.firstName = c.params.getString("firstName");
        u.lastName = c.params.getString("lastName");
        u.phone = c.params.getString("phone");
        u.apiKey = newKey();
        JSONObject location = c.params.getJSONObject("location");
        if (location != null)
        {
            u.locationId = ++lastId;
            u.locationName = location.getString("name");
        }
        s.users.add(u);
        return new JSONObject().fluentPut("userId", u.id).fluentPut("locationId", u.locationId).fluentPut("key", u.apiKey);
    }

    /** 110: username and password give the user's API key; wrong ones give 12. */
    private Object login(Call c)
    {
        User u = byName(c.params.getString("username"));
        if (u == null || !u.password.equals(c.params.getString("password")))
        {
            throw new ApiError(12, "Wrong username or password");
        }
        if (u.apiKey == null)
        {
            u.apiKey = newKey();
        }
        return new JSONObject().fluentPut("userId", u.id).fluentPut("key", u.apiKey);
    }

    /** 111: a new temporary key for the signed-in user. */
    private Object loginByKey(Call c)
    {
        User u = c.user();
        u.tempKey = newKey();
        return new JSONObject().fluentPut("userId", u.id).fluentPut("key", u.tempKey);
    }

    /** 112: the user's keys stop working. */
    private Object logout(Call c)
    {
        User u = c.user();
        u.apiKey = null;
        u.tempKey = null;
        return new JSONObject();
    }

    /** 121 and 141: the JSON that UserInfoParser reads; services from the user's subscriptions. */
    private Object userInfo(Call c)
    {
        User u = c.user();
        JSONObject user = new JSONObject().fluentPut("id", String.valueOf(u.id)).fluentPut("userName", u.username)
                .fluentPut("firstName", u.firstName).fluentPut("lastName", u.lastName).fluentPut("phone", u.phone)
                .fluentPut("language", u.language).fluentPut("anonymous", u.anonymous)
                .fluentPut("fileUploadPolicy", u.fileUploadPolicy)
                .fluentPut("email", new JSONObject().fluentPut("email", u.email).fluentPut("verified", "false").fluentPut("status", "0"))
                .fluentPut("auths", new JSONArray());
        JSONArray locations = new JSONArray();
        if (u.locationId != 0)
        {
            locations.add(new JSONObject().fluentPut("id", String.valueOf(u.locationId)).fluentPut("name", u.locationName)
                    .fluentPut("demo", "false").fluentPut("event", u.mode).fluentPut("initialSetupDone", "true")
                    .fluentPut("startDate", "2024-01-01T00:00:00Z")
                    .fluentPut("latitude", String.valueOf(u.latitude)).fluentPut("longitude", String.valueOf(u.longitude))
                    .fluentPut("timezone", new JSONObject().fluentPut("id", u.timezone).fluentPut("name", u.timezone)));
        }
        // A Pro Security subscription is the security service that the modes screen's TEST row needs.
        JSONArray services = new JSONArray();
        if (s.config.hasSubscription(u, "Pro Security"))
        {
            services.add(new JSONObject().fluentPut("name", "ProSecurity").fluentPut("amount", "1"));
        }
        return new JSONObject().fluentPut("user", user).fluentPut("locations", locations).fluentPut("services", services);
    }

    /** 122: the fields in "data"; a non-empty password replaces the password. */
    private Object updateUser(Call c)
    {
        User u = c.user();
        JSONObject data = c.params.getJSONObject("data") != null ? c.params.getJSONObject("data") : new JSONObject();
        if (data.getString("username") != null && !data.getString("username").isEmpty())
        {
            u.username = data.getString("username");
        }
        if (data.getString("email") != null && !data.getString("email").isEmpty())
        {
            u.email = data.getString("email");
        }
        String password = data.getString("password") != null ? data.getString("password") : c.params.getString("password");
        if (password != null && !password.isEmpty())
        {
            u.password = password;
        }
        if (data.containsKey("firstName"))
        {
            u.firstName = data.getString("firstName");
        }
        if (data.containsKey("lastName"))
        {
            u.lastName = data.getString("lastName");
        }
        if (data.containsKey("phone"))
        {
            u.phone = data.getString("phone");
        }
        if (data.containsKey("anonymous"))
        {
            u.anonymous = data.getBooleanValue("anonymous");
        }
        if (data.containsKey("fileUploadPolicy"))
        {
            u.fileUploadPolicy = data.getString("fileUploadPolicy");
        }
        return new JSONObject();
    }

    /** 125: the user's location, in mode HOME. */
    private synchronized Object addLocation(Call c)
    {
        User u = c.user();
        u.locationId = ++lastId;
        u.locationName = c.params.getString("name");
        u.mode = "HOME";
        return new JSONObject().fluentPut("locationId", u.locationId);
    }

    /** 126: the fields given; state, country and timezone as {id}. */
    private Object updateLocation(Call c)
    {
        User u = c.user();
        JSONObject p = c.params;
        if (u.locationId == 0)
        {
            throw new ApiError(5, "No location");
        }
        if (p.containsKey("name"))
        {
            u.locationName = p.getString("name");
        }
        if (p.containsKey("latitude"))
        {
            u.latitude = p.getDoubleValue("latitude");
        }
        if (p.containsKey("longitude"))
        {
            u.longitude = p.getDoubleValue("longitude");
        }
        if (p.containsKey("addrStreet1"))
        {
            u.addrStreet1 = p.getString("addrStreet1");
        }
        if (p.containsKey("addrStreet2"))
        {
            u.addrStreet2 = p.getString("addrStreet2");
        }
        if (p.containsKey("addrCity"))
        {
            u.addrCity = p.getString("addrCity");
        }
        if (p.containsKey("zip"))
        {
            u.zip = p.getString("zip");
        }
        if (p.getJSONObject("state") != null)
        {
            u.stateId = p.getJSONObject("state").getIntValue("id");
        }
        if (p.getJSONObject("country") != null)
        {
            u.countryId = p.getJSONObject("country").getIntValue("id");
        }
        if (p.getJSONObject("timezone") != null)
        {
            u.timezone = p.getJSONObject("timezone").getString("id");
        }
        return new JSONObject();
    }

    /** 127: the location's mode becomes eventName. */
    private Object setMode(Call c)
    {
        User u = c.user();
        String locationId = c.params.getString("locationId");
        if (u.locationId == 0 || (locationId != null && !locationId.equals(String.valueOf(u.locationId))))
        {
            throw new ApiError(5, "Unknown location");
        }
        u.mode = c.params.getString("eventName");
        return new JSONObject().fluentPut("sharedDevices", new JSONArray()).fluentPut("stopSharingDevices", new JSONArray());
    }

    /** 131: known users only. */
    private Object passwordReset(Call c)
    {
        if (byName(c.params.getString("username")) == null)
        {
            throw new ApiError(6, "Unknown user");
        }
        return new JSONObject();
    }

    /** 134: the user signs signatureId, or the current terms when none is named. */
    private Object signTerms(Call c)
    {
        User u = c.user();
        String tos = c.params.getString("signatureId");
        u.signedTos.add(tos != null && !tos.isEmpty() ? tos : termsOfService);
        return new JSONObject();
    }

    /** 135: the terms the user signed. */
    private Object terms(Call c)
    {
        JSONArray list = new JSONArray();
        for (String tos : c.user().signedTos)
        {
            list.add(new JSONObject().fluentPut("tos", tos));
        }
        return new JSONObject().fluentPut("signatures", list);
    }

    private JSONObject countryById(int id)
    {
        for (int i = 0; i < countries.size(); i++)
        {
            if (countries.getJSONObject(i).getIntValue("id") == id)
            {
                return countries.getJSONObject(i);
            }
        }
        return null;
    }

    /** 140: the user, the location with its address, state and country, and no services, badges or organizations. */
    private Object profile(Call c)
    {
        User u = c.user();
        JSONObject user = new JSONObject().fluentPut("id", u.id).fluentPut("firstName", u.firstName)
                .fluentPut("lastName", u.lastName).fluentPut("phone", u.phone);
        JSONArray locations = new JSONArray();
        if (u.locationId != 0)
        {
            JSONObject location = new JSONObject().fluentPut("id", u.locationId).fluentPut("name", u.locationName)
                    .fluentPut("addrStreet1", u.addrStreet1).fluentPut("addrStreet2", u.addrStreet2)
                    .fluentPut("addrCity", u.addrCity).fluentPut("zip", u.zip);
            JSONObject country = countryById(u.countryId);
            if (country != null)
            {
                location.put("country", new JSONObject().fluentPut("id", u.countryId).fluentPut("name", country.getString("name")));
                JSONArray states = country.getJSONArray("states");
                for (int i = 0; i < states.size(); i++)
                {
                    if (states.getJSONObject(i).getIntValue("id") == u.stateId)
                    {
                        location.put("state", states.getJSONObject(i));
                    }
                }
            }
            locations.add(location);
        }
        return new JSONObject().fluentPut("user", user).fluentPut("locations", locations).fluentPut("services", new JSONArray())
                .fluentPut("badges", new JSONArray()).fluentPut("organizations", new JSONArray());
    }

    /** 246: the user's devices, files, rules and friends, counted by the routes that keep them. */
    private Object totals(Call c)
    {
        User u = c.user();
        JSONObject totals = new JSONObject();
        for (String name : new String[] {"devices", "files", "rules", "friends"})
        {
            totals.put(name, s.totals.containsKey(name) ? s.totals.get(name).applyAsInt(u) : 0);
        }
        return totals;
    }
}
