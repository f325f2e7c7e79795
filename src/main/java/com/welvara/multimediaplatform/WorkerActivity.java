/*
 * Shows a splash screen, mirrors accelerometer and gyroscope readings into static fields on
 * GblPref, builds the shared helpers (BlueDashMethod, Logger, CTimers, GPSTracker) and then chains
 * child activities. The chain goes onCreate, then Starting, then either the global-preference
 * screen or the device list, then Connect and the menu. Results come back through
 * onActivityResult. A 700 ms timer polls GblPref flags to open a warning screen or shut the app
 * down, and a 500 ms timer watches the connection while the menu loads. Most state is shared
 * through GblPref statics and the static arrays here.
 */
package com.welvara.multimediaplatform;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import com.welvara.multimediaplatform.Functions.CTimers;
import com.welvara.multimediaplatform.Utils.GPSTracker;
import com.welvara.multimediaplatform.Utils.Logger;
import com.welvara.multimediaplatform.Utils.Utils;

import java.util.Timer;
import java.util.TimerTask;

public class WorkerActivity extends Activity{
	
	/**
	 * Request codes for startActivityForResult; onActivityResult matches PICK_DEVICE_REQUEST,
	 * PICK_SELECTED_SIGNALS and PICK_GLOBAL_PREF, while the menu and warning screen use the
	 * literal codes 12 and 21.
	 */
	final static int PICK_DEVICE_REQUEST = 0;
	final static int PICK_SELECTED_SIGNALS = 1;
	final static int PICK_SELECTED_OBD = 2;
	final static int PICK_PASSKEY = 3;
	final static int PICK_GLOBAL_PREF = 4;
	private static Dialog dlg;
	/**
	 * Set by Exit(); Starting skips device selection while it is true, and being static it
	 * outlives a recreated activity in the same process.
	 */
	static boolean EXIT;
	/**
	 * Copies the first three values of each accelerometer or gyroscope event into mAcc or mGyro,
	 * then publishes them to GblPref under a lock on the listener itself.
	 */
	private SensorEventListener sensorEventListener = new SensorEventListener() {
		@Override
		public void onSensorChanged(SensorEvent event) {
			synchronized (this) {
				try {
					int type = event.sensor.getType();
					if (type == Sensor.TYPE_ACCELEROMETER) {
						System.arraycopy(event.values, 0, mAcc, 0, 3);
					} else if (type == Sensor.TYPE_GYROSCOPE) {
						hasGyro = true;
						System.arraycopy(event.values, 0, mGyro, 0, 3);
					} else {
						// Any other sensor type returns here, so magnetic-field events registered
						// in onResume are not stored.
						return;
					}
					// accelerations expressed in g
					float accX = (float) (mAcc[0] / 9.81);
					// Dividing by 9.81 turns m/s² into g: a reading of 4.905 becomes 0.5.
					float accY = (float) (mAcc[1] / 9.81);
					// Until the first gyroscope event sets hasGyro, accelerometer events only log
					// NOGYRO and GblPref is not updated.
					if (hasGyro) {
						axisX = mGyro[0];
						axisY = mGyro[1];
						axisZ = mGyro[2];
						if (mAcc != null && hasGyro) {
							GblPref.accx = accX;
							GblPref.accy = accY;
							// axisY is kept in this class, but only the X and Z rates are copied
							// to GblPref.
							GblPref.gyrox = axisX;
							GblPref.gyroz = axisZ;
							GblPref.HasGyro = hasGyro;
						}
					} else {
						PLog.i("Gyro", "NOGYRO");
					}
				} catch (Exception e) {
					PLog.e("ERR", e.getMessage());
				}
			}
		}

		@Override
		public void onAccuracyChanged(Sensor sensor, int accuracy) {}
	};
	TextView loading;
	GblPref Gpr;
	Bundle savedBundle;
	boolean usedIntent;
	private static float timestamp;
	private static final float NS2S = 1.0f / 1000000000.0f;
	static boolean hasGyro;
	static float axisX;
	static float axisY;
	static float axisZ;
	private static final float EPSILON = 0.00001f;
	private static final float[] deltaRotationVector = new float[4];
	static Context ctx;
	static float compassVals=0;
	static float [] mAcc = new float[3];
	static float [] gravity = new float[3];
	static float [] mGeoMags = new float[3];
	static float [] mRotationM = new float[16];
	static float [] mInclinationM = new float[16];
	static float[] mOrientation=new float[3];
	static boolean hasMagnetic;
	
	

			  
	static  float [] mGyro = new float[3];
	static String[] mAccelerometer=new String[3];
	static String[] mMagnetic=new String[3];
	static String[] mRotation=new String[16];
	static String[] mInclination=new String[16];
	static String[] mOrientationString=new String[3];
	static String[] mOldOreintationString=new String[3];
			
	final float ALPHA=.15f;
	SensorManager sensorManager;

	String msg;
	private static Timer Timer_End;
	
/**
 * Posted to the UI thread by TimerConMethod; it dismisses the loading dialog and opens the menu,
 * and when ERRKO was set by the timeout it also opens the error screen.
 */
private Runnable RunnableCon = new Runnable() { @Override public void run() {	        	
    	
    	if (GblPref.dlg!=null)
    	{
    	GblPref.dlg.dismiss();
    	PLog.d("TAG","RUNNABLE CON");
    	Intent intent = new Intent();
    	intent.setClass(WorkerActivity.this, Menu_Activity.class);
    	startActivity(intent);
    	}
    	if (GblPref.ERRKO) StartErrorIntent("Host not valid.\n");
                	
}};

private Runnable TimerAut_UI = new Runnable() { 
    @Override public void run() {
    	StartAutIntent("");
                	
}};



/**
 * Shutdown path, posted once GblPref.errorMessage is set: stop all timers, save and disconnect via
 * Exit, finish and drop the sensor listener; the process is killed only when ACTIVITY_CALLER is 1
 * to 5.
 */
private Runnable TimerGb_UI = new Runnable() { @Override public void run() {
	try
    {
		GblPref.Tmr.CancelTimers();
		Exit();
		 Timer_End.cancel();
		  WorkerActivity.this.finish();
		  WorkerActivity.this.sensorManager.unregisterListener(WorkerActivity.this.sensorEventListener);
		  if (GblPref.ACTIVITY_CALLER==1 || GblPref.ACTIVITY_CALLER==2 || GblPref.ACTIVITY_CALLER==3 || GblPref.ACTIVITY_CALLER==4 || GblPref.ACTIVITY_CALLER==5 ) {
              android.os.Process.killProcess(android.os.Process.myPid());
              System.runFinalization();
              System.exit(0);
          }
    }
    catch (Exception e) {
		if ("" == "") e.getMessage();
		PLog.e("ERR", String.valueOf(e.getMessage()));
		Timer_End.cancel();
		WorkerActivity.this.finish();
	}                
}};
	@Override
	public void onPause() {
		if (GblPref._debug) PLog.d("SampleApp","pause");			
		super.onPause();
		
		try
		{
		PLog.i("HERE","PAUSE");
		
		}
		catch (Exception e) {
			PLog.i("ERROR", e.getMessage());
		}
		

		
	}
	
	@Override
	public  void onResume() {
		if (GblPref._debug) PLog.d("SampleApp","resume");			
		
		super.onResume();
		
		
		try
		{
			// The listener is not unregistered on pause. It stays registered until the shutdown
			// runnable or onDestroy removes it.
			sensorManager.registerListener(sensorEventListener,
					sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER),
					SensorManager.SENSOR_DELAY_FASTEST);
			// The magnetic sensor is registered only here, not in onCreate.
			sensorManager.registerListener(sensorEventListener,
					sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD),
					SensorManager.SENSOR_DELAY_FASTEST);
			sensorManager.registerListener(sensorEventListener,
					sensorManager.getDefaultSensor(Sensor.TYPE_GYROSCOPE),
					SensorManager.SENSOR_DELAY_FASTEST);
			PLog.i("RESU", String.valueOf(GblPref.NOTERR));
		}
			catch (Exception e) {
				
			}
		PLog.i("HERE","RESUME");
		

	}
	
	

	
	
	
	
	
	@Override
	public void onRestart()
	{
		super.onRestart();
		PLog.i("REST", String.valueOf(GblPref.NOTERR));
		
	}
	
	
	@Override
	public void onStop() {
		if (GblPref._debug) PLog.d("SampleApp","stop");			
		super.onStop();		
	

	}
	/**
	 * GblPref is built and preferences read before the helpers are created, and the finish timer
	 * starts before any child activity. When Global is false the preference screen runs first, and
	 * its result triggers selectDevice from onActivityResult.
	 */
	public void Starting()
	{
		Gpr=new GblPref(getApplicationContext());
		this.Gpr.initializeFindMyBike();

	  	GblPref.ReadPreferences();
	  	ctx=getApplicationContext();
	  	GblPref.Bd=new BlueDashMethod(this);
	  	GblPref.Lg=new Logger(this);
	  	GblPref.Tmr=new CTimers(this);
	  	StartFinishTimer();
	  	GblPref.gps = new GPSTracker(this);
	  	if (GblPref._debug) PLog.d("WORKERACTIVITY -> ONCREATE().","ONCREATE().");
	  	if (!GblPref.Global)
	  	{
	  		startActivityForResult(new Intent(getApplicationContext(),Motorize_Activity.class), PICK_GLOBAL_PREF);
	  	}
	  	else
	  	{
	  		PLog.i("RESUL", String.valueOf(EXIT));
	  		if (!EXIT) {
	  	msg=selectDevice();
	  	PLog.i("SELECT", "Create");
	  		}
	  			
	  	 
	  	}
	}
	
	/**
	 * Selects the device and the static DBC before showing the connecting dialog; the dialog is
	 * kept in the static dlg so ExitThreadSetBlueDash can dismiss it after the background reset.
	 */
	private void Connect(String add)
	{
		GblPref.Bd.deviceSelected(add);
		GblPref.CONNECTEDMODE=true;
    	GblPref.selectedDbc=GblPref.staticDbc;
    	GblPref.Bd.dataManager_.selectDbc(GblPref.selectedDbc);
    	
    	dlg=Utils.ShowDlg(Utils.Lang(R.string.CONN,WorkerActivity.this), WorkerActivity.this);		    	
    	SetBlueDashThread(this);
		
	}
	

	
	@Override
    public void onCreate(Bundle savedInstanceState)
    {
		
        super.onCreate(savedInstanceState);
        
        try
        {
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,WindowManager.LayoutParams.FLAG_FULLSCREEN);  
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setContentView(R.layout.activity_splash);
        // Zero keeps TimerGb_UI from killing the process unless another screen changes it.
        GblPref.ACTIVITY_CALLER=0;
        sensorManager = (SensorManager)getSystemService(Context.SENSOR_SERVICE);
        sensorManager.registerListener(sensorEventListener,sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER),SensorManager.SENSOR_DELAY_FASTEST);
        sensorManager.registerListener(sensorEventListener,sensorManager.getDefaultSensor(Sensor.TYPE_GYROSCOPE),SensorManager.SENSOR_DELAY_FASTEST);
        
		Starting();

        }
        catch(Exception v)
        {
        	
           // Any failure during setup, including in Starting, is reported through Utils.SetError
           // instead of crashing onCreate.
           Utils.SetError("Generr " + v.getMessage(), WorkerActivity.this);
        }
       
        
    }





@Override
protected void onDestroy ()
{
	super.onDestroy ();
	// Null checks cover an onCreate that failed before the sensor manager or the finish timer
	// existed.
	if (sensorManager != null) sensorManager.unregisterListener(sensorEventListener);
	if (Timer_End != null) Timer_End.cancel();
	System.gc();
}

/**
 * Depth-first: detaches each background drawable's callback, recurses into children, then empties
 * each group.
 */
@SuppressWarnings("unused")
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
 * Returns an empty string once the device list is launched, or the exception message; the chosen
 * device arrives later in onActivityResult as PICK_DEVICE_REQUEST.
 */
private String selectDevice()
{
	try 
	{
		usedIntent=true;
		startActivityForResult(new Intent(getApplicationContext(),DeviceList.class), PICK_DEVICE_REQUEST);
		return "";
	} 
	catch (Exception e) {
		return e.getMessage();
	}
	    
	    
}

private static  final int REQUEST_CONNECT_DEVICE_INSECURE = 2;	

/**
 * The Bluetooth session is closed only when a manager exists and its status is not -1; filter data
 * is saved first. Then four user values are persisted through SaveSveglie.
 */
private void Exit()
{
    EXIT=true;
    GblPref.FROMEXIT=true;
    GblPref.STRING_FINAL_LOG=Utils.GetTimeNow();
    GblPref.NOINT=false;
    getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    
    if (GblPref.Bd.btManager_ != null && GblPref.Bd.btManager_.getSTATUS() != -1)
    {
    	GblPref.Bd.Filter.saveDataInDefaults(); 	
        GblPref.Bd.btManager_.closeBelvanorSession();
        GblPref.Bd.btManager_.disconnect();
    }
	SaveSveglie();
	
}
@Override
protected void onActivityResult(int requestCode, int resultCode, Intent data) {
	
	PLog.d("TAG", "RESULT CODE " + resultCode);
	
	try 
	{
		usedIntent=false;
    	// Code 12 is the menu; whatever its result, setting errorMessage lets the 700 ms timer run
    	// the shutdown runnable.
    	if (requestCode==12) GblPref.errorMessage="EXIT";
    	else if (requestCode==PICK_GLOBAL_PREF)
    	{
    		GblPref.ReadPreferences();
    		PLog.i("SELECT", selectDevice());
    	}
    	
    	else
		{
	    	if (requestCode == PICK_DEVICE_REQUEST) 
		    {
	    		
	    		if (resultCode == Activity.RESULT_OK) 
			    {
			    	GblPref.Tmr.StarTimers();
			    	// On RESULT_OK the device list supplies the chosen address in the address
			    	// extra.
			    	Connect(data.getStringExtra("address"));
			    } 
			    else 
			    {
			    	// Picking was cancelled, so the app continues offline; CONNECTEDMODE was just
			    	// cleared, so the loading branch below runs only if another thread sets it
			    	// again first.
			    	GblPref.CONNECTEDMODE=false;
			    	if (GblPref.NOTERR)
			    	{
			    	GblPref.Tmr.StarTimers();
				    	
				    	Intent intent = new Intent();
				    	intent.setClass(this, Menu_Activity.class);
				    	startActivityForResult(intent, 12);
					    PLog.d("TAG",  "CONNECT ???????");
					    if (GblPref.CONNECTEDMODE && GblPref.NOTERR && !GblPref.ERRKO)
					    {
					    	
					    	GblPref.dlg=Utils.ShowDlg(Utils.Lang(R.string.LOAD,this), this);
					    	
					    	TimerConnected = new Timer();
					    	TimerConnected.schedule(new TimerTask() {
							@Override public void run() {TimerConMethod();}
							}, 0, 500);
					    	
					    }
			    	}
			   
			    }
			    	
		    }
		    else if ( requestCode == PICK_SELECTED_SIGNALS) 
		    {
			    if (resultCode == Activity.RESULT_OK) 
			    {
			    	
			    	GblPref.selectedDbc = data.getStringExtra("selectedDbc");
			    	// The chosen signals are stored statically on BlueDashMethod.
			    	BlueDashMethod.signalsSelected = data.getStringArrayListExtra("signalsSelected");
			    }
			    
		    }
	    	
	    	
	    	
		}
    		
    	}
    catch(Exception v)
    {
    	Utils.SetError(v.getMessage(), this);
    }
	
}
private Timer TimerConnected;
/**
 * Runs every 500 ms on the timer thread and counts ticks while connected. Starting from 0,
 * countext reaches 46 on the tick at 22.5 s, so the tick at 23 s sets ERRKO, cancels and posts
 * RunnableCon. Losing CONNECTEDMODE cancels without resetting the count.
 */
private void TimerConMethod()
{
	if (GblPref.countext>45) {TimerConnected.cancel();GblPref.ERRKO=true;runOnUiThread(RunnableCon);GblPref.countext=0; }
	if (!GblPref.CONNECTEDMODE) {TimerConnected.cancel();runOnUiThread(RunnableCon);}
	else GblPref.countext++;
	
}


/**
 * TIPO 1 marks an error screen; StartAutIntent uses TIPO 2 for the autonomy warning.
 */
private void StartErrorIntent(String Errore)
{
	Intent i = new Intent();
    i.putExtra("ERR", Errore);
    i.putExtra("TIPO", 1);
    
	i.setClass(this, FinActivity.class);
	startActivity(i);
	
}

/**
 * Timer_End is static, so any previous timer is cancelled before a new one polls every 700 ms from
 * time zero.
 */
private void StartFinishTimer()
{
	if (Timer_End != null) Timer_End.cancel();
	Timer_End = new Timer();
    Timer_End.schedule(new TimerTask() {

	@Override
	public void run() {Timer_endMethod();}
	}, 0, 700);	
}


private void Timer_endMethod()
{
	// The flag is cleared before posting, so each raised flag opens the warning screen once.
	if (GblPref.AUTONOMIA_WARN) {GblPref.AUTONOMIA_WARN=false; runOnUiThread(TimerAut_UI); }
	 if (GblPref.errorMessage != "" && GblPref.errorMessage !=null) runOnUiThread(TimerGb_UI);
}

private void StartAutIntent(String Errore)
{
	Intent i = new Intent();
    i.putExtra("ERR", Errore);
    i.putExtra("TIPO", 2);
   
	i.setClass(this, FinActivity.class);
	// Code 21 matches no branch in onActivityResult, so its return does nothing there.
	startActivityForResult(i, 21);
}



/**
 * Resets the data-manager selection and the CAN and K-line state off the UI thread; onPostExecute
 * hands any exception message to ExitThreadSetBlueDash on the UI thread.
 */
private void SetBlueDashThread(Context con)
{
    class SendPostReqAsyncTask extends AsyncTask<String, Void, String>
    {
         String msg="";
        @Override
         protected String doInBackground(String... params)
         {

             try {
            	 
            	 GblPref.Bd.dataManager_.resetSelection();
            	 GblPref.Bd.resetCanMessagesStuff();
                 GblPref.Bd.resetKlineMessagesStuff();
             	
			} catch (Exception e) {
			     msg=e.getMessage();
			}
         	return msg;

         }

         @Override
         protected void onPostExecute(String result) {
             super.onPostExecute(result);
             ExitThreadSetBlueDash(result);  
             this.cancel(true);
         }

    }
       
    new SendPostReqAsyncTask().execute();	
    
}

/**
 * Dismisses the connecting dialog and turns a non-empty message into SetError through the catch.
 * Otherwise it opens the menu with code 12 and, while connected without error, shows the loading
 * dialog and starts the 500 ms connection poll.
 */
private void ExitThreadSetBlueDash(String Msg)
{
	try
	{
	       dlg.dismiss();
		if (Msg != "") throw new Exception(Msg);
	       if (GblPref.NOTERR)
    	   {
		       Intent intent = new Intent();
		       intent.setClass(WorkerActivity.this, Menu_Activity.class);
		       startActivityForResult(intent, 12);
			    
			    if (GblPref.CONNECTEDMODE && GblPref.NOTERR && !GblPref.ERRKO)
			    {
			    	
			    	GblPref.dlg=Utils.ShowDlg(Utils.Lang(R.string.LOAD,WorkerActivity.this), WorkerActivity.this);
			    	
			    	TimerConnected = new Timer();
			    	TimerConnected.schedule(new TimerTask() {
					@Override public void run() {TimerConMethod();}
					}, 0, 500);
			    	
			    }
    	   }
	}
	catch(Exception e)
	{
		Utils.SetError(e.getMessage(), WorkerActivity.this);
		PLog.i("Err", e.getMessage());
	}
	
}

/**
 * Entries 11 to 14 of datiUtenteCorrenti are truncated to int and stored as Int preferences under
 * four keys: 3.7 is saved as "3".
 */
private void SaveSveglie()
{
	
	GblPref.SetPreferences(false, "SVEGSX", String.valueOf((int) GblPref.datiUtenteCorrenti[11]), "Int");
	GblPref.SetPreferences(false, "SVEGDX", String.valueOf((int) GblPref.datiUtenteCorrenti[12]), "Int");
	GblPref.SetPreferences(false, "SVEPSX", String.valueOf((int) GblPref.datiUtenteCorrenti[13]), "Int");
	GblPref.SetPreferences(false, "SVEPDX", String.valueOf((int) GblPref.datiUtenteCorrenti[14]), "Int");
	
}
	/**
	 * Weights the new value by 0.85 and the previous one by 0.15: Valr 10 and NvVal 20 give 20 +
	 * 0.15 × (10 − 20) = 18.5.
	 */
	protected float lowPass(float Valr,float NvVal)
	{

		float outValr=0;
		
		outValr=NvVal+ALPHA*(Valr-NvVal);
		return outValr;
	}
	
	
	 
	 
}
