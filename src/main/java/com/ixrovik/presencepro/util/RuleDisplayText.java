/*
 * Maps a rule display type code to a localized phrase fragment. Codes 13, 14 and 23 add the device
 * name in single quotes, or an unnamed-device phrase when the name is null. Codes 33 and 34 always
 * quote the name after their phrase. Any unlisted code returns null.
 */
package com.ixrovik.presencepro.util;

import com.ixrovik.innogy.R;
import com.ixrovik.presencepro.PPApp;

public class RuleDisplayText {

    public static String describeRuleDisplay(int displayType, String m_sDeviceName) {

        if (displayType == 11) {
            return PPApp.appContext.getResources().getString(R.string.rule_str_time_is);
        } else if (displayType == 12) {
            return PPApp.appContext.getResources().getString(R.string.rule_str_i);
        } else if (displayType == 21) {
            return PPApp.appContext.getResources().getString(R.string.rule_str_time_between);
        } else if (displayType == 13 || displayType == 14) {
            if (m_sDeviceName == null) {

                return PPApp.appContext.getResources().getString(R.string.rule_str_my_unnamed_device);
            } else {

                return PPApp.appContext.getResources().getString(R.string.rule_str_my) + " '" + m_sDeviceName + "'";
            }
        } else if (displayType == 33 || displayType == 34) {
            return PPApp.appContext.getResources().getString(R.string.rule_str_make_my) + " '" + m_sDeviceName + "'";
        } else if (displayType == 23) {
            if (m_sDeviceName == null) {

                return PPApp.appContext.getResources().getString(R.string.rule_str_my_unnamed_device);

            } else {

                return PPApp.appContext.getResources().getString(R.string.rule_str_my) + " '" + m_sDeviceName + "'";
            }
        } else if (displayType == 22) {
            return PPApp.appContext.getResources().getString(R.string.rule_str_i);
        } else if (displayType == 32) {
            return PPApp.appContext.getResources().getString(R.string.rule_str_notify_by_email);
        } else if (displayType == 31) {
            return PPApp.appContext.getResources().getString(R.string.rule_str_notify_by_phone);
        }
        return null;
    }

}
