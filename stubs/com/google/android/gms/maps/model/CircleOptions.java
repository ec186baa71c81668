/*
 * Stand-in for Google Play services (maps.model): describes a circle to draw on a map.
 */
package com.google.android.gms.maps.model;

public final class CircleOptions {

    private LatLng center;
    private double radius;
    private float strokeWidth;
    private int fillColor;

    public CircleOptions center(LatLng center) {
        this.center = center;
        return this;
    }

    public CircleOptions radius(double radius) {
        this.radius = radius;
        return this;
    }

    public CircleOptions strokeWidth(float width) {
        this.strokeWidth = width;
        return this;
    }

    public CircleOptions fillColor(int color) {
        this.fillColor = color;
        return this;
    }
}
