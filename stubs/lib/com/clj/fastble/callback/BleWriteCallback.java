// A small stand-in replacement for the fastble library, written from this app's calls.
package com.clj.fastble.callback;

import com.clj.fastble.exception.BleException;

/**
 * Write events, on the main thread: onWriteSuccess for each packet written (current of total,
 * counted from 1), onWriteFailure when a packet could not be written.
 */
public abstract class BleWriteCallback {

    public abstract void onWriteSuccess(int current, int total, byte[] justWrite);

    public abstract void onWriteFailure(BleException exception);
}
