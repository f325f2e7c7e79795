/*
 * Base for round progress views: it reads colours, texts, shadow and stroke settings from XML
 * attributes into shared Paint objects and fields, sizes the view to a square, and leaves all arc
 * drawing to onDrawInternal in subclasses. Setters for progress, titles and colours trigger a
 * redraw. animateProgressTo moves progress from a start to an end value over ANIMATION_DURATION
 * and reports start, each whole step and finish to an optional listener. Every constructor runs
 * init, so paints are set up before the first measure or draw.
 */
package com.welvara.multimediaplatform.v2.guzzi.widget;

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
import android.util.Log;
import android.view.View;
import android.view.animation.LinearInterpolator;
import android.widget.ProgressBar;

import com.welvara.multimediaplatform.R;

public abstract class CircularProgressBar extends ProgressBar{
	
	/**
	 * Static and not final, so changing it affects every instance's animations started afterwards.
	 */
	public static  long ANIMATION_DURATION = 200;
	
	protected static final int STROKE_WIDTH = 1;
	
	protected static final String TAG = "CircularProgressBar";
	
	/**
	 * Callbacks for animateProgressTo; onAnimationProgress gets each new whole progress value.
	 */
	public interface ProgressAnimationListener	{
		public void onAnimationStart();
		public void onAnimationFinish();
		public void onAnimationProgress(int progress);
	}
	
	protected String mTitle = "";
	protected String mSubTitle = "";
	
	
	/**
	 * Stroke width in pixels, given to the progress and background paints in init and used to
	 * inset the circle bounds.
	 */
	protected int mStrokeWidth = STROKE_WIDTH;
	protected final RectF mCircleBounds = new RectF();
	
	public final Paint mProgressColorPaint = new Paint();
	protected final Paint mBackgroundColorPaint = new Paint();
	protected final Paint mTitlePaint = new Paint();
	protected final Paint mSubtitlePaint = new Paint();
	
	protected boolean mHasShadow = true;
	protected boolean mFillSegment = false;
	
	protected int mShadowColor = Color.BLACK;
	
	public CircularProgressBar(Context context) {
		super(context);
		init(null, 0);
	}
	
	public CircularProgressBar(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(attrs, 0);
	}

	
	public CircularProgressBar(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(attrs, defStyle);	
	}
	
	@SuppressLint("NewApi")
	public CircularProgressBar(Context context, AttributeSet attrs,
			int defStyleAttr, int defStyleRes) {
		super(context, attrs, defStyleAttr);
		init(attrs, defStyleAttr);	
	}

	@SuppressLint("NewApi")
	public void init(AttributeSet attrs, int defStyle) {
		 Log.d(TAG, "SONO QUI ");
		 
		// In the layout editor only a green background is set and the paints stay unconfigured.
		if (isInEditMode())	{
			
			setBackgroundColor(Color.GREEN);

		} else {

			//Hardware Accelerated enabled only for API levels >= 11
			if(Build.VERSION.SDK_INT >= 11) {
				  //Turn off HW accelerated on this view
				setLayerType(View.LAYER_TYPE_SOFTWARE,null);
			}
			
			// Reads CircularProgressBar attributes, falling back to defStyle; every read must
			// happen before the array is recycled.
			final TypedArray a = getContext().obtainStyledAttributes(
					attrs, R.styleable.CircularProgressBar, defStyle, 0);
			
			Resources res = getResources();
			
			mHasShadow = a.getBoolean(R.styleable.CircularProgressBar_has_shadow, true);
			mFillSegment = a.getBoolean(R.styleable.CircularProgressBar_fill_segment, false);
			/**
			 * Initialize the colors
			 */
			final String colorProgress = a.getString(R.styleable.CircularProgressBar_progress_color);
			// Colours are given as strings; a missing one takes the resource default, while a
			// string parseColor cannot read throws IllegalArgumentException.
			if(colorProgress == null)
			{
				mProgressColorPaint.setColor(res.getColor(R.color.circular_progress_default_progress));
			}
			else
			{
				mProgressColorPaint.setColor(Color.parseColor(colorProgress));
			}
			
			final String colorBackground = a.getString(R.styleable.CircularProgressBar_background_color);
			if(colorBackground == null)
			{
				mBackgroundColorPaint.setColor(res.getColor(R.color.circular_progress_default_background));
			}
			else
			{
				mBackgroundColorPaint.setColor(Color.parseColor(colorBackground));
			}
			
			final String colorTitle = a.getString(R.styleable.CircularProgressBar_title_color);
			if(colorTitle == null)
			{
				mTitlePaint.setColor(res.getColor(R.color.circular_progress_default_title));
			}
			else
			{
				mTitlePaint.setColor(Color.parseColor(colorTitle));
			}
			
			final String colorSubTitle = a.getString(R.styleable.CircularProgressBar_sub_title_color);
			if(colorSubTitle == null)
			{
				mSubtitlePaint.setColor(res.getColor(R.color.circular_progress_default_subtitle));
			}
			else
			{
				mSubtitlePaint.setColor(Color.parseColor(colorSubTitle));
			}
			
			/**
			 * Initialize the text
			 */
			final String title = a.getString( R.styleable.CircularProgressBar_title);
			if(title != null)
				mTitle = title;
			
			final String subtitle = a.getString( R.styleable.CircularProgressBar_sub_title);
			if( subtitle != null)
				mSubTitle = subtitle;
			
			
			/* default is 1 pixel */
			mStrokeWidth = a.getDimensionPixelSize(R.styleable.CircularProgressBar_stroke_width, STROKE_WIDTH);
			
			a.recycle();
			
			// Set up the paintProgress object
			mProgressColorPaint.setAntiAlias(true);
			// With fill_segment set, shapes drawn with this paint are filled as well as outlined.
			mProgressColorPaint.setStyle(mFillSegment ? Paint.Style.FILL_AND_STROKE : Paint.Style.STROKE);
			mProgressColorPaint.setStrokeWidth(mStrokeWidth);
			
			mBackgroundColorPaint.setAntiAlias(true);
			mBackgroundColorPaint.setStyle(Paint.Style.STROKE);
			mBackgroundColorPaint.setStrokeWidth(mStrokeWidth);
			
			mTitlePaint.setTextSize(60);
			mTitlePaint.setStyle(Paint.Style.FILL);
			mTitlePaint.setAntiAlias(true);
			mTitlePaint.setTypeface(Typeface.create("Roboto-Thin", Typeface.NORMAL));
			mTitlePaint.setShadowLayer(0.1f,0,1.0f, Color.GRAY);
			
			mSubtitlePaint.setTextSize(20);
			mSubtitlePaint.setStyle(Paint.Style.FILL);
			mSubtitlePaint.setAntiAlias(true);
			mSubtitlePaint.setTypeface(Typeface.create("Roboto-Thin", Typeface.BOLD));
			
		}
		
	}
	
	protected abstract void onDrawInternal(Canvas canvas);
	
	@Override
	protected final synchronized void onDraw(Canvas canvas) {
		onDrawInternal(canvas);
		super.onDraw(canvas);
		
	}
	
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) { 
		
		// Uses the smaller resolved side so the view is square: 400 by 300 becomes 300 by 300.
		// With stroke 10 the circle then spans 5 to 295; with the default stroke 1, integer
		// halving gives 0, so it spans 0 to 300.
		int height = getDefaultSize(getSuggestedMinimumHeight(), heightMeasureSpec);
		int width = getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec);
		int size = Math.min(width, height);
		setMeasuredDimension(size, size);

		Log.d("CircularProgressbar", "height: " + height);
		Log.d("CircularProgressbar", "width: " + width);

		
		// Make circle bounds a little smaller than the view itself in order to prevent stroke clipping
		mCircleBounds.set(
				mStrokeWidth/2,
				mStrokeWidth/2,
				size - mStrokeWidth/2,
				size - mStrokeWidth/2);
	}
	
	@Override
	public synchronized void setProgress(int progress) {
		super.setProgress(progress);
		// Invalidates so the next onDraw paints the new value.
		invalidate();
	}
	
	public void animateProgressTo(int startProgress, final int endProgress, final ProgressAnimationListener listener){
		// A start of 0 skips this; the first update then sets progress to 0 if it differs from the
		// current value.
		if(startProgress != 0) {
			setProgress(startProgress);
		}
		
		final ObjectAnimator progressAnimator = ObjectAnimator.ofFloat(this, "animateProgress", startProgress, endProgress);
		progressAnimator.setDuration(ANIMATION_DURATION);
		progressAnimator.setInterpolator(new LinearInterpolator());
		progressAnimator.addListener(new Animator.AnimatorListener() {
			@Override
			public void onAnimationStart(Animator animator) {
				if(listener!=null) {
					listener.onAnimationStart();
				}
			}

			@Override
			public void onAnimationEnd(Animator animator) {
				// Sets the exact end value before telling the listener the animation finished.
				setProgress(endProgress);
				if(listener!=null) {
					listener.onAnimationFinish();
				}
			}

			@Override
			public void onAnimationCancel(Animator animator) {
			}

			@Override
			public void onAnimationRepeat(Animator animator) {
			}
		});
		progressAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
			@Override
			public void onAnimationUpdate(ValueAnimator animator) {
				Float progress = (Float) animator.getAnimatedValue();
				// Animated values are floats and are truncated, so 3.2 and 3.9 both give 3;
				// setProgress and the listener run only when the whole value changes, and whole
				// values passed between two frames are skipped.
				if(progress.intValue() != getProgress()) {
					setProgress(progress.intValue());
					if(listener!=null) {
						listener.onAnimationProgress(progress.intValue());
					}
				}
			}
		});
		progressAnimator.start();
	}
	
	/**
	 * Synchronized on the view like onDraw, so a change and a draw do not interleave.
	 */
	public synchronized void setTitle(String title) {
		mTitle = title;
		invalidate();
	}
	
	public synchronized void setSubTitle(String subtitle) {
		mSubTitle = subtitle;
		invalidate();
	}
	
	public synchronized void setSubTitleColor(int color) {
		mSubtitlePaint.setColor(color);
		invalidate();
	}
	
	public synchronized void setTitleColor(int color) {
		mTitlePaint.setColor(color);
		invalidate();
	}
	
	public synchronized void setHasShadow(boolean hasShadow) {
		mHasShadow = hasShadow;
		invalidate();
	}
	
	public synchronized void setShadow(int color) {
		mShadowColor = color;
		invalidate();
	}
	
	public String getTitle() {
		return mTitle;
	}
	
	public boolean getHasShadow() {
		return mHasShadow;
	}
	

}
