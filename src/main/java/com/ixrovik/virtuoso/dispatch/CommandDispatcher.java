/*
 * Maps each numeric request id to an HTTP verb, a path and an optional parser factory through a
 * static table, and runs the requests one by one on a single worker thread. The public send
 * methods differ only in the body they build; the verb always comes from the table, so sendGet and
 * sendPost with the same id send the same request. enqueue copies the params and records the
 * current generation. execute builds the URL, headers and payload and reads the reply text, and
 * deliver then runs on the reply Handler's thread, fills the caller's models, stores the login
 * keys and posts at most one Message. cancelAll raises the shared generation, which each of these
 * stages checks so that outdated requests never reply.
 */
package com.ixrovik.virtuoso.dispatch;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.ixrovik.presencepro.PPApp;
import com.ixrovik.virtuoso.SessionManager;
import com.ixrovik.virtuoso.parsers.BillingInfoParser;
import com.ixrovik.virtuoso.parsers.CallCenterParser;
import com.ixrovik.virtuoso.parsers.CountriesParser;
import com.ixrovik.virtuoso.parsers.DeviceActivationParser;
import com.ixrovik.virtuoso.parsers.DeviceInfoJsonParser;
import com.ixrovik.virtuoso.parsers.DeviceParametersParser;
import com.ixrovik.virtuoso.parsers.DevicePropertiesParser;
import com.ixrovik.virtuoso.parsers.DeviceRegistrationParser;
import com.ixrovik.virtuoso.parsers.InstallationParser;
import com.ixrovik.virtuoso.parsers.StreamingInfoParser;
import com.ixrovik.virtuoso.parsers.SupportedProductsParser;
import com.ixrovik.virtuoso.parsers.ThirdPartyAppsParser;
import com.ixrovik.virtuoso.parsers.FileListParser;
import com.ixrovik.virtuoso.parsers.FriendsParser;
import com.ixrovik.virtuoso.parsers.GoalsJsonParser;
import com.ixrovik.virtuoso.parsers.JsonParser;
import com.ixrovik.virtuoso.parsers.NotificationSubscriptionsParser;
import com.ixrovik.virtuoso.parsers.OperationTokenParser;
import com.ixrovik.virtuoso.parsers.PropertyParser;
import com.ixrovik.virtuoso.parsers.RulePhrasesParser;
import com.ixrovik.virtuoso.parsers.RuleUpdateParser;
import com.ixrovik.virtuoso.parsers.RulesParser;
import com.ixrovik.virtuoso.parsers.SceneChangeParser;
import com.ixrovik.virtuoso.parsers.ServicePlansParser;
import com.ixrovik.virtuoso.parsers.TermsOfServiceParser;
import com.ixrovik.virtuoso.parsers.UIScreensParser;
import com.ixrovik.virtuoso.parsers.ConnectionSettingsParser;
import com.ixrovik.virtuoso.parsers.UploadFileParser;
import com.ixrovik.virtuoso.parsers.UserInfoParser;
import com.ixrovik.virtuoso.parsers.UserProfileParser;
import com.ixrovik.virtuoso.parsers.UserPropertyParser;
import com.ixrovik.virtuoso.parsers.UserTotalsParser;
import com.ixrovik.virtuoso.ssl.AppSSLSocketFactory;
import com.ixrovik.virtuoso.util.DeviceStore;
import com.ixrovik.virtuoso.util.Logger;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.function.Supplier;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.net.ssl.HttpsURLConnection;

/**
 * {@link CommandDispatcher}
 * Sends the requests of the services to the cloud (or to the device-io / streaming host a
 * request carries) off the main thread, fills the models through the parser of the request id
 * and replies to its Handler: what = request id, arg1 = 1 on success, arg2 = the reply's
 * resultCode (-5 = no connection), obj = the payload or the server's message, data "TAG".
 */
public class CommandDispatcher {

    /**
     * The tag under which this class writes to the Logger.
     */
    private static final String TAG = CommandDispatcher.class.getSimpleName();

    /** Connection-level failure, as the screens read it ("ERROR_CONNECTION"). */
    public static final int ERROR_CONNECTION = -5;

    /** One row of the table: verb, path and the parser that fills the models. */
    private static class Route {
        final String verb;
        final String path;
        /**
         * A factory rather than a shared parser, so each reply is parsed by a fresh instance. Null
         * means no model is filled and only the resultCode is looked at.
         */
        final Supplier<JsonParser> parser;

        Route(String verb, String path, Supplier<JsonParser> parser) {
            this.verb = verb;
            this.path = path;
            this.parser = parser;
        }
    }

    /**
     * Filled once by the static blocks below and only read after that. An id with no row leaves
     * route null in execute; the exception this causes is caught there and answered with
     * ERROR_CONNECTION.
     */
    private static final Map<Integer, Route> routes = new HashMap<Integer, Route>();

    /** Each reply gets a parser of its own, made by parser. */
    private static void route(int id, String verb, String path, Supplier<JsonParser> parser) {
        // put replaces any earlier row, so if an id is registered twice the last row wins.
        routes.put(id, new Route(verb, path, parser));
    }

    // Cloud API: PPApp.getServerUrl() + "/cloud/json/" + path
    static {
        // Every id in this block is below 500, and that is the only reason execute sends it to
        // PPApp.getServerUrl() + "/cloud/json/". A cloud route given an id of 500 or more would go
        // to a device-io host instead.
        route(102, "GET", "settings", ConnectionSettingsParser::new);
        route(110, "GET", "login", null);              // reply "key": the API key, stored by setApiKey
        route(111, "GET", "loginByKey", null);         // reply "key": the temporary key, stored by setTempKey
        route(112, "GET", "logout", null);
        route(120, "POST", "register", null);
        route(121, "GET", "user", UserInfoParser::new);
        route(122, "PUT", "user", null);
        route(125, "POST", "location", null);
        route(126, "PUT", "location", null);
        route(127, "POST", "mode", SceneChangeParser::new);
        route(131, "GET", "passwordReset", null);
        route(134, "PUT", "tos", null);
        route(135, "GET", "tos", TermsOfServiceParser::new);
        route(136, "GET", "callCenter", CallCenterParser::new);
        route(137, "PUT", "callCenter", null);
        route(138, "GET", "callCenterAlerts", null);
        route(139, "GET", "countries", CountriesParser::new);
        route(140, "GET", "userInformation", UserProfileParser::new);
        route(141, "GET", "user", UserInfoParser::new);
        route(144, "PUT", "command", null);
        route(150, "POST", "devices", DeviceRegistrationParser::new);
        route(151, "GET", "devices", DeviceInfoJsonParser::new);
        route(154, "PUT", "device", null);
        route(155, "DELETE", "device", null);
        route(159, "GET", "activation", DeviceActivationParser::new);
        route(161, "PUT", "deviceProperties", null);
        route(162, "GET", "deviceProperties", DevicePropertiesParser::new);
        route(165, "GET", "newDevices", DeviceInfoJsonParser::new);
        route(166, "POST", "qrDevice", DeviceRegistrationParser::new);
        route(168, "PUT", "firmware", null);
        route(170, "GET", "parameters", DeviceParametersParser::new);
        route(171, "PUT", "parameters", null);
        route(176, "GET", "notifications", NotificationSubscriptionsParser::new);
        route(177, "PUT", "notifications", null);
        route(178, "PUT", "appRegistration", null);
        route(179, "DELETE", "appRegistration", null);
        route(200, "GET", "property", PropertyParser::new);           // reply "value": goes to obj as a String
        route(201, "GET", "userProperties", UserPropertyParser::new);
        route(203, "PUT", "userProperties", null);
        route(210, "POST", "files", UploadFileParser::new);
        route(211, "GET", "files", FileListParser::new);
        route(215, "PUT", "files", null);
        route(216, "DELETE", "files", null);
        route(212, "GET", "deletedFiles", FileListParser::new);
        route(217, "PUT", "deletedFiles", null);
        route(226, "GET", "oldestFiles", FileListParser::new);
        route(230, "GET", "rulePhrases", RulePhrasesParser::new);
        route(231, "POST", "rules", RuleUpdateParser::new);
        route(232, "DELETE", "rules", RuleUpdateParser::new);
        route(233, "PUT", "ruleStatus", RuleUpdateParser::new);
        route(234, "GET", "rules", RulesParser::new);
        route(235, "GET", "rule", RulesParser::new);
        route(236, "PUT", "rules", RuleUpdateParser::new);
        route(238, "GET", "subscriptions", ServicePlansParser::new);
        route(242, "DELETE", "subscriptions", null);
        route(245, "GET", "uiScreens", UIScreensParser::new);
        route(246, "GET", "totals", UserTotalsParser::new);
        route(255, "GET", "billing", BillingInfoParser::new);
        route(256, "PUT", "billing", null);
        route(260, "GET", "products", SupportedProductsParser::new);
        route(275, "GET", "goals", GoalsJsonParser::new);
        route(276, "GET", "installation", InstallationParser::new);
        route(280, "GET", "thirdPartyApps", ThirdPartyAppsParser::new);
        route(290, "POST", "friends", null);
        route(291, "GET", "friends", FriendsParser::new);
        route(292, "PUT", "friends", null);
        route(293, "DELETE", "friends", null);
        route(294, "DELETE", "sharedDevices", null);
        route(295, "GET", "userByEmail", FriendsParser::new);
        route(296, "PUT", "blockFriend", null);
        route(297, "GET", "operationToken", OperationTokenParser::new);
    }

    // Device-io / streaming: HostName + ":" + Port + "/" + path, with the EspToken header
    static {
        // All of these ids are 500 or more. execute sends them to the HostName and Port in the
        // params, else to the stored device-io host, else to the server root without
        // "/cloud/json".
        route(500, "POST", "deviceio/parameters", null);
        route(501, "POST", "deviceio/parameters", null);
        route(602, "POST", "deviceio/parameters", null);
        route(600, "GET", "streaming/session", StreamingInfoParser::new);
        route(601, "GET", "streaming/viewer", StreamingInfoParser::new);
        route(700, "POST", "deviceio/event", null);
        route(800, "POST", "deviceio/file", UploadFileParser::new);
        route(801, "POST", "deviceio/file", UploadFileParser::new);
    }

    private final Handler replyTo;
    /**
     * One thread, so requests run strictly in the order they were enqueued. A slow one, with up to
     * 15 s to connect and 60 s to read, holds up all the requests behind it.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    /** Raised by cancelAll; a request whose generation is older never replies. */
    private volatile int generation = 0;

    /**
     * Creates a new dispatcher
     *
     * @param replyTo the handler that gets the replies
     */
    public CommandDispatcher(Handler replyTo) {
        // Every reply Message is sent to this Handler, and deliver is posted to it, so the models
        // are filled on its thread.
        this.replyTo = replyTo;
    }

    /**
     * The id decides the verb and path; this wrapper and the other body-less ones below all end in
     * the same enqueue call.
     */
    public void sendGet(int id, JSONObject params, Object... models) {
        enqueue(id, params, null, models);
    }

    public void sendPost(int id, JSONObject params, Object... models) {
        enqueue(id, params, null, models);
    }

    /**
     * Posts with the operation token (from 297) that the request needs
     */
    public void sendPost(int id, JSONObject params, Object model, String operationToken) {
        // The token is written into the caller's own params object before enqueue clones it, so
        // the caller's object keeps it afterwards. Null params throw here instead of being
        // replaced by an empty object.
        params.put("operationToken", operationToken);
        enqueue(id, params, null, model);
    }

    public void sendPut(int id, JSONObject params) {
        enqueue(id, params, null);
    }

    public void fetch(int id, JSONObject params, Object... models) {
        enqueue(id, params, null, models);
    }

    public void submit(int id, JSONObject params) {
        enqueue(id, params, null);
    }

    public void submitForResult(int id, JSONObject params, Object... models) {
        enqueue(id, params, null, models);
    }

    public void remove(int id, JSONObject params) {
        enqueue(id, params, null);
    }

    /**
     * Sends device parameters (one JSON or an array of them) to the device-io host
     */
    public void send(int id, JSONObject params, Object... parameters) {
        // Because the body is not null, the params go to the query even for POST. send(500,
        // {HostName: H, Port: P, deviceId: d}, p1, p2) posts to
        // "H:P/deviceio/parameters?deviceId=d" with the body {"params":[p1,p2]}.
        JSONObject body = new JSONObject();
        body.put("params", parameters);
        enqueue(id, params, body);
    }

    public void sendParameterRequest(int id, JSONObject params, Object[] parameters) {
        send(id, params, parameters);
    }

    /**
     * Asks the streaming host for a session and fills the streaming info
     */
    public void sendWithStreamingInfo(int id, JSONObject params, Object... models) {
        enqueue(id, params, null, models);
    }

    public void sendStreamingRequest(int id, JSONObject params, Object... models) {
        enqueue(id, params, null, models);
    }

    public void request(int id, JSONObject params, Object... models) {
        enqueue(id, params, null, models);
    }

    /**
     * Puts the device JSON as the body; the params (UserKey, deviceId) go to the query
     */
    public void updateDevice(int id, JSONObject params, JSONObject device) {
        // A non-null body forces the params into the query string, even though the verb is PUT.
        enqueue(id, params, device);
    }

    public void sendDeviceRequest(int id, JSONObject params, JSONObject device) {
        updateDevice(id, params, device);
    }

    public void sendUpdateRequest(int id, JSONObject params, JSONObject device) {
        updateDevice(id, params, device);
    }

    /**
     * Posts the bytes of a file; the reply fills the upload model
     */
    public void uploadFile(int id, JSONObject params, Object uploadFileModel, byte[] data) {
        // A byte array body is sent as is, with Content-Type application/octet-stream, and the
        // params go to the query.
        enqueue(id, params, data, uploadFileModel);
    }

    public void sendEvent(int id, JSONObject params, ArrayList<JSONObject> eventParams) {
        JSONObject body = new JSONObject();
        // The same {"params": [...]} body shape that send builds, here holding the event JSONs.
        body.put("params", eventParams);
        enqueue(id, params, body);
    }

    /**
     * Drops every pending and queued request: none of them replies or fills a model
     */
    public void cancelAll() {
        // Only requests enqueued before this call are affected, since each recorded the old value.
        // A request already in its HTTP exchange finishes the network call, but its reply is
        // dropped and its models stay untouched.
        generation++;
    }

    /**
     * Stops the worker thread
     */
    public void shutdown() {
        // shutdownNow interrupts the running request and discards the queued ones, which then
        // never reply; the executor rejects any enqueue after this.
        executor.shutdownNow();
    }

    /**
     * Takes "TAG" out of the params and runs the request on the worker thread.
     *
     * @param body null: GET/DELETE send the params as query, POST/PUT as JSON body; otherwise the
     *             params go to the query and this (JSON or bytes) is the body
     */
    private void enqueue(final int id, JSONObject params, final Object body, final Object... models) {
        // The clone lets the removals below and in execute leave the caller's params unchanged,
        // and lets the caller reuse its object at once; null params become an empty query.
        final JSONObject query = params == null ? new JSONObject() : (JSONObject) params.clone();
        // TAG never reaches the server; it only comes back in the reply Message's data. A value
        // that is not a String throws here on the caller's thread.
        final String tag = (String) query.remove("TAG");
        // Read on the caller's thread, so the request belongs to the generation that was current
        // when it was enqueued.
        final int gen = generation;
        executor.execute(new Runnable() {
            @Override
            public void run() {
                // A request cancelled while it waited in the queue is skipped before any network
                // work.
                if (gen == generation) {
                    execute(id, query, body, models, tag, gen);
                }
            }
        });
    }

    private void execute(final int id, JSONObject query, Object body, final Object[] models, final String tag, final int gen) {
        final Route route = routes.get(id);
        try {
            // HostName, Port and EspToken are removed so they feed only the URL and the header,
            // never the query or the JSON body.
            String host = (String) query.remove("HostName");
            // Port may be a number or a string; String.valueOf turns 8443 into "8443" either way.
            String port = query.containsKey("Port") ? String.valueOf(query.remove("Port")) : null;
            String espToken = (String) query.remove("EspToken");
            DeviceStore prefs = SessionManager.getInstance().getPrefs();

            String url;
            // Id 151 gives server + "/cloud/json/devices". Id 600 with HostName H and Port P gives
            // "H:P/streaming/session". Id 600 without a HostName uses the stored device-io host
            // and port, and with neither it falls back to server + "/streaming/session".
            if (id < 500) {
                url = PPApp.getServerUrl() + "/cloud/json/" + route.path;
            } else if (host != null) {
                url = host + ":" + port + "/" + route.path;
            } else if (prefs.getDeviceIoHost() != null) {
                url = prefs.getDeviceIoHost() + ":" + prefs.getDeviceIoPort() + "/" + route.path;
            } else {
                url = PPApp.getServerUrl() + "/" + route.path;
            }

            byte[] payload = null;
            String contentType = "application/json";
            // With no body of its own, a POST or PUT sends the remaining params as JSON, while GET
            // and DELETE put them in the URL. An empty query still adds a bare "?".
            if (body == null && (route.verb.equals("POST") || route.verb.equals("PUT"))) {
                payload = query.toJSONString().getBytes("UTF-8");
            } else {
                url += "?" + toQuery(query);
                if (body instanceof byte[]) {
                    payload = (byte[]) body;
                    contentType = "application/octet-stream";
                } else if (body != null) {
                    payload = JSON.toJSONString(body).getBytes("UTF-8");
                }
            }

            // Only the part before "?" is logged, so query values such as keys and ids stay out of
            // the log.
            Logger.debug(TAG, route.verb + " " + url.split("\\?", 2)[0]);
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            // Only HTTPS connections get the app's socket factory; plain HTTP skips this.
            if (connection instanceof HttpsURLConnection) {
                ((HttpsURLConnection) connection).setSSLSocketFactory(new AppSSLSocketFactory());
            }
            // A 15 s connect timeout and a 60 s read timeout; hitting either throws into the catch
            // below and becomes ERROR_CONNECTION.
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(60000);
            connection.setRequestMethod(route.verb);
            connection.setRequestProperty("Content-Type", contentType);
            connection.setRequestProperty("Charset", "UTF-8");
            if (SessionManager.getInstance().getUserAgent() != null) {
                connection.setRequestProperty("User-Agent", SessionManager.getInstance().getUserAgent());
            }
            // The API key saved by deliver after a 110 or 120 reply goes on every later request,
            // device-io ones included.
            if (prefs.getApiKey() != null) {
                connection.setRequestProperty("PRESENCE_API_KEY", prefs.getApiKey());
            }
            if (espToken != null) {
                // Sent in the form "esp token=<token>", and only when the params carried an
                // EspToken.
                connection.setRequestProperty("PPCAuthorization", "esp token=" + espToken);
            }
            ByteArrayOutputStream text = new ByteArrayOutputStream();
            try {
                if (payload != null) {
                    connection.setDoOutput(true);
                    OutputStream out = connection.getOutputStream();
                    try {
                        out.write(payload);
                    } finally {
                        out.close();
                    }
                }

                // Status 400 and above reads the error stream, so a server's JSON error reply is
                // still parsed for its resultCode. getErrorStream can return null, which the loop
                // and the close both allow for.
                InputStream in = connection.getResponseCode() < 400 ? connection.getInputStream() : connection.getErrorStream();
                try {
                    byte[] buffer = new byte[8192];
                    // Reads 8 KB at a time until the end of the stream.
                    for (int n; in != null && (n = in.read(buffer)) > 0; ) {
                        text.write(buffer, 0, n);
                    }
                } finally {
                    if (in != null) {
                        in.close();
                    }
                }
            } finally {
                // Runs even when writing or reading throws, so the connection is released before
                // the catch answers.
                connection.disconnect();
            }

            // The whole body is decoded as UTF-8 and parsed in one step; text that is not valid
            // JSON throws into the catch below.
            final JSONObject reply = JSONObject.parseObject(text.toString("UTF-8"));
            // The models are filled on the reply Handler's thread, where the screens read them.
            replyTo.post(new Runnable() {
                @Override
                public void run() {
                    deliver(id, route, reply, models, tag, gen);
                }
            });
        } catch (Exception e) {
            // Any failure in building, sending or parsing, including a missing route, ends here.
            // The reply is sent straight from the worker thread with arg1 0, arg2 ERROR_CONNECTION
            // and the exception's message.
            Logger.error(TAG, "Request " + id + " failed: " + e);
            if (gen == generation) {
                reply(id, 0, ERROR_CONNECTION, e.getMessage(), tag);
            }
        }
    }

    /**
     * Fills the models through the route's parser, stores the keys of 110, 111 and 120, and replies.
     */
    private void deliver(int id, Route route, JSONObject reply, Object[] models, String tag, int gen) {
        int arg1 = 0;
        int arg2;
        Object obj;
        DeviceStore prefs = SessionManager.getInstance().getPrefs();
        try {
            // A non-zero resultCode is the server's error; the models are left as they were and
            // arg1 stays 0.
            arg2 = reply.getIntValue("resultCode");
            if (arg2 != 0) {
                // A reply with no message (e.g. 16, locked, with its lockTime) goes out as JSON text.
                obj = reply.containsKey("resultCodeMessage") ? reply.getString("resultCodeMessage") : reply.toJSONString();
            } else if (gen != generation) {
                return;
            } else if (route.parser != null && !route.parser.get().parse(reply, models)) {
                obj = reply.toJSONString();
            } else {
                // The keys are stored before the reply goes out, so the handler of 110, 111 or 120
                // already finds them in the store.
                if (id == 110 || id == 120) {
                    prefs.setApiKey(reply.getString("key"));
                } else if (id == 111) {
                    prefs.setTempKey(reply.getString("key"));
                }
                arg1 = 1;
                // A reply with a "value" field, such as 200's, hands that value to obj as a
                // String; any other reply hands over its whole JSON text.
                obj = reply.containsKey("value") ? reply.getString("value") : reply.toJSONString();
            }
        } catch (Exception e) {
            Logger.error(TAG, "Reply " + id + " not read: " + e);
            // A reply that cannot be read is answered like a connection failure, with the
            // exception's message as obj.
            arg2 = ERROR_CONNECTION;
            obj = e.getMessage();
        }

        // Checked again because the generation may have moved while the parser ran.
        if (gen == generation) {
            reply(id, arg1, arg2, obj, tag);
        }
    }

    private void reply(int id, int arg1, int arg2, Object obj, String tag) {
        // what is the request id, arg1 is the success flag, arg2 is the resultCode and obj is the
        // payload or message.
        Message msg = replyTo.obtainMessage(id, arg1, arg2, obj);
        // A data Bundle is attached only when the caller sent a TAG.
        if (tag != null) {
            Bundle data = new Bundle();
            data.putString("TAG", tag);
            msg.setData(data);
        }
        msg.sendToTarget();
    }

    private static String toQuery(JSONObject params) throws Exception {
        StringBuilder query = new StringBuilder();
        for (Map.Entry<String, Object> entry : params.entrySet()) {
            // Null values are dropped, and keys and values are form-encoded: {"a":"x y","b":null}
            // gives "a=x+y".
            if (entry.getValue() != null) {
                if (query.length() > 0) {
                    query.append('&');
                }
                query.append(URLEncoder.encode(entry.getKey(), "UTF-8")).append('=')
                        .append(URLEncoder.encode(String.valueOf(entry.getValue()), "UTF-8"));
            }
        }
        return query.toString();
    }
}
