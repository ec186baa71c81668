/*
 * Stand-in for libstreaming (net.majorkernelpanic.streaming.gl): the SurfaceView the camera
 * preview is streamed from; here a plain android.view.SurfaceView that layouts can inflate.
 */
package net.majorkernelpanic.streaming.gl;

import android.content.Context;
import android.util.AttributeSet;

public class SurfaceView extends android.view.SurfaceView {

    public SurfaceView(Context context) {
        super(context);
    }

    public SurfaceView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
