/*
 * Walks the service plan reply three levels deep. Each PPServicePlanModel gets its prices, each
 * price gets its currency amounts, and each plan then gets its subscriptions. Nested models are
 * appended to the lists that the new plan and price objects provide, and only the top-level list
 * from args[0] is cleared. A missing array at any level is skipped as empty.
 */
package com.ixrovik.virtuoso.parsers;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.ixrovik.virtuoso.models.PPServicePlanAmountModel;
import com.ixrovik.virtuoso.models.PPServicePlanModel;
import com.ixrovik.virtuoso.models.PPServicePlanPriceModel;
import com.ixrovik.virtuoso.models.PPServicePlanSubscriptionModel;

import java.util.List;

/**
 * Fills the list in args[0] (cleared first) from "servicePlans"[]{id, name,
 * prices[]{type, paypalId, appleStoreId, amounts[]{currencySymbol, value}},
 * subscriptions[]{id, paymentType, startDateMs}} (238).
 */
public class ServicePlansParser implements JsonParser
{
    @Override
    public boolean parse(JSONObject jso, Object[] args)
    {
        try
        {
            List<PPServicePlanModel> plans = (List<PPServicePlanModel>) args[0];
            // Clearing first makes the list reflect this reply alone.
            plans.clear();

            JSONArray jaPlans = jso.getJSONArray("servicePlans");
            for (int i = 0; jaPlans != null && i < jaPlans.size(); i++)
            {
                JSONObject json = jaPlans.getJSONObject(i);

                PPServicePlanModel plan = new PPServicePlanModel();
                // A missing id reads as 0 through getIntValue.
                plan.nServicePlanId = json.getIntValue("id");
                plan.sServiceName = json.getString("name");

                JSONArray jaPrices = json.getJSONArray("prices");
                // The null check in each loop condition lets a plan without "prices", or a price
                // without "amounts", pass with empty lists.
                for (int j = 0; jaPrices != null && j < jaPrices.size(); j++)
                {
                    JSONObject jsonPrice = jaPrices.getJSONObject(j);

                    PPServicePlanPriceModel price = new PPServicePlanPriceModel();
                    price.nType = jsonPrice.getIntValue("type");
                    price.sPaypalId = jsonPrice.getString("paypalId");
                    price.sAppleStoreId = jsonPrice.getString("appleStoreId");

                    JSONArray jaAmounts = jsonPrice.getJSONArray("amounts");
                    for (int k = 0; jaAmounts != null && k < jaAmounts.size(); k++)
                    {
                        PPServicePlanAmountModel amount = new PPServicePlanAmountModel();
                        // The amount value stays as the text sent, for example "9.99", and is not
                        // parsed as a number.
                        amount.sCurrencySymbol = jaAmounts.getJSONObject(k).getString("currencySymbol");
                        amount.sValue = jaAmounts.getJSONObject(k).getString("value");
                        price.amountModelArrayList.add(amount);
                    }
                    plan.priceList.add(price);
                }

                JSONArray jaSubscriptions = json.getJSONArray("subscriptions");
                for (int j = 0; jaSubscriptions != null && j < jaSubscriptions.size(); j++)
                {
                    JSONObject jsonSubscription = jaSubscriptions.getJSONObject(j);

                    PPServicePlanSubscriptionModel subscription = new PPServicePlanSubscriptionModel();
                    subscription.nSubscriptionId = jsonSubscription.getIntValue("id");
                    subscription.nPaymentType = jsonSubscription.getIntValue("paymentType");
                    // startDateMs is kept as a string, while the other numeric fields here use
                    // getIntValue.
                    subscription.sStartDateMs = jsonSubscription.getString("startDateMs");
                    plan.subscriptionList.add(subscription);
                }

                // A plan is added only after its prices and subscriptions are read, so a failure
                // inside a plan drops that plan. Earlier plans stay in the list, and parse returns
                // false.
                plans.add(plan);
            }
            return true;
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        return false;
    }
}
