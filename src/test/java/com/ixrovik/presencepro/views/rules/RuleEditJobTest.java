/*
 * Builds, edits and deletes one rule through the rule screens, driving list rows, value pickers
 * and the time-zone screen, then checks the JSON the server stored. opened records in asked the
 * intent an activity started for a result and shows that screen, and answer hands the screen's
 * result back under that same intent. Each opened must therefore be followed by its answer before
 * the next opened. tap, tapDevice and tapPhrase pick list rows by predicate, plus adds a row to
 * the conditions or actions, values flattens a property's parameter values, and openRule reaches a
 * stored rule from the drawer.
 */
package com.ixrovik.presencepro.views.rules;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.ixrovik.innogy.R;
import com.ixrovik.presencepro.JobTest;
import com.ixrovik.presencepro.adapters.RuleDevicePhraseAdapter;
import com.ixrovik.presencepro.adapters.RulePhraseAdapter;
import com.ixrovik.presencepro.adapters.RulePropertyAdapter;
import com.wheel.widget.WheelView;

import org.junit.Test;

import java.util.ArrayList;
import java.util.List;
import java.util.function.IntPredicate;

import server.User;

public class RuleEditJobTest extends JobTest {

    /** Taps the first row of the list that matches. */
    private static void tap(ListView list, IntPredicate row) {
        // Walks adapter positions from 0, header positions included, and clicks the first match
        // through the row view from shownRow; with no match the test fails with an AssertionError.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (row.test(i)) {
                list.performItemClick(shownRow(list, i), i, 0);
                return;
            }
        }
        throw new AssertionError("No such row");
    }

    private static void tapDevice(PPRuleCreateActivity create, String name) {
        ListView devices = create.findViewById(R.id.lv_rule_devices);
        RuleDevicePhraseAdapter adapter = (RuleDevicePhraseAdapter) devices.getAdapter();
        // Compares the device name the adapter holds for each row, so the first device with that
        // name is the one tapped.
        tap(devices, i -> name.equals(adapter.getDevice(i).getDeviceName()));
    }

    /** Taps the phrase of the stand-in's phrase name (or, for the app's own mode phrases, name). */
    private static void tapPhrase(PPRuleCreateActivity create, String name) {
        ListView phrases = create.findViewById(R.id.lv_phrase_list);
        RulePhraseAdapter adapter = (RulePhraseAdapter) phrases.getAdapter();
        // Compares the name of each row's phrase as the adapter holds it, and the first match is
        // tapped.
        tap(phrases, i -> name.equals(adapter.getPhrase(i).getName()));
    }

    /**
     * Set by opened and read by answer, it holds only the latest request, so a second opened
     * before answer would replace the one to be answered.
     */
    private Intent asked;

    /** Shows the screen the activity started for a result. */
    private <T extends Activity> T opened(Activity activity) throws Exception {
        asked = nextStarted(activity);
        return show(asked);
    }

    /** Hands the result of the screen, once it finished, back to the activity that asked for it. */
    private void answer(Activity activity, Activity screen) {
        // answer fails when the screen has not finished.
        assertTrue(screen.isFinishing());
        shadowOf(activity).receiveResult(asked, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
    }

    /** Taps the plus of the last row of the conditions or actions. */
    private static void plus(PPRuleCreateActivity create, int listId) {
        ListView list = create.findViewById(listId);
        // The list wraps its adapter to add headers, so the last property row sits at header count
        // plus row count minus one; with 1 header and 3 rows, the plus is taken from position 3.
        RulePropertyAdapter adapter = (RulePropertyAdapter) ((android.widget.HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter();
        View plus = shownRow(list, list.getHeaderViewsCount() + adapter.getCount() - 1).findViewById(R.id.iv_plus);
        assertShown("iv_plus", plus);
        plus.performClick();
    }

    /** The values of a trigger, state or action's parameters. */
    private static String values(JSONObject property) {
        List<String> values = new ArrayList<>();
        for (int i = 0; i < property.getJSONArray("parameters").size(); i++)
            values.add(property.getJSONArray("parameters").getJSONObject(i).getString("value"));
        // Returns the list's toString, such as "[temp-1, 30]", with a missing value shown as null.
        return values.toString();
    }

    /** Opens the first rule of the rule group with this name, for editing. */
    private PPRuleCreateActivity openRule(String group) throws Exception {
        Fragment rules = openDrawerItem(3);
        ListView groups = rules.getView().findViewById(R.id.lv_rules_list);
        // The tap waits until there are rows beyond the headers.
        waitFor("the rule groups", () -> groups.getAdapter() != null && groups.getAdapter().getCount() > groups.getHeaderViewsCount());
        // Header positions are skipped, and each row view is built from the adapter to read its
        // title.
        tap(groups, i -> i >= groups.getHeaderViewsCount()
                && group.equals(((TextView) groups.getAdapter().getView(i, null, groups).findViewById(R.id.tv_rule_name)).getText().toString()));
        PPRuleListActivity list = show(nextStarted(rules.getActivity()));
        ListView ruleList = list.findViewById(R.id.lv_rules_list);
        waitFor("the rules", () -> ruleList.getAdapter() != null && ruleList.getAdapter().getCount() > ruleList.getHeaderViewsCount());
        // The first row past the headers is the group's first rule.
        tap(ruleList, i -> i == ruleList.getHeaderViewsCount());
        // The edit screen comes through opened, so asked now holds its request for a later answer.
        return opened(list);
    }

    @Test
    public void ruleCreatedEditedAndDeleted() throws Exception {
        User ann = signedInUser("ann@example.com");
        server.devices.addDevice(ann, "temp-1", 10032, "Kitchen");
        server.devices.addDevice(ann, "cam-1", 24, "Garage camera");
        // Two cameras of the same type mean the device rows are told apart by name only.
        server.devices.addDevice(ann, "cam-2", 24, "Porch camera");
        // The garage camera gets two vantage names; the choice confirmed later is stored as 0 and
        // named Door.
        server.devices.setParameter(ann, "cam-1", "ppc.robotVantageName.0", "Door");
        server.devices.setParameter(ann, "cam-1", "ppc.robotVantageName.1", "Car");
        Fragment rules = openDrawerItem(3);
        ListView groups = rules.getView().findViewById(R.id.lv_rules_list);
        waitFor("the devices and rules", () -> groups.getAdapter() != null);
        click(rules.getActivity(), R.id.btn_add_rule);
        PPRuleCreateActivity create = show(nextStarted(rules.getActivity()));
        ListView conditions = create.findViewById(R.id.lv_condition_list);
        // A new rule's condition list is ready once it has two rows, and row 1 is the one tapped
        // to add the first condition.
        waitFor("the rule phrases", () -> conditions.getAdapter().getCount() == 2);

        // when the kitchen goes above 30 degC
        tap(conditions, i -> i == 1);
        tapDevice(create, "Kitchen");
        tapPhrase(create, "RS trigger temperature goes above");
        PPRuleValueInputActivity value = opened(create);
        ((SeekBar) value.findViewById(R.id.seekBar)).setProgress(6250);
        click(value, R.id.btn_rule_right);
        answer(create, value);

        // and the time is between 8:00 and 9:30 pm on Mondays
        plus(create, R.id.lv_condition_list);
        tapDevice(create, create.getString(R.string.rule_str_time_between_con));
        PPRuleScheduleInputActivity start = opened(create);
        ((WheelView) start.findViewById(R.id.hour)).setCurrentItem(7);
        ((WheelView) start.findViewById(R.id.mins)).setCurrentItem(0);
        ((WheelView) start.findViewById(R.id.ampm)).setCurrentItem(1);
        // Only the start screen picks a weekday; the end screen sets a time alone.
        click(start, R.id.mon);
        click(start, R.id.btn_rule_right);
        answer(create, start);
        // The end screen is opened right after the start screen is answered, so asked moves on to
        // it.
        PPRuleScheduleInputActivity end = opened(create);
        ((WheelView) end.findViewById(R.id.hour)).setCurrentItem(8);
        ((WheelView) end.findViewById(R.id.mins)).setCurrentItem(6);
        ((WheelView) end.findViewById(R.id.ampm)).setCurrentItem(1);
        click(end, R.id.btn_rule_right);
        answer(create, end);

        // and I am away
        plus(create, R.id.lv_condition_list);
        // Mode conditions sit under a device row named by the app's own string resource, not by a
        // device.
        tapDevice(create, create.getString(R.string.rule_change_modes_state));
        tapPhrase(create, "AWAY");

        // and the porch camera has motion detection off
        plus(create, R.id.lv_condition_list);
        tapDevice(create, "Porch camera");
        tapPhrase(create, "Presence camera motion detection disabled state");

        // then the garage camera goes to its "Door" vantage point
        ListView actions = create.findViewById(R.id.lv_action_list);
        tap(actions, i -> i == 1);
        tapDevice(create, "Garage camera");
        tapPhrase(create, "Presence camera go to vantage point");
        PPRuleSelectEnumActivity vantage = opened(create);
        // Confirming without a choice saves the vantage as value 0, the Door entry, as the action
        // assert shows.
        click(vantage, R.id.btn_rule_right);
        answer(create, vantage);

        // and pushes the rule's text to the phone
        plus(create, R.id.lv_action_list);
        tapDevice(create, create.getString(R.string.rule_str_notify_by_phone));

        // saved, in the time zone chosen
        click(create, R.id.btnsave);
        PPRuleTimeZoneActivity zone = opened(create);
        type(zone, R.id.TextView1, "Europe/Berlin");
        ((ListView) zone.findViewById(R.id.lv_timezones)).performItemClick(null, 0, 0);
        click(zone, R.id.btn_rule_right);
        answer(create, zone);
        waitFor("the rule saved", () -> create.isFinishing());
        // Index 0 of the server's list is the only rule at this point.
        JSONObject saved = server.rules.listed(ann).get(0);
        assertEquals("If my Kitchen goes above 30 °C and I am in Away mode and my Porch camera has motion detection off"
                + " and the time is between 08:00 PM Mon and 09:30 PM then my Garage camera goes to the Door vantage point and notify me on my phone", saved.getString("name"));
        assertEquals("Europe/Berlin", saved.getString("timeZone"));
        assertEquals("[temp-1, 30]", values(saved.getJSONObject("trigger")));
        // The mode state holds the mode and a null second value.
        assertEquals("[AWAY, null]", values(saved.getJSONObject("states").getJSONArray("state").getJSONObject(0)));
        JSONObject monday = saved.getJSONArray("calendars").getJSONObject(0);
        // startTime and endTime divided by 60 give minutes of the day, 1200 for 8:00 pm and 1290
        // for 9:30 pm; days 2 is the value the Monday choice stores.
        assertEquals("minutes 1200-1290 on days 2", "minutes " + monday.getIntValue("startTime") / 60 + "-" + monday.getIntValue("endTime") / 60
                + " on days " + monday.getIntValue("daysOfWeek"));
        assertEquals("[cam-1, 0]", values(saved.getJSONArray("actions").getJSONObject(0)));
        // the text the push sends, its states joined with the and-word
        assertEquals("#if(!$owner)your #{else}my #{end}'$device.description' went above 30 °C while #if(!$owner)you#{else}I#{end} were in Away mode"
                + " and #if(!$owner)your #{else}my #{end}'$device-1.description' had motion detection off and the time was between 08:00 PM Mon and 09:30 PM",
                saved.getJSONArray("actions").getJSONObject(1).getJSONArray("parameters").getJSONObject(1).getString("value"));

        // edited: when I am home instead
        PPRuleCreateActivity edit = openRule("Rules for Kitchen");
        ListView editConditions = edit.findViewById(R.id.lv_condition_list);
        waitFor("the rule", () -> editConditions.getAdapter().getCount() == 5);
        // Only the condition at row 2 is changed, to the HOME mode phrase.
        tap(editConditions, i -> i == 2);
        tapDevice(edit, edit.getString(R.string.rule_change_modes_state));
        tapPhrase(edit, "HOME");
        click(edit, R.id.btnsave);
        PPRuleTimeZoneActivity editZone = opened(edit);
        // The time zone is confirmed unchanged.
        click(editZone, R.id.btn_rule_right);
        answer(edit, editZone);
        waitFor("the rule changed", () -> edit.isFinishing());
        JSONObject edited = server.rules.listed(ann).get(0);
        assertEquals(1, server.rules.listed(ann).size());
        assertEquals("[HOME, null]", values(edited.getJSONObject("states").getJSONArray("state").getJSONObject(0)));
        // The calendar must equal the one saved first, so changing the mode leaves the schedule as
        // it was.
        assertEquals(monday, edited.getJSONArray("calendars").getJSONObject(0));

        // deleted
        PPRuleCreateActivity delete = openRule("Rules for Kitchen");
        waitFor("the rule", () -> ((ListView) delete.findViewById(R.id.lv_condition_list)).getAdapter().getCount() == 5);
        click(delete, R.id.btndelete);
        // The delete needs no result screen; the test ends once the server's list is empty.
        waitFor("the rule deleted", () -> server.rules.listed(ann).isEmpty());
    }
}
