/*
 * Drives the PMP2 device screens end to end. The test registers on RxBus for the discovery event,
 * searches, connects by the found serial, and only once a PMP2 is connected builds
 * Pmp2DeviceListActivity. On that screen it renames the router through the name field and runs a
 * search from the menu. It then picks the second discovered device and builds
 * Pmp2DeviceConfigurationActivity from the intent that click started, where it chooses a role and
 * pairs. Every wait goes through Pmp2StandIn.idleUntil with a timeout in milliseconds, and its
 * boolean result is asserted.
 */
package com.welvara.multimediaplatform.v2.guzzi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;

import com.dralelix.dquidpmp2.core.PMP2;
import com.hwangjr.rxbus.RxBus;
import com.hwangjr.rxbus.annotation.Subscribe;
import com.hwangjr.rxbus.annotation.Tag;
import com.welvara.multimediaplatform.BlueDashMethod;
import com.welvara.multimediaplatform.GblPref;
import com.welvara.multimediaplatform.R;
import com.welvara.multimediaplatform.v2.pmp2.Pmp2Controller;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import standin.pmp2.Pmp2StandIn;
import standin.sdk.SdkStandIns;

/** The PMP2 device screens list, rename, search and pair through the connected PMP2. */
@RunWith(RobolectricTestRunner.class)
public class Pmp2DeviceListActivityTest {

    /**
     * Set by the RxBus subscriber and read in the wait lambdas; volatile makes the write visible
     * to the polling code whatever thread delivers the event.
     */
    private volatile PMP2 found;

    @Subscribe(tags = {@Tag(Pmp2Controller.ACTION_PMP2_DISCOVERED)})
    public void onFound(PMP2 pmp2) { found = pmp2; }

    @Test
    public void listsRenamesSearchesAndPairs() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        SdkStandIns.attach(app);
        Pmp2StandIn.attach(app);
        GblPref.vehicleSelected = 1300;
        GblPref.Bd = new BlueDashMethod(app);
        // Registration has to happen before searchPmp2, or a discovery posted at once would reach
        // no subscriber.
        RxBus.get().register(this);
        Pmp2Controller.getInstance().searchPmp2();
        assertTrue(Pmp2StandIn.idleUntil(() -> found != null, 10000));
        // Connecting needs the serial from the discovery event, which is why the wait for found
        // comes first.
        Pmp2Controller.getInstance().connectToPmp2WithSerial(found.getSerial());
        assertTrue(Pmp2StandIn.idleUntil(() -> Pmp2Controller.getInstance().getConnectedPMP2() != null, 20000));

        final Pmp2DeviceListActivity list = Robolectric.buildActivity(Pmp2DeviceListActivity.class).setup().get();
        // The adapters are package-visible fields of the activity, read directly; the associated
        // list is awaited because it fills after setup returns.
        assertTrue(Pmp2StandIn.idleUntil(() -> list.mAssociatedDeviceAdapter.getCount() == 1, 10000));
        assertEquals("Rider phone", list.mConnectedDeviceAdapter.getItem(0).getName());
        assertEquals("Helmet A", list.mAssociatedDeviceAdapter.getItem(0).getName());

        EditText name = (EditText) list.findViewById(R.id.pmp2_device_name_edittext);
        assertTrue(name.onCheckIsTextEditor()); // the keyboard can type a name
        name.setText("My bike");
        // IME_ACTION_DONE acts as the keyboard's done key. The rename is confirmed twice: by the
        // latest toast, and by the name the router now reports.
        name.onEditorAction(EditorInfo.IME_ACTION_DONE);
        final String renamed = app.getString(R.string.pmp2_name_modified);
        assertTrue(Pmp2StandIn.idleUntil(() -> renamed.equals(ShadowToast.getTextOfLatestToast()), 10000));
        assertEquals("My bike", Pmp2StandIn.routerName());

        shadowOf(list).clickMenuItem(R.id.action_search);
        // The search is over when isInquiring is false, and exactly three discovered devices are
        // expected then.
        assertTrue(Pmp2StandIn.idleUntil(() -> !list.isInquiring && list.mDiscoveredDeviceAdapter.getCount() == 3, 10000));
        // From here on this local hides the field of the same name inside the method.
        ListView found = (ListView) list.findViewById(R.id.pmp2_device_configuration_discovered_device_list);
        // Position 1 is the second discovered device. Robolectric records the activity the click
        // starts instead of launching it, so the intent is taken and the activity is built from it
        // by hand.
        found.performItemClick(null, 1, 0);
        Intent pair = shadowOf(list).getNextStartedActivity();
        final Pmp2DeviceConfigurationActivity role = Robolectric.buildActivity(Pmp2DeviceConfigurationActivity.class, pair).setup().get();
        // Lets posted work run, so that the role list has child views before getChildAt is used.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        ListView roles = (ListView) role.findViewById(R.id.pmp2_device_configuration_role_list);
        roles.performItemClick(roles.getChildAt(3), 3, 3);
        shadowOf(role).clickMenuItem(R.id.action_pair_modify);
        final String paired = app.getString(R.string.pmp2_paired_device);
        // Pairing counts as done only when the configuration activity is finishing and the
        // paired-device toast is the latest one.
        assertTrue(Pmp2StandIn.idleUntil(() -> role.isFinishing() && paired.equals(ShadowToast.getTextOfLatestToast()), 10000));
    }
}
