package com.ixrovik.virtuoso.models;

/**
 * One e-mail address or phone number of a phone contact; only one of sEmail and sPhone is set.
 */
public class PPContactModel
{
    public String sName = null;
    public String sEmail = null;
    public String sPhone = null;
    public boolean bChecked = false;
}
