/*
 * Shows a modal error or warning dialog over a full-screen, title-less window, picked from the ERR
 * and TIPO extras read in onCreate. On the severe path it first builds a fused-location client and
 * calls saveMyBikeLocation, which can only start the connection on that first call. The
 * onConnected callback then calls it again so the last known position is copied into GblPref. The
 * severe dialog stops the background service when it is running, and its buttons write shared
 * GblPref flags and set result codes. The warning dialog either just closes itself or clears the
 * warning flag and finishes the screen.
 */
package com.welvara.multimediaplatform;

import android.Manifest;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ListView;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.welvara.multimediaplatform.Utils.Adapter_class;
import com.welvara.multimediaplatform.Utils.DistanceCalculator;
import com.welvara.multimediaplatform.Utils.Utils;
import com.welvara.multimediaplatform.v2.guzzi.MainActivity;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLConnection;
import java.util.ConcurrentModificationException;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Error and warning screen. The TIPO extra picks the path: 1 shows the severe-error dialog, and
 * any other value (a missing extra reads as 0) shows the range warning. A completed connection
 * stores the position; the other connection and location callbacks do nothing.
 */
public class FinActivity extends Activity implements
        GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener, LocationListener {

    /**
     * Static handle to the latest instance. It is set in onCreate and cleared in onDestroy.
     */
    public static FinActivity mCtx = null;

    private static final String TAG = "FinActivity";
    private Dialog dlg = null;
    DistanceCalculator geocal;

    /**
     * Created only on the TIPO 1 path, so it stays null otherwise; saveMyBikeLocation and
     * onDestroy both check for null before using it.
     */
    private GoogleApiClient mGoogleApiClient;
    private String lat, lng;
    private boolean FROMWARN = false;
    private LocationRequest mLocationRequest;

    /**
     * Copies the fused provider's last known latitude and longitude into GblPref.FINDMYBIKE_LAT
     * and FINDMYBIKE_LON, but only once the client reports connected. From onCreate the client is
     * not yet connected, so that call only starts the connection, and onConnected calls back in to
     * do the copy.
     */
    public void saveMyBikeLocation() {
        if (mGoogleApiClient != null) {
            try {
                if (mGoogleApiClient.isConnected()) {
                    // When neither fine nor coarse location permission is granted, it returns
                    // before reading the position and before connect(), so the stored GblPref
                    // position keeps its earlier value. Either permission alone is enough to
                    // continue.
                    if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {

                        return;
                    }
                    // The last known location is read once and no updates are requested. Any
                    // exception in this block, such as one raised when no last location is
                    // available, is printed and dropped, leaving the stored position as it was.
                    Location mLastLocation = LocationServices.FusedLocationApi.getLastLocation(mGoogleApiClient);
                    double lat = mLastLocation.getLatitude();
                    double lng = mLastLocation.getLongitude();
                    GblPref.FINDMYBIKE_LAT = lat;
                    GblPref.FINDMYBIKE_LON = lng;
                }
                // On the first call from onCreate this is the only step that runs, and its success
                // is reported through onConnected.
                mGoogleApiClient.connect();
            } catch (Exception e) {
                e.printStackTrace();

            }
        }
    }

    static String[][] name = null;
    private void sendPostRequestAJAXAPI(final String message, final Context ctx) {
        class SendPostReqAJAXAPIAsyncTask extends AsyncTask<String, Void, String> {
            @Override
            protected String doInBackground(String... params0) {
                String risultato = "";
                XMLParser parser=null;
                NodeList nl = null;
                boolean LOOP = true;
                int nloop = 1;
                try {
                    while (LOOP) {

                        String strURL = Gas_Activity.PLACES_URL + "?location=" + lat + "," + lng + "&radius=" + String.valueOf(nloop * 1000) + "&types=gas_station&sensor=false&key="+GblPref.APIKey;

                        URL url = new URL(strURL);
                        URLConnection conn = url.openConnection();
                        conn.addRequestProperty("Referer", "");
                        StringBuilder strBuff = new StringBuilder();
                        BufferedReader bD = new BufferedReader(new InputStreamReader(conn.getInputStream()));
                        try {
                            String line;

                            while ((line = bD.readLine()) != null)
                                strBuff.append(line);
                        } finally {
                            bD.close();
                        }

                        String xml = strBuff.toString();

                        parser = new XMLParser();

                        Element e2 = (Element) parser.getDomElement(xml).getElementsByTagName("PlaceSearchResponse").item(0);
                        nl = e2.getElementsByTagName("result");

                        name = new String[nl.getLength()][5];
                        int n = nl.getLength();
                        LOOP = n < GblPref.COUNTGAS;
                        nloop++;

                        if (nloop > 20) LOOP = false;
                        if (isCancelled()) break;
                    }

                    for (int i = 0; i < nl.getLength(); i++) {
                        PLog.i("", String.valueOf(i));
                        Element e = (Element) nl.item(i);
                        name[i][0] = parser.getValue(e, "name");
                        name[i][1] = parser.getValue(e, "vicinity");
                        Element e2 = (Element) e.getElementsByTagName("geometry").item(0);
                        Element e3 = (Element) e2.getElementsByTagName("location").item(0);

                        String lt = parser.getValue(e3, "lat");
                        String lg = parser.getValue(e3, "lng");
                        String km = String.valueOf(geocal.CalculationByDistance(Float.valueOf(lat), Float.valueOf(lng), Float.valueOf(lt), Float.valueOf(lg)) / 1000.0);
                        name[i][2] = lt;
                        name[i][3] = lg;
                        name[i][4] = km;
                    }
                } catch (IOException ex) {
                    risultato = ex.getMessage();
                } catch (ConcurrentModificationException ex) {
                    risultato = ex.getMessage();
                }
                return risultato;
            }

            // Great-circle distance in metres between two points given in degrees
            private double gps2m( float lat_a, float lng_a, float lat_b, float lng_b ) {
                float pk = (float) (180/3.14169);

                float a1 = lat_a / pk;
                float a2 = lng_a / pk;
                float b1 = lat_b / pk;
                float b2 = lng_b / pk;

                float t1 = (float) (Math.cos(a1)*Math.cos(a2)*Math.cos(b1)*Math.cos(b2));
                float t2 = (float) (Math.cos(a1)*Math.sin(a2)*Math.cos(b1)*Math.sin(b2));
                float t3 = (float) (Math.sin(a1)*Math.sin(b1));
                double tt = Math.acos(t1 + t2 + t3);

                return 6366000*tt;
            }

            @Override
            protected void onPostExecute(String risultato) {
                super.onPostExecute(risultato);
                ControlErrori(risultato, ctx, name);
                cancel(true);
            }
        }
        SendPostReqAJAXAPIAsyncTask sendPostReqAsyncTask = new SendPostReqAJAXAPIAsyncTask();
        sendPostReqAsyncTask.execute(message);
    }

    private void ControlErrori(String risultato, Context ctx, final String[][] name) {
        try {
            if (risultato != "") {
                throw (new Exception(risultato));
            } else {
                dlg.dismiss();
                ListView lv = (ListView) findViewById(R.id.list1);
                Adapter_class adp = new Adapter_class(ctx, name, 1);
                lv.setAdapter(adp);
                lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    public void onItemClick(AdapterView<?> a, View v, int i, long id) {

                        final String latti = name[i][2];
                        final String longi = name[i][3];
                        String Mess2 = getResources().getString(R.string.lb_MessNav) + ": " + name[i][0];

                        AlertDialog.Builder builder = new AlertDialog.Builder(FinActivity.this.ctx);
                        builder.setTitle(getResources().getString(R.string.lb_title1));
                        builder.setMessage(Mess2);
                        builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {

                                        String geo = "google.navigation:q=" + latti + "," + longi;
                                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(geo));
                                        startActivity(intent);
                                    }
                                }
                        ).setNegativeButton("Cancel",
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog,
                                                        int id) {
                                        dialog.cancel();
                                    }
                                });
                        AlertDialog alert = builder.create();
                        alert.show();
                    }
                });
            }
        } catch (Exception ex) {
            dlg.dismiss();
        }
    }

    Context ctx;

    public void MapClick(View v) {
        try {

            Intent i = new Intent();

            if ( FROMWARN ) {
                i.putExtra("LAT", lat);
                i.putExtra("LNG", lng);
                i.putExtra("WARN", true);
                i.setClass(this, Navi_Activity.class);
                startActivity(i);
                finish();
            } else {
                // Returns result code 2 with an empty intent to an activity that started this one
                // for a result, then closes.
                setResult(2, new Intent());
                finish();
            }
        } catch (Exception e) {
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mCtx = this;
        // Both window changes come before any content is attached, which requestWindowFeature
        // requires.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

        // The launching intent must carry extras: ERR holds the message text and TIPO selects the
        // dialog.
        Bundle b = getIntent().getExtras();

        String risultato = b.getString("ERR");

        int TIPO = b.getInt("TIPO");

        // The client must exist before saveMyBikeLocation runs, because that method does nothing
        // while mGoogleApiClient is null. This activity is registered for the connection callbacks
        // so that onConnected can complete the position save.
        if ( TIPO == 1 ) {
            mGoogleApiClient = new GoogleApiClient.Builder(this)
                    .addConnectionCallbacks(this)
                    .addOnConnectionFailedListener(this)
                    .addApi(LocationServices.API)
                    .build();
            saveMyBikeLocation();
            // The error dialog is shown at once, without waiting for the connection, so it can be
            // answered before the position is stored.
            SetSevereError(risultato, this);
        } else {
            geocal = new DistanceCalculator(6371000);
            SetWarning(risultato, this);

        }
    }

    @Override
    public void onDestroy() {
        // Releases the location client and the static handle when this screen is destroyed.
        if (mGoogleApiClient != null) {
            mGoogleApiClient.disconnect();
        }
        // The identity check keeps a newer FinActivity's handle in place when an older instance is
        // destroyed after it.
        if (mCtx == this) mCtx = null;
        super.onDestroy();
    }

    /**
     * Only a completed connection is acted on, by storing the position. The position is read only
     * through getLastLocation.
     */
    @Override
    public void onConnectionSuspended(int i) {
    }

    /**
     * Second entry into saveMyBikeLocation: the client now reports connected, so the last position
     * is copied into GblPref.
     */
    @Override
    public void onConnected(Bundle bundle) {
        saveMyBikeLocation();
    }

    @Override
    public void onLocationChanged(Location location) {
    }

    @Override
    public void onConnectionFailed(ConnectionResult arg0) {

    }

    @Override
    public void onProviderDisabled(String provider) {

    }

    @Override
    public void onProviderEnabled(String provider) {

    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {

    }

    /**
     * Stops the background service first, then builds the error dialog. Callers 1 to 5 get the
     * PopGbErr text plus a Close button; any other ACTIVITY_CALLER gets PopGbErr2 and Cancel only.
     */
    private void SetSevereError(String MessaggioErrore, final Context ctx) {

        Log.i("SERVICEPMP2", "Killing...");

        // Matched by class name among the running services, so stopService is sent only when an
        // instance is found. The stop still happens when closeVBatt later suppresses the dialog.
        if (isMyServiceRunning(Pmp2BackgroundService.class)) {
            Intent stopIntent = new Intent(this, Pmp2BackgroundService.class);
            stopService(stopIntent);
        }

        boolean FINISH = false;
        String sratest;
        // Example: Gas_Activity sets ACTIVITY_CALLER to 40. While the value is still 40 it fails
        // all five tests, so an error gets PopGbErr2 and no Close button. A value of 3 gets
        // PopGbErr and the Close button.
        if ( GblPref.ACTIVITY_CALLER == 1 ||
                GblPref.ACTIVITY_CALLER == 2 ||
                GblPref.ACTIVITY_CALLER == 3 ||
                GblPref.ACTIVITY_CALLER == 4 ||
                GblPref.ACTIVITY_CALLER == 5 ){
            sratest = "\n"+ Utils.Lang(R.string.PopGbErr,ctx) +"\n";
            FINISH = true;
        } else {
            sratest = "\n"+ Utils.Lang(R.string.PopGbErr2,ctx) +"\n";
        }

        final boolean FINISH_THREAD = FINISH;

        AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
        builder.setTitle(Utils.Lang(R.string.lb_err,ctx));
        builder.setMessage(sratest);
        // Only callers that set FINISH get a way to end this screen from the dialog; the others
        // can only cancel it.
        if ( FINISH_THREAD ) {
            builder.setPositiveButton(Utils.Lang(R.string.CLOSE,ctx), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    dialog.cancel();
                    // The shared GblPref exit markers are written before result code 12 and
                    // finish(), so they are already in place when this screen closes.
                    GblPref.errorMessage = "EXIT";
                    GblPref.close = true;
                    FinActivity.this.setResult(12);
                    FinActivity.this.finish();
                }
            });
        }
        // Cancel sets GblPref.WORK_NOT_CONNECTED and keeps this screen open. For callers 0 and 2
        // it also starts MainActivity with request code 12, unless GblPref.DashActive is set, and
        // records result 1003 for when this screen later finishes.
        builder.setNegativeButton(R.string.CANCEL ,new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        GblPref.WORK_NOT_CONNECTED = true;
                        dialog.cancel();
                        // Caller 2 is in both sets, so it gets Close and also a Cancel that can
                        // open MainActivity. Caller 0 gets only Cancel, with the same MainActivity
                        // launch.
                        if (GblPref.ACTIVITY_CALLER == 0 || GblPref.ACTIVITY_CALLER == 2) {
                            if (!GblPref.DashActive) {
                                Intent i = new Intent();
                                i.setClass(ctx, MainActivity.class);
                                ((Activity) ctx).startActivityForResult(i, 12);
                                FinActivity.this.setResult(1003);
                            }
                        }

                    }
                });

        // When GblPref.closeVBatt is set, no dialog appears at all, yet the service has already
        // been stopped and no result is set.
        if ( !GblPref.closeVBatt ) {
            AlertDialog alert = builder.create();
            alert.show();
        }

    }

    /**
     * Appends the localized PopAutoWarn text to the ERR message on its own line. Yes only
     * dismisses the dialog and leaves this screen open with no result. Cancel clears
     * GblPref.AUTONOMIA_WARN and finishes the activity passed as ctx, which onCreate passes as
     * this.
     */
    private void SetWarning(String MessaggioErrore, final Context ctx) {

        String sratest = "\n"+ Utils.Lang(R.string.PopAutoWarn,ctx) +"\n";

        // Example: an ERR of "Low fuel" yields "Low fuel", a newline, the PopAutoWarn text and a
        // closing newline.
        MessaggioErrore = MessaggioErrore + sratest;

        AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
        builder.setTitle(Utils.Lang(R.string.lb_warn,ctx));
        builder.setMessage(MessaggioErrore);
        builder.setPositiveButton(Utils.Lang(R.string.YES,ctx), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
            }
        });
        builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
                GblPref.AUTONOMIA_WARN = false;
                ((Activity) ctx).finish();
            }
        });
        AlertDialog alert = builder.create();
        alert.show();

    }

    /**
     * Asks ActivityManager for up to Integer.MAX_VALUE running services and compares each one's
     * class name with the fully qualified name of serviceClass. Returns false when nothing matches
     * or the list is empty.
     */
    private boolean isMyServiceRunning(Class<?> serviceClass) {
        ActivityManager manager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (serviceClass.getName().equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }

}
