// A small stand-in replacement for the fastble library, written from this app's calls.
package com.clj.fastble.data;

import android.bluetooth.BluetoothDevice;

/**
 * A remote device as a scan saw it: the Bluetooth device and its signal strength.
 */
public class BleDevice {

    private final BluetoothDevice device;
    private final int rssi;

    public BleDevice(BluetoothDevice device, int rssi) {
        this.device = device;
        this.rssi = rssi;
    }

    public BluetoothDevice getDevice() {
        return device;
    }

    public String getName() {
        return device.getName();
    }

    public String getMac() {
        return device.getAddress();
    }

    public int getRssi() {
        return rssi;
    }
}
