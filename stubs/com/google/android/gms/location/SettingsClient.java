/* Stand-in for Google Play services' fused location API (see LocationServices): checks Android's location settings. */
package com.google.android.gms.location;

import android.location.LocationManager;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class SettingsClient {
    private final LocationManager locationManager;

    SettingsClient(LocationManager locationManager) {
        this.locationManager = locationManager;
    }

    // passes when the requests can be served: none asked, or a provider they can use is on
    public Task<LocationSettingsResponse> checkLocationSettings(LocationSettingsRequest request) {
        if (request.requests.isEmpty() || !LocationServices.enabledProviders(locationManager).isEmpty()) {
            return Tasks.forResult(new LocationSettingsResponse());
        }
        // Plain ApiException without a resolution; the real client fails with a
        // ResolvableApiException.
        return Tasks.forException(new ApiException(new Status(CommonStatusCodes.RESOLUTION_REQUIRED)));
    }
}
