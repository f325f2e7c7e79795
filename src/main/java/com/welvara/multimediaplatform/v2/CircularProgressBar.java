/*
 * Base for circular progress views. init reads colors, texts, stroke width and the shadow and fill
 * flags from the CircularProgressBar styleable, falls back to color resources, and prepares four
 * paints. onMeasure forces a square of the smaller side and insets the circle bounds by half the
 * stroke width. Subclasses draw in onDrawInternal, which onDraw calls before ProgressBar's own
 * drawing. Setters invalidate so every change repaints, and animateProgressTo moves the progress
 * with an ObjectAnimator, reporting start, each integer step and the finish to an optional
 * listener.
 */
package com.welvara.multimediaplatform.v2;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.LinearInterpolator;
import android.widget.ProgressBar;

import com.welvara.multimediaplatform.R;

public abstract class CircularProgressBar extends ProgressBar {

    protected static final String TAG = "CircularProgressBar";
    protected static final int STROKE_WIDTH = 1;
    /**
     * Static and not final, so a change affects every later animation of every instance.
     */
    public static long ANIMATION_DURATION = 200L;

    protected String mTitle = "";
    protected String mSubTitle = "";
    protected int mStrokeWidth = STROKE_WIDTH;

    protected final RectF mCircleBounds = new RectF();
    public final Paint mProgressColorPaint = new Paint();
    protected final Paint mBackgroundColorPaint = new Paint();
    protected final Paint mTitlePaint = new Paint();
    protected final Paint mSubtitlePaint = new Paint();

    /**
     * The shadow flag defaults to on; mFillSegment switches the progress paint to FILL_AND_STROKE.
     */
    protected boolean mHasShadow = true, mFillSegment = false;
    protected int mShadowColor = Color.BLACK;

    public CircularProgressBar(Context context) {
        super(context);
        this.init(null, 0);
    }

    public CircularProgressBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.init(attrs, 0);
    }

    public CircularProgressBar(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.init(attrs, defStyle);
    }

    @SuppressLint("NewApi")
    public void init(AttributeSet attrs, int defStyle) {
        // In the layout editor only a green background is set and the paints keep their defaults.
        if (this.isInEditMode()) {
            this.setBackgroundColor(Color.GREEN);
        } else {
            // From API 11 on, this view draws in a software layer.
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB)
                this.setLayerType(View.LAYER_TYPE_SOFTWARE, null);

            // Attributes are read by numeric index into the styleable array: 0 background color, 1
            // subtitle, 2 title, 3 fill, 4 shadow, 5 progress color, 6 stroke width, 7 subtitle
            // color, 8 title color, so these must match the declared order.
            final TypedArray attributes = getContext().obtainStyledAttributes(attrs, R.styleable.CircularProgressBar, defStyle, 0);
            final Resources res = getResources();

            this.mHasShadow = attributes.getBoolean(4, true);
            this.mFillSegment = attributes.getBoolean(3, false);

            // Récupérer les couleurs ou valeurs par défaut
            String progressColor = attributes.getString(5);
            // Given colors go through Color.parseColor, so a value such as "#FF0000" works and an
            // unparsable string throws IllegalArgumentException.
            if (progressColor == null)
                this.mProgressColorPaint.setColor(res.getColor(R.color.circular_progress_default_progress));
            else
                this.mProgressColorPaint.setColor(Color.parseColor(progressColor));

            String backgroundColor = attributes.getString(0);
            if (backgroundColor == null)
                this.mBackgroundColorPaint.setColor(res.getColor(R.color.circular_progress_default_background));
            else
                this.mBackgroundColorPaint.setColor(Color.parseColor(backgroundColor));

            // The variable text first holds the title color and is reused below for the title
            // itself.
            String text = attributes.getString(8);
            if (text == null)
                this.mTitlePaint.setColor(res.getColor(R.color.circular_progress_default_title));
            else
                this.mTitlePaint.setColor(Color.parseColor(text));

            String subText = attributes.getString(7);
            if (subText == null)
                this.mSubtitlePaint.setColor(res.getColor(R.color.circular_progress_default_subtitle));
            else
                this.mSubtitlePaint.setColor(Color.parseColor(subText));

            // Set title
            text = attributes.getString(2);
            if (text != null)
                this.mTitle = text;

            // Set sub-title
            text = attributes.getString(1);
            if (text != null)
                this.mSubTitle = text;

            // Récupérer les autres propriétés
            this.mStrokeWidth = attributes.getDimensionPixelSize( 6, STROKE_WIDTH );

            // Liberer les attributs
            attributes.recycle();

            this.mProgressColorPaint.setAntiAlias(true);
            this.mProgressColorPaint.setStyle(this.mFillSegment ? Paint.Style.FILL_AND_STROKE : Paint.Style.STROKE);
            // The progress and background strokes use the same width, so the arcs line up inside
            // the same bounds.
            this.mProgressColorPaint.setStrokeWidth(this.mStrokeWidth);

            this.mBackgroundColorPaint.setAntiAlias(true);
            this.mBackgroundColorPaint.setStyle(Paint.Style.STROKE);
            this.mBackgroundColorPaint.setStrokeWidth(this.mStrokeWidth);

            // Text sizes 60 and 20 are raw pixels and do not scale with screen density.
            this.mTitlePaint.setTextSize( 60 );
            this.mTitlePaint.setStyle(Paint.Style.FILL);
            this.mTitlePaint.setAntiAlias(true);
            this.mTitlePaint.setTypeface(Typeface.create("Roboto-Thin", Typeface.NORMAL));

            // Title with shadow
            this.mTitlePaint.setShadowLayer( 0.1f, 0, 1.0f, Color.GRAY );

            this.mSubtitlePaint.setTextSize( 20 );
            this.mSubtitlePaint.setStyle(Paint.Style.FILL);
            this.mSubtitlePaint.setAntiAlias(true);
            this.mSubtitlePaint.setTypeface(Typeface.create("Roboto-Thin", Typeface.BOLD));
        }
    }

    @Override
    protected final synchronized void onDraw(Canvas canvas) {
        this.onDrawInternal(canvas);

        super.onDraw(canvas);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Calculate the width
        int height = getDefaultSize(this.getSuggestedMinimumHeight(), heightMeasureSpec);
        int width = getDefaultSize(this.getSuggestedMinimumWidth(), widthMeasureSpec);
        // Example: width 300 and height 200 give a 200 by 200 view; with stroke 10 the bounds run
        // from 5,5 to 195,195, so the stroke stays inside the view.
        int minSize = Math.min(width, height);

        // Make the graph be within bounds
        setMeasuredDimension(minSize, minSize);

        // Update RectF bounds
        this.mCircleBounds.set(this.mStrokeWidth /2, this.mStrokeWidth /2,
                minSize - this.mStrokeWidth /2, minSize - this.mStrokeWidth /2);
    }

    @Override
    public synchronized void setProgress(int progress) {
        super.setProgress(progress);
        // ProgressBar alone would not redraw the custom arc, so every change is forced to repaint.
        this.invalidate();
    }

    public void animateProgressTo(int startProgress, final int endProgress, final ProgressAnimationListener listener) {
        // A start of 0 is not applied, so the bar keeps its current value until the first
        // animation update changes it.
        if (startProgress != 0) {
            this.setProgress(startProgress);
        }

        // ObjectAnimator looks up a setter named setAnimateProgress(float) on this view and feeds
        // it each value from start to end over ANIMATION_DURATION.
        final ObjectAnimator progressAnimator = ObjectAnimator.ofFloat(this, "animateProgress", startProgress, endProgress);
        progressAnimator.setDuration(ANIMATION_DURATION);
        progressAnimator.setInterpolator(new LinearInterpolator());

        progressAnimator.addListener( new Animator.AnimatorListener() {

            @Override
            public void onAnimationStart(Animator arg0) {
                if (listener != null)
                    listener.onAnimationStart();
            }

            @Override
            public void onAnimationRepeat(Animator arg0) { }

            @Override
            public void onAnimationEnd(Animator animation) {
                // Sets the exact end value, since the last truncated update can fall short of it.
                setProgress(endProgress);
                if (listener != null)
                    listener.onAnimationFinish();
            }

            @Override
            public void onAnimationCancel(Animator arg0) { }
        });

        progressAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {

            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                float currentFloatVal = (Float) animation.getAnimatedValue();
                // The value is truncated: 37.8 becomes 37, so the listener hears each integer only
                // once, when it first differs from the current progress.
                int currentIntVal = (int) currentFloatVal;

                if (currentIntVal != getProgress()) {
                    setProgress(currentIntVal);
                    if (listener != null)
                        listener.onAnimationProgress(currentIntVal);
                }
            }
        });

        progressAnimator.start();
    }

    /**
     * Subclasses draw the circle, arc and texts here using mCircleBounds and the prepared paints.
     */
    protected abstract void onDrawInternal(Canvas canvas);

    public synchronized void setTitle( String title ) {
        this.mTitle = title;
        this.invalidate();
    }

    public synchronized void setSubTitle( String subTitle ) {
        this.mSubTitle = subTitle;
        this.invalidate();
    }

    public synchronized void setSubTitleColor( int color ) {
        this.mSubtitlePaint.setColor(color);
        this.invalidate();
    }

    public synchronized void setTitleColor( int color ) {
        this.mTitlePaint.setColor(color);
        this.invalidate();
    }

    public synchronized void setHasShadow( boolean hasShadow ) {
        this.mHasShadow = hasShadow;
        this.invalidate();
    }

    public synchronized void setShadow( int color ) {
        this.mShadowColor = color;
        this.invalidate();
    }

    public String getTitle() { return this.mTitle; }

    public boolean getHasShadow() { return this.mHasShadow; }

    /**
     * Optional callbacks for animateProgressTo; a null listener is ignored at every call.
     */
    public interface ProgressAnimationListener {
        void onAnimationStart();
        void onAnimationProgress(int progress);
        void onAnimationFinish();
    }

}
