/*
 * Carries the name, details, icons and product text of one item as public fields, each null until
 * filled, which the getters return unchanged.
 */
package com.ixrovik.virtuoso.models;

/**
 * One item of a UI screen section (245).
 */
public class PPUIScreenItemModel
{
    public String sItemName = null;
    public String sItemDetails = null;
    public String sItemIcons = null;
    public String sItemProduct = null;

    public String getItemName()
    {
        return sItemName;
    }

    public String getItemDetails()
    {
        return sItemDetails;
    }

    public String getItemIcons()
    {
        return sItemIcons;
    }

    public String getItemProduct()
    {
        return sItemProduct;
    }
}
