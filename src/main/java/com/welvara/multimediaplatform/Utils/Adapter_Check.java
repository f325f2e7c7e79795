/*
 * An ArrayAdapter that pairs each display string with the code at the same index in a second list.
 * Each row shows the string in white on a transparent background. The matching code is stored as
 * the TextView's tag, so a click handler can read it back.
 */
package com.welvara.multimediaplatform.Utils;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.welvara.multimediaplatform.R;

import java.util.List;

public class Adapter_Check extends ArrayAdapter<String> {
	 
    private Context mContext;
    private int id;
    private List<String>items ;
    private List<String>cod ;
    /*******************************************************************************
	 *  
	 * ADAPTER PER RIEMPIRE I CHECK
	 * 
	 *******************************************************************************/
    public Adapter_Check(Context context, int textViewResourceId , List<String> list,List<String> cod) {
        super(context, textViewResourceId, list);           
        mContext = context;
        id = textViewResourceId;
        items = list ;
        this.cod=cod;
    }
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View mView = convertView ;
        if(mView == null){
            LayoutInflater vi = (LayoutInflater)mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // A new row is inflated only when no recycled view is offered; a recycled row is
            // rebound in place.
            mView = vi.inflate(id , null);
        }

        TextView text = (TextView) mView.findViewById(R.id.textView1);
        text.setBackgroundColor(Color.TRANSPARENT);
        // A null item leaves the text and tag of a recycled row as they were.
        if(items.get(position) != null )
        {
        	text.setTextColor(Color.WHITE);
        	text.setText(items.get(position)+" ");
        	// An empty code list gets one empty entry so that row 0 can still be tagged; this
        	// changes the caller's list.
        	if(cod.size()==0)	
        		cod.add("");
        	text.setTag(cod.get(position));
        }
        mView.setBackgroundColor(Color.TRANSPARENT);
        return mView;
    }
   
    
}
