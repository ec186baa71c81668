package com.ixrovik.virtuoso.models;

/**
 * The operation token (297) that a registration (120) carries.
 */
public class PPOperationTokenModel
{
    public String sToken = null;

    public String getToken()
    {
        return sToken;
    }
}
