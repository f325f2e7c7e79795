/*
 * Shows the dashboard pages in a grid of two-cell rows, with a shift light and a blinking bar
 * above them. onCreateView builds one cell per page class and adds the pages as child fragments.
 * While resumed, the fragment is registered with GblPref.Tmr, and a 100 ms loop on the main thread
 * copies each page's value from FRAGMENTS_VALUES into it and updates the shift light. BlinkFrec
 * may be called from other threads; it drives the bar through runnables on the same main-thread
 * handler, so all view changes happen on the UI thread.
 */
package com.welvara.multimediaplatform.v2.guzzi;

import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.welvara.multimediaplatform.GblPref;
import com.welvara.multimediaplatform.R;
import com.welvara.multimediaplatform.v2.dash.AccFragment;
import com.welvara.multimediaplatform.v2.dash.BaseFragment;
import com.welvara.multimediaplatform.v2.dash.BatteryFragment;
import com.welvara.multimediaplatform.v2.dash.EcoRideFragment;
import com.welvara.multimediaplatform.v2.dash.FuelAvgFragment;
import com.welvara.multimediaplatform.v2.dash.FuelInstFragment;
import com.welvara.multimediaplatform.v2.dash.GearFragment;
import com.welvara.multimediaplatform.v2.dash.PowerFragment;
import com.welvara.multimediaplatform.v2.dash.RPMFragment;
import com.welvara.multimediaplatform.v2.dash.RollFragment;
import com.welvara.multimediaplatform.v2.dash.SlipFragment;
import com.welvara.multimediaplatform.v2.dash.SpeedAvgFragment;
import com.welvara.multimediaplatform.v2.dash.SpeedFragment;
import com.welvara.multimediaplatform.v2.dash.ThrustFragment;
import com.welvara.multimediaplatform.v2.dash.TorqueFragment;
import com.welvara.multimediaplatform.v2.dash.WaterTempFragment;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The dashboard of MainActivity: the v2/dash pages, two a row, with the shift light and the
 * blinking bar on top. It registers itself with GblPref.Tmr, whose timers store the values in
 * FRAGMENTS_VALUES; they are shown every 100 ms.
 */
public class DashFragment extends Fragment {

    /**
     * The order here is the only index: position i gives cell id i + 1, the units entry units[i],
     * the slot pages[i] and the key the injector reads for that page.
     */
    private static final List<Class<? extends BaseFragment>> FRAGMENTS = Arrays.asList(
            SpeedFragment.class, RPMFragment.class, GearFragment.class, RollFragment.class,
            TorqueFragment.class, PowerFragment.class, ThrustFragment.class, FuelInstFragment.class,
            FuelAvgFragment.class, SpeedAvgFragment.class, BatteryFragment.class, WaterTempFragment.class,
            SlipFragment.class, AccFragment.class, EcoRideFragment.class);

    /** Written by the CTimers threads, read here on the UI thread. */
    public static final Map<Class<? extends BaseFragment>, Float> FRAGMENTS_VALUES = new ConcurrentHashMap<>();

    static {
        // Every page class gets an entry up front, so each page shows 0 until a timer writes its
        // first value.
        for (Class<? extends BaseFragment> c : FRAGMENTS)
            FRAGMENTS_VALUES.put(c, 0f);
    }

    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Filled in onCreateView, in the same order as FRAGMENTS.
     */
    private final BaseFragment[] pages = new BaseFragment[FRAGMENTS.size()];
    private View shiftLight, blinkBar;
    /**
     * stopBlink starts true, so the bar stays still until BlinkFrec(true); shiftOn flips on every
     * 100 ms tick.
     */
    private boolean stopBlink = true, shiftOn;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.core_fragment_dash, container, false);
        shiftLight = root.findViewById(R.id.core_shift_light);
        blinkBar = root.findViewById(R.id.core_blink_bar);
        LinearLayout grid = (LinearLayout) root.findViewById(R.id.core_dash_pages);
        // Indexed by page position, so the chosen array needs at least one entry per class in
        // FRAGMENTS.
        String[] units = getResources().getStringArray(GblPref.UNITMEASURE ? R.array.core_dash_units_imperial : R.array.core_dash_units);

        FragmentTransaction ft = getChildFragmentManager().beginTransaction();
        LinearLayout row = null;
        for (int i = 0; i < FRAGMENTS.size(); i++) {
            if (i % 2 == 0) {
                row = new LinearLayout(getActivity());
                // A new row starts at each even index, and each row is 180 dp tall in pixels; at
                // density 2.0 that is 360 px.
                grid.addView(row, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                        (int) (180 * getResources().getDisplayMetrics().density)));
            }
            FrameLayout cell = new FrameLayout(getActivity());
            // Ids run from 1 to 15, so no cell gets 0, which FragmentTransaction.add takes to mean
            // no container.
            cell.setId(i + 1);
            row.addView(cell, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1));
            // After a recreation, the child manager has already restored a page into the cell with
            // this id, so that page is reused instead of adding a second one.
            pages[i] = (BaseFragment) getChildFragmentManager().findFragmentById(cell.getId());
            if (pages[i] != null)
                continue;
            try {
                // Each page class needs a public no-argument constructor; if it has none, creating
                // the view fails with a RuntimeException.
                pages[i] = FRAGMENTS.get(i).newInstance();
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
            Bundle args = new Bundle();
            args.putString("units", units[i]);
            pages[i].setArguments(args);
            ft.add(cell.getId(), pages[i]);
        }
        // One transaction adds all new pages, and commit runs it later on the main thread, so the
        // pages are not resumed yet when this returns.
        ft.commit();
        return root;
    }

    @Override
    public void onResume() {
        super.onResume();
        GblPref.ACTIVITY_CALLER = 1;
        // Lets the timers reach this fragment, for example to call BlinkFrec, only while it is in
        // front.
        if (GblPref.Tmr != null)
            GblPref.Tmr.setDash(this);
        // Starts the refresh loop; valuesInjector posts itself again every 100 ms.
        handler.post(valuesInjector);
    }

    @Override
    public void onPause() {
        super.onPause();
        if (GblPref.Tmr != null)
            GblPref.Tmr.setDash(null);
        // Removes every pending runnable on this handler, which stops the refresh loop and any
        // blink cycle; the bar keeps its current colour.
        handler.removeCallbacksAndMessages(null);
    }

    private final Runnable valuesInjector = new Runnable() {
        @Override
        public void run() {
            for (int i = 0; i < pages.length; i++)
                // a page takes values only once resumed (its views are bound in onResume)
                if (pages[i] != null && pages[i].isResumed())
                    pages[i].onValueChanged(FRAGMENTS_VALUES.get(FRAGMENTS.get(i)));
            // The shift light (GEAR_LIGHT below 0 is OFF) brightens up to GEAR_LIGHT rpm and
            // flashes above it.
            shiftOn = !shiftOn;
            // With blinking on, the alpha flips with shiftOn on each tick, so the light is on for
            // 100 ms and off for 100 ms.
            if (GblPref.GEAR_LIGHT < 0)
                shiftLight.setAlpha(0);
            else if (GblPref.GEAR_LIGHT_BLINK)
                shiftLight.setAlpha(shiftOn ? 1 : 0);
            else
                shiftLight.setAlpha((float) GblPref.GEAR_LIGHT_ALPHA);
            // Schedules the next tick until onPause removes it.
            handler.postDelayed(this, 100);
        }
    };

    /**
     * true starts a 500 ms green/grey alternation of the bar; false lets the current cycle end on
     * grey. Called from the timer threads.
     */
    public void BlinkFrec(boolean states) {
        // Set before the post, so blinkGrey reads the new value when it next runs.
        stopBlink = !states;
        if (states)
            handler.post(blinkGreen);
    }

    private final Runnable blinkGreen = new Runnable() {
        @Override
        public void run() {
            // Clearing both pending steps first means repeated BlinkFrec(true) calls restart a
            // single cycle instead of running two interleaved cycles.
            handler.removeCallbacks(blinkGreen);
            handler.removeCallbacks(blinkGrey);
            blinkBar.setBackgroundColor(Color.GREEN);
            handler.postDelayed(blinkGrey, 500);
        }
    };

    private final Runnable blinkGrey = new Runnable() {
        @Override
        public void run() {
            blinkBar.setBackgroundColor(Color.DKGRAY);
            // Green for 500 ms, then grey for 500 ms, gives a 1 s period; when stopBlink is set,
            // the cycle ends here on grey.
            if (!stopBlink)
                handler.postDelayed(blinkGreen, 500);
        }
    };
}
