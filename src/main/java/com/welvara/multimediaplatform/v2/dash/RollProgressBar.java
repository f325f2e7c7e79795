/*
 * Half-circle roll gauge on top of CircularProgressBar. onMeasure shrinks the inherited circle
 * bounds and thickens the background stroke, and keeps separate bounds for the progress arc.
 * onDrawInternal picks a color from GblPref.RollGravity relative to rollLimit, then draws a faded
 * upper-half background. Over it go a progress arc from the top, shaded by a radial gradient
 * ending in that color, and nine alternating tick marks across the upper half.
 */
package com.welvara.multimediaplatform.v2.dash;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RadialGradient;
import android.graphics.RectF;
import android.graphics.Shader;
import android.util.AttributeSet;

import com.welvara.multimediaplatform.GblPref;
import com.welvara.multimediaplatform.R;
import com.welvara.multimediaplatform.v2.CircularProgressBar;

public class RollProgressBar extends CircularProgressBar {

    private final RectF mProgressCircleBounds = new RectF();
    private double rollLimit = GblPref.GRAVI;
    private int color;


    public RollProgressBar(Context context) {
        super(context);
    }

    public RollProgressBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public RollProgressBar(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        // height is the bottom edge the superclass measured. A quarter of it sets the extra band
        // width; for example 200 gives 50, and the circle is inset 25.
        float height = mCircleBounds.bottom;
        int maxDimen = (int) (height / 4f);

        float maxDimenF = ( float ) maxDimen;
        float halfDimen = maxDimen / 2;
        mCircleBounds.set( halfDimen, halfDimen, height - halfDimen, height - halfDimen );
        mBackgroundColorPaint.setStrokeWidth(mStrokeWidth + maxDimenF);

        mProgressCircleBounds.set( mStrokeWidth / 2
                , mStrokeWidth / 2
                , height - mStrokeWidth / 2
                , height - mStrokeWidth / 2 );
    }

    protected void onDrawInternal(Canvas canvas) {

        Double gravity = GblPref.RollGravity;

        // The color is only recomputed while rollLimit is below 40. Otherwise the previous value
        // is kept, initially 0, which is fully transparent.
        if (rollLimit < 40){
            // rollStepper is 75% of the limit. With a limit of 20: stepper 15, col = 100/5 = 20. A
            // roll of 17 gives acc 2 and gradient input 40; 20 or more turns red, and 15 or less
            // stays near white.
            double rollStepper = rollLimit*75/100;
            double col = 100 / (rollLimit - rollStepper);
            double acc = Math.abs(Math.round( gravity )) - rollStepper;
            if (Math.abs(gravity.intValue()) >= rollLimit){
                //OVERTURN
                color = Color.parseColor("#FF0000");
            }else {
                if (Math.abs(gravity.intValue()) > rollStepper) {
                    double coll = col * acc;
                    color = setGradient(coll);
                } else {
                    color = Color.parseColor("#F5F5F5");
                }
            }
        }

        int drawCircleDimen = getMeasuredHeight() / 2;
        // With RollFragment's maximum of 2000, a progress of 1000 gives a sweep of 90.
        float progressSweep = ((float) getProgress() / getMax()) * 180;

        mBackgroundColorPaint.setAlpha( 75 );
        canvas.drawArc(mCircleBounds, 180, 180, false, mBackgroundColorPaint);

        // The gradient is centred on the view with a radius of half its height. It shades from a
        // fixed color at the centre to the chosen color at the rim.
        RadialGradient radialGradient = new RadialGradient( drawCircleDimen
                                                          , drawCircleDimen
                                                          , drawCircleDimen
                                                          , Color.parseColor("#665750")
                                                          , color
                                                          , Shader.TileMode.CLAMP );
        // The arc starts at 270°, straight up, and sweeps progressSweep − 90. The midpoint draws
        // nothing, the maximum sweeps +90° to the right and 0 sweeps −90° to the left.
        mProgressColorPaint.setShader( radialGradient );

        // draw progress bar
        canvas.drawArc( mProgressCircleBounds, 270, progressSweep-90, mFillSegment, mProgressColorPaint );

        // calibratura
        Paint p = new Paint();
        p.setColor( Color.parseColor("#87807E") );

        // The ticks run from radius r inward to r − r/6, using integer division. They are centred
        // at half the height.
        int r = (getMeasuredHeight()/2);

        boolean toggle = false;
        // i takes 9 values from 180° to 360°, the upper half. Thickness alternates starting thick,
        // so both end ticks are thick.
        for (double i = 180; i <= 360; i+=22.5) {

            // draw line from inner circle to outer circle
            // [ x2 = x1 + cos(i) * radius, y2 = y1 + sin(i) * radius ]

            float x2 = (float) (r + Math.cos(Math.toRadians(i)) * r);
            float y2 = (float) (r + Math.sin(Math.toRadians(i)) * r);
            float x3 = (float) (r + Math.cos(Math.toRadians(i)) * (r-r/6));
            float y3 = (float) (r + Math.sin(Math.toRadians(i)) * (r-r/6));

            if (!toggle){
                p.setStrokeWidth( getResources().getDimension( R.dimen.progress_stroke_double ) );
                toggle = true;
            }else{
                p.setStrokeWidth( getResources().getDimension( R.dimen.progress_stroke ) );
                toggle = false;
            }
            canvas.drawLine( x2, y2, x3, y3, p );
        }

    }

    /**
     * Red stays 255, and green and blue each drop by 2 per unit from 200. For example, 0 gives
     * (255, 200, 200) and 40 gives (255, 120, 120).
     */
    public int setGradient(double gry){
        double red = 255;
        double green = 245 -(gry *2)-45;
        double blue = 245 -(gry *2)-45;
        // Multiplying by 0.0 leaves red at 255 for any input.
        red = (int) ( red - 0.0 * gry );
        return Color.rgb((int)Math.round(red), (int)Math.round(green),(int)Math.round(blue));
    }

}
