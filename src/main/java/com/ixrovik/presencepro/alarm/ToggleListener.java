/*
 * Callback reporting the new boolean state after something is toggled.
 */
package com.ixrovik.presencepro.alarm;

public interface ToggleListener {
    public abstract void onToggle(boolean state);
}
