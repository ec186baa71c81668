// Stand-in for the cloud server: the rules of a location. The rule phrases (230: the triggers, states
// and actions, with their parameters, that the built-in "devices" (time, modes, phone, email) and the
// user's own devices offer), and the rules: listed (234), read (235), created (231), updated (236),
// switched on or off (233) and deleted (232).
package server;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class RuleApi
{
    /** The kinds of phrase. */
    private static final String TRIGGER = "triggers", STATE = "states", ACTION = "actions";

    private static final int[] BUILT_IN = {};
    private static final int[] CAMERA = {21, 23, 24};
    private static final int[] ENTRY = {10014};
    private static final int[] LEAK = {10017};
    private static final int[] MOTION = {10016, 10019, 10038};
    private static final int[] TEMPERATURE = {10032, 10033, 10034, 10037, 9003, 9004, 4201, 4220};
    private static final int[] HUMIDITY = {10034, 9003, 9004, 4201, 4220};
    private static final int[] SENSOR = {10014, 10016, 10017, 10019, 10038, 10032, 10033, 10034, 9003, 9004, 4201, 4220};
    private static final int[] PLUG = {10035, 10036, 2012, 2013, 15};
    private static final int[] GATEWAY = {10031};

    /** A phrase rules are made of: its kind, the device types that offer it (none: built in) and its JSON. */
    private static class Phrase
    {
        String kind;
        int[] types;
        JSONObject json;
    }

    /** A rule of a user, kept as the app sends it ({name, status, timeZone, trigger, states, actions, calendar}). */
    private static class StoredRule
    {
        int id;
        User owner;
        JSONObject rule;
    }

    private final CloudServer s;
    private final Map<Integer, Phrase> phrases = new LinkedHashMap<>();
    private final List<StoredRule> rules = new ArrayList<>();
    private int lastId = 0;

    public RuleApi(CloudServer s)
    {
        this.s = s;

        phrase(1, TRIGGER, BUILT_IN, "Time trigger", 11, "$schedule", "$schedule", param("schedule", 0, "Time", "0 0 8 ? * * *", null, null));
        phrase(2, TRIGGER, BUILT_IN, "Mode change trigger", 12, "go into $event mode", "went into $event mode", param("event", 0, "Mode", "HOME", null, null), param("locationId", 0, "Location", null, null, null));
        phrase(10, TRIGGER, CAMERA, "Presence camera detects motion trigger", 13, "detects motion", "detected motion");
        phrase(11, TRIGGER, CAMERA, "Presence camera does not detects motion timer", 14, "detects no motion for $minutes minutes", "detected no motion for $minutes minutes", minutes());
        phrase(12, TRIGGER, CAMERA, "Presence camera loses power trigger", 13, "loses power", "lost power");
        phrase(13, TRIGGER, CAMERA, "Presence camera gets plugged into power trigger", 13, "gets plugged into power", "got plugged into power");
        phrase(14, TRIGGER, CAMERA, "Presence camera running low on battery trigger", 13, "is running low on battery", "was running low on battery");
        phrase(20, TRIGGER, ENTRY, "RS trigger door/window opens", 13, "opens", "opened");
        phrase(21, TRIGGER, ENTRY, "RS trigger door/window closes", 13, "closes", "closed");
        phrase(22, TRIGGER, ENTRY, "RS door open timer", 14, "is open for $minutes minutes", "was open for $minutes minutes", minutes());
        phrase(23, TRIGGER, LEAK, "RS trigger leak detected", 13, "detects a leak", "detected a leak");
        phrase(24, TRIGGER, LEAK, "RS trigger leak not detected", 13, "is dry again", "was dry again");
        phrase(25, TRIGGER, MOTION, "RS trigger motion detected", 13, "detects motion", "detected motion");
        phrase(26, TRIGGER, MOTION, "RS Motion not detected timer", 14, "detects no motion for $minutes minutes", "detected no motion for $minutes minutes", minutes());
        phrase(27, TRIGGER, TEMPERATURE, "RS trigger temperature goes above", 13, "goes above $value degC", "went above $value degC", param("value", 1, "Temperature", "25", "-20", "60"));
        phrase(28, TRIGGER, TEMPERATURE, "RS trigger temperature goes above Fahrenheit", 13, "goes above $value degF", "went above $value degF", param("value", 1, "Temperature", "77", "-4", "140"));
        phrase(29, TRIGGER, TEMPERATURE, "RS trigger temperature goes below", 13, "goes below $value degC", "went below $value degC", param("value", 1, "Temperature", "10", "-20", "60"));
        phrase(30, TRIGGER, TEMPERATURE, "RS trigger temperature goes below Fahrenheit", 13, "goes below $value degF", "went below $value degF", param("value", 1, "Temperature", "50", "-4", "140"));
        phrase(31, TRIGGER, HUMIDITY, "RS trigger Humidity goes above", 13, "humidity goes above $value %", "humidity went above $value %", param("value", 1, "Humidity", "70", "0", "100"));
        phrase(32, TRIGGER, HUMIDITY, "RS trigger Humidity goes below", 13, "humidity goes below $value %", "humidity went below $value %", param("value", 1, "Humidity", "30", "0", "100"));
        phrase(33, TRIGGER, SENSOR, "Sensor low on battery trigger", 13, "is low on battery", "was low on battery");
        phrase(34, TRIGGER, PLUG, "Smart plug turned on trigger", 13, "is turned on", "was turned on");
        phrase(35, TRIGGER, PLUG, "Smart plug turned off trigger", 13, "is turned off", "was turned off");
        phrase(36, TRIGGER, GATEWAY, "Gateway does not send data timer", 14, "sends no data for $minutes minutes", "sent no data for $minutes minutes", minutes());

        phrase(3, STATE, BUILT_IN, "Mode state", 22, "am in $event mode", "was in $event mode", param("event", 0, "Mode", "HOME", null, null), param("locationId", 0, "Location", null, null, null));
        phrase(40, STATE, CAMERA, "Presence camera motion detection enabled state", 23, "has motion detection on", "had motion detection on");
        phrase(41, STATE, CAMERA, "Presence camera motion detection disabled state", 23, "has motion detection off", "had motion detection off");
        phrase(42, STATE, CAMERA, "Presence camera is plugged into power state", 23, "is plugged into power", "was plugged into power");
        phrase(43, STATE, CAMERA, "Presence camera is running on battery state", 23, "is running on battery", "was running on battery");
        phrase(44, STATE, ENTRY, "RS state door/window is open", 23, "is open", "was open");
        phrase(45, STATE, ENTRY, "RS state door/window is closed", 23, "is closed", "was closed");
        phrase(46, STATE, LEAK, "RS state is detecting leak", 23, "is detecting a leak", "was detecting a leak");
        phrase(47, STATE, LEAK, "RS state is dry", 23, "is dry", "was dry");
        phrase(48, STATE, TEMPERATURE, "RS state temperature is above", 23, "is above $value degC", "was above $value degC", param("value", 1, "Temperature", "25", "-20", "60"));
        phrase(49, STATE, TEMPERATURE, "RS state temperature is above Fahrenheit", 23, "is above $value degF", "was above $value degF", param("value", 1, "Temperature", "77", "-4", "140"));
        phrase(50, STATE, TEMPERATURE, "RS state temperature is below", 23, "is below $value degC", "was below $value degC", param("value", 1, "Temperature", "10", "-20", "60"));
        phrase(51, STATE, TEMPERATURE, "RS state temperature is below Fahrenheit", 23, "is below $value degF", "was below $value degF", param("value", 1, "Temperature", "50", "-4", "140"));
        phrase(52, STATE, PLUG, "Smart plug is on state", 23, "is on", "was on");
        phrase(53, STATE, PLUG, "Smart plug is off state", 23, "is off", "was off");

        phrase(4, ACTION, BUILT_IN, "Push notification action", 31, null, null, param("location", 0, "Location", null, null, null), param("text", 0, "Text", null, null, null));
        phrase(5, ACTION, BUILT_IN, "Email action", 32, null, null, param("location", 0, "Location", null, null, null), param("text", 0, "Text", null, null, null));
        phrase(6, ACTION, BUILT_IN, "Mode action", 34, "the current mode", "the current mode", param("event", 0, "Mode", "HOME", null, null), param("locationId", 0, "Location", null, null, null));
        phrase(60, ACTION, CAMERA, "Presence camera enable motion detection action", 33, "turn motion detection on", "turned motion detection on");
        phrase(61, ACTION, CAMERA, "Presence camera disable motion detection action", 33, "turn motion detection off", "turned motion detection off");
        phrase(62, ACTION, CAMERA, "Presence camera take a picture", 33, "take a picture", "took a picture");
        phrase(63, ACTION, CAMERA, "Presence camera alert me with a picture", 33, "alert me with a picture", "alerted me with a picture");
        phrase(64, ACTION, CAMERA, "Presence Camera sound alarm action", 33, "sound the alarm", "sounded the alarm");
        phrase(65, ACTION, CAMERA, "Presence Camera disable alarm action", 33, "stop the alarm", "stopped the alarm");
        phrase(66, ACTION, CAMERA, "Presence camera switch on the flashlight", 33, "switch the flashlight on", "switched the flashlight on");
        phrase(67, ACTION, CAMERA, "Presence camera switch off the flashlight", 33, "switch the flashlight off", "switched the flashlight off");
        phrase(70, ACTION, CAMERA, "Presence camera go to vantage point", 33, "goes to the $vantage vantage point", "went to the $vantage vantage point", param("vantage", 15, "Which vantage point?", null, null, null));
        phrase(68, ACTION, PLUG, "Smart plug turn on action binary", 33, "turn on", "turned on");
        phrase(69, ACTION, PLUG, "Smart plug turn off action binary", 33, "turn off", "turned off");

        s.route("GET", "rulePhrases", this::rulePhrases);
        s.route("GET", "rules", this::list);
        s.route("GET", "rule", this::read);
        s.route("POST", "rules", this::create);
        s.route("PUT", "rules", this::update);
        s.route("PUT", "ruleStatus", this::setStatus);
        s.route("DELETE", "rules", this::delete);
        s.totals.put("rules", u -> count(u));
    }

    private void phrase(int id, String kind, int[] types, String name, int display, String desc, String past, JSONObject... params)
    {
        Phrase p = new Phrase();
        p.kind = kind;
        p.types = types;
        JSONArray list = new JSONArray();
        for (JSONObject param : params)
        {
            list.add(param);
        }
        p.json = new JSONObject().fluentPut("id", id).fluentPut("name", name).fluentPut("display", display)
                .fluentPut("desc", desc).fluentPut("past", past).fluentPut("parameters", list);
        phrases.put(id, p);
    }

    private static JSONObject param(String name, int category, String desc, String value, String minValue, String maxValue)
    {
        return new JSONObject().fluentPut("name", name).fluentPut("category", category).fluentPut("desc", desc)
                .fluentPut("value", value).fluentPut("minValue", minValue).fluentPut("maxValue", maxValue);
    }

    private static JSONObject minutes()
    {
        return param("minutes", 1, "Minutes", "10", "1", "120");
    }

    /** The devices of u that offer phrase p. */
    private List<JSONObject> devicesFor(User u, Phrase p)
    {
        List<JSONObject> list = new ArrayList<>();
        for (JSONObject device : s.devices.devicesOf(u))
        {
            for (int type : p.types)
            {
                if (device.getIntValue("type") == type)
                {
                    list.add(device);
                }
            }
        }
        return list;
    }

    /** 230: the built-in phrases, and the phrases of the devices u has, each naming those devices (category 5). */
    private synchronized Object rulePhrases(Call c)
    {
        User u = c.user();
        JSONObject reply = new JSONObject().fluentPut(TRIGGER, new JSONArray()).fluentPut(STATE, new JSONArray()).fluentPut(ACTION, new JSONArray());
        for (Phrase p : phrases.values())
        {
            JSONObject json = (JSONObject) p.json.clone();
            if (p.types.length > 0)
            {
                List<JSONObject> devices = devicesFor(u, p);
                if (devices.isEmpty())
                {
                    continue;
                }
                JSONArray values = new JSONArray();
                for (JSONObject device : devices)
                {
                    values.add(new JSONObject().fluentPut("id", device.getString("id")).fluentPut("name", device.getString("desc")));
                }
                JSONArray params = new JSONArray();
                params.add(new JSONObject().fluentPut("name", "deviceId").fluentPut("category", 5).fluentPut("desc", "Device").fluentPut("values", values));
                for (int i = 0; i < p.json.getJSONArray("parameters").size(); i++)
                {
                    JSONObject param = (JSONObject) p.json.getJSONArray("parameters").getJSONObject(i).clone();
                    if (param.getIntValue("category") == 15)
                    {
                        param.put("values", choices(devices));
                    }
                    params.add(param);
                }
                json.put("parameters", params);
            }
            reply.getJSONArray(p.kind).add(json);
        }
        return reply;
    }

    /** Gives u a rule ({name, trigger, states, actions} as the app sends it; tests set up rules with it); its id. */
    public synchronized int add(User u, JSONObject rule)
    {
        StoredRule r = new StoredRule();
        r.id = ++lastId;
        r.owner = u;
        r.rule = check(u, rule);
        r.rule.putIfAbsent("status", 1);
        rules.add(r);
        return r.id;
    }

    /** u's rules as the rule list (234) gives them. */
    public synchronized List<JSONObject> listed(User u)
    {
        List<JSONObject> list = new ArrayList<>();
        for (StoredRule r : rulesOf(u))
        {
            list.add(describe(r));
        }
        return list;
    }

    /** The vantage points (category 15) of these devices: each its index, name and device (selectorValue). */
    private static JSONArray choices(List<JSONObject> devices)
    {
        JSONArray values = new JSONArray();
        for (JSONObject device : devices)
        {
            JSONArray parameters = device.getJSONArray("parameters");
            for (int i = 0; parameters != null && i < parameters.size(); i++)
            {
                String name = parameters.getJSONObject(i).getString("name");
                if (name != null && name.startsWith("ppc.robotVantageName."))
                {
                    values.add(new JSONObject().fluentPut("id", name.substring("ppc.robotVantageName.".length()))
                            .fluentPut("name", parameters.getJSONObject(i).getString("value")).fluentPut("selectorValue", device.getString("id")));
                }
            }
        }
        return values;
    }

    private synchronized int count(User u)
    {
        return rulesOf(u).size();
    }

    private List<StoredRule> rulesOf(User u)
    {
        List<StoredRule> list = new ArrayList<>();
        for (StoredRule r : rules)
        {
            if (r.owner == u)
            {
                list.add(r);
            }
        }
        return list;
    }

    private StoredRule rule(User u, String ruleId)
    {
        for (StoredRule r : rulesOf(u))
        {
            if (String.valueOf(r.id).equals(ruleId))
            {
                return r;
            }
        }
        throw new ApiError(3, "No such rule " + ruleId);
    }

    /** 234: the rules of u; with details=false only their id, name and status. */
    private synchronized Object list(Call c)
    {
        User u = c.user();
        boolean details = !"false".equals(c.params.getString("details"));
        JSONArray list = new JSONArray();
        for (StoredRule r : rulesOf(u))
        {
            list.add(details ? describe(r) : new JSONObject().fluentPut("id", r.id).fluentPut("name", r.rule.getString("name")).fluentPut("status", r.rule.getIntValue("status")));
        }
        return new JSONObject().fluentPut("rules", list);
    }

    /** 235: one rule. */
    private synchronized Object read(Call c)
    {
        return new JSONObject().fluentPut("rule", describe(rule(c.user(), c.params.getString("ruleId"))));
    }

    /** 231: a new rule, made of phrases u has. */
    private synchronized Object create(Call c)
    {
        User u = c.user();
        JSONObject rule = check(u, c.params.getJSONObject("rule"));
        StoredRule r = new StoredRule();
        r.id = ++lastId;
        r.owner = u;
        r.rule = rule;
        if (!rule.containsKey("status"))
        {
            rule.put("status", 1);
        }
        rules.add(r);
        return new JSONObject().fluentPut("rule", describe(r));
    }

    /** 236: a rule changed; a rule sent without a time zone keeps its own. */
    private synchronized Object update(Call c)
    {
        User u = c.user();
        StoredRule r = rule(u, c.params.getString("ruleId"));
        JSONObject rule = check(u, c.params.getJSONObject("rule"));
        if (!rule.containsKey("timeZone") && r.rule.containsKey("timeZone"))
        {
            rule.put("timeZone", r.rule.getString("timeZone"));
        }
        if (!rule.containsKey("status"))
        {
            rule.put("status", r.rule.getIntValue("status"));
        }
        r.rule = rule;
        return new JSONObject().fluentPut("rule", describe(r));
    }

    /** 233: status 1 switches a rule on, 2 off. */
    private synchronized Object setStatus(Call c)
    {
        User u = c.user();
        StoredRule r = rule(u, c.params.getString("ruleId"));
        int status = c.params.getIntValue("status");
        if (status != 1 && status != 2)
        {
            throw new ApiError(3, "Wrong rule status " + status);
        }
        r.rule.put("status", status);
        return new JSONObject().fluentPut("ruleId", r.id).fluentPut("status", status);
    }

    /** 232: a rule deleted. */
    private synchronized Object delete(Call c)
    {
        User u = c.user();
        StoredRule r = rule(u, c.params.getString("ruleId"));
        rules.remove(r);
        return new JSONObject().fluentPut("ruleId", r.id);
    }

    /**
     * The rule as sent, when it is made of known phrases of the right kind, its device phrases
     * name devices of u that offer them, and it has a trigger and an action.
     */
    private JSONObject check(User u, JSONObject rule)
    {
        if (rule == null || rule.getJSONObject("trigger") == null)
        {
            throw new ApiError(3, "A rule needs a trigger");
        }
        phraseOf(u, rule.getJSONObject("trigger"), TRIGGER);
        for (JSONObject state : states(rule))
        {
            phraseOf(u, state, STATE);
        }
        JSONArray actions = rule.getJSONObject("actions") == null ? null : rule.getJSONObject("actions").getJSONArray("action");
        if (actions == null || actions.isEmpty())
        {
            throw new ApiError(3, "A rule needs an action");
        }
        for (int i = 0; i < actions.size(); i++)
        {
            phraseOf(u, actions.getJSONObject(i), ACTION);
        }
        return rule;
    }

    /** The phrase a trigger, state or action ({id, parameter[]}) of a rule of u uses. */
    private Phrase phraseOf(User u, JSONObject property, String kind)
    {
        Phrase p = phrases.get(property.getIntValue("id"));
        if (p == null || !p.kind.equals(kind))
        {
            throw new ApiError(3, "No such rule phrase " + property.getIntValue("id"));
        }
        if (p.types.length > 0)
        {
            String deviceId = value(property, "deviceId");
            boolean found = false;
            for (JSONObject device : devicesFor(u, p))
            {
                found |= device.getString("id").equals(deviceId);
            }
            if (!found)
            {
                throw new ApiError(3, "No device " + deviceId + " for rule phrase " + p.json.getString("name"));
            }
        }
        return p;
    }

    private static String value(JSONObject property, String name)
    {
        JSONArray params = property.getJSONArray("parameter");
        for (int i = 0; params != null && i < params.size(); i++)
        {
            if (name.equals(params.getJSONObject(i).getString("name")))
            {
                return params.getJSONObject(i).getString("value");
            }
        }
        return null;
    }

    /** The states of a rule as sent: those of its "and" groups. */
    private static List<JSONObject> states(JSONObject rule)
    {
        List<JSONObject> list = new ArrayList<>();
        JSONArray and = rule.getJSONObject("states") == null ? null : rule.getJSONObject("states").getJSONArray("and");
        for (int i = 0; and != null && i < and.size(); i++)
        {
            JSONArray state = and.getJSONObject(i).getJSONArray("state");
            for (int j = 0; state != null && j < state.size(); j++)
            {
                list.add(state.getJSONObject(j));
            }
        }
        return list;
    }

    /** A rule as it is listed: each trigger, state and action with its phrase's texts, display and parameter categories. */
    private JSONObject describe(StoredRule r)
    {
        JSONObject json = new JSONObject().fluentPut("id", r.id).fluentPut("name", r.rule.getString("name"))
                .fluentPut("status", r.rule.getIntValue("status")).fluentPut("timeZone", r.rule.getString("timeZone"))
                .fluentPut("trigger", property(r.rule.getJSONObject("trigger")));
        List<JSONObject> states = states(r.rule);
        if (!states.isEmpty())
        {
            JSONArray list = new JSONArray();
            for (JSONObject state : states)
            {
                list.add(property(state));
            }
            json.put("states", new JSONObject().fluentPut("state", list));
        }
        JSONArray actions = new JSONArray();
        JSONArray sent = r.rule.getJSONObject("actions").getJSONArray("action");
        for (int i = 0; i < sent.size(); i++)
        {
            actions.add(property(sent.getJSONObject(i)));
        }
        json.put("actions", actions);
        if (r.rule.getJSONArray("calendar") != null)
        {
            json.put("calendars", r.rule.getJSONArray("calendar"));
        }
        return json;
    }

    private JSONObject property(JSONObject sent)
    {
        JSONObject phrase = phrases.get(sent.getIntValue("id")).json;
        String desc = phrase.getString("desc");
        String past = phrase.getString("past");
        JSONArray params = new JSONArray();
        JSONArray sentParams = sent.getJSONArray("parameter");
        for (int i = 0; sentParams != null && i < sentParams.size(); i++)
        {
            String name = sentParams.getJSONObject(i).getString("name");
            String value = sentParams.getJSONObject(i).getString("value");
            params.add(new JSONObject().fluentPut("name", name).fluentPut("value", value).fluentPut("category", "deviceId".equals(name) ? 5 : 0));
            if (desc != null && value != null)
            {
                desc = desc.replace("$" + name, value);
                past = past.replace("$" + name, value);
            }
        }
        return new JSONObject().fluentPut("id", sent.getIntValue("id")).fluentPut("name", phrase.getString("name"))
                .fluentPut("display", phrase.getIntValue("display")).fluentPut("desc", desc).fluentPut("past", past)
                .fluentPut("parameters", params);
    }
}
