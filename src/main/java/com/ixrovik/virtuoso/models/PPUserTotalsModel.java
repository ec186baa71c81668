/*
 * Carries four counts from a full sync (devices, files, rules and friends), each 0 until its
 * public field is set, and read back through its getter.
 */
package com.ixrovik.virtuoso.models;

/**
 * The totals of a full sync (246).
 */
public class PPUserTotalsModel
{
    public int nDevicesTotal = 0;
    public int nFilesTotal = 0;
    public int nRulesTotal = 0;
    public int nFriendsTotal = 0;

    public int getDevicesTotal()
    {
        return nDevicesTotal;
    }

    public int getFilesTotal()
    {
        return nFilesTotal;
    }

    public int getRulesTotal()
    {
        return nRulesTotal;
    }

    public int getFriendsTotal()
    {
        return nFriendsTotal;
    }
}
