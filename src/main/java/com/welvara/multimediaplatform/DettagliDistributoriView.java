/*
 * Shows the name, address and distance of one location passed in intent extras and offers a single
 * navigation button to its coordinates. onCreate fills the fields from the extras, writes the text
 * views and attaches the click listener. It then disables the button and re-enables it only when
 * both the location's and the device's coordinates are non-zero. The disable must come before that
 * check, or it would undo the enable.
 */
package com.welvara.multimediaplatform;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

public class DettagliDistributoriView extends Activity{

	private String nameItem = null;
	private String addressItem = null;
	private String distanceItem = null;
	/**
	 * Zero means "not provided": Bundle.getDouble returns 0.0 for a missing key, and the enable
	 * check tests against 0.0.
	 */
	private double latItem = 0.0;
	private double longItem = 0.0;
	private double currentLatItem = 0.0;
	private double currentLongItem = 0.0;
	
    @Override
    public void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        // requestWindowFeature has to be called before setContentView, or Android throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.dettagli_distributori_view);
        
        initialize();
        initializeTextViews();
        setDettaglioCentroAssistenzaMappaButton();
        initializeButtons();
        checkButtonsActivation();        
    }
    
    private void initialize(){
    	
    	Bundle bundle = getIntent().getExtras();            
        // Without extras the coordinates stay 0.0, which keeps the navigation button disabled.
        if(bundle != null){
        	nameItem = bundle.getString("NAME_ITEM");
        	addressItem = bundle.getString("ADDRESS_ITEM");
        	distanceItem = bundle.getString("DISTANCE_ITEM");
        	latItem = bundle.getDouble("LAT_ITEM");
        	longItem = bundle.getDouble("LONG_ITEM");
        	currentLatItem = bundle.getDouble("CURRENT_LAT_ITEM");
        	currentLongItem = bundle.getDouble("CURRENT_LONG_ITEM");
        }
    }
    
    /**
     * DISTANCE_ITEM must be present, because distanceItem is dereferenced here. The text is cut to
     * four characters, e.g. "12.3456" becomes "12.3 km", while "5.2" stays whole as "5.2 km".
     */
    private void initializeTextViews(){
    	TextView dettaglioCentroAssistenzaNomeTextView = (TextView) findViewById(R.id.DettagliCentroAssistenzaNomeTextView);
        TextView dettaglioCentroAssistenzaIndirizzoTextView = (TextView) findViewById(R.id.DettagliCentroAssistenzaIndirizzoTextView);
        TextView dettaglioCentroAssistenzaDistanzaTextView = (TextView) findViewById(R.id.DettagliCentroAssistenzaDistanzaTextView);
        
        dettaglioCentroAssistenzaNomeTextView.setText(nameItem);
        dettaglioCentroAssistenzaIndirizzoTextView.setText(addressItem);
        // Shows at most the first four characters of the distance
        dettaglioCentroAssistenzaDistanzaTextView.setText((distanceItem.substring(0,Math.min(4, distanceItem.length())) + " km"));
    }
    
    private void setDettaglioCentroAssistenzaMappaButton(){
    	Button dettaglioCentroAssistenzaMappaButton = (Button) findViewById(R.id.DettaglioCentroAssistenzaMappaButton);
    	dettaglioCentroAssistenzaMappaButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
            	try{
                	// Only the location's coordinates go into the URI, e.g. 45.07 and 7.68 give
                	// "google.navigation:q=45.07,7.68"; the current position only gates the
                	// button.
                	String geoString = "google.navigation:q=" + latItem + "," + longItem;
    				Intent geoIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(geoString));
    				startActivity(geoIntent);
    			}
    			catch(Exception e){
    				// Any failure, including having no app that can handle the URI, is printed and
    				// reported with a toast instead of ending the activity.
    				System.out.println(e);
    				Toast.makeText(DettagliDistributoriView.this, "Navigation is not available", Toast.LENGTH_SHORT).show();
    			}
            }
         });
    }
    
    private void initializeButtons(){
    	Button dettaglioCentroAssistenzaMappaButton = (Button) findViewById(R.id.DettaglioCentroAssistenzaMappaButton);
    	
    	dettaglioCentroAssistenzaMappaButton.setEnabled(false);
    	dettaglioCentroAssistenzaMappaButton.getBackground().setAlpha(50);
    }
    
    private boolean isDettaglioCentroAssistenzaMappaButtonToEnable(){
    	// All four coordinates must be non-zero, so a point lying exactly on 0.0 latitude or
    	// longitude also counts as missing.
    	return (latItem != 0.0 && longItem != 0.0 && currentLatItem != 0.0 && currentLongItem != 0.0);
    }
    
    private void enableDettaglioCentroAssistenzaMappaButton(){
    	Button dettaglioCentroAssistenzaMappaButton = (Button) findViewById(R.id.DettaglioCentroAssistenzaMappaButton);
    	dettaglioCentroAssistenzaMappaButton.setEnabled(true);
    	dettaglioCentroAssistenzaMappaButton.getBackground().setAlpha(255);
    }
    
    private void checkButtonsActivation(){
    	if(isDettaglioCentroAssistenzaMappaButtonToEnable()){
    		enableDettaglioCentroAssistenzaMappaButton();
    	}
    }
    
    public void ClickMenuBarsx(View v) 
    {
		try 
		{
			// Returns to the activity beneath this one; exceptions from finish are ignored.
			finish();
		} 
		catch(Exception e) {}
	}
}
