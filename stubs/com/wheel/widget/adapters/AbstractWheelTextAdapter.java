/*
 * Stand-in for the android-wheel widgets (com.wheel.widget.adapters): the items of a WheelView,
 * given as text. The item layout and its text view id are kept as set; the stand-in WheelView
 * draws the text itself.
 */
package com.wheel.widget.adapters;

import android.content.Context;

public abstract class AbstractWheelTextAdapter {

    protected final Context context;
    protected int itemResourceId;
    protected int itemTextResourceId;

    protected AbstractWheelTextAdapter(Context context) {
        this.context = context;
    }

    public void setItemResource(int itemResourceId) {
        this.itemResourceId = itemResourceId;
    }

    public void setItemTextResource(int itemTextResourceId) {
        this.itemTextResourceId = itemTextResourceId;
    }

    public abstract int getItemsCount();

    public abstract CharSequence getItemText(int index);
}
