// A small stand-in replacement for the fastble library, written from this app's calls.
package com.clj.fastble.callback;

import com.clj.fastble.data.BleDevice;

import java.util.List;

/**
 * Scan events, on the main thread: onLeScan for every result, onScanning for each device the
 * first time it is seen, onScanFinished with all devices seen when the scan ends.
 */
public abstract class BleScanCallback {

    public abstract void onScanStarted(boolean success);

    public void onLeScan(BleDevice bleDevice) {
    }

    public abstract void onScanning(BleDevice bleDevice);

    public abstract void onScanFinished(List<BleDevice> scanResultList);
}
