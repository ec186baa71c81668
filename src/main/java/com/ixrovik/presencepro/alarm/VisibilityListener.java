/*
 * Callback told whether something is now visible or not.
 */
package com.ixrovik.presencepro.alarm;

public interface VisibilityListener {
    public void onVisibilityChanged(boolean isVisible);
}
