/*
 * Shows a recorded ride log on a map with a readout of its telemetry that the user can scrub
 * through. onCreate reads a semicolon-separated CSV named by the nameFile argument and parses each
 * row into per-column arrays. It derives cumulative distance, fuel and averages, assuming rows 0.2
 * s apart, and keeps every fifth row as a map point whose values go into the *Filtered arrays in
 * metric or imperial units. onCreateView parses the start time from the file name, draws the route
 * and markers, and wires the seek bar, map long-press and two hold-to-step buttons. All of these
 * move the shared index progressChanged and refresh the nine value labels; onCreateView relies on
 * onCreate having already filled points and set mCtx.
 */
package com.welvara.multimediaplatform.v2.guzzi;

import android.Manifest;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.location.Location;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolylineOptions;
import com.welvara.multimediaplatform.GblPref;
import com.welvara.multimediaplatform.R;
import com.welvara.multimediaplatform.Utils.Utils;
import com.opencsv.CSVReader;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.concurrent.TimeUnit;

public class TelemetryFragment extends Fragment
{
    private final String TAG = "TelemetryFragment";

    public static final int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;
    /**
     * Static handle to the latest instance, set in onCreate and cleared in onDestroy only while it
     * still refers to this instance; onCreateView and the permission helpers reach the activity
     * through it.
     */
    public static TelemetryFragment mCtx;
    String nameFile;

    /**
     * Rows of the CSV after its skipped header lines; stays null when onCreate returns early
     * because the external log folder is missing.
     */
    List<String[]> data = null;

    private static final int INITIAL_REQUEST = 100;
    private static final int LOCATION_REQUEST = INITIAL_REQUEST + 1;

    private static final String[] INITIAL_PERMS={ Manifest.permission.ACCESS_FINE_LOCATION };

    SupportMapFragment fm;
    FragmentManager fragmentManager;

    /**
     * One marker per entry of points, at the same index.
     */
    private Marker[] markers;
    private GoogleMap googleMap;
    private static final int REQUEST_ACCESS_FINE_LOCATION = 112;

    private FragmentManager mapFrag;
    private SupportMapFragment mapSuppFrag;
    LatLngBounds bounds;
    ArrayList<LatLng> points;

    View v;

    /**
     * Slots hold, in order, distanceFiltered, speedFiltered, rollFiltered, rpmFiltered,
     * gasFiltered, accFiltered, consInstFiltered, speedAvgFiltered and consAvgFiltered, with tvUdm
     * holding the matching unit at the same index.
     */
    private TextView[] tvValue = new TextView[9];
    private TextView[] tvUdm = new TextView[9];
    private TextView tvDate, tvHour;

    private static final String[] LOCATION_PERMS = {Manifest.permission.ACCESS_FINE_LOCATION};

    SeekBar seekbar;
    ImageButton btnNextPoint, btnPrevPoint;

    /**
     * Index into points and the *Filtered arrays for the point on display, shared by the seek bar,
     * the long-press handler, the step buttons and the background stepping loop.
     */
    int progressChanged = 0;

    String pathCfr;
    File dir;


    String [] lat, lon, rpm, throttle, speed, acc, crank_torque, crank_power, inst_fuel_cons, thrust, angle, avg_fuel_cons;
    String [] acc_slip, eco, gear, gas;
    double [] time, distance, avg_speed, fuel_consumption_avg, fuel, fuel_flow, maxSpeed, maxRoll;
    /**
     * Decimated, unit-converted series filled by onCreate; they are sized to the full row count
     * but only the first points.size() slots are written, the rest stay 0.
     */
    double [] timeFiltered, distanceFiltered, speedFiltered, rollFiltered, rpmFiltered, gasFiltered, accFiltered, consInstFiltered, speedAvgFiltered, consAvgFiltered, maxSpeedFiltered, maxRollFiltered;

    private AsyncTask<Void, Void, Void> asyncTask = null;

    /**
     * Written on the UI thread by the step buttons and onDestroy and polled by the loop in
     * startTask; volatile so that loop sees a release and stops.
     */
    volatile boolean fastForwardPressed;

    /**
     * State of the long-press nearest-point search: best distance in metres so far and the index
     * where it was found.
     */
    double minDistance;
    int k;


    /**
     * Start date and time taken from the file name in onCreateView; moreCleverUpdateHour adds each
     * point's time offset to them.
     */
    private String initialDate, initialDateNumbers;
    private int initialSec = 0, initialMin = 0, initialHour = 0;


    /**
     * Takes the log file name from the fragment arguments before onCreate builds the file path
     * from it; without arguments nameFile stays null.
     */
    @Override
    public void onAttach(Context context)
    {
        super.onAttach(context);

        Bundle arguments = getArguments();
        if (arguments != null){
            nameFile = arguments.getString("nameFile");
            Log.d(TAG,"nameFile: "+nameFile);
        }
    }

    /**
     * Ensures a SupportMapFragment sits in R.id.map of the child fragment manager, reusing one
     * already registered there and adding a new one only when none is found.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {

        super.onActivityCreated(savedInstanceState);

        FragmentManager fragmentManager = getChildFragmentManager();
        mapSuppFrag = (SupportMapFragment) fragmentManager.findFragmentById(R.id.map);
        if(mapSuppFrag == null) {
            mapSuppFrag = SupportMapFragment.newInstance();
            fragmentManager.beginTransaction().replace(R.id.map, mapSuppFrag).commit();
        }
    }

    /**
     * Loads and preprocesses the whole log before any view exists, so onCreateView only has to
     * draw and wire up what is built here.
     */
    @Override
    public void onCreate(@Nullable Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        GblPref.nameFragment = "TelemetryFragment";
        mCtx = TelemetryFragment.this;

        /*
        Check if GPS is enabled
         */
        if (!((LocationManager) this.getActivity()
                .getSystemService(getContext().LOCATION_SERVICE))
                .isProviderEnabled(LocationManager.GPS_PROVIDER)) {
            // The dialog does not block; loading continues whether or not GPS gets enabled.
            showGPSDisabledAlertToUser();
        }

        // check if the log directory exists
        if (Utils.isSdPresent())
        {
            // With external storage present, logs are read from a fixed folder at its root.
            dir = new File(Environment.getExternalStorageDirectory() + "/GuzziMultimediaPlatform_log/");
            if(!dir.exists()){
                // If the external log folder is missing, onCreate stops here, so data and the
                // per-row arrays stay null and points is left empty.
                points = new ArrayList<>();
                return;
            }
        }
        else
        {
            // Without external storage an app-private directory of the same name is used; getDir
            // creates it if absent.
            dir = getContext().getDir("GuzziMultimediaPlatform_log", Context.MODE_WORLD_READABLE);
        }

        pathCfr = dir.getAbsolutePath() + "/" + nameFile;

        // readCsv returns an empty list on a read failure, leaving every array below at length 0
        // and points empty. Each row needs at least 15 columns, and time, rpm, speed, gas and
        // inst_fuel_cons must parse as numbers, or the loop throws and onCreate fails.
        data = readCsv(getContext(), pathCfr);

        lat = new String[data.size()];
        lon = new String[data.size()];
        time = new double[data.size()];
        rpm = new String[data.size()];
        throttle = new String[data.size()];
        speed = new String[data.size()];
        acc = new String[data.size()];
        crank_torque = new String[data.size()];
        crank_power = new String[data.size()];
        inst_fuel_cons = new String[data.size()];
        thrust = new String[data.size()];
        angle = new String[data.size()];
        avg_fuel_cons = new String[data.size()];
        acc_slip = new String[data.size()];
        eco = new String[data.size()];
        gear = new String[data.size()];
        gas = new String[data.size()];
        distance = new double[data.size()];
        avg_speed = new double[data.size()];
        fuel_consumption_avg = new double[data.size()];
        fuel = new double[data.size()];
        fuel_flow = new double[data.size()];
        maxSpeed = new double[data.size()];
        maxRoll = new double[data.size()];
        timeFiltered = new double[data.size()];
        distanceFiltered = new double[data.size()];
        speedFiltered = new double[data.size()];
        rollFiltered = new double[data.size()];
        rpmFiltered = new double[data.size()];
        gasFiltered = new double[data.size()];
        accFiltered = new double[data.size()];
        consInstFiltered = new double[data.size()];
        speedAvgFiltered = new double[data.size()];
        consAvgFiltered = new double[data.size()];
        maxSpeedFiltered = new double[data.size()];
        maxRollFiltered = new double[data.size()];

        for(int x=0; x<data.size();x++)
        {
        // 0time;1rpm;2speed;3acc;4angle;5crank_torque;6crank_power;7inst_fuel_cons;8thrust;9lat;10lon;11acc_slip;12gear;13gas;14eco
            time[x] = Double.parseDouble(data.get(x)[0])*1000;
            rpm[x] = data.get(x)[1];
            speed[x] = data.get(x)[2];
            acc[x] = data.get(x)[3];
            angle[x] = data.get(x)[4];
            crank_torque[x] = data.get(x)[5];
            crank_power[x] = data.get(x)[6];
            inst_fuel_cons[x] = data.get(x)[7];
            thrust[x] = data.get(x)[8];
            lat[x] = data.get(x)[9];
            lon[x] = data.get(x)[10];
            acc_slip[x] = data.get(x)[11];
            gear[x] = data.get(x)[12];
            gas[x] =  data.get(x)[13];
            eco[x] =  data.get(x)[14];
            // With gas under 5 the flow is a flat 0.5 strictly between 1000 and 2000 rpm and 0
            // otherwise. Otherwise it is speed over instantaneous consumption floored at 0.4:
            // speed 90 with consumption 20 gives 4.5, while consumption 0.1 counts as 0.4 and
            // gives 225.
            if(Double.parseDouble(gas[x])<5.0)
            {
                if(Double.parseDouble(rpm[x])>1000.0 && Double.parseDouble(rpm[x])<2000.0)
                   fuel_flow[x] = 0.5;
                else
                    fuel_flow[x] = 0.0;
            }
            else
            {
                fuel_flow[x] = Double.parseDouble(speed[x])/Math.max(0.4f,Double.parseDouble(inst_fuel_cons[x]));
            }

            // Row 0 starts the running totals at zero; its fuel_flow is computed but never added
            // to fuel.
            if(x==0){
                avg_speed[x] = 0.0;
                fuel[x] = 0.0;
                distance[x] =0.0;
            }
            else{
                // Each row adds speed km/h ÷ 3.6 (m/s) ÷ 1000 (km/s) × 0.2 s, so 72 km/h adds
                // 0.004 km. After 100 such rows distance is 0.4 km, and average speed is 400 m ÷
                // (0.2 × 100 s) = 20 m/s, × 3.6 = 72 km/h.
                distance[x] = distance[x-1]+(Double.parseDouble(speed[x])/3.6f)/1000.*0.2f;
                avg_speed[x] = (distance[x]*1000.0/(0.2f*x))*3.6f;
                // Fuel grows by a per-hour flow spread over one 0.2 s step, i.e. flow × 0.2 /
                // 3600.
                fuel[x] = fuel[x-1]+(fuel_flow[x]*(0.2f/3600f));
            }

            // Cumulative distance over cumulative fuel, with fuel floored at 0.0001 so row 0 gives
            // 0 and stretches without fuel give a large finite value instead of a division by
            // zero.
            fuel_consumption_avg[x]=distance[x]/Math.max(0.0001f,fuel[x]);

        }

            points = new ArrayList<>();
            int j=0;

            // Keeps every fifth row from row 1 while i is below size − 5, and j counts kept points
            // so points and the *Filtered arrays share indices. With 12 rows, rows 1 and 6 are
            // kept (j = 0, 1) and row 11 is not, since 11 is not below 7; six rows or fewer give
            // no points.
            for(int i = 1; i < data.size()-5; i+=5)
            {
                points.add(new LatLng(Double.parseDouble(lat[i]), Double.parseDouble(lon[i])));

                // GblPref.UNITMEASURE false keeps metric values, true converts to imperial.
                if(!GblPref.UNITMEASURE)
                {
                    timeFiltered[j] = time[i];
                    distanceFiltered[j] = distance[i];
                    speedFiltered[j] = Double.parseDouble(speed[i]);
                    rollFiltered[j] = Double.parseDouble(angle[i]);
                    rpmFiltered[j] = Double.parseDouble(rpm[i]);
                    gasFiltered[j] = Double.parseDouble(gas[i]);
                    accFiltered[j] = Double.parseDouble(acc[i]);
                    consInstFiltered[j] = Double.parseDouble(inst_fuel_cons[i]);
                    speedAvgFiltered[j] = avg_speed[i];
                    consAvgFiltered[j] = fuel_consumption_avg[i];
                }
                else
                {
                    timeFiltered[j] = time[i];
                    // Distances and speeds are divided by 1.61 (km to miles) and consumptions
                    // multiplied by 2.352 (km/l to mpg); roll, rpm, gas and acc stay unchanged.
                    distanceFiltered[j] = distance[i]/1.61f;
                    speedFiltered[j] = Double.parseDouble(speed[i])/1.61f;
                    rollFiltered[j] = Double.parseDouble(angle[i]);
                    rpmFiltered[j] = Double.parseDouble(rpm[i]);
                    gasFiltered[j] = Double.parseDouble(gas[i]);
                    accFiltered[j] = Double.parseDouble(acc[i]);
                    consInstFiltered[j] = Double.parseDouble(inst_fuel_cons[i])*2.352f;
                    speedAvgFiltered[j] = avg_speed[i]/1.61f;
                    consAvgFiltered[j] = fuel_consumption_avg[i]*2.352f;
                }


                j++;
            }





    }

    @Override
    public void onDestroy()
    {
        // Clearing the flag ends any stepping loop still running in startTask.
        fastForwardPressed = false;
        // Leaves the static handle alone when a newer instance has already replaced it.
        if (mCtx == this)
            mCtx = null;
        super.onDestroy();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState)
    {

        // Keeps the navigation drawer locked closed while this screen is built and shown.
        NavigationDrawerFragment.mDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);

        /**
         * request dynamic permissions for locations
         */
        int permission_ACCESS_COARSE_LOCATION = ContextCompat.checkSelfPermission(mCtx.getActivity(), Manifest.permission.ACCESS_COARSE_LOCATION);
        // The request result arrives asynchronously, so the map's my-location layer below is
        // enabled only if a location permission is already held at this point.
        boolean havePermissionAccessCoarseLocation = permission_ACCESS_COARSE_LOCATION == PackageManager.PERMISSION_GRANTED;
        if (!havePermissionAccessCoarseLocation)
        {
            // The request code is the one handled in onRequestPermissionsResult, which only warns
            // on denial.
            ActivityCompat.requestPermissions(mCtx.getActivity(), new String[]{ Manifest.permission.ACCESS_COARSE_LOCATION}, REQUEST_ACCESS_FINE_LOCATION);
        }

        v = inflater.inflate(R.layout.fragment_telemetry, container, false);

        // do all kinds of references here
        fragmentManager = getChildFragmentManager();

        // Must run before any label, the seek bar or a button below is touched.
        initializeVar(v);



        // The start time comes from the end of nameFile. The 8 characters before a 4-character
        // extension are hh?mm?ss, and after one more character the 10 before that are yyyy?MM?dd,
        // the month being the characters at positions 5 and 6 of the date. A name shorter than 23
        // characters throws StringIndexOutOfBoundsException.
        String HOUR = nameFile.substring(nameFile.length()-12, nameFile.length()-4);
        initialDate = nameFile.substring(nameFile.length()-23, nameFile.length()-13);
        String day = initialDate.substring(initialDate.length()-2, initialDate.length());
        String month =  initialDate.substring(initialDate.length()-5, initialDate.length()-3);
        String year = initialDate.substring(initialDate.length()-10, initialDate.length()-6);
        initialDateNumbers = day+" "+getMonthInNumbers(month)+" "+year;
        // Integer.parseInt throws NumberFormatException if these positions of the name are not
        // digits.
        initialSec = Integer.parseInt(HOUR.substring(HOUR.length() - 2, HOUR.length()));
        initialMin = Integer.parseInt(HOUR.substring(HOUR.length() - 5, HOUR.length() - 3));
        initialHour = Integer.parseInt(HOUR.substring(HOUR.length() - 8, HOUR.length() - 6));


        // Labels start at the file's start date and time, and the readouts at zero, until a point
        // is chosen.
        tvDate.setText(initialDate);
        tvHour.setText(HOUR);


        tvValue[0].setText("0.00");
        tvValue[1].setText("0.00");
        tvValue[2].setText("0.00");
        tvValue[3].setText("0.00");
        tvValue[4].setText("0.00");
        tvValue[5].setText("0.00");
        tvValue[6].setText("0.00");
        tvValue[7].setText("0.00");
        tvValue[8].setText("0.00");

        // Must follow the same UNITMEASURE flag that chose the conversion in onCreate so units
        // match the numbers shown.
        if(!GblPref.UNITMEASURE)
        {
            tvUdm[0].setText("km");
            tvUdm[1].setText("km/h");
            tvUdm[2].setText("deg");
            tvUdm[3].setText("rpm");
            tvUdm[4].setText("%");
            tvUdm[5].setText("g");
            tvUdm[6].setText("km/l");
            tvUdm[7].setText("km/h");
            tvUdm[8].setText("km/l");
        }
        else
        {
            tvUdm[0].setText("mls");
            tvUdm[1].setText("mph");
            tvUdm[2].setText("deg");
            tvUdm[3].setText("rpm");
            tvUdm[4].setText("%");
            tvUdm[5].setText("g");
            tvUdm[6].setText("mpg");
            tvUdm[7].setText("mph");
            tvUdm[8].setText("mpg");
        }


        // When Play Services are missing, checkPlayServices shows a resolution dialog and returns
        // false. No map, markers, seek bar listener or step buttons are then set up, and the
        // screen keeps only its labels.
        if(checkPlayServices())
        {
            int status = GooglePlayServicesUtil.isGooglePlayServicesAvailable(mCtx.getActivity());
            if (status != ConnectionResult.SUCCESS)
            {
                int requestCode = 1122;
                Dialog dialog = GooglePlayServicesUtil.getErrorDialog(status, mCtx.getActivity(), requestCode);
                dialog.show();
            }
            else
            {
                // Google Play Services are available: initialize the GoogleMap
                mapSuppFrag = (SupportMapFragment) getChildFragmentManager().findFragmentById(R.id.map);
                // Everything from here to the map click listener runs only in this branch, because
                // it all depends on googleMap.
                googleMap = mapSuppFrag.getMap();

        mapSuppFrag.onCreate(savedInstanceState);
        // markers mirrors points one-to-one, so it is empty when no points were loaded.
        markers = new Marker[points.size()];             //Array markers
        // 1000 m is the long-press search radius: points farther away are ignored, and if none is
        // nearer the previous k is reused.
        minDistance=1000;
        k=0;
        // The my-location layer needs a location permission already granted, coarse or fine.
        if (havePermissionAccessCoarseLocation || canAccessLocation())
            googleMap.setMyLocationEnabled(true);
        googleMap.setMapType(GoogleMap.MAP_TYPE_TERRAIN);

        googleMap.setOnMapLongClickListener(new GoogleMap.OnMapLongClickListener() {

            @Override
            public void onMapLongClick(LatLng latLng) {
                // Linear scan of all kept points for the one nearest the pressed position,
                // measured in metres.
                for(int i=0;i<points.size();i++)
                {
                    double latt = points.get(i).latitude;
                    double longt = points.get(i).longitude;
                    LatLng p1 = new LatLng(latt, longt);
                    double distance = getDistanceBetweenPoints(p1,latLng);
                    if(distance<minDistance)
                    {
                        minDistance=distance;
                        k=i;
                    }
                }

                try {
                    // Goes through the same steps as the seek bar; setProgress also fires
                    // onProgressChanged when the value changes, which rewrites the same labels.
                    progressChanged = k;
                    showCurrentMarker(progressChanged);
                    seekbar.setProgress(progressChanged);
                    tvHour.setText(moreCleverUpdateHour(timeFiltered[progressChanged]));
                    // Restores the radius so the next long-press searches from 1000 m again.
                    minDistance=1000;
                    tvValue[0].setText(String.format("%.1f",distanceFiltered[progressChanged]));
                    tvValue[1].setText(String.format("%.1f",speedFiltered[progressChanged]));
                    tvValue[2].setText(String.format("%.1f",rollFiltered[progressChanged]));
                    tvValue[3].setText(String.format("%.0f",rpmFiltered[progressChanged]));
                    tvValue[4].setText(String.format("%.0f",gasFiltered[progressChanged]));
                    tvValue[5].setText(String.format("%.2f",accFiltered[progressChanged]));
                    tvValue[6].setText(String.format("%.1f",consInstFiltered[progressChanged]));
                    tvValue[7].setText(String.format("%.1f",speedAvgFiltered[progressChanged]));
                    tvValue[8].setText(String.format("%.1f",consAvgFiltered[progressChanged]));
                } catch (RuntimeException e) {
                    e.printStackTrace();
                }
            }
        });

        // Every point gets a marker, but only the first and last are shown at the start, marking
        // both ends of the route.
        for (int i = 0; i < points.size(); i++) {
            Marker marker = googleMap.addMarker(new MarkerOptions()
                    .position(new LatLng(points.get(i).latitude, points.get(i).longitude)));
            if (i == 0 || i == (points.size() - 1)) {
                marker.setVisible(true);
            } else {
                marker.setVisible(false);
            }
            markers[i] = marker;
        }

        // The route is one blue polyline, 5 px wide, through all kept points in order.
        PolylineOptions polylineOptions = new PolylineOptions();
        polylineOptions.color(Color.BLUE);
        polylineOptions.width(5);
        polylineOptions.addAll(points);

        googleMap.addPolyline(polylineOptions);


        // LatLngBounds.Builder.build needs at least one included point, so with no points (0,0) is
        // included instead and a toast reports that there is nothing to show.
        LatLngBounds.Builder builder = new LatLngBounds.Builder();
        int i = 0;
        //the include method will calculate the min and max bound.
        if (points.size() > 0) {
            for (i = 0; i < points.size(); i++) {
                builder.include(new LatLng(points.get(i).latitude, points.get(i).longitude));
            }
        } else {
            LatLng centra = new LatLng(0, 0);
            builder.include(centra);
            Toast t = Toast.makeText(getContext(), getResources().getString(R.string.no_points), Toast.LENGTH_SHORT);
            t.show();
        }

        if(i>=0){
            bounds = builder.build();
        }

        int width = getResources().getDisplayMetrics().widthPixels;
        int height = getResources().getDisplayMetrics().heightPixels;
        // Padding is 18% of the screen width on each side of the bounds, e.g. 194 px on a
        // 1080-px-wide screen.
        int padding = (int) (width * 0.18);
        CameraUpdate cu = null;

        cu = CameraUpdateFactory.newLatLngBounds(
                bounds,
                width,
                height,
                padding);


        googleMap.animateCamera(cu);



        // Seek bar positions run from 0 to points.size() − 1 and index points and the *Filtered
        // arrays directly.
        seekbar.setMax(points.size() - 1);
        seekbar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
        {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
            {
                // Fires for user drags and for the setProgress calls made by updateCurrentMarker
                // and the long-press handler, so this is where the readouts are refreshed on each
                // step.
                progressChanged = progress;
                showCurrentMarker(progressChanged);

                // Shows the start time plus this point's offset, moving the date label to the next
                // day if needed.
                tvHour.setText(moreCleverUpdateHour(timeFiltered[progressChanged]));

                tvValue[0].setText(String.format("%.1f",distanceFiltered[progressChanged]));
                tvValue[1].setText(String.format("%.1f",speedFiltered[progressChanged]));
                tvValue[2].setText(String.format("%.1f",rollFiltered[progressChanged]));
                tvValue[3].setText(String.format("%.0f",rpmFiltered[progressChanged]));
                tvValue[4].setText(String.format("%.0f",gasFiltered[progressChanged]));
                tvValue[5].setText(String.format("%.2f",accFiltered[progressChanged]));
                tvValue[6].setText(String.format("%.1f",consInstFiltered[progressChanged]));
                tvValue[7].setText(String.format("%.1f",speedAvgFiltered[progressChanged]));
                tvValue[8].setText(String.format("%.1f",consAvgFiltered[progressChanged]));

            }
            @Override
            public void onStartTrackingTouch(SeekBar seekBar)
            {

            }
            @Override
            public void onStopTrackingTouch(SeekBar seekBar)
            {

            }
        });

        // Pressing shows the current point's values and starts the background loop that steps
        // forward until release; ACTION_UP or ACTION_CANCEL clears the flag that ends it.
        // Returning false leaves the event to the button's own handling.
        btnNextPoint.setOnTouchListener(new View.OnTouchListener()
        {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent)
            {
                if(motionEvent.getAction() == MotionEvent.ACTION_DOWN)
                {
                    fastForwardPressed = true;

                    if(progressChanged > points.size()-1){
                        return false;
                    }
                    else
                    {
                        tvValue[0].setText(String.format("%.1f",distanceFiltered[progressChanged]));
                        tvValue[1].setText(String.format("%.1f",speedFiltered[progressChanged]));
                        tvValue[2].setText(String.format("%.1f",rollFiltered[progressChanged]));
                        tvValue[3].setText(String.format("%.0f",rpmFiltered[progressChanged]));
                        tvValue[4].setText(String.format("%.0f",gasFiltered[progressChanged]));
                        tvValue[5].setText(String.format("%.2f",accFiltered[progressChanged]));
                        tvValue[6].setText(String.format("%.1f",consInstFiltered[progressChanged]));
                        tvValue[7].setText(String.format("%.1f",speedAvgFiltered[progressChanged]));
                        tvValue[8].setText(String.format("%.1f",consAvgFiltered[progressChanged]));

                        startTask(1);

                    }

                }
                else if(motionEvent.getAction() == MotionEvent.ACTION_UP || motionEvent.getAction() == MotionEvent.ACTION_CANCEL)
                {
                    fastForwardPressed = false;
                }
                return false;
            }
        });


        // Works like the forward button but steps back; at index 0 a press only sets the flag and
        // starts no loop.
        btnPrevPoint.setOnTouchListener(new View.OnTouchListener()
        {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent)
            {
                if(motionEvent.getAction() == MotionEvent.ACTION_DOWN)
                {
                    fastForwardPressed = true;

                    if(progressChanged > 0)
                    {
                        tvValue[0].setText(String.format("%.1f",distanceFiltered[progressChanged]));
                        tvValue[1].setText(String.format("%.1f",speedFiltered[progressChanged]));
                        tvValue[2].setText(String.format("%.1f",rollFiltered[progressChanged]));
                        tvValue[3].setText(String.format("%.0f",rpmFiltered[progressChanged]));
                        tvValue[4].setText(String.format("%.0f",gasFiltered[progressChanged]));
                        tvValue[5].setText(String.format("%.2f",accFiltered[progressChanged]));
                        tvValue[6].setText(String.format("%.1f",consInstFiltered[progressChanged]));
                        tvValue[7].setText(String.format("%.1f",speedAvgFiltered[progressChanged]));
                        tvValue[8].setText(String.format("%.1f",consAvgFiltered[progressChanged]));

                        startTask(0);
                    }
                }
                else if(motionEvent.getAction() == MotionEvent.ACTION_UP || motionEvent.getAction() == MotionEvent.ACTION_CANCEL)
                {
                    fastForwardPressed = false;
                }
                return false;
            }
        });


        // Plain taps on the map do nothing; only a long-press selects a point.
        googleMap.setOnMapClickListener(new GoogleMap.OnMapClickListener() {
            @Override
            public void onMapClick(LatLng latLng) {

            }
        });

            }
        }

        return v;
    }

    /**
     * Reads with ';' as separator and ',' as quote character. The constructor skips one line and
     * the first readNext discards another, so the first two lines of the file are never returned.
     * On an IOException the error is printed and the rows read so far, possibly none, are
     * returned; the reader is closed either way.
     */
    public final List<String[]> readCsv(Context context,String path)
    {
        List<String[]> myEntries = new ArrayList< String[] >();
        CSVReader reader = null;
        try
        {
            reader = new CSVReader(new FileReader(path),';',',',1);
            reader.readNext();
            String [] row = null;

            while((row = reader.readNext()) != null){
                        myEntries.add(row);
                    }
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }
        finally
        {
            if (reader != null)
            {
                try
                {
                    reader.close();
                }
                catch (IOException e)
                {
                    e.printStackTrace();
                }
            }
        }
        return myEntries;

    }

    /**
     * Binds the labels, seek bar and step buttons from the inflated layout; the label IDs numbered
     * 1 to 9 map to slots 0 to 8 of tvValue and tvUdm.
     */
    private void initializeVar(View view)
    {
        tvValue[0] = (TextView) view.findViewById(R.id.tv_telemetry_1);
        tvValue[1] = (TextView) view.findViewById(R.id.tv_telemetry_2);
        tvValue[2] = (TextView) view.findViewById(R.id.tv_telemetry_3);
        tvValue[3] = (TextView) view.findViewById(R.id.tv_telemetry_4);
        tvValue[4] = (TextView) view.findViewById(R.id.tv_telemetry_5);
        tvValue[5] = (TextView) view.findViewById(R.id.tv_telemetry_6);
        tvValue[6] = (TextView) view.findViewById(R.id.tv_telemetry_7);
        tvValue[7] = (TextView) view.findViewById(R.id.tv_telemetry_8);
        tvValue[8] = (TextView) view.findViewById(R.id.tv_telemetry_9);

        tvUdm[0] = (TextView) view.findViewById(R.id.tv_telemetry_udm_1);
        tvUdm[1] = (TextView) view.findViewById(R.id.tv_telemetry_udm_2);
        tvUdm[2] = (TextView) view.findViewById(R.id.tv_telemetry_udm_3);
        tvUdm[3] = (TextView) view.findViewById(R.id.tv_telemetry_udm_4);
        tvUdm[4] = (TextView) view.findViewById(R.id.tv_telemetry_udm_5);
        tvUdm[5] = (TextView) view.findViewById(R.id.tv_telemetry_udm_6);
        tvUdm[6] = (TextView) view.findViewById(R.id.tv_telemetry_udm_7);
        tvUdm[7] = (TextView) view.findViewById(R.id.tv_telemetry_udm_8);
        tvUdm[8] = (TextView) view.findViewById(R.id.tv_telemetry_udm_9);

        tvDate = (TextView) view.findViewById(R.id.tv_date);
        tvHour = (TextView) view.findViewById(R.id.tv_hour);

        seekbar = (SeekBar) view.findViewById(R.id.seekBar);
        btnNextPoint = (ImageButton) view.findViewById(R.id.btn_next_point);
        btnPrevPoint = (ImageButton) view.findViewById(R.id.btn_prev_point);

    }

    /**
     * Distance in metres from Location.distanceTo, widened to double; the provider strings only
     * label the two Location objects.
     */
    private double getDistanceBetweenPoints(LatLng pos1, LatLng pos2) {

        Location l1 = new Location("point A");
        Location l2 = new Location("point B");
        l1.setLatitude(pos1.latitude);
        l1.setLongitude(pos1.longitude);

        l2.setLatitude(pos2.latitude);
        l2.setLongitude(pos2.longitude);

        return l1.distanceTo(l2);
    }

    /**
     * Moves progressChanged one point in the given direction, clamped to 0..points.size() − 1,
     * then shows that marker and syncs the seek bar, whose listener refreshes the readouts. With
     * 10 points, forward from 9 stays at 9 and back from 0 stays at 0. The hour label is set here
     * only when the index actually moves; startTask posts each call to the UI thread.
     */
    public void updateCurrentMarker(int state) throws InterruptedException
    {   //state==0 : backward, state==1 : forward
        if(state == 0) {
            if(progressChanged >=0 && progressChanged<points.size()) {
                if (progressChanged == 0) {
                    progressChanged = 0;
                } else {
                    progressChanged--;
                    tvHour.setText(moreCleverUpdateHour(timeFiltered[progressChanged]));
                }
            }
            showCurrentMarker(progressChanged);
            seekbar.setProgress(progressChanged);
        }
        else
            if(state == 1){
            if(progressChanged >=0 && progressChanged<points.size()) {
                if (progressChanged == points.size() - 1) {
                    progressChanged = points.size() - 1;
                } else {
                    progressChanged++;
                    tvHour.setText(moreCleverUpdateHour(timeFiltered[progressChanged]));
                }
            }
            showCurrentMarker(progressChanged);
            seekbar.setProgress(progressChanged);
            }
    }

    /**
     * Makes only the marker at currentPos visible among indices 0 to points.size() − 2; the last
     * marker keeps the visibility it was given when created.
     */
    private void showCurrentMarker(int currentPos) {
        for (int i = 0; i < points.size() - 1; i++) {
            if (i == currentPos) {
                markers[i].setVisible(true);
            } else {
                markers[i].setVisible(false);
            }
        }
    }

    /**
     * While a step button is held, the background loop posts one step every 50 ms. It ends once
     * ACTION_UP or ACTION_CANCEL clears fastForwardPressed, or once the fragment has no activity.
     * dir follows updateCurrentMarker: 0 steps back, 1 steps forward.
     */
    public void startTask(final int dir)
    {
         // A new task is created for each button press; execute runs doInBackground off the UI
         // thread.
         asyncTask = new AsyncTask<Void, Void, Void>()
         {
            @Override
            protected Void doInBackground(Void... params)
            {
                // If the button was already released before the task started, it returns at once
                // without stepping.
                if(fastForwardPressed)
                {
                    while(fastForwardPressed)
                    {
                        try {
                            // Waiting 50 ms before each step gives at most about 20 points per
                            // second while a button is held.
                            Thread.sleep(50);
                            FragmentActivity activity = getActivity();
                            // After the fragment is detached getActivity returns null, which ends
                            // the loop even if the flag is still set.
                            if (activity == null)
                                break;
                            // Steps are posted to the UI thread because updateCurrentMarker
                            // changes views, markers and the seek bar.
                            activity.runOnUiThread(new Runnable() {
                                @Override
                                public void run()
                                {
                                    try {
                                        updateCurrentMarker(dir);
                                    } catch (InterruptedException e) {
                                        e.printStackTrace();
                                    }
                                }
                            });
                        } catch (InterruptedException ex)
                        {
                            ex.printStackTrace();
                        }
                    }
                }
                return null;
            }
        };
        asyncTask.execute();
    }

    /**
     * Returns true only when GoogleApiAvailability reports SUCCESS; otherwise it returns false,
     * after showing a resolution dialog if the error is one the user can resolve.
     */
    private boolean checkPlayServices()
    {
        GoogleApiAvailability googleAPI = GoogleApiAvailability.getInstance();
        int result = googleAPI.isGooglePlayServicesAvailable(getContext());
        if (result != ConnectionResult.SUCCESS)
        {
            if (googleAPI.isUserResolvableError(result))
            {
                googleAPI.getErrorDialog(getActivity(), result,
                        PLAY_SERVICES_RESOLUTION_REQUEST).show();
            }
            return false;
        }
        return true;
    }

    /**
     * Checks the fine permission, used with the coarse check in onCreateView to decide on the
     * my-location layer.
     */
    private boolean canAccessLocation() {
        return(hasPermission(Manifest.permission.ACCESS_FINE_LOCATION));
    }

    private boolean hasPermission(String perm) {
        // Goes through the static mCtx, so it needs onCreate to have run for a live instance.
        return(ContextCompat.checkSelfPermission(mCtx.getActivity(), perm) == PackageManager.PERMISSION_GRANTED);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            case REQUEST_ACCESS_FINE_LOCATION:
                // An empty grantResults, as when the request is cancelled, counts as a denial and
                // shows the same warning.
                if (grantResults.length <= 0 || grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                    Toast.makeText(mCtx.getActivity(), "The app was not allowed to access maps. Hence, it cannot function properly. Please consider granting it this permission", Toast.LENGTH_LONG).show();
                }
        }
    }

    /**
     * Non-cancellable dialog: the positive button opens the system location settings and Cancel
     * just closes it; in both cases the fragment carries on.
     */
    private void showGPSDisabledAlertToUser() {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getContext());
        alertDialogBuilder
                .setMessage("GPS is disabled in your device. Would you like to enable it?")
                .setCancelable(false)
                .setPositiveButton("Goto Settings Page To Enable GPS",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                Intent callGPSSettingIntent = new Intent(
                                        android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                                startActivity(callGPSSettingIntent);
                            }
                        });
        alertDialogBuilder.setNegativeButton("Cancel",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                });
        AlertDialog alert = alertDialogBuilder.create();
        alert.show();
    }

    /**
     * Parses oldDate with the pattern yyyy MMM dd, adds one calendar day and formats it back with
     * the same pattern, so month and year roll over as needed; MMM follows the default locale.
     */
    private String UpdateDate(String oldDate) {
        SimpleDateFormat sdf1 = new SimpleDateFormat("yyyy MMM dd");
        Calendar c = Calendar.getInstance();
        try {
            Date d = sdf1.parse(oldDate);
            c.setTime(d);
        }
        catch (ParseException pe)   {
            pe.printStackTrace();
        }
        c.add(Calendar.DATE, 1);

        return sdf1.format(c.getTime());
    }

    /**
     * Adds a point's time offset in ms to the start time from the file name, updates the date
     * label, and returns the time of day. For example, a start of 23:59:50 plus 15000 ms totals
     * 86,405,000 ms, which moves the date and leaves 5000 ms, shown as 00:00:05.
     */
    private String moreCleverUpdateHour(double timeMillis)
    {
        double millis = TimeUnit.HOURS.toMillis(initialHour) +
                TimeUnit.MINUTES.toMillis(initialMin) +
                TimeUnit.SECONDS.toMillis(initialSec);
        millis+=timeMillis;
        // A total of 86,400,000 ms (one day) or more moves the date label to the next day, and the
        // hour wraps past midnight.
        if(millis>=TimeUnit.MILLISECONDS.convert(1,TimeUnit.DAYS))
            tvDate.setText(UpdateDate(initialDate));
        else
            tvDate.setText(initialDate);
        millis = millis % TimeUnit.MILLISECONDS.convert(1,TimeUnit.DAYS);

        // Minutes and seconds are what remains after whole hours and whole minutes are removed,
        // e.g. 3,725,000 ms gives 01:02:05.
        return String.format("%02d:%02d:%02d",
                TimeUnit.MILLISECONDS.toHours((long) millis),
                TimeUnit.MILLISECONDS.toMinutes((long) millis) -
                        TimeUnit.HOURS.toMinutes(TimeUnit.MILLISECONDS.toHours((long) millis)),
                TimeUnit.MILLISECONDS.toSeconds((long) millis) -
                        TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes((long) millis)));
    }

    /**
     * Maps a lowercase three-letter month abbreviation, in Italian or English, to a two-digit
     * number, e.g. ago or aug to 08. Matching is case-sensitive, and any other string gives an
     * empty string.
     */
    public static String getMonthInNumbers(String month)
    {
        String result = "";
        if(month.equals("gen")||month.equals("jan"))
            result = "01";
        else
        if(month.equals("feb"))
            result = "02";
        else
        if(month.equals("mar"))
            result = "03";
        else
        if(month.equals("apr"))
            result = "04";
        else
        if(month.equals("mag")||month.equals("may"))
            result = "05";
        else
        if(month.equals("giu")||month.equals("jun"))
            result = "06";
        else
        if(month.equals("lug")||month.equals("jul"))
            result = "07";
        else
        if(month.equals("ago")||month.equals("aug"))
            result = "08";
        else
        if(month.equals("set")||month.equals("sep"))
            result = "09";
        else
        if(month.equals("ott")||month.equals("oct"))
            result = "10";
        else
        if(month.equals("nov"))
            result = "11";
        else
        if(month.equals("dic")||month.equals("dec"))
            result = "12";

        return result;
    }

}
