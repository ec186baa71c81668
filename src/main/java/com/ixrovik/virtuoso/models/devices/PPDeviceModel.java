/*
 * Mirrors one device entry of the reply. fastjson fills each private field through the setter
 * whose property name matches the JSON key, for example "desc" through setDesc, and the app reads
 * the values back through the getters. Numbers and flags missing from the reply stay 0 or false,
 * while missing text and lists stay null.
 */
package com.ixrovik.virtuoso.models.devices;

import java.util.List;

/**
 * One entry of "devices" in the device list reply, bound by fastjson.
 */
public class PPDeviceModel
{
    /**
     * The id is text, not a number, and stays null when the entry has none.
     */
    private String id;
    private int type;
    /**
     * Kept apart from type, so two devices of the same type number can still be told apart by
     * category.
     */
    private int typeCategory;
    private int goalId;
    private int locationId;
    private String desc;
    /**
     * Both dates stay the server's text, because this class parses nothing.
     */
    private String lastDataReceivedDate;
    private String lastMeasureDate;
    /**
     * The three flags read false when the reply leaves them out.
     */
    private boolean connected;
    private boolean newDevice;
    private boolean shared;
    private String proxyId;
    /**
     * Null, not empty, when the entry has no parameters, so callers must check before adding them
     * to a device row.
     */
    private List<PPDeviceParameterModel> parameters;
    private List<PPDeviceTypeAttributeModel> typeAttributes;

    public String getId()
    {
        return id;
    }

    public void setId(String id)
    {
        this.id = id;
    }

    public int getType()
    {
        return type;
    }

    public void setType(int type)
    {
        this.type = type;
    }

    public int getTypeCategory()
    {
        return typeCategory;
    }

    public void setTypeCategory(int typeCategory)
    {
        this.typeCategory = typeCategory;
    }

    public int getGoalId()
    {
        return goalId;
    }

    public void setGoalId(int goalId)
    {
        this.goalId = goalId;
    }

    public int getLocationId()
    {
        return locationId;
    }

    public void setLocationId(int locationId)
    {
        this.locationId = locationId;
    }

    public String getDesc()
    {
        return desc;
    }

    public void setDesc(String desc)
    {
        this.desc = desc;
    }

    public String getLastDataReceivedDate()
    {
        return lastDataReceivedDate;
    }

    public void setLastDataReceivedDate(String lastDataReceivedDate)
    {
        this.lastDataReceivedDate = lastDataReceivedDate;
    }

    public String getLastMeasureDate()
    {
        return lastMeasureDate;
    }

    public void setLastMeasureDate(String lastMeasureDate)
    {
        this.lastMeasureDate = lastMeasureDate;
    }

    /**
     * The "is" prefix still binds the property "connected", so renaming this getter or its setter
     * changes which JSON key is read or written.
     */
    public boolean isConnected()
    {
        return connected;
    }

    public void setConnected(boolean connected)
    {
        this.connected = connected;
    }

    public boolean isNewDevice()
    {
        return newDevice;
    }

    public void setNewDevice(boolean newDevice)
    {
        this.newDevice = newDevice;
    }

    public boolean isShared()
    {
        return shared;
    }

    public void setShared(boolean shared)
    {
        this.shared = shared;
    }

    public String getProxyId()
    {
        return proxyId;
    }

    public void setProxyId(String proxyId)
    {
        this.proxyId = proxyId;
    }

    public List<PPDeviceParameterModel> getParameters()
    {
        return parameters;
    }

    public void setParameters(List<PPDeviceParameterModel> parameters)
    {
        this.parameters = parameters;
    }

    public List<PPDeviceTypeAttributeModel> getTypeAttributes()
    {
        return typeAttributes;
    }

    public void setTypeAttributes(List<PPDeviceTypeAttributeModel> typeAttributes)
    {
        this.typeAttributes = typeAttributes;
    }
}
