package com.ixrovik.presencepro.alarm;

import android.os.Handler;

/**
 * Gets the result string together with a Handler the implementer may use.
 */
public interface ResultListener {
    public abstract void onResult(Handler handler, String data);
}
