package com.welvara.multimediaplatform.Utils;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;

/**
 * The phone's position. Built on the UI thread, where it asks GPS and network for updates; then
 * polled every second from a timer thread, so no member needs a Looper or throws (a missing
 * permission or provider only means no fix).
 */
public class GPSTracker implements LocationListener {

    private LocationManager locationManager;
    private volatile Location location;

    public GPSTracker(Context context) {
        locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        if (locationManager == null || Looper.myLooper() == null)
            return;
        for (String provider : new String[]{LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER}) {
            try {
                if (locationManager.isProviderEnabled(provider))
                    locationManager.requestLocationUpdates(provider, 1000, 0, this);
            } catch (RuntimeException e) {
                // no permission or no such provider: no updates from it
            }
        }
    }

    /** True when a provider is on and a position is known. */
    public boolean canGetLocation() {
        return getLocation() != null;
    }

    /** The newest fix: the last update, or else the providers' last known position. */
    public Location getLocation() {
        if (locationManager == null)
            return null;
        try {
            for (String provider : new String[]{LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER}) {
                if (!locationManager.isProviderEnabled(provider))
                    continue;
                Location last = locationManager.getLastKnownLocation(provider);
                if (last != null && (location == null || last.getTime() > location.getTime()))
                    location = last;
            }
        } catch (RuntimeException e) {
            // no permission: keep what the updates gave
        }
        return location;
    }

    public double getLatitude() {
        Location l = location;
        return l == null ? 0 : l.getLatitude();
    }

    public double getLongitude() {
        Location l = location;
        return l == null ? 0 : l.getLongitude();
    }

    @Override
    public void onLocationChanged(Location l) {
        location = l;
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
    }

    @Override
    public void onProviderEnabled(String provider) {
    }

    @Override
    public void onProviderDisabled(String provider) {
    }
}
