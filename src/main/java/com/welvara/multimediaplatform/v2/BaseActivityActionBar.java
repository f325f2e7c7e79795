/*
 * Base activity for action-bar screens that sets up shared app state and watches for an app-wide
 * exit. onCreate keeps the screen on, fills the GblPref globals (preferences, GPS tracker and two
 * other singletons, each created only while null), builds a Google API client for location and app
 * indexing, and starts two repeating timers. One timer polls the closeVBatt and closeOk flags
 * every second. When both are set, goOut opens FMBActivity or TCActivity and marks the app as
 * closing, and each screen then finishes in onResume, onStart or onActivityResult. The other timer
 * turns the AUTONOMIA_WARN flag into a confirm dialog. The lifecycle methods restart the CTimers
 * set on resume, cancel it on pause, and connect or disconnect the API client on start and stop.
 */
package com.welvara.multimediaplatform.v2;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentSender;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.WindowManager;

import com.androidquery.AQuery;
import com.bugsnag.android.Bugsnag;
import com.google.android.gms.appindexing.AppIndex;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.welvara.multimediaplatform.BlueDashMethod;
import com.welvara.multimediaplatform.FMBActivity;
import com.welvara.multimediaplatform.Functions.CTimers;
import com.welvara.multimediaplatform.GblPref;
import com.welvara.multimediaplatform.PLog;
import com.welvara.multimediaplatform.R;
import com.welvara.multimediaplatform.TCActivity;
import com.welvara.multimediaplatform.Utils.GPSTracker;
import com.welvara.multimediaplatform.Utils.Logger;
import com.welvara.multimediaplatform.Utils.Utils;

import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public abstract class BaseActivityActionBar extends ActionBarActivity implements
		GoogleApiClient.ConnectionCallbacks,
		GoogleApiClient.OnConnectionFailedListener {

    /**
     * AQuery helper bound to this activity; onCreate uses it to attach the save-location click
     * handler.
     */
    public AQuery $;
    /**
     * Holds this same activity; it is assigned in onCreate.
     */
    public Activity fa;
    public BaseActivityActionBar dash;
	/**
	 * Shared by every instance: StartAutIntent builds its dialog on this context and shows nothing
	 * while it is null.
	 */
	public static DashboardActivity mContextDash;
    public PowerManager.WakeLock mWakeLock;
    /**
     * Bound to the main looper, so anything posted here runs on the UI thread whatever thread
     * posts it.
     */
    public Handler handler;

    /**
     * Once-a-second task that calls goOut; onCreate creates it only while null, and onDestroy
     * cancels it and sets it back to null.
     */
    public Timer TimerGoOut = null;

    private LocationRequest mLocationRequest;
    private GoogleApiClient mGoogleApiClient;

    /**
     * Request code shared by the resolution flow and the error dialog; onActivityResult finishes
     * the screen when this request returns result code 0, which is RESULT_CANCELED.
     */
    public static final int CONNECTION_FAILURE_RESOLUTION_REQUEST = 9000;
	private Toolbar toolbar;

    protected abstract int getContentView();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        fa = this;

        // Keeps the display awake for as long as this window is visible.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        Bugsnag.init(this, "YOUR_BUGSNAG_API_KEY");
        $ = new AQuery(this);

        this.handler = new Handler(getMainLooper());

        // Preferences
        if(GblPref.preferences == null) GblPref.preferences = PreferenceManager.getDefaultSharedPreferences(this);
        // The preferences object is assigned just above, so ReadPreferences always runs after it
        // exists.
        GblPref.ReadPreferences();

        // GPStracker
        if( GblPref.gps == null )
            GblPref.gps = new GPSTracker(this);

        // Bluedash
        if( GblPref.Bd == null )
            GblPref.Bd = new BlueDashMethod(this);

        // As with the GPS tracker, each global is built only once, with the context of the first
        // activity that gets here; later activities reuse it.
        if( GblPref.Lg == null )
            GblPref.Lg = new Logger( this );

        // Google API
        mGoogleApiClient = new GoogleApiClient.Builder(this)
                .addApi(LocationServices.API)
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this)
                .addApi(AppIndex.API).build();

        // The handler is looked up by the name onSaveLocation, so that method must stay public and
        // take a single View.
        $.id(R.id.iv_save_location).clicked(this, "onSaveLocation");

        // Starts the 700 ms warning poll; its Timer field is declared further down.
        AutonomiaWarnTimer();

        // START GOOUT TIMER
        if(TimerGoOut == null ) {
            BaseActivityActionBar tc = this;
            TimerGoOut = new Timer();
            // Runs on the Timer's own thread, first at delay 0 and then every 1000 ms, so goOut is
            // called off the UI thread.
            TimerGoOut.schedule(new TimerTask() {
                @Override
                public void run() {
                    (tc).goOut();
                }
            }, 0, 1000);
        }
    }


    /**
     * Returns true only when the top activity of the most recent task belongs to another package;
     * an empty task list gives false.
     */
    public static boolean isApplicationSentToBackground(final Context context) {
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningTaskInfo> tasks = am.getRunningTasks(1);
        if (!tasks.isEmpty()) {
            ComponentName topActivity = tasks.get(0).topActivity;
            if (!topActivity.getPackageName().equals(context.getPackageName())) {
                return true;
            }
        }
        return false;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // A close set by goOut takes priority: the screen saves state and finishes instead of
        // starting timers.
        if(GblPref.close) {
            GblPref.ACTIVITY_CALLER = 0;
            if(GblPref.Bd.btManager_ != null ){
                // The filter is saved and the connection marked for closing only when the manager
                // exists and its status is not -1.
                if(GblPref.Bd.btManager_.getSTATUS() != -1){
                    GblPref.Bd.Filter.saveDataInDefaults(); // salvo il filtro e chiudo connessione.
                    GblPref.Bd.forceConnectionClose = true; //forzo comunque la chiusura della connessione.
                }
            }

            if(GblPref.DATALOGGER) {
                // The log timer is stopped only while the datalogger flag is on, and the flag is
                // left false afterwards.
                GblPref.Tmr.StopTimer_log();
                GblPref.DATALOGGER = true;  // marking to stop timer.
                GblPref.DATALOGGER = false;
            }

            this.finish();
        } else { // init and start timers.
            //setup timers
            try {
                // Any CTimers set still running is cancelled before it is replaced, so two sets
                // never run at once; an exception here is swallowed so the new set still starts.
                if( GblPref.Tmr != null )
                    if( GblPref.Tmr.running )
                        GblPref.Tmr.CancelTimers();
            } catch (Exception e) { }

            // A fresh CTimers bound to this activity is made on every resume, with a null dash.
            GblPref.Tmr = new CTimers( this );
            GblPref.Tmr.setDash( null );
            GblPref.Tmr.StarTimers();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Paired with onResume: timers run only while a screen is in the foreground.
        if( GblPref.Tmr != null )
            if( GblPref.Tmr.running )
                GblPref.Tmr.CancelTimers();

        if( GblPref.errorMessage.equals( "EXIT" ) ){
            boolean close = GblPref.close;
        }
    }

    @Override
    protected void onStart() {

        // 10000 is the code goOut stores; any screen that starts after the exit finishes itself.
        if( GblPref.ACTIVITY_CALLER == 10000 )
            this.finish();

        super.onStart();
        // The client connects only when Play services report success; a connect exception is
        // printed and ignored.
        if(checkPlayServices())
        {
            try{
                mGoogleApiClient.connect();
            }catch(Exception e){
                e.printStackTrace();
            }
        }
    }

    @Override
    protected void onStop() {
        try{
            // Disconnects only a connected client; an exception is printed and super.onStop still
            // runs.
            if (mGoogleApiClient.isConnected())
                mGoogleApiClient.disconnect();
        }catch(Exception e){
            e.printStackTrace();
        }
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        // Both timers are cancelled so their background tasks stop calling into this activity.
        if (TimerGoOut != null) {
            TimerGoOut.cancel();
            TimerGoOut = null;
        }
        if (AutonomiaWarnTimer != null)
            AutonomiaWarnTimer.cancel();
        super.onDestroy();
    }

    public void onSaveLocation(View view){
        saveMyBikeLocation();
    }

    /**
     * Stores the last fused location in FINDMYBIKE_LAT and FINDMYBIKE_LON; it does nothing when
     * the client is not connected, and any exception is printed and leaves the stored values
     * unchanged.
     */
    public void saveMyBikeLocation(){
        try{
            if (mGoogleApiClient.isConnected()) {
                // It returns early only when both permissions are denied; either fine or coarse
                // location is enough.
                if ( ActivityCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_FINE_LOCATION ) != PackageManager.PERMISSION_GRANTED
                        && ActivityCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                    return;
                }
                Location currentLocation = LocationServices.FusedLocationApi.getLastLocation(mGoogleApiClient);
                double latitude = currentLocation.getLatitude();
                double longitude = currentLocation.getLongitude();
                GblPref.FINDMYBIKE_LAT = latitude;
                GblPref.FINDMYBIKE_LON = longitude;
            }
        }catch(Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Called every second from the TimerGoOut thread of each live instance.
     */
    public void goOut(){
        boolean go;
        // Test and clear happen under one class-wide lock, so when several instances poll at once
        // only one of them sees both flags set and performs the exit.
        synchronized (BaseActivityActionBar.class) {
            go = GblPref.closeVBatt && GblPref.closeOk;
            if (go) {
                GblPref.closeOk = false;
                GblPref.closeVBatt = false;
            }
        }
        if(go) {

            // The exit code checked by onStart and onActivityResult.
            GblPref.ACTIVITY_CALLER = 10000;

            Intent tc;
            // With FINDMYBIKE set, the bike position is saved before the find screen opens;
            // otherwise TCActivity opens.
            if( GblPref.FINDMYBIKE ) {
                saveMyBikeLocation();
                tc = new Intent(this, FMBActivity.class);
            } else
                tc = new Intent(this, TCActivity.class);

            // Opens the target in a new task, clears activities above it, and keeps it out of the
            // history.
            tc.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            tc.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
            startActivity( tc );
            GblPref.errorMessage = "EXIT";
            // The next onResume of any screen sees this flag and finishes that screen.
            GblPref.close = true;

            if( GblPref.Tmr != null )
                if( GblPref.Tmr.running )
                    GblPref.Tmr.CancelTimers();

            GblPref.Bd.Filter.saveDataInDefaults();
        }
    }

    /**
     * Returns true only on SUCCESS; for an error the user cannot fix, the screen also finishes,
     * and for a fixable one it returns false without showing a dialog.
     */
    private boolean checkPlayServices(){
        int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(this);
        if (resultCode != ConnectionResult.SUCCESS) {
            if (!GooglePlayServicesUtil.isUserRecoverableError(resultCode)) {
               this.finish();
            }
            return false;
        }
        return true;
    }

    @Override
    public void onConnected(Bundle arg0) {
    }

    //////////////////////////////////////////

    /**
     * Get view with given id.
     *
     * @param id - resource id of the view.
     * @param <V> target view type.
     * @return view by id.
     */
    public <V extends View> V byId(int id) {
        // Unchecked cast: a wrong V type fails with ClassCastException where the caller assigns
        // the result.
        return (V) findViewById(id);
    }

    /**
     * Get view with given id from the given view (usually from list item view).
     *
     * @param view - parent view.
     * @param id   - id of the needed view.
     * @param <V>  - target view class.
     * @return - view by given id.
     */
    public <V extends View> V byId(View view, int id) {
        return (V) view.findViewById(id);
    }

    ////////////////// Transition to other activity

    /**
     * Go to another screen.
     *
     * @param activityClass - screen class.
     */
    protected void goTo(Class<? extends Activity> activityClass) {
        goTo(this, new Intent(this, activityClass));
    }

    /**
     * Go to another screen with given intent.
     *
     * @param intent - configured intent.
     */
    protected void goTo(Intent intent) {
        goTo(this, intent);
    }

    /**
     * Go to new screen.
     *
     * @param activity      - existing activity.
     * @param activityClass - target screen to go.
     */
    public static void goTo(Activity activity, Class<? extends Activity> activityClass) {
        goTo(activity, new Intent(activity, activityClass));
    }

    /**
     * Go to new screen.
     *
     * @param activity - existing activity.
     * @param intent   - intent.
     */
    public static void goTo(Activity activity, Intent intent) {
        activity.startActivity(intent);
        // The slide animation must be set right after startActivity to apply to this transition.
        activity.overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
        // The caller is finished, so Back does not return to it.
        activity.finish();
    }

    @Override
    protected void onActivityResult(int req, int res, Intent i) {

        // Any result that arrives after an exit also closes the screen.
        if( GblPref.ACTIVITY_CALLER == 10000 )
            this.finish();

        // Result 0 from the Play services resolution means the user cancelled it, so the screen
        // closes.
        if (req == CONNECTION_FAILURE_RESOLUTION_REQUEST && res == 0) {
            this.finish();
        }
    }

    /* Creates a dialog for an error message */
    private void showErrorDialog(int errorCode) {
        // Get the error dialog from Google Play services
        Dialog errorDialog = GooglePlayServicesUtil.getErrorDialog(errorCode, this, CONNECTION_FAILURE_RESOLUTION_REQUEST);
        // If Google Play services can provide an error dialog
        if (errorDialog != null) {
            // Create a new DialogFragment in which to show the error dialog
            ErrorDialogFragment errorFragment = new ErrorDialogFragment();
            // Set the dialog in the DialogFragment
            errorFragment.setDialog(errorDialog);
            // Show the error dialog in the DialogFragment
            errorFragment.show(getSupportFragmentManager(), "Location Updates");
        }
    }

    /**
     * Hosts the Play services error dialog in a support DialogFragment so the fragment manager
     * controls its lifecycle.
     */
    public static class ErrorDialogFragment extends DialogFragment {

        // Global field to contain the error dialog
        private Dialog mDialog;

        // Default constructor. Sets the dialog field to null
        public ErrorDialogFragment() {
            super();
            mDialog = null;
        }

        // Set the dialog to display
        public void setDialog(Dialog dialog) {
            mDialog = dialog;
        }

        // Return a Dialog to the DialogFragment.
        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            // Restored with its screen (turned), it has no dialog: it stays as a plain fragment.
            if (mDialog == null) setShowsDialog(false);
            return mDialog;
        }
    }

    //////////////////////////////////////////

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {
        // A resolvable failure starts the system flow, which reports back through onActivityResult
        // with request code 9000; otherwise the error dialog is shown.
        if (connectionResult.hasResolution()) {
            try {
                connectionResult.startResolutionForResult(this,CONNECTION_FAILURE_RESOLUTION_REQUEST);
            } catch (IntentSender.SendIntentException e) {
                e.printStackTrace();
            }
        } else {
            showErrorDialog(connectionResult.getErrorCode());
        }
    }

    /* Close the given activity and finish */
    public static void exitActivity(Activity thisActivity) {
        thisActivity.finish();
    }

    private Timer AutonomiaWarnTimer;
    /**
     * Polls every 700 ms on the timer's thread; the flag is cleared before posting, so each raised
     * warning opens at most one dialog.
     */
    private void AutonomiaWarnTimer() {

        AutonomiaWarnTimer = new Timer();
        final Context warnctx = this;
        AutonomiaWarnTimer.schedule( new TimerTask() {
            @Override
            public void run() {

                if( GblPref.AUTONOMIA_WARN ) {
                    GblPref.AUTONOMIA_WARN = false;
                    ((Activity)warnctx).runOnUiThread(TimerAut_UI);
                }
            }

        }, 0, 700);

    }

    /**
     * Posted through runOnUiThread, so the dialog is built on the UI thread.
     */
    private Runnable TimerAut_UI = new Runnable() {
        @Override
        public void run() {
            StartAutIntent("");
        }
    };

    private void StartAutIntent( String msg ) {
        // With the empty msg passed by TimerAut_UI, the text is a newline, the localized warning
        // and another newline.
        String text = msg + "\n"+ Utils.Lang(R.string.PopAutoWarn, this) +"\n";

        PLog.i( "AUT_WARN","Warn Msg: "+ msg );

        final Context ctx = this;
        DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Yes clears the flag and goes to Navi_Activity_v2 with extra AUT=true, finishing
                // ctx; Cancel only dismisses.
                switch (which){
                    case DialogInterface.BUTTON_POSITIVE:
                        dialog.dismiss();
                        GblPref.AUTONOMIA_WARN = false;
                        Intent ds = new Intent( (Activity)ctx, Navi_Activity_v2.class );
                        ds.putExtra("AUT", true );
                        goTo( (Activity)ctx, ds );
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                        dialog.dismiss();
                        break;
                }
            }
        };

        // Without a dashboard context the warning is dropped, because the flag was already cleared
        // by the timer.
        if( mContextDash != null ) {
            AlertDialog.Builder builder = new AlertDialog.Builder(mContextDash);
            builder.setMessage(text)
                    .setPositiveButton( R.string.YES, dialogClickListener)
                    .setNegativeButton( R.string.CANCEL, dialogClickListener)
                    .show();
        }
    }


    /**
     * Asks the default adapter to change state only when it differs from the wanted one; it
     * returns the adapter's answer to enable or disable, or true when nothing needs to change.
     */
    public static boolean setBluetooth(boolean enable) {
        BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        boolean isEnabled = bluetoothAdapter.isEnabled();
        if (enable && !isEnabled) {
            return bluetoothAdapter.enable();
        }
        else if(!enable && isEnabled) {
            return bluetoothAdapter.disable();
        }
        // No need to change bluetooth state
        return true;
    }

}
