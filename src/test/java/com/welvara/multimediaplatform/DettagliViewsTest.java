/*
 * Opens the fuel-station and service-centre detail screens with the same extras. It checks the
 * text they show and the intent their buttons start, read from the activity's shadow after each
 * click.
 */
package com.welvara.multimediaplatform;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** A station's and a service centre's detail screens and their actions. */
@RunWith(RobolectricTestRunner.class)
public class DettagliViewsTest {

    private static Intent item(Class<? extends Activity> screen) {
        // The distance travels as a string with four decimals. LAT_ITEM and LONG_ITEM hold the
        // item's own position, and the CURRENT_ pair is set beside them.
        return new Intent(RuntimeEnvironment.getApplication(), screen)
                .putExtra("NAME_ITEM", "Dealer One").putExtra("ADDRESS_ITEM", "Via Esempio 1")
                .putExtra("DISTANCE_ITEM", "1.2345").putExtra("TEL_ITEM", "0341000001")
                .putExtra("LAT_ITEM", 45.86).putExtra("LONG_ITEM", 9.4)
                .putExtra("CURRENT_LAT_ITEM", 45.85).putExtra("CURRENT_LONG_ITEM", 9.39);
    }

    @Test
    public void stationDetailShowsTheDistanceAndNavigatesToTheStation() {
        Activity a = Robolectric.buildActivity(DettagliDistributoriView.class, item(DettagliDistributoriView.class)).setup().get();
        // The string 1.2345 is shown with two decimals and a km suffix.
        assertEquals("1.23 km", ((TextView) a.findViewById(R.id.DettagliCentroAssistenzaDistanzaTextView)).getText().toString());
        a.findViewById(R.id.DettaglioCentroAssistenzaMappaButton).performClick();
        // The navigation URI uses the item's LAT_ITEM and LONG_ITEM, 45.86 and 9.4, not the
        // CURRENT_ pair.
        assertEquals("google.navigation:q=45.86,9.4", shadowOf(a).getNextStartedActivity().getDataString());
    }

    @Test
    public void centreDetailCallsItsNumberAndKeepsMailOffWithoutAnAddress() {
        Activity a = Robolectric.buildActivity(DettagliCentroAssistenzaView.class, item(DettagliCentroAssistenzaView.class)).setup().get();
        a.findViewById(R.id.DettaglioCentroAssistenzaTelefonoButton).performClick();
        Intent call = shadowOf(a).getNextStartedActivity();
        // The call uses ACTION_CALL, and the number comes from TEL_ITEM unchanged.
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals("tel:0341000001", call.getDataString());
        // No mail extra is passed, so the email button must be disabled.
        assertFalse(a.findViewById(R.id.DettaglioCentroAssistenzaEmailButton).isEnabled());
    }
}
