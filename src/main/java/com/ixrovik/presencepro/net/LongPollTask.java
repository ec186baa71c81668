/*
 * Runs one long-poll GET against a hub's deviceio endpoint on a background thread, waiting up to
 * 300 seconds for a single JSON line. That line is handed to the camera activity's static
 * deviceCommand parser, and the outcome reaches the caller's Handler as a Message whose what is 4,
 * 1 or 3. The public polling flag is true only while a 200 response is being read. The constructor
 * captures the auth token, user agent and caller description once, so a running task keeps those
 * values even if settings change.
 */
package com.ixrovik.presencepro.net;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;

import com.alibaba.fastjson.JSONObject;
import com.ixrovik.presencepro.PPApp;
import com.ixrovik.presencepro.util.Logger;
import com.ixrovik.presencepro.views.camera.PPLocalCameraActivity;
import com.ixrovik.virtuoso.AppUtils;
import com.ixrovik.virtuoso.ssl.AppSSLSocketFactory;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSession;

/**
 * Http Long Poll task to look for Hub Command Status Messages
 */
public class LongPollTask extends AsyncTask {

    private static final String TAG = LongPollTask.class.getSimpleName();

    private Context context;
    /**
     * The handler belongs to this task instance, so each task delivers to its own caller.
     */
    private Handler handler = null;

    private String deviceId;
    private String authToken;
    private String userAgent;
    private String callerDesc;
    private String requestUrl;

    /**
     * Set true once the server answers 200 and reset to false on every exit path.
     */
    public boolean polling = false;

    /**
     * Delegates every check to the platform default verifier, so HTTPS hosts are checked the same
     * way an unconfigured connection would check them.
     */
    public static final HostnameVerifier HOSTNAME_VERIFIER = new HostnameVerifier() {
        @Override
        public boolean verify(String hostname, SSLSession session) {
            return HttpsURLConnection.getDefaultHostnameVerifier().verify(hostname, session);
        }
    };

    @Override
    protected Object doInBackground(Object[] objects) {
        return poll();
    }

    @Override
    protected void onPostExecute(Object o) {
        deliver((Message) o);
    }

    public LongPollTask(Context context, String host, String port, String deviceId, Handler handler) {
        this.context = context;
        this.handler = handler;
        this.deviceId = deviceId;
        this.authToken = PPApp.settings.getAuthToken();
        this.userAgent = AppUtils.getUserAgent(this.context);
        this.callerDesc = AppUtils.getCallerDescription();
        this.requestUrl = "" + host + ":" + port + "/deviceio/mljson?id=" + this.deviceId + "&timeout=" + 300; // 300 sec long poll timeout
    }

    /**
     * handler must be non-null, since obtainMessage is called before the try block and a null
     * handler would throw out of doInBackground.
     */
    protected Message poll(Void... voids) {
            Message msg = handler.obtainMessage();
            // 4 is the starting value, so a non-200 answer or an empty body, both of which leave
            // line null, is also reported as 4.
            msg.what = 4;
            try {
                URL url = new URL(requestUrl);
                HttpURLConnection connection;
                String line = null;
                if(url.getProtocol().toLowerCase().equals("https")){
                    // Replaces the process-wide default socket factory on each HTTPS poll, so
                    // HttpsURLConnections opened afterwards elsewhere use it too.
                    HttpsURLConnection.setDefaultSSLSocketFactory(new AppSSLSocketFactory());
                    HttpsURLConnection https = (HttpsURLConnection) url.openConnection();
                    https.setHostnameVerifier(HOSTNAME_VERIFIER);
                    connection = https;
                    Logger.debug(TAG, "Https Connection");
                } else {
                    connection = (HttpURLConnection) url.openConnection();
                    Logger.debug(TAG, "Http Connection");
                }

                if (connection != null) {
                    // Both timeouts equal the 300 seconds sent in the URL, so the client waits as
                    // long as the server may hold the request; expiry lands in the
                    // SocketTimeoutException branch as 3.
                    connection.setConnectTimeout(300000);
                    connection.setReadTimeout(300000);
                    connection.setRequestMethod("GET");
                    connection.setRequestProperty("Content-Type", "application/json");
                    connection.setRequestProperty("PPCAuthorization", "esp token=" + this.authToken);
                    connection.setRequestProperty("Charset", "UTF-8");
                    connection.setRequestProperty("User-Agent", this.userAgent);
                    if ((this.deviceId != null) && (this.callerDesc != null)) {
                        connection.setRequestProperty("IOE_CALLER_ID", this.deviceId);
                        connection.setRequestProperty("IOE_CALLER_DESC", this.callerDesc);
                    }
                    connection.setDoInput(true);

                    try {
                        if (connection.getResponseCode() == (HttpURLConnection.HTTP_OK)) {
                            polling = true;
                            InputStreamReader isr = new InputStreamReader(connection.getInputStream());
                            BufferedReader bufferedReader = new BufferedReader(isr);

                            // Only the first line of the body is read, and the reader is closed
                            // even if reading throws.
                            try {
                                line = bufferedReader.readLine();
                            } finally {
                                bufferedReader.close();
                            }
                        } else {
                            Logger.debug(TAG, "HTTP LONG POLL: connection fail");
                        }
                    } finally {
                        // Disconnects for every response code, including failures.
                        connection.disconnect();
                    }
                }
                if (line != null) {
                    // The whole line must parse as one JSON object; a parse error is caught below
                    // and reported as 3. A true result from the parser gives 4, false gives 1.
                    if (PPLocalCameraActivity.deviceCommand.parseJsonInformationFromHttp(JSONObject.parseObject(line))) {
                        polling = false;
                        Logger.debug(TAG, "line = " + line);
                        Logger.debug(TAG, "HTTP LONG POLL: " + "REQ_HTTP_COMMAND_GET_RESPONSE");
                        msg.what = 4;
                    } else {
                        msg.what = 1;
                        Logger.debug(TAG, "HTTP LONG POLL: " + "REQ_HTTP_COMMAND_END");
                    }
                }
                polling = false;
            } catch (SocketTimeoutException ste) {
                polling = false;
                msg.what = 3;
            } catch (Exception e) {
                polling = false;
                e.printStackTrace();
                msg.what = 3;
            }
            return msg;

        }

    /**
     * Runs on the main thread through onPostExecute; with a null handler the result is dropped
     * silently.
     */
    protected void deliver(Message msg) {
        // The handler is read at delivery time and belongs to this task's caller.
        if (handler != null) {
            handler.sendMessage(msg);
            Logger.debug(TAG, "HTTP LONG POLL: " + msg);
        }
    }
}
