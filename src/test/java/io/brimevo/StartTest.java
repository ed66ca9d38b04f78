/*
 * Checks what MainActivity does at start: a launcher start loads the site behind the loading view,
 * a start with no active network loads only the error page, and a VIEW intent loads a site link as
 * it is while other hosts fall back to the site. Each test launches through App and reads the
 * recorded URLs and the visible views.
 */
package io.brimevo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.webkit.CookieManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Collections;

/** Start, offline start and deep link. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void launcherStartShowsLoadingViewAndLoadsSite() {
        MainActivity activity = App.launch();

        // Right after launch the site is requested, the loading view covers the WebView,
        // orientation is portrait and cookies are accepted.
        assertEquals(App.SITE, App.lastLoaded(activity));
        assertTrue(App.shown(activity, R.id.loadingView));
        assertFalse(App.shown(activity, R.id.mywebView));
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, activity.getRequestedOrientation());
        assertTrue(CookieManager.getInstance().acceptCookie());
    }

    @Test
    public void offlineStartLoadsErrorPageOnly() {
        ConnectivityManager connectivity = (ConnectivityManager) App.context().getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network is how offline is simulated.
        shadowOf(connectivity).setActiveNetworkInfo(null);

        MainActivity activity = App.launch();

        // Exactly one URL is loaded, the error page, so the site is never requested.
        assertEquals(Collections.singletonList("file:///android_asset/error.html"), App.loaded(App.webView(activity)));
    }

    @Test
    public void deepLinkLoadsSiteLinksOnlyAsTheyAre() {
        String link = "https://customer-site.example/news/12";
        // Both starts use VIEW intents; the site link is loaded unchanged, while the other host
        // falls back to SITE.
        MainActivity onSite = App.start(new Intent(Intent.ACTION_VIEW, Uri.parse(link))).get();
        MainActivity elsewhere = App.start(new Intent(Intent.ACTION_VIEW, Uri.parse("https://other.example/news/12"))).get();

        assertEquals(link, App.lastLoaded(onSite));
        assertEquals(App.SITE, App.lastLoaded(elsewhere));
    }
}
