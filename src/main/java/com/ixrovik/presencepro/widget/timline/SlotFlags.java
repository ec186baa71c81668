/*
 * Holds process-wide static timeline values: three opaque bar colors, and a slot count per item
 * that stays zero until setChildCount is called.
 */
package com.ixrovik.presencepro.widget.timline;

import android.graphics.Color;

/**
 * Used to save the number of time bar
 */
public class SlotFlags {
    public static int colorGreen = Color.argb(255, 132, 219, 19);
    public static int colorBlue = Color.argb(255, 80, 165, 250);
    public static int colorGray = Color.argb(255, 204, 204, 204);
    public static int childCount = 0;

    public static void setChildCount(int mChilds){
        childCount = mChilds;
    }
    public static int getChildCount(){
        return childCount;
    }
}
