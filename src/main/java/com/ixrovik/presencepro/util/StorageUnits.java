package com.ixrovik.presencepro.util;

/**
 * Converts byte counts for the storage usage label: gigabytes from 1024^3 bytes up, megabytes below.
 */
public class StorageUnits {

    private static final double GB = 1024d * 1024d * 1024d;
    private static final double MB = 1024d * 1024d;

    public static double convertUsed(double bytes) {
        return bytes >= GB ? bytes / GB : bytes / MB;
    }

    public static double convertTotal(double bytes) {
        return bytes >= GB ? bytes / GB : bytes / MB;
    }
}
