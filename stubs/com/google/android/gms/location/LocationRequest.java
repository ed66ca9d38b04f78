/* Stand-in for Google Play services' fused location API (see LocationServices): how often updates come. */
package com.google.android.gms.location;

public class LocationRequest {
    public static final int PRIORITY_BALANCED_POWER_ACCURACY = 102;

    private long interval = 3600000L;

    public static LocationRequest create() {
        return new LocationRequest();
    }

    public LocationRequest setInterval(long millis) {
        interval = millis;
        return this;
    }

    // LocationManager knows no fastest interval: updates come at the interval
    public LocationRequest setFastestInterval(long millis) {
        return this;
    }

    // the balanced power priority, the only one the app asks for, is what enabledProviders serves
    public LocationRequest setPriority(int priority) {
        return this;
    }

    long getInterval() {
        return interval;
    }
}
