package com.ixrovik.presencepro.devices;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.ixrovik.innogy.R;
import com.ixrovik.presencepro.JobTest;
import com.ixrovik.presencepro.PresenceActivity;
import com.ixrovik.virtuoso.managers.DeviceManager;
import com.ixrovik.virtuoso.models.PPDeviceInfoModel;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import server.User;

/**
 * J23: the devices of the location, browsed and controlled from the list (drawer item 1).
 */
public class DeviceListJobTest extends JobTest {

    @Test
    public void browseAndControlDevicesFromTheList() throws Exception {
        createAccount("ann@example.com", "secret12");
        signIn("ann@example.com", "secret12");
        User ann = server.users.get(0);
        server.config.userPropertiesOf(ann).put("user-temperature", "C");
        server.devices.addDevice(ann, "PLUG-1", 10035, "Lamp", null, true, "outletStatus", "0", "power", "60");
        server.devices.addDevice(ann, "DOOR-1", 10014, "Back door", null, false);
        server.devices.addDevice(ann, "GW-1", 10031, "Hall gateway", null, true);
        server.devices.addDevice(ann, "THERMO-1", 10037, "Heating", "GW-1", true,
                "degC", "20", "systemMode", "4", "heatingSetpoint", "21");
        server.devices.addDevice(ann, "THERMO-2", 10037, "Cooling", "GW-1", true,
                "degC", "26", "systemMode", "3", "coolingSetpoint", "24");

        PresenceActivity main = Robolectric.buildActivity(PresenceActivity.class).setup().get();
        ((ListView) main.findViewById(R.id.list_slidermenu)).performItemClick(null, 1, 1);
        waitFor("the device list", () -> main.findViewById(R.id.lv_device) != null
                && ((ListView) main.findViewById(R.id.lv_device)).getCount() > 1);
        ListView list = main.findViewById(R.id.lv_device);

        // Pull to refresh brings a device the gateway got since
        server.devices.addDevice(ann, "SIREN-1", 9002, "Siren", "GW-1", true);
        SwipeRefreshLayout refresh = main.findViewById(R.id.sr_device_layout);
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(refresh)).onRefresh();
        // (The reply fills the list the adapter shows off the main thread, so it is laid out only once the reply is in)
        waitFor("the refreshed list", () -> !DevicesFragment.busy && titles(list).contains("Siren"));

        // Loose devices first, this phone under its title, then each gateway's header, itself and its devices
        assertEquals(Arrays.asList("Lamp", "Back door", "This camera", android.os.Build.MODEL, "Hall gateway", "", "Heating", "Cooling", "Siren"), titles(list));
        // The phone's heading, drawn in a row the list reuses from the gateway's header (positions count the list's header)
        View heading = list.getAdapter().getView(3, list.getAdapter().getView(5, null, list), list);
        assertEquals(View.GONE, heading.findViewById(R.id.ll_gateway_list).getVisibility());
        assertEquals(View.VISIBLE, heading.findViewById(R.id.tv_separator_title).getVisibility());
        assertEquals("This camera", ((TextView) heading.findViewById(R.id.tv_separator_title)).getText().toString());

        // The plug switched on
        row(list, "PLUG-1").findViewById(R.id.tb_on_off).performClick();
        waitFor("the plug on", () -> "1".equals(parameter(ann, "PLUG-1", "outletStatus")));

        // The thermostat's heating set-point, shown and set in °C, though the cooling one's row was bound after it
        View thermostat = row(list, "THERMO-1");
        assertEquals("21°C", ((TextView) thermostat.findViewById(R.id.tv_target_degree)).getText().toString());
        SeekBar setpoint = thermostat.findViewById(R.id.sb_target_control);
        setpoint.setProgress(15);
        shadowOf(setpoint).getOnSeekBarChangeListener().onStopTrackingTouch(setpoint);
        waitFor("the set-point", () -> "22".equals(parameter(ann, "THERMO-1", "heatingSetpoint")));

        // The offline sensor tells when it was last connected
        assertTrue(((TextView) row(list, "DOOR-1").findViewById(R.id.tv_status)).getText().toString().startsWith("Last connected "));

        // Edit mode deletes the offline sensor; the list comes back without it and with the plug on
        main.getActionBar().getCustomView().findViewById(R.id.btnedit).performClick();
        View delete = row(list, "DOOR-1").findViewById(R.id.btn_delete);
        assertEquals(View.VISIBLE, delete.getVisibility());
        delete.performClick();
        AlertDialog confirm = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor("the sensor deleted", () -> server.devices.deviceOf(ann, "DOOR-1") == null);
        waitFor("the list reloaded", () -> !DevicesFragment.busy
                && "1".equals(DeviceManager.getInstance().getDevice("PLUG-1").getDeviceParameters().get(0).getValue()));
        assertEquals(Arrays.asList("Lamp", "This camera", android.os.Build.MODEL, "Hall gateway", "", "Heating", "Cooling", "Siren"), titles(list));
        ToggleButton plug = row(list, "PLUG-1").findViewById(R.id.tb_on_off);
        assertTrue(plug.isChecked() && plug.isEnabled());
        assertEquals("the cost at the stand-in's rate, with no options screen run", "$5.26 a month, 60 W",
                ((TextView) row(list, "PLUG-1").findViewById(R.id.tv_status)).getText().toString());
    }

    /** The rows the list shows, header left out: device name, section title or gateway name. */
    private static List<String> titles(ListView list) {
        shadowOf(list).populateItems();
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            if (list.getItemAtPosition(list.getFirstVisiblePosition() + i) != null)
                titles.add(title(list.getChildAt(i)));
        }
        return titles;
    }

    private static String title(View row) {
        for (int id : new int[] {R.id.tv_location, R.id.tv_separator_title, R.id.tv_gateway_desc}) {
            TextView text = row.findViewById(id);
            if (text != null && text.isShown())
                return text.getText().toString();
        }
        return "";
    }

    /** The row of a device (not its section header). */
    public static View row(ListView list, String deviceId) {
        shadowOf(list).populateItems();
        for (int i = 0; i < list.getChildCount(); i++) {
            Object item = list.getItemAtPosition(list.getFirstVisiblePosition() + i);
            if (item != null && !((PPDeviceInfoModel) item).bSeparator && deviceId.equals(((PPDeviceInfoModel) item).sDeviceId))
                return list.getChildAt(i);
        }
        throw new AssertionError("No row for " + deviceId);
    }

    private String parameter(User u, String deviceId, String name) {
        for (Object p : server.devices.deviceOf(u, deviceId).getJSONArray("parameters"))
            if (name.equals(((com.alibaba.fastjson.JSONObject) p).getString("name")))
                return ((com.alibaba.fastjson.JSONObject) p).getString("value");
        return null;
    }
}
