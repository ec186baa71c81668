package com.ixrovik.virtuoso.models;

import java.util.ArrayList;

/**
 * The user's call center record (136). Status: 0 unavailable, 1 available, 2 pending, 3 ready,
 * 4 cancellation pending, 5 registration cancelled. Alert status: 0 none, 1 raised, 2 canceled.
 */
public class PPCallCenterModel
{
    public int nStatus = 0;
    public int nAlertStatus = 0;
    public ArrayList<PPCallCenterContactsModel> contacts = new ArrayList<PPCallCenterContactsModel>();

    public int getStatus()
    {
        return nStatus;
    }

    public int getAlertStatus()
    {
        return nAlertStatus;
    }

    public ArrayList<PPCallCenterContactsModel> getCallCenterContactsModelArrayList()
    {
        return contacts;
    }
}
