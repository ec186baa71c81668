/*
 * Stand-in for the android-wheel widgets (com.wheel.widget.adapters): the items of an array,
 * shown by their toString().
 */
package com.wheel.widget.adapters;

import android.content.Context;

public class ArrayWheelAdapter<T> extends AbstractWheelTextAdapter {

    private final T[] items;

    public ArrayWheelAdapter(Context context, T[] items) {
        super(context);
        this.items = items;
    }

    @Override
    public int getItemsCount() {
        return items.length;
    }

    @Override
    public CharSequence getItemText(int index) {
        return items[index].toString();
    }
}
