/*
 * Fragment that shows its "title" argument, in upper case, in the android.R.id.title view of
 * fragment_dash_title.
 */
package com.welvara.multimediaplatform.v2.dash;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.welvara.multimediaplatform.R;

public class DashTitleFragment extends Fragment {

	private String title;

	@Override
	public View onCreateView( LayoutInflater inflater,
	                          ViewGroup container,
	                          Bundle savedInstanceState ) {
		ViewGroup v = ( ViewGroup ) inflater.inflate( R.layout.fragment_dash_title,
		                                              container,
		                                              false );

		title = getArguments().getString( "title" );
		// A missing title becomes an empty string, so toUpperCase below is never called on null.
		if ( title == null ) {
			title = "";
		}

		// The layout must contain an android.R.id.title TextView, since the result is used without
		// a null check.
		TextView t = ( TextView ) v.findViewById( android.R.id.title );
		t.setText( title.toUpperCase() );

		return v;
	}
}
