/*
 * Draws an eco-ride gauge on the base square: five concentric light rings, a thick progress arc
 * sweeping up to 270 degrees clockwise from the lower left, and an outline of two arcs whose ends
 * are joined by two short lines. onMeasure computes all geometry from the view size and
 * onDrawInternal only paints it.
 */
package com.welvara.multimediaplatform.v2.guzzi.widget;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;

import com.welvara.multimediaplatform.R;

public class EcoRideProgressBar extends CircularProgressBar {
	
	private final RectF mOuterCircleBounds = new RectF(); 
	private final RectF mInnerCircleBounds = new RectF();
	private final RectF mProgressCircleBounds = new RectF();
	private float[] segment1Coords = new float[4];
	private float[] segment2Coords = new float[4];
	private final RectF[] mCirclesBounds = new RectF[]{ new RectF(), new RectF(), new RectF(), new RectF(), new RectF()};
	/**
	 * Set in init during the superclass constructor; it has no field initializer, so that value is
	 * not overwritten afterwards.
	 */
	protected Paint mCirclesColorPaint;
	
	public EcoRideProgressBar(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public EcoRideProgressBar(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public EcoRideProgressBar(Context context) {
		super(context);
	}
	
	@SuppressLint("NewApi")
	public EcoRideProgressBar(Context context, AttributeSet attrs,
			int defStyleAttr, int defStyleRes) {
		super(context, attrs, defStyleAttr, defStyleRes);
	}

	@Override
	public void init(AttributeSet attrs, int defStyle) {
		super.init(attrs, defStyle);
		mCirclesColorPaint = new Paint();
		mCirclesColorPaint.setColor(getResources().getColor(R.color.light_gray));
		mCirclesColorPaint.setAntiAlias(mBackgroundColorPaint.isAntiAlias());
		mCirclesColorPaint.setStyle(Paint.Style.STROKE);
		mCirclesColorPaint.setStrokeWidth(mStrokeWidth);
		mCirclesColorPaint.setStrokeCap(Paint.Cap.ROUND);
		mBackgroundColorPaint.setStrokeCap(Paint.Cap.ROUND);
	}

	
	
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		
		// After super.onMeasure both sides are equal, so this is the square's side.
		int size = Math.max(getMeasuredHeight(), getMeasuredWidth());
		
		// One fourteenth of the side: for size 280 and stroke 4, radius is 20 and halfRadius 22,
		// so the outer arc spans 6 to 274 and the inner arc 22 to 258.
		int radius = size/14;
		int halfRadius = radius + mStrokeWidth/2;
	
		mCircleBounds.set(
				mStrokeWidth/2,
				mStrokeWidth/2,
				size - mStrokeWidth/2,
				size - mStrokeWidth/2);
		
		mOuterCircleBounds.set(
			mStrokeWidth*1.5f,
			mStrokeWidth*1.5f,
			size - mStrokeWidth*1.5f,
			size - mStrokeWidth*1.5f);
			
		mInnerCircleBounds.set(
			halfRadius,
			halfRadius,
			size - halfRadius,
			size - halfRadius);
		
		// The rings are inset by 2 to 6 radii, for size 280 at 40, 60, 80, 100 and 120 pixels.
		int counter = 2;
		for (RectF circleBounds : mCirclesBounds) {
			circleBounds.set(
					radius * counter,
					radius * counter,
					size - radius * counter,
					size - radius * counter);
			counter++;
		}
		
		// The progress stroke is one radius thick and centred half a radius in, so it fills the
		// band from the edge inward by one radius.
		mProgressColorPaint.setStrokeWidth(radius);
		int halfCircleWidth = radius/2;
		mProgressCircleBounds.set(
				halfCircleWidth,
				halfCircleWidth,
				size - halfCircleWidth,
				size - halfCircleWidth);
		
				// size/2 is integer division, so an odd side drops a half pixel. Each line runs
				// along the arc's open end from the outer edge toward the inner arc; for size 280
				// and stroke 4, segment 1 goes from about (45, 235) to (55, 225) and segment 2
				// mirrors it across the vertical centre.
				float halfSize = size/2;
				float sqrt2 = (float)Math.sqrt(2)/2;
				segment1Coords[0] = halfSize - halfSize*sqrt2 + mStrokeWidth;
				segment1Coords[1] = halfSize + halfSize*sqrt2 - mStrokeWidth;
				segment1Coords[2] = halfSize - (halfSize-radius)*sqrt2;
				segment1Coords[3] = halfSize + (halfSize-radius)*sqrt2;
				
				segment2Coords[0] = 2*halfSize - segment1Coords[0];
				segment2Coords[1] = segment1Coords[1];
				segment2Coords[2] = 2*halfSize - segment1Coords[2];
				segment2Coords[3] = segment1Coords[3];
	}

	@Override
	protected void onDrawInternal(Canvas canvas) {
		int progress = getProgress();
		// 50 of 100 gives 135 degrees; a max of 0 gives no sweep.
		float progressAngle = (getMax()>0) ? (float)progress/getMax() * 270 : 0;
		for (RectF circleBounds : mCirclesBounds) {
			canvas.drawArc(circleBounds, 0f, 360f, false, mCirclesColorPaint);
		}
		
		// Drawn over the rings and under the outline.
		canvas.drawArc(mProgressCircleBounds, 135f, progressAngle, mFillSegment, mProgressColorPaint);
		
		canvas.drawArc(mOuterCircleBounds, 135f, 270f, false, mBackgroundColorPaint);
		canvas.drawArc(mInnerCircleBounds, 135f, 270f, false, mBackgroundColorPaint);
		
		canvas.drawLine(segment1Coords[0], segment1Coords[1], segment1Coords[2], segment1Coords[3], mBackgroundColorPaint);
		canvas.drawLine(segment2Coords[0], segment2Coords[1], segment2Coords[2], segment2Coords[3], mBackgroundColorPaint);
		
	
		canvas.drawArc(mCircleBounds, 135f, 270f, false, mCirclesColorPaint);	
		
	}
	
	public int getInnerWidth() {
		// Before the first measure the progress stroke is still the attribute width; after it,
		// width 280 with radius 20 gives 258.
		return (int) (getWidth() - mProgressColorPaint.getStrokeWidth()*1.1f);
	}

}
