/*
 * Exercises DashboardActivity while its live values update off the main looper, using run to let
 * real time and the looper clock advance together. One test cycles a corner's value, checks that
 * it is stored under that corner's id, then steps the pager left from the first page. Another
 * opens the activity on the fuel page, recreates it and checks the page and value survive. The
 * third measures the two square layouts.
 */
package com.welvara.multimediaplatform.v2;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.TextView;

import com.imbryk.viewPager.LoopViewPager;
import com.welvara.multimediaplatform.R;
import com.welvara.multimediaplatform.v2.dash.FuelInstFragment;
import com.welvara.multimediaplatform.v2.guzzi.widget.SquareRelativeLayout;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** The pager dashboard: live values in four configurable corners, pages that loop. */
@RunWith(RobolectricTestRunner.class)
public class DashboardActivityTest {

    /**
     * Advances in 50 ms steps, sleeping for real so background timers tick and idling the main
     * looper by the same amount so posted updates run; ms=600 gives 12 steps, and 620 would round
     * up to 13.
     */
    private static void run(long ms) throws InterruptedException {
        for (long t = 0; t < ms; t += 50) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        }
    }

    /**
     * The view with this id inside corner must be a TextView, or the cast throws.
     */
    private static String text(View corner, int id) {
        return ((TextView) corner.findViewById(id)).getText().toString();
    }

    @Test
    public void cornersShowTheChosenLiveValueAndPagesLoop() throws Exception {
        DashboardActivity dash = Robolectric.buildActivity(DashboardActivity.class).setup().get();
        run(600);

        View corner = dash.findViewById(R.id.ll_top_left);
        assertEquals("Eco ride", text(corner, android.R.id.title));
        corner.performClick(); // the next title that no other corner shows
        run(600);
        assertEquals("Fuel inst.", text(corner, android.R.id.title));
        assertEquals("km/l", text(corner, android.R.id.text1));
        assertEquals("40.0", text(corner, android.R.id.text2)); // the timers' reading with no fuel flow
        // The key is built from the corner's view id, so each corner keeps its own choice.
        assertEquals("Fuel inst.", dash.getSharedPreferences("corners", Context.MODE_PRIVATE)
                .getString("corner_title_" + R.id.ll_top_left, ""));

        LoopViewPager pages = dash.findViewById(R.id.lvp_dash);
        // Called directly with a null view, so the handler must not rely on its argument.
        dash.onLeftPressed(null);
        run(1500);
        assertEquals(13, pages.getCurrentItem()); // from the first page back round to the last
    }

    @Test
    public void aTurnedScreenKeepsItsPageAndItsLiveValue() throws Exception {
        ActivityController<DashboardActivity> c = Robolectric.buildActivity(DashboardActivity.class,
                new Intent().putExtra("fragment", FuelInstFragment.class)).setup();
        run(1500);
        // recreate() goes through a full destroy and create and returns the new instance, so views
        // are looked up again on dash.
        DashboardActivity dash = c.recreate().get();
        run(1500);

        LoopViewPager pages = dash.findViewById(R.id.lvp_dash);
        assertEquals(4, pages.getCurrentItem());
        String shown = "";
        // Any FuelInstFragment that has a view is read; if several have one the last wins, and
        // shown stays empty if none does.
        for (Fragment page : dash.getSupportFragmentManager().getFragments())
            if (page instanceof FuelInstFragment && page.getView() != null) shown = text(page.getView(), android.R.id.text1);
        assertEquals("40.0", shown);
    }

    @Test
    public void squareLayoutsTakeTheSmallerSide() {
        Context app = RuntimeEnvironment.getApplication();
        int atMost500 = View.MeasureSpec.makeMeasureSpec(500, View.MeasureSpec.AT_MOST);
        int exactly300 = View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY);
        int unbounded = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);

        // Width is AT_MOST 500 and height EXACTLY 300, so the smaller side, 300, becomes both
        // width and height.
        View circle = new SquaredRelativeLayout(app); // the eco ride page's circle
        circle.measure(atMost500, exactly300);
        assertEquals(300, circle.getMeasuredWidth());
        assertEquals(300, circle.getMeasuredHeight());
        View square = new SquareRelativeLayout(app);
        // An UNSPECIFIED height gives no bound, so the exact width of 300 sets both sides.
        square.measure(exactly300, unbounded); // in a scrolling parent
        assertEquals(300, square.getMeasuredWidth());
        assertEquals(300, square.getMeasuredHeight());
    }
}
