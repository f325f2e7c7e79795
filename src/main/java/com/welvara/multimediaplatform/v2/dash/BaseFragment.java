/*
 * Abstract base for value fragments. Subclasses name a layout through getContentView, and
 * onCreateView inflates that layout and puts the "units" argument into it. Each subclass takes
 * readings through onValueChanged.
 */
package com.welvara.multimediaplatform.v2.dash;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

public abstract class BaseFragment extends Fragment {

	@Override
	public void onDestroy() {
		super.onDestroy();
		System.gc();
		System.gc();
	}

	@Override
	public View onCreateView( LayoutInflater inflater,
	                          ViewGroup container,
	                          Bundle savedInstanceState ) {
		ViewGroup v = ( ViewGroup ) inflater.inflate( getContentView(),
		                                              container,
		                                              false );

		// Arguments must be set before the view is created. The "units" key may be absent.
		Bundle args = getArguments();
		String title = args.getString( "title" );
		String units = args.getString( "units" );

		// The units text only goes in when the layout has an android.R.id.text2 view and a units
		// argument was given. Otherwise the layout's text stays.
		TextView value = ( TextView ) v.findViewById( android.R.id.text2 );
		if ( value != null && units != null ) {
			value.setText( units );
		}
		return v;
	}

	protected abstract int getContentView();

	public abstract void onValueChanged( Float value );
}
