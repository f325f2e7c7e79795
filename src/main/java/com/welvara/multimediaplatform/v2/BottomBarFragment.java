/*
 * Bottom navigation bar: each time the fragment resumes, initNavigation walks the static map of
 * button ids to activity classes. It marks the current activity's button as selected and gives
 * every other button a click handler that calls BaseActivity.goTo with that button's class. It
 * also shows the tyres button when the host is DashboardActivity.
 */
package com.welvara.multimediaplatform.v2;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.welvara.multimediaplatform.R;

import java.util.HashMap;
import java.util.Map;

public class BottomBarFragment extends Fragment {

    /**
     * Keys are view ids looked up in the host activity's layout, so each must name a view there.
     */
    private static Map<Integer,Class<? extends Activity>> activitiesToButtons = new HashMap<Integer,Class<? extends Activity>>();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated without attaching; the container only supplies the layout params.
        return inflater.inflate(R.layout.fragment_bottom_bar, container, false);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs on every resume, so the selection matches whichever activity now hosts the bar.
        initNavigation(getActivity());
    }

    public static void initNavigation(final Activity activity) {
        // Get current activity
        Class currentActivity = activity.getClass();
        // Go through all buttons
        for (Integer buttonId : activitiesToButtons.keySet()) {
            // Get button
            View button = activity.findViewById(buttonId);
            // Get corresponding activity
            final Class activityToGo = activitiesToButtons.get(buttonId);
            // If current activity,
            if (activityToGo == currentActivity) {
                // Make button active
                button.setSelected(true);
            // Else, is not current activity, so
            } else {
                // Attach click listener
                button.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        BaseActivity.goTo(activity, activityToGo);
                    }
                });
            }
        }
        // If is DashboardActivity,
        if( activity instanceof DashboardActivity ) {
            // Make Tyres button visible
            activity.findViewById(R.id.iv_tyres).setVisibility(View.VISIBLE);
        }
    }
}
