/*
 * The events of one KubiManager scan.
 */
package com.ixrovik.presencepro.device.ble;

import java.util.ArrayList;

public interface KubiManagerListener {
    /**
     * Callbacks report the scanner that raised them.
     */
    abstract void onStatusChanged(KubiManager scanner, int oldStatus, int newStatus);
    abstract void onFailed(KubiManager scanner, int reason);
    abstract void onDeviceFound(KubiManager scanner, ScanResult scanResult);
    /**
     * Called when a scan ends, with a copy of the Kubis found; the list may be empty.
     */
    abstract void onDevicesFound(KubiManager scanner, ArrayList<ScanResult> scanResults);
}
