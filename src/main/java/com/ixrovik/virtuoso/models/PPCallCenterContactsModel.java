package com.ixrovik.virtuoso.models;

/**
 * A person the call center calls on an alert (136).
 */
public class PPCallCenterContactsModel
{
    public String sFirstName = null;
    public String sLastName = null;
    public String sPhone = null;

    public String getFirstName()
    {
        return sFirstName;
    }

    public String getLastName()
    {
        return sLastName;
    }

    public String getPhone()
    {
        return sPhone;
    }
}
