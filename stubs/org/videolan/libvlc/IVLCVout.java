/*
 * Stand-in for libVLC 3.1 (org.videolan.libvlc): the video output of a player, bound to a view.
 */
package org.videolan.libvlc;

import android.view.TextureView;

public interface IVLCVout {

    interface Callback {
        void onSurfacesCreated(IVLCVout vlcVout);

        void onSurfacesDestroyed(IVLCVout vlcVout);
    }

    interface OnNewVideoLayoutListener {
        void onNewVideoLayout(IVLCVout vlcVout, int width, int height, int visibleWidth, int visibleHeight, int sarNum, int sarDen);
    }

    void setVideoView(TextureView videoView);

    void addCallback(Callback callback);

    void attachViews();
}
