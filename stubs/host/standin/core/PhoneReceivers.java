// Stand-in (test side): the phone's activity manager for receivers registered at run time; Robolectric keeps each registration of a receiver, a phone ignores one with an equal filter.
package standin.core;

import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowContextImpl;

/** Set for every test in robolectric.properties (shadows=standin.core.PhoneReceivers). */
@Implements(className = ShadowContextImpl.CLASS_NAME)
public class PhoneReceivers extends ShadowContextImpl {

    @RealObject private Context context;

    /** Registered already from this context with an equal filter, so a phone keeps the first registration only. */
    private boolean registered(BroadcastReceiver receiver, IntentFilter filter) {
        for (ShadowApplication.Wrapper w : shadowOf(RuntimeEnvironment.getApplication()).getRegisteredReceivers())
            if (w.broadcastReceiver == receiver && w.context == context && IntentFilter.filterEquals(w.intentFilter, filter))
                return true;
        return false;
    }

    @Implementation
    protected Intent registerReceiver(BroadcastReceiver receiver, IntentFilter filter) {
        return registered(receiver, filter) ? null : super.registerReceiver(receiver, filter);
    }

    @Implementation
    protected Intent registerReceiver(BroadcastReceiver receiver, IntentFilter filter, int flags) {
        return registered(receiver, filter) ? null : super.registerReceiver(receiver, filter, flags);
    }

    @Implementation
    protected Intent registerReceiver(BroadcastReceiver receiver, IntentFilter filter, String permission, Handler scheduler) {
        return registered(receiver, filter) ? null : super.registerReceiver(receiver, filter, permission, scheduler);
    }

    @Implementation
    protected Intent registerReceiver(BroadcastReceiver receiver, IntentFilter filter, String permission, Handler scheduler, int flags) {
        return registered(receiver, filter) ? null : super.registerReceiver(receiver, filter, permission, scheduler, flags);
    }
}
