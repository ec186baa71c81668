/*
 * Looks up values in rule parameter lists, matching only entries whose category is 5. A null or
 * empty list, or no match, gives "".
 */
package com.ixrovik.presencepro.util;

import com.ixrovik.virtuoso.models.rules.PPRuleParameterModel;
import com.ixrovik.virtuoso.models.rules.PPRulePhraseParameterModel;
import com.ixrovik.virtuoso.models.rules.PPRulePhraseValuesModel;

import java.util.List;

public class RuleParameterUtil
{
    public static boolean hasParameters(List<PPRuleParameterModel> parameters)
    {
        return parameters != null && parameters.size() != 0;
    }

    public static String getCategoryValue(List<PPRuleParameterModel> parameters)
    {
		if ( parameters != null )
		{
			// The first category-5 parameter wins; later ones are ignored.
			for(PPRuleParameterModel parameter : parameters)
			{
		        if ( parameter.getCategory() == 5 )
		        	return parameter.getValue();
			}
		}
		
		return "";
    }

    public static String findValueName(List<PPRulePhraseParameterModel> parameters, String deviceId)
    {
    	if ( parameters != null )
        {
	        for(PPRulePhraseParameterModel pp : parameters)
	        {
	            if(pp.getCategory() == 5)
	            {
					List<PPRulePhraseValuesModel> values = pp.getValues();
					if ( values != null && values.size() > 0 )
					{
						for (PPRulePhraseValuesModel value : values) 
						{
			                // The id is compared case-sensitively, and the search returns the name
			                // of the first match across all category-5 entries.
			                if(value.getId().equals(deviceId)) return value.getName();
			            }
					}
	            }
	        }
        }

        return "";
    }
}
