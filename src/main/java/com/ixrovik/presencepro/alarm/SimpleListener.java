/*
 * Callback for completion, plus a separate hook for text messages.
 */
package com.ixrovik.presencepro.alarm;

public interface SimpleListener {
    
    public abstract void onDone();
    
    public abstract void onMessage(String message);
}
