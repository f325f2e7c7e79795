/*
 * Shows a list of screen titles in a drawer and passes the chosen position to the host activity,
 * which must implement NavigationDrawerCallbacks. The starting position comes from the saved
 * state, or else from an intent extra, and it is reported in onCreate, before the list view
 * exists. setUp hands over the DrawerLayout and the view holding this fragment; until it is
 * called, the code never opens or closes the drawer. The action bar's home item toggles the
 * drawer.
 */
package com.welvara.multimediaplatform.v2.guzzi;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.widget.DrawerLayout;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.welvara.multimediaplatform.R;
import com.welvara.multimediaplatform.v2.guzzi.adapter.AdapterMenu;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * The drawer of MainActivity: the list of its screens (0 Dash, 1 Map, 2 Trip, 3 Nest, 4 vehicle
 * manual, 5 PMP2 devices). A pick goes to the host's callbacks; the action bar's home button
 * opens and closes it.
 */
public class NavigationDrawerFragment extends Fragment {

    /** Implemented by the host activity. */
    public interface NavigationDrawerCallbacks {
        void onNavigationDrawerItemSelected(int position);
    }

    /**
     * Serves as the key in the saved state and as the name of the intent extra that picks the
     * starting screen.
     */
    private static final String STATE_SELECTED_POSITION = "selected_navigation_drawer_position";

    /**
     * Static, so it is shared by all instances and stays set after this fragment goes away.
     */
    public static DrawerLayout mDrawerLayout;

    private NavigationDrawerCallbacks mCallbacks;
    private ListView mDrawerListView;
    private View mFragmentContainerView;
    private int mCurrentSelectedPosition = 0;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A saved position wins over the intent extra; with neither present, the position is 0.
        if (savedInstanceState != null)
            mCurrentSelectedPosition = savedInstanceState.getInt(STATE_SELECTED_POSITION);
        else // the v1 screens open MainActivity on a given item, e.g. 2 for the trip computer
            mCurrentSelectedPosition = getActivity().getIntent().getIntExtra(STATE_SELECTED_POSITION, 0);
        // The first screen is shown at once, or the last one again after a restore.
        selectItem(mCurrentSelectedPosition);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Without this, the fragment would not receive the home item in onOptionsItemSelected.
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mDrawerListView = (ListView) inflater.inflate(R.layout.core_fragment_navigation_drawer, container, false);
        mDrawerListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                selectItem(position);
            }
        });
        mDrawerListView.setAdapter(new AdapterMenu(getActivity(),
                new ArrayList<>(Arrays.asList(getResources().getStringArray(R.array.core_drawer_titles)))));
        // Checks the position chosen in onCreate, now that the list exists.
        mDrawerListView.setItemChecked(mCurrentSelectedPosition, true);
        return mDrawerListView;
    }

    public boolean isDrawerOpen() {
        // False until setUp has supplied both the drawer and the container view.
        return mDrawerLayout != null && mFragmentContainerView != null && mDrawerLayout.isDrawerOpen(mFragmentContainerView);
    }

    /**
     * @param fragmentId   the id of this fragment in the host's layout
     * @param drawerLayout the DrawerLayout holding it
     */
    public void setUp(int fragmentId, DrawerLayout drawerLayout) {
        // Call this after the host has set its content view; otherwise the lookup finds nothing
        // and the drawer is never toggled.
        mFragmentContainerView = getActivity().findViewById(fragmentId);
        mDrawerLayout = drawerLayout;
    }

    private void selectItem(int position) {
        // Each step is skipped while its target is still null, so calling this early is harmless;
        // the position is always stored.
        mCurrentSelectedPosition = position;
        if (mDrawerListView != null)
            mDrawerListView.setItemChecked(position, true);
        if (mDrawerLayout != null && mFragmentContainerView != null)
            mDrawerLayout.closeDrawer(mFragmentContainerView);
        if (mCallbacks != null)
            mCallbacks.onNavigationDrawerItemSelected(position);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Throws ClassCastException if the host does not implement NavigationDrawerCallbacks.
        mCallbacks = (NavigationDrawerCallbacks) activity;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cleared so that a selection after detaching does not reach the old activity.
        mCallbacks = null;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt(STATE_SELECTED_POSITION, mCurrentSelectedPosition);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Returns true to consume the home item; any other item goes to the superclass.
        if (item.getItemId() == android.R.id.home && mDrawerLayout != null && mFragmentContainerView != null) {
            if (isDrawerOpen())
                mDrawerLayout.closeDrawer(mFragmentContainerView);
            else
                mDrawerLayout.openDrawer(mFragmentContainerView);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
