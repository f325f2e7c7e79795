/*
 * Vehicle picker. Each button's tag is a vehicle code, which is stored in GblPref.vehicleSelected,
 * saved through SetPreferences together with a fixed DBC name, and returned to the caller with the
 * DBC file name before the screen finishes.
 */
package com.welvara.multimediaplatform;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageButton;

public class Motorize_Activity extends Activity {

    GblPref Gpr;
    final int PICK_GLOBAL_PREF  = 4;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);

        setContentView(R.layout.ly_motors);

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    public void ClickBtNav(View view) {

            //Get tag
            int TAG  = Integer.valueOf(((ImageButton)view).getTag().toString());

            GblPref.vehicleSelected = TAG;
            GblPref.SetPreferences(true,"","","");
            GblPref.SetPreferences(false, "DBC", "piaggio_mp3", "String");
            GblPref.SetPreferences(false, "VEICHLE", String.valueOf(TAG), "Int");

            Intent returnIntent = new Intent();
            returnIntent.putExtra("selectedDbc", GblPref.staticDbc + ".dbc");
            // The constant 4 is sent as the result code, and the selectedDbc extra carries
            // staticDbc with ".dbc" appended.
            setResult(PICK_GLOBAL_PREF,returnIntent);
            finish();
    }
}
