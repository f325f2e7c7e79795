/*
 * Roll gauge fragment on the fragment_roll layout. onResume sets the label and puts the
 * RollProgressBar at 1000, the midpoint of 0 to 2000. onValueChanged hands the absolute roll to
 * the superclass and maps the signed roll onto the bar. onResume must run before a reading
 * arrives, because rpb is only assigned there.
 */
package com.welvara.multimediaplatform.v2.dash;

import android.annotation.SuppressLint;
import android.graphics.Color;
import android.widget.TextView;

import com.welvara.multimediaplatform.GblPref;
import com.welvara.multimediaplatform.R;

@SuppressLint("ValidFragment")
public class RollFragment extends SimpleValueFragment {

	private float start = 0;
	private RollProgressBar rpb;
	private long currentTime;
    private double rollLimit = GblPref.GRAVI;

	@Override
	public void onResume() {
		super.onResume();

		TextView tvTextIndicator = ( TextView ) getView().findViewById( R.id.tv_text_indicator );
		tvTextIndicator.setText( getResources().getString( R.string.label_roll ).toUpperCase() );

		rpb = ( RollProgressBar ) getView().findViewById( R.id.rpb );
        rpb.setMax(2000);
        rpb.setProgress(1000);
	}

    @Override
    public void onValueChanged(Float value) {
        // The superclass gets the magnitude only; the sign is kept for the bar position below.
        super.onValueChanged(Math.abs(value));

        if ( getView() != null ){

            // This simplifies to 1000 + 20·value: 0 gives the midpoint, +50 gives 2000 and −50
            // gives 0. Rolls beyond ±50 fall outside 0 to 2000.
            Double temprange = 2000.0 - ( ( -1.0f* value )  + 50.0f) *20.0;
            rpb.setProgress(temprange.intValue());
        }
    }

    /**
     * Maps 0–100 to green, through yellow, to red: red rises to 255 at 50 while green stays 255,
     * then green falls to 0 at 100. For example, 25 gives rgb(128, 255, 0).
     */
    public int setGradient(double gravity){
        double red;
        double green = 255;
        if (gravity <= 50) {
            red = gravity * 255 * 2 / 100;
        } else {
            red = 255;
            green = (100 - gravity) * 2 * 255 / 100;
        }
        return Color.rgb((int) Math.round(red), (int) Math.round(green), (int) Math.round(0.0));
    }

    @Override
	protected int getContentView() {
		return R.layout.fragment_roll;
	}
}
