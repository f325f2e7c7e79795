/*
 * Empty subclass; SimpleValueFragment labels it label_speed and divides by 1.61 under UNITMEASURE.
 */
package com.welvara.multimediaplatform.v2.dash;

public class SpeedFragment extends SimpleValueFragment {

}
