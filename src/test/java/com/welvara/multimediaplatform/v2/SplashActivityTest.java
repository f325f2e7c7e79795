/*
 * Each test starts from a reset CoreState, with the default preferences bound and a model code
 * stored, as if a model had already been chosen, so SplashActivity goes straight to the device
 * picker. The first test takes DeviceList's offline button, hands its result code 1 back to the
 * splash screen and expects MainActivity with connected mode off. The second pairs one Bluetooth
 * device and checks that tapping it returns RESULT_OK with its address.
 */
package com.welvara.multimediaplatform.v2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.widget.ListView;

import com.welvara.multimediaplatform.CoreState;
import com.welvara.multimediaplatform.DeviceList;
import com.welvara.multimediaplatform.GblPref;
import com.welvara.multimediaplatform.R;
import com.welvara.multimediaplatform.v2.guzzi.MainActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowBluetoothDevice;

import java.util.Collections;

/** SplashActivity opens the device picker; going on offline reaches MainActivity. */
@RunWith(RobolectricTestRunner.class)
public class SplashActivityTest {

    @Before
    public void modelChosen() {
        CoreState.reset();
        // Bound to the test app's default preferences before SetPreferences writes through it.
        GblPref.preferences = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
        GblPref.SetPreferences(true, "", "", "");
        // Stored with type Int, so a reader calling getInt("VEICHLE") finds 1100.
        GblPref.SetPreferences(false, "VEICHLE", "1100", "Int");
    }

    @Test
    public void goingOnOfflineOpensMainActivity() {
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        ShadowActivity.IntentForResult pick = shadowOf(splash).getNextStartedActivityForResult();
        assertEquals(DeviceList.class.getName(), pick.intent.getComponent().getClassName());

        DeviceList list = Robolectric.buildActivity(DeviceList.class, pick.intent).setup().get();
        list.findViewById(R.id.core_device_offline).performClick();
        // The offline button sets code 1, unlike a device row, which returns RESULT_OK (-1).
        assertEquals(1, shadowOf(list).getResultCode());

        // Passed on by hand, as Robolectric does not route one activity's result to another.
        shadowOf(splash).receiveResult(pick.intent, 1, shadowOf(list).getResultIntent());
        assertEquals(MainActivity.class.getName(), shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
        assertFalse(GblPref.CONNECTEDMODE);
    }

    @Test
    public void pickerReturnsThePairedDongleAddress() {
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setBondedDevices(
                Collections.singleton(ShadowBluetoothDevice.newInstance("00:11:22:33:44:55")));
        DeviceList list = Robolectric.buildActivity(DeviceList.class).setup().get();
        ListView devices = list.findViewById(R.id.core_device_list);

        devices.performItemClick(null, 0, 0);

        assertEquals(Activity.RESULT_OK, shadowOf(list).getResultCode());
        assertEquals("00:11:22:33:44:55", shadowOf(list).getResultIntent().getStringExtra("address"));
    }
}
