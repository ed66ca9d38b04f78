package io.brimevo;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.webkit.WebView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;

import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.List;

/** The app as Android runs it here: started from its launcher intent, its WebView read back. */
final class App {
    static final String SITE = "https://customer-site.example/";

    private App() {
    }

    static Context context() {
        return RuntimeEnvironment.getApplication();
    }

    /** The MAIN/LAUNCHER intent, resolved from the manifest as a launcher does. */
    static Intent launcherIntent() {
        // getLaunchIntentForPackage returns null when the manifest marks no activity as
        // MAIN/LAUNCHER, so every test that starts this way would fail here first.
        return context().getPackageManager().getLaunchIntentForPackage(context().getPackageName());
    }

    static ActivityController<MainActivity> start(Intent intent) {
        // setup() runs create, start, post-create, resume and visible, so the activity is resumed
        // and its first load has already been issued.
        return Robolectric.buildActivity(MainActivity.class, intent).setup();
    }

    static MainActivity launch() {
        return start(launcherIntent()).get();
    }

    static WebView webView(Activity activity) {
        return activity.findViewById(R.id.mywebView);
    }

    static List<String> loaded(WebView webView) {
        // The cast holds only while RecordingWebView is the shadow Robolectric uses for WebView;
        // otherwise this throws ClassCastException.
        return ((RecordingWebView) Shadow.extract(webView)).loadedUrls;
    }

    static String lastLoaded(Activity activity) {
        return shadowOf(webView(activity)).getLastLoadedUrl();
    }

    static boolean shown(Activity activity, int id) {
        return activity.findViewById(id).getVisibility() == View.VISIBLE;
    }

    /** The page has loaded: the engine calls the app's client. */
    static void pageFinished(Activity activity, String url) {
        WebView webView = webView(activity);
        // Started comes before finished, in the engine's order; the favicon is null.
        shadowOf(webView).getWebViewClient().onPageStarted(webView, url, null);
        shadowOf(webView).getWebViewClient().onPageFinished(webView, url);
    }

    /** The page calls bridgeJsToApp.method(args), as the engine does: by reflection. */
    static void bridge(Activity activity, String method, String... args) throws Exception {
        Object bridge = shadowOf(webView(activity)).getJavascriptInterface("bridgeJsToApp");
        Class<?>[] types = new Class<?>[args.length];
        // Every parameter is typed String, so only bridge methods taking Strings alone are found;
        // any other signature throws NoSuchMethodException.
        Arrays.fill(types, String.class);
        Method called = bridge.getClass().getMethod(method, types);
        // Lets invoke reach a public method even when the bridge's own class is not public.
        called.setAccessible(true);
        called.invoke(bridge, (Object[]) args);
    }
}
