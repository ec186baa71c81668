package com.ixrovik.presencepro.util;

import android.os.Handler;
import android.os.HandlerThread;

/**
 * Class for running runnable in background thread. {@link BackgroundThread#startThread(String)}
 * needs to be called first before doing any work at it. {@link BackgroundThread#stopThread()} stops it.
 */

public class BackgroundThread {

    private HandlerThread thread;
    private Handler handler;


    public BackgroundThread() {
        // no implementation
    }


    /**
     * Calling this while the thread is running keeps the existing thread and ignores the new name.
     */
    public void startThread(String bgHandlerName) {
        if (thread == null) {
            thread = new HandlerThread(bgHandlerName);
            thread.start();
            handler = new Handler(thread.getLooper());

        }
    }

    public void stopThread() {
        if (thread != null) {

            // quitSafely lets messages that are already due run; join then blocks the caller until
            // the thread ends.
            thread.quitSafely();
            try {
                thread.join();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            thread = null;
            handler = null;
        }
    }


    /**
     * Returns null before startThread and after stopThread.
     */
    public Handler getHandler() {
        return handler;
    }

    /**
     * Silently drops the runnable before startThread or after stopThread.
     */
    public void post(Runnable r) {
        if (handler != null) {
            if (thread != null && thread.isAlive()) {
                handler.post(r);
            }
        }
    }
}
