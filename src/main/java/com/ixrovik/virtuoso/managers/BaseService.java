package com.ixrovik.virtuoso.managers;

import android.content.Context;
import android.os.Handler;

import com.ixrovik.virtuoso.SessionManager;
import com.ixrovik.virtuoso.dispatch.CommandDispatcher;
import com.ixrovik.virtuoso.listeners.ResponseListener;
import com.ixrovik.virtuoso.requests.ResponseHandler;

import java.util.HashMap;

/**
 * {@link BaseService}
 * The generic service class to manage communication with controller
 */
public abstract class BaseService {

    protected CommandDispatcher client = null;
    protected HashMap<String, Handler> handlers = null;
    protected Context context = null;

    /**
     * Starts the services
     *
     * @param listener to allow the service to report back
     */
    protected void start(final ResponseListener listener) {
        // Must run before any other method: stop and dispatchResult use client and handlers
        // without a null check.
        this.client = new CommandDispatcher(new ResponseHandler(listener));
        // One handler per key tag; registering a tag again replaces the earlier handler.
        this.handlers = new HashMap<String, Handler>(2);
        // Requires SessionManager.getOrCreate to have run with a context first.
        this.context = SessionManager.getInstance().getContext();
    }

    /**
     * Stops the services
     */
    protected void stop() {
        client.cancelAll();
        client.shutdown();
        client = null;
        handlers.clear();
        handlers = null;
    }

    /**
     * Registers a Handler that will handle messages send by the service
     *
     * @param handlerToRegister the Handler to register
     * @param keyTag            a string of custom id for the handler
     */
    public void registerHandler(final Handler handlerToRegister, final String keyTag) {
        // After stop, registrations are silently ignored.
        if (handlers != null)
            handlers.put(keyTag, handlerToRegister);
    }

    /**
     * Un-registers a Handler that will handle messages send by the service
     *
     * @param keyTag a string of custom id for the handler
     */
    public void unregisterHandler(final String keyTag) {
        if (handlers != null)
            handlers.remove(keyTag);
    }

    /**
     * The utility method to notify any listened handlers
     *
     * @param what to obtain matching Handler
     * @param arg1 the first argument
     * @param arg2 the second argument
     * @param obj  the object
     * @param tag  a string of custom id for the handler
     */
    protected void dispatchResult(final int what, int arg1, int arg2, Object obj, final String tag) {
        // A null tag sends the result to every registered handler. A tag with no registered
        // handler drops the result.
        if (tag == null) {
            for (Handler h : handlers.values()) {
                h.obtainMessage(what, arg1, arg2, obj).sendToTarget();
            }
        } else {
            Handler h = handlers.get(tag);
            if (h != null) {
                h.obtainMessage(what, arg1, arg2, obj).sendToTarget();
            }
        }
    }
}
