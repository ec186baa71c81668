package com.ixrovik.presencepro.alarm;

/**
 * Task lifecycle callbacks, covering progress with a total, errors and retry.
 */
public interface TaskListener {
    void onStart2();
    void onStop2();
    void onCancel();
    void onComplete();
    void onError(String message);
    void onProgress(String message, int total);
    void onRetry();
}
