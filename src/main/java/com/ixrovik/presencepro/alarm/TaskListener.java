package com.ixrovik.presencepro.alarm;

/**
 * Motion recording callbacks: recording start, motion start, continuation and stop, the saved
 * thumbnail and video (with its length in seconds), and the alarm sounding.
 */
public interface TaskListener {
    void onRecordingStarted();
    void onMotionStarted();
    void onMotionContinues();
    void onMotionStopped();
    void onThumbnailSaved(String path);
    void onVideoSaved(String path, int seconds);
    void onAlarmStarted();
}
