/*
 * Shows a looping pager of fourteen gauge pages, a strip of titles that scrolls in step with it,
 * four tappable corner readouts, and overlay lamps driven by shared global state. Two handler
 * loops feed the latest numbers from FRAGMENTS_VALUES into onValueChanged, which updates the page
 * on screen and any corner showing that metric. A 30 ms Timer runs asr_fcn off the main thread. It
 * reads GblPref.Bd.Filter, posts view changes back with runOnUiThread, and starts or stops the ASR
 * and roll-lock blink timers. onCreate must build the title, unit and lookup tables before the
 * pager, strip and corners are set up, since all three read them.
 */
package com.welvara.multimediaplatform.v2;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.AnimationDrawable;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.SlowViewPager;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.androidquery.AQuery;
import com.imbryk.viewPager.LoopViewPager;
import com.welvara.multimediaplatform.GblPref;
import com.welvara.multimediaplatform.PLog;
import com.welvara.multimediaplatform.R;
import com.welvara.multimediaplatform.Utils.Utils;
import com.welvara.multimediaplatform.v2.dash.AccFragment;
import com.welvara.multimediaplatform.v2.dash.BaseFragment;
import com.welvara.multimediaplatform.v2.dash.BatteryFragment;
import com.welvara.multimediaplatform.v2.dash.EcoRideFragment;
import com.welvara.multimediaplatform.v2.dash.FuelAvgFragment;
import com.welvara.multimediaplatform.v2.dash.FuelInstFragment;
import com.welvara.multimediaplatform.v2.dash.PowerFragment;
import com.welvara.multimediaplatform.v2.dash.RPMFragment;
import com.welvara.multimediaplatform.v2.dash.RollFragment;
import com.welvara.multimediaplatform.v2.dash.SlipFragment;
import com.welvara.multimediaplatform.v2.dash.SpeedAvgFragment;
import com.welvara.multimediaplatform.v2.dash.SpeedFragment;
import com.welvara.multimediaplatform.v2.dash.ThrustFragment;
import com.welvara.multimediaplatform.v2.dash.TorqueFragment;
import com.welvara.multimediaplatform.v2.dash.WaterTempFragment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

public class DashboardActivity extends BaseActivity {

    /**
     * Also multiplies the strip width in initTitlesPager, whose starting scroll puts the middle
     * copy's first title in the centre cell.
     */
    private static final int TITLES_BLOCKS = 10;

    /**
     * Pixel size of the background logo, used only for its width-to-height ratio when
     * initVelAndRoll sizes the side labels.
     */
    private static final float BG_LOGO_W = 668;
    private static final float BG_LOGO_H = 634;

    /**
     * Rebuilt from string resources in each onCreate and read by the static adapter, so its order
     * must match FRAGMENTS index for index; it holds one more entry than FRAGMENTS, which only the
     * corners can select.
     */
    private static List<String> TITLES;
    private static List<String> UNITS;

    /**
     * Page order of the dashboard: index i pairs with TITLES.get(i) and UNITS.get(i), and
     * goToFragment turns a class into a page step by its position here.
     */
    private static final List<Class<? extends BaseFragment>> FRAGMENTS = new ArrayList<Class<? extends BaseFragment>>(){{
        add(EcoRideFragment.class);
        add(SlipFragment.class);
        add(RollFragment.class);
        add(AccFragment.class);
        add(FuelInstFragment.class);
        add(FuelAvgFragment.class);
        add(BatteryFragment.class);
        add(WaterTempFragment.class);
        add(SpeedFragment.class);
        add(SpeedAvgFragment.class);
        add(RPMFragment.class);
        add(TorqueFragment.class);
        add(ThrustFragment.class);
        add(PowerFragment.class);
    }};

    /**
     * Latest reading per gauge class, starting at 0 for each; in this class it is only read, by
     * the two injector loops on every tick.
     */
    public static final Map<Class<? extends BaseFragment>, Float> FRAGMENTS_VALUES = new HashMap<Class<? extends BaseFragment>, Float>(){{
        for (int i = 0; i < FRAGMENTS.size(); i++) {
            put(FRAGMENTS.get(i), 0f);
        }
    }};

    private Map<String, String> TITLES_TO_UNITS;
    /**
     * Lets onValueChanged find the corners whose tag holds the title of the gauge being updated.
     */
    private static Map<Class<? extends BaseFragment>, String> FRAGMENTS_TO_TITLES;

    /**
     * Order is top-left, top-right, bottom-left, bottom-right; corner i shows TITLES.get(i) until
     * a saved choice exists.
     */
    private static int[] CORNERS_RES_IDS = { R.id.ll_top_left, R.id.ll_top_right, R.id.ll_bottom_left, R.id.ll_bottom_right };
    /**
     * SharedPreferences file holding each corner's chosen title under a key built from the
     * corner's resource id number.
     */
    private static final String PREF_CORNERS = "corners";

    private RelativeLayout rl_blinking,sfondo_asr;
    private Button bn_start,bn_stop;

    public RelativeLayout rl_main_dash;
     protected boolean blink, hasBlink, stopBlink;
    private Animation animBlink;
    int longSide;
    private LinearLayout titlesPager;
    private ScrollView titlesPagerContainer;
    private int currentTitlesPagerPosition = 0;
    /**
     * Cumulative page offset since the strip was centred; onGoToPage scrolls the title row by this
     * many cells, and onRestoreInstanceState resets it to 0 together with the pager.
     */
    private int deltas = 0;
    /**
     * Number of pages, the smaller of FRAGMENTS and TITLES sizes (14); the adapter, the loop
     * position mapping and the title wrap in onPageSelected all use it.
     */
    private static int COUNT;
    private ImageView ivBgLogo, ivSlideIndicator;
    protected boolean blinking;
    private DashPagerAdapter dashPagerAdapter;
    private LoopViewPager dashPager;
    private AnimationDrawable drawable;
    private boolean BlinkStatus;
    /**
     * Blink timer for the ASR overlay, created by asr_fcn in ASR_state 2 and cancelled when the
     * state becomes 0 or 1.
     */
    private Timer asr_timer;

    /**
     * Polls asr_fcn every 30 ms from its own thread; cancelled in onDestroy.
     */
    private Timer asrTimer = new Timer();

    /**
     * iv_velocity is enabled while speed exceeds this; starts from the global setting and can be
     * changed with setSpeedLimit.
     */
    private float speedLimit = (float) GblPref.SPEED;

    /**
     * The roll lamp is driven only while this is below 40; see onValueChanged.
     */
    private float rollLimit = (float) GblPref.GRAVI;

    private ValuesInjector valuesInjector = new ValuesInjector();

    private ValuesInjectorFast valuesInjectorFast = new ValuesInjectorFast();

    @Override
    public void onStart() {
        super.onStart();
        // True only between onStart and onStop, that is while the dashboard is visible.
        GblPref.DashActive = true;
    }

    @Override
    public void onStop() {
        super.onStop();
        GblPref.DashActive = false;
    }

    @Override
    public void onDestroy() {
        // Stops future asr_fcn polls, which are what create the blink timers cancelled below.
        asrTimer.cancel();
        // Read once into a local because the polling thread may set the field to null between the
        // check and the cancel.
        Timer blinkTimer = asr_timer;
        if (blinkTimer != null)
            blinkTimer.cancel();
        // lock_timer is also created and cleared from the timer thread and from UI runnables, all
        // under this same lock.
        synchronized (this) {
            if (lock_timer != null) {
                lock_timer.cancel();
                lock_timer = null;
            }
        }
        super.onDestroy();
    }

    @Override
    protected int getContentView() {
        return R.layout.activity_dashboard;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Fifteen titles; the last has no page in FRAGMENTS and no entry in UNITS, so it appears
        // only as a corner choice.
        TITLES = Arrays.asList(getResources().getString(R.string.label_eco_ride), getResources().getString(R.string.label_slip), getResources().getString(R.string.label_roll), getResources().getString(R.string.label_acc),
                getResources().getString(R.string.label_fuel_inst), getResources().getString(R.string.label_fuel_avg), getResources().getString(R.string.label_battery), getResources().getString(R.string.label_water_temp), getResources().getString(R.string.label_speed), getResources().getString(R.string.label_speed_avg),
                getResources().getString(R.string.label_rpm),getResources().getString(R.string.label_torque), getResources().getString(R.string.label_thrust), getResources().getString(R.string.label_power), getResources().getString(R.string.label_traclevel));
        // Units text follows the flag at creation time; onValueChanged converts the numbers by
        // reading the same flag on each update.
        if (GblPref.UNITMEASURE){
            UNITS = Arrays.asList("%", "%", "deg.", "g", "mpg", "mpg", "V", "F", "mph", "mph", "x1000", "Nm" , "kgf", "kW");
        } else {
            UNITS = Arrays.asList("%", "%", "deg.", "g", "km/l", "km/l", "V", "C", "km/h", "km/h", "x1000", "Nm", "kgf", "kW");
        }
        TITLES_TO_UNITS = new HashMap<String, String>(){{
            // titles without a matching unit are left unmapped
            for (int i = 0; i < Math.min(TITLES.size(), UNITS.size()); i++) {
                put(TITLES.get(i), UNITS.get(i));
            }
        }};
        // Only the first FRAGMENTS.size() titles get a class, so the extra last title is never
        // matched in onValueChanged.
        FRAGMENTS_TO_TITLES = new HashMap<Class<? extends BaseFragment>, String>(){{
            for(int i=0;i<FRAGMENTS.size();i++)
            put(FRAGMENTS.get(i),TITLES.get(i));
        }};
        // 14 with the lists above, so the pager and the title row cover exactly the gauge pages.
        COUNT = Math.min(FRAGMENTS.size(), TITLES.size());

        mContextDash = this;
        rl_main_dash = (RelativeLayout) findViewById(R.id.rl_main_dash);
        rl_blinking = (RelativeLayout) findViewById(R.id.rl_blinking);

        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
        // One third of this length is the width of a title cell and of each scroll step of the
        // title row.
        longSide = Math.max(metrics.heightPixels, metrics.widthPixels);

        // goToFragment at the end of onCreate needs the pager and the strip, and initCorners reads
        // TITLES_TO_UNITS.
        initDashPager();
        initTitlesPager();
        initCorners();
        initVelAndRoll();
        GblPref.ACTIVITY_CALLER = 1;

        // AQuery calls these handlers by name through reflection, so they must stay public, take a
        // View and keep these names.
        $.id(R.id.v_left).clicked(this, "onLeftPressed");
        $.id(R.id.v_right).clicked(this, "onRightPressed");
        sfondo_asr= (RelativeLayout) findViewById(R.id.layout_asr_indicator);
        sfondo_asr.setVisibility(View.INVISIBLE);
        // For the listed vehicle codes no polling starts, so the ASR overlay stays hidden and the
        // roll-lock and slide indicators are not updated.
        if(GblPref.vehicleSelected!=11 && GblPref.vehicleSelected!=12
                && GblPref.vehicleSelected!=31 && GblPref.vehicleSelected!=32
                && GblPref.vehicleSelected!=41 && GblPref.vehicleSelected!=311
                && GblPref.vehicleSelected!=511) {
            asrTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    asr_fcn();
                }

            }, 0, 30);
        }
        // Starts the value loops; each reposts itself, every 100 ms and every 25 ms.
        handler.post(valuesInjector);
        handler.post(valuesInjectorFast);

        // Opens on the page named by the intent's "fragment" extra, the same key
        // onSaveInstanceState writes; a missing extra leaves the first page.
        goToFragment((Class<? extends BaseFragment>) getIntent().getSerializableExtra("fragment"));

        // Consumes touches on this view while GblPref.ENABLE is false; when it is true the
        // listener returns false and the touch is handled as usual.
        findViewById(R.id.disable_touch).setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return !GblPref.ENABLE;
            }
        });

    }

    /**
     * Steps by the class's index in FRAGMENTS, a relative move, so it lands on that page only when
     * the pager is at item 0 with deltas at 0; SpeedFragment is index 8 and gives onGoToPage(8). A
     * class not in FRAGMENTS does nothing.
     */
    private void goToFragment(Class<? extends BaseFragment> cls) {
        if (cls == null)
        return;

        int index = 0;
        for (Class mCls : FRAGMENTS) {
            if (mCls == cls)
                onGoToPage(index);

            index++;
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Saves the class of the page on screen so the activity can reopen on it; nothing is saved
        // if the adapter has no fragment recorded for that item.
        if (dashPagerAdapter != null && dashPager != null) {
            Fragment current = dashPagerAdapter.getFragment(dashPager.getCurrentItem());
            if (current != null)
                outState.putSerializable("fragment", current.getClass());
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);

        // Resets the relative position and the pager so the index step in goToFragment lands on
        // the saved page.
        deltas = 0;
        dashPager.setCurrentItem(0, false);
        goToFragment((Class<? extends BaseFragment>) savedInstanceState.getSerializable("fragment"));
    }

    @Override
    protected void onResume(){
        super.onResume();
    }

    /**
     * true starts the green and grey cycle at 500 ms per colour; false sets stopBlink, so the grey
     * step stops reposting and the bar ends dark gray.
     */
    public void BlinkFrec(boolean states){

        if(!states){
            hasBlink = false;
            stopBlink=true;
        }
        if(states){
            stopBlink=false;
            handler.post(blinkingRunnableGreen);
        }

    }

    private void initVelAndRoll(){
        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
        int longSide = Math.max(metrics.heightPixels, metrics.widthPixels);
        // Space left beside the logo when it is scaled to the short side, split between both
        // sides; 1280x800 gives (1280 - 800/634*668)/2 = (1280 - 842.9)/2, about 218 px.
        int width = (int) ((longSide - Math.min(metrics.heightPixels, metrics.widthPixels) / BG_LOGO_H * BG_LOGO_W) / 2.0F);

        byId(R.id.tv_velocity).getLayoutParams().width = width;
        byId(R.id.tv_roll).getLayoutParams().width = width;
        // The lamps start disabled; onValueChanged enables them once the limits are exceeded.
        byId(R.id.iv_velocity).setEnabled(false);
        byId(R.id.iv_roll).setEnabled(false);
    }

    private void initTitlesPager() {
        titlesPagerContainer = (ScrollView) byId(R.id.pc_titles);
        titlesPager = (LinearLayout) byId(R.id.lvp_titles);

        // Ten copies of the title row make the strip long enough to scroll either way from its
        // middle. A row holds the COUNT titles that have a page, as the strip's width reckons.
        for (int j = 0; j < TITLES_BLOCKS; j++) {
            for (String title : TITLES.subList(0, COUNT)) {
                LayoutInflater inflater = getLayoutInflater();

                View ll = inflater.inflate(R.layout.fragment_dash_title, null);
                TextView subtitleTextView = (TextView) byId(ll, android.R.id.title);
                subtitleTextView.setText(title);

                ViewGroup.LayoutParams layoutParams = subtitleTextView.getLayoutParams();
                // A cell is a third of the long side, so three titles fill the screen and the
                // middle one belongs to the current page.
                layoutParams.width = longSide / 3;
                subtitleTextView.setLayoutParams(layoutParams);

                titlesPager.addView(ll);
            }
        }

        final ViewGroup.LayoutParams lp = titlesPager.getLayoutParams();
        // With a long side of 1280, a cell is 426 px and the strip is 426 * 10 * 14 = 59640 px.
        lp.width = (longSide / 3) * TITLES_BLOCKS * COUNT;
        titlesPager.setLayoutParams(lp);

        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // Half the strip minus one cell: 29820 - 426 = 29394 puts cell 69 at the left
                // edge, so cell 70, the first title of the sixth copy (70 mod 14 = 0), sits in the
                // centre.
                currentTitlesPagerPosition = lp.width / 2 - (longSide / 3);
                titlesPagerContainer.scrollTo(currentTitlesPagerPosition, 0);
                onPageSelected(0);
            }
        }, 500);
    }

    private void onPageSelected(final int position) {
        // Wraps any offset into 0..COUNT-1; Java's % keeps the sign, so -1 stays -1 here and
        // becomes 13 below.
        int pos = position % COUNT;
        if (pos < 0)
            pos += COUNT;
        final int pos2 = pos;

        final ViewGroup root = (ViewGroup) byId(R.id.lvp_titles);
        for (int j = 0; j < root.getChildCount(); j++) {
            final TextView subtitleTextView = (TextView) byId(root.getChildAt(j), android.R.id.title);
            // Matches on the text, so every copy of the title in all ten rows turns blue and all
            // other cells turn gray.
            final int textColor = subtitleTextView.getText().toString().equalsIgnoreCase(TITLES.get(pos2)) ?
                    R.color.blue :
                    R.color.gray;
            subtitleTextView.setTextColor(getResources().getColor(textColor));
        }
    }

    private void initDashPager() {
        dashPager = (LoopViewPager) byId(R.id.lvp_dash);
        dashPagerAdapter = new DashPagerAdapter(getSupportFragmentManager());
        dashPager.setAdapter(dashPagerAdapter);
    }

    private final Runnable blinkingRunnableGreen = new Runnable(){
        @Override
        public void run(){
            // hasBlink is true while the bar is green; the grey step follows after 500 ms.
            hasBlink = true;
            rl_blinking.setBackgroundColor(Color.GREEN);
            handler.postDelayed(blinkingRunnableGrey, 500);
        }
    };

    private final Runnable blinkingRunnableGrey = new Runnable(){
        @Override
        public void run(){
            rl_blinking.setBackgroundColor(getResources().getColor(R.color.dark_gray));
            // Reposts green only while blinking is wanted; once stopBlink is set the chain ends on
            // gray.
            if(!stopBlink){
                hasBlink = false;
                handler.postDelayed(blinkingRunnableGreen, 500);
            }
        }
    };

    private void initCorners() {
        for (int i = 0; i < CORNERS_RES_IDS.length; i++) {
            int id = CORNERS_RES_IDS[i];
            final SharedPreferences editor = getSharedPreferences(PREF_CORNERS, MODE_PRIVATE);
            // A saved title wins, otherwise the corner gets the first four gauges in order. The
            // title is stored as the view's tag, which onCornerPressed and onValueChanged read.
            String cornerTitle = editor.getString("corner_title_" + id, TITLES.get(i));
            setCornerValues(id, TITLES_TO_UNITS.get(cornerTitle), "0.0", cornerTitle);
            $.id(id).tag(cornerTitle);
            $.id(id).clicked(this, "onCornerPressed");
        }
    }

    public void onCornerPressed(View v) {
        int id = v.getId();
        String curTitle = (String) v.getTag();

        // Candidates are all titles, including the one without a page, minus those shown in the
        // other three corners, so no two corners show the same title.
        List<String> availableTiles = new ArrayList<String>(TITLES);
        for (int cornerId : CORNERS_RES_IDS) {
            if (cornerId != id) {
                availableTiles.remove((String) byId(cornerId).getTag());
            }
        }

        // Clears units and title and shows zero until the new metric's next update arrives.
        setCornerValues(id, "", getResources().getString(R.string.zero), "");

        String newTitle = null;
        int i = 0;
        boolean found = false;
        // Stops just past the current title, leaving i at its index plus one: with [A, B, C] and
        // current B, i is 2 and C comes next. For the last title, or one not in the list, i equals
        // the size and wraps to 0.
        for (Iterator<String> iterator = availableTiles.iterator(); iterator.hasNext() && !found;) {
            found = iterator.next().equals(curTitle);
            i++;
        }
        if (i == availableTiles.size())
            i = 0;

        newTitle = availableTiles.get(i);
        final SharedPreferences prefs = getSharedPreferences(PREF_CORNERS, MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();

        try {
            editor.putString("corner_title_" + id, newTitle);
        } catch(Exception e) {
        } finally {
            if (editor != null) {
                // commit writes synchronously, so the choice is stored before this handler
                // returns.
                editor.commit();
            }
        }

        // A title with no unit gives null here, so the units field keeps the empty text set above.
        setCornerValues(id, TITLES_TO_UNITS.get(newTitle), null, newTitle);
        $.id(id).tag(newTitle);
    }

    /**
     * A null argument leaves that field unchanged, letting onValueChanged update only the number.
     */
    private void setCornerValues(int id, String units, String value, String title) {
        View cornerView = byId(id);

        TextView tvUnits = (TextView) byId(cornerView, android.R.id.text1);
        TextView tvValue = (TextView) byId(cornerView, android.R.id.text2);
        TextView tvTitle = (TextView) byId(cornerView, android.R.id.title);

        if (units != null)
            tvUnits.setText(units);

        if (value != null)
            tvValue.setText(value);

        if (title != null)
            tvTitle.setText(title);
    }

    /**
     * Static, so it reads the static tables rather than the activity; pageReferenceMap keeps the
     * fragment for each real page index for getFragment.
     */
    private static class DashPagerAdapter extends FragmentStatePagerAdapter {
        private Map<Integer, Fragment> pageReferenceMap = new HashMap<Integer, Fragment>();

        public DashPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int i) {
            // Maps the pager's position to a real index in 0..COUNT-1 before picking the class,
            // title and units.
            i = LoopViewPager.toRealPosition(i, COUNT);

            Fragment fragment;
            try {
                // Built by reflection, so each gauge class needs an accessible no-argument
                // constructor; any failure is rethrown unchecked.
                fragment = (Fragment) FRAGMENTS.get(i).newInstance();
                Bundle bundle = new Bundle();
                bundle.putString("title", TITLES.get(i));
                bundle.putString("units", UNITS.get(i));

                fragment.setArguments(bundle);
                pageReferenceMap.put(i, fragment);
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
            return fragment;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // The state adapter can return an existing fragment without calling getItem, so the
            // map is refreshed here as well.
            Fragment fragment = (Fragment) super.instantiateItem(container, position);
            pageReferenceMap.put(LoopViewPager.toRealPosition(position, COUNT), fragment);
            return fragment;
        }

        @Override
        public int getCount() {
            return COUNT;
        }

        /**
         * Returns null for a page with no recorded fragment; each caller in this class checks for
         * null.
         */
        public Fragment getFragment(int i) {
            return pageReferenceMap.get(i);
        }
    }

    private void setOpacityLogo(Float alfa) {
        ivBgLogo = (ImageView) findViewById(R.id.iv_bg_logo);
        ivBgLogo.setAlpha(alfa);
    }

    public void setSpeedLimit(float speedLimit) {
        this.speedLimit = speedLimit;
    }

    public void setRollLimit(float rollLimit) {
        this.rollLimit = rollLimit;
    }

    public void onLeftPressed(View v) {
        onGoToPage(-1);
    }

    public void onRightPressed(View v) {
        onGoToPage(1);
    }
    /**
     * Steps the pager by delta pages, scrolls the title row to deltas cells from its centred
     * start, and highlights the matching title once the scroll ends.
     */
    private void onGoToPage(int delta) {
        deltas += delta;
        // Both arrows stay disabled until half the pager's animation time has passed, when the
        // runnable posted at the end re-enables them.
        byId(R.id.v_right).setEnabled(false);
        byId(R.id.v_left).setEnabled(false);
        int curItem = dashPager.getCurrentItem();
        currentTitlesPagerPosition += (longSide / 3 * deltas);

        if (Build.VERSION.SDK_INT >= 14) {
            // Animates the row's own scrollX, not the container's, to an absolute offset; after
            // two right presses deltas is 2 and the row sits two cells from the centred start.
            ObjectAnimator animator = ObjectAnimator.ofInt(titlesPager, "scrollX", (longSide / 3) * deltas)
                    .setDuration(SlowViewPager.ANIMATION_DURATION / 3);
            animator.addListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animator) {
                }

                @Override
                public void onAnimationEnd(Animator animator) {
                    // Passes the cumulative offset, so onPageSelected highlights the title of the
                    // page reached.
                    onPageSelected(deltas);
                }

                @Override
                public void onAnimationCancel(Animator animator) {
                }

                @Override
                public void onAnimationRepeat(Animator animator) {
                }
            });
            animator.start();
        } else {
            // Without property animation the row jumps straight to the same offset.
            titlesPager.scrollTo((longSide / 3) * deltas, 0);
            onPageSelected(deltas);
        }

        // The pager moves by delta from its current item, with its own animation.
        dashPager.setCurrentItem(curItem + delta, true);

        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                byId(R.id.v_right).setEnabled(true);
                byId(R.id.v_left).setEnabled(true);
            }
        }, SlowViewPager.ANIMATION_DURATION / 2);
    }

    /**
     * Called every tick for each gauge: it updates the page on screen only if that page's class is
     * clazz or a subclass of it, then every corner tagged with clazz's title, then the speed and
     * roll lamps.
     */
    public void onValueChanged(Class<? extends BaseFragment> clazz, float value) {
        final Fragment fragment = dashPagerAdapter.getFragment(dashPager.getCurrentItem());
        if (fragment != null && clazz.isAssignableFrom(fragment.getClass()))
        ((BaseFragment) BaseFragment.class.cast(fragment)).onValueChanged(value);

        for (int id : CORNERS_RES_IDS) {
            String title = (String) byId(id).getTag();
            if (FRAGMENTS_TO_TITLES.get(clazz).equals(title)) {
                // Logo opacity follows efficienza_inst clamped to 30..100: 30 or less is fully
                // opaque, 100 or more invisible, and 65 gives 1 - 35/70 = 0.5.
                float alfa= (float)GblPref.Bd.Filter.efficienza_inst;
                if(alfa>100) alfa=100;
                if(alfa<30) alfa=30;
                float logopercent = 1-(alfa-30)/70;
                setOpacityLogo(logopercent);
                // With the imperial flag, km/h becomes mph (100 to 62.1), km/l becomes mpg by
                // 2.352 (10 to 23.5) and Celsius becomes Fahrenheit (90 to 194).
                if((clazz.equals(SpeedFragment.class) || clazz.equals(SpeedAvgFragment.class)) && GblPref.UNITMEASURE) value=(float)(value/1.61);
                if((clazz.equals(FuelAvgFragment.class) || clazz.equals(FuelInstFragment.class)) && GblPref.UNITMEASURE) value=(float)(value*235.2/100);
                if(clazz.equals(WaterTempFragment.class) && GblPref.UNITMEASURE) value=(float)(value*1.8+32);
                // Acceleration shows two decimals, RPM none, the rest one; Locale.US keeps a dot
                // as the decimal separator.
                String format = "%.1f";
                if (clazz.equals(AccFragment.class))
                    format = "%.2f";
                if (clazz.equals(RPMFragment.class))
                    format = "%.0f";

                // Roll is shown without its sign, so equal leans either way read the same.
                if (clazz.equals(RollFragment.class))
                    setCornerValues(id, null, String.format(Locale.US, format, Math.abs(value)), null);
                else
                setCornerValues(id, null, String.format(Locale.US, format, value), null);
            }
        }
        if (clazz == SpeedFragment.class) {
            byId(R.id.iv_velocity).setEnabled(value > speedLimit);
        }
        // With a roll limit of 40 or more the roll lamp keeps its last state.
        if (clazz == RollFragment.class && rollLimit < 40) {
            byId(R.id.iv_roll).setEnabled(Math.abs(value) > rollLimit);
        }
    }

    /**
     * Through handler, every 100 ms, pushes each stored value except roll through onValueChanged.
     */
    private class ValuesInjector implements Runnable {
        private float value = 0f;

        @Override
        public void run() {
            for (Class fragment : FRAGMENTS) {
                if (!fragment.equals(RollFragment.class))
                  onValueChanged(fragment, FRAGMENTS_VALUES.get(fragment));
            }
            handler.postDelayed(this, 100);
        }
    }

    /**
     * Pushes only the roll value, every 25 ms, four times as often as the other gauges.
     */
    private class ValuesInjectorFast implements Runnable {
        private float value = 0f;

        @Override
        public void run() {
            for (Class fragment : FRAGMENTS) {
                if (fragment.equals(RollFragment.class)) {
                    onValueChanged(fragment, FRAGMENTS_VALUES.get(fragment));
                }
            }
            handler.postDelayed(this, 25);
        }
    }

    /**
     * Runs on asrTimer's thread, so view changes are posted with runOnUiThread. ASR_state 1 hides
     * the overlay and 0 shows it at 70% opacity, both stopping any blink, while 2 starts a 200 ms
     * blink; any other value changes nothing.
     */
    private void asr_fcn() {
        PLog.d("ASR","ASR FUNCTION"+GblPref.Bd.Filter.ASR_state);

        if(GblPref.Bd.Filter.ASR_state==1) {
            //togli visualizzazione ASR
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    sfondo_asr.setVisibility(View.INVISIBLE);
                }
            });
            if(asr_timer!=null) {
                asr_timer.cancel();
                asr_timer=null;
            }

        }
        else if(GblPref.Bd.Filter.ASR_state==0) {
            //visualizza ASR
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    sfondo_asr.setVisibility(View.VISIBLE);
                    // View.setAlpha needs API 11.
                    if(Build.VERSION.SDK_INT>=11) {
                       sfondo_asr.setAlpha(0.7f);
                    }
                }
            });
            if(asr_timer!=null) {
                asr_timer.cancel();
                asr_timer=null;
            }
        }
        else if(GblPref.Bd.Filter.ASR_state==2) {
            // Created only once, so repeated polls in state 2 keep a single blink running.
            if(asr_timer==null) {
                asr_timer=new Timer();
                asr_timer.schedule(new TimerTask() {
                    @Override
                    public void run() {
                        asr_blink_fcn();
                    }
                }, 0, 200);
            }
        }

        // Substatus 10 with any status but 3 hides the roll-lock icon and stops its blinking;
        // status 3 with substatus 10 starts a 400 ms blink; substatus 12 shows the icon steadily.
        if(GblPref.Bd.Filter.roll_lock_substatus==10 && GblPref.Bd.Filter.roll_lock_status!=3) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    ImageView iv_roll_lock = null;
                    if (dashPager != null && dashPagerAdapter != null && dashPagerAdapter.getFragment(dashPager.getCurrentItem()) != null) {
                        View view = dashPagerAdapter.getFragment(dashPager.getCurrentItem()).getView();
                        if (view != null) iv_roll_lock = (ImageView) byId(view, R.id.iv_roll_lock);
                    }
                    if(iv_roll_lock!=null) iv_roll_lock.setVisibility(View.GONE);
                    synchronized (DashboardActivity.this) {
                        if(lock_timer!=null) {
                            lock_timer.cancel();
                            lock_timer=null;
                        }
                    }
                }
            });
            synchronized (this) {
                if(lock_timer!=null) {
                    lock_timer.cancel();
                    lock_timer=null;
                }
            }
        }

        if(GblPref.Bd.Filter.roll_lock_status==3 && GblPref.Bd.Filter.roll_lock_substatus == 10){
            synchronized (this) {
                if(lock_timer==null) {
                    lock_timer=new Timer();
                    lock_timer.schedule(new TimerTask() {
                        @Override
                        public void run() {
                            roll_lock_blink();
                        }
                    }, 0, 400);
                }
            }
        }
        if(GblPref.Bd.Filter.roll_lock_substatus == 12){
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    ImageView iv_roll_lock = null;
                    if(dashPager!=null && dashPagerAdapter!=null && dashPagerAdapter.getFragment(dashPager.getCurrentItem())!=null) {
                        View view = dashPagerAdapter.getFragment(dashPager.getCurrentItem()).getView();
                        if(view!=null) iv_roll_lock = (ImageView) byId(view, R.id.iv_roll_lock);
                    }
                    if(iv_roll_lock!=null) iv_roll_lock.setVisibility(View.VISIBLE);
                }
            });
            synchronized (this) {
                if(lock_timer!=null) {
                    lock_timer.cancel();
                    lock_timer=null;
                }
            }
        }
        // Looks up the slide indicator on the current page's view on the main thread; the alpha
        // step below uses the view stored by an earlier run, so the first polls skip it.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if(dashPager!=null && dashPagerAdapter!=null && dashPagerAdapter.getFragment(dashPager.getCurrentItem())!=null) {
                    View view = dashPagerAdapter.getFragment(dashPager.getCurrentItem()).getView();
                    if(view!=null) ivSlideIndicator =  (ImageView) byId(view, R.id.iv_slide_indicator);
                }
            }
        });
        if(ivSlideIndicator!=null) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // slide_driving2 is read as a percentage: 40 gives alpha 0.4.
                    ivSlideIndicator.setAlpha((float) GblPref.Bd.Filter.slide_driving2 / 100);
                }
            });

        }
    }
    /**
     * Shared by asr_fcn, its UI runnables and onDestroy; each access in this class is synchronized
     * on the activity.
     */
    private Timer lock_timer=null;
    /**
     * Flipped by each blink tick, one showing the overlay and the next hiding it, so a full cycle
     * takes 400 ms.
     */
    boolean stato_asr=false;
    private void asr_blink_fcn() {
        if(stato_asr) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    sfondo_asr.setVisibility(View.VISIBLE);
                }
            });
            stato_asr=false;
        } else {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    sfondo_asr.setVisibility(View.INVISIBLE);
                }
            });
            stato_asr=true;
        }
    }
    /**
     * Starts true, so the first roll-lock tick shows the icon; each 400 ms tick flips it.
     */
    boolean stato_spia_blocco=true;
    private void roll_lock_blink() {
        if(stato_spia_blocco) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    ImageView iv_roll_lock = null;
                    if(dashPager!=null && dashPagerAdapter!=null && dashPagerAdapter.getFragment(dashPager.getCurrentItem())!=null) {
                        View view = dashPagerAdapter.getFragment(dashPager.getCurrentItem()).getView();
                        if(view!=null) iv_roll_lock = (ImageView) byId(view, R.id.iv_roll_lock);
                    }
                    if(iv_roll_lock!=null) iv_roll_lock.setVisibility(View.VISIBLE);
                }
            });
            stato_spia_blocco=false;
        } else {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    ImageView iv_roll_lock = null;
                    if(dashPager!=null && dashPagerAdapter!=null && dashPagerAdapter.getFragment(dashPager.getCurrentItem())!=null) {
                        View view = dashPagerAdapter.getFragment(dashPager.getCurrentItem()).getView();
                        if(view!=null) iv_roll_lock = (ImageView) byId(view, R.id.iv_roll_lock);
                    }
                    if(iv_roll_lock!=null) iv_roll_lock.setVisibility(View.GONE);
                }
            });
            stato_spia_blocco=true;
        }
    }

    /**
     * Marks the exit in global state and lets the screen sleep. When a Bluetooth manager exists
     * and its status is not -1, it saves the filter data, then closes the session and disconnects.
     */
    public void Exit(){

        GblPref.FROMEXIT =true;
        GblPref.STRING_FINAL_LOG = Utils.GetTimeNow();

        GblPref.NOINT = false;
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        if (GblPref.Bd.btManager_ != null) {
            if (GblPref.Bd.btManager_.getSTATUS() != -1) {
                GblPref.Bd.Filter.saveDataInDefaults();
                GblPref.Bd.btManager_.closeBelvanorSession();
                GblPref.Bd.btManager_.disconnect();
            }
        }

    }

    @Override
    public void onConnectionSuspended(int i) {

    }
}
