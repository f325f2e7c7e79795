/*
 * Static helpers for an Android app: storage checks, time and log formatting, sampled bitmap
 * decoding, dialogs, font setup, rounding and device location. The log helpers share
 * GblPref.logBuffer: appendLogLine adds time-stamped lines, clearLog replaces the buffer, and
 * saveLog writes its contents to a time-named file on external storage. The location methods share
 * the static fields declared near the end. Each reads the last known fix, GPS first and then
 * network. SavelastPosition and GetlastPosition also register a listener and a 30-second timer
 * that can later overwrite location, lat and lng, so a call may see values left by an earlier one.
 */
package com.welvara.multimediaplatform.Utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Environment;
import android.support.v4.content.FileProvider;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.welvara.multimediaplatform.GblPref;
import com.welvara.multimediaplatform.R;

import java.io.BufferedWriter;
import java.io.Closeable;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Calendar;

public class Utils {
	
	/**
	 * True only for the MEDIA_MOUNTED state, so storage mounted read-only or not present counts as
	 * absent.
	 */
	public static boolean isSdPresent() 
	{
		
	    return Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);

	}
	
	/**
	 * Reads the SECONDARY_STORAGE variable as a colon-separated path list and returns true at the
	 * first entry that is an existing directory. For example, with "/a:/b" where only /b exists,
	 * the result is true. It returns false when the variable is unset or no entry exists.
	 */
	public static boolean isExternalStorageRemovable() {

	    String secStore = System.getenv("SECONDARY_STORAGE");
	    if (secStore == null) return false;
	    String [] paths = secStore.split(":");
	    File rem = null;
	    

	    for (String path : paths) {
	        File file = new File(path);
	        if (file.isDirectory()) 
	        {
	            rem = file;
	            break;
	        }
	    }
	    

	    return (rem != null);
	 }
	
	/**
	 * Produces colon-separated, zero-padded time lines ending in a newline; for example, 14:03:07
	 * with "started" gives "14:03:07> started\n".
	 */
	private static final String LOG_FORMAT = "%02d:%02d:%02d> %s\n";
	/**
	 * Pads each field to two digits and joins them with dots, so 9:05:30 becomes "09.05.30". All
	 * fields come from the one Calendar instance, so they describe the same moment.
	 */
	public static String GetTimeNow()
	{
		java.util.Calendar c=java.util.Calendar.getInstance();
		int s=c.get(java.util.Calendar.SECOND);
		int m=c.get(java.util.Calendar.MINUTE);
		int h=c.get(java.util.Calendar.HOUR_OF_DAY);
		String S="";String M="";String H="";
		if(c.get(java.util.Calendar.SECOND)<10)
		{
			S="0"+String.valueOf(c.get(java.util.Calendar.SECOND));
		}
		else
			S=String.valueOf(c.get(java.util.Calendar.SECOND)); 
		if(c.get(java.util.Calendar.MINUTE)<10)
		{
			M="0"+String.valueOf(c.get(java.util.Calendar.MINUTE));
		}
		else
		M=String.valueOf(c.get(java.util.Calendar.MINUTE));	
		if(c.get(java.util.Calendar.HOUR_OF_DAY)<10)
		{
			H="0"+String.valueOf(c.get(java.util.Calendar.HOUR_OF_DAY));
		}
		else
		H=String.valueOf(c.get(java.util.Calendar.HOUR_OF_DAY));
		
		return H+"."+M+"."+S;
		
	}
	
	
	/**
	 * Persists the coordinates already held in GblPref under the same keys SavelastPosition
	 * writes, without querying the location service. commit writes synchronously.
	 */
	public static void SavelastPosition2(Context context)
	{
				SharedPreferences.Editor editor = GblPref.preferences.edit();
	  		    			editor.putString("FINDMYBIKE_LAT",String.valueOf(GblPref.LATITUDINE));
	  		    			editor.putString("FINDMYBIKE_LONG",String.valueOf(GblPref.LONGITUDINE));	  		    		   
	  		    			editor.commit();
	}
	
	
	/**
	 * Stores the last known fix in preferences, then starts a listener and timer that refresh the
	 * shared fields. It returns without writing when there is no location service or no fix. The
	 * outer catch swallows any exception, so callers get no failure signal.
	 */
	public static void SavelastPosition(Context context)
	{
		double [] loc={0.0,0.0};
		try
		{
			
		
			
			locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE); 
	  		if(locationManager == null)
	  		return ;
	  		    
	  		    // GPS is preferred; the network provider is only a fallback when GPS has no cached
	  		    // fix.
	  		    location = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
	  		    if(location == null)
	  		    	location = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);	  		    
	  		    if(location == null)
	  		    {
	  		    	
	  		    	return ;
	  		    }
	  		    else
	  		    {
	  		    	lat = location.getLatitude();
	  		    	lng = location.getLongitude(); 
	  		    }
	  		    
	  		    // lat and lng hold the last-known fix here. The write comes before the listener and
	  		    // timer, which need a looper thread and throw on the timer threads that call this.
	  		    SharedPreferences.Editor editor = GblPref.preferences.edit();
	  		    editor.putString("FINDMYBIKE_LAT",String.valueOf(lat));
	  		    editor.putString("FINDMYBIKE_LONG",String.valueOf(lng));
	  		    editor.commit();
	  		    // Unregisters the listener from a previous call before replacing the static field,
	  		    // so the old one stops receiving updates.
	  		    if(locationListener != null)
	  		    	locationManager.removeUpdates(locationListener);
	  		    // On the first update the listener stores the fix and unregisters itself. It
	  		    // copies coordinates into lat and lng only when both are non-zero, so a 0,0 fix
	  		    // still sets location but leaves the old coordinates.
	  		    locationListener = new LocationListener() {
	  		        public void onLocationChanged(Location locationloc) {
	  		            location = locationloc;
	  		            locationManager.removeUpdates(this);
	  		            if(locationloc.getLatitude()!=0.0 && locationloc.getLongitude()!=0.0){
	  		            	lat = location.getLatitude();
	  		            	lng = location.getLongitude();	  		            
	  		            	
	  		            }
	  		        }

	  		        public void onStatusChanged(String provider, int status, Bundle extras) {
	  		              	
	   		        }

	  		        public void onProviderEnabled(String provider) {
       		            
	  		        }

	  		        public void onProviderDisabled(String provider) {

	  		        }
	  		    };
	  		    // The timer captures this final copy, so it removes this listener even if a later
	  		    // call replaces the static field.
	  		    final LocationListener listener = locationListener;
	  		    try
	  		    {
	  		    	// GPS is registered only when enabled, while network registration is always
	  		    	// tried. Either request can throw, for example a SecurityException without
	  		    	// permission; it is swallowed so the timer still starts.
	  		    	if (locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER))
	  		    	{
	  		    		locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 1000, 10, locationListener);
	  		    	}        
	  		    	locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 1000, 10, locationListener);
	  		    }
	  		    catch(Exception e){}
	  		    // Runs 30 seconds with a tick every 5 seconds. CountDownTimer fires its first tick
	  		    // right after start, and location is already non-null here, so that tick cancels
	  		    // the timer and removes the listener.
	  		    locationtimer = new CountDownTimer(30000, 5000) {
	  		        public void onTick(long millisUntilFinished) {
	  		            if(location != null){
	  		                
	  		                locationtimer.cancel();
	  		                locationManager.removeUpdates(listener);
	  		                 
	  		                
	  		            }
	  		                      
	  		           
	  		        }
	  		        // Reached only if no tick cancelled the timer; it removes the listener after
	  		        // the full 30 seconds.
	  		        public void onFinish() {
	  		        	locationManager.removeUpdates(listener);
	  		    	    if(location == null){
	  		                
	  		                
	  		             }
	  		        
	  		        }
	  		    };
	  		  locationtimer.start();
	  		
	  		    		
			}
			catch(Exception e){}
	}
	
	/**
	 * Returns {latitude, longitude} of the last known fix. It returns {0.0, 0.0} when the service
	 * is missing, there is no fix or an exception is thrown. It also registers a listener and
	 * timer like SavelastPosition, but does not first remove a listener left by an earlier call.
	 */
	public static double[] GetlastPosition(Context context)
	{
		double [] loc={0.0,0.0};
		try
		{
			
		
			
			locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE); 
	  		if(locationManager == null)
	  		return loc;
	  		    
	  		    location = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
	  		    if(location == null)
	  		    	location = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);	  		    
	  		    if(location == null)
	  		    {
	  		    	
	  		    	return loc;
	  		    }
	  		    else
	  		    {
	  		    	lat = location.getLatitude();
	  		    	lng = location.getLongitude(); 
	  		    }
	  		    
	  		    locationListener = new LocationListener() {
	  		        public void onLocationChanged(Location locationloc) {
	  		            location = locationloc;
	  		            locationManager.removeUpdates(this);
	  		            if(locationloc.getLatitude()!=0.0 && locationloc.getLongitude()!=0.0){
	  		            	lat = location.getLatitude();
	  		            	lng = location.getLongitude();	  		            
	  		            	
	  		            }
	  		        }

	  		        public void onStatusChanged(String provider, int status, Bundle extras) {
	  		              	
	   		        }

	  		        public void onProviderEnabled(String provider) {
       		            
	  		        }

	  		        public void onProviderDisabled(String provider) {

	  		        }
	  		    };
	  		    try
	  		    {
	  		    	if (locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER))
	  		    	{
	  		    		locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 1000, 10, locationListener);
	  		    	}        
	  		    	locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 1000, 10, locationListener);
	  		    }
	  		    catch(Exception e){}
	  		    final LocationListener listener = locationListener;
	  		    locationtimer = new CountDownTimer(30000, 5000) {
	  		        public void onTick(long millisUntilFinished) {
	  		            if(location != null){
	  		                
	  		                locationtimer.cancel();
	  		                locationManager.removeUpdates(listener);
	  		                 
	  		                
	  		            }
	  		                      
	  		           
	  		        }
	  		        public void onFinish() {
	  		        	locationManager.removeUpdates(listener);
	  		    	    if(location == null){
	  		                
	  		                
	  		             }
	  		        
	  		        }
	  		    };
	  		  locationtimer.start();
	  		 // The array gets the values read from the cached fix above, because listener
	  		 // callbacks arrive later. A later update changes only the static lat and lng, never
	  		 // this returned array.
	  		 loc[0] = lat;
	  		 loc[1] = lng;
	  		  		  		    		
			}
			catch(Exception e){}
			return loc;
	}

    /**
     * Reads outWidth and outHeight filled by a bounds-only decode. It returns 1 when both sides
     * fit. Otherwise it divides the shorter side by its target: 4000x3000 into 800x600 gives
     * round(3000/600) = 5.
     */
    public static int calculateInSampleSize(BitmapFactory.Options options, int dstwidth, int dstheight) {

        final int height = options.outHeight;
        final int width = options.outWidth;
        int inSampleSize = 1;

        if (height > dstheight || width > dstwidth)
        {

            if (width > height) 
            {
                inSampleSize = Math.round((float)height / (float)dstheight);
            } 
            else 
            {
                inSampleSize = Math.round((float)width / (float)dstwidth);
            }

        }

        return inSampleSize;
    }
    
    /**
     * The first decode only fills outWidth and outHeight because inJustDecodeBounds is set, so its
     * result is replaced. The second decode uses the computed sample size to load a reduced
     * bitmap.
     */
    public static Bitmap decodeSampledBitmapFromResource(Resources res, int resource, int reqWidth, int reqHeight) 
    {
        final BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        Bitmap bitmap = BitmapFactory.decodeResource(res, resource, options);
        options.inSampleSize = calculateInSampleSize(options, reqWidth, reqHeight);
        options.inJustDecodeBounds = false;
        bitmap = BitmapFactory.decodeResource(res, resource, options);
        return bitmap;
    }
   
    
	/**
	 * Prefixes the line with the current time and appends it to the shared buffer. The buffer
	 * keeps growing until clearLog replaces it, because saveLog does not empty it.
	 */
	public static void appendLogLine(String line) 
	{
		Calendar c=java.util.Calendar.getInstance();
		String dateTime = String.format(LOG_FORMAT, 
		c.get(java.util.Calendar.HOUR_OF_DAY),
		c.get(java.util.Calendar.MINUTE),
		c.get(java.util.Calendar.SECOND),
		line);
		 GblPref.logBuffer.append(dateTime);
	}
	/**
	 * With storage mounted, it creates the app folder and then the nome subfolder inside it. The
	 * parent is created first because mkdir does not create missing parents. Without storage it
	 * creates a "csv" folder in the private app directory and ignores nome. mkdir results are not
	 * checked.
	 */
	public static void creadirectory(Context context, String nome)
	{
	/* VERIFICO SE E' PRESENTE LA SCHEDA MICRO SD*/
	 if( isSdPresent())
	{				
		String storageDirectory = Environment.getExternalStorageDirectory().toString();

		/* PREPARO IL PERCORSO DA CREARE*/
		File PRODUoutFile = new File(storageDirectory+"/PMPiaggio");
    	
		/* CONTROLLO SE ESISTE*/
		if(!PRODUoutFile.exists() || !PRODUoutFile.isDirectory()) 
		{
    	   
    	/* SE NON ESISTE LA FCREO SULLA SD CARD*/
    		boolean creata=PRODUoutFile.mkdir(); 
    	}
		PRODUoutFile = new File(storageDirectory+"/PMPiaggio/"+nome);
		if(!PRODUoutFile.exists() || !PRODUoutFile.isDirectory()) 
		{
    	   
    	/* SE NON ESISTE LA FCREO SULLA SD CARD*/
    		boolean creata=PRODUoutFile.mkdir(); 
    	}
		

	 }else
	 {
		 File outFile=context.getDir("PMPiaggio", Context.MODE_PRIVATE);
         outFile=new File(outFile, "csv");
         outFile.mkdir();
	 }
		
	}
	/**
	 * True only when an active network exists and is both connected and available. An exception is
	 * shown through SetError and yields false.
	 */
	public static boolean isOnline(Context mContext) {
		try
		{
			ConnectivityManager cm =
				        (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);

				    NetworkInfo netInfo = cm.getActiveNetworkInfo();
				    if (netInfo == null) 
				    	return false;
				    
				    if(netInfo.isConnected())
				    {
				    		if(netInfo.isAvailable())
				    			{
				    				return true;
				    			}
				    		else
			    				return false;
				    }
			    	else
			    		return false;

		}
		catch(Exception e)
		{ 
        	SetError(e.getMessage(),mContext);
        	return false;
        }
	 }
	/**
	 * Shows an untitled dialog with the message in Wait_Tv and returns it already shown; the
	 * caller must dismiss it. Like any Dialog, it must be created on the UI thread.
	 */
	public static Dialog ShowDlg(String message,Context CONTEXTDLG)
	{
		final Dialog openAL=new Dialog(CONTEXTDLG);
		
		openAL.requestWindowFeature(Window.FEATURE_NO_TITLE);
		openAL.setContentView(R.layout.custom_dialog);
		TextView title = (TextView) openAL.findViewById(R.id.Wait_Tv);
		title.setText(message);
		openAL.show();
		return openAL;
		
	}
	
/**
 * Shows the reset layout untitled and returns the visible dialog. The caller attaches any button
 * actions and dismisses it.
 */
public static Dialog ShowDlgReset(String Msg,Context CONTEXTDLG)
{
	final Dialog openAL=new Dialog(CONTEXTDLG);
	
	openAL.requestWindowFeature(Window.FEATURE_NO_TITLE);
	openAL.setContentView(R.layout.custom_dialog_reset);
	Button btN = (Button) openAL.findViewById(R.id.btN);
	Button btY = (Button) openAL.findViewById(R.id.btY);
	
	
	openAL.show();
	
	return openAL;
	
	
	
}	
	/**
	 * Unlike the other helpers this is an instance method, so it needs a Utils object. It replaces
	 * the shared buffer rather than emptying it.
	 */
	public void clearLog() 
	{
		GblPref.logBuffer = new StringBuilder();
	}
	
	/**
	 * Names the file from the current time as year, month, day, hour, minute and second; the month
	 * gets +1 because Calendar months start at zero. Two saves in the same second append to the
	 * same file because FileWriter opens in append mode. An IOException is printed, not rethrown.
	 */
	public static void saveLog() 
	{
		 Calendar c=java.util.Calendar.getInstance();
		    String fn=String.format("PMPlog_%04d%02d%02d_%02d%02d%02d.txt", 
		    				c.get(java.util.Calendar.YEAR),
		    				c.get(java.util.Calendar.MONTH) + 1,
		    				c.get(java.util.Calendar.DAY_OF_MONTH),
		    				c.get(java.util.Calendar.HOUR_OF_DAY),
		    				c.get(java.util.Calendar.MINUTE),
		    				c.get(java.util.Calendar.SECOND));
		    try 
		    {
		    	String LFStr=GblPref.logBuffer.toString();
		    	File path = new File(Environment.getExternalStorageDirectory() + "/PMPiaggio/");
		        if (!path.exists())
		        	path.mkdir();
		        File file = new File(Environment.getExternalStorageDirectory()+ "/PMPiaggio/" +fn );
	
		        BufferedWriter buf = new BufferedWriter(new FileWriter(file, true));
		    
		        try
		        {
		        	buf.write(LFStr);
		        }
		        finally
		        {
		        	// Closing in finally releases the file even when write throws.
		        	buf.close();
		        }
		    }
		    catch (IOException e)
		    {
		        e.printStackTrace();
		    }  
	}
	
	/**
	 * The size is ceil(4.0 * INCHS); for example, INCHS 4.7 gives ceil(18.8) = 19, which
	 * setTextSize reads as scaled pixels. A trailing space is appended to the current text on each
	 * call.
	 */
	public static void SetFontBar(int Field,Activity activity)
	{
		
		int h = (int) Math.ceil(4.0*GblPref.INCHS);
		TextView label = (TextView)activity.findViewById(Field);
		
		label.setTypeface(Typeface.createFromAsset(activity.getAssets(), "serpentine-sans-bold-italic.ttf"));
		label.setIncludeFontPadding(true);
		String st=label.getText().toString();
		label.setText(st+ " ");
		label.setTextSize(h);
		
		
	}
	/**
	 * Same sizing with corrector as the factor: corrector 3.0 and INCHS 4.7 give ceil(14.1) = 15.
	 * Each id is looked up in the activity, gets the typeface loaded fresh from assets, and gains
	 * one trailing space per call.
	 */
	public static void SetFont2(int []Field,Activity activity,double corrector)
	{
		
		int h = (int) Math.ceil(corrector*GblPref.INCHS);
		for(int i=0;i<Field.length;i++)
		{
		TextView label = (TextView)activity.findViewById(Field[i]);
		label.setTypeface(Typeface.createFromAsset(activity.getAssets(), "serpentine-sans-bold-italic.ttf"));
		String st=label.getText().toString();
		label.setText(st+ " ");
		label.setTextSize(h);
		
		}
		
	}
	  /**
	   * Scales by 10^n, rounds to the nearest whole number and scales back. For example,
	   * round(2.346, 2) gives 234.6, then 235, then "2.35". String.valueOf prints whole values as
	   * "2.0". A negative count throws IllegalArgumentException.
	   */
	  public static String round(double valore, int numero_decimali){
	    if(numero_decimali < 0)
	    	throw new IllegalArgumentException();
	    double moltiplicatore = (long) Math.pow(10,numero_decimali);
	    valore = Math.round(valore*moltiplicatore)/moltiplicatore;
	    return String.valueOf(valore);
	  }
	
	/**
	 * Reads only the cached fix and starts no listener. On success, index 0 holds the latitude and
	 * index 1 the longitude as text. On failure, index 0 holds the error text and index 1 stays
	 * null. It also overwrites the shared location and locationManager fields.
	 */
	public static String[] getLocation(Context context)
	{
		String []loc_arr=new String[2]; 
		locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE); 
  		if(locationManager == null)
  		{
  			loc_arr[0]="Error:Location is not Avaiable";
  			return loc_arr;
  		}
  		    
  		    location = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
  		    if(location == null)
  		    	location = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
  		    
  		    if(location != null)
  		    {
  		    	double latitude = location.getLatitude();
  		    	double longitude = location.getLongitude();  		    	
  		    	loc_arr[0]=String.valueOf(latitude);
				loc_arr[1]=String.valueOf(longitude);
  		    	return loc_arr;
  		    }
  		    else
  		    {
  		    	loc_arr[0]="Error:Location is not Avaiable";
  		    }
  		  
		return loc_arr;	  		
	}
	
	/**
	 * Shows an alert titled with the lb_err string and an OK button whose empty listener just lets
	 * the button dismiss the dialog. Any exception, for example from a context that cannot host a
	 * dialog, is swallowed.
	 */
	public static void SetError(String msg,Context context)
	{
		try
		{
			
		
			AlertDialog alertDlg = new AlertDialog.Builder( context ).create();
			alertDlg.setTitle(Lang(R.string.lb_err,context));
			alertDlg.setMessage(msg);
			alertDlg.setButton( "OK", new DialogInterface.OnClickListener() { public void onClick(DialogInterface dialog, int which) { } }); 
			alertDlg.show();
		}
		catch(Exception e){}
	}
	
	/**
	 * getText returns a CharSequence, so the cast assumes a plain string resource; styled text
	 * would throw ClassCastException.
	 */
	public static String Lang(int id, Context context)
    {
    	
    	return (String) context.getResources().getText(id);
    }
	
    /**
     * These fields are shared by SavelastPosition, GetlastPosition and getLocation. Each call
     * overwrites them.
     */
    private static Location location;
    private static LocationListener locationListener;
    private static CountDownTimer locationtimer;
    private static LocationManager locationManager;
    
    /**
     * Set from the cached fix by SavelastPosition and GetlastPosition, and later by their
     * listeners when an update is non-zero.
     */
    private static double lat;
    
    private static double lng;

    /**
     * A file of the app's files folder as another app (the PDF viewer) reads it: a content URI of
     * the app's file provider, whose authority the manifest declares.
     */
    public static Uri sharedFileUri(Context ctx, File file) {
        // FileProvider throws IllegalArgumentException when the file is outside the paths the
        // provider's configuration exposes.
        return FileProvider.getUriForFile(ctx, ctx.getPackageName() + ".files", file);
    }

    /** Closes c if there is one, ignoring a failure to close. */
    public static void closeQuietly(Closeable c) {
        if (c == null) {
            return;
        }
        try {
            // Only IOException is caught; runtime exceptions from close still reach the caller.
            c.close();
        } catch (IOException ignored) {
        }
    }

  
}
