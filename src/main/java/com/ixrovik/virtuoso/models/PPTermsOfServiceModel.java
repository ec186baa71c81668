package com.ixrovik.virtuoso.models;

/**
 * One terms-of-service signature of the user (135).
 */
public class PPTermsOfServiceModel
{
    public String sTos = null;
}
