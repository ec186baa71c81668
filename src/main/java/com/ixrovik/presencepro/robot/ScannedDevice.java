/*
 * Pairs a Bluetooth device with the signal strength of the report that found it; the RSSI is fixed
 * at construction, while the name and address are read from the device.
 */
package com.ixrovik.presencepro.robot;

import android.bluetooth.BluetoothDevice;

public class ScannedDevice {
  BluetoothDevice device;
  int rssi;
  
  public ScannedDevice(BluetoothDevice device, int RSSI) {
    this.device = device;
    this.rssi = RSSI;
  }
  
  public BluetoothDevice getDevice() {
    return device;
  }
  
  public int getRssi() {
    return rssi;
  }
  
  public String getName() {
    return device.getName();
  }
  
  public String getAddress() {
    return device.getAddress();
  }
}
