// Stand-in for Google Maps' Marker: kept by the stand-in GoogleMap, which redraws when it changes.
package com.google.android.gms.maps.model;

/**
 * Position, title, snippet and icon are read live from the MarkerOptions it was built with, so
 * later edits to that options object show through, unlike the library's Marker, which is
 * independent of its options once added.
 */
public final class Marker {
    private final String id;
    private final MarkerOptions options;
    private final Runnable changed;
    private boolean visible = true;
    private boolean infoWindowShown;

    public Marker(String id, MarkerOptions options, Runnable changed) {
        this.id = id;
        this.options = options;
        this.changed = changed;
    }

    public String getId() {
        return id;
    }

    public LatLng getPosition() {
        return options.getPosition();
    }

    public String getTitle() {
        return options.getTitle();
    }

    public String getSnippet() {
        return options.getSnippet();
    }

    public BitmapDescriptor getIcon() {
        return options.getIcon();
    }

    public boolean isVisible() {
        return visible;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
        changed.run();
    }

    public boolean isInfoWindowShown() {
        return infoWindowShown;
    }

    public void showInfoWindow() {
        infoWindowShown = true;
        changed.run();
    }

    public void hideInfoWindow() {
        infoWindowShown = false;
        changed.run();
    }
}
