package com.ixrovik.virtuoso.models;

/**
 * One e-mail address or phone number of a phone contact; only one of sEmail and sPhone is set, the other stays empty (the screens call isEmpty on both).
 */
public class PPContactModel
{
    public String sName = "";
    public String sEmail = "";
    public String sPhone = "";
    public boolean bChecked = false;
}
