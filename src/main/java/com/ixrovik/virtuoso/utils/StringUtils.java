package com.ixrovik.virtuoso.utils;

/**
 * The {@link com.ixrovik.virtuoso.util.StringUtils} under the name its caller uses.
 */
public class StringUtils extends com.ixrovik.virtuoso.util.StringUtils {
}
