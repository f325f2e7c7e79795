/*
 * Shows a map centred on the device's last known position with a fixed marker at
 * latMandello/lonMandello, and prints the distance between the two points in a text view.
 * onCreateView prepares the shared GblPref helpers, builds a GoogleApiClient and takes the child
 * SupportMapFragment. onStart connects the client when Play services are usable. onConnected then
 * reads the last fix into lat/lon and calls setUpMapIfNeeded, which draws the marker and the
 * distance and frames both points. onStop disconnects the client and onDestroyView removes the map
 * fragment.
 */
package com.welvara.multimediaplatform.v2.guzzi;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Point;
import android.location.Location;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.android.gms.appindexing.AppIndex;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.MarkerOptions;
import com.welvara.multimediaplatform.BlueDashMethod;
import com.welvara.multimediaplatform.Functions.CTimers;
import com.welvara.multimediaplatform.GblPref;
import com.welvara.multimediaplatform.PLog;
import com.welvara.multimediaplatform.R;
import com.welvara.multimediaplatform.Utils.DistanceCalculator;
import com.welvara.multimediaplatform.Utils.GPSTracker;
import com.welvara.multimediaplatform.Utils.Logger;

import java.util.Locale;

public class NestFragment extends Fragment implements GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener, View.OnClickListener
{
    /**
     * May still be null after onCreateView; setUpMapIfNeeded fetches it again and gives up quietly
     * if it is still null.
     */
    private GoogleMap mMap;

    private GoogleApiClient mGoogleApiClient;
    private LocationRequest mLocationRequest;

    private Location mGetLastLocation;
    /**
     * Written by onConnected just before setUpMapIfNeeded reads them; both stay 0 until a fix
     * arrives.
     */
    private double lat, lon;
    private Context mContext;
    private FragmentActivity mCtx;

    private View mRootView;
    private SupportMapFragment mapSuppFrag;

    /**
     * The marker, the distance text and the camera bounds are all measured against this fixed
     * pair.
     */
    private double latMandello = 45.914869;
    private double lonMandello = 9.323228;

    @Override
    public void onDestroyView()
    {
        super.onDestroyView();
        // Removes the map fragment once this view is torn down, so the next onCreateView does not
        // meet a stale one.
        killOldMap();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        mRootView = inflater.inflate(R.layout.fragment_nest, container, false);
        mRootView.findViewById(R.id.map_nest).setAlpha(0.5f);

        mCtx = getActivity();
        mContext = mCtx.getApplicationContext();

        // The GblPref helpers are shared, so each one is created only when no earlier screen has
        // made it.
        if (GblPref.gps == null) GblPref.gps = new GPSTracker(mCtx);

        if (GblPref.Bd == null) GblPref.Bd = new BlueDashMethod(mCtx);
        if (GblPref.Lg == null) GblPref.Lg = new Logger(mCtx);
        if (GblPref.Tmr == null) GblPref.Tmr = new CTimers(mCtx);

        GblPref.Tmr.setDash(null);
        // ReadPreferences below needs GblPref.preferences, so the default SharedPreferences are
        // attached when nothing else has done so.
        if (GblPref.preferences == null) {
            GblPref.preferences = PreferenceManager.getDefaultSharedPreferences(mCtx);
        }
        GblPref.ReadPreferences();
        GblPref.ACTIVITY_CALLER = 5;

        // The client reports back through this fragment's onConnected and onConnectionFailed, but
        // it is not connected until onStart.
        mGoogleApiClient = new GoogleApiClient.Builder(getContext())
                .addApi(LocationServices.API).addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this).addApi(AppIndex.API).build();

        mapSuppFrag = (SupportMapFragment) getChildFragmentManager().findFragmentById(R.id.map_nest);

        // The map can still be null here; setUpMapIfNeeded covers that case.
        mMap = mapSuppFrag.getMap();

        mapSuppFrag.onCreate(savedInstanceState);

        return mRootView;
    }

    @Override
    public void onStart() {
        super.onStart();

        // Without usable Play services the client is never connected, so neither onConnected nor
        // the map setup runs.
        if (checkPlayServices()) {
            try {
                mGoogleApiClient.connect();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onStop() {

        try {

            // Only a connected client is disconnected; any exception is printed and super.onStop
            // still runs.
            if (mGoogleApiClient.isConnected())
                mGoogleApiClient.disconnect();

        } catch (Exception e) {
            e.printStackTrace();
        }
        super.onStop();
    }

    @Override
    public void onConnectionFailed(ConnectionResult arg0) {
    }

    @Override
    public void onConnected(Bundle arg0)
    {

        if (mGoogleApiClient.isConnected())
        {
            try
            {

                // The map is drawn only if fine or coarse location is granted; with neither, the
                // method returns without touching the map.
                if ( ActivityCompat.checkSelfPermission( this.mCtx, Manifest.permission.ACCESS_FINE_LOCATION ) != PackageManager.PERMISSION_GRANTED &&
                        ActivityCompat.checkSelfPermission( this.mCtx, Manifest.permission.ACCESS_COARSE_LOCATION ) != PackageManager.PERMISSION_GRANTED) {

                    return;
                }

                mGetLastLocation = LocationServices.FusedLocationApi.getLastLocation(mGoogleApiClient);

                // When no last fix exists, the map setup is skipped.
                if (mGetLastLocation != null) {
                    lat = mGetLastLocation.getLatitude();
                    lon = mGetLastLocation.getLongitude();

                    setUpMapIfNeeded();
                }

            } catch (GooglePlayServicesNotAvailableException e) {
                PLog.i("MAP",  "MAPPA 2" + e.getMessage());
            }
        } // if

    } // onConnected()


    @Override
    public void onConnectionSuspended(int arg0) {
    }


    private void setUpMapIfNeeded() throws GooglePlayServicesNotAvailableException
    {

        // CameraUpdateFactory needs the maps library initialised, so this runs before any camera
        // update is built; the declared exception is logged by onConnected.
        MapsInitializer.initialize(mContext);

        if (mMap == null)
        {
            // Try to obtain the map from the SupportMapFragment.
            mapSuppFrag = ((SupportMapFragment) getChildFragmentManager().findFragmentById(R.id.map_nest));
            mMap = mapSuppFrag.getMap();
            if (mMap == null) return;
        }

        // The camera first jumps straight to the last fix at zoom 14; the animated bounds update
        // at the end then reframes the view.
        CameraUpdate update = CameraUpdateFactory
                .newLatLngZoom(new LatLng(lat, lon), 14);
        mMap.moveCamera(update);

        // CHECK FOR PERMISSION
        if (ActivityCompat.checkSelfPermission( this.mCtx, Manifest.permission.ACCESS_FINE_LOCATION ) != PackageManager.PERMISSION_GRANTED &&
                ActivityCompat.checkSelfPermission( this.mCtx, Manifest.permission.ACCESS_COARSE_LOCATION ) != PackageManager.PERMISSION_GRANTED) {

            return;
        }

        mMap.setMyLocationEnabled(true);

        //DRAWS THE LOCATION CENTER ON MAP
        mMap.addMarker(new MarkerOptions().position(new LatLng(latMandello, lonMandello)));
        TextView tv = null;
        tv = (TextView) mRootView.findViewById(R.id.tv_nest_center);
        // The number is shown unchanged; only the unit label and the decimal format follow
        // GblPref.UNITMEASURE. For dst = 3.456 the text is 3.46 MILE with the US locale, or 3,46
        // KM with the Italian locale, which uses a comma.
        double dst = DistanceCalculator.distance(lat, lon, latMandello, lonMandello);
        String dstString;
        if (GblPref.UNITMEASURE)
            dstString = String.format(Locale.US, "%.2f", dst) + " MILE";
        else
            dstString = String.format(Locale.ITALY, "%.2f", dst) + " KM";
        tv.setText(dstString);

        //ADJUST ZOOM
        LatLngBounds.Builder builder = new LatLngBounds.Builder();
        builder.include(new LatLng(latMandello, lonMandello));
        // This point is the last known fix, so the bounds stretch from there to the marker.
        builder.include(new LatLng(lat, lon));

        LatLngBounds bounds = builder.build();

        final Point point = new Point();
        // The whole display size stands in for the map's size, and 250 pixels of padding keep both
        // points away from the edges.
        mCtx.getWindowManager().getDefaultDisplay().getSize(point);


        CameraUpdate cu = CameraUpdateFactory.newLatLngBounds(bounds, point.x, point.y, 250);
        mMap.animateCamera(cu);

    } //setUpMapIfNeeded

    private boolean checkPlayServices() {
        int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(mCtx);
        // An unrecoverable error finishes the host activity, while a recoverable one only returns
        // false; in both cases the client stays unconnected.
        if (resultCode != ConnectionResult.SUCCESS) {
            if (!GooglePlayServicesUtil.isUserRecoverableError(resultCode)) {
                mCtx.finish();
            }
            return false;
        }
        return true;
    }


    @Override
    public void onClick(View v) {

    }

    private void killOldMap() {

        // Looks up the map fragment by id in the activity's fragment manager and commits its
        // removal when it is found; if it is absent, nothing happens.
        SupportMapFragment mapFragment= (SupportMapFragment) mCtx.getSupportFragmentManager().findFragmentById(R.id.map_nest);

        if (mapFragment != null) {
            FragmentTransaction ft = getFragmentManager().beginTransaction();
            ft.remove(mapFragment);
            ft.commit();

        }
    }
}
