/*
 * Drives two Bluetooth LE device searches through Robolectric's Bluetooth shadows. The setup signs
 * a user in and turns on an adapter that supports LE. around() then feeds made-up scan results
 * into the scan callbacks the screen has registered. One test expects the robot screen to finish
 * by itself with an arm's address saved; the other taps the second matching row and expects that
 * device's address saved.
 */
package com.ixrovik.presencepro.views.devices;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.pm.PackageManager;
import android.view.View;
import android.widget.ListView;

import com.ixrovik.innogy.R;
import com.ixrovik.presencepro.JobTest;
import com.ixrovik.presencepro.PPApp;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothDevice;

/**
 * J22: a robot base or a Kubi is found over Bluetooth LE and its address is kept for the camera.
 */
public class BluetoothBaseTest extends JobTest {

    /**
     * Default adapter shared by the setup and around(); its shadow holds the LE scan callbacks the
     * screen registers.
     */
    private BluetoothAdapter adapter;

    @Before
    public void bluetoothOn() throws Exception {
        signedInWithHome("ann@example.com");
        // The LE feature flag and the enabled adapter are both set before any screen is shown, so
        // a screen checking them finds Bluetooth LE available.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
    }

    /** The devices around answer the screen's scan once it runs. */
    private void around(String... namesAndAddresses) {
        // Results can only reach the screen once it has registered a callback, so this waits until
        // the shadow lists at least one.
        waitFor("the scan", () -> !shadowOf(adapter).getLeScanCallbacks().isEmpty());
        // Arguments come as name/address pairs, so an odd count would read past the end at i + 1.
        for (int i = 0; i < namesAndAddresses.length; i += 2) {
            BluetoothDevice device = ShadowBluetoothDevice.newInstance(namesAndAddresses[i + 1]);
            shadowOf(device).setName(namesAndAddresses[i]);
            // Each device goes to every registered callback with signal strength -45 - i: the
            // pairs at i = 0, 2 and 4 report -45, -47 and -49, so each later device is weaker.
            for (BluetoothAdapter.LeScanCallback scan : shadowOf(adapter).getLeScanCallbacks())
                scan.onLeScan(device, -45 - i, new byte[0]);
        }
    }

    @Test
    public void robotArmIsFoundAndItsAddressKept() throws Exception {
        PPRobotListActivity robots = show(AddDeviceCatalogueTest.tap(AddDeviceCatalogueTest.openCatalogue(), "Presence robot arm"));
        // (each device heard weaker than the one before it: the first arm is the strongest)
        around("Headphones", "00:11:22:33:44:01", "PP RobotARM 7", "00:11:22:33:44:02", "PP RobotARM 9", "00:11:22:33:44:03");
        // No tap is made: with the signals above, the headphones at -45 are passed over, and the
        // arm at -47 beats the one at -49.
        waitWhileTimePasses("the robot", () -> robots.isFinishing());
        assertEquals(3210, shadowOf(robots).getResultCode());
        assertEquals("00:11:22:33:44:02", PPApp.settings.getRobotMacAddress());
    }

    @Test
    public void tappedKubiIsKept() throws Exception {
        PPKubiListActivity kubis = show(AddDeviceCatalogueTest.tap(AddDeviceCatalogueTest.openCatalogue(), "Kubi"));
        around("Kubi-A1", "00:11:22:33:44:0A", "Speaker", "00:11:22:33:44:0B", "Kubi-B2", "00:11:22:33:44:0C");
        ListView list = kubis.findViewById(R.id.lv_kubi_device);
        // Of the three scanned devices, only the two whose names share a prefix are expected to be
        // listed, so the count must reach 2 without the speaker.
        waitWhileTimePasses("the Kubis", () -> list.getVisibility() == View.VISIBLE && list.getAdapter().getCount() == 2);
        // Position 1 is the second listed device, at 00:11:22:33:44:0C, whose address must then be
        // in settings.
        list.performItemClick(list.getAdapter().getView(1, null, list), 1, 0);
        assertEquals(3112, shadowOf(kubis).getResultCode());
        assertEquals("00:11:22:33:44:0C", PPApp.settings.getString("kubiAddress"));
    }
}
