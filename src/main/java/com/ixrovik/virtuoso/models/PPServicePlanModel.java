package com.ixrovik.virtuoso.models;

import java.util.ArrayList;
import java.util.List;

/**
 * A software service plan (238), e.g. "Pro Video", with its prices and the user's subscriptions to
 * it (empty when the user has none).
 */
public class PPServicePlanModel
{
    public int nServicePlanId = 0;
    public String sServiceName = null;
    public List<PPServicePlanPriceModel> priceList = new ArrayList<PPServicePlanPriceModel>();
    public List<PPServicePlanSubscriptionModel> subscriptionList = new ArrayList<PPServicePlanSubscriptionModel>();

    public int getServicePlanId()
    {
        return nServicePlanId;
    }

    public String getServiceName()
    {
        return sServiceName;
    }

    public List<PPServicePlanPriceModel> getPriceList()
    {
        return priceList;
    }

    public List<PPServicePlanSubscriptionModel> getSubscriptionList()
    {
        return subscriptionList;
    }
}
