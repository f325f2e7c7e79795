/*
 * Eco-ride gauge fragment on the fragment_eco_ride layout. onResume labels the view, finds the
 * circle and the EcoRideProgressBar, hides the circle and sets the bar maximum to 2000.
 * onValueChanged reads instantaneous and average efficiency from GblPref.Bd.Filter rather than
 * using its argument: the instantaneous value drives the bar, and the average picks a rating text
 * and scales the circle. onResume must run before onValueChanged, because erpb and srlCircle are
 * only assigned there.
 */
package com.welvara.multimediaplatform.v2.dash;

import android.annotation.SuppressLint;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.welvara.multimediaplatform.GblPref;
import com.welvara.multimediaplatform.R;

@SuppressLint("ValidFragment")
public class EcoRideFragment extends SimpleValueFragment{

	private float start = 0;
	private View srlCircle;
	private ImageView ivBgLogo;

	private EcoRideProgressBar erpb;

	@Override
	public void onResume() {
		super.onResume();
		TextView tvTextIndicator = ( TextView ) getView().findViewById( R.id.tv_text_indicator );
		tvTextIndicator.setText( getResources().getString( R.string.label_eco_ride ).toUpperCase() );

		srlCircle = getView().findViewById( R.id.srl_circle );
		// A scale of 0 with zero duration hides the circle at once until the first reading sets
		// its scale.
		srlCircle.animate().setDuration( 0 ).scaleX( 0 ).scaleY( 0 ).start();

		erpb = ( EcoRideProgressBar ) getView().findViewById( R.id.erpb );
		erpb.setMax(2000);
	}

	@Override
	public void onValueChanged( Float value ) {
		// Both readings are shared doubles narrowed to float. The superclass gets the
		// instantaneous efficiency, not value.
		float efficiencyInst = ( float ) GblPref.Bd.Filter.efficienza_inst;
		float efficiencyAvg = ( float ) GblPref.Bd.Filter.efficienza_avg;
		super.onValueChanged( efficiencyInst );

		// getView is null before the view is created or after it is destroyed; then nothing is
		// updated.
		if ( getView() != null ) {
			TextView tvRating = ( TextView ) getView().findViewById( android.R.id.text2 );
			if ( tvRating != null ) {

				// The thresholds are strict: an average of exactly 90 rates GOOD and exactly 30
				// falls through to POWER.
				if ( efficiencyAvg > 90 ) {
					tvRating.setText( R.string.GREAT );
				} else if ( efficiencyAvg > 70 ) {
					tvRating.setText( R.string.GOOD );
				} else if ( efficiencyAvg > 50 ) {
					tvRating.setText( R.string.FAIR );
				} else if ( efficiencyAvg > 30 ) {
					tvRating.setText( R.string.LOW );
				} else {
					tvRating.setText( R.string.POWER );
				}
			}

			// Both values are capped at 110 before scaling. Values below 0 are not floored.
			float cappedInst = efficiencyInst > 110 ? 110 : efficiencyInst ;
			float cappedAvg = efficiencyAvg > 110 ? 110 : efficiencyAvg ;

			// circle scale for the capped average efficiency
			Float eco_ride_avg = cappedAvg * 0.0074545452f;

			// At the 110 cap the bar gets 110 × 18 = 1980, just under the maximum of 2000, and the
			// circle scale is about 0.82.
			Float efficiency_inst = cappedInst * 18f;

			start = value*10;

			erpb.setProgress((int)(efficiency_inst*1));

			srlCircle.setScaleX( eco_ride_avg );
			srlCircle.setScaleY( eco_ride_avg );
		}
	}

	@Override
	protected int getContentView() {
		return R.layout.fragment_eco_ride;
	}
}
