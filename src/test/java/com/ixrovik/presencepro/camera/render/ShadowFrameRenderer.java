package com.ixrovik.presencepro.camera.render;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * The phone's GPU and video encoder, which Robolectric lacks: a recording writes a small clip to
 * the renderer's video file when it stops, and a thumbnail writes a small JPEG, each then reported
 * to the recorder state as the renderer does on the GL thread.
 */
@Implements(FrameRenderer.class)
public class ShadowFrameRenderer {

    @RealObject
    private FrameRenderer real;
    private boolean recording = false;

    @Implementation
    protected void setRecording(boolean recording) {
        if (this.recording && !recording) {
            write(ReflectionHelpers.getField(real, "videoFile"), new byte[] {0, 0, 0, 24, 'f', 't', 'y', 'p', 'm', 'p', '4', '2'});
            this.<RecorderState>state().videoSaved();
        }
        this.recording = recording;
    }

    @Implementation
    protected void captureThumbnail() {
        write(ReflectionHelpers.getField(real, "thumbFile"), new byte[] {(byte) 0xFF, (byte) 0xD8, (byte) 0xFF, (byte) 0xD9});
        this.<RecorderState>state().thumbnailSaved();
    }

    private <T> T state() {
        return ReflectionHelpers.getField(real, "state");
    }

    private static void write(File file, byte[] bytes) {
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(bytes);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }
}
