/*
 * Presents a settings screen for ride options and keeps the static fields of GblPref in step with
 * its switches and seek bars. onCreateView inflates the layout, fills each control from GblPref
 * before attaching its listener, then wires listeners that write changes back to GblPref at once.
 * onResume moves the seek bars and labels back to the GblPref values. onPause and the save button
 * copy the switch states back and persist them through GblPref.SetPreferences. The data logger
 * switch also opens or closes the log writer held in GblPref.fileWriter and starts or stops
 * logging on GblPref.Tmr; the lifecycle methods here do not close that writer.
 */
package com.welvara.multimediaplatform.v2.guzzi;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.LocationManager;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.TextView;

import com.welvara.multimediaplatform.GblPref;
import com.welvara.multimediaplatform.PLog;
import com.welvara.multimediaplatform.R;
import com.welvara.multimediaplatform.Utils.Utils;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Calendar;

public class PrefFragment extends Fragment {
 
    /**
     * Static, so every instance shares this flag; the touch warning dialog's buttons set it, and
     * it is read when the touch switch becomes checked to decide whether GblPref.ENTOUCH is
     * cleared.
     */
    private static boolean isChecketFromAlert;
    /**
     * Holds the touch switch state, which is the inverse of GblPref.ENTOUCH: checked means touch
     * is disabled.
     */
    boolean check = false;
    private View rootView;
    /**
     * Set in onCreateView and cleared in onDestroy only while it still points to this instance, so
     * destroying an older instance does not wipe a newer one's reference.
     */
    public static PrefFragment mCtx;
    private TextView tv_vel;
    private TextView tv_rol;
    private TextView tv_gear;
    private SeekBar sbBarGear;
    private Switch dataLogSwitch;
    private String VEL_MET;
    private String ROLL_MET = "deg";
    /**
     * Gear light range in rpm; the gear seek bar runs from 0 to max - min + 100 = 5100, and its
     * top 100 steps mean off.
     */
    final int gearLightMin = 2500;
    final int gearLightMax = 7500;
    /**
     * Application context rather than the activity, used for the private log directory and the
     * media scan.
     */
    Context ctx;
    /**
     * Current log file, also published as GblPref.file so the stop branch can scan it after
     * closing.
     */
    File logFile;


    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.ly_pref, container, false);
        mCtx = this;
        rootView.findViewById(R.id.bt_pref_save).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Passes the inflated root so the handler reads the switches of this fragment's
                // layout.
                ClickMenuBarsx(rootView);
            }
        });
        tv_vel = (TextView) rootView.findViewById(R.id.sbbar_vel_lbl);
        tv_rol = (TextView) rootView.findViewById(R.id.sbbar_roll_lbl);
        tv_gear = (TextView) rootView.findViewById(R.id.sbbar_gear_lbl);
        sbBarGear = (SeekBar) rootView.findViewById(R.id.sbBar_gear);
        // A max of 5100 makes progress 0 map to 2500 rpm and puts anything past 5000 in the off
        // zone.
        sbBarGear.setMax(gearLightMax - gearLightMin + 100);

        this.setHasOptionsMenu(true);

        VEL_MET = "km/h";

        if (GblPref.UNITMEASURE) {
            VEL_MET = "mph";
        } else {
            VEL_MET = "km/h";
        }

        GblPref.ACTIVITY_CALLER = 3;

        // Reached through mCtx, which was set to this just above.
        ctx = mCtx.getActivity().getApplicationContext();

        if (!GblPref.ENTOUCH) {
            check = true;
        } else {
            check = false;
        }
        // These setChecked calls run before any listener is attached, so filling the switches
        // neither opens the touch warning nor starts logging.
        rootView.<Switch>findViewById(R.id.CheckBox01).setChecked(check);
        rootView.<Switch>findViewById(R.id.CheckBox02).setChecked(GblPref.FINDMYBIKE);

        dataLogSwitch = rootView.findViewById(R.id.CheckBox04);
        dataLogSwitch.setChecked(GblPref.DATALOGGER);

        // Toggles GblPref.DATALOGGER instead of copying isChecked, so the switch and the flag must
        // stay in step; a start needs GPS enabled, while a stop is allowed regardless of GPS.
        dataLogSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

                // The LocationManager is used only to check whether the GPS provider is on.
                final LocationManager manager = (LocationManager) getActivity().getSystemService(getContext().LOCATION_SERVICE);
                // Entered when GPS is on, or when logging is already running, so logging can be
                // switched off even with GPS disabled.
                if(manager.isProviderEnabled(LocationManager.GPS_PROVIDER) || GblPref.DATALOGGER) {
                    if (GblPref.DATALOGGER) {
                        GblPref.DATALOGGER = false;
                    } else {
                        GblPref.DATALOGGER = true;
                    }

                    if (GblPref.DATALOGGER) {
                        GblPref.STRING_FINAL_LOG = Utils.GetTimeNow();
                        GblPref.NOINT = false;
                        String YYYY, MM, DD;

                        Calendar calendar = Calendar.getInstance();

                        // Calendar.MONTH is zero-based, hence the +1; month and day are padded to
                        // two digits, so month 3 and day 5 give "03" and "05".
                        if ((calendar.get(Calendar.MONTH) + 1) < 10) {
                            MM = "0" + String.valueOf((calendar.get(Calendar.MONTH) + 1));
                        } else {
                            MM = String.valueOf(calendar.get(Calendar.MONTH) + 1);
                        }

                        if ((calendar.get(Calendar.DAY_OF_MONTH)) < 10) {
                            DD = "0" + String.valueOf(calendar.get(Calendar.DAY_OF_MONTH));
                        } else {
                            DD = String.valueOf(calendar.get(Calendar.DAY_OF_MONTH));
                        }

                        YYYY = String.valueOf(calendar.get(Calendar.YEAR));

                        // The name is GMP_, then year, month and day joined by underscores, then
                        // the time string from Utils.GetTimeNow and ".txt".
                        String nameFile = "GMP_" + YYYY + "_" + MM + "_" + DD + "_" + GblPref.STRING_FINAL_LOG + ".txt";

                        // With external storage present the log goes into a folder under its root,
                        // created if absent; otherwise it goes into an app-private directory
                        // obtained from getDir.
                        if (Utils.isSdPresent()) {

                            File path;
                            path = new File(Environment.getExternalStorageDirectory() + "/GuzziMultimediaPlatform_log/");
                            if (!path.exists()) {
                                path.mkdir();
                            }
                            logFile = new File(Environment.getExternalStorageDirectory() + "/GuzziMultimediaPlatform_log/" + nameFile);
                            GblPref.file = logFile;
                        } else {
                            File directory = ctx.getDir("GuzziMultimediaPlatform_log", Context.MODE_PRIVATE);
                            logFile = new File(directory, "/" + nameFile);
                            GblPref.file = logFile;

                            logFile.setReadable(true);
                        }

                        // Reset first so the null check below detects a failed open instead of
                        // finding a previous session's writer.
                        GblPref.fileWriter = null;
                        try {
                            // Opens in append mode, so a file that already has the same name is
                            // added to rather than truncated.
                            GblPref.fileWriter = new FileWriter(logFile, true);
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                        // If the writer could not be opened, logging is cancelled: the listener is
                        // detached while the switch is unchecked, so this callback does not run
                        // again and flip DATALOGGER back on, then the same anonymous listener
                        // (this) is reattached.
                        if (GblPref.fileWriter == null) {
                            GblPref.DATALOGGER = false;
                            dataLogSwitch.setOnCheckedChangeListener(null);
                            dataLogSwitch.setChecked(false);
                            dataLogSwitch.setOnCheckedChangeListener(this);
                            return;
                        }

                        try {
                            // Header row of semicolon-separated column names ending in CRLF; an
                            // IOException here is only printed, and logging still starts.
                            GblPref.fileWriter.write("CLOCK (s);RPM;SPEED (Km/h);ACCELERATION (g);ROLL (deg);CRANK TORQUE (Nm);CRANK POWER (kW);INST_FUEL_CONSUMPTION (km/l);FORWARD_THRUST (Kgf);LATITUDE;LONGITUDE;ACC. SLIP;GEAR;GAS;ECORIDE\r\n");
                        } catch (IOException e) {
                            e.printStackTrace();
                        }

                        GblPref.NOINT = false;
                        GblPref.STARTLOG = true;
                        GblPref.DATALOGGER = true;
                        // Hands the open writer to GblPref.Tmr to begin timed logging.
                        GblPref.Tmr.Start_Log(GblPref.fileWriter);
                    } else {
                        try {
                            // Closing flushes buffered data before the media scanner is asked to
                            // index the file; if close throws, the scan is skipped but the timer
                            // is still stopped and the flags cleared.
                            GblPref.fileWriter.close();
                            MediaScannerConnection.scanFile(ctx,
                                    new String[]{GblPref.file.toString()}, null,
                                    new MediaScannerConnection.OnScanCompletedListener() {
                                        public void onScanCompleted(String path, Uri uri) {
                                            Log.i("ExternalStorage", "Scanned " + path + ":");
                                            Log.i("ExternalStorage", "-> uri=" + uri);
                                        }
                                    });
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                        GblPref.STARTLOG = false;
                        GblPref.Tmr.StopTimer_log();

                        GblPref.DATALOGGER = false;
                    }

                    // Persists the new state; DATALOG_REMINDER is always written with the same
                    // value as DATALOG.
                    GblPref.SetPreferences(GblPref.DATALOGGER, "DATALOG", String.valueOf(GblPref.DATALOGGER), "Bool");
                    GblPref.SetPreferences(false, "DATALOG_REMINDER", String.valueOf(GblPref.DATALOGGER), "Bool");
                }else{
                    // Only an attempt to check the switch shows the GPS dialog; the
                    // setChecked(false) below re-enters this listener with isChecked false, which
                    // lands here again without a second dialog and changes nothing further.
                    if (isChecked) {
                        showGPSDisabledAlertToUser();
                    }
                    GblPref.DATALOGGER =false;
                    dataLogSwitch.setChecked(false);
                }
            }
        });


        Switch s = rootView.<Switch>findViewById(R.id.CheckBox0400);
        s.setChecked(GblPref.UNITMEASURE);
        // Changes only the display and the persisted flag; GblPref.SPEED stays in km/h and is
        // divided by 1.61 for display, so 100 km/h shows as 62 mph.
        s.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    GblPref.UNITMEASURE = true;
                } else {
                    GblPref.UNITMEASURE = false;
                }

                if (GblPref.UNITMEASURE) {
                    tv_vel.setText(String.valueOf((int) (GblPref.SPEED / 1.61)) + " mph");
                } else {
                    tv_vel.setText(String.valueOf((int) GblPref.SPEED) + " km/h");
                }

                GblPref.SetPreferences(false, "UNITMEASURE", String.valueOf(GblPref.UNITMEASURE), "Bool");
            }
        });

        Switch ss = rootView.<Switch>findViewById(R.id.CheckBox01);
        ss.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

                String message;

                // Unchecking means enabling touch, which needs confirmation; the dialog's buttons,
                // not this listener, set GblPref.ENTOUCH.
                if (!isChecked) {
                    message = Utils.Lang(R.string.PopTouchWarn, mCtx.getActivity()) + "\n";

                    //1. Instantiate an AlertDialog.Builder with its constructor
                    AlertDialog.Builder builder = new AlertDialog.Builder(mCtx.getActivity());

                    builder.setTitle(Utils.Lang(R.string.lb_warn, mCtx.getActivity()));
                    builder.setMessage(message);

                    builder.setPositiveButton(Utils.Lang(R.string.YES, mCtx.getActivity()), new DialogInterface.OnClickListener() {

                        public void onClick(DialogInterface dialog, int id) {
                            GblPref.ENTOUCH = true;
                            dialog.cancel();
                            isChecketFromAlert = false;
                        }
                    });
                    // Cancel turns the switch back on; that setChecked re-enters this listener
                    // with isChecked true while isChecketFromAlert still holds its previous value,
                    // and only afterwards is the flag set to true.
                    builder.setNegativeButton(R.string.CANCEL, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.cancel();
                            GblPref.ENTOUCH = false;
                            buttonView.setChecked(true);
                            isChecketFromAlert = true;
                        }
                    });

                    //Create the AlertDialog object and show it
                    AlertDialog dialog = builder.create();
                    dialog.show();

                } else {
                    // A check made after a cancelled warning leaves GblPref.ENTOUCH alone; onPause
                    // and the save button recompute it from the switch in any case.
                    if (!isChecketFromAlert) {
                        GblPref.ENTOUCH = false;
                    }
                }
            }
        });

        SeekBar sb = rootView.<SeekBar>findViewById(R.id.sbBar_vel);
        // These setProgress calls come before the seek bar listeners are attached, so they write
        // nothing back into GblPref and the labels are set by hand below.
        sb.setProgress((int) GblPref.SPEED);
        SeekBar sb2 = rootView.<SeekBar>findViewById(R.id.sbBar_roll);
        sb2.setProgress((int) GblPref.GRAVI);

        if (GblPref.UNITMEASURE) {
            tv_vel.setText(String.valueOf((int) (GblPref.SPEED / 1.61)) + " mph");
        } else {
            tv_vel.setText(String.valueOf((int) GblPref.SPEED) + " km/h");
        }

        // A roll value of 40 is shown as OFF, the same rule the roll seek bar's listener applies.
        if (GblPref.GRAVI == 40.0) {
            tv_rol.setText("OFF");
        } else {
            tv_rol.setText(String.valueOf((int) GblPref.GRAVI) + " deg");
        }

        sbBarGear.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

                // Progress moves in 100 rpm steps from gearLightMin; past gearLightMax the gear light is off
                int gearWorkValue = progress / 100 * 100 + gearLightMin;
                // For example, progress 1234 becomes 1200 + 2500 = 3700 rpm, while progress 5100
                // becomes 7600, which exceeds 7500, so GEAR_LIGHT is set to -1 to mean off.
                if (gearWorkValue > gearLightMax) {
                    tv_gear.setText("OFF");
                    GblPref.GEAR_LIGHT = -1;
                } else {
                    tv_gear.setText(String.valueOf(gearWorkValue));
                    GblPref.GEAR_LIGHT = gearWorkValue;
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });

        SeekBar sbVe = rootView.<SeekBar>findViewById(R.id.sbBar_vel);
        sbVe.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Progress 180 is the off position; progress 0 is displayed but never stored, so
                // GblPref.SPEED keeps its previous value.
                if (progress == 180) {
                    tv_vel.setText("OFF");
                } else {
                    if (GblPref.UNITMEASURE) {
                        tv_vel.setText(String.valueOf((int) (progress / 1.61)) + " mph");
                    } else {
                        tv_vel.setText(String.valueOf(progress) + " km/h");
                    }
                }
                if (progress != 0) {
                    GblPref.SPEED = progress;
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });

        SeekBar sbRol = rootView.<SeekBar>findViewById(R.id.sbBar_roll);
        sbRol.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Progress 40 is the off position; as with speed, progress 0 is never stored into
                // GblPref.GRAVI.
                if (progress == 40) {
                    tv_rol.setText("OFF");
                } else {
                    tv_rol.setText(String.valueOf(progress) + " " + ROLL_MET);
                }
                if (progress != 0) {
                    GblPref.GRAVI = progress;
                }
                PLog.d("TAG", "progress" + progress + " gravi " + GblPref.GRAVI);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });
        return rootView;
    }

    @Override
    public void onPause() {
        super.onPause();
        // Reads the switches back into GblPref before persisting, so GblPref matches the switches
        // even if a touch dialog left ENTOUCH out of step; the logger state is persisted here only
        // as DATALOG_REMINDER.
        GblPref.ENTOUCH = !rootView.<Switch>findViewById(R.id.CheckBox01).isChecked();
        GblPref.FINDMYBIKE = rootView.<Switch>findViewById(R.id.CheckBox02).isChecked();

        GblPref.DATALOGGER = rootView.<Switch>findViewById(R.id.CheckBox04).isChecked();

        GblPref.SetPreferences(false, "TOUCH", String.valueOf(GblPref.ENTOUCH), "Bool");
        GblPref.SetPreferences(false, "ARROWS", String.valueOf(GblPref.ARROWCHECK), "Bool");
        GblPref.SetPreferences(false, "FINDBIKE", String.valueOf(GblPref.FINDMYBIKE), "Bool");
        // Limits are stored as ints; a gear light that is off is stored as -1.
        GblPref.SetPreferences(false, "SPEEDLIMIT", String.valueOf((int) GblPref.SPEED), "Int");
        GblPref.SetPreferences(false, "GRAVILIMIT", String.valueOf((int) GblPref.GRAVI), "Int");
        GblPref.SetPreferences(false, "GEARLIGHT", String.valueOf((int) GblPref.GEAR_LIGHT), "Int");
        GblPref.SetPreferences(false, "DATALOG_REMINDER", String.valueOf(GblPref.DATALOGGER), "Bool");
    }

    @Override
    public void onResume() {
        super.onResume();
        Log.d("TAG", "ONRESUME " +  GblPref.GEAR_LIGHT);
        // Here the seek bar listeners are already attached, so a changed value fires
        // onProgressChanged; the labels are still set by hand because an unchanged value fires no
        // callback.
        SeekBar sb = rootView.<SeekBar>findViewById(R.id.sbBar_vel);
        sb.setProgress((int) GblPref.SPEED);
        SeekBar sb2 = rootView.<SeekBar>findViewById(R.id.sbBar_roll);
        sb2.setProgress((int) GblPref.GRAVI);

        if (GblPref.SPEED == 180) {
            tv_vel.setText("OFF");
        } else if (GblPref.UNITMEASURE) {
            tv_vel.setText(String.valueOf((int) (GblPref.SPEED / 1.61)) + " mph");
        } else {
            tv_vel.setText(String.valueOf((int) GblPref.SPEED) + " km/h");
        }

        if (GblPref.GRAVI == 40.0) {
            tv_rol.setText("OFF");
        } else {
            tv_rol.setText(String.valueOf((int) GblPref.GRAVI) + " deg");
        }

        // Off is restored by asking for progress 7600, which the seek bar clamps to its max of
        // 5100, inside the off zone; otherwise 3700 rpm, for example, maps back to progress 1200.
        if (GblPref.GEAR_LIGHT < 0) {
            tv_gear.setText("OFF");
            ((SeekBar) rootView.findViewById(R.id.sbBar_gear)).setProgress(gearLightMax + 100);
        } else {
            tv_gear.setText(String.valueOf((int) GblPref.GEAR_LIGHT));
            ((SeekBar) rootView.findViewById(R.id.sbBar_gear)).setProgress((int) GblPref.GEAR_LIGHT - gearLightMin);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (mCtx == this) mCtx = null;

        // Only asks the runtime for a collection; it does not force one.
        System.gc();
    }

    /**
     * Works depth first: it clears the callback of each view's background drawable, recurses into
     * every child, then empties each view group with removeAllViews.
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
     * Save button handler: uses the same inverted touch mapping as onPause, persists the switch
     * states and sets result code 10 with an empty intent on the hosting activity without
     * finishing it.
     */
    public void ClickMenuBarsx(View v) {
        check =  v.<Switch>findViewById(R.id.CheckBox01).isChecked();
        if (check) {
            GblPref.ENTOUCH = false;
        } else {
            GblPref.ENTOUCH = true;
        }
        GblPref.FINDMYBIKE = v.<Switch>findViewById(R.id.CheckBox02).isChecked();
        GblPref.SetPreferences(false, "TOUCH", String.valueOf(GblPref.ENTOUCH), "Bool");
        GblPref.SetPreferences(false, "ARROWS", String.valueOf(GblPref.ARROWCHECK), "Bool");
        GblPref.SetPreferences(false, "FINDBIKE", String.valueOf(GblPref.FINDMYBIKE), "Bool");
        GblPref.SetPreferences(false, "DATALOG", String.valueOf(GblPref.DATALOGGER), "Bool");
        GblPref.SetPreferences(false, "DATALOG_REMINDER", String.valueOf(GblPref.DATALOGGER), "Bool");

        Intent returnIntent = new Intent();
        mCtx.getActivity().setResult(10, returnIntent);
    }

    /**
     * The dialog is not cancelable, so only its buttons dismiss it; the positive button opens the
     * system location settings, and the logger switch stays off until the user tries again.
     */
    private void showGPSDisabledAlertToUser(){
        android.support.v7.app.AlertDialog.Builder alertDialogBuilder = new android.support.v7.app.AlertDialog.Builder(getContext());
        alertDialogBuilder.setMessage("GPS is disabled in your device. Would you like to enable it?")
                .setCancelable(false)
                .setPositiveButton("Goto Settings Page To Enable GPS",
                        new DialogInterface.OnClickListener(){
                            public void onClick(DialogInterface dialog, int id){
                                Intent callGPSSettingIntent = new Intent(
                                        android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                                startActivity(callGPSSettingIntent);
                            }
                        });
        alertDialogBuilder.setNegativeButton("Cancel",
                new DialogInterface.OnClickListener(){
                    public void onClick(DialogInterface dialog, int id){
                        dialog.cancel();
                    }
                });
        android.support.v7.app.AlertDialog alert = alertDialogBuilder.create();
        alert.show();
    }

}
