/*
 * Polls the filter object GblPref.Bd.Filter on background timers and publishes the results for the
 * dashboards. StarTimers gives each quantity its own java.util.Timer with its own thread. Each
 * tick calls a filter function and passes the result to WriteToDashboard, which puts it in the
 * static value maps of DashFragment (once setDash has supplied one) and DashboardActivity (while
 * GblPref.DashActive is set). CancelTimers cancels and nulls those timers so that a later
 * StarTimers can create them again. Separate timers write a semicolon-separated log to a caller's
 * FileWriter, fill Bd.KDTCmessage from a fixed list, and watch battery voltage to raise
 * GblPref.closeVBatt.
 */
package com.welvara.multimediaplatform.Functions;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.Log;

import com.welvara.multimediaplatform.BlueDashMethod;
import com.welvara.multimediaplatform.GblPref;
import com.welvara.multimediaplatform.Navi_Activity;
import com.welvara.multimediaplatform.PLog;
import com.welvara.multimediaplatform.Utils.Utils;
import com.welvara.multimediaplatform.v2.dash.ASRLevelFragment;
import com.welvara.multimediaplatform.v2.dash.AccFragment;
import com.welvara.multimediaplatform.v2.dash.BaseFragment;
import com.welvara.multimediaplatform.v2.dash.BatteryFragment;
import com.welvara.multimediaplatform.v2.dash.EcoRideFragment;
import com.welvara.multimediaplatform.v2.dash.FuelAvgFragment;
import com.welvara.multimediaplatform.v2.dash.FuelInstFragment;
import com.welvara.multimediaplatform.v2.dash.GearFragment;
import com.welvara.multimediaplatform.v2.dash.PowerFragment;
import com.welvara.multimediaplatform.v2.dash.RPMFragment;
import com.welvara.multimediaplatform.v2.dash.RollFragment;
import com.welvara.multimediaplatform.v2.dash.SlipFragment;
import com.welvara.multimediaplatform.v2.dash.SpeedAvgFragment;
import com.welvara.multimediaplatform.v2.dash.SpeedFragment;
import com.welvara.multimediaplatform.v2.dash.ThrustFragment;
import com.welvara.multimediaplatform.v2.dash.TorqueFragment;
import com.welvara.multimediaplatform.v2.dash.WaterTempFragment;
import com.welvara.multimediaplatform.v2.DashboardActivity;
import com.welvara.multimediaplatform.v2.guzzi.DashFragment;

import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Apart from the instance fields below, the tasks share no state except through GblPref and
 * Filters, and nothing here synchronizes the timer threads with each other.
 */
public class CTimers {

	/**
	 * Supplied by setDash. While null, values skip the DashFragment map, and the gear and
	 * indicator tasks do nothing.
	 */
	private DashFragment dash;
	public Timer Timer_Kgf;
	public Timer Timer_RPM;
	public Timer Timer_Speed;
	public Timer Timer_Speed_avg;
	public Timer Timer_fuel_avg;
	public Timer Timer_fuel_ist;
	public Timer Timer_gravity;
	public Timer Timer_vbatt;
	public Timer Timer_farfalla;
	public Timer Timer_Nm;
	public Timer Timer_Kw;
	public Timer Timer_marcia;
	public Timer Timer_StPneo;
	public Timer Timer_KDTC;
	public Timer Timer_Slip;
	public Timer Timer_ASR;
	public Timer Timer_acc;
	public Timer Timer_frontSpeed;
	public Timer Timer_rearSpeed;
	public Timer Timer_Pos;
	public Timer Timer_freccie;
	private Timer Timer_emu_freccie;

	/**
	 * Non-null only while logging, so Start_Log cannot start a second logger.
	 */
	public Timer Timer_log;

	public Timer Timer_WaterT;

	public Timer Rollio;
	public Timer FuelLevel_filter;

	public boolean running = false;
	private boolean TIMEGIASTART = false;
	private Context ctx;
	/**
	 * Fixed list that Timer_KDTCMethod copies into GblPref.Bd.KDTCmessage on every tick of the
	 * KDTC test timer.
	 */
	String[] TestString = { ""
			, "P1000", "P1170", "P0650", "P0110", "P0115", "P030", "P0120", "P0125", "P0130"
			, "P0201", "P0230"
	};
	/**
	 * Used only for vehicle codes 1000, 1100 and 1200. VBAT_ON_FIRST lets the first reading above
	 * 11 set VBAT_ON once. VBAT_ON is never cleared here, so after that every reading of 1 or less
	 * repeats the save-and-exit.
	 */
	private boolean VBAT_ON = false;
	private boolean VBAT_ON_FIRST = true;
	/**
	 * Counts consecutive 30 ms battery ticks in which pmp2Vbatt_contatoreAggiornamento did not
	 * change. A count of 150, about 4.5 s, triggers the exit.
	 */
	public int contatore_uscita = 0;
	/**
	 * Starts at -2 so that it cannot equal a counter value of 0 or more, which makes the first
	 * comparison reset contatore_uscita.
	 */
	public int contatore_aggiornamento_old = -2;
	/**
	 * Set once a reading above 5 is seen. Only then can a low reading or a stalled counter trigger
	 * the exit, and it is cleared when the exit fires.
	 */
	public boolean vbatt_over_5 = false;

	/**
	 * Timer_log is still null here, so when the datalogger is disabled this only resets
	 * GblPref.counter to 0.
	 */
	public CTimers(Context context) {
		ctx = context;
		if (!GblPref.DATALOGGER) {
			StopTimer_log();
		}
	}

	/**
	 * Synchronized with StarTimers so that a start and a cancel cannot interleave. Timer_KDTC is
	 * not cancelled here. A task that is already running when cancel is called still finishes.
	 */
	public synchronized void CancelTimers() {
		running = false;
		if (FuelLevel_filter != null)
			FuelLevel_filter.cancel();
		if (Timer_Kgf != null)
			Timer_Kgf.cancel();
		if (Timer_RPM != null)
			Timer_RPM.cancel();
		if (Timer_Speed != null)
			Timer_Speed.cancel();
		if (Timer_Speed_avg != null)
			Timer_Speed_avg.cancel();
		if (Timer_fuel_avg != null)
			Timer_fuel_avg.cancel();
		if (Timer_fuel_ist != null)
			Timer_fuel_ist.cancel();
		if (Timer_gravity != null)
			Timer_gravity.cancel();
		if (Timer_vbatt != null)
			Timer_vbatt.cancel();
		if (Timer_Nm != null)
			Timer_Nm.cancel();
		if (Timer_Kw != null)
			Timer_Kw.cancel();

		if (Timer_StPneo != null)
			Timer_StPneo.cancel();

		if (Timer_Slip != null)
			Timer_Slip.cancel();
		if (Timer_ASR != null)
			Timer_ASR.cancel();
		if (Timer_rearSpeed != null)
			Timer_rearSpeed.cancel();
		if (Timer_frontSpeed != null)
			Timer_frontSpeed.cancel();

		if (Timer_farfalla != null)
			Timer_farfalla.cancel();
		if (Timer_acc != null)
			Timer_acc.cancel();
		if (Rollio != null)
			Rollio.cancel();

		if (Timer_freccie != null)
			Timer_freccie.cancel();

		if (Timer_Pos != null)
			Timer_Pos.cancel();

		if (Timer_marcia != null)
			Timer_marcia.cancel();

		if (Timer_WaterT != null)
			Timer_WaterT.cancel();

		// Nulling is required because StarTimers only builds a timer whose field is null, and a
		// cancelled Timer cannot be scheduled again.
		FuelLevel_filter = Timer_Kgf = Timer_RPM = Timer_Speed = Timer_Speed_avg = Timer_fuel_avg = Timer_fuel_ist = Timer_gravity = Timer_vbatt = Timer_Nm = Timer_Kw = null;
		Timer_StPneo = Timer_Slip = Timer_ASR = Timer_rearSpeed = Timer_frontSpeed = Timer_farfalla = Timer_acc = Rollio = Timer_freccie = Timer_Pos = Timer_marcia = Timer_WaterT = null;

		// Also stops the logger and resets GblPref.counter.
		StopTimer_log();
	}

	/**
	 * Creates 23 timers, one thread each. Timer.schedule runs them at a fixed delay starting
	 * immediately. Most run every 30 ms, the indicator and gear tasks every 500 ms, and position
	 * every 1000 ms. A field that is already non-null is left alone, so a second call without
	 * CancelTimers starts nothing new.
	 */
	public synchronized void StarTimers() {
		running = true;

		if (FuelLevel_filter == null) {
			FuelLevel_filter = new Timer();
			FuelLevel_filter.schedule(new TimerTask() {

				@Override
				public void run() {
					FuelLevel_filterMethod();
				}
			}, 0, 30);

		}
		if (Rollio == null) {
			Rollio = new Timer();
			Rollio.schedule(new TimerTask() {

				@Override
				public void run() {
					RollioMethod();
				}
			}, 0, 30);

		}
		if (Timer_Kgf == null) {
			Timer_Kgf = new Timer();
			Timer_Kgf.schedule(new TimerTask() {

				@Override
				public void run() {
					Timer_KgfMethod();
				}
			}, 0, 30);

		}
		if (Timer_WaterT == null) {
			Timer_WaterT = new Timer();
			Timer_WaterT.schedule(new TimerTask() {

				@Override
				public void run() {
					Timer_WaterT();
				}
			}, 0, 30);

		}
		if (Timer_RPM == null) {
			Timer_RPM = new Timer();
			Timer_RPM.schedule(new TimerTask() {

				@Override
				public void run() {
					Timer_RPMMethod();
				}
			}, 0, 30);

		}
		if (Timer_Speed == null) {
			Timer_Speed = new Timer();
			Timer_Speed.schedule(new TimerTask() {

				@Override
				public void run() {
					Timer_SpeedMethod();
				}
			}, 0, 30);

		}

		if (Timer_Speed_avg == null) {
			Timer_Speed_avg = new Timer();
			Timer_Speed_avg.schedule(new TimerTask() {

				@Override
				public void run() {
					Timer_Speed_avgMethod();
				}
			}, 0, 30);

		}

		if (Timer_fuel_avg == null) {
			Timer_fuel_avg = new Timer();
			Timer_fuel_avg.schedule(new TimerTask() {

				@Override
				public void run() {
					Timer_fuel_avgMethod();
				}
			}, 0, 30);

		}
		if (Timer_fuel_ist == null) {
			Timer_fuel_ist = new Timer();
			Timer_fuel_ist.schedule(new TimerTask() {

				@Override
				public void run() {
					Timer_fuel_istMethod();
				}
			}, 0, 30);

		}
		if (Timer_gravity == null) {
			Timer_gravity = new Timer();
			Timer_gravity.schedule(new TimerTask() {

				@Override
				public void run() {
					Timer_gravityMethod();
				}
			}, 0, 30);

		}

		if (Timer_vbatt == null) {
			Timer_vbatt = new Timer();
			Timer_vbatt.schedule(new TimerTask() {

				@Override
				public void run() {
					Timer_vbattMethod();
				}
			}, 0, 30);

		}
		if (Timer_Nm == null) {
			Timer_Nm = new Timer();
			Timer_Nm.schedule(new TimerTask() {

				@Override
				public void run() {
					Timer_NmMethod();
				}
			}, 0, 30);

		}
		if (Timer_Kw == null) {
			Timer_Kw = new Timer();
			Timer_Kw.schedule(new TimerTask() {

				@Override
				public void run() {
					Timer_KwMethod();
				}
			}, 0, 30);

		}

		if (Timer_StPneo == null) {
			Timer_StPneo = new Timer();
			Timer_StPneo.schedule(new TimerTask() {

				@Override
				public void run() {
					Timer_StPneoMethod();
				}
			}, 0, 30);

		}

		if (Timer_Slip == null) {
			Timer_Slip = new Timer();
			Timer_Slip.schedule(new TimerTask() {

				@Override
				public void run() {
					Timer_SlipMethod();
				}
			}, 0, 30);

		}

		if (Timer_ASR == null) {
			Timer_ASR = new Timer();
			Timer_ASR.schedule(new TimerTask() {

				@Override
				public void run() {
					Timer_ASR_level();
				}
			}, 0, 30);
		}

		if (Timer_rearSpeed == null) {
			Timer_rearSpeed = new Timer();
			Timer_rearSpeed.schedule(new TimerTask() {

				@Override
				public void run() {
					Timer_rearSpeedMethod();
				}
			}, 0, 30);
		}

		if (Timer_frontSpeed == null) {
			Timer_frontSpeed = new Timer();
			Timer_frontSpeed.schedule(new TimerTask() {

				@Override
				public void run() {
					Timer_frontSpeedMethod();
				}
			}, 0, 30);
		}

		if (Timer_farfalla == null) {
			Timer_farfalla = new Timer();
			Timer_farfalla.schedule(new TimerTask() {

				@Override
				public void run() {
					Timer_farfallaMethod();
				}
			}, 0, 30);
		}
		if (Timer_acc == null) {
			Timer_acc = new Timer();
			Timer_acc.schedule(new TimerTask() {

				@Override
				public void run() {
					Timer_accMethod();
				}
			}, 0, 30);

		}

		// Timer_frecMethod counts ticks, so the 500 ms period decides how long it takes the
		// indicator state to switch.
		if (Timer_freccie == null) {
			Timer_freccie = new Timer();
			Timer_freccie.schedule(new TimerTask() {

				@Override
				public void run() {
					Timer_frecMethod();
				}
			}, 0, 500);

		}

		if (Timer_marcia == null) {
			Timer_marcia = new Timer();
			Timer_marcia.schedule(new TimerTask() {

				@Override
				public void run() {
					Timer_marciaMethod();
				}
			}, 0, 500);

		}

		if (Timer_Pos == null) {
			Timer_Pos = new Timer();
			Timer_Pos.schedule(new TimerTask() {

				@Override
				public void run() {
					Timer_PosMeth();
				}
			}, 0, 1000);
		}
	}

	/**
	 * The four listed vehicle codes use the vespa variant of the fuel-level filter. The catch
	 * keeps an exception from ending this Timer's thread, which would stop all later runs.
	 */
	private void FuelLevel_filterMethod() {
		try {
			if (GblPref.vehicleSelected == 911 || GblPref.vehicleSelected == 912 || GblPref.vehicleSelected == 921 || GblPref.vehicleSelected == 922)
				GblPref.Bd.Filter.fuelLevelFilter_fnc_vespa();
			else
				GblPref.Bd.Filter.fuelLevelFilter_fnc();
		} catch (Exception err) {
		}

	}

	private void RollioMethod() {

		// rollioFilter_fnc is called every tick with the latest accelerometer and gyro readings,
		// but the value shown comes from gravityFilter_fnc.
		double rollio_temp = GblPref.Bd.Filter.rollioFilter_fnc(GblPref.accx, GblPref.accy, GblPref.gyroz, GblPref.gyrox, GblPref.HasGyro);

		// gravityFilter_fnc is also called by the Timer_gravity task, so it runs from two timer
		// threads.
		double inc_g = GblPref.Bd.Filter.gravityFilter_fnc();

		if (rollio_temp > 50)
			rollio_temp = 50;

		int a = 1;

		if (rollio_temp < -50)
			a = -1;
		else if (rollio_temp == -50)
			a = 0;
		else
			a = 1;

		// The dashboard shows the gravity-based roll, clamped to +/-50
		rollio_temp = inc_g;

		// Clamps to the range from -50 to 50. For example, 63.2 becomes 50 and -71 becomes -50.
		if (rollio_temp > 50)
			rollio_temp = 50;
		if (rollio_temp < -50)
			rollio_temp = -50;

		// The clamped value is published globally, not just to the dashboard.
		GblPref.RollGravity = rollio_temp;

		WriteToDashboard(RollFragment.class, rollio_temp);

		double inc = GblPref.STEPROLLIO;
	}

	/**
	 * Reads the water_temp field directly instead of calling a filter function, and logs it on
	 * every 30 ms tick.
	 */
	private void Timer_WaterT() {
		double water_temp = GblPref.Bd.Filter.water_temp;
		WriteToDashboard(WaterTempFragment.class, water_temp);
		PLog.i("WATER", String.valueOf(water_temp));
	}

	/**
	 * The thrust value is logged only when GblPref._debug is set.
	 */
	private void Timer_KgfMethod() {
		double t_kgf = GblPref.Bd.Filter.thrustFilter_fnc();
		WriteToDashboard(ThrustFragment.class, t_kgf);
		if (GblPref._debug)
			PLog.i("KGF", String.valueOf(t_kgf));

		double inc = GblPref.stepFARF;
		int index = GblPref.xval[0];
	}

	private void Timer_RPMMethod() {
		double rpm = GblPref.Bd.Filter.rpmFilter_fnc();
		WriteToDashboard(RPMFragment.class, rpm);

		double inc = GblPref.stepRPM;
		int index = GblPref.xval[5];
	}

	/**
	 * The catch keeps a failing filter call from ending this Timer's thread.
	 */
	private void Timer_SpeedMethod() {
		try {

			double temp_kmh = GblPref.Bd.Filter.speedFilter_fnc();

			WriteToDashboard(SpeedFragment.class, temp_kmh);

			// This gating applies only while ENTOUCH is false. A speed of exactly 5 leaves ENABLE
			// true, while 5.1 sets it false.
			if (!GblPref.ENTOUCH) {

				if (temp_kmh > 5) {
					GblPref.ENABLE = false;
				} else
					GblPref.ENABLE = true;

			}

			double inc = GblPref.stepSPEED;

			int index = GblPref.xval[2];
		} catch (Exception err) {
		}
	}

	private void Timer_Speed_avgMethod() {

		double temp_kmh = GblPref.Bd.Filter.speedAverage_fnc();
		WriteToDashboard(SpeedAvgFragment.class, temp_kmh);
	}

	private void Timer_fuel_avgMethod() {

		double val = GblPref.Bd.Filter.fuelConsAvgFilter_fnc();
		// NaN is replaced by 0.0 so that the dashboard map never holds NaN for the average
		// consumption.
		if (Double.isNaN(val)) {
			val = 0.0;
		}

		WriteToDashboard(FuelAvgFragment.class, val);

		double inc = GblPref.stepCONSAVG;
		int index = GblPref.xvalSm[1];
	}

	private void Timer_fuel_istMethod() {

		double val = GblPref.Bd.Filter.fuelConsFilter_fnc();
		WriteToDashboard(FuelInstFragment.class, val);
		// efficienza_inst is read right after fuelConsFilter_fnc in the same tick and goes to the
		// eco-ride display.
		WriteToDashboard(EcoRideFragment.class, GblPref.Bd.Filter.efficienza_inst);

		double inc = GblPref.stepCONSIST;
		int index = GblPref.xvalSm[3];
	}

	private void Timer_gravityMethod() {
		GblPref.Bd.Filter.gravityFilter_fnc();

		double inc = GblPref.stepGRAVI;
	}

	/**
	 * The catch makes any failure log "FAIL" and skip the rest of the tick, while the timer keeps
	 * running.
	 */
	private void Timer_vbattMethod() {
		try {
			double val = GblPref.Bd.Filter.vBattFilter_fnc();

			WriteToDashboard(BatteryFragment.class, val);

			double inc = (GblPref.stepVBATT - val) * Math.abs(GblPref.xvalSm[3] * 2) / 4;

			if (inc > 25)
				inc = 25;
			if (inc < -25)
				inc = -25;

			// Exit rule for vehicle codes 1000, 1100 and 1200: after a reading above 11 has been
			// seen, a reading of 1 or less saves the last position and requests the exit.
			if (GblPref.vehicleSelected == 1000 || GblPref.vehicleSelected == 1100 || GblPref.vehicleSelected == 1200) {
				if (val > 11 && VBAT_ON_FIRST) {
					Log.i("VBATT", "v VBAT_ON_FIRST: " + val);
					VBAT_ON_FIRST = false;
					PLog.i("VBATTON", String.valueOf(val));
					VBAT_ON = true;
				}

				if (val <= 1 && VBAT_ON) {

					Log.i("VBATT", "v VBAT_ON: " + val);
					PLog.i("VBATTOFF", String.valueOf(val));
					// Salva ultima posizioni
					Utils.SavelastPosition(ctx);

					GblPref.closeVBatt = true;
					GblPref.errorMessage = "EXIT";
				}
			}
			// Exit rule for vehicle codes 1300, 1400 and 1500, applied only while pmp2Mode is 0.
			if (GblPref.vehicleSelected == 1300 || GblPref.vehicleSelected == 1400 || GblPref.vehicleSelected == 1500) {
				if (GblPref.pmp2Mode == 0) {
					// Se ho tensione sopra i 5v è acceso
					if (val > 5)
						vbatt_over_5 = true;

					// Counts the ticks in which the update counter did not change
					if (GblPref.pmp2Vbatt_contatoreAggiornamento >= 0 && GblPref.pmp2Vbatt_contatoreAggiornamento == contatore_aggiornamento_old)
						contatore_uscita++;
					else
						contatore_uscita = 0;
					// The cap keeps the count from overflowing during a long stall. Because the
					// exit needs a count of exactly 150, a count that passes 150 without an exit
					// does not trigger again until it is reset.
					contatore_uscita = Math.min(contatore_uscita, 2000);

					// Fires on a reading below 4, or when the counter has been stalled for 150
					// ticks. Either way a reading above 5 must have been seen first.
					if (vbatt_over_5 && (val < 4 || contatore_uscita == 150)) {

						Log.i("VBATT", "v VBAT_ON: " + val);
						PLog.i("VBATTOFF", String.valueOf(val));

						// Salva ultima posizioni
						Utils.SavelastPosition(ctx);

						GblPref.closeVBatt = true;
						GblPref.errorMessage = "EXIT";
						// Clearing the latch means the exit fires once, until a reading above 5 is
						// seen again.
						vbatt_over_5 = false;
					}
				} else {
					GblPref.pmp2Vbatt_contatoreAggiornamento = 0;
					contatore_aggiornamento_old = -2;
					// -0 is the same int as 0.
					contatore_uscita = -0;
				}
				contatore_aggiornamento_old = GblPref.pmp2Vbatt_contatoreAggiornamento;
			}
		} catch (Exception err) {
			PLog.i("VBAT", "FAIL");

		}
	}

	private void Timer_NmMethod() {
		double val = GblPref.Bd.Filter.torqueFilter_fnc();
		WriteToDashboard(TorqueFragment.class, val);
		double inc = GblPref.stepCOPPIA;
		int index = GblPref.xval[3];
	}

	private void Timer_KwMethod() {
		double val = GblPref.Bd.Filter.potenzaFilter_fnc();
		WriteToDashboard(PowerFragment.class, val);

		double inc = GblPref.stepPOTENZ;
		int index = GblPref.xval[4];
	}

	/**
	 * Acts only when ACTIVITY_CALLER is 1. States 5, 4 and 1 each call their action, and any other
	 * state does nothing. Because this runs every 30 ms, the action repeats on each tick for as
	 * long as the filter reports that state.
	 */
	private void Timer_StPneoMethod() {
		try {
			int val;
			val = GblPref.Bd.Filter.statopneum_fnc();

			if (GblPref.ACTIVITY_CALLER == 1) {

				switch (val) {
				case (5):
					GblPref.Bd.Filter.reset_Pneumatici();
					break;

				case (4):
					GblPref.Bd.Filter.CheckWarning();
					break;

				case (1):
					GblPref.Bd.Filter.Azzeramento_pneumatici();
					break;

				}
			}

		} catch (Exception err) {
		}
	}

	private void Timer_ASR_level() {

		WriteToDashboard(ASRLevelFragment.class, GblPref.Bd.Filter.level_ASR_fnc());
	}

	private void Timer_SlipMethod() {

		WriteToDashboard(SlipFragment.class, Double.valueOf(GblPref.Bd.Filter.slipFilter_fnc()));
	}

	/**
	 * These three tasks only run their filter functions, and nothing is sent to a dashboard.
	 */
	private void Timer_rearSpeedMethod() {
		GblPref.Bd.Filter.rearSpeedFilter_fnc();
	}

	private void Timer_frontSpeedMethod() {

		GblPref.Bd.Filter.frontSpeedFilter_fnc();
	}

	private void Timer_farfallaMethod() {

		GblPref.Bd.Filter.farfallaFilter_fnc();
	}

	private void Timer_accMethod() {

		double val = GblPref.Bd.Filter.accFilter_fnc();
		WriteToDashboard(AccFragment.class, val);
		double inc = GblPref.stepACC;
	}

	/**
	 * Does nothing if a logger is already running. The caller owns fWriter, and StopTimer_log does
	 * not close it.
	 */
	public void Start_Log(FileWriter fWriter) {
		if (Timer_log == null) {
			Timer_log = new Timer();

			// Resets the time column that Timer_logMethod advances.
			GblPref.counter = 0;

			Timer_log.schedule(new TimerTask() {

				@Override
				public void run() {
					Timer_logMethod(fWriter);
				}

			}, 0, 200);
		}
	}

	/**
	 * Also resets GblPref.counter, which is the log's time column, so stopping the test restarts
	 * that column if logging is active.
	 */
	public void StopTestKDTC() {
		if (Timer_KDTC != null) {
			Timer_KDTC.cancel();
			Timer_KDTC = null;
		}
		GblPref.counter = 0;
	}

	public void Start_TestKDTC() {
		if (Timer_KDTC == null) {
			Timer_KDTC = new Timer();

			// The same shared counter is reset when the test starts.
			GblPref.counter = 0;

			Timer_KDTC.schedule(new TimerTask() {

				@Override
				public void run() {
					Timer_KDTCMethod();
				}

			}, 0, 100);
		}
	}

	/**
	 * Scan index kept between ticks. Timer_KDTCMethod sets it back to 0 at the end, so each tick
	 * scans the whole list.
	 */
	int i = 0;

	private void Timer_KDTCMethod() {
		ArrayList<String> kdtcs = new ArrayList<String>();
		if (GblPref.Bd.KDTCmessage != null)
			GblPref.Bd.KDTCmessage = null;

		while (i < TestString.length) {
			if (TestString[i] != null && TestString[i] != "")
				kdtcs.add(TestString[i]);
			i++;
		}

		// When no code qualifies, a single empty element is stored, so after a tick the array is
		// never null or empty.
		if (kdtcs.size() > 0) {
			GblPref.Bd.KDTCmessage = new String[kdtcs.size()];
			for (int k = 0; k < kdtcs.size(); k++) {
				GblPref.Bd.KDTCmessage[k] = kdtcs.get(k);
			}
		} else {
			GblPref.Bd.KDTCmessage = new String[1];
			GblPref.Bd.KDTCmessage[0] = "";
		}

		i = 0;
	}

	/**
	 * Runs every second. LATITUDINE and LONGITUDINE are stored even when they are 0. The map is
	 * updated only when both are non-zero and ACTIVITY_CALLER is 5.
	 */
	private void Timer_PosMeth() {
		if (GblPref.gps.canGetLocation()) {

			GblPref.gps.getLocation();

			GblPref.LATITUDINE = GblPref.gps.getLatitude();
			GblPref.LONGITUDINE = GblPref.gps.getLongitude();

			if (GblPref.LATITUDINE != 0 && GblPref.LONGITUDINE != 0) {

				if (GblPref.ACTIVITY_CALLER == 5) {
					Navi_Activity.ThreadUI_PosMap(GblPref.LATITUDINE, GblPref.LONGITUDINE);
				}
			}
		}
	}

	@SuppressLint("DefaultLocale") private void Timer_logMethod(FileWriter fileWriter) {

		// Adds 0.2 to match the 200 ms period, so the counter tracks elapsed seconds. For example,
		// after 10 ticks it is about 2.0, and rounding to 3 decimals hides floating-point drift.
		GblPref.counter += 0.2;

		// Battery percent is 100 minus power_reserve, clamped to the range 0 to 100. For example,
		// a power_reserve of 30 gives 70, -5 gives 100, and 120 gives 0.
		double batteria = Math.max(0, Math.min(100, (100 - GblPref.power_reserve)));

		String contatore = Utils.round(GblPref.counter, 3); // contatore
		String rpm = Utils.round(Filters.rpm_filter, 2); // rpm filter
		String velocita = Utils.round(Filters.speed_filter, 2); // velocità
																// filter
		String acc = Utils.round(Filters.acc_filter, 2); // acc filter
		String Rollio = Utils.round(Filters.rollio_filter, 2);// rollio filter
		String coppia = Utils.round(Filters.torque_filter, 2);// coppia filter
		String potenza = Utils.round(Filters.potenza_filter, 2);// potenza filter
		String CONS_KM_L = Utils.round(Filters.fuelConsumption_kml_filter, 2);// consumo
																				// km_l
																				// filter
		String FORZA = Utils.round(Filters.thrust_filter, 2);// FORZA FILTER

		String SLIP = Utils.round(Filters.slip_filter, 2);// SLIP FILTER
		String MARCIA = Utils.round(Filters.indice_marcia, 2);// MARCIA FILTER

		String BATT = Utils.round(batteria, 2);// battery

		String EFFICIENCY = Utils.round(GblPref.Bd.Filter.efficienza_inst, 2);

		String LAT = String.valueOf(GblPref.LATITUDINE);
		String LON = String.valueOf(GblPref.LONGITUDINE);

		try {

			// Each row has 15 fields separated by ';' and ends with CRLF. LAT and LON sit between
			// FORZA and SLIP, so any change to this order changes the file layout.
			String RIGA = contatore + ";" + rpm + ";" + velocita + ";" + acc + ";" + Rollio + ";" + coppia + ";" + potenza + ";" + CONS_KM_L + ";" + FORZA + ";" + LAT + ";"
					+ LON + ";" + SLIP + ";" + MARCIA + ";" + BATT + ";" + EFFICIENCY;

			fileWriter.write(RIGA + "\r\n");
			// Flushing after every row puts the data in the file without waiting for the writer to
			// be closed.
			fileWriter.flush();
		} catch (IOException e) {
			// A write failure is only printed, and the timer keeps writing on later ticks.
			e.printStackTrace();
		}

	}

	/**
	 * Cancels and purges the logger. GblPref.counter is reset even when no logger was running.
	 */
	public void StopTimer_log() {
		if (Timer_log != null) {
			Timer_log.cancel();
			Timer_log.purge();
			Timer_log = null;
		}
		GblPref.counter = 0;
	}

	private void Timer_marciaMethod() {

		// Gear values reach the dashboards only while a DashFragment is set, even when
		// DashboardActivity is active.
		if (dash != null) {

			WriteToDashboard(GearFragment.class, Double.valueOf(GblPref.Bd.Filter.marciaFilter_fnc()));
		}
	}

	private void Timer_frecMethod() {

		if (dash != null) {

			// A tick with Digital of 1 or more counts as "on" and clears the "off" count. Five
			// "on" ticks call BlinkFrec(true), and five consecutive "off" ticks, about 2 s at 500
			// ms, call BlinkFrec(false). Both counters reset after either call.
			if (BlueDashMethod.Digital >= 1) {
				GblPref.arrowCountRun += 1;
				GblPref.arrowCountNotRun = 0;
				GblPref.blinking = false;
			}
			if (BlueDashMethod.Digital < 1) {
				GblPref.arrowCountNotRun += 1;
			}

			if (GblPref.arrowCountNotRun > 4) {
				GblPref.arrowCountRun = 0;
				GblPref.arrowCountNotRun = 0;
				dash.BlinkFrec(false);

			}
			if (GblPref.arrowCountRun > 4) {
				GblPref.arrowCountNotRun = 0;
				GblPref.arrowCountRun = 0;
				dash.BlinkFrec(true);
			}
		}
	}

	// Stores the value shown by the given dashboard fragment
	private void WriteToDashboard(Class<? extends BaseFragment> fragment, double value) {
		// Values are narrowed to float before being stored.
		if (dash != null) {
			DashFragment.FRAGMENTS_VALUES.put(fragment, (float) value);
		}
		// The pager dashboard shows the same values while it is on screen.
		if (GblPref.DashActive)
			DashboardActivity.FRAGMENTS_VALUES.put(fragment, (float) value);
	}

	/**
	 * Passing null stops DashFragment updates and the gear and indicator tasks.
	 */
	public void setDash(DashFragment dash) {
		this.dash = dash;
	}
}
