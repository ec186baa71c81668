/*
 * Copies the four fields of the nested billingRate object into the PPBillingInfoModel passed as
 * args[0]. Missing keys become 0, false or null, and any failure is reported as false instead of
 * being thrown.
 */
package com.ixrovik.virtuoso.parsers;

import com.alibaba.fastjson.JSONObject;
import com.ixrovik.virtuoso.models.PPBillingInfoModel;

public class BillingInfoParser implements JsonParser
{
    @Override
    public boolean parse(JSONObject jso, Object[] args) {
        try
        {
            // If args is null or args[0] is another type, an exception is thrown here, caught
            // below, and the method returns false.
            PPBillingInfoModel BillingInfoModel = (PPBillingInfoModel) args[0];

            JSONObject  json = jso.getJSONObject("billingRate");
            BillingInfoModel.setBillingRateId(json.containsKey("id") ? json.getInteger("id") : 0);
            BillingInfoModel.setBillingRateType(json.containsKey("type") ? json.getInteger("type") : 0);
            BillingInfoModel.setBillingRateTypical(json.containsKey("typical") ? json.getBoolean("typical") : false);
            BillingInfoModel.setBillingRateValue(json.containsKey("value") ? json.getString("value") : null);

            return true;
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

        return false;
    }
}
