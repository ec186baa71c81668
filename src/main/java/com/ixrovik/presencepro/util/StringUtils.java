package com.ixrovik.presencepro.util;

/**
 * String tests used across the app.
 */
public class StringUtils {

    /**
     * True for null or "".
     */
    public static boolean isEmpty(String value) {
        return value == null || value.length() == 0;
    }

    public static boolean isNullOrEmpty(String value) {
        return isEmpty(value);
    }

    /**
     * True for null, "" or only white space.
     */
    public static boolean isBlank(String value) {
        return value == null || value.trim().length() == 0;
    }

    /**
     * True when the value is a whole or decimal number, sign allowed.
     */
    public static boolean isNumeric(String value) {
        return !isBlank(value) && value.trim().matches("[-+]?\\d+(\\.\\d+)?");
    }
}
