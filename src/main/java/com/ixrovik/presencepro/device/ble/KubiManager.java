/*
 * Finds Kubi stands with one timed Bluetooth LE scan and reports it to a single
 * KubiManagerListener. findKubi clears the results and starts the scan with this object as
 * callback. It also posts a stop on the main looper that fires after SCAN_PERIOD. Each sighting
 * reported to onLeScan is moved onto that looper, then filtered and deduplicated into results.
 * When the timeout fires, the listener gets the status change and then a copy of the list;
 * getInstance hands out one shared object.
 */
package com.ixrovik.presencepro.device.ble;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.os.Handler;
import android.os.Looper;

import com.ixrovik.presencepro.util.Logger;

import java.util.ArrayList;

/**
 * Finds Kubi stands over Bluetooth LE: a scan of a few seconds reports each Kubi as it is seen and
 * then the whole list, to the KubiManagerListener.
 */
public class KubiManager implements BluetoothAdapter.LeScanCallback {

    public static final String TAG = KubiManager.class.getSimpleName();
    private static final long SCAN_PERIOD = 4000L;
    private static KubiManager instance = null;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final ArrayList<ScanResult> results = new ArrayList<ScanResult>();
    /**
     * One listener at a time: setListener replaces it, and each callback is skipped while it is
     * null.
     */
    private KubiManagerListener listener = null;
    private int status = 0;

    public static KubiManager getInstance(boolean autoFind) {
        if (instance == null)
            instance = new KubiManager();
        return instance;
    }

    public void setListener(KubiManagerListener listener) {
        this.listener = listener;
    }

    /**
     * Scans for SCAN_PERIOD; status goes 0 (idle) to 1 (scanning) and back.
     */
    public void findKubi() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        // Without an adapter, or with Bluetooth off, the scan never starts and the status stays as
        // it was; 1 is the only failure reason raised here.
        if (adapter == null || !adapter.isEnabled()) {
            if (listener != null)
                listener.onFailed(this, 1);
            return;
        }
        // Cleared before each scan so the final list holds only this scan's Kubis.
        results.clear();
        setStatus(1);
        adapter.startLeScan(this);
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                BluetoothAdapter.getDefaultAdapter().stopLeScan(KubiManager.this);
                setStatus(0);
                // The listener gets a copy, so a later scan clearing results does not change the
                // list it holds.
                if (listener != null)
                    listener.onDevicesFound(KubiManager.this, new ArrayList<ScanResult>(results));
            }
        }, SCAN_PERIOD);
    }

    private void setStatus(int newStatus) {
        int oldStatus = status;
        status = newStatus;
        if (listener != null)
            listener.onStatusChanged(this, oldStatus, newStatus);
    }

    @Override
    public void onLeScan(final BluetoothDevice device, final int rssi, byte[] scanRecord) {
        // Scan callbacks can arrive on a Bluetooth thread; posting keeps the additions to results
        // on the main looper, where the timeout also reads the list.
        handler.post(new Runnable() {
            @Override
            public void run() {
                String name = device.getName();
                // Only devices whose name contains "kubi" are kept, each address once.
                if (name == null || !name.toLowerCase().contains("kubi"))
                    return;
                // A repeated address is dropped, so the rssi of the first sighting is the one
                // kept.
                for (ScanResult result : results) {
                    if (result.getDeviceAddress().equals(device.getAddress()))
                        return;
                }
                ScanResult result = new ScanResult(device, rssi);
                results.add(result);
                Logger.debug(TAG, "Kubi found " + name);
                if (listener != null)
                    listener.onDeviceFound(KubiManager.this, result);
            }
        });
    }
}
