/*
 * Flattens the grouped product catalogue into one list for display. Each group's name entry is
 * followed by that group's products, and each product carries its name/value attributes.
 */
package com.ixrovik.virtuoso.parsers;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.ixrovik.virtuoso.models.PPAddDeviceAttributeModel;
import com.ixrovik.virtuoso.models.PPAddDeviceModel;

import java.util.List;

/**
 * Fills the list in args[0] (cleared first) from "groups"[]{name, products[]{id, name,
 * attributes[]{name, value}}} (260): a separator row for each group, then its products.
 */
public class SupportedProductsParser implements JsonParser
{
    @Override
    public boolean parse(JSONObject jso, Object[] args)
    {
        try
        {
            List<PPAddDeviceModel> addDeviceList = (List<PPAddDeviceModel>) args[0];
            addDeviceList.clear();

            JSONArray groups = jso.getJSONArray("groups");
            if (groups != null)
            {
                for (int i = 0; i < groups.size(); i++)
                {
                    JSONObject group = groups.getJSONObject(i);
                    // The one-argument constructor makes the group heading and the two-argument
                    // one makes a product; for group A with two products and group B with one, the
                    // list is A, a1, a2, B, b1.
                    addDeviceList.add(new PPAddDeviceModel(group.getString("name")));

                    JSONArray products = group.getJSONArray("products");
                    // A group without "products" still adds its heading, leaving a heading with
                    // nothing under it.
                    for (int j = 0; products != null && j < products.size(); j++)
                    {
                        JSONObject product = products.getJSONObject(j);
                        PPAddDeviceModel addDeviceModel = new PPAddDeviceModel(product.getIntValue("id"), product.getString("name"));

                        JSONArray attributes = product.getJSONArray("attributes");
                        for (int k = 0; attributes != null && k < attributes.size(); k++)
                        {
                            JSONObject attribute = attributes.getJSONObject(k);
                            // Attributes are added through the model's own list getter before the
                            // product is placed in the list.
                            addDeviceModel.getAttrbuteList().add(new PPAddDeviceAttributeModel(attribute.getString("name"), attribute.getString("value")));
                        }

                        addDeviceList.add(addDeviceModel);
                    }
                }
            }

            return true;
        } catch (Exception e)
        {
            // On failure, rows already added stay in the list and false is returned.
            e.printStackTrace();
        }

        return false;
    }
}
