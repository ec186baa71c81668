/*
 * Runs the screens that finish a new device's set-up. Each screen is built straight from an intent
 * carrying the extras the screen before it would pass, plus isOOBE set to true. The first test
 * chooses a goal, walks the install pages, shares the device for Home with a friend, and saves a
 * name and rate, checking each choice on the server. The second checks that ticking and unticking
 * Away still shares Home. Both need two users who have added each other as friends, and a plug on
 * the server, before any screen opens.
 */
package com.ixrovik.presencepro.views.devices;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.widget.ListView;

import com.alibaba.fastjson.JSONObject;
import com.ixrovik.innogy.R;
import com.ixrovik.presencepro.JobTest;

import org.junit.Test;
import org.robolectric.Robolectric;

import server.User;

/**
 * J16: a new device's set-up saves its goal, shows its install instructions, shares it with a
 * friend and saves its name and the electricity rate.
 */
public class FinishSetUpTest extends JobTest {

    /** A screen of the set-up as the screen before it opens it, with its extras. */
    static Intent setUpScreen(Class<?> screen, String... extras) {
        // Extras are taken as key/value pairs, all strings; isOOBE is always added last.
        Intent intent = new Intent(org.robolectric.RuntimeEnvironment.getApplication(), screen);
        for (int i = 0; i < extras.length; i += 2)
            intent.putExtra(extras[i], extras[i + 1]);
        return intent.putExtra("isOOBE", true);
    }

    /** Taps the row at position of the list's adapter. */
    static void tapRow(ListView list, int position) {
        shownRow(list, position).performClick();
    }

    @Test
    public void goalInstructionsSharingNameAndRateAreSaved() throws Exception {
        createAccount("bob@example.com", "secret12");
        // The friend is index 0 because his account is created before the signed-in user's.
        User bob = server.users.get(0);
        User ann = signedInWithHome("ann@example.com");
        // Both users send a request, so the friendship is mutual before any sharing.
        call(ann, "POST", "friends", "{\"emails\":[\"bob@example.com\"]}");
        call(bob, "POST", "friends", "{\"emails\":[\"ann@example.com\"]}");
        // The plug is added without a name; the set-up later gives it one.
        server.devices.addDevice(ann, "PLUG-1", 10035, null, null, true);

        // The goal, then the install instructions; continuing ends the set-up.
        PPScenariosActivity scenarios = show(setUpScreen(PPScenariosActivity.class, "DEVICEID", "PLUG-1", "TITLE", "Smart plug", "DEVICETYPE", "10035"));
        ListView goals = scenarios.findViewById(R.id.lv_scenario);
        // Four rows, counting header and footer, so position 2 is the third row, which the server
        // must later store as goalId 7.
        waitFor("the goals", () -> goals.getAdapter() != null && goals.getAdapter().getCount() == 4);
        tapRow(goals, 2); // the header, Lamp, Heater, the footer
        click(scenarios, R.id.btnnext);
        PPDeviceHowToInstallActivity install = show(nextStarted(scenarios));
        ViewPager pages = install.findViewById(R.id.vp_install);
        waitFor("the instructions", () -> pages.getAdapter() != null);
        // Only one instruction page is expected for this device type.
        assertEquals(1, pages.getAdapter().getCount());
        assertShown("the instructions", pages.getChildAt(0));
        click(install, R.id.btn_next);
        // Next on the last instruction page finishes both screens at once.
        assertTrue(scenarios.isFinishing() && install.isFinishing());
        waitFor("the goal", () -> server.devices.deviceOf(ann, "PLUG-1").getIntValue("goalId") == 7);

        // Sharing with the friend at home, then the name and rate.
        PPOOBEDeviceSharingActivity sharing = show(setUpScreen(PPOOBEDeviceSharingActivity.class, "deviceID", "PLUG-1", "deviceName", "Smart plug", "deviceType", "10035"));
        ListView friends = sharing.findViewById(R.id.lv_friends_email);
        // The list holds three rows for one friend, and position 1 is taken as that friend's row.
        waitFor("the friends", () -> friends.getAdapter() != null && friends.getAdapter().getCount() == 3);
        tapRow(friends, 1);
        // Home is chosen after the friend is ticked, and Next then sends the share.
        click(sharing, R.id.rl_home);
        click(sharing, R.id.btn_next);
        PPDeviceNameEditActivity name = show(nextStarted(sharing));
        // Sharing is checked from the friend's side: his first friend's first shared device must
        // list exactly HOME.
        assertEquals("HOME", call(bob, "GET", "friends", null).getJSONArray("friends").getJSONObject(0)
                .getJSONArray("friendDevices").getJSONObject(0).getString("events"));
        type(name, R.id.et_device_name, "Heater plug");
        type(name, R.id.et_electric_rate, "0.25");
        click(name, R.id.btn_done_adding);
        waitFor("the name", () -> name.isFinishing());
        JSONObject plug = server.devices.deviceOf(ann, "PLUG-1");
        assertEquals("Heater plug", plug.getString("desc"));
        // Saving the name also clears the device's newDevice flag.
        assertFalse(plug.getBooleanValue("newDevice"));
        assertEquals("0.25", call(ann, "GET", "billing", null).getJSONObject("billingRate").getString("value"));
        // The first user property is expected to hold United States even though no currency was
        // chosen in this flow.
        assertEquals("United States", call(ann, "GET", "userProperties", null).getJSONArray("properties").getJSONObject(0).getString("value"));
    }

    /** Ticking Away and then unticking it again still shares Home and opens the name screen. */
    @Test
    public void sharingKeepsCheckedModeWhenAnotherIsUnchecked() throws Exception {
        createAccount("bob@example.com", "secret12");
        User bob = server.users.get(0);
        User ann = signedInWithHome("ann@example.com");
        call(ann, "POST", "friends", "{\"emails\":[\"bob@example.com\"]}");
        call(bob, "POST", "friends", "{\"emails\":[\"ann@example.com\"]}");
        server.devices.addDevice(ann, "PLUG-1", 10035, null, null, true);

        PPOOBEDeviceSharingActivity sharing = show(setUpScreen(PPOOBEDeviceSharingActivity.class, "deviceID", "PLUG-1", "deviceName", "Smart plug", "deviceType", "10035"));
        ListView friends = sharing.findViewById(R.id.lv_friends_email);
        waitFor("the friends", () -> friends.getAdapter() != null && friends.getAdapter().getCount() == 3);
        tapRow(friends, 1);
        click(sharing, R.id.rl_home);
        // Away is clicked twice, so it ends unticked while Home stays ticked.
        click(sharing, R.id.rl_away);
        click(sharing, R.id.rl_away); // changed her mind about Away
        click(sharing, R.id.btn_next);
        PPDeviceNameEditActivity name = show(nextStarted(sharing));
        // Only HOME may remain in the shared events after the untick.
        assertEquals("HOME", call(bob, "GET", "friends", null).getJSONArray("friends").getJSONObject(0)
                .getJSONArray("friendDevices").getJSONObject(0).getString("events"));
    }
}
