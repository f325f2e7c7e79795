/*
 * Runs a full-screen dashboard with two large and two small analog gauges and two touch icons.
 * Tapping a gauge cycles its selection, and the selection picks both the face and the live value
 * shown. onCreate reads the four saved selections, sizes the views from screen values kept in
 * GblPref and zeroes every needle. onResume starts a 100 ms timer that turns the Filters values
 * into needle angles or text and posts them to the UI thread through the static ctx activity.
 * Needle angles, in-progress flags and flipper indices live in static fields shared by the static
 * helpers and the nested runnables, and onStop writes the selections back to
 * GblPref.datiUtenteCorrenti.
 */
package com.welvara.multimediaplatform;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.hardware.Sensor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ViewAnimator;

import com.welvara.multimediaplatform.Functions.CTimers;
import com.welvara.multimediaplatform.Functions.Filters;
import com.welvara.multimediaplatform.Utils.Utils;
import com.welvara.multimediaplatform.v2.guzzi.MainActivity;
import com.welvara.multimediaplatform.viewflip.AnimationFactory;
import com.welvara.multimediaplatform.viewflip.AnimationFactory.FlipDirection;

import java.util.Timer;
import java.util.TimerTask;

public class Dash_Activity extends Activity {


    /**
     * receivedArrow updates these: COUNTSX and COUNTDX count the 1 and 2 events, the flags
     * remember which of the two came last, and COUNTZERO counts the 0 events since then.
     */
    public static int COUNTZERO = 0;
    public static boolean FLAGSX = false;
    public static boolean FLAGDX = false;
    /**
     * Toggle used by the debug test runnable: when it is 1, the next tick sends a 0 event and
     * clears it.
     */
    public static int ON = 0;
    /**
     * Which of the two stacked views (name suffix 1 or 2) of each gauge is the current one. Clicks
     * swap 1 and 2, and every view lookup appends this number to the resource id name. The left
     * side starts at 1 and the right at 2, which matches the showNext in onCreate.
     */
    private static int FLIPPER_UP_SX = 1;
    private static int FLIPPER_UP_DX = 2;
    /**
     * Seconds counted by Timer_CountMethod. It starts at 1 and goes back to 1 only after passing
     * 20, so a count that is cancelled early resumes from where it stopped.
     */
    private static int COUNTSEC = 1;
    private static int FLIPPER_DOWN_SX = 1;
    private static int FLIPPER_DOWN_DX = 2;
    /**
     * Set in onCreate. The static helpers, static runnables and timer tasks find views and post to
     * the UI thread through it, so they act on the most recently created instance.
     */
    private static Activity ctx;
    /**
     * Timer_arr drives the background blink, Timer_Blink the icon blink and Timer_Gauges the gauge
     * updates. java.util.Timer runs its tasks on its own background thread, so their work reaches
     * views only through runOnUiThread.
     */
    private static Timer Timer_arr, Timer_Blink, Timer_Gauges;
    /**
     * Each needle animator keeps one old/new pair for both flipper views of its gauge. A rotation
     * therefore starts from the last angle either view was sent to, not from the view's own drawn
     * position.
     */
    private static float newAngle, newAngleSm, newAngleSm2;
    private static float oldAngleSm2;
    private static float oldAngleSm;
    private static float oldAngle;
    private static float newAngle2;
    private static float oldAngle2;
    public static int COUNTSX = 0, COUNTDX = 0;
    /**
     * Phase of the background blink run by Timer_arr; it is flipped once per second.
     */
    private static boolean GRAYA = false;
    /**
     * A gauge runnable sets its flag when it starts a needle animation, and that animation's end
     * listener clears it; while the flag is set, later timer values for that needle are dropped.
     * WORKING1 and WORKING2 are the big left and right needles, and WORKING3 and WORKING4 the
     * small ones. GRAY is the blink phase of the two touch icons.
     */
    private static boolean WORKING = false, WORKING1 = false, WORKING2 = false, WORKING3 = false, WORKING4 = false, GRAY = false;
    /**
     * Counts the 20 seconds before the background blink starts; StartCountTimer replaces it.
     */
    static Timer Timer_Count;
    static Timer TimerCount = new Timer();
    static ImageView imSm;
    /**
     * Settings cases 1 and 2 point the up arrows at the big needle of the current view; the big
     * runnables animate whatever these fields hold at that moment.
     */
    static ImageView IMARROWDOWN_SX, IMARROWUP_SX, IMARROWDOWN_DX, IMARROWUP_DX;
    /**
     * tx is a shared scratch reference. txVelMedSX and txVelMedDX are the small-gauge text views
     * that Settings cases 3 and 4 last prepared, and the text runnables write to them.
     */
    static TextView tx, txVelMedSX, txVelMedDX;

    /**
     * Face drawables of the small gauges, indexed by small selection minus 1, so the valid small
     * selections are 1..4.
     */
    static String[] ImgSm1 = {"analog_speedavg2x", "analog_fuel2x", "analog_battery2x", "analog_fuel2x",};
    static String[] ImgSm2 = {"analog_speedavg2x", "analog_fuel2x", "analog_battery2x", "analog_fuel2x",};
    /**
     * Unit labels of the big gauges, indexed by big selection minus 1. Valid big selections are
     * therefore 1..7, in the same order BigAngle reads its values.
     */
    static String[] lbGl = {"Kgf", "Km/h", "Nm", "Kw", "RPM", " g", "Deg",};
    /**
     * Small-gauge labels, indexed like ImgSm1 by small selection minus 1.
     */
    static String[] lbSmGl = {"Avg", "Avg", " ", "Inst",};
    /**
     * Index 0 is the big-needle drawable and index 1 the small-needle drawable that Settings
     * scales.
     */
    static String[] ImgArrow = {"analog_uparrow2x", "analog_downarrow2"};
    /**
     * Set in onCreate. Every view and drawable is found by name through getIdentifier, using a
     * package-qualified string plus, for views, the flipper index.
     */
    static Resources rsc;
    static boolean Working2 = false;

    /**
     * Both are set in ZeroLevelAndAjustScreen. W25perc is 25% of half the display width. H15perc
     * is 20% of the big container height and sets the size of the two touch icons.
     */
    static int W25perc, H15perc;
    private Timer testT;
    /**
     * Ticks since the current icon press. ACTION_DOWN sets it to 1, and CountPneoMethod raises it
     * once per second.
     */
    private int COUNTSECPNEO = 1;
    private double counter = 0;
    Dialog dlg;
    ViewAnimator viewAnimator, viewAnimator2, viewAnimatorSm1, viewAnimatorSm2;
    /**
     * Current selection of each gauge: 1..7 for the big ones and 1..4 for the small ones. The
     * GblPref.gb* values are only the starting point; onCreate replaces them with the saved user
     * data, and onStop saves them back.
     */
    public static int SVEGLIA_GRANDE_SX = GblPref.gbvalue1, SVEGLIA_GRANDE_DX = GblPref.gbvalue2, SVEGLIA_PICCOLA_SX = GblPref.gbvalueSm1, SVEGLIA_PICCOLA_DX = GblPref.gbvalueSm2;
    ImageView imSm2, imSm3, imSm4;
    private Timer Timer_Count_Pneo;
    TextView tx2;


    float vle;
    /**
     * containerHeight stays 0 until ZeroLevelAndAjustScreen sets it to GblPref.HCONTAINERBIG, and
     * every later face image is scaled square to it. HEIGHT_I and WIDTH_I hold the last big-needle
     * size computed by Settings.
     */
    int containerHeight = 0, HGLOBAL = 0, HEIGHT_I = 10, WIDTH_I = 10, hs = 0;
    /**
     * Tick count of the debug test runnable; it goes back to 1 after passing 200.
     */
    private int stopfrc = 1;
    boolean Working = false;
    ImageView GBIM = null;
    ImageView GBIM2 = null;
    long startTime = 0L;
    long elapseTime = 0L;

    @Override
    public void onStart() {
        if (GblPref._debug) {
            PLog.d("SampleApp", "start");
        }
        super.onStart();
        // As for the pager dashboard: a menu opened from here stays open.
        GblPref.DashActive = true;
    }

    @Override
    public void onRestart() {
        if (GblPref._debug) {
            PLog.d("SampleApp", "restart");
        }
        SetBelvanorBluedash(true); //notifico l'attività corrente alla GB
        PLog.i("HERE", "REST");
        super.onRestart();
    }

    @Override
    public void onPause() {

        // The gauge timer is cancelled here and rebuilt in onResume by StartGaugesTimer, so no
        // values are posted while the screen is not in front.
        super.onPause();
        if (Timer_Gauges != null)
            Timer_Gauges.cancel();

        // Wrapped so that a failure in the calls inside is only logged and does not stop the
        // pause.
        try {
            SetBelvanorBluedash(false);
        } catch (Exception er) {
            PLog.i("ERROR", er.getMessage());
        }
    }

    public void onResume() {

        try {

            // The whole resume, super.onResume included, sits in a try with an empty catch, so a
            // failure in any step silently skips the steps after it.
            super.onResume();

            SetBelvanorBluedash(true); //notifico l'attività corrente alla GB
            // The shared timers compute the values; the v2 screens stop them when they leave.
            if (!GblPref.Tmr.running) {
                // A new CTimers bound to this activity is built and started only when the shared
                // one reports it is not running, so coming back to this screen does not start a
                // second set.
                GblPref.Tmr = new CTimers(this);
                GblPref.Tmr.StarTimers();
            }
            // The gauges read the filter values that the shared timers keep updated, so they move
            // only while those timers run.
            StartGaugesTimer();

        } catch (Exception e) {
        }
    }

    @Override
    public void onStop() {
        // Cleared first in onStop, so the flag is already false even if the saves below throw.
        GblPref.DashActive = false;

        try {
            if (testT != null)
                testT.cancel();
            // Slots 11..14 hold the four selections in the order big left, big right, small left,
            // small right; onCreate reads them back from the same slots.
            GblPref.datiUtenteCorrenti[11] = SVEGLIA_GRANDE_SX;
            GblPref.datiUtenteCorrenti[12] = SVEGLIA_GRANDE_DX;
            GblPref.datiUtenteCorrenti[13] = SVEGLIA_PICCOLA_SX;
            GblPref.datiUtenteCorrenti[14] = SVEGLIA_PICCOLA_DX;

            // super.onStop runs only after the four saves above have succeeded.
            super.onStop();
        } catch (Exception e) {
        }
    }

    // chiamo questa funzione dopo il super.onDestroy()
    protected void onDestroy() {

        super.onDestroy();

        // After the framework teardown, the view tree under Root is taken apart so its backgrounds
        // and children no longer refer back to this activity; a collection is then requested.
        unbindDrawables(findViewById(R.id.Root));

        System.gc();

    }

    /**
     * Walks the tree depth first: it clears the background drawable's callback on each view,
     * recurses into every child, and only then removes the children from their group. A plain view
     * only has its callback cleared.
     */
    private void unbindDrawables(View view) {
        if (view.getBackground() != null) {
            view.getBackground().setCallback(null);
        }
        if (view instanceof ViewGroup) {
            // getChildCount is read on each pass and does not change during the loop, because
            // removeAllViews runs only after the loop ends.
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                unbindDrawables(((ViewGroup) view).getChildAt(i));
            }
            ((ViewGroup) view).removeAllViews();
        }
    }

    public void onNewIntent(Intent intent) {

        super.onNewIntent(intent);
    }

    /**
     * Only logs unless GblPref.Bd.btManager_ exists and its status is not -1. In that case it
     * calls both reset methods, sets settingRequested and calls SendSettings(1). It is called from
     * onCreate, onRestart, onResume and onPause.
     */
    private void SetBelvanorBluedash(final boolean isShown) {

        if (GblPref.Bd.btManager_ != null) {

            if (GblPref.Bd.btManager_.getSTATUS() != -1) {

                GblPref.Bd.resetCanMessagesStuff();
                GblPref.Bd.resetKlineMessagesStuff();

                GblPref.Bd.settingRequested = true;

                GblPref.Bd.SendSettings(1);

            } else {
                PLog.i("HERE", "HAIA-1");
            }
        } else {
            PLog.i("HERE", "HAIA");
        }

    }

    public void onCreate(final Bundle savedBunstance) {

        // The title-removal request that follows has to come before setContentView, because
        // Android rejects window features requested once content has been set.
        super.onCreate(savedBunstance);

        // removing window title
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        // removing status bar
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

        // Then set the content view (prepare initial UI)
        setContentView(R.layout.ly_dash);


        // Everything after the layout is in one try. A failure, for example a saved selection of 0
        // that becomes index -1, is logged and leaves the rest of the set-up undone.
        try {

            // Only in debug builds does the test timer feed made-up arrow events to receivedArrow.
            if (GblPref._debug) TimerTest();

            // The hardware-acceleration window flag exists from API level 11, so older systems
            // skip it.
            if (Build.VERSION.SDK_INT >= 11) {
                getWindow().setFlags(
                        WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED,
                        WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED);
            }

            Utils.SetFontBar(R.id.main_men, this);

            rsc = getResources();

            // The saved selections come from the slots onStop writes. They must be in range, 1..7
            // for big and 1..4 for small, because they index the image and label arrays directly.
            SVEGLIA_GRANDE_SX = (int) GblPref.datiUtenteCorrenti[11];
            SVEGLIA_GRANDE_DX = (int) GblPref.datiUtenteCorrenti[12];
            SVEGLIA_PICCOLA_SX = (int) GblPref.datiUtenteCorrenti[13];
            SVEGLIA_PICCOLA_DX = (int) GblPref.datiUtenteCorrenti[14];


            // The flipper indices are static and outlive an instance, so they are reset here to
            // match a freshly inflated layout: left shows view 1, and right shows view 2 after the
            // showNext below.
            FLIPPER_UP_SX = 1;
            FLIPPER_UP_DX = 2;
            FLIPPER_DOWN_SX = 1;
            FLIPPER_DOWN_DX = 2;
            // ctx has to be set before ZeroLevelAndAjustScreen, because SetB decodes its bitmaps
            // through it.
            ctx = this;


            // Vehicle-specific faces and full scales. Slots 2 and 3 of ImBig1 and ImBig2 are the
            // faces for selection 3 (Nm) and selection 4 (Kw). COPPIA and POTENZA become the
            // full-scale torque and power that BigAngle divides by.
            if (GblPref.vehicleSelected == 11 || GblPref.vehicleSelected == 12) {

                GblPref.ImBig1[2] = "analog_power2x_1";
                GblPref.ImBig2[2] = "analog_power2x_1";
                GblPref.ImBig1[3] = "analog_power2x_1";
                GblPref.ImBig2[3] = "analog_power2x_1";

                GblPref.xval[3] = 134;

                GblPref.POTENZA = 20;
                // 274 is the big needle's full sweep in degrees, and the step is whole degrees per
                // unit: 274 / 20 = 13.
                GblPref.stepPOTENZ = 274 / GblPref.POTENZA;

                GblPref.COPPIA = 20;
                GblPref.stepCOPPIA = 274 / GblPref.COPPIA;


            } else {

                // Vehicles 31, 32 and 311 get full scales of 40 for torque (step 274 / 40 = 6) and
                // 30 for power (step 9). Vehicle 511 and every other vehicle get 50 for torque
                // (step 5) and 30 for power.
                if (GblPref.vehicleSelected == 31 || GblPref.vehicleSelected == 32) {
                    GblPref.ImBig1[2] = "analog_torque2x_e";
                    GblPref.ImBig2[2] = "analog_torque2x_e";
                    GblPref.ImBig1[3] = "analog_power2x_4";
                    GblPref.ImBig2[3] = "analog_power2x_4";
                    GblPref.POTENZA = 30;
                    GblPref.stepPOTENZ = 274 / GblPref.POTENZA;
                    GblPref.COPPIA = 40;
                    GblPref.stepCOPPIA = 274 / GblPref.COPPIA;
                } else if (GblPref.vehicleSelected == 311) {
                    GblPref.ImBig1[2] = "analog_torque2x_e";
                    GblPref.ImBig2[2] = "analog_torque2x_e";
                    GblPref.ImBig1[3] = "analog_power2x_4";
                    GblPref.ImBig2[3] = "analog_power2x_4";
                    GblPref.POTENZA = 30;
                    GblPref.stepPOTENZ = 274 / GblPref.POTENZA;
                    GblPref.COPPIA = 40;
                    GblPref.stepCOPPIA = 274 / GblPref.COPPIA;
                } else if (GblPref.vehicleSelected == 511) {
                    GblPref.ImBig1[2] = "analog_torque_2x";
                    GblPref.ImBig2[2] = "analog_torque_2x";
                    GblPref.ImBig1[3] = "analog_power2x_4";
                    GblPref.ImBig2[3] = "analog_power2x_4";
                    GblPref.POTENZA = 30;
                    GblPref.stepPOTENZ = 274 / GblPref.POTENZA;
                    GblPref.COPPIA = 50;
                    GblPref.stepCOPPIA = 274 / GblPref.COPPIA;
                } else {
                    GblPref.ImBig1[2] = "analog_torque_2x";
                    GblPref.ImBig2[2] = "analog_torque_2x";
                    GblPref.ImBig1[3] = "analog_power2x_4";
                    GblPref.ImBig2[3] = "analog_power2x_4";
                    GblPref.POTENZA = 30;
                    GblPref.stepPOTENZ = 274 / GblPref.POTENZA;
                    GblPref.COPPIA = 50;
                    GblPref.stepCOPPIA = 274 / GblPref.COPPIA;
                }
            }


            // Marks this screen as the caller. Every navigation click sets it back to 0 before
            // starting the next activity.
            GblPref.ACTIVITY_CALLER = 1;


            viewAnimator = (ViewAnimator) findViewById(R.id.viewFlipper);
            viewAnimator2 = (ViewAnimator) findViewById(R.id.viewFlipper2);

            // The right animator starts on its second child, so it shows view 2, the one
            // FLIPPER_UP_DX points at and ZeroLevelAndAjustScreen fills.
            viewAnimator2.showNext();


            //carico la grafica in base alla dimenzione del widget


            ZeroLevelAndAjustScreen();
            SetBelvanorBluedash(true);//notifico l'attività corrente alla GB

        } catch (Exception e) {

            PLog.i("ERROR", e.getMessage());

        }
    }


    /**
     * Makes one small gauge show either text or a needle. Side 1 is the left gauge and any other
     * value the right. Selection 1 shows the text view and hides the needle; any other selection
     * hides the text and shows the needle of the current view. It ends with Settings(side + 2), so
     * side 1 reloads case 3 and side 2 reloads case 4.
     */
    private void ControlloSmall(int sidedisplay) {


        ImageView Im2 = new ImageView(this);
        int Im2r = 0, value_imageR = 0, value_imageSm = 0;
        if (sidedisplay == 1) {
            //sinistra
            value_imageR = SVEGLIA_GRANDE_SX;
            value_imageSm = SVEGLIA_PICCOLA_SX;
        } else {
            //destra
            value_imageR = SVEGLIA_GRANDE_DX;
            value_imageSm = SVEGLIA_PICCOLA_DX;
        }

        if (sidedisplay == 1) {
            // In text mode the left side blanks and hides both of its needle views, so no old
            // needle shows after a flip; the right side hides only its current one.
            if (value_imageSm == 1) {
                // The left small views are picked by FLIPPER_UP_SX, the big gauge's flipper index,
                // so the small gauge follows the big one's flips.
                tx = (TextView) findViewById(rsc.getIdentifier("pak.AndPiaggio:id/rotSmt" + String.valueOf(FLIPPER_UP_SX), null, null));

                tx.setVisibility(View.VISIBLE);


                Im2r = rsc.getIdentifier("pak.AndPiaggio:id/rotSmd" + String.valueOf(1), null, null);

                ImageView im2 = (ImageView) findViewById(Im2r);
                if (im2 != null) {
                    im2.clearAnimation();
                    im2.setImageDrawable(null);
                    im2.setVisibility(View.INVISIBLE);
                }


                Im2r = rsc.getIdentifier("pak.AndPiaggio:id/rotSmd" + String.valueOf(2), null, null);

                im2 = (ImageView) findViewById(Im2r);
                if (im2 != null) {
                    im2.clearAnimation();
                    im2.setImageDrawable(null);
                    im2.setVisibility(View.INVISIBLE);
                }


            } else {
                tx = (TextView) findViewById(rsc.getIdentifier("pak.AndPiaggio:id/rotSmt" + String.valueOf(FLIPPER_UP_SX), null, null));
                tx.setVisibility(View.INVISIBLE);

                ImageView im2 = (ImageView) findViewById(rsc.getIdentifier("pak.AndPiaggio:id/rotSmd" + String.valueOf(FLIPPER_UP_SX), null, null));

                im2.clearAnimation();
                im2.setVisibility(View.VISIBLE);


            }
        } else //dx
        {


            if (value_imageSm == 1) {
                tx = (TextView) findViewById(rsc.getIdentifier("pak.AndPiaggio:id/rotSmbt" + String.valueOf(FLIPPER_UP_DX), null, null));

                tx.setVisibility(View.VISIBLE);


                ImageView im2 = (ImageView) findViewById(rsc.getIdentifier("pak.AndPiaggio:id/rotSmbd" + String.valueOf(FLIPPER_UP_DX), null, null));
                im2.clearAnimation();
                im2.setVisibility(View.INVISIBLE);
                if (GblPref._debug) PLog.i("Im2Invis", String.valueOf(FLIPPER_UP_DX));


            } else {
                tx = (TextView) findViewById(rsc.getIdentifier("pak.AndPiaggio:id/rotSmbt" + String.valueOf(FLIPPER_UP_DX), null, null));
                tx.setVisibility(View.INVISIBLE);

                ImageView im2 = (ImageView) findViewById(rsc.getIdentifier("pak.AndPiaggio:id/rotSmbd" + String.valueOf(FLIPPER_UP_DX), null, null));
                im2.clearAnimation();
                im2.setVisibility(View.VISIBLE);
                if (GblPref._debug) PLog.i("Im2Vis", String.valueOf(value_imageR));
            }
        }
        // Reloads the needle and text for this side, so whichever mode was chosen above starts at
        // its zero state.
        Settings(sidedisplay + 2, containerHeight);
    }

    /**
     * Tap on the left big gauge. It advances the selection through 1..7, flips the animator, fills
     * the newly current view with the face and the needle, and refreshes the small gauge on the
     * same side. The tap is ignored unless GblPref.ENABLE is set.
     */
    public void ClickIm(View view) {

        try {
            if (GblPref.ENABLE) {

                ImageView Im2 = new ImageView(this);
                int objecID = 1;

                SVEGLIA_GRANDE_SX++;


                // 8 - 1 is the top selection, 7, so stepping past 7 wraps back to 1.
                if (SVEGLIA_GRANDE_SX > 8 - 1) SVEGLIA_GRANDE_SX = 1;

                final FlipDirection flipDirection = FlipDirection.LEFT_RIGHT;

                // The flip is given the selection as it stands before the collision step below.
                AnimationFactory.flipTransition(viewAnimator, flipDirection, SVEGLIA_GRANDE_SX);


                // If the new selection equals the right gauge's, the left one steps once more, and
                // here it wraps past 6. For example, with the right gauge at 7, going from 6 gives
                // 7, then 8, which becomes 1.
                if (SVEGLIA_GRANDE_SX == SVEGLIA_GRANDE_DX) {//EVITO L'UGUAGLIANZA
                    SVEGLIA_GRANDE_SX++;
                    if (SVEGLIA_GRANDE_SX > 8 - 2) SVEGLIA_GRANDE_SX = 1;
                }

            /*
             * Alterno l'oggetto viasibile e quello da caricare.
             * 1g 2g 1g 2g 1g...
             * */
                if (FLIPPER_UP_SX == 1) FLIPPER_UP_SX = 2;
                else FLIPPER_UP_SX = 1;

            /*
             * Cerco l'immagine associata dal nome
             * */

                objecID = rsc.getIdentifier("pak.AndPiaggio:id/imageView" + String.valueOf(FLIPPER_UP_SX), null, null);
                ((ImageView) findViewById(objecID)).setImageBitmap(SetB(rsc.getIdentifier("pak.AndPiaggio:drawable/" + GblPref.ImBig1[SVEGLIA_GRANDE_SX - 1], null, null), containerHeight, containerHeight));


                // Settings(1) loads the needle into the new current view and sends it to -137
                // unless the g face is chosen, then refreshes all four labels.
                Settings(1, containerHeight);


                ((ImageView) findViewById(rsc.getIdentifier("pak.AndPiaggio:id/imageViewSm" + String.valueOf(FLIPPER_UP_SX), null, null))).setImageBitmap(SetB(rsc.getIdentifier("pak.AndPiaggio:drawable/" + ImgSm1[SVEGLIA_PICCOLA_SX - 1], null, null), containerHeight, containerHeight));

                // The small views follow FLIPPER_UP_SX as well, so the small gauge's
                // text-or-needle state is applied again to the new index.
                ControlloSmall(1);

                // The current left big selection is kept in GblPref; the other click handlers
                // store their own fields the same way.
                GblPref.gbvalue1 = SVEGLIA_GRANDE_SX;
            }
        } catch (Exception e) {
            PLog.i("ERROR", e.getMessage());
        }


    }

    /**
     * Mirror of ClickIm for the right big gauge, using viewAnimator2, the b-suffixed views and
     * ImBig2. On a collision it moves the right selection, wrapping past 6.
     */
    public void ClickIm2(View view) {

        try {
            if (GblPref.ENABLE) {

                ImageView Im2 = new ImageView(this);
                int objecID = 1;


                SVEGLIA_GRANDE_DX++;

                if (SVEGLIA_GRANDE_DX > 8 - 1) SVEGLIA_GRANDE_DX = 1;

                final FlipDirection flipDirection = FlipDirection.LEFT_RIGHT;

                AnimationFactory.flipTransition(viewAnimator2, flipDirection, SVEGLIA_GRANDE_DX);


                if (SVEGLIA_GRANDE_SX == SVEGLIA_GRANDE_DX) {//EVITO L'UGUAGLIANZA

                    SVEGLIA_GRANDE_DX++;
                    if (SVEGLIA_GRANDE_DX > 8 - 2) SVEGLIA_GRANDE_DX = 1;


                }

            /*
             * Alterno l'oggetto viasibile e quello da caricare.
             * 1g 2g 1g 2g 1g...
             * */
                if (FLIPPER_UP_DX == 1) FLIPPER_UP_DX = 2;
                else FLIPPER_UP_DX = 1;


            /*
             * Cerco l'immagine associata dal nome
             * */


                objecID = rsc.getIdentifier("pak.AndPiaggio:id/imageViewb" + String.valueOf(FLIPPER_UP_DX), null, null);

                ((ImageView) findViewById(objecID)).setImageBitmap(SetB(rsc.getIdentifier("pak.AndPiaggio:drawable/" + GblPref.ImBig2[SVEGLIA_GRANDE_DX - 1], null, null), containerHeight, containerHeight));

                // Refreshes the right needle in the current view, then all four labels.
                Settings(2, containerHeight);

                ImageView im = new ImageView(this);
                objecID = rsc.getIdentifier("pak.AndPiaggio:id/imageViewSmb" + String.valueOf(FLIPPER_UP_DX), null, null);
                ((ImageView) findViewById(objecID)).setImageBitmap(SetB(rsc.getIdentifier("pak.AndPiaggio:drawable/" + ImgSm2[SVEGLIA_PICCOLA_DX - 1], null, null), containerHeight, containerHeight));
                if (GblPref._debug) PLog.i("Bmp", "8");


                // Applies the right small gauge's mode again under the new FLIPPER_UP_DX, since
                // its views carry that index.
                ControlloSmall(2);
                GblPref.gbvalue2 = SVEGLIA_GRANDE_DX;
            }
        } catch (Exception e) {
            PLog.i("ERROR", e.getMessage());
        }


    }

    /**
     * Tap on the left small gauge. It advances the small selection through 1..4 and skips the
     * right gauge's value: for example, 3 with the right at 4 goes to 4, then 5, which wraps to 1.
     * It then blanks the tapped view and a needle, toggles FLIPPER_DOWN_SX, reloads needle and
     * labels, fades the l container, and loads the new face.
     */
    public void ClickImSm1(View view)
    {
        try {
            if (GblPref.ENABLE) {

                ImageView Im2 = new ImageView(this);
                int objecID = 1;

                objecID = rsc.getIdentifier("pak.AndPiaggio:id/imageViewSm" + String.valueOf(FLIPPER_UP_SX), null, null);
                ((ImageView) view).setImageDrawable(null);

                View l = (View) findViewById(rsc.getIdentifier("pak.AndPiaggio:id/l" + String.valueOf(FLIPPER_UP_SX), null, null));


                SVEGLIA_PICCOLA_SX++;


                if (SVEGLIA_PICCOLA_SX > 4) SVEGLIA_PICCOLA_SX = 1;

                if (SVEGLIA_PICCOLA_SX == SVEGLIA_PICCOLA_DX)//EVITO L'UGUAGLIANZA
                {
                    SVEGLIA_PICCOLA_SX++;
                    if (SVEGLIA_PICCOLA_SX > 4) SVEGLIA_PICCOLA_SX = 1;
                }


                // The needle blanked here is chosen by FLIPPER_DOWN_SX, while Settings(3) below
                // loads its needle into the FLIPPER_UP_SX view.
                ImageView im = (ImageView) findViewById(rsc.getIdentifier("pak.AndPiaggio:id/rotSmd" + String.valueOf(FLIPPER_DOWN_SX), null, null));
                im.setImageDrawable(null);
            /*
             * Alterno l'oggetto viasibile e quello da caricare.
             * 1g 2g 1g 2g 1g...
             * */
                if (FLIPPER_DOWN_SX == 1) FLIPPER_DOWN_SX = 2;
                else FLIPPER_DOWN_SX = 1;


                Settings(3, containerHeight);

                // The same view is passed both as the view to fade out and as the view to fade in.
                FadeOut(l, l);

                objecID = rsc.getIdentifier("pak.AndPiaggio:id/imageViewSm" + String.valueOf(FLIPPER_UP_SX), null, null);
            /*
             * Cerco l'immagine associata dal nome
             * */
                ImageView im2 = new ImageView(this);
                ((ImageView) findViewById(objecID)).setImageBitmap(SetB(rsc.getIdentifier("pak.AndPiaggio:drawable/" + ImgSm1[SVEGLIA_PICCOLA_SX - 1], null, null), containerHeight, containerHeight));


                // Applies text-or-needle mode for the new selection; selection 1 switches the
                // gauge to text.
                ControlloSmall(1);

                GblPref.gbvalueSm1 = SVEGLIA_PICCOLA_SX;
            }

        } catch (Exception e) {
            PLog.i("ERROR", e.getMessage());
        }
    }


    /* This method expects two views, the first is the view to fade out,
     * and the second is the view to fade in.
     */
    private void FadeOut(final View fadingOutView, final View fadingInView) {

        // Both animations come from anim resources. Only the fade-out gets the listener, which
        // sets the outgoing view to GONE so it stops taking layout space.
        Animation fadeOut = AnimationUtils.loadAnimation(this, R.anim.fade_out);
        Animation fadeIn = AnimationUtils.loadAnimation(this, R.anim.fade_in);

        // define a listener


        Animation.AnimationListener li = new Animation.AnimationListener() {
            public void onAnimationEnd(Animation a) {
                // Animation is over - hide the From View
                fadingOutView.setVisibility(View.GONE);
            }

            public void onAnimationRepeat(Animation a) {
            }

            public void onAnimationStart(Animation a) {
            }
        };
        // set listener


        fadeOut.setAnimationListener(li);

        // apply animations
        fadingOutView.startAnimation(fadeOut);
        // The fade-in starts straight after the fade-out, so for two different views both run at
        // the same time.
        fadingInView.startAnimation(fadeIn);

    }

    /**
     * Mirror of ClickImSm1 for the right small gauge. It blanks the imageViewSmb of the current
     * right view instead of the tapped view and fades the lb container.
     */
    public void ClickImSm2(View view) {

        try {
            if (GblPref.ENABLE) {

                ImageView Im2 = new ImageView(this);
                int objecID = 1;

                ImageView im = (ImageView) findViewById(rsc.getIdentifier("pak.AndPiaggio:id/imageViewSmb" + String.valueOf(FLIPPER_UP_DX), null, null));
                im.setImageDrawable(null);

                View l = (View) findViewById(rsc.getIdentifier("pak.AndPiaggio:id/lb" + String.valueOf(FLIPPER_UP_DX), null, null));


                SVEGLIA_PICCOLA_DX++;


                if (SVEGLIA_PICCOLA_DX > 4) SVEGLIA_PICCOLA_DX = 1;

                if (SVEGLIA_PICCOLA_SX == SVEGLIA_PICCOLA_DX)//EVITO L'UGUAGLIANZA
                {
                    SVEGLIA_PICCOLA_DX++;
                    if (SVEGLIA_PICCOLA_DX > 4) SVEGLIA_PICCOLA_DX = 1;

                }


            /*
             * Alterno l'oggetto viasibile e quello da caricare.
             * 1g 2g 1g 2g 1g...
             * */
                if (FLIPPER_DOWN_DX == 1) FLIPPER_DOWN_DX = 2;
                else FLIPPER_DOWN_DX = 1;


                Settings(4, containerHeight);


                FadeOut(l, l);


            /*
             * Cerco l'immagine associata dal nome
             * */

                ImageView imm = new ImageView(this);
                objecID = rsc.getIdentifier("pak.AndPiaggio:id/imageViewSmb" + String.valueOf(FLIPPER_UP_DX), null, null);
                ((ImageView) findViewById(objecID)).setImageBitmap(SetB(rsc.getIdentifier("pak.AndPiaggio:drawable/" + ImgSm2[SVEGLIA_PICCOLA_DX - 1], null, null), containerHeight, containerHeight));


                ControlloSmall(2);
                GblPref.gbvalueSm2 = SVEGLIA_PICCOLA_DX;
            }

        } catch (Exception e) {
            PLog.i("HER6", "");
            PLog.i("ERROR", e.getMessage());
        }


    }

    /**
     * Adds the unsigned value (0..255) of each byte instead of combining them by position, so
     * {0x01, 0xFF} and {0xFF, 0x01} both give 1 + 255 = 256. The running sum is a short, so totals
     * past 32767 wrap to negative before the return widens them. An empty array gives 0.
     */
    public static int ByteToint(byte[] array) {
        short value = 0;
        for (byte b : array) {
            value += b & 0xFF;
        }
        return value;
    }


    /**
     * Posts a move of the right small needle to the UI thread through ctx. A NaN value becomes 25,
     * the small needle's zero, because the clamps in SmallAngle pass NaN through.
     */
    public static void ThreadUI_Small_Dx(double valore, int time, boolean mode) {

        if (Double.isNaN(valore)) valore = 25;

        MyRunnableDX_Small uiThread = new MyRunnableDX_Small(valore, time, mode);

        ctx.runOnUiThread(uiThread);
    }

    /**
     * The value reaches the text view unchanged; String.format prints NaN as the text NaN.
     */
    public static void ThreadUI_Small_Dx_Tx(double valore, int time, boolean mode) {

        MyRunnableDX_Small_Tx uiThread = new MyRunnableDX_Small_Tx(valore, time, mode);
        ctx.runOnUiThread(uiThread);
    }

    public static void ThreadUI_Small_Sx_Tx(double valore, int time, boolean mode) {
        MyRunnableSX_Small_Tx uiThread = new MyRunnableSX_Small_Tx(valore, time, mode);
        ctx.runOnUiThread(uiThread);
    }

    public static void ThreadUI_Small_Sx(double valore, int time, boolean mode) {

        if (Double.isNaN(valore)) valore = 25;

        MyRunnableSX_Small uiThread = new MyRunnableSX_Small(valore, time, mode);
        ctx.runOnUiThread(uiThread);
    }

    /**
     * The runnable keeps only the value and animates for 30 ms on its own; it drops the value if
     * the previous right needle animation has not yet ended.
     */
    public static void ThreadUI_Big_Dx(double valore, int time) {
        MyRunnableDX_Big uiThread = new MyRunnableDX_Big(valore, time, false);
        ctx.runOnUiThread(uiThread);
    }

    public static void ThreadUI_Big_Sx(double valore, int time) {

        MyRunnableSX_Big uiThread = new MyRunnableSX_Big(valore, time, false);
        ctx.runOnUiThread(uiThread);
    }

    /**
     * Rotates the view about its centre, at constant speed, from the shared oldAngle to the given
     * angle; fillAfter true keeps the end rotation once the animation finishes. oldAngle is
     * updated right away rather than at the end, so a call made mid-animation starts from the
     * earlier target, not from where the needle is drawn.
     */
    private static void ArrowAnimator1(final ImageView GBIM, double angle, long time, boolean after) {
        newAngle = (float) angle;

        RotateAnimation animation = new RotateAnimation(oldAngle, newAngle, Animation.RELATIVE_TO_SELF,
                0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        animation.setInterpolator(new LinearInterpolator());
        animation.setDuration(time);
        animation.setFillAfter(after);
        GBIM.startAnimation(animation);
        // The listener goes on the view's current animation right after it is started, which is
        // the one built above; its end clears the flags so the next timer value can run.
        GBIM.getAnimation().setAnimationListener(new AnimationListener() {

            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                WORKING1 = false;
                Working2 = false;
            }
        });
        oldAngle = newAngle;
    }


    /**
     * Same as ArrowAnimator1 for the big right needle, with its own angle pair. Errors are logged
     * instead of thrown, and the end listener clears WORKING2 and Working2.
     */
    private static void ArrowAnimatorz(final ImageView GBIM, double angle, int time, boolean after) {
        try {
            newAngle2 = (float) angle;

            RotateAnimation animation = new RotateAnimation(oldAngle2, newAngle2, Animation.RELATIVE_TO_SELF,
                    0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
            animation.setInterpolator(new LinearInterpolator());
            animation.setDuration(time);
            animation.setFillAfter(after);
            GBIM.startAnimation(animation);
            GBIM.getAnimation().setAnimationListener(new AnimationListener() {

                @Override
                public void onAnimationStart(Animation animation) {

                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    Working2 = false;
                    WORKING2 = false;
                }
            });
            oldAngle2 = newAngle2;
        } catch (Exception e) {
            PLog.i("ERR", e.getMessage());
        }

    }

    ///SMALLARROW
    private static void ArrowAnimator3(final View GBIMnf, double angle, int time, boolean after) {
        ImageView GBIM = (ImageView) GBIMnf;
        newAngleSm = (float) angle;

        RotateAnimation animation = new RotateAnimation(oldAngleSm, newAngleSm, Animation.RELATIVE_TO_SELF,
                0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        animation.setInterpolator(new LinearInterpolator());
        animation.setDuration(time);
        animation.setFillAfter(after);
        GBIM.startAnimation(animation);
        GBIM.getAnimation().setAnimationListener(new AnimationListener() {

            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                WORKING3 = false;
            }
        });
        oldAngleSm = newAngleSm;
    }


    /**
     * Small right needle with its own angle pair; the end listener clears WORKING4.
     */
    private static void ArrowAnimator4(final ImageView GBIM, double angle, int time, boolean after) {
        newAngleSm2 = (float) angle;

        RotateAnimation animation = new RotateAnimation(oldAngleSm2, newAngleSm2, Animation.RELATIVE_TO_SELF,
                0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        animation.setInterpolator(new LinearInterpolator());
        animation.setDuration(time);
        animation.setFillAfter(after);
        GBIM.startAnimation(animation);
        GBIM.getAnimation().setAnimationListener(new AnimationListener() {

            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                WORKING4 = false;
            }
        });
        oldAngleSm2 = newAngleSm2;
    }

    public boolean isOnline() {
        try {
            ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo netInfo = cm.getActiveNetworkInfo();
            // Counts as online only when an active network exists, is connected and reports itself
            // available; any exception is reported through Utils.SetError and also gives false.
            if (netInfo == null) return false;
            else if (!netInfo.isConnected()) return false;
            else return netInfo.isAvailable();
        } catch (Exception e) {
            Utils.SetError(e.getMessage(), this);
        }
        return false;
    }


    /**
     * Opens Menu_Activity and finishes this screen, so Back from the menu does not come back here;
     * ignored unless GblPref.ENABLE is set.
     */
    public void ClickMenuBarsx(View view) {

        try {

            if (GblPref.ENABLE) {

                GblPref.ACTIVITY_CALLER = 0;
                Intent myIntent = new Intent();
                myIntent.setClass(Dash_Activity.this, Menu_Activity.class);
                startActivity(myIntent);
                finish();
            }
        } catch (Exception e) {
            PLog.i("ERROR", e.getMessage());
        }


    }

    /**
     * Does exactly what ClickMenuBarsx does, for a second control.
     */
    public void ClickMain(View view) {
        try {
            if (GblPref.ENABLE) {
                GblPref.ACTIVITY_CALLER = 0;
                Intent myIntent = new Intent();
                myIntent.setClass(Dash_Activity.this, Menu_Activity.class);
                startActivity(myIntent);
                finish();
            }
        } catch (Exception e) {
            PLog.i("ERROR", e.getMessage());
        }
    }

    public void ClickMenuBardx(View view) {
        try {
            if (GblPref.ENABLE) {

                GblPref.ACTIVITY_CALLER = 0;

                // Online goes to Navi_Activity with CHECK false, and offline opens the trip screen.
                // Either way this screen finishes, so Back does not return to it.
                if (isOnline()) {
                    Intent myIntent = new Intent();
                    myIntent.putExtra("CHECK", false);
                    myIntent.setClass(Dash_Activity.this, Navi_Activity.class);
                    startActivity(myIntent);
                    finish();
                } else {
                    Intent myIntent = new Intent();
                    myIntent.setClass(Dash_Activity.this, MainActivity.class);
                    myIntent.putExtra("selected_navigation_drawer_position", 2); // the trip item of its drawer
                    startActivity(myIntent);
                    finish();
                }
            }

        } catch (Exception e) {
            Utils.SetError(e.getMessage(), this);
        }
    }

    /**
     * Two steps driven by the press counter. A pass of 2 or 3 starts the icon blink and sets
     * Filters.stato_pneumatici to 1. A pass of 4 or more turns the lamps off, stops the blink and
     * asks for a reset. Any other value is only logged in debug. TimerPneo_UIarr calls it with 3
     * and with 6.
     */
    private void Slittamento(long pass) {
        if (pass > 1 && pass < 4)
        //ANICIPATORE SLITTAMENTO
        {
            if (GblPref._debug) PLog.i("Pass", "2");

            // The caller runs this on two ticks in a row, each time right after StopTimerBlink, so
            // only the newest blink timer keeps running.
            StartBlincTimer();
            Filters.stato_pneumatici = 1;

        } else if (pass >= 4)
        //COMMUTATORE
        {
            if (GblPref._debug) PLog.i("Pass", "5");
            OnOffPneoLamp(false);
            StopTimerBlink();
            ShowDlgReset();
        } else if (GblPref._debug) PLog.i("Pass", "NO");


    }

    /**
     * Yes resets through the filter and sets stato_pneumatici to 2, and No sets it to 5. Closing
     * the dialog any other way leaves the value unchanged.
     */
    private void ShowDlgReset() {

        DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {

                switch (which) {

                    case DialogInterface.BUTTON_POSITIVE:


                        GblPref.Bd.Filter.reset_Pneumatici();
                        Filters.stato_pneumatici = 2;
                        break;

                    case DialogInterface.BUTTON_NEGATIVE:
                        Filters.stato_pneumatici = 5;

                        break;
                }
            }
        };

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        // Message and buttons come from Utils.Lang string resources; the message is padded with a
        // newline above and below.
        builder.setMessage("\n" + Utils.Lang(R.string.PopReset, this) + "\n").setPositiveButton(Utils.Lang(R.string.YES, this), dialogClickListener)
                .setNegativeButton(Utils.Lang(R.string.NO, this), dialogClickListener).show();
    }

    /**
     * Sizes the buttons and images from GblPref screen values, loads the two touch icons and wires
     * their press handlers. It sends every needle to -139 and loads the first faces before
     * Settings and ControlloSmall fill in needles and labels. It needs rsc and ctx set and the
     * selections in range, which onCreate arranges. For example, DSP_WHITH 1080 and HCONTAINERBIG
     * 600 give W25perc = round(540 / 100 * 25) = 135 and H15perc = round(600 / 100 * 20) = 120.
     */
    private void ZeroLevelAndAjustScreen() {

		/*
        USA LA MASSIMA DIMENZIONE POSSIBILE IN BASE ALLA RISOLUZIONE E DINSITA PIXEL
         */

        W25perc = Math.round((GblPref.DSP_WHITH / 2) / 100f * 25);
        H15perc = Math.round(GblPref.HCONTAINERBIG / 100f * 20);
        ImageView im = null;

        ImageButton imbd = null;
        im = (ImageButton) findViewById(R.id.bt6);
        // bt6 and btb7 get three quarters of the container height, and the container height less
        // W25perc as width: 450 by 465 for a 600 container.
        im.getLayoutParams().height = GblPref.HCONTAINERBIG - (GblPref.HCONTAINERBIG / 4);
        im.getLayoutParams().width = (GblPref.HCONTAINERBIG - W25perc);

        imbd = (ImageButton) findViewById(R.id.btb7);
        imbd.getLayoutParams().height = GblPref.HCONTAINERBIG - (GblPref.HCONTAINERBIG / 4);
        imbd.getLayoutParams().width = GblPref.HCONTAINERBIG - W25perc;
        ((ViewGroup.MarginLayoutParams) imbd.getLayoutParams()).leftMargin = W25perc;


        im = (ImageView) findViewById(R.id.imageView3);
        // A quarter of the container height, 150 for 600, with the same W25perc left margin as
        // btb7.
        im.getLayoutParams().height = GblPref.HCONTAINERBIG / 4;
        im.getLayoutParams().width = GblPref.HCONTAINERBIG - W25perc;
        ((ViewGroup.MarginLayoutParams) im.getLayoutParams()).leftMargin = W25perc;

        im = (ImageView) findViewById(R.id.imageView4);
        im.getLayoutParams().height = GblPref.HCONTAINERBIG / 4;
        im.getLayoutParams().width = GblPref.HCONTAINERBIG - W25perc;
        ((ViewGroup.MarginLayoutParams) im.getLayoutParams()).leftMargin = W25perc;
        //SLITTAMENTO
        im = (ImageView) findViewById(R.id.slitsx);
        ImageView imbDX = (ImageView) findViewById(R.id.slitdx);
        // SetB takes height before width, so each icon is H15perc tall and half as wide, 120 by 60
        // in the example above.
        im.setImageBitmap(SetB(getResources().getIdentifier("pak.AndPiaggio:drawable/" + "icon_dash_sxg2x", null, null), H15perc, H15perc / 2));
        imbDX.setImageBitmap(SetB(getResources().getIdentifier("pak.AndPiaggio:drawable/" + "icon_dash_dxg2x", null, null), H15perc, H15perc / 2));

        im.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent m) {

                try {
                    int action = m.getAction();

                    // On press, the count goes back to 1, the lamps turn on and the counter
                    // restarts; on release, the counter and the blink stop.
                    if (action == MotionEvent.ACTION_DOWN) {
                        COUNTSECPNEO = 1;
                        OnOffPneoLamp(true);

                        StartCouterPneo();
                    } else if (action == MotionEvent.ACTION_UP) {
                        if (GblPref._debug) PLog.i("Pass_elaps", String.valueOf(elapseTime));
                        StopCouterPneo();
                    }
                } catch (Exception e) {
                    PLog.i("ERROR", e.getMessage());
                }
                // Returning true consumes ACTION_DOWN, which keeps the later ACTION_UP coming to
                // this listener so the counter is stopped.
                return true;
            }
        });
        imbDX.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent m) {
                try {
                    // The count resets when a press starts, so each press on this icon counts
                    // from 1.
                    int action = m.getAction();

                    if (action == MotionEvent.ACTION_DOWN) {
                        COUNTSECPNEO = 1;
                        OnOffPneoLamp(true);
                        StartCouterPneo();
                        PLog.i("SLIT", "Press");
                    } else if (action == MotionEvent.ACTION_UP) {
                        if (GblPref._debug) PLog.i("Pass_elaps", String.valueOf(elapseTime));
                        PLog.i("SLIT", "Up");
                        StopCouterPneo();
                    }
                } catch (Exception e) {
                    PLog.i("ERROR", e.getMessage());
                }
                return true;
            }
        });
        // Each needle pair is sent to -139 at start. Because an animator keeps one old angle for
        // both of its views, the second call of each pair rotates from -139 to -139. Settings
        // later moves the current view to -137 or 25.
        GBIM = (ImageView) findViewById(rsc
                .getIdentifier("pak.AndPiaggio:id/rot" + String.valueOf(1), null, null));
        GBIM2 = (ImageView) findViewById(rsc
                .getIdentifier("pak.AndPiaggio:id/rot" + String.valueOf(2), null, null));
        ArrowAnimator1(GBIM, -139, 430, true);
        ArrowAnimator1(GBIM2, -139, 360, true);
        GBIM = (ImageView) findViewById(rsc
                .getIdentifier("pak.AndPiaggio:id/rotb" + String.valueOf(1), null, null));
        GBIM2 = (ImageView) findViewById(rsc
                .getIdentifier("pak.AndPiaggio:id/rotb" + String.valueOf(2), null, null));
        ArrowAnimatorz(GBIM, -139, 430, true);
        ArrowAnimatorz(GBIM2, -139, 360, true);

        GBIM = (ImageView) findViewById(rsc.getIdentifier("pak.AndPiaggio:id/rotSmd" + String.valueOf(1), null, null));
        GBIM2 = (ImageView) findViewById(rsc.getIdentifier("pak.AndPiaggio:id/rotSmd" + String.valueOf(2), null, null));
        ArrowAnimator3(GBIM, -139, 430, true);
        ArrowAnimator3(GBIM2, -139, 360, true);

        GBIM = (ImageView) findViewById(rsc.getIdentifier("pak.AndPiaggio:id/rotSmbd" + String.valueOf(1), null, null));
        GBIM2 = (ImageView) findViewById(rsc.getIdentifier("pak.AndPiaggio:id/rotSmbd" + String.valueOf(2), null, null));
        ArrowAnimator4(GBIM, -139, 430, true);
        ArrowAnimator4(GBIM2, -139, 360, true);

        //IMAGE1
        containerHeight = GblPref.HCONTAINERBIG;
        ((ImageView) findViewById(rsc.getIdentifier("pak.AndPiaggio:id/imageView" + String.valueOf(1), null, null))).setImageBitmap(SetB(rsc.getIdentifier("pak.AndPiaggio:drawable/" + GblPref.ImBig1[SVEGLIA_GRANDE_SX - 1], null, null), containerHeight, containerHeight));

        //IMAGE2
        ((ImageView) findViewById(rsc.getIdentifier("pak.AndPiaggio:id/imageViewb" + String.valueOf(2), null, null))).setImageBitmap(SetB(rsc.getIdentifier("pak.AndPiaggio:drawable/" + GblPref.ImBig2[SVEGLIA_GRANDE_DX - 1], null, null), containerHeight, containerHeight));

        HGLOBAL = GblPref.HCONTAINERSMALL;


        ((ImageView) findViewById(rsc.getIdentifier("pak.AndPiaggio:id/imageViewSm" + String.valueOf(1), null, null))).setImageBitmap(SetB(rsc.getIdentifier("pak.AndPiaggio:drawable/" + ImgSm1[SVEGLIA_PICCOLA_SX - 1], null, null), containerHeight, containerHeight));

        ((ImageView) findViewById(rsc.getIdentifier("pak.AndPiaggio:id/imageViewSmb" + String.valueOf(2), null, null))).setImageBitmap(SetB(rsc.getIdentifier("pak.AndPiaggio:drawable/" + ImgSm2[SVEGLIA_PICCOLA_DX - 1], null, null), containerHeight, containerHeight));
        // All four Settings calls come after containerHeight is set, since every needle size and
        // margin inside them is derived from it.
        Settings(1, containerHeight);
        Settings(2, containerHeight);
        Settings(3, containerHeight);
        Settings(4, containerHeight);

        // ControlloSmall calls Settings(3) and Settings(4) once more at its end, so the small
        // gauges are set up twice here.
        ControlloSmall(1);
        ControlloSmall(2);

    }


    /**
     * Cases 1..4 load, into the current view, the big left, big right, small left or small right
     * needle, sized from hoghli, and send it to its zero; any other side value loads nothing. The
     * tail after the switch runs on every call and sets the text, font, size and top margin of the
     * unit labels from the current selections.
     */
    private void Settings(int side, int hoghli) {
        Bitmap bitmap, bitmap2, bitmap3;
        double hall = 0, hallW = 0;
        int difference = 0, difference2 = 0;
        int valueSp;
        Typeface tfc;
        ImageView Im;
        ViewGroup.MarginLayoutParams mpTop;
        int GBIMr = rsc.getIdentifier("pak.AndPiaggio:drawable/" + ImgArrow[0], null, null);
        int GBIMr1 = rsc.getIdentifier("pak.AndPiaggio:drawable/" + ImgArrow[1], null, null);
        switch (side) {

            case 1: // LOAD  ARROW 1
                IMARROWUP_SX = (ImageView) findViewById(rsc.getIdentifier("pak.AndPiaggio:id/rot" + String.valueOf(FLIPPER_UP_SX), null, null));
                bitmap = BitmapFactory.decodeResource(getResources(), GBIMr);
                // width keeping the arrow's aspect ratio
                hallW = bitmap.getWidth() * hoghli / bitmap.getHeight();
                hall = hoghli;
                // Both sides shrink to 80%. With a 60 by 300 drawable and hoghli 400, hallW = 60 *
                // 400 / 300 = 80 in integer arithmetic, so the needle is scaled to 64 by 320.
                difference = (int) (hallW - Math.round((float) (hallW / 100.0) * 20.0f));
                difference2 = (int) (hall - Math.round(hall / 100.0 * 20.0));

                bitmap2 = Bitmap.createScaledBitmap(bitmap, difference, difference2, true);
                HEIGHT_I = difference2;
                WIDTH_I = difference;
                // The decoded bitmap is recycled only if createScaledBitmap returned a different
                // object; recycling the returned one would break the image set below.
                if (bitmap2 != bitmap) bitmap.recycle();
                IMARROWUP_SX.setImageBitmap(bitmap2);

                // The g face (selection 6) has its zero in the middle, so its needle is not forced
                // to -137.
                if (SVEGLIA_GRANDE_SX != 6)
                    ArrowAnimator1(IMARROWUP_SX, -137, 10, true);
                break;

            case 2: // LOAD  ARROW 2
                IMARROWUP_DX = (ImageView) findViewById(rsc.getIdentifier("pak.AndPiaggio:id/rotb" + String.valueOf(FLIPPER_UP_DX), null, null));
                bitmap = BitmapFactory.decodeResource(getResources(), GBIMr);
                hallW = bitmap.getWidth() * hoghli / bitmap.getHeight();
                hall = hoghli;
                difference = (int) (hallW - Math.round((float) (hallW / 100.0) * 20.0f));
                difference2 = (int) (hall - Math.round(hall / 100.0 * 20.0));

                bitmap2 = Bitmap.createScaledBitmap(bitmap, difference, difference2, true);
                if (bitmap2 != bitmap) bitmap.recycle();

                IMARROWUP_DX.setImageBitmap(bitmap2);
                HEIGHT_I = difference2;
                WIDTH_I = difference;
                if (GblPref._debug) PLog.i("Bmp", "4");

                if (SVEGLIA_GRANDE_DX != 6)
                    ArrowAnimatorz(IMARROWUP_DX, -137, 10, true);
                break;

            case 3:// LOAD S ARROW SX SMALL

                tx = (TextView) findViewById(rsc.getIdentifier("pak.AndPiaggio:id/rotSmt" + String.valueOf(FLIPPER_UP_SX), null, null));
                mpTop = (ViewGroup.MarginLayoutParams) tx.getLayoutParams();
                // Text size is ceil(INCHS * 4) sp, for example 20 when INCHS is 5. The top margin
                // for hoghli 400 is round(400 - 72.7) = 327.
                valueSp = (int) Math.ceil(GblPref.INCHS * 4.0);
                hall = hoghli;
                mpTop.setMargins(0, (int) Math.round(hall - (hall / 5.5)), 0, 0);
                tfc = Typeface.createFromAsset(getAssets(), "serpentine-sans-bold-italic.ttf");
                tx.setTypeface(tfc);
                tx.setTextSize(valueSp);
                tx.setText("0.0");
                txVelMedSX = tx;
                Im = (ImageView) findViewById(rsc.getIdentifier("pak.AndPiaggio:id/rotSmd" + String.valueOf(FLIPPER_UP_SX), null, null));


                bitmap = BitmapFactory.decodeResource(getResources(), GBIMr1);
                hallW = bitmap.getWidth() * hoghli / bitmap.getHeight();

                // Width shrinks by (INCHS * 4 - 6) percent, 14% when INCHS is 5. Height is hall -
                // hall / (INCHS * 12 / 4.2): for 400 and INCHS 5 that is 400 - 28 = 372.
                difference = (int) (hallW - Math.round((float) (hallW / 100.0 * (GblPref.INCHS * 4.0 - 6.0))));

                Math.round((float) (hall / 100.0 * 9.0));

                difference2 = (int) (hall - hall / (GblPref.INCHS * 12.0 / 4.2));

                bitmap2 = Bitmap.createScaledBitmap(bitmap, difference, difference2, true);
                if (bitmap2 != bitmap) bitmap.recycle();
                Im.setImageBitmap(bitmap2);
                if (GblPref._debug) PLog.i("Bmp", "5");

                // The small needle is sent to 25, its zero, only when the gauge shows a needle,
                // that is, for any selection other than 1.
                if (SVEGLIA_PICCOLA_SX != 1)
                    ArrowAnimator3(Im, 25, 200, true);
                break;

            case 4:// SETTA L'ARROW DX SMALL
                tx = (TextView) findViewById(rsc.getIdentifier("pak.AndPiaggio:id/rotSmbt" + String.valueOf(FLIPPER_UP_DX), null, null));
                mpTop = (ViewGroup.MarginLayoutParams) tx.getLayoutParams();
                valueSp = (int) Math.ceil(GblPref.INCHS * 4.0);
                hall = hoghli;
                mpTop.setMargins(0, (int) Math.round(hall - (hall / 5.5)), 0, 0);
                tfc = Typeface.createFromAsset(getAssets(), "serpentine-sans-bold-italic.ttf");
                tx.setTypeface(tfc);
                tx.setTextSize(valueSp);
                tx.setText("0.0");
                txVelMedDX = tx;

                Im = (ImageView) findViewById(rsc.getIdentifier("pak.AndPiaggio:id/rotSmbd" + String.valueOf(FLIPPER_UP_DX), null, null));

                bitmap = BitmapFactory.decodeResource(getResources(), GBIMr1);
                hallW = bitmap.getWidth() * hoghli / bitmap.getHeight();
                if (GblPref._debug) PLog.i("HEI", String.valueOf(hoghli));

                difference = (int) (hallW - Math.round((float) (hallW / 100.0 * (GblPref.INCHS * 4.0 - 6.0))));

                Math.round((float) (GblPref.INCHS * (GblPref.INCHS * 4.0 - 6.6)));

                difference2 = (int) (hall - hall / (GblPref.INCHS * 12.0 / 4.2));

                bitmap3 = BitmapFactory.decodeResource(getResources(), GBIMr1);
                bitmap2 = Bitmap.createScaledBitmap(bitmap3, difference, difference2, true);
                if (bitmap2 != bitmap3) bitmap3.recycle();

                Im.setImageBitmap(bitmap2);
                if (GblPref._debug) PLog.i("Bmp", "6");


                // Same rule on the right: selection 1 shows text, so its needle is left alone.
                if (SVEGLIA_PICCOLA_DX != 1)
                    ArrowAnimator4(Im, 25, 200, true);
                break;

            default:
                break;
        }

        valueSp = (int) Math.ceil(GblPref.INCHS * 4.0);

        new TextView(this);
        int labelId = rsc.getIdentifier("pak.AndPiaggio:id/lbl" + String.valueOf(FLIPPER_UP_SX), null, null);
        // hoghli / 4 is integer division done before widening. For 400, hall is 100 and the big
        // labels' top margin is round(100 + 33.3) = 133.
        hall = hoghli / 4;
        double hall1 = hall + (hall / 3);
        int sx = (int) Math.round(hall1);

        // The left big label follows FLIPPER_UP_SX and the right one FLIPPER_UP_DX, so each text
        // lands on the view that side currently shows.
        TextView label = (TextView) findViewById(labelId);
        mpTop = (ViewGroup.MarginLayoutParams) label.getLayoutParams();
        mpTop.setMargins(0, sx, 0, 0);

        label.setText(lbGl[SVEGLIA_GRANDE_SX - 1]);
        tfc = Typeface.createFromAsset(getAssets(), "serpentine-sans-bold-italic.ttf");
        label.setTypeface(tfc);
        label.setTextSize(valueSp);

        labelId = rsc.getIdentifier("pak.AndPiaggio:id/lblb" + String.valueOf(FLIPPER_UP_DX), null, null);
        label = (TextView) findViewById(labelId);
        label.setText(lbGl[SVEGLIA_GRANDE_DX - 1]);
        tfc = Typeface.createFromAsset(getAssets(), "serpentine-sans-bold-italic.ttf");
        label.setTypeface(tfc);

        sx = (int) Math.round(hall1);
        label = (TextView) findViewById(labelId);
        mpTop = (ViewGroup.MarginLayoutParams) label.getLayoutParams();
        mpTop.setMargins(0, sx, 0, 0);
        label.setTextSize(valueSp);


        label = (TextView) findViewById(rsc.getIdentifier("pak.AndPiaggio:id/lblba" + String.valueOf(FLIPPER_UP_SX), null, null));
        // The small labels get a top margin of hoghli / 5, 80 for 400. The left one is picked by
        // FLIPPER_UP_SX and the right one by FLIPPER_UP_DX.
        sx = hoghli / 5;


        valueSp = (int) Math.ceil(GblPref.INCHS * 4.0);

        sx = (int) Math.round(sx);
        mpTop = (ViewGroup.MarginLayoutParams) label.getLayoutParams();
        mpTop.setMargins(0, sx, 0, 0);
        label.setText(lbSmGl[SVEGLIA_PICCOLA_SX - 1]);
        tfc = Typeface.createFromAsset(getAssets(), "serpentine-sans-bold-italic.ttf");
        label.setTypeface(tfc);
        label.setTextSize(valueSp);


        label = (TextView) findViewById(rsc.getIdentifier("pak.AndPiaggio:id/lblbc" + String.valueOf(FLIPPER_UP_DX), null, null));

        label.setText(lbSmGl[SVEGLIA_PICCOLA_DX - 1]);
        tfc = Typeface.createFromAsset(getAssets(), "serpentine-sans-bold-italic.ttf");
        label.setTypeface(tfc);


        sx = (int) Math.round(sx);
        mpTop = (ViewGroup.MarginLayoutParams) label.getLayoutParams();
        mpTop.setMargins(0, sx, 0, 0);
        label.setTextSize(valueSp);


    }

    /**
     * Decodes the resource with inSampleSize 1, so nothing is subsampled, then scales it to W wide
     * and H tall; note that the parameters take height before width. The unscaled bitmap is
     * recycled unless the scaler returned it unchanged.
     */
    private static Bitmap SetB(int Source, int H, int W) {
        BitmapFactory.Options o = new BitmapFactory.Options();
        o.inSampleSize = 1;

        Bitmap bitmap = BitmapFactory.decodeResource(ctx.getResources(), Source, o);

        Bitmap scaled = Bitmap.createScaledBitmap(bitmap, W, H, true);
        if (scaled != bitmap)
            bitmap.recycle();

        return scaled;
    }

    public void onAccuracyChanged(Sensor sensor, int accuracy) {
        if (GblPref._debug) PLog.d("", "onAccuracyChanged: " + sensor + ", accuracy: " + accuracy);
    }

    /**
     * Debug source of made-up arrow events, run on the UI thread every 500 ms. Every second tick
     * sends a 0. The other ticks send 1 while stopfrc is at most 80, 0 from 81 to 149 and 2 from
     * 150 to 200; from 201 they send 0 and start the cycle again at 1. stopfrc rises on every
     * tick, including the 0 ticks.
     */
    private Runnable TimerGb_UI = new Runnable() {
        @Override
        public void run() {
            try {
                stopfrc = stopfrc + 1;
                if (ON == 1) {
                    Dash_Activity.receivedArrow(0);

                    ON = 0;
                } else {
                    if (stopfrc > 80 && stopfrc <= 149) {
                        Dash_Activity.receivedArrow(0);
                        if (GblPref._debug) PLog.i("ARRI0", String.valueOf(0));
                    } else if (stopfrc > 149 && stopfrc <= 200) {
                        if (GblPref._debug) PLog.i("ARRI2", String.valueOf(2));
                        Dash_Activity.receivedArrow(2);
                    } else if (stopfrc > 200 && stopfrc <= 290) {
                        if (GblPref._debug) stopfrc = 1;
                        PLog.i("STOPFRC", String.valueOf(stopfrc));
                        Dash_Activity.receivedArrow(0);
                        stopfrc = 1;
                    } else {
                        PLog.i("ARRI1", String.valueOf(1));
                        Dash_Activity.receivedArrow(1);
                    }
                    PLog.i("ARRSTCOUNT", String.valueOf(stopfrc));
                    ON = 1;
                }

            } catch (Exception e) {
            }
        }
    };


    private void TimerTestMethod() {

        runOnUiThread(TimerGb_UI);

    }

    /**
     * Built once per instance; the first tick runs at once, and onStop cancels the timer.
     */
    private void TimerTest() {
        if (testT == null) {
            testT = new Timer();
            testT.schedule(new TimerTask() {

                @Override
                public void run() {

                    TimerTestMethod();

                }

            }, 0L, 500L);
        }
    }


    /**
     * false loads the two g-suffixed icon drawables, and true the two others, each scaled H15perc
     * tall and half as wide. Every call decodes fresh bitmaps, and it must run on the UI thread
     * because it sets view images.
     */
    public static void OnOffPneoLamp(boolean isimage2) {

        ImageView im = (ImageView) ctx.findViewById(R.id.slitsx);
        ImageView imbDX = (ImageView) ctx.findViewById(R.id.slitdx);
        if (!isimage2) {
            im.setImageBitmap(SetB(ctx.getResources().getIdentifier("pak.AndPiaggio:drawable/" + "icon_dash_sxg2x", null, null), H15perc, H15perc / 2));
            imbDX.setImageBitmap(SetB(ctx.getResources().getIdentifier("pak.AndPiaggio:drawable/" + "icon_dash_dxg2x", null, null), H15perc, H15perc / 2));

        } else {
            im.setImageBitmap(SetB(ctx.getResources().getIdentifier("pak.AndPiaggio:drawable/" + "icon_dash_sx2x", null, null), H15perc, H15perc / 2));
            imbDX.setImageBitmap(SetB(ctx.getResources().getIdentifier("pak.AndPiaggio:drawable/" + "icon_dash_dx2x", null, null), H15perc, H15perc / 2));

        }

    }

    /**
     * Draws the icons for the phase BlinkMethod has just set: GRAY true shows the lamp-off
     * drawables and false the lamp-on ones. Failures are swallowed.
     */
    private static Runnable TimerBlink_UI = new Runnable() {
        @Override
        public void run() {

            try {
                ImageView im = (ImageView) ctx.findViewById(R.id.slitsx);
                ImageView imbDX = (ImageView) ctx.findViewById(R.id.slitdx);
                if (GblPref._debug) PLog.i("TBLINKUI", "1");
                if (GRAY) {
                    im.setImageBitmap(SetB(ctx.getResources().getIdentifier("pak.AndPiaggio:drawable/" + "icon_dash_sxg2x", null, null), H15perc, H15perc / 2));
                    imbDX.setImageBitmap(SetB(ctx.getResources().getIdentifier("pak.AndPiaggio:drawable/" + "icon_dash_dxg2x", null, null), H15perc, H15perc / 2));
                } else {
                    im.setImageBitmap(SetB(ctx.getResources().getIdentifier("pak.AndPiaggio:drawable/" + "icon_dash_sx2x", null, null), H15perc, H15perc / 2));
                    imbDX.setImageBitmap(SetB(ctx.getResources().getIdentifier("pak.AndPiaggio:drawable/" + "icon_dash_dx2x", null, null), H15perc, H15perc / 2));
                }
            } catch (Exception est) {

            }
        }
    };


    /**
     * Puts the Root background back to rgb(229, 245, 249); StopTimerBlinkArr posts this.
     */
    private static Runnable TimerBlink_UIBlanc = new Runnable() {
        @Override
        public void run() {

            try {
                RelativeLayout root = (RelativeLayout) ctx.findViewById(R.id.Root);
                root.setBackgroundColor(Color.rgb(229, 245, 249));
            } catch (Exception est) {

            }
        }
    };

    /**
     * GRAYA false shows the base colour and true shows rgb(39, 161, 40), so the background
     * alternates every second while Timer_arr runs.
     */
    private static Runnable TimerBlink_UIarr = new Runnable() {
        @Override
        public void run() {

            try {
                RelativeLayout root = (RelativeLayout) ctx.findViewById(R.id.Root);
                if (!GRAYA) root.setBackgroundColor(Color.rgb(229, 245, 249));
                else root.setBackgroundColor(Color.rgb(39, 161, 40));

            } catch (Exception est) {

            }
        }
    };


    /**
     * The first tick runs at once and then one follows every second on the timer's thread; each
     * tick flips GRAY and posts the redraw.
     */
    public static void StartBlincTimer() {

        Timer_Blink = new Timer();
        PLog.i("TBLINK", "1");
        Timer_Blink.schedule(new TimerTask() {
            @Override
            public void run() {

                BlinkMethod();

            }

        }, (long) 0, (long) 1000);
    }

    /**
     * An empty fragment back stack closes the screen; otherwise Back only pops the top fragment
     * entry.
     */
    public void onBackPressed() {
        int count = this.getFragmentManager().getBackStackEntryCount();
        if (count == 0) {
            finish();
        } else {
            this.getFragmentManager().popBackStack();
        }

    }

    /**
     * Runs on the Timer_Blink thread. GRAY starts false, so the first tick shows the lamp-off
     * icons and the next the lamp-on ones.
     */
    private static void BlinkMethod() {
        if (GRAY) GRAY = false;
        else GRAY = true;
        ctx.runOnUiThread(TimerBlink_UI);
    }

    public static void StopTimerBlink() {

        if (Timer_Blink != null)
            Timer_Blink.cancel();

    }


    /**
     * Cancels any earlier Timer_arr before making a new one, so repeated starts leave a single
     * background blink running.
     */
    public static void StartBlincTimerArr() {

        if (GblPref._debug) PLog.i("ARRTNN", "STARTBLINK");

        if (Timer_arr != null)
            Timer_arr.cancel();

        Timer_arr = new Timer();
        Timer_arr.schedule(new TimerTask() {
            @Override
            public void run() {

                BlinkMethodarr();

            }

        }, (long) 0, (long) 1000);
    }


    /**
     * Cancels and replaces the counter. The first tick runs at once and raises COUNTSECPNEO from 1
     * to 2.
     */
    private void StartCouterPneo() {
        if (GblPref._debug) PLog.i("ARRTNN", "NULL");
        if (Timer_Count_Pneo != null)
            Timer_Count_Pneo.cancel();

        Timer_Count_Pneo = new Timer();
        Timer_Count_Pneo.schedule(new TimerTask() {
            @Override
            public void run() {

                CountPneoMethod();
            }

        }, (long) 0, (long) 1000);
    }

    /**
     * Stopping the counter also stops the icon blink, so releasing an icon ends both.
     */
    public void StopCouterPneo() {
        if (Timer_Count_Pneo != null)
            Timer_Count_Pneo.cancel();
        StopTimerBlink();

    }

    /**
     * Runs on the timer thread: the count is raised there, and TimerPneo_UIarr makes the decision
     * on the UI thread.
     */
    private void CountPneoMethod() {
        COUNTSECPNEO++;
        runOnUiThread(TimerPneo_UIarr);

    }

    private static void BlinkMethodarr() {

        if (GRAYA) GRAYA = false;
        else GRAYA = true;

        ctx.runOnUiThread(TimerBlink_UIarr);
    }


    /**
     * Cancels the background blink and the 20-second count, then restores the background on the UI
     * thread; ctx must already be set.
     */
    public static void StopTimerBlinkArr() {

        if (Timer_arr != null)
            Timer_arr.cancel();
        if (Timer_Count != null)
            Timer_Count.cancel();
        ctx.runOnUiThread(TimerBlink_UIBlanc);
    }

    /**
     * COUNTSEC is not reset here. From its first value of 1, the tick at 0 s makes it 2 and the
     * tick at 19 s makes it 21, which starts the background blink and ends the count.
     */
    public static void StartCountTimer() {
        if (Timer_Count != null)
            Timer_Count.cancel();

        Timer_Count = new Timer();
        Timer_Count.schedule(new TimerTask() {
            @Override
            public void run() {

                Timer_CountMethod();
            }

        }, (long) 0, (long) 1000);
    }

    /**
     * Hands the live values, as CTimers' filters leave them, to the four gauges every 100 ms. A
     * big needle turns from -137 (zero) over 274 degrees to its face's full scale, the g face
     * having its zero in the middle; a small needle from 25 (zero) to -25; a small gauge on
     * selection 1 shows its value as text.
     */
    private void StartGaugesTimer() {
        if (Timer_Gauges != null)
            Timer_Gauges.cancel();
        Timer_Gauges = new Timer();
        Timer_Gauges.schedule(new TimerTask() {
            @Override
            public void run() {
                // Runs on the timer thread: the values are computed here, and only the view work
                // is posted through ctx. The selections are read afresh on each tick, so a tap
                // changes the value source within 100 ms.
                ThreadUI_Big_Sx(BigAngle(SVEGLIA_GRANDE_SX), 30);
                ThreadUI_Big_Dx(BigAngle(SVEGLIA_GRANDE_DX), 30);
                if (SVEGLIA_PICCOLA_SX == 1) ThreadUI_Small_Sx_Tx(SmallValue(1), 30, true);
                else ThreadUI_Small_Sx(SmallAngle(SVEGLIA_PICCOLA_SX), 30, true);
                if (SVEGLIA_PICCOLA_DX == 1) ThreadUI_Small_Dx_Tx(SmallValue(1), 30, true);
                else ThreadUI_Small_Dx(SmallAngle(SVEGLIA_PICCOLA_DX), 30, true);
            }
        }, 0, 100);
    }

    /** Selections 1..7 as lbGl names them: Kgf, Km/h, Nm, Kw, RPM, g, Deg. */
    private static double BigAngle(int selection) {
        // Example: speed 100 on Km/h gives r = 0.5 and an angle of -137 + 137 = 0. RPM 12000 gives
        // r = 1.2 and 191.8, clamped to 137. Except for g, a negative value moves the needle like
        // its positive through Math.abs; g 0.5 gives 68.5, and -2 gives -274, clamped to -137. A
        // selection outside 1..7 throws.
        double[] value = {Filters.thrust_filter, Filters.speed_filter, Filters.torque_filter, Filters.potenza_filter,
                Filters.rpm_filter, Filters.acc_filter, Filters.rollio_filter};
        // The arrays are rebuilt on each call, so the COPPIA and POTENZA that onCreate sets for
        // the vehicle apply right away.
        double[] full = {200, 200, GblPref.COPPIA, GblPref.POTENZA, 10000, 1, 50};
        double r = value[selection - 1] / full[selection - 1];
        double angle = selection == 6 ? 137 * r : -137 + 274 * Math.abs(r);
        return Math.max(-137, Math.min(137, angle));
    }

    /** Selections 1..4 as ImgSm1 names them: average speed, average fuel, battery, fuel now. */
    private static double SmallValue(int selection) {
        // Values come in the same order as ImgSm1; a selection outside 1..4 throws
        // ArrayIndexOutOfBoundsException.
        double[] value = {Filters.speed_average_filter, Filters.fuelConsumption_lh_medio_filter, Filters.vBatt_filter,
                Filters.fuelConsumption_kml_filter};
        return value[selection - 1];
    }

    private static double SmallAngle(int selection) {
        // Maps 0 to 25 and full scale to -25. On selection 3, a value of 12 gives 25 - 50 * 12 /
        // 16 = -12.5; values below 0 or above full scale clamp to the ends.
        double[] full = {200, 40, 16, 40};
        return Math.max(-25, Math.min(25, 25 - 50 * SmallValue(selection) / full[selection - 1]));
    }

    /**
     * Runs on the Timer_Count thread. COUNTSEC goes back to 1 only after the blink starts, so the
     * next StartCountTimer counts a full 20 again.
     */
    private static void Timer_CountMethod() {
        COUNTSEC++;
        if (COUNTSEC > 20) {
            StartBlincTimerArr();
            if (Timer_Count != null)
                Timer_Count.cancel();
            COUNTSEC = 1;
        }

    }

    private Runnable TimerPneo_UIarr = new Runnable() {

        @Override
        public void run() {

            try {
                // On either icon, which resets the count to 1 on press, the first tick fires at
                // once and its value 2 switches the lamps back off. The ticks at about 1 s and 2 s
                // (values 3 and 4) run Slittamento(3). The tick at 3 s (value 5) only switches the
                // lamps off. The tick at 4 s (value 6) runs Slittamento(6) and stops the counter.
                // Releasing earlier cancels the counter, so none of the later steps run.
                if (COUNTSECPNEO > 2 && COUNTSECPNEO <= 4) {
                    StopTimerBlink();
                    Slittamento(3);
                    PLog.i("SLIT", "3");
                } else if (COUNTSECPNEO > 5) {

                    StopTimerBlink();
                    PLog.i("SLIT", "5");
                    Slittamento(6);
                    // StopCouterPneo also cancels this counter, so no more ticks arrive after the
                    // reset dialog appears.
                    StopCouterPneo();
                }
                else {
                    OnOffPneoLamp(false);
                }
            } catch (Exception est) {


            }
        }
    };

    /**
     * Keeps only the value. It drops the value while WORKING1 shows a left big animation still
     * running; otherwise it sets the flag and rotates IMARROWUP_SX over 30 ms. A dropped value is
     * not queued, because the next tick brings a fresh one.
     */
    private static class MyRunnableSX_Big implements Runnable {

        private final double x;

        MyRunnableSX_Big(double valore, int time, boolean mode) {

            x = valore;

        }


        @Override
        public void run() {

            if (!WORKING1) {
                WORKING1 = true;
                ArrowAnimator1(IMARROWUP_SX, x, 30, true);
            }
        }
    }

    /**
     * Right big needle, guarded by WORKING2 in the same way.
     */
    private static class MyRunnableDX_Big implements Runnable {

        private final double x;

        MyRunnableDX_Big(double valore, int time, boolean mode) {

            x = valore;

        }


        @Override
        public void run() {

            if (!WORKING2) {

                WORKING2 = true;
                ArrowAnimatorz(IMARROWUP_DX, x, 30, true);

            }
        }
    }

    private static class MyRunnableSX_Small_Tx implements Runnable {

        private final double x;

        MyRunnableSX_Small_Tx(double valore, int time, boolean mode) {

            x = valore;

        }


        @Override
        public void run() {


            // %.1f uses the default locale, so 12.345 shows as 12.3, or as 12,3 where a comma is
            // the decimal mark.
            txVelMedSX.setText(String.format("%.1f", x));
        }
    }

    private static class MyRunnableDX_Small_Tx implements Runnable {


        private final double x;


        MyRunnableDX_Small_Tx(double valore, int time, boolean mode) {

            x = valore;

        }


        @Override
        public void run() {


            // Writes to the right text view that Settings(4) last prepared.
            txVelMedDX.setText(String.format("%.1f", x));
        }
    }

    /**
     * Looks up the needle of the current left view on every run, so it follows flips. With
     * selection 1 no animation starts, and WORKING3 stays set until some ArrowAnimator3 animation
     * ends.
     */
    private static class MyRunnableSX_Small implements Runnable {
        private final double x;

        MyRunnableSX_Small(double valore, int time, boolean mode) {
            x = valore;

        }

        @Override
        public void run() {

            if (!WORKING3) {
                WORKING3 = true;
                if (SVEGLIA_PICCOLA_SX != 1) {
                    int GBIMr = ctx.getResources().getIdentifier("pak.AndPiaggio:id/rotSmd" + String.valueOf(FLIPPER_UP_SX), null, null);
                    ImageView im2 = (ImageView) ctx.findViewById(GBIMr);
                    ArrowAnimator3(im2, x, 30, true);
                }
            }
        }
    }

    /**
     * Right small needle, guarded by WORKING4 and looked up by FLIPPER_UP_DX on every run.
     */
    private static class MyRunnableDX_Small implements Runnable {
        private final double x;

        MyRunnableDX_Small(double valore, int time, boolean mode) {
            x = valore;

        }

        @Override
        public void run() {
            if (!WORKING4) {
                WORKING4 = true;
                if (SVEGLIA_PICCOLA_DX != 1) {
                    int GBIMr = ctx.getResources().getIdentifier("pak.AndPiaggio:id/rotSmbd" + String.valueOf(FLIPPER_UP_DX), null, null);
                    ImageView im2 = (ImageView) ctx.findViewById(GBIMr);
                    ArrowAnimator4(im2, x, 30, true);
                }
            }
        }
    }


    /**
     * Ignored unless GblPref.ARROWCHECK is set. A value of 1 or 2 counts a left or right event,
     * records which came last and sets COUNTZERO back to 0. A value of 0 counts only after a 1 or
     * 2 has been seen, and any other value does nothing. For example, 1, 0, 0 leaves COUNTSX at 1,
     * FLAGSX true and COUNTZERO at 2.
     */
    public static void receivedArrow(int value) {

        if (GblPref.ARROWCHECK) {
            if (value == 1) {
                COUNTZERO = 0;
                COUNTSX++;
                FLAGSX = true;
                FLAGDX = false;
                if (GblPref._debug) PLog.i("ARR1", String.valueOf(value));
            } else if (value == 2) {
                COUNTZERO = 0;
                if (GblPref._debug) PLog.i("ARR2", String.valueOf(value));
                COUNTDX++;
                FLAGSX = false;
                FLAGDX = true;
            } else if (value == 0) {
                if (FLAGSX) {
                    COUNTZERO++;
                    if (GblPref._debug) PLog.i("ARRCSX", String.valueOf(COUNTZERO));
                } else if (FLAGDX) {
                    COUNTZERO++;
                    if (GblPref._debug) PLog.i("ARRCDX", String.valueOf(COUNTZERO));
                }
            }
        }
    }

}
