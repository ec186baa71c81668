/*
 * Stand-in for libVLC 3.1 (org.videolan.libvlc): the library instance players are made from.
 * The real one loads native code that does not exist on a JVM; this one only knows whether it
 * was released.
 */
package org.videolan.libvlc;

import android.content.Context;

public class LibVLC {

    private boolean released = false;

    public LibVLC(Context context) {
    }

    public boolean isReleased() {
        return released;
    }

    public void release() {
        released = true;
    }
}
