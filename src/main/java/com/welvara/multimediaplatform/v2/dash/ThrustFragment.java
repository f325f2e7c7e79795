/*
 * Empty subclass; SimpleValueFragment shows it with label_thrust and one decimal place.
 */
package com.welvara.multimediaplatform.v2.dash;

public class ThrustFragment extends SimpleValueFragment {

}
