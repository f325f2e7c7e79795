/*
 * First-run screen for choosing a motorcycle model. It asks for location permission, loads shared
 * preferences into GblPref, and forwards straight to SplashActivity if a vehicle is already
 * stored. Otherwise, each of six images passes a code from 1 to 6 to selectedMorize. That method
 * picks a DBC name and an index into the sa_motorize_value array, saves both through GblPref and
 * starts SplashActivity.
 */
package com.welvara.multimediaplatform.v2;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.WindowManager;
import android.widget.ImageView;

import com.welvara.multimediaplatform.GblPref;
import com.welvara.multimediaplatform.PLog;
import com.welvara.multimediaplatform.R;

public class MotorizeActivity extends Activity {

    GblPref Gpr;
	private Context mContext;

	final int PICK_GLOBAL_PREF = 4;
	private String[] saMotorizeValue;
	private ImageView ivSelezioneV7;
	private ImageView ivSelezioneCalifornia;
	private ImageView ivSelezioneV9;
	private ImageView ivSelezioneMGX21;
	private ImageView ivSelezioneV7III;
	private ImageView ivSelezioneCaliforniaE4;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_motorize);
		this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		if (ContextCompat.checkSelfPermission(this,
				Manifest.permission.ACCESS_COARSE_LOCATION)
				!= PackageManager.PERMISSION_GRANTED) {
			// Request code 10 matches the case in onRequestPermissionsResult; coarse location
			// alone is checked, but both location permissions are requested.
			ActivityCompat.requestPermissions(this,
					new String[] {
							Manifest.permission.ACCESS_COARSE_LOCATION,
							Manifest.permission.ACCESS_FINE_LOCATION
					}, 10);
		}


		// Preferences are created only when no earlier screen has already set them.
		if (GblPref.preferences == null) {
		GblPref.preferences = PreferenceManager.getDefaultSharedPreferences(this);
	}
GblPref.ReadPreferences();
		// A vehicle was already chosen: skip the selection screen
		if (GblPref.vehicleSelected != 0){
			Intent intent = new Intent(this, SplashActivity.class);
			startActivity(intent);
			finish();
		}

		ivSelezioneV7 			= (ImageView) findViewById(R.id.iv_selezione_v7);
		ivSelezioneCalifornia 	= (ImageView) findViewById(R.id.iv_selezione_california);
		ivSelezioneV9 			= (ImageView) findViewById(R.id.iv_selezione_v9);
		ivSelezioneMGX21 		= (ImageView) findViewById(R.id.iv_selezione_mgx21);
		ivSelezioneV7III 		= (ImageView) findViewById(R.id.iv_selezione_v7III);
		ivSelezioneCaliforniaE4 	= (ImageView) findViewById(R.id.iv_selezione_californiaE4);

		mContext 							= this;

		ivSelezioneCalifornia.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				selectedMorize(2);

			}
		});
		ivSelezioneV7.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				selectedMorize(1);

			}
		});

		ivSelezioneV9.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				selectedMorize(3);
			}
		});

		ivSelezioneMGX21.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				selectedMorize(4);
			}
		});

		ivSelezioneV7III.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				selectedMorize(5);

			}
		});

		ivSelezioneCaliforniaE4.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				selectedMorize(6);
			}
		});


	}



	@Override
	public void onRequestPermissionsResult(int requestCode,
										   String permissions[], int[] grantResults) {
		switch (requestCode) {
			case 10: {
				// A grant is only logged, and a denial is ignored.
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					PLog.d("Alb", "Permission granted");
				}
			}
		}
	}

	private void selectedMorize(int v) {
		// Index into sa_motorize_value for the chosen model
		int vehicle = 12;
		switch (v) {
			case 1:
				vehicle = 12;
				GblPref.selectedDbc = "vsette";
				break;
			case 2:
				vehicle = 13;
				GblPref.selectedDbc = "california";
				break;
			case 3:
				vehicle = 14;
				GblPref.selectedDbc = "vsette";
				break;
			case 4:
				vehicle = 15;
				GblPref.selectedDbc = "caponord_fake";
				break;
			case 5:
				vehicle = 16;
				GblPref.selectedDbc = "vsette";
				break;
			case 6:
				vehicle = 17;
				GblPref.selectedDbc = "california";
				break;
			default:
				vehicle = 12;
				GblPref.selectedDbc = "vsette";
				break;

		}

		saMotorizeValue = getResources().getStringArray(R.array.sa_motorize_value);

		// The array entry is parsed as an int for the in-memory value but saved as its string with
		// type "Int".
		GblPref.vehicleSelected = Integer.valueOf(saMotorizeValue[vehicle]);

		GblPref.SetPreferences(true, "", "", "");

		GblPref.SetPreferences(false, "DBC", GblPref.selectedDbc, "String");
		GblPref.SetPreferences(false, "VEICHLE", saMotorizeValue[vehicle], "Int");

		Intent intent = new Intent(MotorizeActivity.this, SplashActivity.class);
		intent.putExtra("selectedDbc",GblPref.selectedDbc);
		// Result code 4 is set with the DBC name as an extra, yet SplashActivity is also started
		// directly before this activity finishes.
		setResult(PICK_GLOBAL_PREF, intent);
		startActivity(intent);
		finish();
	}

}
