package com.ixrovik.virtuoso.models;

/**
 * A device shared within a friendship (291): one of my devices shared with the friend, or one of
 * the friend's devices shared with me.
 */
public class PPSharedDeviceModel
{
    public String sDeviceId = null;
    public String sDescription = null;
    public int nType = 0;
    /** The modes in which the device is shared, e.g. "HOME,AWAY". */
    public String sEvents = null;
    /** True while the owner's location is in one of those modes. */
    public boolean bCurrentlyShared = false;
    public boolean bMute = false;

    public String getDeviceID()
    {
        return sDeviceId;
    }

    public String getDescription()
    {
        return sDescription;
    }

    public int getType()
    {
        return nType;
    }

    public boolean isMute()
    {
        return bMute;
    }

    public void setMute(boolean mute)
    {
        this.bMute = mute;
    }
}
