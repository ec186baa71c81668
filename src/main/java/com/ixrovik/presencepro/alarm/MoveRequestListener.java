/*
 * Receives a camera move request as a move code plus swipe angle.
 */
package com.ixrovik.presencepro.alarm;

public interface MoveRequestListener {
    void onMoveRequest(int move, float angle);
}
