/*
 * Drives the page's geolocation calls through the JavaScript bridge and checks what the app
 * injects back into the WebView, with Robolectric's LocationManager shadow playing Android's
 * location service. Each test grants or withholds fine location, launches MainActivity, reports
 * the site page finished, then feeds fixes through fix() and reads the last loaded URL or the full
 * recorded list. A refused permission and a disabled GPS provider both give a code-1 error to the
 * page plus an alert dialog, whose positive button, pressed by clickOk(), starts a settings
 * screen. Tests that expect updates grant before launch; the refusal test grants later and relies
 * on a pause and resume to pick it up.
 */
package io.brimevo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.time.Duration;
import java.util.List;

/** The page's navigator.geolocation, through the bridge, served by Android's location service. */
@RunWith(RobolectricTestRunner.class)
public class GeolocationTest {

    /**
     * Each call fetches the application's LocationManager; shadowOf on it lets the tests simulate
     * fixes, switch providers off and read the registered update listeners.
     */
    private static LocationManager locationManager() {
        return (LocationManager) App.context().getSystemService(Context.LOCATION_SERVICE);
    }

    /**
     * Builds a GPS-provider fix stamped with the current elapsed realtime, hands it to the shadow,
     * then advances the main looper 5 seconds so pending deliveries run; fix(48.8566, 2.3522)
     * makes the next success callback carry exactly those coordinates.
     */
    private static void fix(double latitude, double longitude) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        shadowOf(locationManager()).simulateLocation(location);
        // updates come at the requested interval
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
    }

    /**
     * Grants the permission at application level, so every permission check the activity makes
     * afterwards sees it granted.
     */
    private static void grant() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
    }

    /**
     * The state most tests start from: launched through the launcher intent, with the site page
     * reported as finished.
     */
    private static MainActivity readyPage() {
        MainActivity activity = App.launch();
        App.pageFinished(activity, App.SITE);
        return activity;
    }

    @Test
    public void grantedPositionReachesThePageUntilTheWatchIsCleared() throws Exception {
        grant();
        MainActivity activity = readyPage();
        fix(48.8566, 2.3522);

        // With no arguments the bridge resolves getCurrentPositionBrimeVo() by reflection; the app
        // answers by loading a javascript: URL, so the last loaded URL holds the success call with
        // the fix and a null timestamp.
        App.bridge(activity, "getCurrentPositionBrimeVo");
        String success = App.lastLoaded(activity);
        // Only a prefix is compared, because the coords object goes on with further fields after
        // longitude.
        assertTrue(success, success.contains("_brimeVo.getCurrentPositionSuccess({timestamp: null, coords: {latitude: 48.8566, longitude: 2.3522, "));

        App.bridge(activity, "watchPositionBrimeVo");
        // With a watch active, each new fix is pushed to the page as watchPositionSuccess, here
        // with 43.2965 and 5.3698.
        fix(43.2965, 5.3698);
        assertTrue(App.lastLoaded(activity).contains("_brimeVo.watchPositionSuccess({timestamp: null, coords: {latitude: 43.2965, longitude: 5.3698, "));

        App.bridge(activity, "clearWatchBrimeVo");
        // loaded is RecordingWebView's live list, so its size taken now marks where new URLs
        // begin; the subList then holds only what the fix after clearWatch produced, which must
        // hold no watch callback.
        List<String> loaded = App.loaded(App.webView(activity));
        int before = loaded.size();
        fix(45.764, 4.8357);
        assertFalse(loaded.subList(before, loaded.size()).toString().contains("watchPositionSuccess"));
    }

    @Test
    public void updatesRunOnceAndStopWhilePaused() {
        grant();
        // The controller is kept, not just the activity, so the test can drive pause and resume.
        ActivityController<MainActivity> controller = App.start(App.launcherIntent());
        App.pageFinished(controller.get(), App.SITE);
        // Listeners registered once the page is ready; a non-empty list shows updates were
        // requested.
        List<LocationListener> running = shadowOf(locationManager()).getLocationUpdateListeners();
        assertFalse(running.isEmpty());

        // A second page-finished must not add listeners: the list stays equal to the first one.
        App.pageFinished(controller.get(), App.SITE);
        assertEquals(running, shadowOf(locationManager()).getLocationUpdateListeners());
        // Pausing removes every listener and resuming brings back as many, so updates run only
        // while the activity is resumed.
        controller.pause();
        assertTrue(shadowOf(locationManager()).getLocationUpdateListeners().isEmpty());
        controller.resume();
        assertEquals(running.size(), shadowOf(locationManager()).getLocationUpdateListeners().size());
    }

    @Test
    public void refusalGivesErrorAndSettingsDialogThenLateGrantTellsThePage() throws Exception {
        // No grant here, so page readiness ends in a runtime request whose first permission is
        // fine location.
        ActivityController<MainActivity> controller = App.start(App.launcherIntent());
        MainActivity activity = controller.get();
        App.pageFinished(activity, App.SITE);
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);

        // Plays the user's refusal by handing a denied result straight to the activity's callback.
        activity.onRequestPermissionsResult(200, new String[] {Manifest.permission.ACCESS_FINE_LOCATION},
                new int[] {PackageManager.PERMISSION_DENIED});
        App.bridge(activity, "getCurrentPositionBrimeVo");
        // After refusal, a position request is answered with code 1 and 'Permission denied'
        // instead of a fix.
        assertTrue(App.lastLoaded(activity).contains("_brimeVo.getCurrentPositionError({code: 1, message: 'Permission denied'});"));
        // Drops earlier started intents so the next one read is the intent the dialog button
        // starts.
        shadowOf(activity).clearNextStartedActivities();
        clickOk();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());

        grant();
        // The late grant is expected to take effect through pause and resume; the next fix must
        // then inject onPermissionLocationGranted into the page.
        controller.pause().resume();
        fix(48.8566, 2.3522);
        assertTrue(App.loaded(App.webView(activity)).toString().contains("bridgeAppToJs.onPermissionLocationGranted()"));
    }

    @Test
    public void locationTurnedOffGivesErrorAndShowsSettingsDialog() throws Exception {
        // The provider is off while the permission is granted, so the error comes from the
        // provider and not from the permission.
        shadowOf(locationManager()).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        grant();
        MainActivity activity = readyPage();
        App.bridge(activity, "getCurrentPositionBrimeVo");
        // The error is only checked after 2 simulated seconds of main-looper time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertTrue(App.lastLoaded(activity).contains("_brimeVo.getCurrentPositionError({code: 1, "));

        clickOk();
        // Here the same dialog's button opens location source settings, where the refusal case
        // opened the app's details settings.
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());
    }

    /**
     * Takes the latest alert dialog, checks its title, which both failure cases share, presses the
     * positive button and runs the main looper so work posted by the click, such as starting
     * settings, is done before the caller asserts.
     */
    private static void clickOk() {
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Localisation désactivée", shadowOf(dialog).getTitle().toString());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }
}
