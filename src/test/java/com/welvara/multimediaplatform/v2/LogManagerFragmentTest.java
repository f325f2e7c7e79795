/*
 * Writes small log files with chosen modification times into the external log folder. It then
 * opens the trip screen's file manager through MainActivity's drawer and checks the list order,
 * deleting and mailing. A second test checks that the drawer still swaps in TripFragment after
 * backing out of the file manager. A third checks that a subfolder among the files is not listed.
 * CoreState is reset before and after each test, so static state from one test does not reach the
 * next.
 */
package com.welvara.multimediaplatform.v2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.widget.ListView;
import android.widget.TextView;

import com.welvara.multimediaplatform.CoreState;
import com.welvara.multimediaplatform.R;
import com.welvara.multimediaplatform.v2.guzzi.MainActivity;
import com.welvara.multimediaplatform.v2.guzzi.TripFragment;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.nio.file.Files;

import standin.core.PhoneNetworks;

/** The log manager lists the logs newest first, deletes the chosen one and mails it. */
@RunWith(RobolectricTestRunner.class)
public class LogManagerFragmentTest {

    @Before
    public void fresh() {
        CoreState.reset();
    }

    @After
    public void stopTimers() {
        CoreState.reset();
    }

    /**
     * Writes a two-line, semicolon-separated body with CRLF line ends, then sets the modification
     * time the list is expected to order by; 2_000_000 ms is newer than 1_000_000 ms, so that file
     * must come first.
     */
    private static File log(File dir, String name, long modified) throws Exception {
        File f = new File(dir, name);
        Files.write(f.toPath(), "CLOCK (s);RPM\r\n0.2;900\r\n".getBytes());
        f.setLastModified(modified);
        return f;
    }

    /**
     * Clicks a button on the latest dialog, which must be an AlertDialog or the cast throws, then
     * idles the main looper so work posted by the click has run before the next assertion.
     */
    private static void press(int button) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The trip screen from the drawer, then its file button. */
    private static MainActivity openLogManager() {
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Drawer position 2 is the trip screen; each idle lets the fragment transaction commit
        // before views are looked up.
        a.onNavigationDrawerItemSelected(2);
        shadowOf(Looper.getMainLooper()).idle();
        a.findViewById(R.id.file_manager).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return a;
    }

    @Test
    public void listsNewestFirstDeletesAndMails() throws Exception {
        // Storage must report mounted before the folder is created under it and listed.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        File dir = new File(Environment.getExternalStorageDirectory(), "GuzziMultimediaPlatform_log");
        dir.mkdirs();
        File older = log(dir, "GMP_2024_05_01_10.00.00.txt", 1_000_000L);
        File newer = log(dir, "GMP_2024_05_02_10.00.00.txt", 2_000_000L);

        MainActivity a = openLogManager();

        ListView list = (ListView) a.findViewById(R.id.listView);
        assertEquals(2, list.getAdapter().getCount());
        // getView(0, null, list) inflates row 0 afresh; its main text must contain the newer
        // file's name.
        assertTrue(((TextView) list.getAdapter().getView(0, null, list).findViewById(R.id.textView_main)).getText().toString().contains(newer.getName()));

        // Selects row 0 without a row view; delete acts on that selection and only takes effect on
        // the dialog's positive button.
        list.performItemClick(null, 0, 0);
        a.findViewById(R.id.btn_delete).performClick();
        press(DialogInterface.BUTTON_POSITIVE);
        assertFalse(newer.exists());
        assertTrue(older.exists());
        // The adapter must drop the deleted row rather than keep a stale entry.
        assertEquals(1, list.getAdapter().getCount());

        PhoneNetworks.attach(RuntimeEnvironment.getApplication());
        // After the delete, row 0 is the older file.
        list.performItemClick(null, 0, 0);
        a.findViewById(R.id.btn_mail).performClick();
        press(DialogInterface.BUTTON_POSITIVE);
        // The mail goes out wrapped in a chooser, and the real ACTION_SEND intent is its
        // EXTRA_INTENT.
        Intent chooser = shadowOf(a).getNextStartedActivity();
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        // Only the paths are compared, so the attached URI is checked for the file it points at,
        // not for its scheme.
        assertEquals(Uri.fromFile(older).getPath(), ((Uri) send.getParcelableExtra(Intent.EXTRA_STREAM)).getPath());
    }

    @Test
    public void drawerStillOpensTheTripAfterBackFromTheLogManager() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        File dir = new File(Environment.getExternalStorageDirectory(), "GuzziMultimediaPlatform_log");
        dir.mkdirs();
        log(dir, "GMP_2024_05_01_10.00.00.txt", 1_000_000L);

        MainActivity a = openLogManager();
        // Back leaves the file manager; selecting 0 and then 2 must still put a TripFragment in
        // the container.
        a.onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        a.onNavigationDrawerItemSelected(0);
        shadowOf(Looper.getMainLooper()).idle();
        a.onNavigationDrawerItemSelected(2);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(a.getSupportFragmentManager().findFragmentById(R.id.container) instanceof TripFragment);
    }

    @Test
    public void aFolderAmongTheLogsIsLeftOut() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        File dir = new File(Environment.getExternalStorageDirectory(), "GuzziMultimediaPlatform_log");
        File folder = new File(dir, "old");
        folder.mkdirs();
        // The folder gets the older time, so if folders were listed it would appear and the count
        // would be 2.
        folder.setLastModified(1_000_000L);
        File ride = log(dir, "GMP_2024_05_02_10.00.00.txt", 2_000_000L);

        MainActivity a = openLogManager();

        ListView list = (ListView) a.findViewById(R.id.listView);
        assertEquals(1, list.getAdapter().getCount());
        assertTrue(((TextView) list.getAdapter().getView(0, null, list).findViewById(R.id.textView_main)).getText().toString().contains(ride.getName()));
    }
}
