package com.ixrovik.virtuoso.util;

import android.os.Handler;

import java.lang.ref.WeakReference;

/**
 * {@link WeakHandler}
 * A Handler that holds its owner weakly, so queued messages do not keep the owner alive.
 */
public class WeakHandler<T> extends Handler {

    private final WeakReference<T> owner;

    public WeakHandler(T owner) {
        this.owner = new WeakReference<T>(owner);
    }

    /**
     * Gets the owner
     *
     * @return the owner, or null once it has been collected
     */
    public T getOwner() {
        return owner.get();
    }
}
