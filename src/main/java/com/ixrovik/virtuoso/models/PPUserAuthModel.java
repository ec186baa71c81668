package com.ixrovik.virtuoso.models;

/**
 * One entry of the user's "auths" (121).
 */
public class PPUserAuthModel
{
    public String sAppId = null;
    public String sAppName = null;
    public String sUserName = null;
    public boolean bActive = false;
    public boolean bAutoRefresh = false;
}
