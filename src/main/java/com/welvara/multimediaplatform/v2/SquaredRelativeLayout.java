package com.welvara.multimediaplatform.v2;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

/**
 * Passes one measure spec for both width and height, so both get the same constraint.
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
		int size = Math.min(widthMeasureSpec, heightMeasureSpec);
		super.onMeasure(size, size);
	}
}
