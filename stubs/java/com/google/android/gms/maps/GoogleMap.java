// Stand-in for Google Maps' GoogleMap: keeps markers, polylines, ground overlays, camera and listeners; MapView draws them plainly.
package com.google.android.gms.maps;

import android.content.Context;
import android.location.Location;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.GroundOverlayOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolylineOptions;

import java.util.ArrayList;
import java.util.List;

public class GoogleMap {
    public static final int MAP_TYPE_NORMAL = 1;
    public static final int MAP_TYPE_TERRAIN = 3;

    public interface OnInfoWindowClickListener {
        void onInfoWindowClick(Marker marker);
    }

    public interface OnMapClickListener {
        void onMapClick(LatLng point);
    }

    public interface OnMapLongClickListener {
        void onMapLongClick(LatLng point);
    }

    public interface OnMyLocationChangeListener {
        void onMyLocationChange(Location location);
    }

    public interface OnCameraChangeListener {
        void onCameraChange(CameraPosition position);
    }

    final Context context;
    final List<Marker> markers = new ArrayList<>();
    final List<PolylineOptions> polylines = new ArrayList<>();
    final List<GroundOverlayOptions> overlays = new ArrayList<>();
    private final UiSettings uiSettings = new UiSettings();
    private final Handler handler = new Handler(Looper.getMainLooper());
    private CameraPosition camera = new CameraPosition(new LatLng(0, 0), 2f);
    private CameraUpdate pending;
    private int nextId;
    int mapType = MAP_TYPE_NORMAL;
    boolean myLocationEnabled;
    OnInfoWindowClickListener infoWindowClickListener;
    OnMapClickListener mapClickListener;
    OnMapLongClickListener mapLongClickListener;
    private OnMyLocationChangeListener myLocationChangeListener;
    private OnCameraChangeListener cameraChangeListener;
    MapView view;

    GoogleMap(Context context) {
        this.context = context;
    }

    public Marker addMarker(MarkerOptions options) {
        Marker m = new Marker("m" + nextId++, options, this::redraw);
        markers.add(m);
        redraw();
        return m;
    }

    /** The markers on the map, oldest first (not in the real API: for the host and tests). */
    public List<Marker> getMarkers() {
        return new ArrayList<>(markers);
    }

    /**
     * Returns nothing here, unlike the real method, which returns the added Polyline; the same
     * holds for addGroundOverlay.
     */
    public void addPolyline(PolylineOptions options) {
        polylines.add(options);
        redraw();
    }

    public void addGroundOverlay(GroundOverlayOptions options) {
        overlays.add(options);
        redraw();
    }

    public void clear() {
        markers.clear();
        polylines.clear();
        overlays.clear();
        redraw();
    }

    public void moveCamera(CameraUpdate update) {
        apply(update);
    }

    /**
     * Jumps at once, exactly like moveCamera, whereas the real map animates the move over time.
     */
    public void animateCamera(CameraUpdate update) {
        apply(update);
    }

    public CameraPosition getCameraPosition() {
        return camera;
    }

    public UiSettings getUiSettings() {
        return uiSettings;
    }

    public void setMapType(int type) {
        mapType = type;
        redraw();
    }

    /**
     * No location permission is checked here; the real map throws SecurityException when it is
     * missing.
     */
    public void setMyLocationEnabled(boolean enabled) {
        myLocationEnabled = enabled;
        redraw();
    }

    public void setOnInfoWindowClickListener(OnInfoWindowClickListener listener) {
        infoWindowClickListener = listener;
    }

    public void setOnMapClickListener(OnMapClickListener listener) {
        mapClickListener = listener;
    }

    public void setOnMapLongClickListener(OnMapLongClickListener listener) {
        mapLongClickListener = listener;
    }

    /**
     * The listener is stored but never called in this stub, whereas the real map calls it on each
     * new fix of its my-location layer.
     */
    public void setOnMyLocationChangeListener(OnMyLocationChangeListener listener) {
        myLocationChangeListener = listener;
    }

    public void setOnCameraChangeListener(OnCameraChangeListener listener) {
        cameraChangeListener = listener;
    }

    /** A bounds update without a size waits until the map view is laid out. */
    private void apply(CameraUpdate u) {
        int w = u.width, h = u.height;
        // The real map throws IllegalStateException for a bounds update without a size before
        // layout. This stub instead keeps it pending until sizeKnown runs.
        if (u.bounds != null && w == 0) {
            if (view == null || view.getWidth() == 0) {
                pending = u;
                return;
            }
            w = view.getWidth();
            h = view.getHeight();
        }
        pending = null;
        LatLng target = u.target != null ? u.target : camera.target;
        float zoom = Float.isNaN(u.zoom) ? camera.zoom : u.zoom;
        if (u.bounds != null) {
            LatLngBounds b = u.bounds;
            double x0 = x(b.southwest.longitude), x1 = x(b.northeast.longitude);
            double y0 = y(b.northeast.latitude), y1 = y(b.southwest.latitude);
            double unit = 256 * context.getResources().getDisplayMetrics().density;
            double zx = log2(Math.max(1, w - 2 * u.padding) / (unit * Math.max(x1 - x0, 1e-12)));
            double zy = log2(Math.max(1, h - 2 * u.padding) / (unit * Math.max(y1 - y0, 1e-12)));
            zoom = (float) Math.max(2, Math.min(21, Math.min(zx, zy)));
            target = new LatLng(lat((y0 + y1) / 2), (x0 + x1) / 2 * 360 - 180);
        }
        boolean changed = zoom != camera.zoom || target.latitude != camera.target.latitude
                || target.longitude != camera.target.longitude;
        camera = new CameraPosition(target, zoom);
        redraw();
        if (changed && cameraChangeListener != null) {
            final OnCameraChangeListener l = cameraChangeListener;
            final CameraPosition c = camera;
            handler.post(() -> l.onCameraChange(c));
        }
    }

    void sizeKnown() {
        if (pending != null) apply(pending);
    }

    void redraw() {
        if (view != null) view.invalidate();
    }

    // Web Mercator on a unit square: x east from 180 W, y south from the top.
    static double x(double lng) {
        return (lng + 180) / 360;
    }

    static double y(double lat) {
        double s = Math.max(-0.9999, Math.min(0.9999, Math.sin(Math.toRadians(lat))));
        return 0.5 - Math.log((1 + s) / (1 - s)) / (4 * Math.PI);
    }

    static double lat(double y) {
        return Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - 2 * y))));
    }

    private static double log2(double v) {
        return Math.log(v) / Math.log(2);
    }
}
