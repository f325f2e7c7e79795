/*
 * Measures the list with an almost unbounded height so every row is laid out at full height
 * instead of scrolling, then writes that height into its layout params.
 */
package com.welvara.multimediaplatform.v2.guzzi.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ListView;

public class NonScrollListView extends ListView {

	public NonScrollListView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public NonScrollListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public NonScrollListView(Context context) {
		super(context);
	}

	@Override
	public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// Largest size a measure spec can hold, so the list shows all of its rows
		int expandSpec = View.MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE >> 2, MeasureSpec.AT_MOST);
		super.onMeasure(widthMeasureSpec, expandSpec);
		// Later measure passes by the parent then use this full height.
		getLayoutParams().height = getMeasuredHeight();

	}

}
