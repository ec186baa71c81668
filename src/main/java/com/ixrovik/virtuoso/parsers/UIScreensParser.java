/*
 * Builds the UI screen sections, with their items, from the reply into the caller's list,
 * replacing what was there.
 */
package com.ixrovik.virtuoso.parsers;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.ixrovik.virtuoso.models.PPUIScreenItemModel;
import com.ixrovik.virtuoso.models.PPUIScreenModel;

import java.util.List;

/**
 * Replaces the list in args[0] with the UI screen sections, "screens" (245), each with its items.
 */
public class UIScreensParser implements JsonParser
{
    @Override
    public boolean parse(JSONObject jso, Object[] args)
    {
        // There is no catch, so a ClassCastException on args[0] or a null section element is
        // thrown out of parse.
        List<PPUIScreenModel> list = (List<PPUIScreenModel>) args[0];
        list.clear();
        JSONArray screens = jso.getJSONArray("screens");
        for (int i = 0; screens != null && i < screens.size(); i++)
        {
            JSONObject json = screens.getJSONObject(i);
            PPUIScreenModel screen = new PPUIScreenModel();
            screen.sOrganizationId = json.getString("organizationId");
            screen.sSectionName = json.getString("name");
            JSONArray items = json.getJSONArray("items");
            // Items are appended to each new section's items list; a section without "items" is
            // kept with none.
            for (int j = 0; items != null && j < items.size(); j++)
            {
                PPUIScreenItemModel item = new PPUIScreenItemModel();
                // Each field fetches the same element object again; all four are plain strings and
                // null when absent.
                item.sItemName = items.getJSONObject(j).getString("name");
                item.sItemDetails = items.getJSONObject(j).getString("details");
                item.sItemIcons = items.getJSONObject(j).getString("icons");
                item.sItemProduct = items.getJSONObject(j).getString("product");
                screen.items.add(item);
            }
            list.add(screen);
        }
        return true;
    }
}
