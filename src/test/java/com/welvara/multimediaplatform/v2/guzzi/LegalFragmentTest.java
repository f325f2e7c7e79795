/*
 * Checks that choosing the legal notes menu item under the Italian locale qualifier loads the
 * Italian legal page into the web view, and that this asset holds the Italian heading "Note
 * legali".
 */
package com.welvara.multimediaplatform.v2.guzzi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.webkit.WebView;

import com.welvara.multimediaplatform.CoreState;
import com.welvara.multimediaplatform.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.InputStream;

/** The menu's legal notes show the page in the phone's language. */
@RunWith(RobolectricTestRunner.class)
public class LegalFragmentTest {

    @Before
    public void fresh() {
        CoreState.reset();
    }

    @After
    public void stopTimers() {
        CoreState.reset();
    }

    @Test
    @Config(qualifiers = "it")
    public void legalNotesInItalian() throws Exception {
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(a).clickMenuItem(R.id.i_legal_notes);
        // Runs whatever the menu click posted to the main thread, so the web view exists and has
        // been given its URL before it is looked up.
        shadowOf(Looper.getMainLooper()).idle();

        WebView page = (WebView) a.findViewById(R.id.webView1);
        assertEquals("file:///android_asset/legal/it.html", shadowOf(page).getLastLoadedUrl());
        // Robolectric's web view only records the URL it was given and renders nothing, so the
        // page text is checked by reading the asset itself.
        try (InputStream in = a.getAssets().open("legal/it.html")) {
            assertTrue(new String(in.readAllBytes(), "UTF-8").contains("Note legali"));
        }
    }
}
