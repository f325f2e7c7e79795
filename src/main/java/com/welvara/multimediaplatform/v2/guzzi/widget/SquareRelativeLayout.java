package com.welvara.multimediaplatform.v2.guzzi.widget;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

/**
 * Hands the same measure spec, the smaller side's, to RelativeLayout for both width and height.
 */
public class SquareRelativeLayout extends RelativeLayout {

	
	public SquareRelativeLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public SquareRelativeLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public SquareRelativeLayout(Context context) {
		super(context);
	}
	
	/**
	 * defStyleRes is not passed on; the three-argument super constructor is used.
	 */
	@SuppressLint("NewApi")
	public SquareRelativeLayout(Context context, AttributeSet attrs,
			int defStyleAttr, int defStyleRes) {
		super(context, attrs, defStyleAttr);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

		// The spec with the smaller size wins; a height with no bound (a scrolling parent) never does.
		int minSize = MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.UNSPECIFIED
				|| MeasureSpec.getSize(widthMeasureSpec) < MeasureSpec.getSize(heightMeasureSpec)
				? widthMeasureSpec : heightMeasureSpec;
		
		super.onMeasure(minSize, minSize);
	}
}
