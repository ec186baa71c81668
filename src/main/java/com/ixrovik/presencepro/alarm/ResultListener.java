package com.ixrovik.presencepro.alarm;

import android.os.Handler;

/**
 * Fetches the text at a URL; the result goes to the given Handler.
 */
public interface ResultListener {
    public abstract void fetch(Handler handler, String url);
}
