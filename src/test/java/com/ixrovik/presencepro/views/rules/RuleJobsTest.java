/*
 * Seeds rules on the server and checks how the rules drawer page groups them, switches one off and
 * reads that state back, and checks what the modes screen's rule list shows. phrase and rule build
 * the JSON a rule is sent in, and rows reads the row titles past a list's headers. annWithRules
 * sets up the two devices and two rules that both tests start from.
 */
package com.ixrovik.presencepro.views.rules;

import static org.junit.Assert.assertEquals;

import android.app.Fragment;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.ixrovik.innogy.R;
import com.ixrovik.presencepro.JobTest;
import com.ixrovik.presencepro.views.PPModesActivity;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.ArrayList;
import java.util.List;

import server.User;

public class RuleJobsTest extends JobTest {

    /** A trigger, state or action of a rule as the app sends it: a phrase id and name/value pairs. */
    static JSONObject phrase(int id, String... nameValues) {
        JSONArray parameters = new JSONArray();
        // nameValues is read in pairs, name then value; with an odd count the last pair reads past
        // the end and throws ArrayIndexOutOfBoundsException.
        for (int i = 0; i < nameValues.length; i += 2)
            parameters.add(new JSONObject().fluentPut("name", nameValues[i]).fluentPut("value", nameValues[i + 1]));
        // Parameters go under "parameter" in this sending shape, while the stored rules
        // RuleEditJobTest reads carry "parameters".
        return new JSONObject().fluentPut("id", id).fluentPut("parameter", parameters);
    }

    static JSONObject rule(String name, JSONObject trigger, JSONObject action) {
        // The single action is wrapped in an actions object's action array.
        return new JSONObject().fluentPut("name", name).fluentPut("trigger", trigger)
                .fluentPut("actions", new JSONObject().fluentPut("action", new JSONArray().fluentAdd(action)));
    }

    /** The texts of the list's rows, past its header. */
    static List<String> rows(ListView list, int textId) {
        List<String> texts = new ArrayList<>();
        // Starts at the header count so header rows are skipped, and each row view is built anew
        // from the adapter to read its text.
        for (int i = list.getHeaderViewsCount(); i < list.getAdapter().getCount(); i++)
            texts.add(((TextView) list.getAdapter().getView(i, null, list).findViewById(textId)).getText().toString());
        return texts;
    }

    /** Ann with a motion sensor in the hallway that switches on the lamp, and a push when the home goes away. */
    private User annWithRules() throws Exception {
        User ann = signedInUser("ann@example.com");
        server.devices.addDevice(ann, "motion-1", 10016, "Hallway");
        server.devices.addDevice(ann, "plug-1", 10035, "Lamp");
        // The Lamp rule's trigger names the motion sensor and its action names the plug, so it
        // involves both devices.
        server.rules.add(ann, rule("Lamp", phrase(25, "deviceId", "motion-1"), phrase(68, "deviceId", "plug-1")));
        // The Away rule refers to no device, only a mode event and a text.
        server.rules.add(ann, rule("Away", phrase(2, "event", "AWAY"), phrase(4, "text", "Nobody home")));
        return ann;
    }

    @Test
    public void rulesGroupedByDeviceAndSwitchedOff() throws Exception {
        User ann = annWithRules();
        Fragment rules = openDrawerItem(3);
        ListView groups = rules.getView().findViewById(R.id.lv_rules_list);
        waitFor("the rule groups", () -> groups.getAdapter() != null && groups.getAdapter().getCount() > groups.getHeaderViewsCount());
        // The expected order puts the phone and mode groups ahead of the device groups.
        assertEquals(List.of("Your phone", "When your mode changes", "Rules for Hallway", "Rules for Lamp"), rows(groups, R.id.tv_rule_name));

        // the hallway's rules; the lamp rule switched off
        groups.performItemClick(null, groups.getHeaderViewsCount() + 2, 0);
        PPRuleListActivity hallway = show(nextStarted(rules.getActivity()));
        ListView list = hallway.findViewById(R.id.lv_rules_list);
        waitFor("the hallway's rules", () -> list.getAdapter() != null && list.getAdapter().getCount() == list.getHeaderViewsCount() + 1);
        View row = list.getAdapter().getView(list.getHeaderViewsCount(), null, list);
        ToggleButton status = row.findViewById(R.id.tb_rule_on_off);
        assertEquals(true, status.isChecked());
        status.performClick();
        // The rule starts on, and clicking its toggle must make the server store status 2.
        waitFor("the rule off", () -> server.rules.listed(ann).get(0).getIntValue("status") == 2);

        // and it reads back off
        Fragment again = openDrawerItem(3);
        ListView groupsAgain = again.getView().findViewById(R.id.lv_rules_list);
        waitFor("the rule groups", () -> groupsAgain.getAdapter() != null && groupsAgain.getAdapter().getCount() > groupsAgain.getHeaderViewsCount());
        // Offset 3 is the lamp group, where the one Lamp rule, switched off above, is listed too.
        groupsAgain.performItemClick(null, groupsAgain.getHeaderViewsCount() + 3, 0);
        PPRuleListActivity lamp = show(nextStarted(again.getActivity()));
        ListView lampList = lamp.findViewById(R.id.lv_rules_list);
        waitFor("the lamp's rules", () -> lampList.getAdapter() != null && lampList.getAdapter().getCount() == lampList.getHeaderViewsCount() + 1);
        assertEquals(false, ((ToggleButton) lampList.getAdapter().getView(lampList.getHeaderViewsCount(), null, lampList).findViewById(R.id.tb_rule_on_off)).isChecked());
    }

    @Test
    public void modeRulesListTheRulesOfModes() throws Exception {
        annWithRules();
        PPModesActivity modes = Robolectric.buildActivity(PPModesActivity.class).setup().get();
        click(modes, R.id.btn_edit_rules);
        PPEditRulesInModeActivity modeRules = show(nextStarted(modes));
        ListView groups = modeRules.findViewById(R.id.lv_rules_list);
        waitFor("the mode rule groups", () -> groups.getAdapter() != null && groups.getAdapter().getCount() > groups.getHeaderViewsCount());
        // The modes screen lists only the mode group.
        assertEquals(List.of("When your mode changes"), rows(groups, R.id.tv_rule_name));
        groups.performItemClick(null, groups.getHeaderViewsCount(), 0);
        Intent rules = nextStarted(modeRules);
        // The group's item id is passed as the string "05" inside the RULE_BUNDLE extra.
        assertEquals("05", rules.getBundleExtra("RULE_BUNDLE").getString("RULE_SELECTED_ITEM_ID"));
    }
}
