package android.support.v4.view;

import android.content.Context;
import android.util.AttributeSet;

/**
 * The app's ViewPager under the support package. ANIMATION_DURATION is the time in milliseconds
 * that the dashboard gives one page change (its title strip and arrow buttons are timed by it).
 */
public class SlowViewPager extends ViewPager {

    public static final int ANIMATION_DURATION = 1000;

    public SlowViewPager(Context context) {
        super(context);
    }

    public SlowViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
