// Stand-in for Google Maps' GroundOverlayOptions (no Play services maps for the support library on this host).
package com.google.android.gms.maps.model;

public final class GroundOverlayOptions {
    private LatLng location;
    private float width, height;

    /** Centre and size in metres. */
    public GroundOverlayOptions position(LatLng location, float width, float height) {
        this.location = location;
        this.width = width;
        this.height = height;
        return this;
    }

    public LatLng getLocation() {
        return location;
    }

    public float getWidth() {
        return width;
    }

    public float getHeight() {
        return height;
    }

    /** The app sets no image on its overlays, so there is none to give. */
    public BitmapDescriptor getImage() {
        return null;
    }
}
