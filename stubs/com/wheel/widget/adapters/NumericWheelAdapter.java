/*
 * Stand-in for the android-wheel widgets (com.wheel.widget.adapters): the numbers min, min + step,
 * ... up to max, each formatted with the given format (e.g. "%02d").
 */
package com.wheel.widget.adapters;

import android.content.Context;

public class NumericWheelAdapter extends AbstractWheelTextAdapter {

    private final int minValue;
    private final int maxValue;
    private final String format;
    private final int step;

    public NumericWheelAdapter(Context context, int minValue, int maxValue, String format) {
        this(context, minValue, maxValue, format, 1);
    }

    public NumericWheelAdapter(Context context, int minValue, int maxValue, String format, int step) {
        super(context);
        this.minValue = minValue;
        this.maxValue = maxValue;
        this.format = format;
        this.step = step;
    }

    @Override
    public int getItemsCount() {
        return (maxValue - minValue) / step + 1;
    }

    @Override
    public CharSequence getItemText(int index) {
        int value = minValue + index * step;
        return format != null ? String.format(format, value) : Integer.toString(value);
    }
}
