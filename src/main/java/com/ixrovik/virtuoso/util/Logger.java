package com.ixrovik.virtuoso.util;

import android.util.Log;

/**
 * {@link Logger}
 * The logger of the SDK; SessionManager.logEnabled switches it on or off.
 */
public class Logger {

    private static boolean enabled = true;

    public static void setEnabled(boolean flag) {
        enabled = flag;
    }

    public static void debug(String tag, String msg) {
        if (enabled) {
            Log.d(tag, String.valueOf(msg));
        }
    }

    public static void error(String tag, String msg) {
        if (enabled) {
            Log.e(tag, String.valueOf(msg));
        }
    }

    /**
     * Same as {@link #debug(String, String)}
     */
    public static void log(String tag, String msg) {
        debug(tag, msg);
    }
}
