/*
 * Stand-in for the android-wheel widgets (com.wheel.widget): a wheel that shows the items of its
 * adapter around the current one. Dragging up or down by whole item heights turns it; an index
 * outside the adapter's items is ignored, as the wheel is not cyclic.
 */
package com.wheel.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;

import com.wheel.widget.adapters.AbstractWheelTextAdapter;

public class WheelView extends View {

    /** Items shown at once: the current one in the middle. */
    private static final int VISIBLE_ITEMS = 5;

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private AbstractWheelTextAdapter adapter;
    private int currentItem = 0;
    private float downY;

    public WheelView(Context context) {
        this(context, null);
    }

    public WheelView(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 20, getResources().getDisplayMetrics()));
        paint.setTextAlign(Paint.Align.CENTER);
    }

    public void setViewAdapter(AbstractWheelTextAdapter adapter) {
        this.adapter = adapter;
        this.currentItem = 0;
        requestLayout();
        invalidate();
    }

    public int getCurrentItem() {
        return currentItem;
    }

    public void setCurrentItem(int index) {
        if (adapter == null || index < 0 || index >= adapter.getItemsCount()) {
            return;
        }
        currentItem = index;
        invalidate();
    }

    private int itemHeight() {
        return (int) (paint.getFontSpacing() * 1.5f);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec),
                resolveSize(itemHeight() * VISIBLE_ITEMS, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (adapter == null) {
            return;
        }
        int itemHeight = itemHeight();
        float centerY = getHeight() / 2f - (paint.descent() + paint.ascent()) / 2f;
        for (int offset = -VISIBLE_ITEMS / 2; offset <= VISIBLE_ITEMS / 2; offset++) {
            int index = currentItem + offset;
            if (index >= 0 && index < adapter.getItemsCount()) {
                paint.setColor(offset == 0 ? Color.BLACK : Color.GRAY);
                canvas.drawText(adapter.getItemText(index).toString(), getWidth() / 2f, centerY + offset * itemHeight, paint);
            }
        }
    }

    /**
     * Turns the wheel only when the finger lifts, by the drag distance rounded to whole item
     * heights and with no fling, unlike the android-wheel wheel, which scrolls along with the drag
     * and keeps turning after a fling.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled() || adapter == null) {
            return false;
        }
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                downY = event.getY();
                return true;
            case MotionEvent.ACTION_UP:
                int steps = Math.round((downY - event.getY()) / itemHeight());
                int index = Math.max(0, Math.min(adapter.getItemsCount() - 1, currentItem + steps));
                setCurrentItem(index);
                return true;
            default:
                return true;
        }
    }
}
