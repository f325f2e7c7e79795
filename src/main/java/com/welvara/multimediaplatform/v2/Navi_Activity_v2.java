/*
 * Shows a Google map centred on the device's last known location and offers three buttons:
 * assistance search, gas-station search and the saved parking position. onCreate prepares the
 * shared GblPref objects and the Play Services client; onStart connects it, and onConnected copies
 * the fused last location into lat/lon before setUpMapIfNeeded creates the map and moves the
 * camera there. Results from the started screens arrive in onActivityResult. Code 1000 draws blue
 * markers from GblPref.AssValori, and code 1001 starts a background Places query whose stations
 * become markers framed by the camera. mMap, lat/lon, mGetLastLocation and the station lists are
 * shared by these callbacks, and mMap stays null until setUpMapIfNeeded runs.
 */
package com.welvara.multimediaplatform.v2;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.FragmentManager;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.UiSettings;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.welvara.multimediaplatform.Ass_Activity;
import com.welvara.multimediaplatform.BlueDashMethod;
import com.welvara.multimediaplatform.Functions.CTimers;
import com.welvara.multimediaplatform.Gas_Activity;
import com.welvara.multimediaplatform.GblPref;
import com.welvara.multimediaplatform.PLog;
import com.welvara.multimediaplatform.R;
import com.welvara.multimediaplatform.Utils.DistanceCalculator;
import com.welvara.multimediaplatform.Utils.GPSTracker;
import com.welvara.multimediaplatform.Utils.Logger;
import com.welvara.multimediaplatform.Utils.Utils;
import com.welvara.multimediaplatform.XMLParser;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.ConcurrentModificationException;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * The activity is its own Play Services connection callback, failure listener, fused-location
 * listener and click handler for the three navigation buttons.
 */
public class Navi_Activity_v2 extends BaseActivity implements GoogleApiClient.ConnectionCallbacks,
		GoogleApiClient.OnConnectionFailedListener, LocationListener, View.OnClickListener {

	private Context mContext;
	private GoogleMap mMap;

	/**
	 * layout map
	 */
	private FragmentManager m;
	private FragmentManager mapFrag;
	private SupportMapFragment mapSuppFrag;
	private static GoogleMap map;
	UiSettings MapSettings;

	private Location mGetLastLocation;
	private GoogleApiClient mGoogleApiClient;

	private double lat, lon;

	Marker marker = null;

	String[] idMark = null;

	/**
	 * Station bounds in micro-degrees, updated in onPostExecute; starting at the integer extremes
	 * lets the first station set both the minimum and the maximum.
	 */
	int minLatitude = Integer.MAX_VALUE;
	int maxLatitude = Integer.MIN_VALUE;
	int minLongitude = Integer.MAX_VALUE;
	int maxLongitude = Integer.MIN_VALUE;

	DistanceCalculator geocal;

	/**
	 * Static pointer to the most recently created instance, assigned in onCreate.
	 */
	public static Navi_Activity_v2 mCtx;
	boolean REDO_LOCATION = false;

	/**
	 * elenco dinamico distributori/officine
	 */
	private ArrayList<String> distributorsNames = new ArrayList<String>();
	/**
	 * Parallel lists with one index per station; the search task clears them on the worker thread
	 * and refills them on the UI thread.
	 */
	private ArrayList<String> distributorsAddresses = new ArrayList<String>();
	private ArrayList<String> distributorsDistances = new ArrayList<String>();
	private ArrayList<Double> distributorsLats = new ArrayList<Double>();
	private ArrayList<Double> distributorsLongs = new ArrayList<Double>();
	/**
	 * Farthest station from GblPref.LATITUDINE/LONGITUDINE and its coordinates; static, so shared
	 * by every instance, with maxdist reset to 0 at the start of each search.
	 */
	static double maxdist;
	static double maxlat;
	static double maxlong;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mCtx = this;
		mContext = this;
		// 6371000 is the mean Earth radius in metres, and onPostExecute treats the calculator's
		// result as metres.
		geocal = new DistanceCalculator(6371000);

		/**
		 * inizializza variabili statiche per il rimbalzo tra le activities
		 */
		if (GblPref.gps == null)
			GblPref.gps = new GPSTracker(this);
		if (GblPref.Bd == null)
			GblPref.Bd = new BlueDashMethod(this);

		if (GblPref.Lg == null)
			GblPref.Lg = new Logger(this);

		if (GblPref.Tmr == null)
			GblPref.Tmr = new CTimers(this);
		GblPref.Tmr.setDash(null);
		if (GblPref.preferences == null) {
			GblPref.preferences = PreferenceManager.getDefaultSharedPreferences(mContext);
		}
		// Reads the preferences only after the block above guarantees GblPref.preferences is set.
		GblPref.ReadPreferences();
		GblPref.ACTIVITY_CALLER = 5;

		// Create an instance of GoogleAPIClient.
		if (mGoogleApiClient == null) {
			// Built once per instance; onStart connects it, and onConnected and onConnectionFailed
			// receive the outcome.
			mGoogleApiClient = new GoogleApiClient.Builder(this).addApi(LocationServices.API)
					.addConnectionCallbacks(this).addOnConnectionFailedListener(this).build();
		}

		mapFrag = getSupportFragmentManager();
		mapSuppFrag = (SupportMapFragment) mapFrag.findFragmentById(R.id.map);

		// Passes the saved state on to the map fragment found in the layout.
		mapSuppFrag.onCreate(savedInstanceState);

		ImageView bt_gas = (ImageView) findViewById(R.id.iv_navi_dist);
		ImageView bt_ass = (ImageView) findViewById(R.id.iv_navi_ass);
		ImageView bt_park = (ImageView) findViewById(R.id.iv_navi_park);

		bt_gas.setOnClickListener(this);
		bt_ass.setOnClickListener(this);
		bt_park.setOnClickListener(this);
		
		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			// An "AUT" extra of true opens the gas-station screen as soon as the activity is
			// created.
			boolean flg_gas = extras.getBoolean("AUT", false);
			extras.getString("ERR", "");
			if(flg_gas == true) intentDist();
		}
	}

	/**
	 * On the first call this fetches the map and centres it at lat/lon with zoom 14; if no
	 * location has been read yet, lat/lon are still 0, so the camera goes to 0,0. Later calls skip
	 * that block and only add the user marker.
	 */
	private void setUpMapIfNeeded() throws GooglePlayServicesNotAvailableException {
		MapsInitializer.initialize(mContext);

		if (mMap == null) {
			mMap = mapSuppFrag.getMap();
			PLog.i("MAP", "MAPPA 1");
			/**
			 * MOVING ANIMATION
			 */
			LatLng mylatlng = new LatLng(lat, lon);
			CameraUpdate center = CameraUpdateFactory.newLatLngZoom(mylatlng, 14.0F);
			mMap.moveCamera(center);

			if (ActivityCompat.checkSelfPermission(this,
					android.Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
					&& ActivityCompat.checkSelfPermission(this,
							android.Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
				// mMap is already assigned at this point, so later calls skip the setup block even
				// though the my-location layer was never enabled.
				return;
			}
			mMap.setMyLocationEnabled(true);
		}
		/**
		 * Evidenzia il marker dell'utente solo se la last known location
		 * e' stata recuperata
		 */
		if (mGetLastLocation != null) {

			// Each call that reaches this line adds another marker at the same position.
			mMap.addMarker(new MarkerOptions().position(new LatLng(lat, lon)));
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Stops the shared timers whenever the screen leaves the foreground.
		if (GblPref.Tmr != null) {
			if (GblPref.Tmr.running == true)
				GblPref.Tmr.CancelTimers();
		}
		// The activity closes itself only when the global error message is "EXIT" and the close
		// flag is set.
		if (GblPref.errorMessage.equals("EXIT")) {
			if (GblPref.close == true) {
				finish();
			}

		}
	}

	@Override
	public void onConnected(Bundle bundle) {
		if (mGoogleApiClient.isConnected()) {

			try {
				if (ActivityCompat.checkSelfPermission(this,
						android.Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
						&& ActivityCompat.checkSelfPermission(this,
								android.Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
					// Without either location permission, no location is read and the map is not
					// set up from here.
					return;
				}
				// May be null when the fused provider has no fix; lat/lon then keep their earlier
				// values.
				mGetLastLocation = LocationServices.FusedLocationApi.getLastLocation(mGoogleApiClient);

				if (mGetLastLocation != null) {
					lat = mGetLastLocation.getLatitude();
					lon = mGetLastLocation.getLongitude();
				}

				setUpMapIfNeeded();
			} catch (GooglePlayServicesNotAvailableException e) {
				PLog.i("MAP", "MAPPA 2" + e.getMessage());
			}

		}
	}

	@Override
	public void onConnectionSuspended(int arg0) {
	}

	@Override
	protected void onStart() {
		super.onStart();
		// Connects only when Play Services are available; checkPlayServices may also finish the
		// activity.
		if (checkPlayServices()) {

			try {
				mGoogleApiClient.connect();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	protected void onStop() {

		try {

			if (mGoogleApiClient.isConnected()) {

				mGoogleApiClient.disconnect();
			}
		} catch (Exception e) {

			e.printStackTrace();
		}
		super.onStop();

	}

	@Override
	public void onLocationChanged(Location location) {
	}

	@Override
	public void onConnectionFailed(ConnectionResult arg0) {
	}

	private boolean checkPlayServices() {
		int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(this);
		if (resultCode != ConnectionResult.SUCCESS) {
			// A non-recoverable error closes the activity; a recoverable one only returns false,
			// so onStart skips the connection.
			if (!GooglePlayServicesUtil.isUserRecoverableError(resultCode)) {
				finish();
			}
			return false;
		}
		return true;
	}

	private void intentAss() {
		Intent i = new Intent(mContext, Ass_Activity.class);
		// Both screens receive the global coordinates as strings, and onActivityResult tells their
		// results apart by result code, not by the shared request code 0.
		i.putExtra("LAT", String.valueOf(GblPref.LATITUDINE));
		i.putExtra("LNG", String.valueOf(GblPref.LONGITUDINE));
		i.putExtra("CHECK", false);
		startActivityForResult(i, 0);
	}

	private void intentDist() {
		Intent i = new Intent(mContext, Gas_Activity.class);
		i.putExtra("LAT", String.valueOf(GblPref.LATITUDINE));
		i.putExtra("LNG", String.valueOf(GblPref.LONGITUDINE));
		i.putExtra("CHECK", false);
		startActivityForResult(i, 0);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.iv_navi_ass:
			intentAss();
			break;
		case R.id.iv_navi_dist:
			intentDist();

			break;

		case R.id.iv_navi_park:

			double lati = GblPref.FINDMYBIKE_LAT;
			double longi = GblPref.FINDMYBIKE_LON;
			// Both coordinates at exactly zero count as no saved position, so the last fused
			// location is used instead; if that is null too, the tap does nothing.
			if(lati == 0d && longi == 0d)
			{
				if (mGetLastLocation == null)
					break;
				lati =  mGetLastLocation.getLatitude();
				longi = mGetLastLocation.getLongitude();
			}
			
			// mMap is null until setUpMapIfNeeded has run, and in that case no camera move or
			// marker happens.
			if (mMap != null) {
				LatLng mylatlng = new LatLng(lati, longi);
				CameraUpdate center = CameraUpdateFactory.newLatLngZoom(mylatlng, 15);
				mMap.animateCamera(center);
				mMap.addMarker(new MarkerOptions().position(new LatLng(lati, longi))
						.title(getResources().getString(R.string.VCHERE)));
			}

			break;

		}

	}

	@Override
	protected int getContentView() {
		return R.layout.fragment_mappa;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// Result 1000 means GblPref.AssValori holds rows in which index 0 is the title, 1 the
		// snippet, and 5 and 6 the latitude and longitude as decimal strings.
		if (resultCode == 1000) {
			if (GblPref.AssValori != null) {
				try {
					// Makes sure mMap exists before the markers are added.
					setUpMapIfNeeded();
				} catch (GooglePlayServicesNotAvailableException e) {

					e.printStackTrace();
				}

				for (int i = 0; i < GblPref.AssValori.length; ++i) {
					String[] tab = GblPref.AssValori[i];
					mMap.addMarker(new MarkerOptions()

							.position(new LatLng(Double.parseDouble(tab[5]), Double.parseDouble(tab[6]))).title(tab[0])
							.snippet(tab[1]).icon(BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_BLUE)));

				}

				// Tapping a marker's info window starts navigation to that marker, for example
				// "google.navigation:q=45.1,9.2"; each 1000 result sets the listener again.
				mMap.setOnInfoWindowClickListener(new GoogleMap.OnInfoWindowClickListener() {

					@Override
					public void onInfoWindowClick(Marker marker) {
						String LABEL = "google.navigation:q=" + marker.getPosition().latitude + ","
								+ marker.getPosition().longitude;
						Intent intent = new Intent(android.content.Intent.ACTION_VIEW, Uri.parse(LABEL));
						startActivity(intent);

					}
				});
			}
		}

		// Result 1001 restores the park button image and searches for stations around lat/lon, the
		// fused location, not the GblPref coordinates.
		if (resultCode == 1001) {
			ImageButton b = (ImageButton) findViewById(R.id.bt_park);
			b.setImageResource(R.drawable.bt_navi_park);
			sendPostRequestAJAXAPI(lat, lon, this);

		}
	}

	/***************************************
	 * sendPostRequestAJAXAPI() Modello con Google Maps API/AJAX
	 * 
	 * @param lat
	 * @param lng
	 * @param c
	 *******************************************************************************/
	private void sendPostRequestAJAXAPI(final double lat, final double lng, final Context c) {

		// doInBackground fetches and parses the Places XML on a worker thread, and onPostExecute
		// draws the results on the UI thread. The parser and Resultnd fields carry the last
		// response from one step to the other.
		class SendPostReqAJAXAPIAsyncTask extends AsyncTask<String, Void, String> {

			String msg = "";
			double lati = 0d;
			double longi = 0d;
			NodeList Resultnd = null;
			XMLParser parser = null;

			@Override
			protected String doInBackground(String... params) {

				try {
					// Resets the farthest-distance tracker before the new results are measured.
					maxdist = 0;

					boolean flg = true;
					URL AJAX = null;
					// il raggio di ricerca parte da 2 km e cresce di 1 km fino a 20 km
					for (int i = 2; flg != false;) {

						// Caller Parameters
						String US_API_KEY = Gas_Activity.PLACES_URL + "?location=";
						String LATX = String.valueOf(lat);
						String LONY = String.valueOf(lng);
						// Radius in metres; with GblPref.COUNTGAS at 5, a reply with 3 results at
						// 2000 m followed by one with 6 at 3000 m stops the loop after the second
						// request. At most 19 requests are sent, and Resultnd keeps only the last
						// reply.
						String RADIUS = String.valueOf(i * 1000);
						String DISTRIBUTORE = "&types=gas_station&sensor=false&key=";

						// Request shape: location=lat,lng&radius=metres&types=gas_station plus the
						// browser key from GblPref.
						AJAX = new URL(US_API_KEY + LATX + "," + LONY + "&radius=" + RADIUS + DISTRIBUTORE
								+ GblPref.APIKeyBrowser);

						URLConnection ac = AJAX.openConnection();
						// inject the Referer header
						ac.addRequestProperty("Referer", "");

						// get the response
						StringBuilder sb = new StringBuilder();
						BufferedReader in = new BufferedReader(new InputStreamReader(ac.getInputStream()));
						String line = null;
						while ((line = in.readLine()) != null)
							sb.append(line);
						in.close();
						String XML = sb.toString();

						// retrive description
						parser = new XMLParser();
						// The XML reply is expected to have a PlaceSearchResponse element whose
						// result children are the stations.
						NodeList nl = parser.getDomElement(XML).getElementsByTagName("PlaceSearchResponse");
						Element e = (Element) nl.item(0);
						Resultnd = e.getElementsByTagName("result");

						if (Resultnd.getLength() < GblPref.COUNTGAS)
							flg = true;
						else
							flg = false;

						i++;
						if (i > 20)
							flg = false;

						// Cancellation is checked only after a whole request has been parsed.
						if (this.isCancelled()) {
							break;
						}

					}
					// azzera gli array
					if (distributorsNames.size() > 0)
						distributorsNames.clear();
					// Clearing happens on the worker thread before onPostExecute refills the lists
					// on the UI thread.
					if (distributorsAddresses.size() > 0)
						distributorsAddresses.clear();
					if (distributorsDistances.size() > 0)
						distributorsDistances.clear();
					if (distributorsLats.size() > 0)
						distributorsLats.clear();
					if (distributorsLongs.size() > 0)
						distributorsLongs.clear();

				} catch (final IOException e) {

					// A network failure's message becomes the task result, and onPostExecute turns
					// it into an error.
					msg = e.getMessage();
				} catch (ConcurrentModificationException e) {

					msg = e.getMessage();
				}
				return msg;
			}

			@Override
			protected void onPostExecute(String msg) {
				super.onPostExecute(msg);
				try {
					// After a successful run msg is still the field's initial value, so nothing is
					// thrown; a message from a caught exception is rethrown and reaches
					// Utils.SetError.
					if (msg != "")
						throw new Exception(msg);

					LatLngBounds.Builder builder = new LatLngBounds.Builder();
					String name = "", address = "";
					// One marker id per station, stored at the same index as the station in
					// Resultnd.
					idMark = new String[Resultnd.getLength()];

					for (int i = 0; i < Resultnd.getLength(); i++) {

						// creo l'elemento result
						Element result = (Element) Resultnd.item(i);
						name = parser.getValue(result, "name");
						address = parser.getValue(result, "vicinity");

						// creo un elemento geometry
						Element geometry = (Element) (result.getElementsByTagName("geometry").item(0));
						// creo un elemento location
						NodeList location = geometry.getElementsByTagName("location");
						Element locationelement = (Element) location.item(0);

						/* Get coords /lng */
						String latitude = parser.getValue(locationelement, "lat");
						String longitude = parser.getValue(locationelement, "lng");

						// A malformed coordinate throws here and ends in the outer catch, leaving
						// the stations before it drawn.
						lati = Double.valueOf(latitude);
						longi = Double.valueOf(longitude);

						distributorsNames.add(name);
						distributorsAddresses.add(address);
						distributorsLats.add(lati);
						distributorsLongs.add(longi);

						// calcolo la distanza dalla posizione dell'utente
						double distancem = geocal.CalculationByDistance((float) GblPref.LATITUDINE,
								(float) GblPref.LONGITUDINE, (float) lati, (float) longi);
						// Keeps the farthest station seen in this pass.
						if (maxdist < distancem)
						{
							maxdist = distancem;
							maxlat = lati;
							maxlong = longi;
							
						}
						double distancekm = distancem / 1000;
						String distanceText = String.valueOf(distancekm);
						// Truncated to four characters: 1234.5 m gives "1.2345" and then "1.23",
						// and 12345 m gives "12.3".
						String distance = distanceText.substring(0, Math.min(4, distanceText.length()));

						// Degrees scaled to micro-degrees, so 45.123456 becomes 45123456.
						int lat = (int) (lati * 1E6);
						int lon = (int) (longi * 1E6);
						maxLatitude = Math.max(lat, maxLatitude);
						minLatitude = Math.min(lat, minLatitude);
						maxLongitude = Math.max(lon, maxLongitude);
						minLongitude = Math.min(lon, minLongitude);

						LatLng locCurrLocValue = null;
						LocationManager locationManager = (LocationManager) (getSystemService(Context.LOCATION_SERVICE));
						Criteria criteria = new Criteria();
						// Because the lookup sits inside the loop, a "Start" marker at the best
						// provider's last known location is added once per station.
						String bestProvider = locationManager.getBestProvider(criteria, true);

						if (ActivityCompat.checkSelfPermission(getApplicationContext(),
								android.Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
								&& ActivityCompat.checkSelfPermission(getApplicationContext(),
										android.Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
							// Missing permission leaves onPostExecute early: the stations drawn so
							// far stay, and the camera is not moved.
							return;
						}
						Location locCurrLoc = locationManager.getLastKnownLocation(bestProvider);
						if (locCurrLoc != null) {
							double CurrLocLat = locCurrLoc.getLatitude();
							double CurrLocLong = locCurrLoc.getLongitude();
							locCurrLocValue = new LatLng(CurrLocLat, CurrLocLong);

							mMap.addMarker(new MarkerOptions().position(locCurrLocValue)
									.title("Start"));
						}

						// The station marker's id is kept, and its position widens the camera
						// bounds.
						marker = mMap.addMarker(new MarkerOptions().position(new LatLng(lati, longi)).title(name)
								.snippet(address).icon(BitmapDescriptorFactory.fromResource(R.drawable.gas_station)));
						idMark[i] = marker.getId();
						builder.include(marker.getPosition());
					}

					// Padding is 5% of the display height, rounded up, so 1920 px gives 96 px.
					// With no stations, build() throws, and the catch reports it.
					CameraUpdate cu = CameraUpdateFactory.newLatLngBounds(builder.build(),
							(int) (Math.ceil(GblPref.DSP_HEIGHT / 100f * 5)));
					// Removes any my-location listener before the camera is animated to the
					// stations.
					mMap.setOnMyLocationChangeListener(null);
					mMap.animateCamera(cu);
					REDO_LOCATION = true;
					GblPref.ACTIVITY_CALLER = 5;
					this.cancel(true);

				} catch (Exception e1) {
					Utils.SetError(e1.getMessage(), getApplicationContext());
				}

			}
		}

		// A new task is made for each call; the "" argument is not read by doInBackground.
		SendPostReqAJAXAPIAsyncTask idm = new SendPostReqAJAXAPIAsyncTask();
		idm.execute("");

	}
}
