package com.ixrovik.presencepro.device.ble;

import java.util.ArrayList;

public interface PresetSelectionListener {
    /**
     * Callbacks report the scanner that raised them.
     */
    abstract void onPresetSelected(BleScanner scanner, int position);
    abstract void onPresetRotationChanged(BleScanner scanner, int horizontalRotation, int verticalRotation);
    abstract void onDeviceFound(BleScanner scanner, ScanResult scanResult);
    abstract void onDevicesFound(BleScanner scanner, ArrayList<ScanResult> scanResults);
}
