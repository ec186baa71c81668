/*
 * Fetches a GCM token on the IntentService worker thread, stores it in settings, asks
 * NotificationService to register the device, and subscribes the token to the "global" topic. The
 * "sentTokenToServer" preference records only whether these calls returned without throwing. The
 * saved-token flag is set separately, only when the reply for request 178 reaches onSuccess. Both
 * onSuccess and onFailure remove the response handler once that request is answered.
 */
package com.ixrovik.presencepro.gcm;

import android.app.IntentService;
import android.content.Intent;
import android.content.SharedPreferences;

import com.ixrovik.innogy.R;
import com.ixrovik.presencepro.PPApp;
import com.ixrovik.presencepro.util.Logger;
import com.ixrovik.virtuoso.listeners.ResponseListener;
import com.ixrovik.virtuoso.managers.NotificationService;
import com.ixrovik.virtuoso.requests.ResponseHandler;

import java.io.IOException;

public class PPRegistrationIntentService extends IntentService implements ResponseListener {

    private static final String logTag = PPRegistrationIntentService.class.getSimpleName();
    private NotificationService registrationHelper = NotificationService.getInstance();
    /**
     * Each entry is subscribed as "/topics/" plus its name, so this list yields the single topic
     * "/topics/global".
     */
    private static final String[] topics = {"global"};
    private ResponseHandler listener = new ResponseHandler(this);

    public PPRegistrationIntentService() {
        super(logTag);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        SharedPreferences sharedPreferences = getSharedPreferences("PPRegistrationIntentService", MODE_PRIVATE);

        try {

            com.google.android.gms.iid.InstanceID instanceID = com.google.android.gms.iid.InstanceID.getInstance(this);
            // getToken blocks and can throw IOException. It is safe to call here because
            // onHandleIntent runs off the main thread.
            String token = instanceID.getToken(getString(R.string.gcm_defaultSenderId), "GCM", null);

            // The token is saved even if a later step below throws.
            PPApp.settings.setGcmToken(token);

            Logger.debug(logTag, "GCM Registration Token received");

            // The handler is registered before the request is sent. It is removed under the same
            // logTag in both callbacks for request 178.
            registrationHelper.registerHandler(listener, logTag);
            registrationHelper.registerDevice(logTag);

            subscribeToTopics(token);

            // This line is reached only if every step above returned without throwing.
            sharedPreferences.edit().putBoolean("sentTokenToServer", true).apply();

        } catch (Exception e) {
            // Any exception lands here, including IOException from getToken or subscribe, and the
            // preference is set to false. The token already stored in settings is left in place.
            Logger.error(logTag, "Failed to complete GCM registration: " + e.toString());
            sharedPreferences.edit().putBoolean("sentTokenToServer", false).apply();
        }
    }

    private void subscribeToTopics(String token) throws IOException {
        com.google.android.gms.gcm.GcmPubSub pubSub = com.google.android.gms.gcm.GcmPubSub.getInstance(this);
        for (String topic : topics) {
            pubSub.subscribe(token, "/topics/" + topic, null);
        }
    }


    @Override
    public void onSuccess(int reqid, int arg1, int arg2, Object result, String userCallback) {
        // Only request 178 is handled. Other ids are ignored, and the handler stays registered.
        switch (reqid) {
            case 178: // REQ_PUT_APP_NOTIFICATION_REGISTRATION
                Logger.debug(logTag, "REQ_PUT_APP_NOTIFICATION_REGISTRATION RES_SUCCESS");
                Logger.debug(logTag, "Saved GCM Registration Token");
                PPApp.settings.setGcmTokenSaved(true);
                registrationHelper.unregisterHandler(logTag);
                break;
        }
    }

    @Override
    public void onFailure(int reqid, int arg1, int arg2, Object result, String userCallback) {
        // A failure leaves the saved-token flag unchanged.
        switch (reqid) {
            case 178: // REQ_PUT_APP_NOTIFICATION_REGISTRATION
                Logger.error(logTag, "REQ_PUT_APP_NOTIFICATION_REGISTRATION FAILURE");
                registrationHelper.unregisterHandler(logTag);
                break;
        }
    }
}
