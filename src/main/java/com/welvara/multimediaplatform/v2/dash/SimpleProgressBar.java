/*
 * Circular gauge that draws only faint concentric circles. onMeasure insets the inherited circle
 * bounds by an eighth of their height and widens the background stroke by a quarter.
 * onDrawInternal draws the rings at half alpha in light gray, centred at half the measured height.
 */
package com.welvara.multimediaplatform.v2.dash;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;

import com.welvara.multimediaplatform.R;
import com.welvara.multimediaplatform.v2.CircularProgressBar;

public class SimpleProgressBar extends CircularProgressBar
{

    private final RectF mProgressCircleBounds = new RectF();

    public SimpleProgressBar( Context context )
    {
        super( context );
    }

    public SimpleProgressBar( Context context, AttributeSet attrs )
    {
        super( context, attrs );
    }

    public SimpleProgressBar( Context context, AttributeSet attrs, int defStyle )
    {
        super( context, attrs, defStyle );
    }

    protected void onMeasure( int widthMeasureSpec, int heightMeasureSpec )
    {
        super.onMeasure( widthMeasureSpec, heightMeasureSpec );

        float height = mCircleBounds.bottom;
        // For example, a height of 200 gives 50, so the bounds are inset 25 and the background
        // stroke grows by 50.
        int maxDimen = ( int ) ( height / 4f );

        float maxDimenF = ( float ) maxDimen;
        float halfDimen = maxDimen / 2;
        mCircleBounds.set( halfDimen
        		         , halfDimen
        		         , height - halfDimen
        		         , height - halfDimen );

        mBackgroundColorPaint.setStrokeWidth( mStrokeWidth + maxDimenF );

        mProgressCircleBounds.set( mStrokeWidth / 2
                                 , mStrokeWidth / 2
                                 , height - mStrokeWidth / 2
                                 , height - mStrokeWidth / 2 );
    }

    protected void onDrawInternal( Canvas canvas )
    {
        int drawCircleDimen = getMeasuredHeight() / 2;

        Paint p = new Paint();
        p.setColor( getResources().getColor( R.color.light_gray ) );
        p.setStyle( Paint.Style.STROKE );
        p.setStrokeWidth( mStrokeWidth );
        p.setAlpha( 128 );

        // With a half-height of 120, shift is 20 and circles are drawn at radii 40, 60, 80 and
        // 100; 120 itself is excluded. A half-height under 6 gives a shift of 0, and the shift > 0
        // check then stops the loop before it draws anything.
        int shift = drawCircleDimen / 6;

        for ( int i = shift * 2; shift > 0 && i < drawCircleDimen; i += shift ) {
            canvas.drawCircle( drawCircleDimen, drawCircleDimen, i, p );
        }
    }
}
