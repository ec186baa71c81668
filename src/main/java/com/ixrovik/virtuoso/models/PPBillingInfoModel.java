/*
 * Holds a location's billing rate as a mutable bean: an integer id and type, a typical flag, and
 * the rate value kept as a string exactly as the caller sets it, not parsed into a number.
 */
package com.ixrovik.virtuoso.models;

/**
 * The electricity billing rate of the location (255).
 */
public class PPBillingInfoModel
{
    private int nBillingRateId = 0;
    private int nBillingRateType = 0;
    private boolean bBillingRateTypical = false;
    /**
     * Null until setBillingRateValue is called, and any text passed in is stored unchanged.
     */
    private String sBillingRateValue = null;

    public int getBillingRateId()
    {
        return nBillingRateId;
    }

    public void setBillingRateId(int id)
    {
        this.nBillingRateId = id;
    }

    public void setBillingRateType(int type)
    {
        this.nBillingRateType = type;
    }

    public void setBillingRateTypical(boolean typical)
    {
        this.bBillingRateTypical = typical;
    }

    public String getBillingRateValue()
    {
        return sBillingRateValue;
    }

    public void setBillingRateValue(String value)
    {
        this.sBillingRateValue = value;
    }
}
