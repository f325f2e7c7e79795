/*
 * A BaseAdapter that turns each row of a two-dimensional string array into one list item. The type
 * fixed at construction picks both the layout and the binding. Type 1 uses the fuel layout: one
 * icon coloured by comparing column 4 with GblPref.AUTONOMIA_KM. Type 2 uses the two-line layout,
 * with four logos shown or hidden by columns 7 to 10. Rows are recycled through a ViewHolder
 * stored as the view's tag, and the type never changes, so a recycled view always has the layout
 * its binding expects.
 */
package com.welvara.multimediaplatform.Utils;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.welvara.multimediaplatform.GblPref;
import com.welvara.multimediaplatform.R;

import java.text.DecimalFormat;

public class Adapter_class extends BaseAdapter {
    /*******************************************************************************
    *  
    * ADAPTER PER RIEMPIRE LE LISTE(LISTVIEW)
    * 
    *******************************************************************************/
    private String[][] searchArrayList;

    private LayoutInflater mInflater;
    /**
     * Both fields belong to this instance, so each adapter keeps its own rows and type.
     */
    private int tipo;
    /**
     * The array is kept as given rather than copied, so its rows are read again each time a row is
     * bound.
     */
    public Adapter_class(Context context, String[][]searchResults,int tip) {
    	
        searchArrayList = searchResults;
        tipo = tip;
        mInflater = LayoutInflater.from(context);
    }
    
    public int getCount() {
        return searchArrayList.length;
    }
    
    /**
     * Returns the whole row array, not a single column.
     */
    public Object getItem(int position) {
        return searchArrayList[position];
    }

    public long getItemId(int position) {
        return position;
    }

    public View getView(int position, View convertView, ViewGroup parent) 
    {
        ViewHolder holder;
        // Views are looked up only when a row is first inflated. Any type other than 1 gets the
        // two-line layout with four logos.
        if (convertView == null) {
            holder = new ViewHolder();
            
            if(tipo == 1)
            {	
	            convertView = mInflater.inflate(R.layout.list_two_line_fuel, null);
	            holder.lg5 = (ImageView) convertView.findViewById(R.id.Logo5);
            }
            else
            {
            	 convertView = mInflater.inflate(R.layout.list_two_line, null);
            	 holder.lg1 = (ImageView) convertView.findViewById(R.id.Logo1);
            	 holder.lg2 = (ImageView) convertView.findViewById(R.id.Logo2);
            	 holder.lg3 = (ImageView) convertView.findViewById(R.id.Logo3);
            	 holder.lg4 = (ImageView) convertView.findViewById(R.id.Logo4);
            }
            
            holder.txtName = (TextView) convertView.findViewById(R.id.textView1);
            holder.txtIndi = (TextView) convertView.findViewById(R.id.textView2);
            convertView.setTag(holder);
            
        } else 
            holder = (ViewHolder) convertView.getTag();
            
        if(tipo==1)
        {
        	// Column 4 must parse as a number, or a NumberFormatException escapes from getView.
        	// The icon turns red when this value is above AUTONOMIA_KM: with a limit of 50, a
        	// value of 72.5 is red and 50 is green.
        	double km = Double.valueOf( searchArrayList[position][4]);
	        if(GblPref.AUTONOMIA_KM < km)
	        	holder.lg5.setImageResource(R.drawable.i_fuel_red); //red
	        else
	        	holder.lg5.setImageResource(R.drawable.i_fuel_green); //green
	        
	        
	        String text = String.valueOf(km);
	        // Keeps at most four characters of the number's text: 12.345 shows as 12.3, 123.45 as
	        // 123. and 5.0 as 5.0.
	        text = text.substring(0, Math.min(4, text.length()));
	        holder.txtName.setText(searchArrayList[position][0]);
	        holder.txtIndi.setText(searchArrayList[position][1] + " " + text +" Km");
	        holder.txtName.setTypeface(null, Typeface.BOLD);
        }
        else if(tipo == 2)
        {
        	holder.txtName.setText(searchArrayList[position][0]);
	        holder.txtIndi.setText(searchArrayList[position][1]);
	        // Columns 7 to 10 must exist in every type-2 row. A value that is blank after trimming
	        // hides its logo with GONE, so no space is left for it.
	        String brand = searchArrayList[position][7].trim();
	        String brand2 = searchArrayList[position][8].trim();
	        String brand3 = searchArrayList[position][9].trim();
	        String brand4 = searchArrayList[position][10].trim();
	        
	        if (brand.length() != 0)
	        	holder.lg1.setVisibility(View.VISIBLE);
	        else
	        	holder.lg1.setVisibility(View.GONE);
	        if (brand2.length() != 0)
	        	holder.lg2.setVisibility(View.VISIBLE);
	        else
	        	holder.lg2.setVisibility(View.GONE);
	        if (brand3.length() != 0)
	        	holder.lg3.setVisibility(View.VISIBLE);
	        else
	        	holder.lg3.setVisibility(View.GONE);
	        if (brand4.length() != 0)
	        	holder.lg4.setVisibility(View.VISIBLE);
	        else
	        	holder.lg4.setVisibility(View.GONE);
	        
	        // lg5 is only bound by the fuel layout
	        if (holder.lg5 != null)
	        	holder.lg5.setVisibility(View.GONE);
	       
	        // Only type-2 rows get a transparent background here.
	        convertView.setBackgroundColor(Color.TRANSPARENT);
        }
        // For a type other than 1 or 2, the inflated layout is returned with no data bound.
        return convertView;
    }

    /**
     * Holds the child views found once per inflated row. Only the logo fields that match the row's
     * layout are filled; the others stay null.
     */
    static class ViewHolder {
        TextView txtName;
        TextView txtIndi;
        ImageView lg1;
        ImageView lg2;
        ImageView lg3;
        ImageView lg4;
        ImageView lg5;
        LinearLayout ly1;
    }
    
    private double roundTwoDecimals(double d) 
    {
        DecimalFormat twoDForm = new DecimalFormat("#.##");
        return Double.valueOf(twoDForm.format(d));
    }
    
}
