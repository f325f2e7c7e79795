/*
 * Displays one location's details from intent extras (name, address, city, phone, email,
 * coordinates) and offers call, email, navigation and street-view actions on them. onCreate copies
 * the extras into fields, writes name, address and city into text views, and attaches a listener
 * to each action button. It then disables all four buttons and re-enables each one whose data is
 * present. The listeners read the fields when clicked, and only initialize writes them.
 */
package com.welvara.multimediaplatform;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

public class DettagliCentroAssistenzaView extends Activity{
	
	private String nameItem = null;
	private String addressItem = null;
	private String cityItem = null;
	private String telItem = null;
	private String emailItem = null;
	/**
	 * 0.0 doubles as "not provided": Bundle.getDouble returns 0.0 for a missing key, and the
	 * enable checks treat 0.0 as absent.
	 */
	private double latItem = 0.0;
	private double longItem = 0.0;
	private String brandItem = null;
	private String brand_2Item = null;
	private String brand_3Item = null;
	private String brand_4Item = null;
	private String distanceItem = null;
	/**
	 * The device position supplied by the caller; it only decides whether the map button is
	 * enabled and never goes into a navigation URI.
	 */
	private double currentLatItem = 0.0;
	private double currentLongItem = 0.0;
	
    @Override
    public void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        // requestWindowFeature has to run before setContentView, or Android throws when the
        // feature is requested.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.dettagli_centro_assistenza_view);
        
        // Order matters: the fields must be filled before the text views and checks read them, and
        // initializeButtons must come before checkButtonsActivation, or its blanket disable would
        // undo the selective enables.
        initialize();
        initializeTextViews();
        setDettaglioCentroAssistenzaTelefonoButton();
        setDettaglioCentroAssistenzaEmailButton();
        setDettaglioCentroAssistenzaMappaButton();
        setDettaglioCentroAssistenzaStreetViewButton();
        initializeButtons();
        checkButtonsActivation();
    }
    
    private void initialize(){
    	Bundle bundle = getIntent().getExtras();            
        // With no extras every field keeps its default, so the text views stay blank and all four
        // buttons stay disabled.
        if(bundle!=null){
        	nameItem = bundle.getString("NAME_ITEM");
        	addressItem = bundle.getString("ADDRESS_ITEM");
        	cityItem = bundle.getString("CITY_ITEM");
        	telItem = bundle.getString("TEL_ITEM");
        	emailItem = bundle.getString("EMAIL_ITEM");
        	latItem = bundle.getDouble("LAT_ITEM");
        	longItem = bundle.getDouble("LONG_ITEM");
        	brandItem = bundle.getString("BRAND_ITEM");
        	brand_2Item = bundle.getString("BRAND_2_ITEM");
        	brand_3Item = bundle.getString("BRAND_3_ITEM");
        	brand_4Item = bundle.getString("BRAND_4_ITEM");
        	distanceItem = bundle.getString("DISTANCE_ITEM");
        	currentLatItem = bundle.getDouble("CURRENT_LAT_ITEM");
        	currentLongItem = bundle.getDouble("CURRENT_LONG_ITEM");
        }
    }
    
    private void initializeTextViews(){
    	TextView dettaglioCentroAssistenzaNomeTextView = (TextView) findViewById(R.id.DettagliCentroAssistenzaNomeTextView);
        TextView dettaglioCentroAssistenzaIndirizzoTextView = (TextView) findViewById(R.id.DettagliCentroAssistenzaIndirizzoTextView);
        TextView dettaglioCentroAssistenzaCittaTextView = (TextView) findViewById(R.id.DettagliCentroAssistenzaCittaTextView);
        
        dettaglioCentroAssistenzaNomeTextView.setText(nameItem);
        dettaglioCentroAssistenzaIndirizzoTextView.setText(addressItem);
        dettaglioCentroAssistenzaCittaTextView.setText(cityItem);
    }
    
    private void setDettaglioCentroAssistenzaTelefonoButton(){
    	Button dettaglioCentroAssistenzaTelefonoButton = (Button) findViewById(R.id.DettaglioCentroAssistenzaTelefonoButton);
    	dettaglioCentroAssistenzaTelefonoButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Built at click time from the field, e.g. telItem "0123456789" gives
                // "tel:0123456789"; ACTION_CALL places the call directly instead of opening the
                // dialler, and it needs the CALL_PHONE permission.
                String dialNumber = "tel:" + telItem;
                Intent intent = new Intent(Intent.ACTION_CALL);
                intent.setData(Uri.parse(dialNumber));
                startActivity(intent);
            }
         });
    }
    
    private void setDettaglioCentroAssistenzaEmailButton(){
    	Button dettaglioCentroAssistenzaEmailButton = (Button) findViewById(R.id.DettaglioCentroAssistenzaEmailButton);
    	dettaglioCentroAssistenzaEmailButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);  
                // EXTRA_EMAIL expects a String array of recipients, hence the one-element array.
                String aEmailList[] = { emailItem };  
                emailIntent.setType("text/plain");  
                emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, aEmailList);  
                emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, "");  
                emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, "");
                try
                {  
                    // The chooser lets the user pick among apps that accept text/plain sends; if
                    // none does, startActivity throws ActivityNotFoundException and a toast is
                    // shown instead.
                    startActivity(Intent.createChooser(emailIntent, "Send mail..."));  
                }
                catch (ActivityNotFoundException ex) 
                {  
                    Toast.makeText(DettagliCentroAssistenzaView.this, "There are no email clients installed.", Toast.LENGTH_SHORT).show();  
                }
            }
         });
    }
    
    private void setDettaglioCentroAssistenzaMappaButton(){
    	Button dettaglioCentroAssistenzaMappaButton = (Button) findViewById(R.id.DettaglioCentroAssistenzaMappaButton);
    	dettaglioCentroAssistenzaMappaButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
            	try{
                	// Double concatenation uses Double.toString, which always writes a dot as the
                	// decimal separator, e.g. 45.07 and 7.68 give
                	// "google.navigation:q=45.07,7.68".
                	String geoString = "google.navigation:q=" + latItem + "," + longItem;
    				Intent geoIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(geoString));
    				startActivity(geoIntent);
    			}
    			catch(Exception e){
    				Toast.makeText(DettagliCentroAssistenzaView.this, "There are no navigation apps installed.", Toast.LENGTH_SHORT).show();
    			}
            }
         });
    }
    
    private void setDettaglioCentroAssistenzaStreetViewButton(){
    	// initializeButtons disables this button and checkButtonsActivation enables it only when
    	// both centre coordinates are provided.
    	Button dettaglioCentroAssistenzaMappaButton = (Button) findViewById(R.id.DettaglioCentroAssistenzaStreetViewButton);
    	dettaglioCentroAssistenzaMappaButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
            	try{
                	// The cbll pair is the location's latitude and longitude, formatted as in the
                	// map URI; the other query parameters are fixed.
                	Intent streetViewIntent = new Intent(android.content.Intent.ACTION_VIEW, Uri.parse("google.streetview:cbll="+latItem+","+longItem+"&cbp=1,180,,90,1.0&mz=1.0"));
    				startActivity(streetViewIntent);
    			}
    			catch(Exception e){
    				Toast.makeText(DettagliCentroAssistenzaView.this, "There are no street view apps installed.", Toast.LENGTH_SHORT).show();
    			}
            }
         });
    }
    
    /**
     * Puts all four buttons into a dimmed, disabled state (background alpha 50 of 255);
     * checkButtonsActivation then restores full alpha 255 only for those whose data is present.
     */
    private void initializeButtons(){
    	Button dettaglioCentroAssistenzaTelefonoButton = (Button) findViewById(R.id.DettaglioCentroAssistenzaTelefonoButton);
    	Button dettaglioCentroAssistenzaEmailButton = (Button) findViewById(R.id.DettaglioCentroAssistenzaEmailButton);
    	Button dettaglioCentroAssistenzaMappaButton = (Button) findViewById(R.id.DettaglioCentroAssistenzaMappaButton);

    	dettaglioCentroAssistenzaTelefonoButton.setEnabled(false);
    	dettaglioCentroAssistenzaTelefonoButton.getBackground().setAlpha(50);
    	
    	dettaglioCentroAssistenzaEmailButton.setEnabled(false);
    	dettaglioCentroAssistenzaEmailButton.getBackground().setAlpha(50);
    	
    	dettaglioCentroAssistenzaMappaButton.setEnabled(false);
    	dettaglioCentroAssistenzaMappaButton.getBackground().setAlpha(50);
    	
    	Button dettaglioCentroAssistenzaStreetViewButton = (Button) findViewById(R.id.DettaglioCentroAssistenzaStreetViewButton);
    	dettaglioCentroAssistenzaStreetViewButton.setEnabled(false);
    	dettaglioCentroAssistenzaStreetViewButton.getBackground().setAlpha(50);
    }
    
    private boolean isDettaglioCentroAssistenzaTelefonoButtonToEnable(){
    	// An empty string counts as missing, the same as null.
    	return (telItem != null && (!telItem.equals("")));
    }
    
    private boolean isDettaglioCentroAssistenzaEmailButtonToEnable(){
    	return (emailItem != null && (!emailItem.equals("")));
    }
    
    private boolean isDettaglioCentroAssistenzaMappaButtonToEnable(){
    	// All four coordinates must be non-zero, so a missing current position keeps navigation
    	// disabled even when the location's coordinates are known; a real coordinate of exactly
    	// 0.0 also counts as missing.
    	return (latItem != 0.0 && longItem != 0.0 && currentLatItem != 0.0 && currentLongItem != 0.0);
    }
    
    private void enableDettaglioCentroAssistenzaTelefonoButton(){
    	Button dettaglioCentroAssistenzaTelefonoButton = (Button) findViewById(R.id.DettaglioCentroAssistenzaTelefonoButton);
    	dettaglioCentroAssistenzaTelefonoButton.setEnabled(true);
    	dettaglioCentroAssistenzaTelefonoButton.getBackground().setAlpha(255);
    }
    
    private void enableDettaglioCentroAssistenzaEmailButton(){
    	Button dettaglioCentroAssistenzaEmailButton = (Button) findViewById(R.id.DettaglioCentroAssistenzaEmailButton);
    	dettaglioCentroAssistenzaEmailButton.setEnabled(true);
    	dettaglioCentroAssistenzaEmailButton.getBackground().setAlpha(255);
    }
    
    private void enableDettaglioCentroAssistenzaMappaButton(){
    	Button dettaglioCentroAssistenzaMappaButton = (Button) findViewById(R.id.DettaglioCentroAssistenzaMappaButton);
    	dettaglioCentroAssistenzaMappaButton.setEnabled(true);
    	dettaglioCentroAssistenzaMappaButton.getBackground().setAlpha(255);
    }
    
    /**
     * Only enables and never disables, so it relies on initializeButtons having disabled
     * everything first.
     */
    private void checkButtonsActivation(){
    	if(isDettaglioCentroAssistenzaTelefonoButtonToEnable()){
    		enableDettaglioCentroAssistenzaTelefonoButton();
    	}
    	if(isDettaglioCentroAssistenzaEmailButtonToEnable()){
    		enableDettaglioCentroAssistenzaEmailButton();
    	}
    	if(isDettaglioCentroAssistenzaMappaButtonToEnable()){
    		enableDettaglioCentroAssistenzaMappaButton();
    	}
    	// Unlike the map button, this needs no device position.
    	if(latItem != 0.0 && longItem != 0.0){
    		Button dettaglioCentroAssistenzaStreetViewButton = (Button) findViewById(R.id.DettaglioCentroAssistenzaStreetViewButton);
    		dettaglioCentroAssistenzaStreetViewButton.setEnabled(true);
    		dettaglioCentroAssistenzaStreetViewButton.getBackground().setAlpha(255);
    	}
    }
    
    /**
     * Closes this screen and returns to the activity beneath it; the empty catch ignores any
     * exception from finish.
     */
    public void ClickMenuBarsx(View v) 
    {
		try 
		{
			finish();
		} 
		catch(Exception e) {}
	}
}
