/*
 * Turns raw vehicle signals into smoothed readings, trip statistics and rider hints, choosing its
 * signal sources and lookup tables by GblPref.vehicleSelected. ReceivedData takes one sample per
 * call from the DQData map, or from the CAN object array and ANAL_DATA, derives torque, fuel rate,
 * slip and thrust, accumulates distance, fuel and time, and sets the gear light and shift flags in
 * GblPref. The *_fnc methods are called separately, and most smooth one raw field with a sliding
 * or exponential average into a static *_filter field. Other methods read those fields on their
 * next call, so each result depends on the order in which callers run the filters. The constructor
 * loads the CsvReader tables and the stored trip from GblPref.datiUtenteCorrenti,
 * saveDataInDefaults writes the trip back, and CheckWarning and Azzeramento_pneumatici use
 * steady-speed slip to set stato_pneumatici and rear_radius.
 */
package com.welvara.multimediaplatform.Functions;

import android.content.Context;
import android.util.Log;

import com.dralelix.sdk.core.DQData;
import com.welvara.multimediaplatform.CanDataObject;
import com.welvara.multimediaplatform.GblPref;
import com.welvara.multimediaplatform.KRLIDataObject;
import com.welvara.multimediaplatform.PLog;
import com.welvara.multimediaplatform.Utils.CsvReader;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.List;
import java.util.Map;

/**
 * One instance holds the filter windows, lookup tables and trip accumulators, while the public
 * static fields carry the latest filtered outputs and trip figures; being static, those are shared
 * by every Filters instance, so a second instance reads and overwrites the same values.
 */
public class Filters {
    /**
     * Outputs of the filter methods and trip figures. Several are read back by other methods on a
     * later call: torque_filter gates slip in ReceivedData, and rpm_filter and farfalla_filter
     * drive the map lookups and the gear light. The order in which callers run the filters
     * therefore decides which sample each method sees.
     */
    public static double acc_filter;
    static double[] colonne350;
    public static double distanza_iniziale;
    static double farLimit = 700; // VARIABILE PER LA GESTIONE DELLA FARFALLA
    public static double farfalla_filter;
    public static double frontspeed_filter;
    public static double fuelConsumption_kml_filter;
    public static double fuelConsumption_lh_medio_filter;
    static double fuelLimit = 40; // VARIABILE PER LA GESTIONE DELLA BENZINA
    public static double fuel_level_filter;
    public static double indice_marcia;
    public static int level_ASR;
    static int limit_counter;
    public static double potenza_filter;
    public static double rearspeed_filter;
    static double[] righe350;
    public static double rollio_filter;
    public static double rollio_max;
    static double rpmLimit = 10000;
    public static double rpm_filter;
    public static double slipWarningMean;
    public static int slip_azzeramento_counter;
    public static double slip_filter;
    public static int slip_marcia_counter;
    public static double slip_warning_mean;
    public static double speed_average_filter;
    public static double speed_filter;
    public static double speed_iniziale;
    public static double speed_max;
    public static double speed_media;
    public static int stato_pneumatici;
    public static double thrust_filter;
    public static double torque_filter;
    public static int trac_level = 1;
    public static double vBatt_filter;
    static int velLimit = 150; // VARIABILE PER LA GESTIONE DELLA VELOCITA'
    public static double vel_ant;
    public static double vel_post;
    /**
     * Multiplier on the front speed in the slip formula for 1200 and 1400. A ratio read as above 6
     * or exactly 0 is replaced by 1, so slip then compares the two wheel speeds directly.
     */
    public static double wheel_ratio = 1.0;
    /**
     * Each demand array lines up index by index with giri_array. fuelConsFilter_fnc interpolates
     * the array chosen by vehicle code at rpm_filter, and torque is divided by the result to get
     * power_reserve. For example, demand_array at rpm 2500 yields 110.5, halfway between the 2000
     * and 3000 entries.
     */
    static String[] demand_array = {"90", "115", "106", "115", "105", "98", "87"};
    static String[] demand_array_v7 = {"28", "42", "49", "53", "52.5", "50.4", "40"};
    static String[] demand_array_v9 = {"30", "48", "59.5", "61", "62.8", "63", "51"};
    static String[] giri_array = {"1500", "2000", "3000", "4000", "5000", "6000", "7000"};
    /**
     * Fixed farfalla axis (colonne125) and rpm axis (righe125) of the 125 maps; the 500 pair below
     * plays the same role. initializeFuelLevelTorque copies one pair into colonne and righe, and
     * the nearest-index search in matrixComputation relies on each axis being ascending.
     */
    static double[] colonne125 = {3.8, 4.4, 5.0, 5.6, 6.2, 7.2, 8.6, 10.2, 12.3, 14.6, 17.5, 20.8, 24.8, 29.6, 35.3, 42.0, 50.0, 59.8, 71.3, 85.0};
    static double[] righe125 = {1300, 1400, 1500, 1600, 1700, 1800, 1900, 2000, 2250, 2500, 3000, 3500, 4000, 4500, 5000, 5500, 6000, 6500, 7000, 7250, 7500, 7750, 8000, 8250, 8500, 8750, 9000, 9250, 9500, 9750, 10000, 10500};
    static double[] colonne500 = {3.5, 4.2, 4.9, 6.0, 7.2, 8.7, 10.4, 12.4, 14.7, 17.3, 20.4, 24.0, 28.2, 32.9, 38.5, 45.0, 52.5, 61.2, 71.4, 83.2};
    static double[] righe500 = {1200, 1300, 1400, 1500, 1600, 1700, 1800, 2000, 2250, 2500, 2750, 3000, 3250, 3500, 3750, 4000, 4250, 4500, 4750, 5000, 5250, 5500, 5750, 6000, 6250, 6500, 6750, 7000, 7250, 7500, 8000, 8500};
    public double ASR_state;
    private double ATC_tune;
    private double abs_on;
    private double asr_state;
    private double consumo_can;
    public double efficienza_avg;
    public double efficienza_inst;
    double f1_h;
    double f1_l;
    double f2_h;
    double f2_l;
    double f3_h;
    double f3_l;
    double f4_h;
    double f4_l;
    double f5_h;
    double f5_l;
    double f6_h;
    double f6_l;
    double f7_h;
    double f7_l;
    double f8_h;
    double f8_l;
    double f9_h;
    double f9_l;
    private Object fuel_reserve;
    long fuel_timestamp_valuePrec;
    private double gear_calc;
    private double high_beam;
    private double odometer;
    private double oil_alarm;
    private double sensore_folle;
    private int soglia_slip;
    private double speed_filter2;
    double speed_filter_prec;
    private double temp_ASR2;
    double torque;
    private double wheel_tuned;
    /**
     * Exponential average of accY_raw that persists across rollioFilter_fnc calls, with 4 % weight
     * on each new sample. At a speed_filter of 10 or less it alone gives the roll angle.
     */
    public double accY_raw_filter = 0.0;
    public int roll_lock_status = 1;
    public int roll_lock_substatus = 10;
    double water_temp = 0;
    int count_azzeramento = 0;
    /**
     * Smoothing coefficients of the exponential filters. Each new output is (1 - coeff) times the
     * previous output plus coeff times the input, so 0.065 puts 6.5 % of the weight on the newest
     * sample.
     */
    double coeff_acc_x_lowFilter = 0.065;
    double out_acc_x_LowFilter = 0;
    /**
     * Active map axes used by the 3-argument matrixComputation. They start as zero-filled arrays
     * sized like the 125 tables and get real values only when initializeFuelLevelTorque matches
     * the vehicle code. sizeRighe and sizeColonne must match their lengths.
     */
    double[] colonne = new double[colonne125.length];
    double[] righe = new double[righe125.length];
    int sizeRighe = righe125.length;
    int sizeColonne = colonne125.length;
    /**
     * Torque and fuel maps held as text cells and parsed with Double.valueOf at every lookup; rows
     * follow righe and columns follow colonne. A cell that is not numeric throws
     * NumberFormatException when it is looked up.
     */
    String matrixCoppia[][] = null;
    String matrixFuel[][] = null;
    double coeffAcc_lowFilter = 0.3;
    double outAccLowFilter = 0.0;
    public double speed = 0;
    double vel_valuePrec = 0;
    long vel_timestamp_valuePrec = 0;
    double speed_raw = 0;
    /**
     * Multiplier applied to speed in the CAN branch, after speed_raw has been captured. The
     * constructor sets it from fattoreMoltiplicativoVelocita.txt, except for 1200, which uses 1.
     * Distance integration uses speed_raw, so the gain changes the speed shown but not
     * distanzaTotale.
     */
    double speed_gain = 0;
    public double acc = 0;
    public double vBatt = 0;
    double frecce_timeInterval = 0.01;
    double gravity_filter = 0;
    double s_marcia_avg = 0;
    double s_azzeramento_avg = 1;
    double s_warn_avg = 0;
    int count_marcia = 0;
    int count_warn = 0;
    double potenza = 0;
    double tensioneSensoreRino = 0;
    /**
     * Length of the second averaging stage in vBattFilter_fnc, which averages the last 10 outputs
     * of the sliding filter before vbatt_over_5 is judged.
     */
    int VBATT_FILTER_1SEC_VAL = 10;
    double vbatt_filter_1sec[] = new double[VBATT_FILTER_1SEC_VAL];
    public boolean signalAutonomia_ack = false;
    int vbatt_filter_counter_1sec = 0;
    double farfalla = 0;
    long timeStampRpm = 0;
    long timeStampFarfalla = 0;
    double rpm = 0;
    long rpm_timestamp_valuePrec = 0;
    double rpm_valuePrec = 0;
    double far_valuePrec = 0;
    long far_timestamp_valuePrec = 0;
    public double thrust = 0;
    double fuelConsumption_lh = 0;
    public double tensi = 0;
    double[] slipArray = new double[100 + 1];
    double fuel_valuePrec = 0;
    double fuelConsumption_kml = 0;
    /**
     * A non-zero starting total keeps distanzaTotale / fuelConsumption_lh_total finite before any
     * fuel has been integrated.
     */
    public double fuelConsumption_lh_total = 0.001;
    double totalDeltaTime_fuelconskml_min = 0;
    double fuelConsumption_kml_minuto_tot = 0;
    public double fuelConsumption_lh_medio = 20;
    int counter_fuelconskml_min = 0;
    double fuelConsumption_kml_minuto = 0;
    public double distanzaTotale = 0;
    public double deltaInitTimeTotal = 0;
    int counterTime = 0;
    /**
     * Holds the previous and the latest System.currentTimeMillis stamps of ReceivedData.
     * counterTime records whether a first stamp exists, so the first call integrates nothing.
     */
    long timeArray[] = new long[2];
    double slip = 0;
    double vel_ant_valuePrec = 0;
    long vel_ant_timestamp_valuePrec = 0;
    double vel_post_valuePrec = 0;
    long vel_post_timestamp_valuePrec = 0;
    public double rollSlipMean = 0.0;
    /**
     * Window of 150 slip samples for CheckWarning, with the matching roll and speed values. A slip
     * average is taken only once 150 consecutive samples pass the steady-driving test.
     * slip_azzeramento keeps 100 rear/front speed ratios for Azzeramento_pneumatici. slip_warning
     * keeps the last 6 corrected slip averages, and their mean decides stato_pneumatici.
     */
    double[] slip_marcia = new double[151 - 1];
    double[] rollio_per_slip = new double[151 - 1];
    double[] speed_per_slip = new double[151 - 1];
    double[] slip_azzeramento = new double[101 - 1];
    double[] slip_warning = new double[7 - 1];
    int slip_warning_counter = 0;
    /**
     * Azzeramento_pneumatici sets rear_radius to radius_ref times the mean rear/front ratio;
     * reset_Pneumatici restores all three values.
     */
    double radius_base = 2835.0;
    double radius_ref = 2826.0;
    public double rear_radius = 2835.0;
    int timer_counter_slip_marcia = 0;
    int timer_counter_slip_azzeramento = 0;
    int timer_counter_slip_warning = 0;
    double statoPneum_timeInterval = 0.03;
    int statoPneum_warning_counter = 0;
    int statoPneum_counter = 0;
    int autonomia_km = 0;
    double speedPrec = 0;
    /**
     * Every sliding filter uses one group of fields sharing a suffix. timerBuffer is the window
     * and referenceVal its length; the two must stay equal because the loops index by
     * referenceVal. timerCounter counts warm-up calls, and ultimoArrivatoBluedash keeps the value
     * last appended. ultimiDueOutput keeps the last two averages for extrapolation, and contatore2
     * counts how many of those two slots are filled. The constructor replaces eleven of these
     * buffers with sizes read from a file.
     */
    double[] timerBuffer_fuel_level = new double[200];
    double out_previous_fuel_level = 0;
    int fuel_timerCounter = 0;
    int referenceVal_fuel_level = 200;
    double ultimoArrivatoBluedash_fuel_level = 0;
    double[] ultimiDueOutput_fuel_level = new double[2];
    int contatore2_fuel_level = 0;
    double fuel_level_timeInterval = 0.1;
    double[] timerBuffer_speed_average = new double[2];
    double out_previous_speed_average = 0;
    int timerCounter_speed_average = 0;
    int referenceVal_speed_average = 2;
    double ultimoArrivatoBluedash_speed_average = 0;
    double[] ultimiDueOutput_speed_average = new double[2];
    int contatore2_speed_average = 0;
    float speed_average_timeInterval = 10;
    double[] timerBuffer_farfalla = new double[5];
    double out_previous_farfalla = 0;
    int timerCounter_farfalla = 0;
    int referenceVal_farfalla = 5;
    double ultimoArrivatoBluedash_farfalla = 0;
    double[] ultimiDueOutput_farfalla = new double[2];
    int contatore2_farfalla = 0;
    double farfalla_timeInterval = 0.03;
    double[] timerBuffer_slip = new double[40];
    double out_previous_slip = 0;
    int timerCounter_slip = 0;
    int referenceVal_slip = 40;
    double ultimoArrivatoBluedash_slip = 0;
    double[] ultimiDueOutput_slip = new double[2];
    int contatore2_slip = 0;
    double slip_timeInterval = 0.03;
    double[] timerBuffer_rearspeed = new double[6];
    double out_previous_rearspeed = 0;
    int timerCounter_rearspeed = 0;
    int referenceVal_rearspeed = 6;
    double ultimoArrivatoBluedash_rearspeed = 0;
    double[] ultimiDueOutput_rearspeed = new double[2];
    int contatore2_rearspeed = 0;
    double rearspeed_timeInterval = 0.03;
    double[] timerBuffer_frontspeed = new double[6];
    double out_previous_frontspeed = 0;
    int timerCounter_frontspeed = 0;
    int referenceVal_frontspeed = 6;
    double ultimoArrivatoBluedash_frontspeed = 0;
    double[] ultimiDueOutput_frontspeed = new double[2];
    int contatore2_frontspeed = 0;
    double frontspeed_timeInterval = 0.03;
    double[] timerBuffer_acc = new double[20];
    double out_previous_acc = 0;
    int timerCounter_acc = 0;
    int referenceVal_acc = 20;
    double ultimoArrivatoBluedash_acc = 0;
    double[] ultimiDueOutput_acc = new double[2];
    int contatore2_acc = 0;
    double acc_timeInterval = 0.03;
    double[] timerBuffer_rollio = new double[20];
    double out_previous_rollio = 0;
    int timerCounter_rollio = 0;
    int referenceVal_rollio = 20;
    double ultimoArrivatoBluedash_rollio = 0;
    double[] ultimiDueOutput_rollio = new double[2];
    int contatore2_rollio = 0;
    double rollio_timeInterval = 0.03;
    double coeffRollio_lowFilter = 0.05;
    double roll_kal = 0;
    double acc_X_raw_filter = 0;
    double outRollioLowFilter = 0;
    double[] timerBuffer_Rpm = new double[5];
    double out_previous_Rpm = 0;
    int timerCounter_Rpm = 0;
    int referenceVal_Rpm = 5;
    double ultimoArrivatoBluedash_Rpm = 0;
    double[] ultimiDueOutput_Rpm = new double[2];
    int contatore2_Rpm = 0;
    double rpm_timeInterval = 0.03;
    double[] timerBuffer_speed = new double[10];
    double out_previous_speed = 0;
    int timerCounter_speed = 0;
    int referenceVal_speed = 10;
    double ultimoArrivatoBluedash_speed = 0;
    double[] ultimiDueOutput_speed = new double[2];
    int contatore2_speed = 0;
    double speed_timeInterval = 0.03;
    double[] timerBuffer_torque = new double[10];
    double out_previous_torque = 0;
    int timerCounter_torque = 0;
    int referenceVal_torque = 10;
    double ultimoArrivatoBluedash_torque = 0;
    double[] ultimiDueOutput_torque = new double[2];
    int contatore2_torque = 0;
    double torque_timeInterval = 0.03;
    double[] timerBuffer_vBatt = new double[10];
    double out_previous_vBatt = 0;
    int timerCounter_vBatt = 0;
    int referenceVal_vBatt = 10;
    int counter_blocco = 0;
    double ultimoArrivatoBluedash_vBatt = 0;
    double[] ultimiDueOutput_vBatt = new double[2];
    int contatore2_vBatt = 0;
    double vBatt_timeInterval = 0.03;
    double[] timerBuffer_thrust = new double[10];
    double out_previous_thrust = 0;
    int timerCounter_thrust = 0;
    int referenceVal_thrust = 10;
    double ultimoArrivatoBluedash_thrust = 0;
    double[] ultimiDueOutput_thrust = new double[2];
    int contatore2_thrust = 0;
    double thrust_timeInterval = 0.03;
    double[] timerBuffer_fuelcons = new double[10];
    double out_previous_fuelcons = 0;
    int timerCounter_fuelcons = 0;
    int referenceVal_fuelcons = 10;
    double ultimoArrivatoBluedash_fuelcons = 0;
    double[] ultimiDueOutput_fuelcons = new double[2];
    int contatore2_fuelcons = 0;
    double fuelcons_timeInterval = 0.03;
    double[] timerBuffer_fuelcons_avg = new double[20];
    double out_previous_fuelcons_avg = 0;
    int timerCounter_fuelcons_avg = 0;
    int referenceVal_fuelcons_avg = 20;
    double ultimoArrivatoBluedash_fuelcons_avg = 0;
    double[] ultimiDueOutput_fuelcons_avg = new double[2];
    int contatore2_fuelcons_avg = 0;
    double fuelcons_avg_timeInterval = 0.03;
    double[] timerBuffer_speed_avgnew = new double[10];
    double out_previous_speed_avg = 0;
    int timerCounter_speed_avg = 0;
    int referenceVal_speed_avg = 10;
    double ultimoArrivatoBluedash_speed_avg = 0;
    double[] ultimiDueOutput_speed_avg = new double[2];
    int contatore2_speed_avg = 0;
    double speed_avg_timeInterval = 0.03;
    double[] timerBuffer_potenza = new double[40];
    double out_previous_potenza = 0;
    int timerCounter_potenza = 0;
    int referenceVal_potenza = 40;
    double ultimoArrivatoBluedash_potenza = 0;
    double[] ultimiDueOutput_potenza = new double[2];
    int contatore2_potenza = 0;
    double potenza_timeInterval = 0.03;
    /**
     * The gravity window, like the rearspeed, frontspeed and speed_average windows, keeps its
     * declared size; none of these are among the sizes read from vettore_dimensione_filtri.txt.
     */
    double[] timerBuffer_gravity = new double[6];
    double out_previous_gravity = 0;
    int timerCounter_gravity = 0;
    int referenceVal_gravity = 6;
    double ultimoArrivatoBluedash_gravity = 0;
    double[] ultimiDueOutput_gravity = new double[2];
    int contatore2_gravity = 0;
    double gravity_timeInterval = 0.03;
    double tinj = 0;
    double tdead = 0;
    double kstat = 0;
    double raggioRuota = 0.27;
    /**
     * Per-gear multipliers indexed by (int) sensore_folle when computing thrust; index 0 gives
     * zero thrust. ReceivedData overwrites these values in place for CAN-branch vehicles other
     * than 1000, so the initial values apply to 1000, 1300, 1400 and 1500.
     */
    double tau[] = new double[]{0.0, 10.83, 8.23, 6.54, 5.4, 4.7, 3.8};
    double massa = 3000;
    boolean vbatt_over_5 = false;
    private String error = "";
    private String[] farfalle_array = null;
    private String[] rpm_array = null;
    private String[] adattivita_coeff_arr = null;
    /**
     * One sample of the Digital signal per segnaleFreccia_fnc call, over a 200-call window. The
     * counters track the fill position and how many full windows in a row qualified.
     */
    private double freccia_sx_30sec[] = new double[200];
    private int freccia_sx_counter_30sec = 0;
    private int freccia_sx_counter_global = 0;
    private int Digital = 0;
    /**
     * Rises by 0.7 per rollioFilter_fnc call while ASR_state is 2, or while it is 3 and slip is at
     * or above the threshold. It falls by 0.2 in the cases handled there, and it always stays
     * within 0 to 200.
     */
    public double slide_driving2 = 0;
    private double outEfficienzaLowFilter2 = 0;
    private double coeffEfficienza_lowFilter2 = 0.1;
    private double power_reserve = 0;
    private double rpm_filter2 = 0;
    Context ctx;
    private CsvReader csv;
    /**
     * Map axes and matrices loaded only for vehicle codes 1100, 1200 and 1400. For other codes
     * they stay null, so the 5-argument matrixComputation cannot be used with them.
     */
    private double vettoreRpmV7Fuel[];
    private double vettoreFarfalleV7Fuel[];
    private double vettoreRpmV7Torque[];
    private double vettoreFarfalleV7Torque[];
    private double matrixBenzinaV7[][];
    private double matrixCoppiaV7[][];
    private boolean freccia_sx_over_30;
    private boolean freccia_sx_fillin;
    /**
     * Lookup vectors read once in the constructor as text and parsed by vectorComputation on every
     * call. speed_array pairs index by index with consumo_stabilizzato_array, and speed_slip_array
     * with slip_array. The numeric axis of each pair must be ascending.
     */
    String[] consumo_stabilizzato_array;
    String[] voto_array;
    String[] speed_array;
    String[] speed_slip_array;
    String[] slip_array;

    /**
     * Returns the text of the latest loading step. Each constructor step overwrites error with the
     * first entry it read, so after construction it holds the first entry of vettore_slip.csv, or
     * the ArrayError: text if that read failed.
     */
    public String getError() {
        return error;
    }

    /**
     * Loads every table for GblPref.vehicleSelected, so that value must be set before
     * construction. retrieveDataFromDefaults runs after reset_Pneumatici, so the restored
     * slip_warning mean and rear_radius are not wiped. The filter window sizes are set before any
     * filter can run. Each CsvReader result is checked for an ArrayError: marker, but the check
     * only logs, and parsing then continues on whatever the array holds.
     */
    public Filters(Context con) {
        //INIZIALIZZAZIONE
        this.ctx = con;
        this.csv = new CsvReader(ctx);
        // The V7 tables are read only for these codes. 1200 shares the fuel map and the axes with
        // 1100 and 1400 but takes its torque matrix from coppiaV9.csv.
        if (GblPref.vehicleSelected == 1100 ||GblPref.vehicleSelected == 1400) {
            vettoreRpmV7Fuel = csv.ArrayFromFileToDouble("vettore_rpmV7_fuel.txt", false);
            vettoreFarfalleV7Fuel = csv.ArrayFromFileToDouble("vettore_farfalleV7_fuel.txt", false);
            vettoreRpmV7Torque = csv.ArrayFromFileToDouble("vettore_rpmV7_torque.txt", false);
            vettoreFarfalleV7Torque = csv.ArrayFromFileToDouble("vettore_farfalleV7_torque.txt", false);
            matrixBenzinaV7 = csv.MatrixArrayFromFileToDouble("benzinaV7.csv");
            matrixCoppiaV7 = csv.MatrixArrayFromFileToDouble("coppiaV7.csv");
        }else if (GblPref.vehicleSelected == 1200) {
            vettoreRpmV7Fuel = csv.ArrayFromFileToDouble("vettore_rpmV7_fuel.txt", false);
            vettoreFarfalleV7Fuel = csv.ArrayFromFileToDouble("vettore_farfalleV7_fuel.txt", false);
            vettoreRpmV7Torque = csv.ArrayFromFileToDouble("vettore_rpmV7_torque.txt", false);
            vettoreFarfalleV7Torque = csv.ArrayFromFileToDouble("vettore_farfalleV7_torque.txt", false);
            matrixBenzinaV7 = csv.MatrixArrayFromFileToDouble("benzinaV7.csv");
            matrixCoppiaV7 = csv.MatrixArrayFromFileToDouble("coppiaV9.csv");
        }

        //GESTIONE FATTORE MOLTIPLICATIVO PER LA VELOCITA'----------------------------------------------------------------------------------------------------------------------------------------------------------------------------------
        String coeff_fattVelocita[] = csv.ArrayFromFile("fattoreMoltiplicativoVelocita.txt", false);
        error = coeff_fattVelocita[0];
        if (error.contains("ArrayError:"))
            PLog.d("ERRORE", "ERRORE");
        // speed_gain is the first entry of the file for 1100, a fixed 1 for 1200, and the second
        // entry for every other code. Double.valueOf throws NumberFormatException if the chosen
        // entry is not a number.
        if (GblPref.vehicleSelected == 1100 ) {
            speed_gain=Double.valueOf(coeff_fattVelocita[0]);
        } else if (GblPref.vehicleSelected == 1200  ) {
            speed_gain = 1;
        } else{
            speed_gain=Double.valueOf(coeff_fattVelocita[1]);
        }
        //VARIABILI PER LA FRECCIA SINISTRA---------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------
        freccia_sx_over_30 = false;
        freccia_sx_fillin = false;
        for (int i = 0; i < 200; i++) {
            freccia_sx_30sec[i] = 0;
        }
        freccia_sx_counter_30sec = 0;

        //INIZIALIZZAZIONE DELLA DIMENSIONE DEI VETTORI DEI FILTRI----------------------------------------------------------------------------------------------------------------------------------------------------------------------------
        String fileDimFiltri[] = csv.ArrayFromFile("vettore_dimensione_filtri.txt", false);
        error = fileDimFiltri[0];
        if (error.contains("ArrayError:"))
            PLog.d("ERRORE", "ERRORE");
        // The eleven entries size, in order, the rpm, fuelcons, vBatt, torque, thrust, farfalla,
        // slip, fuel_level, potenza, acc and rollio windows. Buffer length and referenceVal come
        // from the same entry, which keeps the filter loops in bounds. A size of 0 makes the
        // filter write slot -1 on its first call.
        timerBuffer_Rpm = new double[Integer.valueOf(fileDimFiltri[0])];
        referenceVal_Rpm = Integer.valueOf(fileDimFiltri[0]);
        timerBuffer_fuelcons = new double[Integer.valueOf(fileDimFiltri[1])];
        referenceVal_fuelcons = Integer.valueOf(fileDimFiltri[1]);
        timerBuffer_vBatt = new double[Integer.valueOf(fileDimFiltri[2])];
        referenceVal_vBatt = Integer.valueOf(fileDimFiltri[2]);
        timerBuffer_torque = new double[Integer.valueOf(fileDimFiltri[3])];
        referenceVal_torque = Integer.valueOf(fileDimFiltri[3]);
        timerBuffer_thrust = new double[Integer.valueOf(fileDimFiltri[4])];
        referenceVal_thrust = Integer.valueOf(fileDimFiltri[4]);
        timerBuffer_farfalla = new double[Integer.valueOf(fileDimFiltri[5])];
        referenceVal_farfalla = Integer.valueOf(fileDimFiltri[5]);
        timerBuffer_slip = new double[Integer.valueOf(fileDimFiltri[6])];
        referenceVal_slip = Integer.valueOf(fileDimFiltri[6]);
        timerBuffer_fuel_level = new double[Integer.valueOf(fileDimFiltri[7])];
        referenceVal_fuel_level = Integer.valueOf(fileDimFiltri[7]);
        timerBuffer_potenza = new double[Integer.valueOf(fileDimFiltri[8])];
        referenceVal_potenza = Integer.valueOf(fileDimFiltri[8]);
        timerBuffer_acc = new double[Integer.valueOf(fileDimFiltri[9])];
        referenceVal_acc = Integer.valueOf(fileDimFiltri[9]);
        timerBuffer_rollio = new double[Integer.valueOf(fileDimFiltri[10])];
        referenceVal_rollio = Integer.valueOf(fileDimFiltri[10]);

        //LETTURA FILE DEI COEFFICIENTI DI KSTAT E TDEAD------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------
        String coeff_pendenze[] = csv.ArrayFromFile("fuelConsumptionCoeff.txt", false);
        error = coeff_pendenze[0];
        if (error.contains("ArrayError:"))
            PLog.d("ERRORE", "ERRORE");

        // kstat and tdead come in pairs from fuelConsumptionCoeff.txt, chosen by vehicle group.
        // Codes outside these groups leave both at 0.
        if (GblPref.vehicleSelected == 11 || GblPref.vehicleSelected == 12 ||GblPref.vehicleSelected == 311 || GblPref.vehicleSelected == 911 || GblPref.vehicleSelected == 912 ||GblPref.vehicleSelected == 921 || GblPref.vehicleSelected == 922) {
            kstat = Double.valueOf(coeff_pendenze[0]);
            tdead = Double.valueOf(coeff_pendenze[1]);
        } else if (GblPref.vehicleSelected == 31 || GblPref.vehicleSelected == 32) {
            kstat = Double.valueOf(coeff_pendenze[2]);
            tdead = Double.valueOf(coeff_pendenze[3]);
        }  else if (GblPref.vehicleSelected == 41 || GblPref.vehicleSelected == 511 || GblPref.vehicleSelected == 512) {
            kstat = Double.valueOf(coeff_pendenze[4]);
            tdead = Double.valueOf(coeff_pendenze[5]);
        }
        // These codes set raggioRuota to 0.235 instead of the default 0.27.
        if (GblPref.vehicleSelected == 911 || GblPref.vehicleSelected == 912 || GblPref.vehicleSelected == 921 || GblPref.vehicleSelected == 922) {
            raggioRuota = 0.235;
        }
        vbatt_over_5 = false;
        for (int i = 0; i < VBATT_FILTER_1SEC_VAL; i++) {
            vbatt_filter_1sec[i] = 0.0;
        }
        vbatt_filter_counter_1sec = 0;

        //INIZIALIZZAZIONE COEFFICIENTI PNEUMATICI------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------
        reset_Pneumatici();
        stato_pneumatici = 2;
        for (int i = 0; i < 100; i++) {
            slipArray[i] = 0.0;
        }
        statoPneum_warning_counter = 0;
        statoPneum_counter = 0;
        autonomia_km = 0;

        //RECUPERO DELLE PREFERENCES----------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------
        retrieveDataFromDefaults();

        //INIZIALIZZAZIONE MATRICI DI FUELLEVEL E COPPIA------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------
        String log = initializeFuelLevelTorque();
        error = log;
        if (error.contains("ArrayError:"))
            PLog.d("ERRORE", "ERRORE");

        //INIZIALIZZAZIONE VETTORE CONSUMI STABILIZZATI ---------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------
        error = "";
        String consumo_stabilizzato[] = csv.ArrayFromFile("consumi_stabilizzato_prove.csv", false);
        error = consumo_stabilizzato[0];
        if (error.contains("ArrayError:"))
            PLog.d("ERRORE", "ERRORE");
        consumo_stabilizzato_array = consumo_stabilizzato;

        //INIZIALIZZAZIONE VETTORE VOTI ---------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------
        String voti[] = csv.ArrayFromFile("vettore_voti.csv", false);
        error = voti[0];
        if (error.contains("ArrayError:"))
            PLog.d("ERRORE", "ERRORE");
        voto_array=voti;

        //INIZIALIZZAZIONE VETTORE SPEED---------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------
        String vel="vettore_speed.csv";
        // 1100, 1200 and 1400 read their speed axis from vettore_speed_V7.csv; all other codes use
        // vettore_speed.csv.
        if (GblPref.vehicleSelected == 1100 ||GblPref.vehicleSelected == 1200||GblPref.vehicleSelected == 1400){
            vel="vettore_speed_V7.csv";
        }
        String vet_speed[] = csv.ArrayFromFile(vel, false);
        error = vet_speed[0];
        if (error.contains("ArrayError:"))
            PLog.d("ERRORE", "ERRORE");

        PLog.d("TAG","LEGGO SPEED");
        // The speed file is read a second time, and this second array is the one kept as
        // speed_array.
        String vet_speed2[] = csv.ArrayFromFile(vel, false);
        error =  vet_speed2[0];
        if (error.contains("ArrayError:"))
            PLog.d("ERRORE", "ERRORE");
        speed_array = vet_speed2;

        String vet_speed_slip[] = csv.ArrayFromFile("vettore_speed_slip.csv", false);
        error =   vet_speed_slip[0];
        if (error.contains("ArrayError:"))
            PLog.d("ERRORE", "ERRORE");
        speed_slip_array = vet_speed_slip;

        String vet_slip[] = csv.ArrayFromFile("vettore_slip.csv", false);
        error =   vet_slip[0];
        if (error.contains("ArrayError:"))
            PLog.d("ERRORE", "ERRORE");
        slip_array = vet_slip;


    }


    /**
     * Returns the first DQData value stored under the key, or 0.0 when the key is absent or its
     * list is empty, so a missing signal reads as zero instead of failing. datas itself must not
     * be null.
     */
    private double getDoubleValueFromMap(Map<String, List<DQData>> datas, String dtc) {
        if(datas.get(dtc) != null && datas.get(dtc).size() > 0){

                return datas.get(dtc).get(0).getDoubleValue();

        }
        return 0.0;
    }
    /**
     * Boolean counterpart of getDoubleValueFromMap: it returns false when the key is absent or its
     * list is empty.
     */
    private boolean getBooleanValueFromMap(Map<String, List<DQData>> datas, String dtc) {
        if(datas.get(dtc) != null && datas.get(dtc).size() > 0){

            return datas.get(dtc).get(0).getBoolValue();

        }
        return false;
    }
    /**
     * Takes one sample of raw signals and updates the derived raw values, the trip totals and the
     * GblPref display flags. It does not run the filter methods but reads their previous outputs
     * (torque_filter, rpm_filter, farfalla_filter, speed_filter), so the derived values lag the
     * filters by one call. Data comes from the DQData map for 1300, 1400 and 1500, and from
     * CAN_objects plus ANAL_DATA[0] for every other code. The only return value is an empty
     * string.
     */
    public String ReceivedData(KRLIDataObject KRLIobjects[], CanDataObject CAN_objects[], double[] ANAL_DATA , int count, Map<String, List<DQData>> datas) {
        long c_temp;

        // Map branch: battery voltage is divided by 10 and the speeds by 100 before use, and any
        // missing key reads as 0.
        if (GblPref.vehicleSelected == 1300 || GblPref.vehicleSelected == 1500){
            vBatt = getDoubleValueFromMap(datas,"battery_voltage") / 10;
            speed = getDoubleValueFromMap(datas,"rear_speed") / 100;
            this.sensore_folle = getDoubleValueFromMap(datas,"sensore_folle");
            rpm = getDoubleValueFromMap(datas,"engine_speed"); //rpm
            vel_ant = getDoubleValueFromMap(datas,"front_speed") / 100; // vel ant
            vel_post =getDoubleValueFromMap(datas,"rear_speed") / 100; //vel post
            level_ASR = (int)getDoubleValueFromMap(datas,"TRACLEVEL"); //livello asr
            odometer = getDoubleValueFromMap(datas,"odometer"); //odometro
            fuel_reserve = getBooleanValueFromMap(datas,"fuel_reserve"); //riserva
            ASR_state = getDoubleValueFromMap(datas,"APRC_STATO");
            consumo_can = getDoubleValueFromMap(datas,"consumometro") / 5; //consumometro
            // user_torque is rescaled, then above 4000 rpm it is multiplied by 1.42 / (2 -
            // (rpm/4000)^0.4). At 4000 this factor equals 1.42, matching the lower branch, and at
            // 6000 it is about 1.42 / 0.824 = 1.72.
            torque = getDoubleValueFromMap(datas,"user_torque") / 200 * 128 / 0.59;
            if (rpm > 4000) {
                torque = torque * 1.42 / (1 - Math.pow(rpm, 0.4) / Math.pow(4000, 0.4) + 1);
            } else {
                torque = torque * 1.42;
            }
            if ((rpm > 2000) && (torque == 0))
                fuelConsumption_lh = 0;
            if ((rpm >= 300) && (rpm <= 2000) && (torque <= 0.1))
                fuelConsumption_lh = 0.2;
            // This if/else assigns on every path and so decides fuelConsumption_lh: speed /
            // consumo_can when rpm is at least 300 and consumo_can exceeds 0.1, and 0.2 otherwise.
            if ((rpm >= 300) && (consumo_can > 0.1))
                fuelConsumption_lh = speed / consumo_can;
            else
                fuelConsumption_lh = 0.2;

            // fuelConsumption_kml is the consumo_can reading kept within 0 to 40, with zero or
            // negative readings shown as 40.
            fuelConsumption_kml = consumo_can;
            if (fuelConsumption_kml <= 0) fuelConsumption_kml = 40;
            if (fuelConsumption_kml > 40) fuelConsumption_kml = 40;
            slip = 0;

            // Slip is the rear speed minus the front speed, as a percentage of the rear speed:
            // rear 50 and front 48 give 4. Unless both wheels exceed 4 it is set to 0, so
            // near-zero rear speeds never reach the division.
            if ((vel_ant > 4) && (vel_post > 4)) {
                slip = (vel_post - vel_ant) / vel_post * 100;
            } else {
                slip = 0;
            }
            // torque_filter holds the previous filter output, so slip is also zeroed while the
            // last filtered torque is 2 or less.
            if (torque_filter <= 2) slip = 0;
            if (sensore_folle > 7) sensore_folle = 0;
            if (speed < 0) {
                speed = 0;
            } else if (speed > 300) {
                speed = 300;
            }
            // acc is the value left by accFilter_fnc. It is zeroed at 3 or below here (below 3 in
            // the other branches) and held within ±1.1.
            if (speed <= 3)  // Spegniamo l'indicazione speed 3
                acc = 0;
            if (acc > 1.1) {
                acc = 1.1;
            } else if (acc < -1.1) {
                acc = -1.1;
            }

            if (rpm > 10000) {
                rpm = 10000;
            } else if (rpm < 0) {
                rpm = 0;
            }
            // speed_max follows the previous filtered speed, and only while rpm is at least 2000.
            if ((speed_filter >= speed_max) && (rpm >= 2000)) {
                speed_max = speed_filter;
            }
            speed_raw = speed;
            thrust = 0;
            // thrust uses the gear multiplier tau[(int) sensore_folle]. A sensore_folle above 7
            // was reset to 0 above, and a value of exactly 7 fails the length check, so thrust
            // stays 0.
            if(sensore_folle<tau.length){
                thrust = (tau[(int) (sensore_folle)] * torque / 0.31f/ 9.81 * 0.75);
            }
            // potenza is filtered torque times rpm_filter / 60 * 6.28, divided by 1000; a torque
            // of 50 at 6000 rpm gives 31.4.
            potenza = torque_filter * rpm_filter / 60 * 6.28 / 1000;
        } else if (GblPref.vehicleSelected == 1400) {
            vBatt = getDoubleValueFromMap(datas,"battery_voltage") / 10;
            speed = getDoubleValueFromMap(datas,"rear_speed") / 100;
            this.sensore_folle = getDoubleValueFromMap(datas,"sensore_folle");
            farfalla = getDoubleValueFromMap(datas,"throttle");
            rpm = getDoubleValueFromMap(datas,"engine_speed"); //rpm
            vel_ant = getDoubleValueFromMap(datas,"front_speed") / 100; // vel ant
            vel_post = getDoubleValueFromMap(datas,"rear_speed") / 100; //vel post
            level_ASR = (int)getDoubleValueFromMap(datas,"traclevel"); //livello asr
            // The wheel ratio arrives scaled by 10000, so a reading of 10200 becomes 1.02.
            wheel_ratio = getDoubleValueFromMap(datas,"wheel_ratio") / 10000;
            if (wheel_ratio > 6 || wheel_ratio == 0) {
                wheel_ratio = 1;
            }
            fuel_reserve = getBooleanValueFromMap(datas,"fuel_reserve"); //riserva
            ASR_state = getDoubleValueFromMap(datas,"APRC_STATO");
            fuelConsumption_lh = getDoubleValueFromMap(datas,"FuelConsumption") * 0.2f;
            torque = matrixComputation(farfalla_filter, rpm_filter, matrixCoppiaV7, vettoreFarfalleV7Torque, vettoreRpmV7Torque);
            torque = torque * 1.07;
            // consumo_can is speed divided by the fuel rate; a rate of 0.01 or less gives the
            // capped value 40 instead of dividing by almost zero.
            if (fuelConsumption_lh > 0.01) {
                consumo_can = speed / fuelConsumption_lh;
            } else {
                consumo_can = 40;
            }
            fuelConsumption_kml = consumo_can;
            if (fuelConsumption_kml <= 0) fuelConsumption_kml = 40;
            if (fuelConsumption_kml > 40) fuelConsumption_kml = 40;

            // Here the front speed is multiplied by wheel_ratio before the difference is taken:
            // rear 50, front 49 and ratio 1.02 give (50 - 49.98) / 50 * 100 = 0.04.
            if ((vel_ant > 4) && (vel_post > 4)) {
                slip = (vel_post - vel_ant * wheel_ratio) / vel_post * 100;
            } else {
                slip = 0;
            }
            // The torque gate is 1 here rather than 2.
            if (torque_filter <= 1) slip = 0;
            if (sensore_folle > 7) sensore_folle = 0;
            if (speed < 0) {
                speed = 0;
            } else if (speed > 300) {
                speed = 300;
            }
            if (speed < 3)
                acc = 0;
            if (acc > 1.1) {
                acc = 1.1;
            } else if (acc < -1.1) {
                acc = -1.1;
            }

            if (rpm > 10000) {
                rpm = 10000;
            } else if (rpm < 0) {
                rpm = 0;
            }
            if ((speed_filter >= speed_max) && (rpm >= 2000)) {
                speed_max = speed_filter;
            }
            speed_raw = speed;
            thrust = 0;
            if(sensore_folle<tau.length){
                thrust = (tau[(int) (sensore_folle)] * torque / 0.31f/ 9.81 * 0.75);
            }
            potenza = torque_filter * rpm_filter / 60 * 6.28 / 1000;
        }else{



            // CAN branch, used for every code other than 1300, 1400 and 1500. CAN_objects and
            // ANAL_DATA must be non-null and long enough for the fixed indices read here, up to
            // index 22 for 1100 and 1200. Codes other than 1000, 1100 and 1200 update only vBatt,
            // speed, rpm and the wheel speeds, so torque, fuel rate and slip keep their previous
            // values.
            vBatt = ANAL_DATA[0];
            vBatt /= 3640;
            speed = CAN_objects[13].getSignalValue()/ 100; //vel post
            rpm = CAN_objects[16].getSignalValue(); //rpm

            vel_ant = CAN_objects[14].getSignalValue()/ 100; // vel ant
            vel_post = CAN_objects[13].getSignalValue()/ 100; //vel post
            if (GblPref.vehicleSelected == 1000 ) {
                high_beam = (CAN_objects[1].getSignalValue());
                odometer = (CAN_objects[7].getSignalValue());
                fuel_reserve = CAN_objects[3].getSignalValue();
                abs_on = CAN_objects[4].getSignalValue();
                oil_alarm = CAN_objects[2].getSignalValue();
                level_ASR = (int) (CAN_objects[10].getSignalValue()); //livello asr
                wheel_tuned = CAN_objects[8].getSignalValue();
                asr_state = CAN_objects[9].getSignalValue();
                consumo_can = (CAN_objects[15].getSignalValue()) * 0.2; //consumometro
                fuel_level_filter = CAN_objects[12].getSignalValue();
                sensore_folle = CAN_objects[18].getSignalValue();
                // For 1000 the torque factor bends below 4000 rpm rather than above. At 2000 rpm
                // it is 1.42 / (2 - 0.5^0.4) = 1.42 / 1.242 ≈ 1.14, and from 4000 up it is a flat
                // 1.42.
                torque = CAN_objects[0].getSignalValue() / 200 * 120 / 0.59f; //coppia
                if (rpm < 4000) {
                    torque = torque * 1.42f / (1 - Math.pow(rpm, 0.4) / Math.pow(4000, 0.4) + 1);
                } else {
                    torque = torque * 1.42f;
                }
                // Later checks overwrite earlier ones, so the zero-torque rules below take
                // precedence over this speed-based rate.
                if ((rpm >= 300) && (consumo_can > 1))
                    fuelConsumption_lh = speed / 1.04f / consumo_can;
                else
                    fuelConsumption_lh = 0;
                if ((rpm > 2000) && (torque == 0))
                    fuelConsumption_lh = 0;
                if ((rpm >= 300) && (rpm <= 2000) && (torque == 0))
                    fuelConsumption_lh = 1;

                fuelConsumption_kml = consumo_can;
                if (fuelConsumption_kml <= 0)
                    fuelConsumption_kml = 40;
                if (fuelConsumption_kml > 40)
                    fuelConsumption_kml = 40;
                slip = 0;
                if ((vel_ant > 4) && (vel_post > 4)) {
                    slip = (vel_post - vel_ant) / vel_post * 100;
                } else {
                    slip = 0;
                }
                if (torque_filter <= 2) slip = 0;

            } else if ((GblPref.vehicleSelected == 1100) || (GblPref.vehicleSelected == 1200)) {

                wheel_ratio = CAN_objects[12].getSignalValue() / 10000;
                if (wheel_ratio > 6 || wheel_ratio == 0) {
                    wheel_ratio = 1;
                }
                farfalla = CAN_objects[22].getSignalValue();
                ASR_state = CAN_objects[9].getSignalValue();
                // An ASR_state of 0 is treated as 3. For 1100, level_ASR is then derived from
                // ASR_state (0 when it is 3, 1 otherwise) instead of being read.
                if (ASR_state == 0) {
                    ASR_state = 3;
                }
                if (GblPref.vehicleSelected == 1200) {
                    level_ASR = (int) (CAN_objects[10].getSignalValue());
                } else {
                    if (ASR_state == 3) {
                        level_ASR = 0;
                    } else {
                        level_ASR = 1;
                    }
                }
                // Torque and fuel rate come from the V7 maps at the previous farfalla_filter and
                // rpm_filter. The fuel map value is multiplied by 60, divided by 10^6 and by 0.72,
                // then multiplied by rpm_filter. For 1200 the rate is then replaced by the CAN
                // fuel signal times 0.2, and the gear is read from CAN.
                this.torque = matrixComputation(farfalla_filter, rpm_filter, matrixCoppiaV7, vettoreFarfalleV7Torque, vettoreRpmV7Torque);
                fuelConsumption_lh =((matrixComputation(farfalla_filter, rpm_filter, matrixBenzinaV7, vettoreFarfalleV7Fuel, vettoreRpmV7Fuel)*60) / (Math.pow(10, 6))/0.72f)*rpm_filter;//0.72 kg/l
                if (GblPref.vehicleSelected == 1200) {
                    fuelConsumption_lh = (CAN_objects[7].getSignalValue()) * 0.2f;
                    sensore_folle = CAN_objects[18].getSignalValue();
                }
                // Each rule below overwrites the previous rate, so below 300 rpm the rate is 0
                // whatever the torque.
                if ((rpm > 2000) && (torque == 0))
                    fuelConsumption_lh = 0;
                if ((rpm >= 300) && (rpm <= 2000) && (torque == 0))
                    fuelConsumption_lh = 1;
                if (rpm < 300)
                    fuelConsumption_lh = 0;
                slip = 0;
                if (  (GblPref.vehicleSelected == 1100) || (GblPref.vehicleSelected == 1200)) {
                    if ((vel_ant > 4) && (vel_post > 4)) {
                        // 1100 scales the front speed by a fixed 0.984, while 1200 uses the
                        // wheel_ratio read above.
                        if (GblPref.vehicleSelected == 1100) {
                            slip = (vel_post - vel_ant * 0.984f) / vel_post * 100;
                        } else {

                            slip = (vel_post - vel_ant * wheel_ratio) / vel_post * 100;
                        }
                    } else {
                        slip = 0;
                    }
                    if (torque_filter <= 2) {
                        slip = 0;
                    }
                }
                if (fuelConsumption_lh > 0.1) {
                    consumo_can = speed / fuelConsumption_lh;
                } else {
                    consumo_can = 40;
                }
                fuelConsumption_kml = consumo_can;

                if (fuelConsumption_kml <= 0) {
                    fuelConsumption_kml = 40;
                }
                if (fuelConsumption_kml > 40) {
                    fuelConsumption_kml = 40;
                }

            }

            // Gear values above 7 are treated as 0.
            if (sensore_folle > 7){ sensore_folle = 0;}

            if (speed < 0) {
                speed = 0;
            } else if (speed > 300) {
                speed = 300;
            }
            speed_raw = speed;
            // speed_raw keeps the clamped speed before the gain for distance integration; from
            // here on only speed carries speed_gain.
            speed *= speed_gain;

            if (speed < 3)  {
                //Spegniamo l'indicazione speed 3
                acc = 0;
            }

            if (acc > 1.1) {
                acc = 1.1;
            } else if (acc < -1.1) {
                acc = -1.1;
            }

            if (rpm > 10000) {
                rpm = 10000;
            } else if (rpm < 0) {
                rpm = 0;
            }
            // In this branch speed_max records the current speed scaled by 1.06, so 100 becomes
            // 106, and again only at 2000 rpm or more.
            if ((speed * 1.06 >= speed_max) && (rpm >= 2000)) {
                speed_max = speed * 1.06;
            }
            thrust = 0;
            // tau is overwritten in place on every call for CAN codes other than 1000, with one
            // set of values for 1200 and another for the rest.
            if (GblPref.vehicleSelected != 1000 && GblPref.vehicleSelected != 1300 && GblPref.vehicleSelected != 1500) {
                if (GblPref.vehicleSelected == 1200) {
                    tau[0]=0;
                    tau[1]=11.9;
                    tau[2]=8.7;
                    tau[3]=6.5;
                    tau[4]=5.3;
                    tau[5]=4.7;
                    tau[6]=4.2;
                } else{
                    tau[0]=0;
                    tau[1]=13.9;
                    tau[2]=9.4;
                    tau[3]=7.0;
                    tau[4]=5.6;
                    tau[5]=5.1;
                    tau[6]=4.7;
                }
            }
            // Same thrust formula as the map branches, but with 0.32 in place of 0.31.
            if(sensore_folle<tau.length){
                thrust = (tau[(int) (sensore_folle)] * torque / 0.32f/ 9.81 * 0.75);
            }
            potenza = torque_filter * rpm_filter / 60 * 6.28 / 1000;
        }
        limit_counter = 1;
        // Publishes the trip figures to GblPref.datiUtenteCorrenti before this sample is
        // integrated, so the published values lag by one call.
        saveDataInDefaultsMids();
        limit_counter = 1;
        //time integrazione consumi
        c_temp = System.currentTimeMillis();

        // deltaInitTime stays 0 on the first call, which only stores the timestamp.
        double deltaInitTime = 0;
        if (counterTime == 0) {
            timeArray[1] = c_temp;
            counterTime = 1;
        } else {
            timeArray[0] = timeArray[1];
            timeArray[1] = c_temp;
            // logtime is the gap since the previous call in seconds and deltaInitTime the same gap
            // in hours. The fuel total then grows by fuelConsumption_lh / 3600 * logtime, so a
            // rate of 3.6 over 2 s adds 0.002.
            double logtime = (double) (timeArray[1] - timeArray[0]) / 1000; //secondi
            deltaInitTime = logtime / 3600; //fa diventare delta in ore

            // Incremento totale consumi
            fuelConsumption_lh_total += ((fuelConsumption_lh) / 3600) * logtime;

            // A one-minute window averages the fuelConsumption_lh_medio value seen on each call.
            // Once 60 s have accumulated, the mean is taken and all three accumulators restart;
            // until then fuelConsumption_kml_minuto is the running mean.
            totalDeltaTime_fuelconskml_min += logtime;
            fuelConsumption_kml_minuto_tot += fuelConsumption_lh_medio;
            counter_fuelconskml_min++;

            if (totalDeltaTime_fuelconskml_min >= 60) {
                fuelConsumption_kml_minuto = fuelConsumption_kml_minuto_tot / counter_fuelconskml_min;
                fuelConsumption_kml_minuto_tot = 0;
                totalDeltaTime_fuelconskml_min = 0;
                counter_fuelconskml_min = 0;
            } else {
                fuelConsumption_kml_minuto = fuelConsumption_kml_minuto_tot / counter_fuelconskml_min;
            }
            // Distance grows by speed_raw / 3.6 * logtime / 1000, passed through a float; a
            // speed_raw of 90 for 0.1 s adds 0.0025.
            float deltaDist = (float) (speed_raw / 3.6 * logtime / 1000);
            distanzaTotale += deltaDist;

            // The trip ratio is total distance divided by total fuel, updated only while the fuel
            // total is positive.
            if (fuelConsumption_lh_total > 0) {
                fuelConsumption_lh_medio =  distanzaTotale / fuelConsumption_lh_total;

            }
        }

        // The ratio is kept within 0 to 40. Infinity, or 40 and above, becomes 40; a negative
        // value or NaN (the only double not equal to itself) becomes 20.
        if (fuelConsumption_lh_medio >= 40 || fuelConsumption_lh_medio == Double.POSITIVE_INFINITY) {
            fuelConsumption_lh_medio = 40;
        } else if (fuelConsumption_lh_medio < 0 || fuelConsumption_lh_medio != fuelConsumption_lh_medio) {
            fuelConsumption_lh_medio = 20;
        }

        // speed_media is total distance over total hours, computed only once some time has
        // accumulated.
        deltaInitTimeTotal += deltaInitTime;
        if (deltaInitTimeTotal > 0) {
            speed_media = (distanzaTotale) / deltaInitTimeTotal;
        }

        // Up to GblPref.GEAR_LIGHT, alpha is (rpm_filter - (GEAR_LIGHT - 500)) / 1000, limited to
        // 0..1 and scaled by 0.97. With GEAR_LIGHT at 8000, an rpm_filter of 7800 gives 0.291.
        // Strictly above GEAR_LIGHT, blinking starts unless ASR_state is 2; an ASR_state of 2 also
        // holds alpha at 0 below the threshold.
        double gearLightStart = GblPref.GEAR_LIGHT - 500.0;
        if (rpm_filter <= (500 + gearLightStart)) {
            GblPref.GEAR_LIGHT_BLINK = false;
            if(this.ASR_state == 2.0) {
                GblPref.GEAR_LIGHT_ALPHA = 0;
            } else {
                GblPref.GEAR_LIGHT_ALPHA = Math.max(0, Math.min(1.0, (rpm_filter - gearLightStart) / 1000.0)) * 0.97;
            }
        } else if (rpm_filter >= (500 + gearLightStart)) {
            if(this.ASR_state != 2.0) {
                GblPref.GEAR_LIGHT_BLINK = true;
            }
        }

        // The shift hint uses the power_reserve from the last fuelConsFilter_fnc call and the
        // current sensore_folle. For 1100 the gear estimate is refreshed only afterwards, so the
        // hint sees the previous estimate.
        suggeritore_cambiata_facile();

        if(GblPref.vehicleSelected == 1100) {
            gear_calc();
        }

        return "";
    }


    /**
     * Exponential smoothing with 27 % weight on the newest speed: a filtered 50 and a raw 60 give
     * 52.7. When the filter has reached speed_max and rpm_filter is at least 2000, speed_max is
     * set to the raw speed.
     */
    public double speedFilter_fnc() {
        speed_filter = (speed_filter * 0.73) + ((speed) * 0.27);
        if ((speed_filter >= speed_max) && (rpm_filter >= 2000)) {
            speed_max = speed;
        }
        return speed_filter;
    }

    /**
     * Two-stage battery filter. The first stage is a sliding average over referenceVal_vBatt
     * samples, with the same repeat extrapolation as rpmFilter_fnc. The second is a plain average
     * of the last 10 outputs, which sets vbatt_over_5 once it reaches 6. counter_blocco counts
     * consecutive repeated readings.
     */
    public double vBattFilter_fnc() {
        //FILTRO A SCORRIMENTO DI TENSIONE-----------------------------------------------------------------------------------------------------------------------
        double log_vbatt = 0;
        double sum = 0;

        // Readings are held within 0 to 15 before filtering, and the field itself is changed.
        if (vBatt <= 0) {
            vBatt = 0;
        } else if (vBatt > 15) {
            vBatt = 15;
        }

        // During warm-up the slots are filled with 0 rather than the reading, and the output stays
        // 0. The average then climbs as real readings replace those zeros: with a window of 10 and
        // a steady 12, the first full output is 1.2.
        if (timerCounter_vBatt < referenceVal_vBatt) {
            timerBuffer_vBatt[timerCounter_vBatt] = 0;
            timerCounter_vBatt++;
            log_vbatt = 0;
            sum = 0;
        } else {

            log_vbatt = vBatt;
            // A reading equal to the one last appended is replaced by the straight-line
            // continuation of the last two outputs, kept within 0 to 15, and counter_blocco grows;
            // any new reading resets counter_blocco to 0.
            if (log_vbatt == ultimoArrivatoBluedash_vBatt) {
                counter_blocco++;
                double tempval_vbatt = ultimiDueOutput_vBatt[1] + (ultimiDueOutput_vBatt[1] - ultimiDueOutput_vBatt[0]);
                if (tempval_vbatt <= 0) {
                    log_vbatt = 0;
                } else if (tempval_vbatt >= 15) {
                    log_vbatt = 15;
                } else if (tempval_vbatt > 0 && tempval_vbatt < 15) {
                    log_vbatt = tempval_vbatt;
                }
            } else {
                counter_blocco = 0;
            }

            for (int i = 1; i < referenceVal_vBatt; i++) {
                timerBuffer_vBatt[i - 1] = timerBuffer_vBatt[i];
            }
            timerBuffer_vBatt[referenceVal_vBatt - 1] = log_vbatt;

            double sum1 = 0;

            for (int i = 0; i < referenceVal_vBatt; i++) {
                sum1 = sum1 + timerBuffer_vBatt[i];
            }
            sum = sum1 / referenceVal_vBatt;

            if (contatore2_vBatt >= 2) {
                ultimiDueOutput_vBatt[0] = ultimiDueOutput_vBatt[1];
                ultimiDueOutput_vBatt[1] = sum;
            }
        }
        if (contatore2_vBatt < 2) {
            ultimiDueOutput_vBatt[contatore2_vBatt] = sum;
            contatore2_vBatt++;
        }
        ultimoArrivatoBluedash_vBatt = log_vbatt;
        vBatt_filter = sum;
        double sumd = 0;
        // The second stage fills its 10 slots on the first 10 calls. After that it shifts, sums
        // the nine kept values plus the new one, and divides by 10. vbatt_over_5 latches true at a
        // mean of 6 or more. While it is set, a mean below 5 or counter_blocco reaching exactly
        // 100 resets only counter_blocco.
        if (vbatt_filter_counter_1sec < VBATT_FILTER_1SEC_VAL) {
            vbatt_filter_1sec[vbatt_filter_counter_1sec] = vBatt_filter;
        } else {
            for (int i = 1; i < VBATT_FILTER_1SEC_VAL; i++) {
                vbatt_filter_1sec[i - 1] = vbatt_filter_1sec[i];
                sumd += vbatt_filter_1sec[i - 1];
            }
            vbatt_filter_1sec[VBATT_FILTER_1SEC_VAL - 1] = vBatt_filter;
            sumd = (sumd + vBatt_filter) / VBATT_FILTER_1SEC_VAL;
            if (sumd >= 6 && !vbatt_over_5) {
                vbatt_over_5 = true;
            } else if (vbatt_over_5 && (sumd < 5 || counter_blocco == 100)) {
                counter_blocco = 0;
            }
        }
        vbatt_filter_counter_1sec++;

        return vBatt_filter;
    }

    /**
     * Sliding average over referenceVal_Rpm readings. The first referenceVal_Rpm calls only store
     * the reading and return 0. After that, each call drops the oldest slot, appends the reading
     * and returns the mean. A reading equal to the value last appended is replaced by out1 + (out1
     * - out0) from the last two outputs, kept within 0 to 10000: with outputs 1300 and 1340, a
     * repeated 1500 enters the window as 1380.
     */
    public double rpmFilter_fnc() {
        double log_rpm;
        //FILTRO A SCORRIMENTO----------------------------------------------------------------------------------------------------------------------------------------------------------------------
        double sum = 0;
        double tempval = 0;
        if (timerCounter_Rpm < referenceVal_Rpm) {
            timerBuffer_Rpm[timerCounter_Rpm] = this.rpm;
            timerCounter_Rpm++;
            log_rpm = 0;
        } else {
            log_rpm = this.rpm;
            // The comparison is against the value last appended, which after a substitution is the
            // extrapolated number. A reading repeated once more therefore enters unchanged unless
            // it equals that number.
            if (log_rpm == ultimoArrivatoBluedash_Rpm) {
                tempval = ultimiDueOutput_Rpm[1] + (ultimiDueOutput_Rpm[1] - ultimiDueOutput_Rpm[0]);
                if (tempval <= 0) {
                    log_rpm = 0;
                } else if (tempval >= 10000) {
                    log_rpm = 10000;
                } else if (tempval > 0 && tempval < 10000) {
                    log_rpm = tempval;
                }
            }
            for (int i = 1; i < referenceVal_Rpm; i++) {
                timerBuffer_Rpm[i - 1] = timerBuffer_Rpm[i];
            }
            timerBuffer_Rpm[referenceVal_Rpm - 1] = log_rpm;
            sum = 0;
            for (int i = 0; i < referenceVal_Rpm; i++) {
                sum = sum + timerBuffer_Rpm[i];
            }
            sum = sum / referenceVal_Rpm;
            if (contatore2_Rpm >= 2) {
                ultimiDueOutput_Rpm[0] = ultimiDueOutput_Rpm[1];
                ultimiDueOutput_Rpm[1] = sum;
            }
        }
        // The first two calls fill the output pair. Both fall in warm-up for windows of 2 or more,
        // so they store 0, and the first extrapolation after warm-up works from 0 and the latest
        // average.
        if (contatore2_Rpm < 2) {
            ultimiDueOutput_Rpm[contatore2_Rpm] = sum;
            contatore2_Rpm++;
        }
        ultimoArrivatoBluedash_Rpm = log_rpm;
        rpm_filter = sum;
        return rpm_filter;
    }

    /**
     * Same sliding average as rpmFilter_fnc, applied to farfalla. Negative readings become 0,
     * extrapolated repeats are kept within 0 to 100, and the mean is capped at 86 before it is
     * stored and used for later extrapolation.
     */
    public double farfallaFilter_fnc() {

        //FILTRO A SCORRIMENTO----------------------------------------------------------------------------------------------------------------------------------------------------------------------
        double log_farfalla;
        double sum = 0;
        double tempval = 0;

        if (farfalla <= 0) {
            farfalla = 0;
        }
        if (timerCounter_farfalla < referenceVal_farfalla) {
            timerBuffer_farfalla[timerCounter_farfalla] = this.farfalla;
            timerCounter_farfalla++;
            log_farfalla = 0;
        } else {
            log_farfalla = this.farfalla;
            if (log_farfalla == ultimoArrivatoBluedash_farfalla) {
                tempval = ultimiDueOutput_farfalla[1] + (ultimiDueOutput_farfalla[1] - ultimiDueOutput_farfalla[0]);
                if (tempval <= 0) {
                    log_farfalla = 0;
                } else if (tempval >= 100) {
                    log_farfalla = 100;
                } else if (tempval > 0 && tempval < 100) {
                    log_farfalla = tempval;
                }
            }
            for (int i = 1; i < referenceVal_farfalla; i++) {
                timerBuffer_farfalla[i - 1] = timerBuffer_farfalla[i];
            }
            timerBuffer_farfalla[referenceVal_farfalla - 1] = log_farfalla;
            sum = 0;
            for (int i = 0; i < referenceVal_farfalla; i++) {
                sum = sum + timerBuffer_farfalla[i];
            }
            sum = sum / referenceVal_farfalla;
            // The cap applies to the average, so a window full of 100s still returns 86.
            sum = sum > 86 ? 86 : sum;
            if (contatore2_farfalla >= 2) {
                ultimiDueOutput_farfalla[0] = ultimiDueOutput_farfalla[1];
                ultimiDueOutput_farfalla[1] = sum;
            }
        }
        if (contatore2_farfalla < 2) {
            ultimiDueOutput_farfalla[contatore2_farfalla] = sum;
            contatore2_farfalla++;
        }
        ultimoArrivatoBluedash_farfalla = log_farfalla;
        farfalla_filter = sum;
        PLog.i("Farf", String.valueOf(farfalla_filter));
        return farfalla_filter;
    }

    public void farfallaComputation() {
    }

    /**
     * Recomputes torque from the map chosen by initializeFuelLevelTorque at the current
     * farfalla_filter and rpm_filter, so farfallaFilter_fnc and rpmFilter_fnc should run first.
     * matrixCoppia stays null if initializeFuelLevelTorque failed before loading it, and the
     * lookup then throws.
     */
    public void Torque() {
        //CALCOLO DELLA COPPIA USANDO LA MAPPA CON LA INTERPOLAZIONE------------------------------------------------------------------------------------------
        torque = matrixComputation(farfalla_filter, rpm_filter, false); //calcolo riferendomi al filtro
    }

    /**
     * Sliding average of torque following rpmFilter_fnc. Negative input is zeroed in the torque
     * field itself, and an extrapolated repeat is only kept at 0 or above, with no upper limit.
     */
    public double torqueFilter_fnc() {
        if (GblPref._debug)
            PLog.i("VAL_TE", String.valueOf(torque));
        //FILTRO A SCORRIMENTO----------------------------------------------------------------------------------------------------------------------------------------------------------------------
        double log_torque;
        double sum = 0;
        double tempval = 0;

        if (torque <= 0) {
            torque = 0;
        }
        if (timerCounter_torque < referenceVal_torque) {
            timerBuffer_torque[timerCounter_torque] = this.torque;
            timerCounter_torque++;
            log_torque = 0;
        } else {
            log_torque = this.torque;
            if (log_torque == ultimoArrivatoBluedash_torque) {
                tempval = ultimiDueOutput_torque[1] + (ultimiDueOutput_torque[1] - ultimiDueOutput_torque[0]);
                if (tempval <= 0) {
                    log_torque = 0;
                } else {
                    log_torque = tempval;
                }
            }
            for (int i = 1; i < referenceVal_torque; i++) {
                timerBuffer_torque[i - 1] = timerBuffer_torque[i];
            }
            timerBuffer_torque[referenceVal_torque - 1] = log_torque;
            sum = 0;
            for (int i = 0; i < referenceVal_torque; i++) {
                sum = sum + timerBuffer_torque[i];
            }
            sum = sum / referenceVal_torque;
            if (contatore2_torque >= 2) {
                ultimiDueOutput_torque[0] = ultimiDueOutput_torque[1];
                ultimiDueOutput_torque[1] = sum;
            }
        }
        if (contatore2_torque < 2) {
            ultimiDueOutput_torque[contatore2_torque] = sum;
            contatore2_torque++;
        }
        ultimoArrivatoBluedash_torque = log_torque;
        torque_filter = sum;
        return torque_filter;
    }

    /**
     * Sliding average of thrust with negative input zeroed. Extrapolated repeats are kept within 0
     * to 1, and the stored output is 0.8 times the mean. Warm-up samples are logged through
     * PLog.i.
     */
    public double thrustFilter_fnc() {
        //FILTRO A SCORRIMENTO----------------------------------------------------------------------------------------------------------------------------------------------------------------------
        double log_thrust;
        double sum = 0;
        double tempval = 0;

        if (thrust <= 0) {
            thrust = 0;
        }
        if (timerCounter_thrust < referenceVal_thrust) {
            timerBuffer_thrust[timerCounter_thrust] = this.thrust;
            PLog.i("THRUSIF1", String.valueOf(timerBuffer_thrust[timerCounter_thrust]));
            timerCounter_thrust++;
            log_thrust = 0;
        } else {
            log_thrust = this.thrust;
            if (log_thrust == ultimoArrivatoBluedash_thrust) {
                tempval = ultimiDueOutput_thrust[1] + (ultimiDueOutput_thrust[1] - ultimiDueOutput_thrust[0]);
                if (tempval <= 0) {
                    log_thrust = 0;
                } else if (tempval >= 1) {
                    log_thrust = 1;
                } else if (tempval > 0 && tempval < 1) {
                    log_thrust = tempval;
                }
            }
            for (int i = 1; i < referenceVal_thrust; i++) {
                timerBuffer_thrust[i - 1] = timerBuffer_thrust[i];
            }
            timerBuffer_thrust[referenceVal_thrust - 1] = log_thrust;
            sum = 0;
            for (int i = 0; i < referenceVal_thrust; i++) {
                sum = sum + timerBuffer_thrust[i];
            }
            sum = sum / referenceVal_thrust;
            if (contatore2_thrust >= 2) {
                ultimiDueOutput_thrust[0] = ultimiDueOutput_thrust[1];
                ultimiDueOutput_thrust[1] = sum;
            }
        }
        if (contatore2_thrust < 2) {
            ultimiDueOutput_thrust[contatore2_thrust] = sum;
            contatore2_thrust++;
        }
        ultimoArrivatoBluedash_thrust = log_thrust;
        // This debug log runs before thrust_filter is assigned, so it prints the previous call's
        // output.
        if (GblPref._debug)
            PLog.i("THRUST", String.valueOf(thrust_filter));
        thrust_filter = sum * 0.8;
        return thrust_filter;
    }

    /**
     * Returns fuel_level_filter as last set. ReceivedData writes it from CAN_objects[12] only for
     * vehicle 1000, and retrieveDataFromDefaults does not restore it, so for other codes it keeps
     * whatever value the static field already holds.
     */
    public double fuelLevelFilter_fnc() {
        return fuel_level_filter;
    }

    /**
     * Returns the same field as fuelLevelFilter_fnc.
     */
    public double fuelLevelFilter_fnc_vespa() {
        return fuel_level_filter;
    }

    /**
     * Sliding average of slip. Negative input is kept, while an extrapolated repeat is kept within
     * 0 to 100.
     */
    public double slipFilter_fnc() {
        //FILTRO A SCORRIMENTO----------------------------------------------------------------------------------------------------------------------------------------------------------------------
        double log_slip;
        double sum = 0;
        double tempval = 0;

        if (timerCounter_slip < referenceVal_slip) {
            timerBuffer_slip[timerCounter_slip] = this.slip;
            timerCounter_slip++;
            log_slip = 0;
        } else {
            log_slip = this.slip;
            if (log_slip == ultimoArrivatoBluedash_slip) {
                tempval = ultimiDueOutput_slip[1] + (ultimiDueOutput_slip[1] - ultimiDueOutput_slip[0]);
                if (tempval <= 0) {
                    log_slip = 0;
                } else if (tempval >= 100) {
                    log_slip = 100;
                } else if (tempval > 0 && tempval < 100) {
                    log_slip = tempval;
                }
            }
            for (int i = 1; i < referenceVal_slip; i++) {
                timerBuffer_slip[i - 1] = timerBuffer_slip[i];
            }
            timerBuffer_slip[referenceVal_slip - 1] = log_slip;
            sum = 0;
            for (int i = 0; i < referenceVal_slip; i++) {
                sum = sum + timerBuffer_slip[i];
            }
            sum = sum / referenceVal_slip;
            if (contatore2_slip >= 2) {
                ultimiDueOutput_slip[0] = ultimiDueOutput_slip[1];
                ultimiDueOutput_slip[1] = sum;
            }
        }
        if (contatore2_slip < 2) {
            ultimiDueOutput_slip[contatore2_slip] = sum;
            contatore2_slip++;
        }
        ultimoArrivatoBluedash_slip = log_slip;
        slip_filter = sum;
        return slip_filter;
    }

    /**
     * Sliding average of potenza with no clamp on the input. Extrapolated repeats are kept within
     * 0 to 50, and the raw and output values are logged when GblPref._debug is set.
     */
    public double potenzaFilter_fnc() {
        //FILTRO A SCORRIMENTO----------------------------------------------------------------------------------------------------------------------------------------------------------------------
        double log_potenza;
        double sum = 0;
        double tempval = 0;

        if (timerCounter_potenza < referenceVal_potenza) {
            timerBuffer_potenza[timerCounter_potenza] = this.potenza;
            timerCounter_potenza++;
            log_potenza = 0;
        } else {
            log_potenza = this.potenza;

            if (GblPref._debug)
                PLog.i("POT2", String.valueOf(potenza));
            if (log_potenza == ultimoArrivatoBluedash_potenza) {
                tempval = ultimiDueOutput_potenza[1] + (ultimiDueOutput_potenza[1] - ultimiDueOutput_potenza[0]);
                if (tempval <= 0) {
                    log_potenza = 0;
                } else if (tempval >= 50) {
                    log_potenza = 50;
                } else if (tempval > 0 && tempval < 50) {
                    log_potenza = tempval;
                }
            }
            for (int i = 1; i < referenceVal_potenza; i++) {
                timerBuffer_potenza[i - 1] = timerBuffer_potenza[i];
            }
            timerBuffer_potenza[referenceVal_potenza - 1] = log_potenza;
            sum = 0;
            for (int i = 0; i < referenceVal_potenza; i++) {
                sum = sum + timerBuffer_potenza[i];
            }
            sum = sum / referenceVal_potenza;
            if (contatore2_potenza >= 2) {
                ultimiDueOutput_potenza[0] = ultimiDueOutput_potenza[1];
                ultimiDueOutput_potenza[1] = sum;
            }
        }
        if (contatore2_potenza < 2) {
            ultimiDueOutput_potenza[contatore2_potenza] = sum;
            contatore2_potenza++;
        }
        ultimoArrivatoBluedash_potenza = log_potenza;
        potenza_filter = sum;
        if (GblPref._debug)
            PLog.i("POT", String.valueOf(potenza_filter));
        return potenza_filter;
    }

    /**
     * Sliding average of vel_post over a fixed window of 6, with negatives treated as 0 and
     * extrapolated repeats kept within 0 to 180. rearspeed_filter is the numerator of the ratio in
     * Azzeramento_pneumatici.
     */
    public double rearSpeedFilter_fnc() {
        //FILTRO A SCORRIMENTO----------------------------------------------------------------------------------------------------------------------------------------------------------------------
        double log_rearspeed = vel_post;
        double sum = 0;
        double tempval = 0;

        if (log_rearspeed <= 0) {
            log_rearspeed = 0;
        }
        if (timerCounter_rearspeed < referenceVal_rearspeed) {
            timerBuffer_rearspeed[timerCounter_rearspeed] = log_rearspeed;
            timerCounter_rearspeed++;
            log_rearspeed = 0;
        } else {
            if (log_rearspeed == ultimoArrivatoBluedash_rearspeed) {
                tempval = ultimiDueOutput_rearspeed[1] + (ultimiDueOutput_rearspeed[1] - ultimiDueOutput_rearspeed[0]);
                if (tempval <= 0) {
                    log_rearspeed = 0;
                } else if (tempval >= 180) {
                    log_rearspeed = 180;
                } else if (tempval > 0 && tempval < 180) {
                    log_rearspeed = tempval;
                }
            }
            for (int i = 1; i < referenceVal_rearspeed; i++) {
                timerBuffer_rearspeed[i - 1] = timerBuffer_rearspeed[i];
            }
            timerBuffer_rearspeed[referenceVal_rearspeed - 1] = log_rearspeed;
            sum = 0;
            for (int i = 0; i < referenceVal_rearspeed; i++) {
                sum = sum + timerBuffer_rearspeed[i];
            }
            sum = sum / referenceVal_rearspeed;
            if (contatore2_rearspeed >= 2) {
                ultimiDueOutput_rearspeed[0] = ultimiDueOutput_rearspeed[1];
                ultimiDueOutput_rearspeed[1] = sum;
            }
        }
        if (contatore2_rearspeed < 2) {
            ultimiDueOutput_rearspeed[contatore2_rearspeed] = sum;
            contatore2_rearspeed++;
        }
        ultimoArrivatoBluedash_rearspeed = log_rearspeed;
        rearspeed_filter = sum;
        return rearspeed_filter;
    }

    /**
     * Same filter as rearSpeedFilter_fnc, applied to vel_ant. frontspeed_filter is the denominator
     * of the rear/front ratio, which is only sampled while it exceeds 10.
     */
    public double frontSpeedFilter_fnc() {
        //FILTRO A SCORRIMENTO----------------------------------------------------------------------------------------------------------------------------------------------------------------------
        double log_frontspeed = vel_ant;
        double sum = 0;
        double tempval = 0;

        if (log_frontspeed <= 0) {
            log_frontspeed = 0;
        }
        if (timerCounter_frontspeed < referenceVal_frontspeed) {
            timerBuffer_frontspeed[timerCounter_frontspeed] = log_frontspeed;
            timerCounter_frontspeed++;
            log_frontspeed = 0;
        } else {
            if (log_frontspeed == ultimoArrivatoBluedash_frontspeed) {
                tempval = ultimiDueOutput_frontspeed[1] + (ultimiDueOutput_frontspeed[1] - ultimiDueOutput_frontspeed[0]);
                if (tempval <= 0) {
                    log_frontspeed = 0;
                } else if (tempval >= 180) {
                    log_frontspeed = 180;
                } else if (tempval > 0 && tempval < 180) {
                    log_frontspeed = tempval;
                }
            }
            for (int i = 1; i < referenceVal_frontspeed; i++) {
                timerBuffer_frontspeed[i - 1] = timerBuffer_frontspeed[i];
            }
            timerBuffer_frontspeed[referenceVal_frontspeed - 1] = log_frontspeed;
            sum = 0;
            for (int i = 0; i < referenceVal_frontspeed; i++) {
                sum = sum + timerBuffer_frontspeed[i];
            }
            sum = sum / referenceVal_frontspeed;
            if (contatore2_frontspeed >= 2) {
                ultimiDueOutput_frontspeed[0] = ultimiDueOutput_frontspeed[1];
                ultimiDueOutput_frontspeed[1] = sum;
            }
        }
        if (contatore2_frontspeed < 2) {
            ultimiDueOutput_frontspeed[contatore2_frontspeed] = sum;
            contatore2_frontspeed++;
        }
        ultimoArrivatoBluedash_frontspeed = log_frontspeed;
        frontspeed_filter = sum;
        return frontspeed_filter;
    }

    /**
     * Smooths fuelConsumption_kml, then derives efficiency and power reserve from the result. A
     * reading of 0 or less, and any reading while speed is 5 or below, is replaced by 40 in the
     * field itself before it enters the window. Extrapolated repeats are kept within 0 to 40.
     */
    public double fuelConsFilter_fnc() {//FILTRO A SCORRIMENTO----------------------------------------------------------------------------------------------------------------------------------------------------------------------

        double log_fuelConsumption_kml;
        double sum = 0;
        double tempval = 0;

        if (fuelConsumption_kml <= 0) {
            fuelConsumption_kml = 40;
        }
        if (timerCounter_fuelcons < referenceVal_fuelcons) {
            if (speed <= 5) {
                fuelConsumption_kml = 40;
            }
            timerBuffer_fuelcons[timerCounter_fuelcons] = this.fuelConsumption_kml;
            timerCounter_fuelcons++;
            log_fuelConsumption_kml = 0;
        } else {
            if (speed <= 5) {
                fuelConsumption_kml = 40;
            }
            log_fuelConsumption_kml = this.fuelConsumption_kml;
            if (log_fuelConsumption_kml == ultimoArrivatoBluedash_fuelcons) {
                tempval = ultimiDueOutput_fuelcons[1] + (ultimiDueOutput_fuelcons[1] - ultimiDueOutput_fuelcons[0]);
                if (tempval <= 0) {
                    log_fuelConsumption_kml = 0;
                } else if (tempval >= 40) {
                    log_fuelConsumption_kml = 40;
                } else if (tempval > 0 && tempval < 40) {
                    log_fuelConsumption_kml = tempval;
                }
            }
            for (int i = 1; i < referenceVal_fuelcons; i++) {
                timerBuffer_fuelcons[i - 1] = timerBuffer_fuelcons[i];
            }
            timerBuffer_fuelcons[referenceVal_fuelcons - 1] = log_fuelConsumption_kml;
            sum = 0;
            for (int i = 0; i < referenceVal_fuelcons; i++) {
                sum = sum + timerBuffer_fuelcons[i];
            }
            sum = sum / referenceVal_fuelcons;
            if (contatore2_fuelcons >= 2) {
                ultimiDueOutput_fuelcons[0] = ultimiDueOutput_fuelcons[1];
                ultimiDueOutput_fuelcons[1] = sum;
            }
        }
        if (contatore2_fuelcons < 2) {
            ultimiDueOutput_fuelcons[contatore2_fuelcons] = sum;
            contatore2_fuelcons++;
        }
        ultimoArrivatoBluedash_fuelcons = log_fuelConsumption_kml;

        fuelConsumption_kml_filter = sum;
        // Looks the filtered value up on the speed_array axis and interpolates the matching
        // consumo_stabilizzato_array entry. Below a speed_filter of 4, a fixed 30 is fed to the
        // efficiency smoother instead.
        efficienza_inst = vectorComputation(fuelConsumption_kml_filter, consumo_stabilizzato_array, speed_array);
        efficienza_inst = efficienzaFilter_fnc((speed_filter >= 4) ? efficienza_inst : 30);
        // efficienza_avg uses the unfiltered trip ratio on the same tables, without smoothing.
        efficienza_avg = vectorComputation(fuelConsumption_lh_medio, consumo_stabilizzato_array, speed_array);

        double demand_vet;
        // The demand curve is picked by vehicle code and interpolated at rpm_filter over
        // giri_array.
        if (GblPref.vehicleSelected == 1000 || GblPref.vehicleSelected == 1300 || GblPref.vehicleSelected == 1500) {
            demand_vet = vectorComputation(rpm_filter, demand_array, giri_array);
        }else if (GblPref.vehicleSelected == 1100 ||GblPref.vehicleSelected == 1400) {
            demand_vet = vectorComputation(rpm_filter, demand_array_v7, giri_array);
        }
        else{
        demand_vet = vectorComputation(rpm_filter, demand_array_v9, giri_array);
        }
        power_reserve = 0;
        // power_reserve is (1 - torque / demand) * 100 using the raw torque field, so torque 55 at
        // demand 110.5 gives about 50.2; for 1400 the ratio is scaled by 1.07. A zero demand
        // leaves it at 0. The result is kept within 0 to 100 and published to
        // GblPref.power_reserve, where suggeritore_cambiata_facile reads it.
        if(demand_vet != 0){

            if (GblPref.vehicleSelected == 1400) {
                power_reserve = (1 - (torque / demand_vet * 1.07)) * 100;
            } else{
                power_reserve = (1 - (torque / demand_vet)) * 100;
            }
        }
        if (power_reserve >= 100) {
            power_reserve = 100;
        } else if (power_reserve <= 0) {
            power_reserve = 0;
        }

        GblPref.power_reserve = power_reserve;
        return fuelConsumption_kml_filter;
    }

    /**
     * Exponential smoother with 10 % weight on the input: a previous 20 and an input of 30 give
     * 21.
     */
    private double efficienzaFilter_fnc(double instantRed) {
        outEfficienzaLowFilter2 = (1 - coeffEfficienza_lowFilter2) * outEfficienzaLowFilter2 + (coeffEfficienza_lowFilter2 * instantRed);
        return outEfficienzaLowFilter2;
    }

    /**
     * Copies the trip ratio computed in ReceivedData without further smoothing.
     */
    public double fuelConsAvgFilter_fnc() {
        fuelConsumption_lh_medio_filter = fuelConsumption_lh_medio;
        return fuelConsumption_lh_medio_filter;
    }

    /**
     * Two-slot sliding average. Warm-up stores speed, but afterwards the window is fed
     * speed_media, the trip average from ReceivedData, so the output moves from the current speed
     * toward the trip average. Negative speed is zeroed in the field itself, and extrapolated
     * repeats are kept within 0 to 180.
     */
    public double speedAverage_fnc() {
        //FILTRO A SCORRIMENTO----------------------------------------------------------------------------------------------------------------------------------------------------------------------
        double log_speed_average;
        double sum = 0;

        if (speed <= 0) {
            speed = 0;
        }
        if (timerCounter_speed_average < referenceVal_speed_average) {
            timerBuffer_speed_average[timerCounter_speed_average] = this.speed;
            timerCounter_speed_average++;
            log_speed_average = 0;
        } else {
            log_speed_average = speed_media;
            if (log_speed_average == ultimoArrivatoBluedash_speed_average) {
                log_speed_average = ultimiDueOutput_speed_average[1] + (ultimiDueOutput_speed_average[1] - ultimiDueOutput_speed_average[0]);
                if (log_speed_average <= 0) {
                    log_speed_average = 0;
                } else if (log_speed_average >= 180) {
                    log_speed_average = 180;
                }
            }
            for (int i = 1; i < referenceVal_speed_average; i++) {
                timerBuffer_speed_average[i - 1] = timerBuffer_speed_average[i];
            }
            timerBuffer_speed_average[referenceVal_speed_average - 1] = log_speed_average;
            sum = 0;
            for (int i = 0; i < referenceVal_speed_average; i++) {
                sum = sum + timerBuffer_speed_average[i];
            }
            sum = sum / referenceVal_speed_average;
            if (contatore2_speed_average >= 2) {
                ultimiDueOutput_speed_average[0] = ultimiDueOutput_speed_average[1];
                ultimiDueOutput_speed_average[1] = sum;
            }
        }
        if (contatore2_speed_average < 2) {
            ultimiDueOutput_speed_average[contatore2_speed_average] = sum;
            contatore2_speed_average++;
        }
        ultimoArrivatoBluedash_speed_average = log_speed_average;
        speed_average_filter = sum;
        return speed_average_filter;
    }

    /**
     * Exponential smoother with weight 0.065 on the new sample; its state is kept in
     * out_acc_x_LowFilter.
     */
    private double acc_x_LowFilter_fnc(double acc_x) {
        out_acc_x_LowFilter = (1 - coeff_acc_x_lowFilter) * out_acc_x_LowFilter + coeff_acc_x_lowFilter * acc_x;
        return out_acc_x_LowFilter;
    }

    /**
     * Sliding average of rollio_filter over 6 values, so rollioFilter_fnc should run first. It has
     * no repeat extrapolation. The output is kept within ±40, and rollio_max tracks its largest
     * absolute value while rpm_filter is above 2000.
     */
    public double gravityFilter_fnc() {
        double log_gravity;
        double sum = 0;

        if (timerCounter_gravity < referenceVal_gravity) {

            timerBuffer_gravity[timerCounter_gravity] = rollio_filter;
            timerCounter_gravity++;
            log_gravity = 0;
        } else {
            log_gravity = rollio_filter;

            for (int i = 1; i < referenceVal_gravity; i++) {
                timerBuffer_gravity[i - 1] = timerBuffer_gravity[i];
            }
            timerBuffer_gravity[referenceVal_gravity - 1] = log_gravity;
            sum = 0;
            for (int i = 0; i < referenceVal_gravity; i++) {
                sum = sum + timerBuffer_gravity[i];
            }
            sum = sum / referenceVal_gravity;
            if (contatore2_gravity >= 2) {
                ultimiDueOutput_gravity[0] = ultimiDueOutput_gravity[1];
                ultimiDueOutput_gravity[1] = sum;
            }
        }
        if (contatore2_gravity < 2) {
            ultimiDueOutput_gravity[contatore2_gravity] = sum;
            contatore2_gravity++;
        }
        ultimoArrivatoBluedash_gravity = log_gravity;
        gravity_filter = sum;
        if (gravity_filter > 40) {
            gravity_filter = 40;
        } else if (gravity_filter < -40) {
            gravity_filter = -40;
        }
        if (Math.abs(gravity_filter) >= Math.abs(rollio_max) && rpm_filter > 2000) {
            rollio_max = Math.abs(gravity_filter);
        }
        return gravity_filter;
    }

    /**
     * Samples the Digital signal over 200-call windows. It returns 1 on the call that completes
     * ten windows in a row, each with at least 10 active samples, and 0 on every other call. An
     * active sample while idle starts the first window.
     */
    public int segnaleFreccia_fnc()  {

        int newVal;

        // Digital values 0, 1 and 2 count as active samples.
        if (Digital == 0 || Digital == 1 || Digital == 2) {
            newVal = 1;
        } else {
            newVal = 0;
        }

        int i, fronti_alti;

        // Idle and active: start a window with this sample in slot 0 and reset the streak of
        // qualifying windows.
        if (newVal == 1 && freccia_sx_over_30 == false) {
            freccia_sx_counter_global = 0;
            freccia_sx_counter_30sec = 0;
            freccia_sx_over_30 = true;
            freccia_sx_fillin = true;
            freccia_sx_30sec[0] = newVal;
            freccia_sx_counter_30sec = 1;
        } else if (freccia_sx_fillin == true) {
            // While filling, each call stores its sample. The call after slot 199 is filled stores
            // nothing and evaluates the window instead.
            if (freccia_sx_counter_30sec < 200) {
                freccia_sx_30sec[freccia_sx_counter_30sec] = newVal;
                freccia_sx_counter_30sec += 1;
            } else {
                fronti_alti = 0;
                for (i = 0; i < 200; i++) {
                    if (freccia_sx_30sec[i] == 1) {
                        fronti_alti += 1;
                    }
                }
                // At least 10 active samples restart the window and extend the streak. Fewer
                // active samples end tracking until the next active sample, which also resets the
                // streak.
                if (fronti_alti >= 10) {
                    freccia_sx_counter_30sec = 0;
                    freccia_sx_counter_global += 1;
                } else {
                    freccia_sx_fillin = false;
                    freccia_sx_over_30 = false;
                }
                // The tenth qualifying window in a row returns 1 once and goes back to idle.
                if (freccia_sx_counter_global == 10) {
                    freccia_sx_counter_global = 0;
                    freccia_sx_fillin = false;
                    freccia_sx_over_30 = false;
                    return 1;
                } else {
                    return 0;
                }
            }
        }
        return 0;
    }


    /**
     * Estimates roll and updates slide_driving2. Above a speed_filter of 10 with ignition_can
     * true, an angle from asin(yawRate * speed / 3.6 / 9.81) is blended with the integrated roll
     * rate. At 10 or below, the angle comes from the smoothed accY alone. The result passes
     * through rollioLowFilter_fnc into rollio_filter.
     */
    public double rollioFilter_fnc(double mode, double accY_raw, double rollRate_raw, double yawRate_raw, boolean ignition_can) {
        //Low filter su accY
        accY_raw_filter = accY_raw_filter * 0.96f + accY_raw * 0.04f;

        //ROLLIO------------------------------------------------------------------------------------------------------------
        if (speed_filter > 10) {
            if (ignition_can==true) {
                double asinArg;
                // 1200 divides speed_filter by 1.06, and other codes divide it by speed_gain. The
                // asin argument is kept within ±0.75, which limits the angle to about 48.6
                // degrees.
                if (GblPref.vehicleSelected == 1200) {
                    asinArg = ((yawRate_raw * speed_filter / 1.06f) / 3.6f / 9.81f);
                }else{
                    asinArg = ((yawRate_raw * speed_filter / speed_gain) / 3.6f / 9.81f);
                }

                if (asinArg >= 0.75) {
                    asinArg = 0.75;
                } else if (asinArg <= -0.75) {
                    asinArg = -0.75;
                }
                double roll_raw = Math.asin(asinArg) * (180 / 3.14f);
                // Complementary blend: 95 % of the previous estimate advanced by rollRate_raw over
                // a 0.03 step, plus 5 % of the asin angle. With the ignition off, the estimate is
                // reset to 0.
                roll_kal = (950 * (roll_kal + (rollRate_raw * 0.03f * 180 / 3.14f)) + (50 * roll_raw)) / 1000;
            } else if (ignition_can==false) {
                roll_kal = 0;
            }
        } else if (speed_filter <= 10) {
            // At low speed the angle is asin(-accY_raw_filter), with the argument kept within
            // ±0.75; a filtered accY of 0.1 gives about -5.74 degrees.
            double asinArg = -1 * accY_raw_filter;
            if (asinArg >= 0.75) {
                asinArg = 0.75;
            } else if (asinArg <= -0.75) {
                asinArg = -0.75;
            }
            roll_kal = Math.asin(asinArg) * (180 / 3.14f);
        }
        rollio_filter = rollioLowFilter_fnc(roll_kal);

        // --------------------------------------------------------------------------------------------------------------------

        double slip_can = vectorComputation(speed_filter, slip_array, speed_slip_array); // soglia di slip in funzione della velocita'
        // slip_can is the speed-dependent threshold interpolated from slip_array. With ASR_state 1
        // or less, slide_driving2 falls by 0.2; with 2, it rises by 0.7. With 3, the filtered slip
        // decides: at or above slip_can it rises, at or below slip_can - 1 it falls, and in
        // between it holds, giving a 1-point dead band. temp_ASR2 grows by 0.03 per rising call
        // and resets on falling calls.
        if (this.ASR_state <= 1) {
            temp_ASR2 = 0;
            slide_driving2 -= 0.2; // se l'asr non è attivo
            slide_driving2 = Math.max(0, slide_driving2);
        }
        if (this.ASR_state == 2) {
            temp_ASR2 += 0.03; // conto quanto tempo passa con l'asr attivo
            slide_driving2 += 0.7;
            slide_driving2 = Math.min(200, slide_driving2); // se l'asr è attivo
        }
        if (this.ASR_state == 3) {
            if (slip_filter <= slip_can - 1) {
                temp_ASR2 = 0;
                slide_driving2 -= 0.2; // se l'asr non è attivo
                slide_driving2 = Math.max(0, slide_driving2);
            }
            if (slip_filter >= slip_can) {
                temp_ASR2 += 0.03; // conto quanto tempo passa con l'asr attivo
                slide_driving2 += 0.7;
                slide_driving2 = Math.min(200, slide_driving2); // se l'asr è attivo
            }
        }

        return rollio_filter;
    }

    //interpolazione lineare di output sul vettore vector
    private double vectorComputation(double input, String[] output, String[] vector) {
        // Linear interpolation of output over the axis vector, both parsed from text on every
        // call. vector must be ascending and output at least as long. The input is clamped to the
        // axis ends, the nearest axis entry is found (ties go to the later entry because of <=),
        // and the bracket on the input's side is interpolated. Input 2500 on giri_array picks
        // 3000, brackets 2000..3000 and returns 106 + 0.009 * 500 = 110.5 from demand_array. An
        // empty axis throws.
        int tempArrLong = vector.length;
        double[] iVec = new double[vector.length];
        int outLow, outHigh;
        double[] outV = new double[2];
        double m;
        double valTmp;

        for (int i = 0; i < vector.length; i++) {
            iVec[i] = Double.valueOf(vector[i]);
        }
        if (input >= iVec[tempArrLong - 1]) {
            input = iVec[tempArrLong - 1];
        } else if (input <= iVec[0]) {
            input = iVec[0];
        }
        double iMin = 9999;
        int interpIndex1 = 0;
        for (int j = 0; j <= tempArrLong - 1; j++) {
            if (Math.abs(iVec[j] - input) <= iMin) {
                iMin = Math.abs(iVec[j] - input);
                interpIndex1 = j;
            }
        }
        //interpIndex1 è l'indice del valore più vicino nel vettore
        if (iVec[interpIndex1] - input > 0) {
            outLow = interpIndex1 - 1;
            outHigh = interpIndex1;
        } else if (iVec[interpIndex1] - input < 0) {
            outLow = interpIndex1;
            outHigh = interpIndex1 + 1;
        } else {
            outLow = interpIndex1;
            outHigh = interpIndex1;
        }
        // On an exact hit both bracket indices point to the same entry, and at the first or last
        // entry these checks keep them in range.
        if (outLow < 0) {
            outLow = 0;
        }
        if (outHigh > tempArrLong - 1) {
            outHigh = tempArrLong - 1;
        }
        outV[0] = Double.valueOf(output[outLow]);
        outV[1] = Double.valueOf(output[outHigh]);

        // A bracket narrower than 0.1, including a collapsed one, gets slope 0, so the endpoint
        // value is returned without dividing by zero.
        if (Math.abs(iVec[outHigh] - iVec[outLow]) <= 0.1) {
            m = 0;
        } else {
            m = (outV[1] - outV[0]) / (iVec[outHigh] - iVec[outLow]);
        }

        double de1 = input - iVec[outLow];
        double de2 = iVec[outHigh] - input;
        // Interpolating from the nearer bracket end gives the same line either way; it only
        // changes which endpoint anchors the result. Results below 0 are then raised to 0.
        if (de1 >= de2) {
            valTmp = outV[1] - (m * de2);
        } else {
            valTmp = outV[0] + (m * de1);
        }
        if (valTmp < 0) {
            valTmp = 0;
        }
        return valTmp;
    }

    /**
     * Exponential smoother with 5 % weight on the argument, which shadows the roll_kal field.
     */
    public double rollioLowFilter_fnc(double roll_kal) {
        outRollioLowFilter = (1 - coeffRollio_lowFilter) * outRollioLowFilter
                + coeffRollio_lowFilter * roll_kal;
        return outRollioLowFilter;
    }

    /**
     * Acceleration from the change in speed_filter since the previous call, divided by 0.03, 3.6
     * and 9.81: a rise from 50 to 50.3 gives 0.3 / 0.03 / 3.6 / 9.81 ≈ 0.283. The smoothed result
     * is kept within ±1.
     */
    public double accFilter_fnc() {
        //CALCOLO DELL'ACCELERAZIONE E FILTRAGGIO---------------------------
        acc = (speed_filter - speedPrec) / 0.03 / 3.6 / 9.81;
        // speedPrec has to be updated on every call; otherwise the next difference would span
        // several samples.
        speedPrec = speed_filter;
        acc_filter = accLowFilter_fnc(acc);

        if (acc_filter > 1) {
            acc_filter = 1;
        }
        if (acc_filter < -1) {
            acc_filter = -1;
        }
        return acc_filter;
    }

    /**
     * Vehicle 512 puts 0.06 weight on the new value and every other code 0.3, so starting from 0
     * an input of 1 gives 0.06 or 0.3.
     */
    private double accLowFilter_fnc(double acc) {
        if (GblPref.vehicleSelected == 512) {
            outAccLowFilter = outAccLowFilter * 0.94 + acc * 0.06;
        } else {
            outAccLowFilter = (1 - coeffAcc_lowFilter) * outAccLowFilter
                    + coeffAcc_lowFilter * acc;
        }
        return outAccLowFilter;
    }

    /**
     * Picks the torque and fuel map files and their axes for the vehicle code, then loads 18
     * farfalla bounds and both maps. Any failure is caught and returned as "Error: " plus the
     * message, with the stack trace logged; an empty string means every step completed. When no
     * code matches, the file names stay empty and colonne and righe keep their zero-filled
     * defaults.
     */
    private String initializeFuelLevelTorque() {
        try {
            // DATI PER FUELLEVEL----------------------------------------------------------------------------------------------------------------------
            String coppiaFile = "";
            String fuelFile = "";
            // The 125 axes are copied into fresh arrays, so later changes to colonne or righe do
            // not touch the static tables.
            if (GblPref.vehicleSelected == 11 || GblPref.vehicleSelected == 12 || GblPref.vehicleSelected == 911) {
                coppiaFile = "coppia125.csv";
                fuelFile = "benzina_125.csv";
                colonne = new double[colonne125.length];
                sizeColonne = colonne125.length;
                for (int i = 0; i < colonne125.length; i++)
                    colonne[i] = colonne125[i];
                righe = new double[righe125.length];
                for (int i = 0; i < righe125.length; i++)
                    righe[i] = righe125[i];
                sizeRighe = righe125.length;
            } else if (GblPref.vehicleSelected == 31 || GblPref.vehicleSelected == 32 || GblPref.vehicleSelected == 311 || GblPref.vehicleSelected == 912) {

                if (GblPref.vehicleSelected == 32 || GblPref.vehicleSelected == 31) {
                    coppiaFile = "coppia350.csv";
                    fuelFile = "benzina_350.csv";
                } else {
                    coppiaFile = "coppia300.csv";
                    fuelFile = "benzina_350.csv";
                }
                // The 350 and 946 groups read their axes from text files. A first entry carrying
                // ArrayError: aborts through the exception path, and each entry is parsed with
                // Double.valueOf.
                farfalle_array = csv.ArrayFromFile("vettore_farfalle_350.txt", false);

                error = farfalle_array[0];
                if (error.contains("ArrayError:"))
                    throw (new Exception(error));

                // colonne350 and righe350 are static, so the last instance to load them sets them
                // for all instances; colonne and righe get their own copies.
                colonne350 = new double[farfalle_array.length];
                for (int i = 0; i < farfalle_array.length; i++) {
                    colonne350[i] = Double.valueOf(farfalle_array[i]);
                }
                rpm_array = csv.ArrayFromFile("vettore_rpm_350.txt", false);
                error = rpm_array[0];
                if (error.contains("ArrayError:"))
                    throw (new Exception(error));
                righe350 = new double[rpm_array.length];
                for (int i = 0; i < rpm_array.length; i++) {
                    righe350[i] = Double.valueOf(rpm_array[i]);
                }

                colonne = new double[farfalle_array.length];
                sizeColonne = farfalle_array.length;
                for (int i = 0; i < farfalle_array.length; i++)
                    colonne[i] = colonne350[i];
                righe = new double[rpm_array.length];
                for (int i = 0; i < rpm_array.length; i++)
                    righe[i] = righe350[i];
                sizeRighe = rpm_array.length;
            } else if (GblPref.vehicleSelected == 41 || GblPref.vehicleSelected == 42 || GblPref.vehicleSelected == 511 || GblPref.vehicleSelected == 512) {
                coppiaFile = "coppia500.csv";
                fuelFile = "benzina_500.csv";

                colonne = new double[colonne500.length];
                sizeColonne = colonne500.length;
                for (int i = 0; i < colonne500.length; i++)
                    colonne[i] = colonne500[i];
                righe = new double[righe500.length];
                for (int i = 0; i < righe500.length; i++)
                    righe[i] = righe500[i];
                sizeRighe = righe500.length;
            } else if (GblPref.vehicleSelected == 921 || GblPref.vehicleSelected == 922) {

                if (GblPref.vehicleSelected == 921) {
                    coppiaFile = "Coppia_946.csv";
                    fuelFile = "benzina_350.csv";
                } else {
                    coppiaFile = "Coppia_946_150bis.csv";
                    fuelFile = "Coppia_946_150bis.csv";
                }
                farfalle_array = csv.ArrayFromFile("Farfalla_946.csv", false);

                error = farfalle_array[0];
                if (error.contains("ArrayError:"))
                    throw (new Exception(error));

                colonne350 = new double[farfalle_array.length];
                for (int i = 0; i < farfalle_array.length; i++) {
                    colonne350[i] = Double.valueOf(farfalle_array[i]);
                }
                rpm_array = csv.ArrayFromFile("Giri_946.csv", false);
                error = rpm_array[0];
                if (error.contains("ArrayError:"))
                    throw (new Exception(error));
                righe350 = new double[rpm_array.length];
                for (int i = 0; i < rpm_array.length; i++) {
                    righe350[i] = Double.valueOf(rpm_array[i]);
                }

                colonne = new double[farfalle_array.length];
                sizeColonne = farfalle_array.length;
                for (int i = 0; i < farfalle_array.length; i++)
                    colonne[i] = colonne350[i];
                righe = new double[rpm_array.length];
                for (int i = 0; i < rpm_array.length; i++)
                    righe[i] = righe350[i];
                sizeRighe = rpm_array.length;
            }
            //assegnamento della tabella di adattività della farfalla
            if(GblPref.vehicleSelected == 11 || GblPref.vehicleSelected == 12){
                // The bound file must hold at least 18 numbers, read in pairs as low and high
                // farfalla limits f1..f9 for the speed bands of CheckWarning. Codes without their
                // own file use the 500 bounds.
                adattivita_coeff_arr = csv.ArrayFromFile("bound_farfalla_x10_125.txt", false);
                error = adattivita_coeff_arr[0];
                if (error.contains("ArrayError:"))
                    throw (new Exception(error));


            } else if (GblPref.vehicleSelected == 31 || GblPref.vehicleSelected == 32 || GblPref.vehicleSelected == 311) {
                adattivita_coeff_arr = csv.ArrayFromFile("bound_farfalla_x10_350.txt", false);
                error = adattivita_coeff_arr[0];
                if (error.contains("ArrayError:"))
                    throw (new Exception(error));

            } else if (GblPref.vehicleSelected == 41 || GblPref.vehicleSelected == 42 || GblPref.vehicleSelected == 511 || GblPref.vehicleSelected == 512) {
                adattivita_coeff_arr = csv.ArrayFromFile("bound_farfalla_x10_500.txt", false);
                error = adattivita_coeff_arr[0];
                if (error.contains("ArrayError:"))
                    throw (new Exception(error));

            } else {
                adattivita_coeff_arr = csv.ArrayFromFile("bound_farfalla_x10_500.txt", false);  //moto non previste
                error = adattivita_coeff_arr[0];
                if (error.contains("ArrayError:"))
                    throw (new Exception(error));
            }
            // Float.valueOf rounds each bound to float precision before it is widened into the
            // double field.
            f1_l = Float.valueOf(adattivita_coeff_arr[0]);
            f1_h = Float.valueOf(adattivita_coeff_arr[1]);
            f2_l = Float.valueOf(adattivita_coeff_arr[2]);
            f2_h = Float.valueOf(adattivita_coeff_arr[3]);
            f3_l = Float.valueOf(adattivita_coeff_arr[4]);
            f3_h = Float.valueOf(adattivita_coeff_arr[5]);
            f4_l = Float.valueOf(adattivita_coeff_arr[6]);
            f4_h = Float.valueOf(adattivita_coeff_arr[7]);
            f5_l = Float.valueOf(adattivita_coeff_arr[8]);
            f5_h = Float.valueOf(adattivita_coeff_arr[9]);
            f6_l = Float.valueOf(adattivita_coeff_arr[10]);
            f6_h = Float.valueOf(adattivita_coeff_arr[11]);
            f7_l = Float.valueOf(adattivita_coeff_arr[12]);
            f7_h = Float.valueOf(adattivita_coeff_arr[13]);
            f8_l = Float.valueOf(adattivita_coeff_arr[14]);
            f8_h = Float.valueOf(adattivita_coeff_arr[15]);
            f9_l = Float.valueOf(adattivita_coeff_arr[16]);
            f9_h = Float.valueOf(adattivita_coeff_arr[17]);

            // Each matrix load is checked on cell [0][0] for the ArrayError: marker.
            matrixCoppia = csv.MatrixArrayFromFile(coppiaFile);
            error = matrixCoppia[0][0];
            if (error.contains("ArrayError:"))
                throw (new Exception(error));

            matrixFuel = csv.MatrixArrayFromFile(fuelFile);
            error = matrixFuel[0][0];
            if (error.contains("ArrayError:"))
                throw (new Exception(error));
        } catch (Exception e) {
            StringWriter errors = new StringWriter();
            e.printStackTrace(new PrintWriter(errors));
            Log.i("HEREX3", "A " + errors.toString());
            Log.i("HEREX3", "B " + e.getMessage());
            return "Error: " + e.getMessage();
        }
        return "";
    }

    /**
     * Looks up matrixCoppia, whose rows follow righe and columns follow colonne, after clamping
     * both inputs to the axis ends. Nearest indices i (rpm) and i2 (farfalla) are found, with ties
     * going to the later entry, then bracketed on the input's side. The result starts from the
     * cell at row outHigh, column i2, is adjusted by valC times a farfalla distance and by valR
     * times an rpm distance, and is raised to 0 if negative.
     */
    private double matrixComputation(double far_filter, double rpmFilter, boolean ff) {
        //DEFINIZIONI PER L'INTERPOLAZIONE
        double[] new_out3 = new double[2];
        double[] new_out4 = new double[2];

        if (far_filter >= colonne[sizeColonne - 1]) {
            far_filter = colonne[sizeColonne - 1];
        } else if (far_filter <= colonne[0]) {
            far_filter = colonne[0];
        }
        if (rpmFilter >= righe[sizeRighe - 1]) {
            rpmFilter = righe[sizeRighe - 1];
        } else if (rpmFilter <= righe[0]) {
            rpmFilter = righe[0];
        }
        double iMin = 9999;
        int j = 0, i = 0;
        for (j = 0; j <= sizeRighe - 1; j++) {
            if (Math.abs(righe[j] - rpmFilter) <= iMin) {
                iMin = Math.abs(righe[j] - rpmFilter);
                i = j;
            }
        }
        iMin = 9999;
        int i2 = 0, j2 = 0;
        for (j2 = 0; j2 <= sizeColonne - 1; j2++) {
            if (Math.abs(colonne[j2] - far_filter) <= iMin) {
                iMin = Math.abs(colonne[j2] - far_filter);
                i2 = j2;
            }
        }
        int outLow = 0;
        int outHigh = 0;
        if (righe[i] - rpmFilter > 0) {
            outLow = i - 1;
            outHigh = i;
        } else if (righe[i] - rpmFilter < 0) {
            outLow = i;
            outHigh = i + 1;
        } else {
            outLow = i;
            outHigh = i;
        }
        int outLow2, outHigh2;
        if (colonne[i2] - far_filter > 0) {
            outLow2 = i2 - 1;
            outHigh2 = i2;
        } else if (colonne[i2] - far_filter < 0) {
            outLow2 = i2;
            outHigh2 = i2 + 1;
        } else {
            outLow2 = i2;
            outHigh2 = i2;
        }
        if (outLow < 0) outLow = 0;
        if (outHigh > sizeRighe - 1) outHigh = sizeRighe - 1;
        if (outLow2 < 0) outLow2 = 0;
        if (outHigh2 > sizeColonne - 1) outHigh2 = sizeColonne - 1;
        Log.i("DEB", "1.5.1.2");
        Log.i("DEB", "1.5.1.2 midIndexRpm " + i);
        Log.i("DEB", "1.5.1.2 downFar " + outLow2);
        // Cells are parsed from text on every call, and the DEB lines log on every lookup
        // regardless of the debug flag.
        String lowFarValue = matrixCoppia[i][outLow2];
        Log.i("DEB", "1.5.1.3");
        String highFarValue = matrixCoppia[i][outHigh2];
        new_out3[0] = Double.valueOf(lowFarValue);
        new_out3[1] = Double.valueOf(highFarValue);
        new_out4[0] = Double.valueOf(matrixCoppia[outLow][i2]);
        new_out4[1] = Double.valueOf(matrixCoppia[outHigh][i2]);
        double valC, valR;
        double valTmp = 0;
        // A bracket narrower than 1 gives a zero slope, which covers exact hits where both bracket
        // indices are equal.
        if ((colonne[outHigh2] - colonne[outLow2]) < 1)
            valC = 0;
        else
            valC = (new_out4[1] - new_out4[0]) / (colonne[outHigh2] - colonne[outLow2]);
        if ((righe[outHigh] - righe[outLow]) < 1)
            valR = 0;
        else
            valR = (new_out3[1] - new_out3[0]) / (righe[outHigh] - righe[outLow]);
        if (i2 == 0 || i2 == sizeRighe - 1) valC = 0;
        // When the nearest rpm index is at either end of righe, valR is 0 and no rpm correction is
        // added.
        if (i == 0 || i == sizeRighe - 1) valR = 0;
        // v1 to v4 are only read by the debug log below.
        double v1 = far_filter - colonne[outLow2];
        double v2 = colonne[outHigh2] - far_filter;
        double v3 = rpmFilter - righe[outLow];
        double v4 = righe[outHigh] - rpmFilter;

        if (GblPref._debug) {
            PLog.i("V_fara", String.valueOf(v1));
            PLog.i("V_farb", String.valueOf(v2));
            PLog.i("V_farm", String.valueOf(valC));
            PLog.i("V_rpma", String.valueOf(v3));
            PLog.i("V_rpmb", String.valueOf(v4));


        }

        // The farfalla correction is measured from whichever bracket end is nearer to far_filter.
        if ((far_filter - colonne[outLow2]) > (colonne[outHigh2] - far_filter)) {
            valTmp = (new_out4[1]) + (valC * (colonne[outHigh2] - far_filter));
        } else {
            valTmp = (new_out4[1]) - (valC * (far_filter - colonne[outLow2]));
        }
        if ((rpmFilter - righe[outLow]) > (righe[outHigh] - rpmFilter)) {
            valTmp = valTmp + (valR * (righe[outHigh] - rpmFilter));
        } else if ((rpmFilter - righe[outLow]) <= (righe[outHigh] - rpmFilter)) {
            valTmp = valTmp - (valR * (rpmFilter - righe[outLow]));
        } else {
            valTmp = 0;
        }
        if (valTmp < 0) {
            valTmp = 0;

        }
        if (GblPref._debug) {
            PLog.i("V_Final", String.valueOf(valTmp));
        }
        return valTmp;

    }

    /**
     * Writes the live trip figures into slots 0 to 7 and 9 of GblPref.datiUtenteCorrenti without
     * persisting them; slot 7 is the mean of slip_warning, and slot 8 is not touched. The array
     * must exist with at least 10 slots; retrieveDataFromDefaults creates it with 15 when it is
     * absent.
     */
    public void saveDataInDefaultsMids() {
        double somma = 0;
        for (int c = 0; c < slip_warning.length; c++) {
            somma = somma + slip_warning[c];
        }
        GblPref.datiUtenteCorrenti[0] = distanzaTotale;
        GblPref.datiUtenteCorrenti[1] = speed_max   ;
        GblPref.datiUtenteCorrenti[2] = speed_media;
        GblPref.datiUtenteCorrenti[3] = fuelConsumption_lh_total;
        GblPref.datiUtenteCorrenti[4] = deltaInitTimeTotal;
        GblPref.datiUtenteCorrenti[5] = fuel_level_filter;
        GblPref.datiUtenteCorrenti[6] = rear_radius;
        GblPref.datiUtenteCorrenti[7] = somma / slip_warning.length;
        GblPref.datiUtenteCorrenti[9] = rollio_max;
    }

    /**
     * Same as saveDataInDefaultsMids, but also persists each figure through
     * GblPref.SetPreferences, together with slots 11 to 14 and the SPEED and GRAVI limits, each
     * truncated to int.
     */
    public void saveDataInDefaults() {
        double somma = 0;
        for (int c = 0; c < slip_warning.length; c++) {
            somma = somma + slip_warning[c];
        }
        somma /= slip_warning.length;

        GblPref.datiUtenteCorrenti[0] = distanzaTotale;
        GblPref.datiUtenteCorrenti[1] = speed_max;
        GblPref.datiUtenteCorrenti[2] = speed_media;
        GblPref.datiUtenteCorrenti[3] = fuelConsumption_lh_total;
        GblPref.datiUtenteCorrenti[4] = deltaInitTimeTotal;
        GblPref.datiUtenteCorrenti[5] = fuel_level_filter;
        GblPref.datiUtenteCorrenti[6] = rear_radius;
        GblPref.datiUtenteCorrenti[7] = somma;
        // Slot 9 gets the absolute value of rollio_max, while ROLLIOMAX below stores the value as
        // it is.
        GblPref.datiUtenteCorrenti[9] = Math.abs(rollio_max);

        GblPref.SetPreferences(false, "TOTALDIST", String.valueOf(distanzaTotale), "Double");
        GblPref.SetPreferences(false, "SPEEDMAX", String.valueOf(speed_max), "Double");
        GblPref.SetPreferences(false, "SPEEDMEDIA", String.valueOf(speed_media), "Double");
        GblPref.SetPreferences(false, "FUELCONSTOT", String.valueOf(fuelConsumption_lh_total), "Double");
        GblPref.SetPreferences(false, "DELTATIMETOT", String.valueOf(deltaInitTimeTotal), "Double");
        GblPref.SetPreferences(false, "FUELEVEL", String.valueOf(fuel_level_filter), "Double");
        GblPref.SetPreferences(false, "REARRADIUS", String.valueOf(rear_radius), "Double");
        GblPref.SetPreferences(false, "SLIPWARN", String.valueOf(somma), "Double");
        GblPref.SetPreferences(false, "ROLLIOMAX", String.valueOf(rollio_max), "Double");

        GblPref.SetPreferences(false, "SVEGSX", String.valueOf((int) (GblPref.datiUtenteCorrenti[11])), "Int");
        GblPref.SetPreferences(false, "SVEGDX", String.valueOf((int) (GblPref.datiUtenteCorrenti[12])), "Int");
        GblPref.SetPreferences(false, "SVEPSX", String.valueOf((int) (GblPref.datiUtenteCorrenti[13])), "Int");
        GblPref.SetPreferences(false, "SVEPDX", String.valueOf((int) (GblPref.datiUtenteCorrenti[14])), "Int");
        PLog.d("TAG","SAVING SPEED "+String.valueOf((int) (GblPref.SPEED)) + " GRAVI "+String.valueOf((int) (GblPref.GRAVI)));
        GblPref.SetPreferences(false, "SPEEDLIMIT", String.valueOf((int) (GblPref.SPEED)), "Int");
        GblPref.SetPreferences(false, "GRAVILIMIT", String.valueOf((int) (GblPref.GRAVI)), "Int");

    }

    /**
     * Restores the trip from GblPref.datiUtenteCorrenti, or starts a fresh trip with a new 15-slot
     * array when it is null.
     */
    private void retrieveDataFromDefaults() {
        if (GblPref.datiUtenteCorrenti == null) {
            GblPref.datiUtenteCorrenti = new double[15];
            distanza_iniziale = 0;
            distanzaTotale = 0;
            speed_max = 0;
            speed_media = 0;
            fuelConsumption_lh_medio = 40;
            speed_iniziale = 0;
            fuelConsumption_lh_total = 0.01;
            rear_radius = 2835;
            deltaInitTimeTotal = 0;
            stato_pneumatici = 2;
            rollio_max = 0;
        } else {
            // Restores distance through a float cast, plus the maximum and average speed, the fuel
            // total, the elapsed hours, rear_radius and rollio_max; slot 5 is not read back.
            distanza_iniziale = GblPref.datiUtenteCorrenti[0];
            distanzaTotale = (float) distanza_iniziale;
            speed_max = GblPref.datiUtenteCorrenti[1];
            speed_media = GblPref.datiUtenteCorrenti[2];
            speed_iniziale = speed_media;
            fuelConsumption_lh_total = GblPref.datiUtenteCorrenti[3];
            deltaInitTimeTotal = GblPref.datiUtenteCorrenti[4];
            rear_radius = GblPref.datiUtenteCorrenti[6];
            double somma = GblPref.datiUtenteCorrenti[7];
            rollio_max = GblPref.datiUtenteCorrenti[9];
            stato_pneumatici = 2;

            // Filling all six slip_warning slots with the stored mean makes their average equal
            // slot 7, so the tyre warning resumes from where it stopped.
            for (int c = 0; c < slip_warning.length; c++) {
                slip_warning[c] = somma;
            }

        }
        // Recomputes the trip ratio from the restored totals, replacing the 40 set for a fresh
        // trip, where 0 / 0.01 gives 0. A stored fuel total of 0 yields infinity or NaN, which
        // ReceivedData later maps to 40 or 20.
        fuelConsumption_lh_medio = distanzaTotale / fuelConsumption_lh_total;
    }
//---------------------------------------------------------------------

    public double marciaFilter_fnc() {
        // Returns the current gear index: the CAN or map reading, with values above 7 replaced by
        // 0, or for 1100 the estimate written by gear_calc.
        return sensore_folle;

    }
//---------------------------------------------------------------------
//-------------INIZIALIZE_PNEUMATICI

    public void reset_Pneumatici() {
        // Returns tyre monitoring to its starting state: ratio buffers at 1, slip buffers at 0,
        // radii at their defaults, state 2. The warm-up counters timer_counter_slip_marcia and
        // timer_counter_slip_azzeramento keep their values.
        int i;
        for (i = 0; i < slip_marcia.length; i++) {
            slip_marcia[i] = 0;
        }
        for (i = 0; i < rollio_per_slip.length; i++) {
            rollio_per_slip[i] = 0;
        }
        for (i = 0; i < slip_azzeramento.length; i++) {
            slip_azzeramento[i] = 1;
        }
        for (i = 0; i < slip_warning.length; i++) {
            slip_warning[i] = 0;
        }

        stato_pneumatici = 2;
        rear_radius = 2835;
        radius_base = 2835;
        radius_ref = 2826;

        slip_marcia_counter = 0;
        slip_azzeramento_counter = 0;
        slip_warning_counter = 0;

        s_marcia_avg = 0;
        s_azzeramento_avg = 1;
        s_warn_avg = 0;
        count_marcia = 0;
        count_azzeramento = 0;
        count_warn = 0;
    }

    /**
     * Tyre slip watch, run once per sample after the filters. The first 150 calls only fill the
     * buffers. After that, each call writes its sample at the position of the current streak of
     * steady-driving samples, so when the streak reaches 150 the buffers hold exactly that streak.
     * The streak's mean slip, corrected for speed, enters the 6-slot slip_warning ring, whose mean
     * sets stato_pneumatici. rollSlipMean is reset on each call and holds a value only on the call
     * that completes a streak.
     */
    public void CheckWarning() {
        double somma, speed_av, slip_av, rollio_av;
        int i;
        rollSlipMean = 0;
        // Warm-up stores |gravity_filter| as the roll value; later samples store |rollio_filter|.
        if (timer_counter_slip_marcia < slip_marcia.length) {
            slip_marcia[timer_counter_slip_marcia] = slip;
            rollio_per_slip[timer_counter_slip_marcia] = Math.abs(gravity_filter);
            speed_per_slip[timer_counter_slip_marcia] = speed_filter;
            timer_counter_slip_marcia += 1;
        } else {
            slip_marcia[slip_marcia_counter] = slip;
            rollio_per_slip[slip_marcia_counter] = Math.abs(rollio_filter);
            speed_per_slip[slip_marcia_counter] = speed_filter;

            // A sample is steady when speed_filter lies in one of nine bands between 28 and 130,
            // farfalla_filter lies strictly inside that band's low and high bounds, and
            // |acc_filter| is below 0.05. Any other sample restarts the streak at slot 0.
            if (((((speed_filter <= 40) && (speed_filter > 28) && (farfalla_filter > f1_l) && (farfalla_filter < f1_h))
                    || ((speed_filter <= 55) && (speed_filter > 40) && (farfalla_filter > f2_l) && (farfalla_filter < f2_h))
                    || ((speed_filter <= 70) && (speed_filter > 55) && (farfalla_filter > f3_l) && (farfalla_filter < f3_h))
                    || ((speed_filter <= 80) && (speed_filter > 70) && (farfalla_filter > f4_l) && (farfalla_filter < f4_h))
                    || ((speed_filter <= 90) && (speed_filter > 80) && (farfalla_filter > f5_l) && (farfalla_filter < f5_h))
                    || ((speed_filter <= 100) && (speed_filter > 90) && (farfalla_filter > f6_l) && (farfalla_filter < f6_h))
                    || ((speed_filter <= 110) && (speed_filter > 100) && (farfalla_filter > f7_l) && (farfalla_filter < f7_h))
                    || ((speed_filter <= 120) && (speed_filter > 110) && (farfalla_filter > f8_l) && (farfalla_filter < f8_h)) || ((speed_filter <= 130) && (speed_filter > 120) && (farfalla_filter > f9_l) && (farfalla_filter < f9_h)))
                    && Math.abs(acc_filter) < 0.05)) {
                slip_marcia_counter += 1;
            } else {
                slip_marcia_counter = 0;
            }

            // The counter ends each write between 1 and 150, so writes stay within slots 0 to 149,
            // and the completing call sets it back to 0.
            if (slip_marcia_counter == slip_marcia.length) {  // VIENE ESEGUITO IL CALCOLO DEL MEDIO DI SLIP
                slip_av = rollio_av = speed_av = slip_marcia_counter = 0;
                for (i = 0; i < slip_marcia.length; i++) {
                    slip_av += slip_marcia[i];
                }
                slip_av /= slip_marcia.length;
                for (i = 0; i < slip_marcia.length; i++) {
                    rollio_av += rollio_per_slip[i];
                }
                rollSlipMean = rollio_av / slip_marcia.length;
                for (i = 0; i < slip_marcia.length; i++) {
                    speed_av += speed_per_slip[i];
                }
                speed_av /= slip_marcia.length;

                // Streaks with a mean roll of 8 or more are discarded. Above a mean speed of 65,
                // slip is lowered by (speed - 50) / 240, which is about 0.167 at 90.
                if (Math.abs(rollSlipMean) < 8) {
                    if (speed_av > 65) {
                        slip_av -= (double) (speed_av - 50) / 240.0;
                    }
                    s_marcia_avg = slip_av;
                    // slip_warning is a ring holding the last 6 accepted means.
                    slip_warning[slip_warning_counter] = slip_av;
                    slip_warning_counter += 1;
                    if (slip_warning_counter > slip_warning.length - 1) {
                        slip_warning_counter = 0;
                    }
                }
            }

            for (i = 0, somma = 0; i < slip_warning.length; i++) {
                somma += slip_warning[i];
            }
            slipWarningMean = somma / slip_warning.length;
            s_warn_avg = slipWarningMean;

            // Hysteresis: state 4 is set when the mean is above 0.76 or below -0.6, and goes back
            // to 2 only once |mean| drops under 0.5.
            if ((slipWarningMean > 0.76) || (slipWarningMean < -0.6)) {
                stato_pneumatici = 4;
            } else if (stato_pneumatici == 4 && Math.abs(slipWarningMean) < 0.5) {
                stato_pneumatici = 2;
            }
            count_marcia = slip_marcia_counter;
        }
    }

    /**
     * Calibrates rear_radius from the rear/front speed ratio. After 100 warm-up calls it stores
     * one ratio per call at the streak position. When 100 consecutive samples have speed_filter
     * above 28 and at most 42, farfalla_filter inside the first band and |acc_filter| under 0.04,
     * their mean ratio sets rear_radius and state 2. If more than 4000 calls pass without a
     * calibration, the state becomes 3.
     */
    public void Azzeramento_pneumatici() {
        double final_coeff;
        int i;

        if (timer_counter_slip_azzeramento < slip_azzeramento.length) {
            slip_azzeramento[timer_counter_slip_azzeramento] = 1;
            timer_counter_slip_azzeramento += 1;
        } else {
            // A front speed of 10 or less records a neutral ratio of 1 instead of dividing by a
            // small number.
            if (frontspeed_filter > 10) {
                slip_azzeramento[slip_azzeramento_counter] = rearspeed_filter / frontspeed_filter;
            } else {
                slip_azzeramento[slip_azzeramento_counter] = 1;
            }

            if ((speed_filter <= 42.0) && (speed_filter > 28) && (farfalla_filter > f1_l) && (farfalla_filter < f1_h) && (Math.abs(acc_filter) < 0.04)) {
                slip_azzeramento_counter++;
            } else {
                slip_azzeramento_counter = 0;
            }

            if (slip_azzeramento_counter == slip_azzeramento.length) { // VIENE ESEGUITO IL CALCOLO DEL MEDIO DI SLIP
                final_coeff = 0;
                for (i = 0; i < slip_azzeramento.length; i++) {
                    final_coeff += slip_azzeramento[i];
                }

                s_azzeramento_avg = final_coeff / slip_azzeramento.length;


                // rear_radius is radius_ref times the mean ratio, so a mean of 1.01 gives 2826 *
                // 1.01 = 2854.26.
                rear_radius = radius_ref * s_azzeramento_avg;
                stato_pneumatici = 2;
                count_azzeramento = 0;
                slip_azzeramento_counter = 0;
            }
            // count_azzeramento is reset to 0 on calibration and incremented in the same call, so
            // afterwards it counts calls since calibration starting from 1.
            count_azzeramento += 1;
            if (count_azzeramento > 4000) {
                stato_pneumatici = 3;
                count_azzeramento = 0;
                slip_azzeramento_counter = 0;
            }
        }
    }
    /**
     * Returns the tyre state: 2 after a reset or calibration, 3 when no calibration has happened
     * for more than 4000 calls, and 4 while the slip warning is active.
     */
    public int statopneum_fnc() {

        return stato_pneumatici;
    }

    /**
     * Returns level_ASR as last read or derived in ReceivedData.
     */
    public int level_ASR_fnc() {

        return level_ASR;
    }

    // stima della marcia dal rapporto velocita'/giri
    private void gear_calc() {
        // Estimates the gear from smoothed speed divided by smoothed rpm / 100, using its own
        // exponential filters with 27 % weight on speed_filter and rpm_filter. At 900 rpm or
        // below, or a speed of 2 or below, the ratio is 0 and so is the gear. Speed 60 at 4000 rpm
        // gives 1.5, which falls in the 1.4..1.7 band and selects gear 3.
        speed_filter2 = speed_filter2 * 0.73 + speed_filter * 0.27;
        rpm_filter2 = rpm_filter2 * 0.73 + rpm_filter * 0.27;
        if (rpm_filter2 > 900 && speed_filter2 > 2) {
            gear_calc = speed_filter2 / (rpm_filter2 / 100);
        } else {
            gear_calc = 0;
        }
        // Each band includes its upper bound; ratios above 2.7 or at most 0.2 give gear 0.
        if (gear_calc > 0.2 && gear_calc <= 0.93) {
            sensore_folle = 1;
        } else if (gear_calc > 0.93 && gear_calc <= 1.4) {
            sensore_folle = 2;
        } else if (gear_calc > 1.4 && gear_calc <= 1.7) {
            sensore_folle = 3;
        } else if (gear_calc > 1.7 && gear_calc <= 2.12) {
            sensore_folle = 4;
        } else if (gear_calc > 2.12 && gear_calc <= 2.3) {
            sensore_folle = 5;
        } else if (gear_calc > 2.3 && gear_calc <= 2.7) {
            sensore_folle = 6;
        } else {
            sensore_folle = 0;
        }
    }

    // suggerimento di cambiata in funzione della riserva di potenza
    private void suggeritore_cambiata_facile() {
        // The upshift threshold falls from 7000 rpm at a power_reserve of 10 or less to 3000 at 90
        // or more; at 50 it is (90 - 50) * 4000 / 80 + 3000 = 5000.
        double soglia_up = (90 - Math.min(90, Math.max(power_reserve, 10))) * 4000 / 80 + 3000;
        // The downshift threshold is 2300 at zero reserve, 1900 at 50 and 1500 at 100. A flag
        // clears only 500 rpm below the upshift threshold or 300 rpm above the downshift
        // threshold, which gives hysteresis around both.
        double soglia_down = (1 - power_reserve / 100) * 800 + 1500;
        if (GblPref.change_up_flg == 0 && rpm_filter >= soglia_up) {
            GblPref.change_up_flg = 1;
        }
        if (GblPref.change_up_flg == 1 && rpm_filter < soglia_up - 500) {
            GblPref.change_up_flg = 0;
        }
        if (GblPref.change_down_flg == 0 && rpm_filter <= soglia_down) {
            GblPref.change_down_flg = 1;
        }
        if (GblPref.change_down_flg == 1 && rpm_filter > soglia_down + 300) {
            GblPref.change_down_flg = 0;
        }
        // No upshift hint is shown from gear 6 up, no downshift hint in gear 1, and no hint at all
        // in gear 0; when both flags are set, the upshift wins.
        if (sensore_folle >= 6) {
            GblPref.change_up_flg = 0;
        }
        if (sensore_folle == 1) {
            GblPref.change_down_flg = 0;
        }
        if (sensore_folle == 0) {
            GblPref.change_up_flg = 0;
            GblPref.change_down_flg = 0;
        }
        if (GblPref.change_up_flg == 1 && GblPref.change_down_flg == 1) {
            GblPref.change_down_flg = 0;
        }
        // indice_marcia is the gear to show: the current gear plus or minus the active hint, kept
        // within 1 to 6, so gear 3 with an upshift hint shows 4.
        indice_marcia = sensore_folle + GblPref.change_up_flg - GblPref.change_down_flg;
        if (indice_marcia >= 6) {
            indice_marcia = 6;
        }
        if (indice_marcia <= 1) {
            indice_marcia = 1;
        }
        if (sensore_folle == 1) {
            GblPref.change_down_flg = 0;
        }
        if (sensore_folle >= 6) {
            GblPref.change_up_flg = 0;
        }
    }

    // interpolazione sulla mappa matrix (righe = rpm, colonne = farfalla) in precisione float
    double matrixComputation(double far_filter, double rpmFilter, double[][] matrix, double[] farVector, double[] rpmVector) {
        // Interpolates matrix, whose rows follow rpmVector and columns farVector, with the axes
        // cast to float. Both inputs are clamped to the axis ends, the nearest indices are found
        // with ties going to the later entry, and each is bracketed on the input's side. The value
        // is interpolated along rpm in the nearest farfalla column, then corrected by farSlope
        // times the distance from the nearer farfalla bracket end; negatives become 0. With rpm
        // axis 2000, 3000, farfalla axis 10, 20 and rows (10, 20) and (30, 40), inputs 20 and 2500
        // give 20 + 0.02 * 500 = 30.
        int farLength = farVector.length;
        float[] farVec = new float[farVector.length];
        for (int i = 0; i < farVector.length; i++) {
            farVec[i] = (float) farVector[i];
        }
        int rpmLength = rpmVector.length;
        float[] rpmVec = new float[rpmVector.length];
        for (int i = 0; i < rpmVector.length; i++) {
            rpmVec[i] = (float) rpmVector[i];
        }
        int farLast = farLength - 1;
        if (far_filter >= farVec[farLast]) {
            far_filter = farVec[farLast];
        } else if (far_filter <= farVec[0]) {
            far_filter = farVec[0];
        }
        int rpmLast = rpmLength - 1;
        if (rpmFilter >= rpmVec[rpmLast]) {
            rpmFilter = rpmVec[rpmLast];
        } else if (rpmFilter <= rpmVec[0]) {
            rpmFilter = rpmVec[0];
        }
        float farMin = 12000;
        float rpmMin = 12000;
        int rpmIdx = 0;
        for (int j = 0; j <= rpmLast; j++) {
            if (Math.abs(rpmVec[j] - rpmFilter) <= rpmMin) {
                rpmMin = (float) Math.abs(rpmVec[j] - rpmFilter);
                rpmIdx = j;
            }
        }
        int farIdx = 0;
        for (int j = 0; j <= farLast; j++) {
            if (Math.abs(farVec[j] - far_filter) <= farMin) {
                farMin = (float) Math.abs(farVec[j] - far_filter);
                farIdx = j;
            }
        }
        int rpmHigh, rpmLow;
        if (rpmVec[rpmIdx] - rpmFilter > 0) {
            rpmLow = rpmIdx - 1;
            rpmHigh = rpmIdx;
        } else if (rpmVec[rpmIdx] - rpmFilter < 0) {
            rpmHigh = rpmIdx + 1;
            rpmLow = rpmIdx;
        } else {
            rpmLow = rpmIdx;
            rpmHigh = rpmIdx;
        }
        int farLow, farHigh;
        if (farVec[farIdx] - far_filter > 0) {
            farLow = farIdx - 1;
            farHigh = farIdx;
        } else if (farVec[farIdx] - far_filter < 0) {
            farHigh = farIdx + 1;
            farLow = farIdx;
        } else {
            farLow = farIdx;
            farHigh = farIdx;
        }
        if (rpmLow < 0) rpmLow = 0;
        if (rpmHigh > rpmLast) rpmHigh = rpmLast;
        if (farLow < 0) farLow = 0;
        if (farHigh > farLast) farHigh = farLast;
        float[] farValues = new float[2];
        float[] rpmValues = new float[2];
        // farValues, taken along the nearest rpm row, give farSlope; rpmValues, taken along the
        // nearest farfalla column, give valRpm. The matrix must have at least as many rows as
        // rpmVector and as many columns as farVector.
        farValues[0] = (float) matrix[rpmIdx][farLow];
        farValues[1] = (float) matrix[rpmIdx][farHigh];
        rpmValues[0] = (float) matrix[rpmLow][farIdx];
        rpmValues[1] = (float) matrix[rpmHigh][farIdx];
        double farRange = Math.abs(farVec[farHigh] - farVec[farLow]);
        float rpmSlope = 0;
        float farSlope;
        // A bracket narrower than 0.1 gives a zero slope, which covers exact hits where both
        // bracket indices are equal.
        if (farRange <= 0.1) {
            farSlope = 0;
        } else {
            farSlope = (farValues[1] - farValues[0]) / (farVec[farHigh] - farVec[farLow]);
        }
        if (!(Math.abs(rpmVec[rpmHigh] - rpmVec[rpmLow]) <= 0.1)) {
            rpmSlope = (rpmValues[1] - rpmValues[0]) / (rpmVec[rpmHigh] - rpmVec[rpmLow]);
        }
        float rpmDeltaLow = (float) (rpmFilter - rpmVec[rpmLow]);
        float rpmDeltaHigh = (float) (rpmVec[rpmHigh] - rpmFilter);
        float farDeltaLow = (float) (far_filter - farVec[farLow]);
        float farDeltaHigh = (float) (farVec[farHigh] - far_filter);
        float valRpm;
        if (rpmDeltaLow > rpmDeltaHigh) {
            valRpm = rpmValues[1] - rpmSlope * rpmDeltaHigh;
        } else {
            valRpm = rpmValues[0] + rpmSlope * rpmDeltaLow;
        }
        double valTmp;
        if (farDeltaLow > farDeltaHigh) {
            valTmp = valRpm - farSlope * farDeltaHigh;
        } else if (farDeltaLow <= farDeltaHigh) {
            valTmp = valRpm + farSlope * farDeltaLow;
        } else {
            valTmp = 0;
        }
        return valTmp < 0 ? 0 : valTmp;
    }

    // interpolazione lineare di output sul vettore vector in precisione float
    public float vectorComputation(double input, double[] output, double[] vector) {
        // Float-precision version of the text-based interpolation, for numeric arrays. outHigh
        // starts at the last index and takes the bracket's upper index when that is in range,
        // which has the same clamping effect. With axis 0, 10 and output 0, 100, an input of 2.5
        // gives 0 + 10 * 2.5 = 25.
        int tempArrLong = vector.length;
        float[] iVec = new float[tempArrLong];
        for (int i = 0; i < tempArrLong; i++) {
            iVec[i] = (float) vector[i];
        }
        int outHigh = tempArrLong - 1;
        if (input >= iVec[outHigh]) {
            input = iVec[outHigh];
        } else if (input <= iVec[0]) {
            input = iVec[0];
        }
        float iMin = 9999;
        int outLow = 0;
        for (int j = 0; j <= outHigh; j++) {
            if (Math.abs(iVec[j] - input) <= iMin) {
                iMin = (float) Math.abs(iVec[j] - input);
                outLow = j;
            }
        }
        int nextIndex;
        if (iVec[outLow] - input > 0) {
            nextIndex = outLow;
            outLow = outLow - 1;
        } else if (iVec[outLow] - input < 0) {
            nextIndex = outLow + 1;
        } else {
            nextIndex = outLow;
        }
        if (outLow < 0) {
            outLow = 0;
        }
        if (nextIndex <= outHigh) {
            outHigh = nextIndex;
        }
        float[] outV = {(float) output[outLow], (float) output[outHigh]};
        float m;
        if (Math.abs(iVec[outHigh] - iVec[outLow]) <= 0.1) {
            m = 0;
        } else {
            m = (outV[1] - outV[0]) / (iVec[outHigh] - iVec[outLow]);
        }
        float de1 = (float) (input - iVec[outLow]);
        float de2 = (float) (iVec[outHigh] - input);
        double valTmp = de1 >= de2 ? outV[1] - m * de2 : outV[0] + m * de1;
        return (float) (!(valTmp < 0) ? valTmp : 0);
    }

}
