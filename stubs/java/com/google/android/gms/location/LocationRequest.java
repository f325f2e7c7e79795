// Stand-in for Google Play services' LocationRequest: the app only declares fields of this type.
package com.google.android.gms.location;

public final class LocationRequest {
}
