/*
 * Shows trip statistics (distance, top and average speed, average consumption, lean angle) and
 * starts or stops a semicolon-separated data log written to a text file. onCreateView wires the
 * log, reset and file-manager buttons and starts a java.util.Timer. Its task copies values from
 * GblPref into fields on the timer thread, then posts Timer_TickStart to the UI thread, which
 * converts units and formats them. Logging state is shared through GblPref: DATALOGGER,
 * fileWriter, file and Tmr, which receives the open writer on start and is stopped after the
 * writer is closed. The options menu and the navigation handlers swap fragments in R.id.container
 * or start other activities, cancelling the refresh timer first.
 */
package com.welvara.multimediaplatform.v2.guzzi;

import android.Manifest;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.location.LocationManager;
import android.media.MediaScannerConnection;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.welvara.multimediaplatform.Dash_Activity;
import com.welvara.multimediaplatform.GblPref;
import com.welvara.multimediaplatform.Menu_Activity;
import com.welvara.multimediaplatform.Navi_Activity;
import com.welvara.multimediaplatform.R;
import com.welvara.multimediaplatform.StatoEng_Activity;
import com.welvara.multimediaplatform.Utils.Utils;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Calendar;
import java.util.Locale;
import java.util.TimerTask;

/**
 * Fragment behind the trip screen; most state it shows or changes lives in GblPref, so a new
 * instance picks up a log already running.
 */
public class TripFragment extends Fragment {

    /**
     * Request code passed to requestPermissions and matched again in onRequestPermissionsResult.
     */
    private static final int REQUEST_WRITE_STORAGE = 112 ;
    /**
     * Tag of the fragment most recently placed in the container by inflateFragment.
     */
    private String tagSelected=null;

    /**
     * Holds the most recently created instance while its view exists. The file-manager button and
     * the permission toast reach the activity through it.
     */
    public static com.welvara.multimediaplatform.v2.guzzi.TripFragment mCtx;

    /**
     * Refresh timer created in each onCreateView and cancelled in onDestroyView or before
     * navigating away; a cancelled java.util.Timer cannot be scheduled again, which is why each
     * view gets a new one.
     */
    java.util.Timer TimerCount;

    /**
     * Snapshot fields written on the timer thread by TimerMethodCount and read on the UI thread by
     * Timer_TickStart; they hold the unconverted values, and conversion happens only at display.
     */
    double Dist = 0;
    double Vmax = 0;
    double Vmed = 0;
    double CsMed = 0;
    double angle = 0;


    /**
     * Name and File of the log being written; f is also stored in GblPref.file so the stop branch
     * can close and scan it later.
     */
    String filename;
    File f, dir;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(
                R.layout.fragment_trip,container,
                false);
        mCtx = this;

        // Checked each time the view is created; when denied, the system prompt is requested and
        // the answer arrives in onRequestPermissionsResult, while the rest of setup continues
        // without waiting.
        boolean THERE_IS_PERMISSION_WRITE_TO_STORAGE = (ContextCompat.checkSelfPermission(mCtx.getActivity(),
                android.Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED);
        if(!THERE_IS_PERMISSION_WRITE_TO_STORAGE){

            ActivityCompat.requestPermissions(mCtx.getActivity(),
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    REQUEST_WRITE_STORAGE);

        }

        // Needed for onOptionsItemSelected to receive menu clicks.
        setHasOptionsMenu(true);

        //ToDo Setta Colore Bottone
        final GradientDrawable gd = new GradientDrawable();
        // The log button border mirrors the saved logging state: a 10 px red stroke when a log is
        // already running on view creation, no stroke otherwise; the click listener later mutates
        // this same drawable.
        if(GblPref.DATALOGGER)
        {
            gd.setStroke(10, Color.RED);
        }
        else{
            gd.setStroke(0, Color.RED);
        }
        // Opaque light grey fill (alpha ff).
        gd.setColor(0xffeeeeee);

        Button bnLog = ( Button ) view.findViewById(R.id.bn_log);
        Button bnReset = ( Button ) view.findViewById(R.id.bn_reset);
        bnLog.setBackgroundDrawable(gd);

        bnLog.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                LocationManager manager = (LocationManager) getActivity().getSystemService( getContext().LOCATION_SERVICE );

                // Logging can only be started while the GPS provider is on, since each row carries
                // latitude and longitude; a running log can always be stopped. Otherwise the user
                // is sent to the settings dialog and logging is forced off.
                if ( manager.isProviderEnabled( LocationManager.GPS_PROVIDER ) || GblPref.DATALOGGER) {
                    // Flipping DATALOGGER only selects the branch: a stopped log (false) becomes
                    // true and takes the start branch, a running log (true) becomes false and
                    // takes the stop branch.
                    if (GblPref.DATALOGGER) {
                        GblPref.DATALOGGER = false;
                    } else {
                        GblPref.DATALOGGER = true;
                    }
                    if (GblPref.DATALOGGER) {
                        // Kept false until the writer is open, so an IOException at the FileWriter
                        // below returns with logging off and the border cleared.
                        GblPref.DATALOGGER = false;
                        // ToDo Inserisce il rosso sull'orlo del button
                        gd.setStroke(10, Color.RED);

                        // The current time from Utils.GetTimeNow becomes the last part of the file
                        // name, separating logs started on the same day.
                        GblPref.STRING_FINAL_LOG = Utils.GetTimeNow();
                        // Abilita a continuare ad avviare
                        GblPref.NOINT = false;

                        Calendar calendar = Calendar.getInstance();
                        String Month = "";
                        // Calendar.MONTH is zero-based, hence the +1; values below 10 get a
                        // leading zero, so month 3 becomes "03" and day 5 becomes "05", keeping
                        // names the same width.
                        Month = (calendar.get(Calendar.MONTH) + 1) < 10 ? "0" + String.valueOf(calendar.get(Calendar.MONTH) + 1) : String.valueOf(calendar.get(Calendar.MONTH) + 1);
                        String Day = "";
                        Day = (calendar.get(Calendar.DAY_OF_MONTH)) < 10 ? "0" + String.valueOf(calendar.get(Calendar.DAY_OF_MONTH)) : String.valueOf(calendar.get(Calendar.DAY_OF_MONTH));

                        // Produces a name like GMP_<year>_03_05_<time>.txt.
                        filename = "GMP" + "_" + String.valueOf(calendar.get(Calendar.YEAR)) + "_" + (Month) + "_" + Day + "_" + GblPref.STRING_FINAL_LOG + ".txt";
                        // With an SD card the log goes to GuzziMultimediaPlatform_log at the
                        // external storage root, the folder checkDirIsEmpty inspects; otherwise it
                        // goes to an app-private directory that checkDirIsEmpty does not look at.
                        if(Utils.isSdPresent()){

                            File folder = new File(Environment.getExternalStorageDirectory() + "/GuzziMultimediaPlatform_log/");

                            // mkdir creates only the last level and its result is ignored; a
                            // failure shows up as an IOException when the writer is opened.
                            if (!folder.exists()) folder.mkdir();

                            f = new File(Environment.getExternalStorageDirectory() + "/GuzziMultimediaPlatform_log/" + filename);
                            GblPref.file = f;

                        }else{
                            
                            ContextWrapper cw = new ContextWrapper(getContext());
                            File directory = cw.getDir("GuzziMultimediaPlatform_log", Context.MODE_PRIVATE);
                            f = new File(directory, "/" + filename);
                            GblPref.file = f;

                        }
                        // Cleared before opening so a failed open leaves no writer from an earlier
                        // log in GblPref.
                        GblPref.fileWriter=null;


                        try {
                            // Append mode: if a file with this name already exists, new rows are
                            // added after its contents instead of replacing them.
                            GblPref.fileWriter = new FileWriter(f,true);
                        } catch (IOException e) {
                            e.printStackTrace();
                            gd.setStroke(0, Color.RED);
                            return;
                        }

                        try {
                            
                            // Header of fifteen semicolon-separated columns ending in CRLF; a
                            // failed header write is only printed and logging still starts.
                            GblPref.fileWriter.write("CLOCK (s);RPM;SPEED (Km/h);ACCELERATION (g);ROLL (deg);CRANK TORQUE (Nm);CRANK POWER (kW);INST_FUEL_CONSUMPTION (km/l);FORWARD_THRUST (Kgf);LATITUDE;LONGITUDE;ACC. SLIP;GEAR;GAS;ECORIDE\r\n");

                        } catch (IOException e) {

                            e.printStackTrace();
                        }

                        // Flags are set before Tmr receives the writer.
                        GblPref.NOINT = false;
                        GblPref.STARTLOG = true;
                        GblPref.DATALOGGER = true;
                        GblPref.Tmr.Start_Log(GblPref.fileWriter);
                    } else {
                        GblPref.DATALOGGER = false;
                        // grigio su bottone
                        gd.setStroke(0, Color.RED);
                        try {
                            // Closing flushes buffered rows; the media scan that follows makes the
                            // finished file visible to other apps and runs only when close
                            // succeeds.
                            GblPref.fileWriter.close();

                            MediaScannerConnection.scanFile(getContext(), new String[]{GblPref.file.toString()}, null,
                                    new MediaScannerConnection.OnScanCompletedListener() {
                                        public void onScanCompleted(String path, Uri uri) {
                                            Log.i("ExternalStorage", "Scanned " + path + ":");
                                            Log.i("ExternalStorage", "-> uri=" + uri);
                                        }
                                    });
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                        GblPref.STARTLOG = false;

                        // The logging timer is stopped after the writer has been closed.
                        GblPref.Tmr.StopTimer_log();
                        GblPref.DATALOGGER = false;
                    }
// ToDo Scrivo sulle prefereze che abbiamo settato datalogger
                    GblPref.SetPreferences(GblPref.DATALOGGER, "DATALOG", String.valueOf(GblPref.DATALOGGER), "Bool");
                    // Both preference keys are written after either branch, each with the
                    // resulting DATALOGGER state as its string value.
                    GblPref.SetPreferences(false, "DATALOG_REMINDER", String.valueOf(GblPref.DATALOGGER), "Bool");
                }else{
                    // Reached only when GPS is off and no log is running: the settings prompt is
                    // shown and the border stays cleared.
                    showGPSDisabledAlertToUser();
                    GblPref.DATALOGGER = false;
                    gd.setStroke(0, Color.RED);
                }
            }
        });

        bnReset.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                Clickreset(v);
            }
        });

        Button fileMngerBtn = (Button) view.findViewById(R.id.file_manager);
        fileMngerBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // True only when the SD log folder exists and holds no entries; a missing card or
                // folder yields false and the log manager opens.
                boolean isEmpty = checkDirIsEmpty();
                if (isEmpty){

                    Toast.makeText(getContext(), getResources().getString(R.string.no_files), Toast.LENGTH_LONG).show();
                }else{

                    Fragment fragment = new com.welvara.multimediaplatform.v2.LogManagerFragment();
                    // Reached through the static mCtx, which points to this instance while its
                    // view exists.
                    com.welvara.multimediaplatform.v2.guzzi.TripFragment.mCtx.getActivity().getSupportFragmentManager().beginTransaction()
                            .replace(R.id.container,
                                    fragment)
                            .addToBackStack(null)
                            .commit();
                }

            }
        });



        GblPref.ACTIVITY_CALLER=3;

        TimerCount = new java.util.Timer();
        // Zero delay and a 3000 ms period, so the first refresh is immediate; the task runs on the
        // Timer's own thread and therefore only gathers values.
        TimerCount.schedule(new TimerTask() {
            @Override
            public void run() {
                TimerMethodCount();

            }

        }, 0L, 3000);
        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Stops future ticks; a Runnable already posted to the UI thread is guarded by its own
        // getActivity check.
        if (TimerCount != null) TimerCount.cancel();
        // Cleared only when no newer instance has replaced it, so a replacement's reference
        // survives this view's teardown.
        if (mCtx == this) mCtx = null;
        System.gc();

    }

    /**
     * Walks the view tree depth first, detaching each background drawable's callback and then
     * removing every child of each group.
     */
    private void unbindDrawables(View view) {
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

    private void TimerMethodCount() {

        // A NaN average would print as "NaN"; it is replaced with 20, the same value Clickreset
        // restores.
        if (Double.isNaN(GblPref.Bd.Filter.fuelConsumption_lh_medio)) GblPref.Bd.Filter.fuelConsumption_lh_medio = 20;

        Dist = GblPref.datiUtenteCorrenti[0];
        Vmax = GblPref.datiUtenteCorrenti[1];
        Vmed = GblPref.datiUtenteCorrenti[2];
        CsMed = GblPref.Bd.Filter.fuelConsumption_lh_medio;
        angle = GblPref.datiUtenteCorrenti[9];

        // getActivity is null once the fragment is detached, and then the UI update is skipped.
        MainActivity t = (MainActivity)getActivity();
        if (t!=null)
         t.runOnUiThread(Timer_TickStart);

    }

    private Runnable Timer_TickStart = new Runnable()
    {
        public void run()

        {
            // Guards ticks posted just before the fragment was detached; views are looked up
            // through the activity on every tick.
            if (getActivity() == null) return;

            TextView Dist_nmb = (TextView) getActivity().findViewById(R.id.TrpDistnmb);

            TextView MaxVel_nmb = (TextView) getActivity().findViewById(R.id.TrpMaxVelnmb);
            TextView MedVel_nmb = (TextView) getActivity().findViewById(R.id.TrpVelMdnmb);
            TextView MedCons_nmb = (TextView) getActivity().findViewById(R.id.TrpConsMdnmb);
            TextView Ang_nmb = (TextView) getActivity().findViewById(R.id.TrpAngPiegNmb);

            TextView Dist_um = (TextView) getActivity().findViewById(R.id.TrpDistUm);

            TextView MaxVel_um = (TextView) getActivity().findViewById(R.id.TrpMaxVelUm);
            TextView Ang_um = (TextView) getActivity().findViewById(R.id.TrpAngPiegUm);
            TextView MedVel_um = (TextView) getActivity().findViewById(R.id.TrpVelMdUm);
            TextView MedCons_um = (TextView) getActivity().findViewById(R.id.TrpConsMdUm);

            // Local copies so the conversion never changes the snapshot fields.
            double d = Dist, v = Vmax, m = Vmed, c = CsMed;

            // Null when the trip layout is not on screen; then nothing is updated.
            if (Dist_nmb != null) {


                if (GblPref.UNITMEASURE==true) {
                    // Divides by 1.61 kilometres per mile: 16.1 km shows as 10.0 mls and 100 km/h
                    // as 62.1 mph.
                    d = Dist / 1.61;
                    v = Vmax / 1.61;
                    m = Vmed / 1.61;
                    // Multiplying by 2.3521 turns the Km/l figure into mpg: 20 shows as 47.0. The
                    // lean angle is never converted, only its label changes.
                    c = CsMed * 2.3521;

                    Dist_um.setText("mls");
                    MaxVel_um.setText("mph");
                    Ang_um.setText("deg");
                    MedVel_um.setText("mph");
                    MedCons_um.setText("mpg");

                } else {

                    Dist_um.setText("Km");
                    MaxVel_um.setText("Km/h");
                    Ang_um.setText("gradi");
                    MedVel_um.setText("Km/h");
                    MedCons_um.setText("Km/l");

                }

                // Locale.US keeps the decimal point a dot with one decimal whatever the device
                // language.
                Dist_nmb.setText(String.format(Locale.US,"%.1f", d));

                MaxVel_nmb.setText(String.format(Locale.US,"%.1f", v));
                MedVel_nmb.setText(String.format(Locale.US,"%.1f", m));
                MedCons_nmb.setText(String.format(Locale.US,"%.1f", c));
                Ang_nmb.setText(String.format(Locale.US,"%.1f", angle));

            }
        }
    };


    // Comanda il RESET
    public void Clickreset(View view) {

        // Does nothing unless GblPref.ENABLE is true.
        if (GblPref.ENABLE) {


            TextView Dist_nmb = (TextView) getActivity().findViewById(R.id.TrpDistnmb);

            TextView MaxVel_nmb = (TextView) getActivity().findViewById(R.id.TrpMaxVelnmb);
            TextView MedVel_nmb = (TextView) getActivity().findViewById(R.id.TrpVelMdnmb);
            TextView MedCons_nmb = (TextView) getActivity().findViewById(R.id.TrpConsMdnmb);
            TextView Ang_nmb = (TextView) getActivity().findViewById(R.id.TrpAngPiegNmb);

            // The loop below clears entries 0 through 9 again, so datiUtenteCorrenti must hold at
            // least ten entries.
            GblPref.datiUtenteCorrenti[0] = 0;
            GblPref.datiUtenteCorrenti[1] = 0;
            GblPref.datiUtenteCorrenti[2] = 0;
            GblPref.datiUtenteCorrenti[3] = 0;
            GblPref.datiUtenteCorrenti[9] = 0;
            GblPref.Bd.Filter.distanzaTotale = 0;
            GblPref.Bd.Filter.speed_max = 0;
            GblPref.Bd.Filter.speed_media = 0;
            // 20 matches the default TimerMethodCount uses for a NaN average.
            GblPref.Bd.Filter.fuelConsumption_lh_medio = 20;
            GblPref.Bd.Filter.deltaInitTimeTotal = 0;
            GblPref.Bd.Filter.fuel_level_filter = 0;
            GblPref.Bd.Filter.rear_radius =0;
            GblPref.Bd.Filter.slip_warning_mean =0;
            GblPref.Bd.Filter.rollio_max =0;

            for (int i = 0; i <= 9; i++) {
                GblPref.datiUtenteCorrenti[i] = 0;
            }

            // Stores the zeroed filter values through the filter's own saveDataInDefaults.
            if(GblPref.Bd.Filter!=null)GblPref.Bd.Filter.saveDataInDefaults();

            // Labels are zeroed at once instead of waiting up to three seconds for the next tick.
            Dist_nmb.setText("0.0");
            MaxVel_nmb.setText("0.0");
            MedVel_nmb.setText("0.0");
            MedCons_nmb.setText("0.0");
            Ang_nmb.setText("0.0");



        }
    }

    /**
     * Returns to Menu_Activity when ENABLE is true, stopping the refresh timer and finishing the
     * current activity; exceptions are passed to Utils.SetError with their message.
     */
    public void ClickMain(View view)
    {
        try
        {
            if (GblPref.ENABLE==true)
            {

                // Cancelled before leaving so no tick runs while the activity finishes.
                TimerCount.cancel();

                Intent myIntent = new Intent();
                myIntent.setClass(getActivity().getApplicationContext(),Menu_Activity.class);
                startActivity(myIntent);
                // ferma la routine
                getActivity().finish();

            }
        }
        catch (Exception ex)
        {
            Utils.SetError(ex.getMessage(),getActivity().getApplicationContext());
        }
    }


    /**
     * True only when an active network exists and is both connected and available; a missing
     * network or any exception yields false.
     */
    public boolean isOnline() {

        try {

            ConnectivityManager cm = (ConnectivityManager) getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo netInfo = cm.getActiveNetworkInfo();
            if (netInfo != null && netInfo.isConnected() && netInfo.isAvailable()) {
                return true;
            }

        } catch (Exception ex)
        {
            Utils.SetError(ex.getMessage(),getActivity().getApplicationContext());
        }

        return false;

    }


    /**
     * When ENABLE is true, stops the refresh timer and opens Navi_Activity with CHEK set to false
     * if online, Dash_Activity if offline, finishing the current activity either way.
     */
    public void ClickMenuBarsx(View view)
    {
        try
        {
            if (GblPref.ENABLE==true)
            {

                TimerCount.cancel();

                if (isOnline()==true) {
                    Intent myIntent = new Intent();
                    myIntent.putExtra("CHEK", false);
                    myIntent.setClass(getActivity().getApplicationContext(),Navi_Activity.class);
                    startActivity(myIntent);
                    // ferma la routine
                    getActivity().finish();
                }
                else
                {
                    Intent myIntent = new Intent();
                    myIntent.setClass(getActivity().getApplicationContext(),Dash_Activity.class);
                    startActivity(myIntent);
                    // ferma la routine
                    getActivity().finish();
                }
            }
        }
        catch (Exception ex)
        {
            Utils.SetError(ex.getMessage(),getActivity().getApplicationContext());

        }

    }

    /**
     * When ENABLE is true, stops the refresh timer, opens StatoEng_Activity and finishes the
     * current activity.
     */
    public void ClickMenuBardx(View view)
    {
        try
        {
            if (GblPref.ENABLE==true)
            {

                TimerCount.cancel();

                Intent myIntent = new Intent();
                myIntent.setClass(getActivity().getApplicationContext(),StatoEng_Activity.class);
                startActivity(myIntent);

                // ferma la routine
                getActivity().finish();
            }
        }
        catch (Exception ex)
        {
            Utils.SetError(ex.getMessage(),getActivity().getApplicationContext());

        }

    }

    /**
     * Looks only at the external-storage log folder; without an SD card it shows a toast and
     * returns false.
     */
    public boolean checkDirIsEmpty(){

        boolean result = false;
        File folderDirectory = null;

        if(Utils.isSdPresent()){

            folderDirectory = Environment.getExternalStorageDirectory();
            folderDirectory = new File(folderDirectory, "GuzziMultimediaPlatform_log");

        }else{

            Toast.makeText(getContext(),"non c'è alcuna sd card nel telefono",Toast.LENGTH_SHORT).show();
        }

        if(folderDirectory != null && folderDirectory.isDirectory()){

            File[] list = folderDirectory.listFiles();
            if (list.length == 0){
                result=true;
            }
        }
        return result;
    }

    /**
     * si dichiara il classico inflater per il fragment scelto
     * @param item
     * @return
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Fragment fragment = null;
        String filename;
        // Any other item id leaves fragment null, which inflateFragment ignores.
        switch (item.getItemId()){

            case R.id.i_settings:
                fragment = new PrefFragment();
                break;
            case R.id.i_legal_notes:
                fragment = new LegalFragment();
                break;
            case R.id.i_app_guide:
                Bundle bundle= new Bundle();
                filename="manuale_eng.pdf";
                // The lang string resource selects the manual: "it" and "fr" get their own PDFs,
                // every other value the English one.
                if (getResources().getString(R.string.lang).equals("it"))filename="manuale_ita.pdf";
                else if (getResources().getString(R.string.lang).equals("fr"))filename="app_manual_fr.pdf";
                bundle.putString("file",filename);
                fragment= new AppGuideFragment();
                fragment.setArguments(bundle);
                break;
        }
        //construct inflate
        inflateFragment(fragment, (item.getItemId()+100));

        // Returns false, so the click is not reported as consumed.
        return false;

    }

    /**
     *
     * The method check reiceved fragment for null state.
     * If fragment is diferent to null execute replace operation.
     *
     * Also avoid multiple insertion of same fragment.
     *
     * @param fragment
     */
    public void inflateFragment(Fragment fragment, int ID_Operat) {
        if (fragment != null) {
            // * controllo sul frag da inserire in maniera tale da impedire l'inserimento multiplo dello stesso frag
            // * il controllo avviene mediante la raccolta del tag del fragment, se corrisponde con il tag
            // * del fragment da sostituire non lo rimpiazza
            FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
            String tag="";

            // With an empty container the tag stays "", never equal to a numeric tag, so the
            // replace goes ahead; a fragment added without a tag gives null and takes the else
            // branch, which also replaces.
            Fragment frag= fragmentManager.findFragmentById(R.id.container);

            if (frag!=null)tag= frag.getTag();

            if (tag!=null){
                if (!tag.equals(String.valueOf(ID_Operat))) {
                    tagSelected = String.valueOf(ID_Operat);
                    fragmentManager.beginTransaction()
                            .replace(R.id.container,
                                    fragment,tagSelected)
                            .addToBackStack(null)
                            .commit();
                }
            }
            else{

                tagSelected = String.valueOf(ID_Operat);
                fragmentManager.beginTransaction()
                        .replace(R.id.container,
                                fragment,tagSelected)
                        .addToBackStack(null)
                        .commit();

            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        if (requestCode == REQUEST_WRITE_STORAGE)
        {
            // An empty result array, as when the request is interrupted, is treated like a denial
            // and shows the toast.
            if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
            {

            }
            else
            {
                Toast.makeText(mCtx.getActivity(), "The app was not allowed to write to your storage. Hence, it cannot function properly. Please consider granting it this permission", Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Not cancelable, so the user must pick a button: one opens the location settings screen, the
     * other closes the dialog.
     */
    private void showGPSDisabledAlertToUser(){
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getContext());
        alertDialogBuilder.setMessage("GPS is disabled in your device. Would you like to enable it?")
                .setCancelable(false)
                .setPositiveButton("Goto Settings Page To Enable GPS",
                        new DialogInterface.OnClickListener(){
                            public void onClick(DialogInterface dialog, int id){
                                Intent callGPSSettingIntent = new Intent(
                                        Settings.ACTION_LOCATION_SOURCE_SETTINGS);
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

}
