/*
 * Shows a Google map centred on the device's last known position and offers three icons: open the
 * assistance screen, open the gas station screen, or jump to a stored parking position.
 * onCreateView sets up the shared GblPref objects, stores the map, context and fragment manager in
 * static fields and builds a Play services client. onStart connects that client, and onConnected
 * stores the last location in the static lat and lon before setUpMapIfNeeded moves the camera
 * there. The static helpers and the nested search task read and write that same static state, so
 * onCreateView must have run before any of them. The options menu swaps other screens into the
 * activity's container.
 */
package com.welvara.multimediaplatform.v2.guzzi;

import android.Manifest;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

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
import com.google.android.gms.maps.UiSettings;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.welvara.multimediaplatform.Ass_Activity;
import com.welvara.multimediaplatform.BlueDashMethod;
import com.welvara.multimediaplatform.Functions.CTimers;
import com.welvara.multimediaplatform.Gas_Activity;
import com.welvara.multimediaplatform.GblPref;
import com.welvara.multimediaplatform.PLog;
import com.welvara.multimediaplatform.R;
import com.welvara.multimediaplatform.Utils.DistanceCalculator;
import com.welvara.multimediaplatform.Utils.GPSTracker;
import com.welvara.multimediaplatform.Utils.Logger;
import com.welvara.multimediaplatform.Utils.Utils;
import com.welvara.multimediaplatform.XMLParser;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.ConcurrentModificationException;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Serves as its own Play services connection callback, location listener and click listener for
 * the three navigation icons, though only onConnected and onClick do more than log.
 */
public class MapFragment extends Fragment implements GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener, LocationListener, View.OnClickListener {


    private GoogleApiClient mGoogleApiClient;
    private LocationRequest mLocationRequest;
    private FragmentActivity mCtx;
    /**
     * Parallel lists: for one search result, the name, address, latitude and longitude are added
     * at the same index. They are cleared in doInBackground before onPostExecute adds the new
     * results.
     */
    private ArrayList<String> distributorsNames = new ArrayList<String>();
    private ArrayList<String> distributorsAddresses = new ArrayList<String>();
    private ArrayList<String> distributorsDistances = new ArrayList<String>();
    private ArrayList<Double> distributorsLats = new ArrayList<Double>();
    private ArrayList<Double> distributorsLongs = new ArrayList<Double>();
    /**
     * Tag of the last screen that inflateFragment put in the container. It is null until the first
     * replace and is reused when the current fragment has no tag.
     */
    private String tagSelected = null;

    LocationManager locationManager;
    private boolean gpsWasOff;
    Marker marker = null;
    /**
     * Marker ids of the latest search results, where index i matches result i.
     */
    String[] idMark = null;
    /**
     * Bounding box of the results in microdegrees. The extreme start values make the first result
     * set both its minimum and its maximum.
     */
    int minLatitude = Integer.MAX_VALUE;
    int maxLatitude = Integer.MIN_VALUE;
    int minLongitude = Integer.MAX_VALUE;
    int maxLongitude = Integer.MIN_VALUE;
    /**
     * Set to true once search results have been drawn and the camera moved to them.
     */
    boolean REDO_LOCATION = false;
    DistanceCalculator geocal;
    /**
     * Static so that the static helpers can draw on it. It is assigned in onCreateView and may be
     * null if no map was available.
     */
    static GoogleMap mMap;
    UiSettings MapSettings;
    View fragmentView;

    /**
     * Static references, filled in onCreateView, that setUpMapIfNeeded relies on.
     */
    static FragmentManager mapFrag;
    static SupportMapFragment mapSuppFrag;
    private static Context mContext;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.d("this", "sono qui onCreateView ");
        fragmentView = inflater.inflate(R.layout.fragment_mappa, container, false);
        mCtx = this.getActivity();
        // The application context is kept statically so that static methods can use it without a
        // fragment instance.
        mContext = mCtx.getApplicationContext();
        mapFrag = this.getFragmentManager();
        locationManager = (LocationManager) mContext.getSystemService(Context.LOCATION_SERVICE);
        // When the GPS provider is off the user is only prompted, and setup goes on either way.
        if (!locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
            showGPSDisabledAlertToUser();
        }


        // Each shared object is created only when absent, so instances made by another screen are
        // reused.
        if (GblPref.gps == null)
            GblPref.gps = new GPSTracker(mCtx);
        if (GblPref.Bd == null)
            GblPref.Bd = new BlueDashMethod(mCtx);
        if (GblPref.Lg == null)
            GblPref.Lg = new Logger(mCtx);
        if (GblPref.Tmr == null)
            GblPref.Tmr = new CTimers(mCtx);
        GblPref.Tmr.setDash(null);

        if (GblPref.preferences == null)
            GblPref.preferences = PreferenceManager.getDefaultSharedPreferences(mCtx);
        // Called after preferences is known to be non-null, because reading needs it.
        GblPref.ReadPreferences();


        // The same value is set again after search results are drawn.
        GblPref.ACTIVITY_CALLER = 5;


        // The connection is not opened here. onStart connects the client, and onConnected receives
        // this fragment as its callback.
        mGoogleApiClient = new GoogleApiClient.Builder(getContext())
                .addApi(LocationServices.API)
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this)
                .addApi(AppIndex.API).build();

        // The map fragment sits in this fragment's layout, so it is found through the child
        // fragment manager. Later code checks mMap for null.
        mapSuppFrag = (SupportMapFragment) getChildFragmentManager().findFragmentById(R.id.map);
        mMap = mapSuppFrag.getMap();
        mapSuppFrag.onCreate(savedInstanceState);


        ImageView intentGasStations = (ImageView) fragmentView.findViewById(R.id.iv_navi_dist);
        ImageView intentAss = (ImageView) fragmentView.findViewById(R.id.iv_navi_ass);
        ImageView intentPark = (ImageView) fragmentView.findViewById(R.id.iv_navi_park);

        intentGasStations.setOnClickListener(this);
        intentAss.setOnClickListener(this);
        intentPark.setOnClickListener(this);

        // Extras come from the host activity's intent. When "AUT" is true, the gas station screen
        // opens at once.
        Bundle b = this.getActivity().getIntent().getExtras();
        if(b != null) {
            boolean fromButton = b.getBoolean("AUT",false);
            String errore = b.getString("ERR","");
            if(fromButton)
                intentDist();
        }


        return fragmentView;

    }

    @Override
    public void onStart() {
        super.onStart();

        // The client connects only when Play services are usable, and checkPlayServices may finish
        // the host activity.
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
            // Exceptions here are only printed, so super.onStop always runs.
            if (mGoogleApiClient.isConnected()) {
                mGoogleApiClient.disconnect();
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
        super.onStop();
    }


    //Va alla mappa
    @Override
    public void onConnected(Bundle bundle) {
        // Connection callbacks can arrive late, so the client's state is checked again.
        if (mGoogleApiClient.isConnected()) {


            try {

                // Without fine or coarse location permission the method returns before reading a
                // location, and the camera is not moved.
                if (ActivityCompat.checkSelfPermission(mCtx, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(mCtx, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                    return;
                }
                // This is null when no fix exists. lat and lon then keep their earlier values,
                // which are 0.0 before any fix.
                mGetLastLocation = LocationServices.FusedLocationApi.getLastLocation(mGoogleApiClient);

                if(mGetLastLocation != null)
                {
                    lat = mGetLastLocation.getLatitude();
                    lon = mGetLastLocation.getLongitude();
                }

                // Uses the static lat and lon set just above.
                setUpMapIfNeeded();

            } catch (GooglePlayServicesNotAvailableException e) {

                PLog.i("MAP","MAPPA 2"+e.getMessage());

            }
        }
    }


    private static GoogleMap map;
    static Location mGetLastLocation;


    static double lat;
    static double lon;
    static double maxlat;
    static double maxlong;
    static double  maxdist;
    /**
     * Initialises the maps library, centres the camera on the static lat and lon at zoom 14 and,
     * with permission, turns on the my-location layer. With no fix yet, lat and lon are 0.0 and
     * the camera goes to 0,0.
     */
    private static void setUpMapIfNeeded() throws GooglePlayServicesNotAvailableException {

        MapsInitializer.initialize(mContext);

        if (mMap == null) {

            mapSuppFrag = (SupportMapFragment) mapFrag.findFragmentById(R.id.map);
        }
        // Nothing below can run without a map, so the method returns here.
        if (mMap == null) return;



        CameraUpdate center=
                CameraUpdateFactory.newLatLngZoom(new LatLng(lat,
                        lon), 14);

        mMap.moveCamera(center);

        // setMyLocationEnabled needs a location permission, so without one the method stops after
        // moving the camera.
        if (ActivityCompat.checkSelfPermission(mContext, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(mContext, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {

            return;
        }
        mMap.setMyLocationEnabled(true);


        // The position marker is added only for a real fix, not for the default coordinates.
        if(mGetLastLocation != null)
            mMap.addMarker(new MarkerOptions().position(new LatLng(lat, lon)));


    }

    /**
     * Returns true only on SUCCESS. On an error the user can recover from, it returns false
     * without any dialog; on any other error it also finishes the host activity.
     */
    private boolean checkPlayServices() {
        int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(mCtx);

        if (resultCode != ConnectionResult.SUCCESS) {
            if (!GooglePlayServicesUtil.isUserRecoverableError(resultCode)) {
                mCtx.finish();
            }
            return false;
        }
        return true;
    }

    /**
     * Sends the global coordinates as strings with CHECK set to false and waits for a result with
     * request code 0.
     */
    private void intentAss()
    {
        Intent intent = new Intent(mContext, Ass_Activity.class);
        intent.putExtra("LAT",String.valueOf(GblPref.LATITUDINE));
        intent.putExtra("LNG",String.valueOf(GblPref.LONGITUDINE));
        intent.putExtra("CHECK",false);
        startActivityForResult(intent, 0);
    }

    /**
     * Same extras and request code as intentAss, but it opens the gas station activity and uses
     * the activity as context.
     */
    private void intentDist()
    {
        Log.d("this", "sono qui intentDist ");
        Intent intent = new Intent(mCtx, Gas_Activity.class);
        intent.putExtra("LAT",String.valueOf(GblPref.LATITUDINE));
        intent.putExtra("LNG",String.valueOf(GblPref.LONGITUDINE));
        intent.putExtra("CHECK",false);
        startActivityForResult(intent, 0);
    }


    @Override
    public void onClick(View v) {
        // Each case matches one of the three icons registered in onCreateView.
        switch (v.getId()) {
            case R.id.iv_navi_ass: {
                intentAss();
                break;
            }
            case R.id.iv_navi_dist: {
                intentDist();
                break;
            }
            case R.id.iv_navi_park: {
                double parkLat = GblPref.FINDMYBIKE_LAT;
                double parkLon = GblPref.FINDMYBIKE_LON;

                // Without a fix, detaching and re-attaching rebuilds this fragment's view so that
                // the location lookup runs again. The camera is not moved.
                if (mGetLastLocation == null)
                {
                    getFragmentManager().beginTransaction().detach(this).attach(this).commit();
                    break;
                }
                // 0,0 means no parking position is stored, so the current fix is used. For
                // example, stored 0,0 and a fix at 45.1,9.2 put the marker at 45.1,9.2.
                if(parkLat == 0 && parkLon == 0)
                {
                    parkLat = mGetLastLocation.getLatitude();
                    parkLon = mGetLastLocation.getLongitude();
                }
                // Animates to zoom 15, one step closer than the startup view, and adds a titled
                // marker there.
                if ( mMap != null )
                {
                    CameraUpdate center=
                            CameraUpdateFactory.newLatLngZoom(new LatLng(parkLat,
                                    parkLon), 15);

                    mMap.animateCamera(center);
                    mMap.addMarker(new MarkerOptions()
                            .position(new LatLng(parkLat, parkLon))
                            .title(this.getResources().getString(R.string.VCHERE)));
                }


                break;
            }

        }
    }

    /**
     * A failed connection is only logged; no resolution is tried and the map keeps its current
     * state.
     */
    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {
        Log.d("this", "sono qui onConnectionFailed ");
    }

    @Override
    public void onConnectionSuspended(int i) {

    }


    /**
     * Looks up the map fragment through the activity's fragment manager and removes it through
     * this fragment's manager.
     */
    private void killOldMap() {
        SupportMapFragment fragment = (SupportMapFragment) getActivity().getSupportFragmentManager()
                .findFragmentById(R.id.map);
        if (fragment != null)
            getFragmentManager().beginTransaction().remove(fragment).commit();
    }

    /**
     * Clears every marker, including the position marker, then redraws the position through
     * setUpMapIfNeeded. It does nothing when GasValori is null, and mMap must already be set.
     */
    static void clearDistributorsMap() throws GooglePlayServicesNotAvailableException {
        if (GblPref.GasValori != null)
        {
            mMap.clear();
            setUpMapIfNeeded();
        }
    }

    /**
     * Redraws the map from GblPref.GasValori. Each row gives the title at 0, the snippet at 1, and
     * latitude and longitude as decimal strings at 2 and 3; a value parseDouble can't read throws
     * NumberFormatException.
     */
    static void setDistributorMap() throws GooglePlayServicesNotAvailableException {

        mMap.clear();
        setUpMapIfNeeded();
        if (GblPref.GasValori != null) {
            for (int i = 0; i < GblPref.GasValori.length; i++) {
                String[] Ris = GblPref.GasValori[i];
                mMap.addMarker(new MarkerOptions()
                        .position(new LatLng(Double.parseDouble(Ris[2]), Double.parseDouble(Ris[3])))
                        .title(Ris[0])
                        .snippet(Ris[1])
                        .icon(BitmapDescriptorFactory
                                .fromResource(R.drawable.gas_station)));

            }


            // Replaces any earlier info window listener on the shared map, so tapping any marker's
            // window starts navigation.
            mMap.setOnInfoWindowClickListener(new GoogleMap.OnInfoWindowClickListener() {
                @Override
                public void onInfoWindowClick(Marker marker) {

                    // A marker at 45.1,9.2 gives "google.navigation:q=45.1,9.2".
                    String uri = "google.navigation:q=" + marker.getPosition().latitude + "," + marker.getPosition().longitude;
                    Intent i = new Intent(android.content.Intent.ACTION_VIEW, Uri.parse(uri));
                    mContext.startActivity(i);
                }
            });

        }
    }

    // Searches gas stations around the given position and shows them on the map
    private void sendPostRequestAJAXAPI(final double latitude, final double longitude, final Context context) {

        // The network loop runs off the UI thread. It returns an empty message on success or the
        // exception text, and onPostExecute parses the kept results on the UI thread.
        class SendPostReqAJAXAPIAsyncTask extends AsyncTask<String, Void, String> {
            String msg = "";
            double lati = 0;
            double longi = 0;
            /**
             * Holds the result nodes of the last request the loop made; onPostExecute reads them.
             */
            NodeList Resultnd = null;
            XMLParser parser = null;
            @Override
            protected String doInBackground(final String... params) {


                try {

                    // Reset before each search so that the farthest result is found anew.
                    maxdist = 0;
                    int cont = 1;
                    // search radius in km, widened until enough results are found
                    int radiusKm = 2;

                        // Widens the radius by 1 km per request until at least GblPref.COUNTGAS
                        // results come back or 20 km has been tried. For example, with COUNTGAS at
                        // 5, 3 results at 2 km lead to a retry at 3 km. At most 19 requests are
                        // made, for radii 2 to 20.
                        while (cont != 0) {

                            // The service takes the radius in metres, so 2 km is sent as 2000.
                            String dst = "https://maps.googleapis.com/maps/api/place/search/xml?location=" + String.valueOf(latitude) + "," + String.valueOf(longitude) + "&radius="
                                    + String.valueOf((radiusKm * 1000)) + "&types=gas_station&sensor=false&key=" + GblPref.APIKeyBrowser;

                            URL ur = new URL(dst);
                            URLConnection con = ur.openConnection();
                            con.addRequestProperty("Referer", "");
                            BufferedReader in = new BufferedReader(
                                    new InputStreamReader(con.getInputStream()));
                            String decodedString = "";
                            StringBuilder sb = new StringBuilder();
                            // readLine drops line breaks, so the XML is joined into one string
                            // before parsing.
                            while ((decodedString = in.readLine()) != null) {
                                sb.append(decodedString);
                            }
                            String htmlcontainingdata = sb.toString();
                            parser = new XMLParser();
                            // Result nodes are read from the first PlaceSearchResponse element of
                            // the reply.
                            NodeList nl = ((Element) parser.getDomElement(htmlcontainingdata).getElementsByTagName("PlaceSearchResponse").item(0)).getElementsByTagName("result");


                            Resultnd = nl;
                            if(Resultnd.getLength()<GblPref.COUNTGAS)
                            {
                                cont = 1;
                            }
                            else
                                cont = 0;
                            radiusKm++;
                            if(radiusKm > 20 )
                            {
                                cont = 0;

                            }
                            // The loop also stops when the task is cancelled, keeping the last
                            // results it got.
                            if ( isCancelled())
                                break;
                        }

                        // The old lists are emptied here so that onPostExecute adds only this
                        // search's results.
                        if(distributorsNames.size()>0)
                            distributorsNames.clear();
                        if(distributorsAddresses.size()>0)
                            distributorsAddresses.clear();
                        if(distributorsDistances.size()>0)
                            distributorsDistances.clear();
                        if(distributorsLats.size()>0)
                            distributorsLats.clear();
                        if(distributorsLongs.size()>0)
                            distributorsLongs.clear();



                } catch (IOException e) {

                    // The message becomes the task result, and onPostExecute reports it through
                    // Utils.SetError.
                    msg = e.getMessage();

                } catch (ConcurrentModificationException r) {
                    msg = r.getMessage();
                }
                return msg;
            }

            @Override
            protected void onPostExecute(String s) {
                super.onPostExecute(s);
                try {
                    // An empty result means the search succeeded. Any other text is thrown and
                    // then reported by the catch below.
                    if (s == "") {
                        String name = "";
                        String vicinity = "";
                        String latitude = "0";
                        String longitude = "0";
                        Element e = null;
                        Element locatns = null;
                        LatLngBounds.Builder builder = new LatLngBounds.Builder();

                        // One id slot for each result, filled at the same index in the loop.
                        idMark = new String[Resultnd.getLength()];
                        for (int i = 0; i < Resultnd.getLength(); i++) {
                            e = (Element) Resultnd.item(i);
                            name = parser.getValue(e, "name");
                            vicinity = parser.getValue(e, "vicinity");
                            // Each result holds its coordinates under geometry and then location.
                            locatns = (Element) ((Element) e.getElementsByTagName("geometry").item(0)).getElementsByTagName("location").item(0);
                            latitude = parser.getValue(locatns, "lat");
                            longitude = parser.getValue(locatns, "lng");
                            lati = Double.valueOf(latitude);
                            longi = Double.valueOf(longitude);
                            distributorsNames.add(name);
                            distributorsAddresses.add(vicinity);
                            distributorsLats.add(lati);
                            distributorsLongs.add(longi);
                            // Distance from the global position to this station, computed on float
                            // coordinates.
                            double dista = geocal.CalculationByDistance((float) GblPref.LATITUDINE, (float) GblPref.LONGITUDINE, (float) lati, (float) longi);

                            // Tracks the farthest station and its coordinates in the static
                            // fields.
                            if (maxdist < dista) {
                                maxdist = dista;
                                maxlat = lati;
                                maxlong = longi;
                            }

                            String distanceKmText = String.valueOf(dista / 1000);

                            // Cuts the text to four characters without rounding: 1234.5 gives
                            // "1.2345", then "1.23", and 12345 gives "12.345", then "12.3".
                            String dist2Decimals = distanceKmText.substring(0, Math.min(4, distanceKmText.length()));

                            // The int cast truncates toward zero, so 45.1234567 becomes 45123456.
                            int latE6 = (int) (lati * 1E6);// our coordinates converted to integers
                            int lonE6 = (int) (longi * 1E6);
                            maxLatitude = Math.max(latE6, maxLatitude);
                            minLatitude = Math.min(latE6, minLatitude);
                            maxLongitude = Math.max(lonE6, maxLongitude);
                            minLongitude = Math.min(lonE6, minLongitude);


                            // The last known location of the best enabled provider is read again
                            // for each result, and a "Start" marker is added when one exists.
                            LocationManager locationManager = (LocationManager)
                                    mCtx.getSystemService(Context.LOCATION_SERVICE);
                            Criteria criteria = new Criteria();
                            String bestProvider = locationManager.getBestProvider(criteria, true);
                            // Without permission this returns from onPostExecute partway through
                            // the loop, so the camera does not move.
                            if (ActivityCompat.checkSelfPermission(mCtx, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(mCtx, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {

                                return;
                            }

                            Location locations = locationManager.getLastKnownLocation(bestProvider);
                            if (locations != null) {
                                double latitudes = locations.getLatitude();
                                double longitudes = locations.getLongitude();
                                LatLng markerLocations = new LatLng(latitudes, longitudes);
                                mMap.addMarker(new MarkerOptions()
                                        .position(markerLocations)
                                        .title("Start"));
                            }
                            marker = mMap.addMarker(new MarkerOptions()
                                    .position(
                                            new LatLng(lati, longi))
                                    .title(name)
                                    .snippet(vicinity)
                                    .icon(BitmapDescriptorFactory
                                            .fromResource(R.drawable.gas_station)));

                            // The marker id is stored at the same index as its result.
                            idMark[i] = marker.getId();

                            // Only station positions go into the bounds, not the "Start" marker.
                            builder.include(marker.getPosition());
                        }

                        // With zero results, build() throws IllegalStateException, which the catch
                        // below reports.
                        LatLngBounds bounds = builder.build();
                        // Padding is about five percent of GblPref.DSP_HEIGHT; a height of 2000
                        // gives 2000 / 100 * 5 = 100 pixels.
                        int padding = (int) Math.ceil((GblPref.DSP_HEIGHT /100) * 5); // offset from edges of the map in pixels
                        CameraUpdate cu = CameraUpdateFactory.newLatLngBounds(bounds, padding);
                        // Any my-location change listener is cleared before the camera animates to
                        // the results.
                        mMap.setOnMyLocationChangeListener(null);
                        mMap.animateCamera(cu);
                        REDO_LOCATION = true;
                        GblPref.ACTIVITY_CALLER = 5;
                        this.cancel(true);
                    } else {

                        throw new Exception(s);

                    }

                } catch (Exception e) {
                    // Every failure, including a non-empty task result, ends up as a message
                    // passed to Utils.SetError.
                    Utils.SetError(e.getMessage(), mCtx);
                }

            }

        }
        // The argument is not read by doInBackground; the coordinates come from the enclosing
        // method.
        new SendPostReqAJAXAPIAsyncTask().execute("");
    }

    /**
     * The LocationListener callbacks only log and do not change any state.
     */
    @Override
    public void onLocationChanged(Location location) {
        Log.d("this", "sono qui onLocationChanged ");

    }

    @Override
    public void onStatusChanged(String s, int i, Bundle bundle) {
        Log.d("this", "sono qui onStatusChanged ");
    }

    @Override
    public void onProviderEnabled(String s) {
        Log.d("this", "sono qui onProviderEnabled ");
    }

    @Override
    public void onProviderDisabled(String s) {
        Log.d("this", "sono qui onProviderDisabled ");
    }

    /**
     * The dialog can't be dismissed by pressing back. The positive button opens the system
     * location settings, and the negative one just closes the dialog.
     */
    private void showGPSDisabledAlertToUser(){
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(mCtx);
        alertDialogBuilder.setMessage("GPS is disabled in your device. Would you like to enable it?")
                .setCancelable(false)
                .setPositiveButton("Goto Settings Page To Enable GPS",
                        new DialogInterface.OnClickListener(){
                            public void onClick(DialogInterface dialog, int id){
                                Intent callGPSSettingIntent = new Intent(
                                        android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                                startActivity(callGPSSettingIntent);
                            }
                        });
        alertDialogBuilder.setNegativeButton("Cancel",
                new DialogInterface.OnClickListener(){
                    public void onClick(DialogInterface dialog, int id){
                        dialog.cancel();
                    }
                });
        AlertDialog alert = alertDialogBuilder.create();
        alert.show();
    }

    /**
     * Removes the fragment found under the map id from the fragment manager, if there is one, then
     * asks for garbage collection.
     */
    @Override
    public void onDestroyView(){
        super.onDestroyView();
        Log.d("this", "sono qui onDestroyView ");

        Fragment simpleFrag = (MapFragment) getFragmentManager()
                .findFragmentById(R.id.map);
        if (simpleFrag != null)
            getFragmentManager().beginTransaction().remove(simpleFrag)
                    .commit();
        System.gc();

    }

    /**
     * Picks a screen for the chosen menu item. An id it doesn't know leaves f null, and
     * inflateFragment then does nothing. Returning false leaves the event unconsumed.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Fragment f = null;
        //create a pointer to the item items
        int id_pref = item.getItemId();

        if (id_pref == R.id.i_settings) {
            f = new PrefFragment();
        } else if (id_pref == R.id.i_legal_notes) {
            f = new LegalFragment();
        } else if (id_pref == R.id.i_app_guide) {
            Bundle bundle = new Bundle();
            // The manual file follows the language string resource, with English as the default
            // when it is neither "it" nor "fr".
            String mLang = "manuale_eng.pdf";
            if (getResources().getString(R.string.lang).equals("it")) {
                mLang = "manuale_ita.pdf";
            }else  if (getResources().getString(R.string.lang).equals("fr")){
                mLang = "app_manual_fr.pdf";

            }
            bundle.putString("file", mLang);
            f = new AppGuideFragment();
            f.setArguments(bundle);
        }

        // The item id plus 100 becomes the fragment tag, so an id of 7 gives tag "107".
        id_pref += 100;
        inflateFragment(f, id_pref);


        return false;
    }

    /*
    This method shows the given fragment of the selected menu item in container
    */
    public void inflateFragment(Fragment f, int id_pref) {

        // A null fragment means no screen was chosen, and nothing happens.
        if (f != null) {
            String selectedTag = "";

                /* get the SupportFragManager in order to show right Fragment with transaction */
            FragmentManager fm = getActivity().getSupportFragmentManager();
            // selectedTag stays "" when the container is empty, which differs from any tag, so a
            // replace follows.
            Fragment fragment = fm.findFragmentById(R.id.container);
            if (fragment != null)
                selectedTag = fragment.getTag();
                /*
                If the stored Fragment isn't the same as the one
                selected, then make replace transaction and set
                the TAG of Fragment.
                In that case we also put this transaction on Backstack.
                */
            if (selectedTag != null) {

                // Replaces only when another screen is showing, so choosing the same item twice
                // does not stack a copy. Each replace adds a back stack entry.
                if (!selectedTag.equals(String.valueOf(id_pref))) {
                    tagSelected = String.valueOf(id_pref);
                    fm.beginTransaction()
                            .replace(R.id.container, f, tagSelected)
                            .addToBackStack(null)
                            .commit();
                }
            } else {
                /* if the current fragment has no TAG, replace it using the stored TAG */
                fm.beginTransaction()
                        .replace(R.id.container, f, tagSelected)
                        .addToBackStack(null)
                        .commit();
            }
        }
    }
}
