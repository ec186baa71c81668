package com.ixrovik.virtuoso.dispatchers;

import android.os.Handler;

/**
 * The {@link com.ixrovik.virtuoso.dispatch.CommandDispatcher} under the name this package's callers use.
 */
public class CommandDispatcher extends com.ixrovik.virtuoso.dispatch.CommandDispatcher {

    public CommandDispatcher(Handler replyTo) {
        super(replyTo);
    }
}
