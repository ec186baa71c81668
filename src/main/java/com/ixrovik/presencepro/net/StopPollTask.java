/*
 * Sends one GET to the same deviceio endpoint as LongPollTask but with a zero timeout, carrying
 * the same auth, user agent and caller headers. The outcome is put in a Message (what 1 when the
 * request completes, with the HTTP status in arg1; 3 on an exception) that is only logged on the
 * main thread and never sent to the handler.
 */
package com.ixrovik.presencepro.net;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;

import com.ixrovik.presencepro.PPApp;
import com.ixrovik.presencepro.util.Logger;
import com.ixrovik.virtuoso.AppUtils;

import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Http Long Poll task to request a Stand Down of Active Hub Status Polling
 * Should be used whenever we finish using a Http Long Poll
 */
public class StopPollTask extends AsyncTask {

    private static final String TAG = StopPollTask.class.getSimpleName();

    private Context context;
    private Handler handler = null;

    private String deviceId;
    private String authToken;
    private String userAgent;
    private String callerDesc;
    private String requestUrl;

    @Override
    protected Object doInBackground(Object[] objects) {
        return requestStop();
    }

    @Override
    protected void onPostExecute(Object o) {
        logResult((Message) o);
    }

    public StopPollTask(Context context, String host, String port, String deviceId, Handler handler) {
        this.context = context;
        this.handler = handler;
        this.deviceId = deviceId;
        this.authToken = PPApp.settings.getAuthToken();
        this.userAgent = AppUtils.getUserAgent(this.context);
        this.callerDesc = AppUtils.getCallerDescription();
        // timeout=0 is the only difference from the long-poll URL; host must include its scheme.
        this.requestUrl = "" + host + ":" + port + "/deviceio/mljson?id=" + this.deviceId + "&timeout=" + 0;
    }

    /**
     * If handler is null, obtainMessage throws inside the try, msg stays null and null is
     * returned, so logResult logs null.
     */
    protected Message requestStop(Void... voids) {

        Message msg = null;

        try {

            msg = handler.obtainMessage();
            HttpURLConnection con = (HttpURLConnection) new URL(requestUrl).openConnection();
            con.setRequestMethod("GET");
            con.setRequestProperty("Content-Type", "application/json");
            con.setRequestProperty("PPCAuthorization", "esp token=" + this.authToken);
            con.setRequestProperty("Charset", "UTF-8");
            con.setRequestProperty("User-Agent", this.userAgent);

            if ((this.deviceId != null) && (this.callerDesc != null)) {
                con.setRequestProperty("IOE_CALLER_ID", this.deviceId);
                con.setRequestProperty("IOE_CALLER_DESC", this.callerDesc);
            }

            try {
                // connect and getResponseCode sit in this inner try so that the connection is
                // disconnected even when the request fails.
                con.connect();

                if (con != null) {
                    int responseCode = con.getResponseCode();
                    msg.arg1 = responseCode;
                }
            } finally {
                con.disconnect();
            }

            // what is 1 whenever the request completes, whatever the status, so the status has to
            // be read from arg1.
            msg.what = 1;


        } catch (Exception e) {
            e.printStackTrace();
            if (msg != null) {
                msg.what = 3;
            }
        }

        return msg;
    }

    protected void logResult(Message message) {
        // The handler from the constructor only supplies the Message; the result never reaches it.
        Logger.debug(TAG,"STOP HTTP LONG POLL: " + message);
    }
}
