/*
 * Turns messages from the command dispatcher into calls on a ResponseListener held through
 * WeakHandler; in the services, that listener is the service itself. The outcome code in arg1
 * chooses the path: 1 calls onSuccess. Anything else calls onFailure, unless arg2 is 2, which
 * posts handleBadKey to sign the user out and restart the app. Once the bad-key flag is set, every
 * later message is dropped.
 */
package com.ixrovik.virtuoso.requests;

import android.os.Message;

import com.ixrovik.presencepro.PPApp;
import com.ixrovik.virtuoso.SessionManager;
import com.ixrovik.virtuoso.listeners.ResponseListener;
import com.ixrovik.virtuoso.util.DeviceStore;
import com.ixrovik.virtuoso.util.Logger;
import com.ixrovik.virtuoso.util.WeakHandler;

/**
 * <p>
 * Class that handles callbacks from the dispatcher.
 * <p>
 */
public class ResponseHandler extends WeakHandler<ResponseListener> {

    private static final String TAG = ResponseHandler.class.getSimpleName();

    /**
     * Creates a new response handler object
     *
     * @param responseListener to callback with data
     */
    public ResponseHandler(final ResponseListener responseListener) {
        super(responseListener);
    }

    @Override
    public void handleMessage(final Message msg) {
        final ResponseListener responseListener = getOwner();
        // When getOwner returns null, the message is dropped with no callback.
        if (responseListener != null) {

            try {
                if (!PPApp.badKeyDetected) {
                    String keyTag = null;
                    // The TAG string read here picks the registered Handler that gets the result;
                    // a null keyTag makes dispatchResult send it to every registered Handler.
                    if (msg.peekData() != null) {
                        keyTag = msg.getData().getString("TAG");

                        Logger.debug(TAG,"TAG DATA:" +keyTag);

                    }

                    switch (msg.arg1) {
                        case 1: { // request succeeded
                            responseListener.onSuccess(msg.what,msg.arg1,msg.arg2,msg.obj,keyTag);
                            Logger.debug(TAG,"RES_SUCCESS!");
                        }
                        break;

                        default:
                            // arg2 of 2 signals a bad key, which resets the session
                            if (msg.arg2 == 2) {
                                Logger.debug(TAG, "BAD KEY RESTART: " + msg.toString());
                                // Posting runs the reset after this message is handled rather than
                                // inside it, and a bad key gives the listener no failure callback.
                                post(new Runnable() {

                                    public void run() {
                                        handleBadKey();
                                    }
                                });
                                break;
                            } else {
                                responseListener.onFailure(msg.what, msg.arg1, msg.arg2, msg.obj, keyTag);
                                Logger.error(TAG, "FAIL ON SERVER CALL!");

                            }
                    }

                }

            } catch (Exception e) {

                e.printStackTrace();
                com.ixrovik.presencepro.util.Logger.error(TAG,e.getLocalizedMessage());
            }
        }
    }
    private synchronized void handleBadKey() {

        // Checking the flag inside this synchronized method lets only the first posted reset clear
        // the stored login and restart; later ones find the flag set and do nothing.
        if(!PPApp.badKeyDetected) {
            PPApp.badKeyDetected = true;
            DeviceStore prefs = SessionManager.getInstance().getPrefs();
            prefs.setLoggedIn(false);
            prefs.setApiKey(null);
            prefs.setRememberLogin(false);
            prefs.setAutoLogin(false);
            PPApp.restartApp("badkey");
        }
    }
}
