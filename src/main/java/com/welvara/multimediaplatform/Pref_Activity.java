/*
 * Lets the user edit shared riding preferences held in static GblPref fields: the touch switch,
 * the find-bike switch, the data-logger switch, the unit switch, a speed limit and a roll limit.
 * onCreate fills the switches and seek bars from GblPref and attaches listeners. The unit switch
 * and the two seek bars write into GblPref as soon as they change. The other switches are read
 * back and saved through GblPref.SetPreferences in onPause and in ClickMenuBarsx. onResume redraws
 * the seek bars and their labels from GblPref, so a label drawn in onCreate is replaced right
 * after it.
 */
package com.welvara.multimediaplatform;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.TextView;

import com.welvara.multimediaplatform.Utils.Utils;
import com.welvara.multimediaplatform.v2.BaseActivity;

public class Pref_Activity extends BaseActivity {
    /**
     * Static handle on the live instance, which lets another screen finish it; onDestroy clears it
     * only while it still points at this instance.
     */
    public static Pref_Activity mCtx;
    private String ROLL_MET = "deg";
    private String VEL_MET;
    Context ctx;
    boolean check = false;

    protected void onStop() {
        super.onStop();


    }


    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mCtx = this;

        VEL_MET = "km/h";
        if (GblPref.UNITMEASURE)
            VEL_MET = "mph";
        setContentView(R.layout.ly_pref);
        // Records this screen's code in shared state as the current caller.
        GblPref.ACTIVITY_CALLER = 3;
        ctx = getApplicationContext();
        // The touch switch is shown inverted: checked means GblPref.ENTOUCH is false, and onPause
        // and ClickMenuBarsx write the inverse back the same way.
        if (!GblPref.ENTOUCH)
            check = true;
        else check = false;
        Switch ch1 = (Switch) this.findViewById(R.id.CheckBox01);
        ch1.setChecked(check);

        Switch ch2 = (Switch) this.findViewById(R.id.CheckBox02);
        ch2.setChecked(GblPref.FINDMYBIKE);

        Switch ch4 = (Switch) this.findViewById(R.id.CheckBox04);
        ch4.setChecked(GblPref.DATALOGGER);

        Switch ch400 = (Switch) this.findViewById(R.id.CheckBox0400);
        ch400.setChecked(GblPref.UNITMEASURE);
        this.ch400 = (Switch) findViewById(R.id.CheckBox0400);
        // Unlike the other switches, the unit switch saves its value at once instead of waiting
        // for onPause.
        ch400.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    GblPref.UNITMEASURE = true;
                } else {
                    GblPref.UNITMEASURE = false;
                }

                TextView tv_vel = (TextView) findViewById(R.id.sbbar_vel_lbl);
                if (GblPref.UNITMEASURE) {
                    // GblPref.SPEED stays in km/h and only the label is converted, truncating: 100
                    // / 1.61 = 62.1, shown as "62 mph".
                    tv_vel.setText(String.valueOf((int) (GblPref.SPEED / 1.61)) + " mph");
                } else
                    tv_vel.setText(String.valueOf((int) (GblPref.SPEED)) + " km/h");
                GblPref.SetPreferences(false, "UNITMEASURE", String.valueOf(GblPref.UNITMEASURE), "Bool");
            }
        });

        ch1 = (Switch) this.findViewById(R.id.CheckBox01);
        // Only turning the switch off does anything: it asks for confirmation before touch input
        // is enabled.
        ch1.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {


            @Override
            public void onCheckedChanged(final CompoundButton buttonView, boolean isChecked) {
                String messaggio;
                if (!isChecked) {

                    messaggio = Utils.Lang(R.string.PopTouchWarn, Pref_Activity.this) + "\n";

                    AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(Pref_Activity.this);
                    alertDialogBuilder.setTitle(Utils.Lang(R.string.lb_warn, Pref_Activity.this));
                    alertDialogBuilder.setMessage(messaggio);
                    alertDialogBuilder.setPositiveButton(Utils.Lang(R.string.YES, Pref_Activity.this),
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {

                                    // Confirming leaves the switch off, which under the inverted
                                    // mapping means touch is enabled.
                                    GblPref.ENTOUCH = true;
                                    dialog.cancel();


                                }
                            });

                    alertDialogBuilder.setNegativeButton(R.string.CANCEL, new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.cancel();
                            GblPref.ENTOUCH = false;
                            // Cancelling turns the switch back on; that fires this listener again
                            // with isChecked true, which shows no dialog.
                            buttonView.setChecked(true);

                        }
                    });

                    AlertDialog alertDialog = alertDialogBuilder.create();
                    alertDialog.show();

                }
            }
        });

        final TextView tv_vel = (TextView) findViewById(R.id.sbbar_vel_lbl);
        final TextView tv_rol = (TextView) findViewById(R.id.sbbar_roll_lbl);
        SeekBar sb = (SeekBar) findViewById(R.id.sbBar_vel);
        SeekBar sb1 = (SeekBar) findViewById(R.id.sbBar_roll);
        // The progress is set before the listeners are attached, so these calls do not write back
        // into GblPref.
        sb.setProgress((int) GblPref.SPEED);
        sb1.setProgress((int) GblPref.GRAVI);
        if (GblPref.UNITMEASURE) {
            tv_vel.setText(String.valueOf((int) (GblPref.SPEED / 1.61)) + " mph");
        } else
            tv_vel.setText(String.valueOf(GblPref.SPEED) + " km/h");

        if (GblPref.GRAVI == 40) {
            tv_rol.setText("OFF");
        } else
            tv_rol.setText(String.valueOf((int) (GblPref.GRAVI)) + " deg");


        sb.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress,
                                          boolean fromUser) {

                // The top of the scale, 180, is shown as "OFF" but is still stored in SPEED like
                // any other value.
                if (progress == 180) {
                    tv_vel.setText("OFF");
                } else if (GblPref.UNITMEASURE) {

                    tv_vel.setText(String.valueOf((int) (progress / 1.61)) + " mph");
                } else tv_vel.setText(String.valueOf(progress) + " km/h");
                // A progress of 0 is never stored: dragging to 0 shows "0 km/h" while SPEED keeps
                // its last nonzero value.
                if (progress != 0)
                    GblPref.SPEED = progress;
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });

        sb1.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress,
                                          boolean fromUser) {
                // A roll value of 40 is shown as "OFF" and is still stored in GRAVI.
                if (progress == 40) {
                    tv_rol.setText("OFF");
                } else
                    tv_rol.setText(String.valueOf(progress) + " " + ROLL_MET);
                if (progress != 0)
                    GblPref.GRAVI = progress;
                PLog.d("TAG", "progress" + progress + " gravi " + GblPref.GRAVI);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });
    }


    private Switch ch400;


    /**
     * Saves every preference, including both limits truncated to int. This also runs when
     * ClickMenuBarsx finishes the screen, so the limits are saved on that path too.
     */
    protected void onPause() {
        super.onPause();
        Switch ch1 = (Switch) findViewById(R.id.CheckBox01);
        check = ch1.isChecked();
        if (check) {
            GblPref.ENTOUCH = false;
        } else {
            GblPref.ENTOUCH = true;
        }
        GblPref.FINDMYBIKE = ((Switch) findViewById(R.id.CheckBox02)).isChecked();
        GblPref.DATALOGGER = ((Switch) findViewById(R.id.CheckBox04)).isChecked();
        GblPref.SetPreferences(false, "TOUCH", String.valueOf(GblPref.ENTOUCH), "Bool");
        // The arrow flag is not edited here; its current value is written back unchanged.
        GblPref.SetPreferences(false, "ARROWS", String.valueOf(GblPref.ARROWCHECK), "Bool");
        GblPref.SetPreferences(false, "FINDBIKE", String.valueOf(GblPref.FINDMYBIKE), "Bool");
        GblPref.SetPreferences(false, "DATALOG", String.valueOf(GblPref.DATALOGGER), "Bool");
        GblPref.SetPreferences(false, "SPEEDLIMIT", String.valueOf((int) GblPref.SPEED), "Int");
        GblPref.SetPreferences(false, "GRAVILIMIT", String.valueOf((int) GblPref.GRAVI), "Int");
    }


    protected void onResume() {
        super.onResume();
        PLog.d("TAG", "ONRESUME " + GblPref.GRAVI);
        TextView tv_vel = (TextView) findViewById(R.id.sbbar_vel_lbl);
        TextView tv_rol = (TextView) findViewById(R.id.sbbar_roll_lbl);
        SeekBar sb = (SeekBar) findViewById(R.id.sbBar_vel);
        SeekBar sb1 = (SeekBar) findViewById(R.id.sbBar_roll);
        // The seek bar listeners are attached by now, so these calls can fire them with the stored
        // values, which leaves SPEED and GRAVI the same.
        sb.setProgress((int) GblPref.SPEED);
        sb1.setProgress((int) GblPref.GRAVI);
        // Unlike onCreate, this redraw shows "OFF" for a speed of 180.
        if (GblPref.SPEED == 180) {
            tv_vel.setText("OFF");
        } else if (GblPref.UNITMEASURE) {
            tv_vel.setText(String.valueOf((int) (GblPref.SPEED / 1.61)) + " mph");
        } else
            tv_vel.setText(String.valueOf((int) (GblPref.SPEED)) + " km/h");

        if (GblPref.GRAVI == 40) {
            tv_rol.setText("OFF");
        } else
            tv_rol.setText(String.valueOf((int) (GblPref.GRAVI)) + " deg");
    }

    protected void onDestroy() {
        super.onDestroy();
        if (mCtx == this) mCtx = null;
        unbindDrawables(findViewById(R.id.Root));
        System.gc();
    }

    /**
     * Walks the view tree depth-first, detaching each background drawable's callback, then
     * emptying each group after its children have been visited.
     */
    private void unbindDrawables(View view) {
        if (view.getBackground() != null) {
            view.getBackground().setCallback(null);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                unbindDrawables(((ViewGroup) view).getChildAt(i));
            }
            ((ViewGroup) view).removeAllViews();
        }
    }

    /**
     * Saves the four switch values and closes with result code 10; the onPause that follows finish
     * saves them again together with the limits.
     */
    public void ClickMenuBarsx(View v) {
        Switch switch1 = (Switch) this.findViewById(R.id.CheckBox01);
        check = switch1.isChecked();
        if (check) {
            GblPref.ENTOUCH = false;
        } else {
            GblPref.ENTOUCH = true;
        }
        GblPref.FINDMYBIKE = ((Switch) findViewById(R.id.CheckBox02)).isChecked();
        GblPref.DATALOGGER = ((Switch) findViewById(R.id.CheckBox04)).isChecked();

        GblPref.SetPreferences(false, "TOUCH", String.valueOf(GblPref.ENTOUCH), "Bool");
        GblPref.SetPreferences(false, "ARROWS", String.valueOf(GblPref.ARROWCHECK), "Bool");
        GblPref.SetPreferences(false, "FINDBIKE", String.valueOf(GblPref.FINDMYBIKE), "Bool");
        GblPref.SetPreferences(false, "DATALOG", String.valueOf(GblPref.DATALOGGER), "Bool");
        Intent myIntent = new Intent();
        setResult(10, myIntent);
        this.finish();
    }


    @Override
    protected int getContentView() {
        return R.layout.ly_pref;
    }

    @Override
    public void onConnectionSuspended(int i) {

    }
}
