package com.ixrovik.virtuoso.handlers;

import android.os.Message;

import com.ixrovik.presencepro.PPApp;
import com.ixrovik.virtuoso.interfaces.IPPServerResultListener;
import com.ixrovik.virtuoso.util.WeakHandler;

/**
 * {@link PPServerResultHandler}
 * Hands the managers' replies to a screen that takes them as onResultSuccess and onResultFailure:
 * arg1 of 1 is a success, anything else a failure. Replies are dropped while a bad key is flagged.
 */
public class PPServerResultHandler extends WeakHandler<IPPServerResultListener> {

    public PPServerResultHandler(IPPServerResultListener listener) {
        super(listener);
    }

    @Override
    public void handleMessage(Message msg) {
        IPPServerResultListener listener = getOwner();
        if (listener == null || PPApp.badKeyDetected) {
            return;
        }
        String tag = msg.peekData() != null ? msg.getData().getString("TAG") : null;
        if (msg.arg1 == 1) {
            listener.onResultSuccess(msg.what, msg.arg1, msg.arg2, msg.obj, tag);
        } else {
            listener.onResultFailure(msg.what, msg.arg1, msg.arg2, msg.obj, tag);
        }
    }
}
