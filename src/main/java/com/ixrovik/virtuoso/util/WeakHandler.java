package com.ixrovik.virtuoso.util;

import android.os.Handler;
import android.os.Looper;

import java.lang.ref.WeakReference;

/**
 * {@link WeakHandler}
 * A Handler that holds its owner weakly, so queued messages do not keep the owner alive. It runs
 * on the main thread, where its owners (screens and services) take their replies.
 */
public class WeakHandler<T> extends Handler {

    private final WeakReference<T> owner;

    public WeakHandler(T owner) {
        super(Looper.getMainLooper());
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
