/*
 * Stand-in for Google Play services (maps.model): where the map camera looks (target and zoom).
 */
package com.google.android.gms.maps.model;

import android.os.Parcel;
import android.os.Parcelable;

public final class CameraPosition implements Parcelable {

    public final LatLng target;
    public final float zoom;

    public CameraPosition(LatLng target, float zoom) {
        this.target = target;
        this.zoom = zoom;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeDouble(target.latitude);
        dest.writeDouble(target.longitude);
        dest.writeFloat(zoom);
    }
}
