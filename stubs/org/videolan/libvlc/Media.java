/*
 * Stand-in for libVLC 3.1 (org.videolan.libvlc): a media item given by its URI.
 */
package org.videolan.libvlc;

import android.net.Uri;

public class Media {

    private final Uri uri;

    public Media(LibVLC libVLC, Uri uri) {
        this.uri = uri;
    }

    public void release() {
    }
}
