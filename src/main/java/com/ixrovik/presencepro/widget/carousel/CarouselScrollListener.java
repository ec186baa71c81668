/*
 * Rescales every visible carousel item by its horizontal distance from a fixed center x, once at
 * construction and again on each scroll. The scale drops linearly from 1 at the center to
 * MIN_SCALE at half the RecyclerView width and beyond.
 */
package com.ixrovik.presencepro.widget.carousel;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.View;

/**
 * Scales the carousel's items by their distance from the center indicator: the item under it is
 * shown full size, the others smaller.
 */
public class CarouselScrollListener extends RecyclerView.OnScrollListener {

    private static final float MIN_SCALE = 0.7f;

    private final int center;
    private final PPLinearLayoutManager layoutManager;

    public CarouselScrollListener(Context context, int center, PPLinearLayoutManager layoutManager, RecyclerView recyclerView) {
        this.center = center;
        this.layoutManager = layoutManager;
        // Scaled once here, so items look right before the first scroll.
        scaleChildren(recyclerView);
    }

    @Override
    public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
        super.onScrolled(recyclerView, dx, dy);
        scaleChildren(recyclerView);
    }

    private void scaleChildren(RecyclerView recyclerView) {
        // Half the view width is the distance at which items reach the minimum scale; the floor of
        // 1 avoids dividing by zero before layout.
        int width = Math.max(1, recyclerView.getWidth() / 2);
        for (int i = 0; i < layoutManager.getChildCount(); i++) {
            View child = layoutManager.getChildAt(i);
            float distance = Math.abs((child.getLeft() + child.getRight()) / 2f - center);
            // For example, width 1000 gives 500; a child centered 250 px from center gets 1 - 0.3
            // * 0.5 = 0.85, and 500 px or more gives 0.7.
            float scale = 1f - (1f - MIN_SCALE) * Math.min(1f, distance / width);
            child.setScaleX(scale);
            child.setScaleY(scale);
        }
    }
}
