/*
 * Stand-in for Grafika's AspectFrameLayout: a FrameLayout that keeps a width / height ratio by
 * shrinking whichever side is too long for it.
 */
package com.android.grafika;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class AspectFrameLayout extends FrameLayout {

    /**
     * Width divided by height; 0 or less means no ratio is kept.
     */
    private double aspectRatio = -1;

    public AspectFrameLayout(Context context) {
        super(context);
    }

    public AspectFrameLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setAspectRatio(double ratio) {
        // A negative ratio is stored here and turns the ratio off, whereas Grafika's
        // setAspectRatio throws IllegalArgumentException for it.
        if (ratio != aspectRatio) {
            aspectRatio = ratio;
            requestLayout();
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        if (aspectRatio > 0) {
            int horizontalPadding = getPaddingLeft() + getPaddingRight();
            int verticalPadding = getPaddingTop() + getPaddingBottom();
            int width = MeasureSpec.getSize(widthMeasureSpec) - horizontalPadding;
            int height = MeasureSpec.getSize(heightMeasureSpec) - verticalPadding;
            if (width > 0 && height > 0) {
                if ((double) width / height > aspectRatio) {
                    width = (int) (height * aspectRatio);
                } else {
                    height = (int) (width / aspectRatio);
                }
                widthMeasureSpec = MeasureSpec.makeMeasureSpec(width + horizontalPadding, MeasureSpec.EXACTLY);
                heightMeasureSpec = MeasureSpec.makeMeasureSpec(height + verticalPadding, MeasureSpec.EXACTLY);
            }
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
}
