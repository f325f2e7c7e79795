/*
 * Opens the device list on start, connects to the chosen device and, once connected, opens
 * Menu_Activity; when that menu returns, it shuts the session down and may end the process. A
 * picked address goes through onActivityResult to Connect, which takes one of two paths by
 * GblPref.vehicleSelected: below 1300 it resets BlueDash state on an AsyncTask, otherwise it asks
 * Pmp2Controller to connect and waits for RxBus events. Both paths end in ExitThreadSetBlueDash,
 * which dismisses the shared progress dialog. Alongside this, a sensor listener feeds
 * accelerometer and gyroscope readings into GblPref.
 */
package com.welvara.multimediaplatform.v2;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.WindowManager;

import com.dralelix.dquidpmp2.core.PMP2;
import com.hwangjr.rxbus.RxBus;
import com.hwangjr.rxbus.annotation.Subscribe;
import com.hwangjr.rxbus.annotation.Tag;
import com.hwangjr.rxbus.thread.EventThread;
import com.welvara.multimediaplatform.BlueDashMethod;
import com.welvara.multimediaplatform.DeviceList;
import com.welvara.multimediaplatform.GblPref;
import com.welvara.multimediaplatform.Menu_Activity;
import com.welvara.multimediaplatform.PLog;
import com.welvara.multimediaplatform.Pmp2BackgroundService;
import com.welvara.multimediaplatform.R;
import com.welvara.multimediaplatform.Utils.Utils;
import com.welvara.multimediaplatform.v2.dash.RollFragment;
import com.welvara.multimediaplatform.v2.guzzi.MainActivity;
import com.welvara.multimediaplatform.v2.pmp2.Pmp2Controller;

import java.util.Timer;
import java.util.TimerTask;

public class SplashActivity extends BaseActivity {
    SensorManager sensorManager;
    /**
     * Request codes for activities started for result; Menu_Activity uses the literal 12, which
     * onActivityResult checks first.
     */
    final static int PICK_GLOBAL_PREF = 4;
    final static int PICK_DEVICE_REQUEST = 0;
    final static int PICK_SELECTED_SIGNALS = 1;
    final static int PICK_SELECTED_OBD = 2;
    final static int PICK_PASSKEY = 3;
    boolean usedIntent;
    protected String msg;
    public static SplashActivity mContextSplash;
    static Context ctx;
    static boolean hasGyro = false;
    static boolean hasMagnetic = false;
    static float compassVals;
    static float axisX;
    static float axisY;
    static float axisZ;
    /**
     * Posted to the UI thread by the finish timer. Both the normal path and the catch cancel
     * Timer_End, so the 700 ms repeat gives a second run only if the timer fires again before the
     * first posted run reaches a cancel.
     */
    private Runnable TimerGb_UI = new Runnable() {
        @Override
        public void run() {
            try {
                GblPref.Tmr.CancelTimers();
                Exit();
                Timer_End.cancel();
                finish();
                sensorManager.unregisterListener(sensorEventListener);

                // The process is killed only while ACTIVITY_CALLER is 0 to 5; onCreate sets it to
                // 0, so this holds unless another screen has changed it since, for example to
                // 10000.
                if ( GblPref.ACTIVITY_CALLER == 0 || GblPref.ACTIVITY_CALLER == 1 || GblPref.ACTIVITY_CALLER == 2 || GblPref.ACTIVITY_CALLER == 3 || GblPref.ACTIVITY_CALLER == 4 || GblPref.ACTIVITY_CALLER == 5) {
                    android.os.Process.killProcess(android.os.Process.myPid());
                    System.runFinalization();
                    System.exit(0);
                }
            } catch (Exception e) {
                Timer_End.cancel();
                Utils.SetError(e.getMessage(), SplashActivity.this);
                String MSGTmr = "";

                if (MSGTmr == "") {
                    e.getMessage();
                }
            }
        }
    };
    /**
     * Static, so it outlives this instance: once Exit sets it, Starting no longer opens the device
     * list for a later instance in the same process.
     */
    static boolean EXIT = false;
    private static Timer Timer_End;

    private static Dialog dlg;
    /**
     * Private and static, and nothing in this class resets it, so the discovery error is handled
     * at most once per process.
     */
    private static boolean connectionErrorDisplayed = false;

    @Override
    protected int getContentView() {
        return R.layout.activity_splash;
    }

    private java.util.Timer AutonomiaWarnTimer;
    /**
     * mAcc and mGyro hold the latest three-axis samples; being static, they are shared by every
     * instance of this screen.
     */
    static float[] mAcc = new float[3];
    static float[] gravity = new float[3];
    static float[] mGeoMags = new float[3];
    static float[] mRotationM = new float[16];
    static float[] mInclinationM = new float[16];
    static float[] mOrientation = new float[3];
    static float[] mGyro = new float[3];
    static String[] mAccelerometer = new String[3];
    static String[] mMagnetic = new String[3];
    static String[] mRotation = new String[16];
    static String[] mInclination = new String[16];
    static String[] mOrientationString = new String[3];
    static String[] mOldOreintationString = new String[3];
    /**
     * Created with the activity on the main thread, so the 8 s delayed exit posted in
     * onPmp2DiscoveryError runs there too.
     */
    private Handler handler = new Handler();




    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        GblPref.DashActive = false;
        mContextSplash = this;
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        try {

            // Set to 0 before Starting, so Starting's check against 10000 passes on this path.
            GblPref.ACTIVITY_CALLER = 0;
            sensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
            // Both sensors are read at the fastest rate; if no gyroscope events ever arrive, the
            // listener never writes to GblPref.
            sensorManager.registerListener(sensorEventListener, sensorManager
                            .getDefaultSensor(Sensor.TYPE_ACCELEROMETER),
                    SensorManager.SENSOR_DELAY_FASTEST);
            sensorManager.registerListener(sensorEventListener, sensorManager
                            .getDefaultSensor(Sensor.TYPE_GYROSCOPE),
                    SensorManager.SENSOR_DELAY_FASTEST);

            Starting();

        } catch (Exception e) {

            Utils.SetError("Generr " + e.getMessage(), SplashActivity.this);
        }

        // Register to listen events via RxBus
        RxBus.get().register(this);

        // Created after Starting, which only launches the device list; the picked address arrives
        // later in onActivityResult, when Connect can use this dialog.
        mProgressDialog = new ProgressDialog(this);
    }

    /**
     * Set when onPmp2DiscoveryError unregisters from RxBus, so onDestroy does not unregister a
     * second time.
     */
    private boolean rxBusHasBeenUnregistered;

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // The dashboards read the lean from this listener after an offline start finishes this
        // screen, so it stops only on rotation, which registers a new one, or on exit.
        if (sensorManager != null && (isChangingConfigurations() || GblPref.ACTIVITY_CALLER == 10000)) {
            sensorManager.unregisterListener(sensorEventListener);
        }

        if (!rxBusHasBeenUnregistered) {
            RxBus.get().unregister(this);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // With ACTIVITY_CALLER at 10000, any result only closes this screen.
        if (GblPref.ACTIVITY_CALLER == 10000) {
            finish();
        } else {
            try {
                usedIntent = false;
                Log.d("RESULT CODE", " " + resultCode);
                Log.d("REQUEST CODE", " " + requestCode);
                // 12 is Menu_Activity returning: this starts the 700 ms finish timer that runs
                // TimerGb_UI.
                if (requestCode == 12) {
                    StartFinishTimer();
                    GblPref.errorMessage = "EXIT";
                } else if (requestCode == PICK_GLOBAL_PREF) {
                    // After the preferences screen, they are read again and the device list
                    // reopens; selectDevice's return value is an error message or "", and it is
                    // only logged.
                    GblPref.ReadPreferences();
                    PLog.i("SELECT", selectDevice());
                } else if (requestCode == PICK_DEVICE_REQUEST) {
                    if (resultCode == RESULT_OK) {

                        // Before a new Bluetooth connection, an existing manager whose status is
                        // not -1 saves filter defaults, closes its session and disconnects; the
                        // PMP2 path (1300 and above) skips this.
                        if (GblPref.vehicleSelected < 1300 && GblPref.Bd.btManager_ != null && GblPref.Bd.btManager_.getSTATUS() != -1) {
                            GblPref.Bd.Filter.saveDataInDefaults();
                            GblPref.Bd.btManager_.closeBelvanorSession();
                            GblPref.Bd.btManager_.disconnect();
                        }

                        GblPref.Tmr.StarTimers();
                        Connect(intent.getStringExtra("address"));

                    } else if (resultCode == 1) {

                        // Result code 1 starts offline: CONNECTEDMODE is turned off and
                        // MainActivity opens on RollFragment.
                        GblPref.CONNECTEDMODE = false;

                        Intent i = new Intent(this, MainActivity.class);
                        i.putExtra("fragment", RollFragment.class);
                        goTo(i);

                        boolean b = GblPref.NOTERR;
                    }

                } else if (requestCode == PICK_SELECTED_SIGNALS) {
                    if (resultCode == RESULT_OK) {
                        GblPref.selectedDbc = intent.getStringExtra("selectedDbc");
                        BlueDashMethod.signalsSelected = intent.getStringArrayListExtra("signalsSelected");
                    }
                }
            } catch (Exception e) {
                Utils.SetError(e.getMessage(), SplashActivity.this);
            }
        }
    }

    private String selectDevice() {
        // The same 10000 guard as in onActivityResult: finish instead of opening the device list.
        if (GblPref.ACTIVITY_CALLER == 10000) {
            finish();
            return "";
        } else {
            try {
                usedIntent = true;
                Log.i("POP", "ENTRO");
                if (usedIntent == true) {
                    Log.i("POP", "ENTRO IF");
                    startActivityForResult(new Intent(getApplicationContext(), DeviceList.class), PICK_DEVICE_REQUEST);
                }
                return "";
            } catch (Exception e) {
                return e.getMessage();
            }
        }
    }

    private ProgressDialog mProgressDialog;

    private void Connect(String address) {

        // Both paths show the non-cancelable connecting dialog. Under 1300 the address goes to
        // BlueDash and an AsyncTask resets its state; otherwise Pmp2Controller connects by serial
        // and the RxBus subscribers below take over.
        if (GblPref.vehicleSelected < 1300) {
            GblPref.Bd.deviceSelected(address);
            GblPref.CONNECTEDMODE = true;
            GblPref.Bd.dataManager_.selectDbc(GblPref.selectedDbc);
            mProgressDialog.setMessage(getResources().getString(R.string.CONN));

            // Blocca l'interactivity utente sulla pagina
            mProgressDialog.setCancelable(false);

            mProgressDialog.show();
            SetBlueDashThread(this);
        } else {
            mProgressDialog.setMessage(getResources().getString(R.string.CONN));

            // Blocca l'interactivity utente sulla pagina
            mProgressDialog.setCancelable(false);

            mProgressDialog.show();
            Pmp2Controller.getInstance().connectToPmp2WithSerial(address);
        }

    }

    @Subscribe(
            tags =
                    {
                            @Tag("com.welvara.multimediaplatform.v2.pmp2.Pmp2Controller.ACTION_PMP2_DISCOVERY_ERROR")
                    },
            thread = EventThread.MAIN_THREAD
    )
    public void onPmp2DiscoveryError(String errorMsg) {
        // Replaces the dialog text with the error and waits 8 s. It then runs the same exit as a
        // successful connect, so Menu_Activity still opens when GblPref.NOTERR is set.
        if (!connectionErrorDisplayed) {
            connectionErrorDisplayed = true;

            mProgressDialog.dismiss();

            mProgressDialog.setMessage(getResources().getString(R.string.CONN_ERR));

            // Blocca l'interactivity utente sulla pagina
            mProgressDialog.setCancelable(false);

            mProgressDialog.show();

            handler.postDelayed(runnable, 8000);

            // After this, no further Pmp2Controller events reach this screen, so a late connect
            // cannot also lead to ExitThreadSetBlueDash.
            RxBus.get().unregister(this);

            rxBusHasBeenUnregistered = true;

            Context ctx = getApplicationContext();
            Intent it = new Intent(ctx, Pmp2BackgroundService.class);
            ctx.startService(it);
        }

    }

    @Subscribe(
            tags =
                    {
                            @Tag("com.welvara.multimediaplatform.v2.pmp2.Pmp2Controller.ACTION_PMP2_CONNECTED")
                    },
            thread = EventThread.MAIN_THREAD
    )
    public void onPmp2Connected(PMP2 pmp2Temp) {
        // Exactly 1300 needs the software version first: it is requested 3 s later and the flow
        // continues in onReadSoftwareVersion. Any other value goes straight to
        // ExitThreadSetBlueDash.
        if (GblPref.vehicleSelected == 1300) {
            final PMP2 m = pmp2Temp;

            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    m.readSwVersion();
                }

            }, 3000);
        } else {
            ExitThreadSetBlueDash("");
        }
    }

    @Subscribe(
            tags =
                    {
                            @Tag("com.welvara.multimediaplatform.v2.pmp2.Pmp2Controller.ACTION_GET_SW_VERSION")
                    }
    )
    public void onReadSoftwareVersion(String pmp2SwVersion) {
        // Stores the version reported after readSwVersion, then finishes like any other successful
        // connect.
        GblPref.pmp2SwVersion = pmp2SwVersion;

        ExitThreadSetBlueDash("");
    }

    private void SetBlueDashThread(Context ctx) {
        class SendPostReqAsyncTask extends AsyncTask<String, Void, String> {
            String msg = "";

            @Override
            protected String doInBackground(String... strings) {
                try {
                    // Runs off the UI thread. An exception leaves msg set to its message, which
                    // onPostExecute passes on as an error; a null message also counts, since null
                    // differs from "".
                    GblPref.Bd.dataManager_.resetSelection();
                    GblPref.Bd.resetCanMessagesStuff();
                    GblPref.Bd.resetKlineMessagesStuff();
                } catch (Exception e) {
                    msg = e.getMessage();
                    PLog.e("ERRTHRTEAD", msg);
                }
                return msg;
            }

            @Override
            protected void onPostExecute(String msg) {
                super.onPostExecute(msg);
                ExitThreadSetBlueDash(msg);
                cancel(true);
            }

        }

        SendPostReqAsyncTask sendPostReqAsyncTask = new SendPostReqAsyncTask();
        sendPostReqAsyncTask.execute();
    }

    private void ExitThreadSetBlueDash(String msg) {
        Log.i("EXITTHREAD", "Eccezione 0: " + msg);
        try {
            // Compared by reference, so only the "" literal, which every caller here passes for
            // success, counts as no error. Anything else, null included, is reported through
            // Utils.SetError, and the progress dialog stays up.
            if (msg != "") {
                Log.i("EXITTHREAD", "Eccezione 1: " + msg);
                throw new Exception(msg);
            } else {
                mProgressDialog.dismiss();
                // With GblPref.NOTERR unset, the dialog is dismissed but no menu opens, leaving
                // this screen shown.
                if (GblPref.NOTERR) {

                    Log.i("EXITTHREAD", "Eccezione 2: " + msg);
                    Intent intent = new Intent();
                    intent.setClass(SplashActivity.this, Menu_Activity.class);
                    // Request code 12, so returning from the menu triggers the shutdown in
                    // onActivityResult.
                    startActivityForResult(intent, 12);
                }
            }
        } catch (Exception e) {
            Utils.SetError(e.getMessage(), SplashActivity.this);
            PLog.i("Err", e.getMessage());
        }
    }

    @Override
    public void onBackPressed() {
        // Back does not finish directly; it starts the same finish timer as returning from
        // Menu_Activity.
        StartFinishTimer();
    }


    public SplashActivity() {
    }

    public void Starting() {
        ctx = getApplicationContext();
        if (GblPref._debug)
            PLog.d("WORKERACTIVITY -> ONCREATE().", "ONCREATE().");
        if (GblPref.Global) {
            PLog.i("RESUL", String.valueOf(EXIT));
            // The device list opens only when GblPref.Global is set, no exit has happened in this
            // process and ACTIVITY_CALLER is not 10000.
            if (EXIT == false) {

                if (GblPref.ACTIVITY_CALLER != 10000)

                {
                    msg = selectDevice();
                }
                PLog.i("SELECT", "Create");

            }

        }
    }

    private void StartFinishTimer() {
        Timer_End = new Timer();
        // The first run is at once, then one every 700 ms on the timer's own thread; each run
        // posts TimerGb_UI to the UI thread.
        Timer_End.schedule(new TimerTask() {
            @Override
            public void run() {

                Timer_endMethod();
            }
        }, 0, 700);
    }

    private void Timer_endMethod() {
        this.runOnUiThread(TimerGb_UI);
    }

    private void Exit() {

        EXIT = true;
        GblPref.FROMEXIT = true;
        GblPref.STRING_FINAL_LOG = Utils.GetTimeNow();

        GblPref.NOINT = false;
        // Undoes the keep-screen-on flag that onCreate added.
        getWindow().clearFlags(
                WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // The same save and disconnect as before a new Bluetooth connection, but without the
        // vehicleSelected check.
        if (GblPref.Bd.btManager_ != null && GblPref.Bd.btManager_.getSTATUS() != -1) {
            GblPref.Bd.Filter.saveDataInDefaults();
            GblPref.Bd.btManager_.closeBelvanorSession();
            GblPref.Bd.btManager_.disconnect();
        }

        SaveSveglie();
    }

    private void SaveSveglie() {
        // Reads indexes 11 to 14, so datiUtenteCorrenti needs at least 15 entries.
        GblPref.SetPreferences(false, "SVEGSX",
                String.valueOf((int) GblPref.datiUtenteCorrenti[11]), "Int");
        GblPref.SetPreferences(false, "SVEGDX",
                String.valueOf((int) GblPref.datiUtenteCorrenti[12]), "Int");
        GblPref.SetPreferences(false, "SVEPSX",
                String.valueOf((int) GblPref.datiUtenteCorrenti[13]), "Int");
        GblPref.SetPreferences(false, "SVEPDX",
                String.valueOf((int) GblPref.datiUtenteCorrenti[14]), "Int");
    }


    /**
     * Posted 8 s after a discovery error; any exception from the exit path is swallowed here.
     */
    private Runnable runnable = new Runnable() {
        @Override
        public void run() {

            try {
                ExitThreadSetBlueDash("");
            } catch (Exception e) {

            }
        }
    };

    private SensorEventListener sensorEventListener = new SensorEventListener() {
        @Override
        public void onAccuracyChanged(Sensor sensor, int accuracy) {

        }

        @Override
        public void onSensorChanged(SensorEvent event) {


            // Locks on the listener object itself, not on the activity.
            synchronized (this) {
                try {
                    switch (event.sensor.getType()) {

                        case Sensor.TYPE_ACCELEROMETER:
                            System.arraycopy(event.values, 0, mAcc, 0, 3);


                            break;

                        case Sensor.TYPE_GYROSCOPE:


                            hasGyro = true;
                            System.arraycopy(event.values, 0, mGyro,
                                    0, 3);

                            break;

                        default:
                            // Any other sensor type returns before anything is derived or
                            // published.
                            return;
                    }

                    float accX;
                    float accY;
                    // Dividing by 9.81 turns m/s² into g: a reading of 4.905 gives 0.5.
                    accX = (float) (mAcc[0] / 9.81);
                    accY = (float) (mAcc[1] / 9.81);

                    // Until the first gyroscope event, accelerometer events only log NOGYRO. After
                    // that, each event from either sensor publishes the latest accelerometer and
                    // gyroscope values together.
                    if (hasGyro == true) {


                        axisX = mGyro[0];
                        axisY = mGyro[1];
                        axisZ = mGyro[2];

                        if (mAcc != null && hasGyro == true) {
                            GblPref.accx = accX;
                            GblPref.accy = accY;

                            GblPref.gyrox = axisX;
                            GblPref.gyroz = axisZ;
                            GblPref.HasGyro = hasGyro;
                        }
                    } else {
                        PLog.i("Gyro", "NOGYRO");
                    }

                } catch (Exception e) {

                    PLog.e("ERR", e.getMessage());
                }
            }

        }

    };

    @Override
    public void onConnectionSuspended(int code) {
        // No-op
    }
}
