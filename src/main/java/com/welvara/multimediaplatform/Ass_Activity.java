/*
 * Shows a list of records that a web service returns for the latitude and longitude passed in the
 * launching intent. onCreate reads the extras, shows a loading dialog and starts a background
 * POST. The reply is parsed into a 12-column string table that is stored in Valori and
 * GblPref.AssValori. ControlErrori then reports an error or fills the ListView, and tapping a row
 * opens DlgAss_Activity with that row's fields. The navigation handlers check the CHECK extra:
 * when it is false they return a result code to the caller, and when it is true they start another
 * activity.
 */
package com.welvara.multimediaplatform;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;

import com.welvara.multimediaplatform.Utils.Adapter_class;
import com.welvara.multimediaplatform.Utils.Utils;
import com.welvara.multimediaplatform.v2.BaseActivity;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class Ass_Activity  extends BaseActivity  implements View.OnClickListener {

	boolean first = true;
	/**
	 * Created in onCreate before the request starts, and dismissed in ControlErrori on both the
	 * success path and the error path.
	 */
	private Dialog dlg=null;
	/**
	 * One row per parsed marker, with columns 0 name, 1 address, 2 city, 3 tel, 4 email, 5 lat, 6
	 * lng, 7-10 brand to brand_4, 11 distance.
	 */
	String[][] Valori=null;
	private String lat, lng;
	/**
	 * Taken from the CHECK extra, and it picks the navigation style: false means setResult plus
	 * finish, true means starting another activity.
	 */
	private boolean FROMCHEK= false;
	/**
	 * Read only inside the item click listener, which is installed later by ControlErrori.
	 */
	Context ctx;
	int position2=0;

	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);		
		Bundle extras2 = getIntent().getExtras();


		// LAT and LNG must be present: calling toString on a missing extra throws
		// NullPointerException, which nothing in onCreate catches.
		lat = extras2.get("LAT").toString(); 
		lng = extras2.get("LNG").toString(); 
		FROMCHEK = extras2.getBoolean("CHECK");


		GblPref.ACTIVITY_CALLER=10;

		setContentView(R.layout.ly_list_ass);
		Button b1 = (Button)this.findViewById(R.id.b_back);
		Button b2 = (Button)this.findViewById(R.id.b_map);

		b1.setOnClickListener(this);
		b2.setOnClickListener(this);

		dlg=Utils.ShowDlg("Loading Data..",this);


		// The values are joined in without encoding, so lat "44.68" and lng "10.66" give
		// WebServiceURL + "?lat=44.68&lng=10.66".
		String postReceiverUrl = GblPref.WebServiceURL+"?lat="+lat+"&lng="+lng;

		sendPostRequest(postReceiverUrl, "<?xml version=\"1.0\" encoding=\"UTF-8\"?><markers><marker name=\"DEALER ONE SRL\" address=\"VIA ESEMPIO, 1\" city=\"REGGIO EMILIA\" tel=\"0000/000001\" email=\"info@dealer-one.example\" lat=\"44.6824690\" lng=\"10.6677447\" brand=\"APRILIA\" brand_2=\"GUZZI\" brand_3=\"\" brand_4=\"\" distance=\"404.77549297606\" /><marker name=\"DEALER TWO SPA\" address=\"VIA ESEMPIO, 2\" city=\"REGGIO EMILIA\" tel=\"0000-000002\" email=\"service@dealer-two.example\" lat=\"44.6962299\" lng=\"10.6277943\" brand=\"APRILIA\" brand_2=\"PIAGGIO\" brand_3=\"\" brand_4=\"\" distance=\"3240.7947121526\" /><marker name=\"DEALER THREE\" address=\"VIA ESEMPIO 3/C\" city=\"REGGIO EMILIA\" tel=\"0000/000003\" email=\"\" lat=\"44.7117415\" lng=\"10.6322817\" brand=\"PIAGGIO\" brand_2=\"\" brand_3=\"\" brand_4=\"\" distance=\"3924.6616115565\" /><marker name=\"DEALER FOUR S.R.L.\" address=\"VIA ESEMPIO, 4\" city=\"REGGIO EMILIA\" tel=\"0000-000004\" email=\"office@dealer-four.example\" lat=\"44.678619\" lng=\"10.6241181\" brand=\"APRILIA\" brand_2=\"\" brand_3=\"\" brand_4=\"\" distance=\"3420.5671839001\" /><marker name=\"DEALER FIVE SRL\" address=\"VIALE ESEMPIO, 5\" city=\"REGGIO EMILIA\" tel=\"0000-000005\" email=\"contact@dealer-five.example\" lat=\"44.7050266\" lng=\"10.6229433\" brand=\"PIAGGIO\" brand_2=\"\" brand_3=\"\" brand_4=\"\" distance=\"4021.3232112981\" /></markers>", this);


		ctx= this;


	}

	/***
	 * Effettua una chiamata WS in background e passa l'esito a ControlErrori
	 ***/
	private  void sendPostRequest(final String URL, final  String paramString, final  Context context) {

		// doInBackground returns an error message, or the empty string on success, and
		// onPostExecute passes that on to ControlErrori on the UI thread.
		class SendPostReqAsyncTaske extends AsyncTask<String, Void, String> {


			/**
			 * Stays "" unless a catch block sets it, and that empty value is the success signal.
			 */
			protected String msgs = "";
			/**
			 * Remains "" when the response is null.
			 */
			String Result ="";

			@Override
			protected String doInBackground(final String... params) {
				
				try {
					final List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();

					// The login from GblPref goes in the url-encoded form body as "user" and
					// "pswd".
					nameValuePairs.add(new BasicNameValuePair("user", GblPref.Username));

					nameValuePairs.add(new BasicNameValuePair("pswd", GblPref.Password));
					
					final DefaultHttpClient httpClient = new DefaultHttpClient();
					try {
					final HttpPost httpPost = new HttpPost(URL);

					// Registered for any host and realm, so these credentials answer any
					// authentication challenge during execute.
					httpClient.getCredentialsProvider().setCredentials(
							AuthScope.ANY,
							new UsernamePasswordCredentials("YOUR_USERNAME", "YOUR_PASSWORD"));

					httpPost.setEntity(new UrlEncodedFormEntity(nameValuePairs));

					HttpResponse response = httpClient.execute(httpPost);
	
					response.getEntity();

					if (response != null)  {
						Result = EntityUtils.toString(response.getEntity());
					}
					} finally {
						// Runs even if execute throws, so connections are released; the body has
						// already been copied into Result as a String.
						httpClient.getConnectionManager().shutdown();
					}


					/**FINE REQUEST**/


					XMLParser xmlParser= new XMLParser();

					Document doc = xmlParser.getDomElement(Result); // getting DOM element

					NodeList nl = doc.getElementsByTagName("marker");


					// Sized from the marker count, so a reply with zero markers gives an empty
					// table and an empty list.
					Valori= new String[nl.getLength()][12];

					for (int i = 0; i < nl.getLength(); i++) {
						//Dati NODO
						Element e = (Element) nl.item(i);

						String name = xmlParser.getAttributeValue(e, "name");
						String address = xmlParser.getAttributeValue(e, "address");
						String city = xmlParser.getAttributeValue(e, "city");
						String tel = xmlParser.getAttributeValue(e, "tel");
						String email = xmlParser.getAttributeValue(e, "email");
						String lat = xmlParser.getAttributeValue(e, "lat");
						String lng = xmlParser.getAttributeValue(e, "lng");
						String brand = xmlParser.getAttributeValue(e, "brand");
						String brand2 = xmlParser.getAttributeValue(e, "brand_2");
						String brand3 = xmlParser.getAttributeValue(e, "brand_3");
						String brand4 = xmlParser.getAttributeValue(e, "brand_4");
						String distance = xmlParser.getAttributeValue(e, "distance");								

						Valori[i][0]=name;
						Valori[i][1]=address;
						Valori[i][2]=city;
						Valori[i][3]=tel;							
						Valori[i][4]=email;

						Valori[i][5]=lat;

						Valori[i][6]=lng;

						Valori[i][7]=brand;
						Valori[i][8]=brand2;
						Valori[i][9]=brand3;
						Valori[i][10]=brand4;
						Valori[i][11]=distance;


					}

					//Da condividere nel terminale..
					GblPref.AssValori=Valori;


				} catch (UnsupportedEncodingException e) {
					msgs = e.getMessage();
				} catch (ClientProtocolException e) {
					msgs = e.getMessage();
				} catch (IOException e) {
					msgs = e.getMessage();
				}  catch(final Exception e) {

					// A message that is null gets replaced with a fixed text, so ControlErrori
					// still gets a non-empty error.
					final String msg3 = e.getMessage();


					if(msg3 != "" && msg3 != null)
						msgs = e.getMessage();

					else msgs = "Error: Server is Down";


				}



				return msgs;

			}

			@Override
			protected void onPostExecute(final String res)
			{
				super.onPostExecute(res);


				//					Chiama con errori possibili
				ControlErrori(res, context, Valori);		

			}
		}
		final SendPostReqAsyncTaske sendPostReqAsyncTask = new SendPostReqAsyncTaske();

		sendPostReqAsyncTask.execute(URL, paramString);
	}




	//ControlErrori
	private void ControlErrori(final String res, final Context context, String[][]Values) {
		try {
			// Any result other than the empty success string is thrown, so the catch block
			// dismisses the dialog and shows the message.
			if(res != "") throw new Exception(res);

			else {
				dlg.dismiss();


				final ListView iv = (ListView)findViewById(R.id.list1);

				// The adapter is built from Valori itself, so list positions match table rows one
				// to one.
				iv.setAdapter( new Adapter_class(context, Valori,2) );
				iv.setClickable(true);

				//Risponde al click
				iv.setOnItemClickListener(
						new AdapterView.OnItemClickListener() {

							// Tapping the third row reads Valori[2] and sends its name,
							// coordinates, phone and email (as "MSG") to DlgAss_Activity.
							public void onItemClick(AdapterView<?> parent, View view, int position,long id) {



								//HO preso l'item
								final String nome = Valori[position][0];
								final String lat = Valori[position][5];
								final String lng = Valori[position][6];
								final String tel = Valori[position][3];
								final String msg = Valori[position][4];

								final Intent myIntent2 = new Intent();

								myIntent2.setClass(ctx, DlgAss_Activity.class);

								myIntent2.putExtra("LAT", lat);
								myIntent2.putExtra("LNG", lng);
								myIntent2.putExtra("TEL", tel);							
								
								myIntent2.putExtra("MSG", msg);

								myIntent2.putExtra("NOME", nome);
								
								ctx.startActivity(myIntent2);
							}

						});


			}




		} catch(Exception e){
			dlg.dismiss();
			Utils.SetError(e.getMessage(), context);
		} 

	}

	/**
	 * Does nothing unless GblPref.ENABLE is set. When CHECK was false it returns result code 12 to
	 * the caller; otherwise it opens Menu_Activity and closes this screen.
	 */
	public void ClickMain(View v) {
		try {
			if(GblPref.ENABLE==true) {


				if(FROMCHEK==false) {
					final Intent myIntent = new Intent();


					setResult(12, myIntent);

					finish();
				}

				else {

					final Intent myIntent = new Intent();
					myIntent.setClass(Ass_Activity.this, Menu_Activity.class);
					startActivity(myIntent);
					finish();
				}

			}
		} catch(final Exception ex) {

			Utils.SetError(ex.getMessage(), this);
		}
	}

	/**
	 * Gated by GblPref.ENABLE. When CHECK was false it returns code 2 with an empty intent;
	 * otherwise it forwards the original coordinates and CHECK=true to Navi_Activity.
	 */
	public void MapClick(View v) {
		try {
			if(GblPref.ENABLE==true) {


				final Intent myIntent = new Intent();

				if(FROMCHEK==false) {
					setResult(2, myIntent);
					finish();
				}
				else {

					myIntent.putExtra("LAT", lat);
					myIntent.putExtra("LNG", lng);
					myIntent.putExtra("CHECK", true);
					myIntent.setClass(Ass_Activity.this, Navi_Activity.class);
					startActivity(myIntent);
					finish();

				}
			}
		} catch(final Exception ex) {

			Utils.SetError(ex.getMessage(), this);
		}
	}
	/**
	 * Left empty, so a click bound here has no effect.
	 */
	public  void ClickMenuBardx(View v) {



	}




	/**
	 * Same pattern as ClickMain, but it uses result code 125 or opens StatoEng_Activity.
	 */
	public void ClickMenuBarsx(View v) {
		try {


			if(GblPref.ENABLE==true) {

			if(FROMCHEK==false) {
				final Intent myIntent = new Intent();


				setResult(125, myIntent);

				finish();
				}
			else {
				
				final Intent myIntent = new Intent();
				myIntent.setClass(Ass_Activity.this, StatoEng_Activity.class);
				startActivity(myIntent);
				finish();
				
			}
			}

		} 

		catch(final Exception ex){

			Utils.SetError(ex.getMessage(), this);
		}
	}

	@Override
	public void onConnectionSuspended(int i) {

	}

	@Override
	protected int getContentView() {
		// The same layout that onCreate sets directly.
		return R.layout.ly_list_ass;
	}

	@Override
	public void onClick(final View v) {
		// Unlike ClickMain and MapClick, these button handlers ignore GblPref.ENABLE and CHECK.
		// Back finishes without setting a result, and map always returns code 1000.
		switch (v.getId()) {
		case R.id.b_back:
			finish();
			break;
		case R.id.b_map:
			setResult(1000);
			finish();
			break;
		}
	}
}
