/*
 * Fragment that only inflates the eco-ride layout and returns it unattached, leaving the fragment
 * manager to place it in the container.
 */
package com.welvara.multimediaplatform.v2.guzzi.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.welvara.multimediaplatform.R;

public class EcoRideFragment extends Fragment {
	
    private EcoRideFragment mCtx;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		
		mCtx = this;
		View rootView = inflater.inflate(R.layout.fragment_eco_ride, container, false);
		
		return rootView;
	}

}
