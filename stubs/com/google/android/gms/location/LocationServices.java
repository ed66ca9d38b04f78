/*
 * Stand-in for Google Play services' fused location API, whose client talks to the Google Play
 * services app that is not here. It hands the work on to Android's own LocationManager, and returns
 * the real Tasks of play-services-tasks. Only the members that the app calls are here.
 */
package com.google.android.gms.location;

import android.app.Activity;
import android.content.Context;
import android.location.LocationManager;

import java.util.ArrayList;
import java.util.List;

public class LocationServices {

    public static FusedLocationProviderClient getFusedLocationProviderClient(Activity activity) {
        return new FusedLocationProviderClient(locationManager(activity));
    }

    public static SettingsClient getSettingsClient(Activity activity) {
        return new SettingsClient(locationManager(activity));
    }

    private static LocationManager locationManager(Context context) {
        return (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    }

    // the enabled providers that a balanced power request can use: the network's, then the GPS
    static List<String> enabledProviders(LocationManager locationManager) {
        List<String> providers = new ArrayList<>();
        for (String provider : new String[] {LocationManager.NETWORK_PROVIDER, LocationManager.GPS_PROVIDER}) {
            if (locationManager.isProviderEnabled(provider)) {
                providers.add(provider);
            }
        }
        return providers;
    }
}
