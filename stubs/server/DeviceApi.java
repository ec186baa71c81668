// Stand-in for the cloud server: the devices of a location. Registration (150, this phone registers
// itself as a camera, type 23), the device list (151, 165), rename and delete (154, 155), activation
// info (159), properties (161, 162), a device added by its QR code (166), firmware status (168),
// parameters that commands change (171, 144) and reads return (170), a new device that joins a
// gateway after permitJoining (reported by the next poll 151/159/165), the billing rate (255, 256),
// supported products (260), goals (275) and install instructions (276), third-party apps (280); at
// the device-io host the parameter posts (500, 501, 602) and the long poll for commands
// (deviceio/mljson); at the streaming host the sessions of the camera (600) and of a viewer (601).
package server;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class DeviceApi
{
    /** The type of the device that joins a gateway after permitJoining (an entry sensor unless a test sets another). */
    public int pairingType = 10014;
    /** The third-party applications (280): id, name, greenButton, icon. */
    public final JSONArray applications = new JSONArray();

    /** A device of a user's location. */
    private static class Device
    {
        String id;
        int type;
        String desc;
        int goalId;
        String proxyId;
        boolean connected;
        boolean newDevice;
        String token;
        String lastDate;
        /** A gateway that lets one device join (permitJoining true). */
        boolean joining;
        int firmwareStatus;
        long firmwareStart;
        final Map<String, String> parameters = new LinkedHashMap<>();
        final Map<String, String> properties = new LinkedHashMap<>();
        /** Commands not yet fetched by the device's long poll, by parameter name. */
        final Map<String, JSONObject> commands = new LinkedHashMap<>();
    }

    /** A goal (use) of some device types (275), with its install instructions (276). */
    private static class Goal
    {
        int id;
        String name;
        String desc;
        String categories;
        int deviceUsage;
        int[] types;
    }

    private final CloudServer s;
    private final Map<User, List<Device>> devices = new HashMap<>();
    /** This app's own registrations (150 without a product): device id to token. */
    private final Map<String, String> clients = new HashMap<>();
    private final Map<User, JSONObject> billingRates = new HashMap<>();
    private final Map<User, String> activationKeys = new HashMap<>();
    /** The streaming session of each camera, by device id. */
    private final Map<String, String> sessions = new HashMap<>();
    private final List<Goal> goals = new ArrayList<>();
    /** The supported products (260): group name to products {id, name, attributes}. */
    private final Map<String, JSONArray> products = new LinkedHashMap<>();
    private int lastId = 0;

    public DeviceApi(CloudServer s)
    {
        this.s = s;

        goal(1, "Front door", "Know when the front door opens.", "S", 1, 10014);
        goal(2, "Window", "Know when a window opens.", "S", 1, 10014);
        goal(3, "Medicine cabinet", "Know that the medicine was taken.", "C", 2, 10014);
        goal(4, "Hallway", "Notice movement in the hallway.", "S", 1, 10016, 10038);
        goal(5, "Living room", "Know when someone is home.", "L", 2, 10016, 10038);
        goal(6, "Lamp", "Switch a lamp on and off.", "LE", 2, 10035, 10036, 2012, 2013, 15);
        goal(7, "Heater", "Watch the energy of a heater.", "EH", 3, 10035, 10036);
        goal(8, "Siren", "Sound an alarm at home.", "S", 1, 9002);
        goal(9, "Comfort", "Keep the home at the right temperature.", "EW", 2, 10037);
        goal(10, "Security camera", "Watch your home.", "S", 1, 21, 23, 24, 7001, 7002);

        product("Cameras", 7001, "IP camera", null);
        product("Cameras", 7002, "Amtk IP camera", null);
        product("Cameras", 3103, "Presence robot arm", null);
        product("Cameras", 3104, "Kubi", null);
        product("Gateway and sensors", 10031, "Presence Gateway", "20000");
        product("Gateway and sensors", 10014, "Entry sensor", "20000");
        product("Gateway and sensors", 10016, "Motion sensor", "20000");
        product("Gateway and sensors", 9002, "Siren", "20000");
        product("Gateway and sensors", 10035, "Smart plug", "20000");
        product("Gateway and sensors", 10037, "Thermostat", null);
        product("Energy", 1004, "TED energy meter", null);
        product("Energy", 200, "Green Button", null);
        product("Energy", 130, "LintAlert", null);
        product("Partner services", 4200, "Partner service", null);

        applications.add(new JSONObject().fluentPut("id", "4200").fluentPut("name", "Green Button Connect")
                .fluentPut("greenButton", true).fluentPut("icon", "/img/icons/green-button.png"));

        s.route("POST", "devices", this::register);
        s.route("GET", "devices", this::list);
        s.route("GET", "newDevices", this::list);
        s.route("PUT", "device", this::update);
        s.route("DELETE", "device", this::delete);
        s.route("GET", "activation", this::activation);
        s.route("PUT", "deviceProperties", this::putProperties);
        s.route("GET", "deviceProperties", this::properties);
        s.route("POST", "qrDevice", this::addByCode);
        s.route("PUT", "firmware", this::firmware);
        s.route("GET", "parameters", this::parameters);
        s.route("PUT", "parameters", this::command);
        s.route("PUT", "command", this::command);
        s.route("GET", "billing", this::billing);
        s.route("PUT", "billing", this::updateBilling);
        s.route("GET", "products", this::products);
        s.route("GET", "goals", this::goals);
        s.route("GET", "installation", this::installation);
        s.route("GET", "thirdPartyApps", c -> { c.user(); return new JSONObject().fluentPut("applications", applications); });
        s.route("POST", "deviceio/parameters", this::post);
        s.route("GET", "deviceio/mljson", this::poll);
        s.route("GET", "streaming/session", this::session);
        s.route("GET", "streaming/viewer", this::session);
        s.totals.put("devices", u -> devicesOf(u).size());
    }

    private void goal(int id, String name, String desc, String categories, int deviceUsage, int... types)
    {
        Goal g = new Goal();
        g.id = id;
        g.name = name;
        g.desc = desc;
        g.categories = categories;
        g.deviceUsage = deviceUsage;
        g.types = types;
        goals.add(g);
    }

    /** A product with the attributes the add-device screen reads; a category of "20000" needs a gateway. */
    private void product(String group, int id, String name, String category)
    {
        JSONArray attributes = new JSONArray();
        attributes.add(attribute("available", "true"));
        attributes.add(attribute("defaultDescription", name));
        attributes.add(attribute("storeUrl", "http://127.0.0.1:" + s.getPort() + "/store/" + id));
        if (category != null)
        {
            attributes.add(attribute("category", category));
        }
        if (("20000".equals(category) && id != 10031) || id == 10037)
        {
            attributes.add(attribute("gatewayType", "10031"));
        }
        if (id >= 4200 && id <= 4230)
        {
            attributes.add(attribute("authApplication", String.valueOf(id)));
        }
        products.computeIfAbsent(group, k -> new JSONArray())
                .add(new JSONObject().fluentPut("id", id).fluentPut("name", name).fluentPut("attributes", attributes));
    }

    /** The name of a product in the catalogue, or null. */
    private String productName(int type)
    {
        for (JSONArray group : products.values())
        {
            for (int i = 0; i < group.size(); i++)
            {
                if (group.getJSONObject(i).getIntValue("id") == type)
                {
                    return group.getJSONObject(i).getString("name");
                }
            }
        }
        return null;
    }

    private static JSONObject attribute(String name, String value)
    {
        return new JSONObject().fluentPut("name", name).fluentPut("value", value);
    }

    private static String now()
    {
        return new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ").format(new Date());
    }

    /** The devices of u as the device list gives them ({id, type, desc, ...}). */
    public synchronized List<JSONObject> devicesOf(User u)
    {
        List<JSONObject> list = new ArrayList<>();
        for (Device d : of(u))
        {
            list.add(json(u, d));
        }
        return list;
    }

    /** Gives u a connected device of this type (tests set up devices with it). */
    public synchronized void addDevice(User u, String deviceId, int type, String desc)
    {
        add(u, deviceId, type, desc).connected = true;
    }

    /** Sets a parameter of u's device as the device itself reports it (tests set up devices with it). */
    public synchronized void setParameter(User u, String deviceId, String name, String value)
    {
        find(u, deviceId).parameters.put(name, value);
    }

    /** The device of u with this id as the device list gives it, or null. */
    public synchronized JSONObject deviceOf(User u, String deviceId)
    {
        Device d = find(u, deviceId);
        return d == null ? null : json(u, d);
    }

    /** A device of u's location as a test sets it up: behind the gateway proxyId (or none), with parameters name, value, ... */
    public synchronized JSONObject addDevice(User u, String deviceId, int type, String desc, String proxyId, boolean connected, String... parameters)
    {
        Device d = add(u, deviceId, type, desc);
        d.proxyId = proxyId;
        d.connected = connected;
        for (int i = 0; i + 1 < parameters.length; i += 2)
        {
            d.parameters.put(parameters[i], parameters[i + 1]);
        }
        return json(u, d);
    }

    /** A device that activates itself with a location's key from 159 (the older TED meter); an unknown key adds nothing. */
    public synchronized void activate(String key, String deviceId, int type)
    {
        for (Map.Entry<User, String> e : activationKeys.entrySet())
        {
            if (e.getValue().equals(key) && find(e.getKey(), deviceId) == null)
            {
                add(e.getKey(), deviceId, type, null).connected = true;
            }
        }
    }

    private List<Device> of(User u)
    {
        return devices.computeIfAbsent(u, k -> new ArrayList<>());
    }

    private Device find(User u, String deviceId)
    {
        for (Device d : of(u))
        {
            if (d.id.equals(deviceId))
            {
                return d;
            }
        }
        return null;
    }

    /** The device of u named by the call's deviceId, or else the one whose token came with the call. */
    private Device device(Call c, User u)
    {
        return device(c, u, c.params.getString("deviceId"));
    }

    private Device device(Call c, User u, String deviceId)
    {
        Device d = find(u, deviceId);
        String auth = c.header("PPCAuthorization");
        for (Iterator<Device> i = of(u).iterator(); d == null && auth != null && i.hasNext(); )
        {
            Device next = i.next();
            if (auth.endsWith("token=" + next.token))
            {
                d = next;
            }
        }
        if (d == null)
        {
            throw new ApiError(1, "No such device");
        }
        return d;
    }

    /** The user, other than u, who has a device with this id, or null. */
    private User owner(String deviceId)
    {
        for (Map.Entry<User, List<Device>> e : devices.entrySet())
        {
            for (Device d : e.getValue())
            {
                if (d.id.equals(deviceId))
                {
                    return e.getKey();
                }
            }
        }
        return null;
    }

    private static boolean isCategory6(int type)
    {
        return type == 21 || type == 23 || type == 24 || type == 7001 || type == 7002;
    }

    private JSONObject json(User u, Device d)
    {
        JSONArray parameters = new JSONArray();
        for (Map.Entry<String, String> p : d.parameters.entrySet())
        {
            parameters.add(new JSONObject().fluentPut("name", p.getKey()).fluentPut("value", p.getValue()));
        }
        return new JSONObject().fluentPut("id", d.id).fluentPut("type", d.type)
                .fluentPut("typeCategory", isCategory6(d.type) ? 6 : 0).fluentPut("goalId", d.goalId)
                .fluentPut("locationId", u.locationId).fluentPut("desc", d.desc)
                .fluentPut("lastDataReceivedDate", d.lastDate).fluentPut("lastMeasureDate", d.lastDate)
                .fluentPut("connected", d.connected).fluentPut("newDevice", d.newDevice).fluentPut("shared", false)
                .fluentPut("proxyId", d.proxyId).fluentPut("parameters", parameters).fluentPut("typeAttributes", new JSONArray());
    }

    /** A new device of u with its own token, which stands for u's key at the device-io host; without a name it takes its product's. */
    private Device add(User u, String deviceId, int type, String desc)
    {
        Device d = new Device();
        d.id = deviceId != null ? deviceId : "DEV-" + (++lastId);
        d.type = type;
        d.desc = desc != null ? desc : productName(type);
        d.token = UUID.randomUUID().toString();
        d.lastDate = now();
        u.espTokens.add(d.token);
        of(u).add(d);
        return d;
    }

    /** On a poll, a gateway that lets a device join gets one new device of pairingType. */
    private void join(User u)
    {
        for (Device gateway : new ArrayList<>(of(u)))
        {
            if (gateway.joining && gateway.connected)
            {
                gateway.joining = false;
                Device d = add(u, null, pairingType, null);
                d.proxyId = gateway.id;
                d.connected = true;
                d.newDevice = true;
            }
        }
    }

    /** 150: registers a device; this app without a product only gets its token. The apps' cameras (21, 23, 24) stay offline until they post to the device-io host. */
    private synchronized Object register(Call c)
    {
        User u = c.user();
        String deviceId = c.params.getString("deviceId");
        String productId = c.params.getString("productId");
        if (productId == null || productId.isEmpty())
        {
            String token = clients.computeIfAbsent(deviceId, k -> UUID.randomUUID().toString());
            u.espTokens.add(token);
            return new JSONObject().fluentPut("deviceId", deviceId).fluentPut("authToken", token);
        }
        User owner = owner(deviceId);
        if (owner != null && owner != u)
        {
            throw new ApiError(22, "The device belongs to another location");
        }
        Device d = find(u, deviceId);
        if (d == null)
        {
            int type = Integer.parseInt(productId);
            d = add(u, deviceId, type, c.params.getString("desc"));
            d.connected = type != 21 && type != 23 && type != 24;
            JSONArray properties = c.params.getJSONArray("properties");
            for (int i = 0; properties != null && i < properties.size(); i++)
            {
                d.properties.put(properties.getJSONObject(i).getString("name"), properties.getJSONObject(i).getString("value"));
            }
            if (type == 7001 || type == 7002)
            {
                // What an IP camera reports of itself: where its video is and what it supports.
                d.parameters.put("ipc.highVideoUrl", "rtsp://" + d.properties.get("ipc.ipAddress") + ":" + d.properties.get("ipc.port") + "/");
                d.parameters.put("ipc.zoomSupport", "1");
                d.parameters.put("ipc.ptSupport", "1");
                d.parameters.put("ipc.talkSupport", "0");
                d.parameters.put("ipc.audioSupport", "0");
            }
        }
        return new JSONObject().fluentPut("deviceId", d.id).fluentPut("authToken", d.token);
    }

    /** 151, 165: the devices of the location, after a joining gateway got its new device. */
    private synchronized Object list(Call c)
    {
        User u = c.user();
        join(u);
        return new JSONObject().fluentPut("devices", devicesOf(u));
    }

    /** 154: renames a device, sets its goal or marks it set up (newDevice false). */
    private synchronized Object update(Call c)
    {
        Device d = device(c, c.user());
        if (c.params.containsKey("desc"))
        {
            d.desc = c.params.getString("desc");
        }
        if (c.params.containsKey("goalId"))
        {
            d.goalId = c.params.getIntValue("goalId");
        }
        if (c.params.containsKey("newDevice"))
        {
            d.newDevice = c.params.getBooleanValue("newDevice");
        }
        return new JSONObject();
    }

    /** 155: deletes a device. */
    private synchronized Object delete(Call c)
    {
        User u = c.user();
        Device d = device(c, u);
        of(u).remove(d);
        u.espTokens.remove(d.token);
        return new JSONObject();
    }

    /** 159: where a device of the given type activates itself at the location, after a joining gateway got its new device. */
    private synchronized Object activation(Call c)
    {
        User u = c.user();
        join(u);
        String key = activationKeys.computeIfAbsent(u, k -> UUID.randomUUID().toString());
        return new JSONObject().fluentPut("deviceActivationKey", key).fluentPut("host", "127.0.0.1")
                .fluentPut("port", String.valueOf(s.getPort())).fluentPut("uri", "/deviceio/ml").fluentPut("ssl", "false");
    }

    /** 161: stores properties of a device. */
    private synchronized Object putProperties(Call c)
    {
        Device d = device(c, c.user());
        JSONArray properties = c.params.getJSONArray("properties");
        for (int i = 0; properties != null && i < properties.size(); i++)
        {
            d.properties.put(properties.getJSONObject(i).getString("name"), properties.getJSONObject(i).getString("value"));
        }
        return new JSONObject();
    }

    /** 162: the properties of a device. */
    private synchronized Object properties(Call c)
    {
        Device d = device(c, c.user());
        JSONArray properties = new JSONArray();
        for (Map.Entry<String, String> p : d.properties.entrySet())
        {
            properties.add(new JSONObject().fluentPut("name", p.getKey()).fluentPut("value", p.getValue()));
        }
        return new JSONObject().fluentPut("properties", properties);
    }

    /** 166: adds the device read from a QR code, online; without a product only a gateway's own label (LCGW...) is known. */
    private synchronized Object addByCode(Call c)
    {
        User u = c.user();
        String deviceId = c.params.getString("deviceId");
        User owner = owner(deviceId);
        if (owner != null && owner != u)
        {
            throw new ApiError(22, "The device belongs to another location");
        }
        Device d = find(u, deviceId);
        String productId = c.params.getString("productId");
        if (d == null && productId == null && !deviceId.startsWith("LCGW"))
        {
            throw new ApiError(1, "Unknown device " + deviceId);
        }
        if (d == null)
        {
            d = add(u, deviceId, productId != null ? Integer.parseInt(productId) : 10031, null);
            d.connected = true;
        }
        return new JSONObject().fluentPut("deviceId", d.id).fluentPut("authToken", d.token);
    }

    /** 168: the state of a device's firmware update (2 finished, 3 cancelled) and its start. */
    private synchronized Object firmware(Call c)
    {
        Device d = device(c, c.user());
        d.firmwareStatus = c.params.getIntValue("status");
        d.firmwareStart = c.params.getLongValue("startTime");
        return new JSONObject();
    }

    /** The firmware update state (168) of the device of u: {status, startTime}. */
    public synchronized long[] firmwareOf(User u, String deviceId)
    {
        Device d = find(u, deviceId);
        return new long[] { d.firmwareStatus, d.firmwareStart };
    }

    /** 170: the parameters of a device, or of all devices without a deviceId. */
    private synchronized Object parameters(Call c)
    {
        User u = c.user();
        JSONArray list = new JSONArray();
        for (JSONObject device : devicesOf(u))
        {
            if (!c.params.containsKey("deviceId") || device.getString("id").equals(c.params.getString("deviceId")))
            {
                list.add(new JSONObject().fluentPut("id", device.getString("id")).fluentPut("parameters", device.getJSONArray("parameters")));
            }
        }
        return new JSONObject().fluentPut("devices", list);
    }

    /**
     * 171, 144: sets the parameters ({name, content}) of a device and queues them as commands for
     * its long poll; permitJoining "true" on a gateway lets one device join.
     */
    private synchronized Object command(Call c)
    {
        Device d = device(c, c.user());
        JSONArray params = c.params.getJSONArray("params");
        for (int i = 0; params != null && i < params.size(); i++)
        {
            JSONObject p = params.getJSONObject(i);
            String name = p.getString("name");
            String value = p.getString("content");
            d.parameters.put(name, value);
            if ("permitJoining".equals(name))
            {
                d.joining = "true".equals(value);
            }
            d.commands.put(name, new JSONObject().fluentPut("name", name).fluentPut("setValue", value)
                    .fluentPut("commandId", String.valueOf(++lastId)));
        }
        notifyAll();
        return new JSONObject();
    }

    /** 255: the electricity rate of the location. */
    private synchronized Object billing(Call c)
    {
        return new JSONObject().fluentPut("billingRate", rate(c.user()));
    }

    private JSONObject rate(User u)
    {
        return billingRates.computeIfAbsent(u, k -> new JSONObject().fluentPut("id", 1).fluentPut("type", 0)
                .fluentPut("typical", true).fluentPut("value", "0.12"));
    }

    /** 256: sets the electricity rate (value), no longer the typical one; without a value it stays. */
    private synchronized Object updateBilling(Call c)
    {
        JSONObject rate = rate(c.user());
        if (c.params.getString("value") != null)
        {
            rate.put("value", c.params.getString("value"));
            rate.put("typical", false);
        }
        return new JSONObject();
    }

    /**
     * 260: the products with the attribute attrName set to "true"; with deviceTypeDependency, only
     * those added through a gateway of deviceType.
     */
    private synchronized Object products(Call c)
    {
        c.user();
        String attrName = c.params.getString("attrName");
        boolean dependency = c.params.getBooleanValue("deviceTypeDependency");
        String deviceType = c.params.getString("deviceType");
        JSONArray groups = new JSONArray();
        for (Map.Entry<String, JSONArray> group : products.entrySet())
        {
            JSONArray list = new JSONArray();
            for (int i = 0; i < group.getValue().size(); i++)
            {
                JSONObject product = group.getValue().getJSONObject(i);
                Map<String, String> attributes = new HashMap<>();
                for (int j = 0; j < product.getJSONArray("attributes").size(); j++)
                {
                    JSONObject a = product.getJSONArray("attributes").getJSONObject(j);
                    attributes.put(a.getString("name"), a.getString("value"));
                }
                if ((attrName == null || "true".equals(attributes.get(attrName)))
                        && (!dependency || (deviceType != null && deviceType.equals(attributes.get("gatewayType")))))
                {
                    list.add(product);
                }
            }
            if (!list.isEmpty())
            {
                groups.add(new JSONObject().fluentPut("name", group.getKey()).fluentPut("products", list));
            }
        }
        return new JSONObject().fluentPut("groups", groups);
    }

    /** 275: the goals of a device type. */
    private synchronized Object goals(Call c)
    {
        c.user();
        int type = c.params.getIntValue("deviceType");
        JSONArray list = new JSONArray();
        for (Goal g : goals)
        {
            for (int t : g.types)
            {
                if (t == type)
                {
                    list.add(new JSONObject().fluentPut("id", g.id).fluentPut("name", g.name).fluentPut("desc", g.desc)
                            .fluentPut("categories", g.categories).fluentPut("deviceUsage", g.deviceUsage));
                }
            }
        }
        return new JSONObject().fluentPut("goals", list);
    }

    /** 276: the install instructions (HTML) of a goal. */
    private synchronized Object installation(Call c)
    {
        c.user();
        int goalId = c.params.getIntValue("goalId");
        for (Goal g : goals)
        {
            if (g.id == goalId)
            {
                return new JSONObject().fluentPut("installation", "<h1>" + g.name + "</h1><p>" + g.desc + "</p>");
            }
        }
        throw new ApiError(1, "No such goal");
    }

    /**
     * 500, 501, 602: a device posts its parameters ({name, value[, index]}) to the device-io host,
     * which marks it online; a commandId acknowledges that command.
     */
    private synchronized Object post(Call c)
    {
        Device d = device(c, c.user());
        JSONArray params = c.params.getJSONArray("params");
        for (int i = 0; params != null && i < params.size(); i++)
        {
            JSONObject p = params.getJSONObject(i);
            String name = p.containsKey("index") ? p.getString("name") + "." + p.getString("index") : p.getString("name");
            d.parameters.put(name, p.getString("value"));
        }
        d.connected = true;
        d.lastDate = now();
        String commandId = c.params.getString("commandId");
        if (commandId != null)
        {
            d.commands.values().removeIf(command -> commandId.equals(command.getString("commandId")));
        }
        return new JSONObject();
    }

    /** The device-io long poll of a device: the commands queued for it, waiting up to timeout seconds for one. */
    private synchronized Object poll(Call c)
    {
        Device d = device(c, c.user(), c.params.getString("id"));
        long end = System.currentTimeMillis() + 1000L * (c.params.containsKey("timeout") ? c.params.getLongValue("timeout") : 0);
        while (d.commands.isEmpty() && System.currentTimeMillis() < end)
        {
            try
            {
                wait(end - System.currentTimeMillis());
            } catch (InterruptedException e)
            {
                break;
            }
        }
        JSONArray params = new JSONArray();
        params.addAll(d.commands.values());
        d.commands.clear();
        return new JSONObject().fluentPut("params", params);
    }

    /** 600, 601: the streaming session of a camera (deviceId), the same for the camera and its viewers. */
    private synchronized Object session(Call c)
    {
        c.user();
        String deviceId = c.params.getString("deviceId");
        if (owner(deviceId) == null)
        {
            throw new ApiError(1, "No such device");
        }
        String session = sessions.computeIfAbsent(deviceId, k -> UUID.randomUUID().toString());
        return new JSONObject().fluentPut("sessionId", session).fluentPut("videoServer", "127.0.0.1:" + s.getPort())
                .fluentPut("videoServerSsl", false);
    }
}
