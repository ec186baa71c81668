// Stand-in for the cloud server: a small HTTP server on 127.0.0.1 with in-memory state. It answers the
// paths that the app's CommandDispatcher sends (served at "/cloud/json/" + path; device-io and streaming
// paths as sent) with JSON carrying resultCode. Each domain adds its routes in its own XxxApi class.
package server;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.function.ToIntFunction;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

public class CloudServer
{
    public static final String CLOUD = "/cloud/json/";

    public final List<User> users = new CopyOnWriteArrayList<>();
    /** Per-user counts ("devices", "files", "rules", "friends") that the full sync (246) reports; each Api adds its own. */
    public final Map<String, ToIntFunction<User>> totals = new HashMap<>();
    /** The account routes; termsOfService there is the version users sign. */
    public final AccountApi account;
    /** The device routes; the other routes look up a user's devices here. */
    public final DeviceApi devices;
    /** The property, notification and store routes; grantSubscription there gives a user a subscription. */
    public final ConfigApi config;
    /** The cloud's status page, the public address and the devices on the home's network; the LintAlert sensor's commit and the cameras' logins there. */
    public final LanApi lan;
    /** The rule routes; add there gives a user a rule. */
    public final RuleApi rules;
    /** The friend routes; befriend there makes two users friends. */
    public final FriendApi friends;
    /** The file routes; add there gives a user a recorded file. */
    public final FileApi files;
    /** The streaming host: the session calls and the WebSockets of cameras and viewers, on a port of its own. */
    public final StreamingRelay streaming;
    private final Map<String, Api> routes = new java.util.concurrent.ConcurrentHashMap<>();
    private final HttpServer http;
    /** The same routes over TLS, for a server picked from the directory (the app adds https:// to its host). */
    private final HttpsServer https;

    public CloudServer(int port) throws IOException
    {
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        http.createContext("/", this::serve);
        // A thread per call, so that a long poll does not hold up the others.
        http.setExecutor(Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r);
            t.setDaemon(true);
            return t;
        }));
        https = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        https.setHttpsConfigurator(new HttpsConfigurator(tls()));
        https.createContext("/", this::serve);
        https.setExecutor(http.getExecutor());
        streaming = new StreamingRelay(getPort());
        account = new AccountApi(this);
        devices = new DeviceApi(this);
        rules = new RuleApi(this);
        files = new FileApi(this);
        friends = new FriendApi(this);
        config = new ConfigApi(this);
        new PageApi(this);
        lan = new LanApi(this);
    }

    /** Serves verb + path (the dispatcher's short path; a last part "*" stands for any) with api. */
    public void route(String verb, String path, Api api)
    {
        routes.put(verb + " " + path, api);
    }

    public void start()
    {
        http.start();
        https.start();
        streaming.start();
    }

    public void stop()
    {
        streaming.stop();
        http.stop(0);
        https.stop(0);
    }

    public int getPort()
    {
        return http.getAddress().getPort();
    }

    public String getUrl()
    {
        return "http://127.0.0.1:" + getPort();
    }

    /** The host of the TLS port, as the server directory lists it. */
    public String getSecureHost()
    {
        return "127.0.0.1:" + https.getAddress().getPort();
    }

    /**
     * The stand-in's own certificate for 127.0.0.1 (stubs/server/standin.p12, read from the project's
     * folder), which the connections of this machine's JVM trust from now on.
     */
    private static SSLContext tls() throws IOException
    {
        try (InputStream in = new FileInputStream("stubs/server/standin.p12"))
        {
            KeyStore keys = KeyStore.getInstance("PKCS12");
            keys.load(in, "standin".toCharArray());
            KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            keyManagers.init(keys, "standin".toCharArray());
            TrustManagerFactory trustManagers = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            trustManagers.init(keys);
            SSLContext tls = SSLContext.getInstance("TLS");
            tls.init(keyManagers.getKeyManagers(), trustManagers.getTrustManagers(), null);
            SSLContext.setDefault(tls);
            HttpsURLConnection.setDefaultSSLSocketFactory(tls.getSocketFactory());
            return tls;
        }
        catch (GeneralSecurityException e)
        {
            throw new IOException(e);
        }
    }

    private void serve(HttpExchange ex) throws IOException
    {
        byte[] out;
        int status = 200;
        try
        {
            String uri = ex.getRequestURI().getPath();
            String path = uri.startsWith(CLOUD) ? uri.substring(CLOUD.length()) : uri.substring(1);
            byte[] body = ex.getRequestBody().readAllBytes();
            JSONObject params = new JSONObject();
            String query = ex.getRequestURI().getRawQuery();
            if (query != null)
            {
                for (String pair : query.split("&"))
                {
                    int eq = pair.indexOf('=');
                    String name = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8");
                    params.put(name, eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
                }
            }
            String text = new String(body, StandardCharsets.UTF_8).trim();
            if (text.startsWith("{"))
            {
                params.putAll(JSON.parseObject(text));
            }
            Api api = routes.get(ex.getRequestMethod() + " " + path);
            if (api == null && path.lastIndexOf('/') > 0)
            {
                // A route for every last part of the path ("auth/authorize/*")
                api = routes.get(ex.getRequestMethod() + " " + path.substring(0, path.lastIndexOf('/') + 1) + "*");
            }
            if (api == null)
            {
                status = 404;
                throw new ApiError(1, "Unknown request " + ex.getRequestMethod() + " " + uri);
            }
            Object reply = api.handle(new Call(this, ex, path, params, body));
            if (reply instanceof byte[])
            {
                out = (byte[]) reply;
                ex.getResponseHeaders().set("Content-Type", path.endsWith(".html") ? "text/html; charset=utf-8" : "application/octet-stream");
            }
            else
            {
                JSONObject json = reply == null ? new JSONObject() : (JSONObject) reply;
                if (!json.containsKey("resultCode"))
                {
                    json.put("resultCode", 0);
                }
                out = json.toJSONString().getBytes(StandardCharsets.UTF_8);
                ex.getResponseHeaders().set("Content-Type", "application/json");
            }
        } catch (ApiError e)
        {
            JSONObject json = new JSONObject();
            json.put("resultCode", e.resultCode);
            json.put("resultCodeMessage", e.getMessage());
            out = json.toJSONString().getBytes(StandardCharsets.UTF_8);
            ex.getResponseHeaders().set("Content-Type", "application/json");
        } catch (RuntimeException e)
        {
            JSONObject json = new JSONObject();
            json.put("resultCode", 1);
            json.put("resultCodeMessage", String.valueOf(e));
            out = json.toJSONString().getBytes(StandardCharsets.UTF_8);
            ex.getResponseHeaders().set("Content-Type", "application/json");
        }
        ex.sendResponseHeaders(status, out.length);
        try (OutputStream os = ex.getResponseBody())
        {
            os.write(out);
        }
    }

    public static void main(String[] args) throws IOException
    {
        CloudServer server = new CloudServer(Integer.parseInt(args[0]));
        server.start();
        System.out.println("Cloud stand-in on " + server.getUrl());
    }
}
