package com.welvara.multimediaplatform.v2;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.IntentSender;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.WindowManager;

import com.androidquery.AQuery;
import com.google.android.gms.appindexing.AppIndex;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.welvara.multimediaplatform.BlueDashMethod;
import com.welvara.multimediaplatform.Functions.CTimers;
import com.welvara.multimediaplatform.GblPref;
import com.welvara.multimediaplatform.R;
import com.welvara.multimediaplatform.Utils.GPSTracker;
import com.welvara.multimediaplatform.Utils.Logger;

/**
 * Map screen. It creates the shared GblPref objects if they are missing and keeps a
 * GoogleApiClient for location connected while started.
 */
public class TestActivity extends FragmentActivity implements GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener,LocationListener{
	
	/**
	 * Used both for the Play services resolution and for its error dialog. onActivityResult
	 * finishes on result 0.
	 */
	private static final int CONNECTION_FAILURE_RESOLUTION_REQUEST = 9000;
	
	public DashboardActivity mContextDash;
    private BaseActivity dash;
    
    protected AQuery $;
	protected Handler handler;
	protected PowerManager.WakeLock mWakeLock;
	
	/*
	 * GPS Tracker
	 */
	private GoogleApiClient mGoogleApiClient;
	private LocationRequest mLocationRequest;
	
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.fragment_mappa);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		$ = new AQuery(this);
		handler=new Handler(getMainLooper());
		
		// Each shared object is created only when null, so instances made by another screen are
		// reused.
		if(GblPref.gps ==null){
			GblPref.gps= new GPSTracker(this);
		}
		
		if(GblPref.Bd == null){
			GblPref.Bd = new BlueDashMethod(this);
		}
		if(GblPref.Lg == null){
			GblPref.Lg = new Logger(this);
		}
		if(GblPref.Tmr == null){
			GblPref.Tmr = new CTimers(this);
		}
		
        // Detaches the timers from any dashboard.
        GblPref.Tmr.setDash(null);
        
        if(GblPref.preferences == null){
			GblPref.preferences = PreferenceManager.getDefaultSharedPreferences(this);
		}
       
        // Must follow the preferences assignment above, since it reads from them.
        GblPref.ReadPreferences();
        
        /*
         * GPS Tracker
         */
        mGoogleApiClient = new GoogleApiClient.Builder(this)
        .addApi(LocationServices.API)
        .addConnectionCallbacks(this)
        .addOnConnectionFailedListener(this)
        .addApi(AppIndex.API).build();
        
        ((AQuery)$.id(R.id.iv_save_location)).clicked(this,"onSaveLocation");
        
      
		
	}	
	
	@Override
    protected void onStart() {
        super.onStart();
        // Connects only when Play services are available. checkPlayServices finishes the activity
        // when the error cannot be fixed by the user.
        if (checkPlayServices()) {
            mGoogleApiClient.connect();
        }
    }
	
	 @Override
	    protected void onStop() {
	        // Disconnects before super.onStop, and only when connected.
	        if (mGoogleApiClient.isConnected()) {
	            mGoogleApiClient.disconnect();
	        }
	        super.onStop();
	    }
	
	 public void onSaveLocation(View v){
		 saveMyBikeLocation();
	 }
	 
	 public void saveMyBikeLocation(){
		 
		  // Returns without doing anything when the client is not connected or neither location
		  // permission is granted.
		  if (!mGoogleApiClient.isConnected() || ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
	            return;
	        }
	        Location mLastLocation = LocationServices.FusedLocationApi.getLastLocation(
	                mGoogleApiClient);
	        // No last known location may be available yet
	        if (mLastLocation != null) {
	           GblPref.FINDMYBIKE_LAT = mLastLocation.getLatitude();
	           GblPref.FINDMYBIKE_LON = mLastLocation.getLongitude();
		    }
		    
	 }
	
		private boolean checkPlayServices() {
		    int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(this);
		    if (resultCode != ConnectionResult.SUCCESS) {
		        if (!GooglePlayServicesUtil.isUserRecoverableError(resultCode)) {
		            finish();
		        }
		        return false;
		    }
		    return true;
		} 
	
	 /**
	  * The cast is unchecked, so the caller's view type must match the view with that id.
	  */
	 protected <V extends View> V byId(int id) {
	        return (V) findViewById(id);
	 }

	  protected <V extends View> V byId(View rootView, int id) {
	        return (V) rootView.findViewById(id);
	  }

   
   
    public static void goTo(Activity src, Class<? extends Activity> cls) {
        goTo(src, new Intent(src, cls));
    }

    /**
     * Starts the target with a slide animation and finishes src, taking it off the back stack.
     */
    public static void goTo(Activity src, Intent it) {
        src.startActivity(it);
        src.overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
        src.finish();
    }
    
    
    
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {

		case CONNECTION_FAILURE_RESOLUTION_REQUEST:
			switch (resultCode) {
				// 0 is RESULT_CANCELED: the user declined the resolution, so the screen closes.
				case 0 :
					finish();
					break;
				}
			break;
		}
	}
	
	/**
	 * Show a dialog returned by Google Play Services for the
	 * connection error code
	 *
	 * @param errorCode An error code returned from onConnectionFailed
	 */
	private void showErrorDialog(int errorCode) {

		// Get the error dialog from Google Play services
		Dialog errorDialog =
			GooglePlayServicesUtil.getErrorDialog(errorCode,this, CONNECTION_FAILURE_RESOLUTION_REQUEST);

		// If Google Play services can provide an error dialog
		if (errorDialog != null) {
			// Create a new DialogFragment in which to show the error dialog
			ErrorDialogFragment errorFragment = new ErrorDialogFragment();
			// Set the dialog in the DialogFragment
			errorFragment.setDialog(errorDialog);
			// Show the error dialog in the DialogFragment
			errorFragment.show(this.getSupportFragmentManager(), "Location Updates");
		}
	}
	
	/**
	 * onCreateDialog returns whatever setDialog stored, so setDialog must be called before show.
	 */
	public static class ErrorDialogFragment extends DialogFragment {
		/*
		 * Holds a reference to a Dialog
		 */
		private Dialog mDialog = null;
		/**
		 * Default constructor. Sets the dialog field to null
		 */
		public ErrorDialogFragment() {
			super();
			mDialog = null;
		}

		/*
		 * Set the dialog to display
		 *
		 * @param dialog An error dialog
		 */
		public void setDialog(Dialog dialog) {
			mDialog = dialog;
		}

		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState) {
			// Restored with its screen (turned), it has no dialog: it stays as a plain fragment.
			if (mDialog == null) setShowsDialog(false);
			return mDialog;
		}
	}

	 //Called by Location Services if the attempt to Location Services fails.

	@Override
	public void onConnectionFailed(ConnectionResult result) {

		// Google Play services can resolve some errors it detects.
		// If the error has a resolution, try sending an Intent to
		// start a Google Play services activity that can resolve
		// error.
		if (result.hasResolution()) {
			try {

				// Start an Activity that tries to resolve the error
				result.startResolutionForResult(this,CONNECTION_FAILURE_RESOLUTION_REQUEST);

			} catch (IntentSender.SendIntentException e) {

				// Log the error
				e.printStackTrace();
			}
		} else {
			/*
			 * If no resolution is available, display a dialog to the user with
			 * the error.
			 */
			showErrorDialog(result.getErrorCode());
		}

	}

	@Override
	public void onLocationChanged(Location arg0) {
		
	}
	@Override
	public void onProviderDisabled(String provider) {
		
	}
	@Override
	public void onProviderEnabled(String provider) {
		
	}
	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {
		
	}

	@Override
	public void onConnected(Bundle arg0) {
		
	}
	@Override
	public void onConnectionSuspended(int arg0) {
		
	}		

}
