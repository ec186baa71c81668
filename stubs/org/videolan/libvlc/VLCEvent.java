/*
 * Stand-in for libVLC 3.1 (org.videolan.libvlc): the base of the events libVLC objects send.
 */
package org.videolan.libvlc;

public abstract class VLCEvent {

    public final int type;
    protected final long arg1;
    protected final float argf1;

    protected VLCEvent(int type, long arg1, float argf1) {
        this.type = type;
        this.arg1 = arg1;
        this.argf1 = argf1;
    }

    public interface Listener<T extends VLCEvent> {
        void onEvent(T event);
    }
}
