package com.ixrovik.virtuoso.util;

/**
 * {@link StringUtils}
 * String helpers of the SDK.
 */
public class StringUtils {

    /**
     * @return true if the string is null or has no characters
     */
    public static boolean isEmpty(String str) {
        return str == null || str.length() == 0;
    }
}
