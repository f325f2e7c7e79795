/*
 * Empty subclass; SimpleValueFragment shows it with label_torque and one decimal place.
 */
package com.welvara.multimediaplatform.v2.dash;

public class TorqueFragment extends SimpleValueFragment {

}
