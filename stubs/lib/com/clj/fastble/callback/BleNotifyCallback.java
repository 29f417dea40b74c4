// A small stand-in replacement for the fastble library, written from this app's calls.
package com.clj.fastble.callback;

import com.clj.fastble.exception.BleException;

/**
 * Notify events, on the main thread: whether notifications were turned on, then each value the
 * device sends.
 */
public abstract class BleNotifyCallback {

    public abstract void onNotifySuccess();

    public abstract void onNotifyFailure(BleException exception);

    public abstract void onCharacteristicChanged(byte[] data);
}
