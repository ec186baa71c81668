/*
 * Walks the thermostat wizard through its screens, each shown from the Intent the previous one
 * started, with a gateway already on the test server. next taps Next and shows the following
 * screen as whatever type the caller assigns it to. After checking the terminal list, the test
 * waits for the network step to start the finished screen. It then checks the Intent that hands
 * over to the scenarios screen.
 */
package com.ixrovik.presencepro.views.thermostat;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.ListView;

import com.ixrovik.innogy.R;
import com.ixrovik.presencepro.JobTest;
import com.ixrovik.presencepro.views.devices.AddDeviceCatalogueTest;
import com.ixrovik.presencepro.views.devices.PPScenariosActivity;

import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import server.User;

/**
 * J17: the thermostat wizard leads through the wiring steps, lets the thermostat join the
 * gateway, and hands its set-up on.
 */
public class ThermostatWizardTest extends JobTest {

    /** Taps Next on the step and shows the step it opens. */
    static <T extends Activity> T next(Activity step) throws Exception {
        // T is inferred from the caller's assignment, so if a different screen was started, the
        // assignment fails with a ClassCastException.
        click(step, R.id.btn_next);
        return show(nextStarted(step));
    }

    @Test
    public void wizardFindsTheThermostatAndGoesOnToItsSetUp() throws Exception {
        User user = signedInWithHome("ann@example.com");
        server.devices.addDevice(user, "LCGW-1", 10031, null, null, true);
        // The server gives the joining device type 10037, which is checked on the Intent and on
        // the server record at the end.
        server.devices.pairingType = 10037;

        PPAddThermostatActivity start = show(AddDeviceCatalogueTest.tap(AddDeviceCatalogueTest.openCatalogue(), "Thermostat"));
        PPAddThermostat1WireAndMountActivity wire = next(start);
        PPAddThermostat2WireAndMountActivity terminals = next(wire);
        // The terminals to wire, each once
        ListView terminalList = terminals.findViewById(R.id.lv_terminal);
        List<Object> shown = new ArrayList<>();
        // Header and footer rows are skipped, so only the adapter's terminals are compared.
        for (int i = terminalList.getHeaderViewsCount(); i < terminalList.getCount() - terminalList.getFooterViewsCount(); i++)
            shown.add(terminalList.getItemAtPosition(i));
        assertEquals(Arrays.asList("Y1", "G", "W1", "Rc", "Rh", "B", "O", "W2", "Y2", "C"), shown);
        PPAddThermostat3WireAndMountActivity mount = next(terminals);
        PPAddThermostat4AddToNetworkActivity network = next(mount);

        // A one-element array lets the lambda keep the Intent it found; getNextStartedActivity
        // removes each Intent it returns, so it cannot be asked for a second time.
        Intent[] found = new Intent[1];
        waitWhileTimePasses("the thermostat to join", () -> (found[0] = shadowOf(network).getNextStartedActivity()) != null);
        assertEquals(PPAddThermostat6finishedActivity.class.getName(), found[0].getComponent().getClassName());
        PPAddThermostat6finishedActivity finished = show(found[0]);
        click(finished, R.id.btn_next);
        Intent setUp = nextStarted(finished);
        assertEquals(PPScenariosActivity.class.getName(), setUp.getComponent().getClassName());
        assertEquals("10037", setUp.getStringExtra("DEVICETYPE"));
        // The DEVICEID extra names a device the server holds, and that device's type is the
        // pairing type set earlier.
        assertEquals(10037, server.devices.deviceOf(user, setUp.getStringExtra("DEVICEID")).getIntValue("type"));
    }
}
