package com.ixrovik.presencepro.device;

/**
 * Write progress notifications; isWriting reports the implementer's current state.
 */
public interface WriteCallback {
    void onWriteStarted();
    void onWriteFinished();
    void onWriteFailed();
    boolean isWriting();
}
