/*
 * Stand-in for the motion-detection library (com.motion.image): turns a camera preview frame
 * (NV21: a full-size Y plane, then interleaved V/U at half resolution) into ARGB pixels.
 */
package com.motion.image;

public class ImageConverter {

    public static int[] toRgb(byte[] nv21, int width, int height) {
        int frameSize = width * height;
        int[] argb = new int[frameSize];
        for (int row = 0; row < height; row++) {
            int uvIndex = frameSize + (row >> 1) * width;
            for (int col = 0; col < width; col++) {
                int y = Math.max((nv21[row * width + col] & 0xFF) - 16, 0);
                int v = (nv21[uvIndex + (col & ~1)] & 0xFF) - 128;
                int u = (nv21[uvIndex + (col & ~1) + 1] & 0xFF) - 128;

                int y1192 = 1192 * y;
                int r = clamp(y1192 + 1634 * v);
                int g = clamp(y1192 - 833 * v - 400 * u);
                int b = clamp(y1192 + 2066 * u);
                argb[row * width + col] = 0xFF000000 | ((r << 6) & 0xFF0000) | ((g >> 2) & 0xFF00) | ((b >> 10) & 0xFF);
            }
        }
        return argb;
    }

    private static int clamp(int value) {
        return value < 0 ? 0 : Math.min(value, 262143);
    }
}
