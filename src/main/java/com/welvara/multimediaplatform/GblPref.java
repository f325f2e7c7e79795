package com.welvara.multimediaplatform;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;

import com.welvara.multimediaplatform.Functions.CTimers;
import com.welvara.multimediaplatform.Utils.GPSTracker;
import com.welvara.multimediaplatform.Utils.Logger;

import java.io.File;
import java.io.FileWriter;

/**
 * The app's shared state: static fields that every screen, timer and filter reads and writes, and
 * the preferences they are loaded from and saved to.
 */
public class GblPref {

    // Bootstrap
    public static SharedPreferences preferences;
    /** Set by ReadPreferences once a vehicle has been chosen (SetPreferences with flag true). */
    public static boolean Global = false;

    // Vehicle selection: 0 means not chosen; codes below 1300 use BlueDash, 1300 and above PMP2.
    public static int vehicleSelected = 0;
    public static String selectedDbc = "";
    public static String staticDbc = "piaggio_mp3";

    // Units and rider settings
    public static boolean UNITMEASURE = false;
    public static boolean ENTOUCH = false;
    public static boolean ENABLE = true;
    public static boolean ARROWCHECK = false;
    public static boolean FINDMYBIKE = false;
    /** Speed limit in km/h, 180 is OFF. */
    public static float SPEED = 180;
    /** Roll limit in degrees, 40 is OFF. */
    public static float GRAVI = 40;
    /** Shift light rpm, -1 is OFF. */
    public static float GEAR_LIGHT = -1;
    public static double GEAR_LIGHT_ALPHA = 0;
    public static boolean GEAR_LIGHT_BLINK = false;

    // GPS, maps and web
    public static GPSTracker gps;
    public static double LATITUDINE = 0;
    public static double LONGITUDINE = 0;
    public static double FINDMYBIKE_LAT = 0;
    public static double FINDMYBIKE_LON = 0;
    public static String APIKey = "YOUR_PLACES_API_KEY";
    public static String APIKeyBrowser = "YOUR_PLACES_API_KEY";
    public static int COUNTGAS = 5;
    public static String[][] GasValori;
    public static String[][] AssValori;
    public static String WebServiceURL = "http://www.service-host.example/ws_service/make_xml.php";
    public static String Username = "YOUR_USERNAME";
    public static String Password = "YOUR_PASSWORD";
    /** Range in km below which the fuel icon turns red. */
    public static double AUTONOMIA_KM = 50;
    public static boolean AUTONOMIA_WARN = false;

    // Sensors
    public static float accx, accy, gyrox, gyroz;
    public static boolean HasGyro = false;
    public static double RollGravity = 0;
    public static double STEPROLLIO = 1;

    // Datalogger
    public static boolean DATALOGGER = false;
    public static boolean STARTLOG = false;
    public static String STRING_FINAL_LOG = "";
    public static File file;
    public static FileWriter fileWriter;
    /** Seconds since the log started. */
    public static double counter = 0;
    public static boolean NOINT = false;
    public static StringBuilder logBuffer = new StringBuilder();

    // Shared helpers and timers
    public static BlueDashMethod Bd;
    public static CTimers Tmr;
    public static Logger Lg;
    public static Dialog dlg;
    public static double power_reserve = 0;
    public static int arrowCountRun = 0, arrowCountNotRun = 0;
    public static boolean blinking = false;
    public static int change_up_flg = 0, change_down_flg = 0;
    public static int[] xval = new int[6];
    public static int[] xvalSm = new int[4];
    public static double stepACC = 1, stepCONSAVG = 1, stepCONSIST = 1, stepFARF = 1, stepGRAVI = 1,
            stepRPM = 1, stepSPEED = 1, stepVBATT = 1, stepPOTENZ = 1, stepCOPPIA = 1;
    /** Full scales of the v1 kW and Nm gauges. */
    public static int POTENZA = 100, COPPIA = 100;

    // App state, navigation and exit
    /** The current screen; 10000 means exiting. */
    public static int ACTIVITY_CALLER = 0;
    /** True means no live data (see BlueDashMethod). */
    public static boolean CONNECTEDMODE = false;
    public static boolean NOTERR = true;
    public static boolean ERRKO = false;
    public static int countext = 0;
    public static boolean WORK_NOT_CONNECTED = false;
    public static String errorMessage = "";
    public static boolean close = false;
    public static boolean closeVBatt = false;
    public static boolean closeOk = true;
    public static boolean FROMEXIT = false;
    public static boolean DashActive = false;
    public static boolean STARTATA = false;
    public static String nameFragment = "";
    public static final boolean _debug = false;

    // Display and the v1 dashboard
    public static int DSP_WHITH = 0;
    public static int DSP_HEIGHT = 0;
    public static double INCHS = 5.5;
    public static int HCONTAINERBIG = 0, HCONTAINERSMALL = 0;
    /** Big gauge faces, indexed by selection - 1, labels Kgf, Km/h, Nm, Kw, RPM, g, Deg. */
    public static String[] ImBig1 = {"analog_thrust2x", "analog_speed2x", "analog_torque_2x", "analog_power2x_4", "analog_rpm2x", "analog_acc2x", "analog_roll2x"};
    public static String[] ImBig2 = {"analog_thrust2x", "analog_speed2x", "analog_torque_2x", "analog_power2x_4", "analog_rpm2x", "analog_acc2x", "analog_roll2x"};
    public static int gbvalue1 = 2, gbvalue2 = 5, gbvalueSm1 = 1, gbvalueSm2 = 2;
    /**
     * 0 distance, 1 vmax, 2 vavg, 3 fuel total, 4 time, 5 fuel level, 6 rear radius, 7 slip mean,
     * 9 max roll, 11-14 gauge selections (1-based).
     */
    public static double[] datiUtenteCorrenti;

    // PMP2
    public static int pmp2Mode = 0;
    public static String pmp2Name = "";
    public static String pmp2SerialNum = "";
    public static String pmp2SwVersion = "";
    public static int pmp2Vbatt_contatoreAggiornamento = 0;
    public static boolean pmp2DeviceConfigurationWithChange = false;

    private static final String GLOBAL_KEY = "GLOBAL";

    /** Opens the preferences and measures the display. */
    public GblPref(Context ctx) {
        preferences = PreferenceManager.getDefaultSharedPreferences(ctx);
        DisplayMetrics dm = ctx.getResources().getDisplayMetrics();
        DSP_WHITH = dm.widthPixels;
        DSP_HEIGHT = dm.heightPixels;
        INCHS = Math.sqrt(Math.pow(dm.widthPixels / dm.xdpi, 2) + Math.pow(dm.heightPixels / dm.ydpi, 2));
        HCONTAINERBIG = Math.min(DSP_WHITH / 2, DSP_HEIGHT * 6 / 10);
        HCONTAINERSMALL = HCONTAINERBIG / 2;
    }

    /** Loads the parked position that was saved as FINDMYBIKE_LAT / FINDMYBIKE_LONG. */
    public void initializeFindMyBike() {
        String lat = preferences.getString("FINDMYBIKE_LAT", "");
        String lon = preferences.getString("FINDMYBIKE_LONG", "");
        if (!lat.equals("") && !lon.equals("")) {
            FINDMYBIKE_LAT = Double.parseDouble(lat);
            FINDMYBIKE_LON = Double.parseDouble(lon);
        }
    }

    /**
     * Saves value (given as a string) under key as a "Bool", "Int", "Double" or "String".
     * global true marks the global preferences as set, which ReadPreferences turns into Global.
     */
    public static void SetPreferences(boolean global, String key, String value, String type) {
        SharedPreferences.Editor ed = preferences.edit();
        if (global) ed.putBoolean(GLOBAL_KEY, true);
        if (type.equals("Bool")) ed.putBoolean(key, Boolean.parseBoolean(value));
        else if (type.equals("Int")) ed.putInt(key, Integer.parseInt(value));
        else if (type.equals("Double") || type.equals("String")) ed.putString(key, value);
        ed.commit();
    }

    private static double getDouble(String key, double def) {
        return Double.parseDouble(preferences.getString(key, String.valueOf(def)));
    }

    /** Loads the saved preferences into the fields. preferences must be set first. */
    public static void ReadPreferences() {
        SharedPreferences p = preferences;
        Global = p.getBoolean(GLOBAL_KEY, false);
        vehicleSelected = p.getInt("VEICHLE", 0);
        selectedDbc = p.getString("DBC", selectedDbc);
        UNITMEASURE = p.getBoolean("UNITMEASURE", false);
        ENTOUCH = p.getBoolean("TOUCH", false);
        ARROWCHECK = p.getBoolean("ARROWS", false);
        FINDMYBIKE = p.getBoolean("FINDBIKE", false);
        SPEED = p.getInt("SPEEDLIMIT", 180);
        GRAVI = p.getInt("GRAVILIMIT", 40);
        GEAR_LIGHT = p.getInt("GEARLIGHT", -1);

        if (datiUtenteCorrenti == null) datiUtenteCorrenti = new double[15];
        double[] d = datiUtenteCorrenti;
        d[0] = getDouble("TOTALDIST", 0);
        d[1] = getDouble("SPEEDMAX", 0);
        d[2] = getDouble("SPEEDMEDIA", 0);
        d[3] = getDouble("FUELCONSTOT", 0.01);
        d[4] = getDouble("DELTATIMETOT", 0);
        d[5] = getDouble("FUELEVEL", 0);
        d[6] = getDouble("REARRADIUS", 2835);
        d[7] = getDouble("SLIPWARN", 0);
        d[9] = getDouble("ROLLIOMAX", 0);
        d[11] = p.getInt("SVEGSX", gbvalue1);
        d[12] = p.getInt("SVEGDX", gbvalue2);
        d[13] = p.getInt("SVEPSX", gbvalueSm1);
        d[14] = p.getInt("SVEPDX", gbvalueSm2);
    }
}
