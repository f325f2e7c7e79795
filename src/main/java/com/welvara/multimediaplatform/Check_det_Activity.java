/*
 * Shows a title and description for the code in the "CODICE" extra, using string resources named
 * after the code and after the code plus "_desc". Click_Nav opens Ass_Activity with the device
 * location, and ClickMenuBarsx replaces this screen with StatoEng_Activity; each acts only while
 * GblPref.ENABLE is true. onCreate overwrites shared GblPref fields, so code that reads them later
 * gets this activity's values.
 */
package com.welvara.multimediaplatform;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.welvara.multimediaplatform.Utils.Logger;
import com.welvara.multimediaplatform.Utils.Utils;
import com.welvara.multimediaplatform.v2.BaseActivity;

public class Check_det_Activity extends BaseActivity {
  
  String cod = "";  
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.ly_det_check);
		
		// A missing extra or an unknown resource name throws here and is only logged.
		try
		{
		  GblPref.ACTIVITY_CALLER=20;
	    GblPref.Lg = new Logger(this);
	    GblPref.Bd = new BlueDashMethod(this);
	    
	    cod = getIntent().getExtras().get("CODICE").toString();
	    
	    TextView tx1 = (TextView)findViewById(R.id.txTitle);
	    TextView tx2 = (TextView)findViewById(R.id.txDescri);
	    
	    tx1.setText(getStringResourceByName(cod));
	    tx2.setText(getStringResourceByName(cod+"_desc"));	    
	    
		}
    catch (Exception e)
    {
      PLog.i("ERROR",e.getMessage());      
    }
	}
	
	
	public void Click_Nav(View v)
  {
	  try
    {
      if(GblPref.ENABLE){
        if(Utils.isOnline(this))
      {
        new Utils();
        String[] la = Utils.getLocation(this);
        // Element 0 holds either the latitude or an error text containing "Error:"; rethrowing
        // sends it to the catch below, so no activity is started.
        if(la[0].contains("Error:"))
        {
          throw new Exception(la[0]);
        }
        
        Intent int1 = new Intent(getApplicationContext(),Ass_Activity.class);
        int1.putExtra("LAT",la[0]);
        int1.putExtra("LNG",la[1]);
        int1.putExtra("CHECK",true);
        startActivity(int1);   
      }
      else
      { 
        PLog.i("ERROR","2131624129");        
        
      }
       }
    }
    catch (Exception e)
    {      
      PLog.i("ERROR",e.getMessage());
    } 
  }
	
	/**
	 * getIdentifier returns 0 when no string of that name exists in the given package, and
	 * getString then throws.
	 */
	private String getStringResourceByName(String aString)
  {
    int resId = getResources().getIdentifier(aString, "string", "pak.AndPiaggio");
    return getString(resId);
  }
	
	@Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data)
  {
  }
	

  @Override
  protected void onDestroy()
  {
    super.onDestroy();
    
  }



  @Override
  public void onConnectionSuspended(int cause)
  {
  }
public void ClickMenuBarsx(View v)
  {
    if(GblPref.ENABLE)
    {
      Intent intent2 = new Intent();
      intent2.setClass(this, StatoEng_Activity.class);
      startActivity(intent2);
      // finish keeps the back button from returning to this screen.
      finish();
    }
    
    
  }




@Override
protected int getContentView() {
	return R.layout.ly_det_check;
}

	
	
}
