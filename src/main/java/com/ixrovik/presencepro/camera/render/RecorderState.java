package com.ixrovik.presencepro.camera.render;

import com.ixrovik.presencepro.alarm.CameraController;

/**
 * The recording state the controllers share with their FrameRenderer. The renderer records only
 * while enabled; the listener hears when a thumbnail (onThumbnailSaved) and a video (onVideoSaved) have been
 * written.
 */
public class RecorderState {
    private boolean enabled = false;
    private boolean recording = false;
    private CameraController.StateListener listener = null;

    public RecorderState() {
    }

    /**
     * True while the renderer writes a video file.
     */
    public synchronized boolean isRecording() {
        return recording;
    }

    synchronized void setRecording(boolean recording) {
        this.recording = recording;
    }

    public synchronized boolean isEnabled() {
        return enabled;
    }

    public synchronized void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public synchronized void setListener(CameraController.StateListener listener) {
        this.listener = listener;
    }

    /**
     * Called on the GL thread once the thumbnail file is written.
     */
    void thumbnailSaved() {
        CameraController.StateListener cb = getListener();
        if (cb != null) {
            cb.onThumbnailSaved();
        }
    }

    /**
     * Called on the GL thread once the video file is complete.
     */
    void videoSaved() {
        CameraController.StateListener cb = getListener();
        if (cb != null) {
            cb.onVideoSaved();
        }
    }

    private synchronized CameraController.StateListener getListener() {
        return listener;
    }
}
