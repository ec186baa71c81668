package com.ixrovik.virtuoso.models;

/**
 * One entry of the user's "services" (121).
 */
public class PPUserInfoServiceModel
{
    public String sUserServiceName = null;
    public String sUserServiceAmount = null;
}
