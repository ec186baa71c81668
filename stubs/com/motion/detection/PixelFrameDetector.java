/*
 * Stand-in for the motion-detection library (com.motion.detection): frame difference on
 * brightness. A pixel has changed when its luma differs from the previous frame's by more than
 * PIXEL_DIFFERENCE; a frame shows motion when more pixels changed than the threshold.
 */
package com.motion.detection;

public class PixelFrameDetector implements FrameDetector {

    /** Luma difference (0-255) from which a pixel counts as changed. */
    private static final int PIXEL_DIFFERENCE = 50;

    private static final int OVERLAY_COLOR = 0xFFFF0000;

    private int threshold = 10000;
    private int[] previous = null;

    @Override
    public void reset() {
        previous = null;
    }

    @Override
    public int[] getPrevious() {
        return previous;
    }

    @Override
    public void setThreshold(int pixels) {
        threshold = pixels;
    }

    @Override
    public boolean detect(int[] argb, int width, int height) {
        int size = width * height;
        int[] current = new int[size];
        for (int i = 0; i < size; i++) {
            current[i] = luma(argb[i]);
        }

        int[] last = previous;
        previous = current;
        if (last == null || last.length != size) {
            return false;
        }

        int changed = 0;
        for (int i = 0; i < size; i++) {
            if (Math.abs(current[i] - last[i]) > PIXEL_DIFFERENCE) {
                changed++;
            }
        }
        if (changed <= threshold) {
            return false;
        }

        for (int i = 0; i < size; i++) {
            argb[i] = Math.abs(current[i] - last[i]) > PIXEL_DIFFERENCE ? OVERLAY_COLOR : 0;
        }
        return true;
    }

    private static int luma(int pixel) {
        int r = (pixel >> 16) & 0xFF;
        int g = (pixel >> 8) & 0xFF;
        int b = pixel & 0xFF;
        return (299 * r + 587 * g + 114 * b) / 1000;
    }
}
