package com.ixrovik.virtuoso.models;

/**
 * The amount of a price in one currency, e.g. "$" and "4.99".
 */
public class PPServicePlanAmountModel
{
    public String sCurrencySymbol = null;
    public String sValue = null;

    public String getCurrencySymbol()
    {
        return sCurrencySymbol;
    }

    public String getValue()
    {
        return sValue;
    }
}
