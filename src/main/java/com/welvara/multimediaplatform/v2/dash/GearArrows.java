/*
 * View that fills a white equilateral-style triangle. The triangle points up when the view's tag
 * is "up" and down for any other tag, including null. onMeasure stores the spec sizes, and onDraw
 * builds the triangle from them: the base spans the full width on one edge and the apex lies √3/2
 * of the width away.
 */
package com.welvara.multimediaplatform.v2.dash;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;

public class GearArrows extends View {

    private int parentWidth;
    private int parentHeight;
    private String tag;

    public GearArrows( Context context, AttributeSet attrs, int defStyle ) {
        super( context, attrs, defStyle );
    }

    public GearArrows( Context context, AttributeSet attrs ) {
        super( context, attrs );
    }

    public GearArrows( Context context ) {
        super( context );
    }

    @Override
    protected void onMeasure( int widthMeasureSpec, int heightMeasureSpec ) {

        // These spec sizes are taken as they are, whatever their mode, and onDraw sizes the
        // triangle from them.
        parentWidth = MeasureSpec.getSize( widthMeasureSpec );
        parentHeight = MeasureSpec.getSize( heightMeasureSpec );
        this.setMeasuredDimension( parentWidth, parentHeight );

        super.onMeasure( widthMeasureSpec, heightMeasureSpec );
    }

    @Override
    protected void onDraw( Canvas canvas ) {

        // The tag is read on every draw, so changing it and invalidating the view flips the arrow.
        tag = (String) getTag();
        Log.d( "TAG", "Tag: "+tag );

        super.onDraw( canvas );
        Paint paint = new Paint();
        paint.setColor( Color.WHITE );
        paint.setStyle( Paint.Style.FILL_AND_STROKE );

        Path path = new Path();
        path.setFillType( Path.FillType.EVEN_ODD );

        Point a, b, c;

        if ( "up".equals( tag ) ) {
            a = new Point(  0
                          , parentHeight );

            b = new Point(  parentWidth
                          , parentHeight );

            // The apex offset is sqrt(w² − (w/2)²), using integer w/2. For a width of 40 that is
            // sqrt(1600 − 400) ≈ 34.64, truncated to 34 px above the bottom edge.
            c = new Point(  parentWidth / 2
                          , ( int ) ( parentHeight -
                                      Math.sqrt( Math.pow( parentWidth, 2 ) - Math.pow( parentWidth / 2, 2 ) ) ) );


            // Only this branch calls moveTo explicitly.
            path.moveTo( a.x, a.y );
        } else {

            // A new Path starts at the origin, which is point a, so the down branch traces from
            // the same place without moveTo.
            a = new Point(  0, 0);

            b = new Point(  parentWidth / 2
            		          , ( int ) ( Math.sqrt( Math.pow( parentWidth, 2 ) - Math.pow( parentWidth / 2, 2 ) ) ) );

            c = new Point(  parentWidth, 0 );
        }

        // Both branches trace from a to c to b and back to a. close() ends the contour so the fill
        // covers the triangle.
        path.lineTo( c.x, c.y );
        path.lineTo( b.x, b.y );
        path.lineTo( a.x, a.y );


        path.close();

        canvas.drawPath( path, paint );

    }
}
