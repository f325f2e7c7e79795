/*
 * Base for dashboard tiles that each show one labelled number; the subclasses shown here add no
 * code, and this class branches on the exact runtime class to pick the label, decimal places and
 * unit conversion. The layout comes from getContentView. onResume writes the uppercased label into
 * tv_text_indicator, and onValueChanged formats each incoming value into android.R.id.text1.
 * Conversions apply only while GblPref.UNITMEASURE is true, and a class not listed gets an empty
 * label and one decimal place.
 */
package com.welvara.multimediaplatform.v2.dash;

import android.widget.TextView;

import com.welvara.multimediaplatform.GblPref;
import com.welvara.multimediaplatform.R;

import java.util.Locale;

public abstract class SimpleValueFragment extends BaseFragment {

    @Override
    protected int getContentView() {
        return R.layout.fragment_simple_value;
    }

    @Override
    public void onResume(){
        super.onResume();

        TextView tvTextIndicator = (TextView)getView().findViewById(R.id.tv_text_indicator);
        String text = "";

        // getClass().equals matches only the exact class, so a subclass of any listed type falls
        // through and keeps the empty label.
        if (getClass().equals(AccFragment.class)) {
            text = getResources().getString(R.string.label_acc);
        } else if (getClass().equals(RPMFragment.class)) {
            text = getResources().getString(R.string.label_rpm);
        } else if (getClass().equals(FuelInstFragment.class)) {
            text = getResources().getString(R.string.label_fuel_inst);
        } else if (getClass().equals(FuelAvgFragment.class)) {
            text = getResources().getString(R.string.label_fuel_avg);
        } else if (getClass().equals(SpeedAvgFragment.class)) {
            text = getResources().getString(R.string.label_speed_avg);
        } else if (getClass().equals(SpeedFragment.class)) {
            text = getResources().getString(R.string.label_speed);
        } else if (getClass().equals(WaterTempFragment.class)) {
            text = getResources().getString(R.string.label_water_temp);
        } else if (getClass().equals(PowerFragment.class)) {
            text = getResources().getString(R.string.label_power);
        } else if (getClass().equals(BatteryFragment.class)) {
            text = getResources().getString(R.string.label_battery);
        } else if (getClass().equals(TorqueFragment.class)) {
            text = getResources().getString(R.string.label_torque);
        } else if (getClass().equals(ThrustFragment.class)) {
            text = getResources().getString(R.string.label_thrust);
        } else if (getClass().equals(SlipFragment.class)) {
            text = getResources().getString(R.string.label_slip);
        } else if (getClass().equals(GearFragment.class)) {
            text = getResources().getString(R.string.label_gear);
        } else if (getClass().equals(ASRLevelFragment.class)) {
            text = getResources().getString(R.string.label_traclevel);
        }
        tvTextIndicator.setText(text.toUpperCase());
    }

    @Override
    public void onValueChanged(Float value) {

        // NaN becomes 0 before any conversion, so under UNITMEASURE a NaN water temperature shows
        // 32.0 and a NaN gear shows N.
        if (Float.isNaN(value)) {
            value = 0F;
        }
        String format = "%.1f";

        if (getView() != null) {
            TextView tv = (TextView)getView().findViewById(android.R.id.text1);

            // Two decimals for AccFragment, none for RPMFragment and ASRLevelFragment, and the
            // default one for every other class.
            if (getClass().equals(AccFragment.class)) {
                format = "%.2f";
            } else if (getClass().equals(RPMFragment.class)) {
                format = "%.0f";
            }  else if (getClass().equals(ASRLevelFragment.class)) {
                format = "%.0f";
            } else if (getClass().equals(FuelInstFragment.class)) {

                // Multiplied by 2.352 while GblPref.UNITMEASURE is true, e.g. 10 shows as 23.5.
                if (GblPref.UNITMEASURE ){
                    value =  (float) (value *  2.352);
                }

            } else if (getClass().equals(FuelAvgFragment.class)) {
                if (GblPref.UNITMEASURE ){
                    value =  (float) (value *  2.352);
                }
            } else if (getClass().equals(SpeedAvgFragment.class)) {
                if (GblPref.UNITMEASURE ){
                    // Divided by 1.61, e.g. 100 shows as 62.1.
                    value =  (float) (value /  1.61);
                }
            } else if (getClass().equals(SpeedFragment.class)) {
                if (GblPref.UNITMEASURE ){
                    value =  (float) (value /  1.61);
                }
            } else if (getClass().equals(WaterTempFragment.class)) {
                if (GblPref.UNITMEASURE ){
                    // Becomes value × 1.8 + 32, e.g. 90 shows as 194.0.
                    value =  (float) ((value * 1.8) + 32);
                }
            }

            if (tv != null) {
                // Gear is rounded to a whole number and zero shows as N, e.g. 0.4 formats as "0"
                // and becomes N, while 2.6 shows 3.
                if (getClass().equals(GearFragment.class)) {
                    String valueStr = String.format(Locale.US, "%.0f", value);
                    if (valueStr.equals("0")) {
                        valueStr = "N";
                    }
                    tv.setText(valueStr);
                }
                else {
                    // Locale.US keeps a dot as the decimal separator whatever the device locale
                    // is.
                    tv.setText(String.format(Locale.US, format, value));
                }
            }
        }
    }

}
