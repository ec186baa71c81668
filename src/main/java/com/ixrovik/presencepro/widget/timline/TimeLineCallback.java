/*
 * Receives the horizontal centre and sId reported when a slot is selected.
 */
package com.ixrovik.presencepro.widget.timline;

public interface TimeLineCallback
{
    void onSlotSelected(int centerX, String sId);
}
