/*
 * Sets GblPref.close and finishes every listed screen that still has a live static instance. It
 * then closes itself after two seconds.
 */
package com.welvara.multimediaplatform;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;

public class TCActivity extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		GblPref.ACTIVITY_CALLER = 10000;
		setContentView(R.layout.activity_tc);
		final TCActivity c = this;
		if (FinActivity.mCtx != null)
			FinActivity.mCtx.finish();
		if (DeviceList.mCtx != null)
			DeviceList.mCtx.finish();
		if (Pref_Activity.mCtx != null)
			Pref_Activity.mCtx.finish();
		if (Menu_Activity.mCtx != null)
			Menu_Activity.mCtx.finish();
		if (Manual_Activity.mCtx != null)
			Manual_Activity.mCtx.finish();
		if (StatoEng_Activity.mCtx != null)
			StatoEng_Activity.mCtx.finish();
		if (Legal_note_Act.mCtx != null)
			Legal_note_Act.mCtx.finish();

		GblPref.close = true;

		// The delay keeps the activity_tc layout on screen for two seconds before this activity
		// finishes.
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				c.finish();
			}
		}, 2000);

	}
}
