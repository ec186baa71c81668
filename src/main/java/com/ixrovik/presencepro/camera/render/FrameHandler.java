package com.ixrovik.presencepro.camera.render;

import android.graphics.SurfaceTexture;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.ixrovik.presencepro.alarm.CameraController;

/**
 * Hands what the camera and the renderer produce on other threads to the FrameListener on the
 * main thread: what 1 is a JPEG picture (byte[]), what 2 the preview texture (SurfaceTexture).
 */
public class FrameHandler extends Handler {
    public static final int MSG_PICTURE = 1;
    public static final int MSG_TEXTURE = 2;

    private final CameraController.FrameListener listener;

    public FrameHandler(CameraController.FrameListener cb) {
        super(Looper.getMainLooper());
        listener = cb;
    }

    @Override
    public void handleMessage(Message msg) {
        switch (msg.what) {
            case MSG_PICTURE:
                listener.onPictureTaken((byte[]) msg.obj);
                break;
            case MSG_TEXTURE:
                listener.onTextureUpdated((SurfaceTexture) msg.obj);
                break;
            default:
                break;
        }
    }
}
