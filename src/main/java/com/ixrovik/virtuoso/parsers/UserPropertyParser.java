/*
 * Appends one PPUserPropertyModel per entry of the top-level properties array to the caller's list
 * passed as args[0]. The same list is kept in the public properties field, so caller and parser
 * share it.
 */
package com.ixrovik.virtuoso.parsers;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.ixrovik.virtuoso.models.PPUserPropertyModel;

import java.util.ArrayList;

public class UserPropertyParser implements JsonParser
{
	public ArrayList<PPUserPropertyModel> properties;

	@Override
	public boolean parse(JSONObject jso, Object[] args)
	{
		try
		{
			// The cast checks only that args[0] is an ArrayList. Entries are appended without
			// clearing, so calling twice with the same list adds duplicates.
			properties = (ArrayList<PPUserPropertyModel>) args[0];
			JSONArray jaArrayProperty = jso.containsKey("properties") ? jso.getJSONArray("properties") : null;
			// An absent or empty array still returns true and leaves the list unchanged.
			if(jaArrayProperty != null && 0 < jaArrayProperty.size())
			{
				int nPropertyCount = jaArrayProperty.size();
				for (int i = 0; i < nPropertyCount; i++)
				{
					JSONObject json = jaArrayProperty.getJSONObject(i);

					PPUserPropertyModel UserPropertyMode = new PPUserPropertyModel();

					UserPropertyMode.sName = json.containsKey("name") ? json.getString("name") : null;
					UserPropertyMode.sValue = json.containsKey("value") ? json.getString("value") : null;

					properties.add(UserPropertyMode);

				}
			}
			return true;
		} catch (Exception e)
		{
			e.printStackTrace();
		} catch (OutOfMemoryError e)
		{
			Runtime.getRuntime().gc();
		}
		return false;
	}
}
