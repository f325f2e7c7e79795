package standin;

import android.app.Application;

/** Attaches the stand-ins of stubs/ (devices, servers) to the app that AppStart runs. */
public final class StandIns {

    private StandIns() {
    }

    static void attach(Application app) {
        standin.dongle.BlueDashDongle.attach(app);
        standin.web.MapsWeb.attach(app);
        standin.sdk.SdkStandIns.attach(app);
        standin.pmp2.Pmp2StandIn.attach(app);
        standin.core.PhoneNetworks.attach(app);
        standin.core.PhoneMotion.attach(app);
    }

    static void detach() {
        standin.dongle.BlueDashDongle.detach();
        standin.web.MapsWeb.detach();
        standin.pmp2.Pmp2StandIn.detach();
        standin.core.PhoneMotion.detach();
    }
}
