/*
 * Circular eco gauge drawn on top of CircularProgressBar. onMeasure derives every bound from the
 * larger measured side: five concentric rings, a progress arc, outer and inner 270° arcs, and two
 * slanted end segments. onDrawInternal paints them in that order, then adds 13 tick marks. init
 * adds a gray ring paint that must exist before drawing. The progress arc starts at 135° and
 * sweeps up to 270° clockwise, so it ends at 45°, where the second segment sits.
 */
package com.welvara.multimediaplatform.v2.dash;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;

import com.welvara.multimediaplatform.R;
import com.welvara.multimediaplatform.v2.CircularProgressBar;

public class EcoRideProgressBar extends CircularProgressBar
{

    private final RectF mOuterCircleBounds = new RectF();
    private final RectF mInnerCircleBounds = new RectF();
    private final RectF mProgressCircleBounds = new RectF();
    private float[] segment1Coords = new float[4];
    private float[] segment2Coords = new float[4];
    protected Paint mCirclesColorPaint;



    private final RectF[] mCirclesBounds = new RectF[] { new RectF(), new RectF(), new RectF(), new RectF(), new RectF() };

    public EcoRideProgressBar( Context context )
    {
        super( context );
    }

    public EcoRideProgressBar( Context context, AttributeSet attrs )
    {
        super( context, attrs );
    }

    public EcoRideProgressBar( Context context, AttributeSet attrs, int defStyle )
    {
        super( context, attrs, defStyle );
    }

    /**
     * This adds a gray stroke paint for the rings, matching the background paint's anti-aliasing
     * and the inherited stroke width. It also gives the background paint round caps.
     */
    @Override
    public void init( AttributeSet attrs, int defStyle )
    {
        super.init( attrs, defStyle );

        mCirclesColorPaint = new Paint();
        mCirclesColorPaint.setColor( getResources().getColor( R.color.light_gray ) );
        mCirclesColorPaint.setAntiAlias( mBackgroundColorPaint.isAntiAlias() );
        mCirclesColorPaint.setStyle( Paint.Style.STROKE );
        mCirclesColorPaint.setStrokeWidth( mStrokeWidth );
        mCirclesColorPaint.setStrokeCap( Paint.Cap.ROUND );

        mBackgroundColorPaint.setStrokeCap( Paint.Cap.ROUND );
    }

    protected void onMeasure( int widthMeasureSpec, int heightMeasureSpec )
    {
        super.onMeasure( widthMeasureSpec, heightMeasureSpec );
        // min actually holds the larger measured side, so all bounds are squares of that size.
        // shift is a fourteenth of it, for example 280 px gives a shift of 20.
        int min = Math.max( getMeasuredHeight(), getMeasuredWidth() );
        int shift = min / 14;
        // The inner arc is inset by half a stroke plus one shift; with a stroke of 8 and a shift
        // of 20 that is 24 px.
        int radiusShift = mStrokeWidth / 2 + shift;

        mCircleBounds.set( mStrokeWidth / 2
        		         , mStrokeWidth / 2
        		         , min - mStrokeWidth / 2
        		         , min - mStrokeWidth / 2 );

        mOuterCircleBounds.set( mStrokeWidth * 1.5f
                , mStrokeWidth * 1.5f
                , min - mStrokeWidth * 1.5f
                , min - mStrokeWidth * 1.5f );

        mInnerCircleBounds.set( radiusShift
        		              , radiusShift
        		              , min - radiusShift
                              , min - radiusShift );

        { // calculate bounds for inner circles
            int i = 0;
            for ( RectF r : mCirclesBounds ) {
                i++;
                // i runs from 1 to 5, so the rings are inset by 2 to 6 shifts. With a shift of 20
                // on 280 px, the innermost ring is inset 120 px and is 40 px wide.
                int diff = shift * ( i + 1 );
                r.set( diff
                		, diff
                		, min - diff
                		, min - diff );
            }
        }

        // The progress stroke is one shift wide and its bounds are inset by half a shift, so the
        // stroke's outer edge meets the square's edge.
        mProgressColorPaint.setStrokeWidth( shift );

        int progressShift = shift / 2;
        mProgressCircleBounds.set( progressShift
                , progressShift
                , min - progressShift
                , min - progressShift );

        // m is the centre and r the radius, both from integer division, so an odd min loses half a
        // pixel. coef is cos 45°.
        float m = min / 2;
        float r = min / 2;
        float coef = ( ( float ) Math.sqrt( 2 ) ) / 2f;
        // Segment 1 lies on the 135° ray, lower left because y grows downward. It runs from near
        // the outer edge, pulled in by one stroke width on each axis, to the radius reduced by one
        // shift.
        segment1Coords[0] = m - r * coef + mStrokeWidth;
        segment1Coords[1] = ( m + r * coef - mStrokeWidth );
        segment1Coords[2] = ( m - ( r - shift ) * coef );
        segment1Coords[3] = ( m + ( r - shift ) * coef );

        // second segment mirrors the first one horizontally
        segment2Coords[0] = ( m * 2f - segment1Coords[0] );
        segment2Coords[1] = segment1Coords[1];
        segment2Coords[2] = ( m * 2f - segment1Coords[2] );
        segment2Coords[3] = segment1Coords[3];
    }

    protected void onDrawInternal( Canvas canvas )
    {
        RectF oval = mCircleBounds;
        // total progress
        int progress = getProgress();

        // Progress maps onto 270°. With EcoRideFragment's maximum of 2000, a progress of 1000
        // sweeps 135°, and a maximum of 0 sweeps nothing.
        float progressSweep = getMax() > 0 ? ( ( float ) progress / getMax() * 270f ): 0f;

        // Each ring is drawn at half alpha. After the loop, oval is the last and smallest ring.
        for ( RectF r : mCirclesBounds ) {
            oval = r;
            mCirclesColorPaint.setAlpha( 128 );
            canvas.drawArc( oval, 0f, 360f, false, mCirclesColorPaint );
        }

        // The innermost ring is drawn again at full opacity so it stands out from the faded ones.
        mCirclesColorPaint.setAlpha( 255 );
        canvas.drawArc( oval, 0f, 360f, false, mCirclesColorPaint );

        // draw progress bar
        canvas.drawArc( mProgressCircleBounds
                , 135f
                , progressSweep
                , mFillSegment
                , mProgressColorPaint );

        // draw two segments
        canvas.drawArc( mOuterCircleBounds, 135f, 270f, false, mBackgroundColorPaint );
        // The outer and inner 270° arcs, joined at their ends by the two segments, outline the
        // band the progress sweeps through.
        canvas.drawArc( mInnerCircleBounds, 135f, 270f, false, mBackgroundColorPaint );

        canvas.drawLine( segment1Coords[0]
                , segment1Coords[1]
                , segment1Coords[2]
                , segment1Coords[3]
                , mBackgroundColorPaint );
        canvas.drawLine( segment2Coords[0]
                , segment2Coords[1]
                , segment2Coords[2]
                , segment2Coords[3]
                , mBackgroundColorPaint );

        canvas.drawArc( mCircleBounds, 135f, 270f, false, mCirclesColorPaint );

        // calibratura
        Paint p = new Paint();
        p.setColor( Color.parseColor("#87807E") );

        // The tick radius uses half the measured width, not min. Each tick runs inward from r to r
        // − r/10, using integer division.
        int r = (getMeasuredWidth()/2);

        boolean toggle = false;
        // i takes 13 values from 135° to 405° (the loop bound is 410) in 22.5° steps, matching the
        // arc's ends. Thickness alternates starting thick, so 7 ticks are thick, including both
        // end ticks.
        for (double i = 135; i <= 410; i+=22.5) {

            // draw line from inner circle to outer circle
            // [ x2 = x1 + cos(i) * radius, y2 = y1 + sin(i) * radius ]

            float x2 = (float) (r + Math.cos(Math.toRadians(i)) * r);
            float y2 = (float) (r + Math.sin(Math.toRadians(i)) * r);
            float x3 = (float) (r + Math.cos(Math.toRadians(i)) * (r-r/10));
            float y3 = (float) (r + Math.sin(Math.toRadians(i)) * (r-r/10));

            if (!toggle){
                p.setStrokeWidth( getResources().getDimension( R.dimen.progress_stroke_double ) );
                toggle = true;
            }else{
                p.setStrokeWidth( getResources().getDimension( R.dimen.progress_stroke ) );
                toggle = false;
            }
            canvas.drawLine(x2, y2, x3, y3, p);
        }
    }

    public int getInnerWidth()
    {
        // This is the width minus 1.1 progress strokes; with a width of 280 and a shift of 20 it
        // is 258.
        return ( int ) ( getWidth() - mProgressColorPaint.getStrokeWidth() * 1.1f );
    }

}
