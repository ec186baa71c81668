/*
 * Sets up an energy meter found on the local network. The phone is put on Wi-Fi, the catalogue row
 * opens the set-up screen, and the test waits until the OK button shows and the meter is on the
 * server. The first test names the meter with a rate and checks the device page that opens next.
 * The second gives the meter older firmware and checks that the host, port and key it received
 * match the cloud's activation.
 */
package com.ixrovik.presencepro.views.devices;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;

import com.alibaba.fastjson.JSONObject;
import com.ixrovik.innogy.R;
import com.ixrovik.presencepro.JobTest;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

import server.User;

/**
 * J19: the TED meter is found (at the stand-in, where the debug setting points), activated and
 * registered, and the name screen saves its name and the electricity rate.
 */
public class TedMeterTest extends JobTest {

    /** The phone is on the home's Wi-Fi, where the set-up looks for the meter. */
    private static void onWifi() {
        // The active network is made a connected Wi-Fi one; each test calls this before showing
        // the set-up screen, so the search sees Wi-Fi.
        ConnectivityManager connectivity = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
    }

    @Test
    public void meterIsFoundRegisteredAndNamed() throws Exception {
        User user = signedInWithHome("ann@example.com");
        onWifi();

        PPTedDeviceSetupActivity setUp = show(AddDeviceCatalogueTest.tap(AddDeviceCatalogueTest.openCatalogue(), "TED energy meter"));
        // The OK button turning visible is taken as activation done; registration on the server is
        // awaited on its own.
        waitFor("the meter activated", () -> setUp.findViewById(R.id.btn_okay).getVisibility() == View.VISIBLE);
        waitFor("the meter registered", () -> server.devices.deviceOf(user, "MTU21A3B4-10C0DE") != null);
        assertEquals(1002, server.devices.deviceOf(user, "MTU21A3B4-10C0DE").getIntValue("type"));

        click(setUp, R.id.btn_okay);
        // Tapping OK starts the naming screen, which is then shown from that intent.
        Intent naming = nextStarted(setUp);
        PPNameRegisteredDeviceActivity name = show(naming);
        type(name, R.id.et_device_name, "House meter");
        type(name, R.id.et_electric_rate, "0.18");
        click(name, R.id.btndone);
        // Done moves on to the device page, which is passed the meter's type as the string 1002.
        Intent page = nextStarted(name);
        assertEquals(PPDeviceWebViewActivity.class.getName(), page.getComponent().getClassName());
        assertEquals("1002", page.getStringExtra("deviceType"));
        // The name is polled because it reaches the server after the tap; the rate is then checked
        // once.
        waitFor("the name", () -> "House meter".equals(server.devices.deviceOf(user, "MTU21A3B4-10C0DE").getString("desc")));
        assertEquals("0.18", call(user, "GET", "billing", null).getJSONObject("billingRate").getString("value"));
    }

    @Test
    public void olderMeterIsGivenTheCloudsActivation() throws Exception {
        User user = signedInWithHome("ann@example.com");
        onWifi();
        // This firmware value on the local meter sends the set-up down the older path.
        server.lan.tedFirmware = "G5.00";

        PPTedDeviceSetupActivity setUp = show(AddDeviceCatalogueTest.tap(AddDeviceCatalogueTest.openCatalogue(), "TED energy meter"));
        waitFor("the meter activated", () -> setUp.findViewById(R.id.btn_okay).getVisibility() == View.VISIBLE);
        // The cloud's activation for device type 1004 is fetched through the API and compared
        // field by field with what the meter received.
        JSONObject activation = call(user, "GET", "activation?deviceType=1004", null);
        assertEquals(activation.getString("host"), server.lan.tedActivation.get("host"));
        assertEquals(activation.getString("port"), server.lan.tedActivation.get("port"));
        assertEquals(activation.getString("deviceActivationKey"), server.lan.tedActivation.get("key"));

        click(setUp, R.id.btn_okay);
        PPNameRegisteredDeviceActivity name = show(nextStarted(setUp));
        type(name, R.id.et_device_name, "Cellar TED");
        // No rate is typed here, so only the name is checked.
        click(name, R.id.btndone);
        waitFor("the name", () -> "Cellar TED".equals(server.devices.deviceOf(user, "MTU21A3B4-10C0DE").getString("desc")));
    }
}
