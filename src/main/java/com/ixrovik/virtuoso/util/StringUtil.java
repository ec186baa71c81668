package com.ixrovik.virtuoso.util;

/**
 * The {@link StringUtils} under the name its caller uses.
 */
public class StringUtil extends StringUtils {
}
