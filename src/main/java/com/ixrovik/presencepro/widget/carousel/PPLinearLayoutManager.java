/*
 * Extends LinearLayoutManager with a flag that turns off both scroll directions. RecyclerView asks
 * canScrollHorizontally and canScrollVertically before it handles drags and flings.
 */
package com.ixrovik.presencepro.widget.carousel;

import android.content.Context;
import android.support.v7.widget.LinearLayoutManager;

/**
 * The carousel's layout manager: a LinearLayoutManager whose scrolling can be switched off.
 */
public class PPLinearLayoutManager extends LinearLayoutManager {

    private boolean scrollEnabled = true;

    public PPLinearLayoutManager(Context context) {
        super(context);
    }

    public void setScrollEnabled(boolean enabled) {
        scrollEnabled = enabled;
    }

    @Override
    public boolean canScrollHorizontally() {
        // False whenever the flag is off; otherwise the layout's own orientation decides.
        return scrollEnabled && super.canScrollHorizontally();
    }

    @Override
    public boolean canScrollVertically() {
        return scrollEnabled && super.canScrollVertically();
    }
}
