package com.ixrovik.virtuoso.network;

import android.os.Handler;

import com.ixrovik.virtuoso.dispatch.CommandDispatcher;

/**
 * The {@link CommandDispatcher} under the name its caller uses.
 */
public class RequestSender extends CommandDispatcher {

    public RequestSender(Handler replyTo) {
        super(replyTo);
    }
}
