/*
 * Session lifecycle callbacks for open, pause, resume and close, plus a status code with message.
 */
package com.ixrovik.presencepro.alarm;

public interface SessionListener {
    
    public abstract void onOpen();

    public abstract void onPause();

    public abstract void onResume();

    public abstract void onClose();

    public abstract void onCode(int status, String message);
}
