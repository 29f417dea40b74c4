/*
 * Declares a callback that receives a GATT connection's RSSI reading and its status code.
 */
package com.evnetix.beide.ble;

import android.bluetooth.BluetoothGatt;

public interface ReadRssiResponse {
    void onResponse(BluetoothGatt gatt, int rssi, int status);
}
