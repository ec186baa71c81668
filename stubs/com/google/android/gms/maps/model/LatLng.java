/*
 * Stand-in for Google Play services (maps.model): a point on the earth in degrees. Also the type
 * android-maps-utils' SphericalUtil reads (its latitude and longitude fields).
 */
package com.google.android.gms.maps.model;

public final class LatLng {

    public final double latitude;
    public final double longitude;

    public LatLng(double latitude, double longitude) {
        this.latitude = latitude;
        this.longitude = longitude;
    }

    @Override
    public String toString() {
        return "lat/lng: (" + latitude + "," + longitude + ")";
    }
}
