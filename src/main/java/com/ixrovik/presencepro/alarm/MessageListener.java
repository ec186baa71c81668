/*
 * Receives a readiness signal and text messages graded as failure, warning, success or info.
 */
package com.ixrovik.presencepro.alarm;

public interface MessageListener {
    public void onReady();
    public void onFailure(String message);
    public void onWarning(String message);
    public void onSuccess(String message);
    public void onInfo(String message);
}
