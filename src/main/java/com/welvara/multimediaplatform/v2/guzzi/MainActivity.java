/*
 * Hosts the main screen: the navigation drawer and the options menu each build a fragment and hand
 * it to inflateFragment, which swaps it into R.id.container under a position tag and adds the
 * change to the back stack. The current screen is tracked in the shared string
 * GblPref.nameFragment, which restoreActionBar reads to hide or show the action bar and
 * onBackPressed reads to choose between returning to a parent screen and asking to exit. The
 * activity is registered with RxBus from onCreate to onDestroy so it receives PMP2 disconnect
 * events, and it drops touches while GblPref.ENABLE is false.
 */
package com.welvara.multimediaplatform.v2.guzzi;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBar;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;

import com.dralelix.dquidpmp2.core.PMP2;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.hwangjr.rxbus.RxBus;
import com.hwangjr.rxbus.annotation.Subscribe;
import com.hwangjr.rxbus.annotation.Tag;
import com.welvara.multimediaplatform.GblPref;
import com.welvara.multimediaplatform.R;
import com.welvara.multimediaplatform.v2.BaseActivityActionBar;
import com.welvara.multimediaplatform.v2.LogManagerFragment;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

public class MainActivity extends BaseActivityActionBar implements
        NavigationDrawerFragment.NavigationDrawerCallbacks {

    /**
     * Fragment managing the behaviors, interactions and presentation of the
     * navigation drawer.
     */
    private NavigationDrawerFragment mNavigationDrawerFragment;

    /**
     * Used to store the last screen title. For use in
     * {@link #restoreActionBar()}.
     */
    private CharSequence mTitle;
    private int positionSelected = -1;
    /**
     * Tag of the last fragment placed in the container: a drawer position, or a menu item id plus
     * 100.
     */
    private String tagSelected = null;
    private Fragment fragmentSelected;

    @Override
    public void onResume() {
        super.onResume();

        // finish only schedules the end of the activity; the rest of onResume still runs.
        if (GblPref.close) {
            finish();

        }
        Log.d("mainAct", "onresume");
        try {

            // Reflection forces the private sHasPermanentMenuKey flag to false so the action bar
            // shows its overflow button even on devices with a hardware menu key; any failure is
            // printed and ignored.
            ViewConfiguration config = ViewConfiguration.get(this);
            Field menuKeyField = ViewConfiguration.class.getDeclaredField("sHasPermanentMenuKey");

            if (menuKeyField != null) {
                menuKeyField.setAccessible(true);
                menuKeyField.setBoolean(config, false);
            }

        } catch (Exception ex) {
            ex.printStackTrace();
        }

        // The drawer fragment is looked up and set up again on each resume, and mTitle is reset to
        // the activity title.
        mNavigationDrawerFragment = (NavigationDrawerFragment) getSupportFragmentManager().findFragmentById(R.id.navigation_drawer);
        mTitle = getTitle();


        // Set up the drawer.
        mNavigationDrawerFragment.setUp(R.id.navigation_drawer,
                (DrawerLayout) findViewById(R.id.drawer_layout));

    }


    @Override
    protected int getContentView() {
        // onCreate sets the layout itself with setContentView.
        return 0;
    }


    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main_guzzi);
        // Keeps the display awake while this window is visible.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);


        try {

            ViewConfiguration config = ViewConfiguration.get(this);
            Field menuKeyField = ViewConfiguration.class.getDeclaredField("sHasPermanentMenuKey");

            if (menuKeyField != null) {
                menuKeyField.setAccessible(true);
                menuKeyField.setBoolean(config, false);
            }

        } catch (Exception ex) {
            ex.printStackTrace();
        }


        // Registration lets RxBus deliver @Subscribe methods such as onPmp2Disconnected; onDestroy
        // unregisters before calling super.
        RxBus.get().register(this);



    }


    @Override
    protected void onDestroy() {
        RxBus.get().unregister(this);
        super.onDestroy();
    }

    @Override
    public void onNavigationDrawerItemSelected(int position) {

        Fragment fragmentSelected;
        // Read before the switch, because every branch except position 5 overwrites
        // GblPref.nameFragment.
        boolean wasLogManager = "LogManagerFragment".equals(GblPref.nameFragment);



        // Positions 0 to 3 pick a fixed screen, 4 the vehicle manual, 5 opens the device list
        // without touching the container, and any other value falls back to DashFragment.
        switch (position) {
            case 0:  {
                GblPref.nameFragment = "DashFragment";
                fragmentSelected = new DashFragment();
            }
            break;
            case 1: {
                GblPref.nameFragment = "MapFragment";
                fragmentSelected = new MapFragment();
            }
            break;
            case 2: {
                GblPref.nameFragment = "TripFragment";
                fragmentSelected = new TripFragment();
            }
            break;
            case 3: {
                GblPref.nameFragment = "NestFragment";
                fragmentSelected = new NestFragment();
            }
            break;
            case 4: {
                GblPref.nameFragment = "AppGuideFragment";
                Bundle args = new Bundle();
                String vNameFile = "";

                // The selected vehicle code picks the manual file; a code not listed keeps the
                // initial value of vNameFile.
                if (GblPref.vehicleSelected == 1100) {
                    vNameFile = "mb_manual_v7.pdf";
                } else if (GblPref.vehicleSelected == 1000 ) {
                    vNameFile = "mb_manual_california.pdf";
                }
                else if (GblPref.vehicleSelected == 1200 ) {
                    vNameFile = "V9_ita_eng.pdf";
                }
                else if (GblPref.vehicleSelected == 1300 ) {
                    vNameFile = "MGX_21_IT-EN.pdf";
                }
                else if (GblPref.vehicleSelected == 1400) {
                    vNameFile = "mb_manual_V7III.pdf";
                }
                else if (GblPref.vehicleSelected == 1500) {
                    vNameFile = "mb_manual_CaliforniaE4.pdf";
                }

                args.putString("file", vNameFile);
                fragmentSelected = new AppGuideFragment();
                fragmentSelected.setArguments(args);
            }
            break;
            case 5:
            {
                Pmp2DeviceListActivity.start(this);
                // Returns early, so GblPref.nameFragment and the container keep the previous
                // screen.
                return;
            }
            default:
                GblPref.nameFragment = "DashFragment";

                fragmentSelected = new DashFragment();

                break;
        }

        FragmentManager fragmentManager = getSupportFragmentManager();

        // Coming from the log manager, the top back-stack entry is popped before the new fragment
        // is added.
        if (wasLogManager)
            fragmentManager.popBackStack();

        // Insert the fragment by replacing any existing fragment
        inflateFragment(fragmentSelected, position);

    }

    /**
     * Replaces the fragment in the container, unless the one shown already
     * carries the tag of the given position.
     *
     * @param activeFragment
     * @param position
     */
    public void inflateFragment(Fragment activeFragment, int position) {

        // A null fragment, which onOptionsItemSelected passes for unknown items, leaves the
        // container unchanged.
        if (activeFragment != null) {
            try {
                String currentTag = "";
                // Check if current fragment is the same to be launched
                FragmentManager fm = getSupportFragmentManager();
                Fragment actualFragment = fm.findFragmentById(R.id.container);

                if (actualFragment != null)
                    currentTag = actualFragment.getTag();

                // With no current fragment, currentTag stays "" rather than null, so the first
                // branch replaces. The else branch runs only for an untagged fragment and tags the
                // new one with the given position.
                if (currentTag != null) {

                    // Choosing the screen already shown is a no-op, e.g. picking drawer position 2
                    // twice finds tag "2" and skips the second transaction.
                    if (!currentTag.equals(String.valueOf(position))) {
                        tagSelected = String.valueOf(position);

                        // Invalidating the menu makes onCreateOptionsMenu run again, which calls
                        // restoreActionBar with the nameFragment that the caller just set.
                        invalidateOptionsMenu();
                        fm.beginTransaction()
                                .replace(R.id.container, activeFragment, tagSelected)
                                .addToBackStack(null).commit();
                    }

                } else {

                    tagSelected = String.valueOf(position);
                    invalidateOptionsMenu();
                    fm.beginTransaction()
                            .replace(R.id.container, activeFragment, tagSelected)
                            .addToBackStack(null).commit();

                }

            } catch (Exception e) {
                // Any exception, such as a commit after the state has been saved, is printed and
                // the screen stays as it was.
                e.printStackTrace();
            }

        }
    }

    /**
     * Called from PlaceholderFragment.onAttach; section numbers 1 to 3 set the title, and any
     * other number leaves mTitle unchanged.
     */
    public void onSectionAttached(int number) {
        switch (number) {
            case 1:
                mTitle = getString(R.string.title_section1);
                break;
            case 2:
                mTitle = getString(R.string.title_section2);
                break;
            case 3:
                mTitle = getString(R.string.title_section3);
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // The action depends only on resultCode; requestCode is ignored. 1001 calls
        // MapFragment.setDistributorMap, 1002 calls clearDistributorsMap, and other codes do
        // nothing.
        if (resultCode == 1001) {

            try {
                MapFragment.setDistributorMap();
            } catch (GooglePlayServicesNotAvailableException e) {
                e.printStackTrace();
            }
        } else if (resultCode == 1002) {
            try {
                MapFragment.clearDistributorsMap();
            } catch (GooglePlayServicesNotAvailableException e) {
                e.printStackTrace();
            }
        }
    }

    public void restoreActionBar() {

        ActionBar actionBar = getSupportActionBar();
        actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
        actionBar.setLogo(R.mipmap.ic_launcher);
        // This title is temporary; the last line replaces it with mTitle.
        actionBar.setTitle("Test");

        // GblPref.nameFragment must be non-null here. The log manager and telemetry screens hide
        // the action bar, and every other screen shows it with the drawer icon as the up
        // indicator.
        if (GblPref.nameFragment.equals("LogManagerFragment")
                || GblPref.nameFragment.equals("TelemetryFragment")) {

            actionBar.setDisplayShowTitleEnabled(false);
            actionBar.setDisplayShowHomeEnabled(false);
            actionBar.setDisplayHomeAsUpEnabled(false);
            actionBar.hide();

        } else {

            actionBar.show();
            actionBar.setDisplayShowTitleEnabled(true);
            actionBar.setDisplayShowHomeEnabled(true);
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setHomeAsUpIndicator(R.drawable.ic_drawer);

        }
        actionBar.setTitle(mTitle);
    }



    @Override
    public boolean onMenuOpened(int featureId, Menu menu) {

        if (featureId == Window.FEATURE_ACTION_BAR && menu != null) {
            // Reflection calls the hidden setOptionalIconsVisible(true) on the framework's
            // MenuBuilder so overflow items show their icons; a missing method is logged, while
            // any other reflection failure is rethrown unchecked.
            if (menu.getClass().getSimpleName().equals("MenuBuilder")) {
                try {
                    Method m = menu.getClass().getDeclaredMethod("setOptionalIconsVisible", Boolean.TYPE);
                    m.setAccessible(true);
                    m.invoke(menu, true);
                } catch (NoSuchMethodException e) {
                    Log.e("PMP", "onMenuOpened", e);
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
            }
        }
        return super.onMenuOpened(featureId, menu);
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        // The menu is inflated and the action bar restored only while the drawer is closed;
        // returning true displays the menu.
        if (!mNavigationDrawerFragment.isDrawerOpen()) {


            // Only show items in the action bar relevant to this screen
            // if the drawer is not showing. Otherwise, let the drawer
            // decide what to show in the action bar.
            getMenuInflater().inflate(R.menu.main, menu);
            restoreActionBar();

            return true;
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Stores the current GblPref.DATALOGGER flag as a string under "DATALOG" each time the
        // activity pauses.
        GblPref.SetPreferences(false, "DATALOG",
                String.valueOf(GblPref.DATALOGGER), "Bool");

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        Fragment fragment;
        FragmentManager fm = getSupportFragmentManager();
        // The item id, offset by 100 below, becomes the fragment tag, so choosing the same item
        // twice in a row does nothing the second time.
        int position = item.getItemId();

        switch (item.getItemId()) {
            case R.id.i_settings:
                GblPref.nameFragment = "PrefFragment";
                fragment = new PrefFragment();

                break;

            case R.id.i_legal_notes:

                GblPref.nameFragment = "LegalFragment";
                fragment = new LegalFragment();

                break;
            case R.id.i_app_guide:

                GblPref.nameFragment = "AppGuideFragment";
                Bundle args = new Bundle();
                String vNameFile = "manuale_eng.pdf";

                // The manual follows R.string.lang: "it" picks the Italian file, "fr" the French
                // one, and anything else the English one.
                String nStrLang = getResources().getString(R.string.lang);
                if (nStrLang.equals("it")) {
                    vNameFile = "manuale_ita.pdf";
                } else if (nStrLang.equals("fr")) {
                    vNameFile = "app_manual_fr.pdf";
                } else
                    vNameFile = "manuale_eng.pdf";

                args.putString("file", vNameFile);
                fragment = new AppGuideFragment();
                fragment.setArguments(args);

                break;

            default:
                // A null fragment makes inflateFragment return without any change.
                fragment = null;
                break;
        }


        position += 100;

        inflateFragment(fragment, position);

        // Returning false lets normal menu processing continue even after the fragment has been
        // switched.
        return false;
    }

    @Override
    public void onBackPressed() {


        FragmentManager fm = getSupportFragmentManager();
        int iLastStack = fm.getBackStackEntryCount();

        // The log manager returns to TripFragment and telemetry returns to LogManagerFragment. The
        // main screens ask for confirmation before exiting, and any other screen, such as the
        // dashboard, ignores back because super.onBackPressed is never called.
        if (GblPref.nameFragment.equals("LogManagerFragment")) {
            invalidateOptionsMenu();
            fm.popBackStack();

            fm.beginTransaction().replace(R.id.container, new TripFragment())
                    .addToBackStack(null).commit();
            // 0 is DrawerLayout.LOCK_MODE_UNLOCKED, so the drawer can be opened again;
            // mDrawerLayout is a static field of NavigationDrawerFragment.
            NavigationDrawerFragment.mDrawerLayout.setDrawerLockMode(0);
        } else if (GblPref.nameFragment.equals("TelemetryFragment")) {
            invalidateOptionsMenu();
            fm.popBackStack();

            fm.beginTransaction()
                    .replace(R.id.container, new LogManagerFragment())
                    .addToBackStack(null).commit();

            NavigationDrawerFragment.mDrawerLayout.setDrawerLockMode(0);
        } else if (GblPref.nameFragment.equals("MapFragment")
                || GblPref.nameFragment.equals("TripFragment")
                || GblPref.nameFragment.equals("NestFragment")
                || GblPref.nameFragment.equals("AppGuideFragment")
                || GblPref.nameFragment.equals("PrefFragment")
                || GblPref.nameFragment.equals("LegalFragment")) {

            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(getResources().getString(R.string.lb_warn));
            builder.setMessage(getResources().getString(R.string.lb_warn_text));

            builder.setPositiveButton(
                    getResources().getString(R.string.lb_warn_exit),
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {

                            dialog.cancel();

                            // The log timer is stopped first, but only when GblPref.STARTLOG is
                            // true.
                            if (GblPref.STARTLOG)
                                GblPref.Tmr.StopTimer_log();

                            finish();
                            System.runFinalization();

                            // System.exit ends the whole process right after finish, so no further
                            // callbacks are guaranteed to run.
                            System.exit(0);
                        }
                    });
            builder.setNegativeButton(
                    getResources().getString(R.string.lb_warn_cancel),
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {

                            dialog.cancel();
                        }
                    });

            AlertDialog alert = builder.create();
            alert.show();
        }


    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        // Only ACTION_DOWN is blocked while GblPref.ENABLE is false; the later events of a gesture
        // still reach super.dispatchTouchEvent.
        if (event.getAction()==MotionEvent.ACTION_DOWN){
            if(!GblPref.ENABLE)
            {
                return false;
            }
        }
        return super.dispatchTouchEvent(event);
    }

    /**
     * RxBus delivers only events posted with exactly this tag and a PMP2 payload, and only while
     * the activity is registered.
     */
    @Subscribe(
            tags = {@Tag("com.welvara.multimediaplatform.v2.pmp2.Pmp2Controller.ACTION_PMP2_DISCONNECTED")}
    )
    public void onPmp2Disconnected(PMP2 pmpc) {
        GblPref.Bd.StartErrorIntent("Pmp2 disconnected");
    }


    @Override
    public void onConnectionSuspended(int i) {

    }


    /**
     * A placeholder fragment containing a simple view.
     */
    public static class PlaceholderFragment extends Fragment {
        /**
         * The fragment argument representing the section number for a fragment.
         */
        private static final String ARG_SECTION_NUMBER = "section_number";

        /**
         * Returns a new instance of this fragment for the given section number.
         */
        public static PlaceholderFragment newInstance(int sectionNumber) {
            // The section number is stored in the arguments so it survives fragment recreation and
            // can be read in onAttach.
            PlaceholderFragment fragment = new PlaceholderFragment();
            Bundle args = new Bundle();
            args.putInt(ARG_SECTION_NUMBER, sectionNumber);
            fragment.setArguments(args);
            return fragment;
        }

        public PlaceholderFragment() {
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container,
                                 Bundle savedInstanceState) {
            // Lets this fragment add to the options menu.
            setHasOptionsMenu(true);
            View rootView = inflater.inflate(R.layout.fragment_main,
                    container, false);
            return rootView;
        }

        @Override
        public void onAttach(Activity activity) {
            // The host activity must be a MainActivity, otherwise the cast throws; the stored
            // section number sets the title through onSectionAttached.
            super.onAttach(activity);
            ((MainActivity) activity).onSectionAttached(getArguments().getInt(
                    ARG_SECTION_NUMBER));
        }
    }

}
