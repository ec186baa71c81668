// Stand-in for what the app reaches besides the cloud when it adds a device: the cloud's status page
// (cloud/xml/) and the phone's public address (ip); the devices on the home's network, each at its own
// address, which a test routes here: the LintAlert sensor's commit of the home network, the TED meter's
// pages and activation settings (and its install page on the cloud), an IP camera's CGI
// (cgi-bin/CGIProxy.fcgi) and an Amtk camera's front page, parameters (param.cgi) and users (pwdgrp.cgi);
// a partner's sign-in page (auth/authorize/<application id>), which sends the browser on to auth/result
// when the user signs in.
package server;

import com.alibaba.fastjson.JSONObject;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class LanApi
{
    /** The home network (ssid, security, password, key) the LintAlert sensor was given, or null. */
    public volatile JSONObject sensorNetwork;
    /** The IP camera's login, name and dynamic DNS name. */
    public volatile String cameraUser = "admin", cameraPassword = "", cameraName = "FI9821W", cameraDdns = "127.0.0.2";
    /** The users the Amtk camera was given, name to password. */
    public final Map<String, String> amtkUsers = new ConcurrentHashMap<>();
    /** The TED meter's firmware, and where and with which key it was told to activate itself (host, uri, port, ssl, key). */
    public volatile String tedFirmware = "G6.01";
    public final Map<String, String> tedActivation = new ConcurrentHashMap<>();

    /** The partner applications each user authorized at the partner's sign-in page. */
    public final Map<User, java.util.Set<String>> authorized = new ConcurrentHashMap<>();

    private final CloudServer s;
    private int lastId = 0;

    public LanApi(CloudServer s)
    {
        this.s = s;
        s.route("GET", "cloud/xml/", c -> text("<cloud status=\"up\"/>"));
        s.route("GET", "ip", c -> text("127.0.0.1"));
        s.route("POST", "commit", this::commit);
        // The TED meter names itself, its gateway id, firmware and MTU, and that it posts to the cloud;
        // a meter below 6.01 is activated once it was given a host and a key (setSystemData.cgi).
        s.route("GET", "stats.xml", c -> text("<LiveData><System>TED 5000</System></LiveData>"));
        s.route("GET", "api/CalibratorStatus.xml", c -> text("<CalibratorStatus><GatewayID>21A3B4</GatewayID>"
                + "<GWVERSION>" + tedFirmware + "</GWVERSION><Activated>"
                + (tedActivation.containsKey("host") && tedActivation.containsKey("key") ? 1 : 0)
                + "</Activated><MTUID1>10C0DE</MTUID1></CalibratorStatus>"));
        s.route("GET", "api/setSystemData.cgi", this::setSystemData);
        s.route("GET", "api/thirdparty.xml", c -> text("<ThirdParty><Activated>1</Activated><Host>127.0.0.1</Host></ThirdParty>"));
        s.route("GET", "products/1002/install/index.html", c -> text("<html><body><h1>TED energy meter</h1></body></html>"));
        s.route("GET", "cgi-bin/CGIProxy.fcgi", this::cgi);
        s.route("GET", "param.cgi", c -> text("root.Brand.Brand=AMTK\nroot.Brand.ProdNbr=AMTK-M1011\nroot.Network.HTTP.Port=50\n"));
        s.route("GET", "pwdgrp.cgi", this::users);
        s.route("GET", "auth/authorize/*", this::authorize);
        s.route("POST", "auth/authorize/*", this::authorize);
        s.route("GET", "auth/result", c -> text("<html><body>" + c.params.getString("resultCodeMessage") + "</body></html>"));
    }

    private static byte[] text(String text)
    {
        return text.getBytes(StandardCharsets.UTF_8);
    }

    /** The sensor's own web server, at the gateway of its Wi-Fi: takes the home network and answers with its device id. */
    private synchronized Object commit(Call c)
    {
        JSONObject network = new JSONObject();
        for (String pair : new String(c.body, StandardCharsets.UTF_8).split("&"))
        {
            int eq = pair.indexOf('=');
            if (eq > 0)
            {
                network.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        sensorNetwork = network;
        return text("LINT-" + (++lastId));
    }

    /**
     * The TED meter keeps a field: its activation host (3ACTH), uri (3ACTP), or port, ssl and key (3ACT: P, S, C);
     * once it holds a host and a key it activates itself at the cloud as its gateway's MTU, a TED energy meter.
     */
    private Object setSystemData(Call c)
    {
        String field = c.params.getString("FIELD");
        if ("3ACTH".equals(field))
        {
            tedActivation.put("host", c.params.getString("VALUE"));
        } else if ("3ACTP".equals(field))
        {
            tedActivation.put("uri", c.params.getString("VALUE"));
        } else if ("3ACT".equals(field))
        {
            tedActivation.put("port", c.params.getString("P"));
            tedActivation.put("ssl", c.params.getString("S"));
            tedActivation.put("key", c.params.getString("C"));
        }
        if (tedActivation.containsKey("host") && tedActivation.containsKey("key"))
        {
            s.devices.activate(tedActivation.get("key"), "MTU21A3B4-10C0DE", 1004);
        }
        return text("OK");
    }

    /** The IP camera's commands (usr, pwd): its name, login, UPnP and DDNS; result -2 for a wrong login. */
    private synchronized Object cgi(Call c)
    {
        String cmd = c.params.getString("cmd");
        String reply = "";
        if (!cameraUser.equals(c.params.getString("usr")) || !cameraPassword.equals(c.params.getString("pwd")))
        {
            return text("<CGI_Result><result>-2</result></CGI_Result>");
        }
        if ("changeUserNameAndPwdTogether".equals(cmd))
        {
            cameraUser = c.params.getString("newUsrName");
            cameraPassword = c.params.getString("newPwd");
        } else if ("setDevName".equals(cmd))
        {
            cameraName = c.params.getString("devName");
        } else if ("getDevName".equals(cmd))
        {
            reply = "<devName>" + cameraName + "</devName>";
        } else if ("getDDNSConfig".equals(cmd))
        {
            reply = "<isEnable>1</isEnable><factoryDDNS>" + cameraDdns + "</factoryDDNS>";
        }
        return text("<CGI_Result><result>0</result>" + reply + "</CGI_Result>");
    }

    /** The Amtk camera adds a user (action=add, user, pwd). */
    private Object users(Call c)
    {
        if ("add".equals(c.params.getString("action")))
        {
            amtkUsers.put(c.params.getString("user"), c.params.getString("pwd"));
        }
        return text("OK");
    }

    /**
     * The partner's sign-in page for an application (the app's user by PRESENCE_API_KEY); its form
     * posts the partner login, which authorizes the application and sends the browser to the result.
     */
    private Object authorize(Call c)
    {
        String id = c.path.substring(c.path.lastIndexOf('/') + 1);
        User user = null;
        for (User u : s.users)
        {
            if (u.apiKey != null && u.apiKey.equals(c.params.getString("PRESENCE_API_KEY")))
            {
                user = u;
            }
        }
        boolean known = false;
        for (int i = 0; i < s.devices.applications.size(); i++)
        {
            known |= id.equals(s.devices.applications.getJSONObject(i).getString("id"));
        }
        if (user == null || !known)
        {
            throw new ApiError(2, "Wrong API key or application");
        }
        String form = new String(c.body, StandardCharsets.UTF_8);
        if ("POST".equals(c.verb) && form.matches("username=[^&]+&password=[^&]+"))
        {
            authorized.computeIfAbsent(user, k -> ConcurrentHashMap.newKeySet()).add(id);
            return text("<html><head><meta http-equiv=\"refresh\" content=\"0;url=/auth/result?resultCode=0&resultCodeMessage=Authorized+successfully\">"
                    + "</head></html>");
        }
        return text("<html><body><form method=\"post\" action=\"/" + c.path + "?PRESENCE_API_KEY=" + user.apiKey + "\">"
                + "<input name=\"username\"><input name=\"password\" type=\"password\"><input type=\"submit\" value=\"Sign in\"></form></body></html>");
    }
}
