package com.ixrovik.virtuoso.models;

import java.util.ArrayList;
import java.util.List;

/**
 * One row of the supported products (260): a product with its attributes, or a separator that
 * starts a group of products.
 */
public class PPAddDeviceModel
{
    private int nDeviceTypeId = 0;
    private String sName = null;
    private boolean bSeparator = false;
    private String sSeparatorName = null;
    private List<PPAddDeviceAttributeModel> attributeList = new ArrayList<PPAddDeviceAttributeModel>();

    /**
     * A product row.
     */
    public PPAddDeviceModel(int deviceTypeId, String name)
    {
        this.nDeviceTypeId = deviceTypeId;
        this.sName = name;
    }

    /**
     * A separator row.
     */
    public PPAddDeviceModel(String separatorName)
    {
        this.bSeparator = true;
        this.sSeparatorName = separatorName;
    }

    public int getDeviceTypeId()
    {
        return nDeviceTypeId;
    }

    public String getName()
    {
        return sName;
    }

    public boolean isSeparator()
    {
        return bSeparator;
    }

    public String getSeparatorName()
    {
        return sSeparatorName;
    }

    public List<PPAddDeviceAttributeModel> getAttrbuteList()
    {
        return attributeList;
    }
}
