/*
 * Checks that opening a push notification brings MainActivity forward on the notification's page.
 * open() launches and readies the app, opens each payload through OneSignal, takes the intent then
 * started from the application context, checks it targets MainActivity, delivers it with newIntent
 * and returns every URL the WebView loaded. The payload's path and pathArg build the page address,
 * js is injected and callback is requested.
 */
package io.brimevo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.onesignal.OneSignal;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.List;

/** A notification opened through the push service brings the app to the front on its page. */
@RunWith(RobolectricTestRunner.class)
public class PushNotificationTest {

    /** The push service opens the notifications; Android brings the running app to the front. */
    private static List<String> open(String... data) throws Exception {
        // Installed first so the callback request is recorded rather than sent.
        AppService.install();
        ActivityController<MainActivity> controller = App.start(App.launcherIntent());
        App.pageFinished(controller.get(), App.SITE);
        for (String additionalData : data) {
            OneSignal.openNotification(new JSONObject(additionalData));
        }
        // The intent is read from the application, not the activity, because the push handling
        // starts it there.
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), started.getComponent().getClassName());
        controller.newIntent(started);
        return App.loaded(App.webView(controller.get()));
    }

    @Test
    public void openedNotificationInjectsJsCallsBackAndLoadsItsPath() throws Exception {
        // path and pathArg appended to SITE give the last URL; the js is injected just before it;
        // the callback is requested relative to SITE.
        List<String> loaded = open("{\"path\":\"news/12\",\"pathArg\":\"?id=3\",\"js\":\"alert(1)\",\"callback\":\"opened?id=3\"}");

        String last = loaded.get(loaded.size() - 1);
        assertEquals("https://customer-site.example/news/12?id=3", last);
        assertTrue(loaded.get(loaded.size() - 2).contains("{try {alert(1)}"));
        assertTrue(AppService.wasRequested("https://customer-site.example/opened?id=3"));
        // Concatenating the four static fields checks at once that all are left as empty strings
        // after handling.
        assertEquals("", OneSignalHandler.path + OneSignalHandler.pathArg + OneSignalHandler.js + OneSignalHandler.callback);
    }

    @Test
    public void nullOrMissingKeyKeepsThePreviousValue() throws Exception {
        // The second payload has a null path and no pathArg, so the final URL still uses the first
        // payload's values.
        List<String> loaded = open("{\"path\":\"news/12\",\"pathArg\":\"?id=3\"}", "{\"path\":null,\"js\":\"alert(2)\"}");

        assertEquals("https://customer-site.example/news/12?id=3", loaded.get(loaded.size() - 1));
    }
}
