package com.ixrovik.presencepro.ptz;

import android.view.GestureDetector;
import android.view.MotionEvent;

import com.ixrovik.presencepro.alarm.MoveRequestListener;

/**
 *  Turns taps and flings into camera move requests.
 */
public class GestureMoveDetector extends GestureDetector.SimpleOnGestureListener
{
    private MoveRequestListener listener = null;

    /**
     *  Constructor instantiates a new {@code GestureMoveDetector}.
     *
     *  @param  robotMoveRequestListener  movement request listener
     */
    public GestureMoveDetector(MoveRequestListener robotMoveRequestListener)
    {
        listener = robotMoveRequestListener;
    }

    /**
     * This fires only once the double-tap timeout passes without a second tap. The first tap of a
     * double tap therefore never sends a stop.
     */
    @Override
    public boolean onSingleTapConfirmed(MotionEvent e)
    {
        // Stop
        listener.onMoveRequest(0, 0f);
        return true;
    }

    /**
     * GestureDetector calls this for the down, move and up events of the second tap. Reset can
     * thus be requested several times per double tap.
     */
    @Override
    public boolean onDoubleTapEvent(MotionEvent e)
    {
        // Reset
        listener.onMoveRequest(1, 0f);
        return false;
    }

    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float vx, float vy) {
        // Swipe angle in degrees: 0 is right, 90 is down, -90 is up, +/-180 is left
        float fAngle = computeAngle(e1, e2);

        // The deltas are start minus end, the opposite sign of computeAngle. A positive deltaX
        // means the finger moved left, and a positive deltaY means it moved up.
        float deltaX = e1.getX() - e2.getX();
        float deltaY = e1.getY() - e2.getY();

        // Mostly horizontal swipe
        if (Math.abs(deltaX) > (Math.abs(deltaY))) {
            // Swipe towards the left
            if (deltaX > 0) {
                // Down and to the left: move bottom left
                if ((fAngle > 112.5f &&
                     fAngle < 157.5f)) {
                    listener.onMoveRequest(80, fAngle);
                }
                // Up and to the left: move top left
                else if ((fAngle > -157.5f &&
                          fAngle < -112.5f)) {
                    listener.onMoveRequest(60, fAngle);
                }
                // Otherwise move left
                else {
                    listener.onMoveRequest(20, fAngle);
                }
            }
            // Swipe towards the right
            else if (deltaX < 0) {
                // Down and to the right: move bottom right
                if ((fAngle > 22.5f &&
                     fAngle < 67.5f)) {
                    listener.onMoveRequest(70, fAngle);
                }
                // Up and to the right: move top right
                else if ((fAngle > -67.5f &&
                          fAngle < -22.5f)) {
                    listener.onMoveRequest(50, fAngle);
                }
                // Otherwise move right
                else {
                    listener.onMoveRequest(10, fAngle);
                }
            }
        }
        // Mostly vertical swipe
        else if (Math.abs(deltaX) <= Math.abs(deltaY)) {
            // Swipe upwards
            if (deltaY > 0) {
                // Up and to the left: move top left
                if ((fAngle > -157.5f &&
                     fAngle < -112.5f)) {
                    listener.onMoveRequest(60, fAngle);
                }
                // Up and to the right: move top right
                else if ((fAngle > -67.5f &&
                          fAngle < -22.5f)) {
                    listener.onMoveRequest(50, fAngle);
                }
                // Otherwise move up
                else {
                    listener.onMoveRequest(40, fAngle);
                }
            }
            // Swipe downwards
            else if (deltaY < 0) {
                // Down and to the left: move bottom left
                if ((fAngle > 112.5f &&
                     fAngle < 157.5f)) {
                    listener.onMoveRequest(80, fAngle);
                }
                // Down and to the right: move bottom right
                else if ((fAngle > 22.5f &&
                          fAngle < 67.5f)) {
                    listener.onMoveRequest(70, fAngle);
                }
                // Otherwise move down
                else {
                    listener.onMoveRequest(30, fAngle);
                }
            }
        }
        return true;
    }

    /**
     * Screen y grows downward, so positive angles point down. atan2 keeps the result in -180 to
     * 180 degrees.
     */
    private float computeAngle(MotionEvent me1, MotionEvent me2) {
        float fxDiff = me2.getX() - me1.getX();
        float fyDiff = me2.getY() - me1.getY();
        return (float)Math.toDegrees(Math.atan2(fyDiff, fxDiff));
    }
}
