/*
 * SimpleValueFragment subclass whose only change is to inflate the fragment_gear layout.
 */
package com.welvara.multimediaplatform.v2.dash;

import android.annotation.SuppressLint;

import com.welvara.multimediaplatform.R;

@SuppressLint("ValidFragment")
public class GearFragment extends SimpleValueFragment {

	@Override
	protected int getContentView() {
		return R.layout.fragment_gear;
	}
}
