/*
 * Callback that receives a response as raw bytes through onData.
 */
package com.ixrovik.presencepro.alarm;

public interface DataListener {
    public abstract void onData(byte[] response);
}
