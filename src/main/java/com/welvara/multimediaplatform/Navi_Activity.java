/*
 * Shows a full-screen Google map around the position held in GblPref.LATITUDINE and
 * GblPref.LONGITUDINE, and draws three kinds of points on it: assistance points from the app's web
 * service, gas stations from a places search, and a saved vehicle position. Buttons open
 * Ass_Activity or Gas_Activity for a result, and the result codes they return start the matching
 * reload in onActivityResult. The park button toggles the vehicle view. The reloads clear the map
 * through displayUserPosition before new markers are added. The two network loads run in
 * AsyncTasks: their background parts fill shared fields such as Valori, the distributor lists and
 * maxdist, and the map calls run on the UI thread. The map, its view and the running activity are
 * kept in static fields so the static ThreadUI_PosMap can move the camera, and onDestroy releases
 * them.
 */
package com.welvara.multimediaplatform;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.TextView;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.UiSettings;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.GroundOverlayOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.welvara.multimediaplatform.Functions.CTimers;
import com.welvara.multimediaplatform.Utils.DistanceCalculator;
import com.welvara.multimediaplatform.Utils.Utils;
import com.welvara.multimediaplatform.v2.guzzi.MainActivity;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.ConcurrentModificationException;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Most state is per instance, but the map, the map view, the context and the farthest-point values
 * are static so that the static helpers and the static nested runnable can reach them without an
 * instance.
 */
public class Navi_Activity extends FragmentActivity implements GoogleMap.OnCameraChangeListener {
    static TextView tv1;
    /**
     * Shared by every instance of the screen; the redraw paths clear it before they draw.
     */
    static List<Marker> overlaylist = new ArrayList<>();
    static Drawable gasStationIcon;
    UiSettings MapSettings;
    private static GoogleMap googleMap;
    private static MapView map;
    LatLng TouchedPoint;
    int x, y;
    DistanceCalculator geocal;
    long start, stop;
    Geocoder geocoder;
    LocationListener locationListener;
    CountDownTimer locationtimer;
    /**
     * The bounds are kept in millionths of a degree, so 45.123456 becomes 45123456. Starting at
     * the int extremes lets the first point set both the minimum and the maximum. Both loaders
     * widen the bounds and neither resets them.
     */
    int minLatitude = Integer.MAX_VALUE;
    int maxLatitude = Integer.MIN_VALUE;
    int minLongitude = Integer.MAX_VALUE;
    int maxLongitude = Integer.MIN_VALUE;
    boolean clear = false;
    /**
     * Vehicle view toggle: set true when the park button first shows the vehicle and false when a
     * second press hides it.
     */
    boolean SHOWME = false;
    int longi = 0;
    private boolean FROMCHECK = false;
    MapOverlay mapOverlay = new MapOverlay();
    private int selectedIndex = -1;
    /**
     * Farthest point from the user found by the latest load, with its coordinates. Each load
     * resets maxdist to 0 before it scans.
     */
    static double maxdist, maxlat, maxlong;
    /**
     * The running instance. onCreate sets it, and onDestroy clears it only if it still points at
     * the instance being destroyed.
     */
    static Context ctx;
    private View popUp = null;
    /**
     * Set to "ASS_ACTIVITY", "GAS_ACTIVITY" or "PARK_ACTIVITY" by the button that was pressed
     * last.
     */
    private String selectedKind = null;
    /**
     * Parallel lists filled by the places search: entry i of each list describes the same station.
     */
    private ArrayList<String> distributorsNames = new ArrayList<>();
    private ArrayList<String> distributorsAddresses = new ArrayList<>();
    private ArrayList<String> distributorsDistances = new ArrayList<>();
    private ArrayList<Double> distributorsLats = new ArrayList<>();
    private ArrayList<Double> distributorsLongs = new ArrayList<>();
    /**
     * One row per marker element from the web service, with 12 columns: 0 name, 1 address, 2 city,
     * 3 tel, 4 email, 5 lat, 6 lng, 7 to 10 the brand attributes, 11 distance. It is written in
     * doInBackground and read in onPostExecute, which AsyncTask runs after the background part has
     * finished.
     */
    private String[][] Valori = null;
    /**
     * Saved vehicle coordinates as the strings stored in preferences, or "NO" when none has been
     * saved.
     */
    private String findMyBikeLat = null;
    private String findMyBikeLong = null;
    boolean isFindMyBikeEnabled = false;
    /**
     * Marker ids by row index. Gestione_Overlay resizes it to one slot per row.
     */
    String[] idMark = new String[1];
    Marker marker = null;

//===========Runnable Thread_UpdatePos==========================================================
    private static class MyRunnableMap implements Runnable {
        private final double lat;
        private final double lng;

        MyRunnableMap(double vla, double vlo) {
            lat = vla;
            lng = vlo;
        }//CostruttoreClasse

        @Override
        public void run() {
            // The Location only carries the coordinates to UpdatePosition. The null check below
            // covers a runnable posted before onDestroy that runs after onDestroy has cleared
            // googleMap.
            Location res = new Location("");

            res.setLatitude(lat);
            res.setLongitude(lng);
            //aggiorna mappa
            if (googleMap != null)
                UpdatePosition(res);
        }
    }//Run

    //===========UPDATE_POSITION==========================================================
    public static void UpdatePosition(Location newlocation) {
        // Moves the camera without animation and keeps the current zoom. googleMap must be
        // non-null: the runnable checks this, and a direct caller has to make sure of it.
        LatLng newLatLng = new LatLng(newlocation.getLatitude(), newlocation.getLongitude());  // creates coordinate with new location
        googleMap.moveCamera(CameraUpdateFactory.newLatLng(newLatLng));  //make camera follow the user
    }

    //===========Thread_UI_Position==========================================================
    public static void ThreadUI_PosMap(double vla, double vlo) {

        MyRunnableMap runnable;
        {
            runnable = new MyRunnableMap(vla, vlo);
        }
        // Map calls have to run on the main thread, so the update is posted there. Before onCreate
        // has set ctx, or after onDestroy has cleared it, the call does nothing.
        if (ctx != null)
            ((Activity) ctx).runOnUiThread(runnable);  //UI Thread


    }

    //============================================================================================
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // requestWindowFeature has to be called before setContentView, otherwise Android throws.
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.ly_navi);
        // The map fills the screen behind the bars of ly_navi.
        map = new MapView(this);
        // A MapView needs its host's lifecycle forwarded: onCreate here, and onResume, onPause and
        // onDestroy in the matching methods below.
        map.onCreate(savedInstanceState);
        ((ViewGroup) findViewById(R.id.Root)).addView(map, 0, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        // googleMap is static, so from here on the static helpers draw on this screen's map.
        googleMap = map.getMap();
        Log.d("this", "sono qui: NAVI ACTIVITY 10");

        ctx = this;
        geocal = new DistanceCalculator(6371000);
        GblPref.ACTIVITY_CALLER = 5;
        Utils.SetFontBar(R.id.main_men, this);
        // The caller is expected to pass CHECK, and LAT and LNG as strings when CHECK is true.
        Bundle extras = getIntent().getExtras();
        FROMCHECK = extras.getBoolean("CHECK");
        selectedKind = null;
        // Loads the stored vehicle coordinates before any button can use them.
        initializeFindMyBike();

        // If neither location permission is granted, onCreate stops here: the map keeps its
        // default UI settings and no server request is sent.
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            return;
        }else{
                googleMap.setMyLocationEnabled(true);
                MapSettings = googleMap.getUiSettings();
                MapSettings.setZoomControlsEnabled(false);//Disable zoom buttons on map
                MapSettings.setMyLocationButtonEnabled(false); // Hide the My Location button
                MapSettings.setAllGesturesEnabled(true);
                MapSettings.setCompassEnabled(true);

                // Sets the first zoom level. UpdatePosition later moves the camera without
                // changing it.
                googleMap.moveCamera(CameraUpdateFactory.zoomTo(15));

                // With CHECK true the assistance points near the passed position are loaded at
                // once, for example from a URL ending in "?lat=45.1&lng=9.2".
                if (FROMCHECK == true) // Load map from server
                    sendPostRequest(GblPref.WebServiceURL + "?" + "lat=" + extras.getString("LAT") + "&" + "lng=" + extras.getString("LNG"), this);
        }
    }

    // Unbind View Drawable and Fire GC
    // Activity Level
    //============================================================================================
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (ctx == this) { // Release the shared references held for this screen
            map.onDestroy();
            ctx = null;
            map = null;
            googleMap = null;
        }
        // Runs after the map has been released. It also removes the map view that onCreate
        // inserted at index 0 of Root.
        unbindDrawables(findViewById(R.id.Root)); // Unbind Layout Bitmap
        System.gc();
    } // onDestroy

    //============================================================================================
    private void unbindDrawables(View view) {
        // Detaching the background callback stops the drawable from holding on to its view.
        // Children are visited depth-first, before removeAllViews drops them.
        if (view.getBackground() != null) {
            view.getBackground().setCallback(null);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                unbindDrawables(((ViewGroup) view).getChildAt(i));
            }
            ((ViewGroup) view).removeAllViews();
        }
    }

//=======================================================
//** UTILS
//=======================================================

    //=======================================================
    @Override
    public void onCameraChange(CameraPosition cameraPosition) {
        // Zoom to 16 when the camera changes
        googleMap.animateCamera(CameraUpdateFactory.zoomTo(16));
        // Each call animates the camera to zoom 16 and registers this activity as the camera
        // listener again.
        googleMap.setOnCameraChangeListener(this);
    }

    //=======================================================
    public boolean isOnline() {
        // True only when active network info exists and it is both connected and available. A
        // missing service or any exception gives false.
        boolean ret;
        try {
            ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo netInfo = cm.getActiveNetworkInfo();
            if (netInfo == null) return false; // Return false if fails
            if (netInfo.isConnected()) ret = netInfo.isAvailable();
            else {
                return false;
            }
        } catch (Exception pex) {
            ret = false;
        }
        return ret;
    }

//============================================================================================
    public com.google.android.gms.maps.MapView getMapView() {
        // Returns the static view, which is null once onDestroy has run.
        return map;
    }

//=======================================================
//** ASS
//=======================================================

    //======================================================
    public void AssClick(View z) {
        double buff_lat, buff_lng;

        try {
            // Nothing happens while GblPref.ENABLE is false. Any exception is swallowed, with no
            // message.
            if (GblPref.ENABLE) {
                selectedKind = "ASS_ACTIVITY";
                buff_lat = GblPref.LATITUDINE; // Create a local buffer to avoid
                buff_lng = GblPref.LONGITUDINE; // Synchro Error Latidude and Longitude
                // A zero in either coordinate counts as no position yet and shows a connection
                // error instead. The single & evaluates both sides.
                if ((GblPref.LATITUDINE != 0) & (GblPref.LONGITUDINE != 0)) {
                    Intent intent = new Intent(this.getApplicationContext(), Ass_Activity.class);
                    // The coordinates travel as strings, so 45.5 becomes "45.5".
                    intent.putExtra("LAT", String.valueOf(buff_lat));
                    intent.putExtra("LNG", String.valueOf(buff_lng));
                    intent.putExtra("CHECK", false);
                    // The code returned by the child screen drives onActivityResult: 1001 reloads gas
                    // stations, 1000 reloads assistance points and 12 goes to the main menu.
                    this.startActivityForResult(intent, 2);
                } else Utils.SetError(Utils.Lang(R.string.lb_err_connection2, this), this);
            }
        } catch (Exception ex) {
        }
    }

    //===========================================================
    private void sendPostRequest(final String URL, final Context Context) {
        // Posts the user and pswd form fields from GblPref to URL and parses the XML reply into
        // Valori. The background result is an error text, and it stays empty when the request
        // succeeds.
        PLog.i("AAA", "CCC");
        //inner class of async task
        class SendPostReqAsyncTask extends AsyncTask<String, Void, String> {
            /**
             * Starts empty and is returned unchanged on success, which Gestione_Overlay and
             * ControlErrori read as no error.
             */
            String msg = "";
            private String Result = new String();

            @Override
            protected String doInBackground(String... params) {
                try {
                    List<NameValuePair> nvps = new ArrayList<NameValuePair>();
                    nvps.add(new BasicNameValuePair("user", GblPref.Username));
                    nvps.add(new BasicNameValuePair("pswd", GblPref.Password));

                    //http
                    DefaultHttpClient client = new DefaultHttpClient();
                    // The finally block shuts down the client's connection manager after the body
                    // has been read, and also when the request fails.
                    try {
                    HttpPost post = new HttpPost(URL);
                    client.getCredentialsProvider().setCredentials(
                            AuthScope.ANY,
                            new UsernamePasswordCredentials("YOUR_USERNAME", "YOUR_PASSWORD")
                    );
                    post.setEntity(new UrlEncodedFormEntity(nvps));
                    HttpResponse response = client.execute(post); //Eseguo la post

                    response.getEntity(); //Leggo il post

                    if (response != null) {
                        // The whole body is read into a string before the finally block shuts the
                        // client down.
                        Result = EntityUtils.toString(response.getEntity()); //
                        PLog.e("TEST", Result);

                    }
                    } finally {
                        client.getConnectionManager().shutdown();
                    }
                    //Qui faccio il parsing di result

                    XMLParser parser = new XMLParser();
                    Document doc = parser.getDomElement(Result);


                    // Each marker element becomes one row of Valori, with its attributes looked up
                    // by name.
                    NodeList nl = doc.getElementsByTagName("marker");//marker prende il donomelement

                    Valori = new String[nl.getLength()][12]; //matrice di stringhe
                    for (int i = 0; i < nl.getLength(); i++) {
                        Element e = (Element) nl.item(i);
                        String name = parser.getAttributeValue(e, "name");
                        String address = parser.getAttributeValue(e, "address");
                        String city = parser.getAttributeValue(e, "city");
                        String tel = parser.getAttributeValue(e, "tel");
                        String email = parser.getAttributeValue(e, "email");
                        String lat = parser.getAttributeValue(e, "lat");
                        String lng = parser.getAttributeValue(e, "lng");
                        String brand = parser.getAttributeValue(e, "brand");
                        String brand2 = parser.getAttributeValue(e, "brand_2");
                        String brand3 = parser.getAttributeValue(e, "brand_3");
                        String brand4 = parser.getAttributeValue(e, "brand_4");
                        String distance = parser.getAttributeValue(e, "distance");
                        Valori[i][0] = name;
                        Valori[i][1] = address;
                        Valori[i][2] = city;
                        Valori[i][3] = tel;
                        Valori[i][4] = email;
                        Valori[i][5] = lat;
                        Valori[i][6] = lng;
                        Valori[i][7] = brand;
                        Valori[i][8] = brand2;
                        Valori[i][9] = brand3;
                        Valori[i][10] = brand4;
                        Valori[i][11] = distance;
                    }//for
                } catch (UnsupportedEncodingException e) {
                    msg = e.getMessage();
                } catch (ClientProtocolException e) {
                    msg = e.getMessage();
                } catch (IOException e) {
                    msg = e.getMessage();
                } catch (Exception e) {
                    // For any other failure a null message is replaced by the fixed text, so the
                    // result is never left empty after an error.
                    String buff = e.getMessage();
                    if (buff != "" && buff != null) msg = e.getMessage();
                    else msg = "Error: Server is Down";
                }
                return msg;
            }//doInBackground

            @Override
            protected void onPostExecute(String result) {
                super.onPostExecute(result);
                // The activity may have been destroyed while the request ran; in that case the
                // result is dropped.
                if (googleMap == null)
                    return;
                // displayUserPosition clears the map first, so the markers that Gestione_Overlay
                // adds next land on an empty map. Running them in the reverse order would erase
                // the new markers.
                displayUserPosition();
                Gestione_Overlay(Valori, result, Context);
                GblPref.ACTIVITY_CALLER = 5; // Set current caller
            }
        }

        SendPostReqAsyncTask reqst = new SendPostReqAsyncTask();
        reqst.execute(URL);
    }

    //=======================================================
    public void Gestione_Overlay(String[][] Valori, String ErrorMsg, Context Context) {
        // This is the function that prepares the map with the markers parsed from server
        double GasMap_center_lat, GasMap_center_Lng;
        // Turns the parsed rows into markers and records the farthest one. The distances are
        // measured from the GblPref position read just below.
        maxdist = 0; // Initialize Max distance from Center

        GasMap_center_lat = GblPref.LATITUDINE; // Create a local buffer to avoid
        GasMap_center_Lng = GblPref.LONGITUDINE; // Synchro Error Latidude and Longitude

        try {
            // A non-empty message from the request skips all drawing. The thrown exception ends in
            // the catch below, which shows its message.
            if (ErrorMsg != "") { //Se c'è errore lancia eccezione
                throw new Exception(ErrorMsg);
            } else {
                // Logs the number of rows received.
                PLog.e("", String.valueOf(Valori.length));
                Drawable spillo = Context.getResources().getDrawable(R.drawable.spillo);
                LatLngBounds.Builder b = new LatLngBounds.Builder();

                // One slot per row, filled with the id of the marker created for that row.
                idMark = new String[Valori.length];

                for (int i = 0; i <= Valori.length - 1; i++) {
                    // put GPS Values
                    String name = Valori[i][0];
                    String description = Valori[i][2];

                    // Double.valueOf throws on a null or non-numeric coordinate. The catch then
                    // shows the message, and String.valueOf turns a null message into the text
                    // "null".
                    double Gas_Lat = Double.valueOf(Valori[i][5]);
                    double Gas_Lng = Double.valueOf(Valori[i][6]);

                    //Calcola la distanza radiale del punto trovato
                    double distance = this.geocal.CalculationByDistance((float) GasMap_center_lat, (float) GasMap_center_Lng, (float) Gas_Lat, (float) Gas_Lng);
                    //Carca la distanza Massima tra i vari spilli del punto trovato
                    if (maxdist < distance) {
                        // For example, rows at distances 800 and 1500 leave maxdist at 1500, with
                        // maxlat and maxlong set to that row's coordinates.
                        maxdist = distance;
                        maxlat = Gas_Lat;
                        maxlong = Gas_Lng;
                    }//if

                    // The cast truncates, so 9.1234567 becomes 9123456.
                    int lat = (int) (Gas_Lat * 1e6);
                    int lgt = (int) (Gas_Lng * 1e6);

                    maxLatitude = Math.max(lat, maxLatitude);
                    minLatitude = Math.min(lat, minLatitude);
                    maxLongitude = Math.max(lgt, maxLongitude);
                    minLongitude = Math.min(lgt, minLongitude);

                    LatLng p2 = new LatLng(Gas_Lat, Gas_Lng);
                    // The marker shows the name as its title and the city column as its snippet.
                    marker = googleMap.addMarker(new MarkerOptions().position(new LatLng(Gas_Lat, Gas_Lng))
                            .title(name)
                            .snippet(description)
                            .icon(BitmapDescriptorFactory.fromResource(R.drawable.spillo)));
                    // Pairs row i of Valori with the id of its marker.
                    idMark[i] = marker.getId();
                    // The overlay is added only when the options carry an image.
                    GroundOverlayOptions groundOverlayOptions = new GroundOverlayOptions().position(p2, 8600f, 6500);
                    if (groundOverlayOptions.getImage() != null)
                        googleMap.addGroundOverlay(groundOverlayOptions);
                }//For
                double GasAct_lat = GblPref.LATITUDINE;
                double GasAct_Lng = GblPref.LONGITUDINE;
                LatLng p3 = new LatLng((int) (GasAct_lat * 1E6), (int) (GasAct_Lng * 1E6));
            }
        } catch (Exception e) {
            // Handles both the thrown server message and any failure while building markers.
            ControlErrori(String.valueOf(e.getMessage()), Context);
        }
    }
//=======================================================
//** Wrapper overlays
//=======================================================

    class MapOverlay {
        /**
         * Holds a single point; mapOverlay is the instance kept by the activity.
         */
        private LatLng pointToDraw;

        public void setPointToDraw(LatLng point) {
            pointToDraw = point;
        }

        public LatLng getPointToDraw() {
            return pointToDraw;
        }
    }


//=======================================================
//** ACTIVITY
//=======================================================

    @Override
    protected void onPause() {
        super.onPause();
        // map is null after onDestroy, so the lifecycle calls are forwarded only while the view
        // exists.
        if (map != null)
            map.onPause();
    }//Onpause

    //=======================================================
    @Override
    protected void onResume() {
        Log.d("this", "sono qui: NAVI ACTIVITY 100");
        super.onResume();
        if (map != null)
            map.onResume();
        // The shared timers bring the position; the v2 screens stop them when they leave.
        if (!GblPref.Tmr.running) {
            // A new CTimers bound to this activity replaces the old one only when the old one is
            // not running, so returning to this screen does not start a second set.
            GblPref.Tmr = new CTimers(this);
            GblPref.Tmr.StarTimers();
        }
    }//Onresume

//=======================================================
//** MENU
//=======================================================

    //============================================================================
    public void ClickMain(View z) {
        // From Navigator to Main Menu
        try {
            // finish keeps this screen out of the back stack once the main menu has opened.
            if (GblPref.ENABLE) {
                Intent intent = new Intent();
                intent.setClass(this, Menu_Activity.class);
                startActivity(intent);
                finish();
            }
        } catch (Exception ex) {
        }
    }

    //============================================================================
    public void ClickMenuBarsx(View z) {
        // From Navigator to SECOND Menu
        try {
            if (GblPref.ENABLE) {
                Intent intent = new Intent();
                intent.setClass(this, Dash_Activity.class);
                startActivity(intent);
                finish();
            }
        } catch (Exception ex) {
            Utils.SetError(ex.getMessage(), this);
        }
    }

    //===========================================================================
    public void ClickMenuBardx(View z) {
        // From Navigator to Trip
        try {
            if (GblPref.ENABLE) {
                Intent intent = new Intent();
                intent.setClass(this, MainActivity.class);
                // Opens MainActivity with drawer position 2 preselected.
                intent.putExtra("selected_navigation_drawer_position", 2); // the trip item of its drawer
                startActivity(intent);
                finish();
            }
        } catch (Exception ex) {
            Utils.SetError(ex.getMessage(), this);
        }
    }

//=======================================================
//** navi
//=======================================================

    //=======================================================
    //The Btn tou call Distributori and proceed to send data to GAS_ACTIVITY
    public void BtnDistClick(View z) {
        double buff_lat, buff_lng;
        try {
            if (GblPref.ENABLE) {
                selectedKind = "GAS_ACTIVITY";
                buff_lat = GblPref.LATITUDINE; // Create a local buffer to avoid
                buff_lng = GblPref.LONGITUDINE; // Synchro Error Latidude and Longitude
                // Uses the buffered copies, so the check and the extras see the same values.
                if ((buff_lat != 0) & (buff_lng != 0)) {
                    Intent intent = new Intent(this.getApplicationContext(), Gas_Activity.class);
                    intent.putExtra("LAT", String.valueOf(buff_lat));
                    intent.putExtra("LNG", String.valueOf(buff_lng));
                    intent.putExtra("WARN", false);
                    // Request code 1. When Gas_Activity returns 1001, onActivityResult starts the
                    // station search.
                    this.startActivityForResult(intent, 1);
                } else Utils.SetError(Utils.Lang(R.string.lb_err_connection2, this), this);
            }
        } catch (Exception ex) {
        }
    }


//=======================================================
//** GOOGLE AJAX API
//=======================================================

    //===========================================================
    //webservice use google api
    private void sendPostRequestAJAXAPI(double latitude, double longitude, final Context Context) {
            //inner class of async task
        class SendPostReqAJAXAPIAsyncTask extends AsyncTask<String, Void, String> {
            String msg = "";
            double lati = 0, longi = 0;

                @Override
                protected String doInBackground(String... params) {
                    try {
                       // maxdist is static and is reset here, so the farthest station is measured
                       // only over this search.
                       maxdist = 0;
                        // count is the radius in thousands: the request uses count*1000, from 2000
                        // up to 20000.
                        int count = 2;
                        XMLParser parser = null;
                        String myURL = null;
                        NodeList nl = null;
                        boolean doit = true;

                        // Widen the search radius (in km) until enough stations are found
                        while (doit) {
                            // With count 2 the query part reads
                            // "?location=45.5,9.2&radius=2000&types=gas_station&sensor=false&key="
                            // followed by GblPref.APIKey.
                            myURL = Gas_Activity.PLACES_URL + "?location=" + String.valueOf(latitude) + "," + String.valueOf(longitude) + "&radius=" + String.valueOf(count * 1000) + "&types=gas_station&sensor=false&key=" + GblPref.APIKey;
                            URL url = new URL(myURL);
                            URLConnection conn = url.openConnection();
                            conn.addRequestProperty("Referer", "");
                        /* Read in the result form Google */
                            StringBuilder sb = new StringBuilder();
                            BufferedReader response;
                            // Every request opens a new connection and reads the whole response
                            // line by line. The finally block closes the reader even if a read
                            // fails.
                            response = new BufferedReader(new InputStreamReader(conn.getInputStream()));
                            String line;
                            // Parse result file
                            try {
                                while ((line = response.readLine()) != null)
                                    sb.append(line);
                            } finally {
                                response.close();
                            }
                            String geoXML = sb.toString();
                            parser = new XMLParser();
                            // The reply is expected to have a PlaceSearchResponse element holding
                            // result elements.
                            Element DivRoot = (Element) parser.getDomElement(geoXML).getElementsByTagName("PlaceSearchResponse").item(0);  //DocumentRoot
                            nl = DivRoot.getElementsByTagName("result");
                            // The search stops widening as soon as one radius returns at least
                            // GblPref.COUNTGAS results.
                            if (nl.getLength() < GblPref.COUNTGAS)
                                doit = true;
                            else
                                doit = false;
                            // Trace: count 2 (radius 2000) becomes 3, and so on. After the request
                            // with count 20 (radius 20000) it becomes 21, which is over 20 and
                            // ends the loop, so at most 19 requests are made.
                            count += 1;
                            int vmaxdist = 20;
                            if (count > vmaxdist)
                                doit = false;
                            // A cancelled task leaves the loop but still builds markers from the
                            // last response it read.
                            if (isCancelled())
                                break;
                        }//while
                        // The lists are cleared only after the search loop. An IOException during
                        // the search jumps to the catch and leaves the previous lists untouched.
                        if (distributorsNames.size() > 0) //Pulisce liste
                            distributorsNames.clear();
                        if (distributorsAddresses.size() > 0) //Pulisce liste
                            distributorsAddresses.clear();
                        if (distributorsDistances.size() > 0) //Pulisce liste
                            distributorsDistances.clear();
                        if (distributorsLats.size() > 0) //Pulisce liste
                            distributorsLats.clear();
                        if (distributorsLongs.size() > 0) //Pulisce liste
                            distributorsLongs.clear();
                        gasStationIcon = Context.getResources().getDrawable(R.drawable.gas_station);//prendo icona
                        for (int i = 0; i < nl.getLength(); i++) {
                            Element e = (Element) nl.item(i);
                            String name = parser.getValue(e, "name");
                            String address = parser.getValue(e, "vicinity");
                            // Each result's coordinates sit in geometry, then location, then lat
                            // and lng.
                            NodeList dsc = ((Element) e.getElementsByTagName("geometry").item(0)).getElementsByTagName("location");
                            Element location = (Element) dsc.item(0);
                            String strLat = parser.getValue(location, "lat");
                            String strLng = parser.getValue(location, "lng");
                            lati = Double.valueOf(strLat);
                            longi = Double.valueOf(strLng);
                            distributorsNames.add(name);
                            distributorsAddresses.add(address);
                            distributorsLats.add(lati);
                            distributorsLongs.add(longi);
                            //Calcola la distanza radiale del punto trovato in metri
                            double distance = geocal.CalculationByDistance(((float) GblPref.LATITUDINE), (float) GblPref.LONGITUDINE, (float) lati, (float) longi);
                            String strDistance;

                            if (maxdist < distance) {
                                maxdist = distance; //  Save the most far points to reset zoom level of map
                                maxlat = lati;
                                maxlong = longi;
                            }//End of find farest point
                            // Converts metres to kilometres and keeps the first four characters.
                            // 1234.567 becomes "1.234567" and then "1.23", 12345.0 becomes
                            // "12.345" and then "12.3", and 500.0 gives "0.5", which stays whole
                            // because it is shorter than four.
                            strDistance = String.valueOf(distance / 1000);
                            strDistance = strDistance.substring(0, Math.min(4, strDistance.length())); // Save two decimals
                            int lat = (int) (lati * 1E6);
                            int lgt = (int) (longi * 1E6);
                            maxLatitude = Math.max(lat, maxLatitude);
                            minLatitude = Math.min(lat, minLatitude);
                            maxLongitude = Math.max(lgt, maxLongitude);
                            minLongitude = Math.min(lgt, minLongitude);
                            // -------------------------

                            final LatLng p2 = new LatLng(lati, longi);
                            final String gasName = name;
                            ((Activity) Context).runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    // The activity may be destroyed before a posted runnable runs.
                                    if (googleMap == null)
                                        return;
                                    GroundOverlayOptions groundOverlayOptions = new GroundOverlayOptions().position(p2, 8600f, 6500);
                                    if (groundOverlayOptions.getImage() != null)
                                        googleMap.addGroundOverlay(groundOverlayOptions);

                                    googleMap.
                                            addMarker(new MarkerOptions().position(p2)
                                                    .title(gasName)
                                                    .icon(BitmapDescriptorFactory.fromResource(R.drawable.gas_station)));
                                }
                            });
                        }//Creazione spilli

                    } catch (IOException e) {
                        msg = e.getMessage();
                    } catch (ConcurrentModificationException e) { //
                        msg = e.getMessage();
                    }
                    return msg;
                }//doInBackground

                @Override
                protected void onPostExecute(String result) {
                    super.onPostExecute(result);

                    // Shows the message when one was set. The map has already been drawn by the
                    // runnables posted during the background work.
                    ControlErrori(result,Context);//gestione errori
                    GblPref.ACTIVITY_CALLER = 5; //ritorno al main di navi
                    if (map != null)
                        map.invalidate(); // Refresh map
                    // Called after the task has already finished.
                    this.cancel(true);

                }
            }
        SendPostReqAJAXAPIAsyncTask reqgoog = new SendPostReqAJAXAPIAsyncTask();
        reqgoog.execute("");
    }//sendpost

    //=======================================================
    private static void ControlErrori(String ErrorMsg, Context Context) {

        // The requests return their untouched initial message on success, so only a message set by
        // a failure is shown.
        if (ErrorMsg != "") //Se c'è errore mostra il messaggio
            Utils.SetError(ErrorMsg, Context);
    }//End of control

    //=======================================================
    public static Drawable drawableFromUrl(String url) throws IOException {
        // Downloads an image synchronously, so it must not run on the UI thread. The input stream
        // is closed and the connection is disconnected in finally blocks, even when decoding
        // fails.
        Bitmap x;

        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            connection.connect();
            InputStream input = connection.getInputStream();
            try {
                x = BitmapFactory.decodeStream(input);
            } finally {
                input.close();
            }
        } finally {
            connection.disconnect();
        }
        // BitmapFactory.decodeStream returns null for data it cannot decode, so the drawable can
        // end up with no bitmap.
        return new BitmapDrawable(x);
    }


    //====================================================================================================================
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Read once at the start, so a position update during this method does not change the
        // coordinates used by the 1001 branch.
        double GasMap_lat, GasMap_Lng; // Save position to prevent Lat and Long are set to 0 when sending once

        try {
            GasMap_lat = GblPref.LATITUDINE;
            GasMap_Lng = GblPref.LONGITUDINE;
            // Result 12 leaves for the main menu and finishes this screen. Results 1001 and 1000 rebuild
            // the map around the position read above.
            if (resultCode == 12) {
                Intent intent = new Intent();
                intent.setClass(this, Menu_Activity.class);
                startActivity(intent);
                finish();
            }
            if (resultCode == 1001) { // Gas_Activity's map button returns 1001
                // Both reload branches clear the shared list and any popup before drawing.
                overlaylist.clear();
                removePopUpFromMain();
                displayUserPosition(); //displays g position
                ImageButton btn = (ImageButton) findViewById(R.id.bt_park);
                btn.setImageResource(R.drawable.bt_navi_park);
                // displayUserPosition has just cleared the map; the station markers are added
                // later by the background task.
                sendPostRequestAJAXAPI(GasMap_lat, GasMap_Lng, this);
            }//Click dal Distributore Result 1
            else if (resultCode == 1000) { // Ass_Activity's map button returns 1000
                PLog.i("AAA", "BBB");
                ImageButton btn = (ImageButton) findViewById(R.id.bt_park);
                btn.setImageResource(R.drawable.bt_navi_park);

                overlaylist.clear();//Pulisce lista
                removePopUpFromMain();
                // The 1000 branch reads the position again right before it builds the request URL.
                GasMap_lat = GblPref.LATITUDINE; //Evita errori di sincro
                GasMap_Lng = GblPref.LONGITUDINE; //Evita errori di sincro
                String WebUrl = GblPref.WebServiceURL;
                // For example, a position of 45.5, 9.2 sends a request ending in
                // "?lat=45.5&lng=9.2".
                sendPostRequest(WebUrl + "?lat=" + String.valueOf(GasMap_lat) + "&lng=" + String.valueOf(GasMap_Lng), this);
            }//Click da assistenza

        } catch (Exception ex) {
        }
    }

    //=======================================================
    //Button to display Veichle Location
    public void BtnParkClick(View z) {
        // Needs a non-zero position. It does not check GblPref.ENABLE, and exceptions are
        // swallowed.
        PLog.i("FINDMYBIKE", "BtnParkClick().");

        try {
            if ((GblPref.LATITUDINE != 0) & (GblPref.LONGITUDINE != 0)) { //Check some data avaiable
                selectedKind = "PARK_ACTIVITY";
                // Remove popUp
                removePopUpFromMain();

                manageFindMyBike(); // attiva o disattiva la visualizzazione del veicolo sulla mappa
            } else
                Utils.SetError(Utils.Lang(R.string.lb_err_connection2, this), this);
        } catch (Exception ex) {
        }
    }

    //=======================================================
    private void manageFindMyBike() {
        // When the FINDMYBIKE setting is off, only the activate popup appears and SHOWME stays
        // unchanged.
        PLog.i("FINDMYBIKE", "manageFindMyBike().");

        ImageButton btn = (ImageButton) findViewById(R.id.bt_park);

        if (GblPref.FINDMYBIKE) {
            if (!SHOWME) {
                btn.setImageResource(R.drawable.pincopallino_btn);

                // "NO" in both fields means nothing has been saved, so the user is asked to save
                // the current position; otherwise the saved one is shown.
                if (findMyBikeLat.equals("NO") && findMyBikeLong.equals("NO"))
                    openPopUpToSetFindMyBike();
                else
                    openPopUpToShowFindMyBike();

                SHOWME = true;
            } else {
                SHOWME = false;
                btn.setImageResource(R.drawable.bt_navi_park);

                // Hiding goes through displayUserPosition, which clears the map and so also
                // removes the vehicle marker.
                if (overlaylist.size() > 0)
                    overlaylist.clear();

                displayUserPosition();
            }
        } else {
            openPopUpToActivateFindMyBike();
        }
    }

    //=======================================================
    private void openPopUpToSetFindMyBike() {

        try {
            PLog.i("FINDMYBIKE", "openPopUpToSetFindMyBike().");

            AlertDialog.Builder builder = new AlertDialog.Builder(this);

            builder.setTitle("Find My Bike.");
            // Ottiene il messaggio da Locale
            String message = Utils.Lang(R.string.PopFindBike, this);
            // A non-cancelable dialog makes the user answer yes or no.
            builder.setMessage(message)
                    .setCancelable(false)
                    .setPositiveButton(Utils.Lang(R.string.YES, this), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            if (overlaylist.size() > 0)
                                overlaylist.clear();

                            // Order matters: saving first lets initializeFindMyBike read the new
                            // values, and displayUserPosition clears the map before
                            // displayVehiclePosition adds its marker, so the camera ends up on the
                            // vehicle.
                            saveFindMyBike();
                            initializeFindMyBike();
                            displayUserPosition();
                            displayVehiclePosition();
                        }
                    })
                    .setNegativeButton(Utils.Lang(R.string.NO, this), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.cancel();
                        }
                    });

            AlertDialog alert = builder.create();
            alert.show();

        } catch (Exception ex) {
        }
    }

    //=======================================================
    private void saveFindMyBike() {
        // Stores the current GblPref position as strings, so 45.5 is saved as "45.5".
        PLog.i("FINDMYBIKE", "saveFindMyBike().");

        SharedPreferences.Editor editor;

        double lat = GblPref.LATITUDINE;
        double lng = GblPref.LONGITUDINE;

        PLog.i("FINDMYBIKE", "lat: " + lat);
        PLog.i("FINDMYBIKE", "lat: " + lng);

        editor = GblPref.preferences.edit();
        editor.putString("FINDMYBIKE_LAT", String.valueOf(lat));
        editor.putString("FINDMYBIKE_LONG", String.valueOf(lng));
        // commit writes synchronously, so a read right after it sees the new values.
        editor.commit();
    }

    //=======================================================
    private void initializeFindMyBike() {
        PLog.i("FINDMYBIKE", "initializeFindMyBike().");
        PLog.i("FINDMYBIKE", String.valueOf(GblPref.FINDMYBIKE));

        // Missing keys give "NO", which manageFindMyBike reads as nothing saved.
        findMyBikeLat = GblPref.preferences.getString("FINDMYBIKE_LAT", "NO");
        findMyBikeLong = GblPref.preferences.getString("FINDMYBIKE_LONG", "NO");

        PLog.i("FINDMYBIKE", "findMyBikeLat: " + findMyBikeLat);
        PLog.i("FINDMYBIKE", "findMyBikeLong: " + findMyBikeLong);
    }

    //=======================================================
    private void displayUserPosition() {
        PLog.i("FINDMYBIKE", "displayUserPosition().");

        // Removes every marker and overlay, including those from earlier loads and the vehicle
        // marker.
        googleMap.clear();

        double lat = GblPref.LATITUDINE;
        double lng = GblPref.LONGITUDINE;

        // A zero in either coordinate counts as no position: the camera stays where it is and a
        // connection error is shown.
        if (lat != 0 && lng != 0) {
            LatLng userPosition = new LatLng(lat, lng);
            googleMap.animateCamera(CameraUpdateFactory.newLatLng(userPosition));
        } else
            Utils.SetError(Utils.Lang(R.string.lb_err_connection2, this), this);
    }


    //=======================================================
    private void displayVehiclePosition() {
        PLog.i("FINDMYBIKE", "displayVehiclePosition().");

        // Both fields must hold numbers here. The shown callers reach this only after a save or
        // after manageFindMyBike has ruled out "NO".
        double lat = Double.valueOf(findMyBikeLat);
        double lng = Double.valueOf(findMyBikeLong);

        LatLng vehiclePosition = new LatLng(lat, lng);


        marker = googleMap.addMarker(new MarkerOptions().position(vehiclePosition)
                .title(getString(R.string.VCHERE))
                .snippet("")
                .icon(BitmapDescriptorFactory.fromResource(R.drawable.spillo)));
        // This overwrites slot 0 when there is one.
        if (idMark.length > 0)
            idMark[0] = marker.getId();
        // Opens the marker's info window with the VCHERE text.
        marker.showInfoWindow();
        googleMap.animateCamera(CameraUpdateFactory.newLatLng(vehiclePosition));
    }

    //=======================================================
    private void openPopUpToActivateFindMyBike() {
        PLog.i("FINDMYBIKE", "openPopUpToActivateFindMyBike().");

        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        builder.setTitle("Find My Bike is not enabled.");
        String message = "Enable 'Find My Bike' from settings.";
        builder.setMessage(message)
                .setCancelable(false)
                .setNegativeButton(R.string.CLOSE, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                });

        AlertDialog alert = builder.create();
        alert.show();
    }

    //=======================================================
    private void openPopUpToShowFindMyBike() {
        PLog.i("FINDMYBIKE", "openPopUpToShowFindMyBike().");

        // Clears the shared list and the map, then shows the saved vehicle, the same as the save
        // path but without storing the position again.
        overlaylist.clear();
        displayUserPosition();
        displayVehiclePosition();
    }

//=======================================================
//** Utils
//=======================================================

    //=======================================================
    //Removes the POPUP_VIEW from map (i.e. BtnClose).
    private void removePopUpFromMain() {

        // Dropping the reference makes a repeated call do nothing.
        if (popUp != null) {
            map.removeView(popUp);
            popUp = null;
        }
    }//RemovePop

    //=======================================================
    //Calcola la distanza gps in metri (determina la distanza tra due punti )
    private double gps2m(float lat_a, float lng_a, float lat_b, float lng_b) {
        // Dividing by pk turns the degree inputs into the radians that Math.cos and Math.sin
        // expect.
        float pk = 57.294003F;

        double a1 = lat_a / pk;
        double a2 = lng_a / pk;
        double b1 = lat_b / pk;
        double b2 = lng_b / pk;

        // t1 plus t2 equals cos a1 times cos b1 times cos(a2 minus b2), so adding t3 gives the
        // cosine of the angle between the two points.
        double t1 = Math.cos(a1) * Math.cos(a2) * Math.cos(b1) * Math.cos(b2);
        double t2 = Math.cos(a1) * Math.sin(a2) * Math.cos(b1) * Math.sin(b2);
        double t3 = Math.sin(a1) * Math.sin(b1);
        // For two identical points the sum is 1 and acos gives 0, so the distance is 0.
        double tt = Math.acos((float) t1 + (float) t2 + (float) t3);

        // Scales the angle by 6366000 to give the distance in metres, as the method's comment
        // states.
        return 6366000 * tt;
    }//End of Distance caculation mt

}//Main
