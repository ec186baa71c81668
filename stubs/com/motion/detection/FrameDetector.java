/*
 * Stand-in for the motion-detection library (com.motion.detection): finds motion by comparing a
 * camera frame with the one before it.
 */
package com.motion.detection;

public interface FrameDetector {

    /**
     * Forgets the previous frame, so the next detect only stores its frame.
     */
    void reset();

    /**
     * The brightness of the previous frame, one value per pixel, or null if there is none.
     */
    int[] getPrevious();

    /**
     * How many pixels must change for a frame to count as motion.
     */
    void setThreshold(int pixels);

    /**
     * Compares the ARGB frame with the previous one and keeps it as the new previous frame.
     * Returns true when more pixels changed than the threshold; then the frame is turned into
     * an overlay: changed pixels red, the others transparent.
     */
    boolean detect(int[] argb, int width, int height);
}
