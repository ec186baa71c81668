/*
 * Draws count dots in a centered horizontal row, filled for the current index and outlined
 * otherwise. Each setter stores its value and invalidates, so the next onDraw uses it.
 */
package com.ixrovik.presencepro.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * A row of dots, one a page, the current page's dot filled.
 */
public class PPIndicatorBar extends View {

    private int count = 0;
    private int current = 0;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public PPIndicatorBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setIndicators(int count) {
        this.count = count;
        invalidate();
    }

    public void setCurrentIndicator(int index) {
        this.current = index;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Dots are sized from the view height: the diameter is half the height, and the centers
        // are one height apart.
        float radius = getHeight() / 4f;
        float step = radius * 4f;
        // This centers the row: width 200, height 20 and 3 dots give radius 5, step 20 and start
        // 80, so the centers are at 80, 100 and 120. A count of 0 draws nothing, and an index
        // outside 0 to count-1 leaves every dot outlined.
        float start = (getWidth() - step * (count - 1)) / 2f;
        for (int i = 0; i < count; i++) {
            paint.setStyle(i == current ? Paint.Style.FILL : Paint.Style.STROKE);
            paint.setColor(Color.DKGRAY);
            canvas.drawCircle(start + i * step, getHeight() / 2f, radius, paint);
        }
    }
}
