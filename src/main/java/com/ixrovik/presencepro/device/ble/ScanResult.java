/*
 * Pairs a Bluetooth device with the RSSI it was seen at, and reads its name and address from the
 * device on each call.
 */
package com.ixrovik.presencepro.device.ble;

import android.bluetooth.BluetoothDevice;

public class ScanResult {

    BluetoothDevice device;
    int rssi;

    public ScanResult(BluetoothDevice device, int rssi) {
        this.device = device;
        this.rssi = rssi;
    }

    public int getRssi() {
        return rssi;
    }

    public String getDeviceName() {
        return device.getName();
    }

    public String getDeviceAddress() {
        return device.getAddress();
    }


}
