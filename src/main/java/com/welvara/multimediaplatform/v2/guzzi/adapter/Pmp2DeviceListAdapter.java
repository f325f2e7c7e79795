/*
 * Holds discovered devices for a list and keeps at most one device per table row number when items
 * arrive through add. Each Device wraps either an InquiryEntry, taking its friendly name and entry
 * number, or a bare name and row. ArrayAdapter draws each row from Device.toString, and every row
 * fades in as it is shown.
 */
package com.welvara.multimediaplatform.v2.guzzi.adapter;

import android.content.Context;
import android.support.annotation.NonNull;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.ArrayAdapter;

import com.dralelix.dquidpmp2.btrouter.event.InquiryEntry;
import com.welvara.multimediaplatform.R;

import java.util.List;

public class Pmp2DeviceListAdapter extends ArrayAdapter<Pmp2DeviceListAdapter.Device> {
    public Pmp2DeviceListAdapter(Context context, int resource, int textViewResourceId) {
        super(context, resource, textViewResourceId);
    }

    public Pmp2DeviceListAdapter(Context context, int resource, int textViewResourceId,
                           Device[] objects) {
        super(context, resource, textViewResourceId, objects);
    }

    public Pmp2DeviceListAdapter(Context context, int resource, int textViewResourceId,
                           List<Device> objects) {
        super(context, resource, textViewResourceId, objects);
    }
    
    public Pmp2DeviceListAdapter(Context context, int resource) {
        super(context, resource);
    }
    
    public Pmp2DeviceListAdapter(Context context, int resource,
                           Device[] objects) {
        super(context, resource, objects);
    }
    
    public Pmp2DeviceListAdapter(Context context, int resource,
                           List<Device> objects) {
        super(context, resource, objects);
    }
    
    
    @Override
    public void add(Device object) {
        int size = this.getCount();
        boolean found = false;
        for(int i =0; i< size; i++)
        {
            Device s = this.getItem(i);
            if(object.getTableRow() == s.getTableRow())
            {
                found = true;
                break;
            }
        }
        if(!found)
        {
            super.add(object);
        }
    }

    @NonNull
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
    	
        View view = super.getView(position, convertView, parent);
        if ( view != null ) {  
            // Runs on every call, so a recycled row fades in again each time it is bound.
            view.startAnimation(AnimationUtils.loadAnimation(super.getContext(), R.anim.fade_in));
        }
        
        return view;
    }


    public static class Device {
        private final String mName;
        private final int mTableRow;
        private InquiryEntry mEntry;
        public Device(InquiryEntry entry)
        {
            // entry must not be null, since its name and number are read at once.
            this.mEntry = entry;
            mName = entry.getFriendlyName();
            mTableRow = entry.getEntryNumber();
        }
        
        public Device(String name, int row) {
            super();
            mName = name;
            mTableRow = row;
            // Devices built this way carry no entry, so getEntry returns null for them.
            mEntry = null;
        }

        public InquiryEntry getEntry(){return mEntry;}

		public String getName() {
			return mName;
		}
        public int getTableRow() {
            return mTableRow;
        }

        @Override
        public String toString() {
            // ArrayAdapter shows this text in the row.
            return mName;
        }
    }
}
