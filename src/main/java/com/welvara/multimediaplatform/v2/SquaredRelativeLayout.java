package com.welvara.multimediaplatform.v2;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

/**
 * Passes one measure spec, the smaller side's, for both width and height, so both get the same
 * constraint.
 */
public class SquaredRelativeLayout extends RelativeLayout {
	
	
	public SquaredRelativeLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	public SquaredRelativeLayout(Context context) {
		super(context);
	}
	
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// The spec with the smaller size wins; a height with no bound (a scrolling parent) never does.
		int size = MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.UNSPECIFIED
				|| MeasureSpec.getSize(widthMeasureSpec) < MeasureSpec.getSize(heightMeasureSpec)
				? widthMeasureSpec : heightMeasureSpec;
		super.onMeasure(size, size);
	}
}
