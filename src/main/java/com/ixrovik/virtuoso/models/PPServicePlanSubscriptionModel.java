package com.ixrovik.virtuoso.models;

/**
 * The user's subscription to a service plan. Payment type 1 means bought elsewhere (iOS).
 */
public class PPServicePlanSubscriptionModel
{
    public int nSubscriptionId = 0;
    public int nPaymentType = 0;
    /** Milliseconds since 1970, as text. */
    public String sStartDateMs = null;

    public int getPaymentType()
    {
        return nPaymentType;
    }

    public String getStartDateMs()
    {
        return sStartDateMs;
    }
}
