// Stand-in for Google Maps' MapView: a plain view drawing its GoogleMap (markers as dots or icons, polylines as lines) on a Web Mercator plane.
package com.google.android.gms.maps;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.location.LocationManager;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.GroundOverlayOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.PolylineOptions;

import java.util.Locale;

public class MapView extends FrameLayout {
    private final GoogleMap map;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float dp;
    private long downTime;

    public MapView(Context context) {
        this(context, (AttributeSet) null);
    }

    public MapView(Context context, AttributeSet attrs) {
        this(context, attrs, new GoogleMap(context));
    }

    MapView(Context context, GoogleMap map) {
        this(context, null, map);
    }

    private MapView(Context context, AttributeSet attrs, GoogleMap map) {
        super(context, attrs);
        dp = context.getResources().getDisplayMetrics().density;
        setWillNotDraw(false);
        this.map = map;
        map.view = this;
    }

    public GoogleMap getMap() {
        return map;
    }

    // The activity's lifecycle, forwarded as the library asks; this plain view keeps no state across it.
    public void onCreate(android.os.Bundle savedInstanceState) {
    }

    public void onResume() {
    }

    public void onPause() {
    }

    public void onDestroy() {
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        map.sizeKnown();
    }

    private double scale() {
        return 256 * dp * Math.pow(2, map.getCameraPosition().zoom);
    }

    private float sx(LatLng p) {
        return (float) ((GoogleMap.x(p.longitude) - GoogleMap.x(map.getCameraPosition().target.longitude)) * scale() + getWidth() / 2.0);
    }

    private float sy(LatLng p) {
        return (float) ((GoogleMap.y(p.latitude) - GoogleMap.y(map.getCameraPosition().target.latitude)) * scale() + getHeight() / 2.0);
    }

    private LatLng at(float px, float py) {
        CameraPosition c = map.getCameraPosition();
        double x = GoogleMap.x(c.target.longitude) + (px - getWidth() / 2.0) / scale();
        double y = GoogleMap.y(c.target.latitude) + (py - getHeight() / 2.0) / scale();
        return new LatLng(GoogleMap.lat(y), x * 360 - 180);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // A flat colour takes the place of the map tiles the real view draws.
        canvas.drawColor(map.mapType == GoogleMap.MAP_TYPE_TERRAIN ? 0xffdfe6cf : 0xffece8df);
        paint.setStyle(Paint.Style.FILL);
        // Each ground overlay shows as a tinted rectangle of its size in metres, not as its image
        // as on the real map.
        for (GroundOverlayOptions o : map.overlays) {
            // metres to degrees around the centre
            double dLat = o.getHeight() / 2 / 111320.0;
            double dLng = o.getWidth() / 2 / (111320.0 * Math.cos(Math.toRadians(o.getLocation().latitude)));
            LatLng nw = new LatLng(o.getLocation().latitude + dLat, o.getLocation().longitude - dLng);
            LatLng se = new LatLng(o.getLocation().latitude - dLat, o.getLocation().longitude + dLng);
            paint.setColor(0x402060ff);
            canvas.drawRect(sx(nw), sy(nw), sx(se), sy(se), paint);
        }
        paint.setStyle(Paint.Style.STROKE);
        for (PolylineOptions l : map.polylines) {
            paint.setColor(l.getColor());
            paint.setStrokeWidth(l.getWidth());
            for (int i = 1; i < l.getPoints().size(); i++) {
                LatLng a = l.getPoints().get(i - 1), b = l.getPoints().get(i);
                canvas.drawLine(sx(a), sy(a), sx(b), sy(b), paint);
            }
        }
        paint.setStyle(Paint.Style.FILL);
        if (map.myLocationEnabled) {
            Location me = ((LocationManager) getContext().getSystemService(Context.LOCATION_SERVICE))
                    .getLastKnownLocation(LocationManager.GPS_PROVIDER);
            if (me != null) {
                LatLng p = new LatLng(me.getLatitude(), me.getLongitude());
                paint.setColor(Color.WHITE);
                canvas.drawCircle(sx(p), sy(p), 9 * dp, paint);
                paint.setColor(0xff4285f4);
                canvas.drawCircle(sx(p), sy(p), 6 * dp, paint);
            }
        }
        paint.setTextSize(12 * dp);
        for (Marker m : map.markers) {
            if (!m.isVisible()) continue;
            float x = sx(m.getPosition()), y = sy(m.getPosition());
            Drawable icon = null;
            if (m.getIcon().resourceId != 0) {
                try {
                    icon = getContext().getResources().getDrawable(m.getIcon().resourceId, null);
                } catch (RuntimeException e) {
                    icon = null;
                }
            }
            if (icon != null) {
                int r = (int) (14 * dp);
                icon.setBounds((int) x - r, (int) y - 2 * r, (int) x + r, (int) y);
                icon.draw(canvas);
            } else {
                paint.setColor(Color.HSVToColor(new float[] {m.getIcon().hue, 1f, 0.9f}));
                canvas.drawCircle(x, y, 7 * dp, paint);
            }
            if (m.isInfoWindowShown() && m.getTitle() != null) {
                String text = m.getTitle() + (m.getSnippet() != null ? " - " + m.getSnippet() : "");
                float tw = paint.measureText(text);
                paint.setColor(Color.WHITE);
                canvas.drawRect(x - tw / 2 - 4 * dp, y - 48 * dp, x + tw / 2 + 4 * dp, y - 30 * dp, paint);
                paint.setColor(Color.BLACK);
                canvas.drawText(text, x - tw / 2, y - 35 * dp, paint);
            }
        }
        // The camera caption is drawn only by this stub; the real view shows no such text.
        CameraPosition c = map.getCameraPosition();
        paint.setColor(0xff555555);
        canvas.drawText(String.format(Locale.US, "%.5f, %.5f  zoom %.1f", c.target.latitude, c.target.longitude, c.zoom),
                6 * dp, 16 * dp, paint);
    }

    /** A tap on a marker opens its info window, a tap on an open one clicks it; elsewhere a tap or a long press on the map. */
    @Override
    public boolean onTouchEvent(MotionEvent e) {
        if (e.getAction() == MotionEvent.ACTION_DOWN) {
            downTime = e.getEventTime();
            return true;
        }
        // Moves and all other actions are swallowed here, so dragging or pinching never changes
        // the camera, while the real view pans and zooms on these gestures.
        if (e.getAction() != MotionEvent.ACTION_UP) return true;
        LatLng point = at(e.getX(), e.getY());
        if (e.getEventTime() - downTime >= ViewConfiguration.getLongPressTimeout()) {
            if (map.mapLongClickListener != null) map.mapLongClickListener.onMapLongClick(point);
            return true;
        }
        for (int i = map.markers.size() - 1; i >= 0; i--) {
            Marker m = map.markers.get(i);
            if (m.isVisible() && Math.hypot(sx(m.getPosition()) - e.getX(), sy(m.getPosition()) - e.getY()) < 24 * dp) {
                if (m.isInfoWindowShown() && map.infoWindowClickListener != null) map.infoWindowClickListener.onInfoWindowClick(m);
                else m.showInfoWindow();
                return true;
            }
        }
        for (Marker m : map.markers) if (m.isInfoWindowShown()) m.hideInfoWindow();
        if (map.mapClickListener != null) map.mapClickListener.onMapClick(point);
        return true;
    }
}
