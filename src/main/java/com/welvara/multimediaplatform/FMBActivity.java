package com.welvara.multimediaplatform;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.widget.TextView;

/**
 * The find-my-bike exit screen that BaseActivityActionBar.goOut opens when FINDMYBIKE is set. It
 * closes the app as TCActivity does, keeps the bike position that goOut has just taken in the
 * preferences that the v1 map's park button reads, and shows where the bike is parked.
 */
public class FMBActivity extends TCActivity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.v1_fmb);

		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		// 0,0 is no fix: the position saved before stays.
		if (GblPref.FINDMYBIKE_LAT != 0 || GblPref.FINDMYBIKE_LON != 0)
			prefs.edit().putString("FINDMYBIKE_LAT", String.valueOf(GblPref.FINDMYBIKE_LAT))
					.putString("FINDMYBIKE_LONG", String.valueOf(GblPref.FINDMYBIKE_LON)).commit();

		((TextView) findViewById(R.id.v1_fmb_text)).setText(getString(R.string.VCHERE) + "\n"
				+ prefs.getString("FINDMYBIKE_LAT", "-") + ", " + prefs.getString("FINDMYBIKE_LONG", "-"));
	}
}
