package com.ixrovik.presencepro.widget.imageloader;

import android.content.Context;
import android.widget.ImageView;

/**
 * Loads an image from a URL into an ImageView, through the Universal Image Loader that PPApp sets up.
 */
public class ImageLoader {

    public ImageLoader(Context context) {
    }

    public void displayImage(String url, ImageView target) {
        com.nostra13.universalimageloader.core.ImageLoader.getInstance().displayImage(url, target);
    }
}
