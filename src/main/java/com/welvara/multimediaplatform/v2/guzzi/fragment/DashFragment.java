/*
 * Shows the trip layout in a fragment; newInstance keeps a section number in the argument bundle,
 * which onCreateView does not read.
 */
package com.welvara.multimediaplatform.v2.guzzi.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.welvara.multimediaplatform.R;

public class DashFragment extends Fragment {

	private static final String ARG_SECTION_NUMBER = "section_number";

    public static DashFragment newInstance(int sectionNumber) {

		
		DashFragment fragment = new DashFragment();
        Bundle args = new Bundle();
        args.putInt(ARG_SECTION_NUMBER, sectionNumber);
        fragment.setArguments(args);
        return fragment;
    }
    
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// attachToRoot is false because the fragment manager adds the returned view to the
		// container.
		return inflater.inflate(R.layout.ly_trip, container, false);
	}

}
