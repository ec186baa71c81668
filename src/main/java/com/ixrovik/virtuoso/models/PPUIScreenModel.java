package com.ixrovik.virtuoso.models;

import java.util.ArrayList;
import java.util.List;

/**
 * One section of the UI screens (245) with its items.
 */
public class PPUIScreenModel
{
    public String sOrganizationId = null;
    public String sSectionName = null;
    public List<PPUIScreenItemModel> items = new ArrayList<PPUIScreenItemModel>();

    public List<PPUIScreenItemModel> getUIScreenItemModel()
    {
        return items;
    }
}
