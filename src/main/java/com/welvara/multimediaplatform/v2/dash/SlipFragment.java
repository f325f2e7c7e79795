/*
 * Empty subclass; SimpleValueFragment shows it with label_slip and one decimal place.
 */
package com.welvara.multimediaplatform.v2.dash;

public class SlipFragment extends SimpleValueFragment {

}
