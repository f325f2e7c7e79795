/*
 * Subclass of SimpleValueFragment with no members; it inherits all behaviour.
 */
package com.welvara.multimediaplatform.v2.dash;

import android.annotation.SuppressLint;

@SuppressLint("ValidFragment")
public class BatteryFragment extends SimpleValueFragment {


}
