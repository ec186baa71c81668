/*
 * Static timeline helpers: debug logging through Logger under a fixed tag, a null check, and a
 * bit-flag check.
 */
package com.ixrovik.presencepro.widget.timline;

import com.ixrovik.presencepro.util.Logger;

public class TimelineUtils {
    public static String TAG = "JohnDoe";
    private static boolean logEnabled = false;
    private static boolean traceEnabled = false;
    private static boolean strictMode = false;

    public static void log (String msg) {
        Logger.debug(TAG, msg);
    }

    public static boolean isNull (Object o) {
        return o == null;
    }
    
    /**
     * True only when all bits of compareFlag are set; 12 & 4 = 4, so 12 has flag 4.
     */
    public static boolean hasFlag (int sourceFlag, int compareFlag) {
        return (sourceFlag & compareFlag) == compareFlag;
    }

}
