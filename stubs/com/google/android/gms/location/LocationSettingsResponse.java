/* Stand-in for Google Play services' fused location API (see LocationServices): a passed settings check. */
package com.google.android.gms.location;

public class LocationSettingsResponse {
    LocationSettingsResponse() {
    }
}
