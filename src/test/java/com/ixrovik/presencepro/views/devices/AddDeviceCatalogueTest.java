/*
 * Checks the add-device catalogue against the test server. openCatalogue builds the screen and
 * waits for its list. names reads product names and skips separator items. tap clicks a named row
 * and returns the Intent that starts next, and screen gives that Intent's target class. The first
 * test counts and searches the list, then routes each product, first with no gateway and then with
 * one, reopening the catalogue after the gateway is added. The second test gives the user two
 * gateways and picks one from the dialog that appears.
 */
package com.ixrovik.presencepro.views.devices;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import com.ixrovik.innogy.R;
import com.ixrovik.presencepro.JobTest;
import com.ixrovik.presencepro.views.ipcamera.PPAddAmtkIPCameraActivity;
import com.ixrovik.presencepro.views.ipcamera.PPAddIPCamera;
import com.ixrovik.presencepro.views.lintalert.PPAddLintAlertStep1Activity;
import com.ixrovik.presencepro.views.store.PPPurchaseActivity;
import com.ixrovik.presencepro.views.thermostat.PPAddThermostatActivity;
import com.ixrovik.virtuoso.models.PPAddDeviceModel;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.List;

import server.User;

/**
 * J13: the product catalogue lists the supported products, searches them, and each product opens
 * its next screen.
 */
public class AddDeviceCatalogueTest extends JobTest {

    /** Opens the catalogue and waits until it shows the products (260, 151, 280). */
    public static PPAddDeviceActivity openCatalogue() {
        PPAddDeviceActivity catalogue = Robolectric.buildActivity(PPAddDeviceActivity.class).setup().get();
        ListView list = catalogue.findViewById(R.id.lv_add_device);
        waitFor("the products", () -> list.getAdapter() != null && list.getAdapter().getCount() > 0);
        return catalogue;
    }

    /**
     * Separator items are left out, so counts and search results cover products only.
     */
    static List<String> names(ListView list) {
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            PPAddDeviceModel item = (PPAddDeviceModel) list.getAdapter().getItem(i);
            if (!item.isSeparator())
                names.add(item.getName());
        }
        return names;
    }

    /** Taps the product's row and returns the screen it opens. */
    public static Intent tap(PPAddDeviceActivity catalogue, String name) {
        // The Intent checked is the next activity started after the click on the shown row.
        row(catalogue, name).performClick();
        return nextStarted(catalogue);
    }

    /** The product's row. */
    static View row(PPAddDeviceActivity catalogue, String name) {
        ListView list = catalogue.findViewById(R.id.lv_add_device);
        // The first item whose name matches is used.
        for (int i = 0; i < list.getAdapter().getCount(); i++)
            if (name.equals(((PPAddDeviceModel) list.getAdapter().getItem(i)).getName()))
                return shownRow(list, i);
        // The failure message includes every product name currently listed.
        throw new AssertionError("No product " + name + " in " + names(list));
    }

    static String screen(Intent intent) {
        return intent.getComponent().getClassName();
    }

    @Test
    public void catalogueListsSearchesAndRoutesEachProduct() throws Exception {
        User user = signedInWithHome("ann@example.com");
        PPAddDeviceActivity catalogue = openCatalogue();
        ListView list = catalogue.findViewById(R.id.lv_add_device);
        // With no gateway the full catalogue lists 14 products.
        assertEquals(14, names(list).size());

        type(catalogue, R.id.et_search, "sensor");
        waitFor("the search", () -> names(list).size() == 2);
        assertEquals(List.of("Entry sensor", "Motion sensor"), names(list));
        // Cancel clears the search and brings back all 14 products.
        click(catalogue, R.id.layout_cancel);
        waitFor("the whole list", () -> names(list).size() == 14);

        // Without a gateway a sensor is offered in the store.
        Intent purchase = tap(catalogue, "Entry sensor");
        assertEquals(PPPurchaseActivity.class.getName(), screen(purchase));
        assertEquals("Entry sensor", purchase.getStringExtra("deviceName"));
        assertEquals(PPCameraScanActivity.class.getName(), screen(tap(catalogue, "Presence Gateway")));
        assertEquals(PPAddIPCamera.class.getName(), screen(tap(catalogue, "IP camera")));
        assertEquals(PPAddAmtkIPCameraActivity.class.getName(), screen(tap(catalogue, "Amtk IP camera")));
        assertEquals(PPRobotListActivity.class.getName(), screen(tap(catalogue, "Presence robot arm")));
        assertEquals(PPTedDeviceSetupActivity.class.getName(), screen(tap(catalogue, "TED energy meter")));
        assertEquals(PPGreenButtonListActivity.class.getName(), screen(tap(catalogue, "Green Button")));
        assertEquals(PPAddLintAlertStep1Activity.class.getName(), screen(tap(catalogue, "LintAlert")));
        Intent partner = tap(catalogue, "Partner service");
        assertEquals(PPThirdpartyApplicationsWebViewActivity.class.getName(), screen(partner));
        // The partner row opens a web view and passes its id as the string extra "4200".
        assertEquals("4200", partner.getStringExtra("id"));

        // With its gateway, the sensor is paired through it and the thermostat wizard starts.
        server.devices.addDevice(user, "LCGW-1", 10031, null, null, true);
        catalogue = openCatalogue();
        Intent pairing = tap(catalogue, "Motion sensor");
        assertEquals(PPDeviceAddStartActivity.class.getName(), screen(pairing));
        assertEquals("LCGW-1", pairing.getStringExtra("DeviceID"));
        Intent thermostat = tap(catalogue, "Thermostat");
        assertEquals(PPAddThermostatActivity.class.getName(), screen(thermostat));
        assertEquals("LCGW-1", thermostat.getStringExtra("GatewayId"));
    }

    @Test
    public void withTwoGatewaysTheUserPicksTheOneToPairThrough() throws Exception {
        User user = signedInWithHome("ann@example.com");
        server.devices.addDevice(user, "LCGW-1", 10031, "Hall gateway", null, true);
        server.devices.addDevice(user, "LCGW-2", 10031, "Garage gateway", null, true);
        PPAddDeviceActivity catalogue = openCatalogue();

        row(catalogue, "Smart plug").performClick();
        // Position 1 picks LCGW-2 and position 0 below picks LCGW-1, so the dialog lists the
        // gateways in the order they were added.
        ShadowAlertDialog.getLatestAlertDialog().getListView().performItemClick(null, 1, 1);
        Intent plug = nextStarted(catalogue);
        assertEquals(PPDeviceInstallationGuideActivity.class.getName(), screen(plug));
        assertEquals("LCGW-2", plug.getStringExtra("GatewayId"));

        row(catalogue, "Motion sensor").performClick();
        ShadowAlertDialog.getLatestAlertDialog().getListView().performItemClick(null, 0, 0);
        Intent sensor = nextStarted(catalogue);
        // When the gateway is picked from the dialog, the motion sensor goes to the gateway video
        // screen rather than the pairing start screen used with a single gateway.
        assertEquals(PPGateWayVideoActivity.class.getName(), screen(sensor));
        assertEquals("LCGW-1", sensor.getStringExtra("DeviceID"));
    }
}
