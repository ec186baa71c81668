/*
 * A plain ImageView subclass that MotionDetector uses to show frames where motion was detected.
 */
package com.ixrovik.presencepro.motion;

import android.content.Context;
import android.widget.ImageView;

public class MotionImageView extends ImageView {

    // Constructor
    public MotionImageView(Context context) {
        super(context);
    }
}
