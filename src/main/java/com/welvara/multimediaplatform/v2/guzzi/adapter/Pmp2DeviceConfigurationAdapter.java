/*
 * Lists device roles as checkable rows, each with a drawable named at the same index of an image
 * array, and checks only the row whose index equals the current role.
 */
package com.welvara.multimediaplatform.v2.guzzi.adapter;

import android.content.Context;
import android.support.annotation.NonNull;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckedTextView;

import com.welvara.multimediaplatform.R;

public class Pmp2DeviceConfigurationAdapter extends ArrayAdapter<String>
{
	private static final String TAG = "Pmp2DeviceConfiguration";
	private final Context mContext;
	private final String[] mValues;
	/**
	 * Index of the selected row, or -1 when no row is selected.
	 */
	private int mCurrentRole;
	private String[] mImages;
	public Pmp2DeviceConfigurationAdapter(Context context, String[] values, int currentRole) {
	    // Passes -1 as the resource because getView inflates its own row layout.
	    super(context, -1, values);
	    this.mContext = context;
	    this.mValues = values;
	    this.mCurrentRole = currentRole;
	    mImages = mContext.getResources().getStringArray(R.array.pmp2_device_role_images);
	}
	@NonNull
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
	
		if(convertView == null){
			LayoutInflater inflater = (LayoutInflater) getContext()
		            .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		      convertView = inflater.inflate(R.layout.pmp2_device_configuration_device_role_row, parent, false);
		}
		{
		      String role = mValues[position];
		      CheckedTextView textView = (CheckedTextView) convertView.findViewById(R.id.pmp2_device_configuration_role_name);
		      textView.setText(role);
		      // Rows are recycled, so the check is cleared first; without this a reused view would
		      // keep the mark from its earlier position.
		      textView.setChecked(false);
		      // The image array is read by position and needs at least as many names as there are
		      // roles; an unknown name gives id 0, which leaves the row with no left drawable.
		      textView.setCompoundDrawablesWithIntrinsicBounds(mContext.getResources().getIdentifier(mImages[position], "drawable", mContext.getPackageName()), 0, 0, 0);
		      if((mCurrentRole != -1) && mCurrentRole == position)
		      {
		    	  textView.setChecked(true);
		      }
			
		}   
	    return convertView;
	}

}
