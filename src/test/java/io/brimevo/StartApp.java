package io.brimevo;

import android.app.Activity;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the app as a launcher does, in Robolectric, with the stand-ins of stubs/, and prints what it
 * shows: `mvn -q test -Dtest=StartApp`.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
    @Test
    public void start() throws Exception {
        Intent launcher = App.launcherIntent();
        // Runs whichever activity the manifest marks as launcher; asSubclass throws
        // ClassCastException if that class is not an Activity.
        Class<? extends Activity> activityClass =
                Class.forName(launcher.getComponent().getClassName()).asSubclass(Activity.class);
        Activity activity = Robolectric.buildActivity(activityClass, launcher).setup().get();

        System.out.println("Started " + launcher.getComponent().flattenToShortString());
        System.out.println("WebView loaded: " + App.lastLoaded(activity));
        // Only the loading view is checked; anything else prints as the WebView.
        System.out.println("Shown: " + (App.shown(activity, R.id.loadingView) ? "the loading view" : "the WebView"));
    }
}
