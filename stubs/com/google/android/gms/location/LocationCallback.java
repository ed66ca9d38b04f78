/* Stand-in for Google Play services' fused location API (see LocationServices). */
package com.google.android.gms.location;

public abstract class LocationCallback {
    /**
     * Unlike the real class, this stub has no onLocationAvailability.
     */
    public void onLocationResult(LocationResult result) {
    }
}
