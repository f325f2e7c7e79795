/*
 * Empty subclass; SimpleValueFragment labels it label_water_temp and applies value × 1.8 + 32
 * under UNITMEASURE.
 */
package com.welvara.multimediaplatform.v2.dash;

public class WaterTempFragment extends SimpleValueFragment {

}
