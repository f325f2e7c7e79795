// Stand-in for Google Maps' BitmapDescriptor: a drawable resource or a hue of the default marker.
package com.google.android.gms.maps.model;

public final class BitmapDescriptor {
    /** A drawable resource id, or 0 for the default marker. */
    public final int resourceId;
    public final float hue;

    BitmapDescriptor(int resourceId, float hue) {
        this.resourceId = resourceId;
        this.hue = hue;
    }
}
