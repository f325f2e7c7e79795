// Stand-in: the phone's networks named as a phone names them ("WIFI", "MOBILE"); Robolectric leaves the names empty.
package standin.core;

import android.app.Application;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import org.robolectric.util.ReflectionHelpers;

public final class PhoneNetworks {

    private PhoneNetworks() {
    }

    public static void attach(Application app) {
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        for (NetworkInfo n : cm.getAllNetworkInfo())
            ReflectionHelpers.setField(n, "mTypeName", n.getType() == ConnectivityManager.TYPE_WIFI ? "WIFI" : "MOBILE");
    }
}
