/*
 * Carries a gateway's device id, its shown description and its connection flag through plain
 * getters and setters, with no checks on the values.
 */
package com.ixrovik.virtuoso.models;

/**
 * A connected gateway the user can pick when adding a device through it.
 */
public class PPGatewayInformationModel
{
    private String sDeviceId = null;
    private String sDescription = null;
    private boolean bConnected = false;

    public String getDeviceId()
    {
        return sDeviceId;
    }

    public void setDeviceId(String deviceId)
    {
        this.sDeviceId = deviceId;
    }

    public String getDescription()
    {
        return sDescription;
    }

    public void setDescription(String description)
    {
        this.sDescription = description;
    }

    /**
     * Reads false until setIsConnected has been called, so an unfilled gateway counts as not
     * connected.
     */
    public boolean getIsConnected()
    {
        return bConnected;
    }

    public void setIsConnected(boolean connected)
    {
        this.bConnected = connected;
    }
}
