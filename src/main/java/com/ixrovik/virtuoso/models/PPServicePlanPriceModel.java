package com.ixrovik.virtuoso.models;

import java.util.ArrayList;
import java.util.List;

/**
 * One price of a service plan. Type: 1 weekly, 3 monthly, 4 yearly. A price bought in the Apple
 * store has an Apple store id, a PayPal one a PayPal plan id.
 */
public class PPServicePlanPriceModel
{
    public int nType = 0;
    public String sPaypalId = null;
    public String sAppleStoreId = null;
    public List<PPServicePlanAmountModel> amountModelArrayList = new ArrayList<PPServicePlanAmountModel>();

    public int getType()
    {
        return nType;
    }

    public String getPaypalId()
    {
        return sPaypalId;
    }

    public String getAppleStoreId()
    {
        return sAppleStoreId;
    }

    public List<PPServicePlanAmountModel> getamountModelArrayList()
    {
        return amountModelArrayList;
    }
}
